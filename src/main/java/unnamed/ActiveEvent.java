package unnamed;

/**
 * Runs event script `index` on screen 33; update() is called once per frame there. The script is
 * every row of GameData.eventScripts (/dat/deve.gl) whose entry 0 is the index, in file order:
 * row = index, opcode, args. eventType is the opcode of the current row, -1 once the script ended.
 * Opcodes (a, b, ... = args):
 * 0 end: back to play (screen 8).   1 a b: dialog d<a> (screen 18; b 1: over play, phase 1),
 *   then back here.
 * 2 a: caption page /txt/caption/a.txt (screen 42).   3 a: the same text in popup 36 (screen 44).
 * 4 a b: fade and load stage a at spawn row b (screen 43), then back here.
 * 5 a b: event page a (screen 49): 15 charm list (icons are burst records b..b+3), 16 charms got
 *   (the map's first two pickups), 17 message of /txt/task.txt line b.
 * 6 a: wait a frames.   7 a: white screen on (1) or off (0).   8: story lines in the letterbox.
 * 9 a b: full-screen effect a for b frames (screen 46, see Audio).   10 a b: camera to a, b.
 * 11 a: play music a.   12 a..h: side task, a..h = Condition.params[0..7] (see Condition).
 * 23: status screen, item page, until armour is worn.   24: status screen, attribute page.
 * 25 a b: effect a over the world for b frames.   30 a: black bars close (0) or open (1), 24 frames.
 */
public final class ActiveEvent {

    /** Frames spent on the current row. */
    static final class Counter {
        int count;
    }

    int eventType = -1;
    boolean whiteScreen;
    boolean letterbox;
    int direction;
    final Counter timer = new Counter();

    private final GameCanvas canvas;
    private final int index;
    private final short[][] rows;
    private final boolean fromTrigger;
    private int pc;
    private boolean begun;

    public ActiveEvent(int index, GameCanvas canvas) {
        this.canvas = canvas;
        this.index = index;
        short[][] all = GameCanvas.gameData.eventScripts;
        int n = 0;
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].length > 1 && all[i][0] == index) {
                n++;
            }
        }
        rows = new short[n][];
        n = 0;
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].length > 1 && all[i][0] == index) {
                rows[n++] = all[i];
            }
        }
        if (rows.length > 0) {
            eventType = rows[0][1];
        }
        // A trigger sets runningScene to its scene before this; other scenes block the triggers
        // the same way while they run.
        fromTrigger = GameCanvas.runningScene == index;
        if (GameCanvas.runningScene == -1) {
            GameCanvas.runningScene = index;
        }
    }

    /** One frame of screen 33: runs rows until one leaves the screen or waits. */
    final void update() {
        if (GameCanvas.phase == 1) {
            GameCanvas.phase = 0;
        }
        while (GameCanvas.screenState == 33) {
            if (pc >= rows.length) {
                finish();
                return;
            }
            short[] row = rows[pc];
            eventType = row[1];
            if (!begun) {
                begun = true;
                timer.count = 0;
                begin(row);
                if (GameCanvas.screenState != 33) {
                    return;
                }
            }
            if (waiting(row)) {
                timer.count++;
                return;
            }
            pc++;
            begun = false;
        }
    }

    private static int arg(short[] row, int i) {
        return i + 2 < row.length ? row[i + 2] : 0;
    }

    private void begin(short[] row) {
        int a = arg(row, 0);
        int b = arg(row, 1);
        switch (row[1]) {
            case 0:
                finish();
                break;
            case 1:
                canvas.loadDialog(a);
                GameCanvas.defaultState = 33;
                if (b == 1) {
                    GameCanvas.screenState = 8;
                    GameCanvas.phase = 1;
                }
                break;
            case 2:
                canvas.showCaption(a);
                break;
            case 3:
                canvas.showCaptionPopup(a);
                break;
            case 4:
                canvas.startTransition(a, b);
                GameCanvas.defaultState = 33;
                break;
            case 5:
                showPage(a, b);
                break;
            case 7:
                whiteScreen = a != 0;
                break;
            case 8:
                letterbox = true;
                canvas.captionTick = 0;
                break;
            case 9:
                GameCanvas.eventEffect.start(a, b);
                GameCanvas.screenState = 46;
                break;
            case 10:
                GameCanvas.cameraX = a;
                GameCanvas.cameraY = b;
                canvas.cameraTargetX = a;
                canvas.cameraTargetY = b;
                break;
            case 11:
                canvas.music.play(a);
                break;
            case 12: {
                int[] params = new int[8];
                for (int i = 0; i < params.length; i++) {
                    params[i] = arg(row, i);
                }
                if (GameCanvas.hud != null) {
                    GameCanvas.hud.add(new Condition(params));
                }
                break;
            }
            case 23:
                canvas.openStatusScreen();
                GameCanvas.statusPage = 3;
                break;
            case 24:
                canvas.openStatusScreen();
                GameCanvas.statusPage = 1;
                break;
            case 25:
                GameCanvas.eventEffect.start(a, b);
                break;
            case 30:
                direction = a;
                break;
            default:
                break;
        }
    }

    private boolean waiting(short[] row) {
        switch (row[1]) {
            case 6:
            case 25:
                return timer.count < arg(row, row[1] == 6 ? 0 : 1);
            case 30:
                return timer.count < 24;
            case 8:
                if (canvas.captionTick / 3 / canvas.captionColors.length < canvas.captionLines.length) {
                    return true;
                }
                letterbox = false;
                return false;
            default:
                return false;
        }
    }

    private void showPage(int page, int arg) {
        if (page == 15) {
            GameCanvas.menuIcons = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                GameCanvas.menuIcons[i] = SpriteFactory.create(canvas, arg + i, 0, 0);
            }
        } else if (page == 16) {
            Object[] pickups = GameCanvas.map.pickups;
            if (pickups == null || pickups.length < 2 || pickups[0] == null || pickups[1] == null) {
                return;
            }
        } else if (page == 17) {
            canvas.loadTask(arg);
        } else {
            return;
        }
        GameCanvas.pageIndex = page;
        GameCanvas.screenState = 49;
    }

    /** Back to play; a scene started by a trigger counts as seen for this visit. */
    private void finish() {
        pc = rows.length;
        eventType = -1;
        whiteScreen = false;
        letterbox = false;
        if (fromTrigger && index > GameCanvas.lastSeenScene) {
            GameCanvas.lastSeenScene = index;
        }
        GameCanvas.runningScene = -1;
        GameCanvas.screenState = 8;
    }
}
