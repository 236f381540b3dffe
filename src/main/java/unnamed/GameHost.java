package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import package1.GameMidlet;

/**
 * The full-screen lcdui Canvas that runs the game: each frame it calls GameCanvas.update(), has
 * GameCanvas.render() draw a 320x240 off-screen image, shows that image and waits out the period.
 */
public class GameHost extends Canvas implements Runnable {

    /** Key codes MicroEmulator gives the left and right soft keys. */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    public GameCanvas canvas;
    private final GameMidlet midlet;
    private final package1.LevelData moreGames;
    private final Image screen = Image.createImage(320, 240);
    /** Frames and key events run one at a time under this lock. */
    private final Object lock = new Object();
    private volatile Thread thread;
    private int period = 60;
    private int frameTime;
    private boolean exitCheckPending;

    public GameHost(GameMidlet midlet, package1.LevelData moreGames) {
        this.midlet = midlet;
        this.moreGames = moreGames;
        setFullScreenMode(true);
    }

    public void setPeriod(int ms) {
        period = ms;
    }

    /** Milliseconds from the start of the previous frame to the start of this one. */
    public int frameTime() {
        return frameTime;
    }

    /** After this frame's update, ends the MIDlet if moreGames is no longer active. */
    public void requestExitCheck() {
        exitCheckPending = true;
    }

    /** Leaves the current game for a new one (screen 5: restart and clear the save). */
    public void restartGame() {
        Keys.clear();
        canvas.startLevel(8);
    }

    /** Starts the frame thread unless it runs. */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Lets the frame thread end after its current frame. */
    public synchronized void stop() {
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - last);
            last = start;
            boolean leave = false;
            synchronized (lock) {
                canvas.update();
                if (exitCheckPending) {
                    exitCheckPending = false;
                    leave = !moreGames.active;
                }
                if (!leave) {
                    Graphics g = screen.getGraphics();
                    g.setClip(0, 0, 320, 240);
                    GameCanvas.graphics = g;
                    canvas.render();
                }
            }
            if (leave) {
                stop();
                midlet.notifyDestroyed();
                return;
            }
            repaint();
            serviceRepaints();
            long wait = period - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            Keys.keyDown(maskOf(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            Keys.keyUp(maskOf(keyCode));
        }
    }

    /** Leaving the screen enters the pause screen 45, which returns to the pushed screen. */
    protected void hideNotify() {
        synchronized (lock) {
            // key releases may never arrive while hidden
            Keys.clear();
            if (canvas != null && canvas.music != null && GameCanvas.screenState != 45) {
                GameCanvas.pushScreen(GameCanvas.screenState);
                GameCanvas.screenState = 45;
                canvas.savedVolume = canvas.musicVolume;
                canvas.music.stop();
            }
        }
    }

    /** Number keys give 1 << n; arrows and FIRE also set the bits of keys 2, 8, 4, 6 and 5. */
    int maskOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == SOFT_LEFT) {
            return 0x10000;
        }
        if (keyCode == SOFT_RIGHT) {
            return 0x20000;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 4096 | 4;
            case DOWN:
                return 8192 | 256;
            case LEFT:
                return 16384 | 16;
            case RIGHT:
                return 32768 | 64;
            case FIRE:
                return 0x40000 | 32;
            default:
                return 0;
        }
    }
}
