/*
 * Draws text from the strip image font_small.png, loaded in the constructor, where every character
 * has a slot with its own width. Upper and lower case letters share slots 0 to 25, digits take 26
 * to 35, and symbolIndex places a fixed set of punctuation in later slots. drawString works out
 * each character's x from the widths of the characters before it, and drawChar cuts that slot's
 * slice from the strip, whose left edge widthUpTo finds by summing the widths of all earlier
 * slots. Characters with no slot are not drawn but still advance by defaultWidth.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmallFont {
    public int index;
    public char currentChar;
    public Image fontImage;
    /**
     * Advance after a character with no slot; a space itself advances by one less.
     */
    public static int defaultWidth = 7;

    public static int lineHeight = 12;

    public void drawString(Graphics g, String text, int x, int y) {
        int xOffset = 0;
        int length = text.length();
        for (index = 0; index < length; index++) {
            currentChar = text.charAt(index);
            if (index != 0) {
                char prevGlyph = text.charAt(index - 1);
                // A space adds nothing as the previous character but adds defaultWidth - 1 as the
                // current one; for "A B", A is at 0, the space moves the pen to 7 + 6 = 13, and B
                // is drawn at 13.
                if (prevGlyph != ' ') {
                    if (prevGlyph >= 'A' && prevGlyph <= 'Z') {
                        xOffset += charWidths[prevGlyph - 'A'];
                    } else if (prevGlyph >= 'a' && prevGlyph <= 'z') {
                        xOffset += charWidths[prevGlyph - 'a'];
                    } else if (prevGlyph >= '0' && prevGlyph <= '9') {
                        xOffset += charWidths[26 + (prevGlyph - '0')];
                    } else if (symbolIndex(prevGlyph) > 0) {
                        xOffset += charWidths[symbolIndex(prevGlyph)];
                    } else {
                        xOffset += defaultWidth;
                    }
                }
                if (currentChar == ' ') {
                    xOffset += defaultWidth - 1;
                }
            }
            // Spaces only move the pen and are never drawn.
            if (currentChar != ' ') {
                drawChar(g, currentChar, x + xOffset, y);
            }
        }
    }

    private void drawChar(Graphics g, char glyph, int x, int y) {
        int glyphHeight = lineHeight;
        // Upper and lower case map to the same slot, so both draw the same glyph.
        if (glyph >= 'A' && glyph <= 'Z') {
            drawRegion(g, fontImage, x, y, charWidths[glyph - 'A'], glyphHeight,
                    widthUpTo(glyph - 'A'), 0);
        } else if (glyph >= 'a' && glyph <= 'z') {
            drawRegion(g, fontImage, x, y, charWidths[glyph - 'a'], glyphHeight,
                    widthUpTo(glyph - 'a'), 0);
        } else if (glyph >= '0' && glyph <= '9') {
            // Digits follow the letters, so 0 is slot 26 and 9 is slot 35.
            drawRegion(g, fontImage, x, y, charWidths[26 + (glyph - '0')], glyphHeight,
                    widthUpTo(26 + (glyph - '0')), 0);
        } else if (symbolIndex(glyph) > 0) {
            drawRegion(g, fontImage, x, y, charWidths[symbolIndex(glyph)], glyphHeight,
                    widthUpTo(symbolIndex(glyph)), 0);
        }
    }

    /**
     * Left edge of a slot in the strip, the sum of the widths of all slots before it; for m, slot
     * 12, it is 7*8 + 6 + 7 + 7 + 6 = 82.
     */
    private int widthUpTo(int index) {
        int width = 0;
        for (int idx = 0; idx < index; ++idx) {
            width += charWidths[idx];
        }
        return width;
    }

    /**
     * Maps punctuation to its slot and returns 0 for anything else; since 0 is also A's slot,
     * callers treat only a value above 0 as mapped.
     */
    private static int symbolIndex(char glyph) {
        int idx = 0;
        switch (glyph) {
            case '.':
                idx = 40;
                break;

            case ':':
                idx = 41;
                break;

            case ',':
                idx = 42;
                break;

            case '/':
                idx = 43;
                break;

            case '*':
                idx = 44;
                break;

            case '#':
                idx = 45;
                break;

            case '(':
                idx = 46;
                break;

            case ')':
                idx = 47;
                break;

            case '&':
                idx = 48;
                break;

            case '=':
                idx = 49;
                break;

            case '\'':
                idx = 51;
                break;

            case '-':
                idx = 52;
                break;

            case '+':
                idx = 53;
                break;

            case '\"':
                idx = 54;
                break;

            case '\u00a9':
                idx = 57;
                break;

            case '?':
                idx = 36;
                break;

            case '!':
                idx = 38;
                break;
        }
        return idx;
    }

    private static void drawRegion(Graphics g, Image image, int x, int y,
                                   int width, int height, int srcX, int srcY) {
        RenderUtil.drawImageClipped(g, image, x, y, width, height, srcX, srcY);
    }

    public SmallFont(){
        try {
            // A failed load is printed and leaves fontImage null.
            fontImage = Image.createImage("/font_small.png");
        }
        catch(IOException e) {
            System.out.println("----------------JFont-------Exception" + e);
        }
    }
    /**
     * Widths per slot in strip order: letters, then digits, then the slots symbolIndex picks; slot
     * 40, the full stop, is 4 wide.
     */
    private int[] charWidths = new int[] {
        7, 7, 7, 7,
        7, 7, 7, 7,
        6, 7, 7, 6,
        8, 8, 7, 7,
        7, 7, 7, 6,
        7, 7, 9, 7,
        7, 7, 7, 5,
        7, 7, 7, 7,
        7, 7, 7, 7,
        7, 7,
        4, 4, 4, 4,
        4, 9, 7, 9,
        5, 5, 9, 6,
        4, 4, 6, 7,
        5, 7, 7, 12,
        6, 6, 6, 6
    };
}
