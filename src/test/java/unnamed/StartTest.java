/*
 * Checks the start-up path after the splash: the sound prompt, where the left key turns music on
 * and the right key leaves it off, the title menu's eight cycling entries, pausing and resuming
 * through hideNotify, and the exit entry. Tests set screenState directly instead of relying on run
 * order. State they change, such as the screen stack and moreGames.active, is put back by hand at
 * the end because the class has no @Before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void splashSoundPromptTitleAndMenu() throws Exception {
        assertEquals("splash leads to the sound prompt", 2, Phone.afterSplash);
        // Both fields are filled by Phone.start, before any key is pressed.
        assertTrue("start-up loads ran", Phone.game.player != null && GameCanvas.gameData != null);
        GameCanvas.screenState = 2;
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals(3, GameCanvas.screenState);
        assertEquals("music on at volume 4", 4, Phone.game.musicVolume);
        assertTrue(GameCanvas.soundOn);
        Phone.frames(10);
        Phone.key('5');
        assertEquals("title menu", 4, GameCanvas.screenState);
        int first = ((Integer) Phone.get(Phone.game, "titleMenuIndex")).intValue();
        Phone.key('6');
        assertEquals((first + 1) % 8, ((Integer) Phone.get(Phone.game, "titleMenuIndex")).intValue());
        // Eight '4' presses go back a full cycle: (first + 1 − 8) mod 8 returns to first + 1, so
        // the menu has exactly eight entries.
        for (int i = 0; i < 8; i++) {
            Phone.key('4');
        }
        assertEquals("eight entries cycle", (first + 1) % 8, ((Integer) Phone.get(Phone.game, "titleMenuIndex")).intValue());
    }

    @Test
    public void soundPromptRightKeyLeavesMusicOff() {
        GameCanvas.screenState = 2;
        // soundOn is cleared first, since another test may already have turned it on.
        GameCanvas.soundOn = false;
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(3, GameCanvas.screenState);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, Phone.game.musicVolume);
    }

    @Test
    public void pauseAndResume() throws Exception {
        GameCanvas.screenState = 4;
        Phone.host.hideNotify();
        assertEquals(45, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("resumes the screen it paused", 4, GameCanvas.screenState);
        // Nine entries of 21 leave one free slot, which the paused screen then takes. The resume
        // must still return to 4 and not to 21.
        Phone.set(GameCanvas.class, "screenStack", new int[] {21, 21, 21, 21, 21, 21, 21, 21, 21, -1});
        Phone.host.hideNotify();
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("also when its entry takes the stack's last slot", 4, GameCanvas.screenState);
        Phone.set(GameCanvas.class, "screenStack", new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
    }

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameCanvas.screenState = 4;
        // Index 7 is the last of the eight title entries.
        Phone.set(Phone.game, "titleMenuIndex", new Integer(7));
        Phone.key('5');
        assertEquals("exit page", -1, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_RIGHT);
        package1.LevelData moreGames = (package1.LevelData) Phone.get(Phone.game, "moreGames");
        assertFalse("the host ends the MIDlet after this frame", moreGames.active);
        // active is set back to true so that later tests using the same game object find it
        // unchanged.
        moreGames.active = true;
    }
}
