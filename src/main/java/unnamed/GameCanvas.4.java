package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import package1.LevelData;

/**
 * Holds the game state and runs the per-frame update. screenState selects which screen reads input
 * and advances, and menuState is 0 when no popup is open over it.
 */
public final class GameCanvas {

    Layer host = null;
    static GameCanvas instance = null;
    public int score = 0;
    /**
     * level is compared with chapter numbers to decide which map stages are open.
     */
    int level = 1;
    private static int defaultState = 0;
    public static int screenState = 0;
    private String[] promptLines = null;
    static int animTick = 0;
    private static int frameTick = 0;
    private int hp = 0;
    static int teamState = 0;
    int chapter = 0;
    short cursorIndex = 0;
    int chapter2 = 0;
    private static int completionTimer = -1;
    /**
     * There are 85 image slots. Screens set entries to null to let them be freed.
     */
    public static Image[][] images = new Image[85][];
    private Image background2 = null;
    static int phase = 0;
    public static byte[] bestScores = new byte[0x30];
    private Vector messages = new Vector();
    public Enemy player = null;
    private int activeCount = 0;
    static Level map = null;
    private int actionTimer = 0;
    public Music battle = null;
    static GameData gameData = null;
    public Menu menu = null;
    private Image background3 = null;
    /**
     * counters[6] holds the bonus-chapter entry state: 0 before the first free entry, 1 after it.
     */
    static int[] counters = new int[7];
    static byte[] costTable2 = new byte[]{
        0, 0xb, 0x11, 0x13, 0x14, 13, 0x1d, 0x32, 30, 0, 11, 0x13, 0x1d, 100
    };
    private LevelData shop = null;
    private int animFrame = 0;
    public static boolean dialogActive = false;
    private String caption;
    private int menuOffset;
    private int defense;
    private static int lastAction = -1;
    static int previousScreen = 0;
    static boolean flagOn = false;
    int stepValue;
    private int gemCount;
    private int bonusCount;
    private int offsetX;
    private int offsetY;
    private int posX;
    private int pendingCount;
    private int spareCount;
    private static int dismissCount = 0;
    int modeValue;
    private int sceneValue;
    static Hud hud = null;
    private EventScene activeEvent;
    private int gaugeValue;
    private int holdValue;
    private String message;
    private int comboCount;
    private int dragY;
    private int actionTick;
    private byte animFrame2;
    private int animTimer;
    private String[] infoLines;
    public int level2;
    static int menuState = 0;
    static int dialogId = 0;
    private int timerValue;
    static Piece[] pieces = null;
    private int buyCount;
    private static int optionValue = 0;
    private String[] helpLines;
    static int queueValue = 0;
    private boolean gameOver;
    private int endTicks;
    private String[] endLines;
    private short[] gravity;
    private String briefing;
    private Item cursor;
    private boolean firstVisit;
    private int buildStep;
    private int[] bonuses;
    private int[] delays;
    private byte[] pickedFlags;
    private int pickIndex;
    private int[] costs;
    private int blinkTimer;
    private byte[] indices;
    public static int resultCode = -1;
    private static int pageIndex;
    static int battleMode;
    static int lastPage = 0;
    int savedX;
    int savedY;
    int savedZ;
    public int dialogIndex2;
    private SubMenu menu4;
    Inventory inventory;
    private int scrollOffset;
    private int choiceIndex;
    private Image[] iconsAlt;
    private Image[] imagesA;
    private int bounceTimer;
    private boolean confirmed;

