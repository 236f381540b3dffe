package unnamed;

/**
 * An object on a map, in the inventory or on a screen: pickups, inventory items, reward cards,
 * the world-map cursor and marker. It plays action row `type` of character set 2 on atlas page
 * `sheet` at its position x, y, mirrored while direction is -1.
 */
final class Item extends BaseSprite {

    int type;
    int count = 1;

    /** Step of the action and ticks spent on it. */
    private int step = 0;
    private int tick = 0;

    Item(Level level, int sheet, int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        page = (byte) sheet;
        init();
        frames = GameCanvas.gameData.charFrameData[2];
        srcRects = GameCanvas.gameData.charPieceData[2];
        frameList = GameCanvas.gameData.charFrames[2];
        actions = GameCanvas.gameData.charActions[2];
        reset();
    }

    /** The steps of this type's action (4 shorts each: frame, -, -, ticks), or null. */
    private short[] steps() {
        if (actions == null || type < 0 || type >= actions.length || actions[type] == null
                || actions[type].length < 4) {
            return null;
        }
        return actions[type];
    }

    /** Back to the first step of the action. */
    public void reset() {
        step = 0;
        tick = 0;
        short[] steps = steps();
        currentFrame = steps == null ? -1 : steps[0];
        depth = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        depth = y;
    }

    /** Advances the action by one tick; it loops. */
    public void update() {
        short[] steps = steps();
        if (steps == null) {
            return;
        }
        if (tick < steps[step * 4 + 3] - 1) {
            tick++;
        } else {
            step++;
            tick = 0;
        }
        if (step >= steps.length >> 2) {
            step = 0;
            tick = 0;
        }
        currentFrame = steps[step * 4];
        depth = y;
    }

    /** Draws at x - cameraX, y - cameraY. */
    public void draw(int cameraX, int cameraY) {
        drawParts(x - cameraX, y - cameraY);
    }
}
