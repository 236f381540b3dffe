/*
 * Exercises stage flow on the shared GameCanvas: a new game's first rooms and pickups, room exits,
 * the world map's links and locks, stage clear and reward cards, the paid training ground and the
 * last chapter's ending. Tests set fields directly, such as chapter, level, coins and enemies' hp
 * and mode, then let frames and key presses run the game's own logic. CharactersTest.play puts the
 * game into play in a chapter. The loading screen is skipped each time by backdating startTime.
 * Static counters set for one test are set back before it ends, because later tests see them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stages, rooms, the world map, pickups, stage clear and rewards. */
public class LevelsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Reads a private int field of the game by name through reflection and unboxes it.
     */
    static int getInt(String name) throws Exception {
        return ((Integer) Phone.get(Phone.game, name)).intValue();
    }

    @Test
    public void newGameEntersTheFirstStageAndRoomExitLeadsOn() throws Exception {
        GameCanvas g = Phone.game;
        // The same start as a first launch: title screen, no popup, no save, chapter, area and
        // room 0, and cursor on entry 0.
        GameCanvas.screenState = 4;
        GameCanvas.menuState = 0;
        g.saveFlag = 0;
        g.chapter = 0;
        g.areaId = 0;
        g.roomIndex = 0;
        Phone.set(g, "titleMenuIndex", new Integer(0));
        Phone.key('5');
        assertEquals("loading", 1, GameCanvas.screenState);
        Phone.set(g, "startTime", new Long(System.currentTimeMillis() - 20000L));
        // Loading a stage can take many frames, so up to 300 are allowed.
        Phone.until(8, 300);
        assertEquals("play", 8, GameCanvas.screenState);
        // A non-negative runningScene marks a scene as running; -1, as after a script ends, means
        // none.
        GameCanvas.runningScene = 99;
        Phone.frames(12);
        Enemy p = g.player;
        assertTrue("the player starts inside the room", p.x > 0 && p.y >= Level.roomTop);
        // The hero is moved onto a coin and then onto a gem, and two frames each let the pickup
        // register.
        p.setPosition(300, 250);
        Phone.frames(2);
        assertTrue("coin picked up", p.coins >= 10);
        p.setPosition(400, 250);
        Phone.frames(2);
        assertTrue("gem picked up", p.gems >= 1);
        // '0' opens the mini-map (phase 3), and a second '0' closes it again.
        Phone.key('0');
        assertEquals("mini-map", 3, GameCanvas.phase);
        Phone.key('0');
        assertEquals(0, GameCanvas.phase);
        GameCanvas.enemies[0] = null;
        p.setPosition(600, 250);
        // Holding '6' for six frames walks the hero right from x 600 through the room's right
        // exit.
        CharactersTest.hold('6', 6);
        assertEquals("the right exit leads to room 1", 1, g.roomIndex);
        assertTrue("entered on the left", p.x < 200);
        // After a room change, the static enemies array is the same object as the map's actors.
        assertTrue(GameCanvas.enemies == g.map.actors);
    }

    @Test
    public void worldMapFollowsLinksAndRefusesLockedStages() throws Exception {
        GameCanvas g = Phone.game;
        CharactersTest.play(1);
        // A save with level 2 unlocks stages up to 2 on the world map.
        g.saveFlag = 1;
        g.level = 2;
        // counters[0] is shared static state and is set back to 0 at the end of this test.
        GameCanvas.counters[0] = 1;
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals(11, GameCanvas.screenState);
        // Row 2 of the in-game menu goes back to the map; the first '5' picks it and the second
        // confirms.
        Phone.set(g, "menuRow", new Integer(2));
        Phone.key('5');
        Phone.key('5');
        assertEquals("world map", 21, GameCanvas.screenState);
        // Thirty frames let the map's cursor move finish before chapter is read.
        Phone.frames(30);
        assertEquals(1, g.chapter);
        Phone.key('6');
        Phone.frames(30);
        assertEquals("6 follows the link to stage 2", 2, g.chapter);
        Phone.key('6');
        Phone.frames(30);
        // Stage 3 needs a level above 2, so '6' leaves the cursor on stage 2.
        assertEquals("stage 3 is above level 2: the cursor stays", 2, g.chapter);
        // The cursor is forced onto locked stage 3 to see the refusal popup (9), which '0' then
        // closes.
        g.chapter = 3;
        Phone.key('5');
        assertEquals("a locked stage is refused", 9, GameCanvas.menuState);
        Phone.key('0');
        g.chapter = 2;
        Phone.key('5');
        assertEquals("briefing", 13, GameCanvas.screenState);
        Phone.key('5');
        assertEquals(1, GameCanvas.screenState);
        // Backdated so the 10-second loading wait is over at once.
        Phone.set(g, "startTime", new Long(System.currentTimeMillis() - 20000L));
        Phone.until(8, 300);
        assertEquals(8, GameCanvas.screenState);
        assertEquals("stage 2 loaded", 2, g.areaId);
        GameCanvas.counters[0] = 0;
    }

    @Test
    public void clearedStageOpensTheNextAndRewardCardLandsInTheInventory() throws Exception {
        GameCanvas g = Phone.game;
        CharactersTest.play(2);
        g.saveFlag = 1;
        g.level = 2;
        // above the chapter's weapon-card threshold (bx_reward entry 0): every card is an item
        g.player.weaponTier = 1;
        Enemy[] en = GameCanvas.enemies;
        // Every slot is assumed filled here; hp 0 with mode 2 downs each enemy, which clears the
        // stage.
        for (int i = 0; i < en.length; i++) {
            en[i].hp = 0;
            en[i].mode = 2;
        }
        Phone.until(12, 80);
        assertEquals("stage clear banner", 12, GameCanvas.screenState);
        // Clearing stage 2 while level is 2 raises level to 3.
        assertEquals("next stage open", 3, g.level);
        Phone.until(20, 100);
        assertEquals("rating", 20, GameCanvas.screenState);
        // Any popup is closed so that SOFT_LEFT reaches the rating screen and opens the card draw
        // (47).
        GameCanvas.menuState = 0;
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("card draw", 47, GameCanvas.screenState);
        int items = count(g.inventory.slots);
        Phone.key('5');
        Phone.frames(80);
        Phone.key('5');
        Phone.frames(40);
        // The draw has animation frames, so up to three more presses are tried until the count of
        // filled slots grows.
        for (int i = 0; i < 3 && count(g.inventory.slots) == items; i++) {
            Phone.key('5');
            Phone.frames(40);
        }
        assertTrue("a reward card lands in the inventory", count(g.inventory.slots) > items);
        // Row 1 of the post-draw menu leads back to the world map (21).
        Phone.set(g, "menuRow", new Integer(1));
        Phone.key('5');
        Phone.frames(5);
        assertEquals("back to the map", 21, GameCanvas.screenState);
    }

    /**
     * Counts non-null entries; used both for inventory slots and for the enemies array.
     */
    static int count(Object[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void trainingGroundChargesItsFeeAndSpawnsWaves() throws Exception {
        GameCanvas g = Phone.game;
        GameCanvas.screenState = 13;
        GameCanvas.menuState = 0;
        // counters[6] set to 1 makes chapter 10's briefing show the fee page (61) first.
        GameCanvas.counters[6] = 1;
        g.chapter = 10;
        g.areaId = 10;
        // With 600 coins, paying the 500 fee leaves 100.
        g.player.coins = 600;
        Phone.key('5');
        assertEquals("fee page", 61, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("500 paid", 100, g.player.coins);
        assertEquals(1, GameCanvas.screenState);
        Phone.set(g, "startTime", new Long(System.currentTimeMillis() - 20000L));
        Phone.until(8, 300);
        // Marks a scene as running before the 12 frames that let the first wave appear.
        GameCanvas.runningScene = 99;
        Phone.frames(12);
        assertTrue("first wave", GameCanvas.enemies != null && GameCanvas.enemies[0] != null);
        GameCanvas.enemies[0].hp = 0;
        GameCanvas.enemies[0].mode = 2;
        // A new Enemy object in slot 0 after 14 frames shows the next wave has spawned, not the
        // old enemy left in place.
        Enemy first = GameCanvas.enemies[0];
        Phone.frames(14);
        assertTrue("next wave", GameCanvas.enemies[0] != first);
        assertTrue("next wave", GameCanvas.enemies != null && count(GameCanvas.enemies) > 0);
    }

    @Test
    public void lastChapterClearedLeadsToTheEnding() throws Exception {
        CharactersTest.play(9);
        Phone.game.level = 9;
        // Up to six passes clear every enemy still alive and run 14 frames for the next wave. The
        // loop ends once play stops.
        for (int w = 0; w < 6 && Phone.game.screenState == 8 && GameCanvas.screenState == 8; w++) {
            Enemy[] en = GameCanvas.enemies;
            for (int i = 0; en != null && i < en.length; i++) {
                if (en[i] != null) {
                    en[i].hp = 0;
                    en[i].mode = 2;
                }
            }
            Phone.frames(14);
        }
        Phone.until(12, 60);
        assertEquals(12, GameCanvas.screenState);
        // From the stage-clear banner of the last chapter, the game goes on to the ending (15)
        // instead of the map.
        Phone.until(15, 100);
        assertEquals("ending", 15, GameCanvas.screenState);
    }
}
