package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with inline markup: "$" followed by a digit switches color, and "|" starts a new
 * line. It also builds 12 by 12 glyph images from bit rows. The constructor must run before any
 * draw method, since font, charSize and lineHeight stay null or zero until then.
 */
public final class TextRenderer {
    static int charSize = 0;

    static int lineHeight = 0;

    static int colorOrange = 16733440;

    static int colorDimGray = 6908265;

    static int colorIvory = 16646122;

    static int colorLightGreen = 6674541;

    private static int colorTeal = 4044011;

    private static int colorViolet = 11689977;

    static int colorAmber = 16359727;

    static int colorRed = 15348043;

    private static int reserved = 0;

    private static int colorGray = 5526612;

    static int colorYellow = 16776960;

    static int colorNavy = 803168;

    // Labels on the briefing and stage-result pages, the tip line under the briefing, and the
    // dialog text of the special dialogs 93 to 100.
    static int labelColor = colorNavy;

    static int hintColor = colorOrange;

    static int colorSpecial = colorYellow;

    /**
     * Indexed by the digit after "$", so it must keep ten entries for codes 0 to 9. Only
     * drawColoredText treats "$0" as the base color; the other drawers use entry 0.
     */
    static final int[] colorPalette = new int[]{ colorNavy, colorLightGreen, colorTeal, colorViolet, colorAmber, colorRed, colorGray, colorIvory, colorYellow, 0};

    static final int[] highlightPalette = new int[]{colorIvory, colorLightGreen, colorTeal, colorViolet, colorAmber };

    static Font font = null;

    private static Image[][] imageSets = new Image[4][];

    private static int cellSize = 12;

    /**
     * Sized 12 * cellSize, which covers exactly one cell only while cellSize stays 12, because
     * createGlyphImage writes size * size entries.
     */
    private static int[] pixelBuffer = new int[12 * cellSize];

    /**
     * One short per glyph row, with bit x for column x, so a cell can be at most 16 pixels wide.
     */
    private static short[] rowBuffer = new short[cellSize];

    /**
     * Each row holds one ARGB value per pixel row of a 12-pixel cell, matching the colors[y]
     * lookup in createGlyphImage.
     */
    static int[][] gradientColors = new int[][] {
        { 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000 },
        { 0xffff44bb, 0xffff55aa, 0xffff6699, 0xffff7788, 0xffff8877, 0xffff9966, 0xffff9966, 0xffff8877, 0xffff7788, 0xffff6699, 0xffff55aa, 0xffff44bb } };

    static int scrollPage = 0;

    /**
     * -10000 marks "not yet set", and drawClippedText replaces it with the box's y on its first
     * call. Because it is static, every clipped box shares it.
     */
    private static int scrollOffsetY = -10000;

    public TextRenderer() {
        // Uses the system face, plain style and small size. The cell width is measured on a
        // full-width ideograph, and the drawers pull narrower characters back afterwards.
        font = Font.getFont(0, 0, 8);
        charSize = font.charWidth('\u6211');
        lineHeight = font.getHeight();
    }

    /**
     * Reads 1-bit glyph rows from the stream and stores them as images in imageSets[setIndex],
     * which must be 0 to 3. colors needs at least cellSize entries, one per row. Errors are
     * printed and leave the set null or partly filled.
     */
    public static void loadImageSet(InputStream inputStream, byte setIndex, int[] colors) {
        try {
            DataInputStream dataStream = new DataInputStream(inputStream);
            int glyphCount;
            // Each glyph is cellSize shorts, or 24 bytes, so 480 available bytes give 20 glyphs
            // and leftover bytes are ignored. The count depends on available() reporting the whole
            // resource.
            short[] glyphRows = new short[(glyphCount = inputStream.available() / 2 / cellSize) * cellSize];
            for (int index = 0; index < glyphRows.length; ++index) {
                glyphRows[index] = dataStream.readShort();
            }
            imageSets[setIndex] = new Image[glyphCount];
            int srcIndex = 0;
            for (int glyph = 0; glyph < imageSets[setIndex].length; ++glyph) {
                for (int row = 0; row < cellSize; ++row) {
                    rowBuffer[row] = glyphRows[srcIndex];
                    ++srcIndex;
                }
                createGlyphImage(rowBuffer, cellSize, colors);
                // Built from pixelBuffer, which createGlyphImage has just filled for this glyph.
                imageSets[setIndex][glyph] = Image.createRGBImage(pixelBuffer, cellSize, cellSize, true);
            }
            dataStream.close();
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Draws glyphs side by side, one cell apart, from the set loaded for setIndex; anchor 0 means
     * top-left. The set must be loaded and every index must be in range.
     */
    public static void drawImageRow(Graphics graphics, int setIndex, short[] glyphIndices, int startX, int y, int startIndex) {
        for (int i = 0; i < glyphIndices.length; ++i) {
            graphics.drawImage(imageSets[setIndex][glyphIndices[i]], startX + i * cellSize, y, 0);
        }

    }

    /**
     * A set bit x in row y gives colors[y], and a clear bit gives 0, which is fully transparent
     * because alpha is processed. Colors need a 0xff alpha byte to be opaque.
     */
    private static Image createGlyphImage(short[] glyphData, int size, int[] colors) {
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                if ((glyphData[y] & 1 << x) != 0) {
                    pixelBuffer[y * size + x] = colors[y];
                } else {
                    pixelBuffer[y * size + x] = 0;
                }
            }
        }
        return Image.createRGBImage(pixelBuffer, size, size, true);
    }

