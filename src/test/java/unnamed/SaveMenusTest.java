/*
 * Tests saving and loading through Menu's record store, the title-menu entries, the in-game menu,
 * the hub's shop and upgrade spots, weapon points, status items and death, all on the one
 * GameCanvas that Phone starts. titleEntry, play and saveProgress put the game into a known state.
 * titleEntry does it by calling the private enterMainMenu by reflection and placing the cursor.
 * play does it by clearing the screen stack and calling startLevel. saveProgress does it by
 * writing chapter, level and coins through g.menu.save. The record store and static fields persist
 * between tests, so a test that depends on a save first writes the one it needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving (RMS through Menu), the title menu's entries and the screens around play. */
public class SaveMenusTest {

    /**
     * Set once from Phone.game after the emulator starts; every test acts on this same instance.
     */
    private static GameCanvas g;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        g = Phone.game;
    }

    /** Title menu with the given entry under the cursor, no popup open. */
    private static void titleEntry(int entry) throws Exception {
        // enterMainMenu is private, so it is found and called by reflection. setPopup(0) then
        // makes sure the next '5' reaches the menu entry.
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("enterMainMenu", new Class[0]);
        m.setAccessible(true);
        m.invoke(g, new Object[0]);
        g.setPopup(0);
        Phone.set(g, "titleMenuIndex", new Integer(entry));
    }

    /** Runs the loading screen to its end (it waits 10 s of wall time). */
    private static void load() throws Exception {
        // startTime is moved 20 s back so the loading screen's 10-second wait is already over, and
        // play is reached within 40 frames.
        Phone.set(g, "startTime", new Long(System.currentTimeMillis() - 20000L));
        Phone.until(8, 40);
    }

    private static void saveProgress(int chapter, int level, int coins) {
        // saveFlag 1 marks that a save exists; Menu.save writes these fields along with the rest
        // of the game state.
        g.saveFlag = 1;
        g.chapter = chapter;
        g.level = level;
        g.player.coins = coins;
        g.menu.save();
    }

    @Test
    public void saveIsReadBackByANewMenu() {
        // Each kind of saved data gets a value that differs from its default: counters, chapter
        // records, achievements, exp, levels and one stack of item 37.
        GameCanvas.counters[6] = 1;
        GameCanvas.bestScores[5] = 77;
        g.achievementFlags[1] = true;
        g.player.exp = 321;
        g.player.levels[2] = 3;
        g.inventory.slots[0] = GameCanvas.map.createItem(37, 0, 0);
        g.inventory.slots[0].count = 4;
        saveProgress(5, 6, 2345);

        // Everything is zeroed so that only a load from the record store can bring the values
        // back.
        g.saveFlag = 0;
        g.chapter = 0;
        g.level = 1;
        g.player.coins = 0;
        g.player.exp = 0;
        g.player.levels[2] = 0;
        g.inventory.slots[0] = null;
        GameCanvas.counters[6] = 0;
        GameCanvas.bestScores[5] = 0;
        g.achievementFlags[1] = false;
        // a new Menu, as a new start of the MIDlet makes, reads the record store
        Menu next = new Menu(g);
        // init, load and setup are called in that order, as a new start of the MIDlet calls them.
        next.init();
        next.load();
        next.setup();
        assertEquals(1, g.saveFlag);
        assertEquals(5, g.chapter);
        assertEquals(6, g.level);
        assertEquals(2345, g.player.coins);
        assertEquals(321, g.player.exp);
        assertEquals(3, g.player.levels[2]);
        assertEquals(1, GameCanvas.counters[6]);
        assertTrue(g.achievementFlags[1]);
        assertEquals("chapter records", 77, GameCanvas.bestScores[5]);
        assertNotNull(g.inventory.slots[0]);
        assertEquals(37, g.inventory.slots[0].type);
        assertEquals(4, g.inventory.slots[0].count);
    }

    @Test
    public void continueWithoutSaveShowsNoSavePopup() throws Exception {
        // A save is written, then written again with saveFlag 0, so the store holds a record that
        // means no save.
        saveProgress(0, 1, 0);
        g.saveFlag = 0;
        g.menu.save();
        titleEntry(1);
        Phone.key('5');
        assertEquals(4, GameCanvas.screenState);
        assertEquals("没有存档", 57, GameCanvas.menuState);
        // The no-save popup (57) closes by itself within 16 frames.
        Phone.frames(16);
        assertEquals("closes by itself", 0, GameCanvas.menuState);
    }

    @Test
    public void continueWithSaveGoesToTheMapAtTheSavedChapter() throws Exception {
        // The saved chapter, level and coins (4, 4, 900) differ from the values in memory, so
        // continuing must load them.
        saveProgress(4, 4, 900);
        g.chapter = 0;
        g.level = 1;
        // as after a new start: no stage has made the head images yet
        GameCanvas.images[42] = null;
        titleEntry(1);
        Phone.key('5');
        assertEquals("world map", 21, GameCanvas.screenState);
        assertEquals(4, g.chapter);
        assertEquals(4, g.level);
        assertEquals(900, g.player.coins);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("status page drawn", 14, GameCanvas.screenState);
        // With images[42] cleared, the status screen still has to produce the hero's portrait.
        assertNotNull("with the hero's portrait", g.player.getPortrait());
    }

    @Test
    public void newGameOverASaveAsksThenClearsIt() throws Exception {
        // A save at chapter 3 with 500 coins is in place, so the new game must first ask (screen
        // 5) whether to overwrite it.
        saveProgress(3, 4, 500);
        g.areaId = 3;
        titleEntry(0);
        Phone.key('5');
        assertEquals("asks first", 5, GameCanvas.screenState);
        // SOFT_RIGHT answers no and goes back to the title; the second try answers yes with
        // SOFT_LEFT.
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("no keeps the save", 4, GameCanvas.screenState);
        titleEntry(0);
        Phone.key('5');
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("loading", 1, GameCanvas.screenState);
        load();
        assertEquals(8, GameCanvas.screenState);
        assertEquals("prologue", 0, g.chapter);
        assertEquals("its first area", 0, g.areaId);
        assertEquals(0, g.player.coins);
        // saveFlag is set to 1 in memory, so the 0 read back by a new Menu can come only from the
        // store.
        g.saveFlag = 1;
        new Menu(g).load();
        assertEquals("the save is cleared", 0, g.saveFlag);
    }

    @Test
    public void chapterRecordsShowTheBestRatings() throws Exception {
        // Records hold five entries per chapter, starting at (chapter - 1) * 5; chapter 3's last
        // entry is index 14.
        GameCanvas.bestScores[(3 - 1) * 5 + 4] = 90;
        g.menu.save();
        // Cleared in memory so that 90 appearing on the records screen proves it was read from the
        // store.
        GameCanvas.bestScores[(3 - 1) * 5 + 4] = 0;
        titleEntry(3);
        Phone.key('5');
        assertEquals("records", 27, GameCanvas.screenState);
        assertEquals("read from the store", 90, GameCanvas.bestScores[(3 - 1) * 5 + 4]);
        // Two '8' presses move from chapter 1's row to chapter 3's row, and '5' opens its best
        // ratings (10).
        Phone.key('8');
        Phone.key('8');
        Phone.key('5');
        assertEquals("best ratings of chapter 3", 10, GameCanvas.menuState);
        Phone.frame();
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuState);
        assertEquals(27, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void optionsSetTheVolumeAndMusicFollows() throws Exception {
        // Volume starts at 2, so two '4' presses reach 0, and a third is clamped at 0.
        g.musicVolume = 2;
        GameCanvas.soundOn = true;
        g.music.musicEnabled = true;
        titleEntry(4);
        Phone.key('5');
        assertEquals("options", 6, GameCanvas.screenState);
        Phone.key('4');
        Phone.key('4');
        assertEquals(0, g.musicVolume);
        Phone.key('4');
        assertEquals("stays within 0..9", 0, g.musicVolume);
        // Raising the volume to 1 also sets the music player's volume and turns music back on.
        Phone.key('6');
        assertEquals(1, g.musicVolume);
        assertEquals(1, g.music.volume);
        assertTrue("music on again", g.music.musicEnabled);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("back to the title", 4, GameCanvas.screenState);
    }

    @Test
    public void helpHasThreePagesAndCreditsReturn() throws Exception {
        titleEntry(5);
        Phone.key('5');
        assertEquals("help", 7, GameCanvas.screenState);
        String[] lines = (String[]) Phone.get(g, "helpLines");
        // At nine lines per page, the third page starts at index 18, so more than 19 lines means
        // it has text.
        assertTrue("the third page has text", lines.length > 2 * 9 + 1);
        Phone.key('6');
        Phone.key('6');
        assertEquals(2, ((Integer) Phone.get(g, "menuCursor")).intValue());
        // The page cursor wraps from the last page (2) back to 0.
        Phone.key('6');
        assertEquals("wraps", 0, ((Integer) Phone.get(g, "menuCursor")).intValue());
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);
        titleEntry(6);
        Phone.key('5');
        assertEquals("credits", 9, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(4, GameCanvas.screenState);
    }

    /** Play in the given chapter (first area), input accepted. */
    private static void play(int chapter, int area) throws Exception {
        // A save is marked so that menus that differ with and without a save behave as in a normal
        // game.
        g.saveFlag = 1;
        g.chapter = chapter;
        g.areaId = area;
        g.roomIndex = 0;
        g.setPopup(0);
        // clearScreenStack is private static, so it is called by reflection with a null target
        // before startLevel opens play (8).
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("clearScreenStack", new Class[0]);
        m.setAccessible(true);
        m.invoke(null, new Object[0]);
        g.startLevel(8);
        load();
        // the chapter's opening dialog runs first
        for (int i = 0; i < 40; i++) {
            if (GameCanvas.screenState == 18) {
                Phone.key('5');
            } else {
                Phone.frame();
            }
        }
        assertEquals("playing", 8, GameCanvas.screenState);
        // Keys.clear drops keys still marked held, so they do not carry into the test's own input.
        Keys.clear();
    }

    /** Puts the hero inside hub hot-spot n (0 tips, 1 item shop, 2 weapon upgrade) and presses 5. */
    private static void hubSpot(int n) throws Exception {
        play(13, 13);
        // portalRects holds four shorts per hot-spot: x, y, width, height. The hero is put at its
        // centre; for example, spot 1 uses x = r[4] + r[6] / 2.
        short[] r = (short[]) Phone.get(g, "portalRects");
        g.player.x = r[n * 4] + r[n * 4 + 2] / 2;
        g.player.y = r[n * 4 + 1] + r[n * 4 + 3] / 2;
        Phone.key('5');
    }

    @Test
    public void hubTipShowsALineAndReturnsToPlay() throws Exception {
        hubSpot(0);
        assertEquals("tip", 52, GameCanvas.screenState);
        Phone.key('5');
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void itemShopBuysAQuantityAndRefusesWithoutMoney() throws Exception {
        hubSpot(1);
        assertEquals("item shop", 53, GameCanvas.screenState);
        // As used here, shopData[0] is the item type on sale and shopData[1] is its price; the
        // coins buy exactly two.
        short[] shop = GameCanvas.gameData.shopData;
        g.player.coins = shop[1] * 2;
        // An empty bag makes slot 0 the one the bought item goes into.
        emptyBag();
        Phone.key('5');
        assertEquals("quantity", 20, GameCanvas.menuState);
        // Two '6' presses set the quantity whose cost is checked below as two prices.
        Phone.key('6');
        Phone.key('6');
        Phone.key('5');
        assertEquals(0, GameCanvas.menuState);
        assertEquals("paid for two", 0, g.player.coins);
        assertNotNull(g.inventory.slots[0]);
        assertEquals(shop[0], g.inventory.slots[0].type);
        // Buying again with 0 coins opens the not-enough-money popup (44) and buys nothing.
        Phone.key('5');
        Phone.key('6');
        Phone.key('5');
        assertEquals("金钱不足", 44, GameCanvas.menuState);
        Phone.key('5');
        assertEquals(0, GameCanvas.menuState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("back to play", 8, GameCanvas.screenState);
    }

    @Test
    public void weaponUpgradeIsRefusedForWantOfMoneyAndKeptAcrossStages() throws Exception {
        hubSpot(2);
        assertEquals("weapon upgrade", 48, GameCanvas.screenState);
        short[] need = GameCanvas.gameData.needData;
        g.player.weaponTier = 1;
        // As used here, needData[2] is the exp and needData[3] the coins the tier-1 upgrade asks
        // for; coins are set one short.
        g.player.exp = need[2];
        g.player.coins = need[3] - 1;
        // The first '5' picks the upgrade and the second opens the confirm popup (38).
        Phone.key('5');
        Phone.key('5');
        assertEquals("是否升级武器？", 38, GameCanvas.menuState);
        // Confirming while one coin short opens the refusal popup (46) and changes neither tier
        // nor coins.
        Phone.key('5');
        assertEquals("金钱不足", 46, GameCanvas.menuState);
        assertEquals(1, g.player.weaponTier);
        assertEquals(need[3] - 1, g.player.coins);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuState);
        // With exactly the price, confirming raises the tier to 2 and leaves 0 coins.
        g.player.coins = need[3];
        Phone.key('5');
        Phone.key('5');
        assertEquals("武器升级成功", 47, GameCanvas.menuState);
        assertEquals(2, g.player.weaponTier);
        assertEquals(0, g.player.coins);
        // Loading a new stage must keep the bought tier.
        play(2, 2);
        assertEquals("a stage load keeps the tier", 2, g.player.weaponTier);
    }

    private static void emptyBag() {
        for (int i = 0; i < g.inventory.slots.length; i++) {
            g.inventory.slots[i] = null;
        }
        // -1 unequips both hands, so no equipped index is left pointing at a slot that was just
        // emptied.
        g.player.leftSlot = -1;
        g.player.rightSlot = -1;
    }

    private static int countOf(int type) {
        // Sums counts over all stacks of one type, wherever they lie in the bag.
        int n = 0;
        for (int i = 0; i < g.inventory.slots.length; i++) {
            if (g.inventory.slots[i] != null && g.inventory.slots[i].type == type) {
                n += g.inventory.slots[i].count;
            }
        }
        return n;
    }

    @Test
    public void inGameMenuRows() throws Exception {
        play(1, 1);
        // With counters[0] at 0, the first row (the SMS shop) is refused with popup 56.
        GameCanvas.counters[0] = 0;
        Phone.key(GameHost.SOFT_LEFT);
        assertEquals("in-game menu", 11, GameCanvas.screenState);
        Phone.key('5');
        assertEquals("SMS shop needs the activation", 56, GameCanvas.menuState);
        Phone.key('5');
        assertEquals(0, GameCanvas.menuState);
        // Row 1 resumes play.
        Phone.key('8');
        Phone.key('5');
        assertEquals("resume", 8, GameCanvas.screenState);
        Phone.frames(2);
        Phone.key(GameHost.SOFT_LEFT);
        Phone.key('8');
        Phone.key('8');
        assertEquals(2, GameCanvas.menuRow);
        // 4321 coins marks the state, so a reload after going back to the map shows that step
        // saved it.
        g.player.coins = 4321;
        Phone.key('5');
        assertEquals("是否返回大地图？", 52, GameCanvas.menuState);
        Phone.key('5');
        assertEquals("world map", 21, GameCanvas.screenState);
        g.player.coins = 0;
        new Menu(g).load();
        assertEquals("saved on the way", 4321, g.player.coins);
        play(1, 1);
        Phone.key(GameHost.SOFT_LEFT);
        // Five '8' presses reach the back-to-title row, whose confirm popup (53) SOFT_RIGHT
        // cancels and '5' then accepts.
        for (int i = 0; i < 5; i++) {
            Phone.key('8');
        }
        Phone.key('5');
        assertEquals("是否返回主菜单？", 53, GameCanvas.menuState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuState);
        Phone.key('5');
        Phone.key('5');
        assertEquals("title menu", 4, GameCanvas.screenState);
    }

    @Test
    public void inGameMenuBackToMapFromThePrologueIsRefused() throws Exception {
        // In the prologue (chapter 0), the back-to-map row opens popup 51 and stays on the in-game
        // menu.
        play(0, 0);
        Phone.key(GameHost.SOFT_LEFT);
        Phone.key('8');
        Phone.key('8');
        Phone.key('5');
        Phone.key('5');
        assertEquals("此功能尚未开启", 51, GameCanvas.menuState);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void weaponPointsAreConfirmedOrDropped() throws Exception {
        play(1, 1);
        // levels[7] caps how far levels[0] can rise. With 1000 spirit, the cost of a point is
        // never what stops it.
        g.player.spirit = 1000;
        g.player.levels[0] = 0;
        g.player.levels[7] = 5;
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("status", 14, GameCanvas.screenState);
        Phone.key('6');
        assertEquals("weapon points page", 1, GameCanvas.statusPage);
        // '8' moves to the weapon row and '6' adds a pending point. Leaving with SOFT_RIGHT then
        // asks about the unconfirmed point (32).
        Phone.key('8');
        Phone.key('6');
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("加点未确认", 32, GameCanvas.menuState);
        // Answering '5' leaves without the point: level and spirit are unchanged.
        Phone.key('5');
        assertEquals("left without the points", 8, GameCanvas.screenState);
        assertEquals(0, g.player.levels[0]);
        assertEquals(1000, g.player.spirit);
        Phone.frames(2);
        Phone.key(GameHost.SOFT_RIGHT);
        Phone.key('6');
        Phone.key('8');
        Phone.key('6');
        // Confirming pays for one point at level 0: 1000 - 990 = 10 spirit.
        Phone.key('5');
        assertEquals("武器加点成功", 29, GameCanvas.menuState);
        assertEquals(1, g.player.levels[0]);
        assertEquals("one point paid", 990, g.player.spirit);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void droppedPointsCostNothingAConfirmedPointRaisesItsStatAndRefusalsOpenPopups() throws Exception {
        play(1, 1);
        g.player.levels[0] = 1;
        g.player.levels[7] = 5;
        g.player.spirit = 20;
        // refresh recomputes stats from the levels set above, so the strength read next is the
        // baseline.
        g.player.refresh();
        int strength = g.player.strength;
        Phone.key(GameHost.SOFT_RIGHT);
        Phone.key('6');
        Phone.key('8');
        Phone.key('6');
        // At level 1, the pending point costs 20, all the spirit given.
        assertEquals("a point of 20 pending", 20, Enemy.requiredSpirit);
        // Turning back toward page 0 with a point pending asks first. '5' drops the point, and
        // nothing is owed.
        Phone.key('2');
        Phone.key('4');
        assertEquals("加点未确认", 32, GameCanvas.menuState);
        Phone.key('5');
        assertEquals("dropped on the way to page 0", 0, GameCanvas.statusPage);
        assertEquals("nothing owed", 0, Enemy.requiredSpirit);
        Phone.key('6');
        Phone.key('8');
        Phone.key('6');
        assertEquals("not refused", 0, GameCanvas.menuState);
        Phone.key('5');
        assertEquals("武器加点成功", 29, GameCanvas.menuState);
        assertEquals("only the pending point paid", 0, g.player.spirit);
        assertEquals(2, g.player.levels[0]);
        assertTrue("the stat rises", g.player.strength > strength);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
        // With levels[0] now 2 and the cap at 2, adding a point opens the maximum popup (58).
        g.player.levels[7] = 2;
        Phone.key(GameHost.SOFT_RIGHT);
        Phone.key('6');
        Phone.key('8');
        Phone.key('6');
        assertEquals("已强化到最大。", 58, GameCanvas.menuState);
        Phone.key('5');
        // The cap goes back to 5, but spirit is 0, so '6' opens the not-enough-spirit popup (40)
        // and no gain is kept pending.
        g.player.levels[7] = 5;
        Phone.key('6');
        assertEquals("灵力不足", 40, GameCanvas.menuState);
        assertEquals(0, Enemy.pendingGains[0]);
        Phone.key(GameHost.SOFT_RIGHT);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void statusItemsAreUsedAndEquippedAndCharmsBought() throws Exception {
        play(1, 1);
        emptyBag();
        // Slot 0 holds two of item 36, slot 1 holds item 51, and hp is half of max, so healing can
        // show.
        g.inventory.slots[0] = GameCanvas.map.createItem(36, 0, 0);
        g.inventory.slots[0].count = 2;
        g.inventory.slots[1] = GameCanvas.map.createItem(51, 0, 0);
        g.player.leftSlot = -1;
        g.player.hp = g.player.maxHp / 2;
        Phone.key(GameHost.SOFT_RIGHT);
        Phone.key('6');
        Phone.key('6');
        Phone.key('6');
        assertEquals("items page", 3, GameCanvas.statusPage);
        Phone.key('8');
        // '5' on the item opens its action popup (35). The next '5' uses it: hp rises by a tenth
        // of max, for example 100 + 20 of 200, and one of the two is used up.
        Phone.key('5');
        assertEquals(35, GameCanvas.menuState);
        Phone.key('5');
        assertEquals("生命恢复", 54, GameCanvas.menuState);
        assertEquals("the popup tells 10%", 10, ((Integer) Phone.get(g, "healPercent")).intValue());
        assertEquals(g.player.maxHp / 2 + g.player.maxHp / 10, g.player.hp);
        assertEquals(1, g.inventory.slots[0].count);
        // The popup is closed, the cursor moves to slot 1, and the two presses equip item 51 in
        // the left hand.
        Phone.key('5');
        Phone.key('6');
        Phone.key('5');
        Phone.key('5');
        assertEquals("equipped", 1, g.player.leftSlot);
        Phone.key('2');
        Phone.key('6');
        assertEquals("charm shop page", 4, GameCanvas.statusPage);
        short[] shop = GameCanvas.gameData.shopData;
        // As used here, shopData[18] is the charm for sale and shopData[19] its price; the coins
        // buy exactly one.
        g.player.coins = shop[19];
        Phone.key('5');
        assertEquals(20, GameCanvas.menuState);
        int before = countOf(shop[18]);
        Phone.key('6');
        Phone.key('5');
        assertEquals(0, g.player.coins);
        assertEquals(before + 1, countOf(shop[18]));
    }

    @Test
    public void deathOffersTheReviveThenGameOverLeadsBackToTheMapOrTheTitle() throws Exception {
        play(2, 2);
        GameCanvas.counters[0] = 1;
        // no healing item takes over
        emptyBag();
        // hp 0 starts the death sequence; up to 45 frames are allowed for the revive offer (50).
        g.player.hp = 0;
        Phone.until(50, 45);
        GameCanvas.counters[0] = 0;
        assertEquals("revive offer (SMS type 1)", 50, GameCanvas.screenState);
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("refused: game over", 40, GameCanvas.screenState);
        // Refusing the revive leads to game over (40). From there, with a save, SOFT_RIGHT returns
        // to the map with health restored.
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("map", 21, GameCanvas.screenState);
        assertEquals(2, g.chapter);
        assertEquals("full health", g.player.maxHp, g.player.hp);
        play(0, 0);
        // Without a save, the same key on game over leads to the title (3) instead of the map.
        g.saveFlag = 0;
        GameCanvas.screenState = 40;
        Phone.key(GameHost.SOFT_RIGHT);
        assertEquals("title", 3, GameCanvas.screenState);
    }
}
