package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the running game: an int state code picks what is updated and drawn, and the static fields
 * are shared with the other game classes.
 */
public final class GameCanvas {
    private static int tick = 0;
    static GameCanvas instance = null;
    public int selection = 0;
    private static int hitCount = 0;
    private static int hitTimer = 0;
    private static int previousState = 0;
    public static int state = 0;
    private String[] lines = null;
    private DataStore store = null;
    /**
     * Indexed by room number; a true entry lets the player leave that room even while enemies
     * remain.
     */
    private boolean[] unlockedRooms = new boolean[18];
    static int loadIndex = 0;
    private int subState = 0;
    static int eventId = 0;
    int chapter = 0;
    short room = 0;
    int area = 0;
    private static int selectedIndex = -1;
    /**
     * One slot per image set id, 0 to 84; a null slot means that set is not loaded and can be
     * loaded again on demand.
     */
    public static Image[][] images = new Image[85][];
    static int frame = 0;
    public Actor player = null;
    static Actor[] actors = null;
    private int enemiesLeft = 0;
    static Stage stage = null;
    public static int cameraX;
    public static int cameraY = 6;
    private int waitTime = 0;
    public Options options = null;
    static GameData data = null;
    public Hud hud = null;
    private Image buffer = null;
    public static Graphics graphics;
    private Image snapshot = null;
    private int offset = 0;
    private int cursorX;
    private int cursorY;
    private int cursorPage;
    private static int lastKey = -1;
    static int ticks = 0;
    static ScreenEffect screenEffect = new ScreenEffect();
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    int coins;
    private int timer;
    private int fadeStep;
    private short[] exitInfo;
    private boolean[] neededImages;
    int comboCount;
    private int loadProgress;
    private short[] loadSteps;
    static EventState events = null;
    private Cutscene cutscene;
    private int sceneX;
    private int sceneY;
    private int captionTick;
    private String[] captionLines;
    private String captionText;
    private int transitionFrom;
    private int transitionTo;
    private int transitionTick;
    private byte transitionType;
    private int transitionOffset;
    private String[] helpLines;
    public int volume;
    private String[][] credits;
    static int stageTimer = 0;
    static int spawnTimer = 0;
    Image foreground;
    static int bonusTimer = 0;
    private int[] captionColors;
    private long loadStartTime;
    private byte[] playerImageIds;
    private byte[] enemyImageIds;
    private byte[][] chapterImageIds;
    public static int pendingState = -1;
    static short[][] runFrames = null;
    private static int page;
    static int selected;
    private SceneObject sceneObject;
    int viewX;
    int viewY;
    private short[] chapterScript;
    static int eventTarget = -1;
    static int eventProgress = -1;
    private Profile profile;

