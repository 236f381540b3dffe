/*
 * Starts the game: the first startApp builds a GameHost and a GameCanvas that share one LevelData;
 * every startApp shows and starts the host, and pause and destroy stop it.
 */
package package1;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameHost;

public class GameMidlet extends MIDlet {

    private GameHost host;

    protected void startApp() {
        // startApp runs again after each resume, so the host and canvas are built only on the
        // first call.
        if (host == null) {
            LevelData moreGames = new LevelData();
            host = new GameHost(this, moreGames);
            host.canvas = new GameCanvas(host, moreGames, this);
        }
        Display.getDisplay(this).setCurrent(host);
        host.start();
    }

    protected void pauseApp() {
        host.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (host != null) {
            host.stop();
        }
    }
}
