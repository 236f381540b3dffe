package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts package1.GameMidlet once in MicroEmulator, headless, as the run command does, then stops
 * the host's frame thread so that tests run the frames themselves.
 */
final class Phone {

    static GameHost host;
    static GameCanvas game;
    /** The screen the splash led to. */
    static int afterSplash;
    private static Image screen;

    static synchronized void start() throws Exception {
        if (host != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "package1.GameMidlet"});
        for (int i = 0; i < 100 && host == null; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && Display.getDisplay(m).getCurrent() instanceof GameHost) {
                host = (GameHost) Display.getDisplay(m).getCurrent();
            } else {
                Thread.sleep(50);
            }
        }
        host.stop();
        Thread.sleep(300);
        game = host.canvas;
        screen = Image.createImage(320, 240);
        until(2, 60);
        afterSplash = GameCanvas.screenState;
    }

    /** One frame as the host runs it. */
    static void frame() {
        game.update();
        GameCanvas.graphics = screen.getGraphics();
        game.render();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed for one frame; codes as the emulator gives them ('5', -6, -7 ...). */
    static void key(int code) {
        host.keyPressed(code);
        frame();
        host.keyReleased(code);
        frame();
    }

    /** Runs frames until the screen state is the one wanted (at most n frames). */
    static void until(int state, int n) {
        for (int i = 0; i < n && GameCanvas.screenState != state; i++) {
            frame();
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }
}
