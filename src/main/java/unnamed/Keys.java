package unnamed;

/**
 * Key state as bit masks: number key n is 1 << n, UP/DOWN/LEFT/RIGHT 4096/8192/16384/32768,
 * left/right soft key 0x10000/0x20000, FIRE 0x40000. GameHost feeds it; the game only reads it.
 */
public final class Keys {

    /** Released keys whose down state is still set; -50 marks an empty slot. */
    public static int[] pendingReleases = {-50, -50, -50, -50, -50, -50, -50, -50};

    /** Pressed since the last endFrame or clear. */
    private static int pressed;
    /** Physically held now. */
    private static int held;
    /** Went down and not yet released through release(). */
    private static int down;

    private Keys() {
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isDown(int mask) {
        return (down & mask) != 0;
    }

    /** Ends the down state of the keys in mask. */
    public static void release(int mask) {
        down &= ~mask;
    }

    /** Forgets every key until it is pressed again. */
    public static void clear() {
        pressed = 0;
        held = 0;
        down = 0;
        for (int i = 0; i < pendingReleases.length; ++i) {
            pendingReleases[i] = -50;
        }
    }

    /** Called once per update after input: drops the presses and releases what is left queued. */
    public static void endFrame() {
        pressed = 0;
        for (int i = 0; i < pendingReleases.length; ++i) {
            if (pendingReleases[i] != -50) {
                release(pendingReleases[i]);
                pendingReleases[i] = -50;
            }
        }
    }

    static void keyDown(int mask) {
        pressed |= mask;
        held |= mask;
        down |= mask;
        for (int i = 0; i < pendingReleases.length; ++i) {
            if (pendingReleases[i] == mask) {
                pendingReleases[i] = -50;
            }
        }
    }

    /** The down state stays until release(), so a press shorter than a frame is still seen. */
    static void keyUp(int mask) {
        if (mask == 0) {
            return;
        }
        held &= ~mask;
        for (int i = 0; i < pendingReleases.length; ++i) {
            if (pendingReleases[i] == -50) {
                pendingReleases[i] = mask;
                return;
            }
        }
        release(mask);
    }
}
