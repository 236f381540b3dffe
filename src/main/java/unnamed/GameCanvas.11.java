package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and drives the stage-reward card draw, the dialog pages and the weapon upgrade screens.
 * Most state is shared through static fields.
 */
public final class GameCanvas {
    public int score;

    private static int defaultState;
    public static int screenState;
    private String[] labels;

    private SpriteAnimation menu3;
    static int animTick;
    int chapter;
    short cursorIndex;
    int chapter2;
    public Enemy player;
    static Level map;
    static GameData gameData;
    public static Graphics graphics;
    private String title;

    private int pendingCount;
    private int animPhase2;

    private static int fadeTimer;
    private int fadeCounter;
    private int cameraTargetX;
    static int pageIndex;

    static int lastKey;

    private int buildStep;
    private int[] bonuses;
    private int[] delays;
    private short[] offsetsX;
    private byte[] pickedFlags;
    private Item[] rewardSprites;
    private int pickIndex;
    private int[] costs;
    public static int selectedSlot;
    private static short[][] buttonTexts;
    private static int bonusIndex;
    static int battleMode;
    private String[] weaponNames;
    int bgColor;
    int highlightColor;

    private int bestStreak;
    private int dialogLine;

    private int dialogIndex;

    private boolean confirmPressed;
    Inventory inventory;
    short[] iconIds;

    static {
        fadeTimer = 0;
        pageIndex = 0;
        lastKey = 0;
        selectedSlot = -1;
        buttonTexts = null;
        defaultState = 0;
        screenState = 0;
        animTick = 0;
        map = null;
        gameData = null;
    }

    private void initRewards() {
        screenState = 47;
        bonusIndex = 0;
        battleMode = 0;
        animTick = 0;
        buildStep = 0;

        // 奖励卡片/随机奖励与选择结果逻辑
        bonuses = new int[7];
        int base;
        // Each chapter owns a 9-entry row of bonusRewardData. Entry 0 is both the level threshold
        // and the first value copied when base is 0. Entry 8 is always the redraw cost.
        if (player.level <= gameData.bonusRewardData[chapter * 9] && player.isSpecialDialog()) {
            base = 0;
        } else {
            base = 2;
        }
        for (int i = 0; i < bonuses.length - 1; i++) {
            // This copies six values, three (id, count) pairs, from row offset base. With base 2
            // it reads row entries 2..7.
            bonuses[i] = gameData.bonusRewardData[chapter * 9 + i + base];
        }
        if (base == 0) {
            // With level 0..4 this yields ids 30..34, which applyReward treats as a weapon
            // upgrade. It overwrites the threshold copied into slot 0.
            bonuses[0] = player.level + 30;
        }
        bonuses[6] = gameData.bonusRewardData[chapter * 9 + 8];
        pickedFlags = new byte[3];
        // Each card has an (x, y) pair subtracted from 160 and 120. The x values 70, 0 and -70
        // place icons at 90, 160 and 230, and y 58 places them at 62. These line up with the cards
        // at offset 70.
        delays = new int[6];
        delays[0] = 70;
        delays[1] = 58;
        delays[4] = -70;
        delays[5] = 58;
        delays[2] = 0;
        delays[3] = 58;
        costs = new int[3];
        rewardSprites = new Item[3];
        for (int i = 0; i < rewardSprites.length; i++) {
            rewardSprites[i] = map.createItem(62, 0, 0);
        }
        ensureImage(56);
    }

    private void shuffleRewards() {
        int rand1 = RandomUtil.randomInt(3);
        swapRewardPair(bonuses, 0, rand1);
        int rand2 = RandomUtil.randomInt(3);
        swapRewardPair(bonuses, 1, rand2);
        int rand3 = RandomUtil.randomInt(3);
        swapRewardPair(bonuses, 2, rand3);
    }

    /**
     * Rewards are stored as (id, count) pairs, so index a means elements 2a and 2a+1. For example,
     * a=1, b=2 swaps bonuses[2..3] with bonuses[4..5]. bonuses[6], the redraw cost, is never
     * touched.
     */
    private static void swapRewardPair(int[] arr, int a, int b) {
        int tmp = arr[a << 1];
        arr[a << 1] = arr[b << 1];
        arr[b << 1] = tmp;
        int tmp2 = arr[(a << 1) + 1];
        arr[(a << 1) + 1] = arr[(b << 1) + 1];
        arr[(b << 1) + 1] = tmp2;
    }

