package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    private static int flashTimer = 0;
    private static int animPhase = 0;
    private String[] textLines = null;
    private Panel panel = null;
    private boolean[] flags = new boolean[18];
    int chapter = 0;
    short cursorIndex = 0;
    int chapter2 = 0;
    public static Image[][] images = new Image[85][];
    public Actor player = null;
    static GameData gameData = null;
    public static Graphics graphics;
    static int sharedCounter = 0;
    private int stateValue;
    int mode;
    private int cursorOffset;
    private Animation menu2;
    private static int[] counts = new int[4];
    // Floating effects: x, y, age, kind, value, horizontal direction, horizontal speed, vertical speed
    private static int[][] effectTable = new int[20][8];
    private int lifeLimit;
    private int effectState;
    static int timer = 0;
    
    private void drawBattle(final int cameraX, final int cameraY) {
        if (this.chapter2 != 19 && this.chapter2 != 20) {
            drawSprite(40, 5, 235, 36);
            drawSprite(41, 22, 235, 36);
            drawSprite(57, 298, 235, 40);
            drawSprite(58, 315, 235, 40);
        }
        else {
            return;
        }
        if (GameCanvas.images[42][0] == null) {
            loadMapImage(0);
        }
        drawImageIfPresent(GameCanvas.images[42][0], 0, 0, 20);
        drawFrame(27, 0, 60, 10, 0, 20);
        drawFrame(27, 47, 116, 4, 0, 20);
        this.player.render();
        int x = cameraX;
        int y = cameraY;
        // Reset every frame so that motion 2 is the fallback for unmatched kinds.
        this.effectState = 2;
        // age active effects and clear those that reached their lifetime
        for (int i = 0; i < GameCanvas.effectTable.length; ++i) {
            if (GameCanvas.effectTable[i][1] != 0) {
                final int[] array = GameCanvas.effectTable[i];
                final int n = 2;
                ++array[n];
            }
            if (GameCanvas.effectTable[i][2] == this.lifeLimit) {
                GameCanvas.effectTable[i][0] = 0;
                GameCanvas.effectTable[i][1] = 0;
                GameCanvas.effectTable[i][2] = 0;
                GameCanvas.effectTable[i][3] = 0;
                GameCanvas.effectTable[i][4] = 0;
                GameCanvas.effectTable[i][5] = 0;
                GameCanvas.effectTable[i][6] = 0;
            }
        }
        for (int i = 0; i < GameCanvas.effectTable.length; ++i) {
            // An effect is drawn only when both x and y are nonzero, so a y of exactly 0 also
            // hides it.
            if (GameCanvas.effectTable[i][0] != 0 && GameCanvas.effectTable[i][1] != 0) {
                // Kinds other than 0, 24 and 10 leave effectState unchanged, so they reuse the
                // motion of the previous active effect in this pass, or motion 2 if none came
                // before.
                switch (GameCanvas.effectTable[i][3]) {
                    case 0: {
                        this.effectState = 0;
                        break;
                    }
                    case 24: {
                        this.effectState = 1;
                        break;
                    }
                    case 10: {
                        this.effectState = 2;
                        break;
                    }
                }
                switch (this.effectState) {
                    case 0: {
                        final int[] array2 = GameCanvas.effectTable[i];
                        final int n2 = 0;
                        array2[n2] += GameCanvas.effectTable[i][5] * GameCanvas.effectTable[i][6];
                        final int[] array3 = GameCanvas.effectTable[i];
                        final int n3 = 1;
                        // Rising motion: y drops by a step that grows by 3 each frame, for example
                        // 6, 9, 12 for a starting speed of 6.
                        array3[n3] -= GameCanvas.effectTable[i][7];
                        final int[] array4 = GameCanvas.effectTable[i];
                        final int n4 = 7;
                        array4[n4] += 3;
                        toDigits(GameCanvas.effectTable[i][4]);
                        // The 140x51 backing image is centred on the effect (-70) and shown only
                        // for the first six frames of its life.
                        if (GameCanvas.effectTable[i][2] < 6) {
                            graphics.drawRegion(GameCanvas.images[76][0], 0, 0, 140, 51, 0, GameCanvas.effectTable[i][0] - x - 70, GameCanvas.effectTable[i][1] - GameCanvas.effectTable[i][3] - 25 + 10 - 80, 0);
                        }
                        final int value = GameCanvas.effectTable[i][4];
                        final int textX = GameCanvas.effectTable[i][0] - x;
                        final int textY = GameCanvas.effectTable[i][1] - GameCanvas.effectTable[i][3] - 80;
                        final byte[] digits = toDigits(value);
                        final int length = digits.length;
                        // One width, taken from frame 0 of the digit sheet, is used for every
                        // digit.
                        final short digitWidth = GameCanvas.gameData.sprite26[3];
                        // center the digits around textX
                        final int startX = textX - length * digitWidth / 2;
                        for (int d = 0; d < length; ++d) {
                            // The digit value selects its frame in sheet 26.
                            drawFrame(26, 0 + digits[d], startX + d * digitWidth, textY, 0, 20);
                        }
                        break;
                    }
                    case 1: {
                        final int[] array6 = GameCanvas.effectTable[i];
                        final int n5 = 0;
                        array6[n5] += GameCanvas.effectTable[i][5] * GameCanvas.effectTable[i][6];
                        final int[] array7 = GameCanvas.effectTable[i];
                        final int n6 = 1;
                        // Unlike motion 0, this adds the growing step to y, so the effect moves
                        // down faster each frame.
                        array7[n6] += GameCanvas.effectTable[i][7];
                        final int[] array8 = GameCanvas.effectTable[i];
                        final int n7 = 7;
                        array8[n7] += 3;
                        drawDigits(GameCanvas.effectTable[i][4], GameCanvas.effectTable[i][0] - x, GameCanvas.effectTable[i][1] - y - 80, GameCanvas.effectTable[i][3], 17);
                        break;
                    }
                    case 2: {
                        final int[] array9 = GameCanvas.effectTable[i];
                        final int n8 = 1;
                        array9[n8] -= GameCanvas.effectTable[i][7];
                        final int[] array10 = GameCanvas.effectTable[i];
                        final int n9 = 7;
                        array10[n9] += 3;
                        drawDigits(GameCanvas.effectTable[i][4], GameCanvas.effectTable[i][0] - x, GameCanvas.effectTable[i][1] - y - 80, GameCanvas.effectTable[i][3], 17);
                        break;
                    }
                }
            }
        }
        // counts holds current, maximum, label index and remaining frames; the timer runs down
        // only while a maximum is set.
        if (GameCanvas.counts[1] != 0) {
            final int n10 = 3;
            --GameCanvas.counts[n10];
        }
        // When the timer runs out, the whole gauge is cleared, so the bar disappears on the next
        // check.
        if (GameCanvas.counts[3] <= 0) {
            GameCanvas.counts[0] = 0;
            GameCanvas.counts[1] = 0;
            GameCanvas.counts[2] = 0;
            GameCanvas.counts[3] = 0;
        }
        if (GameCanvas.counts[3] > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(20, 200, 60, 15);
            graphics.setColor(16776960);
            // The bar is filled in proportion to current over maximum: 30 of 120 gives 15 of 60
            // pixels.
            graphics.fillRect(20, 200, 60 * GameCanvas.counts[0] / GameCanvas.counts[1], 15);
            // In these chapter and cursor cases, a fixed label replaces the labels6 entry for the
            // same index.
            if (this.chapter == 6 && GameCanvas.counts[2] == 36 && (this.cursorIndex == 2 || this.cursorIndex == 4 || this.cursorIndex == 5 || this.cursorIndex == 8 | this.cursorIndex == 9)) {
                TextRenderer.drawAlignedText("\u968b\u5175", 20, 198, 36, 65535);
            }
            else if (this.chapter == 7 && GameCanvas.counts[2] == 39 && (this.cursorIndex == 5 || this.cursorIndex == 2 || this.cursorIndex == 4)) {
                TextRenderer.drawAlignedText("\u756a\u5175", 20, 198, 36, 65535);
            }
            else if (this.chapter == 11 && GameCanvas.counts[2] == 36) {
                TextRenderer.drawAlignedText("\u968b\u5175", 20, 198, 36, 65535);
            }
            else {
                TextRenderer.drawAlignedText(gameData.labels6[GameCanvas.counts[2]], 20, 198, 36, 65535);
            }
        }
        if (this.chapter2 == 18 && this.cursorIndex == 0) {
            this.drawPointer(1, 250, 320);
        }
    }
    
    private void drawIntro() {
        // Shown only while flashTimer is positive and animPhase is below 10.
        if (GameCanvas.flashTimer > 0 && GameCanvas.animPhase < 10) {
            int digitsX = 50;
            switch (GameCanvas.animPhase) {
                case 0: {
                    break;
                }
                case 1: {
                    digitsX = 110;
                    break;
                }
                default: {
                    digitsX = 212;
                    break;
                }
            }
            if (GameCanvas.animPhase == 2) {
                this.menu2 = SpriteFactory.createAnimation(this, 83, 160, 115);
            }
            if (this.menu2 != null) {
                this.menu2.draw(-50, 0);
                this.menu2.update();
                // frameData holds four values per frame, so length >> 2 is the frame count; the
                // animation is dropped after its last frame.
                if (this.menu2.frameIndex >= this.menu2.frameData[this.menu2.animationId].length >> 2) {
                    this.menu2 = null;
                }
            }
            drawDigits(GameCanvas.flashTimer, digitsX, 50, 0, 24);
            drawImageIfPresent(GameCanvas.images[82][0], 230, 40, 20);
        }
    }
    
    final void reset2() {
        GameCanvas.flashTimer = (GameCanvas.animPhase = 0);
        this.menu2 = null;
    }
    
    private static void drawSprite(final int n, final int n2, final int n3, final int n4) {
        drawFrame(43, n, n2, n3, 0, n4);
    }
    
    static void drawFrame(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        short[] array = null;
        if (GameCanvas.images[n] == null) {
            ResourceLoader.loadImages(n);
        }
        // Only groups 26, 27, 36, 43, 44, 56 and 67 have frame tables; any other group leaves
        // array null and fails when it is read.
        switch (n) {
            case 26: {
                array = GameCanvas.gameData.sprite26;
                break;
            }
            case 27: {
                array = GameCanvas.gameData.sprite27;
                break;
            }
            case 43: {
                array = GameCanvas.gameData.sprite43;
                break;
            }
            case 36: {
                array = GameCanvas.gameData.sprite36;
                break;
            }
            case 67: {
                array = GameCanvas.gameData.sprite67;
                break;
            }
            case 44: {
                array = GameCanvas.gameData.sprite44;
                break;
            }
            // Group 56 reads its frames from sprite54.
            case 56: {
                array = GameCanvas.gameData.sprite54;
                break;
            }
        }
        // each frame entry holds five values; 1..4 are the source rectangle
        final short n7 = array[n2 * 5 + 1];
        final short n8 = array[n2 * 5 + 2];
        final short n9 = array[n2 * 5 + 3];
        final short n10 = array[n2 * 5 + 4];
        GameCanvas.graphics.drawRegion(GameCanvas.images[n][0], n7, n8, n9, n10, n5, n3, n4, n6);
    }
    
    /**
     * The gauge is shown for 20 frames; the fourth argument is ignored.
     */
    static void setGauge(final int n, final int n2, final int n3, final int n4) {
        GameCanvas.counts[0] = n;
        GameCanvas.counts[1] = n2;
        GameCanvas.counts[2] = n3;
        GameCanvas.counts[3] = 20;
    }
    
    /**
     * Zeroing all four counts hides the gauge immediately.
     */
    final void clearGauge() {
        final int[] counts;
        final int[] array = counts = GameCanvas.counts;
        for (int i = 0; i < counts.length; ++i) {
            array[i] = 0;
        }
    }
}
