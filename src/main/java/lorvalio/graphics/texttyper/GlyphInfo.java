package lorvalio.graphics.texttyper;

// 
//  * Encapsulates information about a character image, including
//  * its location in the master image, and its width.

class GlyphInfo {
    /**
     * -1 marks a slot that loadGlyphs never filled from the master image.
     */
    int imageX = -1;
    int glyphWidth = -1;

    public GlyphInfo() {}
}
