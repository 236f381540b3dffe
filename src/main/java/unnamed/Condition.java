package unnamed;

/**
 * One side task of HudPanel. params: [0] result slot (0 or 1, the task rows 1 and 2 of the status
 * screen), [1] kind (see GameCanvas.updateEnemies and updateFrame), [2] threshold (health %,
 * progress, count, or a time limit in seconds), [3] room (roomIndex), enemies index (kind 5) or
 * lowest health % (kind 7), [4] enemy type (kind 4), [5] room (kind 5), [6] reward item id (-1
 * none, 57 coins), [7] reward count.
 */
public final class Condition {

    final int[] params;

    public Condition(int[] params) {
        this.params = params;
    }
}
