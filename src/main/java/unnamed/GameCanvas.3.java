package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    static GameCanvas instance = null;
    private static int flashTimer = 0;
    private static int defaultState = 0;
    public static int screenState = 0;
    private int menuIndex = 0;
    private String[] labels = null;
    private Menu menu3 = null;
    static int animTick = 0;
    private static int frameTick = 0;
    static int drawDepth = 0;
    int chapter = 0;
    int chapter2 = 0;
    /**
     * Image sets are kept per resource index, and a slot stays null until it is loaded. Slot 36
     * holds the backdrop used by states 3 and 4, and slot 42 holds the map images released at the
     * end of render.
     */
    public static Image[][] images = new Image[85][];
    private Image background2 = null;
    static int phase = 0;
    public Player player = null;
    private int activeCount = 0;
    static Builder map = null;
    private int actionTimer = 0;
    static GameData gameData = null;
    public static Graphics graphics;
    private Image headImage = null;
    private int animFrame = 0;
    private String hintText;
    private int counter;
    private String loadingText;
    private int damage;
    public String debugText;
    private int step;
    private static int stage = -1;
    static int lastAction = 0;
    static Audio audio = new Audio();
    private int fadeStep;
    private int killCount;
    private int perfectCount;
    private int critical;
    int lives;
    private int scrollPos;
    private int scrollMax;
    private int delay;
    private static int pauseTicks = 0;
    int mode;
    private int fadeCounter;
    private short[] loadFlags;
    private int cameraTargetX;
    private int cameraTargetY;
    private String captionText;
    private int actionTick;
    private byte animFrame2;
    private int animTimer;
    private Image[] sprites;
    static int pageIndex = 0;
    private int menuCount;
    static int quality = 0;
    private boolean gameOver;
    private String[] endLines;
    private Image cache;
    private int introTicks;
    private short[] gravity;
    private String briefing;
    private Animation cursor;
    private Animation enemySprite;
    private int characterType;
    public static int selectedStage = -1;
    /**
     * Indexed by chapter. Each entry is a code sequence drawn 12 px per code.
     */
    private static short[][] buttonTexts = null;
    private String[] weaponNames;
    int bgColor;
    int textColor;
    private Popup menu4;
    private int centerX;
    private int mirrorOffset;
    private int selectedOption;
    private Image[] imagesA;
    private Image[] iconsAlt;
    private String[][] promoTexts;
    private int bounceTimer;
    private String[][] promoTextsAlt;

    /**
     * Draws one frame for the current screenState on a fixed 320 by 240 area, then may release the
     * map images.
     */
    public final void render() {
        // the background flashes red while state 34 is active
        if (lastAction == 34) {
            // frameTick / 2 & 1 changes every 2 ticks: ticks 0..1 are red (0xFF0000) and ticks
            // 2..3 are black.
            if ((frameTick / 2 & 1) == 0) {
                this.damage = 16711680;
            } else {
                this.damage = 0;
            }
        } else {
            this.damage = 0;
        }
        // The fill comes before the switch, so every screen draws over it. A state with no case
        // here shows only this fill.
        int color = this.damage;
        fillRectColor(0, 0, 320, 240, color);

        switch (screenState) {
            case -1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                // The array is created before loading, so on later frames the load is not
                // attempted again even if one image failed.
                if (this.iconsAlt == null) {
                    this.iconsAlt = new Image[3];

                    try {
                        this.iconsAlt[0] = Image.createImage("/push/game1.png");
                        this.iconsAlt[1] = Image.createImage("/push/game2.png");
                        this.iconsAlt[2] = Image.createImage("/push/game3.png");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // A selectedOption outside 0..2 draws no icon. It is still used as a row index
                // into promoTextsAlt below, so it must name a valid row.
                switch (this.selectedOption) {
                    case 0:
                        graphics.drawImage(this.iconsAlt[0], this.centerX, 15, 17);
                        break;
                    case 1:
                        graphics.drawImage(this.iconsAlt[1], this.centerX, 15, 17);
                        break;
                    case 2:
                        graphics.drawImage(this.iconsAlt[2], this.centerX, 15, 17);
                        break;
                    default:
                        break;
                }

                graphics.setColor(255, 255, 255);

                for (int line = 0; line < this.promoTextsAlt[this.selectedOption].length; ++line) {
                    graphics.drawString(this.promoTextsAlt[this.selectedOption][line], this.centerX, 108 + line * 20, 17);
                }

                graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 225, 36);
                graphics.drawString("\u9000\u51fa", 318, 225, 40);
                break;

            case 0:
                Loader.setMode(0);
                if (this.cache == null) {
                    try {
                        this.cache = Image.createImage("/push/qq.png");
                    } catch (Exception e1) {
                    }
                }

                ++this.introTicks;

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                // Subtraction binds tighter than >>, so this is (320 - width) / 2. A 200 px wide
                // image lands at x = 60.
                graphics.drawImage(images[0][0], 320 - images[0][0].getWidth() >> 1, 120 - images[0][0].getHeight() / 2, 20);

                // introTicks is bumped before this test, so the overlay covers the logo while
                // introTicks is 1 to 4.
                if ((this.introTicks < 5) && (frameTick != 20)) {
                    graphics.setColor(255, 147, 0);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.drawImage(this.cache, 160, 120, 3);
                }

                // Only an exact frameTick of 20 moves on to state 2 and releases the intro images.
                // The same value also suppresses the overlay above on that frame.
                if (frameTick == 20) {
                    screenState = 2;
                    images[0] = null;
                    animTick = 0;
                    // States 3 and 4 index labels, so they depend on this load having happened on
                    // the way through state 2.
                    this.labels = Loader.readLines(this.getClass().getResourceAsStream("/txt/1.txt"));
                    animTick = 0;
                    images[0] = null;
                    this.cache = null;
                }
                break;

            case 1:
                drawBackground();
                this.drawBox(10, 20, 300, 200, this.bgColor);
                graphics.drawImage(this.headImage, 160, 100, 33);
                Text.drawWrapped(graphics, this.loadingText, 15, 115, 290, 60, Text.paragraphColor);
                graphics.setColor(16776960);
                // The bar is fadeCounter pixels wide, so a full 100 reaches x = 210.
                graphics.fillRect(110, 207, this.fadeCounter, 3);
                Text.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d", 140, 182, 17, 16776960);
                Text.drawString(new StringBuffer().append("").append(this.fadeCounter).toString(), 205, 182, 24, 16711680);
                Text.drawString("%", 205, 182, 20, 16776960);

                // Loading ends only when the flag at animTick is -1 and the counter is exactly
                // 100. Menu index 3 opens the stage screen, 8 opens the main menu, and any other
                // value stays on this screen.
                if ((this.loadFlags[animTick] == -1) && (this.fadeCounter == 100)) {
                    if (this.menuIndex == 3) {
                        this.initStageScreen();
                        // Breaking here leaves the whole switch, so the main-menu check below is
                        // never also reached.
                        break;
                    }
                    if (this.menuIndex == 8) {
                        this.openMainMenu();
                    }
                }
                break;

            case 2: {
                if (images[27] == null) {
                    ensureImage(27);
                }

                this.drawBackground();

                Text.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 160, 140, 3, 16711680);

                // Each button is {x, y, width, height}, and its frame is drawn 3 px shorter than
                // the height.
                int[] leftButton = {5, 210, 45, 30};
                this.drawRoundFrame(leftButton[0], leftButton[1], leftButton[2], leftButton[3] - 3, 5);
                drawFrame(27, 6, leftButton[0] - 5, leftButton[1], 0, 20);
                drawFrame(43, 59, 18, leftButton[1] + 5, 0, 20);

                int[] rightButton = {270, 210, 45, 30};
                this.drawRoundFrame(rightButton[0], rightButton[1], rightButton[2], rightButton[3] - 3, 5);
                drawFrame(27, 6, rightButton[0] + rightButton[2] - 17, rightButton[1], 2, 20);
                drawFrame(43, 60, rightButton[0] + 15, rightButton[1] + 5, 0, 20);
                break;
            }

            case 3:
                graphics.drawImage(images[36][0], 0, 0, 0);
                // The prompt appears only once animTick passes the gravity table length. It then
                // blinks, showing when animTick / 2 is odd, which is ticks 2..3 of every 4.
                if (animTick > this.gravity.length && animTick / 2 % 2 == 1) {
                    Text.drawString(this.labels[2], 160, 220, 3, 16776960);
                }
                break;

            case 4:
                if (images[36] == null) {
                    images[36] = new Image[1];
                    images[36][0] = Loader.loadImage("/img/36.png");
                }

                graphics.drawImage(images[36][0], 0, 0, 0);
                drawDirectionArrow(90, 199, -1);
                drawDirectionArrow(214, 199, 1);
                this.drawRoundFrame(110, 192, 100, 30, 3);

                // Option 2 is drawn in yellow (0xFFFF00) and every other option in black.
                if (this.actionTimer == 2) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(0);
                }

                // actionTimer 0 shows fixed text. Any other value indexes labels, so it must be a
                // valid label index.
                if (this.actionTimer == 0) {
                    graphics.drawString("\u65b0\u7684\u5f00\u59cb", 160, 198, 17);
                } else {
                    graphics.drawString(this.labels[this.actionTimer], 160, 198, 17);
                }

                this.drawPanel();

                if (this.sprites == null) {
                    try {
                        this.sprites = new Image[2];
                        this.sprites[0] = Image.createImage("/push/this1.png");
                        this.sprites[1] = Image.createImage("/push/this2.png");
                    } catch (Exception e1) {
                        System.out.println("picthis error");
                    }
                }

                // The two sprites alternate every 5 animFrame values: 0..4 show the first, 5..9
                // the second.
                if (this.animFrame / 5 % 2 == 0) {
                    graphics.drawImage(this.sprites[0], 310, 220, 40);
                    break;
                }
                graphics.drawImage(this.sprites[1], 310, 220, 40);
                break;

            case 5:
                this.drawBackground();
                Text.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6e05\u9664\u5b58\u6863\uff1f", 160, 120, 3, 0);
                this.drawLeftPanel();
                this.drawRightPanel();
                break;

            case 6:
                drawVolumeMenu();
                break;

            case 7:
                drawKeyHelp();
                break;

            case 8:
            case 41:
            case 49:
                this.renderCurrentScreen();
                break;

            case 9:
                drawOptions();
                break;

            case 11: {
                // compareSlot's result indexes this 2-entry array, so it must return 0 or 1. The
                // six rows are 34 px apart, from y 20 to 190.
                int[] captionColors = {4, 5};

                this.drawBackground();
                this.drawRightPanel();
                this.drawLeftPanel();

                this.drawCaption(95, 20, 120, 26, captionColors[compareSlot(0)], compareSlot(0));
                drawSprite(32, 124, 24, 20);
                drawSprite(33, 142, 24, 20);
                drawSprite(34, 160, 24, 20);
                drawSprite(35, 178, 24, 20);

                this.drawCaption(95, 54, 120, 26, captionColors[compareSlot(1)], compareSlot(1));
                drawSprite(67, 124, 58, 20);
                drawSprite(68, 142, 58, 20);
                drawSprite(47, 160, 58, 20);
                drawSprite(48, 178, 58, 20);

                this.drawCaption(95, 88, 120, 26, captionColors[compareSlot(2)], compareSlot(2));
                drawSprite(68, 124, 92, 20);
                drawSprite(71, 142, 92, 20);
                drawSprite(72, 160, 92, 20);
                drawSprite(73, 178, 92, 20);

                this.drawCaption(95, 122, 120, 26, captionColors[compareSlot(3)], compareSlot(3));
                drawSprite(47, 124, 126, 20);
                drawSprite(48, 142, 126, 20);
                drawSprite(53, 160, 126, 20);
                drawSprite(54, 178, 126, 20);

                this.drawCaption(95, 156, 120, 26, captionColors[compareSlot(4)], compareSlot(4));
                drawSprite(47, 124, 160, 20);
                drawSprite(48, 142, 160, 20);
                drawSprite(61, 160, 160, 20);
                drawSprite(62, 178, 160, 20);

                this.drawCaption(95, 190, 120, 26, captionColors[compareSlot(5)], compareSlot(5));
                drawSprite(67, 124, 194, 20);
                drawSprite(68, 142, 194, 20);
                drawSprite(40, 160, 194, 20);
                drawSprite(41, 178, 194, 20);

                this.drawPanel();
                break;
            }

            case 12: {
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);

                if (Scene.overlay != null) {
                    Scene.overlay.draw(0, -120);
                }

                int frame = 0;
                // The frame counts down from 5 as animTick rises: animTick 0 gives 80 / 16 = 5, 48
                // gives 2. Integer division truncates toward zero, so 81..95 already give 0, and
                // only animTick 96 and above needs the clamp below.
                int remaining = 80 - animTick;
                if ((frame += remaining / 16) < 0) {
                    frame = 0;
                }

                drawFrame(26, frame, 160, 120, 0, 3);
                this.drawPanel();
                break;
            }

            case 13:
                this.drawBackground();
                Text.drawWrapped(graphics, this.briefing, 10, 30, 300, 120, Text.labelColor);
                graphics.setClip(0, 0, 320, 240);
                this.drawLeftPanel();
                this.drawRightPanel();

                if (this.chapter != 0) {
                    Text.drawString(new StringBuffer().append("\u5efa\u8bae\u7b49\u7ea7\uff1a")
                            .append(gameData.recommendations[this.chapter - 1 << 1]).toString(), 160, 160, 33, Text.labelColor);
                    Text.drawString("\u5efa\u8bae\u6b66\u5668\uff1a",
                            160 - graphics.getFont().stringWidth("\u5efa\u8bae\u6b66\u5668"), 180, 36, Text.labelColor);
                    Text.drawString(this.weaponNames[gameData.recommendations[(this.chapter - 1 << 1) + 1]], 170, 180, 36,
                            Text.weaponColors[gameData.recommendations[(this.chapter - 1 << 1) + 1]]);
                    Text.drawString("\u5f3a\u5316\u6b66\u5668\u80fd\u8ba9\u6218\u6597\u66f4\u8f7b\u677e", 160, 200, 33, Text.hintColor);

                    // The map builder is created once, on the first briefing with a nonzero
                    // chapter. It then stays in the static field.
                    if (map == null) {
                        map = new Builder(this);
                    }
                }
                break;

            case 14:
                drawInfoScreen();
                this.drawPanel();
                break;

            case 15:
                ++animTick;
                this.drawBackground();
                this.drawBox(30, 25, 260, 175, 0);
                if (this.gameOver) {
                    this.drawLeftPanel();
                }
                this.drawTextScroll(this.endLines);
                break;

            case 18:
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);
                this.drawDialog2();
                break;

            case 20: {
                drawBackground();

                int stringWidth;
                if (this.chapter == 0) {
                    stringWidth = graphics.getFont().stringWidth(gameData.stageNames[this.chapter]);
                } else {
                    // For chapters other than 0, the first 4 characters of the stage name are
                    // dropped, so those names must be at least 4 characters long. The same
                    // substring is drawn below, so width and text stay in step.
                    stringWidth = graphics.getFont().stringWidth(gameData.stageNames[this.chapter].substring(4, gameData.stageNames[this.chapter].length()));
                }

                // The box is the text width plus 10 and centered the same way. A 100 px name gives
                // x = (320 - 110) >> 1 = 105 and width 110.
                this.drawTitleBox(320 - stringWidth - 10 >> 1, 13, stringWidth + 10, 30, 0);

                if (this.chapter == 0) {
                    Text.drawString(gameData.stageNames[this.chapter], 160, 28, 3, 0);
                } else {
                    Text.drawString(gameData.stageNames[this.chapter].substring(4, gameData.stageNames[this.chapter].length()), 160, 28, 3, 0);
                }

                Text.drawString("\u6740\u4eba\u6570\u91cf\uff1a", 128, 60, 24, Text.labelColor);
                drawGauge(this.killCount, 128, 58);

                Text.drawString("\u65e0\u53cc\u6b21\u6570\uff1a", 128, 80, 24, Text.labelColor);
                drawGauge(this.perfectCount, 128, 78);

                Text.drawString("\u5b8c\u6210\u65f6\u95f4\uff1a", 128, 100, 24, Text.labelColor);
                drawGauge(this.critical, 128, 98);

                Text.drawString("\u652f\u7ebf\u4efb\u52a1\uff1a", 128, 120, 24, Text.labelColor);
                drawGauge(this.lives, 128, 118);

                Text.drawString("\u603b\u8bc4\u4ef7\uff1a", 128, 160, 24, Text.labelColor);
                drawGauge(this.fadeStep, 128, 158);

                this.drawRightPanel();
                this.drawPanel();
                break;
            }

            case 21:
                this.drawBackground();
                this.drawBox(45, 5, 230, 210, 1);
                this.menu3.update();
                this.menu3.draw(-40, 5);

                if (this.chapter != this.characterType && this.characterType != -1) {
                    this.enemySprite.draw(-40, -75);
                    // The enemy animation advances only on even frameTick values, so it runs at
                    // half the frame rate. It is drawn only when characterType is set and differs
                    // from the chapter.
                    if ((frameTick & 1) == 0) {
                        this.enemySprite.update();
                    }
                }

                this.cursor.draw(-40, -75);
                this.drawBox(45, 210, 230, 25, 0);

                // Chapter 13 shows no stage name and no map label.
                if (this.chapter != 13) {
                    int stringWidth = graphics.getFont().stringWidth(gameData.stageNames[this.chapter]);
                    graphics.setColor(0);
                    graphics.drawString(gameData.stageNames[this.chapter], 320 - stringWidth >> 1, 212, 0);

                    // The label only appears while the cursor sits exactly on the chapter's atlas
                    // point. atlasData holds 6 values per chapter, with x and y first.
                    if ((this.cursor.x == gameData.atlasData[this.chapter * 6]) &&
                            (this.cursor.y == gameData.atlasData[this.chapter * 6 + 1])) {
                        // The box is 10 px plus 12 px per code, so 4 codes give 58 px. It is
                        // centered on cursor.x + 15, and the codes start 5 px inside it.
                        int labelWidth = 10 + buttonTexts[this.chapter].length * 12;
                        this.drawBox(this.cursor.x - (labelWidth >> 1) + 15, this.cursor.y - 20, labelWidth, 20, 2);
                        Text.drawCodes(graphics, 3, buttonTexts[this.chapter], this.cursor.x - (labelWidth >> 1) + 5 + 15, this.cursor.y - 20 + 4, 0);
                    }
                }

                drawSprite(40, 5, 235, 36);
                drawSprite(41, 22, 235, 36);
                drawSprite(57, 298, 235, 40);
                drawSprite(58, 315, 235, 40);
                this.drawPanel();
                break;

            case 27:
                drawMainMenu();
                break;

            case 33:
                drawTransition();
                break;

            case 35:
                this.renderCurrentScreen();
                break;

            case 40:
                drawBackground();
                this.drawLeftPanel();
                drawFrame(43, 21, 150, 80, 0, 24);
                drawFrame(43, 22, 170, 80, 0, 20);
                break;

            case 42:
                drawBackground();
                Text.drawParagraph(graphics, this.captionText, 20, 40, 200, 0, false);
                Text.drawString("\u63095\u952e\u7ee7\u7eed", 160, 280, 17, 0);
                break;

            case 43:
                drawTransition();
                // Sub-state 0 or 1 counts animTimer up, 3 counts it down, and any other value
                // leaves it unchanged. actionTick counts every frame spent in this state.
                switch (this.animFrame2) {
                    case 0:
                        ++this.animTimer;
                        Loader.setParam(this.animFrame2, this.animTimer);
                        break;
                    case 1:
                        ++this.animTimer;
                        Loader.setParam(this.animFrame2, this.animTimer);
                        break;
                    case 3:
                        --this.animTimer;
                        Loader.setParam(this.animFrame2, this.animTimer);
                        break;
                    default:
                        break;
                }
                ++this.actionTick;
                break;

            case 44:
                this.renderCurrentScreen();
                this.drawPanel();
                break;

            case 45:
                this.drawBackground();
                Text.drawString("\u6e38\u620f\u6682\u505c", 160, 120, 3, 0);
                this.drawLeftPanel();
                break;

            case 46:
                audio.update();
                break;

            case 47:
                this.drawRewardScreen();
                this.drawPanel();
                break;

            case 48:
                this.drawUpgradeScreen();
                this.drawPanel();
                break;

            case 50:
                this.menu4.render();
                break;

            case 51:
                this.menu4.drawMenu();
                break;

            case 52:
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);
                this.drawDialog();
                break;

            case 53:
                this.drawMenu();
                this.drawPanel();
                break;

            case 54:
                graphics.setColor(16711680);
                graphics.drawString(this.debugText, 0, 20, 0);
                break;

            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);

                // Both arrays are rebuilt if either is null. Icons already loaded by state -1 are
                // loaded again here.
                if ((this.imagesA == null) || (this.iconsAlt == null)) {
                    this.imagesA = new Image[9];
                    this.iconsAlt = new Image[3];

                    try {
                        this.imagesA[0] = Image.createImage("/push/loading.png");
                        this.imagesA[1] = Image.createImage("/push/11.png");
                        this.imagesA[2] = Image.createImage("/push/21.png");
                        this.imagesA[3] = Image.createImage("/push/31.png");
                        this.imagesA[4] = Image.createImage("/push/12.png");
                        this.imagesA[5] = Image.createImage("/push/22.png");
                        this.imagesA[6] = Image.createImage("/push/32.png");
                        this.imagesA[7] = Image.createImage("/push/left.png");
                        this.imagesA[8] = Image.createImage("/push/right.png");
                        this.iconsAlt[0] = Image.createImage("/push/game1.png");
                        this.iconsAlt[1] = Image.createImage("/push/game2.png");
                        this.iconsAlt[2] = Image.createImage("/push/game3.png");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                switch (this.selectedOption) {
                    case 0:
                        graphics.drawImage(this.imagesA[4], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.imagesA[2], this.centerX, 217, 33);
                        graphics.drawImage(this.imagesA[3], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.iconsAlt[0], this.centerX, 34, 17);
                        break;
                    case 1:
                        graphics.drawImage(this.imagesA[1], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.imagesA[5], this.centerX, 217, 33);
                        graphics.drawImage(this.imagesA[3], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.iconsAlt[1], this.centerX, 34, 17);
                        break;
                    case 2:
                        graphics.drawImage(this.imagesA[1], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.imagesA[2], this.centerX, 217, 33);
                        graphics.drawImage(this.imagesA[6], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.iconsAlt[2], this.centerX, 34, 17);
                        break;
                    default:
                        break;
                }

                // The arrows step 5 px inward and back every 5 animFrame values: 0..4 out, 5..9
                // in.
                if (this.animFrame / 5 % 2 == 0) {
                    graphics.drawImage(this.imagesA[7], 5, 207, 36);
                    graphics.drawImage(this.imagesA[8], 315, 207, 40);
                } else {
                    graphics.drawImage(this.imagesA[7], 10, 207, 36);
                    graphics.drawImage(this.imagesA[8], 310, 207, 40);
                }

                graphics.drawImage(this.imagesA[0], this.centerX, 232, 33);
                graphics.setColor(255, 0, 0);
                // The bar grows 2 px per animFrame. At animFrame 50 it is 100 px wide, spanning x
                // 105 to 205.
                graphics.fillRect(105, 225, this.animFrame << 1, 6);
                graphics.drawString(this.promoTexts[3][0], this.mirrorOffset, 8, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 235, 36);
                graphics.drawString("\u8fd4\u56de", 318, 235, 40);
                graphics.setColor(255, 255, 255);
                // The clip keeps the scrolling text inside the band from y 130 to 180. It is not
                // reset before render returns.
                graphics.setClip(0, 130, 320, 50);

                for (int line = 0; line < this.promoTexts[this.selectedOption].length; line++) {
                    // bounceTimer shifts every line vertically inside the clipped band.
                    graphics.drawString(this.promoTexts[this.selectedOption][line], this.centerX, 146 + line * 20 + this.bounceTimer, 17);
                }
                break;

            case 61: {
                String[] costs = {"500", "800", "1500"};

                this.drawBackground();
                this.drawLeftPanel();
                this.drawRightPanel();
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("\u8fdb\u5165\u7ec3\u529f\u533a\u5c06\u82b1\u8d39\uff1a")
                        .append(costs[this.chapter - 10]).toString(), 80, 100, 0);
                drawFrame(44, 20, 140, 150, 0, 17);
                drawNumber(this.player.money, 180, 150, 24, 17);
                this.drawPanel();
                break;
            }

            default:
                break;
        }

        // release the map images unless a single loaded image is held there
        if ((screenState != 18) &&
                (screenState != 52) &&
                (images[42] != null) &&
                (screenState != 45)) {
            // Screens 18 and 52 draw the world and 45 is the pause screen, so those three keep the
            // images. Nothing follows this check, so returning only skips the clear.
            if ((images[42].length == 1) &&
                    (images[42][0] != null)) {
                return;
            }
            clearMapImages();
        }
    }

    static void setStage() {
        stage = 7;
    }

    /**
     * Remembers the state to come back to, then switches to screen 18, which draws the world with
     * a dialog on top.
     */
    final void showScreen(int returnState) {
        defaultState = returnState;
        screenState = 18;
    }

    /**
     * The player target is cleared first, so the combat and frame updates that follow run with no
     * target. The scene is reset only after they have run.
     */
    private void cleanup() {
        this.player.setTarget(null);
        updateCombat();
        updateFrame();
        Scene.reset();
    }
}
