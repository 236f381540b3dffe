package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The side tasks of the current play session. Event scripts add Condition entries; GameCanvas
 * checks them on kills and every frame and calls complete or fail. results[slot] is then 1 (done)
 * or -1 (failed), which the task page of the status screen shows; the first decision stands.
 */
public final class HudPanel {

    final GameCanvas canvas;
    final Vector conditions = new Vector();
    final int[] results = new int[2];
    int counter;
    int sequenceStep;
    int healthPercent = 100;
    int progress;
    long countdown;
    long limitTimer;
    long surviveTimer;
    /** Enemy types already counted by record. */
    private final Vector recorded = new Vector();
    private Item pendingReward;
    private int pendingCount;

    public HudPanel(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Adds a task and starts its clock: params[2] seconds for the timed kinds, 10 counts up. */
    final void add(Condition condition) {
        conditions.addElement(condition);
        long limit = condition.params[2] * 1000L;
        switch (condition.params[1]) {
            case 3:
            case 7:
            case 11:
                countdown = limit;
                break;
            case 10:
                countdown = 0L;
                break;
            case 4:
                limitTimer = limit;
                break;
            case 14:
                surviveTimer = limit;
                break;
            default:
                break;
        }
    }

    final void complete(int index) {
        Condition c = (Condition) conditions.elementAt(index);
        if (!decide(c, 1)) {
            return;
        }
        // The side-task rating of screen 20: all of the stage's tasks done give 100.
        canvas.sideTaskRating += 100 / conditions.size();
        int id = c.params[6];
        int count = c.params[7] < 1 ? 1 : c.params[7];
        if (id < 0 || GameCanvas.map == null) {
            return;
        }
        Item reward = GameCanvas.map.createItem(id, 0, 0);
        if (id == Level.COIN) {
            canvas.player.coins += count;
        } else {
            for (int i = 0; i < count; i++) {
                canvas.giveItem(i == 0 ? reward : GameCanvas.map.createItem(id, 0, 0));
            }
        }
        pendingReward = reward;
        pendingCount = count;
        showReward();
    }

    final void fail(int index) {
        decide((Condition) conditions.elementAt(index), -1);
    }

    /** Counts each of the listed enemy types once. */
    final void record(int enemyType) {
        Integer type = new Integer(enemyType);
        if (!recorded.contains(type)) {
            recorded.addElement(type);
            counter++;
        }
    }

    /** Last HUD element of the play screen: the clock of a running timed task. */
    final void draw() {
        Enemy p = canvas.player;
        if (p != null && p.maxHp > 0) {
            healthPercent = p.hp * 100 / p.maxHp;
        }
        showReward();
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = (Condition) conditions.elementAt(i);
            if (results[slot(c)] != 0) {
                continue;
            }
            long ms;
            switch (c.params[1]) {
                case 3:
                case 7:
                case 11:
                    ms = countdown;
                    break;
                case 10:
                    ms = 120000L - countdown;
                    break;
                case 4:
                    ms = limitTimer;
                    break;
                case 14:
                    ms = surviveTimer;
                    break;
                default:
                    continue;
            }
            int s = ms < 0L ? 0 : (int) (ms / 1000L);
            String text = (s / 60) + (s % 60 < 10 ? ":0" : ":") + (s % 60);
            Graphics g = GameCanvas.graphics;
            g.setColor(0);
            g.fillRect(262, 4, 54, 18);
            g.setColor(0xffffff);
            g.drawString(text, 289, 6, Graphics.TOP | Graphics.HCENTER);
            return;
        }
    }

    private int slot(Condition c) {
        return c.params[0] == 1 ? 1 : 0;
    }

    private boolean decide(Condition c, int result) {
        int slot = slot(c);
        if (results[slot] != 0) {
            return false;
        }
        results[slot] = result;
        return true;
    }

    /** Popup 42 waits for play (screens 8 and 12) with no other popup open. */
    private void showReward() {
        if (pendingReward == null || GameCanvas.menuState != 0
                || GameCanvas.screenState != 8 && GameCanvas.screenState != 12) {
            return;
        }
        GameCanvas.showRewardPopup(pendingReward, pendingCount);
        pendingReward = null;
    }
}
