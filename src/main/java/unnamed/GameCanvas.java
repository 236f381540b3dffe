package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import package1.GameMidlet;
import package1.LevelData;

/**
 * Holds the game's state, shown text and image table. Most counters are static, so every instance
 * shares them, and instance always points at the most recently constructed canvas.
 */
public final class GameCanvas {
    private static int hitCounter = 0;
    Menu2 host = null;
    static GameCanvas instance = null;
    public int score = 0;
    int level = 1;
    private static int flashTimer = 0;
    private static int animPhase = 0;
    private static int defaultState = 0;
    public static int cameraX = 0;
    private int menuIndex = 0;
    private String[] labels = null;
    private SubMenu menu3 = null;
    private boolean[] flags = new boolean[18];

    static int animTick = 0;
    private static int frameTick = 0;
    private int hp = 0;

    static int drawDepth = 0;
    int chapter = 0;
    short cursorIndex = 0;

    int chapter2 = 0;

    /**
     * -1 means no completion countdown is running. Like lastAction, selectedSlot, lastMapIndex and
     * lastRegion, -1 here stands for "none yet" rather than an index.
     */
    private static int completionTimer = -1;
    private short[] attributes = null;
    /**
     * Indexed by image number from 0 to 84. neededImages has the same length, and the indices it
     * marks must stay below 85.
     */
    public static Image[][] images = new Image[85][];

    private Image background2 = null;
    static int phase = 0;
    /**
     * Static, so best scores live for the whole run and are shared by every canvas instance.
     */
    public static byte[] bestScores = new byte[48];
    public static byte[] itemKinds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14,
            38, 21, 14, 8, 1, 1, 1, 1, 1, 10, 17, 1, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private Vector messages = new Vector();
    public Enemy player = null;
    static Enemy[] enemies = null;
    private int activeCount = 0;
    static Level map = null;
    public static int cameraX2;

    public static int cameraY = 6;
    private int actionTimer = 0;
    public Music battle = null;

    static GameData gameData = null;
    static SpriteFactory controller = null;
    public Menu menu = null;

    private Image background3 = null;
    public static Graphics graphics;

    private int[] costTable = {361, 275, 108, 245, 260, 175};
    static int[] counters = new int[7];
    static byte[] costTable2 = {0, 11, 17, 19, 20, 13, 29, 50, 30, 0, 11, 19, 29, 100};
    private boolean[] achievementFlags = {false, false, false};
    private Image headImage = null;
    private LevelData levelData = null;

    private int animFrame = 0;
    public static boolean dialogActive = false;
    private TextStore textStore;
    /**
     * Six slots; initTextData writes only the first five.
     */
    private String[] labels2 = {"", "", "", "", "", ""};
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


    private int damage;

    public String debugText;
    private int defense;
    private static int lastAction = -1;

    static int colorIndex = 0;
    static boolean flagOn = false;
    static Audio audio = new Audio();
    private int fadeStep;
    private int killCount;
    private int spare;


    private int critical;
    int lives;
    private int coinCount;
    private int gemCount;

    private int elapsedSeconds;
    private int bonusCount;
    private int offsetX;

    private int offsetY;
    private int posX;

    private int pendingCount;
    private int targetX;
    private int animPhase2;
    private int[] cooldowns;
    private short[] pathNodes;
    private boolean[] neededImages;
    private static int fadeTimer = 0;
    int gold;
    private int fadeCounter;
    private short[] loadFlags;
    static HudPanel hud = null;

    private ActiveEvent activeEvent;
    private int cameraTargetX;
    private int cameraTargetY;
    private int scrollY;
    private String[] mapNames;
    private String captionText;
    private int comboCount;

    private int dragY;
    private int actionTick;
    private byte animTimer;
    private int choiceIndex;
    private String[] pageLines;
    private Image[] frameImages;
    public int level2;
    private String[][] creditLines;

    private Sprite menu2 = null;
    private static int[] counts = new int[4];

