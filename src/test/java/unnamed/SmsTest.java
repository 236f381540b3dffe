/*
 * Drives the SMS purchase screens through the Phone harness by pressing keys and running frames,
 * then reads private fields by name to check the screen, the purchase kind and the sender's phase.
 * Phone.start runs once for the class, and clean resets shared static state before each test. The
 * paid tests wait for the sender to report and then call onSendResult(true) themselves to reach
 * the granted outcome. Their finally blocks restore the counters and player fields they changed,
 * and save again where a paid result has already saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SMS purchases (screens 50/51): no billing service answers, so every real send ends unpaid. */
public class SmsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void clean() throws Exception {
        // Ten -1 entries leave the screen stack empty, so a push in one test cannot change where a
        // later test's back key returns.
        Phone.set(GameCanvas.class, "screenStack", new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        // Counters 0 and 2 are both changed by a paid result (see the cleanup in
        // paidResultGrantsMoney), so they are zeroed before every test.
        GameCanvas.counters[0] = 0;
        GameCanvas.counters[2] = 0;
        GameCanvas.menuState = 0;
    }

    private static SmsScene scene() throws Exception {
        // The field is read again on each call, so the helper sees whatever scene instance the
        // game holds at that moment.
        return (SmsScene) Phone.get(Phone.game, "smsScene");
    }

    private static int get(Object owner, String name) throws Exception {
        // The owner may be an instance or a Class for a static field, as with SmsScene.class, and
        // the field must hold an Integer.
        return ((Integer) Phone.get(owner, name)).intValue();
    }

    /** Runs frames until the sender thread has reported (phase leaves 1, "发送中"). */
    private static int sendResult() throws Exception {
        // There are at most 200 polls with a 10 ms sleep and one frame each. A sender that never
        // reports leaves phase at 1 after about 2 s, and the caller's assertion then fails instead
        // of hanging.
        for (int i = 0; i < 200 && get(scene(), "phase") == 1; i++) {
            Thread.sleep(10);
            Phone.frame();
        }
        return get(scene(), "phase");
    }

    @Test
    public void chapterOneAsksForActivationAndTheSendFails() throws Exception {
        // Title menu index 1 with saveFlag 1 makes '5' continue to the world map, 21.
        GameCanvas.screenState = 4;
        Phone.set(Phone.game, "titleMenuIndex", new Integer(1));
        Phone.game.saveFlag = 1;
        Phone.key('5');
        assertEquals("continue: world map", 21, GameCanvas.screenState);
        // Counter 0 and the menu state are zeroed again after continuing, so the chapter check
        // below starts from an unactivated game.
        GameCanvas.counters[0] = 0;
        GameCanvas.menuState = 0;
        // With chapter 1 and firstVisit false, '5' on the world map is expected to open the
        // activation page (screen 50, state 6, purchase kind 0).
        Phone.game.chapter = 1;
        Phone.set(Phone.game, "firstVisit", Boolean.FALSE);
        Phone.key('5');
        assertEquals("activation page", 50, GameCanvas.screenState);
        assertEquals(6, get(SmsScene.class, "state"));
        assertEquals(0, get(scene(), "purchaseKind"));
        // The static state moves to 7 at once, while the scene's phase stays 1 until the sender
        // thread reports.
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("result page", 7, get(SmsScene.class, "state"));
        assertEquals("发送失败", 2, sendResult());
        assertEquals("not activated", 0, GameCanvas.counters[0]);
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("back on the world map", 21, GameCanvas.screenState);
    }

    @Test
    public void paidResultGrantsMoney() throws Exception {
        GameCanvas.counters[0] = 1;
        try {
            // Pushing 11 gives screen 51 an entry to return to, since open() is called directly
            // instead of going through the menus.
            GameCanvas.pushScreen(11);
            GameCanvas.screenState = 51;
            scene().open();
            int coins = Phone.game.player.coins;
            Phone.key('5');
            assertEquals("buy money page", 50, GameCanvas.screenState);
            assertEquals(2, get(scene(), "purchaseKind"));
            Phone.key(GameHost.SOFT_LEFT);
            sendResult();
            // The paid path grants kind 2 as 5000 coins and sets phase 3.
            scene().onSendResult(true);
            assertEquals(3, get(scene(), "phase"));
            assertEquals("白银5000两", coins + 5000, Phone.game.player.coins);
            Phone.key(GameHost.SOFT_LEFT);
            assertEquals(51, GameCanvas.screenState);
        } finally {
            // onSendResult saved; keep no activation in the phone's record store
            GameCanvas.counters[0] = 0;
            GameCanvas.counters[2] = 0;
            // Saving writes the zeroed counters back, so the record store is left without
            // activation.
            Phone.game.menu.save();
        }
    }

