/*
 * Runs every screen of an action game from one class. update() first reads keys for the current
 * screenState and then advances that screen. render() clears the screen and draws the same
 * screenState. Most state is static and shared: screenState, menuState, phase, animTick, the
 * images table, the enemies array and the screen stack. Screens hand over by setting screenState,
 * and they push or pop the screen to return to. Play runs through tick(), which updates enemies
 * and map objects, resolves hits in updateCombat, and then lets updateFrame run scripted triggers,
 * pickups, waves, camera, death, shake and side-task checks. A stage starts with startLevel, which
 * opens loading screen 1; there loadStep loads resources step by step until enterPlay switches to
 * screen 8. A cleared stage passes through screen 12 to rating screen 20 and then to the reward
 * cards on screen 47.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import package1.GameMidlet;
import package1.LevelData;
import java.util.Random;
import java.io.IOException;
public final class GameCanvas {
    private static int hitCounter = 0;
    /**
     * Host object. It supplies setPeriod and the elapsed time per frame (frameTime) that the
     * side-task and boost countdowns subtract. It also takes the exit-check request from screen -1
     * and the restart request from screen 5.
     */
    GameHost host = null;
    static GameCanvas instance = null;
    /**
     * 0 until the first world-map visit, then 1. With a save, enterMainMenu preselects continue
     * and a new game first asks on screen 5. Screens 13 and 40 use this value to choose between
     * the title and the world map as the way back.
     */
    public int saveFlag = 0;
    /**
     * Highest chapter the player may enter. updateFrame raises it to chapter + 1 when a chapter
     * below 9 is cleared. The world map refuses neighbours above it (for chapters below 10), and
     * isUnlocked opens chapters 10, 11 and 12 at levels 3, 5 and 8. enterWorldMap also places the
     * next-stage marker from it.
     */
    int level = 1;
    /**
     * Hits in the current combo. countHit adds one and zeroes comboTicks. updateFrame adds one to
     * comboTicks every frame and clears both once comboTicks passes 20, so about 21 frames without
     * a hit end the combo.
     */
    private static int comboHits = 0;
    private static int comboTicks = 0;
    /**
     * Screen to return to after dialog screen 18, transition screen 43 or a dialog started by
     * loadDialog. enterPlay also stores the screen it was entered from here, and tests it against
     * 14, 45 and 11 to decide whether to keep the current HudPanel.
     */
    static int defaultState = 0;
    /**
     * Current screen code; update and render both switch on it. -1 and 60 are promotion screens, 0
     * to 9 are boot, loading, title and option screens, 8 is play, and codes up to 61 cover menus,
     * results, scenes and shops. A screen that opens another pushes its own code with pushScreen,
     * and the other screen comes back with popScreen.
     */
    public static int screenState = 0;
    /**
     * Where loading screen 1 goes when its step table reaches -1 and loadPercent reaches 100. The
     * value 3 calls enterTitleScreen and 8 calls enterPlay. startLevel is the only writer shown
     * and always sets 8.
     */
    private int screenAfterLoad = 0;
    /**
     * Lines of /txt/1.txt, /txt/3.txt or /txt/4.txt, whichever was loaded last. The main menu
     * draws labels[titleMenuIndex] for every entry except 0, and title screen 3 shows labels[2].
     */
    private String[] labels = null;
    private SpriteAnimation worldMapAnim = null;
    /**
     * One flag per room, indexed by roomIndex, so the room index must stay below 18. renderWorld
     * sets a room's flag the first time its enemy condition holds. From then on tryExitRoom lets
     * the player leave that room even if enemies return. Each stage load replaces the array, and
     * chapter 7 starts with rooms 0 to 7 already open.
     */
    private boolean[] flags = new boolean[18];

    /**
     * General animation counter. update advances it on every screen except pause screen 45, and
     * most screens reset it to 0 on entry. Blinks read its low bits, and timed screens compare it
     * with thresholds such as 80 on screen 12. The loading screen also uses it as the index into
     * loadSteps.
     */
    static int animTick = 0;
    /**
     * Frame counter that advances with animTick but is only zeroed in the constructor. Screen 0
     * builds the game objects at frameTick 5 and leaves for the sound prompt at 20. drawBackground
     * and the arrow helpers take their scroll and bob from it.
     */
    private static int frameTick = 0;
    private int playTicks = 0;

    /**
     * Play frames on the current stage, zeroed by reset() at each stage load. renderWorld draws
     * sprites only above 1 and level layers above 9. update accepts play input from 5,
     * updateEnemies pauses from 3 to 7, and finishStage turns it into seconds.
     */
    static int stageTicks = 0;
    /**
     * Current chapter. It indexes atlasData, chapterBossTypes, chapterImageIds, textLines4 and
     * other per-chapter tables, so it must stay within 0 to 13. Chapters 10 to 12 are practice
     * areas with enemy waves and an entry price, and chapter 13 is the area with three portals.
     */
    int chapter = 0;
    /**
     * Room within the current area. It selects the room's flag, its exit data, its map record and
     * the trigger rows. Several chapters also test particular rooms.
     */
    short roomIndex = 0;

    /**
     * Area id passed to Level.load. It is also the row into areaData, prompt.gl, ding.gl, m2.gl
     * and the trigger table. Choosing a stage on the world map copies chapter into it, and
     * resetStage moves it to a new id.
     */
    int areaId = 0;

    /**
     * -1 means no completion countdown is running. Like shakeTimer, mapScrollDir, runningScene and
     * lastSeenScene, -1 here stands for "none yet" rather than an index.
     */
    private static int completionTimer = -1;
    /**
     * Three shorts that loadPromptValues copies from /dat/prompt.gl for the current areaId on
     * every stage load.
     */
    private short[] attributes = null;
    /**
     * Indexed by image number from 0 to 84. neededImages has the same length, and the indices it
     * marks must stay below 85.
     * Image sets are kept per resource index, and a slot stays null until it is loaded. Slot 36
     * holds the backdrop used by states 3 and 4, and slot 42 holds the map images released at the
     * end of render.
     * There are 85 image slots. Screens set entries to null to let them be freed.
     * One slot per image set id, 0 to 84; a null slot means that set is not loaded and can be
     * loaded again on demand.
     */
    public static Image[][] images = new Image[85][];

    /**
     * Image tiled behind the world while the hero's special state is on. renderWorld loads it the
     * first time it is needed and drops it on the first frame without the special state.
     */
    private Image specialBackdrop = null;
    /**
     * Sub-mode of the play screens. 0 is normal play, 1 runs scripted dialog, and 3 shows and
     * scrolls the room map. In 4 the world keeps running while handlePlayInput serves only popups
     * 1, 37 and 42. tick and renderCurrentScreen both switch on it.
     */
    static int phase = 0;
    /**
     * Static, so best scores live for the whole run and are shared by every canvas instance.
     * Five bytes per stage, read at currentStage * 5 + 0..4 in case 10. Stage 8 reaches index 44,
     * and 48 bytes leave no room for a tenth stage.
     */
    public static byte[] bestScores = new byte[48];
    public static byte[] itemKinds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14,
            38, 21, 14, 8, 1, 1, 1, 1, 1, 10, 17, 1, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Sprites to draw this frame, kept in ascending depth order by addDrawable. Once stageTicks is
     * above 1, renderWorld builds a fresh Vector each frame and draws it in order, so entries with
     * larger depth are painted later and end up on top.
     */
    private Vector drawList = new Vector();
    /**
     * The hero, held as an Enemy created with image index 0. calcDamage, updateCombat and the
     * projectile loop tell the hero from enemies by imageIndex 0.
     */
    public Enemy player = null;
    /**
     * Actors of the current room. syncEnemies and tryExitRoom point it at map.actors, and
     * spawnWave replaces it in wave chapters. updateEnemies nulls a slot once that enemy's defeat
     * has been handled, so every loop over it skips null slots.
     */
    static Enemy[] enemies = null;
    /**
     * Number of non-null enemy slots, recounted in every updateFrame. A room's exits and overlay
     * open when it is 0, or below 4 in chapter 4. Kind-4 triggers and type-21 objects also wait
     * for 0.
     */
    private int activeCount = 0;
    static Level map = null;
    /**
     * Left edge of the view in world pixels. resetCamera loads it from tableData, and tryExitRoom
     * places it 120 pixels left of the hero. updateFrame then keeps the hero inside a band of the
     * view and keeps the view inside the level.
     */
    public static int cameraX;

    /**
     * Vertical view offset. resetCamera loads it and every room change resets it to 6. Most world
     * drawing also subtracts a further 80 from y.
     */
    public static int cameraY = 6;
    /**
     * Main-menu entry, from 0 to indices.length - 1 (7). The keys 16 and 64 wrap around, and each
     * value has its own case in the confirm switch of update's screen 4.
     */
    private int titleMenuIndex = 0;
    public Music music = null;

    static GameData gameData = null;
    static SpriteFactory controller = null;
    public Menu menu = null;

    /**
     * Backdrop image tiled by drawBackground in 176-pixel steps. It is loaded in the constructor,
     * dropped while a scene runs on screen 33, and created again by drawBackground when null.
     */
    private Image backdropTile = null;
    /**
     * Graphics target shared by every draw helper in the class. It must be set before render or
     * any static draw method runs.
     */
    public static Graphics graphics;

    /**
     * Three x, y points for the arrows above the hub portals. renderWorld uses point 1 for
     * portalRects 0..3, point 2 for portalRects 8..11 and point 0 for portalRects 4..7.
     */
    private int[] portalPoints = {361, 275, 108, 245, 260, 175};
    /**
     * Shared counters. When entry 0 is 0, entering chapter 1 goes to smsScene.enter(0) and
     * game-menu row 0 shows popup 56. Entry 6 records that the practice area has been entered: the
     * first entry is free, and later ones go through price screen 61.
     */
    static int[] counters = new int[7];
    // Enemy type that ends each chapter when defeated
    static byte[] chapterBossTypes = {0, 11, 17, 19, 20, 13, 29, 50, 30, 0, 11, 19, 29, 100};
    /**
     * One-shot flags for world-map popups 26, 27 and 28. They are shown at level 3 with chapter 2,
     * level 5 with chapter 4 and level 8 with chapter 7.
     */
    boolean[] achievementFlags = {false, false, false};
    /**
     * Portrait drawn on the loading screen. startLevel loads it from the loadingData entry of the
     * chosen tip, and the title and scene setups clear it.
     */
    private Image headImage = null;
    private LevelData moreGames = null;

    /**
     * Counts update calls and wraps to 0 above 2000. Screens 4 and 60 swap their blinking images
     * every 5 counts. Screen 60 moves to the next choice when the count passes 55, restarts it on
     * key presses, and draws it doubled as its bar width.
     */
    private int animFrame = 0;
    /**
     * True while music is wanted. The sound prompt, the volume screen and several exits turn it
     * on, and volume 0 and the exit promotion turn it off. Leaving pause screen 45 or promotion
     * screen 60 restarts music only while it is set.
     */
    public static boolean soundOn = false;
    private TextStore textStore;
    /**
     * Six label slots. initTextData fills the first five from TextStore, and updateLabels joins
     * those five into every mode-0 text.
     */
    private String[] smsLabels = {"", "", "", "", "", ""};
    /**
     * Two fields from TextStore. In mode 0, [1] becomes every entry's number and [0] starts every
     * entry's text.
     */
    private String[] smsBase;
    private String title;
    /**
     * Five per-entry codes. In mode 0, updateLabels appends codes[i] and then dataValues[i] near
     * the end of text i.
     */
    private String[] codes;

    private String[] dataValues;
    /**
     * Text mode from TextStore.getMode. Mode 0 builds texts from labels, mode 1 copies them from
     * smsRows, and any other value leaves smsNumbers and smsTexts holding nulls.
     */
    private int smsMode;
    private String[][] smsRows;
    /**
     * Five numbers and five texts, one pair per entry, filled by updateLabels.
     */
    String[] smsNumbers;
    String[] smsTexts;
    /**
     * Shared text slot. It holds the loading tip from startLevel, caption text for popup 36 and
     * task text from loadTask. Popups 36 and 39 and reward page 17 draw it.
     */
    private String loadingText;
    /**
     * Lines of /txt/shop.txt. The shop screens draw the entry at menuRow + menuCursor.
     */
    String[] itemDescriptions;
    /**
     * Tip line shown by the portal dialog on screen 52. It is picked at random from /txt/tips.txt
     * each time that portal is used.
     */
    private String info;

    /**
     * Colour render clears the whole screen with each frame. It alternates every two frames while
     * controlAct is 34 and is 0 otherwise.
     */
    private int screenFillColor;

    public String debugText;
    /**
     * Counts how many times leaving pause screen 45 restarted the music.
     */
    private int musicResumeCount;
    /**
     * Screen-shake countdown. startScreenShake sets 7, and updateFrame turns each value into a
     * camera offset and counts down to -1, which means no shake. update sets the frame period back
     * to 60 only while this is negative.
     */
    private static int shakeTimer = -1;

    /**
     * Camera and drawing mode set by scenes. 34 flashes the clear colour, and 33, 35 and 36 hide
     * the background and the upper level layers. 35 and 38 raise cameraTargetY by 6, and 35 also
     * freezes enemies on screen 35. resetCounters returns it to 0.
     */
    static int controlAct = 0;
    /**
     * When set, the next update call only clears it and returns, so that frame reads no input and
     * advances nothing.
     */
    static boolean flagOn = false;
    /**
     * Effect for event type 25. render updates it on screen 46, and drawTransition draws it during
     * a type-25 scene.
     */
    static Audio eventEffect = new Audio();
    /**
     * Stage ratings from 20 to 100. finishStage computes them and result screen 20 draws them as
     * gauges. sideTaskRating is not computed in finishStage, only clamped there.
     */
    private int totalRating;
    private int killRating;
    private int finisherRating;

    private int timeRating;
    int sideTaskRating;
    /**
     * Kills summed from killCounts, and finishing moves made on screen 35. They feed the kill and
     * finisher ratings.
     */
    private int totalKills;
    private int finisherCount;

    /**
     * Stage time in seconds, derived from stageTicks by finishStage.
     */
    private int elapsedSeconds;
    /**
     * World-map cursor speed in pixels per frame: 6 while travelling to a new node, and 3 after it
     * has snapped onto its target.
     */
    private int cursorSpeed;
    /**
     * Cursor step for the current frame on screen 21, recomputed every frame toward cursorTargetX
     * and cursorTargetY.
     */
    private int offsetX;

    private int offsetY;
    /**
     * World-map point the cursor is travelling to, taken from atlasData for the chapter being
     * moved to.
     */
    private int cursorTargetX;

    private int cursorTargetY;
    private int targetX;
    /**
     * Number of waves already spawned in this stage. resetCounters zeroes it.
     */
    private int wavesSpawned;
    /**
     * Kills per enemy group, bucketed by imageIndex in updateEnemies. [0] is image 0, [1] and [2]
     * are two fixed lists of images, and [3] is everything else. All four are summed into
     * totalKills.
     */
    private int[] killCounts;
    /**
     * Filled by map.findExit. [0] is the exit's entry within the room's exitData, and [1] is the
     * room it leads to; -1 in either skips the room change.
     */
    private short[] exitInfo;
    /**
     * One flag per image set, 85 in all. After each room change tryExitRoom rebuilds it to mark
     * the sets used by the hero and by the new room's actors, then frees loaded sets from atlasMap
     * rows 1 to 20 (except 9) that are not marked.
     */
    private boolean[] neededImages;
    /**
     * Popup timer. setPopup sets it to 30, and popups 2 and 9 count it down and close at 0.
     * Setting it to 3 makes such a popup close within three frames.
     */
    private static int fadeTimer = 0;
    /**
     * Frames since the hero's hp reached 0. The SMS scene opens at 30 and the defeat screen at 40.
     * prepareCutscene and enterPlay reset it.
     */
    int deathTicks;
    /**
     * Loading progress from 0 to 100. It is derived from the time since startTime, so a full bar
     * always takes 10 seconds, however long the steps take.
     */
    private int loadPercent;
    /**
     * Load step codes, read at index animTick. 1 frees images, 2 resets stage state, 3 loads hero
     * images, 4 copies the chapter script, 5 builds the level, 6 loads shared images and the
     * background, 7 chapter images and 8 atlas row 22. Codes with no case (-2, 0, 9, -1) do
     * nothing, and -1 also marks the end once loadPercent reaches 100.
     */
    private short[] loadSteps;
    /**
     * Side-task panel for the current stage. It holds the conditions checked in updateEnemies and
     * updateFrame, the task results, the progress and the timers.
     */
    static HudPanel hud = null;

    /**
     * Scene made by startScene. update runs it on screen 33 and drawTransition reads its flags.
     * The status screen checks eventType 23 and 24 on it to show popups 18, 19 and 48.
     */
    private ActiveEvent activeEvent;
    /**
     * Camera position actually used for drawing: cameraX and cameraY plus any shake offset, worked
     * out at the end of updateFrame.
     */
    int cameraTargetX;
    int cameraTargetY;
    /**
     * Letterbox caption counter, advanced once per drawn scene frame. Each caption line lasts 3 ×
     * captionColors.length = 33 counts, and its colour steps through captionColors during that
     * time.
     */
    int captionTick;
    String[] captionLines;
    private String captionText;
    /**
     * Area and spawn row for loadStage. startTransition stores them, and update applies them at
     * actionTick 18 of screen 43.
     */
    private int nextAreaId;

    private int nextSpawnRow;
    /**
     * Frames spent on transition screen 43, counted in render.
     */
    private int actionTick;
    /**
     * Blinds direction for screen 43. Values 0 and 1 count animTimer up and 3 counts it down.
     */
    private byte transitionPhase;
    /**
     * Blinds progress for screen 43. It rises from 0 in phase 1, then falls after loadStage sets
     * phase 3, and update leaves the screen once it is back at 0.
     */
    private int animTimer;
    /**
     * Lines of /txt/help.txt, loaded by enterHelp. Each help page takes nine of them.
     */
    private String[] helpLines;
    /**
     * Two images that alternate in the main menu's corner. render case 4 loads them when first
     * needed, and startLevel clears them.
     */
    private Image[] sprites;
    /**
     * Music volume from 0 to 9, set on volume screen 6. savedVolume keeps a copy while the
     * promotion screen runs.
     */
    public int musicVolume;
    private String[][] credits;

    /**
     * Animation started on the third frame of a combo display and dropped after its last frame.
     */
    private Sprite comboEffect = null;
    /**
     * Written by setGauge, zeroed by clearGauge, and counted down and drawn by drawBattle.
     */
    private static int[] enemyHpGauge = new int[4];

    /**
     * Number of the popup or overlay shown over the current screen, 0 for none. setPopup changes
     * it and resets the popup timers, drawPopup draws it, and most input handlers branch on it
     * first.
     */
    static int menuState = 0;
    /**
     * Page shown on screen 49: 15 for the halo legend, 16 for two pickups, 17 for loadingText.
     * openStatusScreen also checks whether it is 16.
     */
    static int pageIndex = 0;
    /**
     * Choice in popup 1, either 0 or 1. Confirming opens popup 4 or popup 5.
     */
    private int choice;

    /**
     * Four sprites drawn on reward page 15, cleared when that page closes.
     */
    static Sprite[] menuIcons = null;
    /**
     * Quantity in buy popup 20, from 0 to 99. It is reset after each purchase or cancel.
     */
    private int buyCount;
    /**
     * Frame counter of popup 30, reset by setPopup.
     */
    private static int savedPopupStep = 0;

    /**
     * What confirming unsaved-points popup 32 does: 0 goes to status page 0, 1 to page 2, and 2
     * leaves the status screen. It is set just after the popup opens and is -1 before that.
     */
    private int afterConfirmAction;
    /**
     * Item and count shown by reward popup 42. showRewardPopup sets them and every setPopup clears
     * them.
     */
    private static Item rewardItem = null;

    private static int rewardCount = 0;
    /**
     * Class object kept so that static code such as setPopup can open resources.
     */
    private static Class clazz = null;
    /**
     * Table from /dat/man.gl with manFormat shorts per enemy image. The first short of each row is
     * the revival time used by updateRevivedEnemies.
     */
    static short[] manData = null;
    static byte manFormat = 9;
    // Floating effects: x, y, age, kind, value, horizontal direction, horizontal speed, vertical speed
    // Each row: x, y, unused, delay, speedX, speedY, type, vertical speed.
    private static int[][] effectTable = new int[20][8];

    /**
     * Lifetime of a particle in effectTable, in drawn frames. drawBattle clears a row once its age
     * reaches this value.
     */
    private int limitCount;
    /**
     * Motion style drawBattle applies to the particle being drawn: 0 banner and dip, 1 rise then
     * fall, 2 vertical only.
     */
    private int effectState;

    /**
     * Names of the nine rooms of chapter 7, drawn by roomIndex in the play HUD.
     */
    private String[] areaNames;
    private String[] itemNames;
    private String[] haloDescriptions;
    /**
     * Three hub portal rectangles as x, y, width, height: [0..3], [4..7] and [8..11].
     * handlePlayInput opens dialog screen 52, shop 53 and upgrade screen 48 for them in that
     * order.
     */
    private short[] portalRects;

    /**
     * Level background for the current area, tiled by renderWorld. It comes from entry 1 of the
     * area's areaData row; chapter 8 swaps it in and out per room.
     */
    Image background = null;

    /**
     * Frame counter for the special backdrop's scroll.
     */
    static int scrollTick = 0;

    // Each row: label id, x, y, age, rise speed, value.
    private int[][] floatingTexts;
    private Item world;

    /**
     * Room map of the current area, filled by loadMapLayout: roomRecordSize shorts per room taken
     * from /dat/m1.gl.
     */
    private short[] mapLayout;

    private byte roomRecordSize;

    /**
     * Three bytes from /dat/ding.gl for the current stage.
     */
    private byte[] bytes;
    /**
     * Ending scroll state. endTicks counts the pixels scrolled, and endScrollDone lets screen 15
     * be left.
     */
    private boolean endScrollDone;

    private int endTicks;
    private String[] endLines;

    /**
     * Eleven colours used in order for each caption line; the last one is 0.
     */
    int[] captionColors;
    /**
     * Image shown over the boot logo for the first four frames of screen 0, then released.
     */
    private Image splashImage;
    private int introTicks;

    /**
     * Only [0] (60) is read, by drawBackKeyLabel, to place its corner frame.
     */
    private short[] panelCornerOffsets;
    /**
     * Only its length, 9, is used: the title prompt and key 32 both wait until animTick reaches
     * it.
     */
    private short[] titleIntroSteps;
    /**
     * Briefing text for the selected chapter from /txt1/war.txt, shown on screen 13.
     */
    private String briefing;

    /**
     * Time at which startLevel entered the loading screen. loadStep measures loadPercent from it.
     */
    private long startTime;

    /**
     * Random tip chosen by startLevel. loadingData holds two values per tip, and entry 2 *
     * tipIndex + 1 names the tip's portrait.
     */
    private int tipIndex;
    /**
     * World-map cursor sprite, created at the current chapter's node by enterWorldMap.
     */
    private Item cursor;

    /**
     * World-map marker for the next stage to play, placed by enterWorldMap according to level.
     */
    private Item mapMarker;
    /**
     * Set on the first world-map visit. Chapter 1 then shows popup 31, and updateFrame runs scene
     * 59 once and clears it.
     */
    private boolean firstVisit;
    /**
     * Icon of the stage-clear popup. On the world map it is the chapter the marker points to, and
     * -1 hides the marker.
     */
    private int iconId;
    private int scrollIndex;
    /**
     * Image sets that loadPlayerImages loads for the hero and loading step 1 frees.
     */
    private byte[] playerImageIds;

    /**
     * Image sets freed at loading step 1.
     */
    private byte[] enemyImageIds;
    /**
     * Image sets per chapter. Loading step 1 frees them all, and step 7 loads the current
     * chapter's row except sets 45 and 65. {-1} marks the chapter with none.
     */
    private byte[][] chapterImageIds;

    /**
     * Reward screen step: 0 cards shown, 1 cards turning and mixing, 2 waiting for a pick, 3
     * reward shown.
     */
    private int rewardStep;
    /**
     * Three reward pairs of id and count at [0..5], and the cost of one more pick at [6].
     * initRewards builds it.
     */
    private int[] bonuses;

    /**
     * Icon offsets per card as x, y pairs. Icons are drawn at 160 and 120 minus these.
     */
    private int[] rewardIconOffsets;

    /**
     * Selector x offsets for cards 0 to 2, and the fixed y offset at [3].
     */
    private short[] offsetsX;
    /**
     * One flag per card: 0 while unpicked, 1 once picked.
     */
    private byte[] pickedFlags;
    private Item[] rewardSprites;
    private int pickIndex;
    /**
     * Frames since each card was picked. The reward is granted at 15.
     */
    private int[] revealTicks;
    /**
     * Frames popup 57 has been shown on the main menu. It closes at 15.
     */
    private int noSaveTimer;
    /**
     * Only its length, 8, is used, as the number of main-menu entries.
     */
    private byte[] indices;
    /**
     * Room-map scroll. mapOffsetX ranges over 0..80 in steps of 4 and mapOffsetY over -80..0 in
     * steps of 7.
     */
    private static int mapScrollStepX = 4, mapScrollStepY = 7, mapOffsetX = 0, mapOffsetY = 0;
    /**
     * Scroll direction for the map in phase 3: 0 lowers mapOffsetY, 1 raises it, 2 lowers
     * mapOffsetX, 3 raises it, and -1 means none.
     */
    public static int mapScrollDir = -1;
    /**
     * Side-task names and descriptions for the chapter. openStatusScreen loads them for chapters 0
     * to 9.
     */
    private String[] taskNames;
    private String[] taskDescriptions;
    /**
     * Glyph rows for drawImageRow, loaded from /dat/img/map.txt on the world map or from
     * /dat/img/data.txt for menus. What each row means depends on which file was loaded last.
     */
    private static short[][] buttonTexts = null;
    /**
     * Table loaded from /dat/img/run.txt when play or a scene is set up.
     */
    static short[][] runFrames = null;
    /**
     * Sprite of the current weapon, shown on status page 1.
     */
    private Item weaponItem;
    /**
     * Cursor pair shared by many screens, each giving it its own meaning: column and row, list
     * start and row, or help page. Screens that use the pair reset it on entry.
     */
    private static int menuCursor;

    static int menuRow;
    /**
     * Highlighted option in two-choice popups: 0 for the first, 1 for the second.
     */
    private static int confirmIndex;
    /**
     * First stat shown on status page 1, from 0 to 4.
     */
    private static int statListOffset = 0;
    /**
     * Set while popup 29 (points saved) is drawn; the event-24 checks read it.
     */
    private boolean pointsCommitted;
    /**
     * Sprite added to the draw list in chapter 13 at a fixed spot.
     */
    private Item marker;
    /**
     * Status-screen tab, 0 to 4: attributes, stat points, tasks, inventory and shop.
     */
    static int statusPage = 0;

    private int markD;
    /**
     * Frame pairs for the status tabs. drawTabs replaces the array with its own ten entries before
     * use.
     */
    private byte[] tabFrameIds;
    /**
     * Names indexed by item id minus 30 in the reward and pickup text, and by weaponTier for the
     * weapons themselves.
     */
    private String[] weaponNames;
    /**
     * Colour sets for the five-argument drawFrame. Sets of five or three colours are drawn, and
     * any other length draws nothing.
     */
    private int[][] colorSets;
    /**
     * Indices into colorSets and boxColorSets for the panel background, the selected row and a
     * normal row.
     */
    int bgColor;
    int highlightColor;
    int normalColor;
    private int markE;
    /**
     * Translucent tile made once by createFadeImage and tiled under dialog text.
     */
    private Image shadeTile;

    /**
     * Width of the hero's health bar on screen 35, in pixels.
     */
    private int barWidth;
    /**
     * Music volume saved when the promotion screen starts. It is restored when music restarts
     * after that screen or after pause.
     */
    public int savedVolume;
    /**
     * Every slot starts at -1, meaning unassigned. Code that uses a slot as an array index must
     * check for -1 first.
     */
    // 界面栈（-1 表示空位）
    private static int[] screenStack = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Copy of the current chapter's script, taken at loading step 4. An entry of -1 is done, and
     * updateFrame makes questIndex the first other entry.
     */
    private short[] queue;
    /**
     * Dialog being played. It indexes headData0 and selects the dialog file.
     */
    private int currentDialog;

    /**
     * Current line of the dialog, indexing both headData0[currentDialog] and dialogLines.
     */
    private int dialogLine;
    /**
     * Percentage shown by heal popup 54.
     */
    private int healPercent;
    /**
     * Current quest record in questData, or -1. The map overlay marks the room that record names.
     */
    private int questIndex;
    /**
     * Dialog started by loadDialog, or -1. Dialog 0 in area 11 room 0 leads into resetStage(10, 0)
     * when it ends.
     */
    private int dialogIndex;
    /**
     * Index of the trigger scene now running, or -1. updateFrame compares it with lastSeenScene so
     * that a trigger fires only for a later scene.
     */
    static int runningScene = -1;
    static int lastSeenScene = -1;
    /**
     * Lines of the current dialog file.
     */
    private String[] dialogLines;
    /**
     * Whether the last drawPagedText call fitted the rest of the text. Dialog input pages on when
     * it is false and moves to the next line when it is true.
     */
    private boolean textFullyShown;
    private SmsScene smsScene = null;
    /**
     * Colour sets for drawBox, which uses six, and drawSlotFrame, which uses eight.
     */
    private int[][] boxColorSets;
    Inventory inventory;
    byte[] shopItemTypes;

    /**
     * Icon frame in image set 44 for each item id, or -1 when the item has none.
     */
    short[] iconIds;

    /**
     * Centre x of the promotion screens.
     */
    private int centerX;
    /**
     * x of the scrolling notice on screen 60.
     */
    private int scrollOffset;
    /**
     * Selected promotion entry, 0 to 2.
     */
    private int choiceIndex;
    private Image[] promoImages;
    private Image[] promoIcons;
    private String[][] promoTexts;
    /**
     * Vertical offset of the promotion text. It falls by 1 per frame to -80 and then resets.
     */
    private int bounceTimer;
    private String[][] exitPromoTexts;
    /**
     * Cleared on entering price screen 61.
     */
    private boolean confirmed;

    /**
     * Field setup runs in the written order. smsScene and inventory receive this before host and
     * moreGames are assigned, so they see those fields as null if they read them during their own
     * construction.
     */
    public GameCanvas(GameHost host, LevelData moreGames, GameMidlet midlet) {
        smsBase = new String[]{"", ""};
        title = "107";
        codes = new String[]{"01", "10", "06", "03", "15"};
        dataValues = new String[]{"01", "02", "03", "04", "05"};
        smsMode = -1;
        smsNumbers = new String[5];
        smsTexts = new String[5];
        loadingText = null;
        itemDescriptions = null;
        info = "";
        screenFillColor = 0;
        debugText = null;
        musicResumeCount = 0;
        totalRating = 0;
        killRating = 0;
        finisherRating = 0;
        timeRating = 0;
        sideTaskRating = 0;
        totalKills = 0;
        finisherCount = 0;
        elapsedSeconds = 0;

        cursorSpeed = 6;

        offsetX = 0;

        offsetY = 0;

        cursorTargetX = 0;

        cursorTargetY = 0;

        targetX = 0;

        wavesSpawned = 0;
        killCounts = new int[]{0, 0, 0, 0};

        exitInfo = new short[2];

        neededImages = new boolean[85];

        deathTicks = 0;

        loadPercent = 0;
        loadSteps = new short[]{-2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1};

        activeEvent = null;

        captionTick = 0;
        // Opening caption lines shown one at a time in the letterbox during scenes.
        captionLines = new String[]{"天下大势分久必合合久必分。", "隋炀帝杨广继位以来倒行逆施，",
                "人伦丧尽，民不聊生，",
                "中原大地群雄并起。", "誓要推倒这无道昏君。"};
        captionText = null;
        actionTick = 0;
        transitionPhase = 0;
        animTimer = 0;
        helpLines = null;
        sprites = null;
        musicVolume = 0;
        credits = new String[][]{{"隋唐英雄传2-李元霸"}, {"发行商：示例发行"}, {"开发商：示例工作室"}, {"客服电话："},
                {"000-00000000"}, {"客服EMAIL："}, {"support@mail.example"}};

        comboEffect = null;
        choice = 0;
        buyCount = 0;
        afterConfirmAction = -1;
        limitCount = 10;
        effectState = 3;
        areaNames = new String[]{"生门", "惊门", "伤门", "开门", "阵中", "杜门", "休门", "死门", "景门"};
        itemNames = new String[]{"包子", "鸡腿", "烤乳猪", "惊雷阵", "电光火石", "雷神之怒", "烈火阵", "冲天烈焰", "火龙乱舞"};
        haloDescriptions = new String[]{"绿色光环表示攻击带有毒效果", "蓝色光环表示攻击带有减速效果",
                "红色光环表示攻击带有减攻击效果", "黄色光环表示攻击带有减防御效果"};
        portalRects = new short[]{70, 227, 80, 30, 320, 272, 80, 30, 230, 215, 60, 30};
        background = null;
        floatingTexts = new int[20][6];
        world = null;
        mapLayout = null;
        roomRecordSize = 0;
        bytes = new byte[3];
        endScrollDone = false;
        endTicks = 0;
        endLines = null;
        captionColors = new int[]{11184810, 10066329, 8947848, 7829367, 6710886, 5592405, 4473924, 3355443, 2236962, 1118481, 0};
        splashImage = null;
        introTicks = 0;
        panelCornerOffsets = new short[]{60, 27};
        titleIntroSteps = new short[]{-30, -10, 50, 130, 200, 190, 185, 190, 200};
        briefing = null;
        startTime = 0L;
        tipIndex = 0;
        cursor = null;
        mapMarker = null;
        firstVisit = false;
        iconId = -1;
        scrollIndex = 0;
        playerImageIds = new byte[]{12, 6, 45, 8, 1, 3, 13, 2, 18, 4, 9, 65, 37};

        enemyImageIds = new byte[]{0, 28, 29, 30, 31, 32, 38, 39, 54};
        chapterImageIds = new byte[][]{{15, 16, 17, 21, 45, 12}, {15, 16, 12},
                {15, 16, 17, 21}, {15, 16, 17, 21, 1},
                {15, 16, 17, 21}, {15, 16, 17, 21},
                {15, 16, 17, 8}, {15, 16, 17, 21, 6},
                {15, 16, 17, 21, 12, 6, 1, 3}, {45}, {15, 16, 17, 21, 12},
                {15, 16, 17, 21, 1},
                {15, 16, 17, 21, 8},
                {-1}};
        rewardStep = 0;
        bonuses = null;
        rewardIconOffsets = null;
        offsetsX = new short[]{70, 0, -70, 20};
        pickedFlags = new byte[3];
        rewardSprites = new Item[3];
        pickIndex = 0;
        revealTicks = new int[3];
        noSaveTimer = 0;
        indices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
        taskNames = null;
        taskDescriptions = null;
        weaponItem = null;
        pointsCommitted = false;
        marker = null;
        markD = 0;
        tabFrameIds = new byte[]{57, 58, 54, 55, 52, 53, 50, 51, 48, 49, 66, 67, 64, 65, 39, 40, 37, 38, 35, 36};
        weaponNames = new String[]{"巨铁锤", "千斤锤", "擂鼓瓮金锤", "元霸锤", "绝天雷神", "空", "包子", "鸡腿", "烤乳猪",
                "青铜护符",
                "白银护符", "黄金护符", "元霸护符", "雷神护符", "杨林虎符", "秦琼马鞍", "宇文金盔", "元庆碎锤", "藩王虎刀", "雷神肩胛", "雷神面具",
                "惊雷阵",
                "电光石火", "雷神之怒", "烈火阵", "冲天烈焰", "火龙乱舞", "金钱", "灵力"};
        colorSets = new int[][]{
                {21576, 5483690, 13425138, 6918591, 10470641},
                {404026, 1536681, 1608115, 803168, 1727618},
                {16710567, 12690435, 16314368},
                {2596827, 1536681, 2596797},
                {404026, 4370376, 2596827},
                {404026, 1536681, 1608115, 803168, 1727618},
                {10470641, 9943519, 10470641}};
        bgColor = 1;
        highlightColor = 2;
        normalColor = 3;

        markE = 5;
        shadeTile = null;
        barWidth = 100;
        savedVolume = 0;
        queue = null;
        currentDialog = 0;

        dialogLine = 0;
        healPercent = 6;
        questIndex = 0;
        dialogIndex = -1;
        dialogLines = null;
        textFullyShown = false;
        smsScene = new SmsScene(this);
        boxColorSets = new int[][]{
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
        inventory = new Inventory(this);
        shopItemTypes = new byte[]{36, 37, 38, 51, 52, 53, 54, 55, 56};

        iconIds = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, 1, 2, 6, 7, 8, -1, 14, 13, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 28, 29, 12, 27, 17, 18, 20, -1, -1};
        centerX = 160;
        scrollOffset = 320;
        choiceIndex = 0;
        promoImages = null;
        promoIcons = null;
        promoTexts = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"水浒无双-真龙之剑", "动作手游巅峰之作!", "神兵谱与水浒英雄的渊源!", "快意情仇，英雄气概!", "传奇在你的手中一触即发!", "免费下载(不含通信费)"}, {"宠物王国5-彩虹", "鬼王觉醒，世界危机", "危机来临，谁来救世", "天才贵公子的冒险之旅", "召集伙伴们即刻出发！", "免费下载（不含通信费）"}, {"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"}};
        bounceTimer = 0;
        exitPromoTexts = new String[][]{{"反恐特警3", "看尽警匪恩怨!", "激享火爆枪战！", "免费下载(不含通信费)"}, {"水浒无双-真龙之剑", "神兵谱，江湖情!", "尽在水浒无双!", "免费下载（不含通信费）"}, {"宠物王国5-彩虹", "上百种宠物的搜集之旅！", "帅哥与美女的精彩邂逅！", "免费下载（不含通信费）"}};
        confirmed = false;

        frameTick = 0;
        this.host = host;
        this.moreGames = moreGames;
        screenState = 0;
        // The backdrop and image sets 0, 43 and 26 are loaded first. Screen 0 draws images[0][0]
        // on its first frame, and set 0 is released when the boot screen ends.
        this.backdropTile = ResourceLoader.loadImage("/img/100.png");
        loadImageSet(0);
        loadImageSet(43);
        loadImageSet(26);
        // manFormat must be read straight after readShorts, because ResourceLoader.recordSize
        // describes the file read last. loadMapLayout relies on the same order.
        manData = ResourceLoader.readShorts(this.getClass()
                .getResourceAsStream("/dat/man.gl"));
        manFormat = ResourceLoader.recordSize;
        // instance is set only after images and manData are loaded, but before TextStore
        // is built and the text is read. Anything those later steps reach through instance sees
        // this canvas, not an earlier one.
        instance = this;
        // Text data is read last. updateLabels needs the mode and rows that initTextData has just
        // set.
        textStore = new TextStore(midlet);
        initTextData();
        updateLabels();
    }

    /**
     * Fills smsLabels and smsBase and decides whether smsRows is built. In modes other than
     * 1, smsRows stays null, so readers must allow for that.
     */
    private void initTextData() {
        // Only slots 0 to 4 are filled, so slot 5 of smsLabels keeps its initial empty string.
        smsLabels[0] = TextStore.getFirstLabel();
        smsLabels[1] = TextStore.getSecondLabel();
        smsLabels[2] = TextStore.getThirdLabel();
        smsLabels[3] = TextStore.getFourthLabel();
        smsLabels[4] = TextStore.getFifthLabel();
        TextStore.getFields(1);
        // This replaces the two empty placeholders set in the constructor. Before this call,
        // smsBase always holds two "" entries.
        smsBase = TextStore.getFields(2);
        // The -1 set in the constructor is always overwritten here. After this call smsMode holds
        // whatever mode TextStore reports.
        smsMode = TextStore.getMode();
        // In mode 0 the text is loaded but no layout rows are read, and smsRows stays null.
        if (smsMode == 0) {
            TextStore.load();
            return;
        }
        // Any mode other than 0 and 1 skips TextStore.load and builds no rows.
        if (smsMode == 1) {
            TextStore.load();

            // In mode 1 one row of text is read for every entry.
            smsRows = new String[TextStore.getCount()][];
            for (int index = 0; index < TextStore.getCount(); ++index) {
                // Rows are requested with a 1-based index, so smsRows[0] holds row 1. The 58
                // is passed unchanged for every row.
                smsRows[index] = textStore.getRow(index + 1, 58);
            }
        }
    }


    /**
     * Builds the five number and text pairs from what initTextData read. Mode 0 gives every entry
     * the same number, smsBase[1], and a text that joins smsBase[0], title, the five labels, and
     * the entry's code and data value with fixed separators. Mode 1 copies from smsRows in the row
     * order 0, 4, 1, 3, 2. Other modes leave both arrays holding nulls.
     */
    private void updateLabels() {
        if (smsMode == 0) {
            for (int i = 0; i < 5; i++) {
                smsNumbers[i] = smsBase[1];

                smsTexts[i] = smsBase[0] + " 58 " + title + " Z600 " + smsLabels[0] + " " + smsLabels[1] + " " + smsLabels[2] + " " + smsLabels[3] + " " + smsLabels[4] + " " + codes[i] + " " + dataValues[i] + " Z600";
            }

        } else if (smsMode == 1) {

            // Mode 1 needs at least five rows with two columns each. Column 0 becomes the text and
            // column 1 the number, so entry 1 comes from row 4.
            String[] descriptionTexts = {
                    smsRows[0][0], smsRows[4][0], smsRows[1][0], smsRows[3][0], smsRows[2][0]
            };
            String[] lineText = {
                    smsRows[0][1], smsRows[4][1], smsRows[1][1], smsRows[3][1], smsRows[2][1]
            };

            for (int i = 0; i < 5; i++) {
                smsNumbers[i] = lineText[i];

                smsTexts[i] = descriptionTexts[i];
            }
        }
    }

    /**
     * Runs once, from update on screen 0 at frameTick 5, before initGame, which calls into the
     * menu created here.
     */
    public final void createObjects() {
        player = new Enemy(this, (byte) 0, 1);
        menu = new Menu(this);
    }

    /**
     * Builds the shared systems in this order: text renderer, game data and its sprites, the
     * level, music, the sprite factory, then the menu's init, load and setup. clazz is kept here
     * so static code can open resources later.
     */
    public final void initGame() {
        new TextRenderer();
        gameData = new GameData();
        gameData.loadAllData();
        gameData.loadSprites();
        map = new Level(this);
        music = new Music();
        controller = new SpriteFactory(this);
        clazz = getClass();
        menu.init();
        menu.load();
        menu.setup();
        new ColorTable(new Random());
    }

    /**
     * Refreshes the hero, except during a scene on screen 33.
     */
    private void refreshHero() {
        if (screenState == 33) {
            return;
        }

        player.refresh();
    }

    /**
     * Rebuilds the level for area id at spawn row spawnRow. The transition screen calls it at
     * actionTick 18. It clears the room flags and stage timers, makes a new Level, reloads the map
     * layout, drop data, counters, background, image sets 57 and 70, hero stats and camera,
     * palette entry and prompt values.
     */
    final void loadStage(int id, int spawnRow) {
        flags = new boolean[18];

        resetTimers();

        reset();

        refreshHero();

        map = new Level(this);

        map.load(id, spawnRow);

        syncEnemies();

        loadMapLayout();

        gameData.loadFlopData(chapter);

        resetCounters();

        short bgId;
        // areaData has six shorts per area, and entry 1 is the background id or -1 for none. Area
        // 3 reads index 19 and loads /img/0/<id>.png.
        if ((bgId = gameData.areaData[id * 6 + 1]) != -1) {
            background = ResourceLoader.loadImage(new StringBuffer().append("/img/0/").append(bgId).append(".png").toString());
        }

        images[57] = new Image[1];
        images[57][0] = ResourceLoader.loadImage("/img/57.png");
        images[70] = new Image[1];
        images[70][0] = ResourceLoader.loadImage("/img/70.png");

        // resetCamera also resets the hero's base stats from the chapter's tableData row, not only
        // the camera.
        resetCamera();

        loadPaletteEntry(id);

        ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/prompt.gl"));

        loadPromptValues();
    }

    /**
     * Moves straight on to area id, room 0, without the transition screen. renderWorld calls it
     * with areaId + 1 when the level reports a transition, and the dialog handler calls it with
     * 10. The current area is released before areaId changes.
     */
    private void resetStage(int id, int spawnRow) {
        flags = new boolean[18];

        (map).release(areaId);

        areaId = id;

        roomIndex = 0;

        resetTimers();

        reset();

        refreshHero();

        map = new Level(this);

        map.load(areaId, roomIndex);

        syncEnemies();

        loadImageSet(43);

        loadMapLayout();

        gameData.loadFlopData(chapter);

        resetCounters();

        short bgId;
        if ((bgId = gameData.areaData[(areaId * 6 + 1)]) != -1) {
            background = ResourceLoader.loadImage(
                    new StringBuffer().append("/img/0/").append(bgId).append(".png").toString());
        }

        resetCamera();

        loadPaletteEntry(areaId);

        loadPromptValues();
    }

    /**
     * Copies the three shorts for areaId from /dat/prompt.gl into a new attributes array.
     */
    private void loadPromptValues() {
        short[] promptData = ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/prompt.gl"));

        attributes = new short[3];

        for (int i = 0; i < 3; i++) {
            // Three shorts per stage, so stage 4 reads indices 12 to 14; the file must hold at
            // least (areaId + 1) * 3 values.
            attributes[i] = promptData[areaId * 3 + i];
        }
    }

    /**
     * Reads five values from the chapter's row of tableData: hero attack, defence and level (also
     * stored as element), then cameraX and cameraY. Chapter 2 reads indices 10 to 14.
     */
    private void resetCamera() {
        int row = chapter;

        // rows 13 and above fall back to row 1
        if (row >= 13) {
            row = 1;
        }

        player.atk = gameData.tableData[(row * 5)];
        player.def = gameData.tableData[(row * 5 + 1)];
        player.level = gameData.tableData[(row * 5 + 2)];
        player.element = (byte) gameData.tableData[(row * 5 + 2)];
        cameraX = gameData.tableData[(row * 5 + 3)];
        cameraY = gameData.tableData[(row * 5 + 4)];
    }

    /**
     * Loads portrait headData1[headId] into images[42] when its slot is empty; -1 means no
     * portrait. images[42] must already exist: startLevel creates it with 28 slots, so headData1
     * values must stay below 28.
     */
    static void loadPortrait(int headId) {
        if (headId != -1 && null == images[42][gameData.headData1[headId]]) {
            images[42][gameData.headData1[headId]] = ResourceLoader.loadImage(
                    new StringBuffer().append("/img/42/").append(gameData.headData1[headId]).append(
                            ".png").toString());
        }
    }

    /**
     * Nulls every portrait slot except 0, which holds the HUD portrait that startLevel loads.
     */
    private static void clearPortraits() {
        for (int i = 1; i < images[42].length; i++) {
            images[42][i] = null;
        }
    }

    private static void syncEnemies() {
        enemies = map.actors;
    }

    /**
     * Shows caption file talkId in popup 36 over screen 44. Key 32, 0x10000 or 0x20000 then hands
     * over to scene screen 33.
     */
    final void showCaptionPopup(int talkId) {
        screenState = 44;

        setPopup(36);

        loadingText = ResourceLoader
                .readText(getClass().getResourceAsStream(new StringBuffer().append("/txt/caption/").append(talkId).append(".txt").toString()));
    }

    /**
     * Puts line taskId of /txt/task.txt into loadingText, so taskId must be below the file's line
     * count.
     */
    final void loadTask(int taskId) {
        loadingText = ResourceLoader
                .readLines(getClass().getResourceAsStream("/txt/task.txt"))[taskId];
    }

    /**
     * Draws shop screen 53. It shows two item rows, each with a frame, name glyphs, icon and
     * price, and highlights row menuCursor. Below them come the description of item menuRow +
     * menuCursor and the hero's coins. Row k of the view is item menuRow + k.
     */
    private void drawMenu() {
        drawBackground();

        drawFrame(120, 6, 88, 33, 0);

        drawSpritePair(34, 2, 165, 31, 33, 18);

        drawFrame(55, 45, 210, 100, bgColor);

        for (int buttonY = 32, k = 0; k < 2; k++) {
            int frameColor = normalColor;
            if (k == menuCursor) {
                frameColor = highlightColor;
            }

            buttonY += 40;
            // The five-argument drawFrame is the instance method that draws a layered colour box;
            // the six-argument static drawFrame draws a sprite frame.
            drawFrame(110, buttonY, 110, 20, frameColor);

            // centred on a 280-pixel row, 12 pixels per glyph
            TextRenderer.drawImageRow(
                    graphics, 1, buttonTexts[(14 + menuRow + k)], 280 - buttonTexts[(14 + menuRow + k)].length * 12 >> 1,
                    buttonY + 4, 0);

            graphics.drawImage(images[77][0], 80, buttonY + 10, 3);
            inventory.drawIcon(80, buttonY + 10, menuRow + k);
            // Addition binds tighter than the shift, so this is ((menuRow + k) * 2) + 1, the
            // second of each item's two entries; menuRow 0, k 1 reads index 3.
            drawDigits(gameData.shopData[((menuRow + k << 1) + 1)], 200, buttonY + 7, 24, 17);
        }

        drawFrame(35, 150, 250, 45, 0);
        TextRenderer.drawClippedText(
                graphics, itemDescriptions[menuRow + menuCursor], 40, 155, 240, 35,
                TextRenderer.colorPalette[0]);

        // With six arguments this is a sprite: frame 20 of image set 44 at 130, 220, next to the
        // coin count.
        drawFrame(44, 20, 130, 220, 0, 0);
        drawNumber(player.coins, 170, 220);
        drawBackKeyLabel();
        drawConfirmKeyLabel();
    }

    /**
     * Portal tip dialog on screen 52. It draws portrait 20 on the right, a name strip sized to
     * textLines6[61], and the tip in info, then records in textFullyShown whether the tip fitted.
     */
    private void drawDialog() {

        if (images[42][20] == null) {
            loadPortrait(20);
        }
        drawImageIfPresent(images[42][20], 190, 160, 33);

        // Strip width is the character count times the fixed charSize; drawTiledBackground
        // receives that width plus 10.
        int w = gameData.textLines6[61].length() * TextRenderer.charSize;
        if (shadeTile == null) {
            shadeTile = createFadeImage(50, 50, 204, 4473924);
        }

        drawTiledBackground(0, 136, w + 10, 25);

        drawTiledBackground(0, 160, 320, 80);

        TextRenderer.drawAlignedText(gameData.textLines6[61], 5, 138, 20, 0);

        textFullyShown = TextRenderer.drawPagedText(graphics, info, 5, 165, 310, -1);

        // blink: visible for 4 ticks, hidden for 4
        if (((animTick >> 2) & 1) == 0) {
            graphics.setColor(16776960);
            drawDigits(5, 158, 229, 24, 17);
        }
    }

    /**
     * Draws one frame of the current screen. The whole screen is first cleared to screenFillColor,
     * then the screenState case draws the screen, and finally portraits are released on screens
     * that do not show them. Some cases also change state: screen 0 leaves for 2, screen 1 leaves
     * when loading ends, screen 15 advances animTick, and screen 43 advances the blinds.
     */
    public final void render() {
        // the background flashes red while state 34 is active
        if (controlAct == 34) {
            if ((frameTick / 2 & 1) == 0) {
                this.screenFillColor = 16711680;
            } else {
                this.screenFillColor = 0;
            }
        } else {
            this.screenFillColor = 0;
        }
        fillRectColor(0, 0, 320, 240, this.screenFillColor);

        switch (screenState) {
            // Exit promotion screen: one of three icons with its text rows from exitPromoTexts,
            // and captions for the two soft keys.
            case -1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                if (this.promoIcons == null) {
                    this.promoIcons = new Image[3];

                    try {
                        this.promoIcons[0] = Image.createImage("/push/game1.png");
                        this.promoIcons[1] = Image.createImage("/push/game2.png");
                        this.promoIcons[2] = Image.createImage("/push/game3.png");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // A selectedOption outside 0..2 draws no icon. It is still used as a row index
                // into exitPromoTexts below, so it must name a valid row.
                switch (this.choiceIndex) {
                    case 0:
                        graphics.drawImage(this.promoIcons[0], this.centerX, 15, 17);
                        break;
                    case 1:
                        graphics.drawImage(this.promoIcons[1], this.centerX, 15, 17);
                        break;
                    case 2:
                        graphics.drawImage(this.promoIcons[2], this.centerX, 15, 17);
                        break;
                    default:
                        break;
                }

                graphics.setColor(255, 255, 255);

                for (int line = 0; line < this.exitPromoTexts[this.choiceIndex].length; ++line) {
                    graphics.drawString(this.exitPromoTexts[this.choiceIndex][line], this.centerX, 108 + line * 20, 17);
                }

                graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 225, 36);
                graphics.drawString("\u9000\u51fa", 318, 225, 40);
                break;

            case 0:
                // Boot screen 0. introTicks counts render calls while frameTick counts updates,
                // and the splash covers the logo while introTicks is below 5.
                ResourceLoader.setMode(0);
                if (this.splashImage == null) {
                    try {
                        this.splashImage = Image.createImage("/push/qq.png");
                    } catch (Exception e1) {
                    }
                }

                ++this.introTicks;

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.drawImage(images[0][0], 320 - images[0][0].getWidth() >> 1, 120 - images[0][0].getHeight() / 2, 20);

                if ((this.introTicks < 5) && (frameTick != 20)) {
                    graphics.setColor(255, 147, 0);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.drawImage(this.splashImage, 160, 120, 3);
                }

                // At frameTick 20 the boot screen hands over to sound prompt screen 2 and drops
                // set 0 and the splash image.
                if (frameTick == 20) {
                    screenState = 2;
                    images[0] = null;
                    animTick = 0;
                    this.labels = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/1.txt"));
                    animTick = 0;
                    images[0] = null;
                    this.splashImage = null;
                }
                break;

            // Loading screen 1 shows the tip portrait, the tip, a progress bar and a percentage.
            // It leaves only when the current step is -1 and the time-based percentage has reached
            // 100, so even a fast load shows for 10 seconds.
            case 1:
                drawBackground();
                this.drawBox(10, 20, 300, 200, this.bgColor);
                graphics.drawImage(this.headImage, 160, 100, 33);
                TextRenderer.drawClippedText(graphics, this.loadingText, 15, 115, 290, 60, TextRenderer.colorPalette[0]);
                graphics.setColor(16776960);
                // The bar is loadPercent pixels wide, so a full 100 reaches x = 210.
                graphics.fillRect(110, 207, this.loadPercent, 3);
                TextRenderer.drawAlignedText("\u6e38\u620f\u8f7d\u5165\u4e2d", 140, 182, 17, 16776960);
                TextRenderer.drawAlignedText("" + this.loadPercent, 205, 182, 24, 16711680);
                TextRenderer.drawAlignedText("%", 205, 182, 20, 16776960);

                if ((this.loadSteps[animTick] == -1) && (this.loadPercent == 100)) {
                    if (this.screenAfterLoad == 3) {
                        this.enterTitleScreen();
                        break;
                    }
                    if (this.screenAfterLoad == 8) {
                        this.enterPlay();
                    }
                }
                break;

            // Sound prompt screen 2. In update, key 0x10000 turns sound on and key 0x20000 leaves
            // it off.
            case 2: {
                if (images[27] == null) {
                    loadImageSet(27);
                }

                this.drawBackground();

                TextRenderer.drawAlignedText("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 160, 140, 3, 16711680);

                int[] leftButton = {5, 210, 45, 30};
                this.drawBox(leftButton[0], leftButton[1], leftButton[2], leftButton[3] - 3, 5);
                drawFrame(27, 6, leftButton[0] - 5, leftButton[1], 0, 20);
                drawFrame(43, 59, 18, leftButton[1] + 5, 0, 20);

                int[] rightButton = {270, 210, 45, 30};
                this.drawBox(rightButton[0], rightButton[1], rightButton[2], rightButton[3] - 3, 5);
                drawFrame(27, 6, rightButton[0] + rightButton[2] - 17, rightButton[1], 2, 20);
                drawFrame(43, 60, rightButton[0] + 15, rightButton[1] + 5, 0, 20);
                break;
            }

            // Title screen 3. It needs backdrop set 36, which enterTitleScreen loads.
            case 3:
                graphics.drawImage(images[36][0], 0, 0, 0);
                // The prompt appears only once animTick passes titleIntroSteps.length. It then
                // blinks, showing when animTick / 2 is odd, which is ticks 2..3 of every 4.
                if (animTick > this.titleIntroSteps.length && animTick / 2 % 2 == 1) {
                    TextRenderer.drawAlignedText(this.labels[2], 160, 220, 3, 16776960);
                }
                break;

            // Main menu 4 shows the current entry between two arrows, entry 2 in a different
            // colour, any popup, and the two alternating corner images.
            case 4:
                if (images[36] == null) {
                    images[36] = new Image[1];
                    images[36][0] = ResourceLoader.loadImage("/img/36.png");
                }

                graphics.drawImage(images[36][0], 0, 0, 0);
                drawDirectionArrow(90, 199, -1);
                drawDirectionArrow(214, 199, 1);
                this.drawBox(110, 192, 100, 30, 3);

                if (this.titleMenuIndex == 2) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(0);
                }

                // titleMenuIndex 0 shows fixed text. Any other value indexes labels, so it must be a
                // valid label index.
                if (this.titleMenuIndex == 0) {
                    graphics.drawString("\u65b0\u7684\u5f00\u59cb", 160, 198, 17);
                } else {
                    graphics.drawString(this.labels[this.titleMenuIndex], 160, 198, 17);
                }

                this.drawPopup();

                if (this.sprites == null) {
                    try {
                        this.sprites = new Image[2];
                        this.sprites[0] = Image.createImage("/push/this1.png");
                        this.sprites[1] = Image.createImage("/push/this2.png");
                    } catch (Exception e1) {
                        System.out.println("picthis error");
                    }
                }

                if (this.animFrame / 5 % 2 == 0) {
                    graphics.drawImage(this.sprites[0], 310, 220, 40);
                    break;
                }
                graphics.drawImage(this.sprites[1], 310, 220, 40);
                break;

            case 5:
                this.drawBackground();
                TextRenderer.drawAlignedText("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6e05\u9664\u5b58\u6863\uff1f", 160, 120, 3, 0);
                this.drawBackKeyLabel();
                this.drawConfirmKeyLabel();
                break;

            case 6:
                drawVolume();
                break;

            case 7:
                drawHelp();
                break;

            case 8:
            case 41:
            case 49:
                this.renderCurrentScreen();
                break;

            case 9:
                drawCredits();
                break;

            // Game menu 11 has six rows, each with a box and a fixed row of four set-43 frames.
            // compareSlot gives box type 4 and frame offset 0 for the selected row, and 5 and 1
            // for the others.
            case 11: {
                int[] boxTypes = {4, 5};

                this.drawBackground();
                this.drawConfirmKeyLabel();
                this.drawBackKeyLabel();

                this.drawMenuRow(95, 20, 120, 26, boxTypes[compareSlot(0)], compareSlot(0));
                drawSprite(32, 124, 24, 20);
                drawSprite(33, 142, 24, 20);
                drawSprite(34, 160, 24, 20);
                drawSprite(35, 178, 24, 20);

                this.drawMenuRow(95, 54, 120, 26, boxTypes[compareSlot(1)], compareSlot(1));
                drawSprite(67, 124, 58, 20);
                drawSprite(68, 142, 58, 20);
                drawSprite(47, 160, 58, 20);
                drawSprite(48, 178, 58, 20);

                this.drawMenuRow(95, 88, 120, 26, boxTypes[compareSlot(2)], compareSlot(2));
                drawSprite(68, 124, 92, 20);
                drawSprite(71, 142, 92, 20);
                drawSprite(72, 160, 92, 20);
                drawSprite(73, 178, 92, 20);

                this.drawMenuRow(95, 122, 120, 26, boxTypes[compareSlot(3)], compareSlot(3));
                drawSprite(47, 124, 126, 20);
                drawSprite(48, 142, 126, 20);
                drawSprite(53, 160, 126, 20);
                drawSprite(54, 178, 126, 20);

                this.drawMenuRow(95, 156, 120, 26, boxTypes[compareSlot(4)], compareSlot(4));
                drawSprite(47, 124, 160, 20);
                drawSprite(48, 142, 160, 20);
                drawSprite(61, 160, 160, 20);
                drawSprite(62, 178, 160, 20);

                this.drawMenuRow(95, 190, 120, 26, boxTypes[compareSlot(5)], compareSlot(5));
                drawSprite(67, 124, 194, 20);
                drawSprite(68, 142, 194, 20);
                drawSprite(40, 160, 194, 20);
                drawSprite(41, 178, 194, 20);

                this.drawPopup();
                break;
            }

            // Stage-clear screen 12 draws the world, the clear popup sprite, and frame (80 -
            // animTick) / 16 of set 26. That frame counts down from 5 at animTick 0 and reaches 0
            // at 65; update leaves the screen at 80.
            case 12: {
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);

                if (SpriteFactory.popup != null) {
                    SpriteFactory.popup.draw(0, -120);
                }

                int frame = 0;
                if ((frame += (80 - animTick) / 16) < 0) {
                    frame = 0;
                }

                drawFrame(26, frame, 160, 120, 0, 3);
                this.drawPopup();
                break;
            }

            // Briefing screen 13. For chapters other than 0 it adds the recommended level and
            // weapon. recommendations holds two values per chapter starting with chapter 1, so
            // chapter 3 reads [4] and [5], and the weapon value indexes both weaponNames and
            // highlightPalette.
            case 13:
                this.drawBackground();
                TextRenderer.drawClippedText(graphics, this.briefing, 10, 30, 300, 120, TextRenderer.labelColor);
                graphics.setClip(0, 0, 320, 240);
                this.drawBackKeyLabel();
                this.drawConfirmKeyLabel();

                if (this.chapter != 0) {
                    TextRenderer.drawAlignedText(new StringBuffer().append("\u5efa\u8bae\u7b49\u7ea7\uff1a")
                            .append(gameData.recommendations[this.chapter - 1 << 1]).toString(), 160, 160, 33, TextRenderer.labelColor);
                    TextRenderer.drawAlignedText("\u5efa\u8bae\u6b66\u5668\uff1a",
                            160 - graphics.getFont().stringWidth("\u5efa\u8bae\u6b66\u5668"), 180, 36, TextRenderer.labelColor);
                    TextRenderer.drawAlignedText(this.weaponNames[gameData.recommendations[(this.chapter - 1 << 1) + 1]], 170, 180, 36,
                            TextRenderer.highlightPalette[gameData.recommendations[(this.chapter - 1 << 1) + 1]]);
                    TextRenderer.drawAlignedText("\u5f3a\u5316\u6b66\u5668\u80fd\u8ba9\u6218\u6597\u66f4\u8f7b\u677e", 160, 200, 33, TextRenderer.hintColor);

                    if (map == null) {
                        map = new Level(this);
                    }
                }
                break;

            case 14:
                drawTabs();
                this.drawPopup();
                break;

            // Ending screen 15. animTick advances here as well as in update, and the back caption
            // appears once the scroll has finished.
            case 15:
                ++animTick;
                this.drawBackground();
                this.drawBox(30, 25, 260, 175, 0);
                if (this.endScrollDone) {
                    this.drawBackKeyLabel();
                }
                this.drawTextScroll(this.endLines);
                break;

            case 18:
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);
                this.drawScriptedDialog();
                break;

            // Results screen 20. Chapter 0's title line is drawn whole, while other chapters drop
            // the first four characters of their textLines4 entry. Each rating is drawn by
            // drawGauge as one icon per 20 points.
            case 20: {
                drawBackground();

                int stringWidth;
                if (this.chapter == 0) {
                    stringWidth = graphics.getFont().stringWidth(gameData.textLines4[this.chapter]);
                } else {
                    stringWidth = graphics.getFont().stringWidth(gameData.textLines4[this.chapter].substring(4, gameData.textLines4[this.chapter].length()));
                }

                this.drawPanel(320 - stringWidth - 10 >> 1, 13, stringWidth + 10, 30, 0);

                if (this.chapter == 0) {
                    TextRenderer.drawAlignedText(gameData.textLines4[this.chapter], 160, 28, 3, 0);
                } else {
                    TextRenderer.drawAlignedText(gameData.textLines4[this.chapter].substring(4, gameData.textLines4[this.chapter].length()), 160, 28, 3, 0);
                }

                TextRenderer.drawAlignedText("\u6740\u4eba\u6570\u91cf\uff1a", 128, 60, 24, TextRenderer.labelColor);
                drawGauge(this.killRating, 128, 58);

                TextRenderer.drawAlignedText("\u65e0\u53cc\u6b21\u6570\uff1a", 128, 80, 24, TextRenderer.labelColor);
                drawGauge(this.finisherRating, 128, 78);

                TextRenderer.drawAlignedText("\u5b8c\u6210\u65f6\u95f4\uff1a", 128, 100, 24, TextRenderer.labelColor);
                drawGauge(this.timeRating, 128, 98);

                TextRenderer.drawAlignedText("\u652f\u7ebf\u4efb\u52a1\uff1a", 128, 120, 24, TextRenderer.labelColor);
                drawGauge(this.sideTaskRating, 128, 118);

                TextRenderer.drawAlignedText("\u603b\u8bc4\u4ef7\uff1a", 128, 160, 24, TextRenderer.labelColor);
                drawGauge(this.totalRating, 128, 158);

                this.drawConfirmKeyLabel();
                this.drawPopup();
                break;
            }

            // World map 21 draws the map animation, a marker when the marked chapter differs from
            // the current one, the cursor and the chapter name bar. A name tag appears above the
            // cursor once it sits exactly on the chapter's node, atlasData[chapter * 6] and
            // [chapter * 6 + 1].
            case 21:
                this.drawBackground();
                this.drawBox(45, 5, 230, 210, 1);
                this.worldMapAnim.advanceFrame();
                this.worldMapAnim.draw(-40, 5);

                if (this.chapter != this.iconId && this.iconId != -1) {
                    this.mapMarker.draw(-40, -75);
                    if ((frameTick & 1) == 0) {
                        this.mapMarker.update();
                    }
                }

                this.cursor.draw(-40, -75);
                this.drawBox(45, 210, 230, 25, 0);

                if (this.chapter != 13) {
                    int stringWidth = graphics.getFont().stringWidth(gameData.textLines4[this.chapter]);
                    graphics.setColor(0);
                    graphics.drawString(gameData.textLines4[this.chapter], 320 - stringWidth >> 1, 212, 0);

                    if ((this.cursor.x == gameData.atlasData[this.chapter * 6]) &&
                            (this.cursor.y == gameData.atlasData[this.chapter * 6 + 1])) {
                        // Tag width is 12 pixels per glyph plus 10, centred on the cursor and
                        // shifted 15 pixels right.
                        int labelWidth = 10 + buttonTexts[this.chapter].length * 12;
                        this.drawBox(this.cursor.x - (labelWidth >> 1) + 15, this.cursor.y - 20, labelWidth, 20, 2);
                        TextRenderer.drawImageRow(graphics, 3, buttonTexts[this.chapter], this.cursor.x - (labelWidth >> 1) + 5 + 15, this.cursor.y - 20 + 4, 0);
                    }
                }

                drawSprite(40, 5, 235, 36);
                drawSprite(41, 22, 235, 36);
                drawSprite(57, 298, 235, 40);
                drawSprite(58, 315, 235, 40);
                this.drawPopup();
                break;

            case 27:
                drawRecordsScreen();
                break;

            case 33:
                drawTransition();
                break;

            case 35:
                this.renderCurrentScreen();
                break;

            case 40:
                drawBackground();
                this.drawBackKeyLabel();
                drawFrame(43, 21, 150, 80, 0, 24);
                drawFrame(43, 22, 170, 80, 0, 20);
                break;

            case 42:
                drawBackground();
                TextRenderer.drawWrappedText(graphics, this.captionText, 20, 40, 200, 0, false);
                TextRenderer.drawAlignedText("\u63095\u952e\u7ee7\u7eed", 160, 210, 17, 0);
                break;

            // Transition screen 43 draws the world or the scene, then the blinds at animTimer;
            // actionTick counts the frames shown.
            case 43:
                drawTransition();
                switch (this.transitionPhase) {
                    case 0:
                        ++this.animTimer;
                        ResourceLoader.drawBlinds(this.transitionPhase, this.animTimer);
                        break;
                    case 1:
                        ++this.animTimer;
                        ResourceLoader.drawBlinds(this.transitionPhase, this.animTimer);
                        break;
                    case 3:
                        --this.animTimer;
                        ResourceLoader.drawBlinds(this.transitionPhase, this.animTimer);
                        break;
                    default:
                        break;
                }
                ++this.actionTick;
                break;

            case 44:
                this.renderCurrentScreen();
                this.drawPopup();
                break;

            case 45:
                this.drawBackground();
                TextRenderer.drawAlignedText("\u6e38\u620f\u6682\u505c", 160, 120, 3, 0);
                this.drawBackKeyLabel();
                break;

            case 46:
                eventEffect.update();
                break;

            case 47:
                this.drawRewardScreen();
                this.drawPopup();
                break;

            case 48:
                this.drawUpgradeScreen();
                this.drawPopup();
                break;

            case 50:
                this.smsScene.render();
                break;

            case 51:
                this.smsScene.drawMenu();
                break;

            case 52:
                this.renderWorld(this.cameraTargetX, this.cameraTargetY);
                this.drawDialog();
                break;

            case 53:
                this.drawMenu();
                this.drawPopup();
                break;

            case 54:
                graphics.setColor(16711680);
                graphics.drawString(this.debugText, 0, 20, 0);
                break;

            // Promotion screen 60. The three thumbnails change with choiceIndex and the arrows
            // shift 5 pixels every 5 animFrame counts. A bar grows with animFrame, the notice
            // scrolls at scrollOffset, and the text rows are clipped to a 50-pixel band and slide
            // with bounceTimer.
            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);

                if ((this.promoImages == null) || (this.promoIcons == null)) {
                    this.promoImages = new Image[9];
                    this.promoIcons = new Image[3];

                    try {
                        this.promoImages[0] = Image.createImage("/push/loading.png");
                        this.promoImages[1] = Image.createImage("/push/11.png");
                        this.promoImages[2] = Image.createImage("/push/21.png");
                        this.promoImages[3] = Image.createImage("/push/31.png");
                        this.promoImages[4] = Image.createImage("/push/12.png");
                        this.promoImages[5] = Image.createImage("/push/22.png");
                        this.promoImages[6] = Image.createImage("/push/32.png");
                        this.promoImages[7] = Image.createImage("/push/left.png");
                        this.promoImages[8] = Image.createImage("/push/right.png");
                        this.promoIcons[0] = Image.createImage("/push/game1.png");
                        this.promoIcons[1] = Image.createImage("/push/game2.png");
                        this.promoIcons[2] = Image.createImage("/push/game3.png");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                switch (this.choiceIndex) {
                    case 0:
                        graphics.drawImage(this.promoImages[4], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.promoImages[2], this.centerX, 217, 33);
                        graphics.drawImage(this.promoImages[3], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.promoIcons[0], this.centerX, 34, 17);
                        break;
                    case 1:
                        graphics.drawImage(this.promoImages[1], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.promoImages[5], this.centerX, 217, 33);
                        graphics.drawImage(this.promoImages[3], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.promoIcons[1], this.centerX, 34, 17);
                        break;
                    case 2:
                        graphics.drawImage(this.promoImages[1], this.centerX - 44, 217, 33);
                        graphics.drawImage(this.promoImages[2], this.centerX, 217, 33);
                        graphics.drawImage(this.promoImages[6], this.centerX + 44, 217, 33);
                        graphics.drawImage(this.promoIcons[2], this.centerX, 34, 17);
                        break;
                    default:
                        break;
                }

                if (this.animFrame / 5 % 2 == 0) {
                    graphics.drawImage(this.promoImages[7], 5, 207, 36);
                    graphics.drawImage(this.promoImages[8], 315, 207, 40);
                } else {
                    graphics.drawImage(this.promoImages[7], 10, 207, 36);
                    graphics.drawImage(this.promoImages[8], 310, 207, 40);
                }

                graphics.drawImage(this.promoImages[0], this.centerX, 232, 33);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(105, 225, this.animFrame << 1, 6);
                graphics.drawString(this.promoTexts[3][0], this.scrollOffset, 8, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 235, 36);
                graphics.drawString("\u8fd4\u56de", 318, 235, 40);
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 130, 320, 50);

                for (int line = 0; line < this.promoTexts[this.choiceIndex].length; line++) {
                    graphics.drawString(this.promoTexts[this.choiceIndex][line], this.centerX, 146 + line * 20 + this.bounceTimer, 17);
                }
                break;

            // Practice-area price screen 61. chapter must be 10, 11 or 12 to index costs[chapter -
            // 10].
            case 61: {
                String[] costs = {"500", "800", "1500"};

                this.drawBackground();
                this.drawBackKeyLabel();
                this.drawConfirmKeyLabel();
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("\u8fdb\u5165\u7ec3\u529f\u533a\u5c06\u82b1\u8d39\uff1a")
                        .append(costs[this.chapter - 10]).toString(), 80, 100, 0);
                drawFrame(44, 20, 140, 150, 0, 17);
                drawDigits(this.player.coins, 180, 150, 24, 17);
                this.drawPopup();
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
            if ((images[42].length == 1) &&
                    (images[42][0] != null)) {
                return;
            }
            clearPortraits();
        }
    }

    /**
     * Starts an eight-step shake; updateFrame reads shakeTimer and counts it down.
     */
    static void startScreenShake() {
        shakeTimer = 7;
    }

    /**
     * Switches to dialog screen 18 and remembers returnState for when the dialog ends.
     */
    final void showScreen(int returnState) {
        defaultState = returnState;
        screenState = 18;
    }

    /**
     * World update for dialog screen 18. The hero has no target, and combat and frame logic still
     * run, but tick does not run, so enemies are not updated.
     */
    private void updateDuringDialog() {
        this.player.setTarget(null);
        updateCombat();
        updateFrame();
        SpriteFactory.refresh();
    }

    /** Per-frame update: handles the current screen's input, then advances its state. */
    public final void update() {
        if (flagOn) {
            flagOn = false;
            return;
        }
        // While shakeTimer is negative, the frame period is set to 60 on every update.
        if (shakeTimer < 0) {
            host.setPeriod(60);
        }
        // Pause screen 45 freezes both frame counters.
        if (screenState != 45) {
            frameTick++;
            animTick++;
        }
        // playTicks counts frames on screen 8, except during phase 1.
        if (phase != 1 && screenState == 8) {
            playTicks++;
        }
        // during play, input is read only once the state allows it
        if (screenState != 8 || stageTicks >= 5 || phase == 3) {
            screenInput:
            switch (screenState) {
                // Exit promotion: key 0x20000 leaves without choosing and key 0x10000 selects
                // choiceIndex. Both ask the host to check for exit.
                case -1:
                    if (Keys.isPressed(0x20000)) {
                        music.stop();
                        host.requestExitCheck();
                        moreGames.active = false;
                    }
                    if (Keys.isPressed(0x10000)) {
                        moreGames.select(choiceIndex);
                        host.requestExitCheck();
                    }
                    break;
                case 2:
                    if (Keys.isPressed(0x10000)) {
                        soundOn = true;
                        musicVolume = 4;
                        music.musicEnabled = true;
                        // musicList is indexed by screen code, here 2.
                        music.play(gameData.musicList[screenState]);
                        enterTitleScreen();
                        break;
                    }
                    if (Keys.isPressed(0x20000)) {
                        musicVolume = 0;
                        enterTitleScreen();
                    }
                    break;
                case 3:
                    // The screen waits until animTick has counted titleIntroSteps.length frames before key
                    // 32 is accepted.
                    if (animTick >= titleIntroSteps.length && Keys.isPressed(32)) {
                        enterMainMenu();
                    }
                    break;
                case 4:
                    if (Keys.isPressed(16)) {
                        titleMenuIndex = titleMenuIndex > 0 ? titleMenuIndex - 1 : indices.length - 1;
                    } else if (Keys.isPressed(64)) {
                        titleMenuIndex = titleMenuIndex < indices.length - 1 ? titleMenuIndex + 1 : 0;
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        if (menuState != 0) {
                            break;
                        }
                        switch (titleMenuIndex) {
                            case 0:
                                // A new game with a save first asks on screen 5, with 4 pushed to
                                // return to. Without a save it goes straight to loading, and
                                // roomIndex starts at 0.
                                if (saveFlag == 1) {
                                    screenState = 5;
                                    pushScreen(4);
                                    break;
                                }
                                startLevel(8);
                                roomIndex = 0;
                                break;
                            case 1:
                                if (saveFlag == 1) {
                                    // Continue opens the world map only when a save exists.
                                    // Otherwise popup 57 shows, and the second switch closes it
                                    // after 15 frames. The title backdrop is freed in both cases.
                                    enterWorldMap(1);
                                } else {
                                    setPopup(57);
                                    noSaveTimer = 0;
                                }
                                images[36] = null;
                                break;
                            case 2:
                                moreGames.open();
                                break;
                            case 3:
                                screenState = 27;
                                loadImageSet(43);
                                menu.refresh();
                                menuCursor = 0;
                                menuRow = 0;
                                break;
                            case 4:
                                enterVolumeScreen(4);
                                break;
                            case 5:
                                enterHelp(4);
                                break;
                            case 6:
                                screenState = 9;
                                break;
                            case 7:
                                if (soundOn) {
                                    music.stop();
                                    soundOn = false;
                                }
                                // choiceIndex becomes random(2) + 1 and selects the exit promotion
                                // shown on screen -1.
                                choiceIndex = ResourceLoader.random(2) + 1;
                                screenState = -1;
                                break;
                            default:
                                break;
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        // savedVolume keeps the volume level so screens 45 and 60 can restore it
                        // when music restarts.
                        screenState = 60;
                        savedVolume = musicVolume;
                        music.stop();
                    }
                    Keys.clear();
                    break;
                case 5:
                    if (Keys.isPressed(0x10000)) {
                        // Confirming clears progress: the host restarts the game and the menu
                        // resets saved progress.
                        host.restartGame();
                        menu.resetProgress();
                        break;
                    }
                    if (Keys.isPressed(0x20000)) {
                        enterMainMenu();
                    }
                    break;
                case 6:
                    if (Keys.isHeld(16)) {
                        // Volume musicVolume stays within 0 to 9. Raising it from silence starts the
                        // current track when music is off.
                        if (musicVolume > 0) {
                            musicVolume--;
                            music.setVolume(musicVolume);
                            // setVolume(0) turned music off; raising the volume turns it on again
                            if (musicVolume == 0) {
                                soundOn = false;
                            }
                        }
                    } else if (Keys.isHeld(64)) {
                        if (musicVolume < 9) {
                            musicVolume++;
                            if (musicVolume > 0 && !soundOn) {
                                soundOn = true;
                                music.musicEnabled = true;
                                music.play(music.trackId);
                                music.setVolume(musicVolume);
                            } else {
                                music.setVolume(musicVolume);
                            }
                        }
                    } else if (Keys.isHeld(0x20000)) {
                        // Leaving the volume screen restarts the track when volume is above 0 but
                        // music was off, and applies the volume unless both are off. It then
                        // returns to the pushed screen.
                        if (musicVolume != 0 || soundOn) {
                            if (musicVolume > 0 && !soundOn) {
                                soundOn = true;
                                music.musicEnabled = true;
                                music.play(music.trackId);
                            }
                            music.setVolume(musicVolume);
                        }
                        returnToPreviousScreen();
                    }
                    break;
                case 7:
                    // Help has three pages, 0 to 2, which wrap around; drawHelp shows page
                    // menuCursor.
                    if (Keys.isHeld(16)) {
                        menuCursor = menuCursor > 0 ? menuCursor - 1 : 2;
                    } else if (Keys.isHeld(64)) {
                        if (menuCursor == 2) {
                            menuCursor = 0;
                        } else {
                            menuCursor++;
                        }
                    } else if (!Keys.isHeld(32) && Keys.isHeld(0x20000)) {
                        returnToPreviousScreen();
                    }
                    break;
                case 8:
                    handlePlayInput();
                    break;
                case 9:
                    if (Keys.isHeld(0x20000)) {
                        screenState = 4;
                    }
                    break;
                case 11:
                    if (Keys.isPressed(4)) {
                        // menuRow wraps over six entries, 0 to 5.
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = 5;
                        }
                    } else if (Keys.isPressed(256)) {
                        if (menuRow < 5) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000) || Keys.isPressed(0x40000)) {
                        // Any popup other than the 52 and 53 confirmations is closed by a confirm
                        // press instead of acting on menuRow.
                        if (menuState != 0 && menuState != 52 && menuState != 53) {
                            setPopup(0);
                            break;
                        }
                        switch (menuRow) {
                            // Row 0 opens SMS menu screen 51 with the game menu pushed, unless
                            // counters[0] is 0, which shows popup 56.
                            case 0:
                                if (counters[0] == 0) {
                                    setPopup(56);
                                    break;
                                }
                                pushScreen(screenState);
                                screenState = 51;
                                smsScene.open();
                                break;
                            case 1:
                                // screenState takes the popped screen here. Music for screen 8
                                // starts for every result except 21.
                                if ((screenState = popScreen()) != 21) {
                                    playScreenMusic(8);
                                }
                                break;
                            // Row 2 needs a second confirm through popup 52. It then saves and
                            // returns to the world map, except in chapter 0, which shows popup 51.
                            case 2:
                                if (menuState != 52) {
                                    setPopup(52);
                                    break screenInput;
                                }
                                if (chapter != 0) {
                                    menu.save();
                                    enterWorldMap(chapter);
                                } else {
                                    setPopup(51);
                                }
                                break;
                            case 3:
                                // Rows 3 and 4 open the volume and help screens with 11 pushed as
                                // the screen to come back to.
                                enterVolumeScreen(11);
                                break;
                            case 4:
                                enterHelp(11);
                                break;
                            // Row 5 asks with popup 53, then closes it and goes to the main menu.
                            case 5:
                                if (menuState != 53) {
                                    setPopup(53);
                                    break screenInput;
                                }
                                setPopup(0);
                                enterMainMenu();
                                break;
                            default:
                                break;
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        if (menuState != 0) {
                            setPopup(0);
                            break;
                        }
                        // Back leaves for the popped screen. Music restarts only when that
                        // screen is 8 or 21.
                        screenState = popScreen();
                        if (screenState == 8) {
                            playScreenMusic(screenState);
                        }
                        if (screenState == 21) {
                            playScreenMusic(screenState);
                        }
                    }
                    Keys.clear();
                    break;
                // Stage-clear screen: key 32 with popup 43 open opens status page 1. Play input is
                // still handled as usual.
                case 12:
                    if (Keys.isPressed(32)) {
                        switch (menuState) {
                            case 43:
                                setPopup(0);
                                openStatusScreen();
                                statusPage = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    handlePlayInput();
                    break;
                case 13:
                    if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        // Practice chapters 10 to 12. The first entry is free and sets counters[6]
                        // to 1 before loading; after that, price screen 61 asks for payment.
                        if (chapter == 10 || chapter == 11 || chapter == 12) {
                            if (counters[6] == 1) {
                                screenState = 61;
                                confirmed = false;
                                break;
                            }
                            if (counters[6] == 0) {
                                counters[6] = 1;
                                menu.saveUnlock();
                                startLevel(8);
                            }
                            break;
                        }
                        startLevel(8);
                    } else if (Keys.isPressed(0x20000)) {
                        // Back from the briefing goes to the title without a save and to the world
                        // map with one.
                        if (saveFlag == 0) {
                            enterTitleScreen();
                        } else {
                            enterWorldMap(chapter);
                        }
                    }
                    break;
                case 14:
                    handleNavInput();
                    break;
                case 15:
                    if (endScrollDone && Keys.isPressed(0x20000)) {
                        enterTitleScreen();
                    }
                    break;
                case 18:
                    handleInput();
                    Keys.clear();
                    break;
                case 20:
                    if (Keys.isPressed(0x10000)) {
                        initRewards();
                        setPopup(0);
                    }
                    break;
                case 21:
                    if (menuState == 0) {
                        // Each chapter has six atlasData shorts: node x and y, then the chapters
                        // reached with keys 4, 256, 16 and 64 at [2], [3], [4] and [5]. A move is
                        // taken only while the cursor rests on the current node, and only if the
                        // neighbour is unlocked and, when below 10, not above level. A neighbour
                        // of -1 leaves chapter unchanged.
                        if (Keys.isPressed(4)) {
                            if (cursor.x == gameData.atlasData[chapter * 6] && cursor.y == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 2] > level && gameData.atlasData[chapter * 6 + 2] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 2])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 2] == -1 ? chapter : gameData.atlasData[chapter * 6 + 2];
                                cursorTargetX = gameData.atlasData[chapter * 6];
                                cursorTargetY = gameData.atlasData[chapter * 6 + 1];
                                // cursorTargetX and cursorTargetY become the target column and row that the
                                // per-frame step below steers to. The 6 is the travel speed,
                                // dropped back to 3 on arrival.
                                cursorSpeed = 6;
                            }
                        } else if (Keys.isPressed(16)) {
                            if (cursor.x == gameData.atlasData[chapter * 6] && cursor.y == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 4] > level && gameData.atlasData[chapter * 6 + 4] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 4])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 4] == -1 ? chapter : gameData.atlasData[chapter * 6 + 4];
                                cursorTargetX = gameData.atlasData[chapter * 6];
                                cursorTargetY = gameData.atlasData[chapter * 6 + 1];
                                cursorSpeed = 6;
                                // cursor.direction turns the cursor sprite: -1 for key 16, 1 for
                                // key 64.
                                cursor.direction = -1;
                            }
                        } else if (Keys.isPressed(64)) {
                            if (cursor.x == gameData.atlasData[chapter * 6] && cursor.y == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 5] > level && gameData.atlasData[chapter * 6 + 5] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 5])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 5] == -1 ? chapter : gameData.atlasData[chapter * 6 + 5];
                                cursorTargetX = gameData.atlasData[chapter * 6];
                                cursorTargetY = gameData.atlasData[chapter * 6 + 1];
                                cursorSpeed = 6;
                                cursor.direction = 1;
                            }
                        } else if (Keys.isPressed(256)) {
                            if (cursor.x == gameData.atlasData[chapter * 6] && cursor.y == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 3] > level && gameData.atlasData[chapter * 6 + 3] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 3])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 3] == -1 ? chapter : gameData.atlasData[chapter * 6 + 3];
                                cursorTargetX = gameData.atlasData[chapter * 6];
                                cursorTargetY = gameData.atlasData[chapter * 6 + 1];
                                cursorSpeed = 6;
                            }
                        } else if (Keys.isPressed(32)) {
                            // Key 32 enters the selected chapter after the first-visit, payment
                            // and practice checks. A chapter above level, or a practice chapter
                            // not yet unlocked, shows popup 9 instead.
                            if (chapter == 1 && firstVisit) {
                                setPopup(31);
                                break;
                            }
                            if (counters[0] == 0 && chapter == 1) {
                                smsScene.enter(0);
                                break;
                            }
                            // At level 3, before the practice area has been entered, popup 49
                            // sends the player there unless chapter 10 or 13 is selected.
                            if (chapter != 10 && chapter != 13 && level == 3 && counters[6] == 0) {
                                setPopup(49);
                                break;
                            }
                            setPopup(0);
                            if (chapter > level && chapter < 10) {
                                setPopup(9);
                            } else if (level < 2 && chapter == 10) {
                                setPopup(9);
                            } else if (level < 5 && chapter == 11) {
                                setPopup(9);
                            } else if (level < 8 && chapter == 12) {
                                setPopup(9);
                            } else {
                                areaId = chapter;
                                roomIndex = 0;
                                // Chapter 13 loads straight away; other chapters show the briefing
                                // from /txt1/war.txt first.
                                if (chapter == 13) {
                                    startLevel(8);
                                } else {
                                    briefing = ResourceLoader.readLines(getClass().getResourceAsStream("/txt1/war.txt"))[chapter];
                                    screenState = 13;
                                }
                                animTick = 0;
                                setPopup(0);
                                // The world-map image sets 68 and 73 are released when a stage is
                                // entered.
                                images[68] = null;
                                images[73] = null;
                            }
                        } else if (Keys.isPressed(0x10000)) {
                            openGameMenu();
                        } else if (Keys.isPressed(0x20000)) {
                            openStatusScreen();
                        }
                    } else {
                        // With a popup open, key 32 closes popup 49 and key 1 closes any popup.
                        if (Keys.isPressed(32) && menuState == 49) {
                            setPopup(0);
                            break;
                        }
                        if (Keys.isPressed(1) && menuState != 0) {
                            setPopup(0);
                        }
                    }
                    Keys.clear();
                    break;
                // Records screen 27. Confirm opens popup 10 for stage menuCursor + menuRow, and
                // key 0x20000 resets the cursor pair and goes to the main menu.
                case 27:
                    if (menuState == 0) {
                        if (Keys.isPressed(4)) {
                            if (menuRow > 0) {
                                menuRow--;
                            } else if (menuRow == 0 && menuCursor > 0) {
                                menuCursor--;
                            } else if (menuRow == 0 && menuCursor == 0) {
                                // menuRow (0 to 3) and pageIndex (0 to 4) step together as one
                                // cursor over 20 places. Moving back from the first place wraps to
                                // the last, and forward from the last wraps to the first.
                                menuRow = 3;
                                menuCursor = 4;
                            }
                        } else if (Keys.isPressed(256)) {
                            if (menuRow < 3) {
                                menuRow++;
                            } else if (menuRow == 3 && menuCursor < 4) {
                                menuCursor++;
                            } else if (menuRow == 3 && menuCursor == 4) {
                                menuRow = 0;
                                menuCursor = 0;
                            }
                        } else if (Keys.isPressed(0x10000) || Keys.isPressed(32)) {
                            setPopup(10);
                        } else if (Keys.isPressed(0x20000)) {
                            menuRow = 0;
                            menuCursor = 0;
                            enterMainMenu();
                        }
                        break;
                    }
                    if (menuState == 10 && Keys.isPressed(0x20000)) {
                        setPopup(0);
                    }
                    break;
                // Screen 35 starts when a stunned enemy is near the idle hero. The direction keys
                // walk as in play and try the room exits, except in chapter 0 room 2.
                case 35:
                    if (Keys.isPressed(4)) {
                        // Chapter 0 with roomIndex 2 locks all movement.
                        if (chapter == 0 && roomIndex == 2) {
                            break;
                        }
                        if (player.state == Enemy.ST_IDLE || player.state == 22) {
                            player.setState(Enemy.ST_WALK);
                            player.setWalk(3);
                        }
                        if (player.state == Enemy.ST_WALK) {
                            player.setWalk(3);
                        }
                        tryExitRoom(0);
                    } else if (Keys.isPressed(256)) {
                        if (chapter == 0 && roomIndex == 2) {
                            break;
                        }
                        if (player.state == Enemy.ST_IDLE || player.state == 22) {
                            player.setState(Enemy.ST_WALK);
                            player.setWalk(4);
                        }
                        if (player.state == Enemy.ST_WALK) {
                            player.setWalk(4);
                        }
                        tryExitRoom(1);
                    } else if (Keys.isPressed(16)) {
                        if (chapter == 0 && roomIndex == 2) {
                            break;
                        }
                        if (player.state == Enemy.ST_IDLE || player.state == 22) {
                            player.setState(Enemy.ST_WALK);
                            player.setWalk(-1);
                        }
                        if (player.state == Enemy.ST_WALK) {
                            player.setWalk(-1);
                        } else if (player.count >= 10) {
                            player.setWalk(-1);
                        }
                        tryExitRoom(2);
                    } else if (Keys.isPressed(64)) {
                        if (chapter == 0 && roomIndex == 2) {
                            break;
                        }
                        if (player.state == Enemy.ST_IDLE || player.state == 22) {
                            player.setState(Enemy.ST_WALK);
                            player.setWalk(1);
                        }
                        if (player.state == Enemy.ST_WALK) {
                            player.setWalk(1);
                        } else if (player.count >= 10) {
                            player.setWalk(1);
                        }
                        tryExitRoom(3);
                    } else if (Keys.isPressed(8)) {
                        startScreenShake();
                        if (menuState == 0) {
                            player.addGold(5);
                            player.finishStunned();
                            finisherCount++;
                            hud.progress++;
                            screenState = 8;
                        }
                    } else if (Keys.isPressed(1) && menuState != 0) {
                        fadeTimer = 3;
                    }
                    break;
                case 40:
                    if (Keys.isPressed(0x20000)) {
                        if (saveFlag == 1) {
                            enterWorldMap(chapter);
                        } else {
                            enterTitleScreen();
                        }
                    }
                    break;
                case 42:
                    if (Keys.isPressed(32) || Keys.isPressed(0x4000)) {
                        screenState = 33;
                    }
                    break;
                case 44:
                    if (Keys.isPressed(32)) {
                        screenState = 33;
                        setPopup(0);
                    }
                    if (Keys.isPressed(0x10000)) {
                        screenState = 33;
                        setPopup(0);
                    } else if (Keys.isPressed(0x20000)) {
                        screenState = 33;
                        setPopup(0);
                    }
                    Keys.clear();
                    break;
                case 45:
                    if (Keys.isPressed(0x20000)) {
                        // A 45 popped from the stack is dropped and the next entry used, so this
                        // screen does not reopen itself.
                        if ((screenState = popScreen()) == 45) {
                            screenState = popScreen();
                        }
                        // Music resumes at the volume saved in savedVolume when leaving for any
                        // screen but -1 and 60. musicResumeCount counts these resumes.
                        if (soundOn && screenState != -1 && screenState != 60) {
                            musicResumeCount++;
                            music.musicEnabled = true;
                            music.play(music.trackId);
                            music.setVolume(savedVolume);
                        }
                    }
                    break;
                case 47:
                    // Popup 46 (not enough coins) on the reward screen: key 0x10000 opens SMS
                    // purchase 2 and key 0x20000 closes it.
                    if (menuState == 46) {
                        if (Keys.isPressed(0x10000)) {
                            smsScene.enter(2);
                            setPopup(0);
                        } else if (Keys.isPressed(0x20000)) {
                            setPopup(0);
                        }
                        Keys.clear();
                    }
                    if (Keys.isPressed(32)) {
                        // With any popup open, this confirm only sets menuState to 0 rather than
                        // going through setPopup.
                        if (menuState != 0) {
                            menuState = 0;
                            break;
                        }
                        // Key 32 steps through the cards. Step 0 starts the turn, step 1 jumps
                        // ahead to the pick, step 2 picks the card under menuCursor, and step 3
                        // continues or buys another pick.
                        switch (rewardStep) {
                            case 0:
                                animTick = 0;
                                rewardStep = 1;
                                break;
                            case 1:
                                if (rewardStep == 0 || rewardStep == 1) {
                                    rewardStep = 2;
                                    animTick = 70;
                                    // Entering the pick step starts animTick at 70 and sets
                                    // entries 1, 3 and 5 of rewardIconOffsets to 18 before the rewards are
                                    // shuffled.
                                    rewardIconOffsets[1] = rewardIconOffsets[3] = rewardIconOffsets[5] = 18;
                                    shuffleRewards();
                                }
                                break;
                            case 2:
                                // A card can be picked only once. revealTicks restarts so that
                                // drawRewardScreen plays its reveal.
                                if (pickedFlags[menuCursor] == 0) {
                                    pickedFlags[menuCursor] = 1;
                                    pickIndex = menuCursor;
                                    revealTicks[pickIndex] = 0;
                                }
                                break;
                            case 3:
                                // Step 3 continues only when the three picks form flags 1, 1, 2 or
                                // menuRow is 1. Otherwise, while picks remain, bonuses[6] coins
                                // buy another pick round back at step 2, or stage 46 reports too
                                // few coins.
                                if (pickedFlags[0] != 0 && pickedFlags[1] != 0 && pickedFlags[2] != 0 || menuRow != 0) {
                                    if (pickedFlags[0] == 1 && pickedFlags[1] == 1 && pickedFlags[2] == 2 || menuRow == 1) {
                                        menu.save();
                                        enterWorldMap(chapter);
                                    }
                                    break;
                                }
                                if (player.coins >= bonuses[6]) {
                                    rewardStep = 2;
                                    player.coins -= bonuses[6];
                                    break;
                                }
                                setPopup(46);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Keys 64 and 16 move the card selector between 0 and 2 without wrapping.
                    if (Keys.isPressed(64)) {
                        menuCursor = menuCursor < 2 ? menuCursor + 1 : menuCursor;
                    } else if (Keys.isPressed(16)) {
                        menuCursor = menuCursor > 0 ? menuCursor - 1 : menuCursor;
                    } else if (!Keys.isPressed(256) && !Keys.isPressed(4)) {
                        // Key 2 alone restarts the reward screen through initRewards.
                        if (!Keys.isPressed(1) && Keys.isPressed(2)) {
                            initRewards();
                        }
                    } else if (pickedFlags[0] == 0 || pickedFlags[1] == 0 || pickedFlags[2] == 0) {
                        // Up and down flip menuRow between 0 and 1, but only while a card is
                        // still unpicked.
                        menuRow = 1 - menuRow;
                    }
                    break;
                case 48:
                    // Upgrade screen 48. Popup 46 offers a coin purchase, popup 38 confirms the
                    // upgrade, and other popups close on key 32, 0x10000 or 0x20000.
                    if (menuState == 46) {
                        if (Keys.isPressed(0x10000)) {
                            smsScene.enter(2);
                            if (menuState != 56) {
                                setPopup(0);
                            }
                        } else if (Keys.isPressed(0x20000)) {
                            setPopup(0);
                        }
                        Keys.clear();
                    } else if (menuState == 38) {
                        if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                            if (menuState == 56) {
                                setPopup(0);
                                break;
                            } else if (menuCursor == 0) {
                                menuCursor = 1;
                                break;
                            } else if (player.weaponTier < 4) {
                                // needData holds two values per tier: the experience needed at
                                // tier * 2 and the coins at tier * 2 + 1. Tier 1 reads [2] and
                                // [3].
                                if (player.coins >= gameData.needData[(player.weaponTier << 1) + 1] && player.exp >= gameData.needData[player.weaponTier << 1]) {
                                    player.coins -= gameData.needData[(player.weaponTier << 1) + 1];
                                    // Before the tier rises, the bonus of every stat level bought
                                    // at the current tier is added to player.total: seven stats,
                                    // with player.levels[i] levels each.
                                    for (int i = 0; i < 7; i++) {
                                        int j = 0;
                                        while (j < player.levels[i]) {
                                            player.total += player.bonusFor(player.weaponTier, j, i);
                                            j++;
                                        }
                                    }
                                    // tileIds is indexed by the new tier, so new tiers 1 to 4 pick
                                    // 4, 5, 6 and 8.
                                    byte[] tileIds = new byte[]{
                                        3, 4, 5, 6, 8
                                    };
                                    player.setWeaponTier(player.weaponTier + 1, 2, tileIds[player.weaponTier + 1]);
                                    menu.save();
                                    setPopup(47);
                                    break;
                                } else if (player.exp < gameData.needData[player.weaponTier << 1]) {
                                    setPopup(45);
                                    break;
                                } else if (player.coins < gameData.needData[(player.weaponTier << 1) + 1]) {
                                    setPopup(46);
                                    break;
                                }
                            }
                        }
                    } else if (menuState != 0) {
                        if (Keys.isPressed(32) || Keys.isPressed(0x20000) || Keys.isPressed(0x10000)) {
                            setPopup(0);
                        }
                        Keys.clear();
                    }
                    // Without a popup, keys 16 and 64 switch between requirements (0) and stats
                    // (1). Confirm on the stats page opens popup 38 below tier 4, and back returns
                    // to the pushed screen and saves.
                    if (Keys.isPressed(16) || Keys.isPressed(64)) {
                        menuCursor = 1 - menuCursor;
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        if (menuCursor == 0) {
                            menuCursor = 1;
                        } else if (player.weaponTier < 4) {
                            setPopup(38);
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        if (menuState != 0) {
                            setPopup(0);
                            break;
                        }
                        screenState = popScreen();
                        menu.save();
                    }
                    break;
                case 49:
                    // Reward pages: key 32 closes page 15 or 16 (page 16 also removes the two
                    // shown pickups), and key 1 closes page 17. Each returns to scene screen 33.
                    if (Keys.isPressed(32)) {
                        switch (pageIndex) {
                            case 15:
                                menuIcons = null;
                                screenState = 33;
                                break;
                            case 16:
                                map.pickups[0] = null;
                                map.pickups[1] = null;
                                screenState = 33;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Keys.isPressed(1)) {
                        switch (pageIndex) {
                            case 17:
                                screenState = 33;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 50:
                    smsScene.update();
                    break;
                case 51:
                    smsScene.handleInput();
                    break;
                case 52:
                    if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        screenState = popScreen();
                    }
                    Keys.clear();
                    break;
                case 53:
                    // Keys 16 and 64 change buyCount in popup 20, within 0 to 99.
                    if (Keys.isPressed(16)) {
                        if (menuState == 20 && buyCount > 0) {
                            buyCount--;
                        }
                    } else if (Keys.isPressed(64)) {
                        if (menuState == 20 && buyCount < 99) {
                            buyCount++;
                        }
                    } else if (Keys.isPressed(4)) {
                        // pageIndex (0 or 1) moves first, and menuRow (0 to 7) moves only at
                        // its edge, giving item indices 0 to 8.
                        if (menuCursor != 0) {
                            menuCursor--;
                        } else if (menuRow != 0) {
                            menuRow--;
                        }
                    } else if (Keys.isPressed(256)) {
                        if (menuCursor != 1) {
                            menuCursor++;
                        } else if (menuRow != 7) {
                            menuRow++;
                        }
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        // Confirm opens the buy popup. In the popup it buys when coins cover
                        // buyCount items at the listed price, or else shows popup 44 and resets
                        // the count.
                        if (menuState == 0) {
                            setPopup(20);
                        } else if (menuState == 20) {
                            if (player.coins < buyCount * gameData.shopData[(menuRow + menuCursor << 1) + 1]) {
                                setPopup(44);
                                animTick = 0;
                                buyCount = 0;
                            } else {
                                for (int n = 0; n < buyCount; n++) {
                                    // `menuRow + pageIndex << 1` parses as (menuRow +
                                    // pageIndex) << 1, because + binds tighter than <<. shopData
                                    // holds an item id then a price per entry, so menuRow 3
                                    // with pageIndex 1 reads id shopData[8] and price shopData[9].
                                    Item item = map.createItem(gameData.shopData[menuRow + menuCursor << 1], 0, 0);
                                    // A full bag refuses the item, and it is not paid for.
                                    if (inventory.addItem(item)) {
                                        player.coins -= gameData.shopData[(menuRow + menuCursor << 1) + 1];
                                    }
                                }
                                buyCount = 0;
                                setPopup(0);
                            }
                        } else {
                            setPopup(0);
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        buyCount = 0;
                        if (menuState != 0) {
                            setPopup(0);
                        } else {
                            screenState = popScreen();
                            menu.save();
                        }
                    }
                    Keys.clear();
                    break;
                case 60:
                    // Promotion screen 60: keys 2, 4 and 8 pick a choice directly, and 16 and 64
                    // cycle through the three. Every change restarts animFrame.
                    if (Keys.isHeld(2)) {
                        choiceIndex = 0;
                        animFrame = 0;
                    }
                    if (Keys.isHeld(4)) {
                        choiceIndex = 1;
                        animFrame = 0;
                    }
                    if (Keys.isHeld(8)) {
                        choiceIndex = 2;
                        animFrame = 0;
                    }
                    if (Keys.isPressed(16)) {
                        choiceIndex = (choiceIndex - 1) % 3;
                        if (choiceIndex < 0) {
                            choiceIndex = 2;
                        }
                        animFrame = 0;
                    }
                    if (Keys.isPressed(64)) {
                        choiceIndex = (choiceIndex + 1) % 3;
                        animFrame = 0;
                    }
                    // Back returns to the main menu and frees the promotion images. Music resumes
                    // at savedVolume if sound is on.
                    if (Keys.isHeld(0x20000)) {
                        screenState = 4;
                        promoIcons = null;
                        promoImages = null;
                        if (soundOn) {
                            music.musicEnabled = true;
                            music.play(music.trackId);
                            music.setVolume(savedVolume);
                        }
                    }
                    if (Keys.isPressed(0x10000)) {
                        moreGames.select(choiceIndex);
                    }
                    break;
                case 61:
                    // Prices for practice chapters 10, 11 and 12. Coins must be strictly greater
                    // than the price.
                    int[] prices = new int[]{
                        500, 800, 1500
                    };
                    if (Keys.isPressed(0x10000)) {
                        if (menuState == 46) {
                            smsScene.enter(2);
                            setPopup(0);
                        } else if (menuState == 0) {
                            switch (chapter) {
                                case 10:
                                    if (player.coins > prices[0]) {
                                        player.coins -= prices[0];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        setPopup(46);
                                    }
                                    break;
                                case 11:
                                    if (player.coins > prices[1]) {
                                        player.coins -= prices[1];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        setPopup(46);
                                    }
                                    break;
                                case 12:
                                    if (player.coins > prices[2]) {
                                        player.coins -= prices[2];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        setPopup(46);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (Keys.isPressed(0x20000)) {
                        enterWorldMap(chapter);
                    }
                    break;
                default:
                    break;
            }
            // Keys.endFrame runs only on frames where input was read.
            Keys.endFrame();
        }
        animFrame++;
        if (animFrame > 2000) {
            animFrame = 0;
        }
        switch (screenState) {
            // Second pass: per-screen updates that run whether or not input was read this frame.
            case 0:
                // Frame 5 of the boot screen builds the hero, the menu and the game data.
                if (frameTick == 5) {
                    createObjects();
                    initGame();
                }
                break;
            case 1:
                loadStep();
                break;
            case 4:
                // Popup 57 (no save) closes itself after 15 frames.
                if (menuState == 57) {
                    noSaveTimer++;
                    if (noSaveTimer == 15) {
                        setPopup(0);
                        noSaveTimer = 0;
                    }
                }
                break;
            case 8:
                tick();
                break;
            case 12:
                if (menuState == 0) {
                    tick();
                    // After 80 frames the stage result moves on. Bonus chapters above 9 save and
                    // return via enterWorldMap, with chapter 10 also marking counters[6]. Chapter 9
                    // opens the ending, which accepts input only once endScrollDone is set. Other
                    // chapters finish normally.
                    if (animTick >= 80) {
                        if (chapter > 9) {
                            if (chapter == 10 && counters[6] == 0) {
                                counters[6] = 1;
                            }
                            menu.save();
                            map.release(chapter);
                            enterWorldMap(chapter);
                        } else if (chapter == 9) {
                            screenState = 15;
                            animTick = 0;
                            endTicks = 0;
                            endScrollDone = false;
                            endLines = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/game/end.txt"));
                        } else {
                            finishStage();
                        }
                    }
                }
                break;
            case 15:
                endTicks++;
                break;
            case 18:
                updateDuringDialog();
                break;
            case 21: {
                // move the map cursor towards the selected stage, snapping when close
                int targetX = cursorTargetX;
                int targetY = cursorTargetY;
                int dx = targetX - cursor.x;
                int dy = targetY - cursor.y;
                int distSq;
                if ((distSq = dx * dx + dy * dy) > 0) {
                    // The cursor moves cursorSpeed units along the line to the target, split by
                    // axis. With dx 30 and dy 40 the distance is 50, so at speed 6 the step is
                    // 6*30/50 = 3 and 6*40/50 = 4 after truncation. A short axis can round to 0
                    // until the other axis closes in.
                    offsetY = cursorSpeed * dy / integerSqrt(distSq);
                    offsetX = cursorSpeed * dx / integerSqrt(distSq);
                } else {
                    offsetY = 0;
                    offsetX = 0;
                }
                cursor.x += offsetX;
                cursor.y += offsetY;
                // Within 3 pixels on both axes the cursor snaps onto the node and slows to 3.
                if (Math.abs(cursor.x - targetX) <= 3 && Math.abs(cursor.y - targetY) <= 3) {
                    cursor.x = targetX;
                    cursor.y = targetY;
                    cursorSpeed = 3;
                }
                cursor.update();
                break;
            }
            case 33:
                // Scene screen 33 drops the backdrop tile and advances the active scene.
                if (backdropTile != null) {
                    backdropTile = null;
                }
                activeEvent.update();
                break;
            case 35:
                // Screen 35 keeps the fight going. Enemies freeze while controlAct is 35, and
                // walking or the hero's mode 0 returns to play.
                player.setTarget(null);
                if (controlAct != 35) {
                    updateEnemies();
                }
                updateFrame();
                updateTimers();
                if (player.state == Enemy.ST_WALK) {
                    screenState = 8;
                }
                if (player.mode == 0) {
                    screenState = 8;
                }
                break;
            case 41:
                tick();
                // Dying on screen 41 lasts 40 frames before the defeat screen.
                if (animTick == 40) {
                    enterDefeatScreen();
                }
                break;
            case 43:
                tick();
                // At actionTick 18 the stage is loaded from nextAreaId and nextSpawnRow, which are then
                // cleared so they are used only once.
                if (actionTick == 18) {
                    loadStage(nextAreaId, nextSpawnRow);
                    nextAreaId = nextSpawnRow = 0;
                    transitionPhase = 3;
                }
                // Screen 43 ends once animTimer has fallen back to 0 after at least one frame,
                // returning to defaultState, which is then cleared.
                if (actionTick != 0 && animTimer == 0) {
                    screenState = defaultState;
                    defaultState = 0;
                }
                break;
            case 60:
                // Promotion screen 60 animations: bounceTimer falls to -80 and wraps, animFrame
                // past 55 moves to the next choice, and the notice scrolls 2 pixels a frame from
                // 320 to -528.
                bounceTimer--;
                if (bounceTimer < -80) {
                    bounceTimer = 0;
                }
                if (animFrame > 55) {
                    animFrame = 0;
                    choiceIndex = (choiceIndex + 1) % 3;
                    bounceTimer = 0;
                }
                scrollOffset -= 2;
                if (scrollOffset < -528) {
                    scrollOffset = 320;
                }
                break;
            default:
                break;
        }
        // A purchased boost runs on real time. The host's frame time is subtracted on every
        // update, and at 0 seconds the boost and its icons are cleared.
        if (player != null && player.timerRunning) {
            player.remainingMs -= host.frameTime();
            player.remainingSec = (int) (player.remainingMs / 1000L);
            if (player.remainingSec <= 0) {
                player.timerRunning = false;
                clearPurchasedBoost();
            }
        }
    }

	/**
	 * Clears the stage ratings, kill tallies, wave count and controlAct for a new stage.
	 */
	private void resetCounters() {
		killRating = 0;
		finisherRating = 0;
		timeRating = 0;
		sideTaskRating = 0;
		totalKills = 0;
		finisherCount = 0;
		elapsedSeconds = 0;
		killCounts[0] = 0;
		killCounts[1] = 0;
		killCounts[2] = 0;
		wavesSpawned = 0;
		controlAct = 0;
	}

	/**
	 * Zeroes the first three kill tallies.
	 */
	final void clearStageCounts() {
		killCounts[0] = 0;
		killCounts[1] = 0;
		killCounts[2] = 0;
	}

	// Integer square root
	private static int integerSqrt(long value) {
		// Computes the root bit by bit: bit walks powers of four down from 4^10, and each trial
		// root + bit is kept when it fits in what remains. The result is the floor root for values
		// below 4^11 = 4194304. For example, 2500 and 2501 both give 50.
		int root = 0;
		for (int bit = 1048576; bit != 0; bit >>= 2) {
			int trial = root + bit;
			root >>= 1;
			if (trial <= value) {
				value -= trial;
				root += bit;
			}
		}
		return root;
	}

	/**
	 * Updates every enemy and handles each defeat once. Nothing runs while stageTicks is 3 to 7. A
	 * defeated enemy gets its reward and kill counted, side-task conditions checked, and
	 * completionTimer started if it is the chapter boss, and then its slot is nulled.
	 */
	private void updateEnemies() {
		if (stageTicks > 2 && stageTicks < 8)
			return;

		if (enemies != null)
			for (int i = 0; i < enemies.length; i++)
				if (enemies[i] != null) {
					{

						boolean keepUpdating = false;
						// A mode-2 enemy keeps updating while dyingFrames counts up to 11. On the
						// next frame it falls through to the defeat handling once, and its slot is
						// nulled.
						if (enemies[i].mode != 2)
							keepUpdating = true;
						else {
							if (enemies[i].dyingFrames > 10)
								keepUpdating = false;
							else {
								enemies[i].dyingFrames++;
								keepUpdating = true;
							}

						}

						if (keepUpdating) {
							enemies[i].update(player);

						} else {
							// onDefeated receives the hero's remaining health as a percentage; 45
							// of 150 gives 30.
							player.addReward(enemies[i].getReward());
							enemies[i].onDefeated(player.hp * 100 / player.maxHp);
							switch (enemies[i].imageIndex) {
							case 0:
								killCounts[0]++;
								break;
							case 11:
							case 19:
							case 22:
							case 25:
							case 29:
							case 30:
							case 31:
								killCounts[1]++;
								break;
							case 7:
							case 8:
							case 14:
							case 16:
							case 17:
							case 20:
							case 23:
							case 24:
							case 26:
							case 32:
							case 33:
							case 34:
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
							case 58:
							case 59:
								killCounts[2]++;
								break;
							default:
								killCounts[3]++;
								break;
							}
							// Defeating image 34 marks the first queue entry done and moves
							// questIndex on.
							if (enemies[i].imageIndex == 34) {
								queue[0] = -1;
								questIndex++;
							}
							Enemy enemy = enemies[i];
							{
								HudPanel panel = hud;
								// The condition kind is params[1]. Kind 4 completes on killing
								// image params[4], kind 8 counts image-15 kills, and kind 16
								// completes on an action-12 kill in room params[3]. Kind 12 needs
								// kills in the order 26, 3, 6, 25 and fails on any other listed
								// kill. Kind 13 completes once counter reaches 7.
								for (int j = 0; j < panel.conditions.size(); j++) {
									Condition condition;
									switch ((condition = (Condition) panel.conditions.elementAt(j)).params[1]) {
									case 4:
										if (enemy.imageIndex == condition.params[4])
											panel.complete(j);
										break;
									case 8:
										if (enemy.imageIndex == 15)
											panel.counter++;
										break;
									case 16:
										if (panel.canvas.roomIndex == condition.params[3]
												&& enemy.action == 12)
											panel.complete(j);
										break;
									case 12:
										switch (enemy.imageIndex) {
										case 2:
										case 3:
										case 4:
										case 6:
										case 16:
										case 24:
										case 25:
										case 26:
											panel.record(enemy.imageIndex);
											// Enemies must be defeated in a fixed order
											if (enemy.imageIndex == 26
													&& panel.sequenceStep == 0)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 3
													&& panel.sequenceStep == 1)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 6
													&& panel.sequenceStep == 2)
												panel.sequenceStep++;
											else if (enemy.imageIndex == 25
													&& panel.sequenceStep == 3)
												panel.complete(j);
											else {
												panel.fail(j);
												panel.canvas.startScene(43);
												// A non-negative runningScene makes updateFrame skip
												// every trigger until it is reset to -1.
												runningScene = 43;
											}
											break;
										}
										break;
									case 13:
										switch (enemy.imageIndex) {
										case 2:
										case 3:
										case 4:
										case 6:
										case 16:
										case 24:
										case 25:
										case 26:
											panel.record(enemy.imageIndex);
											if (panel.counter == 7)
												panel.complete(j);
											break;
										}
										break;
									}
								}
							}
							// chapter indexes chapterBossTypes, so it must stay within 0..13. In chapter
							// 9 the target type only counts with variant 4. Setting the timer to 0
							// ends the chapter 40 frames later.
							if (enemies[i].imageIndex == chapterBossTypes[chapter])
								if (chapter == 9) {
									if (enemies[i].variant == 4)
										completionTimer = 0;

								} else
									completionTimer = 0;

							enemies[i] = null;
						}
					}
				}
	}

	/**
	 * Play logic after updates and combat. In order it scrolls the level, fires triggers, turns
	 * pickups into coins or gems with a label, counts live enemies, and runs the completion
	 * countdown. It then spawns waves, moves the camera, handles death, ages the combo, picks the
	 * quest, ticks stun timers, applies shake, checks side tasks and uses a healing item on low
	 * health.
	 */
	private void updateFrame() {
		SpriteFactory.refresh();

		map.scrollTo(player.x, player.y);

		// This amounts to stageTicks >= 10.
		if (stageTicks > 5 && screenState == 8 && stageTicks >= 10) {
			if (menuState == 0) {
				int length = gameData.triggers.length;
				// Triggers are 4-byte records of chapter, roomIndex and kind, and the record
				// number i >> 2 is the scene. For example, i = 12 gives scene 3. A record only
				// fires when its scene is above lastSeenScene. Otherwise runningScene goes back to -1
				// and the scan goes on.
				for (int i = 0; i < length; i += 4) {
					if (runningScene != -1
							|| gameData.triggers[i] != areaId
							|| gameData.triggers[i + 1] != roomIndex)
						continue;
					byte kind = gameData.triggers[i + 2];
					boolean match = false;
					switch (kind) {
					case 0:
						match = true;
						break;
					case 4:
						if (activeCount == 0)
							match = true;
						break;
					}
					if (match) {
						if ((runningScene = i >> 2) > lastSeenScene) {
							startScene(i >> 2);
							if (player.mode == 1)
								player.setMode(0);

							break;
						}

						runningScene = -1;
					}
				}
			}
			// Scene 59 runs once, on the first frame triggers are checked after the first
			// world-map visit.
			if (firstVisit) {
				firstVisit = false;
				startScene(59);
			}
		}
		int[] spawn;
		// takePickup gives the kind at [0] and the amount at [1]. Each pickup takes the first free
		// floatingTexts row, 80 pixels above the hero. In practice chapters 10 to 12 coins and
		// gems count triple, so 15 becomes 45.
		if ((spawn = map.takePickup()) != null) {

			for (int i = 0; i < floatingTexts.length; i++) {
				if (floatingTexts[i][0] == 0) {
					floatingTexts[i][0] = spawn[0];
					floatingTexts[i][1] = player.x;
					floatingTexts[i][2] = player.y - 80;
					floatingTexts[i][3] = 0;
					floatingTexts[i][4] = 0;
					floatingTexts[i][5] = 0;
					int[] effect = floatingTexts[i];
					{
						{
							switch (spawn[0]) {
							case Level.COIN:
								if (chapter == 10 || chapter == 11 || chapter == 12)
									spawn[1] *= 3;
								player.coins += spawn[1];
								effect[5] = spawn[1];
								break;
							case Level.GEM:
								if (chapter == 10 || chapter == 11 || chapter == 12)
									spawn[1] *= 3;
								player.gems += spawn[1];
								effect[5] = spawn[1];
								break;
							}
						}
						// Only one row is used per pickup.
						break;
					}
				}
			}
		}
		int count = 0;
		if (enemies != null)
			for (int i = 0; i < enemies.length; i++) {
				if (null != enemies[i])
					count++;
			}

		activeCount = count;
		// completionTimer counts only on play screen 8 with no popup. At 40 the stage-clear screen
		// 12 starts, level rises to chapter + 1 for chapters below 9, and the clear popup icon is
		// chosen per chapter.
		if (screenState == 8 && menuState == 0) {
			if (completionTimer != -1)
				completionTimer++;
			if (completionTimer >= 40) {
				screenState = 12;
				animTick = 0;
				if (level < chapter + 1)
					if (chapter < 9)
						level = chapter + 1;
				iconId = -1;
				switch (chapter) {
				case 0:
					iconId = 46;
					break;
				case 1:
					iconId = 50;
					break;
				case 2:
					iconId = 54;
					break;
				case 3:
					iconId = 47;
					break;
				case 4:
					iconId = 54;
					break;
				case 5:
					iconId = 54;
					break;
				case 6:
					iconId = 49;
					break;
				case 7:
					iconId = 51;
					break;
				case 8:
					iconId = 48;
					break;
				case 9:
					iconId = 46;
					break;
				case 10:
					iconId = 54;
					break;
				case 11:
					iconId = 54;
					break;
				case 12:
					iconId = 54;
					break;
				}
				// Chapters outside 0 to 12 get no popup sprite.
				if (iconId == -1)
					SpriteFactory.popup = null;
				else {
					SpriteFactory.popup = SpriteFactory.createPopup(this, iconId, 50, 50);
					SpriteFactory.popup.start();
				}
			}
		}
		// Spawn the next wave once all enemies are gone
		if (screenState == 8) {
			// wavesSpawned counts the waves already spawned, and waves are numbered from 1. Chapter
			// 9 has 5 waves and chapters 10 to 12 have 10. A new wave starts only when no enemy is
			// left.
			if (wavesSpawned < 5 && countActiveEnemies() == 0 && chapter == 9) {
				enemies = map.spawnWave(wavesSpawned + 1);
				wavesSpawned++;
			}
			if (wavesSpawned < 10 && countActiveEnemies() == 0 && chapter == 10) {
				enemies = map.spawnWave(wavesSpawned + 1);
				wavesSpawned++;
			}
			if (wavesSpawned < 10 && countActiveEnemies() == 0 && chapter == 11) {
				enemies = map.spawnWave(wavesSpawned + 1);
				wavesSpawned++;
			}
			if (wavesSpawned < 10 && countActiveEnemies() == 0 && chapter == 12)
				if (wavesSpawned < 10) {
					enemies = map.spawnWave(wavesSpawned + 1);
					wavesSpawned++;
				}
		}
		// Keeps the hero between 123 and 197 pixels from the view's left edge. The camera moves 11
		// pixels a frame toward the side the hero faces, is clamped to that band, and is then
		// clamped to the level. With the hero at x 500, the left edge stays within 303 to 377.
		int playerX = player.x;
		short levelWidth = Level.width;
		int slot = 0;

		if (screenState == 8) {
			if (cameraX > playerX - 197 && player.direction == -1)
				cameraX -= 5 + 6;

			if (cameraX < playerX - 197)
				cameraX = playerX - 197;

			if (cameraX + 320 < playerX + 197 && player.direction == 1)
				cameraX += 5 + 6;

			if (cameraX > playerX + 197 - 320)
				cameraX = playerX + 197 - 320;

			if (cameraX < 0)
				cameraX = 0;

			if (cameraX + 320 > levelWidth)
				cameraX = levelWidth - 320;
		}

		if (player.hp <= 0 && screenState != 41) {
			player.hp = 0;
			// deathTicks counts frames since health reached zero. At 30 the scene is entered and at 40
			// play rests.
			deathTicks++;

			if (deathTicks == 30)
				smsScene.enter(1);

			if (deathTicks == 40)
				enterDefeatScreen();
		}

		if (++comboTicks > 20) {
			comboTicks = 0;
			comboHits = 0;
		}

		// questIndex becomes the first queue entry that is not -1, or -1 when every entry is -1.
		if (chapter <= 9) {
			questIndex = -1;
			for (int i = 0; i < queue.length; i++) {
				if (queue[i] != -1) {
					questIndex = queue[i];
					break;
				}
			}
		}

		updateTimers();

		// Screen shake offsets
		if (controlAct == 38 || controlAct == 35)
			cameraTargetY = cameraY - 6;
		else if (shakeTimer != -1) {
			// shakeTimer counts down each frame, so each pair of values holds one offset for two
			// frames. Starting at 7 gives +4/-6, -4/-6, -4/0 and +4/0, then the shake stops at -1.
			switch (shakeTimer) {
			case 0:
			case 1:
				cameraTargetX = cameraX + 4;
				cameraTargetY = cameraY;
				break;
			case 3:
			case 2:
				cameraTargetX = cameraX - 4;
				cameraTargetY = cameraY;
				break;
			case 5:
			case 4:
				cameraTargetX = cameraX - 4;
				cameraTargetY = cameraY - 6;
				break;
			case 7:
			case 6:
				cameraTargetX = cameraX + 4;
				cameraTargetY = cameraY - 6;
				break;
			default:
				cameraTargetX = cameraX;
				cameraTargetY = cameraY;
				break;
			}

			if (shakeTimer >= 0)
				shakeTimer--;
			else
				controlAct = 0;
		} else {
			cameraTargetX = cameraX;
			cameraTargetY = cameraY;
		}

		// Side-task conditions by kind params[1]. Kind 2 fails below params[2] percent health and
		// completes at stage clear. Kinds 3, 7, 11 and 14 run countdowns during play, and kind 4
		// counts limitTimer down. Kind 5 judges health once enemy slot params[3] in room params[5]
		// is gone, and kind 6 compares progress with params[2]. Kind 8 fails once counter exceeds
		// params[2], and kind 10 counts up and allows 120 seconds.
		HudPanel hudPanel = hud;
		if (hudPanel.conditions.size() != 0)
			for (int i = 0; i < hudPanel.conditions.size(); i++) {

				Condition condition;
				switch ((condition = (Condition) hudPanel.conditions.elementAt(i)).params[1]) {
				case 2:
					hudPanel.healthPercent = hudPanel.canvas.player.hp * 100
							/ hudPanel.canvas.player.maxHp;
					if (hudPanel.healthPercent < condition.params[2])
						hudPanel.fail(i);
					if (screenState == 12)
						hudPanel.complete(i);
					break;
				case 3:
					if (screenState == 8) {
						// Countdowns subtract host.frameTime(), so they follow elapsed time rather
						// than frames. Kinds 3, 10 and 14 complete in their target room once
						// stageTicks reaches 15 or 20.
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (hudPanel.countdown < 0L)
							hudPanel.fail(i);
						if (hudPanel.canvas.roomIndex == condition.params[3]
								&& stageTicks >= 15)
							hudPanel.complete(i);
					}
					break;
				case 4:
					hudPanel.limitTimer -= hudPanel.canvas.host.frameTime();
					if (hudPanel.limitTimer < 0L)
						hudPanel.fail(i);
					break;
				case 5:
					if (hudPanel.canvas.roomIndex == condition.params[5]
							&& enemies[condition.params[3]] == null)
						if (hudPanel.canvas.player.hp * 100
								/ hudPanel.canvas.player.maxHp <= condition.params[2])
							hudPanel.complete(i);
						else
							hudPanel.fail(i);
					break;
				case 6:
					if (hudPanel.progress >= condition.params[2])
						hudPanel.complete(i);
					if (hudPanel.progress < condition.params[2] && screenState == 12)
						hudPanel.fail(i);
					break;
				case 7:
					if (screenState == 8) {
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (hudPanel.healthPercent < condition.params[3])
							hudPanel.fail(i);
						else if (hudPanel.countdown <= 0L)
							hudPanel.complete(i);
					}
					break;
				case 8:
					if (hudPanel.counter > condition.params[2])
						hudPanel.fail(i);
					if (hudPanel.canvas.roomIndex == 7 && stageTicks >= 15)
						hudPanel.complete(i);
					break;
				case 10:
					if (screenState == 8) {
						hudPanel.countdown += hudPanel.canvas.host.frameTime();
						if (hudPanel.canvas.roomIndex == condition.params[3]
								&& hudPanel.countdown <= 120000L
								&& stageTicks >= 15)
							hudPanel.complete(i);
						if (hudPanel.countdown > 120000L)
							hudPanel.fail(i);
					}
					break;
				case 11:
					if (screenState == 8) {
						hudPanel.countdown -= hudPanel.canvas.host.frameTime();
						if (hudPanel.countdown < 0L)
							hudPanel.fail(i);
					}
					if (screenState == 12)
						hudPanel.complete(i);
					break;
				case 14:
					if (screenState == 8) {
						hudPanel.surviveTimer -= hudPanel.canvas.host.frameTime();
						if (hudPanel.canvas.roomIndex == condition.params[3]
								&& stageTicks >= 20)
							hudPanel.complete(i);
						if (hudPanel.surviveTimer < 0L)
							hudPanel.fail(i);
					}
					break;
				}
			}

		// Use a healing item automatically when health is low
		for (int i = 0; i < 3; i++) {
			// Below a fifth of maximum health, healing items 38, 37 and 36 are tried in that
			// order. The first one applied shows the heal label (row kind 100) and ends
			// updateFrame. With maximum 200 this starts below 40.
			if (player.hp < player.maxHp / 5)
				if (inventory.applyItem(38 - i)) {
					for (slot = 0; slot < floatingTexts.length; slot++) {
						if (floatingTexts[slot][0] == 0) {
							floatingTexts[slot][0] = 100;
							floatingTexts[slot][1] = player.x;
							floatingTexts[slot][2] = player.y - 80;
							floatingTexts[slot][3] = 0;
							floatingTexts[slot][4] = 0;
							floatingTexts[slot][5] = 0;
							return;
						}
					}

					return;
				}
		}
	}

	/**
	 * Fills an empty hand slot with the best matching inventory item. Side -1 puts the highest
	 * type from 51 to 53 in leftSlot, and side -2 the highest from 54 to 56 in rightSlot. A slot
	 * already set is kept, equal types keep the earliest slot, and chapter 0 never equips.
	 */
	public final void autoEquip(int side) {
		if (chapter == 0)
			return;
		switch (side) {
		case -1: {
			if (player.leftSlot == -1) {
				for (int j = 0; j < inventory.slots.length; j++) {
					if (inventory.slots[j] != null)
						if (inventory.slots[j].type >= 51 && inventory.slots[j].type <= 53) {
							if (player.leftSlot == -1)
								player.leftSlot = j;
							else if (inventory.slots[j].type > inventory.slots[player.leftSlot].type)
								player.leftSlot = j;
						}
				}
			}
			break;
		}
		case -2: {
			if (player.rightSlot == -1) {
				for (int j = 0; j < inventory.slots.length; j++) {
					if (inventory.slots[j] != null)
						if (inventory.slots[j].type >= 54 && inventory.slots[j].type <= 56) {
							if (player.rightSlot == -1)
								player.rightSlot = j;
							else if (inventory.slots[j].type > inventory.slots[player.rightSlot].type)
								player.rightSlot = j;
						}
				}
			}
			break;
		}
		}
	}

	/**
	 * One play step. stageTicks advances first, and nothing else runs while a popup is open.
	 * Phases 0 and 4 revive enemies, update the hero, enemies and map objects (stopping at the
	 * first null object), then run combat and updateFrame. Phase 1 runs the hero, combat and frame
	 * only, and phase 3 scrolls the map overlay.
	 */
	public final void tick() {
		// stageTicks advances only in phase 0 during gameState 8. It gates enemy updates, triggers
		// and stage-end checks.
		if (phase == 0 && screenState == 8)
			stageTicks++;
		if (menuState == 0)
			;
		else
			return;
		switch (phase) {
		case 0:
		case 4: {
			switch (menuState) {
			case 42:
				break;
			default:
				updateRevivedEnemies();
				player.update(null);
				updateEnemies();
				if (map.objects != null)
					for (int i = 0; i < map.objects.length; i++) {
						if (map.objects[i] != null)
							map.objects[i].update();
						else
							break;
					}

				updateCombat();
				updateFrame();
				break;
			}

			break;
		}
		case 1:
			player.update(null);
			updateCombat();
			updateFrame();
			SpriteFactory.refresh();
			break;
		case 3:
			switch (mapScrollDir) {
			// mapOffsetY stays within -80..0 in steps of mapScrollStepY, and mapOffsetX within 0..80
			// in steps of mapScrollStepX. A step can overshoot for one tick before the clamp, e.g.
			// mapOffsetY -77, -84, then -80.
			case 0:
				if (mapOffsetY <= -80)
					mapOffsetY = -80;
				else
					mapOffsetY -= mapScrollStepY;
				break;
			case 1:
				if (mapOffsetY >= 0)
					mapOffsetY = 0;
				else
					mapOffsetY += mapScrollStepY;
				break;
			case 2:
				if (mapOffsetX <= 0)
					mapOffsetX = 0;
				else
					mapOffsetX -= mapScrollStepX;
				break;
			case 3:
				if (mapOffsetX >= 80)
					mapOffsetX = 80;
				else
					mapOffsetX += mapScrollStepX;
				break;
			}

			break;
		}

	}

	/**
	 * Counts non-null enemy slots; 0 when there is no array.
	 */
	private static int countActiveEnemies() {
		int count = 0;
		if (enemies != null)
			for (int i = 0; i < enemies.length; i++) {
				if (null != enemies[i])
					count++;
			}

		return count;
	}

	/**
	 * Zeroes the per-stage frame counters.
	 */
	final void reset() {
		stageTicks = 0;

		playTicks = 0;
	}

	/**
	 * Ends the purchased boost: reviveBuff, which calcDamage adds to the rate, goes back to 0, and
	 * both boost icons are removed.
	 */
	private void clearPurchasedBoost() {
		smsScene.reviveBuff = 0;
		smsScene.sprites[0] = null;
		smsScene.sprites[1] = null;
	}

	/**
	 * Resets dialog and scene progress, but only on loading screen 1, so stage loads during play
	 * keep it.
	 */
	final void resetTimers() {
		if (screenState != 1)
			return;
		healPercent = 0;
		dialogIndex = -1;
		runningScene = -1;
		lastSeenScene = -1;
		dialogLine = 0;
		currentDialog = 0;
	}

    /**
     * Leaves the room through an exit in a direction: 0 and 1 from keys 4 and 256, and 2 and 3
     * from keys 16 and 64. Chapter 0 allows only 1 and 3. The room must be cleared (no enemies,
     * fewer than 4 in chapter 4, or already flagged), and the stage must not be on screen 12.
     */
    private void tryExitRoom(int direction) {
        if (chapter == 0 && (direction == 0 || direction == 2)) {
            return;
        }
        if (map.findExit(player.x, player.y, 50, 50, exitInfo, direction)
                && (activeCount == 0 || chapter == 4 && activeCount < 4 || flags[roomIndex]) && screenState != 12) {
            // In chapter 7 the exit to room 4 stays shut until one of the first two side tasks
            // succeeds. Popup 21 shows while lastSeenScene is below 40, and popup 25 after.
            if (chapter == 7 && hud.results[0] != 1 && hud.results[1] != 1 && exitInfo[1] == 4) {
                if (lastSeenScene < 40) {
                    setPopup(21);
                    return;
                }
                setPopup(25);
                return;
            }
            // Leaving area 13 always goes back to the world map and saves.
            if (this.areaId == 13) {
                enterWorldMap(1);
                menu.save();
                return;
            }
            Level.phase = 0;
            if (exitInfo[1] != -1 && exitInfo[0] != -1) {
                map.loadRoom(exitInfo[1]);
                enemies = map.actors;
                int targetX = 0;
                int targetY = 0;
                // the ninth value of an exit entry tells on which side the player enters
                switch (map.rooms[roomIndex].exitData[exitInfo[0] * 9 + 8]) {
                    case 0:
                        // exitData has nine shorts per exit: x at 0, y at 1 and the entry side at
                        // 8, so exit 2 reads 18, 19 and 26. Side 0 places the hero 20 above, or 50
                        // above floorY when near limitY; side 1 places 20 below, and sides 2 and 3
                        // place 20 right and 20 left.
                        targetX = map.rooms[roomIndex].exitData[exitInfo[0] * 9];
                        targetY = map.rooms[roomIndex].exitData[exitInfo[0] * 9 + 1] - 20;
                        if (Math.abs(targetY - Level.limitY) < 40) {
                            targetY = Level.floorY - 50;
                        }
                        break;
                    case 1:
                        targetX = map.rooms[roomIndex].exitData[exitInfo[0] * 9];
                        targetY = map.rooms[roomIndex].exitData[exitInfo[0] * 9 + 1] + 20;
                        break;
                    case 2:
                        targetX = map.rooms[roomIndex].exitData[exitInfo[0] * 9] + 20;
                        targetY = map.rooms[roomIndex].exitData[exitInfo[0] * 9 + 1];
                        break;
                    case 3:
                        targetX = map.rooms[roomIndex].exitData[exitInfo[0] * 9] - 20;
                        targetY = map.rooms[roomIndex].exitData[exitInfo[0] * 9 + 1];
                        break;
                    default:
                        break;
                }
                player.setPosition(targetX, targetY);
                // The camera starts 120 pixels left of the hero, not below 0, and cameraY returns
                // to 6.
                cameraX = player.x - 120 > 0 ? player.x - 120 : 0;
                cameraY = 6;
                player.setWalk(0);
            }
            // Chapter 8 shows its background only in rooms 8, 9, 10 and 12.
            if (chapter == 8) {
                if (roomIndex != 8 && roomIndex != 9 && roomIndex != 12 && roomIndex != 10) {
                    background = null;
                } else if (background == null) {
                    background = ResourceLoader.loadImage("/img/0/2.png");
                }
            }
            // keep only the image sets used by the player and the actors of the new room
            neededImages = new boolean[85];
            for (int i = 0; i < BaseSprite.atlasMap[0].length; i++) {
                neededImages[BaseSprite.atlasMap[0][i]] = true;
            }
            if (map.actors != null) {
                for (int i = 0; i < map.actors.length; i++) {
                    if (map.actors[i] != null) {
                        byte kind = map.actors[i].imageIndex;
                        for (int j = 0; j < BaseSprite.atlasMap[kind].length; j++) {
                            neededImages[BaseSprite.atlasMap[kind][j]] = true;
                        }
                    }
                }
            }
            // Sets in atlasMap rows 1 to 20 (row 9 excepted) are freed when not marked; other
            // loaded sets stay.
            for (int i = 1; i < 21; i++) {
                if (i != 9) {
                    for (int j = 0; j < BaseSprite.atlasMap[i].length; j++) {
                        if (images[BaseSprite.atlasMap[i][j]] != null && !neededImages[BaseSprite.atlasMap[i][j]]) {
                            images[BaseSprite.atlasMap[i][j]] = null;
                        }
                    }
                }
            }
            System.gc();
        }
    }

    /**
     * Adds a hit to the combo and restarts its timeout.
     */
    private static void countHit() {
        comboHits++;
        comboTicks = 0;
    }

    /**
     * Resolves all hits of this frame in three passes: the hero on enemies, enemies on the hero
     * while the hero's status is -1, then projectiles. Each stun comes from damageTable at
     * imageIndex * 29 + action - 10 (or - 20 for actions from 32), plus 3. Image 1 with action 12
     * reads index 31, and with action 35 reads 44.
     */
    private void updateCombat() {
        player.updateAction(player.nextAction());
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && player.hits(enemies[i])) {
                    countHit();
                    int index = player.action < 32 ? player.imageIndex * 29 + player.action - 10
                            : player.imageIndex * 29 + player.action - 20;
                    int stun = gameData.damageTable[index] + 3;
                    // A guarding enemy takes stun 2 from the hero's special attacks.
                    if (enemies[i].action == Enemy.ACT_GUARD && player.special != -1) {
                        stun = 2;
                    }
                    enemies[i].takeHit(player.action, calcDamage(player, enemies[i]), stun, player.direction, player.special);
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].hits(player) && player.status == -1) {
                    int index = enemies[i].action < 32 ? enemies[i].imageIndex * 29 + enemies[i].action - 10
                            : enemies[i].imageIndex * 29 + enemies[i].action - 20;
                    player.takeHit(enemies[i].action, calcDamage(enemies[i], player), gameData.damageTable[index] + 3,
                            enemies[i].direction, enemies[i].special);
                }
            }
        }
        for (int i = 0; i < Projectile.list.length; i++) {
            if (Projectile.list[i] != null) {
                Projectile shot = Projectile.list[i];
                // Projectiles owned by an enemy hit the hero and are removed. The hero's
                // projectiles hit every enemy with status -1 that they touch and stay in the list.
                if (shot.owner.imageIndex != 0) {
                    if (shot.hits(player) && player.status == -1) {
                        player.takeHit(shot.action, calcDamage(shot.owner, player),
                                gameData.damageTable[shot.owner.imageIndex * 29 + shot.action - 10] + 3, shot.facing, -1);
                        Projectile.list[i] = null;
                    }
                } else {
                    // With no enemy array, the remaining projectiles are not checked this frame.
                    if (enemies == null) {
                        return;
                    }
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j] != null && shot.hits(enemies[j]) && enemies[j].status == -1 && shot.owner != null) {
                            countHit();
                            int index = shot.action < 32 ? shot.owner.imageIndex * 29 + shot.action - 10
                                    : shot.owner.imageIndex * 29 + shot.action - 20;
                            int stun = gameData.damageTable[index] + 3;
                            if (enemies[j].action == Enemy.ACT_GUARD) {
                                stun = 2;
                            }
                            enemies[j].takeHit(shot.action, calcDamage(shot.owner, enemies[j]), stun, shot.facing, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Damage for one hit. The rate starts at 100, drops 20 when the attacker side's Enemy.flags
     * entry is set, and gains 100 per reviveBuff. The hero deals attack * rate / 100 - defence,
     * and an enemy deals attack - defence * rate / 100. Attack 50, defence 10, rate 80 and one
     * buff give 50 * 180 / 100 - 10 = 80. Specials then halve or double it, a status multiplies by
     * criticalData / 10, random(10) - 5 is added, and the result is at least 1.
     */
    private int calcDamage(Enemy attacker, Enemy target) {
        int rate = 100;
        // Hero attacks and finishers freeze both fighters for 4 frames.
        if (attacker.imageIndex == 0 && (attacker.action == Enemy.ACT_ATTACK || attacker.action == Enemy.ACT_FINISH)) {
            attacker.hitStop = 4;
            target.hitStop = 4;
        }
        int damage;
        if (attacker.imageIndex == 0) {
            if (Enemy.flags[2] == 1) {
                rate -= 20;
            }
            int scaled = rate + 100 * smsScene.reviveBuff;
            damage = attacker.attack * scaled / 100 - target.defense;
        } else {
            if (Enemy.flags[3] == 1) {
                rate -= 20;
            }
            int scaled = rate + 100 * smsScene.reviveBuff;
            damage = attacker.attack - target.defense * scaled / 100;
        }
        if (attacker.special != -1) {
            if (attacker.specialType == 0) {
                damage /= 2;
                target.recoverTime += 100;
            } else if (attacker.specialType == 1) {
                damage <<= 1;
            }
        }
        if (attacker.status != -1) {
            damage = damage * gameData.criticalData[attacker.imageIndex] / 10;
        }
        int total = damage + (ResourceLoader.random(10) - 5);
        if (total <= 0) {
            total = 1;
        }
        // When an enemy above image 21 hits the hero with a skill the hero lacks, and the hero is
        // not busy, the hero learns that skill.
        if (target.imageIndex == 0 && attacker.imageIndex > 21 && Enemy.flags[attacker.skillId] == 0 && !player.busy) {
            player.learnSkill(attacker.skillId);
            target.skills[attacker.skillId] = target.createSkill(attacker.skillId);
        }
        return total;
    }

    /**
     * Runs the load step at index animTick, once per update on screen 1, and then refreshes
     * loadPercent. animTick is held at the last index once it runs past the table.
     */
    private void loadStep() {
        Level.phase = 0;
        images[36] = null;
        if (animTick >= loadSteps.length) {
            animTick = loadSteps.length - 1;
        }
        // Step 1 drops every hero, enemy and chapter image set and collects garbage before new
        // sets load.
        if (loadSteps[animTick] == 1) {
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
        } else if (loadSteps[animTick] == 2) {
            flags = new boolean[18];
            resetTimers();
            reset();
            refreshHero();
        } else if (loadSteps[animTick] == 3) {
            loadPlayerImages();
        } else if (loadSteps[animTick] == 4) {
            // Step 4 copies the chapter script into queue for chapters 0 to 9.
            if (chapter <= 9) {
                queue = new short[gameData.chapterScripts[chapter].length];
                System.arraycopy(gameData.chapterScripts[chapter], 0, queue, 0, gameData.chapterScripts[chapter].length);
            }
        } else if (loadSteps[animTick] == 5) {
            // Step 5 builds the level for areaId and roomIndex, then syncs the enemies, the map
            // layout and the drop data.
            map = new Level(this);
            map.load(areaId, roomIndex);
            syncEnemies();
            loadMapLayout();
            gameData.loadFlopData(chapter);
        } else if (loadSteps[animTick] == 6) {
            // Step 6 loads the shared HUD sets, background, hero stats and camera, palette entry
            // and prompt values.
            loadImageSet(43);
            loadImageSet(79);
            loadImageSet(44);
            loadImageSet(55);
            short bgId;
            if ((bgId = gameData.areaData[areaId * 6 + 1]) != -1) {
                background = ResourceLoader.loadImage(new StringBuffer().append("/img/0/").append(bgId).append(".png").toString());
            }
            images[70] = new Image[1];
            images[70][0] = ResourceLoader.loadImage("/img/70.png");
            resetCamera();
            loadPaletteEntry(areaId);
            loadPromptValues();
            loadImageSet(67);
            loadImageSet(77);
        } else if (loadSteps[animTick] == 7) {
            if (chapterImageIds[chapter][0] != -1) {
                for (int i = 0; i < chapterImageIds[chapter].length; i++) {
                    if (chapterImageIds[chapter][i] != 45 && chapterImageIds[chapter][i] != 65) {
                        loadImageSet(chapterImageIds[chapter][i]);
                    }
                }
            }
        } else if (loadSteps[animTick] == 8) {
            // Step 8 loads the sets of atlasMap row 22 except 45 and 65.
            for (int i = 0; i < BaseSprite.atlasMap[22].length; i++) {
                if (BaseSprite.atlasMap[22][i] != 45 && BaseSprite.atlasMap[22][i] != 65) {
                    loadImageSet(BaseSprite.atlasMap[22][i]);
                }
            }
        }
        // Progress is elapsed milliseconds * 100 / 10000, capped at 100; 4000 ms gives 40.
        loadPercent = (int) (System.currentTimeMillis() - startTime) * 100 / 10000;
        loadPercent = loadPercent > 100 ? 100 : loadPercent;
    }

    /**
     * Starts scripted scene index and switches to scene screen 33, where update runs it.
     */
    public final void startScene(int index) {
        activeEvent = new ActiveEvent(index, this);
        screenState = 33;
    }

    /**
     * Draws scene screen 33 or 43. It draws a white screen or the world, then the type-25 effect,
     * then bars for type-30 events moving 5 pixels per timer count, and finally the letterbox with
     * the opening caption.
     */
    private void drawTransition() {
        if (activeEvent.whiteScreen) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        } else {
            renderWorld(cameraTargetX, cameraTargetY);
        }
        if (activeEvent.eventType == 25) {
            eventEffect.draw();
        }
        if (activeEvent.eventType == 30) {
            if (activeEvent.direction == 0) {
                // Direction 0 draws two 120-pixel bars closing in, and they meet at the centre at
                // count 24. Other directions draw them moving apart.
                if (-120 + activeEvent.timer.count * 5 <= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, -120 + activeEvent.timer.count * 5, 320, 120);
                    graphics.fillRect(0, 240 - activeEvent.timer.count * 5, 320, 120);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0 - activeEvent.timer.count * 5, 320, 120);
                graphics.fillRect(0, 120 + activeEvent.timer.count * 5, 320, 120);
            }
        }
        if (activeEvent.letterbox) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 50);
            graphics.fillRect(0, 190, 320, 50);
            int line;
            // Each line lasts 33 ticks. After the last line nothing more is drawn, but the tick
            // keeps counting.
            if ((line = captionTick / 3 / captionColors.length) < captionLines.length) {
                TextRenderer.drawAlignedText(captionLines[line], 160, 210, 3,
                        captionColors[captionTick / 3 % captionColors.length]);
            }
            captionTick++;
        }
    }

    /**
     * Shows caption file index on screen 42. Key 32 or 0x4000 moves on to scene screen 33.
     */
    public final void showCaption(int index) {
        captionText = ResourceLoader.readText(getClass()
                .getResourceAsStream(new StringBuffer().append("/txt/caption/").append(index).append(".txt").toString()));
        screenState = 42;
    }

    /**
     * Sets up scene screen 33 with the play images loaded. Unless coming from screens 11, 14 or 33
     * it resets the hero, camera, enemies, skills and scene progress. It then loads HUD sets 76,
     * 77, 78, 82 and 83, clears the completion timer and finisher count, and makes a new HudPanel.
     */
    public final void prepareCutscene() {
        headImage = null;
        if (screenState != 11 && screenState != 14 && screenState != 33) {
            menu.close();
            player.reset();
            deathTicks = 0;
            player.setWalk(0);
            resetCamera();
            Enemy.resetAll();
            for (int i = 0; i < player.skills.length; i++) {
                player.skills[i] = null;
            }
            runningScene = -1;
            lastSeenScene = -1;
        }
        if (images[26] == null) {
            loadImageSet(26);
        }
        freeImages();
        images[76] = new Image[1];
        images[76][0] = ResourceLoader.loadImage("/img/76.png");
        images[77] = new Image[1];
        images[77][0] = ResourceLoader.loadImage("/img/77.png");
        images[78] = new Image[1];
        images[78][0] = ResourceLoader.loadImage("/img/78.png");
        ResourceLoader.loadImages(82);
        ResourceLoader.loadImages(83);
        screenState = 33;
        completionTimer = -1;
        finisherCount = 0;
        hud = new HudPanel(this);
        runFrames = ResourceLoader.loadTable(getClass().getResourceAsStream("/dat/img/run.txt"));
        TextRenderer.loadImageSet(getClass().getResourceAsStream("/dat/img/d_run.txt"), (byte) 0, TextRenderer.gradientColors[1]);
    }

    /**
     * Starts play on screen 8. Unless coming from 11 or 14 it does the same resets as
     * prepareCutscene. A new HudPanel is made except when returning from 14, 45 or 11. Chapter 7
     * opens its first eight rooms and chapter 13 adds the marker.
     */
    private void enterPlay() {
        if (screenState != 11 && screenState != 14) {
            menu.close();
            player.reset();
            deathTicks = 0;
            player.setWalk(0);
            resetCamera();
            Enemy.resetAll();
            for (int i = 0; i < player.skills.length; i++) {
                player.skills[i] = null;
            }
            runningScene = -1;
            lastSeenScene = -1;
        }
        freeImages();
        if (images[26] == null) {
            loadImageSet(26);
        }
        images[76] = new Image[1];
        images[76][0] = ResourceLoader.loadImage("/img/76.png");
        images[77] = new Image[1];
        images[77][0] = ResourceLoader.loadImage("/img/77.png");
        images[78] = new Image[1];
        images[78][0] = ResourceLoader.loadImage("/img/78.png");
        images[82] = new Image[1];
        ResourceLoader.loadImages(82);
        ResourceLoader.loadImages(83);
        // defaultState must be taken before screenState changes, because the HudPanel check below
        // reads it.
        defaultState = screenState;
        screenState = 8;
        phase = 0;
        completionTimer = -1;
        finisherCount = 0;
        playScreenMusic(8);
        if (defaultState != 14 && defaultState != 45 && defaultState != 11) {
            hud = new HudPanel(this);
        }
        if (chapter == 7) {
            flags = new boolean[18];
            for (int i = 0; i < 8; i++) {
                flags[i] = true;
            }
        }
        if (chapter == 13) {
            marker = map.createItem(30, 120, 200);
        }
        runFrames = ResourceLoader.loadTable(getClass().getResourceAsStream("/dat/img/run.txt"));
        TextRenderer.loadImageSet(getClass().getResourceAsStream("/dat/img/d_run.txt"), (byte) 0, TextRenderer.gradientColors[1]);
    }

    /**
     * Starts the blinds transition to area nextAreaId. Phase 1 starts animTimer at 0, and update
     * loads the stage at actionTick 18.
     */
    public final void startTransition(int nextAreaId, int nextSpawnRow) {
        screenState = 43;
        this.nextAreaId = nextAreaId;
        this.nextSpawnRow = nextSpawnRow;
        transitionPhase = 1;
        actionTick = 0;
        switch (transitionPhase) {
            case 0:
            case 1:
                animTimer = 0;
                return;
            case 2:
            case 3:
                animTimer = 15;
                break;
            default:
                break;
        }
    }

    /**
     * Opens volume screen 6 with returnState pushed, so leaving pops back to it.
     */
    private void enterVolumeScreen(int returnState) {
        screenState = 6;
        menuCursor = music.volume;
        pushScreen(returnState);
        loadImageSet(26);
    }

    /**
     * Opens help screen 7 on page 0 with returnState pushed.
     */
    private void enterHelp(int returnState) {
        screenState = 7;
        menuCursor = 0;
        pushScreen(returnState);
        helpLines = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/help.txt"));
    }

    /**
     * Returns 0 for the selected game-menu row and 1 for the others.
     */
    private static int compareSlot(int index) {
        if (menuRow == index) {
            return 0;
        }
        return 1;
    }

    /**
     * Volume screen: the level as a large digit and a row of ten steps. Step musicVolume uses
     * frame i, and the others use frame i + 10, two pixels right and four down.
     */
    private void drawVolume() {
        drawBackground();
        if (images[26] == null) {
            ResourceLoader.loadImages(26);
        }
        drawPanel(105, 15, 110, 30, 5);
        byte[] titleIcons = {47, 48, 53, 54};
        for (int i = 0; i < titleIcons.length; i++) {
            drawSprite(titleIcons[i], 160 - 18 * (2 - i), 19, 20);
        }
        TextRenderer.drawAlignedText("\u5f53\u524d\u97f3\u91cf", 145, 90, 24, 0);
        drawFrame(26, 0 + musicVolume, 175, 88, 0, 20);
        for (int i = 0; i < 10; i++) {
            if (musicVolume == i) {
                drawFrame(26, i + 0, 18 + i * 24, 136, 0, 20);
            } else {
                drawFrame(26, i + 10, 20 + i * 24, 140, 0, 20);
            }
        }
        drawBackKeyLabel();
    }

    /**
     * Help page menuCursor. Pages are nine lines apart, and lines menuCursor * 9 + 1 to + 8 are
     * drawn, skipping any past the end of the file. Page 0 has its own title.
     */
    private void drawHelp() {
        drawBackground();
        drawPanel(105, 15, 110, 30, 5);
        drawDirectionArrow(90, 20, -1);
        drawDirectionArrow(215, 20, 1);
        graphics.setColor(0);
        if (menuCursor == 0) {
            graphics.drawString("\u6309\u952e\u64cd\u4f5c", 160, 22, 17);
        } else {
            graphics.drawString("\u4e3b\u89d2\u5c5e\u6027", 160, 22, 17);
        }
        for (int i = 0; i < 8; i++) {
            if (menuCursor * 9 + 1 + i < helpLines.length) {
                TextRenderer.drawAlignedText(helpLines[menuCursor * 9 + 1 + i], 65, 50 + i * 20, 20, 0);
            }
        }
        graphics.drawString(new StringBuffer().append("\u63094\u30016\u952e\u7ffb\u9875 ").append(menuCursor + 1).append("/3")
                .toString(), 160, 225, 33);
        drawBackKeyLabel();
    }

    /**
     * Credits: one line every 25 pixels from y 20.
     */
    private void drawCredits() {
        drawBackground();
        int y = 20;
        graphics.setColor(0);
        for (int i = 0; i < credits.length; i++) {
            graphics.drawString(credits[i][0], 160, y, 17);
            y += 25;
        }
        drawBackKeyLabel();
    }
    
    /**
     * Draws the play HUD: key captions, the hero's portrait and bars, the hero, floating damage
     * particles, the enemy gauge and, in area 18 room 0, a pointer. Areas 19 and 20 draw none of
     * it.
     */
    private void drawBattle(final int cameraX, final int cameraY) {
        if (this.areaId != 19 && this.areaId != 20) {
            drawSprite(40, 5, 235, 36);
            drawSprite(41, 22, 235, 36);
            drawSprite(57, 298, 235, 40);
            drawSprite(58, 315, 235, 40);
        }
        else {
            return;
        }
        if (GameCanvas.images[42][0] == null) {
            loadPortrait(0);
        }
        drawImageIfPresent(GameCanvas.images[42][0], 0, 0, 20);
        drawFrame(27, 0, 60, 10, 0, 20);
        drawFrame(27, 47, 116, 4, 0, 20);
        this.player.render();
        this.effectState = 2;
        // age active effects and clear those that reached their lifetime
        for (int i = 0; i < GameCanvas.effectTable.length; ++i) {
            if (GameCanvas.effectTable[i][1] != 0) {
                ++GameCanvas.effectTable[i][2];
            }
            if (GameCanvas.effectTable[i][2] == this.limitCount) {
                GameCanvas.effectTable[i][0] = 0;
                GameCanvas.effectTable[i][1] = 0;
                GameCanvas.effectTable[i][2] = 0;
                GameCanvas.effectTable[i][3] = 0;
                GameCanvas.effectTable[i][4] = 0;
                GameCanvas.effectTable[i][5] = 0;
                GameCanvas.effectTable[i][6] = 0;
            }
        }
        for (int i = 0; i < GameCanvas.effectTable.length; ++i) {
            if (GameCanvas.effectTable[i][0] != 0 && GameCanvas.effectTable[i][1] != 0) {
                // Kind 0 selects motion 0, kind 24 motion 1 and kind 10 motion 2. Any other kind
                // keeps the motion of the row before it, or 2 for the first.
                switch (GameCanvas.effectTable[i][3]) {
                    case 0: {
                        this.effectState = 0;
                        break;
                    }
                    case 24: {
                        this.effectState = 1;
                        break;
                    }
                    case 10: {
                        this.effectState = 2;
                        break;
                    }
                }
                switch (this.effectState) {
                    case 0: {
                        // Motion 0 moves x by direction * speed and subtracts the vertical speed
                        // from y. That speed starts negative and grows by 3, so the number first
                        // moves down the screen and then up. The banner shows for the first 6
                        // frames.
                        GameCanvas.effectTable[i][0] += GameCanvas.effectTable[i][5] * GameCanvas.effectTable[i][6];
                        GameCanvas.effectTable[i][1] -= GameCanvas.effectTable[i][7];
                        GameCanvas.effectTable[i][7] += 3;
                        if (GameCanvas.effectTable[i][2] < 6) {
                            graphics.drawRegion(GameCanvas.images[76][0], 0, 0, 140, 51, 0, GameCanvas.effectTable[i][0] - cameraX - 70, GameCanvas.effectTable[i][1] - GameCanvas.effectTable[i][3] - 25 + 10 - 80, 0);
                        }
                        final int value = GameCanvas.effectTable[i][4];
                        final int textX = GameCanvas.effectTable[i][0] - cameraX;
                        final int textY = GameCanvas.effectTable[i][1] - GameCanvas.effectTable[i][3] - 80;
                        final byte[] digits = toDigits(value);
                        final int length = digits.length;
                        final short digitWidth = GameCanvas.gameData.sprite26[3];
                        // center the digits around textX
                        final int startX = textX - length * digitWidth / 2;
                        for (int d = 0; d < length; ++d) {
                            drawFrame(26, 0 + digits[d], startX + d * digitWidth, textY, 0, 20);
                        }
                        break;
                    }
                    case 1: {
                        // Motion 1 adds the speed to y, so the number first moves up and then
                        // falls.
                        GameCanvas.effectTable[i][0] += GameCanvas.effectTable[i][5] * GameCanvas.effectTable[i][6];
                        GameCanvas.effectTable[i][1] += GameCanvas.effectTable[i][7];
                        GameCanvas.effectTable[i][7] += 3;
                        drawDigits(GameCanvas.effectTable[i][4], GameCanvas.effectTable[i][0] - cameraX, GameCanvas.effectTable[i][1] - cameraY - 80, GameCanvas.effectTable[i][3], 17);
                        break;
                    }
                    case 2: {
                        // Motion 2 keeps x and moves only vertically, as motion 0 does.
                        GameCanvas.effectTable[i][1] -= GameCanvas.effectTable[i][7];
                        GameCanvas.effectTable[i][7] += 3;
                        drawDigits(GameCanvas.effectTable[i][4], GameCanvas.effectTable[i][0] - cameraX, GameCanvas.effectTable[i][1] - cameraY - 80, GameCanvas.effectTable[i][3], 17);
                        break;
                    }
                }
            }
        }
        // enemyHpGauge holds current, maximum, label index and remaining frames; the timer runs down
        // only while a maximum is set.
        if (GameCanvas.enemyHpGauge[1] != 0) {
            --GameCanvas.enemyHpGauge[3];
        }
        if (GameCanvas.enemyHpGauge[3] <= 0) {
            GameCanvas.enemyHpGauge[0] = 0;
            GameCanvas.enemyHpGauge[1] = 0;
            GameCanvas.enemyHpGauge[2] = 0;
            GameCanvas.enemyHpGauge[3] = 0;
        }
        if (GameCanvas.enemyHpGauge[3] > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(20, 200, 60, 15);
            graphics.setColor(16776960);
            // Bar width is 60 * current / maximum; 30 of 120 gives 15.
            graphics.fillRect(20, 200, 60 * GameCanvas.enemyHpGauge[0] / GameCanvas.enemyHpGauge[1], 15);
            // Some chapter, room and name combinations draw a fixed name instead of textLines6.
            if (this.chapter == 6 && GameCanvas.enemyHpGauge[2] == 36 && (this.roomIndex == 2 || this.roomIndex == 4 || this.roomIndex == 5 || this.roomIndex == 8 | this.roomIndex == 9)) {
                TextRenderer.drawAlignedText("\u968b\u5175", 20, 198, 36, 65535);
            }
            else if (this.chapter == 7 && GameCanvas.enemyHpGauge[2] == 39 && (this.roomIndex == 5 || this.roomIndex == 2 || this.roomIndex == 4)) {
                TextRenderer.drawAlignedText("\u756a\u5175", 20, 198, 36, 65535);
            }
            else if (this.chapter == 11 && GameCanvas.enemyHpGauge[2] == 36) {
                TextRenderer.drawAlignedText("\u968b\u5175", 20, 198, 36, 65535);
            }
            else {
                TextRenderer.drawAlignedText(gameData.textLines6[GameCanvas.enemyHpGauge[2]], 20, 198, 36, 65535);
            }
        }
        if (this.areaId == 18 && this.roomIndex == 0) {
            this.drawPointer(1, 250, 320);
        }
    }
    
    private void drawHitCombo() {
        // Shown only while comboHits is positive and comboTicks is below 10.
        if (GameCanvas.comboHits > 0 && GameCanvas.comboTicks < 10) {
            // The count slides in: x 50 on the first frame after a hit, 110 on the second and 212
            // after that. The effect animation starts on the third.
            int digitsX = 50;
            switch (GameCanvas.comboTicks) {
                case 0: {
                    break;
                }
                case 1: {
                    digitsX = 110;
                    break;
                }
                default: {
                    digitsX = 212;
                    break;
                }
            }
            if (GameCanvas.comboTicks == 2) {
                this.comboEffect = SpriteFactory.createAnimation(this, 83, 160, 115);
            }
            if (this.comboEffect != null) {
                this.comboEffect.draw(-50, 0);
                this.comboEffect.update();
                // The act's entry array holds four values per frame, so length >> 2 is the frame count; the
                // animation is dropped after its last frame.
                if (this.comboEffect.frame_index >= this.comboEffect.actions[this.comboEffect.act_id].length >> 2) {
                    this.comboEffect = null;
                }
            }
            drawDigits(GameCanvas.comboHits, digitsX, 50, 0, 24);
            drawImageIfPresent(GameCanvas.images[82][0], 230, 40, 20);
        }
    }
    
    /**
     * Ends the combo display at once.
     */
    final void resetHitCombo() {
        GameCanvas.comboHits = (GameCanvas.comboTicks = 0);
        this.comboEffect = null;
    }
    
    /**
     * Draws a frame of menu sprite set 43.
     */
    private static void drawSprite(final int frame, final int x, final int y, final int anchor) {
        drawFrame(43, frame, x, y, 0, anchor);
    }
    
    /**
     * Draws one frame of image set imageSet, loading the set on first use. Only sets 26, 27, 43,
     * 36, 67, 44 and 56 have frame tables here, and set 56 uses sprite54's table. Frame f's source
     * rectangle is table[f * 5 + 1] to [f * 5 + 4], so frame 3 reads 16 to 19.
     */
    static void drawFrame(final int imageSet, final int frame, final int x, final int y, final int transform, final int anchor) {
        short[] frameTable = null;
        if (GameCanvas.images[imageSet] == null) {
            ResourceLoader.loadImages(imageSet);
        }
        switch (imageSet) {
            case 26: {
                frameTable = GameCanvas.gameData.sprite26;
                break;
            }
            case 27: {
                frameTable = GameCanvas.gameData.sprite27;
                break;
            }
            case 43: {
                frameTable = GameCanvas.gameData.sprite43;
                break;
            }
            case 36: {
                frameTable = GameCanvas.gameData.sprite36;
                break;
            }
            case 67: {
                frameTable = GameCanvas.gameData.sprite67;
                break;
            }
            case 44: {
                frameTable = GameCanvas.gameData.sprite44;
                break;
            }
            case 56: {
                frameTable = GameCanvas.gameData.sprite54;
                break;
            }
        }
        // each frame entry holds five values; 1..4 are the source rectangle
        final short srcX = frameTable[frame * 5 + 1];
        final short srcY = frameTable[frame * 5 + 2];
        final short srcW = frameTable[frame * 5 + 3];
        final short srcH = frameTable[frame * 5 + 4];
        GameCanvas.graphics.drawRegion(GameCanvas.images[imageSet][0], srcX, srcY, srcW, srcH, transform, x, y, anchor);
    }
    
    /**
     * Shows the enemy gauge for 20 frames with current health, maximum health and name index.
     */
    static void setGauge(final int current, final int max, final int nameIndex, final int unused) {
        GameCanvas.enemyHpGauge[0] = current;
        GameCanvas.enemyHpGauge[1] = max;
        GameCanvas.enemyHpGauge[2] = nameIndex;
        GameCanvas.enemyHpGauge[3] = 20;
    }
    
    /**
     * Zeroing all four enemyHpGauge entries hides the gauge immediately.
     */
    final void clearGauge() {
        for (int i = 0; i < GameCanvas.enemyHpGauge.length; ++i) {
            GameCanvas.enemyHpGauge[i] = 0;
        }
    }

    // Draws the dialog or overlay belonging to the current menu state.
    final void drawPopup() {
        // Drawing also advances state: cases 2, 9 and 30 count their timers down or up and may
        // call setPopup, and case 29 sets pointsCommitted. Calling this more than once per frame runs
        // those animations faster.
        switch (menuState) {

            // Popup 1 draws two panels for the two choices, type 6 for the selected one.
            case 1:
                this.drawPanel(50, 88, 220, 120, 5);
                TextRenderer.drawAlignedText("\u4e0a\u4e0b\u952e\u9009\u62e9", 160, 95, 17, 0);

                this.drawPanel(80, 120, 160, 24, choice == 0 ? 6 : 5);
                this.drawPanel(80, 160, 160, 24, choice == 0 ? 5 : 6);

                TextRenderer.drawAlignedText("\u66f4\u6362", 160, 125, 17, 0);
                TextRenderer.drawAlignedText("\u5347\u7ea7", 160, 165, 17, 0);
                break;

            case 2:
                // Popup 2 opens over 10 frames (fadeTimer 30 to 21), shows its text for 10, then
                // closes over 10. The panel is clipped to a band that grows or shrinks by 3 pixels
                // per frame around y 103.
                if (fadeTimer > 20) {
                    graphics.setClip(50, 103 - (30 - fadeTimer) * 3 / 2, 220, (30 - fadeTimer) * 3);
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    graphics.setClip(0, 0, 320, 240);
                } else if (fadeTimer > 10) {
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    TextRenderer.drawAlignedText("\u6e38\u620f\u6b63\u5728\u5b58\u50a8", 160, 95, 17, 0);
                } else if (fadeTimer > 0) {
                    graphics.setClip(50, 103 - fadeTimer * 3 / 2, 220, fadeTimer * 3);
                    getClass();
                    this.drawPanel(50, 88, 220, 30, 0);
                    graphics.setClip(0, 0, 320, 240);
                }

                if (fadeTimer > 0 && --fadeTimer == 0) {
                    phase = 0;
                    setPopup(0);
                }
                break;

            // Popup 3 lists four chapter rows starting at menuCursor + 1 and highlights row
            // menuRow.
            case 3: {
                String[] numberText = new String[]{"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341"};

                for (int i1 = 0; i1 < 4; i1++) {
                    this.drawPanel(80, 34 * (i1 + 2) - 15, 160, 30, menuRow == i1 ? 4 : 0);
                    // numberText is read at i1 + menuCursor with i1 up to 3, so menuCursor may be
                    // at most 6 for its ten entries. textLines4 is read one further, at menuCursor
                    // + i1 + 1.
                    TextRenderer.drawAlignedText("\u7b2c" + numberText[i1 + menuCursor] + "\u7ae0\u3000" + gameData.textLines4[menuCursor + (i1 + 1)], 160, 34 * (i1 + 2), 3, 0);
                }
                break;
            }

            case 9:
                this.drawSlotFrame(70, 112, 180, 30, 5);
                TextRenderer.drawAlignedText("该战役尚未开启", 160, 127, 3, 0);
                if (fadeTimer > 0 && --fadeTimer == 0) {
                    phase = 0;
                    setPopup(0);
                }
                break;

            case 10:
                this.drawBackground();
                // Same stage offset as in case 3: menuCursor is the first listed stage and
                // menuRow the highlighted row.
                int currentStage = menuCursor + menuRow;

                this.drawPanel(80, 13, 160, 30, 0);
                TextRenderer.drawAlignedText(gameData.textLines4[currentStage + 1].substring(4, gameData.textLines4[currentStage + 1].length()), 160, 28, 3, 0);

                int rowHeight = 20;

                TextRenderer.drawAlignedText("杀人数：", 128, rowHeight * 3, 24, 0);
                // bestScores keeps five ratings per stage, in the same order as the result screen.
                this.drawGauge(bestScores[currentStage * 5 + 0], 128, rowHeight * 3 - 2);

                TextRenderer.drawAlignedText("无双次数：", 128, rowHeight * 4, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 1], 128, rowHeight * 4 - 2);

                TextRenderer.drawAlignedText("完成时间：", 128, rowHeight * 5, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 2], 128, rowHeight * 5 - 2);

                TextRenderer.drawAlignedText("支线任务：", 128, rowHeight * 6, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 3], 128, rowHeight * 6 - 2);

                TextRenderer.drawAlignedText("总评价：", 128, rowHeight * 8, 24, 0);
                this.drawGauge(bestScores[currentStage * 5 + 4], 128, rowHeight * 8 - 2);
                break;

            // Popup 11 offers continue or abandon; confirmIndex 0 or 1 decides which one is
            // highlighted.
            case 11:
                this.drawSlotFrame(100, 57, 120, 115, 5);
                this.drawSlotFrame(120, 90, 80, 30, this.pick(6, 5, confirmIndex, 0));
                this.drawSlotFrame(120, 125, 80, 30, this.pick(5, 6, confirmIndex, 0));

                TextRenderer.drawAlignedText("上下键选择", 160, 75, 3, TextRenderer.colorOrange);

                if (confirmIndex == 0) TextRenderer.drawAlignedText("继续进度", 160, 105, 3, 0);
                else TextRenderer.drawAlignedText("继续进度", 160, 105, 3, TextRenderer.colorDimGray);

                if (confirmIndex == 1) TextRenderer.drawAlignedText("放弃进度", 160, 140, 3, 0);
                else TextRenderer.drawAlignedText("放弃进度", 160, 140, 3, TextRenderer.colorDimGray);
                break;

            case 18:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "选中火符$5火龙乱舞$0，按$55键$0确认装备。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                // The marker under tip popups bobs one pixel every two frames.
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 19:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "$5上下$0选择要强化的属性，$56键$0强化，$54$0键消去，最后按$5左软键$0确认强化。现在请把$5攻击强化到最大$0。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 20:
                int countWidth;
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "购买数量", 90, 85, 140, 70, TextRenderer.colorPalette[0]);

                drawFrame(67, 3, 165 - (animTick >> 1 & 1), 85, 0, 0);
                drawFrame(67, 3, 196 + (animTick >> 1 & 1), 85, 2, 0);
                // countWidth is the width taken as the count's width, 10 px for one digit and 20 for two,
                // so the number stays centred near x 175. Counts of 100 or more drift off centre.
                if (this.buyCount < 10) {
                    countWidth = 10;
                } else {
                    countWidth = 20;
                }
                this.drawNumber(this.buyCount, 175 - countWidth / 2, 85, 6);

                if (screenState == 53) {
                    // Shift binds looser than +, so the index is (menuRow + menuCursor) * 2 +
                    // 1: two entries per item, odd ones read. For example, menuRow 1 and
                    // menuCursor 0 read index 3 here and (9 + 1) * 2 + 1 = 21 in the other branch.
                    // The text is yellow when gold covers the cost, cream otherwise.
                    int costColor = this.player.coins >= this.buyCount * gameData.shopData[(menuRow + menuCursor << 1) + 1] ? TextRenderer.colorYellow : TextRenderer.colorRed;
                    TextRenderer.drawAlignedText("\u82b1\u8d39" + this.buyCount * gameData.shopData[(menuRow + menuCursor << 1) + 1], 150, 140, 3, costColor);
                } else {
                    int costColor = this.player.coins >= this.buyCount * gameData.shopData[(9 + menuRow + menuCursor << 1) + 1] ? TextRenderer.colorYellow : TextRenderer.colorRed;
                    TextRenderer.drawAlignedText("\u82b1\u8d39" + this.buyCount * gameData.shopData[(9 + menuRow + menuCursor << 1) + 1], 150, 140, 3, costColor);
                }
                break;

            case 21:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "依次击破生门、杜门、休门、景门的主将才能破阵", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 22:
                break;

            case 23:
                break;

            case 25:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "依次击破所有门的主将才能破阵", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 26:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "东边有一个演武场，勇敢地挑战吧，有丰厚的金钱和经验奖励。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 27:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "北方出现了一个神秘演武场，传闻上天的神明时常注视着这个地方。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 28:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "北方出现了一个神秘演武场，传闻站在擂台上的最后一个人将得到神的加护。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 29:
                this.pointsCommitted = true;
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "武器加点成功。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 30:
                // The box grows during the first frames and shrinks during the last ones.
                if (savedPopupStep < 3) {
                    // With integer division, savedPopupStep 0, 1, 2 gives divisors 3, 2, 1, so the box
                    // is 50x20, 75x30, then 150x60. (320 - 50) >> 1 = 135 keeps it centred. Steps
                    // 13 and 14 give divisors 1 and 2, so it shrinks back. At divisor 1 it lands
                    // on the same 85,90 rectangle as the full box.
                    this.drawFrame((320 - 150 / (3 - savedPopupStep)) >> 1, (240 - 60 / (3 - savedPopupStep)) >> 1, 150 / (3 - savedPopupStep), 60 / (3 - savedPopupStep), 0);
                } else if (savedPopupStep > 12) {
                    this.drawFrame((320 - 150 / (savedPopupStep - 12)) >> 1, (240 - 60 / (savedPopupStep - 12)) >> 1, 150 / (savedPopupStep - 12), 60 / (savedPopupStep - 12), 0);
                } else {
                    this.drawFrame(85, 90, 150, 60, 0);
                    TextRenderer.drawClippedText(graphics, "游戏已存储。", 90, 95, 140, 50, TextRenderer.colorPalette[0]);
                }
                // This method never resets savedPopupStep, so it must be set below 3 before menuState
                // 30 is entered again. At 15 the overlay ends after 15 frames.
                savedPopupStep++;
                if (savedPopupStep == 15) {
                    setPopup(0);
                    return;
                }
                break;

            case 31:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "向上走是李元霸的家，里面可以购买道具，升级武器。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(0, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 32:
                this.drawFrame(72, 75, 176, 90, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("加点未确认", 320 - graphics.getFont().stringWidth("加点未确认") >> 1, 80, 0);
                graphics.drawString("是否确认离开", 320 - graphics.getFont().stringWidth("是否确认离开") >> 1, 105, 0);
                graphics.drawString("是", 77, 155, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 243, 155, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 35:
                // Five slots per row: slot (menuRow - 1) * 5 + menuCursor. menuRow must be
                // at least 1 here, or the index goes negative. The cursor moves 16 px
                // (confirmIndex << 4) per option.
                this.drawFrame(45 + menuCursor * 40, menuRow * 20 + 70, 36, 36, 4);
                this.drawFrame(48 + menuCursor * 40, menuRow * 20 + 72 + (confirmIndex << 4), 30, 15, 2);

                if (this.inventory.slots[(menuRow - 1) * 5 + menuCursor].type < 51 || this.inventory.slots[(menuRow - 1) * 5 + menuCursor].type > 56) {
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[11], 52 + menuCursor * 40, menuRow * 20 + 74, 0);
                } else {
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[13], 52 + menuCursor * 40, menuRow * 20 + 74, 0);
                }
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[12], 52 + menuCursor * 40, menuRow * 20 + 90, 0);
                break;

            // Popup 36 shows the caption text loaded by showCaptionPopup.
            case 36:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, this.loadingText, 85, 80, 150, 80, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 157, 160 - (animTick >> 1 & 1), 24, 17);
                break;

            // Popup 37 shows the new weapon's name and a bar for each used attribute slot: maximum
            // from levels[7 + slot] and current from levels[slot].
            case 37:
                this.drawFrame(75, 70, 170, 100, 0);
                graphics.setColor(0);
                graphics.drawString("获得武器：", 320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player.weaponTier]) >> 1, 75, 0);

                graphics.setColor(16776960);
                graphics.drawString(this.weaponNames[this.player.weaponTier], (320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player.weaponTier]) >> 1) + graphics.getFont().stringWidth("获得武器："), 75, 0);

                for (int i1 = 0; i1 < Enemy.attributeSlots.length; i1++) {
                    if (Enemy.attributeSlots[i1] == -1) continue;
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[4 + Enemy.attributeSlots[i1]], 126, 105 + i1 * 15, 0);
                    this.drawTrack(156, 105 + i1 * 15, this.player.levels[7 + Enemy.attributeSlots[i1]], this.player.levels[Enemy.attributeSlots[i1]]);
                }
                this.drawDigits(5, 157, 165 - (animTick >> 1 & 1), 24, 17);
                break;

            case 38:
                this.drawFrame(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否升级武器？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 39:
                this.drawFrame(85, 80, 150, 80, 0);
                TextRenderer.drawClippedText(graphics, this.loadingText, 85, 80, 150, 80, 0);
                break;

            case 40:
                this.drawFrame(100, 100, 120, 40, 0);
                graphics.setColor(0);
                graphics.drawString("灵力不足", 320 - graphics.getFont().stringWidth("灵力不足") >> 1, 240 - graphics.getFont().getHeight() - 6 >> 1, 0);
                this.drawDigits(5, 158, 135 + (animTick >> 1 & 1), 24, 17);
                break;

            // Popup 42 shows the reward from showRewardPopup: its icon, when iconIds gives one,
            // and its count.
            case 42:
                this.drawFrame(80, 70, 160, 100, 0);
                graphics.setColor(0);
                graphics.drawString("支线任务完成", 320 - graphics.getFont().stringWidth("支线任务完成") >> 1, 75, 0);
                graphics.drawString("获得奖励：", 160, 100, 17);
                rewardItem.x = 130;
                if (this.iconIds[rewardItem.type] != -1) {
                    drawFrame(44, this.iconIds[rewardItem.type], 140, 120, 0, 0);
                }
                graphics.drawString("X" + rewardCount, 175, 120, 0);
                this.drawDigits(0, 160, 165 + (animTick >> 1 & 1), 24, 17);
                break;

            case 43:
                this.drawFrame(60, 70, 200, 100, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("获得武器：", 320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player.weaponTier]) >> 1, 75, 0);

                graphics.setColor(16776960);
                graphics.drawString(this.weaponNames[this.player.weaponTier], (320 - graphics.getFont().stringWidth("获得武器：" + this.weaponNames[this.player.weaponTier]) >> 1) + graphics.getFont().stringWidth("获得武器："), 75, 0);

                ((Item) null).reset();
                ((Item) null).setPosition(0, 0);

                this.drawDigits(5, 158, 165 + (animTick >> 1 & 1), 24, 17);
                break;

            case 44:
                this.drawFrame(110, 90, 100, 60, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("金钱不足", 320 - graphics.getFont().stringWidth("金钱不足") >> 1, 110, 0);
                this.drawDigits(5, 158, 145 + (animTick >> 1 & 1), 24, 17);
                break;

            case 45:
                this.drawFrame(110, 90, 100, 60, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("等级不足", 320 - graphics.getFont().stringWidth("等级不足") >> 1, 110, 0);
                this.drawDigits(5, 158, 145 + (animTick >> 1 & 1), 24, 17);
                break;

            // Popup 46 offers to buy coins. Its yes and no are handled by keys 0x10000 and 0x20000
            // in the screens that open it.
            case 46:
                this.drawFrame(72, 75, 176, 90, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("金钱不足", 320 - graphics.getFont().stringWidth("金钱不足") >> 1, 80, 0);
                graphics.drawString("是否购买金钱", 320 - graphics.getFont().stringWidth("是否购买金钱") >> 1, 105, 0);
                graphics.drawString("是", 77, 155, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 243, 155, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 47:
                this.drawFrame(95, 80, 130, 80, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("武器升级成功", 320 - graphics.getFont().stringWidth("武器升级成功") >> 1, 110, 0);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 48:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "请把$5攻击$0强化到最大。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 49:
                this.drawFrame(80, 75, 160, 90, 0);
                TextRenderer.drawClippedText(graphics, "请去西南的练功区历练一翻，第一次进入免费。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 50:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "当前武器已经强化到最高。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 51:
                this.drawFrame(90, 80, 140, 80, 0);
                TextRenderer.drawClippedText(graphics, "此功能尚未开启。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 155 + (animTick >> 1 & 1), 24, 17);
                break;

            case 52:
                this.drawFrame(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否返回大地图？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 53:
                this.drawFrame(90, 80, 140, 80, 0);
                TextRenderer.drawAlignedText("是否返回主菜单？", 160, 105, 3, TextRenderer.colorPalette[0]);
                graphics.drawString("是", 95, 160, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 225, 160, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 54:
                this.drawFrame(85, 75, 150, 90, 0);
                // healPercent is shown as a percentage. The value is drawn as it stands.
                TextRenderer.drawClippedText(graphics, "生命恢复" + this.healPercent + "%", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 55:
                this.drawFrame(110, 95, 100, 50, 0);
                TextRenderer.drawClippedText(graphics, "生命已满", 115, 105, 90, 30, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 140 + (animTick >> 1 & 1), 24, 17);
                break;

            case 56:
                this.drawFrame(90, 80, 140, 80, 0);
                TextRenderer.drawClippedText(graphics, "此功能尚未开启。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 155 + (animTick >> 1 & 1), 24, 17);
                break;

            // Popup 57 has no timer of its own; update's screen 4 closes it.
            case 57:
                this.drawFrame(40, 80, 240, 50, 0);
                TextRenderer.drawAlignedText("没有存档", 160, 100, 3, TextRenderer.colorPalette[0]);
                break;

            case 58:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "已强化到最大。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            case 59:
                this.drawFrame(85, 75, 150, 90, 0);
                TextRenderer.drawClippedText(graphics, "已经是最高等级。", 90, 85, 140, 70, TextRenderer.colorPalette[0]);
                this.drawDigits(5, 158, 160 + (animTick >> 1 & 1), 24, 17);
                break;

            default:
                break;
        }
    }

    /**
     * Returns first when selector is 0, otherwise second.
     */
    private static int pick(int first, int second, int selector, int extra) {
        if (selector == 0) {
            return first;
        }
        return second;
    }

    /**
     * sceneFrame and sceneStep are reset so the new scene starts from its first step. Clearing the
     * pending effect last drops any effect queued by showRewardPopup before this call.
     */
    final void setPopup(int scene) {
        menuState = scene;
        fadeTimer = 30;
        confirmIndex = 0;
        savedPopupStep = 0;
        // A walking hero stops whenever a popup opens or closes.
        if (player != null && player.state == Enemy.ST_WALK) {
            player.setWalk(0);
        }
        // Popup 37 needs the data glyph rows and image set 67. Every other popup releases
        // Enemy.sharedFrames.
        if (scene == 37) {
            buttonTexts = ResourceLoader.loadTable(clazz.getResourceAsStream("/dat/img/data.txt"));
            TextRenderer.loadImageSet(clazz.getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
            loadImageSet(67);
        } else {
            Enemy.sharedFrames = null;
        }
        rewardItem = null;
        rewardCount = 0;
    }

    /**
     * Opens reward popup 42 directly, without setPopup's resets, and switches play to phase 4.
     * There key 1 closes it and returns to phase 0.
     */
    static void showRewardPopup(Item reward, int count) {
        menuState = 42;
        rewardItem = reward;
        rewardCount = count;
        phase = 4;
    }

    /**
     * Puts a particle in the first row whose x and y are both 0, with vertical speed -4 -
     * random(7). When all 20 rows are busy, the particle is dropped.
     */
    static void addParticle(int x, int y, int value, int direction, int stepX, int kind) {
        for (int i = 0; i < effectTable.length; i++) {
            if (effectTable[i][0] == 0 && effectTable[i][1] == 0) {
                effectTable[i][0] = x;
                effectTable[i][1] = y;
                effectTable[i][3] = kind;
                effectTable[i][4] = value;
                effectTable[i][5] = direction;
                effectTable[i][6] = stepX;
                effectTable[i][7] = -4 - ResourceLoader.random(7);
                return;
            }
        }
    }

    /**
     * Zeroes the first seven fields of every row. Field 7, the speed, is overwritten by the next
     * addParticle.
     */
    static void clearParticles() {
        for (int i = 0; i < effectTable.length; i++) {
            effectTable[i][0] = 0;
            effectTable[i][1] = 0;
            effectTable[i][2] = 0;
            effectTable[i][3] = 0;
            effectTable[i][4] = 0;
            effectTable[i][5] = 0;
            effectTable[i][6] = 0;
        }
    }

    /**
     * Draws value with digit frames of set 26 from glyphBase. Digits are spaced by the width of
     * glyph frame glyphBase. 305 with width 10 starts 15 pixels left of x for anchor 17 and 30
     * pixels left for anchor 24.
     */
    private static void drawDigits(int value, int x, int y, int glyphBase, int anchor) {
        byte[] digits = toDigits(value);
        int length = digits.length;
        short glyphWidth = gameData.sprite26[glyphBase * 5 + 3];
        // 17: centred horizontally, 24: right aligned.
        switch (anchor) {
            case 17:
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

    /**
     * Draws the play world and, outside scenes and dialog, its HUD. The background and level
     * layers appear once stageTicks passes 9, and sprites, in depth order, once it passes 1. Then
     * the hero update with cameraX, the floating texts and the HUD follow.
     */
    private void renderWorld(int cameraX, int cameraY) {
        // During a level transition, one layer is drawn and play moves on to the next area instead
        // of drawing the frame.
        if (Level.isTransitioning()) {
            map.drawLayer(0, cameraX, cameraY);
            resetStage(areaId + 1, 0);
            return;
        }
        if (stageTicks > 9) {
            if (controlAct != 33 && controlAct != 35 && controlAct != 36) {
                if (player.special != -1) {
                    scrollTick++;
                    if (specialBackdrop == null) {
                        specialBackdrop = ResourceLoader.loadImage("/img/69.png");
                    }
                    for (int col = 0; col < 5; col++) {
                        for (int row = 0; row < 4; row++) {
                            // The special backdrop scrolls 16 pixels a frame over 80-pixel tiles,
                            // so it repeats every 5 frames.
                            graphics.drawImage(specialBackdrop, col * 80 + (scrollTick << 4) % 80 - 80, row * 90, 0);
                        }
                    }
                } else {
                    specialBackdrop = null;
                    if (gameData.areaData[areaId * 6 + 1] != -1 && areaId != 8) {
                        // 800 / width tiles are laid from x -6, and only those overlapping the
                        // 320-pixel view are drawn. A 200-pixel image gives 4 tiles.
                        int count = 800 / background.getWidth();
                        int width = background.getWidth();
                        for (int i = 0; i < count; i++) {
                            if ((i + 1) * width > cameraX && (i - 1) * width < cameraX + 320) {
                                graphics.drawImage(background, -6 + i * width - cameraX, 0, 20);
                            }
                        }
                    }
                    if (chapter == 8 && (roomIndex == 8 || roomIndex == 9 || roomIndex == 12 || roomIndex == 10)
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
                    // The overlay appears once the room is cleared, and the room's flag keeps it
                    // showing afterwards.
                    if (activeCount == 0 || chapter == 4 && activeCount < 4 || flags[roomIndex]) {
                        if (!flags[roomIndex]) {
                            flags[roomIndex] = true;
                        }
                        map.drawOverlay(cameraX, cameraY);
                    }
                    if (enemies != null) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].attachment != null) {
                                enemies[i].attachment.draw(cameraX, cameraY);
                            }
                        }
                    }
                }
            }
        }
        if (stageTicks > 1) {
            // Collect everything drawn this frame.
            drawList = new Vector();
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (null != enemies[i]) {
                        addDrawable(enemies[i]);
                    }
                }
            }
            if (player != null && areaId != 19 && areaId != 20) {
                addDrawable(player);
            }
            if (SpriteFactory.effects != null) {
                for (int i = 0; i < SpriteFactory.effects.length; i++) {
                    // Only effects with act ids 74 to 76 join the depth-sorted list;
                    // SpriteFactory.draw draws the rest later.
                    if (null != SpriteFactory.effects[i] && SpriteFactory.effects[i].act_id >= 74 && SpriteFactory.effects[i].act_id <= 76) {
                        addDrawable(SpriteFactory.effects[i]);
                    }
                }
            }
            if (map.objects != null) {
                for (int i = 0; i < map.objects.length; i++) {
                    // Objects of type 21 are drawn only when no enemy is left.
                    if (map.objects[i] != null && (map.objects[i].type != 21 || activeCount == 0)) {
                        addDrawable(map.objects[i]);
                    }
                }
            }
            if (map.pickups != null) {
                for (int i = 0; i < map.pickups.length; i++) {
                    if (map.pickups[i] != null) {
                        addDrawable(map.pickups[i]);
                    }
                }
            }
            if (chapter == 13) {
                marker.reset();
                marker.x = 260;
                marker.y = 180;
                addDrawable(marker);
            }
            int size = drawList.size();
            for (int i = 0; i < size; i++) {
                ((BaseSprite) drawList.elementAt(i)).draw(cameraX, cameraY);
                if (((BaseSprite) drawList.elementAt(i)).status != 0 && drawList.elementAt(i) instanceof Enemy) {
                    drawList.elementAt(i);
                }
            }
        }
        if (stageTicks > 9) {
            SpriteFactory.draw(cameraX, cameraY);
            if (controlAct != 33 && controlAct != 35 && controlAct != 36) {
                map.drawLayer(3, cameraX, cameraY);
                map.drawLayer(4, cameraX, cameraY);
            }
        }
        player.update(GameCanvas.cameraX);
        drawFloatingTexts(cameraX, cameraY);
        if (screenState != 33 && screenState != 18) {
            drawBattle(cameraX, cameraY);
            drawHitCombo();
            drawBuffIcons();
            // Hand-slot HUD: slot frames at x 120, 160 and 200, with the inventory's left and
            // right items.
            graphics.drawImage(images[77][0], 120, 220, 3);
            graphics.drawImage(images[78][0], 120, 220, 3);
            drawNumber(0, 125, 208);
            graphics.drawImage(images[77][0], 160, 220, 3);
            inventory.drawLeftSlot();
            graphics.drawImage(images[77][0], 200, 220, 3);
            inventory.drawRightSlot();
            drawRewardDialog();
            hud.draw();
            if (chapter == 7) {
                drawBox(160, 5, 60, 30, 0);
                graphics.setColor(0);
                graphics.getFont().stringWidth(areaNames[chapter]);
                graphics.getFont().getHeight();
                TextRenderer.drawAlignedText(areaNames[roomIndex], 190, 18, 3, 0);
            }
            if (areaId == 13) {
                // Arrow over a portal the player stands in, otherwise its label.
                if (ResourceLoader.contains(player.x, player.y, portalRects[0], portalRects[1], portalRects[2], portalRects[3])) {
                    drawFrame(26, 39, portalPoints[2] - cameraX, portalPoints[3] - 70 - cameraY - 80 + (animTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[0] + (portalRects[2] >> 1) - cameraX - 20, portalRects[1] - 60 - 12 - cameraY - 80, 40, 28, bgColor);
                    drawFrame(43, 61, portalRects[0] + (portalRects[2] >> 1) - cameraX, portalRects[1] - 50 - cameraY - 80, 0, 40);
                    drawFrame(43, 62, portalRects[0] + (portalRects[2] >> 1) - cameraX, portalRects[1] - 50 - cameraY - 80, 0, 36);
                }
                if (ResourceLoader.contains(player.x, player.y, portalRects[8], portalRects[9], portalRects[10], portalRects[11])) {
                    drawFrame(26, 39, portalPoints[4] - cameraX, portalPoints[5] - 70 - cameraY - 80 + (animTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[8] + (portalRects[10] >> 1) - cameraX - 20, portalRects[9] - 127 - cameraY - 80, 40, 28, bgColor);
                    drawFrame(43, 55, portalRects[8] + (portalRects[10] >> 1) - cameraX, portalRects[9] - 105 - cameraY - 80, 0, 40);
                    drawFrame(43, 56, portalRects[8] + (portalRects[10] >> 1) - cameraX, portalRects[9] - 105 - cameraY - 80, 0, 36);
                }
                if (ResourceLoader.contains(player.x, player.y, portalRects[4], portalRects[5], portalRects[6], portalRects[7])) {
                    drawFrame(26, 39, portalPoints[0] - cameraX, portalPoints[1] - 70 - cameraY - 80 + (animTick >> 1 & 1), 0, 17);
                } else {
                    drawBox(portalRects[4] + (portalRects[6] >> 1) - cameraX - 20, portalRects[5] - cameraY - 80 - 82, 40, 28, bgColor);
                    drawFrame(43, 34, portalRects[4] + (portalRects[6] >> 1) - cameraX, portalRects[5] - cameraY - 80 - 60, 0, 40);
                    drawFrame(43, 35, portalRects[4] + (portalRects[6] >> 1) - cameraX, portalRects[5] - cameraY - 80 - 60, 0, 36);
                }
            }
            if (screenState == 35 && player.state == Enemy.ST_IDLE) {
                // Health bar above the player.
                int barX = player.x - cameraX - barWidth / 2;
                // The bar sits 20 pixels above the hero's top and a further 80 up from world
                // coordinates. Its fill is barWidth * hp / maxHp wide.
                int barY = player.y - cameraY - player.height - 20 - 80;
                graphics.setColor(16776960);
                graphics.fillRect(barX, barY, barWidth * player.hp / player.maxHp, 10);
                graphics.setColor(16711680);
                graphics.drawRect(barX, barY, barWidth, 10);
                drawFrame(player.x - cameraX - 8, barY + 12 + (animTick & 1), 16, 16, 0);
                drawFrame(26, 13, player.x - cameraX, barY + 18 + (animTick & 1), 0, 3);
            }
            return;
        }
    }

    /**
     * Draws the overlays of screen 49 for pages 15, 16 and 17; other screens draw nothing here.
     */
    private void drawRewardDialog() {
        if (screenState != 49) {
            return;
        }
        switch (pageIndex) {
            case 15:
                drawBackground();
                for (int i = 0; i < 4; i++) {
                    menuIcons[i].x = 40;
                    menuIcons[i].y = 55 + i * 40;
                    menuIcons[i].draw(0, -80);
                    TextRenderer.drawWrappedText(graphics, haloDescriptions[i], 70, 35 + i * 40, 180, TextRenderer.lineHeight, false);
                }
                graphics.drawString("\u63095\u952e\u8fd4\u56de",
                        320 - graphics.getFont().stringWidth("\u63095\u952e\u8fd4\u56de") >> 1, 210, 0);
                break;
            case 16:
                drawBox(80, 70, 160, 100, 0);
                graphics.setColor(TextRenderer.colorNavy);
                graphics.drawString("\u83b7\u5f97\u795e\u7b26",
                        320 - graphics.getFont().stringWidth("\u83b7\u5f97\u795e\u7b26") >> 1, 80, 0);
                map.pickups[0].x = 120;
                map.pickups[0].y = 200;
                map.pickups[1].x = 200;
                map.pickups[1].y = 200;
                map.pickups[0].draw(0, 0);
                map.pickups[1].draw(0, 0);
                graphics.drawString(itemNames[5], 130 - graphics.getFont().stringWidth(itemNames[5]) / 2, 150, 0);
                graphics.drawString(itemNames[8], 200 - graphics.getFont().stringWidth(itemNames[8]) / 2, 150, 0);
                drawDigits(5, 158, 165 + (animTick >> 1 & 1), 24, 17);
                return;
            case 17:
                drawBox(85, 80, 150, 80, 0);
                TextRenderer.drawClippedText(graphics, loadingText, 89, 83, 142, 74, TextRenderer.colorNavy);
                drawDigits(0, 158, 155 + (animTick >> 1 & 1), 24, 17);
                return;
            default:
                break;
        }
    }

    /**
     * Lines up the active buff icons (act ids 66 to 69) and then the two purchased-boost icons,
     * from x 20 in 30-pixel steps at y 60, and advances each animation.
     */
    private void drawBuffIcons() {
        int iconX = 20;
        for (int i = 0; i < 4; i++) {
            if (player.buffIcons[i] != null && player.buffIcons[i].act_id > 65 && player.buffIcons[i].act_id < 70) {
                player.buffIcons[i].x = iconX;
                player.buffIcons[i].y = 60;
                player.buffIcons[i].draw(0, 0);
                player.buffIcons[i].update();
                iconX += 30;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (smsScene.sprites[i] != null) {
                smsScene.sprites[i].x = iconX;
                smsScene.sprites[i].y = 60;
                smsScene.sprites[i].draw(0, 0);
                smsScene.sprites[i].update();
                iconX += 30;
            }
        }
    }

    /**
     * Frees all 20 label rows at once.
     */
    final void resetFloatingTexts() {
        floatingTexts = new int[20][6];
    }

    /**
     * Draws each active label twice, offset by one pixel, in two colours. Coin and gem labels add
     * their amount, kind 100 is the heal label, and any other kind shows weaponNames[kind - 30].
     */
    private void drawFloatingTexts(int cameraX, int cameraY) {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][0] != 0) {
                if (floatingTexts[i][0] == Level.COIN) {
                    TextRenderer.drawAlignedText(new StringBuffer().append(weaponNames[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextRenderer.drawAlignedText(new StringBuffer().append(weaponNames[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else if (floatingTexts[i][0] == Level.GEM) {
                    TextRenderer.drawAlignedText(new StringBuffer().append(weaponNames[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextRenderer.drawAlignedText(new StringBuffer().append(weaponNames[floatingTexts[i][0] - 30]).append(" ").append(floatingTexts[i][5]).toString(),
                            floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else if (floatingTexts[i][0] == 100) {
                    TextRenderer.drawAlignedText("\u6062\u590d\u751f\u547d", floatingTexts[i][1] - cameraX, floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextRenderer.drawAlignedText("\u6062\u590d\u751f\u547d", floatingTexts[i][1] - cameraX + 1, floatingTexts[i][2] - cameraY + 1, 3, 16776960);
                } else {
                    TextRenderer.drawAlignedText("" + weaponNames[floatingTexts[i][0] - 30], floatingTexts[i][1] - cameraX,
                            floatingTexts[i][2] - cameraY, 3, 12924278);
                    TextRenderer.drawAlignedText("" + weaponNames[floatingTexts[i][0] - 30], floatingTexts[i][1] - cameraX + 1,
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
    }                                           // 背包

    /**
     * Draws play by phase: 0 and 4 draw the world plus popup, 1 the world plus scripted dialog,
     * and 3 the room map overlay.
     */
    private void renderCurrentScreen() {
        switch (phase) {
            case 0:
                renderWorld(cameraTargetX, cameraTargetY);
                drawPopup();
                return;
            case 1:
                renderWorld(cameraTargetX, cameraTargetY);
                drawScriptedDialog();
                return;
            case 3:
            {
                // map screen: rooms as framed rectangles, markers for own and target position
                drawBackground();
                // Practice chapters above 9 have no room map.
                if (chapter > 9) {
                    graphics.setColor(16776960);
                    graphics.drawString("\u6b64\u5904\u65e0\u5730\u56fe", 160, 100, 17);
                    graphics.drawString("\u63090\u952e\u8fd4\u56de\u6e38\u620f", 160, 140, 17);
                    return;
                }
                // Each room is one record of roomRecordSize shorts: type, then x, y, width and height
                // in map units. The three passes must run in this order, since each paints over
                // the one before to leave a light frame around a dark border.
                for (int j = 0; j < mapLayout.length; j += roomRecordSize) {
                    switch (mapLayout[j]) {
                        case 0:
                        case 1:
                        case 2:
                            fillRectColor(scaleToWidth(mapLayout[j + 1]) + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]), scaleToHeight(mapLayout[j + 4]), 16316624);
                            break;
                        default:
                            break;
                    }
                }
                for (int j = 0; j < mapLayout.length; j += roomRecordSize) {
                    switch (mapLayout[j]) {
                        case 0:
                        case 1:
                        case 2:
                            fillRectColor(scaleToWidth(mapLayout[j + 1]) + 1 + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 1 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 2, scaleToHeight(mapLayout[j + 4]) - 2, 13668684);
                            break;
                        default:
                            break;
                    }
                }
                for (int j = 0; j < mapLayout.length; j += roomRecordSize) {
                    switch (mapLayout[j]) {
                        case 0:
                            fillRectColor(scaleToWidth(mapLayout[j + 1]) + 2 + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 2 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 4, scaleToHeight(mapLayout[j + 4]) - 4, 16316624);
                            break;
                        case 1:
                            fillRectColor(scaleToWidth(mapLayout[j + 1]) + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + 2 + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]), scaleToHeight(mapLayout[j + 4]) - 4, 16316624);
                            break;
                        case 2:
                            fillRectColor(scaleToWidth(mapLayout[j + 1]) + 2 + mapOffsetX, scaleToHeight(mapLayout[j + 2]) + mapOffsetY,
                                    scaleToWidth(mapLayout[j + 3]) - 4, scaleToHeight(mapLayout[j + 4]), 16316624);
                            break;
                        default:
                            break;
                    }
                }
                // Start of the current room's record, e.g. roomRecordSize 5 and chapter3 3 give 15, so
                // its x sits at 16. Anchor 3 centres the marker on the room.
                int current = roomIndex * roomRecordSize;
                graphics.drawImage(images[80][1], scaleToWidth(mapLayout[current + 1]) + scaleToWidth(mapLayout[current + 3]) / 2 + mapOffsetX,
                        scaleToHeight(mapLayout[current + 2]) + scaleToHeight(mapLayout[current + 4]) / 2 + mapOffsetY, 3);
                // Quest records are 12 shorts long: field 3 is compared with areaId and field 4
                // with chapter3. A questIndex of -1 means no target marker.
                if (questIndex != -1 && areaId == gameData.questData[questIndex * 12 + 3]) {
                    if (gameData.questData[questIndex * 12 + 4] == roomIndex) {
                        // target in the current room: blink the marker
                        if (animTick / 6 % 3 == 0) {
                            graphics.drawImage(images[80][0], scaleToWidth(mapLayout[current + 1]) + scaleToWidth(mapLayout[current + 3]) / 2 + mapOffsetX,
                                    scaleToHeight(mapLayout[current + 2]) + scaleToHeight(mapLayout[current + 4]) / 2 + mapOffsetY, 3);
                        }
                    } else {
                        // A target in another room gets a steady marker on that room.
                        int target = gameData.questData[questIndex * 12 + 4] * roomRecordSize;
                        graphics.drawImage(images[80][0], scaleToWidth(mapLayout[target + 1]) + scaleToWidth(mapLayout[target + 3]) / 2 + mapOffsetX,
                                scaleToHeight(mapLayout[target + 2]) + scaleToHeight(mapLayout[target + 4]) / 2 + mapOffsetY, 3);
                    }
                }
                graphics.setColor(0);
                graphics.drawImage(images[80][1], 20, 210, 3);
                graphics.drawString("\u6211\u7684\u4f4d\u7f6e", 30, 220, 36);
                graphics.drawImage(images[80][0], 320 - graphics.getFont().stringWidth("\u76ee\u6807\u4f4d\u7f6e") - 20, 210, 3);
                graphics.drawString("\u76ee\u6807\u4f4d\u7f6e",
                        320 - graphics.getFont().stringWidth("\u76ee\u6807\u4f4d\u7f6e") - 5, 225, 36);
                TextRenderer.drawAlignedText("\u63090\u952e\u8fd4\u56de\u6e38\u620f", 160, 220, 3, 0);
                graphics.drawString("\u63092,4,6,8\u952e\u79fb\u52a8\u5730\u56fe", 160, 20, 17);
                return;
            }
            case 4:
                renderWorld(cameraTargetX, cameraTargetY);
                drawPopup();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the room map of areaId and its two marker images, for chapters 0 to 10. A read error
     * is printed, and mapLayout keeps whatever it held before.
     */
    private void loadMapLayout() {
    	try
    	{
	        if(chapter > 10)
	            return;
	        short[] mapData = ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/m1.gl"));
	        // recordSize must be read right after each readShorts, because it describes the file
	        // read last.
	        roomRecordSize = ResourceLoader.recordSize;
	        short[] boundaryData = ResourceLoader.readShorts(getClass().getResourceAsStream("/dat/m2.gl"));
	        byte b = ResourceLoader.recordSize;
	        // The m2 row for areaId holds the first record and the record count. The copy stops
	        // early if m1 runs out, and any remaining records stay zero.
	        mapLayout = new short[boundaryData[b * areaId + 1] * roomRecordSize];
	        for(int j = 0; j < mapLayout.length && boundaryData[b * areaId] * roomRecordSize + j < mapData.length; j++)
	            mapLayout[j] = mapData[boundaryData[b * areaId] * roomRecordSize + j];

	        if(images[80] == null)
	        {
	            images[80] = new Image[2];
	            images[80][0] = ResourceLoader.loadImage("/img/80/0.png");
	            images[80][1] = ResourceLoader.loadImage("/img/80/1.png");
	        }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Map units to screen x at 240/176; 88 becomes 120.
     */
    private static int scaleToWidth(int i)
    {
        return (i * 240) / 176;
    }

    /**
     * Map units to screen y at 320/208; 104 becomes 160.
     */
    private static int scaleToHeight(int i)
    {
        return (i * 320) / 208;
    }

    /**
     * Copies stage stageId's three bytes from /dat/ding.gl into bytes; stage 2 reads 6 to 8.
     */
    private void loadPaletteEntry(int stageId)
    {
        byte[] fileBytes = ResourceLoader.readBytes(getClass().getResourceAsStream("/dat/ding.gl"));
        bytes[0] = fileBytes[stageId * 3];
        bytes[1] = fileBytes[stageId * 3 + 1];
        bytes[2] = fileBytes[stageId * 3 + 2];
    }

    /**
     * Keeps drawList sorted by ascending depth. An item whose depth equals one already stored goes
     * before the first such item, so among equal depths the newest comes first.
     */
    private void addDrawable(BaseSprite sprite) {
        if(drawList.size() == 0)
        {
            drawList.addElement(sprite);
            return;
        }
        if(((BaseSprite)drawList.elementAt(drawList.size() - 1)).depth < sprite.depth)
        {
            drawList.addElement(sprite);
            return;
        }
        for(int j = 0; j < drawList.size(); j++)
            if(((BaseSprite)drawList.elementAt(j)).depth >= sprite.depth)
            {
                drawList.insertElementAt(sprite, j);
                return;
            }
    }
    
    private void drawTextScroll(String[] lines) {
        int height = graphics.getFont().getHeight();
        int totalHeight = lines.length * height;
        // endTicks is the scroll offset in pixels. Once every line has passed it is clamped and
        // endScrollDone is set.
        if(endTicks > totalHeight)
        {
            endTicks = totalHeight;
            endScrollDone = true;
        }
        graphics.setClip(0, 30, 320, 170);
        graphics.setColor(0);
        for(int i = 0; i < lines.length; i++)
            if(i == 0)
                graphics.drawString("\u674e\u5143\u9738\u7684\u52c7\u529b", 160, 195 + i * height - endTicks, Graphics.TOP | Graphics.HCENTER);
            else
                graphics.drawString(lines[i], 160, 195 + i * height - endTicks, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Splits value into decimal digits, most significant first. The length starts at 7 and drops
     * while value is below 10^6, 10^5 and so on, so 305 gives {3, 0, 5} and 0 gives {0}. Values
     * are expected from 0 to 9,999,999.
     */
    private static byte[] toDigits(int value)
    {
        byte len = 7;
        if(value == 0)
            len = 1;
        else
        {
            for(int k = 1000000; value < k; k /= 10)
                len--;

        }
        byte[] digits = new byte[len];
        for(int i2 = digits.length - 1; i2 >= 0; i2--)
        {
            digits[i2] = (byte)(value % 10);
            value /= 10;
        }
        return digits;
    }

    /**
     * Draws digits from frame 24 of set 26, 9 pixels apart from x, and returns the digit count.
     */
    static int drawNumber(int i, int x, int y) {
        byte[] digits = toDigits(i);
        for(int l = 0; l < digits.length; l++)
            drawFrame(26, digits[l] + 24, x + l * 9, y, 0, 20);

        return digits.length;
    }

    /**
     * Draws image only when it exists.
     */
    private static void drawImageIfPresent(Image image, int x, int y, int anchor){
    	if(image != null)
    		graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Title screen 3 with animTick at 0, so the prompt waits titleIntroSteps.length frames. Loads
     * the labels and, if missing, the backdrop.
     */
    private void enterTitleScreen()
    {
        headImage = null;
        screenState = 3;
        animTick = 0;
        labels = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/1.txt"));
        if(images[36] == null)
        {
            images[36] = new Image[1];
            images[36][0] = ResourceLoader.loadImage("/img/36.png");
        }
    }

    /**
     * Arrow pointing by dir (-1, 1, 3 or 4) with an inner glyph. It bobs one pixel along its
     * direction every two frames.
     */
    private static void drawDirectionArrow(int x, int y, int dir)
    {
        switch(dir)
        {
        case -1: 
            drawFrame(27, 10, x - frameTick / 2 % 2, y, 0, 20);
            drawFrame(26, 38, x - frameTick / 2 % 2 + 4, y + 4, 0, 20);
            break;
        case 1: 
        	drawFrame(27, 12, x + frameTick / 2 % 2, y, 0, 20);
        	drawFrame(26, 40, x + frameTick / 2 % 2 + 2, y + 4, 0, 20);
            break;
        case 3: 
        	drawFrame(27, 11, x, y - frameTick / 2 % 2, 0, 20);
        	drawFrame(26, 36, x + 5, y - frameTick / 2 % 2 + 6, 0, 20);
            break;
        case 4: 
        	drawFrame(27, 13, x, y + frameTick / 2 % 2, 0, 20);
        	drawFrame(26, 42, x + 5, y + frameTick / 2 % 2 + 3, 0, 20);
            break;
        }
    }

    /**
     * Pointer at a world point in mode 0 to 3, placed with the camera and the 80-pixel offset.
     * Modes 0 and 2 are hidden in chapter 0, and nothing is drawn until set 27's image is loaded.
     */
    public final void drawPointer(int mode, int x, int y)
    {
        if(images[27][0] != null)
            switch(mode)
            {
            case 0:
                if(chapter == 0)
                    return;
                drawFrame(27, 43, x - cameraX, y - cameraY + frameTick / 2 % 2 + -80, 0, 20);
                return;

            case 2:
                if(chapter == 0)
                    return;
                drawFrame(27, 42, x - cameraX + frameTick / 2 % 2, y - cameraY + -80, 0, 20);
                return;

            case 1:
            	drawFrame(27, 45, x - cameraX, y + -80 - cameraY - frameTick / 2 % 2, 0, 36);
                break;

            case 3:
            	drawFrame(27, 44, x - cameraX - frameTick / 2 % 2, y + 0 - cameraY - 80, 0, 24);
                break;
            }
    }

    /**
     * Menu backdrop: 176-pixel tiles scrolling left one pixel per frame at the top and at y 166,
     * and frame 32 repeating every 70 pixels at the top and bottom, moving right.
     */
    public final void drawBackground()
    {
        int scroll = frameTick % 176;
        try{
        	if(backdropTile == null)
                backdropTile = Image.createImage("/img/100.png");
        }catch (IOException e)
        {
        e.printStackTrace();
        }

        for(int tile = 0; tile < 3; tile++)
        {
            drawImageIfPresent(backdropTile, tile * 176 - scroll, 0, 20);
            drawImageIfPresent(backdropTile, tile * 176 - scroll, 166, 20);
        }

        int stripOffset = frameTick % 70;
        for(int j = 0; j < 5 + 1; j++)
        {
        	drawFrame(27, 32, (j - 1) * 70 + stripOffset, 0, 0, 20);
        	
        	drawFrame(27, 32, (j - 1) * 70 + stripOffset, 224, 0, 20);
        }
    }

    /**
     * Game-menu row box at y. Only y, boxType and frameOffset change the drawing.
     */
    private void drawMenuRow(int x, int y, int width, int height, int boxType, int frameOffset) {
        drawBox(115, 1 + y, 120, 26, boxType);
        drawFrame(27, 4 + frameOffset, 95, y, 0, 20);
    }

    /**
     * Back-key caption box at the lower right.
     */
    final void drawBackKeyLabel() {
        int rect[] = {
            260, 210, 55, 30
        };
        drawBox(rect[0], rect[1], rect[2], rect[3] - 3, 5);
        drawFrame(27, 6, (rect[0] + panelCornerOffsets[0]) - 17, rect[1], 2, 20);
        drawFrame(43, 67, rect[0] + 5, rect[1] + 5, 0, 20);
        drawFrame(43, 68, rect[0] + 25, rect[1] + 5, 0, 20);
    }

    /**
     * Confirm-key caption box at the lower left.
     */
    final void drawConfirmKeyLabel() {
        int rect[] = {
            5, 210, 55, 30
        };
        drawBox(rect[0], rect[1], rect[2], rect[3] - 3, 5);
        drawFrame(27, 6, rect[0] - 5, rect[1], 0, 20);
        drawFrame(43, 69, 15, rect[1] + 5, 0, 20);
        drawFrame(43, 70, 35, rect[1] + 5, 0, 20);
    }
    
    /**
     * Goes to loading screen 1 with play as the destination. It allocates 28 portrait slots with
     * the HUD portrait in slot 0, picks a random tip and its portrait, starts the loading music
     * and records startTime for the bar.
     */
    public final void startLevel(int unused)
    {
        if(sprites != null)
        {
            sprites = null;
        }
        screenState = 1;
        images[0] = null;
        animTick = 0;
        screenAfterLoad = 8;
        images[42] = new Image[28];
        images[42][0] = ResourceLoader.loadImage("/img/42/0.png");
        ResourceLoader.readLines(getClass().getResourceAsStream("/txt/tips.txt"));
        ResourceLoader.random(14);
        labels = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/1.txt"));
        playScreenMusic(screenState);	/*音乐*/
        tipIndex = ResourceLoader.random(gameData.loadingData.length / 2);
        loadingText = ResourceLoader.readLines(getClass().getResourceAsStream("/txt1/loading.txt"))[tipIndex];
        startTime  = System.currentTimeMillis();
        headImage = ResourceLoader.loadImage(new StringBuffer().append("/img/42/").append(gameData.loadingData[(tipIndex << 1) + 1]).append(".png").toString());
    }

    /**
     * Plays musicList's track for screen when music is enabled.
     */
    private void playScreenMusic(int screen) {
        if(music.musicEnabled)
            music.play(gameData.musicList[screen]);
    }

    /**
     * Main menu 4, preselecting continue (1) when a save exists and new game (0) otherwise.
     */
    private void enterMainMenu() {
        if(images[36] == null)
        {
            images[36] = new Image[1];
            images[36][0] = ResourceLoader.loadImage("/img/36.png");
        }
        screenState = 4;
        animTick = 0;
        labels = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/3.txt"));
        if(saveFlag == 0)
        {
            titleMenuIndex = 0;
        } else
        {
            titleMenuIndex = 1;
        }
        playScreenMusic(screenState);
    }

    /**
     * Shows world map 21. It saves or loads, sets the cursor pair from chapterId and shows
     * one-time level popups. It then builds the map animation, the cursor at the chapter's node
     * and the next-stage marker, and loads the map glyphs.
     */
    private void enterWorldMap(int chapterId) {
        images[56] = null;
        setPopup(0);
        // A saveFlag of 0 marks the first run. It is set to 1 and saved before stage 31 is shown, so
        // the intro plays only once. Later runs load the save instead.
        if(saveFlag == 0)
        {
            saveFlag = 1;
            menu.save();
            setPopup(31);
            firstVisit = true;
        }
        else {
        	menu.load();
        }
	    screenState = 21;
	    animTick = 0;
	    // A chapterId of 4 or more selects menuRow 3 and menuCursor chapterId - 4, e.g. 6 gives 2. Smaller
	    // values give menuRow chapterId - 1.
	    if (chapterId >= 4) {
	      menuRow = 3;
	      menuCursor = (chapterId - 4);
	    }
	    else {
	      menuRow = (chapterId - 1);
	    }

        if(chapter == 0)
            chapter = 1;

        if(level == 3 && chapter == 2 && !achievementFlags[0])
        {
            setPopup(26);
            achievementFlags[0] = true;
        } else
        if(level == 5 && chapter == 4 && !achievementFlags[1])
        {
            setPopup(27);
            achievementFlags[1] = true;
        } else
        if(level == 8 && chapter == 7 && !achievementFlags[2])
        {
            setPopup(28);
            achievementFlags[2] = true;
        }
        map = new Level(this);
        int mapLevel = level > 9 ? 9 : level;
        worldMapAnim = map.createMenu(24, mapLevel - 1, 114, 55);
        cursor = map.createItem(59, gameData.atlasData[chapter * 6], gameData.atlasData[chapter * 6 + 1]);
        short markerX = -100;
        short markerY = -100;
        // Marker by level. Level 1 points to node 13 on the first visit and to node 1 after. Level
        // 3 points to practice node 10 until it has been entered. Levels 2 and 4 to 9 point to
        // their own node, and any other level leaves the marker at -100, off screen.
        switch(level)
        {
        default:
            iconId = -1;
            break;

        case 1:
            if(firstVisit)
            {
                markerX = gameData.atlasData[78];
                markerY = gameData.atlasData[79];
                iconId = 13;
            } else
            {
                markerX = gameData.atlasData[6];
                markerY = gameData.atlasData[7];
                iconId = 1;
            }
            break;

        case 3:
            if(counters[6] == 0)
            {
                markerX = gameData.atlasData[60];
                markerY = gameData.atlasData[61];
                iconId = 10;
            } else
            {
                markerX = gameData.atlasData[level * 6];
                markerY = gameData.atlasData[level * 6 + 1];
                iconId = level;
            }
            break;

        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            markerX = gameData.atlasData[level * 6];
            markerY = gameData.atlasData[level * 6 + 1];
            iconId = level;
            break;
        }
        mapMarker = map.createItem(63, markerX, markerY);
        cursorTargetX = cursor.x;
        cursorTargetY = cursor.y;
        cursor.reset();
        loadImageSet(68);
        loadImageSet(73);
        labels = ResourceLoader.readLines(getClass().getResourceAsStream("/txt/4.txt"));
        buttonTexts = ResourceLoader.loadTable(getClass().getResourceAsStream("/dat/img/map.txt"));
        TextRenderer.loadImageSet(getClass().getResourceAsStream("/dat/img/d_map.txt"), (byte) 3, TextRenderer.gradientColors[0]);
        playScreenMusic(screenState);
    }

    /**
     * Ends a stage on result screen 20. Chapter 0 removes every item of type 53 or 56 and empties
     * both hand slots. Chapters 1 to 9 compute the ratings and keep the best per chapter in
     * bestScores. It then saves, releases the area and opens popup 30.
     */
    private void finishStage()
    {
        if(chapter == 0)
        {
            player.leftSlot = -1;
            player.rightSlot = -1;
            for(int i = 0; i < inventory.slots.length; i++)
            {
                if(inventory.slots[i] == null || inventory.slots[i].type != 53 && inventory.slots[i].type != 56)
                	continue;
                inventory.slots[i] = null;
                inventory.compact();
                // compact moves later items down, so the scan restarts from 0 after each removal.
                i = -1;
            }

        }
        if(chapter <= 9)
        {
            if(chapter > 0)
            {
                // ratings are clamped to 20..100 and the best per chapter is kept
                totalKills = killCounts[0] + killCounts[1] + killCounts[2] + killCounts[3];
                // stageTicks is scaled by 60/1000: 1000 gives 60 seconds.
                elapsedSeconds = (stageTicks * 60) / 1000;
                // actionSetData holds four values per chapter; the first three are the target
                // kills, finishers and seconds. 30 kills against 200 give 75, and 150 seconds
                // against 120 give 100 - 15 = 85.
                killRating = (totalKills * 500) / gameData.actionSetData[chapter << 2];
                finisherRating = (finisherCount * 500) / gameData.actionSetData[(chapter << 2) + 1];
                timeRating = 100 - (elapsedSeconds - gameData.actionSetData[(chapter << 2) + 2]) / 2;
                killRating = killRating <= 100 ? killRating : 100;
                killRating = killRating >= 20 ? killRating : 20;
                finisherRating = finisherRating <= 100 ? finisherRating : 100;
                finisherRating = finisherRating >= 20 ? finisherRating : 20;
                timeRating = timeRating <= 100 ? timeRating : 100;
                timeRating = timeRating >= 20 ? timeRating : 20;
                sideTaskRating = sideTaskRating <= 100 ? sideTaskRating : 100;
                sideTaskRating = sideTaskRating >= 20 ? sideTaskRating : 20;
                // The average of the four ratings plus 1, clamped to 20..100.
                totalRating = (killRating + finisherRating + timeRating + sideTaskRating) / 4 + 1;
                totalRating = totalRating <= 100 ? totalRating : 100;
                totalRating = totalRating <= 100 ? totalRating : 100;
                totalRating = totalRating >= 20 ? totalRating : 20;
                // The bestScores row of chapter c starts at (c - 1) * 5.
                bestScores[(chapter - 1) * 5] = (byte)((bestScores[(chapter - 1) * 5] >= killRating ? bestScores[(chapter - 1) * 5] : killRating));
                bestScores[(chapter - 1) * 5+1] = (byte)((bestScores[(chapter - 1) * 5 + 1] >= finisherRating ? bestScores[(chapter - 1) * 5 + 1] : finisherRating));
                bestScores[(chapter - 1) * 5+2] = (byte)((bestScores[(chapter - 1) * 5 + 2] >= timeRating ? bestScores[(chapter - 1) * 5 + 2] : timeRating));
                bestScores[(chapter - 1) * 5+3] = (byte)((bestScores[(chapter - 1) * 5 + 3] >= sideTaskRating ? bestScores[(chapter - 1) * 5 + 3] : sideTaskRating));
                bestScores[(chapter - 1) * 5+4] = (byte)((bestScores[(chapter - 1) * 5 + 4] >= totalRating ? bestScores[(chapter - 1) * 5 + 4] : totalRating));
            } else
            if(chapter == 0)
            {
                // Chapter 0 gets full ratings and stores no best scores. sideTaskRating is left unchanged.
                killRating = 100;
                finisherRating = 100;
                timeRating = 100;
                totalRating = 100;
            }
        }
        menu.save();
        map.release(areaId);
        screenState = 20;
        animTick = 0;
        setPopup(30);
    }

    static {
        // Static state is reset when the class is initialised.
        fadeTimer = 0;
        pageIndex = 0;
        scrollTick = 0;
        mapScrollDir = -1;
        buttonTexts = null;
        defaultState = 0;
        screenState = 0;
        animTick = 0;
        map = null;
        gameData = null;
    }

    /**
     * Starts reward screen 47 from the chapter's nine bonusRewardData values. If the weapon tier
     * is at most value 0 and the hero can upgrade, the rewards are values 0 to 5, with the first
     * replaced by the next weapon (tier + 30); otherwise they are values 2 to 7. Value 8 is the
     * cost of one more pick. Chapter 2 reads 18 to 26.
     */
    private void initRewards() {
        screenState = 47;
        menuCursor = 0;
        menuRow = 0;
        animTick = 0;
        rewardStep = 0;

        // 奖励卡片/随机奖励与选择结果逻辑
        bonuses = new int[7];
        int base;
        if (player.weaponTier <= gameData.bonusRewardData[chapter * 9] && player.canUpgrade()) {
            base = 0;
        } else {
            base = 2;
        }
        for (int i = 0; i < bonuses.length - 1; i++) {
            bonuses[i] = gameData.bonusRewardData[chapter * 9 + i + base];
        }
        if (base == 0) {
            bonuses[0] = player.weaponTier + 30;
        }
        bonuses[6] = gameData.bonusRewardData[chapter * 9 + 8];
        pickedFlags = new byte[3];
        rewardIconOffsets = new int[6];
        // The cards' icons start at x offsets 70, 0 and -70 with y offset 58.
        rewardIconOffsets[0] = 70;
        rewardIconOffsets[1] = 58;
        rewardIconOffsets[4] = -70;
        rewardIconOffsets[5] = 58;
        rewardIconOffsets[2] = 0;
        rewardIconOffsets[3] = 58;
        revealTicks = new int[3];
        rewardSprites = new Item[3];
        for (int i = 0; i < rewardSprites.length; i++) {
            rewardSprites[i] = map.createItem(62, 0, 0);
        }
        loadImageSet(56);
    }

    /**
     * Swaps each reward pair with a random one of the three, so the card order is mixed.
     */
    private void shuffleRewards() {
        swapRewardPair(bonuses, 0, ResourceLoader.random(3));
        swapRewardPair(bonuses, 1, ResourceLoader.random(3));
        swapRewardPair(bonuses, 2, ResourceLoader.random(3));
    }

    /**
     * Swaps pairs a and b, id and count together.
     */
    private static void swapRewardPair(int[] arr, int a, int b) {
        int savedId = arr[a << 1];
        arr[a << 1] = arr[b << 1];
        arr[b << 1] = savedId;
        int savedCount = arr[(a << 1) + 1];
        arr[(a << 1) + 1] = arr[(b << 1) + 1];
        arr[(b << 1) + 1] = savedCount;
    }

    /**
     * Grants the picked card. Ids 30 to 34 upgrade the weapon, item ids add count copies to the
     * inventory, and coins add count coins.
     */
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
            case Level.COIN:
                // 金币结算
                player.coins += bonuses[(pickIndex << 1) + 1];
                break;
        }
    }

    /**
     * Draws the reward cards and runs their animation. The animation also moves rewardStep on and
     * grants rewards, so this must be drawn once per frame.
     */
    private void drawRewardScreen() {
        int offset = 70;

        // 奖励动画分段（水平滑入到就位）
        if (rewardStep == 1) {
            // Step 1: for 10 frames the icons rise 4 pixels each. The cards then close in from
            // offset 60 to 0 by frame 25, stay until 40, spread to -60 by 55 and hold at -70.
            // After 60 they are shuffled and the step becomes 2.
            if (animTick < 10) {
                for (int idx = 0; idx < 3; idx++) {
                    rewardIconOffsets[(idx << 1) + 1] -= 4;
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
                rewardStep = 2;
                shuffleRewards();
            }
        }

        drawBackground();
        drawPanel(100, 13, 120, 30, 0);
        TextRenderer.drawAlignedText("过关奖励", 160, 28, 3, 0);

        // 展示奖励图标
        if (rewardStep == 0 || (rewardStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[0]], 160 - rewardIconOffsets[0], 120 - rewardIconOffsets[1], 0, 3);
        }
        if (rewardStep == 0 || (rewardStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[2]], 160 - rewardIconOffsets[2], 120 - rewardIconOffsets[3], 0, 3);
        }
        if (rewardStep == 0 || (rewardStep == 1 && animTick < 8)) {
            drawFrame(44, iconIds[bonuses[4]], 160 - rewardIconOffsets[4], 120 - rewardIconOffsets[5], 0, 3);
        }

        // 三张奖励卡片：翻开后图标上浮，翻开完成时发放奖励
        if (rewardStep == 0 || rewardStep == 1 || rewardStep == 2 || rewardStep == 3) {
            int[] cardPos = {52, 120, 160, 143};
            int[] cardDir = {1, 0, -1};
            for (int idx = 0; idx < 3; idx++) {
                // Card x is 160 minus offset times its direction, so card 0 sits left, card 1 in
                // the centre and card 2 right.
                rewardSprites[idx].x = 160 - offset * cardDir[idx];
                rewardSprites[idx].y = cardPos[3];
                rewardSprites[idx].draw(0, -60);
                if (pickedFlags[idx] != 0) {
                    rewardSprites[idx].update();
                    // revealTicks[idx] serves as this card's reveal counter. At 11..14 the icon rises 4
                    // per call. At exactly 15 the reward is granted once. The counter keeps
                    // growing, so the grant never repeats.
                    revealTicks[idx]++;
                    if (revealTicks[idx] > 10) {
                        if (revealTicks[idx] < 15) {
                            rewardIconOffsets[(idx << 1) + 1] += 4;
                        }
                        if (revealTicks[idx] == 15) {
                            rewardStep = 3;
                            applyReward();
                        }
                        drawFrame(44, iconIds[bonuses[idx << 1]], 160 - rewardIconOffsets[idx << 1],
                                120 - rewardIconOffsets[(idx << 1) + 1], 0, 3);
                    }
                }
            }
        }

        if ((rewardStep == 1 && animTick > 70) || rewardStep == 2 || rewardStep == 3) {
            offsetsX[3] = 20;
            drawFrame(26, 59, 160 - offsetsX[menuCursor], 120 + offsetsX[3], 0, 3);
        }

        if (rewardStep == 0) {
            TextRenderer.drawAlignedText("按5键开始抽取奖励", 160, 200, 3, 0);
        }
        if (rewardStep == 2) {
            TextRenderer.drawAlignedText("请抽取奖励", 160, 200, 3, 0);
        }
        drawFrame(44, 20, 130, 210, 0, 0);
        drawDigits(player.coins, 170, 215, 24, 17);

        // 奖励明细展示与继续/终止选择
        if (rewardStep == 3) {
            switch (bonuses[pickIndex << 1]) {
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    TextRenderer.drawColoredText(graphics, "恭喜", 120, 150, 20, 0);
                    TextRenderer.drawColoredText(graphics, "您的武器提升了", 170, 150, 20, TextRenderer.colorAmber);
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
                    int messageX = 160 - graphics.getFont().stringWidth("恭喜您获得了");
                    TextRenderer.drawColoredText(graphics, "恭喜您获得了", messageX, 150, 20, 0);
                    TextRenderer.drawColoredText(graphics, weaponNames[bonuses[(pickIndex << 1)] - 30],
                            180, 150, 20, TextRenderer.colorAmber);
                    drawFrame(26, 56, 180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 3, 152, 0, 20);
                    TextRenderer.drawColoredText(graphics, "" + (bonuses[(pickIndex << 1) + 1]),
                            180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 16, 150, 20, TextRenderer.colorAmber);
                    break;
                case Level.COIN:
                    messageX = 140 - graphics.getFont().stringWidth("恭喜您获得了");
                    TextRenderer.drawColoredText(graphics, "恭喜您获得了", messageX, 150, 20, 0);
                    TextRenderer.drawColoredText(graphics, weaponNames[bonuses[(pickIndex << 1)] - 30],
                            180, 150, 20, TextRenderer.colorAmber);
                    drawFrame(26, 56, 180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 3, 152, 0, 20);
                    TextRenderer.drawColoredText(graphics, "" + (bonuses[(pickIndex << 1) + 1]),
                            180 + graphics.getFont().stringWidth(weaponNames[bonuses[(pickIndex << 1)] - 30]) + 16, 150, 20, TextRenderer.colorAmber);
                    break;
            }

            // 已全部抽取：等待继续
            if (pickedFlags[0] == 1 && pickedFlags[1] == 1 && pickedFlags[2] == 1) {
                // Once all three cards are picked, only continue remains. Otherwise the player can
                // buy another pick for bonuses[6] or stop, and menuRow puts the selector on one of
                // the two lines.
                menuRow = 1;
                TextRenderer.drawAlignedText("按5键继续", 160, 200, 3, 0);
            } else {
                TextRenderer.drawAlignedText("5键继续抽奖（花费：" + bonuses[6] + "）", 160, 180, 3, 0);
                TextRenderer.drawAlignedText("不再抽奖", 160, 200, 3, 0);
                int maxLineWidth = graphics.getFont().stringWidth("5键继续抽奖（花费：" + bonuses[6] + "）");
                int fallbackWidth = graphics.getFont().stringWidth("不再抽奖");
                int textW = (maxLineWidth > fallbackWidth) ? maxLineWidth : fallbackWidth;
                // This centres the wider of the two measured lines on a 320-wide screen. The
                // selector sits 25 to the left of that line, and its y is 175 or 195 according to
                // menuRow.
                int selectorX = (320 - textW) >> 1;
                drawFrame(26, 60, selectorX - 25, 180 + menuRow * 20 - 5, 6, 20);
            }
        }
    }

    /**
     * Dialog input. Key 32 shows the next page of the line, or, once the line is fully shown,
     * moves to the next line. Lines run up to headData0 length - 2. After the last line the dialog
     * closes and returns to defaultState, except dialog 0 in area 11 room 0, which moves on to
     * area 10.
     */
    private void handleInput() {
        if (Keys.isPressed(32)) {
            if (gameData.headData0[currentDialog].length - 2 > dialogLine) {
                if (textFullyShown) {
                    TextRenderer.scrollPage = 0;
                    dialogLine++;
                } else {
                    TextRenderer.scrollPage++;
                }
            } else {
                if (textFullyShown) {
                    TextRenderer.scrollPage = 0;
                    if (areaId == 11 && roomIndex == 0 && dialogIndex == 0) {
                        dialogIndex = -1;
                        screenState = 8;
                        resetStage(10, 0);
                    } else {
                        if (dialogIndex != -1) {
                            dialogIndex = -1;
                        }
                        setPopup(0);
                        screenState = defaultState;
                    }
                } else {
                    TextRenderer.scrollPage++;
                }
            }
        }
        Keys.clear();
    }

    /**
     * Upgrade screen 48. Page 0 shows the current and next weapon with an animated arrow, and the
     * coins and level needed next to the hero's. Page 1 lists seven stats now and after the
     * upgrade. Tier 4 is the last and shows only the current weapon.
     */
    private void drawUpgradeScreen() {
        int[] icons = {1, 2, 6, 7, 8};

        drawBackground();
        drawBox(50, 20, 220, 200, bgColor);

        int y = 20;
        // menuCursor picks the page: 0 shows requirements and 1 shows stats. The 4 and 6 keys
        // switch between them.
        if (menuCursor == 0) {
            if (player.weaponTier == 4) {
                // 已是最高级武器
                TextRenderer.drawAlignedText("武器升级", 160, 20, 17, TextRenderer.colorIvory);
                drawBox(65, 60, 190, 100, 0);
                drawFrame(44, icons[player.weaponTier], 120, 110, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.weaponTier], 120, 120, 17, TextRenderer.colorPalette[0]);
                TextRenderer.drawAlignedText("已经是最高级", 160, 210, 3, TextRenderer.colorIvory);
            } else {
                int arrowPhase;

                // 核心升级区：当前/下一等级武器、资源和升级成本
                drawFrame(27, 9, 76, 50, 0, 0);

                // The arrow grows dot by dot over an 18-frame cycle.
                arrowPhase = animTick % 18;
                if (arrowPhase > 2 && arrowPhase < 8) {
                    drawFrame(27, 40, 96 + 44, 38 + 27, 0, 0);
                }
                if (arrowPhase > 4) {
                    drawFrame(27, 40, 96 + 47, 38 + 27, 0, 0);
                }
                if (arrowPhase > 6) {
                    drawFrame(27, 40, 96 + 50, 38 + 27, 0, 0);
                }
                if (arrowPhase > 8) {
                    drawFrame(27, 40, 96 + 53, 38 + 27, 0, 0);
                }
                if (arrowPhase > 10) {
                    drawFrame(27, 40, 96 + 56, 38 + 27, 0, 0);
                }
                drawFrame(27, (animTick % 18 > 10) ? 8 : 9, 96 + 90, 50, 0, 0);

                // 升级对比
                TextRenderer.drawAlignedText("武器升级", 160, 30, 17, TextRenderer.colorIvory);
                drawFrame(44, icons[player.weaponTier], 100, 90, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.weaponTier], 100, 100, 17, TextRenderer.colorIvory);
                drawFrame(44, icons[player.weaponTier + 1], 210, 90, 0, 33);
                TextRenderer.drawAlignedText(weaponNames[player.weaponTier + 1], 210, 100, 17, TextRenderer.colorIvory);

                // 资源与等级需求
                drawBox(60, 130, 200, 70, 4);
                TextRenderer.drawAlignedText("需要", 160, 130, 17, TextRenderer.colorYellow);
                TextRenderer.drawAlignedText("当前", 215, 130, 17, TextRenderer.colorYellow);
                TextRenderer.drawAlignedText(weaponNames[27], 90, 170, 36, TextRenderer.colorIvory);
                TextRenderer.drawAlignedText(
                        "" + (gameData.needData[2 * player.weaponTier + 1]), 160, 170, 33, TextRenderer.colorIvory);
                // Amounts the hero lacks are drawn in the warning colour.
                int coinColor = (player.coins < gameData.needData[2 * player.weaponTier + 1])
                        ? TextRenderer.colorRed
                        : TextRenderer.colorLightGreen;
                TextRenderer.drawAlignedText("" + (player.coins), 215, 170, 33, coinColor);
                TextRenderer.drawAlignedText("等级", 90, 195, 36, TextRenderer.colorIvory);
                TextRenderer.drawAlignedText(
                        "" + (gameData.needData[2 * player.weaponTier]), 160, 195, 33, TextRenderer.colorIvory);
                int expColor = (player.exp < gameData.needData[2 * player.weaponTier])
                        ? TextRenderer.colorRed
                        : TextRenderer.colorLightGreen;
                TextRenderer.drawAlignedText("" + (player.exp), 215, 195, 33, expColor);
                TextRenderer.drawAlignedText("4,6键查看升级后属性", 160, 210, 3, TextRenderer.colorIvory);
            }
        } else if (menuCursor == 1) {
            if (player.weaponTier == 4) {
                y += 10;
                // 武器属性/提升列表
                TextRenderer.drawAlignedText("武器提升", 160, 30, 17, TextRenderer.colorIvory);
                y += 10;
                for (int k = 0; k < 7; k++) {
                    y += 20;
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[k + 4], 70, y, 0);
                    drawDigits(player.computeStat(k, player.weaponTier, player.levels[k]), 120, y + 2, 24, 17);
                }
                TextRenderer.drawAlignedText("4,6键查看升级需求", 160, 210, 3, TextRenderer.colorIvory);
            } else {
                TextRenderer.drawAlignedText("武器提升", 160, 20, 17, TextRenderer.colorIvory);
                y += 15;
                TextRenderer.drawAlignedText("当前武器", 80, 35, 17, TextRenderer.colorIvory);
                TextRenderer.drawAlignedText("提升后", 240, 35, 17, TextRenderer.colorIvory);
                y += 10;
                for (int k = 0; k < 7; k++) {
                    y += 20;
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[k + 4], 70, y, 0);
                    drawDigits(player.computeStat(k, player.weaponTier, player.levels[k]), 120, y + 2, 24, 17);
                    drawDigits(gameData.weaponData[player.weaponIds[player.weaponTier + 1] * 14 + (k << 1)], 240, y + 2, 24, 17);
                    drawFrame(26, 61, 160, y, 0, 17);
                }
                TextRenderer.drawAlignedText("4,6键查看升级需求", 160, 210, 3, TextRenderer.colorIvory);
            }
        }
        drawConfirmKeyLabel();
        drawBackKeyLabel();
    }

    /**
     * Play input by phase. Phase 0 walks with the direction keys, attacks, guards, opens the map,
     * menu or status screen, and in chapter 13 uses the portal the hero stands in; released keys
     * are applied last. Phase 1 is dialog, phase 3 scrolls the map, and phase 4 serves popups 1,
     * 37 and 42.
     */
    private void handlePlayInput() {
        // Input is handled only once stageTicks reaches 10 or in phase 3. Screens 41 and 33 ignore
        // it.
        if (stageTicks >= 10 || phase == 3) {
            if (screenState != 41 && screenState != 33) {
                switch (phase) {
                    case 0:
                        if (!Keys.isDown(4) && !Keys.isHeld(4)) {
                            if (!Keys.isDown(256) && !Keys.isHeld(256)) {
                                if (!Keys.isDown(16) && !Keys.isHeld(16)) {
                                    if (Keys.isDown(64) || Keys.isHeld(64)) {
                                        if (player.state == Enemy.ST_IDLE) {
                                            player.setState(Enemy.ST_WALK);
                                            player.setWalk(1);
                                        }

                                        if (player.state == Enemy.ST_WALK) {
                                            player.setWalk(1);
                                        } else if (player.count >= 10) {
                                            player.setWalk(1);
                                        }

                                        // Only the key groups 16 and 64 also call setAim, and
                                        // only when ammo is 0 or more.
                                        this.tryExitRoom(3);
                                        if (player.ammo >= 0) {
                                            player.setAim(1);
                                        }
                                    }
                                } else {
                                    if (player.state == Enemy.ST_IDLE) {
                                        player.setState(Enemy.ST_WALK);
                                        player.setWalk(-1);
                                    }

                                    if (player.state == Enemy.ST_WALK) {
                                        player.setWalk(-1);
                                    } else if (player.count >= 10) {
                                        player.setWalk(-1);
                                    }

                                    this.tryExitRoom(2);
                                    if (player.ammo >= 0) {
                                        player.setAim(-1);
                                    }
                                }
                            } else {
                                if (player.state == Enemy.ST_IDLE) {
                                    player.setState(Enemy.ST_WALK);
                                    player.setWalk(4);
                                }

                                if (player.state == Enemy.ST_WALK) {
                                    player.setWalk(4);
                                }

                                this.tryExitRoom(1);
                            }
                        } else {
                            if (player.state == Enemy.ST_IDLE) {
                                player.setState(Enemy.ST_WALK);
                                player.setWalk(3);
                            }

                            if (player.state == Enemy.ST_WALK) {
                                player.setWalk(3);
                            }

                            this.tryExitRoom(0);
                        }

                        // While key 128 is down the hero attacks, and while key 512 is down the
                        // hero guards.
                        if (Keys.isDown(128)) {
                            player.attack();
                        }

                        if (Keys.isDown(512)) {
                            player.guard();
                        }

                        if (!Keys.isDown(32) && !Keys.isHeld(32)) {
                            if (Keys.isHeld(32)) {
                                if (this.areaId == 18) {
                                    return;
                                }

                                player.setWalk(0);
                            } else if (Keys.isPressed(1)) {
                                // Key 1 closes popups 21 and 25, opens the map (phase 3) when
                                // nothing is open, or makes another popup close within three
                                // frames.
                                if (menuState == 21 || menuState == 25) {
                                    this.setPopup(0);
                                    break;
                                }

                                if (menuState == 0) {
                                    phase = 3;
                                } else {
                                    fadeTimer = 3;
                                }
                            } else if (Keys.isPressed(65536)) {
                                this.openGameMenu();
                            } else if (Keys.isPressed(131072)) {
                                this.openStatusScreen();
                            }
                        } else {
                            if (menuState != 0) {
                                switch (menuState) {
                                    case 43:
                                        this.setPopup(0);
                                        this.openStatusScreen();
                                        statusPage = 1;
                                        break;
                                    case 56:
                                        this.setPopup(0);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // In chapter 13, key 32 uses the portal rectangle the hero stands in.
                            if (chapter == 13 && Keys.isPressed(32)) {
                                if (ResourceLoader.contains(player.x, player.y, portalRects[0],
                                        portalRects[1], portalRects[2], portalRects[3])) {
                                    // The screen is pushed before it is replaced, so it can be
                                    // restored later.
                                    pushScreen(screenState);
                                    screenState = 52;
                                    images[42][20] = ResourceLoader.loadImage("/img/42/20.png");
                                    String[] tips = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/tips.txt"));
                                    this.info = tips[ResourceLoader.random(tips.length)];
                                } else if (ResourceLoader.contains(player.x, player.y, portalRects[4],
                                        portalRects[5], portalRects[6], portalRects[7])) {
                                    pushScreen(screenState);
                                    screenState = 53;
                                    menuRow = 0;
                                    menuCursor = 0;
                                    buttonTexts = ResourceLoader.loadTable(clazz.getResourceAsStream("/dat/img/data.txt"));
                                    TextRenderer.loadImageSet(clazz.getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
                                    loadImageSet(67);
                                    this.itemDescriptions = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/shop.txt"));
                                    statusPage = 4;
                                } else if (ResourceLoader.contains(player.x, player.y, portalRects[8],
                                        portalRects[9], portalRects[10], portalRects[11])) {
                                    pushScreen(screenState);
                                    screenState = 48;
                                    buttonTexts = ResourceLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/data.txt"));
                                    TextRenderer.loadImageSet(this.getClass().getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
                                    menuCursor = 0;
                                }

                                Keys.clear();
                                break;
                            }

                            player.setWalk(0);
                        }

                        // Each pending release is applied once, and its slot goes back to -50, the
                        // empty marker, with a state check after each.
                        for (int i = 0; i < Keys.pendingReleases.length; ++i) {
                            if (Keys.pendingReleases[i] != -50) {
                                Keys.release(Keys.pendingReleases[i]);
                                Keys.pendingReleases[i] = -50;
                                this.checkPlayerState();
                            }
                        }

                        return;
                    case 1:
                        this.handleInput();
                        break;
                    case 3:
                        // Map phase: key 1 returns to play and each direction key sets the scroll
                        // direction.
                        if (Keys.isPressed(1)) {
                            phase = 0;
                        }

                        if (Keys.isPressed(4) || Keys.isPressed(4096)) {
                            mapScrollDir = 0;
                        }

                        if (Keys.isPressed(256) || Keys.isPressed(8192)) {
                            mapScrollDir = 1;
                        }

                        if (Keys.isPressed(16) || Keys.isPressed(16384)) {
                            mapScrollDir = 2;
                        }

                        if (Keys.isPressed(64) || Keys.isPressed(32768)) {
                            mapScrollDir = 3;
                        }

                        Keys.clear();
                        return;
                    default:
                        break;
                    case 4:
                        switch (menuState) {
                            case 1:
                                if (Keys.isDown(4)) {
                                    this.choice = 1 - this.choice;
                                    return;
                                }

                                if (Keys.isPressed(256)) {
                                    this.choice = 1 - this.choice;
                                    return;
                                }

                                if (Keys.isPressed(32) || Keys.isDown(65536)) {
                                    if (this.choice == 0) {
                                        this.setPopup(4);
                                        return;
                                    }

                                    if (this.choice == 1) {
                                        this.setPopup(5);
                                        return;
                                    }
                                } else if (Keys.isPressed(131072)) {
                                    this.setPopup(0);
                                    phase = 0;
                                }
                                break;
                            case 37:
                                if (Keys.isPressed(32)) {
                                    this.setPopup(0);
                                    phase = 0;
                                    return;
                                }

                                return;
                            case 42:
                                if (Keys.isPressed(1)) {
                                    this.setPopup(0);
                                    phase = 0;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                }
            }
        }
    }

    /**
     * Opens status screen 14 on tab 0.
     */
    public final void openStatusScreen() {
        // Both values are taken before pushScreen and the new screenState overwrite them,
        // because the music test at the end of this method needs the screen and page it was called
        // from.
        int previousScreen = screenState;
        int previousPage = pageIndex;
        // The current screen is pushed so a later popScreen can return to it.
        pushScreen(screenState);
        if (screenState != 8 && screenState != 12) {
            this.refreshHero();
        }

        screenState = 14;
        menuRow = 0;
        menuCursor = 0;
        statusPage = 0;
        confirmIndex = 0;
        // The tabs need the data glyph rows, sets 67, 77, 64 and 81, the weapon sprite, and a
        // snapshot of the hero's points so unsaved changes can be detected.
        buttonTexts = ResourceLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/data.txt"));
        TextRenderer.loadImageSet(this.getClass().getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
        loadImageSet(67);
        loadImageSet(77);
        if (images[64] == null) {
            images[64] = new Image[1];
            images[64][0] = ResourceLoader.loadImage("/img/64.png");
        }

        if (images[81] == null) {
            images[81] = new Image[1];
            images[81][0] = ResourceLoader.loadImage("/img/81.png");
        }

        // Task text exists only for chapters 0..9. Otherwise taskNames and taskDescriptions keep
        // whatever they last held.
        if (chapter <= 9) {
            this.taskNames = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/task/n" + chapter + ".txt"));
            this.taskDescriptions = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/task/i" + chapter + ".txt"));
        }

        this.weaponItem = map.createItem(30 + player.weaponTier, 60, 110);
        Enemy.savedSnapshot = player.snapshot;
        Enemy.pendingGains = new byte[7];
        animTick = 0;
        this.itemDescriptions = ResourceLoader.readLines(this.getClass().getResourceAsStream("/txt/shop.txt"));
        // Music is skipped only in chapter 0 while a scene exists that is of type 25, or when the
        // screen was opened from scene screen 33 on page 16.
        if (chapter != 0 || this.activeEvent == null || this.activeEvent.eventType != 25 && (previousScreen != 33 || previousPage != 16)) {
            this.playScreenMusic(screenState);
        }

    }

    public final void enterDefeatScreen() {
        // Defeat screen 40; back leads to the world map or the title according to saveFlag.
        screenState = 40;
        animTick = 0;
        // menu.healAndSave runs only outside chapter 0.
        if (this.chapter != 0) {
            menu.healAndSave();
        }

    }

    /**
     * Opens game menu 11 on row 0 with the current screen pushed.
     */
    private void openGameMenu() {
        pushScreen(screenState);
        screenState = 11;
        menuRow = 0;
        animTick = 0;
        this.playScreenMusic(screenState);
    }

    /**
     * Practice chapters 10, 11 and 12 need levels 3, 5 and 8. Every other chapter is open.
     */
    private boolean isUnlocked(int chapterID) {
        switch (chapterID) {
            case 10:
                if (this.level < 3) {
                    return false;
                }
                break;
            case 11:
                if (this.level < 5) {
                    return false;
                }
                break;
            case 12:
                if (this.level < 8) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Input for status screen 14. Keys 4 and 256 move within the page or pick a popup option. Keys
     * 16 and 64 change tabs from the top row or move within page 3. Confirm acts on the page, and
     * back leaves, asking first when stat points are pending.
     */
    private void handleNavInput() {
        if (menuState != 0 && Keys.isPressed(1)) {
            this.setPopup(0);
        }

        if (!Keys.isPressed(16) && !Keys.isPressed(16384)) {
            if (!Keys.isPressed(64) && !Keys.isPressed(32768)) {
                // Key 4 moves the selection on the page, or selects option 0 in an open popup.
                if (Keys.isPressed(4) || Keys.isPressed(4096)) {
                    if (menuState != 0) {
                        confirmIndex = 0;
                    } else if (chapter <= 9 || statusPage != 2) {
                        switch (statusPage) {
                            case 1:
                                if (menuRow != 1) {
                                    menuRow = menuRow > 0 ? menuRow - 1 : 0;
                                } else if (statListOffset == 0) {
                                    menuRow = 0;
                                } else {
                                    --statListOffset;
                                }
                                break;
                            case 2:
                                if (menuCursor > 0) {
                                    --menuCursor;
                                } else if (menuRow > 0) {
                                    --menuRow;
                                }
                                break;
                            case 3:
                                menuRow = menuRow > 0 ? menuRow - 1 : 0;
                                break;
                            case 4:
                                if (menuCursor != 0) {
                                    menuCursor = menuCursor > 0 ? menuCursor - 1 : 0;
                                } else {
                                    menuRow = menuRow > 0 ? menuRow - 1 : 0;
                                }

                                animTick = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (Keys.isPressed(256) || Keys.isPressed(8192)) {
                    if (menuState != 0) {
                        confirmIndex = 1;
                    } else if (chapter <= 9 || statusPage != 2) {
                        switch (statusPage) {
                            case 1:
                                if (menuRow == 3) {
                                    // Page 1 shows three rows (menuRow 1..3) over a list
                                    // scrolled by statListOffset 0..4. addPendingPoint then gets
                                    // menuRow - 1 + statListOffset, so row 3 at offset 4 is index
                                    // 6, the last of the seven stat entries.
                                    statListOffset = statListOffset < 4 ? statListOffset + 1 : 4;
                                } else {
                                    ++menuRow;
                                }
                                break;
                            case 2:
                                // Page 2 moves the cursor (menuCursor) down to row 2, then scrolls
                                // with menuRow. The shown entry is menuCursor + menuRow and
                                // is capped at taskNames.length - 1. With five hints the scroll stops
                                // at menuCursor 2, menuRow 2.
                                if (menuCursor < 2 && menuCursor < this.taskNames.length - 1 && statusPage == 2) {
                                    ++menuCursor;
                                } else if (menuCursor + menuRow < this.taskNames.length - 1 && statusPage == 2) {
                                    ++menuRow;
                                }
                                break;
                            case 3:
                                menuRow = menuRow < 2 ? menuRow + 1 : 2;
                                break;
                            case 4:
                                if (menuCursor == 1) {
                                    // On the shop page, right first steps menuCursor from 0 to 1
                                    // and then raises menuRow up to 7. The shop entry 9 +
                                    // menuRow + menuCursor therefore ranges from 9 to 17.
                                    menuRow = menuRow < 7 ? menuRow + 1 : 7;
                                } else {
                                    ++menuCursor;
                                }

                                animTick = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!Keys.isPressed(32) && !Keys.isPressed(65536)) {
                    // Key 0x20000 leaves. It closes a popup first and honours event prompts 23 and
                    // 24. It asks with popup 32 when points are unsaved, and otherwise pops back,
                    // healing and saving when the screen it returns to is the world map.
                    if (Keys.isPressed(131072)) {
                        this.buyCount = 0;
                        if (menuState != 0) {
                            if (menuState == 32) {
                                this.setPopup(0);
                            }

                            if (menuState == 29) {
                                if ((screenState = popScreen()) == 8) {
                                    this.playScreenMusic(screenState);
                                }

                                clearScreenStack();
                            }

                            this.setPopup(0);
                            return;
                        }

                        if (this.activeEvent != null && this.activeEvent.eventType == 23) {
                            if (player.rightSlot == -1) {
                                this.setPopup(18);
                            } else {
                                screenState = 33;
                                this.playScreenMusic(8);
                            }
                        } else if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.levels[0] != 2) {
                            screenState = 33;
                            this.playScreenMusic(8);
                        } else if (player.snapshot != Enemy.savedSnapshot) {
                            this.setPopup(32);
                            this.afterConfirmAction = 2;
                        } else {
                            if ((screenState = popScreen()) == 8) {
                                this.playScreenMusic(screenState);
                            }

                            if (screenState == 21) {
                                menu.healAndSave();
                                this.playScreenMusic(21);
                                buttonTexts = ResourceLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/map.txt"));
                            }

                            clearScreenStack();
                        }
                    }
                } else if (menuState == 0) {
                    // Inventory slots form rows of five. menuRow 0 means no row is selected, so
                    // the slot is (menuRow - 1) * 5 + menuCursor. menuRow 3 with menuCursor
                    // 2 gives slot 12.
                    if (statusPage == 3 && menuRow > 0 && inventory.slots[(menuRow - 1) * 5 + menuCursor] != null) {
                        this.setPopup(35);
                        return;
                    }

                    if (statusPage == 4) {
                        this.setPopup(20);
                        return;
                    }

                    // Confirming on page 1 applies the pending points to the hero's levels and
                    // keeps the snapshot as the new baseline.
                    if (statusPage == 1 && player.snapshot != Enemy.savedSnapshot) {
                        player.snapshot = Enemy.savedSnapshot;

                        for (int i = 0; i < 7; ++i) {
                            player.levels[i] += Enemy.pendingGains[i];
                            Enemy.pendingGains[i] = 0;
                        }

                        player.refresh();
                        this.setPopup(29);
                        return;
                    }
                } else if (statusPage == 4) {
                    if (menuState == 20) {
                        // shopData holds pairs of item id and price
                        if (this.player.coins >= this.buyCount * gameData.shopData[(9 + menuRow + menuCursor << 1) + 1]) {
                            for (int i = 0; i < this.buyCount; ++i) {
                                Item boughtItem = map.createItem(gameData.shopData[9 + menuRow + menuCursor << 1], 0, 0);
                                // A full bag refuses the item, and it is not paid for.
                                if (inventory.addItem(boughtItem)) {
                                    this.player.coins -= gameData.shopData[(9 + menuRow + menuCursor << 1) + 1];
                                }
                            }

                            this.buyCount = 0;
                            this.setPopup(0);
                            return;
                        }

                        animTick = 0;
                        this.setPopup(46);
                        return;
                    }

                    if (menuState == 46) {
                        this.smsScene.enter(2);
                        this.buyCount = 0;
                        if (menuState != 56) {
                            this.setPopup(0);
                            return;
                        }
                    } else if (menuState == 56) {
                        this.setPopup(0);
                        this.buyCount = 0;
                        return;
                    }
                } else {
                    if (statusPage == 1) {
                        if (menuState == 40) {
                            this.smsScene.enter(3);
                        } else if (menuState == 32) {
                            switch (afterConfirmAction) {
                                case 0:
                                    statusPage = 0;
                                    menuCursor = 0;
                                    menuRow = 0;
                                    confirmIndex = 0;
                                    break;
                                case 1:
                                    statusPage = 2;
                                    menuCursor = 0;
                                    menuRow = 0;
                                    confirmIndex = 0;
                                    break;
                                case 2:
                                    screenState = popScreen();
                                    clearScreenStack();
                                    if (screenState == 21) {
                                        menu.healAndSave();
                                        buttonTexts = ResourceLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/map.txt"));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // After the confirmation, the pending gains are dropped and the
                            // current snapshot becomes the new baseline, so nothing is applied to
                            // stats and no spirit is owed.
                            Enemy.savedSnapshot = player.snapshot;

                            for (int i = 0; i < 7; ++i) {
                                Enemy.pendingGains[i] = 0;
                            }
                            Enemy.requiredSpirit = 0;
                        }

                        this.setPopup(0);
                        return;
                    }

                    if (statusPage == 3) {
                        if (menuState == 48) {
                            this.setPopup(0);
                        }

                        if (menuState == 54 || menuState == 55) {
                            this.setPopup(0);
                            return;
                        }

                        if (confirmIndex == 0) {
                            if (menuRow <= 0) {
                                return;
                            }

                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor] == null) {
                                return;
                            }

                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor].type == 36) {
                                if (player.hp >= player.maxHp) {
                                    this.setPopup(55);
                                } else {
                                    // Heals 10% of maxHp with integer division, so maxHp 95 gives
                                    // 9. The 30% and 50% kinds below work the same way, and
                                    // healPercent is set to the percentage.
                                    player.hp += player.maxHp * 10 / 100;
                                    this.setPopup(54);
                                    this.healPercent = 10;
                                }
                            }

                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor].type == 37) {
                                if (player.hp >= player.maxHp) {
                                    this.setPopup(55);
                                } else {
                                    player.hp += player.maxHp * 30 / 100;
                                    this.setPopup(54);
                                    this.healPercent = 30;
                                }
                            }

                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor].type == 38) {
                                if (player.hp >= player.maxHp) {
                                    this.setPopup(55);
                                } else {
                                    player.hp += player.maxHp * 50 / 100;
                                    this.setPopup(54);
                                    this.healPercent = 50;
                                }
                            }

                            player.hp = player.hp < player.maxHp ? player.hp : player.maxHp;
                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor].type > 50 && inventory.slots[(menuRow - 1) * 5 + menuCursor].type < 54) {
                                player.leftSlot = (menuRow - 1) * 5 + menuCursor;
                                this.setPopup(0);
                                return;
                            }

                            if (inventory.slots[(menuRow - 1) * 5 + menuCursor].type > 53 && inventory.slots[(menuRow - 1) * 5 + menuCursor].type < 57) {
                                player.rightSlot = (menuRow - 1) * 5 + menuCursor;
                                this.setPopup(0);
                                return;
                            }

                            if (menuState != 55) {
                                inventory.slots[(menuRow - 1) * 5 + menuCursor].count--;
                                if (inventory.slots[(menuRow - 1) * 5 + menuCursor].count == 0) {
                                    int usedSlot = (menuRow - 1) * 5 + menuCursor;
                                    if (player.leftSlot > usedSlot) {
                                        --player.leftSlot;
                                    }

                                    if (player.rightSlot > usedSlot) {
                                        --player.rightSlot;
                                    }

                                    inventory.slots[(menuRow - 1) * 5 + menuCursor] = null;
                                    inventory.compact();
                                    return;
                                }
                            }
                        } else {
                            this.setPopup(0);
                        }
                    }
                }
            } else {
                if (menuState == 20 && this.buyCount < 99) {
                    ++this.buyCount;
                }

                if (statusPage == 1 && player.snapshot != Enemy.savedSnapshot && menuRow == 0) {
                    this.setPopup(32);
                    this.afterConfirmAction = 1;
                }

                if (menuState != 0) {
                    return;
                }

                if (statusPage >= 4 || menuRow != 0) {
                    if (statusPage == 3 && menuRow != 0) {
                        menuCursor = menuCursor < 4 ? menuCursor + 1 : 0;
                    }
                } else {
                    if (this.activeEvent != null && this.activeEvent.eventType == 23 && player.rightSlot == -1) {
                        this.setPopup(18);
                        return;
                    }

                    if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.levels[0] != 2 && statusPage == 1 && !this.pointsCommitted) {
                        this.setPopup(48);
                        return;
                    }

                    ++statusPage;
                    menuCursor = 0;
                    menuRow = 0;
                }

                if (statusPage == 1 && menuRow != 0) {
                    player.addPendingPoint(menuRow - 1 + statListOffset);
                    return;
                }
            }
        } else {
            if (menuState == 20 && this.buyCount > 0) {
                --this.buyCount;
            }

            if (statusPage == 1 && player.snapshot != Enemy.savedSnapshot && menuRow == 0) {
                this.setPopup(32);
                this.afterConfirmAction = 0;
            }

            if (menuState != 0) {
                return;
            }

            if (statusPage <= 0 || menuRow != 0 && statusPage != 4) {
                if (statusPage == 3 && menuRow != 0) {
                    menuCursor = menuCursor > 0 ? menuCursor - 1 : 4;
                }
            } else {
                if (this.activeEvent != null && this.activeEvent.eventType == 23 && player.rightSlot == -1) {
                    this.setPopup(18);
                    return;
                }

                if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.levels[0] != 2 && statusPage == 1 && !this.pointsCommitted) {
                    this.setPopup(48);
                    return;
                }

                --statusPage;
                menuCursor = 0;
                menuRow = 0;
            }

            if (statusPage == 1 && menuRow != 0) {
                player.removePendingPoint(menuRow - 1 + statListOffset);
                return;
            }
        }
    }

    private void updateRevivedEnemies() {
        int i;
        if (screenState == 8) {
            if (enemies != null) {
                for (i = 0; i < enemies.length; ++i) {
                    if (enemies[i] != null && enemies[i] != null) {
                        // manData has a stride of manFormat (9) per group, so group 2 reads
                        // index 18. A value of 0 or less disables revival. Otherwise a living
                        // enemy whose timer has reached it is revived into mode 9 and its timer
                        // restarts.
                        if (manData[enemies[i].imageIndex * manFormat] > 0 &&
                                enemies[i].timer >= manData[enemies[i].imageIndex * manFormat] &&
                                enemies[i].hp > 0) {
                            enemies[i].timer = 0;
                            enemies[i].revive();
                            enemies[i].setMode(9);
                        }

                        if (enemies[i] != null && player.state == Enemy.ST_IDLE && enemies[i].state == Enemy.ST_STUNNED) {
                            boolean hit = Math.abs(enemies[i].x - player.x) < 100 &&
                                    Math.abs(enemies[i].y - player.y) < 20 &&
                                    enemies[i].team > 0;

                            if (hit) {
                                // Screen 35 starts only with no menu open, and in chapter 0 only
                                // once stageTicks is above 10.
                                if (menuState == 0 && (chapter != 0 || stageTicks > 10)) {
                                    player.team = enemies[i].team;
                                    screenState = 35;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    private void drawRecordsScreen() {
        drawBackground();

        if (menuState == 0) {
            drawFrame(43, 15, 120, 28, 0, 17);
            drawFrame(43, 16, 160, 25, 0, 17);
            drawFrame(43, 0, 200, 25, 0, 17);

            for (int i = 0; i < 4; ++i) {
                drawPanel(80, 34 * (i + 2), 160, 30, menuRow == i ? 4 : 0);
                TextRenderer.drawAlignedText(
                        gameData.textLines4[menuCursor + i + 1].substring(4, gameData.textLines4[menuCursor + i + 1].length()),
                        160, 34 * (i + 2) + 15, 3, 0);
            }
        } else if (menuState == 3) {
            drawPopup();
        } else if (menuState == 10) {
            drawPopup();
        }

        drawBackKeyLabel();
    }

    private static void drawGauge(int rating, int unused, int y) {
        for (int i = 0; i < rating / 20; ++i) {
            drawFrame(43, 42, 128 + i * 18, y, 0, 20);
        }
    }

    private static void drawTrack(int x, int y, int count, int extra) {
        drawFrame(67, 3, 156, y, 0, 0);
        x += 3;
        int rightX = 159;
        int i;

        for (i = 0; i < count; ++i) {
            // 最后一格随动画闪烁
            if (i == count - 1 && (animTick >> 2 & 1) != 0) {
                rightX += 6;
            } else {
                rightX += 6;
                drawFrame(67, 2, rightX, y, 0, 0);
            }
        }

        for (i = 0; i < extra; ++i) {
            x += 6;
            drawFrame(67, 1, x, y, 0, 0);
        }

        drawFrame(67, 3, rightX + 8, y, 2, 0);
    }

    private static int drawNumber(int value, int x, int y, int spacing) {
        byte[] digits = toDigits(value);
        int length = digits.length;

        for (int i = 0; i < length; ++i) {
            int frame = 6 + digits[i];
            x += 7;
            drawFrame(67, frame, x, y, 0, 0);
        }

        return digits.length;
    }

    private void drawTabs() {
        // Two sprite frames per tab. tabFrameIds[i << 1] is the first frame of tab i.
        tabFrameIds = new byte[]{57, 58, 55, 56, 38, 39, 36, 37, 34, 35};
        drawBackground();
        drawDirectionArrow(41, 18, -1);
        drawDirectionArrow(264, 18, 1);

        int tabX = 56;
        for (int i = 0; i < 5; ++i) {
            if (statusPage == i) {
                drawSlotFrame(tabX, 6, 48, 33, 6);
                drawSpritePair(tabFrameIds[i << 1], 2, tabX + 25, 31, 33, 18);
                tabX += 48;
            } else {
                drawSlotFrame(tabX, 10, 40, 28, 5);
                drawSpritePair(tabFrameIds[i << 1], 2, tabX + 20, 33, 33, 18);
                tabX += 40;
            }
        }

        drawBackKeyLabel();
        switch (statusPage) {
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
                drawNumber(player.coins, 200, 155, 6);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[1], 160, 175, 0);
                drawNumber(Enemy.requiredSpirit, 200, 175, 6);
            }
            case 1 -> {
                drawConfirmKeyLabel();
                drawPanel(100, 40, 100, 30, 0);
                TextRenderer.drawAlignedText(this.weaponNames[player.weaponTier], 148, 55, 3, TextRenderer.colorPalette[0]);
                weaponItem.reset();
                weaponItem.draw(0, -60);
                short rowY = 88;

                for (int i = 0; i < 3; ++i) {
                    drawFrame(55, rowY, 210, 20, menuRow - 1 == i ? highlightColor : normalColor);
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[4 + statListOffset + i], 60, rowY + 4, 0);
                    int slot = i;
                    int barY = rowY + 5;
                    int fillX = 85;
                    // The levels array holds current levels at slot + statListOffset and maximum
                    // levels seven entries further on.
                    byte maxLevel = this.player.levels[slot + 7 + statListOffset];
                    byte level = this.player.levels[slot + statListOffset];
                    byte cost = Enemy.pendingGains[slot + statListOffset];
                    int value = this.player.computeStat(slot + statListOffset, this.player.weaponTier, this.player.levels[slot + statListOffset]);
                    int nextValue = this.player.computeStat(slot + statListOffset, this.player.weaponTier, this.player.levels[slot + statListOffset] + Enemy.pendingGains[slot + statListOffset]);
                    drawFrame(67, 3, 85, barY, 0, 0);
                    fillX += 3;
                    int trackX = 88;

                    for (int j = 0; j < maxLevel; ++j) {
                        trackX += 6;
                        drawFrame(67, 2, trackX, barY, 0, 0);
                    }

                    for (int j = 0; j < level; ++j) {
                        fillX += 6;
                        drawFrame(67, 1, fillX, barY, 0, 0);
                    }

                    if ((animTick >> 1 & 1) == 0) {
                        for (int j = 0; j < cost; ++j) {
                            fillX += 6;
                            drawFrame(67, 0, fillX, barY, 0, 0);
                        }
                    }

                    trackX += 8;
                    drawFrame(67, 3, trackX, barY, 2, 0);
                    int digitCount = drawNumber(value, trackX + 8, barY + 1, 6);
                    if (nextValue != 0 && Enemy.pendingGains[slot + statListOffset] != 0) {
                        drawFrame(26, 61, trackX + digitCount * 6 + 20, barY, 0, 0);
                        drawNumber(nextValue, trackX + digitCount * 6 + 30, barY + 1, 6);
                    }

                    rowY += 20;
                }

                // The upper divider is hidden on the first row of the first page, and the lower
                // one at menuRow 4 with statListOffset 3, the end of the list.
                if (menuRow != 0) {
                    if (menuRow != 1 || statListOffset != 0) {
                        ResourceLoader.drawArrow(graphics, 160, 88, 0, 16776960);
                    }

                    if (menuRow != 4 || statListOffset != 3) {
                        ResourceLoader.drawArrow(graphics, 160, 151, 1, 16776960);
                    }
                }

                drawPanel(55, 160, 210, 35, 1);
                drawPopup();
                if (menuRow != 0) {
                    String spiritText = "灵力：" + player.spirit;
                    TextRenderer.drawClippedText(graphics, spiritText, 60, 165, 140, 30, TextRenderer.colorPalette[0]);
                    TextRenderer.drawClippedText(graphics, "需求：" + (player.spirit - Enemy.requiredSpirit), 130, 165, 140, 30, TextRenderer.colorPalette[0]);
                    if (activeEvent != null && activeEvent.eventType == 24 && animTick == 2 && player.levels[0] != 2) {
                        setPopup(19);
                    }
                }
            }
            case 2 -> {
                // Chapter 0, chapters above 9, and a pushed screen 21 all show only the "no
                // task" box. The shift binds after the subtraction, so a 60px text gives x = (320
                // - 60 - 20) >> 1 = 120.
                if (this.chapter > 9 || peekScreen() == 21 || chapter == 0) {
                    drawPanel(320 - graphics.getFont().stringWidth("当前无任务") - 20 >> 1, 240 - graphics.getFont().getHeight() - 6 >> 1, graphics.getFont().stringWidth("当前无任务") + 20, graphics.getFont().getHeight() + 6, 1);
                    TextRenderer.drawAlignedText("当前无任务", 160, 120, 3, 0);
                    return;
                }

                drawPanel(40, 125, 238, 75, 1);

                for (byte i = 0; i < 3; ++i) {
                    if (menuCursor == i) {
                        drawSlotFrame(40, 40 + i * 28, 240, 25, 6);
                        TextRenderer.drawAlignedText(taskNames[i], 160, 41 + i * 28, 17, TextRenderer.colorYellow);
                        if (i > 0 && hud.results[i - 1] == 1) {
                            TextRenderer.drawAlignedText("任务已完成", 160, 180, 17, TextRenderer.colorYellow);
                        }

                        if (i > 0 && hud.results[i - 1] == -1) {
                            TextRenderer.drawAlignedText("任务失败", 160, 180, 17, TextRenderer.colorYellow);
                        }
                    } else {
                        drawSlotFrame(40, 40 + i * 28, 240, 25, 5);
                        TextRenderer.drawAlignedText(taskNames[i], 160, 41 + i * 28, 17, 0);
                    }

                    if (chapter == 0) {
                        break;
                    }
                }

                TextRenderer.drawClippedText(graphics, this.taskDescriptions[menuCursor], 50, 130, 220, 55, 0);
            }

            case 3 -> {
                drawConfirmKeyLabel();
                drawFrame(55, 45, 210, 90, bgColor);
                drawPanel(55, 140, 210, 60, 1);
                // Five items per page. For example, menuRow 2 with menuCursor 3 gives index 8.
                int idx = (menuRow - 1) * 5 + menuCursor;
                inventory.paint(graphics, 65, 55, idx);
                drawPopup();
                if (activeEvent != null && activeEvent.eventType == 23 && animTick == 2) {
                    setPopup(18);
                }
            }

            case 4 -> {
                drawConfirmKeyLabel();
                short rowY = 45;
                drawFrame(55, 45, 210, 100, bgColor);
                TextRenderer.drawImageRow(graphics, 1, buttonTexts[3], 135, 55, 0);
                drawFrame(44, 20, 115, 50, 0, 0);
                drawDigits(player.endurance, 175, 57, 24, 17);

                for (int i = 0; i < 2; ++i) {
                    int color = this.normalColor;
                    if (i == menuCursor) {
                        color = this.highlightColor;
                    }

                    drawFrame(110, rowY += 35, 130, 20, color);
                    TextRenderer.drawImageRow(graphics, 1, buttonTexts[14 + menuRow + i], 280 - buttonTexts[14 + menuRow + i].length * 12 >> 1, rowY + 4, 0);
                    graphics.drawImage(images[77][0], 80, rowY + 10, 3);
                    inventory.drawIcon(80, rowY + 10, menuRow + i);
                    // Shift binds after addition, so this reads shopData[(9 + menuRow + i) * 2
                    // + 1]. For example, menuRow 1 and i 0 give index 21.
                    drawDigits(gameData.shopData[(9 + menuRow + i << 1) + 1], 200, rowY + 7, 24, 17);
                }

                drawPanel(35, 145, 250, 50, 1);
                TextRenderer.drawClippedText(graphics, itemDescriptions[menuRow + menuCursor], 40, 150, 230, 40, TextRenderer.colorPalette[0]);
            }
            default -> {
            }
        }

    }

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

        drawBox(x, y, w, h, type);
        drawFrame(27, 15 + (type << 1), x + 3, y + h - 5, 0, 36);
        drawFrame(27, 16 + (type << 1), x + w - 3, y + 3, 0, 24);
    }

    private static void fillBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, w - 2, h);
        graphics.fillRect(x, y + 1, w, h - 2);
    }

    public final void drawFrame(int x, int y, int w, int h, int type) {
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
     * shadeTile must already exist. One extra column and row of tiles covers the remainder, and
     * the clip hides the overflow.
     */
    private void drawTiledBackground(int unusedA, int y, int w, int h) {
        graphics.setClip(0, y, w, h);
        int width = this.shadeTile.getWidth();
        int height = this.shadeTile.getHeight();

        for (int i = 0; i < w / width + 1; ++i) {
            for (int j = 0; j < h / height + 1; ++j) {
                graphics.drawImage(this.shadeTile, 0 + width * i, y + height * j, 0);
            }
        }

        graphics.setColor(0);
        graphics.drawRoundRect(0, y, w - 1, h - 1, 3, 3);
        graphics.setClip(0, 0, 320, 240);
    }

    private void drawSpritePair(int firstFrame, int unused, int x, int y, int unusedA, int unusedB) {
        int frameX = x - 9;

        for (int frame = firstFrame; frame < firstFrame + 2; ++frame) {
            drawFrame(43, frame, frameX, y, 0, 33);
            frameX += 18;
        }

    }

    /**
     * boxColorSets[type] needs at least eight colours here.
     */
    private void drawSlotFrame(int x, int y, int w, int h, int type) {
        fillRoundBox(x, y, w, h, this.boxColorSets[type][0]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 2, this.boxColorSets[type][1]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 3, this.boxColorSets[type][2]);
        fillRoundBox(x + 1, y + 1, w - 2, h - 4, this.boxColorSets[type][3]);
        fillRoundBox(x + 2, y + 2, w - 4, h - 6, this.boxColorSets[type][4]);
        fillRoundBox(x + 3, y + 3, w - 6, h - 8, this.boxColorSets[type][5]);
        fillRoundBox(x + 4, y + 4, w - 8, h - 10, this.boxColorSets[type][6]);
        fillRoundBox(x + 5, y + 5, w - 10, h - 12, this.boxColorSets[type][7]);
    }

    private static void fillRoundBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.fillRect(x + 2, y, w - 4, h);
        graphics.fillRect(x, y + 2, w, h - 4);
    }

    private void updateTimers() {
        if (menuState != 0) {
            return;
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null && enemies[i].stunTimer > 0) {
                    // During chapter 0 with roomIndex 2, the first stunned enemy stops the whole
                    // update. Enemies earlier in the array have already been decremented, and the
                    // player's timer is left unchanged this tick.
                    if (this.chapter == 0 && this.roomIndex == 2) {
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
     * Fills the first free slot. When all ten slots hold screens, the new screen is dropped
     * without notice.
     */
    public static void pushScreen(int screen) {
        for (int i = 0; i < screenStack.length; ++i) {
            if (screenStack[i] == -1) {
                screenStack[i] = screen;
                break;
            }
        }
    }

    private static void clearScreenStack() {
        screenStack = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Entries fill from the front with no gaps, so the entry just before the first -1 (the last
     * one when all ten are taken) is the newest, and screens come back last in, first out.
     * Returns -1 when the stack is empty.
     */
    public static int popScreen() {
        for (int i = 0; i < screenStack.length; ++i) {
            if (screenStack[i] != -1 && (i == screenStack.length - 1 || screenStack[i + 1] == -1)) {
                int screen = screenStack[i];
                screenStack[i] = -1;
                return screen;
            }
        }

        return -1;
    }

    /**
     * Same lookup as popScreen, but the entry stays on the stack.
     */
    private static int peekScreen() {
        for (int i = 0; i < screenStack.length; ++i) {
            if (screenStack[i] != -1 && (i == screenStack.length - 1 || screenStack[i + 1] == -1)) {
                return screenStack[i];
            }
        }

        return -1;
    }

    private static void returnToPreviousScreen() {
        // screenState becomes -1 when no screen is pushed.
        screenState = popScreen();
    }

    public final void checkPlayerState() {
        if (this.player != null && gameData.actData != null && 1 < gameData.actData.length && this.player.weaponTier == gameData.actData[1]) {
            this.player.setWalk(0);
        }
    }

    final void loadDialog(int index) {
        this.dialogIndex = index;
        showScreen(8);
        this.currentDialog = index;
        this.dialogLine = 0;
        byte[] heads = gameData.headData0[this.currentDialog];

        for (int i = 0; i < heads.length; ++i) {
            if (heads[i] != -1 && heads[i] != -2) {
                images[42][gameData.headData1[heads[i]]] = ResourceLoader.loadImage(new StringBuffer()
                        .append("/img/42/")
                        .append(gameData.headData1[heads[i]])
                        .append(".png")
                        .toString());
            }
        }

        this.dialogLines = ResourceLoader.readLines(this.getClass()
                .getResourceAsStream(new StringBuffer()
                        .append("/txt/dialog/d")
                        .append(index)
                        .append(".txt")
                        .toString()));
    }

    private void drawScriptedDialog() {
        if (gameData.headData0[this.currentDialog][this.dialogLine] != -1) {
            // -2 表示无头像的旁白
            if (gameData.headData0[this.currentDialog][this.dialogLine] == -2) {
                if (this.shadeTile == null) {
                    this.shadeTile = createFadeImage(50, 50, 204, 4473924);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 50);
                graphics.fillRect(0, 190, 320, 50);
                this.drawTiledBackground(0, 110, 320, 80);
                this.textFullyShown = TextRenderer.drawPagedText(graphics, this.dialogLines[this.dialogLine], 5, 115, 310, -256);
                if ((animTick >> 2 & 1) == 0) {
                    graphics.setColor(16776960);
                    graphics.fillTriangle(157, 179, 160, 184, 164, 179);
                }

                graphics.setColor(16776960);
                graphics.drawString("按5键继续", 160, 230, 33);
            } else {
                byte speaker = gameData.headData0[this.currentDialog][this.dialogLine];
                if (images[42][gameData.headData1[speaker]] == null) {
                    GameCanvas.loadPortrait(gameData.headData1[speaker]);
                }

                drawImageIfPresent(images[42][gameData.headData1[speaker]], 320, 110, 40);
                int nameWidth = gameData.textLines6[speaker].length() * TextRenderer.charSize;
                if (this.shadeTile == null) {
                    this.shadeTile = createFadeImage(50, 50, 204, 4473924);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 50);
                graphics.fillRect(0, 190, 320, 50);
                if (!this.isSpecialDialog()) {
                    this.drawTiledBackground(0, 86, nameWidth + 10, 25);
                    TextRenderer.drawAlignedText(gameData.textLines6[speaker], 5, 88, 20, TextRenderer.colorIvory);
                }

                this.drawTiledBackground(0, 110, 320, 80);
                this.textFullyShown = TextRenderer.drawPagedText(graphics, this.dialogLines[this.dialogLine], 5, 115, 310, !this.isSpecialDialog() ? TextRenderer.colorIvory : TextRenderer.colorSpecial);
                if ((animTick >> 2 & 1) == 0) {
                    graphics.setColor(16776960);
                    graphics.fillTriangle(157, 179, 160, 184, 164, 179);
                }

                graphics.setColor(16776960);
                graphics.drawString("按5键继续", 160, 230, 33);
            }

        }
    }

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

    static void enterSmsScreen() {
        screenState = 50;
    }

    // 生成 50x50 的半透明灰色平铺图，参数未使用
    private static Image createFadeImage(int x, int y, int w, int h) {
        Image image = Image.createImage(50, 50);
        int[] pixels = new int[2500];
        image.getRGB(pixels, 0, 50, 0, 0, 50, 50);

        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = -867941308;
        }

        image = Image.createRGBImage(pixels, 50, 50, true);
        return image;
    }

    /**
     * boxColorSets[type] needs at least six colours. The lower rows are painted first and the inner
     * layers cover them.
     */
    private void drawBox(int x, int y, int w, int h, int type) {
        fillRectColor(x + 1, y, w - 2, h, this.boxColorSets[type][0]);
        fillRectColor(x, y + 1, w, h - 2, this.boxColorSets[type][0]);
        fillRectColor(x + 2, y + h - 8, w - 4, 7, this.boxColorSets[type][1]);
        fillRectColor(x + 1, y + h - 8, w - 2, 6, this.boxColorSets[type][1]);
        fillRectColor(x + 2, y + h - 9, w - 4, 7, this.boxColorSets[type][2]);
        fillRectColor(x + 1, y + h - 9, w - 2, 6, this.boxColorSets[type][2]);
        fillRectColor(x + 2, y + 1, w - 4, h - 4, this.boxColorSets[type][3]);
        fillRectColor(x + 1, y + 2, w - 2, h - 6, this.boxColorSets[type][3]);
        fillRectColor(x + 3, y + 2, w - 6, h - 6, this.boxColorSets[type][4]);
        fillRectColor(x + 2, y + 3, w - 4, h - 8, this.boxColorSets[type][4]);
        fillRectColor(x + 4, y + 3, w - 8, h - 8, this.boxColorSets[type][5]);
        fillRectColor(x + 3, y + 4, w - 6, h - 10, this.boxColorSets[type][5]);
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void loadImageSet(int index) {
        if (images[index] == null || images[index][0] == null) {
            images[index] = new Image[1];
            images[index][0] = ResourceLoader.loadImage(new StringBuffer()
                    .append("/img/")
                    .append(index)
                    .append(".png")
                    .toString());
        }

    }

    final void giveItem(Item item) {
        this.inventory.addItem(item);
    }

    private static void freeImages() {
        // the title backdrop and the dialog portraits are not needed in play
        images[36] = null;
        clearPortraits();
    }

    private void loadPlayerImages() {
        for (int i = 0; i < playerImageIds.length; i++) {
            loadImageSet(playerImageIds[i]);
        }
    }
}
