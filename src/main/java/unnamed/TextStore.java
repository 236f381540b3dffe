package unnamed;

import java.util.Vector;

import package1.GameMidlet;

/**
 * The SMS purchase texts, read from /txt/sms/store.txt: line 0 the mode (0 or 1), lines 1-5 the
 * five labels, lines 6 and 7 the fields of getFields(1) and getFields(2) separated by ':', then the
 * rows of getRow (text:number), one per SMS type.
 */
public final class TextStore {
    private static String[] lines = new String[0];

    private static String[] rows = new String[0];

    public TextStore(GameMidlet midlet) {
        lines = ResourceLoader.readLines(midlet.getClass().getResourceAsStream("/txt/sms/store.txt"));
        rows = new String[0];
    }

    static String getFirstLabel() {
        return line(1);
    }

    static String getSecondLabel() {
        return line(2);
    }

    static String getThirdLabel() {
        return line(3);
    }

    static String getFourthLabel() {
        return line(4);
    }

    static String getFifthLabel() {
        return line(5);
    }

    /** Fields of line 5 + n, split at ':'; at least two entries. */
    static String[] getFields(int n) {
        return split(line(5 + n), ':');
    }

    static int getMode() {
        try {
            return Integer.parseInt(line(0).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Takes the lines after the first eight as the rows of getRow. */
    static void load() {
        int count = lines.length > 8 ? lines.length - 8 : 0;
        rows = new String[count];
        System.arraycopy(lines, 8, rows, 0, count);
    }

    static int getCount() {
        return rows.length;
    }

    /** Row number row (1-based) split at the character separator; at least two entries. */
    String[] getRow(int row, int separator) {
        return split(row >= 1 && row <= rows.length ? rows[row - 1] : "", (char) separator);
    }

    private static String line(int i) {
        return i < lines.length ? lines[i] : "";
    }

    /** text split at separator; at least two entries ("" added). */
    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        if (parts.size() < 2) {
            parts.addElement("");
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
