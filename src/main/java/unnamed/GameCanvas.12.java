package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    Score bestScore = null;
    static GameCanvas instance = null;
    public int score = 0;
    int level = 1;
    public static int screenState = 0;
    private String[] labels = null;
    static int animTick = 0;
    static int drawDepth = 0;
    int chapter = 0;
    short cursorIndex = 0;
    int selectedSlot = 0;
    private short[] cursorPosition = null;
    public static Image[][] images = new Image[85][];
    static int phase = 0;
    public static byte[] bestScores = new byte[48];
    private Vector messages = new Vector();
    public Enemy player = null;
    static Enemy[] enemies = null;
    static Level map = null;
    public Music battle = null;
    static GameData gameData = null;
    public Menu menu = null;
    static byte[] costTable2 = {0, 11, 17, 19, 20, 13, 29, 50, 30,
            0, 11, 19, 29, 100};
    private String title;
    private String[] npcDialog;
    String[] dialog;
    String[] fileNames;
    private String info;
    static int globalCounter = 0;
    int lives;
    private int selection;
    private short[] pathNodes;
    private static int fadeTimer = 0;
    private int waitCounter;
    private ActiveEvent activeEvent;
    private int offX;
    private int offY;
    private String[] descriptions;
    private int cameraOffsetX;
    private int cameraOffsetY;
    static int menuState = 0;
    static int pageIndex = 0;
    private int choice;
    private int buyCount;
    private int alpha;
    private static Class clazz = null;
    static short[] damageTable = null;
    static byte manFormat = 9;
    private short[] hitBoxes;
    public static int direction = -1;
    private String[] hints;
    private String[] taskDescriptions;
    private static short[][] buttonTexts = null;
    private Item commandPanel;
    private static int bonusIndex;
    static int battleMode;
    private static int confirmIndex;
    private static int battleOffset = 0;
    private boolean hasTarget;
    static int lastPage = 0;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    private int bonusTimer;
    private SmsScene menu4;
    Inventory inventory;

    private void processInput() {
        // Input is handled only once drawDepth reaches 10 or in phase 3. Screens 41 and 33 ignore
        // it.
        if (drawDepth >= 10 || phase == 3) {
            if (screenState != 41 && screenState != 33) {
                switch (phase) {
                    case 0:
                        if (!KeyState.isDown(4) && !KeyState.isHeld(4)) {
                            if (!KeyState.isDown(256) && !KeyState.isHeld(256)) {
                                if (!KeyState.isDown(16) && !KeyState.isHeld(16)) {
                                    if (KeyState.isDown(64) || KeyState.isHeld(64)) {
                                        // From state 0 a direction key first moves the player to
                                        // state 1. Actions are then taken in state 1, or after
                                        // count reaches 10 in any other state.
                                        if (player.state == 0) {
                                            player.setState((short) 1);
                                            player.setAction((byte) 1);
                                        }

                                        if (player.state == 1) {
                                            player.setAction((byte) 1);
                                        } else if (player.count >= 10) {
                                            player.setAction((byte) 1);
                                        }

                                        // Only the key groups 16 and 64 also call setAction2, and
                                        // only when ammo is 0 or more.
                                        this.enterTile(3);
                                        if (player.ammo >= 0) {
                                            player.setAction2((byte) 1);
                                        }
                                    }
                                } else {
                                    if (player.state == 0) {
                                        player.setState((short) 1);
                                        player.setAction((byte) -1);
                                    }

                                    if (player.state == 1) {
                                        player.setAction((byte) -1);
                                    } else if (player.count >= 10) {
                                        player.setAction((byte) -1);
                                    }

                                    this.enterTile(2);
                                    if (player.ammo >= 0) {
                                        player.setAction2((byte) -1);
                                    }
                                }
                            } else {
                                if (player.state == 0) {
                                    player.setState((short) 1);
                                    player.setAction((byte) 4);
                                }

                                if (player.state == 1) {
                                    player.setAction((byte) 4);
                                }

                                this.enterTile(1);
                            }
                        } else {
                            if (player.state == 0) {
                                player.setState((short) 1);
                                player.setAction((byte) 3);
                            }

                            if (player.state == 1) {
                                player.setAction((byte) 3);
                            }

                            this.enterTile(0);
                        }

                        // Attack and guard are checked every frame after movement, whichever
                        // direction was taken.
                        if (KeyState.isDown(128)) {
                            player.attack();
                        }

                        if (KeyState.isDown(512)) {
                            player.guard();
                        }

                        if (!KeyState.isDown(32) && !KeyState.isHeld(32)) {
                            if (KeyState.isHeld(32)) {
                                if (this.selectedSlot == 18) {
                                    return;
                                }

                                player.setPose((short) 0);
                            } else if (KeyState.isPressed(1)) {
                                if (menuState == 21 || menuState == 25) {
                                    this.enterStage(0);
                                    // The break leaves the switch and skips the key release loop.
                                    break;
                                }

                                if (menuState == 0) {
                                    phase = 3;
                                } else {
                                    fadeTimer = 3;
                                }
                            } else if (KeyState.isPressed(65536)) {
                                this.startGame();
                            } else if (KeyState.isPressed(131072)) {
                                this.loadStage();
                            }
                        } else {
                            if (menuState != 0) {
                                switch (menuState) {
                                    case 43:
                                        this.enterStage(0);
                                        this.loadStage();
                                        lastPage = 1;
                                        break;
                                    case 56:
                                        this.enterStage(0);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // hitBoxes holds three rectangles of four values (indices 0-3, 4-7,
                            // 8-11), and the first rectangle containing the player wins. The break
                            // after KeyState.clear also skips the key release loop below.
                            if (chapter == 13 && KeyState.isPressed(32)) {
                                if (TextLoader.contains(player.posX, player.posY, hitBoxes[0],
                                        hitBoxes[1], hitBoxes[2], hitBoxes[3])) {
                                    // The screen is queued before it is replaced, so it can be
                                    // restored later.
                                    enqueueCommand(screenState);
                                    screenState = 52;
                                    images[42][20] = TextLoader.loadImage("/img/42/20.png");
                                    String[] tips = TextLoader.readLines(this.getClass().getResourceAsStream("/txt/tips.txt"));
                                    // One tip line is picked at random on each entry.
                                    this.info = tips[TextLoader.randomIndex(tips.length)];
                                } else if (TextLoader.contains(player.posX, player.posY, hitBoxes[4],
                                        hitBoxes[5], hitBoxes[6], hitBoxes[7])) {
                                    enqueueCommand(screenState);
                                    screenState = 53;
                                    battleMode = 0;
                                    bonusIndex = 0;
                                    buttonTexts = TextLoader.loadTable(clazz.getResourceAsStream("/dat/img/data.txt"));
                                    TextRenderer.loadImageSet(clazz.getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
                                    ensureImage(67);
                                    this.fileNames = TextLoader.readLines(this.getClass().getResourceAsStream("/txt/shop.txt"));
                                    lastPage = 4;
                                } else if (TextLoader.contains(player.posX, player.posY, hitBoxes[8],
                                        hitBoxes[9], hitBoxes[10], hitBoxes[11])) {
                                    enqueueCommand(screenState);
                                    screenState = 48;
                                    buttonTexts = TextLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/data.txt"));
                                    TextRenderer.loadImageSet(this.getClass().getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
                                    bonusIndex = 0;
                                }

                                KeyState.clear();
                                break;
                            }

                            player.setPose((short) 0);
                        }

                        // -50 marks an empty key entry. Each other entry is released, cleared and
                        // followed by its own checkPlayerState call.
                        for (int i = 0; i < KeyState.keys.length; ++i) {
                            if (KeyState.keys[i] != -50) {
                                KeyState.release(KeyState.keys[i]);
                                KeyState.keys[i] = -50;
                                this.checkPlayerState();
                            }
                        }

                        return;
                    case 1:
                        this.handleInput();
                        break;
                    case 3:
                        // Phase 3 maps four key groups to direction 0..3. The keys are cleared at
                        // the end, so a press is handled only once.
                        if (KeyState.isPressed(1) || KeyState.isPressed(32768)) {
                            phase = 0;
                        }

                        if (KeyState.isPressed(4) || KeyState.isPressed(4096)) {
                            direction = 0;
                        }

                        if (KeyState.isPressed(256) || KeyState.isPressed(8192)) {
                            direction = 1;
                        }

                        if (KeyState.isPressed(16) || KeyState.isPressed(16384)) {
                            direction = 2;
                        }

                        if (KeyState.isPressed(64) || KeyState.isPressed(32768)) {
                            direction = 3;
                        }

                        KeyState.clear();
                        return;
                    default:
                        break;
                    case 4:
                        switch (menuState) {
                            case 1:
                                if (KeyState.isDown(4)) {
                                    // 1 - choice toggles between 0 and 1.
                                    this.choice = 1 - this.choice;
                                    return;
                                }

                                if (KeyState.isPressed(256)) {
                                    this.choice = 1 - this.choice;
                                    return;
                                }

                                if (KeyState.isPressed(32) || KeyState.isDown(65536)) {
                                    if (this.choice == 0) {
                                        this.enterStage(4);
                                        return;
                                    }

                                    if (this.choice == 1) {
                                        this.enterStage(5);
                                        return;
                                    }
                                } else if (KeyState.isPressed(131072)) {
                                    this.enterStage(0);
                                    phase = 0;
                                }
                                break;
                            case 37:
                                if (KeyState.isPressed(32)) {
                                    this.enterStage(0);
                                    phase = 0;
                                    return;
                                }

                                return;
                            case 42:
                                if (KeyState.isPressed(1)) {
                                    this.enterStage(0);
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

    public final void loadStage() {
        // Both values are taken before enqueueCommand and the new screenState overwrite them,
        // because the music test at the end of this method needs the screen and page it was called
        // from.
        int previousScreen = screenState;
        int previousPage = pageIndex;
        // The current screen is queued so a later dequeueCommand can return to it.
        enqueueCommand(screenState);
        // refreshHero is skipped when coming from screens 8 and 12.
        if (screenState != 8 && screenState != 12) {
            this.refreshHero();
        }

        screenState = 14;
        battleMode = 0;
        bonusIndex = 0;
        lastPage = 0;
        confirmIndex = 0;
        buttonTexts = TextLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/data.txt"));
        TextRenderer.loadImageSet(this.getClass().getResourceAsStream("/dat/img/d_data.txt"), (byte) 1, TextRenderer.gradientColors[0]);
        ensureImage(67);
        ensureImage(77);
        // Images 64 and 81 are loaded once and kept in the shared table. Later entries reuse them.
        if (images[64] == null) {
            images[64] = new Image[1];
            images[64][0] = TextLoader.loadImage("/img/64.png");
        }

        if (images[81] == null) {
            images[81] = new Image[1];
            images[81][0] = TextLoader.loadImage("/img/81.png");
        }

        // Task text exists only for chapters 0..9. Otherwise hints and taskDescriptions keep
        // whatever they last held.
        if (chapter <= 9) {
            this.hints = TextLoader.readLines(this.getClass().getResourceAsStream("/txt/task/n" + chapter + ".txt"));
            this.taskDescriptions = TextLoader.readLines(this.getClass().getResourceAsStream("/txt/task/i" + chapter + ".txt"));
        }

        this.commandPanel = map.spawnItem(30 + player.offsetX, 60, 110);
        // Each entry takes the current snapshot as the baseline and starts seven zeroed pending
        // gains. Unsaved changes are detected by snapshot != savedSnapshot.
        Enemy.savedSnapshot = player.snapshot;
        Enemy.pendingGains = new byte[7];
        animTick = 0;
        this.fileNames = TextLoader.readLines(this.getClass().getResourceAsStream("/txt/shop.txt"));
        // Music plays unless chapter is 0, activeEvent is set, and either its eventType is 25 or
        // the screen was 33 on page 16. && binds tighter than ||, so the last two tests form one
        // alternative.
        if (chapter != 0 || this.activeEvent == null || this.activeEvent.eventType != 25 && (previousScreen != 33 || previousPage != 16)) {
            this.playScreenMusic(screenState);
        }

    }

    public final void enterRest() {
        screenState = 40;
        animTick = 0;
        // menu.reset runs only outside chapter 0.
        if (this.chapter != 0) {
            menu.reset();
        }

    }

    private void startGame() {
        enqueueCommand(screenState);
        screenState = 11;
        battleMode = 0;
        animTick = 0;
        this.playScreenMusic(screenState);
    }

    /**
     * Chapters 10, 11 and 12 need level 3, 5 and 8. Every other chapter is always unlocked.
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

    private void handleNavInput() {
        // An open menu closes on key 1, but the rest of the keys are still handled in this same
        // call.
        if (menuState != 0 && KeyState.isPressed(1)) {
            this.enterStage(0);
        }

        if (!KeyState.isPressed(16) && !KeyState.isPressed(16384)) {
            if (!KeyState.isPressed(64) && !KeyState.isPressed(32768)) {
                if (KeyState.isPressed(4) || KeyState.isPressed(4096)) {
                    if (menuState != 0) {
                        confirmIndex = 0;
                    } else if (chapter <= 9 || lastPage != 2) {
                        switch (lastPage) {
                            case 1:
                                if (battleMode != 1) {
                                    battleMode = battleMode > 0 ? battleMode - 1 : 0;
                                } else if (battleOffset == 0) {
                                    battleMode = 0;
                                } else {
                                    --battleOffset;
                                }
                                break;
                            case 2:
                                if (bonusIndex > 0) {
                                    --bonusIndex;
                                } else if (battleMode > 0) {
                                    --battleMode;
                                }
                                break;
                            case 3:
                                battleMode = battleMode > 0 ? battleMode - 1 : 0;
                                break;
                            case 4:
                                if (bonusIndex != 0) {
                                    bonusIndex = bonusIndex > 0 ? bonusIndex - 1 : 0;
                                } else {
                                    battleMode = battleMode > 0 ? battleMode - 1 : 0;
                                }

                                animTick = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (KeyState.isPressed(256) || KeyState.isPressed(8192)) {
                    if (menuState != 0) {
                        confirmIndex = 1;
                    } else if (chapter <= 9 || lastPage != 2) {
                        switch (lastPage) {
                            case 1:
                                if (battleMode == 3) {
                                    // Page 1 shows three rows (battleMode 1..3) over a list
                                    // scrolled by battleOffset 0..4. equipItem then gets
                                    // battleMode - 1 + battleOffset, so row 3 at offset 4 is index
                                    // 6, the last of the seven stat entries.
                                    battleOffset = battleOffset < 4 ? battleOffset + 1 : 4;
                                } else {
                                    ++battleMode;
                                }
                                break;
                            case 2:
                                // Page 2 moves the cursor (bonusIndex) down to row 2, then scrolls
                                // with battleMode. The shown entry is bonusIndex + battleMode and
                                // is capped at hints.length - 1. With five hints the scroll stops
                                // at bonusIndex 2, battleMode 2.
                                if (bonusIndex < 2 && bonusIndex < this.hints.length - 1 && lastPage == 2) {
                                    ++bonusIndex;
                                } else if (bonusIndex + battleMode < this.hints.length - 1 && lastPage == 2) {
                                    ++battleMode;
                                }
                                break;
                            case 3:
                                // Page 3 selects inventory rows 1..2. Row 0 means none, so only
                                // slots 0..9 are reachable.
                                battleMode = battleMode < 2 ? battleMode + 1 : 2;
                                break;
                            case 4:
                                if (bonusIndex == 1) {
                                    // On the shop page, right first steps bonusIndex from 0 to 1
                                    // and then raises battleMode up to 7. The shop entry 9 +
                                    // battleMode + bonusIndex therefore ranges from 9 to 17.
                                    battleMode = battleMode < 7 ? battleMode + 1 : 7;
                                } else {
                                    ++bonusIndex;
                                }

                                animTick = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!KeyState.isPressed(32) && !KeyState.isPressed(65536)) {
                    if (KeyState.isPressed(131072)) {
                        this.buyCount = 0;
                        if (menuState != 0) {
                            if (menuState == 32) {
                                this.enterStage(0);
                            }

                            if (menuState == 29) {
                                // The assignment pops the previous screen. Music is restarted only
                                // when that screen is 8.
                                if ((screenState = dequeueCommand()) == 8) {
                                    this.playScreenMusic(screenState);
                                }

                                resetQueue();
                            }

                            this.enterStage(0);
                            return;
                        }

                        // Leaving during event 23 without armour is blocked by stage 18. With
                        // armour it goes to screen 33 and plays music 8.
                        if (this.activeEvent != null && this.activeEvent.eventType == 23) {
                            if (player.armorSlot == -1) {
                                this.enterStage(18);
                            } else {
                                screenState = 33;
                                this.playScreenMusic(8);
                            }
                        } else if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.stats[0] != 2) {
                            screenState = 33;
                            this.playScreenMusic(8);
                        } else if (player.snapshot != Enemy.savedSnapshot) {
                            this.enterStage(32);
                            this.alpha = 2;
                        } else {
                            if ((screenState = dequeueCommand()) == 8) {
                                this.playScreenMusic(screenState);
                            }

                            if (screenState == 21) {
                                menu.reset();
                                this.playScreenMusic(21);
                                buttonTexts = TextLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/map.txt"));
                            }

                            resetQueue();
                        }
                    }
                } else if (menuState == 0) {
                    // Inventory slots form rows of five. battleMode 0 means no row is selected, so
                    // the slot is (battleMode - 1) * 5 + bonusIndex. battleMode 3 with bonusIndex
                    // 2 gives slot 12.
                    if (lastPage == 3 && battleMode > 0 && inventory.slots[(battleMode - 1) * 5 + bonusIndex] != null) {
                        this.enterStage(35);
                        return;
                    }

                    if (lastPage == 4) {
                        this.enterStage(20);
                        return;
                    }

                    // Confirming on page 1 with unsaved changes adds each of the seven pending
                    // gains into stats and zeroes it. It then commits and re-bases the snapshot,
                    // so the next comparison sees no changes.
                    if (lastPage == 1 && player.snapshot != Enemy.savedSnapshot) {
                        player.snapshot = Enemy.savedSnapshot;

                        for (int i = 0; i < 7; ++i) {
                            player.stats[i] += Enemy.pendingGains[i];
                            Enemy.pendingGains[i] = 0;
                        }

                        player.commit();
                        this.enterStage(29);
                        return;
                    }
                } else if (lastPage == 4) {
                    if (menuState == 20) {
                        // shopData holds pairs of item id and price
                        if (this.player.money >= this.buyCount * gameData.shopData[(9 + battleMode + bonusIndex << 1) + 1]) {
                            for (int i = 0; i < this.buyCount; ++i) {
                                Item boughtItem = map.spawnItem(gameData.shopData[9 + battleMode + bonusIndex << 1], 0, 0);
                                inventory.addItem(boughtItem);
                                this.player.money -= gameData.shopData[(9 + battleMode + bonusIndex << 1) + 1];
                            }

                            this.buyCount = 0;
                            this.enterStage(0);
                            return;
                        }

                        animTick = 0;
                        this.enterStage(46);
                        return;
                    }

                    if (menuState == 46) {
                        // If menuState reads 56 after enter(2), the stage is left as it is.
                        this.menu4.enter(2);
                        this.buyCount = 0;
                        if (menuState != 56) {
                            this.enterStage(0);
                            return;
                        }
                    } else if (menuState == 56) {
                        this.enterStage(0);
                        this.buyCount = 0;
                        return;
                    }
                } else {
                    if (lastPage == 1) {
                        if (menuState == 40) {
                            this.menu4.enter(3);
                        } else if (menuState == 32) {
                            switch (alpha) {
                                case 0:
                                    lastPage = 0;
                                    bonusIndex = 0;
                                    battleMode = 0;
                                    confirmIndex = 0;
                                    break;
                                case 1:
                                    lastPage = 2;
                                    bonusIndex = 0;
                                    battleMode = 0;
                                    confirmIndex = 0;
                                    break;
                                case 2:
                                    screenState = dequeueCommand();
                                    resetQueue();
                                    // Returning to screen 21 needs the menu reset and the map
                                    // table reloaded, because this screen replaced buttonTexts
                                    // with its own table.
                                    if (screenState == 21) {
                                        menu.reset();
                                        buttonTexts = TextLoader.loadTable(this.getClass().getResourceAsStream("/dat/img/map.txt"));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // After the confirmation, the pending gains are dropped and the
                            // current snapshot becomes the new baseline, so nothing is applied to
                            // stats.
                            Enemy.savedSnapshot = player.snapshot;

                            for (int i = 0; i < 7; ++i) {
                                Enemy.pendingGains[i] = 0;
                            }
                        }

                        this.enterStage(0);
                        return;
                    }

                    if (lastPage == 3) {
                        if (menuState == 48) {
                            this.enterStage(0);
                        }

                        if (menuState == 54 || menuState == 55) {
                            this.enterStage(0);
                            return;
                        }

                        if (confirmIndex == 0) {
                            if (battleMode <= 0) {
                                return;
                            }

                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex] == null) {
                                return;
                            }

                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind == 36) {
                                // At full hp no heal is applied and stage 55 opens instead.
                                if (player.hp >= player.maxHp) {
                                    this.enterStage(55);
                                } else {
                                    // Heals 10% of maxHp with integer division, so maxHp 95 gives
                                    // 9. The 30% and 50% kinds below work the same way, and
                                    // bonusTimer is set to the percentage.
                                    player.hp += player.maxHp * 10 / 100;
                                    this.enterStage(54);
                                    this.bonusTimer = 20;
                                }
                            }

                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind == 37) {
                                if (player.hp >= player.maxHp) {
                                    this.enterStage(55);
                                } else {
                                    player.hp += player.maxHp * 30 / 100;
                                    this.enterStage(54);
                                    this.bonusTimer = 30;
                                }
                            }

                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind == 38) {
                                if (player.hp >= player.maxHp) {
                                    this.enterStage(55);
                                } else {
                                    player.hp += player.maxHp * 50 / 100;
                                    this.enterStage(54);
                                    this.bonusTimer = 50;
                                }
                            }

                            // Caps overheal: hp 90 with maxHp 100 after a 30% heal would be 120
                            // and becomes 100.
                            player.hp = player.hp < player.maxHp ? player.hp : player.maxHp;
                            // Kinds 51..53 set weaponSlot and kinds 54..56 set armorSlot.
                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind > 50 && inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind < 54) {
                                player.weaponSlot = (battleMode - 1) * 5 + bonusIndex;
                                this.enterStage(0);
                                return;
                            }

                            if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind > 53 && inventory.slots[(battleMode - 1) * 5 + bonusIndex].kind < 57) {
                                player.armorSlot = (battleMode - 1) * 5 + bonusIndex;
                                this.enterStage(0);
                                return;
                            }

                            if (menuState != 55) {
                                // Skipped when menuState is 55, the same number the full-hp
                                // branches pass to enterStage. Weapon and armour kinds never get
                                // here because they return above, so they are equipped rather than
                                // used up.
                                inventory.slots[(battleMode - 1) * 5 + bonusIndex].count--;
                                if (inventory.slots[(battleMode - 1) * 5 + bonusIndex].count == 0) {
                                    int usedSlot = (battleMode - 1) * 5 + bonusIndex;
                                    // Equipped slot indices above the freed slot drop by one, so
                                    // they stay aligned with the list after compact().
                                    if (player.weaponSlot > usedSlot) {
                                        --player.weaponSlot;
                                    }

                                    if (player.armorSlot > usedSlot) {
                                        --player.armorSlot;
                                    }

                                    inventory.slots[(battleMode - 1) * 5 + bonusIndex] = null;
                                    inventory.compact();
                                    return;
                                }
                            }
                        } else {
                            this.enterStage(0);
                        }
                    }
                }
            } else {
                if (menuState == 20 && this.buyCount < 99) {
                    ++this.buyCount;
                }

                if (lastPage == 1 && player.snapshot != Enemy.savedSnapshot && battleMode == 0) {
                    this.enterStage(32);
                    this.alpha = 1;
                }

                if (menuState != 0) {
                    return;
                }

                if (lastPage >= 4 || battleMode != 0) {
                    if (lastPage == 3 && battleMode != 0) {
                        bonusIndex = bonusIndex < 4 ? bonusIndex + 1 : 0;
                    }
                } else {
                    // Page changes are blocked, and a message stage opens instead, while event 23
                    // is active without armour, or event 24 is active on page 1 with stats[0] not
                    // 2 and no target.
                    if (this.activeEvent != null && this.activeEvent.eventType == 23 && player.armorSlot == -1) {
                        this.enterStage(18);
                        return;
                    }

                    if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.stats[0] != 2 && lastPage == 1 && !this.hasTarget) {
                        this.enterStage(48);
                        return;
                    }

                    ++lastPage;
                    bonusIndex = 0;
                    battleMode = 0;
                }

                if (lastPage == 1 && battleMode != 0) {
                    player.equipItem(battleMode - 1 + battleOffset);
                    return;
                }
            }
        } else {
            if (menuState == 20 && this.buyCount > 0) {
                --this.buyCount;
            }

            if (lastPage == 1 && player.snapshot != Enemy.savedSnapshot && battleMode == 0) {
                this.enterStage(32);
                this.alpha = 0;
            }

            if (menuState != 0) {
                return;
            }

            if (lastPage <= 0 || battleMode != 0 && lastPage != 4) {
                if (lastPage == 3 && battleMode != 0) {
                    bonusIndex = bonusIndex > 0 ? bonusIndex - 1 : 4;
                }
            } else {
                if (this.activeEvent != null && this.activeEvent.eventType == 23 && player.armorSlot == -1) {
                    this.enterStage(18);
                    return;
                }

                if (this.activeEvent != null && this.activeEvent.eventType == 24 && player.stats[0] != 2 && lastPage == 1 && !this.hasTarget) {
                    this.enterStage(48);
                    return;
                }

                --lastPage;
                bonusIndex = 0;
                battleMode = 0;
            }

            if (lastPage == 1 && battleMode != 0) {
                player.unequipItem(battleMode - 1 + battleOffset);
                return;
            }
        }
    }

    private void checkSpriteHits() {
        int i;
        if (screenState == 8) {
            if (enemies != null) {
                for (i = 0; i < enemies.length; ++i) {
                    if (enemies[i] != null && enemies[i] != null) {
                        // damageTable has a stride of manFormat (9) per group, so group 2 reads
                        // index 18. A value of 0 or less disables revival. Otherwise a living
                        // enemy whose timer has reached it is revived into mode 9 and its timer
                        // restarts.
                        if (damageTable[enemies[i].group * manFormat] > 0 &&
                                enemies[i].timer >= damageTable[enemies[i].group * manFormat] &&
                                enemies[i].hp > 0) {
                            enemies[i].timer = 0;
                            enemies[i].revive();
                            enemies[i].setMode((short) 9);
                        }

                        if (enemies[i] != null && player.state == 0 && enemies[i].state == 9) {
                            // Contact means within 100 horizontally and 20 vertically, and only
                            // enemies with team above 0 count.
                            boolean hit = Math.abs(enemies[i].posX - player.posX) < 100 &&
                                    Math.abs(enemies[i].posY - player.posY) < 20 &&
                                    enemies[i].team > 0;

                            if (hit) {
                                int team = enemies[i].team;
                                // Screen 35 starts only with no menu open, and in chapter 0 only
                                // once drawDepth is above 10.
                                if (menuState == 0 && (chapter != 0 || drawDepth > 10)) {
                                    player.team = team;
                                    screenState = 35;
                                }
                            }
                        }
                    }
                }
            }

        }
    }
}
