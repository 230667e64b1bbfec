/*
 * GlyphBitmap holds one glyph's strip position and width, its per-pixel alpha bytes, and the argb
 * buffer behind glyphImage, all filled by AntialiasedFont.loadGlyphs. drawTintedGlyph copies the
 * target area into argb, blends the tint into pixels with nonzero alpha, then redraws glyphImage
 * over that area.
 */
package lorvalio.graphics.textwriter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/** Glyph data with a full 8-bit alpha channel.
 * 
 * This class is used internally by AntialiasedFont class.
 */
class GlyphBitmap
    {
    int     imageX        = -1;
    int     glyphWidth = -1;
    byte[]  alpha;
    Image   glyphImage;
    int[]   argb;
    
    /**
     * Needs alpha, argb and glyphImage already set, with alpha covering (glyphWidth + 1) *
     * srcHeight entries.
     */
    void    drawTintedGlyph(Graphics gfx, Image image, int srcX, int srcY, int srcHeight,
                     Component reference, int rgb)
        {
        int offset;
        int col;

        int tintRed   = (rgb >> 16) & 255;
        int tintGreen = (rgb >> 8) & 255;
        int tintBlue  = (rgb) & 255;


        PixelGrabber  pg = new PixelGrabber(image, srcX, srcY, glyphWidth + 1, srcHeight, argb, 0, glyphWidth + 1);
    
        try
          {
          pg.grabPixels();
          }
       catch (InterruptedException e)
          {
          System.err.println("interrupted waiting for pixels!");
          return;
          }
                
       int maxPixel = (glyphWidth + 1) * srcHeight;
       
       for (offset = 0; offset < maxPixel ; offset ++)
          {
          col = (int)alpha[offset] & 255;
          
          if (col != 0)
             {
             int pixel = argb[offset];
        
             int pixelRed = (pixel >> 16) & 255;
             int pixelGreen = (pixel >> 8) & 255;
             int pixelBlue = (pixel) & 255;

             // Example: tint 64, pixel 255, alpha 128 gives ((64 - 255) * 128 >> 8) + 255 = -96 +
             // 255 = 159.
             pixelRed = ( (((tintRed - pixelRed) * col) >> 8) + pixelRed ) & 255;
             pixelGreen = ( (((tintGreen - pixelGreen) * col) >> 8) + pixelGreen ) & 255;
             pixelBlue = ( (((tintBlue - pixelBlue) * col) >> 8) + pixelBlue ) & 255;
             pixelRed = pixelRed << 16;
             pixelGreen = pixelGreen << 8;
             argb[offset] = pixelRed | pixelGreen | pixelBlue | 0xff000000;
             }
          }
          
       // Flushing drops the cached image, so the draw rebuilds it from the updated argb.
       glyphImage.flush();
       gfx.drawImage(glyphImage, srcX, srcY, reference);
       }
    
    public GlyphBitmap()
        {
        alpha = null;
        }
    }
