package lorvalio.graphics.textwriter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/** Bitmap font class with tinted rendering and full 8-bit alpha channel support.
 * Characters are blended with the text color into the target image.
 * Works with alpha channel bitmap fonts only.
 */
public class AntialiasedFont 
    {
    Image image;

    /**
     * charset must not be longer than this, since both index glyphs.
     */
    final int maxGlyphs = 200;

    int imageWidth;
    int imageHeight;
    int pixels[];

    /**
     * Index i selects glyphs[i], in the left-to-right order of the image. The leading space pairs
     * with slot 0, which is never drawn because spaces are fixed 2-pixel gaps.
     */
    final String charset =  
    " ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ" +
    "abcdefghijklmnopqrstuvwxyzæøå0123456789,.;:*@?!" +
    "\"#¤%&/()=`\\-´äÄöÖüÜß$£½§'+~|[]<>{}^_";

    int bgRed;
    int bgGreen;
    int bgBlue;

    GlyphBitmap glyphs[] = new GlyphBitmap[maxGlyphs];

    /**
     * Packed RGB; only the low 24 bits are read when blending.
     */
    int textColor = 0x404040;
                                       
    /**
     * Usable only during loading, because the constructor sets pixels to null afterwards.
     */
    public int findGlyphStart(int startX)
        {
        int offset;
        int red;
        int green;
        int blue;
        int y;

        for (int x = startX; x < imageWidth; x++)
            {
            for (y = 0; y < imageHeight; y++)
                {
                offset = x + y * imageWidth;
                red = (pixels[offset] & 0x00ff0000);
                green = (pixels[offset] & 0x0000ff00);
                blue = (pixels[offset] & 0x000000ff);
    
                if (red != bgRed || green != bgGreen || blue != bgBlue)
                    break;
                }

            if (y < imageHeight)
                return x;
            }

        return -1;
        }

    /**
     * Same cut rules as in BitmapFont: first newline, last space before overflow, index of the
     * overflowing glyph, or text length.
     */
    public int findWordWrapIndex(String text, int maxWidth)
        {
        int wi = -1;
        int width = 0;
        int c;
        int i;

        for (i = 0; i < text.length(); i++)
            {
            c = (int)text.charAt(i) & 0x0ff;
            
            if (c == '\n')
                return i;
                
            if (c == ' ')
                {
                wi = i;
                // spaces are two pixels wide
                width += 2;
                }
            else
                {
                if (c == 0x00b5)
                    c = 0x00e6;
    
                int index = charset.indexOf(c);
    
                if (index != -1)
                    {
                    width += glyphs[index].glyphWidth + 1;
                        
                    // Example: three 5-pixel glyphs with maxWidth 15 overflow at index 2 and
                    // return 2 when no space was seen.
                    if (width >= maxWidth)
                        {
                        if (wi == -1)
                            wi = i;
                                
                        return wi;
                        }
                    }
                }
            }
    
        return i;
        }
    
    private boolean isSupported(int x)
        {
        int i = x & 0x0ff;
        
        if (i == 0x00b5)
            i = 0x00e6;
            
        int index = charset.indexOf(i);
        
        if (index == -1)
            return(false);
        
        return(true);
        }

    /**
     * The master image and pixels are dropped after loading. Each glyph keeps its own alpha copy,
     * so drawing never needs the strip.
     */
    public AntialiasedFont(Component reference, Image i)
        {
        image = i;
        
        for (int x = 0; x < maxGlyphs; x ++)
            {
            glyphs[ x ] = new GlyphBitmap();
            }
            
        loadGlyphs(reference);
        
        pixels = null;
        image = null;
        }

    /**
     * Same column scan as BitmapFont. It also copies each glyph's blue channel as its alpha mask
     * and sets up argb and glyphImage for it.
     */
    private void loadGlyphs(Component reference)
        {
        int offset;
        int glyphStart;
        int glyphWidth;

        int gi = 0;

        while (image.getWidth(reference) == -1)
            Thread.currentThread().yield();
        
        pixels = new int[image.getWidth(reference) * image.getHeight(reference)];
        PixelGrabber pg = new PixelGrabber(image, 0, 0,
                            image.getWidth(reference),
                            image.getHeight(reference),
                            pixels, 0,
                            image.getWidth(reference));

        try
            {
            pg.grabPixels();
            }
        catch (InterruptedException e)
            {
            // Every slot then stays at width -1 with no alpha; the thread keeps its interrupt.
            Thread.currentThread().interrupt();
            System.err.println("unable to create the pixels for the bg image");
            return;
            }

        offset = 0;

        int red;
        int green;
        int blue;

        glyphStart = 0; // x-coord for begin of next glyph				

        // The top-left pixel defines the gap color.
        bgRed = (pixels[offset] & 0x00ff0000);
        bgGreen = (pixels[offset] & 0x0000ff00);
        bgBlue = (pixels[offset] & 0x000000ff);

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
        for (x = glyphStart; x <= imageWidth; x++)
            {
            for (y = x < imageWidth ? 0 : imageHeight; y < imageHeight; y++)
                {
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

            if (y >= imageHeight)
                {
                x ++;
        
                for (y = x < imageWidth ? 0 : imageHeight; y < imageHeight; y++)
                    {
                    offset = x + y * imageWidth;
                    red = (pixels[offset] & 0x00ff0000);
                    green = (pixels[offset] & 0x0000ff00);
                    blue = (pixels[offset] & 0x000000ff);

                    if (red != bgRed || green != bgGreen || blue != bgBlue)
                        break;
                    }
            
                // so that starting position for finding the next glyph
        
                if (y >= imageHeight)
                    {
                    // backup one coulmn so that even last column is considered before
                    // found next glyph.
                    x --;
            
                    // Glyph width is glyph end position - glyph start position
            
                    glyphWidth = x - glyphStart;				
                    glyphs[ gi ].imageX = glyphStart;
                    glyphs[ gi ].glyphWidth = glyphWidth;
            
                    // the blue channel of each glyph pixel is kept as its alpha value
                    byte[] source = new byte [ (glyphWidth + 1) * imageHeight ];
                    
                    
                    int sourceIndex = 0;
                    for (int ym = 0; ym < imageHeight; ym ++)
                    for (int xm = 0; xm < glyphWidth + 1; xm ++)
                        {
                        // 255 & keeps only the blue byte. The byte cast stores 128..255 as
                        // negative values, so readers mask with & 255 again. Each row holds
                        // glyphWidth + 1 columns, gap column included; a gap column past the
                        // right edge stays 0.
                        if (glyphStart + xm < imageWidth)
                            source[sourceIndex] = (byte)(255 & pixels[ (glyphStart+xm) + (ym * imageWidth)]);

                        sourceIndex ++;
                        }


                    
                    // Starts all zero. glyphImage shows this array, which drawTintedGlyph fills
                    // later.
                    glyphs[ gi ].argb = new int[(glyphWidth + 1) * imageHeight];
                    
                    glyphs[ gi ].glyphImage = reference.createImage(new MemoryImageSource(glyphWidth + 1, imageHeight, glyphs[ gi ].argb, 0, glyphWidth + 1));
                    glyphs[ gi ++ ].alpha = source;

                    
                    // and the next glyph starts where the glyph ended ...						

                    glyphStart = findGlyphStart(x);

                    // No ink remains to the right, so the scan stops.
                    if (glyphStart == -1) 
                        break;

                    // from which it is meaningful to resume the search			
            
                    x = glyphStart;						
                    }
                }
            }
        }
      
    /**
     * Relies on every slot being non-null, as the constructor leaves them. After it, width and
     * draw calls throw NullPointerException.
     */
    public void dispose()
        {
        for (int k=0; k<maxGlyphs; k++) {
            glyphs[k].alpha = null;
            glyphs[k] = null;
        }
        glyphs = null;
        }
        
    
    /**
     * Like findWordWrapIndex, but spaces are not break points.
     */
    public int findCharIndex(String text, int maxWidth)
        {
        int firstIndex = -1;
        int width = 0;
        int c;
        int i;

        for (i = 0; i < text.length(); i++)
            {
            c = (int)text.charAt(i) & 0x0ff;
            
            if (c == '\n')
                return i;
                
            if (c == ' ')
                {
                width += 2;
                }
            else
                {
                if (c == 0x00b5) // some weird internal representation code
                    c = 0x00e6;
    
                int index = charset.indexOf(c);
    
                if (index != -1)
                    {
                    width += glyphs[index].glyphWidth + 1;
                        
                    if (width >= maxWidth)
                        {
                        if (firstIndex == -1)
                            firstIndex = i;
                                
                        return firstIndex;
                        }
                    }
                }
            }
    
        // else, fill the whole line
    
        return i;
        }
        
    public void drawTextRightAligned(Image image, int x, int y, String txt, Component reference)
        {
        int txtWidth = getTextWidth(txt);
        // The text ends at x. Example: x 100 and width 30 draw from 70.
        int drawAt = x + (-txtWidth);
    
        drawText(image, drawAt, y, txt, reference);
        }

    
    public int getTextWidth(String text)
        {
        int width = 0;

        for (int counter = 0; counter < text.length(); counter ++)
            {
            int c = (int)text.charAt(counter) & 0x0ff;

            if (c == (int)' ')
                width += 2;
            else
                {
                if (c == 0x00b5)
                    c = 0x00e6;

                int index = charset.indexOf(c);

                if (index != -1)
                    {
                    width += glyphs[index].glyphWidth + 1;
                    }
                }
            }

        return width;
        }

    /**
     * Grabs the target block at xPos, yPos, width + 1 wide and one glyph row tall. It works on
     * that copy and then draws the block back, so image must support getGraphics.
     */
    public void drawText(Image image, int xPos, int yPos, String text, Component reference)
        {
        int counter;
        int c;

        int rightEdge = xPos;

        int cIndex;
        
        int width = getTextWidth(text);
        int[] source = new int [ (width + 1) * imageHeight ];

        PixelGrabber pg = new PixelGrabber(image, xPos, yPos, width + 1, imageHeight, source, 0, width + 1);
  
        try
            {
            pg.grabPixels();
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            System.err.println("interrupted waiting for pixels!");
            return;
            }

        // Read once per call, so a change to textColor applies from the next call on.
        int fgR = (textColor >> 16) & 255;
        int fgG = (textColor >> 8) & 255;
        int fgB = (textColor) & 255;
	
        for (counter = 0; counter < text.length(); counter ++)
            {
            c = (int)text.charAt(counter) & 0x0ff;

            if (c == (int)' ')
                {
                rightEdge += 2;
                }
            else
                {
                if (c == 0x00b5)
                    c = 0x00e6;

                int index = charset.indexOf(c);

                if (index != -1)
                    {
                    int col;
                    
                    int xi;
                    int yi;

                    int color = 0;

                    int red;
                    int green;
                    int blue;
        
                    cIndex = 0;

                    // columns of source are relative to xPos
                    for (yi = 0; yi < imageHeight; yi ++)
                    for (xi = rightEdge - xPos; xi < rightEdge - xPos + glyphs[ index ].glyphWidth + 1; xi ++) 
                        {
                        // alpha was stored row by row with the same width, so cIndex walks it in
                        // step with yi and xi.
                        col = (int)glyphs[ index ].alpha[cIndex++] & 255;
                    
                        // Alpha 0 keeps the pixel; any other alpha blends the text color in by it.
                        if (col != 0)
                            {
                            color = source[xi + yi * (width + 1)];
                
                            red = (color >> 16) & 255;
                            green = (color >> 8) & 255;
                            blue = (color) & 255;
                
                            red = ( (((fgR - red) * col) >> 8) + red ) & 255;
                            green = ( (((fgG - green) * col) >> 8) + green ) & 255;
                            blue = ( (((fgB - blue) * col) >> 8) + blue ) & 255;

                            red = red << 16;
                            green = green << 8;

                            color = red | green | blue | 0xff000000;

                            source[xi + yi * (width + 1)] = color;
                            }
                        }
                    
                    // Moves past the glyph and its one-pixel gap, matching getTextWidth.
                    rightEdge += glyphs[ index ].glyphWidth + 1;
                    }
                }
            }

        Graphics gfx = image.getGraphics();
  
        // The rebuilt block goes back to the spot it was grabbed from, fully opaque.
        gfx.drawImage(reference.createImage(new MemoryImageSource(width + 1, imageHeight, source, 0, width + 1)), xPos, yPos, reference);
        gfx.dispose();
        }
    }
