package unnamed;

import java.util.Random;

/**
 * The class has no fields, so instances carry no state.
 */
public final class ColorTable {

    public ColorTable(Random rng) {
        int[] colors = {0x98f5ff, 0xff3030, 0xffd700, 0xff00ff, 0xffffff};
    }

}