    static int menuState = 0;
    static int pageIndex = 0;
    private int menu4Index;

    static Sprite[] heroes = null;
    private int menuDepth;
    private static int menuDepth2 = 0;

    private int pickCount;
    private static Item battle2 = null;

    private static int pendingArg2 = 0;
    private static Class clazz = null;
    static short[] damageTable = null;
    static byte manFormat = 9;
    private static int[][] effectTable = new int[20][8];

    private int limitCount;
    private int stepCount;

    private String[] dialogLines;
    private String[] buffDescriptions;
    private String[] haloDescriptions;
    private short[] hitBoxes;

    Image background = null;

    static int lastKey = 0;

    private int[][] effects;
    private Item world;

    private short[] mapLayout;

    private byte difficulty;

    private byte[] bytes;
    private boolean gameOver;

    private int waitCount;
    private String[] endLines;


    private int[] grayscale;
    private Image cache;
    private int fadeLevel;

    private short[] jumpSpeeds;
    private short[] gravity;
    private String briefing;

    private long startTime;

    private int tickCount;
    private Item cursor;

    private Item enemySprite;
    private boolean firstVisit;
    private int selectedIndex;
    private int scrollIndex;
    private byte[] keyCodes;

    private byte[] actionCodes;
    private byte[][] skillIds;

    private int rewardIndex;
    private int[] bonuses;

    private int[] delays;

    private short[] offsetsX;
    private byte[] pickedFlags;
    private Item[] rewardSprites;
    private int rewardCount;
    private int[] costs;
    private int blinkTimer;
    private byte[] indices;
    private static int colA = 4, colB = 7, colC = 0, colD = 0;
    public static int selectedSlot = -1;
    private String[] hints;
    private String[] taskDescriptions;
    private static short[][] buttonTexts = null;
    static short[][] runFrames = null;
    private Item commandPanel;
    private static int bonusIndex;

    static int battleMode;
    private static int confirmIndex;
    private static int battleOffset = 0;
    private boolean hasTarget;
    private Item dialogPanel;
    static int lastPage = 0;

    private int markD;
    private byte[] softKeys;
    private String[] dialogLines2;
    private int[][] colorSets;
    int firstMode;
    int secondMode;
    int thirdMode;
    private int markE;
    private Image cursorImage;

    private int gaugeWidth;
    public int stageIndex;
    /**
     * Every slot starts at -1, meaning unassigned. Code that uses a slot as an array index must
     * check for -1 first.
     */
    private static int[] slotIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private short[] queue;
    private int bestStreak;

    private int dialogLine;
    private int bonusTimer;
    private int lockD;
    private int dialogIndex;
    static int lastMapIndex = -1;
    static int lastRegion = -1;
    private String[] promoTexts;
    private boolean confirmPressed;
    private SmsScene menu4 = null;
    private int[][] colorSets2;
    Inventory inventory;
    byte[] softKeys2;

    short[] iconIds;

    private int centerX;
    private int scrollOffset;
    private int selectedOption;
    private Image[] imagesA;
    private Image[] iconsAlt;
    private String[][] promoTexts2;
    private int bounceTimer;
    private String[][] promoTextsAlt;
    private boolean confirmed;

