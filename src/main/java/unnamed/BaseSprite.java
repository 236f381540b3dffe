package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Drawable base of Sprite, SpriteAnimation and the characters: the shared character tables, the
 * world position, the facing and the depth used by the sorted draw list.
 */
public class BaseSprite {

    /**
     * Image number per page (row) and image key. Row 0 is the player, row 22 the effects, row 24
     * the world-map menu; every other row is an enemy type. A key past the end of a row uses the
     * row's last entry.
     */
    static short[][] atlasMap = new short[64][];
    /** Part id to drawRegion transform; part ids are the transforms themselves. */
    static byte[] flipModes = {0, 1, 2, 3, 4, 5, 6, 7};

    /** Row of atlasMap. */
    byte page = 0;
    short[] frames;
    /** Pieces, 5 shorts each: image key, x, y, w, h. */
    short[] srcRects;
    /** Frame to parts, 4 shorts each: piece index, part id, x offset, y offset. */
    short[][] frameList;
    /** Action to steps, 4 shorts each: frame index, -, -, ticks. */
    short[][] actions;
    int currentFrame = 0;
    int dataOffset = 0;
    int entryOffset = 0;

    /** World position; for characters y is the feet. */
    int x = 0;
    int y = 0;
    /** Facing: 1 right, -1 left (mirrored). */
    int direction = 1;
    /** Sort key of the draw list: lower is drawn first. */
    int depth = 0;
    int status = 0;

    static {
        for (int i = 0; i < atlasMap.length; i++) {
            atlasMap[i] = new short[]{28, 29, 30, 31};
        }
        atlasMap[0] = new short[]{12, 6, 8, 13};
        atlasMap[22] = new short[]{43, 55, 72, 83};
        atlasMap[24] = new short[]{68, 73};
    }

    /** Puts the frame state back to the start. */
    void init() {
        currentFrame = 0;
        dataOffset = 0;
        entryOffset = 0;
    }

    /** The transform that draws t mirrored horizontally. */
    static int mapFlip(int t) {
        switch (t) {
            case 0: return 2;
            case 1: return 3;
            case 2: return 0;
            case 3: return 1;
            case 4: return 5;
            case 5: return 4;
            case 6: return 7;
            case 7: return 6;
            default: return t;
        }
    }

    /** Image number for a key of this sprite's page. */
    final int imageFor(int key) {
        short[] row = atlasMap[page < 0 || page >= atlasMap.length ? 0 : page];
        if (key < 0) {
            key = 0;
        }
        return row[key < row.length ? key : row.length - 1];
    }

    /** images[n][0], loaded from /img/n.png on first use; null if it cannot be loaded. */
    static Image image(int n) {
        if (n < 0 || n >= GameCanvas.images.length) {
            return null;
        }
        ResourceLoader.loadImages(n);
        return GameCanvas.images[n][0];
    }

    /**
     * Draws frame currentFrame of frameList with its origin at screen (sx, sy), mirrored when
     * direction is -1. Draws nothing when the tables are missing.
     */
    final void drawParts(int sx, int sy) {
        if (frameList == null || srcRects == null || currentFrame < 0 || currentFrame >= frameList.length
                || frameList[currentFrame] == null) {
            return;
        }
        short[] parts = frameList[currentFrame];
        for (int i = 0; i < parts.length >> 2; i++) {
            entryOffset = i * GameData.entrySize;
            dataOffset = parts[entryOffset] * 5;
            Image img = image(imageFor(srcRects[dataOffset]));
            int w = srcRects[dataOffset + 3];
            int h = srcRects[dataOffset + 4];
            int part = parts[entryOffset + 1];
            int flip = part >= 0 && part < flipModes.length ? flipModes[part] : 0;
            int dx = parts[entryOffset + 2];
            int dy = parts[entryOffset + 3];
            if (flip == 1) {
                dy -= h;
            } else if (flip == 2) {
                dx -= w;
            } else if (flip == 3) {
                dx -= w;
                dy -= h;
            } else if (flip == 5) {
                dx -= h;
            }
            if (direction == -1) {
                flip = mapFlip(flip);
                dx = -dx - w;
            }
            int srcX = srcRects[dataOffset + 1];
            int srcY = srcRects[dataOffset + 2];
            GameCanvas.graphics.drawRegion(img, srcX, srcY, w, h, flip, sx + dx, sy + dy, 20);
        }
    }

    /** Draws the sprite for a camera at (cameraX, cameraY). */
    void draw(int cameraX, int cameraY) {
    }
}
