package lorvalio.graphics.texttyper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
 * Draws text from one strip image whose glyphs sit side by side, separated by background-colored
 * columns. The n-th glyph found from left to right is drawn for the n-th character of charset.
 */
public class BitmapFont {
    Image image;

    /**
     * Both charset and the glyph strip index into glyphs, so neither may hold more than this many
     * entries.
     */
    final int maxGlyphs = 200;

    int imageWidth;
    int imageHeight;
    int[] pixels;

    /**
     * Order matters: the character at index i selects glyphs[i], so this string must follow the
     * left-to-right glyph order of the image.
     */
    private String charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ" +
        "abcdefghijklmnopqrstuvwxyzæøå0123456789,.;:*@?!\"#¤%&/()=`\\-´äÄöÖüÜß$£½§'+~|[]<>{}^_úÚéÉáÁ";
    
    /**
     * Channels are kept masked but unshifted (red keeps bits 16-23). They are only compared
     * against pixels masked the same way, and the alpha byte is ignored.
     */
    int bgRed;
    int bgGreen;
    int bgBlue;
    GlyphInfo glyphs[] = new GlyphInfo[maxGlyphs];

    /**
     * Scans the image from the given column to the right for the first
     * column containing a pixel that differs from the background color.
     *
     * @return <B>-1</B> if end of image is reached, else the found image
     * column
     *
     * @param startX the first image column to scan
     */

    public int findGlyphStart(int startX) {
        int offset;
        int red;
        int green;
        int blue;
        int y;

        for (int x = startX; x < imageWidth; x++) {
            for (y = 0; y < imageHeight; y++) {
                offset = x + y * imageWidth;
                red = (pixels[offset] & 0x00ff0000);
                green = (pixels[offset] & 0x0000ff00);
                blue = (pixels[offset] & 0x000000ff);

                if (red != bgRed || green != bgGreen || blue != bgBlue)
                    break;
            }

            // A y below imageHeight means the inner loop stopped on a non-background pixel, so
            // this column holds ink.
            if (y < imageHeight)
                return x;
        }

        return -1;
    }

    /**
     * Returns where to cut text to fit maxWidth: the index of the first newline, the last space
     * seen before the limit, the index of the overflowing character, or text.length() if
     * everything fits. Characters missing from charset add no width.
     */
    public int findWordWrapIndex(String text, int maxWidth) {
        int wi = -1;
        int width = 0;
        int c;
        int i;

        for (i = 0; i < text.length(); i++) {
            // Only the low byte is used, so chars above 0xFF alias onto Latin-1 values.
            c = (int) text.charAt(i) & 0x0ff;

            if (c == '\n')
                return i;

            if (c == ' ') {
                wi = i;
                // spaces are two pixels wide
                width += 2;
            } else {
                if (c == 0x00b5)            // weird char we may see ...
                    c = 0x00e6;

                // 0xB5 was remapped above, so it is measured with the 0xE6 (æ) glyph.
                int index = charset.indexOf(c);

                if (index != -1) {
                    width += glyphs[index].glyphWidth + 1;

                    // Reaching maxWidth exactly counts as overflow. Example: three 5-pixel glyphs
                    // with maxWidth 15 give widths 6, 12 and 18. Overflow happens at index 2, so
                    // the method returns 2 when no space was seen.
                    if (width >= maxWidth) {
                        if (wi == -1)
                            wi = i;

                        return wi;
                    }
                }
            }
        }

        // Reached only without newline or overflow, so an empty text returns 0.
        return i;
    }

    /**
     * Same measuring as findWordWrapIndex, but spaces are not break points. The result is the
     * newline index, the index of the overflowing character, or text.length().
     */
    public int findCharIndex(String text, int maxWidth) {
        int firstIndex = -1;
        int width = 0;
        int c;
        int i;

        for (i = 0; i < text.length(); i++) {
            c = (int) text.charAt(i) & 0x0ff;

            if (c == '\n')
                return i;

            if (c == ' ') {
                width += 2;
            } else {
                if (c == 0x00b5)
                    c = 0x00e6;

                int index = charset.indexOf(c);

                if (index != -1) {
                    width += glyphs[index].glyphWidth + 1;

                    if (width >= maxWidth) {
                        if (firstIndex == -1)
                            firstIndex = i;

                        return firstIndex;
                    }
                }
            }
        }

        return i;
    }

    /**
     * True when the low byte, with 0xB5 read as 0xE6, occurs in charset. The space at index 0
     * counts as supported.
     */
    public boolean isSupported(int x) {
        int i = x & 0x0ff;

        if (i == 0x00b5)
            i = 0x00e6;

        int index = charset.indexOf(i);

        if (index == -1)
            return false;

        return true;
    }

