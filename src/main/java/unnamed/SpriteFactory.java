package unnamed;

/**
 * Makes the effect and banner sprites (Sprite records of GameData.attackEffectBurstData) and holds
 * the stage-clear banner popup, which screen 12 draws and refresh advances every play frame.
 */
public final class SpriteFactory {

    static Sprite popup;
    /** Live effect sprites; acts 74 to 76 are drawn in the depth-sorted list, the rest by draw. */
    static Sprite[] effects = new Sprite[16];

    public SpriteFactory(GameCanvas canvas) {
        popup = null;
    }

    /** A sprite of burst record id, moved by x, y; records relative to a target follow the player. */
    static Sprite create(GameCanvas canvas, int id, int x, int y) {
        Sprite s = new Sprite(canvas);
        s.target = canvas.player;
        s.loadBurst(id);
        s.x += x;
        s.y += y;
        return s;
    }

    /** The stage-clear banner (ids 46 to 54, one per chapter). */
    static Sprite createPopup(GameCanvas canvas, int id, int x, int y) {
        return create(canvas, id, x, y);
    }

    /** An animation its owner updates and drops itself (the combo banner 83). */
    static Sprite createAnimation(GameCanvas canvas, int id, int x, int y) {
        return create(canvas, id, x, y);
    }

    /** Advances the banner one frame. */
    static void refresh() {
        if (popup != null) {
            popup.update();
        }
    }

    /** Draws and advances the effects that are not depth-sorted. */
    static void draw(int camX, int camY) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && (effects[i].act_id < 74 || effects[i].act_id > 76)) {
                effects[i].draw(camX, camY);
                effects[i].update();
            }
        }
    }
}
