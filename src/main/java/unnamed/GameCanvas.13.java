package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    static GameCanvas instance = null;

    public int score = 0;
    public static int screenState = 0;
    private String[] texts = null;
    private Overlay overlay = null;

    static int animTick = 0;
    static int drawDepth = 0;
    int chapter = 0;
    short cursorIndex = 0;

    int chapter2 = 0;

    public static Image[][] images = new Image[85][];

    static int phase = 0;

    public static byte[] bestScores = new byte[48];

    private Vector messages = new Vector();

    public Enemy player = null;

    static Enemy[] enemies = null;

    public Music battle = null;

    static GameData gameData = null;

    private Image background3 = null;

    public static Graphics graphics;

    private int[] costTable = new int[]{361, 275, 108, 245, 260, 175};

    static byte[] costTable2 = new byte[]{
            0,
            11,
            17,
            19,
            20,
            13,
            29,
            50,
            30,
            0,
            11,
            19,
            29,
            100,
    };

    private String title;

    String[] descriptions;

    String[] fileNames;

    static int colorIndex = 0;

    int lives;

    private int animPhase2;

    private short[] pathNodes;

    private boolean[] neededImages;

    int gold;

    static HudPanel hud = null;

    private ActiveEvent activeEvent;

    private String captionText;

    private int actionTick;

    private int animTimer;

    private String[] attributes2;

    static int menuState = 0;

    static int pageIndex = 0;

    private int choiceIndex;

    private int buyCount;

    private static int fadeInStep = 0;

    private int alpha;

    static int lastKey = 0;

    public static int selectedSlot = -1;

    private String[] hints;

    private String[] taskDescriptions;

    private static short[][] buttonTexts = null;

    private Item commandPanel;

    private static int bonusIndex;

    static int battleMode;

    private static int battleOffset = 0;

    static int lastPage = 0;

    private byte[] keyIds;

    private String[] weaponNames;

    private int[][] colorSets;

    int bgColor;

    int highlightColor;

    int normalColor;

    private Image cursorImage;

    // 命令队列（-1 表示空位）
    private static int[] slotIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private int currentDialog;

    private int dialogLine;

    private int dialogIndex;

    private String[] dialogLines2;

    private boolean confirmPressed;

    private SmsScene menu4;

    private int[][] colorSets2;

    Inventory inventory;

    private void drawMainMenu() {
        drawBackground();

        if (menuState == 0) {
            drawSprite(43, 15, 120, 28, 0, 17);
            drawSprite(43, 16, 160, 25, 0, 17);
            drawSprite(43, 0, 200, 25, 0, 17);

            for (int i = 0; i < 4; ++i) {
                drawPanel(80, 34 * (i + 2), 160, 30, battleMode == i ? 4 : 0);
                TextRenderer.drawAlignedText(
                        gameData.textLines4[bonusIndex + i + 1].substring(4, gameData.textLines4[bonusIndex + i + 1].length()),
                        160, 34 * (i + 2) + 15, 3, 0);
            }
        } else if (menuState == 3) {
            drawHint();
        } else if (menuState == 10) {
            drawHint();
        }

        drawLeftPanel();
    }

    /**
     * One sprite is drawn per full 20 units of width, placed 18px apart. A width under 20 draws
     * nothing.
     */
    private static void drawGauge(int width, int unused, int y) {
        for (int i = 0; i < width / 20; ++i) {
            drawSprite(43, 42, 128 + i * 18, y, 0, 20);
        }
    }

    /**
     * count sets the track length and extra sets the filled cells drawn over it. The right cap is
     * mirrored with transform 2.
     */
    private static void drawTrack(int x, int y, int count, int extra) {
        drawSprite(67, 3, 156, y, 0, 0);
        x += 3;
        int rightX = 159;
        int i;

        for (i = 0; i < count; ++i) {
            // 最后一格随动画闪烁
            if (i == count - 1 && (animTick >> 2 & 1) != 0) {
                rightX += 6;
            } else {
                rightX += 6;
                drawSprite(67, 2, rightX, y, 0, 0);
            }
        }

        for (i = 0; i < extra; ++i) {
            x += 6;
            drawSprite(67, 1, x, y, 0, 0);
        }

        drawSprite(67, 3, rightX + 8, y, 2, 0);
    }

    /**
     * spacing is not used. Each digit is 7px wide and x moves before drawing, so the first digit
     * lands at x + 7. Returns the number of digits drawn.
     */
    private static int drawNumber(int value, int x, int y, int spacing) {
        byte[] digits = toDigits(value);
        int length = digits.length;

        for (int i = 0; i < length; ++i) {
            int frame = 6 + digits[i];
            x += 7;
            drawSprite(67, frame, x, y, 0, 0);
        }

        return digits.length;
    }

    private void drawTabs() {
        // Two sprite frames per tab. keyIds[i << 1] is the first frame of tab i.
        keyIds = new byte[]{57, 58, 55, 56, 38, 39, 36, 37, 34, 35};
        drawBackground();
        drawDirectionArrow(41, 18, -1);
        drawDirectionArrow(264, 18, 1);

        // The selected tab is 48px wide and the others 40, so the five tabs span 48 + 4 * 40 =
        // 208px, from 56 to 264, where the right arrow sits.
        int tabX = 56;
        for (int i = 0; i < 5; ++i) {
            if (lastPage == i) {
                drawSlotFrame(tabX, 6, 48, 33, 6);
                drawGrid(keyIds[i << 1], 2, tabX + 25, 31, 33, 18);
                tabX += 48;
            } else {
                drawSlotFrame(tabX, 10, 40, 28, 5);
                drawGrid(keyIds[i << 1], 2, tabX + 20, 33, 33, 18);
                tabX += 40;
            }
        }

        drawLeftPanel();
        switch (lastPage) {
            case 0 -> {
                player.drawPortrait(0, 0, 45, 110, player.getPortrait());
                drawPanel(139, 44, 130, 88, 1);
                drawPanel(40, 140, 238, 61, 0);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[0], 156, 50, 0);
                drawNumber(player.strength, 180, 50, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[7], 156, 70, 0);
                drawNumber(player.agility, 180, 70, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[2], 156, 90, 0);
                drawNumber(player.intellect, 180, 90, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[3], 156, 110, 0);
                drawNumber(player.endurance, 180, 110, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[4], 50, 155, 0);
                drawNumber(player.level, 90, 155, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[5], 50, 175, 0);
                drawNumber(player.stock[1], 90, 175, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[6], 160, 155, 0);
                drawNumber(player.money, 200, 155, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[1], 160, 175, 0);
                drawNumber(Enemy.requiredSpirit, 200, 175, 6);
            }
            case 1 -> {
                drawRightPanel();
                drawPanel(100, 40, 100, 30, 0);
                TextRenderer.drawAlignedText(this.weaponNames[player.nameIndex], 148, 55, 3, TextRenderer.colorPalette[0]);
                commandPanel.clear();
                commandPanel.shift(0, -60);
                short rowY = 88;
                short[][] textures = new short[][]{
                        buttonTexts[4 + battleOffset],
                        buttonTexts[5 + battleOffset],
                        buttonTexts[6 + battleOffset],
                        buttonTexts[7 + battleOffset],
                };
                int[] indices = new int[]{0, 1, 2, 3};

                for (int i = 0; i < 3; ++i) {
                    drawFrame(55, rowY, 210, 20, battleMode - 1 == i ? highlightColor : normalColor);
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[4 + battleOffset + i], 60, rowY + 4, 0);
                    Graphics rowGraphics = graphics;
                    int slot = indices[i];
                    int barY = rowY + 5;
                    int fillX = 85;
                    Graphics g = rowGraphics;
                    GameCanvas canvas = this;
                    // The levels array holds current levels at slot + battleOffset and maximum
                    // levels seven entries further on.
                    byte maxLevel = this.player.levels[slot + 7 + battleOffset];
                    byte level = canvas.player.levels[slot + battleOffset];
                    byte cost = Enemy.levelCost[slot + battleOffset];
                    int value = canvas.player.calcValue(slot + battleOffset, canvas.player.nameIndex, canvas.player.levels[slot + battleOffset]);
                    // Preview value for the level after the pending cost is added. It is shown
                    // only when both this value and the cost are nonzero.
                    int nextValue = canvas.player.calcValue(slot + battleOffset, canvas.player.nameIndex, canvas.player.levels[slot + battleOffset] + Enemy.levelCost[slot + battleOffset]);
                    drawSprite(67, 3, 85, barY, 0, 0);
                    fillX += 3;
                    int trackX = 88;

                    for (int j = 0; j < maxLevel; ++j) {
                        trackX += 6;
                        drawSprite(67, 2, trackX, barY, 0, 0);
                    }

                    for (int j = 0; j < level; ++j) {
                        fillX += 6;
                        drawSprite(67, 1, fillX, barY, 0, 0);
                    }

                    // Pending cost cells blink, visible for two ticks and hidden for two.
                    if ((animTick >> 1 & 1) == 0) {
                        for (int j = 0; j < cost; ++j) {
                            fillX += 6;
                            drawSprite(67, 0, fillX, barY, 0, 0);
                        }
                    }

                    trackX += 8;
                    drawSprite(67, 3, trackX, barY, 2, 0);
                    int digitCount = drawNumber(value, trackX + 8, barY + 1, 6);
                    if (nextValue != 0 && Enemy.levelCost[slot + battleOffset] != 0) {
                        drawSprite(26, 61, trackX + digitCount * 6 + 20, barY, 0, 0);
                        drawNumber(nextValue, trackX + digitCount * 6 + 30, barY + 1, 6);
                    }

                    rowY += 20;
                }

                // The upper divider is hidden on the first row of the first page, and the lower
                // one at battleMode 4 with battleOffset 3, the end of the list.
                if (battleMode != 0) {
                    if (battleMode != 1 || battleOffset != 0) {
                        TextLoader.drawDivider(graphics, 160, 88, 0, 16776960);
                    }

                    if (battleMode != 4 || battleOffset != 3) {
                        TextLoader.drawDivider(graphics, 160, 151, 1, 16776960);
                    }
                }

                drawPanel(55, 160, 210, 35, 1);
                drawHint();
                if (battleMode != 0) {
                    String spiritText = "灵力：" + player.spirit;
                    TextRenderer.drawClippedText(graphics, spiritText, 60, 165, 140, 30, TextRenderer.colorPalette[0]);
                    TextRenderer.drawClippedText(graphics, "需求：" + (player.spirit - Enemy.requiredSpirit), 130, 165, 140, 30, TextRenderer.colorPalette[0]);
                    // Enters stage 19 only on tick 2 while event 24 is active and levels[0] is not
                    // 2.
                    if (activeEvent != null && activeEvent.eventId == 24 && animTick == 2 && player.levels[0] != 2) {
                        enterStage(19);
                    }
                }
            }
            case 2 -> {
                // Chapter 0, chapters above 9, and a pending command 21 all show only the "no
                // task" box. The shift binds after the subtraction, so a 60px text gives x = (320
                // - 60 - 20) >> 1 = 120.
                if (this.chapter > 9 || peekCommand() == 21 || chapter == 0) {
                    drawPanel(320 - graphics.getFont().stringWidth("当前无任务") - 20 >> 1, 240 - graphics.getFont().getHeight() - 6 >> 1, graphics.getFont().stringWidth("当前无任务") + 20, graphics.getFont().getHeight() + 6, 1);
                    TextRenderer.drawAlignedText("当前无任务", 160, 120, 3, 0);
                    return;
                }

                drawPanel(40, 125, 238, 75, 1);

                for (byte i = 0; i < 3; ++i) {
                    if (bonusIndex == i) {
                        drawSlotFrame(40, 40 + i * 28, 240, 25, 6);
                        TextRenderer.drawAlignedText(hints[i], 160, 41 + i * 28, 17, TextRenderer.colorYellow);
                        // Row 0 has no result entry, so row i reads hud.results[i - 1]. A value of
                        // 1 means done and -1 means failed.
                        if (i > 0 && hud.results[i - 1] == 1) {
                            TextRenderer.drawAlignedText("任务已完成", 160, 180, 17, TextRenderer.colorYellow);
                        }

                        if (i > 0 && hud.results[i - 1] == -1) {
                            TextRenderer.drawAlignedText("任务失败", 160, 180, 17, TextRenderer.colorYellow);
                        }
                    } else {
                        drawSlotFrame(40, 40 + i * 28, 240, 25, 5);
                        TextRenderer.drawAlignedText(hints[i], 160, 41 + i * 28, 17, 0);
                    }

                    if (chapter == 0) {
                        break;
                    }
                }

                TextRenderer.drawClippedText(graphics, this.taskDescriptions[bonusIndex], 50, 130, 220, 55, 0);
            }

            case 3 -> {
                drawRightPanel();
                drawFrame(55, 45, 210, 90, bgColor);
                drawPanel(55, 140, 210, 60, 1);
                // Five items per page. For example, battleMode 2 with bonusIndex 3 gives index 8.
                int idx = (battleMode - 1) * 5 + bonusIndex;
                inventory.drawIcon(graphics, 65, 55, idx);
                drawHint();
                if (activeEvent != null && activeEvent.eventId == 23 && animTick == 2) {
                    enterStage(18);
                }
            }

            case 4 -> {
                drawRightPanel();
                short rowY = 45;
                drawFrame(55, 45, 210, 100, bgColor);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[3], 135, 55, 0);
                drawSprite(44, 20, 115, 50, 0, 0);
                drawDigits(player.endurance, 175, 57, 24, 17);

                for (int i = 0; i < 2; ++i) {
                    int color = this.normalColor;
                    if (i == bonusIndex) {
                        color = this.highlightColor;
                    }

                    // rowY is advanced before use, so the first row sits at 80 and the second at
                    // 115.
                    drawFrame(110, rowY += 35, 130, 20, color);
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[14 + battleMode + i], 280 - buttonTexts[14 + battleMode + i].length * 12 >> 1, rowY + 4, 0);
                    graphics.drawImage(images[77][0], 80, rowY + 10, 3);
                    inventory.drawItemIcon(80, rowY + 10, battleMode + i);
                    // Shift binds after addition, so this reads shopData[(9 + battleMode + i) * 2
                    // + 1]. For example, battleMode 1 and i 0 give index 21.
                    drawDigits(gameData.shopData[(9 + battleMode + i << 1) + 1], 200, rowY + 7, 24, 17);
                }

                drawPanel(35, 145, 250, 50, 1);
                TextRenderer.drawClippedText(graphics, fileNames[battleMode + bonusIndex], 40, 150, 230, 40, TextRenderer.colorPalette[0]);
            }
            default -> {
            }
        }

    }

    /**
     * Panels are at least 54x30. Type 3 always gets height 30. The corner sprite frames are 15 + 2
     * * type and 16 + 2 * type.
     */
    public final void drawPanel(int x, int y, int w, int h, int type) {
        if (w < 54) {
            w = 54;
        }

        if (h < 30) {
            h = 30;
        }

        if (type == 3) {
            h = 30;
        }

        drawRoundFrame(x, y, w, h, type);
        drawSprite(27, 15 + (type << 1), x + 3, y + h - 5, 0, 36);
        drawSprite(27, 16 + (type << 1), x + w - 3, y + 3, 0, 24);
    }

    /**
     * Two overlapping rectangles leave the four corner pixels unpainted, giving rounded corners.
     */
    private static void fillBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, w - 2, h);
        graphics.fillRect(x, y + 1, w, h - 2);
    }

    public final void drawFrame(int x, int y, int w, int h, int type) {
        // Only colour sets of 5 or 3 entries draw anything. Any other length leaves the area
        // untouched.
        if (colorSets[type].length == 5) {
            fillBox(x, y, w, h, colorSets[type][0]);
            fillBox(x + 1, y + 1, w - 2, h - 2, colorSets[type][1]);
            fillBox(x + 1, y + 1, w - 2, h - 3, colorSets[type][2]);
            fillBox(x + 2, y + 2, w - 4, h - 5, colorSets[type][3]);
            fillBox(x + 3, y + 3, w - 6, h - 7, colorSets[type][4]);
        } else if (colorSets[type].length == 3) {
            fillBox(x, y, w, h, colorSets[type][0]);
            fillBox(x + 1, y + 1, w - 2, h - 2, colorSets[type][1]);
            fillBox(x + 2, y + 2, w - 4, h - 4, colorSets[type][2]);
        }
    }

    /**
     * cursorImage must already exist. One extra column and row of tiles covers the remainder, and
     * the clip hides the overflow.
     */
    private void drawTiledBackground(int unusedA, int y, int w, int h) {
        graphics.setClip(0, y, w, h);
        int width = this.cursorImage.getWidth();
        int height = this.cursorImage.getHeight();

        for (int i = 0; i < w / width + 1; ++i) {
            for (int j = 0; j < h / height + 1; ++j) {
                graphics.drawImage(this.cursorImage, 0 + width * i, y + height * j, 0);
            }
        }

        graphics.setColor(0);
        graphics.drawRoundRect(0, y, w - 1, h - 1, 3, 3);
        // The clip is reset to the full 320x240 screen, not to any clip the caller had set.
        graphics.setClip(0, 0, 320, 240);
    }

    private void drawGrid(int firstFrame, int unused, int x, int y, int unusedA, int unusedB) {
        // Draws firstFrame and firstFrame + 1 side by side, 18px apart, centred on x.
        int frameX = x - 9;

        for (int frame = firstFrame; frame < firstFrame + 2; ++frame) {
            drawSprite(43, frame, frameX, y, 0, 33);
            frameX += 18;
        }

    }

    /**
     * colorSets2[type] needs at least eight colours here.
     */
    private void drawSlotFrame(int x, int y, int w, int h, int type) {
        fillRoundBox(x, y, w, h, this.colorSets2[type][0]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 2, this.colorSets2[type][1]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 3, this.colorSets2[type][2]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 4, this.colorSets2[type][3]);
        fillRoundBox(x + 2, y + 2, w - 4, h - 6, this.colorSets2[type][4]);
        fillRoundBox(x + 3, y + 3, w - 6, h - 8, this.colorSets2[type][5]);
        fillRoundBox(x + 4, y + 4, w - 8, h - 10, this.colorSets2[type][6]);
        fillRoundBox(x + 5, y + 5, w - 10, h - 12, this.colorSets2[type][7]);
    }

    /**
     * Three rectangles leave a two-pixel step at each corner.
     */
    private static void fillRoundBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.fillRect(x + 2, y, w - 4, h);
        graphics.fillRect(x, y + 2, w, h - 4);
    }

    private void updateTimers() {
        // Stun timers only count down while menuState is 0.
        if (menuState != 0) {
            return;
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null && enemies[i].stunTimer > 0) {
                    // During chapter 0 with cursorIndex 2, the first stunned enemy stops the whole
                    // update. Enemies earlier in the array have already been decremented, and the
                    // player's timer is left unchanged this tick.
                    if (this.chapter == 0 && this.cursorIndex == 2) {
                        return;
                    }

                    --enemies[i].stunTimer;
                }
            }
        }

        if (this.player.stunTimer > 0) {
            --this.player.stunTimer;
        }

    }

    /**
     * Fills the first free slot. When all ten slots hold commands, the new command is dropped
     * without notice.
     */
    public static void enqueueCommand(int command) {
        for (int i = 0; i < slotIndex.length; ++i) {
            if (slotIndex[i] == -1) {
                slotIndex[i] = command;
                break;
            }
        }
    }

    private static void resetQueue() {
        slotIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Entries fill from the front with no gaps, so the entry just before the first -1 is the
     * newest one, and commands come back last in, first out. Returns -1 when the queue is empty.
     */
    public static int dequeueCommand() {
        for (int i = 0; i < slotIndex.length - 1; ++i) {
            if (slotIndex[i] != -1 && slotIndex[i + 1] == -1) {
                int command = slotIndex[i];
                slotIndex[i] = -1;
                return command;
            }
        }

        return -1;
    }

    /**
     * Same lookup as dequeueCommand, but the entry stays in the queue.
     */
    private static int peekCommand() {
        for (int i = 0; i < slotIndex.length - 1; ++i) {
            if (slotIndex[i] != -1 && slotIndex[i + 1] == -1) {
                int command = slotIndex[i];
                return command;
            }
        }

        return -1;
    }

    private static void refreshCommand() {
        // screenState becomes -1 when no command is queued.
        screenState = dequeueCommand();
    }

    public final void checkPlayerState() {
        // actData is checked for a second entry before index 1 is read.
        if (this.player != null && gameData.actData != null && 1 < gameData.actData.length && this.player.weaponIndex == gameData.actData[1]) {
            this.player.setAction((short) 0);
        }
    }

    /**
     * showScreen(8) runs before the dialog fields are set. images[42] must already be allocated,
     * because portraits are stored into it by head id.
     */
    final void loadDialog(int index) {
        this.dialogIndex = index;
        showScreen(8);
        this.currentDialog = index;
        this.dialogLine = 0;
        byte[] heads = gameData.headData0[this.currentDialog];

        for (int i = 0; i < heads.length; ++i) {
            // -1 and -2 mark lines without a portrait, so nothing is loaded for them.
            if (heads[i] != -1 && heads[i] != -2) {
                images[42][gameData.headData1[heads[i]]] = TextLoader.loadImage(new StringBuffer()
                        .append("/img/42/")
                        .append(gameData.headData1[heads[i]])
                        .append(".png")
                        .toString());
            }
        }

        // Line n of d<index>.txt pairs with headData0[index][n].
        this.dialogLines2 = TextLoader.readLines(this.getClass()
                .getResourceAsStream(new StringBuffer()
                        .append("/txt/dialog/d")
                        .append(index)
                        .append(".txt")
                        .toString()));
    }

    private void drawDialog2() {
        // A line marked -1 draws nothing at all.
        if (gameData.headData0[this.currentDialog][this.dialogLine] != -1) {
            // -2 表示无头像的旁白
            if (gameData.headData0[this.currentDialog][this.dialogLine] == -2) {
                if (this.cursorImage == null) {
                    this.cursorImage = createFadeImage(50, 50, 204, 4473924);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 50);
                graphics.fillRect(0, 190, 320, 50);
                this.drawTiledBackground(0, 110, 320, 80);
                this.confirmPressed = TextRenderer.drawPagedText(graphics, this.dialogLines2[this.dialogLine], 5, 115, 310, -256);
                // The continue marker blinks on a four-tick cycle.
                if ((animTick >> 2 & 1) == 0) {
                    graphics.setColor(16776960);
                    graphics.fillTriangle(157, 179, 160, 184, 164, 179);
                }

                graphics.setColor(16776960);
                graphics.drawString("按5键继续", 160, 230, 33);
            } else {
                byte speaker = gameData.headData0[this.currentDialog][this.dialogLine];
                // Portraits missing from the initial load are fetched on first display.
                if (images[42][gameData.headData1[speaker]] == null) {
                    GameCanvas.loadMapImage(gameData.headData1[speaker]);
                }

                drawImageIfPresent(images[42][gameData.headData1[speaker]], 320, 110, 40);
                int nameWidth = gameData.textLines6[speaker].length() * TextRenderer.charSize;
                if (this.cursorImage == null) {
                    this.cursorImage = createFadeImage(50, 50, 204, 4473924);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 50);
                graphics.fillRect(0, 190, 320, 50);
                // Special dialogs hide the name tag and use colorSpecial for the text.
                if (!this.isSpecialDialog()) {
                    this.drawTiledBackground(0, 86, nameWidth + 10, 25);
                    TextRenderer.drawAlignedText(gameData.textLines6[speaker], 5, 88, 20, TextRenderer.colorPink);
                }

                this.drawTiledBackground(0, 110, 320, 80);
                this.confirmPressed = TextRenderer.drawPagedText(graphics, this.dialogLines2[this.dialogLine], 5, 115, 310, !this.isSpecialDialog() ? TextRenderer.colorPink : TextRenderer.colorSpecial);
                if ((animTick >> 2 & 1) == 0) {
                    graphics.setColor(16776960);
                    graphics.fillTriangle(157, 179, 160, 184, 164, 179);
                }

                graphics.setColor(16776960);
                graphics.drawString("按5键继续", 160, 230, 33);
            }

        }
    }

    /**
     * Dialogs 93 through 100 are special.
     */
    private boolean isSpecialDialog() {
        switch (this.currentDialog) {
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
                return true;
            default:
                return false;
        }
    }

    static void resetCommand() {
        screenState = 50;
    }

    // 生成 50x50 的半透明灰色平铺图，参数未使用
    private static Image createFadeImage(int x, int y, int w, int h) {
        Image image = Image.createImage(50, 50);
        int[] pixels = new int[2500];
        // The pixels read here are overwritten by the loop below.
        image.getRGB(pixels, 0, 50, 0, 0, 50, 50);

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = -867941308;
        }

        // processAlpha is true, so the alpha byte of each pixel is kept.
        image = Image.createRGBImage(pixels, 50, 50, true);
        return image;
    }

    /**
     * colorSets2[type] needs at least six colours. The lower rows are painted first and the inner
     * layers cover them.
     */
    private void drawRoundFrame(int x, int y, int w, int h, int type) {
        fillRectColor(x + 1, y, w - 2, h, this.colorSets2[type][0]);
        fillRectColor(x, y + 1, w, h - 2, this.colorSets2[type][0]);
        fillRectColor(x + 2, y + h - 8, w - 4, 7, this.colorSets2[type][1]);
        fillRectColor(x + 1, y + h - 8, w - 2, 6, this.colorSets2[type][1]);
        fillRectColor(x + 2, y + h - 9, w - 4, 7, this.colorSets2[type][2]);
        fillRectColor(x + 1, y + h - 9, w - 2, 6, this.colorSets2[type][2]);
        fillRectColor(x + 2, y + 1, w - 4, h - 4, this.colorSets2[type][3]);
        fillRectColor(x + 1, y + 2, w - 2, h - 6, this.colorSets2[type][3]);
        fillRectColor(x + 3, y + 2, w - 6, h - 6, this.colorSets2[type][4]);
        fillRectColor(x + 2, y + 3, w - 4, h - 8, this.colorSets2[type][4]);
        fillRectColor(x + 4, y + 3, w - 8, h - 8, this.colorSets2[type][5]);
        fillRectColor(x + 3, y + 4, w - 6, h - 10, this.colorSets2[type][5]);
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void ensureImage(int index) {
        // Loads when the slot or its first frame is missing. The slot is replaced with a
        // single-frame array, dropping any other frames it held.
        if (images[index] == null || images[index][0] == null) {
            images[index] = new Image[1];
            images[index][0] = TextLoader.loadImage(new StringBuffer()
                    .append("/img/")
                    .append(index)
                    .append(".png")
                    .toString());
        }

    }

    final void handleTask(Item task) {
        this.inventory.addItem(task);
    }
}
