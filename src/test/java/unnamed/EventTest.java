/*
 * Drives the game's event flow from start to finish on the one GameCanvas that Phone starts. Each
 * test sets static screen and chapter fields to a starting point, then runs frames or sends key
 * presses and checks the screen, phase and event fields it reaches. newGame and enterChapter both
 * end in loadIntoPlay, which ends the timed loading screen at once. pressFiveWhile then steps
 * through dialog. All of this state is static and outlives each test, so every helper sets the
 * fields it relies on before its first key press. defeat marks enemies as dying, so the game's own
 * update code clears the room and fires its triggers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event scripts (/dat/deve.gl), map triggers (/dat/cc.gl) and side tasks, through GameCanvas. */
public class EventTest {

    /**
     * Phone.start returns at once when the emulator is already running, so every test class run in
     * the same JVM shares one game and its static state.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Ends the 10-second loading screen at once and runs frames into play. */
    private static void loadIntoPlay() throws Exception {
        // The backdating below works only when the loading screen (state 1) is already showing, so
        // that is checked first.
        assertEquals("loading", 1, GameCanvas.screenState);
        // Setting startTime 20 s in the past means the 10-second wait has already run out on the
        // next frame.
        Phone.set(Phone.game, "startTime", new Long(System.currentTimeMillis() - 20000L));
        // Allows up to 100 frames for the screen to reach play (state 8).
        Phone.until(8, 100);
        assertEquals("play", 8, GameCanvas.screenState);
    }

    /** Enters a chapter from its briefing (screen 13) and runs until its opening event starts. */
    private static void enterChapter(int chapter) throws Exception {
        // menuState is static, so a popup left open by an earlier test could take the '5' meant
        // for the briefing; 0 clears it.
        GameCanvas.menuState = 0;
        // Setting chapter and areaId to the same number makes the briefing load the chapter's own
        // first area.
        Phone.game.chapter = chapter;
        Phone.game.areaId = chapter;
        GameCanvas.screenState = 13;
        Phone.key('5');
        loadIntoPlay();
        // The chapter's opening event raises dialog state 18 within 40 frames, or the assert below
        // fails.
        Phone.until(18, 40);
        assertEquals("opening dialog", 18, GameCanvas.screenState);
        pressFiveWhile(18);
    }

    /**
     * Presses '5' at most 10 times and stops as soon as the screen leaves the given state. The cap
     * keeps a dialog that never ends from hanging the test, and each key press runs two frames.
     */
    private static void pressFiveWhile(int state) {
        for (int i = 0; i < 10 && GameCanvas.screenState == state; i++) {
            Phone.key('5');
        }
    }

    /** The room's enemy of this type goes down as Enemy leaves a defeated one. */
    private static void defeat(int type) throws Exception {
        // enemies is a private static field, so it is read by reflection through the class.
        Enemy[] enemies = (Enemy[]) Phone.get(GameCanvas.class, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            // A negative type matches every enemy: defeat(-1) clears the whole room, while
            // defeat(1) downs only enemies whose imageIndex is 1.
            if (enemies[i] != null && (type < 0 || enemies[i].imageIndex == type)) {
                // Mode 2 with 11 dying frames leaves the removal to the frames that follow,
                // instead of nulling the slot here.
                enemies[i].mode = 2;
                enemies[i].dyingFrames = 11;
            }
        }
    }

    private static ActiveEvent event() throws Exception {
        // activeEvent is private, so it is read by reflection. eventType -1 on it means no script
        // step is running.
        return (ActiveEvent) Phone.get(Phone.game, "activeEvent");
    }

    /** Title menu entry 0 with no save, as on the first start: chapter 0. */
    private static void newGame() throws Exception {
        // Screen 4 is the title menu. saveFlag 0 means no save exists, so entry 0 starts at once
        // instead of asking first, as it does over a save.
        GameCanvas.screenState = 4;
        GameCanvas.menuState = 0;
        Phone.game.chapter = 0;
        Phone.game.areaId = 0;
        Phone.set(Phone.game, "saveFlag", new Integer(0));
        Phone.set(Phone.game, "titleMenuIndex", new Integer(0));
        Phone.key('5');
        loadIntoPlay();
    }

    @Test
    public void newGameOpeningEventPlaysItsDialogThenPlay() throws Exception {
        newGame();
        // Trigger 0 fires in the first room with no input and puts the screen into event state 33.
        Phone.until(33, 40);
        assertEquals("trigger 0 starts scene 0", 33, GameCanvas.screenState);
        // One more frame lets the script reach its dialog step.
        Phone.frame();
        assertEquals("its dialog", 18, GameCanvas.screenState);
        pressFiveWhile(18);
        assertEquals("back to play", 8, GameCanvas.screenState);
        assertEquals("script ended", -1, event().eventType);
        // lastSeenScene keeps scene 0 as played; the 30 frames that follow show the trigger does
        // not fire again.
        assertEquals(0, GameCanvas.lastSeenScene);
        Phone.frames(30);
        assertEquals("a seen scene does not start again", 8, GameCanvas.screenState);
    }