    /**
     * The anchors are HCENTER|VCENTER (3), HCENTER|TOP (17), RIGHT|TOP (24) and HCENTER|BOTTOM
     * (33). They are converted to left anchors because drawColoredText advances its own cursor one
     * character at a time. Other values pass through unchanged.
     */
    static void drawAlignedText(String text, int x, int y, int anchor, int color) {
        switch(anchor) {
            case 3:        // centered horizontally and vertically
                x = x - (font.stringWidth(text) >> 1);
                y = y - (lineHeight >> 1);
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 17:
                x = x - (font.stringWidth(text) >> 1);
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 24:
                x = x - (font.stringWidth(text));
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 33:
                x = x - (font.stringWidth(text) >> 1);
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            default:
                break;
        }
        GameCanvas.graphics.setColor(color);
        drawColoredText(GameCanvas.graphics, text, x, y, anchor, color);
    }

    static void drawColoredText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        if (text == null || text.length() == 0) {
            return;
        }

        int cursorX = x;
        graphics.setColor(color);
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char currentChar;
            // Every "$" must be followed by a digit, otherwise the lookup runs outside the array.
            if ((currentChar = chars[i]) == '$') {
                ++i;
                char colorChar;
                int newColor;
                // "$0" restores the base color, other digits pick from the palette
                if ((colorChar = chars[i]) == '0') {
                    newColor = color;
                } else {
                    newColor = colorPalette[colorChar - '0'];
                }
                graphics.setColor(newColor);
            } else {
                graphics.drawChar(currentChar, cursorX, y, anchor);
                // A character advances a full cell, a digit half a cell and a capital two thirds;
                // with charSize 12 that is 12, 6 and 8 pixels.
                cursorX += charSize;
                if (currentChar >= '0' && currentChar <= '9') {
                    cursorX -= charSize >> 1;
                }
                if (currentChar >= 'A' && currentChar <= 'Z') {
                    cursorX -= charSize / 3;
                }
            }
        }
    }


    /**
     * Shows one page of at most three wrapped lines, starting at page scrollPage. Returns false
     * when the page filled with text left over, and true when the rest of the text was drawn. The
     * layout width is fixed at 310 whatever pageWidth is passed.
     */
    static boolean drawPagedText(Graphics graphics, String text, int x, int y, int pageWidth, int color) {
        if (text == null || text.length() == 0) {
            return true;
        }

        // Layout parameters
        pageWidth = 310;
        // Minus binds tighter than &, so this is 310 & (charSize - 1). For charSize 16 that is the
        // 6 pixels left after whole cells, halved to a 3-pixel margin.
        int border = (pageWidth & charSize - 1) / 2;
        int cursorX = border + x;
        int cursorY = y;
        int lineCount = 0;
        final int maxPageLineCount = 3; // Maximum lines shown per page

        // State variables
        graphics.setColor(color);
        char[] chars = text.toCharArray();

        // Characters per line times three lines times pages already shown. With charSize 16 a line
        // holds 19, a page 57, so page 2 starts at index 114. scrollPage must keep this index
        // inside the text.
        int startCharIndex = 310 / charSize * 3 * scrollPage;
        int attrCount = 0;

        if (scrollPage > 0) {
            // Skip past the color codes and line breaks contained in the earlier pages
            for (int i = 0; i < startCharIndex; i++) {
                if (chars[i] == '$'
                ) {
                    // A "$" whose digit also lies in the skipped range counts as two code
                    // characters; otherwise it counts as one.
                    if (i + 1 < startCharIndex && 0 <=chars[i + 1] - '0' && chars[i + 1] - '0' <=9 ) {
                        attrCount += 2;
                    } else {
                        attrCount++;
                    }
                } else if (chars[i] == '|') {
                    attrCount++;
                }
            }
            // The shift applies only while the shifted start still lies inside the text.
            if (startCharIndex + attrCount < chars.length) {
                startCharIndex += attrCount;
            }
        }

        // Main loop - draw from the start of the current page to the end of the text
        for (int i = startCharIndex; i < chars.length; i++) {
            char currentChar;
            // Colors set on earlier pages are not replayed, so a later page starts in the base
            // color.
            if ((currentChar = chars[i]) == '$') {
                i++;
                graphics.setColor(colorPalette[chars[i] - '0']);
            }
            // Handle line break
            else if (currentChar == '|') {
                cursorX = border + x;
                // An explicit break moves down a line but does not count toward the three-line
                // page limit.
                cursorY += lineHeight;
            }
            // Draw character and handle paging
            else {
                graphics.drawChar(currentChar, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                cursorX += charSize;

                // Handle line wrapping
                if (cursorX > pageWidth - charSize + x) {
                    cursorX = border + x;
                    cursorY += lineHeight;
                    lineCount++;

                    // Check for page completion
                    if (lineCount == maxPageLineCount) {
                        // The page is full but text remains: report that more pages follow
                        if (i != chars.length - 1) {
                            return false;
                        }
                    }
                }
            }
        }
        // If we've reached here, we've displayed the remaining text
        return true;
    }

    /**
     * Wraps text within width starting at x, with no height limit, so callers clip. When
     * hideFirstTwo is set, ordinary characters at indexes 0 and 1 are not drawn, while "$" and "|"
     * there are still handled.
     */
    static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int color, boolean hideFirstTwo) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Layout parameters
        int border = (width & charSize - 1) / 2;
        int cursorX = x + border;
        int cursorY = y;

        graphics.setColor(color);
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char currentChar;
            if ((currentChar = chars[i]) == '$') {
                i++;
                graphics.setColor(colorPalette[chars[i] - '0']);
            }
            else if (currentChar == '|') {
                cursorX = x + border;
                cursorY += lineHeight;
            }
            else if (!hideFirstTwo || i != 0 && i != 1) {
                graphics.drawChar(currentChar, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                cursorX += charSize;

                // Spacing adjustments
                if (currentChar == '/' || currentChar == '(' || currentChar == ')') {
                    // A slash or parenthesis takes half a cell, like a digit.
                    cursorX -= charSize >> 1;
                }
                if (currentChar >= '0' && currentChar <= '9') {
                    cursorX -= charSize >> 1;
                }
                if (currentChar >= 'A' && currentChar <= 'Z') {
                    cursorX -= charSize / 3;
                }

                // Line wrap
                if (cursorX > x + width - charSize) {
                    // Wraps after the character that crossed the right edge, so the next character
                    // starts the new line.
                    cursorX = x + border;
                    cursorY += lineHeight;
                }
            }
        }
    }

    /**
     * Draws text inside a maxWidth by maxHeight box. Text that fits is drawn once. Taller text
     * moves up one pixel per call and is drawn twice, so the start follows the end.
     */
    static void drawClippedText(Graphics graphics, String text, int x, int y,
            int maxWidth, int maxHeight, int color) {
        int totalLines = 0;
        int lineWidth = 0;

        // Count the lines the text occupies when wrapped to maxWidth
        for (int i = 0; i < text.length(); i++) {
            // Counts lines with the font's own widths. "$" skips its digit, and an overflowing
            // character is retried on the next line through i--.
            char currentChar = text.charAt(i);
            int charWidth = font.charWidth(currentChar);
            if (currentChar == '$') {
                i++;
            }
            else if (currentChar == '|') {
                totalLines++;
                lineWidth = 0;
            }
            else if(lineWidth + charWidth > maxWidth) {
                totalLines++;
                i--;
                lineWidth = 0;
            }
            else if(i == text.length() - 1) { // reached end of text
                totalLines++;
            }
            else {
                lineWidth += charWidth;
            }
        }

        // lineHeight must be nonzero here, so the constructor must have run.
        int maxVisibleLines = maxHeight / lineHeight;
        int totalTextHeight = totalLines * lineHeight;
        if (scrollOffsetY == -10000) {
            scrollOffsetY = y;
        }

        graphics.setClip(x, y, maxWidth, maxHeight);
        // clip the text to the max width and height

        if (maxVisibleLines >= totalLines) {
            //text fits in given space vertically
            drawWrappedText(graphics, text, x, y, maxWidth, color, false);
        } else {
            // handle text overflow box height
            if (scrollOffsetY + totalTextHeight > y + maxHeight) {
                //text cut off lower side
                drawWrappedText(graphics, text, x, scrollOffsetY, maxWidth, color, false);
            } else if (scrollOffsetY + totalTextHeight + lineHeight > y) {
                //text cut off upper side
                drawWrappedText(graphics, text, x, scrollOffsetY, maxWidth, color, false);
                // The second copy starts one blank line below the end of the first; with 5 lines
                // of 14 pixels, it sits 84 pixels lower.
                drawWrappedText(graphics, text, x, totalTextHeight + lineHeight + scrollOffsetY, maxWidth, color, false);
            } else {
                // reset scroll offset to textbox starting y on complete overflow
                scrollOffsetY = y;
                drawWrappedText(graphics, text, x, scrollOffsetY, maxWidth, color, false);
            }
            // scroll the text up by one pixel per call
            scrollOffsetY--;
        }
        // Resets to the full 320 by 240 screen rather than to the caller's previous clip.
        graphics.setClip(0, 0, 320, 240);
    }
}
