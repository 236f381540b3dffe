package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 13: equipped charms act on 7 and 9, are used up, and the next one of a side is equipped. */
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
        assertTrue("and the target waits 100 longer", e.recoverTime > 1050);
        assertEquals("last 52 gone, 51 equipped on the left", 51, bag[p.leftSlot].type);
        assertEquals("the right slot follows the compacted list", 55, bag[p.rightSlot].type);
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
}
