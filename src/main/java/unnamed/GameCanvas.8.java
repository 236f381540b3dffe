package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
    public int selection = 0;
    public static int screenStateSlave = 0;
    static int battleTimer = 0;
    int offsetX = 0;
    int offsetY = 0;
    static int phase = 0;
    /**
     * Five bytes per stage, read at currentStage * 5 + 0..4 in case 10. Stage 8 reaches index 44,
     * and 48 bytes leave no room for a tenth stage.
     */
    public static byte[] bestScores = new byte[48];
    public Enemy player1 = null;
    static GameData gameData = null;
    public static Graphics graphics;
    private int[] anchorValues = {361, 275, 108, 245, 260, 175};
    private String loadingText;
    private int slotIndex;
    private static int fadeTimer = 0;
    int subState;
    static int menuState = 0;
    static int menuParam = 0;
    private int choiceIndex;
    private int buyCount;
    private static int fadeInStep = 0;
    private static Item rewardItem = null;
    private static int rewardCount = 0;
    private static short[][] sharedImages = null;
    private static int bonusIndex;
    static int battleMode;
    private static int confirmIndex;
    private boolean hasTarget;
    private String[] weaponNames;
    private int bonusTimer;
    Inventory inventory;
    short[] iconIds;

    // Draws the dialog or overlay belonging to the current menu state.
    final void drawMenuOverlay() {
        // Drawing also advances state: cases 2, 9 and 30 count their timers down or up and may
        // call enterStage, and case 29 sets hasTarget. Calling this more than once per frame runs
        // those animations faster.
        switch (menuState) {

            case 1:
                this.drawPanel(50, 88, 220, 120, 5);
                TextRenderer.drawAlignedText("\u4e0a\u4e0b\u952e\u9009\u62e9", 160, 95, 17, 0);

                this.drawPanel(80, 120, 160, 24, choiceIndex == 0 ? 6 : 5);
                this.drawPanel(80, 160, 160, 24, choiceIndex == 0 ? 5 : 6);

                TextRenderer.drawAlignedText("\u66f4\u6362", 160, 125, 17, 0);
                TextRenderer.drawAlignedText("\u5347\u7ea7", 160, 165, 17, 0);
                break;

            case 2:
                if (fadeTimer > 20) {
                    // The clip opens from the panel's centre line (88 + 30 / 2 = 103) while
                    // fadeTimer runs from 30 down to 21. At 29 the clip is 3 px high at y 102; at
                    // 21 it is 27 px high at y 90.
                    graphics.setClip(50, 103 - (30 - fadeTimer) * 3 / 2, 220, (30 - fadeTimer) * 3);
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    // The clip must be reset here, or every later draw this frame would stay
                    // limited to the strip.
                    graphics.setClip(0, 0, 240, 320);
                } else if (fadeTimer > 10) {
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    TextRenderer.drawAlignedText("\u6e38\u620f\u6b63\u5728\u5b58\u50a8", 160, 95, 17, 0);
                } else if (fadeTimer > 0) {
                    // Mirror of the opening: from 10 down to 1 the strip shrinks by 3 px per frame
                    // toward y 103.
                    graphics.setClip(50, 103 - fadeTimer * 3 / 2, 220, fadeTimer * 3);
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    graphics.setClip(0, 0, 240, 320);
                }

                // The decrement runs after drawing, so the 3 px strip at fadeTimer 1 is still
                // shown. If fadeTimer is already 0, nothing is drawn and the stage never changes.
                if (fadeTimer > 0 && --fadeTimer == 0) {
                    phase = 0;
                    enterStage(0);
                }
                break;

            case 3: {
                int i1 = 0;
                String[] numberText = new String[]{"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341"};

                for (i1 = 0; i1 < 4; i1++) {
                    // Rows are 34 px apart. The first box spans y 53 to 83, and its text at y 68
                    // sits on the box's centre.
                    this.drawPanel(80, 34 * (i1 + 2) - 15, 160, 30, battleMode == i1 ? 4 : 0);
                    // numberText is read at i1 + bonusIndex with i1 up to 3, so bonusIndex may be
                    // at most 6 for its ten entries. textLines4 is read one further, at bonusIndex
                    // + i1 + 1.
                    TextRenderer.drawAlignedText("\u7b2c" + numberText[i1 + bonusIndex] + "\u7ae0\u3000" + gameData.textLines4[bonusIndex + (i1 + 1)], 160, 34 * (i1 + 2), 3, 0);
                }
                break;
            }

            case 9:
                this.drawFramedBox(70, 112, 180, 30, 5);
                TextRenderer.drawAlignedText("该战役尚未开启", 160, 127, 3, 0);
                if (fadeTimer > 0 && --fadeTimer == 0) {
                    int i1 = 0;
                    phase = 0;
                    enterStage(0);
                }
                break;

            case 10:
                this.drawBackground();
                // Same stage offset as in case 3: bonusIndex is the first listed stage and
                // battleMode the highlighted row.
                int currentStage = bonusIndex + battleMode;

                this.drawPanel(80, 13, 160, 30, 0);
                // substring(4) drops the first four characters, so each textLines4 entry must be
                // at least four long. Shorter entries throw StringIndexOutOfBoundsException.
                TextRenderer.drawAlignedText(gameData.textLines4[currentStage + 1].substring(4, gameData.textLines4[currentStage + 1].length()), 160, 28, 3, 0);

                // Rows land at y 60, 80, 100 and 120. The total skips one row to y 160. Each gauge
                // is raised 2 px against its label.
                int rowS = 20;

                TextRenderer.drawAlignedText("杀人数：", 128, rowS * 3, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 0], 128, rowS * 3 - 2);

                TextRenderer.drawAlignedText("无双次数：", 128, rowS * 4, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 1], 128, rowS * 4 - 2);

                TextRenderer.drawAlignedText("完成时间：", 128, rowS * 5, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 2], 128, rowS * 5 - 2);

                TextRenderer.drawAlignedText("支线任务：", 128, rowS * 6, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 3], 128, rowS * 6 - 2);

                TextRenderer.drawAlignedText("总评价：", 128, rowS * 8, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 4], 128, rowS * 8 - 2);
                break;

            case 11:
                this.drawFramedBox(100, 57, 120, 115, 5);
                this.drawFramedBox(120, 90, 80, 30, this.pick(6, 5, confirmIndex, 0));
                this.drawFramedBox(120, 125, 80, 30, this.pick(5, 6, confirmIndex, 0));

                TextRenderer.drawAlignedText("上下键选择", 160, 75, 3, TextRenderer.colorOrange);

                // The selected option is drawn in colour 0 and the other in green.
                if (confirmIndex == 0) TextRenderer.drawAlignedText("继续进度", 160, 105, 3, 0);
                else TextRenderer.drawAlignedText("继续进度", 160, 105, 3, TextRenderer.colorGreen);

                if (confirmIndex == 1) TextRenderer.drawAlignedText("放弃进度", 160, 140, 3, 0);
                else TextRenderer.drawAlignedText("放弃进度", 160, 140, 3, TextRenderer.colorGreen);
                break;

            case 18:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "选中火符$5火龙乱舞$0，按$55键$0确认装备。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                // >> binds tighter than &, so this is bit 1 of battleTimer. The marker bobs 1 px,
                // switching every two ticks.
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 19:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "$5上下$0选择要强化的属性，$56键$0强化，$54$0键消去，最后按$5左软键$0确认强化。现在请把$5攻击强化到最大$0。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 20:
                int i2;
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "购买数量", 90, 85, 140, 70, TextRenderer.colorPalette[0]);

                drawFrame(67, 3, 165 - (battleTimer >> 1 & 1), 85, 0, 0);
                drawFrame(67, 3, 196 + (battleTimer >> 1 & 1), 85, 2, 0);
                // i2 is the width taken as the count's width, 10 px for one digit and 20 for two,
                // so the number stays centred near x 175. Counts of 100 or more drift off centre.
                if (this.buyCount < 10) {
                    i2 = 10;
                } else {
                    i2 = 20;
                }
                this.drawNumber(this.buyCount, 175 - i2 / 2, 85, 6);

                if (screenStateSlave == 53) {
                    // Shift binds looser than +, so the index is (battleMode + bonusIndex) * 2 +
                    // 1: two entries per item, odd ones read. For example, battleMode 1 and
                    // bonusIndex 0 read index 3 here and (9 + 1) * 2 + 1 = 21 in the other branch.
                    // The text is yellow when gold covers the cost, cream otherwise.
                    int cost = this.player1.gold >= this.buyCount * gameData.tilePriceData[(battleMode + bonusIndex << 1) + 1] ? TextRenderer.colorYellow : TextRenderer.colorCream;
                    TextRenderer.drawAlignedText("\u82b1\u8d39" + this.buyCount * gameData.tilePriceData[(battleMode + bonusIndex << 1) + 1], 150, 140, 3, cost);
                } else {
                    int cost = this.player1.gold >= this.buyCount * gameData.tilePriceData[(9 + battleMode + bonusIndex << 1) + 1] ? TextRenderer.colorYellow : TextRenderer.colorCream;
                    TextRenderer.drawAlignedText("\u82b1\u8d39" + this.buyCount * gameData.tilePriceData[(9 + battleMode + bonusIndex << 1) + 1], 150, 140, 3, cost);
                }
                break;

            case 21:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "依次击破生门、杜门、休门、景门的主将才能破阵", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 22:
                break;

            case 23:
                break;

            case 25:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "依次击破所有门的主将才能破阵", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 26:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "东边有一个演武场，勇敢地挑战吧，有丰厚的金钱和经验奖励。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 27:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "北方出现了一个神秘演武场，传闻上天的神明时常注视着这个地方。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 28:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "北方出现了一个神秘演武场，传闻站在擂台上的最后一个人将得到神的加护。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 29:
                this.hasTarget = true;
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "武器加点成功。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 30:
                // The box grows during the first frames and shrinks during the last ones.
                if (fadeInStep < 3) {
                    // With integer division, fadeInStep 0, 1, 2 gives divisors 3, 2, 1, so the box
                    // is 50x20, 75x30, then 150x60. (320 - 50) >> 1 = 135 keeps it centred. Steps
                    // 13 and 14 give divisors 1 and 2, so it shrinks back. At divisor 1 it lands
                    // on the same 85,90 rectangle as the full box.
                    this.drawPopupBox((320 - 150 / (3 - fadeInStep)) >> 1, (240 - 60 / (3 - fadeInStep)) >> 1, 150 / (3 - fadeInStep), 60 / (3 - fadeInStep), 0);
                } else if (fadeInStep > 12) {
                    this.drawPopupBox((320 - 150 / (fadeInStep - 12)) >> 1, (240 - 60 / (fadeInStep - 12)) >> 1, 150 / (fadeInStep - 12), 60 / (fadeInStep - 12), 0);
                } else {
                    this.drawPopupBox(85, 90, 150, 60, 0);
                    TextRenderer.drawClippedText(graphics, "游戏已存储。", 90, 95, 140, 50, TextRenderer.colorPalette[0]);
                }
                // This method never resets fadeInStep, so it must be set below 3 before menuState
                // 30 is entered again. At 15 the overlay ends after 15 frames.
                fadeInStep++;
                if (fadeInStep == 15) {
                    enterStage(0);
                    return;
                }
                break;

            case 31:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "向上走是李元霸的家，里面可以购买道具，升级武器。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 32:
                this.drawPopupBox(72, 75, 176, 90, 0);
                graphics.setColor(TextRenderer.colorBrown);
                // Subtraction binds before >>, so this is (320 - width) / 2, which centres the
                // line across 320 px.
                graphics.drawString("加点未确认", 320 - graphics.getFont().stringWidth("加点未确认") >> 1, 80, 0);
                graphics.drawString("是否确认离开", 320 - graphics.getFont().stringWidth("是否确认离开") >> 1, 105, 0);
                graphics.drawString("是", 77, 155, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 243, 155, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 35:
                // Five slots per row: slot (battleMode - 1) * 5 + bonusIndex. battleMode must be
                // at least 1 here, or the index goes negative. The cursor moves 16 px
                // (confirmIndex << 4) per option.
                this.drawPopupBox(45 + bonusIndex * 40, battleMode * 20 + 70, 36, 36, 4);
                this.drawPopupBox(48 + bonusIndex * 40, battleMode * 20 + 72 + (confirmIndex << 4), 30, 15, 2);

                // Item ids 51 to 56 inclusive get image 13; every other id gets image 11.
                if (this.inventory.slots[(battleMode - 1) * 5 + bonusIndex].itemId < 51 || this.inventory.slots[(battleMode - 1) * 5 + bonusIndex].itemId > 56) {
                    TextRenderer.drawImageRow(graphics, 1, sharedImages[11], 52 + bonusIndex * 40, battleMode * 20 + 74, 0);
                } else {
                    TextRenderer.drawImageRow(graphics, 1, sharedImages[13], 52 + bonusIndex * 40, battleMode * 20 + 74, 0);
                }
                TextRenderer.drawImageRow(graphics, 1, sharedImages[12], 52 + bonusIndex * 40, battleMode * 20 + 90, 0);
                break;

            case 36:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, this.loadingText, 85, 80, 150, 80, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 157, 160 - (battleTimer >> 1 & 1), 24, 17);
                break;

            case 37:
                this.drawPopupBox(75, 70, 170, 100, 0);
                graphics.setColor(0);
                // Label and weapon name are measured together so the pair is centred as one
                // string. The name then starts at that left edge plus the label's width.
                graphics.drawString("获得武器：", 320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player1.weaponIndex]) >> 1, 75, 0);

                // 16776960 is 0xFFFF00, pure yellow in RGB.
                graphics.setColor(16776960);
                graphics.drawString(this.weaponNames[this.player1.weaponIndex], (320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player1.weaponIndex]) >> 1) + graphics.getFont().stringWidth("获得武器："), 75, 0);

                // Entries of -1 are skipped, but their 15 px row stays empty because y comes from
                // i1. levels is read at 7 + slot and at slot for the same row.
                for (int i1 = 0; i1 < Enemy.attributeSlots.length; i1++) {
                    if (Enemy.attributeSlots[i1] == -1) continue;
                    TextRenderer.drawImageRow(graphics, 1, sharedImages[4 + Enemy.attributeSlots[i1]], 126, 105 + i1 * 15, 0);
                    this.drawTrack(156, 105 + i1 * 15, this.player1.levels[7 + Enemy.attributeSlots[i1]], this.player1.levels[Enemy.attributeSlots[i1]]);
                }
                this.drawDigits(5, 157, 165 - (battleTimer >> 1 & 1), 24, 17);
                break;

            case 38:
                this.drawPopupBox(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否升级武器？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 39:
                this.drawPopupBox(85, 80, 150, 80, 0);
                TextRenderer.drawClippedText(graphics, this.loadingText, 20, 20, 20, 20, 0);
                break;

            case 40:
                this.drawPopupBox(100, 100, 120, 40, 0);
                graphics.setColor(0);
                // (240 - height - 6) >> 1 centres one text line vertically, raised 3 px.
                graphics.drawString("灵力不足", 320 - graphics.getFont().stringWidth("灵力不足") >> 1, 240 - graphics.getFont().getHeight() - 6 >> 1, 0);
                this.drawDigits(5, 158, 135 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 42:
                this.drawPopupBox(80, 70, 160, 100, 0);
                graphics.setColor(0);
                graphics.drawString("支线任务完成", 320 - graphics.getFont().stringWidth("支线任务完成") >> 1, 75, 0);
                // 17 is Graphics.HCENTER | Graphics.TOP, so x 160 is the text's centre.
                graphics.drawString("获得奖励：", 160, 100, 17);
                // The reward item's x is overwritten on every frame this dialog is shown.
                rewardItem.x = 130;
                // An icon id of -1 means no icon is drawn, but the count beside it still is.
                if (this.iconIds[rewardItem.itemId] != -1) {
                    drawFrame(44, this.iconIds[rewardItem.itemId], 140, 120, 0, 0);
                }
                graphics.drawString("X" + rewardCount, 175, 120, 0);
                this.drawDigits(0, 160, 165 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 43:
                this.drawPopupBox(60, 70, 200, 100, 0);
                graphics.setColor(TextRenderer.colorBrown);
                graphics.drawString("获得武器：", 320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player1.weaponIndex]) >> 1, 75, 0);

                graphics.setColor(16776960);
                graphics.drawString(this.weaponNames[this.player1.weaponIndex], (320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player1.weaponIndex]) >> 1) + graphics.getFont().stringWidth("获得武器："), 75, 0);

                ((Item) null).reset();
                ((Item) null).setPosition(0, 0);

                this.drawDigits(5, 158, 165 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 44:
                this.drawPopupBox(110, 90, 100, 60, 0);
                graphics.setColor(TextRenderer.colorBrown);
                graphics.drawString("金钱不足", 320 - graphics.getFont().stringWidth("金钱不足") >> 1, 110, 0);
                this.drawDigits(5, 158, 145 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 45:
                this.drawPopupBox(110, 90, 100, 60, 0);
                graphics.setColor(TextRenderer.colorBrown);
                graphics.drawString("等级不足", 320 - graphics.getFont().stringWidth("等级不足") >> 1, 110, 0);
                this.drawDigits(5, 158, 145 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 46:
                this.drawPopupBox(72, 75, 176, 90, 0);
                graphics.setColor(TextRenderer.colorBrown);
                graphics.drawString("金钱不足", 320 - graphics.getFont().stringWidth("金钱不足") >> 1, 80, 0);
                graphics.drawString("是否购买金钱", 320 - graphics.getFont().stringWidth("是否购买金钱") >> 1, 105, 0);
                graphics.drawString("是", 77, 155, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 243, 155, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 47:
                this.drawPopupBox(95, 80, 130, 80, 0);
                graphics.setColor(TextRenderer.colorBrown);
                graphics.drawString("武器升级成功", 320 - graphics.getFont().stringWidth("武器升级成功") >> 1, 110, 0);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 48:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "请把$5攻击$0强化到最大。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 49:
                this.drawPopupBox(80, 75, 160, 90, 0);
                TextRenderer.drawClippedText(graphics, "请去西南的练功区历练一翻，第一次进入免费。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 50:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "当前武器已经强化到最高。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 51:
                this.drawPopupBox(90, 80, 140, 80, 0);
                TextRenderer.drawClippedText(graphics, "此功能尚未开启。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 155 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 52:
                this.drawPopupBox(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否返回大地图？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 53:
                this.drawPopupBox(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否返回主菜单？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 54:
                this.drawPopupBox(85, 75, 150, 90, 0);
                // bonusTimer is shown as a percentage. The value is drawn as it stands.
                TextRenderer.drawClippedText(graphics, "生命恢复" + this.bonusTimer + "%", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 55:
                this.drawPopupBox(110, 95, 100, 50, 0);
                TextRenderer.drawClippedText(graphics, "生命已满", 115, 105, 90, 30, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 140 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 56:
                this.drawPopupBox(90, 80, 140, 80, 0);
                TextRenderer.drawClippedText(graphics, "此功能尚未开启。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 155 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 57:
                this.drawPopupBox(40, 80, 240, 50, 0);
                TextRenderer.drawAlignedText("没有存档", 160, 100, 3, TextRenderer.colorPalette[0]);
                break;

            case 58:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "已强化到最大。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            case 59:
                this.drawPopupBox(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "已经是最高等级。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (battleTimer >> 1 & 1), 24, 17);
                break;

            default:
                break;
        }
    }
}