    /**
     * Field setup runs in the written order. menu4 and inventory receive this before host and
     * levelData are assigned, so they see those fields as null if they read them during their own
     * construction.
     */
    public GameCanvas(Menu2 host, LevelData levelData, GameMidlet midlet) {
        String[] tempStrings0 = {"", ""};
        captionParts = new String[]{"", ""};
        String[] tempStrings1 = {"", ""};
        title = "107";
        codes = new String[]{"01", "10", "06", "03", "15"};
        dataValues = new String[]{"01", "02", "03", "04", "05"};
        lastX = -1;
        lineTexts = new String[5];
        descriptions = new String[5];
        loadingText = null;
        fileNames = null;
        info = "";
        damage = 0;
        debugText = null;
        defense = 0;
        fadeStep = 0;
        killCount = 0;
        spare = 0;
        critical = 0;
        lives = 0;
        coinCount = 0;
        gemCount = 0;
        elapsedSeconds = 0;

        bonusCount = 6;

        offsetX = 0;

        offsetY = 0;

        posX = 0;

        pendingCount = 0;

        targetX = 0;

        animPhase2 = 0;
        cooldowns = new int[]{0, 0, 0, 0};
        byte[] tempBytes = {2, 2, 0, 2, 2, 2, 2, 2, 2, 2};

        pathNodes = new short[2];

        // One flag per slot of images; both arrays must keep the same length.
        neededImages = new boolean[85];

        gold = 0;

        fadeCounter = 0;
        loadFlags = new short[]{-2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1};

        activeEvent = null;

        scrollY = 0;
        mapNames = new String[]{"天下大势分久必合合久必分。", "隋炀帝杨广继位以来倒行逆施，",
                "人伦丧尽，民不聊生，",
                "中原大地群雄并起。", "誓要推倒这无道昏君。"};
        captionText = null;
        actionTick = 0;
        animTimer = 0;
        choiceIndex = 0;
        pageLines = null;
        frameImages = null;
        level2 = 0;
        creditLines = new String[][]{{"隋唐英雄传2-李元霸"}, {"发行商：示例发行"}, {"开发商：示例工作室"}, {"客服电话："},
                {"000-00000000"}, {"客服EMAIL："}, {"support@mail.example"}};
        short[] tempShorts0 = {154, 263, 41, 17};

        short[] tempShorts1 = {236, 226, 38, 19};
        menu2 = null;
        menu4Index = 0;
        menuDepth = 0;
        pickCount = -1;
        limitCount = 10;
        stepCount = 3;
        dialogLines = new String[]{"生门", "惊门", "伤门", "开门", "阵中", "杜门", "休门", "死门", "景门"};
        buffDescriptions = new String[]{"包子", "鸡腿", "烤乳猪", "惊雷阵", "电光火石", "雷神之怒", "烈火阵", "冲天烈焰", "火龙乱舞"};
        haloDescriptions = new String[]{"绿色光环表示攻击带有毒效果", "蓝色光环表示攻击带有减速效果",
                "红色光环表示攻击带有减攻击效果", "黄色光环表示攻击带有减防御效果"};
        // Twelve values read as three groups of four. Adding or removing a group must keep the
        // length a multiple of four.
        hitBoxes = new short[]{70, 227, 80, 30, 320, 272, 80, 30, 230, 215, 60, 30};
        background = null;
        effects = new int[20][6];
        world = null;
        mapLayout = null;
        difficulty = 0;
        bytes = new byte[3];
        gameOver = false;
        waitCount = 0;
        endLines = null;
        // An 11-step gray ramp from 0xAAAAAA down to black. Each step subtracts 0x111111
        // (1118481), lowering red, green and blue by 0x11 each. For example, 11184810 - 1118481 =
        // 10066329, which is 0x999999.
        grayscale = new int[]{11184810, 10066329, 8947848, 7829367, 6710886, 5592405, 4473924, 3355443, 2236962, 1118481, 0};
        cache = null;
        fadeLevel = 0;
        jumpSpeeds = new short[]{60, 27};
        gravity = new short[]{-30, -10, 50, 130, 200, 190, 185, 190, 200};
        briefing = null;
        startTime = 0L;
        tickCount = 0;
        cursor = null;
        enemySprite = null;
        firstVisit = false;
        selectedIndex = -1;
        scrollIndex = 0;
        keyCodes = new byte[]{12, 6, 45, 8, 1, 3, 13, 2, 18, 4, 9, 65, 37};

        actionCodes = new byte[]{0, 28, 29, 30, 31, 32, 38, 39, 54};
        // One row per entry, with rows of different lengths. The last row holds only -1, so
        // readers must not assume a fixed row length.
        skillIds = new byte[][]{{15, 16, 17, 21, 45, 12}, {15, 16, 12},
                {15, 16, 17, 21}, {15, 16, 17, 21, 1},
                {15, 16, 17, 21}, {15, 16, 17, 21},
                {15, 16, 17, 8}, {15, 16, 17, 21, 6},
                {15, 16, 17, 21, 12, 6, 1, 3}, {45}, {15, 16, 17, 21, 12},
                {15, 16, 17, 21, 1},
                {15, 16, 17, 21, 8},
                {-1}};
        rewardIndex = 0;
        bonuses = null;
        delays = null;
        offsetsX = new short[]{70, 0, -70, 20};
        pickedFlags = new byte[3];
        rewardSprites = new Item[3];
        rewardCount = 0;
        costs = new int[3];
        blinkTimer = 0;
        indices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        short[] tempShorts2 = {50, 50, 50};
        short[] tempShorts3 = {0, 0, 0};
        hints = null;
        taskDescriptions = null;
        commandPanel = null;
        hasTarget = false;
        dialogPanel = null;
        markD = 0;
        softKeys = new byte[]{57, 58, 54, 55, 52, 53, 50, 51, 48, 49, 66, 67, 64, 65, 39, 40, 37, 38, 35, 36};
        dialogLines2 = new String[]{"巨铁锤", "千斤锤", "擂鼓瓮金锤", "元霸锤", "绝天雷神", "空", "包子", "鸡腿", "烤乳猪",
                "青铜护符",
                "白银护符", "黄金护符", "元霸护符", "雷神护符", "杨林虎符", "秦琼马鞍", "宇文金盔", "元庆碎锤", "藩王虎刀", "雷神肩胛", "雷神面具",
                "惊雷阵",
                "电光石火", "雷神之怒", "烈火阵", "冲天烈焰", "火龙乱舞", "金钱", "灵力"};
        String[] tempStrings2 = {"金钱", "生命", "攻击伤害", "重击伤害", "经验", "暴击几率", "气绝", "速度"};
        colorSets = new int[][]{
                {21576, 5483690, 13425138, 6918591, 10470641},
                {404026, 1536681, 1608115, 803168, 1727618},
                {16710567, 12690435, 16314368},
                {2596827, 1536681, 2596797},
                {404026, 4370376, 2596827},
                {404026, 1536681, 1608115, 803168, 1727618},
                {10470641, 9943519, 10470641}};
        firstMode = 1;
        secondMode = 2;
        thirdMode = 3;

        markE = 5;
        cursorImage = null;
        gaugeWidth = 100;
        stageIndex = 0;
        queue = null;
        bestStreak = 0;

        dialogLine = 0;
        bonusTimer = 6;
        lockD = 0;
        dialogIndex = -1;
        promoTexts = null;
        confirmPressed = false;
        menu4 = new SmsScene(this);
        colorSets2 = new int[][]{
                {599605, 6536894, 3173506, 14278381, 10410724, 12577009, 0, 16777215},
                {599605, 3192437, 6516636, 3173506, 12373486, 7974625, 10470641, 0, 16777215},
                {599605, 6516636, 2503290, 10470641, 6516636, 8298439, 0, 16777215},
                {599605, 225180, 2503290, 12373486, 8298439, 118194111},
                {3942657, 9525763, 8080386, 16710567, 15124739, 16314368, 0, 16777215},
                {1259599, 5483690, 4620438, 13425138, 6918591, 10470641, 9943519, 10470641},
                {3942657, 9525763, 8080386, 16710567, 12690435, 16773731, 16309760, 16314368},
                {11034648, 12566437, 11513741, 16316624, 15395527, 16316624, 0, 16777215},
                {149055, 3192437, 2071665, 15268087, 10153196, 11856633, 0, 16777215},
                {10514194, 13475102, 11699729, 16433724, 14524198, 16433724, 14524198, 16433724},
                {6439687, 12690435, 11372812, 16316624, 16314368, 16316624, 16313600, 16316624}};
        String[] tempStrings3 = {"是", "否", "确定", "返回"};
        inventory = new Inventory(this);
        softKeys2 = new byte[]{36, 37, 38, 51, 52, 53, 54, 55, 56};

        // Mostly -1, with real ids only in a few ranges. A lookup must handle -1 before using the
        // value as an index.
        iconIds = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, 1, 2, 6, 7, 8, -1, 14, 13, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 28, 29, 12, 27, 17, 18, 20, -1, -1};
        centerX = 160;
        scrollOffset = 320;
        selectedOption = 0;
        imagesA = null;
        iconsAlt = null;
        promoTexts2 = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"水浒无双-真龙之剑", "动作手游巅峰之作!", "神兵谱与水浒英雄的渊源!", "快意情仇，英雄气概!", "传奇在你的手中一触即发!", "免费下载(不含通信费)"}, {"宠物王国5-彩虹", "鬼王觉醒，世界危机", "危机来临，谁来救世", "天才贵公子的冒险之旅", "召集伙伴们即刻出发！", "免费下载（不含通信费）"}, {"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}};
        bounceTimer = 0;
        promoTextsAlt = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"水浒无双-真龙之剑", "神兵谱，江湖情!", "尽在水浒无双!", "免费下载（不含通信费）"}, {"宠物王国5-彩虹", "上百种宠物的搜集之旅！", "帅哥与美女的精彩邂逅！", "免费下载（不含通信费）"}};
        confirmed = false;

        // frameTick and cameraX are static, so they are reset here. Otherwise a new canvas would
        // carry over the previous one's tick and camera position.
        frameTick = 0;
        this.host = host;
        this.levelData = levelData;
        cameraX = 0;
        this.background3 = ResourceLoader.loadImage("/img/100.png");
        ensureImage(43);
        ensureImage(26);
        // manFormat is read straight after readShorts so it sits next to the table it is paired
        // with. Until this constructor runs, manFormat keeps its default of 9.
        damageTable = ResourceLoader.readShorts(this.getClass()
                .getResourceAsStream("/dat/man.gl"));
        manFormat = ResourceLoader.headerByte;
        // instance is set only after images and the damage table are loaded, but before TextStore
        // is built and the text is read. Anything those later steps reach through instance sees
        // this canvas, not an earlier one.
        instance = this;
        textStore = new TextStore(midlet);
        // initTextData must run after textStore is assigned, because mode 1 calls
        // textStore.getRow.
        initTextData();
        updateLabels();
    }

    /**
     * Fills labels2 and captionParts and decides whether layoutTable is built. In modes other than
     * 1, layoutTable stays null, so readers must allow for that.
     */
    private void initTextData() {
        // Only slots 0 to 4 are filled, so slot 5 of labels2 keeps its initial empty string.
        labels2[0] = TextStore.getFirstLabel();
        labels2[1] = TextStore.getSecondLabel();
        labels2[2] = TextStore.getThirdLabel();
        labels2[3] = TextStore.getFourthLabel();
        labels2[4] = TextStore.getFifthLabel();
        TextStore.getLines(1);
        // This replaces the two empty placeholders set in the constructor. Before this call,
        // captionParts always holds two "" entries.
        captionParts = TextStore.getLines(2);
        // The -1 set in the constructor is always overwritten here. After this call lastX holds
        // whatever mode TextStore reports.
        lastX = TextStore.getMode();
        // In mode 0 the text is loaded but no layout rows are read, and layoutTable stays null.
        if (lastX == 0) {
            TextStore.load();
            return;
        }
        if (lastX == 1) {
            TextStore.load();

            // In mode 1 one row of text is read for every entry.
            layoutTable = new String[TextStore.getCount()][];
            for (int index = 0; index < TextStore.getCount(); ++index) {
                // Rows are requested with a 1-based index, so layoutTable[0] holds row 1. The 58
                // is passed unchanged for every row.
                layoutTable[index] = textStore.getRow(index + 1, 58);
            }
        }
    }

}
