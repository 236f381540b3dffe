/*
 * Tests of charms and of the charm shop, built on CharactersTest's play, hold and enemyInFront.
 * The first equips charms by slot, attacks with '7' and '9', and checks damage, used-up charms and
 * the slots that follow a compacted bag. The second fills the bag and buys on the charm shop page.
 * The third draws a two-line text in a box exactly two lines high. Shared bag and slot state is
 * cleared at the end of each test so it does not carry into the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Equipped charms act on 7 and 9, are used up, and the next one of a side is equipped. */
public class CharmsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void charmBlowsUseUpTheSlotAndEquipTheNext() throws Exception {
        CharactersTest.play(1);
        Enemy p = Phone.game.player;
        Item[] bag = Phone.game.inventory.slots;
        for (int i = 0; i < bag.length; i++) {
            bag[i] = null;
        }
        // Left slot 0 holds a 52 and right slot 1 a 55; a second 51 waits in slot 2 with a count
        // of 2.
        bag[0] = new Item(null, 0, 52, 0, 0);
        bag[1] = new Item(null, 0, 55, 0, 0);
        bag[2] = new Item(null, 0, 51, 0, 0);
        bag[2].count = 2;
        p.leftSlot = 0;
        p.rightSlot = 1;
        Enemy e = CharactersTest.enemyInFront(30);
        e.hp = 1000;
        int plain = p.attack - e.defense;
        CharactersTest.hold('7', 1);
        Phone.frames(8);
        int lost = 1000 - e.hp;
        assertTrue("left charm (7): half damage " + lost, lost >= plain / 2 - 5 && lost <= plain / 2 + 4);
        // enemyInFront set recoverTime to 1000, so more than 1050 shows the charm's added wait.
        assertTrue("and the target waits 100 longer", e.recoverTime > 1050);
        assertEquals("last 52 gone, 51 equipped on the left", 51, bag[p.leftSlot].type);
        assertEquals("the right slot follows the compacted list", 55, bag[p.rightSlot].type);
        // The twelve frames let the first attack end before the right-hand blow.
        Phone.frames(12);
        e.hp = 1000;
        CharactersTest.hold('9', 1);
        Phone.frames(8);
        lost = 1000 - e.hp;
        assertTrue("right charm (9): double damage " + lost, lost >= plain * 2 - 5 && lost <= plain * 2 + 4);
        assertEquals("no right charm left", -1, p.rightSlot);
        assertEquals(2, bag[p.leftSlot].count);
        p.leftSlot = -1;
        bag[0] = null;
    }

    @Test
    public void fullBagRefusesACharmAndKeepsTheCoins() throws Exception {
        CharactersTest.play(1);
        Enemy p = Phone.game.player;
        short[] shop = GameCanvas.gameData.shopData;
        Item[] bag = Phone.game.inventory.slots;
        for (int i = 0; i < bag.length; i++) {
            // Every slot holds the item shop[18] at a count of 99, and the coins are exactly
            // shop[19].
            bag[i] = new Item(null, 0, shop[18], 0, 0);
            bag[i].count = 99;
        }
        p.leftSlot = -1;
        p.rightSlot = -1;
        p.coins = shop[19];
        Phone.key(GameHost.SOFT_RIGHT);
        // From the screen that SOFT_RIGHT opens, four presses of '6' are expected to reach page 4.
        for (int i = 0; i < 4; i++) {
            Phone.key('6');
        }
        assertEquals("charm shop page", 4, GameCanvas.statusPage);
        Phone.key('5');
        Phone.key('6');
        Phone.key('5');
        assertEquals("not stored, not paid", shop[19], p.coins);
        assertEquals(99, bag[14].count);
        Phone.key(GameHost.SOFT_RIGHT);
        for (int i = 0; i < bag.length; i++) {
            bag[i] = null;
        }
    }

    @Test
    public void twoLineDescriptionFitsItsBoxWithoutScrolling() throws Exception {
        int w = TextRenderer.font.charWidth('\u7b26');
        StringBuffer line = new StringBuffer();
        // Fills one line with as many copies of the glyph as fit in 120 pixels; at 12 pixels each
        // that is 10, since 11 would take 132.
        while ((line.length() + 1) * w <= 120) {
            line.append('\u7b26');
        }
        // The offset is preset far off, so equalling the box top of 155 after the call shows the
        // text was drawn in place.
        Phone.set(TextRenderer.class, "scrollOffsetY", new Integer(-10000));
        TextRenderer.drawClippedText(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics(),
                line + "|" + line, 60, 155, 200, 2 * TextRenderer.lineHeight, 0);
        assertEquals("drawn once, not scrolled", 155, ((Integer) Phone.get(TextRenderer.class, "scrollOffsetY")).intValue());
    }
}