    private void applyReward() {
        switch (bonuses[pickIndex << 1]) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                // 武器升级
                player.advance();
                player.refresh();
                break;
            case 36:
            case 37:
            case 38:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                // 装备领取与入包
                for (int k = 0; k < bonuses[(pickIndex << 1) + 1]; k++) {
                    inventory.addItem(map.createItem(bonuses[pickIndex << 1], 0, 0));
                }
                break;
            case 57:
                // 金币结算
                player.coins += bonuses[(pickIndex << 1) + 1];
                break;
        }
    }

    private void drawRewardScreen() {
        // This resets to 70 on every call, so outside the timed windows of step 1 the cards sit at
        // 90, 160 and 230.
        int offset = 70;

        // 奖励动画分段（水平滑入到就位）
        if (buildStep == 1) {
            if (animTick < 10) {
                for (int idx = 0; idx < 3; idx++) {
                    delays[(idx << 1) + 1] -= 4;
                }
            } else if (animTick >= 10 && animTick < 25) {
                offset = 4 * (25 - animTick);
            } else if (animTick >= 25 && animTick < 40) {
                offset = 0;
            } else if (animTick <= 55) {
                offset = 4 * (-animTick + 40);
            } else if (animTick > 55 && animTick <= 60) {
                offset = -70;
            } else if (animTick > 60) {
                buildStep = 2;
                shuffleRewards();
            }
        }

        drawBackground();
        drawPanel(100, 13, 120, 30, 0);
        TextRenderer.drawAlignedText("过关奖励", 160, 28, 3, 0);

        // 展示奖励图标
        if (buildStep == 0 || (buildStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[0]], 160 - delays[0], 120 - delays[1], 0, 3);
        }
        if (buildStep == 0 || (buildStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[2]], 160 - delays[2], 120 - delays[3], 0, 3);
        }
        if (buildStep == 0 || (buildStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[4]], 160 - delays[4], 120 - delays[5], 0, 3);
        }

        // 三张奖励卡片：翻开后图标上浮，翻开完成时发放奖励
        if (buildStep == 0 || buildStep == 1 || buildStep == 2 || buildStep == 3) {
            int[] cardPos = {52, 120, 160, 143};
            int[] cardDir = {1, 0, -1};
            for (int idx = 0; idx < 3; idx++) {
                rewardSprites[idx].x = 160 - offset * cardDir[idx];
                rewardSprites[idx].y = cardPos[3];
                rewardSprites[idx].draw(0, -60);
                if (pickedFlags[idx] != 0) {
                    rewardSprites[idx].nextFrame();
                    // costs[idx] serves as this card's reveal counter. At 11..14 the icon rises 4
                    // per call. At exactly 15 the reward is granted once. The counter keeps
                    // growing, so the grant never repeats.
                    costs[idx]++;
                    if (costs[idx] > 10) {
                        if (costs[idx] < 15) {
                            delays[(idx << 1) + 1] += 4;
                        }
                        if (costs[idx] == 15) {
                            buildStep = 3;
                            // This grants the pair at pickIndex, not at idx.
                            applyReward();
                        }
                        drawFrame(44, iconIds[bonuses[idx << 1]], 160 - delays[idx << 1],
                                120 - delays[(idx << 1) + 1], 0, 3);
                    }
                }
            }
        }

        if ((buildStep == 1 && animTick > 70) || buildStep == 2 || buildStep == 3) {
            offsetsX[3] = 20;
            drawFrame(26, 59, 160 - offsetsX[bonusIndex], 120 + offsetsX[3], 0, 3);
        }

        if (buildStep == 0) {
            TextRenderer.drawAlignedText("按5键开始抽取奖励", 160, 200, 3, 0);
        }
        if (buildStep == 2) {
            TextRenderer.drawAlignedText("请抽取奖励", 160, 200, 3, 0);
        }
        drawFrame(44, 20, 130, 210, 0, 0);
        drawDigits(player.coins, 170, 215, 24, 17);

        // 奖励明细展示与继续/终止选择
        if (buildStep == 3) {
            switch (bonuses[pickIndex << 1]) {
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    TextRenderer.drawColoredText(graphics, "恭喜", 120, 150, 20, 0);
                    TextRenderer.drawColoredText(graphics, "您的武器提升了", 170, 150, 20, TextRenderer.colorWhite);
                    break;
                case 36:
                case 37:
                case 38:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    int msg3 = 160 - graphics.getFont().stringWidth("恭喜您获得了");
                    TextRenderer.drawColoredText(graphics, "恭喜您获得了", msg3, 150, 20, 0);
                    // The name index is id - 30, so ids 36..38 map to entries 6..8 and 51..57 map
                    // to 21..27.
                    int weaponLen = graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]);
                    int countLen = graphics.getFont().stringWidth("" + (bonuses[(pickIndex << 1) + 1]));
                    TextRenderer.drawColoredText(graphics, weaponNames[bonuses[(pickIndex << 1)] - 30],
                            180, 150, 20, TextRenderer.colorWhite);
                    drawFrame(26, 56, 180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 3, 152, 0, 20);
                    TextRenderer.drawColoredText(graphics, "" + (bonuses[(pickIndex << 1) + 1]),
                            180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 16, 150, 20, TextRenderer.colorWhite);
                    break;
                case 57:
                    // Id 57 resolves to weaponNames[27], the same label the upgrade screen shows
                    // beside the coin cost.
                    msg3 = 140 - graphics.getFont().stringWidth("恭喜您获得了");
                    TextRenderer.drawColoredText(graphics, "恭喜您获得了", msg3, 150, 20, 0);
                    weaponLen = graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]);
                    countLen = graphics.getFont().stringWidth("" + (bonuses[(pickIndex << 1) + 1]));
                    TextRenderer.drawColoredText(graphics, weaponNames[bonuses[(pickIndex << 1)] - 30],
                            180, 150, 20, TextRenderer.colorWhite);
                    drawFrame(26, 56, 180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 3, 152, 0, 20);
                    TextRenderer.drawColoredText(graphics, "" + (bonuses[(pickIndex << 1) + 1]),
                            180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 16, 150, 20, TextRenderer.colorWhite);
                    break;
            }

            // 已全部抽取：等待继续
            if (pickedFlags[0] == 1 && pickedFlags[1] == 1 && pickedFlags[2] == 1) {
                // Once all three cards are taken, the selection is forced to row 1 and the redraw
                // choice is no longer drawn.
                battleMode = 1;
                TextRenderer.drawAlignedText("按5键继续", 160, 200, 3, 0);
            } else {
                TextRenderer.drawAlignedText("5键继续抽奖（花费：" + bonuses[6] + "）", 160, 180, 3, 0);
                TextRenderer.drawAlignedText("不再抽奖", 160, 200, 3, 0);
                int maxLineWidth = graphics.getFont().stringWidth("5键继续抽奖（花费" + bonuses[6] + "）");
                int fallbackWidth = graphics.getFont().stringWidth("不在抽奖");
                int textW = (maxLineWidth > fallbackWidth) ? maxLineWidth : fallbackWidth;
                // This centres the wider of the two measured lines on a 320-wide screen. The
                // selector sits 25 to the left of that line, and its y is 175 or 195 according to
                // battleMode.
                int selectorX = (320 - textW) >> 1;
                drawFrame(26, 60, selectorX - 25, 180 + battleMode * 20 - 5, 6, 20);
            }
        }
    }

    private void handleInput() {
        if (KeyState.isPressed(32)) {
            // The last two entries of the dialog row are not shown as lines, so the dialog ends
            // when dialogLine reaches length - 2.
            if (gameData.headData0[bestStreak].length - 2 > dialogLine) {
                // Without confirmation the key only scrolls the current line. Confirming resets
                // the scroll and moves on.
                if (confirmPressed) {
                    TextRenderer.scrollLines = 0;
                    dialogLine++;
                } else {
                    TextRenderer.scrollLines++;
                }
            } else {
                if (confirmPressed) {
                    TextRenderer.scrollLines = 0;
                    // One specific chapter, cursor and dialog combination leads to state 8 through
                    // resetStage. Every other ending returns to defaultState.
                    if (chapter2 == 11 && cursorIndex == 0 && dialogIndex == 0) {
                        dialogIndex = -1;
                        screenState = 8;
                        resetStage(10, 0);
                    } else {
                        if (dialogIndex != -1) {
                            dialogIndex = -1;
                        }
                        enterStage(0);
                        screenState = defaultState;
                    }
                } else {
                    TextRenderer.scrollLines++;
                }
            }
        }
        // Keys are cleared on every call, so one press advances at most one step.
        KeyState.clear();
    }

    private void drawUpgradeScreen() {
        int[] icons = {1, 2, 6, 7, 8};

        drawBackground();
        drawBox(50, 20, 220, 200, bgColor);

        int y = 20;
        // bonusIndex picks the page: 0 shows requirements and 1 shows stats. The 4 and 6 keys
        // switch between them.
        if (bonusIndex == 0) {
            // Level 4 is the top of the icons table (indices 0..4). Indices at level + 1 are only
            // read below it.
            if (player.level == 4) {
                // 已是最高级武器
                TextRenderer.drawAlignedText("武器升级", 160, 20, 17, TextRenderer.colorPink);
                drawBox(65, 60, 190, 100, 0);
                drawFrame(44, icons[player.level], 120, 110, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.level], 120, 120, 17, TextRenderer.colorPalette[0]);
                TextRenderer.drawAlignedText("已经是最高级", 160, 210, 3, TextRenderer.colorPink);
            } else {
                int phase;

                // 核心升级区：当前/下一等级武器、资源和升级成本
                drawFrame(27, 9, 76, 50, 0, 0);

                // Over an 18-tick cycle the arrow segments appear one by one at phases 3, 5, 7, 9
                // and 11. The first segment disappears again from phase 8.
                phase = animTick % 18;
                if (phase > 2 && phase < 8) {
                    drawFrame(27, 40, 96 + 44, 38 + 27, 0, 0);
                }
                if (phase > 4) {
                    drawFrame(27, 40, 96 + 47, 38 + 27, 0, 0);
                }
                if (phase > 6) {
                    drawFrame(27, 40, 96 + 50, 38 + 27, 0, 0);
                }
                if (phase > 8) {
                    drawFrame(27, 40, 96 + 53, 38 + 27, 0, 0);
                }
                if (phase > 10) {
                    drawFrame(27, 40, 96 + 56, 38 + 27, 0, 0);
                }
                drawFrame(27, (animTick % 18 > 10) ? 8 : 9, 96 + 90, 50, 0, 0);

                // 升级对比
                TextRenderer.drawAlignedText("武器升级", 160, 30, 17, TextRenderer.colorPink);
                drawFrame(44, icons[player.level], 100, 90, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.level], 100, 100, 17, TextRenderer.colorPink);
                drawFrame(44, icons[player.level + 1], 210, 90, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.level + 1], 210, 100, 17, TextRenderer.colorPink);

                // 资源与等级需求
                drawBox(60, 130, 200, 70, 4);
                TextRenderer.drawAlignedText("需要", 160, 130, 17, TextRenderer.colorYellow);
                TextRenderer.drawAlignedText("当前", 215, 130, 17, TextRenderer.colorYellow);
                TextRenderer.drawAlignedText(weaponNames[27], 90, 170, 36, TextRenderer.colorPink);
                TextRenderer.drawAlignedText(
                        "" + (gameData.needData[2 * player.level + 1]), 160, 170, 33, TextRenderer.colorPink);
                int coinColor = (player.coins < gameData.needData[2 * player.level + 1])
                        ? TextRenderer.colorCream
                        : TextRenderer.colorBlue;
                TextRenderer.drawAlignedText("" + (player.coins), 215, 170, 33, coinColor);
                TextRenderer.drawAlignedText("等级", 90, 195, 36, TextRenderer.colorPink);
                TextRenderer.drawAlignedText(
                        "" + (gameData.needData[2 * player.level]), 160, 195, 33, TextRenderer.colorPink);
                int expColor = (player.exp < gameData.needData[2 * player.level])
                        ? TextRenderer.colorCream
                        : TextRenderer.colorBlue;
                TextRenderer.drawAlignedText("" + (player.exp), 215, 195, 33, expColor);
                TextRenderer.drawAlignedText("4,6键查看升级后属性", 160, 210, 3, TextRenderer.colorPink);
            }
        } else if (bonusIndex == 1) {
            if (player.level == 4) {
                y += 10;
                // 武器属性/提升列表
                TextRenderer.drawAlignedText("武器提升", 160, 30, 17, TextRenderer.colorPink);
                y += 10;
                // Rows start at y 60 and step by 20. The seven labels come from buttonTexts rows
                // 4..10.
                for (int k = 0; k < 7; k++) {
                    Graphics gfx = graphics;
                    short[] row = buttonTexts[k + 4];
                    y += 20;
                    TextRenderer.drawImageRow(gfx, 1, row, 70, y, 0);
                    int stat;
                    drawDigits((stat = player.computeStat(k, player.level, player.levels[k])), 120, y + 2, 24, 17);
                }
                TextRenderer.drawAlignedText("4,6键查看升级需求", 160, 210, 3, TextRenderer.colorPink);
            } else {
                TextRenderer.drawAlignedText("武器提升", 160, 20, 17, TextRenderer.colorPink);
                y += 15;
                TextRenderer.drawAlignedText("当前武器", 80, 35, 17, TextRenderer.colorPink);
                TextRenderer.drawAlignedText("提升后", 240, 35, 17, TextRenderer.colorPink);
                y += 10;
                for (int k = 0; k < 7; k++) {
                    Graphics gfx = graphics;
                    short[] row = buttonTexts[k + 4];
                    y += 20;
                    TextRenderer.drawImageRow(gfx, 1, row, 70, y, 0);
                    int stat;
                    drawDigits((stat = player.computeStat(k, player.level, player.levels[k])), 120, y + 2, 24, 17);
                    // weaponData spans 14 entries per weapon, and stat k sits at 2k. For example,
                    // weapon 3, stat 2 reads index 46.
                    drawDigits(gameData.weaponData[player.weaponIds[player.level + 1] * 14 + (k << 1)], 240, y + 2, 24, 17);
                    drawFrame(26, 61, 160, y, 0, 17);
                }
                TextRenderer.drawAlignedText("4,6键查看升级需求", 160, 210, 3, TextRenderer.colorPink);
            }
        }
        drawRightPanel();
        drawLeftPanel();
    }
}