    /**
      * Constructor
    * @param reference Component reference
    * @param i image
    * @param charsetExtra String with charset construction of bitmap font image
*/
    public BitmapFont(Component reference, Image i, String charsetExtra) {
        if (charsetExtra != null)
            {
            // The supplied string replaces the default entirely. Prepending a space keeps the
            // default layout, so the k-th character of charsetExtra selects glyphs[k+1]. Slot 0 is
            // paired with space, which is never drawn from a glyph.
            charset = " " + charsetExtra;
            }
            
        image = i;

        // Every slot exists before loading, so characters beyond the glyphs found read glyphWidth
        // -1 and add 0 to widths instead of hitting null.
        for (int x = 0; x < maxGlyphs; x++)
            glyphs[x] = new GlyphInfo();

        loadGlyphs(reference);

        // The pixel copy is needed only for scanning. image must stay, because drawText clips
        // glyphs out of it.
        pixels = null;
    }

    public BitmapFont(Component reference, Image i) {
        this(reference, i, null);
        }

    /**
     * Scans the master image left to right and records each glyph's start column and width into
     * glyphs[0], glyphs[1], and so on. The top-left pixel defines the background.
     */
    public void loadGlyphs(Component reference) {
        int glyphStart;
        int glyphWidth;

        int gi = 0;

        // getWidth answers -1 until the image size is known, so this yields until it is.
        while (image.getWidth(reference) == -1)
            Thread.currentThread().yield();

        pixels = new int[image.getWidth(reference) * image.getHeight(reference)];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, image.getWidth(reference), image.getHeight(reference), pixels, 0, image.getWidth(reference));

        try {
            grabber.grabPixels();
        }
        catch (InterruptedException e) {
            // On interruption every slot stays at -1, the message is painted straight onto the
            // component, and the thread keeps its interrupt for the caller.
            Thread.currentThread().interrupt();
            drawErrorText("unable to create the pixels for the bg image", 50, reference);
            return;
            }

        int offset;
        int red;
        int green;
        int blue;

        glyphStart = 0; // x-coord for begin of next glyph

        // bgcolor for this protocol: top left pixel is the bgcolor used
        // between glyphs in the image

        offset = 0;
        // The top-left pixel must have the gap color, because every later comparison uses it.
        bgRed = (pixels[offset] & 0x00ff0000);
        bgGreen = (pixels[offset] & 0x0000ff00);
        bgBlue = (pixels[offset] & 0x000000ff);

        // findGlyphStart reads these, so they must be set before it runs.
        imageWidth = image.getWidth(reference);
        imageHeight = image.getHeight(reference);

        int x;
        int y;

        findGlyphStart(glyphStart);

        // we test for any non-bgcolor pixel when at a new glyph is beginning. When found, keep
        // running to the right until all rows in current column matches bgcolor value. 
        // This detects the right edge of the glyph width.

