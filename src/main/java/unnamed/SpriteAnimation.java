/*
 * Plays a looping animation from character data set 2. The constructor binds the shared frame,
 * piece, frame-list and action tables, picks action row setIndex, positions the sprite and steps
 * once. advanceFrame walks that row's columns, holding each for the tick count stored in it. draw
 * renders every part of the current frame with drawRegion, shifting offsets for each part's
 * transform and mirroring the whole frame when direction is -1.
 */
package unnamed;

final class SpriteAnimation extends BaseSprite {

    /** ===== 动画状态 ===== */
    private int setIndex;
    private int frameCol;
    private int frameStep;
    private int frameIndex;
    private short atlasIndex;

    /** ===== 绘制参数 ===== */
    private short drawX;
    private short drawY;
    private short srcX;
    private short srcY;
    private short srcW;
    private short srcH;

    private short partIndex;

    //========================================================
    // 构造与初始化
    //========================================================

    public SpriteAnimation(Level level, int pageIndex, int setIndex, int originX, int baseY) {
        this.setIndex = 0;
        frameCol = 0;
        frameStep = 0;
        this.frameIndex = 0;
        atlasIndex = 0;
        drawX = 0;
        drawY = 0;
        srcX = 0;
        srcY = 0;
        srcW = 0;
        srcH = 0;
        partIndex = 0;
        this.page = (byte) pageIndex;
        this.init();
        // All four tables come from entry 2 of the character data, so every SpriteAnimation reads
        // the same ones.
        this.frames = GameCanvas.gameData.charFrameData[2];
        this.srcRects = GameCanvas.gameData.charPieceData[2];
        this.frameList = GameCanvas.gameData.charFrames[2];
        this.actions = GameCanvas.gameData.charActions[2];
        this.setIndex = setIndex;
        this.frameIndex = this.actions[this.setIndex][frameCol * GameData.entrySize];
        this.dataOffset = this.frameList[this.frameIndex][0 * GameData.entrySize] * 5;
        this.x = originX;
        // y is baseY plus the per-set offset from Level.yOffsets, so setIndex must also be valid
        // there.
        this.y = baseY + Level.yOffsets[this.setIndex];
        this.advanceFrame();
    }

    //========================================================
    // 帧更新
    //========================================================

    public final void advanceFrame() {
        // The frame is read before the counters move, so draw shows the column as it was when
        // this tick started.
        frameIndex = actions[setIndex][frameCol * GameData.entrySize];
        // Entry +3 of a column is its tick count. Example: a count of 3 shows the column for steps
        // 0, 1 and 2 and then moves on. A count of 0 or 1 moves on every tick.
        if (frameStep < actions[setIndex][frameCol * GameData.entrySize + 3] - 1) {
            frameStep++;
        } else {
            frameCol++;
            frameStep = 0;
        }
        // The column count is the row length divided by 4, and stepping past the last column wraps
        // to 0.
        if (frameCol >= actions[setIndex].length >> 2) {
            frameCol = 0;
            frameStep = 0;
        }
    }

    //========================================================
    // 渲染
    //========================================================

    final void draw(int cameraX, int cameraY) {
        // Each part in the frame list gives a piece index, a transform index and x, y offsets. The
        // piece's 5 shorts give the atlas key, looked up through atlasMap for this page, and the
        // source rectangle.
        for (int i = 0; i < frameList[frameIndex].length >> 2; i++) {
            entryOffset = i * GameData.entrySize;
            dataOffset = frameList[frameIndex][entryOffset] * 5;

            atlasIndex = atlasMap[page][srcRects[dataOffset]];
            drawX = frameList[frameIndex][entryOffset + 2];
            drawY = frameList[frameIndex][entryOffset + 3];
            partIndex = frameList[frameIndex][entryOffset + 1];
            srcX = srcRects[dataOffset + 1];
            srcY = srcRects[dataOffset + 2];
            srcW = srcRects[dataOffset + 3];
            srcH = srcRects[dataOffset + 4];

            if (flipModes[partIndex] == 1) {
                // FLIP_VERT 垂直翻转
                drawY -= srcH;
            } else if (flipModes[partIndex] == 2) {
                // FLIP_HORIZ 水平翻转
                drawX -= srcW;
            } else if (flipModes[partIndex] == 3) {
                // FLIP_180 旋转180度
                drawX -= srcW;
                drawY -= srcH;
            } else if (flipModes[partIndex] != 4) {
                if (flipModes[partIndex] == 5) {
                    // ROTATE_90 旋转90度
                    drawX -= srcH;
                }
            }

            int flipMode = flipModes[partIndex];
            // For a mirrored sprite, mapFlip remaps the transform and x is reflected: drawX 10
            // with width 20 becomes -30.
            if (direction == -1) {
                // 整体水平镜像: 转换变换模式并镜像X坐标
                flipMode = mapFlip(flipMode);
                drawX = (short) (-drawX - srcW);
            }
            // Anchor 20 is TOP plus LEFT, and only image 0 of the atlas row is used.
            GameCanvas.graphics.drawRegion(GameCanvas.images[atlasIndex][0], srcX, srcY, srcW, srcH,
                    flipMode,
                    drawX + x - cameraX, drawY + y - cameraY, 20);
        }
    }

}
