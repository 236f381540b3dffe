package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {

    private static int hitCounter = 0;

    private static int flashTimer = 0;

    private static int animPhase = 0;

    private static int defaultState = 0;

    public static int screenState = 0;

    private int menuIndex = 0;

    private String[] labels = null;

    private boolean[] flags = new boolean[18];

    static int animTick = 0;

    private int hp = 0;

    int chapter = 0;

    short cursorIndex = 0;

    int chapter2 = 0;

    private short[] attributes = null;

    public static Image[][] images = new Image[85][];

    static int phase = 0;

    private Vector messages = new Vector();

    public Enemy player = null;

    static Enemy[] enemies = null;

    static Level map = null;

    public static int cameraX;

    public static int cameraY = 6;

    public Music battle = null;

    static GameData gameData = null;

    static SpriteFactory controller = null;

    public Menu menu = null;

    public static Graphics graphics;

    private String[] labels2 = {
            "", "", "", "", "", ""
    };

    private String[] captionParts;

    private String title;

    private String[] codes;

    private String[] dataValues;

    private int lastX;

    private String[][] layoutTable;

    String[] lineTexts;

    String[] descriptions;

    private String loadingText;

    String[] fileNames;

    private String info;

    static int colorIndex = 0;

    private int bonusCount;

    private int animPhase2;

    int gold;

    static int menuState = 0;

    static int pageIndex = 0;

    private static Class clazz = null;

    Image background;

    static int lastKey = 0;

    public static int selectedSlot = -1;

    private static short[][] buttonTexts = null;

    private static int bonusIndex;

    static int battleMode = 0;

    int bgColor;

    int highlightColor;

    int normalColor;

    private Image cursorImage;

    public int dialogIndex2;

    static int lastRegion = -1;

    private boolean confirmPressed;

    Inventory inventory;


    private void updateLabels() {
        // Only 0 and 1 are handled; any other value leaves both arrays as they were. Both arrays
        // need at least five entries.
        if (lastX == 0) {
            for (int i = 0; i < 5; i++) {
                lineTexts[i] = captionParts[1];

                descriptions[i] = captionParts[0] + " 58 " + title + " Z600 " + labels2[0] + " " + labels2[1] + " " + labels2[2] + " " + labels2[3] + " " + labels2[4] + " " + codes[i] + " " + dataValues[i] + " Z600";
            }

        } else if (lastX == 1) {

            // Rows are taken in the order 0, 4, 1, 3, 2.
            String[] array = {
                    layoutTable[0][0], layoutTable[4][0], layoutTable[1][0], layoutTable[3][0], layoutTable[2][0]
            };
            String[] lineText = {
                    layoutTable[0][1], layoutTable[4][1], layoutTable[1][1], layoutTable[3][1], layoutTable[2][1]
            };

            for (int i = 0; i < 5; i++) {
                lineTexts[i] = lineText[i];

                descriptions[i] = array[i];
            }
        }
    }

    public final void createObjects() {
        player = new Enemy(this, (byte) 0, 1);
        menu = new Menu(this);
    }

    /**
     * createObjects must run first, since menu is used here.
     */
    public final void initGame() {
        new TextRenderer();
        gameData = new GameData();
        gameData.loadAllData();
        gameData.loadSprites();
        map = new Level(this);
        battle = new Music();
        controller = new SpriteFactory(this);
        clazz = getClass();
        menu.init();
        menu.load();
        menu.setup();
        new ColorTable(new Random());
    }

    private void refreshHero() {
        // In state 33 the hero keeps its current values across a stage load.
        if (screenState == 33) {
            return;
        }

        player.refresh();
    }

    final void loadStage(int id, int spawnRow) {
        flags = new boolean[18];

        resetTimers();

        reset();

        refreshHero();

        // A fresh Level is built only after the timers, counters and hero are reset.
        map = new Level(this);

        map.load(id, spawnRow);

        syncTileSets();

        loadMapLayout();

        gameData.loadFlopData(chapter);

        resetCounters();

        short bgId;
        // Areas take six shorts each and the second holds the background id, so area 3 reads index
        // 19; -1 keeps the previous background.
        if ((bgId = gameData.areaData[id * 6 + 1]) != -1) {
            background = ResourceLoader.loadImage(new StringBuffer().append("/img/0/").append(bgId).append(".png").toString());
        }

        images[57] = new Image[1];
        images[57][0] = ResourceLoader.loadImage("/img/57.png");
        images[70] = new Image[1];
        images[70][0] = ResourceLoader.loadImage("/img/70.png");

        applyStageSettings();

        loadPaletteEntry(id);

        ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/prompt.gl"));

        loadPromptValues();
    }

    private void resetStage(int id, int spawnRow) {
        flags = new boolean[18];

        (map).release(chapter2);

        chapter2 = id;

        cursorIndex = 0;

        resetTimers();

        reset();

        refreshHero();

        map = new Level(this);

        map.load(chapter2, cursorIndex);

        syncTileSets();

        loadImageSet(43);

        loadMapLayout();

        gameData.loadFlopData(chapter);

        resetCounters();

        short bgId;
        if ((bgId = gameData.areaData[(chapter2 * 6 + 1)]) != -1) {
            background = ResourceLoader.loadImage(
                    new StringBuffer().append("/img/0/").append(bgId).append(".png").toString());
        }

        applyStageSettings();

        loadPaletteEntry(chapter2);

        loadPromptValues();
    }

    private void loadPromptValues() {
        short[] array = ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/prompt.gl"));

        attributes = new short[3];

        for (int i = 0; i < 3; i++) {
            // Three shorts per stage, so stage 4 reads indices 12 to 14; the file must hold at
            // least (chapter2 + 1) * 3 values.
            attributes[i] = array[chapter2 * 3 + i];
        }
    }

    private void applyStageSettings() {
        int level = chapter;

        // rows 13 and above fall back to row 1
        if (level >= 13) {
            level = 1;
        }

        // Rows are five shorts wide: attack, defence, level, camera X, camera Y. Chapter 2 reads
        // indices 10 to 14.
        player.atk = gameData.tableData[(level * 5)];
        player.def = gameData.tableData[(level * 5 + 1)];
        player.level = gameData.tableData[(level * 5 + 2)];
        player.element = (byte) gameData.tableData[(level * 5 + 2)];
        cameraX = gameData.tableData[(level * 5 + 3)];
        cameraY = gameData.tableData[(level * 5 + 4)];
    }

    private static void loadMapImage(int layerId) {
        // Loads only when the id is not -1 and the slot is still empty, so repeated calls reuse
        // the cached image.
        if (layerId != -1 && null == images[42][gameData.headData1[layerId]]) {
            images[42][gameData.headData1[layerId]] = ResourceLoader.loadImage(
                    new StringBuffer().append("/img/42/").append(gameData.headData1[layerId]).append(
                            ".png").toString());
        }
    }

    private static void clearMapImages() {
        // Slot 0 is kept; only slots from 1 up are dropped.
        for (int i = 1; i < images[42].length; i++) {
            images[42][i] = null;
        }
    }

    private static void syncTileSets() {
        // This shares the map's array rather than copying it, so it must run after every new Level
        // or the enemies of the old map stay in use.
        enemies = map.enemies;
    }

    final void showCaption(int talkId) {
        screenState = 44;

        enterStage(36);

        loadingText = ResourceLoader
                .readText(getClass().getResourceAsStream(new StringBuffer().append("/txt/caption/").append(talkId).append(".txt").toString()));
    }

    final void loadTask(int taskId) {
        loadingText = ResourceLoader
                .readLines(getClass().getResourceAsStream("/txt/task.txt"))[taskId];
    }

    private void drawMenu() {
        drawBackground();

        drawFrame(120, 6, 88, 33, 0);

        drawGrid(34, 2, 165, 31, 33, 18);

        drawFrame(55, 45, 210, 100, bgColor);

        for (int i = 32, k = 0; k < 2; k++) {
            int b = normalColor;
            if (k == bonusIndex) {
                b = highlightColor;
            }

            // The step comes before drawing, so the two buttons sit at y 72 and 112.
            i += 40;
            drawFrame(110, i, 110, 20, b);

            // centred on a 280-pixel row, 12 pixels per glyph
            TextRenderer.drawImageRow(
                    graphics, 1, buttonTexts[(14 + battleMode + k)], 280 - buttonTexts[(14 + battleMode + k)].length * 12 >> 1,
                    i + 4, 0);

            graphics.drawImage(images[77][0], 80, i + 10, 3);
            inventory.drawIcon(80, i + 10, battleMode + k);
            // Addition binds tighter than the shift, so this is ((battleMode + k) * 2) + 1, the
            // second of each item's two entries; battleMode 0, k 1 reads index 3.
            drawDigits(gameData.shopData[((battleMode + k << 1) + 1)], 200, i + 7, 24, 17);
        }

        drawFrame(35, 150, 250, 45, 0);
        TextRenderer.drawClippedText(
                graphics, fileNames[battleMode + bonusIndex], 40, 155, 240, 35,
                TextRenderer.colorPalette[0]);

        drawPanel(44, 20, 130, 220, 0, 0);
        drawTitle(player.name, 170, 220);
        drawLeftPanel();
        drawRightPanel();
    }

    private void drawDialog() {

        if (images[42][20] == null) {
            loadMapImage(20);
        }
        drawImageIfPresent(images[42][20], 190, 160, 33);

        int w = gameData.textLines6[61].length() * TextRenderer.charSize;
        if (cursorImage == null) {
            cursorImage = createFadeImage(50, 50, 204, 4473924);
        }

        // The strip is 10 pixels wider than the label, leaving 5 pixels each side of text drawn at
        // x 5.
        drawTiledBackground(0, 136, w + 10, 25);

        drawTiledBackground(0, 160, 320, 80);

        TextRenderer.drawAlignedText(gameData.textLines6[61], 5, 138, 20, 0);

        // Recomputed every frame from the paged text.
        confirmPressed = TextRenderer.drawPagedText(graphics, info, 5, 165, 310, -1);

        // blink: visible for 4 ticks, hidden for 4
        if (((animTick >> 2) & 1) == 0) {
            graphics.setColor(16776960);
            drawDigits(5, 158, 229, 24, 17);
        }
    }

}
