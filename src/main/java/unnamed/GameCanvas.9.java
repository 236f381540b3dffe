package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    GameHost host = null;
    public int score = 0;
    public static int screenState = 0;
    private String[] dialogLines = null;
    private Inventory inventory = null;
    private boolean[] mapFlag = new boolean[18];
    static int frameTick = 0;
    static int loadProgress = 0;
    int sceneType = 0;
    short roomIndex = 0;
    int levelIndex = 0;
    public static Image[][] images = new Image[85][];
    private Image background2 = null;
    static int pendingAction = 0;
    private Vector uis = new Vector();
    public Enemy player = null;
    static Enemy[] chickens = null;
    private int phase = 0;
    static Level map = null;
    public static int gameTime;
    static ResourceData resources = null;
    public static Graphics graphics;
    private int[] portalPoints = {361, 275, 108, 245, 260, 175};
    private String messageText;
    static int sceneKind = 0;
    private int timer;
    int lives;
    private int delay;
    private int offset;
    private int cursor;
    private static int transitionTimer = 0;
    static Hud hud = null;
    static int pendingScene = 0;
    static int dialogPage = 0;
    static MenuIcon[] menuIcons = null;
    private static int sceneStep = 0;
    private static Effect pendingEffect = null;
    private static int effectParam = 0;
    private static Class resourceClass = null;
    // Each row: x, y, unused, delay, speedX, speedY, type, vertical speed.
    private static int[][] particles = new int[20][8];
    private String[] areaNames;
    private String[] itemNames;
    private String[] menuLines;
    private short[] portalRects;
    Image background;
    static int scrollTick = 0;
    // Each row: label id, x, y, age, rise speed, value.
    private int[][] floatingTexts;
    public static int selectedSlot = -1;
    private static short[][] sceneData = null;
    static int stepCount;
    private static int sceneFrame;
    private Effect marker;
    static int timerCount = 0;
    private String[] labels;
    int panelStyle;
    int panelX;
    int panelY;
    private int barWidth;
    private Equipment equipment;
    SkillBar skillBar;

    /**
     * Returns first only when selector is 0; any other selector returns second.
     */
    private static int pick(int first, int second, int selector, int extra) {
        if (selector == 0) {
            return first;
        }
        return second;
    }

    /**
     * sceneFrame and sceneStep are reset so the new scene starts from its first step. Clearing the
     * pending effect last drops any effect queued by showEffect before this call.
     */
    final void setScene(int scene) {
        pendingScene = scene;
        transitionTimer = 30;
        sceneFrame = 0;
        sceneStep = 0;
        if (player != null && player.actionState == 1) {
            player.setAction((short) 0);
        }
        // Only scene 37 loads its data tables and image group 67. Every other scene drops
        // Enemy.sharedFrames.
        if (scene == 37) {
            sceneData = Util.readShortTable(resourceClass.getResourceAsStream("/dat/img/data.txt"));
            TextUtil.loadText(resourceClass.getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextUtil.textTables[0]);
            loadImageGroup(67);
        } else {
            Enemy.sharedFrames = null;
        }
        pendingEffect = null;
        effectParam = 0;
    }

    /**
     * This only queues scene 42 and its effect. Unlike setScene, it leaves transitionTimer,
     * sceneFrame and sceneStep untouched.
     */
    static void showEffect(Effect effect, int param) {
        pendingScene = 42;
        pendingEffect = effect;
        effectParam = param;
        pendingAction = 4;
    }

    static void addParticle(int x, int y, int speedX, int speedY, int type, int delay) {
        for (int i = 0; i < particles.length; i++) {
            // A row counts as free when both x and y are 0. When all 20 rows are busy, the new
            // particle is dropped silently.
            if (particles[i][0] == 0 && particles[i][1] == 0) {
                particles[i][0] = x;
                particles[i][1] = y;
                particles[i][3] = delay;
                particles[i][4] = speedX;
                particles[i][5] = speedY;
                particles[i][6] = type;
                // Vertical speed starts at -4 minus Util.random(7), so it is at most -4 whenever
                // that returns a non-negative value.
                particles[i][7] = -4 - Util.random(7);
                return;
            }
        }
    }

    /**
     * Column 7 is left as is, because addParticle rewrites it whenever a row is reused.
     */
    static void clearParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = 0;
            particles[i][1] = 0;
            particles[i][2] = 0;
            particles[i][3] = 0;
            particles[i][4] = 0;
            particles[i][5] = 0;
            particles[i][6] = 0;
        }
    }

    /**
     * All digits share the width stored in frameInfo[glyphBase * 5 + 3], and digit d is drawn as
     * frame glyphBase + d.
     */
    private static void drawNumber(int value, int x, int y, int glyphBase, int anchor) {
        byte[] digits = toDigits(value);
        int length = digits.length;
        short glyphWidth = resources.frameInfo[glyphBase * 5 + 3];
        // 17: centred horizontally, 24: right aligned.
        switch (anchor) {
            case 17:
                // This uses integer division. For example, 3 digits of width 7 shift x left by 10.
                x -= length * glyphWidth / 2;
                break;
            case 24:
                x -= length * glyphWidth;
                break;
            default:
                break;
        }
        for (int i = 0; i < length; i++) {
            drawFrame(26, glyphBase + digits[i], x + i * glyphWidth, y, 0, 20);
        }
    }

    private void render(int cameraX, int cameraY) {
        // While the level is transitioning, only layer 0 is drawn and the next stage is entered.
        // The rest of the frame, including player.update, is skipped.
        if (Level.isTransitioning()) {
            map.drawLayer(0, cameraX, cameraY);
            enterStage(levelIndex + 1, 0);
            return;
        }
        // Background and map layers need loadProgress above 9, while sprites only need it above 1.
        if (loadProgress > 9) {
            if (sceneKind != 33 && sceneKind != 35 && sceneKind != 36) {
                if (player.specialState != -1) {
                    scrollTick++;
                    if (background2 == null) {
                        background2 = Util.loadImage("/img/69.png");
                    }
                    for (int col = 0; col < 5; col++) {
                        for (int row = 0; row < 4; row++) {
                            // The offset (scrollTick << 4) % 80 steps 0, 16, 32, 48, 64 and then
                            // wraps. With the -80 shift, five 80-pixel columns always span the
                            // 320-pixel width. For example, scrollTick 3 gives 48, so the first
                            // column starts at -32.
                            graphics.drawImage(background2, col * 80 + (scrollTick << 4) % 80 - 80, row * 90, 0);
                        }
                    }
                } else {
                    background2 = null;
                    // Skipped when entry 1 of the level's six-value row in levelInfo is -1, and
                    // for level 8.
                    if (resources.levelInfo[levelIndex * 6 + 1] != -1 && levelIndex != 8) {
                        // Only tiles overlapping the 320-pixel view, plus one tile of margin on
                        // each side, are drawn. With width 200 and cameraX 250, tiles 1..3 are
                        // drawn and tile 0 is skipped.
                        int count = 800 / background.getWidth();
                        int width = background.getWidth();
                        for (int i = 0; i < count; i++) {
                            if ((i + 1) * width > cameraX && (i - 1) * width < cameraX + 320) {
                                graphics.drawImage(background, -6 + i * width - cameraX, 0, 20);
                            }
                        }
                    }
                    if (sceneType == 8 && (roomIndex == 8 || roomIndex == 9 || roomIndex == 12 || roomIndex == 10)
                            && background != null) {
                        int count = 800 / background.getWidth();
                        int width = background.getWidth();
                        for (int i = 0; i < count; i++) {
                            if ((i + 1) * width > cameraX && (i - 1) * width < cameraX + 320) {
                                graphics.drawImage(background, -6 + i * width - cameraX, 0, 20);
                            }
                        }
                    }
                    map.drawLayer(0, cameraX, cameraY);
                    // The overlay is drawn while phase is 0, or in scene type 4 while phase is
                    // below 4. The first draw marks the room in mapFlag, and from then on the
                    // room's overlay is drawn whatever the phase. roomIndex must stay within
                    // 0..17.
                    if (phase == 0 || sceneType == 4 && phase < 4 || mapFlag[roomIndex]) {
                        if (!mapFlag[roomIndex]) {
                            mapFlag[roomIndex] = true;
                        }
                        map.drawOverlay(cameraX, cameraY);
                    }
                    if (chickens != null) {
                        for (int i = 0; i < chickens.length; i++) {
                            if (chickens[i] != null && chickens[i].attachment != null) {
                                chickens[i].attachment.draw(cameraX, cameraY);
                            }
                        }
                    }
                }
            }
        }
        if (loadProgress > 1) {
            // Collect everything drawn this frame.
            uis = new Vector();
            if (chickens != null) {
                for (int i = 0; i < chickens.length; i++) {
                    if (null != chickens[i]) {
                        addDrawable(chickens[i]);
                    }
                }
            }
            // The player is not drawn on levels 19 and 20.
            if (player != null && levelIndex != 19 && levelIndex != 20) {
                addDrawable(player);
            }
            if (null != map.actors) {
                for (int i = 0; i < map.actors.length; i++) {
                    if (map.actors[i] != null) {
                        addDrawable(map.actors[i]);
                    }
                }
            }
            if (Drops.items != null) {
                for (int i = 0; i < Drops.items.length; i++) {
                    if (null != Drops.items[i] && Drops.items[i].kind >= 74 && Drops.items[i].kind <= 76) {
                        addDrawable(Drops.items[i]);
                    }
                }
            }
            if (map.objects != null) {
                for (int i = 0; i < map.objects.length; i++) {
                    // Objects of type 21 are drawn only while phase is 0.
                    if (map.objects[i] != null && (map.objects[i].type != 21 || phase == 0)) {
                        addDrawable((Sprite) map.objects[i]);
                    }
                }
            }
            if (map.pickups != null) {
                for (int i = 0; i < map.pickups.length; i++) {
                    if (map.pickups[i] != null) {
                        addDrawable((Sprite) map.pickups[i]);
                    }
                }
            }
            if (sceneType == 13) {
                // The marker is reset and placed at 260, 180 on every frame of scene type 13.
                marker.reset();
                marker.x = 260;
                marker.y = 180;
                addDrawable((Sprite) marker);
            }
            int size = uis.size();
            for (int i = 0; i < size; i++) {
                ((Sprite) uis.elementAt(i)).draw(cameraX, cameraY);
                if (((Sprite) uis.elementAt(i)).status != 0 && uis.elementAt(i) instanceof Enemy) {
                    uis.elementAt(i);
                }
            }
        }
        if (loadProgress > 9) {
            Drops.draw(cameraX, cameraY);
            if (sceneKind != 33 && sceneKind != 35 && sceneKind != 36) {
                map.drawLayer(3, cameraX, cameraY);
                map.drawLayer(4, cameraX, cameraY);
            }
        }
        // The player is updated once per rendered frame, after the world is drawn and before the
        // HUD.
        player.update(gameTime);
        drawFloatingTexts(cameraX, cameraY);
        // The HUD and its overlays are skipped in screen states 33 and 18.
        if (screenState != 33 && screenState != 18) {
            drawForeground(cameraX, cameraY);
            drawStatusBar();
            drawBuffIcons();
            graphics.drawImage(images[77][0], 120, 220, 3);
            graphics.drawImage(images[78][0], 120, 220, 3);
            drawCounter(0, 125, 208);
            graphics.drawImage(images[77][0], 160, 220, 3);
            skillBar.drawPrimary();
            graphics.drawImage(images[77][0], 200, 220, 3);
            skillBar.drawSecondary();
            drawRewardDialog();
            hud.draw();
            if (sceneType == 7) {
                drawBox(160, 5, 60, 30, 0);
                graphics.setColor(0);
                graphics.getFont().stringWidth(areaNames[sceneType]);
                graphics.getFont().getHeight();
                TextUtil.drawString(areaNames[roomIndex], 190, 18, 3, 0);
            }
            if (levelIndex == 13) {
                // Arrow over a portal the player stands in, otherwise its label.
                if (Util.inRect(player.x, player.y, portalRects[0], portalRects[1], portalRects[2], portalRects[3])) {
                    // (frameTick >> 1 & 1) bobs the arrow by one pixel, switching every two ticks.
                    drawFrame(26, 39, portalPoints[2] - cameraX, portalPoints[3] - 70 - cameraY - 80 + (frameTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[0] + (portalRects[2] >> 1) - cameraX - 20, portalRects[1] - 60 - 12 - cameraY - 80, 40, 28, panelStyle);
                    drawFrame(43, 61, portalRects[0] + (portalRects[2] >> 1) - cameraX, portalRects[1] - 50 - cameraY - 80, 0, 40);
                    drawFrame(43, 62, portalRects[0] + (portalRects[2] >> 1) - cameraX, portalRects[1] - 50 - cameraY - 80, 0, 36);
                }
                if (Util.inRect(player.x, player.y, portalRects[8], portalRects[9], portalRects[10], portalRects[11])) {
                    drawFrame(26, 39, portalPoints[4] - cameraX, portalPoints[5] - 70 - cameraY - 80 + (frameTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[8] + (portalRects[10] >> 1) - cameraX - 20, portalRects[9] - 127 - cameraY - 80, 40, 28, panelStyle);
                    drawFrame(43, 55, portalRects[8] + (portalRects[10] >> 1) - cameraX, portalRects[9] - 105 - cameraY - 80, 0, 40);
                    drawFrame(43, 56, portalRects[8] + (portalRects[10] >> 1) - cameraX, portalRects[9] - 105 - cameraY - 80, 0, 36);
                }
                if (Util.inRect(player.x, player.y, portalRects[4], portalRects[5], portalRects[6], portalRects[7])) {
                    drawFrame(26, 39, portalPoints[0] - cameraX, portalPoints[1] - 70 - cameraY - 80 + (frameTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[4] + (portalRects[6] >> 1) - cameraX - 20, portalRects[5] - cameraY - 80 - 82, 40, 28, panelStyle);
                    drawFrame(43, 34, portalRects[4] + (portalRects[6] >> 1) - cameraX, portalRects[5] - cameraY - 80 - 60, 0, 40);
                    drawFrame(43, 35, portalRects[4] + (portalRects[6] >> 1) - cameraX, portalRects[5] - cameraY - 80 - 60, 0, 36);
                }
            }
            if (screenState == 35 && player.actionState == 0) {
                // Health bar above the player.
                int barX = player.x - cameraX - barWidth / 2;
                int barY = player.y - cameraY - player.height - 20 - 80;
                // The fill is 0xFFFF00 and the outline is 0xFF0000.
                graphics.setColor(16776960);
                graphics.fillRect(barX, barY, barWidth * player.hp / player.maxHp, 10);
                graphics.setColor(16711680);
                graphics.drawRect(barX, barY, barWidth, 10);
                drawIconBox(player.x - cameraX - 8, barY + 12 + (frameTick & 1), 16, 16, 0);
                drawFrame(26, 13, player.x - cameraX, barY + 18 + (frameTick & 1), 0, 3);
            }
            return;
        }
    }

    private void drawRewardDialog() {
        if (screenState != 49) {
            return;
        }
        switch (dialogPage) {
            case 15:
                drawPanelBackground();
                for (int i = 0; i < 4; i++) {
                    menuIcons[i].x = 40;
                    menuIcons[i].y = 55 + i * 40;
                    menuIcons[i].draw(0, -80);
                    TextUtil.drawWrapped(graphics, menuLines[i], 70, 35 + i * 40, 180, TextUtil.lineHeight, false);
                }
                graphics.drawString("\u63095\u952e\u8fd4\u56de",
                        320 - graphics.getFont().stringWidth("\u63095\u952e\u8fd4\u56de") >> 1, 210, 0);
                break;
            case 16:
                drawBox(80, 70, 160, 100, 0);
                graphics.setColor(TextUtil.textColor);
                graphics.drawString("\u83b7\u5f97\u795e\u7b26",
                        320 - graphics.getFont().stringWidth("\u83b7\u5f97\u795e\u7b26") >> 1, 80, 0);
                // This needs at least two pickups. Their positions are overwritten each frame the
                // dialog is shown.
                map.pickups[0].x = 120;
                map.pickups[0].y = 200;
                map.pickups[1].x = 200;
                map.pickups[1].y = 200;
                map.pickups[0].draw(0, 0);
                map.pickups[1].draw(0, 0);
                graphics.drawString(itemNames[5], 130 - graphics.getFont().stringWidth(itemNames[5]) / 2, 150, 0);
                graphics.drawString(itemNames[8], 200 - graphics.getFont().stringWidth(itemNames[8]) / 2, 150, 0);
                drawNumber(5, 158, 165 + (frameTick >> 1 & 1), 24, 17);
                return;
            case 17:
                drawBox(85, 80, 150, 80, 0);
                TextUtil.drawTextBox(graphics, messageText, 89, 83, 142, 74, TextUtil.textColor);
                drawNumber(0, 158, 155 + (frameTick >> 1 & 1), 24, 17);
                return;
            default:
                break;
        }
    }

    private void drawBuffIcons() {
        int iconX = 20;
        for (int i = 0; i < 4; i++) {
            // Only items of kind 66..69 get an icon, followed by up to two equipment slots. Icons
            // are spaced 30 pixels apart from x = 20, so six icons end at x = 170.
            if (player.items[i] != null && player.items[i].kind > 65 && player.items[i].kind < 70) {
                player.items[i].x = iconX;
                player.items[i].y = 60;
                player.items[i].draw(0, 0);
                player.items[i].drawExtra();
                iconX += 30;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (equipment.slots[i] != null) {
                equipment.slots[i].x = iconX;
                equipment.slots[i].y = 60;
                equipment.slots[i].draw(0, 0);
                equipment.slots[i].drawExtra();
                iconX += 30;
            }
        }
    }

    final void resetFloatingTexts() {
        // A row whose label id is 0 counts as empty, so this clears all 20 slots.
        floatingTexts = new int[20][6];
    }

    private void drawFloatingTexts(int cameraX, int cameraY) {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][0] != 0) {
                if (floatingTexts[i][0] == 57) {
                    // Each label is drawn twice: first in 12924278, then in 0xFFFF00 one pixel
                    // right and down. Ids 57 and 58 append the stored value.
                    TextUtil.drawString(new StringBuffer().append(labels[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextUtil.drawString(new StringBuffer().append(labels[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else if (floatingTexts[i][0] == 58) {
                    TextUtil.drawString(new StringBuffer().append(labels[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextUtil.drawString(new StringBuffer().append(labels[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else if (floatingTexts[i][0] == 100) {
                    TextUtil.drawString("\u6062\u590d\u751f\u547d", floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextUtil.drawString("\u6062\u590d\u751f\u547d", floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else {
                    // The label is read at labels[id - 30], so every id except 100 must be at
                    // least 30 and within labels.length + 30.
                    TextUtil.drawString(new StringBuffer().append("").append(labels[floatingTexts[i][0] - 30]).toString(), floatingTexts[i][1] - cameraX,
                            floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextUtil.drawString(new StringBuffer().append("").append(labels[floatingTexts[i][0] - 30]).toString(), floatingTexts[i][1] - cameraX + 1,
                            floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                }
                // Rise with increasing speed, then expire.
                floatingTexts[i][3]++;
                floatingTexts[i][2] -= floatingTexts[i][4];
                floatingTexts[i][4]++;
                if (floatingTexts[i][3] > 12) {
                    floatingTexts[i][3] = 0;
                    floatingTexts[i][0] = 0;
                    floatingTexts[i][1] = 0;
                    floatingTexts[i][2] = 0;
                    floatingTexts[i][4] = 0;
                }
            }
        }
    }
}
