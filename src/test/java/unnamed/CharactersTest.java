/*
 * Tests of the player and enemies that drive the running game through Phone. play loads a chapter
 * and leaves it on screen 8, hold presses one key for some frames, and enemyInFront lines up an
 * enemy; the tests then check health, kills, state and screen. The keys used are '6', '4' and '8'
 * to walk, '7' to attack, '9' to guard and '3' on the finisher prompt. The game is started once
 * for the class, so each test starts by loading a chapter again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player and the enemies in a stage (walk, attack, guard, hurt, die, finisher). */
public class CharactersTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Loads chapter c through the loading screen into play, with scripted scenes held back. */
    static void play(int c) throws Exception {
        GameCanvas g = Phone.game;
        GameCanvas.counters[0] = 0;
        GameCanvas.menuState = 0;
        g.chapter = c;
        g.areaId = c;
        g.roomIndex = 0;
        g.startLevel(8);
        // Sets the private startTime field by reflection to 20000 ms before now.
        Phone.set(g, "startTime", new Long(System.currentTimeMillis() - 20000L));
        Phone.until(8, 300);
        assertEquals("loading leads to play", 8, GameCanvas.screenState);
        GameCanvas.runningScene = 99;
        Phone.frames(12);
        assertEquals(8, GameCanvas.screenState);
    }

    /**
     * Presses key once per frame for the given number of frames, then releases it and runs one
     * more frame so the release is handled.
     */
    static void hold(int key, int frames) {
        for (int i = 0; i < frames; i++) {
            Phone.host.keyPressed(key);
            Phone.frame();
        }
        Phone.host.keyReleased(key);
        Phone.frame();
    }

    /** The first enemy of the room, placed in front of the player and kept from acting first. */
    static Enemy enemyInFront(int dx) {
        Enemy p = Phone.game.player;
        // The player stands at (200, 250) facing right (direction 1) and the enemy dx pixels to
        // its right facing left, so the player's blows land on it.
        p.setPosition(200, 250);
        p.direction = 1;
        Enemy e = GameCanvas.enemies[0];
        e.setPosition(p.x + dx, p.y);
        e.direction = -1;
        e.recoverTime = 1000;
        return e;
    }

    @Test
    public void playerWalksAndHitLowersHealthByTheDamageRule() throws Exception {
        play(1);
        Enemy p = Phone.game.player;
        p.setPosition(200, 250);
        hold('6', 5);
        assertTrue("walks right", p.x > 200);
        int x = p.x;
        hold('4', 5);
        assertTrue("walks left", p.x < x);
        int y = p.y;
        hold('8', 5);
        assertTrue("walks down", p.y > y);
        Enemy e = enemyInFront(30);
        int before = e.hp;
        // The blow is accepted within -5 to +4 of attack minus defense; for example attack 20 and
        // defense 8 give 12, so a loss from 7 to 16 passes.
        int expected = p.attack - e.defense;
        hold('7', 1);
        Phone.frames(8);
        int lost = before - e.hp;
        assertTrue("attack (7) hits: lost " + lost + ", rule " + expected, lost >= expected - 5 && lost <= expected + 4);
    }

    @Test
    public void guardedHitDoesLess() throws Exception {
        play(1);
        Enemy p = Phone.game.player;
        Enemy e = enemyInFront(30);
        p.hp = p.maxHp;
        // With recoverTime 0 the enemy may attack; the 12 frames measure an unguarded hit first.
        e.recoverTime = 0;
        Phone.frames(12);
        int open = p.maxHp - p.hp;
        assertTrue("enemy attack hurts", open > 0);
        e = enemyInFront(30);
        p.hp = p.maxHp;
        e.recoverTime = 0;
        // The same set-up again, but '9' is pressed every frame. The key is released without
        // another frame, so the damage counted is only what landed while guarding.
        for (int i = 0; i < 12; i++) {
            Phone.host.keyPressed('9');
            Phone.frame();
        }
        Phone.host.keyReleased('9');
        int guarded = p.maxHp - p.hp;
        assertTrue("guard (9) lowers " + open + " to " + guarded, guarded < open);
    }

    @Test
    public void killedEnemyCountsAndStunnedEnemyCanBeFinished() throws Exception {
        play(1);
        int[] kills = (int[]) Phone.get(Phone.game, "killCounts");
        // Kills are summed over the first four counters, so the test passes whichever counter this
        // enemy adds to.
        int before = kills[0] + kills[1] + kills[2] + kills[3];
        Enemy e = enemyInFront(30);
        // One health point left, so a single blow kills; the 20 frames give the dead enemy time to
        // leave slot 0.
        e.hp = 1;
        hold('7', 1);
        Phone.frames(20);
        assertNull("the dead enemy leaves the stage", GameCanvas.enemies[0]);
        assertEquals("and counts as a kill", before + 1, kills[0] + kills[1] + kills[2] + kills[3]);

        Enemy s = GameCanvas.enemies[1];
        Phone.game.player.setPosition(200, 250);
        s.setPosition(260, 250);
        // Health starts one point above a quarter of the maximum (26 of 100), and the 10-point hit
        // is expected to stun.
        s.hp = s.maxHp / 4 + 1;
        s.takeHit(10, 1, 0, -1, -1);
        assertEquals("a quarter of health left stuns", Enemy.ST_STUNNED, s.state);
        Phone.frames(3);
        assertEquals("finisher prompt", 35, GameCanvas.screenState);
        int gold = Phone.game.player.coins;
        // Key '3' on the prompt is expected to go back to play, add 5 coins and set the enemy's
        // mode to 2.
        Phone.key('3');
        assertEquals(8, GameCanvas.screenState);
        assertEquals(gold + 5, Phone.game.player.coins);
        assertEquals("the finisher fells it", 2, s.mode);
    }

    @Test
    public void playedOutEffectKeepsItsLastStep() throws Exception {
        // burst record 83, the combo banner: one play of its act
        Sprite s = SpriteFactory.create(Phone.game, 83, 0, 0);
        // Each step uses four values of the act, so the step count is the length shifted right by
        // 2; a 20-value act has 5 steps, and its last frame is at index 16.
        int steps = s.actions[s.act_id].length >> 2;
        for (int i = 0; i < 30; i++) {
            s.update();
        }
        assertEquals("past its last step, where the banner's owner drops it", steps, s.frame_index);
        assertEquals(s.actions[s.act_id][(steps - 1) * 4], s.currentFrame);
    }
}
