/*
 * A final class whose only constructor takes a Random and keeps nothing.
 */
package unnamed;

import java.util.Random;

public final class ColorTable {

    public ColorTable(Random rng) {
    }

}