    private void enterRoom(int direction) {
        // Chapter 0 has no exits in directions 0 and 2.
        if (chapter == 0 && (direction == 0 || direction == 2)) {
            return;
        }
        if (stage.findExit(player.x, player.y, 50, 50, exitInfo, direction)
                && (enemiesLeft == 0 || chapter == 4 && enemiesLeft < 4 || unlockedRooms[room]) && state != 12) {
            // In chapter 7 the exit to room 4 is held back until one of the two event flags is 1;
            // progress below 40 goes to state 21, otherwise to 25.
            if (chapter == 7 && events.flags[0] != 1 && events.flags[1] != 1 && exitInfo[1] == 4) {
                if (eventProgress < 40) {
                    enterState(21);
                    return;
                }
                enterState(25);
                return;
            }
            if (this.area == 13) {
                openMenu(1);
                hud.refresh();
                return;
            }
            Stage.phase = 0;
            // An exit with -1 in either field loads no room and leaves the player where they
            // stand.
            if (exitInfo[1] != -1 && exitInfo[0] != -1) {
                stage.loadRoom(exitInfo[1]);
                actors = stage.actors;
                int targetX = 0;
                int targetY = 0;
                // the ninth value of an exit entry tells on which side the player enters
                switch (stage.rooms[room].exits[exitInfo[0] * 9 + 8]) {
                    case 0:
                        targetX = stage.rooms[room].exits[exitInfo[0] * 9];
                        targetY = stage.rooms[room].exits[exitInfo[0] * 9 + 1] - 20;
                        // A target within 40 of the stage limit would place the player out of
                        // bounds, so they are put 50 above the floor instead.
                        if (Math.abs(targetY - Stage.limitY) < 40) {
                            targetY = Stage.floorY - 50;
                        }
                        break;
                    case 1:
                        targetX = stage.rooms[room].exits[exitInfo[0] * 9];
                        targetY = stage.rooms[room].exits[exitInfo[0] * 9 + 1] + 20;
                        break;
                    case 2:
                        targetX = stage.rooms[room].exits[exitInfo[0] * 9] + 20;
                        targetY = stage.rooms[room].exits[exitInfo[0] * 9 + 1];
                        break;
                    case 3:
                        targetX = stage.rooms[room].exits[exitInfo[0] * 9] - 20;
                        targetY = stage.rooms[room].exits[exitInfo[0] * 9 + 1];
                        break;
                    default:
                        break;
                }
                player.setPosition(targetX, targetY);
                // Keeps the player 120 pixels from the left edge of the view, clamped at 0; x 100
                // gives 0, and x 300 gives 180.
                cameraX = player.x - 120 > 0 ? player.x - 120 : 0;
                cameraY = 6;
                player.setAction((short) 0);
            }
            // Chapter 8 has a foreground only in rooms 8, 9, 10 and 12; elsewhere the image is
            // dropped to free memory.
            if (chapter == 8) {
                if (room != 8 && room != 9 && room != 12 && room != 10) {
                    foreground = null;
                } else if (foreground == null) {
                    foreground = Util.loadImage("/img/0/2.png");
                }
            }
            // keep only the image sets used by the player and the actors of the new room
            neededImages = new boolean[85];
            for (int i = 0; i < Resources.imageSets[0].length; i++) {
                neededImages[Resources.imageSets[0][i]] = true;
            }
            if (stage.actors != null) {
                for (int i = 0; i < stage.actors.length; i++) {
                    if (stage.actors[i] != null) {
                        byte kind = stage.actors[i].kind;
                        for (int j = 0; j < Resources.imageSets[kind].length; j++) {
                            neededImages[Resources.imageSets[kind][j]] = true;
                        }
                    }
                }
            }
            // Only sets 1 to 20 are candidates for freeing; set 0 (the player) and set 9 are
            // always kept.
            for (int i = 1; i < 21; i++) {
                if (i != 9) {
                    for (int j = 0; j < Resources.imageSets[i].length; j++) {
                        if (images[Resources.imageSets[i][j]] != null && !neededImages[Resources.imageSets[i][j]]) {
                            images[Resources.imageSets[i][j]] = null;
                        }
                    }
                }
            }
            // Requests a collection right after the unused sets are dropped, before the new room
            // starts to draw.
            System.gc();
        }
    }

    private static void countHit() {
        // Resetting the timer restarts the window in which further hits add to the count.
        hitCount++;
        hitTimer = 0;
    }

