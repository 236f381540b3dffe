/*
 * Runs the paid SMS offers: a three-entry purchase menu, a confirmation page (state 6) and a
 * send-result page (state 7). setStage picks the offer, loads its texts and enters state 6. In
 * update, the key mask 65536 sends the stage's port and code through SmsSender and switches to
 * state 7. SmsSender reports back through onSendResult, which sets result and applies that stage's
 * reward. state is static, so every instance shares one page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsPurchaseMenu implements Screen {
    private int stage = 0;
    private SmsSender sender;
    private GameCanvas canvas = null;
    /**
     * 0 draws nothing, 6 shows the confirmation page, 7 shows the send outcome.
     */
    private static int state = 0;
    /**
     * 1 while sending, 2 after a failed send, 3 after a successful send.
     */
    private int result = 3;
    
    /**
     * The sender receives this menu so it can call onSendResult later; a ClassNotFoundException is
     * only printed, so construction still completes.
     */
    public SmsPurchaseMenu(GameCanvas canvas) {
        this.canvas = canvas;
        
        try {
            this.sender = new SmsSender(this);
            this.sender.connect("sms://");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Until flags[0] is 1 (set by a successful stage 0 send), only stage 0 proceeds. Stage 1
     * returns silently, and any other stage sets pendingAction to 56 and returns. A stage that
     * proceeds records lastTime, sets it to 50, resets the session, opens state 6 and reloads the
     * texts.
     */
    final void setStage(int stage) {
        if (GameCanvas.flags[0] == 0 && stage != 0) {
            if (stage != 1) {
            	GameCanvas.pendingAction = 56;
            }
            return;
        }
        GameCanvas.recordTime(GameCanvas.lastTime);
        GameCanvas.lastTime = 50;
        this.stage = stage;
        GameCanvas.resetSession();
        state = 6;
        this.loadText();
    }
    
    private String[] texts = null;
    
    final void loadText() {
        this.texts = TextReader.readLines(this.getClass().getResourceAsStream(new StringBuffer().append("/txt/sms/").append("sms").append(".txt").toString()));
    }
    
    /**
     * In state 6, the key mask 65536 marks the result as sending, fires the SMS and moves to state
     * 7. In state 7 it does nothing while sending, and otherwise sets lastTime to the current
     * time. The key mask 131072 does the same outside state 7 and also opens the message for stage
     * 1.
     */
    final void update() {
        if (KeyState.isPressed(65536)) {
            switch (state) {
                case 6:
                    this.result = 1;
                    this.sender.send(this.canvas.smsPorts[this.stage], this.canvas.smsCodes[this.stage], null);
                    state = 7;
                    break;
                case 7:
                    switch (this.result) {
                        case 1:
                            return;
                        case 3:
                            GameCanvas.lastTime = GameCanvas.currentTime();
                            // rewardPending is set only by a successful stage 1 send, and clearing
                            // it here keeps the subscription from being granted more than once.
                            if (this.result == 3 && rewardPending) {
                                this.canvas.player.hasSubscription = true;
                                this.canvas.player.subscriptionEnd = 10000L;
                                rewardPending = false;
                            }
                            break;
                        case 2:
                            GameCanvas.lastTime = GameCanvas.currentTime();
                            break;
                    }
                    
                // Case 7 falls through to here, which does nothing.
                default:
                    break;
            }
            return;
        }
        if (KeyState.isPressed(131072) && state != 7) {
            GameCanvas.lastTime = GameCanvas.currentTime();
            if (this.stage == 1) this.canvas.openMessage();
        }
    }
    
    /**
     * State 6 draws the stage's text pair in a panel; only stage 0 passes true as the last draw
     * argument. State 7 fills a band and shows the outcome. On success, stage 0 gets its own note;
     * other stages get a saved line plus a reward line for stages 2–4.
     */
    final void render() {
        switch (state) {
            case 0:
                break;
            case 6:
                Graphics arg7 = GameCanvas.graphics;
                this.canvas.saveState();
                this.canvas.drawPanel(27, 41, 186, 238, 1);
                if (this.stage == 0) {
                    TextRenderer.draw(arg7, new StringBuffer().append(this.texts[this.stage << 1]).append(this.texts[(this.stage << 1) + 1]).toString(), 37, 46, 166, 0, true);
                }
                else {
                    TextRenderer.draw(arg7, new StringBuffer().append(this.texts[this.stage << 1]).append(this.texts[(this.stage << 1) + 1]).toString(), 37, 46, 166, 0, false);
                }
                this.canvas.endLayer();
                this.canvas.restoreState();
                return;
            case 7:
                this.canvas.saveState();
                this.canvas.fillBox(0, 120, 240, 100, 1);
                switch (this.result) {
                    case 1:
                        // (240 - width) >> 1 centres text on the 240-pixel screen; a width of 100
                        // gives x=70.
                        TextRenderer.draw("发送中。", (240 - TextRenderer.font.stringWidth("发送成功。")) >> 1, 160, 0, 0);
                        break;
                    case 2:
                        TextRenderer.draw("发送失败。", (240 - TextRenderer.font.stringWidth("发送成功。")) >> 1, 160, 0, 0);
                        this.canvas.endLayer();
                        break;
                    case 3:
                        if (this.stage == 0) {
                            TextRenderer.draw("发送成功。", (240 - TextRenderer.font.stringWidth("发送成功。")) >> 1, 140, 0, 0);
                            TextRenderer.draw("新游戏此功能不再要求付费。", 120, 180, 17, 0);
                        }
                        else {
                            TextRenderer.draw("发送成功。", (240 - TextRenderer.font.stringWidth("发送成功。")) >> 1, 130, 0, 0);
                            TextRenderer.draw("游戏已保存。", (240 - TextRenderer.font.stringWidth("游戏已保存。")) >> 1, 190, 0, 0);
                            switch (this.stage) {
                                case 2:
                                    TextRenderer.draw("获得白银5000两。", (240 - TextRenderer.font.stringWidth("获得白银5000两。")) >> 1, 160, 0, 0);
                                    break;
                                case 3:
                                    TextRenderer.draw("武器强化到最大。", (240 - TextRenderer.font.stringWidth("武器强化到最大。")) >> 1, 160, 0, 0);
                                    break;
                                case 4:
                                    TextRenderer.draw("等级提升五级。", (240 - TextRenderer.font.stringWidth("等级提升五级。")) >> 1, 160, 0, 0);
                                    break;
                            }
                        }
                        this.canvas.endLayer();
                        break;
                }
                break;
        }
    }
    
    /**
     * Moves the selection with wrap-around over 0–2 for masks 4 and 256. On confirm, a pending
     * action is cleared instead of acting. Entry 1 goes to scene 50 for an eligible player, and
     * entry 2 goes to scene 59 once energy is at the cap of 99. Otherwise entries 0–2 map to
     * stages 2–4.
     */
    final void handleInput() {
        if (KeyState.isPressed(4)) {
            this.selection = this.selection > 0 ? this.selection - 1 : 2;
        }
        else {
            if (KeyState.isPressed(256)) {
                this.selection = this.selection < 2 ? this.selection + 1 : 0;
                return;
            }
            if (KeyState.isPressed(32) || KeyState.isPressed(65536)) {
                if (GameCanvas.pendingAction != 0) {
                    GameCanvas.pendingAction = 0;
                    return;
                }
                if (this.canvas.player.isEligible() && this.selection == 1) {
                    this.canvas.gotoScene(50);
                    return;
                }
                else if (this.selection == 2 && this.canvas.player.energy >= 99) {
                    this.canvas.gotoScene(59);
                    return;
                }
                this.setStage(2 + this.selection);
                return;
            }
            if (KeyState.isPressed(131072)) {
                if (GameCanvas.pendingAction != 0) {
                    GameCanvas.pendingAction = 0;
                    return;
                }
                GameCanvas.lastTime = GameCanvas.currentTime();
                return;
            }
        }
    }
    
    /**
     * Set to 1 by a successful stage 1 send, when the two sprites are also created.
     */
    int purchased = 0;
    Sprite[] sprites = new Sprite[2];
    private int selection = 0;
    
    /**
     * Draws three rows 20 pixels tall at y = 27, 50 and 73, highlighting the selected row, and
     * then shows that entry's description below.
     */
    final void renderMenu() {
        this.canvas.saveState();
        this.canvas.fillBox(20, 20, 200, 90, this.canvas.panelColor);
        int y = 27;
        String[] labelTexts = new String[]{"购买金钱", "神兵利器", "连升五级"};
        
        for (int i = 0; i < 3; ++i) {
            int color = this.selection == i ? this.canvas.selectedColor : this.canvas.normalColor;
            this.canvas.fillBox(30, y, 180, 20, color);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString(labelTexts[i], (240 - GameCanvas.graphics.getFont().stringWidth(labelTexts[i])) >> 1, y, 0);
            y += 23;
        }
        
        this.canvas.drawPanel(20, 135, 200, 80, 1);
        this.canvas.endLayer();
        TextRenderer.draw(GameCanvas.graphics, this.texts[2 + this.selection << 1], 25, 140, 190, 70, TextRenderer.styles[0]);
        this.canvas.restoreState();
        this.canvas.flush();
    }
    
    private boolean rewardPending = false;
    
    /**
     * A failure only sets result to 2 and returns. A success sets result to 3, applies the stage's
     * effect and redraws the HUD. Stages 2 and 4 record their own flag, but they change the player
     * only when flags[0] is 1, and stage 3 also requires it.
     */
    public final void onSendResult(boolean success) {
        if (!success) {
            this.result = 2;
            return;
        }
        this.result = 3;
        switch (this.stage) {
            case 0:
                // This flag lets setStage accept stages other than 0.
                GameCanvas.flags[0] = 1;
                break;
            case 1:
                this.canvas.player.savedGold = this.canvas.player.gold;
                this.canvas.player.selectSlot((short) 0);
                Monster.clearAll();
                // update grants the subscription once it sees this flag in state 7.
                this.rewardPending = true;
                this.canvas.mode = 0;
                this.purchased = 1;
                this.sprites[0] = SpriteFactory.create(this.canvas, 0x54, 0, 0);
                this.sprites[1] = SpriteFactory.create(this.canvas, 0x55, 0, 0);
                break;
            case 2:
                GameCanvas.flags[2] = 1;
                if (GameCanvas.flags[0] == 1) {
                    this.canvas.player.money += 5000;
                    this.canvas.hudRef.refresh();
                }
                break;
            case 3:
                if (GameCanvas.flags[0] == 1) {
                    // Each pass copies slots[i + 14] into slots[i] and then into slots[i + 7]; for
                    // example, i=0 puts the value of slot 14 into slots 0 and 7.
                    for (int i = 0; i < 7; ++i) {
                        this.canvas.player.slots[i] = this.canvas.player.slots[i + 14];
                        this.canvas.player.slots[i + 7] = this.canvas.player.slots[i];
                        Monster.slotCounts[i] = 0;
                    }
                    Monster.lastCard = this.canvas.player.cards;
                    this.canvas.player.clearSlots();
                    this.canvas.hudRef.reset();
                }
                break;
            case 4:
                GameCanvas.flags[4] = 1;
                if (GameCanvas.flags[0] == 1) {
                    // Energy rises by 5 but is held at 99, and health is then refilled to the
                    // maximum.
                    this.canvas.player.energy += 5;
                    if (this.canvas.player.energy >= 99) {
                        this.canvas.player.energy = 99;
                    }
                    this.canvas.player.refresh();
                    this.canvas.player.health = this.canvas.player.maxHealth;
                    this.canvas.hudRef.refresh();
                }
                break;
        }
        this.canvas.hudRef.redraw();
    }
}