    /** Per-frame update: handles the current screen's input, then advances its state. */
    public final void update() {
        // A raised flagOn skips one whole update, ticks and timers included, then clears itself.
        if (flagOn) {
            flagOn = false;
            return;
        }
        // While lastAction is negative, the frame period is set to 60 on every update.
        if (lastAction < 0) {
            host.setPeriod(60);
        }
        // Screen 45 freezes frameTick and animTick, so waits that count them do not progress
        // there.
        if (screenState != 45) {
            frameTick++;
            animTick++;
        }
        // hp counts frames on screen 8, except during phase 1.
        if (phase != 1 && screenState == 8) {
            hp++;
        }
        // during play, input is read only once the state allows it
        if (screenState != 8 || teamState >= 5 || phase == 3) {
            // The label lets nested switches leave this whole switch. Keys.endFrame() below still
            // runs after such an exit.
            screenInput:
            switch (screenState) {
                case -1:
                    if (Keys.isPressed(0x20000)) {
                        battle.stop();
                        host.refresh();
                        shop.active = false;
                    }
                    if (Keys.isPressed(0x10000)) {
                        shop.select(choiceIndex);
                        host.refresh();
                    }
                    break;
                case 2:
                    if (Keys.isPressed(0x10000)) {
                        dialogActive = true;
                        level2 = 4;
                        battle.musicEnabled = true;
                        battle.play(gameData.musicIds[screenState]);
                        initStageScreen();
                        break;
                    }
                    if (Keys.isPressed(0x20000)) {
                        level2 = 0;
                        initStageScreen();
                    }
                    break;
                case 3:
                    // The screen waits until animTick has counted gravity.length frames before key
                    // 32 is accepted.
                    if (animTick >= gravity.length && Keys.isPressed(32)) {
                        enterHelpScreen();
                    }
                    break;
                case 4:
                    if (Keys.isPressed(16)) {
                        // Selection wraps around the indices.length entries in both directions.
                        actionTimer = actionTimer > 0 ? actionTimer - 1 : indices.length - 1;
                    } else if (Keys.isPressed(64)) {
                        actionTimer = actionTimer < indices.length - 1 ? actionTimer + 1 : 0;
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        if (menuState != 0) {
                            break;
                        }
                        switch (actionTimer) {
                            case 0:
                                if (score == 1) {
                                    screenState = 5;
                                    rememberScreen(4);
                                    break;
                                }
                                startLevel(8);
                                cursorIndex = (short) 0;
                                break;
                            case 1:
                                if (score == 1) {
                                    startStage2(1);
                                } else {
                                    enterStage(57);
                                    blinkTimer = 0;
                                }
                                images[36] = null;
                                break;
                            case 2:
                                shop.open();
                                break;
                            case 3:
                                screenState = 27;
                                ensureImage(43);
                                menu.refresh();
                                pageIndex = 0;
                                battleMode = 0;
                                break;
                            case 4:
                                enterStatus(4);
                                break;
                            case 5:
                                enterHelp(4);
                                break;
                            case 6:
                                screenState = 9;
                                break;
                            case 7:
                                if (dialogActive) {
                                    battle.stop();
                                    dialogActive = false;
                                }
                                choiceIndex = new Random().nextInt() % 2 + 1;
                                screenState = -1;
                                break;
                            default:
                                break;
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        // dialogIndex2 keeps the volume level so screens 45 and 60 can restore it
                        // when music restarts.
                        screenState = 60;
                        dialogIndex2 = level2;
                        battle.stop();
                    }
                    // Key state is cleared on every frame this menu is shown, whichever branch
                    // ran.
                    Keys.clear();
                    break;
                case 5:
                    if (Keys.isPressed(0x10000)) {
                        host.quit();
                        menu.saveAll();
                        break;
                    }
                    if (Keys.isPressed(0x20000)) {
                        enterHelpScreen();
                    }
                    break;
                case 6:
                    if (Keys.isHeld(16)) {
                        // Volume level2 stays within 0 to 9. Raising it from silence starts the
                        // current track when music is off.
                        if (level2 > 0) {
                            level2--;
                            battle.setVolume(level2);
                        }
                    } else if (Keys.isHeld(64)) {
                        if (level2 < 9) {
                            level2++;
                            if (level2 > 0 && !dialogActive) {
                                dialogActive = true;
                                battle.musicEnabled = true;
                                battle.play(battle.trackId);
                                battle.setVolume(level2);
                            } else {
                                battle.setVolume(level2);
                            }
                        }
                    } else if (Keys.isHeld(0x20000)) {
                        // On leaving, the volume is applied only if it is nonzero or music is
                        // already on; a level of 0 with music off starts nothing.
                        if (level2 != 0 || dialogActive) {
                            if (level2 > 0 && !dialogActive) {
                                dialogActive = true;
                                battle.musicEnabled = true;
                                battle.play(battle.trackId);
                            }
                            battle.setVolume(level2);
                        }
                        refreshCommand();
                    }
                    break;
                case 7:
                    if (Keys.isHeld(16)) {
                        // There are three pages, wrapping both ways.
                        pageIndex = pageIndex > 0 ? pageIndex - 1 : 2;
                    } else if (Keys.isHeld(64)) {
                        if (pageIndex == 2) {
                            pageIndex = 0;
                        } else {
                            pageIndex++;
                        }
                    } else if (!Keys.isHeld(32) && Keys.isHeld(0x20000)) {
                        refreshCommand();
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
                        // battleMode wraps over six entries, 0 to 5.
                        if (battleMode > 0) {
                            battleMode--;
                        } else {
                            battleMode = 5;
                        }
                    } else if (Keys.isPressed(256)) {
                        if (battleMode < 5) {
                            battleMode++;
                        } else {
                            battleMode = 0;
                        }
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000) || Keys.isPressed(0x40000)) {
                        // Any popup other than the 52 and 53 confirmations is closed by a confirm
                        // press instead of acting on battleMode.
                        if (menuState != 0 && menuState != 52 && menuState != 53) {
                            enterStage(0);
                            break;
                        }
                        switch (battleMode) {
                            case 0:
                                // With counters[0] at 0, this option shows stage 56 instead of
                                // opening the sub-menu.
                                if (counters[0] == 0) {
                                    enterStage(56);
                                    break;
                                }
                                rememberScreen(screenState);
                                screenState = 51;
                                menu4.open();
                                break;
                            case 1:
                                // screenState takes the dequeued screen here. Music for screen 8
                                // starts for every result except 21.
                                if ((screenState = dequeueCommand()) != 21) {
                                    playScreenMusic(8);
                                }
                                break;
                            case 2:
                                // Options 2 and 5 need two confirms. The first opens prompt 52 or
                                // 53; the second, with that prompt still open, carries out the
                                // action.
                                if (menuState != 52) {
                                    enterStage(52);
                                    // The labelled break leaves the whole screen switch and so
                                    // skips the Keys.clear() below. A plain break would only leave
                                    // the inner switch.
                                    break screenInput;
                                }
                                if (chapter != 0) {
                                    menu.save();
                                    startStage2(chapter);
                                } else {
                                    enterStage(51);
                                }
                                break;
                            case 3:
                                enterStatus(11);
                                break;
                            case 4:
                                enterHelp(11);
                                break;
                            case 5:
                                if (menuState != 53) {
                                    enterStage(53);
                                    // Same labelled exit as option 2, so the first confirm only
                                    // opens prompt 53.
                                    break screenInput;
                                }
                                enterStage(0);
                                enterHelpScreen();
                                break;
                            default:
                                break;
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        if (menuState != 0) {
                            enterStage(0);
                            break;
                        }
                        // Back leaves for the dequeued screen. Music restarts only when that
                        // screen is 8 or 21.
                        screenState = dequeueCommand();
                        if (screenState == 8) {
                            playScreenMusic(screenState);
                        }
                        if (screenState == 21) {
                            playScreenMusic(screenState);
                        }
                    }
                    Keys.clear();
                    break;
                case 12:
                    if (Keys.isPressed(32)) {
                        switch (menuState) {
                            case 43:
                                enterStage(0);
                                startStage();
                                lastPage = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    handlePlayInput();
                    break;
                case 13:
                    if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        // Chapters 10 to 12 are free the first time: a counters[6] of 0 is set to
                        // 1 and saved before starting. With counters[6] at 1, the player is sent
                        // to the paid entry screen 61. Any other value of counters[6] does
                        // nothing.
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
                        if (score == 0) {
                            initStageScreen();
                        } else {
                            startStage2(chapter);
                        }
                    }
                    break;
                case 14:
                    handleNavInput();
                    break;
                case 15:
                    if (gameOver && Keys.isPressed(0x20000)) {
                        initStageScreen();
                    }
                    break;
                case 18:
                    handleSceneInput();
                    Keys.clear();
                    break;
                case 20:
                    if (Keys.isPressed(0x10000)) {
                        initRewards();
                        enterStage(0);
                    }
                    break;
                case 21:
                    if (menuState == 0) {
                        if (Keys.isPressed(4)) {
                            // atlasData keeps six values per chapter: column, row, then the
                            // chapter reached with keys 4, 256, 16 and 64 at offsets 2, 3, 4 and
                            // 5. Chapter 3 uses atlasData[18..23]. A move is taken only once the
                            // cursor sits exactly on the current chapter's node.
                            if (cursor.col == gameData.atlasData[chapter * 6] && cursor.row == gameData.atlasData[chapter * 6 + 1]) {
                                // Chapters 1 to 9 stay closed until level reaches them. Values of
                                // 10 and above are gated only by isUnlocked.
                                if (gameData.atlasData[chapter * 6 + 2] > level && gameData.atlasData[chapter * 6 + 2] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 2])) {
                                    break;
                                }
                                // A -1 neighbour keeps the chapter, so the target is re-read for
                                // the same node and the cursor stays put.
                                chapter = gameData.atlasData[chapter * 6 + 2] == -1 ? chapter : gameData.atlasData[chapter * 6 + 2];
                                posX = gameData.atlasData[chapter * 6];
                                pendingCount = gameData.atlasData[chapter * 6 + 1];
                                // posX and pendingCount become the target column and row that the
                                // per-frame step below steers to. The 6 is the travel speed,
                                // dropped back to 3 on arrival.
                                bonusCount = 6;
                            }
                        } else if (Keys.isPressed(16)) {
                            if (cursor.col == gameData.atlasData[chapter * 6] && cursor.row == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 4] > level && gameData.atlasData[chapter * 6 + 4] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 4])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 4] == -1 ? chapter : gameData.atlasData[chapter * 6 + 4];
                                posX = gameData.atlasData[chapter * 6];
                                pendingCount = gameData.atlasData[chapter * 6 + 1];
                                bonusCount = 6;
                                cursor.dir = -1;
                            }
                        } else if (Keys.isPressed(64)) {
                            if (cursor.col == gameData.atlasData[chapter * 6] && cursor.row == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 5] > level && gameData.atlasData[chapter * 6 + 5] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 5])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 5] == -1 ? chapter : gameData.atlasData[chapter * 6 + 5];
                                posX = gameData.atlasData[chapter * 6];
                                pendingCount = gameData.atlasData[chapter * 6 + 1];
                                bonusCount = 6;
                                cursor.dir = 1;
                            }
                        } else if (Keys.isPressed(256)) {
                            if (cursor.col == gameData.atlasData[chapter * 6] && cursor.row == gameData.atlasData[chapter * 6 + 1]) {
                                if (gameData.atlasData[chapter * 6 + 3] > level && gameData.atlasData[chapter * 6 + 3] < 10
                                        || !isUnlocked(gameData.atlasData[chapter * 6 + 3])) {
                                    break;
                                }
                                chapter = gameData.atlasData[chapter * 6 + 3] == -1 ? chapter : gameData.atlasData[chapter * 6 + 3];
                                posX = gameData.atlasData[chapter * 6];
                                pendingCount = gameData.atlasData[chapter * 6 + 1];
                                bonusCount = 6;
                            }
                        } else if (Keys.isPressed(32)) {
                            // Gates are checked in this order: first visit to chapter 1,
                            // counters[0] still 0 on chapter 1, then, at level 3, the unpaid bonus
                            // state for any chapter but 10 and 13.
                            if (chapter == 1 && firstVisit) {
                                enterStage(31);
                                break;
                            }
                            if (counters[0] == 0 && chapter == 1) {
                                menu4.show(0);
                                break;
                            }
                            if (chapter != 10 && chapter != 13 && level == 3 && counters[6] == 0) {
                                enterStage(49);
                                break;
                            }
                            enterStage(0);
                            // Chapter entry needs level at least equal to the chapter for chapters
                            // 1 to 9, and at least 2, 5 and 8 for chapters 10, 11 and 12. Stage 9
                            // is shown otherwise.
                            if (chapter > level && chapter < 10) {
                                enterStage(9);
                            } else if (level < 2 && chapter == 10) {
                                enterStage(9);
                            } else if (level < 5 && chapter == 11) {
                                enterStage(9);
                            } else if (level < 8 && chapter == 12) {
                                enterStage(9);
                            } else {
                                chapter2 = chapter;
                                cursorIndex = (short) 0;
                                if (chapter == 13) {
                                    startLevel(8);
                                } else {
                                    // The briefing is the line of war.txt at the chapter index, so
                                    // the file needs at least chapter + 1 lines. It is read again
                                    // on every entry.
                                    briefing = TextLoader.readLines(getClass().getResourceAsStream("/txt1/war.txt"))[chapter];
                                    screenState = 13;
                                }
                                animTick = 0;
                                enterStage(0);
                                // Map images are dropped on leaving so they can be collected.
                                images[68] = null;
                                images[73] = null;
                            }
                        } else if (Keys.isPressed(0x10000)) {
                            startGame();
                        } else if (Keys.isPressed(0x20000)) {
                            startStage();
                        }
                    } else {
                        // With a popup open, key 32 closes only popup 49, while key 1 closes any
                        // popup.
                        if (Keys.isPressed(32) && menuState == 49) {
                            enterStage(0);
                            break;
                        }
                        if (Keys.isPressed(1) && menuState != 0) {
                            enterStage(0);
                        }
                    }
                    Keys.clear();
                    break;
                case 27:
                    if (menuState == 0) {
                        if (Keys.isPressed(4)) {
                            if (battleMode > 0) {
                                battleMode--;
                            } else if (battleMode == 0 && pageIndex > 0) {
                                pageIndex--;
                            } else if (battleMode == 0 && pageIndex == 0) {
                                // battleMode (0 to 3) and pageIndex (0 to 4) step together as one
                                // cursor over 20 places. Moving back from the first place wraps to
                                // the last, and forward from the last wraps to the first.
                                battleMode = 3;
                                pageIndex = 4;
                            }
                        } else if (Keys.isPressed(256)) {
                            if (battleMode < 3) {
                                battleMode++;
                            } else if (battleMode == 3 && pageIndex < 4) {
                                pageIndex++;
                            } else if (battleMode == 3 && pageIndex == 4) {
                                battleMode = 0;
                                pageIndex = 0;
                            }
                        } else if (Keys.isPressed(0x10000) || Keys.isPressed(32)) {
                            enterStage(10);
                        } else if (Keys.isPressed(0x20000)) {
                            battleMode = 0;
                            pageIndex = 0;
                            enterHelpScreen();
                        }
                        break;
                    }
                    if (menuState == 10 && Keys.isPressed(0x20000)) {
                        enterStage(0);
                    }
                    break;
                case 35:
                    if (Keys.isPressed(4)) {
                        // Chapter 0 with cursorIndex 2 locks all movement.
                        if (chapter == 0 && cursorIndex == 2) {
                            break;
                        }
                        // From states 0 and 22, the player is first switched to status 1. A player
                        // already in state 1 only turns.
                        if (player.state == 0 || player.state == 22) {
                            player.setStatus((short) 1);
                            player.setDirection((byte) 3);
                        }
                        if (player.state == 1) {
                            player.setDirection((byte) 3);
                        }
                        enterTile(0);
                    } else if (Keys.isPressed(256)) {
                        if (chapter == 0 && cursorIndex == 2) {
                            break;
                        }
                        if (player.state == 0 || player.state == 22) {
                            player.setStatus((short) 1);
                            player.setDirection((byte) 4);
                        }
                        if (player.state == 1) {
                            player.setDirection((byte) 4);
                        }
                        enterTile(1);
                    } else if (Keys.isPressed(16)) {
                        if (chapter == 0 && cursorIndex == 2) {
                            break;
                        }
                        if (player.state == 0 || player.state == 22) {
                            player.setStatus((short) 1);
                            player.setDirection((byte) -1);
                        }
                        if (player.state == 1) {
                            player.setDirection((byte) -1);
                        } else if (player.counter >= 10) {
                            player.setDirection((byte) -1);
                        }
                        enterTile(2);
                    } else if (Keys.isPressed(64)) {
                        if (chapter == 0 && cursorIndex == 2) {
                            break;
                        }
                        if (player.state == 0 || player.state == 22) {
                            player.setStatus((short) 1);
                            player.setDirection((byte) 1);
                        }
                        if (player.state == 1) {
                            player.setDirection((byte) 1);
                        } else if (player.counter >= 10) {
                            player.setDirection((byte) 1);
                        }
                        enterTile(3);
                    } else if (Keys.isPressed(8)) {
                        performAction();
                        // The reward of 5 gold and the gem counts are given only when
                        // performAction leaves no popup open.
                        if (menuState == 0) {
                            player.addGold(5);
                            player.apply();
                            gemCount++;
                            hud.count++;
                            screenState = 8;
                        }
                    } else if (Keys.isPressed(1) && menuState != 0) {
                        dismissCount = 3;
                    }
                    break;
                case 40:
                    if (Keys.isPressed(0x20000)) {
                        if (score == 1) {
                            startStage2(chapter);
                        } else {
                            initStageScreen();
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
                        enterStage(0);
                    }
                    if (Keys.isPressed(0x10000)) {
                        screenState = 33;
                        enterStage(0);
                    } else if (Keys.isPressed(0x20000)) {
                        screenState = 33;
                        enterStage(0);
                    }
                    Keys.clear();
                    break;
                case 45:
                    if (Keys.isPressed(0x20000)) {
                        // A 45 taken from the queue is dropped and the next entry used, so this
                        // screen does not reopen itself.
                        if ((screenState = dequeueCommand()) == 45) {
                            screenState = dequeueCommand();
                        }
                        // Music resumes at the volume saved in dialogIndex2 when leaving for any
                        // screen but -1 and 60. defense counts these resumes.
                        if (dialogActive && screenState != -1 && screenState != 60) {
                            defense++;
                            battle.musicEnabled = true;
                            battle.play(battle.trackId);
                            battle.setVolume(dialogIndex2);
                        }
                    }
                    break;
                case 47:
                    if (menuState == 46) {
                        if (Keys.isPressed(0x10000)) {
                            menu4.show(2);
                            enterStage(0);
                        } else if (Keys.isPressed(0x20000)) {
                            enterStage(0);
                        }
                        Keys.clear();
                    }
                    if (Keys.isPressed(32)) {
                        // With any popup open, this confirm only sets menuState to 0 rather than
                        // going through enterStage.
                        if (menuState != 0) {
                            menuState = 0;
                            break;
                        }
                        switch (buildStep) {
                            case 0:
                                animTick = 0;
                                buildStep = 1;
                                break;
                            case 1:
                                if (buildStep == 0 || buildStep == 1) {
                                    buildStep = 2;
                                    animTick = 70;
                                    // Entering the pick step starts animTick at 70 and sets
                                    // entries 1, 3 and 5 of delays to 18 before the rewards are
                                    // shuffled.
                                    delays[1] = delays[3] = delays[5] = 18;
                                    shuffleRewards();
                                }
                                break;
                            case 2:
                                // Each of the three cards can be picked at most once. The picked
                                // index is remembered and its cost cleared.
                                if (pickedFlags[pageIndex] == 0) {
                                    pickedFlags[pageIndex] = 1;
                                    pickIndex = pageIndex;
                                    costs[pickIndex] = 0;
                                }
                                break;
                            case 3:
                                // Step 3 continues only when the three picks form flags 1, 1, 2 or
                                // battleMode is 1. Otherwise, while picks remain, bonuses[6] coins
                                // buy another pick round back at step 2, or stage 46 reports too
                                // few coins.
                                if (pickedFlags[0] != 0 && pickedFlags[1] != 0 && pickedFlags[2] != 0 || battleMode != 0) {
                                    if (pickedFlags[0] == 1 && pickedFlags[1] == 1 && pickedFlags[2] == 2 || battleMode == 1) {
                                        menu.save();
                                        startStage2(chapter);
                                    }
                                    break;
                                }
                                if (player.coins >= bonuses[6]) {
                                    buildStep = 2;
                                    player.coins -= bonuses[6];
                                    break;
                                }
                                enterStage(46);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Keys.isPressed(64)) {
                        // Card selection stops at 0 and 2 without wrapping.
                        pageIndex = pageIndex < 2 ? pageIndex + 1 : pageIndex;
                    } else if (Keys.isPressed(16)) {
                        pageIndex = pageIndex > 0 ? pageIndex - 1 : pageIndex;
                    } else if (!Keys.isPressed(256) && !Keys.isPressed(4)) {
                        if (!Keys.isPressed(1) && Keys.isPressed(2)) {
                            initRewards();
                        }
                    } else if (pickedFlags[0] == 0 || pickedFlags[1] == 0 || pickedFlags[2] == 0) {
                        // Up and down flip battleMode between 0 and 1, but only while a card is
                        // still unpicked.
                        battleMode = 1 - battleMode;
                    }
                    break;
                case 48:
                    if (menuState == 46) {
                        if (Keys.isPressed(0x10000)) {
                            menu4.show(2);
                            if (menuState != 56) {
                                enterStage(0);
                            }
                        } else if (Keys.isPressed(0x20000)) {
                            enterStage(0);
                        }
                        Keys.clear();
                    } else if (menuState == 38) {
                        if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                            if (menuState == 56) {
                                enterStage(0);
                                break;
                            } else if (pageIndex == 0) {
                                pageIndex = 1;
                                break;
                            } else if (player.slot < 4) {
                                // needData holds two values per slot, required maxHp then coin
                                // cost, so slot 2 reads needData[4] and needData[5].
                                if (player.coins >= gameData.needData[(player.slot << 1) + 1] && player.maxHp >= gameData.needData[player.slot << 1]) {
                                    player.coins -= gameData.needData[(player.slot << 1) + 1];
                                    // Every owned count across the seven categories adds its bonus
                                    // for the current slot to total before the tile is upgraded.
                                    for (int i = 0; i < 7; i++) {
                                        int j = 0;
                                        while (j < player.counts[i]) {
                                            player.total += player.bonusFor(player.slot, j, i);
                                            j++;
                                        }
                                    }
                                    byte[] tileIds = new byte[]{
                                        3, 4, 5, 6, 8
                                    };
                                    player.setTile(player.slot + 1, 2, tileIds[player.slot + 1]);
                                    menu.save();
                                    enterStage(47);
                                    break;
                                } else if (player.maxHp < gameData.needData[player.slot << 1]) {
                                    enterStage(45);
                                    break;
                                } else if (player.coins < gameData.needData[(player.slot << 1) + 1]) {
                                    enterStage(46);
                                    break;
                                }
                            }
                        }
                    } else if (menuState != 0) {
                        if (Keys.isPressed(32) || Keys.isPressed(0x20000) || Keys.isPressed(0x10000)) {
                            enterStage(0);
                        }
                        Keys.clear();
                    }
                    if (Keys.isPressed(16) || Keys.isPressed(64)) {
                        pageIndex = 1 - pageIndex;
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        if (pageIndex == 0) {
                            pageIndex = 1;
                        } else if (player.slot < 4) {
                            enterStage(38);
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        if (menuState != 0) {
                            enterStage(0);
                            break;
                        }
                        screenState = dequeueCommand();
                        menu.save();
                    }
                    break;
                case 49:
                    if (Keys.isPressed(32)) {
                        switch (dialogId) {
                            case 15:
                                pieces = null;
                                screenState = 33;
                                break;
                            case 16:
                                // Dialogs 15 and 16 release their resources before moving on to
                                // screen 33.
                                map.backgrounds[0] = null;
                                map.backgrounds[1] = null;
                                screenState = 33;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Keys.isPressed(1)) {
                        switch (dialogId) {
                            case 17:
                                screenState = 33;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 50:
                    menu4.update();
                    break;
                case 51:
                    menu4.handleInput();
                    break;
                case 52:
                    if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        screenState = dequeueCommand();
                    }
                    Keys.clear();
                    break;
                case 53:
                    if (Keys.isPressed(16)) {
                        if (menuState == 20 && buyCount > 0) {
                            buyCount--;
                        }
                    } else if (Keys.isPressed(64)) {
                        // buyCount stays within 0 to 99 and changes only while the quantity popup
                        // 20 is open.
                        if (menuState == 20 && buyCount < 99) {
                            buyCount++;
                        }
                    } else if (Keys.isPressed(4)) {
                        // pageIndex (0 or 1) moves first, and battleMode (0 to 7) moves only at
                        // its edge, giving item indices 0 to 8.
                        if (pageIndex != 0) {
                            pageIndex--;
                        } else if (battleMode != 0) {
                            battleMode--;
                        }
                    } else if (Keys.isPressed(256)) {
                        if (pageIndex != 1) {
                            pageIndex++;
                        } else if (battleMode != 7) {
                            battleMode++;
                        }
                    } else if (Keys.isPressed(32) || Keys.isPressed(0x10000)) {
                        if (menuState == 0) {
                            enterStage(20);
                        } else if (menuState == 20) {
                            // The whole order is priced before anything is bought, so a short
                            // purse buys nothing. For example, 5 items at 40 need 200 coins. On
                            // failure, buyCount and animTick are reset, which restarts both the
                            // quantity and the notice timer.
                            if (player.coins < buyCount * gameData.shopData[(battleMode + pageIndex << 1) + 1]) {
                                enterStage(44);
                                animTick = 0;
                                buyCount = 0;
                            } else {
                                // A buyCount of zero costs nothing and adds nothing, and the popup
                                // still closes.
                                for (int n = 0; n < buyCount; n++) {
                                    // `battleMode + pageIndex << 1` parses as (battleMode +
                                    // pageIndex) << 1, because + binds tighter than <<. shopData
                                    // holds an item id then a price per entry, so battleMode 3
                                    // with pageIndex 1 reads id shopData[8] and price shopData[9].
                                    Item item = map.createItem(gameData.shopData[battleMode + pageIndex << 1], 0, 0);
                                    inventory.addItem(item);
                                    player.coins -= gameData.shopData[(battleMode + pageIndex << 1) + 1];
                                }
                                buyCount = 0;
                                enterStage(0);
                            }
                        } else {
                            enterStage(0);
                        }
                    } else if (Keys.isPressed(0x20000)) {
                        // Back also discards the quantity being entered.
                        buyCount = 0;
                        if (menuState != 0) {
                            enterStage(0);
                        } else {
                            screenState = dequeueCommand();
                            menu.save();
                        }
                    }
                    Keys.clear();
                    break;
                case 60:
                    if (Keys.isHeld(2)) {
                        choiceIndex = 0;
                        // Each manual change sets animFrame to 0, restarting the delay before the
                        // choice advances by itself.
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
                        // In Java, (choiceIndex - 1) % 3 is -1 when choiceIndex is 0, so that case
                        // is mapped to 2.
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
                    if (Keys.isHeld(0x20000)) {
                        screenState = 4;
                        // Leaving drops these image sets so they can be collected, and resumes
                        // music at the saved volume.
                        iconsAlt = null;
                        imagesA = null;
                        if (dialogActive) {
                            battle.musicEnabled = true;
                            battle.play(battle.trackId);
                            battle.setVolume(dialogIndex2);
                        }
                    }
                    if (Keys.isPressed(0x10000)) {
                        shop.select(choiceIndex);
                    }
                    break;
                case 61:
                    // These are the entry prices for chapters 10, 11 and 12, in that order.
                    int[] prices = new int[]{
                        500, 800, 1500
                    };
                    if (Keys.isPressed(0x10000)) {
                        if (menuState == 46) {
                            menu4.show(2);
                            enterStage(0);
                        } else if (menuState == 0) {
                            switch (chapter) {
                                case 10:
                                    // Coins must exceed the price, not match it: with exactly 500
                                    // coins, chapter 10 shows stage 46.
                                    if (player.coins > prices[0]) {
                                        player.coins -= prices[0];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        enterStage(46);
                                    }
                                    break;
                                case 11:
                                    if (player.coins > prices[1]) {
                                        player.coins -= prices[1];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        enterStage(46);
                                    }
                                    break;
                                case 12:
                                    if (player.coins > prices[2]) {
                                        player.coins -= prices[2];
                                        menu.saveAfterPurchase();
                                        startLevel(8);
                                    } else {
                                        enterStage(46);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (Keys.isPressed(0x20000)) {
                        startStage2(chapter);
                    }
                    break;
                default:
                    break;
            }
            Keys.endFrame();
        }
        // animFrame wraps back to 0 after passing 2000.
        animFrame++;
        if (animFrame > 2000) {
            animFrame = 0;
        }
        switch (screenState) {
            case 0:
                // Objects and the game are created once, on the frame where frameTick is exactly
                // 5.
                if (frameTick == 5) {
                    createObjects();
                    initGame();
                }
                break;
            case 1:
                loadPhaseAssets();
                break;
            case 4:
                // Popup 57 closes by itself after 15 frames.
                if (menuState == 57) {
                    blinkTimer++;
                    if (blinkTimer == 15) {
                        enterStage(0);
                        blinkTimer = 0;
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
                    // return via startStage2, with chapter 10 also marking counters[6]. Chapter 9
                    // opens the ending, which accepts input only once gameOver is set. Other
                    // chapters finish normally.
                    if (animTick >= 80) {
                        if (chapter > 9) {
                            if (chapter == 10 && counters[6] == 0) {
                                counters[6] = 1;
                            }
                            menu.save();
                            map.level2Sync(chapter);
                            startStage2(chapter);
                        } else if (chapter == 9) {
                            screenState = 15;
                            animTick = 0;
                            endTicks = 0;
                            gameOver = false;
                            endLines = TextLoader.readLines(getClass().getResourceAsStream("/txt/game/end.txt"));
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
                cleanup();
                break;
            case 21: {
                // move the map cursor towards the selected stage, snapping when close
                int targetX = posX;
                int targetY = pendingCount;
                int dx = targetX - cursor.col;
                int dy = targetY - cursor.row;
                int distSq;
                if ((distSq = dx * dx + dy * dy) > 0) {
                    // The cursor moves bonusCount units along the line to the target, split by
                    // axis. With dx 30 and dy 40 the distance is 50, so at speed 6 the step is
                    // 6*30/50 = 3 and 6*40/50 = 4 after truncation. A short axis can round to 0
                    // until the other axis closes in.
                    offsetY = bonusCount * dy / integerSqrt((long) distSq);
                    offsetX = bonusCount * dx / integerSqrt((long) distSq);
                } else {
                    offsetY = 0;
                    offsetX = 0;
                }
                cursor.col += offsetX;
                cursor.row += offsetY;
                // The snap within 3 on both axes is what ends travel, since truncated steps may
                // never land exactly on the target.
                if (Math.abs(cursor.col - targetX) <= 3 && Math.abs(cursor.row - targetY) <= 3) {
                    cursor.col = targetX;
                    cursor.row = targetY;
                    bonusCount = 3;
                }
                cursor.update();
                break;
            }
            case 33:
                if (background3 != null) {
                    background3 = null;
                }
                activeEvent.start();
                break;
            case 35:
                player.setTarget(null);
                // Enemies are not updated on frames whose previous screen was 35.
                if (previousScreen != 35) {
                    updateEnemies();
                }
                updateFrame();
                updateTimers();
                // Play returns to screen 8 once the player is back in state 1 or mode 0.
                if (player.state == 1) {
                    screenState = 8;
                }
                if (player.mode == 0) {
                    screenState = 8;
                }
                break;
            case 41:
                tick();
                if (animTick == 40) {
                    enterRest();
                }
                break;
            case 43:
                tick();
                // At actionTick 18 the stage is loaded from comboCount and dragY, which are then
                // cleared so they are used only once.
                if (actionTick == 18) {
                    loadStage(comboCount, dragY);
                    comboCount = dragY = 0;
                    animFrame2 = (byte) 3;
                }
                // The screen returns to defaultState once the animation timer runs out, and
                // defaultState is reset to 0 for the next use.
                if (actionTick != 0 && animTimer == 0) {
                    screenState = defaultState;
                    defaultState = 0;
                }
                break;
            case 60:
                bounceTimer--;
                // bounceTimer counts down from 0 to -80, then starts over.
                if (bounceTimer < -80) {
                    bounceTimer = 0;
                }
                // Without input, the choice advances every 56 frames.
                if (animFrame > 55) {
                    animFrame = 0;
                    choiceIndex = (choiceIndex + 1) % 3;
                    bounceTimer = 0;
                }
                scrollOffset -= 2;
                // The strip scrolls 2 units per frame from 320 to -528, a span of 848, so a full
                // pass takes 424 frames.
                if (scrollOffset < -528) {
                    scrollOffset = 320;
                }
                break;
            default:
                break;
        }
        // This countdown runs on every update not skipped by flagOn, whatever screen is active.
        if (player != null && player.timerRunning) {
            player.remainingMs -= host.elapsed();
            // remainingSec truncates, so the timer stops as soon as fewer than 1000 ms remain; for
            // example, 999 ms gives 0 seconds.
            player.remainingSec = (int) (player.remainingMs / 1000L);
            if (player.remainingSec <= 0) {
                player.timerRunning = false;
            }
        }
    }

}
