package unnamed;

import java.io.InputStream;

/**
 * Reads the .mov files: u16 row count, then per row u16 length and that many s16 values.
 */
public final class MovReader {
    private MovReader() {
    }

    static short[][] read(InputStream in) {
        return ResourceLoader.readShortRows(in);
    }
}