    @Test
    public void clearedRoomTriggersCaptionsPageAndEffect() throws Exception {
        newGame();
        // The opening scene's dialog is passed first, so the room-clear trigger is the next event
        // to run.
        Phone.until(18, 40);
        pressFiveWhile(18);
        // Clearing every enemy in the room satisfies the kind-4 trigger.
        defeat(-1);
        Phone.until(33, 30);
        assertEquals("kind-4 trigger starts scene 1", 1, GameCanvas.runningScene);
        Phone.frame();
        // Phase 1 draws the dialog over play while screenState stays 8, so the presses below wait
        // on 8 until the caption page (42) appears.
        assertEquals("dialog over play", 1, GameCanvas.phase);
        pressFiveWhile(8);
        assertEquals("caption page", 42, GameCanvas.screenState);
        assertEquals(0, GameCanvas.phase);
        Phone.key('5');
        assertEquals("caption popup", 44, GameCanvas.screenState);
        assertEquals(36, GameCanvas.menuState);
        Phone.key('5');
        assertEquals("event page", 49, GameCanvas.screenState);
        assertEquals(15, GameCanvas.pageIndex);
        Phone.key('5');
        assertEquals("full-screen effect", 46, GameCanvas.screenState);
        // The effect hands control back to event state 33, and the next frame runs the script's
        // following step, rain.
        Phone.until(33, 40);
        Phone.frame();
        assertEquals("the effect returns; then rain over the world", 25, event().eventType);
        Phone.until(43, 40);
        assertEquals("then the fade to room 1", 43, GameCanvas.screenState);
        // The fade to room 1 can take many frames, so up to 100 are allowed.
        Phone.until(8, 100);
        assertEquals("script ends in play", 8, GameCanvas.screenState);
        assertEquals(1, Phone.game.roomIndex);
        // runningScene goes back to -1 once no scene is running.
        assertEquals(-1, GameCanvas.runningScene);
    }

    @Test
    public void sideTaskCompletesWithRewardOnTheTaskPage() throws Exception {
        enterChapter(1);
        assertEquals(8, GameCanvas.screenState);
        assertEquals("chapter 1 adds its side task", 1, GameCanvas.hud.conditions.size());
        // Counts of item type 36 are summed over every slot, so the check holds whichever slot or
        // stack the reward lands in.
        int before = 0;
        for (int i = 0; i < Phone.game.inventory.slots.length; i++) {
            if (Phone.game.inventory.slots[i] != null) {
                before += Phone.game.inventory.slots[i].type == 36 ? Phone.game.inventory.slots[i].count : 0;
            }
        }
        // Defeating the enemy of image 1 meets chapter 1's side task, and three frames let the HUD
        // mark it done (result 1).
        defeat(1);
        Phone.frames(3);
        assertEquals("done", 1, GameCanvas.hud.results[0]);
        assertEquals("reward popup", 42, GameCanvas.menuState);
        int after = 0;
        for (int i = 0; i < Phone.game.inventory.slots.length; i++) {
            if (Phone.game.inventory.slots[i] != null) {
                after += Phone.game.inventory.slots[i].type == 36 ? Phone.game.inventory.slots[i].count : 0;
            }
        }
        assertEquals("item 36 in the inventory", before + 1, after);
        // '0' closes the reward popup, and SOFT_RIGHT then opens the status screen (14).
        Phone.key('0');
        assertEquals(0, GameCanvas.menuState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("status screen", 14, GameCanvas.screenState);
        // Each '6' turns one status page, so two presses go from page 0 to the task page (2).
        Phone.key('6');
        Phone.key('6');
        assertEquals("task page", 2, GameCanvas.statusPage);
        // '8' moves the cursor from row 0 to the side-task row 1.
        Phone.key('8');
        assertEquals("side task row", 1, ((Integer) Phone.get(Phone.game, "menuCursor")).intValue());
        assertEquals(1, GameCanvas.hud.results[0]);
        Phone.key(GameHost.SOFT_RIGHT);
        // Forcing stage clear (12) skips the rest of the stage; the game then moves on to the
        // rating screen (20) by itself.
        GameCanvas.screenState = 12;
        Phone.until(20, 100);
        assertEquals("stage rating", 20, GameCanvas.screenState);
        assertEquals("its only side task done rates 100", 100, Phone.game.sideTaskRating);
    }

    @Test
    public void sideTaskFailsAndStaysFailedAtStageClear() throws Exception {
        // Chapter 2's side task fails when health drops too low.
        enterChapter(2);
        Enemy p = Phone.game.player;
        int coins = p.coins;
        // A tenth of maxHp, for example 20 of 200, is 10%, under the 30% limit.
        p.hp = p.maxHp / 10;
        Phone.frames(3);
        assertEquals("health under 30% fails it", -1, GameCanvas.hud.results[0]);
        // A second condition of kind 11, the timed kind the assert below names, is added at run
        // time to compare with the failed one.
        GameCanvas.hud.add(new Condition(new int[] {1, 11, 60, 0, 0, 0, -1, 0}));
        // Health is restored so that any change at stage clear would come from the clear itself
        // and not from low health.
        p.hp = p.maxHp;
        GameCanvas.screenState = 12;
        Phone.frame();
        // A result of -1 is kept: the task is not rated again when the stage ends.
        assertEquals("the first decision stands", -1, GameCanvas.hud.results[0]);
        assertEquals("a timed task of kind 11 is done when the stage is cleared in time", 1, GameCanvas.hud.results[1]);
        assertTrue("no reward popup", GameCanvas.menuState != 42);
        assertEquals("nor its 100 coins", coins, p.coins);
    }
}
