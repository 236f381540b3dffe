/*
 * Runs an SMS purchase flow made of a three-option purchase menu, an explanation screen and a send
 * result screen. handleInput picks an option and calls enter. enter checks activation, pushes the
 * current screen, switches to screen 50 and sets state 6. On confirm, update sends the kind's
 * number and text through sender and moves to state 7 with phase 1. onSendResult sets phase to 2
 * or 3, applies a successful purchase to the player or counters and saves, and the next confirm
 * pops back to the pushed screen. state is static, so every SmsScene shares it, and textLines must
 * be loaded before render or drawMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsScene implements Scene {

    /**
     * Purchase kind 0 to 4 chosen by enter. It selects the SMS number, the SMS text, the
     * explanation lines and the effect applied in onSendResult.
     */
    private int purchaseKind;
    private SmsSender sender;
    /** 主游戏对象引用 */
    private GameCanvas game;
    /**
     * Shared screen step: 0 draws nothing, 6 is the explanation, and 7 is the sending or result
     * view. It is 0 until the first enter sets it.
     */
    private static int state;

    /** 发送状态: 1=发送中 2=失败 3=成功 */
    private int phase;

    /**
     * Set to 1 by a successful return-to-checkpoint purchase (kind 1).
     */
    int reviveBuff;
    /**
     * Holds the two sprites created by a successful kind 1 purchase.
     */
    Sprite[] sprites;

    private String[] textLines;
    private int selection;
    /**
     * True from a successful kind 1 purchase until the result screen is confirmed, which then
     * starts the player's timer.
     */
    private boolean purchased;

    //========================================================
    // 构造与初始化
    //========================================================

    public SmsScene(GameCanvas game) {
        purchaseKind = 0;
        this.game = null;
        // phase starts at 3 and holds that value until the first send.
        phase = 3;
        reviveBuff = 0;
        sprites = new Sprite[2];
        textLines = null;
        selection = 0;
        purchased = false;
        this.game = game;
        try {
            // A ClassNotFoundException from creating or opening the sender is caught, so the scene
            // is still constructed.
            sender = new SmsSender(this);
            sender.open("sms://");
        }
        catch (ClassNotFoundException ex) {
        }
    }

    //========================================================
    // 短信收费主入口
    //========================================================

    /**
     * 触发短信发送
     *
     * @param purchaseType 购买类型:
     *   0 = 激活游戏
     *   1 = 返回存档点
     *   2 = 获得白银5000两
     *   3 = 武器强化到最大
     *   4 = 等级提升五级
     */
    final void enter(int purchaseType) {
        // 未激活(counters[0]==0)时只允许 purchaseType==0
        if (GameCanvas.counters[0] == 0 && purchaseType != 0) {
            // Example: with counters[0] at 0, kind 1 returns silently, while kinds 2 to 4 set
            // menuState 56 and return; no screen changes.
            if (purchaseType != 1) GameCanvas.menuState = 56;
            return;
        }

        // 切换到收费说明界面
        GameCanvas.pushScreen(GameCanvas.screenState);
        GameCanvas.screenState = 50;
        // purchaseKind indexes smsNumbers, smsTexts and the text line pairs, so it must be 0 to 4.
        purchaseKind = purchaseType;
        GameCanvas.enterSmsScreen();
        state = 6; // 显示收费说明
        loadText();
    }

    /** Opens the purchase menu of screen 51 on its first entry. */
    final void open() {
        // Resets the highlight to the first option, money.
        selection = 0;
        loadText();
    }

    //========================================================
    // 资源加载
    //========================================================

    /** 加载收费说明文本 */
    final void loadText() {
        // render reads lines 2*purchaseKind and 2*purchaseKind+1, so the file needs at least 10 lines.
        textLines = ResourceLoader.readLines(
                getClass().getResourceAsStream("/txt/sms/sms.txt"));
    }

    //========================================================
    // 每帧更新
    //========================================================

    final void update() {
        // Key 65536 is confirm. In state 6 it sets phase 1 before sending, so render shows the
        // sending text until onSendResult changes phase.
        if (Keys.isPressed(65536)) { // fire/确定
            switch (state) {
                case 6: { // 收费说明: 确定后发送短信
                    phase = 1; // 显示"发送中..."
                    sender.send(game.smsNumbers[purchaseKind], game.smsTexts[purchaseKind], null);
                    state = 7;
                    return;
                }
                case 7: {
                    // In state 7, confirm does nothing while phase is 1, and pops back to the
                    // pushed screen once the send has failed or succeeded.
                    switch (phase) {
                        case 1: return; // 发送中，等待回调
                        case 2: { // 失败，回退
                            GameCanvas.screenState = GameCanvas.popScreen();
                            return;
                        }
                        case 3: { // 成功
                            GameCanvas.screenState = GameCanvas.popScreen();
                            if (phase == 3 && purchased) {
                                // purchased is only set by kind 1, so only a successful return to
                                // checkpoint starts the player's 10000 ms timer here. The flag is
                                // cleared so the timer starts once.
                                game.player.timerRunning = true;
                                game.player.remainingMs = 10000L;
                                purchased = false;
                            }
                            return;
                        }
                    }
                    return;
                }
            }
            return;
        }
        // Cancel (131072) is ignored in state 7, so the result screen closes only through confirm.
        // Cancelling the kind 1 explanation leads to the defeat screen.
        if (Keys.isPressed(131072) && state != 7) { // soft2/取消
            GameCanvas.screenState = GameCanvas.popScreen();
            if (purchaseKind == 1) game.enterDefeatScreen();
        }
    }

    //========================================================
    // 渲染
    //========================================================

    /** 渲染入口 */
    final void render() {
        switch (state) {
            // State 0 draws nothing.
            case 0: return;
            case 6: {
                Graphics g = GameCanvas.graphics;
                game.drawBackground();
                game.drawFrame(72, 21, 176, 198, 1);
                if (purchaseKind == 0) {
                    TextRenderer.drawWrappedText(g,
                            (textLines[(purchaseKind << 1)] + textLines[(purchaseKind << 1) + 1]),
                            77, 26, 166, 0, true);
                } else {
                    TextRenderer.drawWrappedText(g,
                            (textLines[(purchaseKind << 1)] + textLines[(purchaseKind << 1) + 1]),
                            77, 26, 166, 0, false);
                }
                game.drawConfirmKeyLabel();
                game.drawBackKeyLabel();
                return;
            }
            case 7: {
                game.drawBackground();
                game.drawFrame(40, 60, 240, 120, 1);
                switch (phase) {
                    case 1: // 发送中
                        // Subtraction binds tighter than the shift, so x is (320 - width) / 2, and
                        // a 64-pixel string lands at 128. Phase 1 returns early, so no confirm
                        // label is drawn while sending.
                        TextRenderer.drawAlignedText("发送中。",
                                320 - TextRenderer.font.stringWidth("发送中。") >> 1, 120, 0, 0);
                        return;
                    case 2: // 发送失败
                        TextRenderer.drawAlignedText("发送失败。",
                                320 - TextRenderer.font.stringWidth("发送失败。") >> 1, 120, 0, 0);
                        break;
                    case 3: // 成功
                        if (purchaseKind == 0) {
                            TextRenderer.drawAlignedText("发送成功!",
                                    320 - TextRenderer.font.stringWidth("发送成功!") >> 1, 100, 0, 0);
                            // Anchor 17 is HCENTER plus TOP, so this line centres on x 160 without
                            // measuring it.
                            TextRenderer.drawAlignedText("新游戏此功能不再要求付费。", 160, 140, 17, 0);
                        } else {
                            // Kinds 1 to 4 show success at y 90 and the saved line at y 150. Kinds
                            // 2 to 4 add their reward line at y 120 between them.
                            TextRenderer.drawAlignedText("发送成功!",
                                    320 - TextRenderer.font.stringWidth("发送成功!") >> 1, 90, 0, 0);
                            TextRenderer.drawAlignedText("游戏已保存。",
                                    320 - TextRenderer.font.stringWidth("游戏已保存。") >> 1, 150, 0, 0);
                            switch (purchaseKind) {
                                case 2:
                                    TextRenderer.drawAlignedText("获得白银5000两。",
                                            320 - TextRenderer.font.stringWidth("获得白银5000两。") >> 1, 120, 0, 0);
                                    break;
                                case 3:
                                    TextRenderer.drawAlignedText("武器强化到最大。",
                                            320 - TextRenderer.font.stringWidth("武器强化到最大。") >> 1, 120, 0, 0);
                                    break;
                                case 4:
                                    TextRenderer.drawAlignedText("等级提升五级。",
                                            320 - TextRenderer.font.stringWidth("等级提升五级。") >> 1, 120, 0, 0);
                                    break;
                            }
                        }
                        break;
                    default:
                        return;
                }
                game.drawConfirmKeyLabel();
            }
        }
    }

    //========================================================
    // SMS功能分支
    //========================================================

    /** 处理收费选择菜单的按键 */
    final void handleInput() {
        if (Keys.isPressed(4)) { // 上
            // The three options wrap: up from 0 gives 2, and down from 2 gives 0.
            selection = (selection > 0) ? (selection - 1) : 2;
            return;
        }
        if (Keys.isPressed(256)) { // 下
            selection = (selection < 2) ? (selection + 1) : 0;
            return;
        }
        if (Keys.isPressed(32) || Keys.isPressed(65536)) { // fire/确定
            // While a popup is open (menuState not 0), confirm and cancel only close it.
            if (GameCanvas.menuState != 0) {
                GameCanvas.menuState = 0;
                return;
            }
            // Option 1, the weapon upgrade, is refused with popup 50 when the player cannot
            // upgrade.
            if (!game.player.canUpgrade() && selection == 1) {
                game.setPopup(50);
                return;
            }
            // onSendResult caps charLevel at 99, so at the cap the level purchase goes to screen 59
            // instead.
            if (selection == 2 && game.player.charLevel >= 99) {
                game.setPopup(59);
                return;
            }
            enter(2 + selection); // purchaseType = 2,3,4
            return;
        }
        if (Keys.isPressed(131072)) { // soft2/取消
            if (GameCanvas.menuState != 0) {
                GameCanvas.menuState = 0;
                return;
            }
            GameCanvas.screenState = GameCanvas.popScreen();
        }
    }

    //========================================================
    // SMS选择界面绘制
    //========================================================

    /** 绘制短信收费选择菜单 */
    final void drawMenu() {
        game.drawBackground();
        game.drawFrame(20, 20, 280, 90, game.bgColor);

        // Option rows are 23 pixels apart, at y 27, 50 and 73.
        int menuY = 27;
        // 3个选项
        String[] items = {"购买金钱", "神兵利器", "连升五级"};
        for (int i = 0; i < 3; i++) {
            game.drawFrame(30, menuY, 260, 20, (selection == i) ? game.highlightColor : game.normalColor);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString(items[i],
                    320 - GameCanvas.graphics.getFont().stringWidth(items[i]) >> 1,
                    menuY, 0);
            menuY += 23;
        }

        // 边框
        game.drawFrame(20, 120, 280, 55, 1);
        game.drawConfirmKeyLabel();

        // 说明文本: 行索引 = (2 + selection) * 2
        TextRenderer.drawClippedText(GameCanvas.graphics,
                textLines[(2 + selection) << 1], 25, 125, 270, 45,
                TextRenderer.colorPalette[0]);
        game.drawBackKeyLabel();
        game.drawPopup();
    }

    //========================================================
    // SMS回调处理
    //========================================================

    /**
     * SMS发送结果回调
     * @param success true=发送成功, false=发送失败
     */
    public final void onSendResult(boolean success) {
        // A failure only sets phase 2: no purchase is applied and nothing is saved.
        if (!success) {
            phase = 2; // 失败
            return;
        }
        phase = 3; // 成功
        switch (purchaseKind) {
            case 0:
                // 激活游戏
                GameCanvas.counters[0] = 1;
                break;
            case 1: {
                // 回到最后一次保存点
                game.player.saved = game.player.coins;
                game.player.setCheckpoint(0);
                Enemy.resetAll();
                purchased = true;
                game.deathTicks = 0;
                // 创建两个提示精灵
                reviveBuff = 1;
                sprites[0] = SpriteFactory.create(game, 84, 0, 0);
                sprites[1] = SpriteFactory.create(game, 85, 0, 0);
                break;
            }
            case 2:
                // 购买金钱 -> 白银5000两
                GameCanvas.counters[2] = 1;
                if (GameCanvas.counters[0] == 1) {
                    game.player.coins += 5000;
                }
                break;
            case 3:
                // 武器强化到最大
                if (GameCanvas.counters[0] == 1) {
                    // levels needs at least 21 entries. The second copy reads the levels[i] just
                    // written, so both the first and second groups of 7 end up equal to the third.
                    for (int i = 0; i < 7; i++) {
                        game.player.levels[i] =
                                game.player.levels[i + 14];
                        game.player.levels[i + 7] =
                                game.player.levels[i];
                        Enemy.pendingGains[i] = 0;
                    }
                    // The player's snapshot is stored in Enemy.savedSnapshot before advance runs.
                    Enemy.savedSnapshot = game.player.snapshot;
                    game.player.advance();
                }
                break;
            case 4:
                // 等级提升五级
                GameCanvas.counters[4] = 1;
                if (GameCanvas.counters[0] == 1) {
                    // Example: charLevel 96 plus 5 gives 101, which is capped to 99.
                    game.player.charLevel += 5;
                    if (game.player.charLevel >= 99) game.player.charLevel = 99;
                    game.player.refresh();
                    // This runs after refresh, so hp fills to the new maxHp.
                    game.player.hp = game.player.maxHp;
                }
                break;
        }
        // Every successful purchase is saved ("游戏已保存").
        game.menu.save();
    }

}