    private void checkHits() {
        player.updateAction(player.nextAction());
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && player.hits(actors[i])) {
                    countHit();
                    // Each kind owns 29 entries in damageTable. Actions below 32 start at offset
                    // action - 10, the rest at action - 20; kind 1 with action 12 gives 31, and
                    // with action 35 gives 44.
                    int index = player.action < 32 ? player.kind * 29 + player.action - 10
                            : player.kind * 29 + player.action - 20;
                    int stun = data.damageTable[index] + 3;
                    // A target in action 9 gets the short stun of 2 instead of the table value
                    // when the attack is a special.
                    if (actors[i].action == 9 && player.special != -1) {
                        stun = 2;
                    }
                    actors[i].takeHit(player.action, calcDamage(player, actors[i]), stun, player.facing, player.special);
                }
            }
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].hits(player) && player.status == -1) {
                    int index = actors[i].action < 32 ? actors[i].kind * 29 + actors[i].action - 10
                            : actors[i].kind * 29 + actors[i].action - 20;
                    player.takeHit(actors[i].action, calcDamage(actors[i], player), data.damageTable[index] + 3,
                            actors[i].facing, actors[i].special);
                }
            }
        }
        for (int i = 0; i < Projectiles.list.length; i++) {
            if (Projectiles.list[i] != null) {
                Projectile shot = Projectiles.list[i];
                if (shot.owner.kind != 0) {
                    if (shot.hits(player) && player.status == -1) {
                        player.takeHit(shot.action, calcDamage(shot.owner, player),
                                data.damageTable[shot.owner.kind * 29 + shot.action - 10] + 3, shot.facing, -1);
                        Projectiles.list[i] = null;
                    }
                } else {
                    if (actors == null) {
                        return;
                    }
                    for (int j = 0; j < actors.length; j++) {
                        if (actors[j] != null && shot.hits(actors[j]) && actors[j].status == -1 && shot.owner != null) {
                            countHit();
                            int index = shot.action < 32 ? shot.owner.kind * 29 + shot.action - 10
                                    : shot.owner.kind * 29 + shot.action - 20;
                            int stun = data.damageTable[index] + 3;
                            if (actors[j].action == 9) {
                                stun = 2;
                            }
                            actors[j].takeHit(shot.action, calcDamage(shot.owner, actors[j]), stun, shot.facing, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Player hits scale the attack; enemy hits scale the target's defense instead. With rate 100,
     * bonus 0, attack 30 and defense 10 the result is 20; flags[2] set makes it 30 * 80 / 100 - 10
     * = 14.
     */
    private int calcDamage(Actor attacker, Actor target) {
        int rate = 100;
        if (attacker.kind == 0 && (attacker.action == 10 || attacker.action == 14)) {
            // Actions 10 and 14 of the player also freeze both actors for 4 ticks, even if the
            // damage ends up small.
            attacker.hitStop = 4;
            target.hitStop = 4;
        }
        int damage;
        if (attacker.kind == 0) {
            if (Actor.flags[2] == 1) {
                rate -= 20;
            }
            int scaled = rate + 100 * profile.bonus;
            damage = attacker.attack * scaled / 100 - target.defense;
        } else {
            if (Actor.flags[3] == 1) {
                rate -= 20;
            }
            int scaled = rate + 100 * profile.bonus;
            damage = attacker.attack - target.defense * scaled / 100;
        }
        if (attacker.special != -1) {
            // Special type 0 halves the damage but adds 100 to the target's recovery time; type 1
            // doubles it.
            if (attacker.specialType == 0) {
                damage /= 2;
                target.recoverTime += 100;
            } else if (attacker.specialType == 1) {
                damage <<= 1;
            }
        }
        if (attacker.status != -1) {
            damage = damage * data.powerScale[attacker.kind] / 10;
        }
        // Random jitter of Util.random(10) - 5 is added, and the result is raised to at least 1 so
        // that no hit does zero or negative damage.
        int total = damage + (Util.random(10) - 5);
        if (total <= 0) {
            total = 1;
        }
        // A player hit by an attacker with typeId above 21 learns that attacker's skill, once per
        // skill flag and only while not busy.
        if (target.typeId == 0 && attacker.typeId > 21 && Actor.flags[attacker.skillId] == 0 && !player.busy) {
            player.learnSkill(attacker.skillId);
            target.skills[attacker.skillId] = target.createSkill(attacker.skillId);
        }
        return total;
    }

    private void loadStep() {
        Stage.phase = 0;
        // Set 36 is dropped on every step, whatever the step does.
        images[36] = null;
        // An index past the end repeats the last step, so extra calls do not read outside the step
        // table.
        if (loadIndex >= loadSteps.length) {
            loadIndex = loadSteps.length - 1;
        }
        if (loadSteps[loadIndex] == 1) {
            for (int i = 0; i < playerImageIds.length; i++) {
                images[playerImageIds[i]] = null;
            }
            for (int i = 0; i < enemyImageIds.length; i++) {
                images[enemyImageIds[i]] = null;
            }
            for (int i = 0; i < chapterImageIds.length; i++) {
                for (int j = 0; j < chapterImageIds[i].length; j++) {
                    if (chapterImageIds[i][j] != -1) {
                        images[chapterImageIds[i][j]] = null;
                    }
                }
            }
            System.gc();
        } else if (loadSteps[loadIndex] == 2) {
            unlockedRooms = new boolean[18];
            resetStage();
            resetPlayer();
            initMaps();
        } else if (loadSteps[loadIndex] == 3) {
            loadPlayerImages();
        } else if (loadSteps[loadIndex] == 4) {
            // Chapters above 9 keep the previous script. The copy is kept separate so that changes
            // during play leave data.chapterScripts as loaded.
            if (chapter <= 9) {
                chapterScript = new short[data.chapterScripts[chapter].length];
                System.arraycopy(data.chapterScripts[chapter], 0, chapterScript, 0, data.chapterScripts[chapter].length);
            }
        } else if (loadSteps[loadIndex] == 5) {
            stage = new Stage(this);
            stage.init(area, room);
            resetEffects();
            initEnemies();
            data.loadChapter(chapter);
        } else if (loadSteps[loadIndex] == 6) {
            loadImageSet(43);
            loadImageSet(79);
            loadImageSet(44);
            loadImageSet(55);
            short background;
            // sceneInfo holds 6 values per area; the second one is the foreground image number, or
            // -1 when there is none.
            if ((background = data.sceneInfo[area * 6 + 1]) != -1) {
                foreground = Util.loadImage(new StringBuffer().append("/img/0/").append(background).append(".png").toString());
            }
            images[70] = new Image[1];
            images[70][0] = Util.loadImage("/img/70.png");
            resetCamera();
            loadBackground(area);
            loadUi();
            loadImageSet(67);
            loadImageSet(77);
        } else if (loadSteps[loadIndex] == 7) {
            // A first entry of -1 means the chapter has no extra image sets. Sets 45 and 65 are
            // skipped here and in step 8.
            if (chapterImageIds[chapter][0] != -1) {
                for (int i = 0; i < chapterImageIds[chapter].length; i++) {
                    if (chapterImageIds[chapter][i] != 45 && chapterImageIds[chapter][i] != 65) {
                        loadImageSet(chapterImageIds[chapter][i]);
                    }
                }
            }
        } else if (loadSteps[loadIndex] == 8) {
            for (int i = 0; i < Resources.imageSets[22].length; i++) {
                if (Resources.imageSets[22][i] != 45 && Resources.imageSets[22][i] != 65) {
                    loadImageSet(Resources.imageSets[22][i]);
                }
            }
        }
        // Progress follows elapsed time over 10 seconds, not the step count; 2500 ms gives 25, and
        // the value is capped at 100.
        loadProgress = (int) (System.currentTimeMillis() - loadStartTime) * 100 / 10000;
        loadProgress = loadProgress > 100 ? 100 : loadProgress;
    }

    public final void startCutscene(int index) {
        cutscene = new Cutscene(index, this);
        state = 33;
    }

    private void drawCutscene() {
        if (cutscene.whiteScreen) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        } else {
            drawScene(sceneX, sceneY);
        }
        if (cutscene.step == 25) {
            screenEffect.draw();
        }
        if (cutscene.step == 30) {
            if (cutscene.direction == 0) {
                // Direction 0 closes two black bars 5 pixels per count until they meet at count
                // 24; direction 1 opens them from a fully covered screen.
                if (-120 + cutscene.timer.count * 5 <= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, -120 + cutscene.timer.count * 5, 320, 120);
                    graphics.fillRect(0, 240 - cutscene.timer.count * 5, 320, 120);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0 - cutscene.timer.count * 5, 320, 120);
                graphics.fillRect(0, 120 + cutscene.timer.count * 5, 320, 120);
            }
        }
        if (cutscene.letterbox) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 50);
            graphics.fillRect(0, 190, 320, 50);
            int line;
            // Each caption line stays up for 3 ticks per color, and the color changes every 3
            // ticks; with 4 colors, line n shows from tick 12n. After the last line nothing is
            // drawn, but the counter keeps running.
            if ((line = captionTick / 3 / captionColors.length) < captionLines.length) {
                TextRenderer.drawString(captionLines[line], 160, 210, 3,
                        captionColors[captionTick / 3 % captionColors.length]);
            }
            captionTick++;
        }
    }

    public final void showCaption(int index) {
        captionText = Util.readText(getClass()
                .getResourceAsStream(new StringBuffer().append("/txt/caption/").append(index).append(".txt").toString()));
        state = 42;
    }

    public final void prepareCutscene() {
        snapshot = null;
        // Coming from states 11, 14 or 33, the player, HUD and skills are kept as they are; any
        // other state resets them.
        if (state != 11 && state != 14 && state != 33) {
            hud.close();
            hud.clearMessages();
            hud.clearItems();
            player.reset();
            comboCount = 0;
            player.setAction((short) 0);
            resetCamera();
            Actor.resetAll();
            for (int i = 0; i < player.skills.length; i++) {
                player.skills[i] = null;
            }
            eventTarget = -1;
            eventProgress = -1;
        }
        if (images[26] == null) {
            loadImageSet(26);
        }
        freeImages();
        images[76] = new Image[1];
        images[76][0] = Util.loadImage("/img/76.png");
        images[77] = new Image[1];
        images[77][0] = Util.loadImage("/img/77.png");
        images[78] = new Image[1];
        images[78][0] = Util.loadImage("/img/78.png");
        Util.loadImages(82);
        Util.loadImages(83);
        state = 33;
        selectedIndex = -1;
        fadeStep = 0;
        events = new EventState(this);
        runFrames = Util.readShorts(getClass().getResourceAsStream("/dat/img/run.txt"));
        TextRenderer.load(getClass().getResourceAsStream("/dat/img/d_run.txt"), (byte) 0, TextRenderer.fonts[1]);
    }

    private void enterPlay() {
        if (state != 11 && state != 14) {
            hud.close();
            hud.clearMessages();
            hud.clearItems();
            player.reset();
            comboCount = 0;
            player.setAction((short) 0);
            resetCamera();
            Actor.resetAll();
            for (int i = 0; i < player.skills.length; i++) {
                player.skills[i] = null;
            }
            eventTarget = -1;
            eventProgress = -1;
        }
        freeImages();
        if (images[26] == null) {
            loadImageSet(26);
        }
        images[76] = new Image[1];
        images[76][0] = Util.loadImage("/img/76.png");
        images[77] = new Image[1];
        images[77][0] = Util.loadImage("/img/77.png");
        images[78] = new Image[1];
        images[78][0] = Util.loadImage("/img/78.png");
        images[82] = new Image[1];
        Util.loadImages(82);
        Util.loadImages(83);
        // Recorded before state becomes 8, so that returns from states 14, 45 and 11 keep the
        // current event progress.
        previousState = state;
        state = 8;
        frame = 0;
        selectedIndex = -1;
        fadeStep = 0;
        setMusic(8);
        if (previousState != 14 && previousState != 45 && previousState != 11) {
            events = new EventState(this);
        }
        if (chapter == 7) {
            // Chapter 7 starts with rooms 0 to 7 open.
            unlockedRooms = new boolean[18];
            for (int i = 0; i < 8; i++) {
                unlockedRooms[i] = true;
            }
        }
        if (chapter == 13) {
            sceneObject = stage.spawn(30, 120, 200);
        }
        runFrames = Util.readShorts(getClass().getResourceAsStream("/dat/img/run.txt"));
        TextRenderer.load(getClass().getResourceAsStream("/dat/img/d_run.txt"), (byte) 0, TextRenderer.fonts[1]);
    }

    public final void startTransition(int transitionFrom, int transitionTo) {
        state = 43;
        this.transitionFrom = transitionFrom;
        this.transitionTo = transitionTo;
        transitionType = 1;
        transitionTick = 0;
        switch (transitionType) {
            case 0:
            case 1:
                transitionOffset = 0;
                return;
            case 2:
            case 3:
                transitionOffset = 15;
                break;
            default:
                break;
        }
    }

    private void openOptions(int returnState) {
        state = 6;
        page = options.page;
        setReturnState(returnState);
        loadImageSet(26);
    }

    private void openHelp(int returnState) {
        state = 7;
        page = 0;
        int previous = returnState;
        setReturnState(returnState);
        helpLines = Util.readLines(getClass().getResourceAsStream("/txt/help.txt"));
    }

    private static int selectionFrame(int index) {
        // Frame 0 marks the selected entry, and frame 1 marks all others.
        if (selected == index) {
            return 0;
        }
        return 1;
    }

    private void drawVolume() {
        beginDraw();
        if (images[26] == null) {
            Util.loadImages(26);
        }
        drawPanel(105, 15, 110, 30, 5);
        byte[] titleIcons = {47, 48, 53, 54};
        for (int i = 0; i < titleIcons.length; i++) {
            // Four icons 18 pixels apart around x 160, at offsets -36, -18, 0 and +18.
            drawIcon(titleIcons[i], 160 - 18 * (2 - i), 19, 20);
        }
        TextRenderer.drawString("\u5f53\u524d\u97f3\u91cf", 145, 90, 24, 0);
        drawFrame(26, 0 + volume, 175, 88, 0, 20);
        for (int i = 0; i < 10; i++) {
            // The current level uses frames 0 to 9; other levels use frames 10 to 19, shifted 2
            // pixels right and 4 down.
            if (volume == i) {
                drawFrame(26, i + 0, 18 + i * 24, 136, 0, 20);
            } else {
                drawFrame(26, i + 10, 20 + i * 24, 140, 0, 20);
            }
        }
        endDraw();
    }

    private void drawHelp() {
        beginDraw();
        drawPanel(105, 15, 110, 30, 5);
        drawArrow(90, 20, -1);
        drawArrow(215, 20, 1);
        graphics.setColor(0);
        if (page == 0) {
            graphics.drawString("\u6309\u952e\u64cd\u4f5c", 160, 22, 17);
        } else {
            graphics.drawString("\u4e3b\u89d2\u5c5e\u6027", 160, 22, 17);
        }
        for (int i = 0; i < 8; i++) {
            if (page * 9 + 1 + i < helpLines.length) {
                TextRenderer.drawString(helpLines[page * 9 + 1 + i], 65, 50 + i * 20, 20, 0);
            }
        }
        graphics.drawString(new StringBuffer().append("\u63094\u30016\u952e\u7ffb\u9875 ").append(page + 1).append("/3")
                .toString(), 160, 225, 33);
        endDraw();
    }

    private void drawCredits() {
        beginDraw();
        int y = 20;
        graphics.setColor(0);
        // Only the first column of each credits row is drawn, 25 pixels apart starting at y 20.
        for (int i = 0; i < credits.length; i++) {
            graphics.drawString(credits[i][0], 160, y, 17);
            y += 25;
        }
        endDraw();
    }
}
