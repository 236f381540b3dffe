/*
 * Plays one effect animation from the shared character frame tables. loadBurst reads a burst
 * record into delay, act, repeat count and position, update then counts the delay down and steps
 * through the act's frames, and draw renders each piece of the current frame. Acts 32 to 39 draw
 * nothing; 33 to 38 instead hand their act id to GameCanvas.controlAct and decrement the shared
 * static remaining once their delay is over. The mode read for the act decides whether coordinates
 * are absolute or follow the target, the facing direction and the pivot passed to draw.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Effect sprite driven by the shared character frame tables. page 22 selects row 22 of atlasMap
 * when parts are drawn.
 */
public final class Sprite extends BaseSprite {

    /**
     * Scratch values rewritten for every piece in draw; being static, they are shared by all
     * sprites and only hold the last piece drawn.
     */
    static short img_index = 0, off_x = 0, off_y = 0, im_x = 0, im_y = 0,
            im_w = 0, im_h = 0, part_id = 0;
    public int speed = 0;
    int state = 0;
    private GameCanvas canvas;
    int delay = 0,
            playsLeft = 0,
            mode = 0;
    Enemy target = null;
    short frame_index = 0;
    int act_id = 0;
    private short animation_frame = 0;
    /**
     * Shared by every sprite; each control-act update after its delay ends lowers it by one.
     */
    static int remaining = 1;
    private int sx, sy;

    public Sprite(GameCanvas canvas) {
        this.canvas = canvas;
        page = 22;

        frames = GameCanvas.gameData.charFrameData[0];
        srcRects = GameCanvas.gameData.charPieceData[0];
        frameList = GameCanvas.gameData.charFrames[0];
        actions = GameCanvas.gameData.charActions[0];

    }

    final void loadBurst(int burstId) {

        // Each burst record is 5 entries: delay, act id, repeat number, x, y. For example, burstId
        // 3 reads entries 15 to 19.
        int base = burstId * 5;
        delay = GameCanvas.gameData.attackEffectBurstData[base + 0];
        playsLeft = GameCanvas.gameData.attackEffectBurstData[base + 2];
        act_id = GameCanvas.gameData.attackEffectBurstData[base + 1];

        // The act id indexes the palette table to choose the positioning mode used here and in
        // draw.
        mode = GameCanvas.gameData.attackEffectPaletteData[act_id];

        // Mode 0 takes the record's x and y as they are; any mode other than 0, 1 or 2 leaves x
        // and y unchanged.
        switch (mode) {
            case 0:
                x = GameCanvas.gameData.attackEffectBurstData[base + 3];
                y = GameCanvas.gameData.attackEffectBurstData[base + 4];
                return;
            case 1:
            case 2:
                // position relative to the target, mirrored by facing direction
                if (direction > 0) {
                    x = GameCanvas.gameData.attackEffectBurstData[base + 3] + target.x;
                } else {
                    x = -GameCanvas.gameData.attackEffectBurstData[base + 3] + target.x;
                }
                y = GameCanvas.gameData.attackEffectBurstData[base + 4] + target.y;
                break;
            default:
                break;
        }

    }

    /** Plays the current act again from its first step. */
    final void start() {
        frame_index = 0;
        animation_frame = 0;
    }

    final void update() {

        // Acts 32 and 39 do nothing here; only 33 to 38 run the control branch.
        if (act_id >= 32 && act_id <= 39) {
            if (act_id > 32 && act_id < 39) {
                if (delay > 0) {
                    delay--;
                    // Act 34 starts the screen shake on the tick its delay reaches zero.
                    if (delay == 0) {
                        if (act_id == 34) {
                            GameCanvas.startScreenShake();
                            return;
                        }
                    }
                    return;
                } else {
                    // This runs on every update once the delay is over, so remaining drops by one
                    // per tick for as long as the act stays loaded.
                    delay = 0;
                    if (GameCanvas.controlAct != act_id) {
                        GameCanvas.controlAct = act_id;
                    }
                    remaining--;
                    return;
                }
            }

        } else {
            if (delay > 0) {
                delay--;
                // While waiting, the sprite still holds the current step's frame, and act 56 keeps
                // following the player.
                currentFrame = actions[act_id][frame_index * GameData.entrySize + 0];
                if (act_id == 56) {
                    x = canvas.player.x;
                    y = canvas.player.y;
                }
                return;
            }
            delay = 0;
            // A played-out act stays past its last step and keeps showing that step's frame.
            if (frame_index >= actions[act_id].length >> 2) {
                return;
            }
            currentFrame = actions[act_id][frame_index * GameData.entrySize + 0];
            // Entry 3 of a step is its length in ticks: a step of 3 shows for animation_frame 0, 1
            // and 2, then advances; a length of 0 or 1 advances every tick.
            if (animation_frame < actions[act_id][frame_index * GameData.entrySize + 3] - 1) {
                animation_frame++;
            } else {
                frame_index++;
                animation_frame = 0;
            }
            if (frame_index >= actions[act_id].length >> 2) {

                if (act_id == 74 || act_id == 75) {
                    // playsLeft is the count of plays left, and -1 repeats forever. At 1 or less, the
                    // sprite stays past its last step.
                    if (playsLeft > 1 || playsLeft == -1) {
                        if (playsLeft != -1) {
                            playsLeft--;
                        }
                        animation_frame = 0;
                        frame_index = 0;

                    } else {
                        return;
                    }

                } else {
                    if (act_id == 74 || act_id == 75 || act_id == 76) {
                        return;
                    }
                    // Acts 77 to 83 play once and hold their last step.
                    if (act_id == 77 || act_id == 78 || act_id == 79 || act_id == 80 || act_id == 81 || act_id == 82 || act_id == 83) {
                        return;
                    }
                    // Any other act from 66 up restarts forever and ignores playsLeft.
                    if (act_id >= 66) {
                        animation_frame = 0;
                        frame_index = 0;
                        return;
                    }
                    // Acts below 66 repeat playsLeft times, or forever when playsLeft is -1.
                    if (playsLeft > 1 || playsLeft == -1) {
                        if (playsLeft != -1) {
                            playsLeft--;
                        }
                        animation_frame = 0;
                        frame_index = 0;
                        return;
                    }
                }

            }

        }

    }

