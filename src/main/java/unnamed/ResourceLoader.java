package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's resource files (all numbers big-endian), loads images and gives random
 * numbers. A missing file or a read error is printed and gives an empty result.
 */
public final class ResourceLoader {
    /** Record size of the file last read by readShorts (0 after an empty or missing file). */
    static byte recordSize = 0;

    private static final Random generator = new Random();

    private ResourceLoader() {
    }

    /** Whole file as bytes. */
    static byte[] readBytes(InputStream in) {
        if (in == null) {
            System.out.println("ResourceLoader: missing resource");
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            close(in);
        }
    }

    /** u8 record size (kept in recordSize), then s16 values to the end of the file. */
    static short[] readShorts(InputStream in) {
        byte[] data = readBytes(in);
        if (data.length == 0) {
            recordSize = 0;
            return new short[0];
        }
        recordSize = data[0];
        return toShorts(data, 1);
    }

    /** s16 values to the end of the file. */
    static short[] readShortArray(Class owner, String path) {
        return toShorts(readBytes(owner.getResourceAsStream(path)), 0);
    }

    /** Row file (see readRows) with all rows joined into one array. */
    static short[] readJoinedRows(Class owner, String path) {
        short[][] rows = readRows(owner.getResourceAsStream(path));
        int total = 0;
        for (int i = 0; i < rows.length; i++) {
            total += rows[i].length;
        }
        short[] all = new short[total];
        int at = 0;
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, all, at, rows[i].length);
            at += rows[i].length;
        }
        return all;
    }

    /** Row file: one row of parts per frame (see readRows). */
    static short[][] readFrameRows(InputStream in) {
        return readRows(in);
    }

    /** Row file: one row of steps per action (see readRows). */
    static short[][] readShortMatrixStream(InputStream in) {
        return readRows(in);
    }

    /** Row file (see readRows). */
    static short[][] readShortRows(InputStream in) {
        return readRows(in);
    }

    /** Row file of glyph indices, one row per text (see readRows). */
    static short[][] loadTable(InputStream in) {
        return readRows(in);
    }

    /** u16 row count, then per row: u16 length, then that many u8 values. */
    static byte[][] readByteMatrix(InputStream in) {
        if (in == null) {
            System.out.println("ResourceLoader: missing resource");
            return new byte[0][];
        }
        DataInputStream data = new DataInputStream(in);
        try {
            byte[][] rows = new byte[data.readUnsignedShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new byte[data.readUnsignedShort()];
                data.readFully(rows[i]);
            }
            return rows;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0][];
        } finally {
            close(data);
        }
    }

    /** u16 length, then that many bytes. */
    static byte[] readBlock(InputStream in) {
        if (in == null) {
            System.out.println("ResourceLoader: missing resource");
            return new byte[0];
        }
        DataInputStream data = new DataInputStream(in);
        try {
            byte[] block = new byte[data.readUnsignedShort()];
            data.readFully(block);
            return block;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            close(data);
        }
    }

    /** UTF-8 text, one entry per line ("\n"; a trailing "\r" is dropped). */
    static String[] readLines(InputStream in) {
        String text = readText(in);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The whole UTF-8 file as one string. */
    static String readText(InputStream in) {
        byte[] data = readBytes(in);
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /** PNG image, or null (printed) when it cannot be read. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("ResourceLoader: cannot load " + path);
            return null;
        }
    }

    /** Loads /img/<group>.png into GameCanvas.images[group][0] unless it is already there. */
    static void loadImages(int group) {
        if (GameCanvas.images[group] == null || GameCanvas.images[group][0] == null) {
            if (GameCanvas.images[group] == null) {
                GameCanvas.images[group] = new Image[1];
            }
            GameCanvas.images[group][0] = loadImage("/img/" + group + ".png");
        }
    }

    /** 0 to n - 1; 0 when n is not positive. */
    static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return generator.nextInt(n);
    }

    /** True when (px, py) lies in the rectangle x, y, w, h. */
    static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Small triangle centred on x: dir 0 points up (more above), 1 points down. */
    static void drawArrow(Graphics g, int x, int y, int dir, int color) {
        g.setColor(color);
        if (dir == 0) {
            g.fillTriangle(x - 6, y + 4, x + 6, y + 4, x, y - 3);
        } else {
            g.fillTriangle(x - 6, y - 4, x + 6, y - 4, x, y + 3);
        }
    }

    /** The splash sets mode 0; nothing here reads a mode. */
    static void setMode(int value) {
    }

    /** Transition frame: covers the drawn screen with black blinds, timer / 18 of it (18 = black). */
    static void drawBlinds(int state, int timer) {
        int rows = timer <= 0 ? 0 : timer >= 18 ? 6 : timer * 6 / 18;
        if (rows > 0 && GameCanvas.graphics != null) {
            GameCanvas.graphics.setColor(0);
            for (int y = 0; y < 240; y += 6) {
                GameCanvas.graphics.fillRect(0, y, 320, rows);
            }
        }
    }

    /** u16 row count, then per row: u16 length, then that many s16 values. */
    private static short[][] readRows(InputStream in) {
        if (in == null) {
            System.out.println("ResourceLoader: missing resource");
            return new short[0][];
        }
        DataInputStream data = new DataInputStream(in);
        try {
            short[][] rows = new short[data.readUnsignedShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new short[data.readUnsignedShort()];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = data.readShort();
                }
            }
            return rows;
        } catch (IOException e) {
            e.printStackTrace();
            return new short[0][];
        } finally {
            close(data);
        }
    }

    private static short[] toShorts(byte[] data, int offset) {
        short[] values = new short[(data.length - offset) / 2];
        for (int i = 0; i < values.length; i++) {
            int at = offset + i * 2;
            values[i] = (short) ((data[at] << 8) | (data[at + 1] & 0xff));
        }
        return values;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