    @Test
    public void weaponRowIsRefusedOnlyAtTheTopTier() throws Exception {
        GameCanvas.counters[0] = 1;
        int tier = Phone.game.player.weaponTier;
        try {
            GameCanvas.pushScreen(11);
            GameCanvas.screenState = 51;
            scene().open();
            // '8' moves the selection to the weapon row that '5' then buys.
            Phone.key('8');
            Phone.game.player.weaponTier = 4;
            Phone.key('5');
            // At tier 4 the purchase is refused with a message state (menuState 50), and the next
            // '5' dismisses it.
            assertEquals("当前武器已经强化到最高", 50, GameCanvas.menuState);
            Phone.key('5');
            Phone.game.player.weaponTier = 3;
            Phone.key('5');
            assertEquals("神兵利器 purchase page", 50, GameCanvas.screenState);
            assertEquals(3, get(scene(), "purchaseKind"));
            // The right soft key leaves the purchase page without sending and returns to 51.
            Phone.key(GameHost.SOFT_RIGHT);
            assertEquals(51, GameCanvas.screenState);
        } finally {
            GameCanvas.counters[0] = 0;
            Phone.game.player.weaponTier = tier;
        }
    }

    @Test
    public void paidReviveBuffEndsWithItsTimer() throws Exception {
        GameCanvas.counters[0] = 1;
        try {
            GameCanvas.screenState = 8;
            // enter(1) from screen 8 opens the revive purchase directly on screen 50.
            scene().enter(1);
            assertEquals(50, GameCanvas.screenState);
            Phone.key(GameHost.SOFT_LEFT);
            sendResult();
            scene().onSendResult(true);
            assertEquals("revive buff", 1, get(scene(), "reviveBuff"));
            Phone.key(GameHost.SOFT_LEFT);
            assertTrue(Phone.game.player.timerRunning);
            // 1500 ms remain and the frame time is 60, so 25 steps of 60 ms run the timer out,
            // well inside the 200-frame bound.
            Phone.game.player.remainingMs = 1500L;
            Phone.set(Phone.host, "frameTime", new Integer(60));
            for (int i = 0; i < 200 && Phone.game.player.timerRunning; i++) {
                Phone.frame();
            }
            assertFalse(Phone.game.player.timerRunning);
            assertEquals("buff over with the timer", 0, get(scene(), "reviveBuff"));
            // Both sprite slots are cleared along with the buff.
            assertTrue(scene().sprites[0] == null && scene().sprites[1] == null);
        } finally {
            // Frame time 0 is restored so that later tests run frames as before.
            Phone.set(Phone.host, "frameTime", new Integer(0));
            GameCanvas.counters[0] = 0;
            Phone.game.menu.save();
        }
    }

    @Test
    public void moreGamesCyclesThreeEntriesAndBackReturnsToTitle() throws Exception {
        GameCanvas.screenState = 4;
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("more games", 60, GameCanvas.screenState);
        // The starting index is not fixed, so each check is relative to it, modulo the three
        // entries.
        int first = get(Phone.game, "choiceIndex");
        Phone.key('6');
        assertEquals((first + 1) % 3, get(Phone.game, "choiceIndex"));
        Phone.key('6');
        Phone.key('6');
        assertEquals("three entries", first, get(Phone.game, "choiceIndex"));
        Phone.key('4');
        // One '4' goes back by one: (first + 3 − 1) % 3 = (first + 2) % 3.
        assertEquals((first + 2) % 3, get(Phone.game, "choiceIndex"));
        Phone.key('3');
        // '3' selects index 2 directly, whatever the current index is.
        assertEquals("3 picks the third", 2, get(Phone.game, "choiceIndex"));
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("title menu", 4, GameCanvas.screenState);
    }
}
