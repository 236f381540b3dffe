package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen effect of event scripts: drawn alone on screen 46 (update) or over the world while
 * an event runs its effect step 25 (draw). Kinds: 0 lightning (white flashes), 1 fade to black,
 * 2 fade from black, 3 rain.
 */
public final class Audio {

    int kind;
    int count;
    int length;

    public Audio() {
    }

    final void start(int kind, int length) {
        this.kind = kind;
        this.length = length < 1 ? 1 : length;
        count = 0;
    }

    final boolean finished() {
        return count >= length;
    }

    /** Screen 46: one frame of the effect; at its end the event (screen 33) goes on. */
    final void update() {
        draw();
        if (finished()) {
            GameCanvas.screenState = 33;
        }
    }

    /** Draws one frame of the effect and advances it. */
    final void draw() {
        Graphics g = GameCanvas.graphics;
        int step = count < length ? count : length;
        switch (kind) {
            case 0:
                if (count % 6 < 2 && count < length * 2 / 3) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 320, 240);
                }
                break;
            case 1:
            case 2: {
                // Bands of 12 lines close (kind 1) or open (kind 2) as the effect runs.
                int h = 12 * step / length;
                if (kind == 2) {
                    h = 12 - h;
                }
                g.setColor(0);
                for (int y = 0; y < 240; y += 12) {
                    g.fillRect(0, y, 320, h);
                }
                break;
            }
            case 3:
                g.setColor(0xc0c8ff);
                for (int i = 0; i < 40; i++) {
                    int x = (i * 83 + count * 7) % 330 - 10;
                    int y = (i * 47 + count * 23) % 250 - 10;
                    g.drawLine(x, y, x - 4, y + 12);
                }
                break;
            default:
                break;
        }
        if (count < length) {
            count++;
        }
    }
}
