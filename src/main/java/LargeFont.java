/*
 * Draws uppercase text from one horizontal strip image of glyphs with per-letter widths, the image
 * being passed in on each drawString call. drawString places each character at the summed widths
 * of the characters before it, and drawChar cuts the letter's slice out of the strip, whose left
 * edge widthUpTo finds by adding the widths of all earlier letters. measureWidth applies the same
 * spacing to size a string without drawing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LargeFont {

    public int index;
    public char currentChar;
    public Image fontImage;
    public static int defaultWidth = 10;

    public static int lineHeight = 14;

    public void drawString(Image font, Graphics g, String text, int x, int y,
                           int anchor) {
        this.fontImage = font;
        int xOffset = 0;
        int length = text.length();
        for (index = 0; index < length; index++) {
            currentChar = text.charAt(index);
            // The first character starts at x; each later one moves right by the width of the one
            // before it, or by defaultWidth after a space.
            if (index != 0) {
                char prevGlyph = text.charAt(index - 1);
                if (prevGlyph != ' ') {
                    xOffset += charWidths[prevGlyph - 'A'];
                } else {
                    xOffset += defaultWidth;
                }
            }
            drawChar(g, currentChar, x + xOffset, y, anchor);
        }
    }


    private void drawChar(Graphics g, char glyph, int x, int y, int anchor) {
        if (glyph >= 'A' && glyph <= 'Z') {
            int glyphHeight = lineHeight;
            // Q is cut one row taller than the other letters, 15 rows instead of 14.
            if (glyph == 'Q')
                glyphHeight += 1;
            // For C the slice starts at 20, the widths of A and B, and is 10 wide.
            drawRegion(g, fontImage, x, y, charWidths[glyph - 'A'], glyphHeight,
                     widthUpTo(glyph - 'A'), 0);
        }
       
    }

    private int widthUpTo(int index) {
        int width = 0;
        for (int idx = 0; idx < index; ++idx) {
            width += charWidths[idx];
        }
        return width;
    }

    public int measureWidth(String text) {
        int width = 0;
        // Uses the shared index field as its counter, as drawString does; "AB C" measures
        // 10+10+10+10 = 40.
        for (index = 0; index < text.length(); ++index) {
            char glyph = text.charAt(index);
            if (glyph != ' ') {
                width += charWidths[glyph - 'A'];
            } else {
                width += defaultWidth;
            }
        }
        return width;
    }

    private static void drawRegion(Graphics g, Image image, int x, int y,
                                   int width, int height, int srcX, int srcY) {
        RenderUtil.drawImageClipped(g, image, x, y, width, height, srcX, srcY);
    }


    private int[] charWidths = new int[] { 10, 10, 10, 10,
            8, 8, 10, 11,
            6, 7, 10, 8,
            12, 10, 10, 10,
            10, 11, 8, 9,
            10, 10, 15, 11, 11, 9, 5, 10, 8, 9, 8, 9, 9
            };


}