        // x goes one past the last column, which reads as background (y starts at imageHeight),
        // so a glyph that reaches the right edge, or has a single gap column after it, ends too.
        for (x = glyphStart; x <= imageWidth; x++) {
            for (y = x < imageWidth ? 0 : imageHeight; y < imageHeight; y++) {
                offset = x + y * imageWidth;
                red = (pixels[offset] & 0x00ff0000);
                green = (pixels[offset] & 0x0000ff00);
                blue = (pixels[offset] & 0x000000ff);

                if (red != bgRed || green != bgGreen || blue != bgBlue)
                    break;
            }

            // the next column is interpreted as the end of glyph if it does not contain any 
            // information (it equals bgcolor in all rows). The followup columns only contains the 
            // bgcolor used between glyphs.

            if (y >= imageHeight) {
                // An empty column ends the glyph only if the next column is empty too, so a glyph
                // may contain one blank column inside it. If the image starts with two empty
                // columns, the first record is a zero-width glyph at column 0, which fills slot 0.
                x++;

                for (y = x < imageWidth ? 0 : imageHeight; y < imageHeight; y++) {
                    offset = x + y * imageWidth;
                    red = (pixels[offset] & 0x00ff0000);
                    green = (pixels[offset] & 0x0000ff00);
                    blue = (pixels[offset] & 0x000000ff);

                    if (red != bgRed || green != bgGreen || blue != bgBlue)
                        break;
                }

                // so that starting position for finding the next glyph

                if (y >= imageHeight) {
                    // backup one coulmn so that even last column is considered before
                    // found next glyph.
                    x--;

                    // Glyph width is glyph end position - glyph start position

                    glyphWidth = x - glyphStart;
                    glyphs[gi].imageX = glyphStart;
                    glyphs[gi++].glyphWidth = glyphWidth;

                    // and the next glyph starts where the glyph ended ...
                    glyphStart = findGlyphStart(x);

                    // No ink remains to the right, so loading ends here.
                    if (glyphStart == -1)
                        return;

                    // from which it is meaningful to resume the search

                    x = glyphStart;
                }
            }
        }
        return;
    }

    public void dispose() {
        // After this, every width or draw call throws NullPointerException.
        glyphs = null;
        image = null;
    }

    public void drawImage(Image image, int xPos, int yPos, String text) {
    }

    /**
     * Draws one line per loop pass and moves bounds.y down by image height plus interLineSpacing.
     * bounds is changed in place, and only its width limits the lines.
     */
    public void drawWrappedText(Graphics gfx, Rectangle bounds, int interLineSpacing, String text, Component reference) {
        int interline = imageHeight + interLineSpacing;
        boolean transient_break;
        boolean first_segment = true;

        while (text.equals("") == false) {
            int break_after = findWordWrapIndex(text, bounds.width);

            transient_break = false;

            // A cut at 0 happens for a leading newline, a leading space or a first glyph that
            // overflows. One character is then consumed without drawing, so the loop keeps moving.
            // The first such skip after a drawn line only eats the newline that ended it, and each
            // further skip in a row adds an empty line.
            if (break_after == 0) {
                break_after = 1;
                transient_break = true;
            }

            String frag = text.substring(0, break_after);

            if (text.length() != break_after) {
                text = text.substring(break_after);
            }
            else
                text = "";

            if (transient_break == true) {
                if (first_segment == false) {
                    bounds.y += interline;
                    first_segment = false;
                    }
                else
                    first_segment = false;
            }
            else {
                first_segment = true;

                // and everything up to that index go over to frag

                frag = frag.trim();

                drawText(gfx, bounds.x, bounds.y, frag, reference);

                bounds.y += interline;
                }
        }
    }

    /**
     * Adds glyphWidth + 1 per known character and 2 per space. Example: "A B" with 5-pixel glyphs
     * gives 6 + 2 + 6 = 14.
     */
    public int getTextWidth(String text) {
        int width = 0;

        for (int counter = 0; counter < text.length(); counter++) {
            int c = (int) text.charAt(counter) & 0x0ff;

            if (c == (int) ' ')
                width += 2;
            else {
                if (c == 0x00b5)
                    c = 0x00e6;

                int index = charset.indexOf(c);

                if (index != -1) {
                    width += glyphs[index].glyphWidth + 1;
                    }
                }
            }

        return width;
    }

    public void drawTextCentered(Graphics gfx, int x, int y, String text, Component reference) {
        int textWidth = getTextWidth(text);
        // Integer halving: a 15-pixel text starts 7 pixels left of x.
        int drawAt = x - textWidth / 2;

        drawText(gfx, drawAt, y, text, reference);
    }

    public void drawTextRightAligned(Graphics gfx, int x, int boundMaxX, int y, String txt, Component reference) {
        int txtWidth = getTextWidth(txt);
        // boundMaxX acts as a width measured from x. Example: x 10, boundMaxX 100 and text width
        // 30 draw from 80 to 110.
        int drawAt = x + (boundMaxX - txtWidth);

        drawText(gfx, drawAt, y, txt, reference);
    }

    /**
     * Colors come from the master image as they are; yPos is the top edge. image must not have
     * been released by dispose.
     */
    public void drawText(Graphics gfx, int xPos, int yPos, String text, Component reference) {
        int rightEdge = xPos;
        int height = image.getHeight(reference);

        for (int counter = 0; counter < text.length(); counter++) {
            int c = (int) text.charAt(counter) & 0x0ff;

            if (c == (int) ' ')
                rightEdge += 2;
            else {
                if (c == 0x00b5)
                    c = 0x00e6;

                int index = charset.indexOf(c);

                if (index != -1) {
                    // CLIP to the charwidth only !!!
                    // Remember: picture have a one-pixelwidth bordercolor

                    Graphics clip = gfx.create(rightEdge, yPos, glyphs[index].glyphWidth + 1, height);

                    clip.drawImage(image, -glyphs[index].imageX, 0, reference);
                    clip.dispose();
                    clip = null;

                    rightEdge += glyphs[index].glyphWidth + 1;
                    }
                }
            }
    }

    /**
      * Draws an emergency error message directly with the component's graphics.
    * @param errorText Text to error message
    * @param yPos Y-position for error text message
    * @param reference a reference <I>reference</I>
*/
    public void drawErrorText(String errorText, int yPos, Component reference) {
        Font font;
        int x = 0;
        int y = yPos;
        Graphics gfx;

        // getGraphics returns null while the component is not displayable; the text then goes to
        // the error stream.
        gfx = reference.getGraphics();

        if (gfx == null) {
            System.err.println(errorText);
            return;
        }

        font = new Font("Helvetica", Font.BOLD, 10);

        reference.getFontMetrics(font);

        gfx.setFont(font);
        gfx.setColor(Color.black);
        gfx.drawString(errorText, x, y);
        gfx.dispose();
        }
}