    final void draw(int pivotX, int pivotY) {
        if (delay != 0 || (act_id >= 32 && act_id <= 39)) {
            return;
        }
        if (delay != 0) {
            return;
        }
        // frameList rows hold four entries per piece: piece record index, part id, x offset and y
        // offset.
        for (int i = 0; i < (frameList[currentFrame].length) / 4; i++) {
            entryOffset = i * GameData.entrySize;
            // Each piece record in srcRects is 5 entries: image selector, then x, y, width and
            // height inside the image.
            dataOffset = frameList[currentFrame][entryOffset] * 5;

            img_index = atlasMap[22][srcRects[dataOffset]];

            off_x = frameList[currentFrame][entryOffset + 2];
            off_y = frameList[currentFrame][entryOffset + 3];

            part_id = frameList[currentFrame][entryOffset + 1];
            im_x = srcRects[dataOffset + 1];
            im_y = srcRects[dataOffset + 2];
            im_w = srcRects[dataOffset + 3];
            im_h = srcRects[dataOffset + 4];

            // Flip modes 1, 2 and 3 pull the offset back by the piece height, width or both; with
            // off_x 10, width 16 and mode 2, off_x becomes -6.
            if (flipModes[part_id] == 1) {
                off_y -= im_h;
            } else if (flipModes[part_id] == 2) {
                off_x -= im_w;
            } else if (flipModes[part_id] == 3) {
                off_x -= im_w;
                off_y -= im_h;
            }

            int transform = flipModes[part_id];
            // Facing left in modes 1 and 2 mirrors the piece: the transform goes through mapFlip
            // and off_x 10 with width 16 becomes -26.
            if (mode != 0) {
                if (direction == -1) {
                    transform = mapFlip(transform);
                    off_x = (short) (-off_x - im_w);
                }
            }

            // Images load on first use; a failed load leaves a one-element array holding null.
            if (GameCanvas.images[img_index] == null) {
                try {
                    GameCanvas.images[img_index] = new Image[1];

                    GameCanvas.images[img_index][0] = Image.createImage("/img/" + img_index + ".png");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // In mode 0 the position is absolute, with fixed nudges for images 83, 55 and 43;
            // modes 1 and 2 subtract the pivot, and other modes keep sx and sy from the previous
            // piece.
            switch (mode) {
                case 0:
                    sx = off_x + x;
                    sy = off_y + y;
                    if (img_index == 83) {
                        sx = off_x + x - 15;
                        sy = off_y + y + 40;
                    }
                    if (img_index == 55) {
                        sx = off_x + x + 20;
                        sy = off_y + y + 50;
                    }
                    if (img_index == 43) {
                        sx = off_x + x + 20;
                        sy = off_y + y + 50;
                    }

                    break;
                case 1:
                case 2:
                    sx = (off_x + x) - pivotX;
                    sy = (off_y + y) - pivotY;
                    break;
                default:
                    break;
            }
            // Image 83 is shifted by pivotX again here, whatever the mode.
            if (img_index == 83) {
                sx = (sx - pivotX);
            }
            // Anchor 20 is TOP | LEFT; every image except 72 is drawn 80 pixels higher.
            if (img_index == 72) {
                GameCanvas.graphics.drawRegion(GameCanvas.images[img_index][0], im_x, im_y, im_w, im_h, transform, sx, sy, 20);
            } else {
                GameCanvas.graphics.drawRegion(GameCanvas.images[img_index][0], im_x, im_y, im_w, im_h, transform, sx, sy - 80, 20);
            }

        }

    }
}
