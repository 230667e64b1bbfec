/*
 * Holds named sprite animations, each an array of frames that pair a Sprite with the offset from
 * the drawing point to its top-left corner. A bank is filled once in a constructor, either from a
 * gzip stream that must begin with the bytes "jsjs" or from the named animations of a TileMap,
 * whose tiles are decoded and then cropped. Callers turn a name into an index with findIndex, then
 * pass that index and any frame counter to the draw methods, getFrameOffset or getImage. Each of
 * these wraps the frame with modulo, and the draw methods queue a command on gl.spriteRenderer at
 * the world position minus the player layer's scroll. A negative index, which is what findIndex
 * returns for an unknown name, makes every lookup do nothing or return null.
 */
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import lorvalio.graphics.Sprite;

class SpriteBank {
    /**
     * Number of usable entries, which findIndex and printNames scan; after a tile-map build it can
     * be less than entries.length.
     */
    int spriteCount;
    SpriteEntry[] entries;
    
    /**
     * Bit 0 of orientation mirrors horizontally and bit 1 vertically, reflecting the frame's
     * extent about the drawing point: a frame 20 wide with offsetX 0 spans 0..20, and mirrored
     * gets dx = -20 and spans -20..0.
     */
    void drawOriented(
        GameLevel gl,
        int spriteType,
        int spriteIndex,
        int frame,
        int x,
        int y,
        int sortKey,
        int orientation
    ) {
        if (spriteIndex < 0) return;
        int dx;
        int dy;
        SpriteEntry entry = entries[spriteIndex];
        // The modulo lets callers pass an ever-growing counter: with 4 frames, frame 9 shows frame
        // 1.
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        if ((orientation & 1) != 0) {
            dx = -spriteFrame.image.width - spriteFrame.offsetX;
        } else {
            dx = spriteFrame.offsetX;
        }
        if ((orientation & 2) != 0) {
            dy = -spriteFrame.image.height - spriteFrame.offsetY;
        } else {
            dy = spriteFrame.offsetY;
        }
        gl.spriteRenderer.addSpriteCommand(
            spriteFrame.image,
            spriteType,
            x - gl.screenX[gl.playerLayer] + dx,
            y - gl.screenY[gl.playerLayer] + dy,
            sortKey,
            orientation
        );
    }
    
    /**
     * After gunzip, the stream holds 4 magic bytes, an int sprite count, and an int count of name
     * records. Each name record is a short length, that many UTF-16 chars and an int entry index.
     * Then comes a short frame count for every sprite, and finally, for every sprite, a format
     * byte and its frames. All values are big-endian, as DataInputStream reads them.
     */
    public SpriteBank(URL url) throws IOException {
        URLConnection urlc = url.openConnection();
        urlc.setUseCaches(true);
        InputStream fis = urlc.getInputStream();
        GZIPInputStream gzis = null;
        DataInputStream dis = null;
        // The finally block closes the streams on every exit, a thrown IOException included.
        try {
            gzis = new GZIPInputStream(fis);
            dis = new DataInputStream(gzis);
        byte[] magic = new byte[4];
        dis.readFully(magic);
        // A wrong magic returns at once, leaving an empty bank with spriteCount 0 and entries null
        // rather than throwing.
        if (
            (magic[0] != 'j')
            || (magic[1] != 's')
            || (magic[2] != 'j')
            || (magic[3] != 's')
        ) {
            dis.close();
            gzis.close();
            fis.close();
            return;
        }
        spriteCount = dis.readInt();
        if (spriteCount < 0) throw new IOException("invalid sprite count");
        entries = new SpriteBank.SpriteEntry[spriteCount];
        for (int i = 0; i < spriteCount; i++) entries[i] = new SpriteBank.SpriteEntry();
        int nameEntryCount = dis.readInt();
        for (int i = 0; i < nameEntryCount; i++) {
            // readShort is signed, so a stored length above 32767 reads as negative and is
            // rejected.
            int nameLength = dis.readShort();
            if (nameLength < 0) throw new IOException("invalid sprite name length");
            String name = "";
            while (nameLength != 0) {
                name = name + dis.readChar();
                nameLength--;
            }
            int entryIndex = dis.readInt();
            // Entries that no name record points at keep a null name; a later record for the same
            // index replaces the earlier name.
            if (entryIndex < 0 || entryIndex >= spriteCount) {
                throw new IOException("invalid sprite index");
            }
            entries[entryIndex].name = name;
        }
        for (int i = 0; i < spriteCount; i++) {
            SpriteBank.SpriteEntry entry = entries[i];
            // All frame counts come before any pixel data, so every frames array exists before the
            // decoding loop below fills it.
            entry.frameCount = dis.readShort();
            if (entry.frameCount < 0) throw new IOException("invalid frame count");
            entry.frames = new SpriteBank.SpriteFrame[entry.frameCount];
        }
        for (int i = 0; i < spriteCount; i++) {
            SpriteBank.SpriteEntry entry = entries[i];
            // 'j': alpha bytes followed by an encoded colour image, 'u': raw ARGB ints; any other
            // byte fails the load, as the frames that follow could not be found in the stream.
            byte format = dis.readByte();
            for (int j = 0; j < entry.frameCount; j++) {
                SpriteBank.SpriteFrame newFrame = new SpriteBank.SpriteFrame();
                if (format == 'j') {
                    newFrame.offsetX = dis.readInt();
                    newFrame.offsetY = dis.readInt();
                    int spriteWidth = dis.readInt();
                    int spriteHeight = dis.readInt();
                    // checkedSize rejects negative or overflowing dimensions before anything is
                    // allocated.
                    int[] pixels = new int[checkedSize(spriteWidth, spriteHeight)];
                    byte[] alphaBuffer;
                    int[] temp;
                    int k = 0;
                    while (k < (spriteWidth * spriteHeight)) {
                        // The signed byte's sign extension is shifted out, so the top byte holds
                        // the stored alpha unchanged and the colour bits stay 0 until they are
                        // merged below.
                        pixels[k] = ((dis.readByte()) << 24);
                        k++;
                    }
                    temp = new int[spriteWidth * spriteHeight];
                    // This is the byte length of the encoded colour image that follows the alpha
                    // bytes.
                    int count = dis.readInt();
                    if (count < 0) throw new IOException("invalid image length");
                    alphaBuffer = new byte[count];
                    k = 0;
                    while (k < alphaBuffer.length) {
                        alphaBuffer[k] = dis.readByte();
                        k++;
                    }
                    // Toolkit decodes the bytes in any image format it recognises, and
                    // PixelGrabber then copies a spriteWidth by spriteHeight region into temp, one
                    // row per spriteWidth ints.
                    Image image =
                        Toolkit.getDefaultToolkit().createImage(
                            alphaBuffer,
                            0,
                            alphaBuffer.length
                        );
                    PixelGrabber pg = new PixelGrabber(
                        image,
                        0,
                        0,
                        spriteWidth,
                        spriteHeight,
                        temp,
                        0,
                        spriteWidth
                    );
                    // A failed or interrupted grab is ignored; any pixel not delivered stays 0 in
                    // temp, giving black colour under the stored alpha.
                    try {
                        pg.grabPixels();
                    } catch (Exception e) {
                    }
                    k = 0;
                    while (k < pixels.length) {
                        // Only the decoded image's colour bits are kept, so the alpha always comes
                        // from the separate alpha bytes.
                        pixels[k] |= temp[k] & 0x00FFFFFF;
                        k++;
                    }
                    newFrame.image = new Sprite(spriteWidth, spriteHeight, pixels);
                    entry.frames[j] = newFrame;
                } else if (format == 'u') {
                    newFrame.offsetX = dis.readInt();
                    newFrame.offsetY = dis.readInt();
                    int spriteWidth = dis.readInt();
                    int spriteHeight = dis.readInt();
                    int[] pixels = new int[checkedSize(spriteWidth, spriteHeight)];
                    for (int k = 0; k < (spriteWidth * spriteHeight); k++) {
                        // 'u' frames store each pixel as a complete ARGB int in row-major order.
                        pixels[k] = dis.readInt();
                    }
                    newFrame.image = new Sprite(spriteWidth, spriteHeight, pixels);
                    entry.frames[j] = newFrame;
                } else {
                    throw new IOException("invalid sprite format");
                }
            }
        }
        } finally {
            // Closing dis also closes gzis and fis; dis is null only when the GZIPInputStream
            // constructor threw while reading the gzip header, and then fis is the only stream
            // open.
            if (dis != null) dis.close();
            else fis.close();
        }
    }
    
    /**
     * The product is computed in long, so a case like 70000 by 70000, which is 4.9 billion, is
     * caught instead of wrapping to a wrong int size.
     */
    private static int checkedSize(int width, int height) throws IOException {
        if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
            throw new IOException("invalid sprite dimensions");
        }
        return width * height;
    }
    
    /**
     * Builds one entry for each animation with a non-empty name. Each frame is decoded from
     * 32-pixel tiles, given an origin at its centre, and cropped to its non-transparent pixels.
     */
    SpriteBank(TileMap tileMap) {
        TileMap.TileAnimation[] tileAnimations = tileMap.animations;
        spriteCount = 0;
        // This first pass only counts the named animations, so that entries can be sized before it
        // is filled.
        for (int i = 0; i < tileAnimations.length; i++) {
            if (
                ((tileAnimations[i].nameChars != null)
                    && (tileAnimations[i].nameChars.length != 0))
            ) spriteCount++;
        }
        entries = new SpriteBank.SpriteEntry[spriteCount];
        int spriteIndex = 0;
        for (int i = 0; i < tileAnimations.length; i++) {
            // A failure while building one animation is printed and that animation skipped;
            // spriteIndex is not advanced, so the next animation overwrites the partly built slot.
            try {
                if (
                    (tileAnimations[i].nameChars == null)
                    || (tileAnimations[i].nameChars.length == 0)
                ) continue;
                entries[spriteIndex] = new SpriteBank.SpriteEntry();
                entries[spriteIndex].name = new String(tileAnimations[i].nameChars);
                entries[spriteIndex].frameCount = tileAnimations[i].frameCount;
                entries[spriteIndex].frames =
                    new SpriteBank.SpriteFrame[entries[spriteIndex].frameCount];
                for (int frame = 0; frame < entries[spriteIndex].frameCount; frame++) {
                    SpriteBank.SpriteFrame newFrame = new SpriteBank.SpriteFrame();
                    entries[spriteIndex].frames[frame] = newFrame;
                    int[] buff = decodeTiles(tileMap, tileAnimations[i], frame);
                    // The offset is minus half the size, which puts the origin at the centre: a 2
                    // by 1 tile animation is 64 by 32 pixels and gets offset (-32, -16).
                    newFrame.offsetX = -tileAnimations[i].widthTiles * 16;
                    newFrame.offsetY = -tileAnimations[i].heightTiles * 16;
                    int width = tileAnimations[i].widthTiles * 32;
                    int height = tileAnimations[i].heightTiles * 32;
                    int minX = 0;
                    int minY = 0;
                    int maxX = width - 1;
                    int maxY = height - 1;
                    // crop the frame to the bounds of its non-transparent pixels; a frame with none
                    // keeps its full size
                    boolean filled = false;
                    // These four scans find the first and last columns and rows that hold any
                    // pixel with non-zero alpha.
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            int alpha = (buff[x + y * width] >> 24 & 0xFF);
                            if (alpha != 0) {
                                filled = true;
                                minX = x;
                                break;
                            }
                        }
                        if (filled) break;
                    }
                    filled = false;
                    // x-- > 0 tests before decrementing, so the scan runs from width-1 down to 0.
                    for (int x = width; x-- > 0;) {
                        for (int y = 0; y < height; y++) {
                            int alpha = (buff[x + y * width] >> 24 & 0xFF);
                            if (alpha != 0) {
                                filled = true;
                                maxX = x;
                                break;
                            }
                        }
                        if (filled) break;
                    }
                    filled = false;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int alpha = (buff[x + y * width] >> 24 & 0xFF);
                            if (alpha != 0) {
                                filled = true;
                                minY = y;
                                break;
                            }
                        }
                        if (filled) break;
                    }
                    filled = false;
                    for (int y = height; y-- > 0;) {
                        for (int x = 0; x < width; x++) {
                            int alpha = (buff[x + y * width] >> 24 & 0xFF);
                            if (alpha != 0) {
                                filled = true;
                                maxY = y;
                                break;
                            }
                        }
                        if (filled) break;
                    }
                    // With width 64 and opaque columns 10 to 20, cropW is 11 and offsetX becomes
                    // -32 + 10 = -22, so the cropped pixels stay where they were relative to the
                    // origin.
                    int cropW = maxX + 1 - minX;
                    int cropH = maxY + 1 - minY;
                    newFrame.offsetX += minX;
                    newFrame.offsetY += minY;
                    int[] newBuff = new int[cropW * cropH];
                    int newIndex = 0;
                    for (int y = minY; y < maxY + 1; y++) {
                        for (int x = minX; x < maxX + 1; x++) {
                            newBuff[newIndex++] = buff[x + y * width];
                        }
                    }
                    newFrame.image = new Sprite(cropW, cropH, newBuff);
                }
                // Advanced only after every frame is built, so a failure cannot leave a counted
                // but empty slot.
                spriteIndex++;
            } catch (Throwable t) {
                System.out.println(t);
            }
        }
        // Only the entries built count, so findIndex and printNames never meet an unfilled slot.
        spriteCount = spriteIndex;
    }
    
    /**
     * Draws the frame stretched to width by height, with no frame offset applied.
     */
    void drawScaled(
        GameLevel gl,
        int spriteType,
        int spriteIndex,
        int frame,
        int x,
        int y,
        int sortKey,
        int width,
        int height,
        int flipMode
    ) {
        // Unlike drawOriented, this places the frame's top-left at the scroll-adjusted position
        // and passes width, height and flipMode to addRectCommand.
        if (spriteIndex < 0) return;
        SpriteBank.SpriteEntry entry = entries[spriteIndex];
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        gl.spriteRenderer.addRectCommand(
            spriteFrame.image,
            spriteType,
            x - gl.screenX[gl.playerLayer],
            y - gl.screenY[gl.playerLayer],
            sortKey,
            width,
            height,
            flipMode
        );
    }
    
    /**
     * As in drawScaled, the frame offset is not applied; width, height and angle pass straight to
     * addFadeCommand.
     */
    void drawRotated(
        GameLevel gl,
        int spriteType,
        int spriteIndex,
        int frame,
        int x,
        int y,
        int sortKey,
        int width,
        int height,
        double angle) {
        if (spriteIndex < 0) return;
        SpriteBank.SpriteEntry entry = entries[spriteIndex];
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        gl.spriteRenderer.addFadeCommand(
            spriteFrame.image,
            spriteType,
            x - gl.screenX[gl.playerLayer],
            y - gl.screenY[gl.playerLayer],
            sortKey,
            width,
            height,
            angle
        );
    }
    
    /**
     * Each 32-pixel tile is a 4 by 4 grid of 8 by 8 chunks. The high 16 bits of a tile id pick the
     * alpha tile and the low 16 bits pick the colour tile. A tile number times 16 indexes its
     * chunks in chunkIndex, and a chunk number times 64 indexes its pixels in chunkPixels.
     */
    private int[] decodeTiles(TileMap tileSet, TileMap.TileAnimation tileAnim, int frame) {
        int[] buff = new int[(tileAnim.widthTiles << 5) * (tileAnim.heightTiles << 5)];
        // Tiles of frame f start at f * tilesPerFrame and run row-major: with tilesPerFrame 6 and
        // widthTiles 3, frame 2's tile in column 1, row 1 is at 12 + 1 + 3 = 16.
        frame *= tileAnim.tilesPerFrame;
        try {
            for (int y = 0; y < tileAnim.heightTiles * 32; y += 32) {
                for (int x = 0; x < tileAnim.widthTiles * 32; x += 32) {
                    int tileId = tileAnim.frames[
                        frame
                            + (x >> 5)
                            + (y >> 5) * tileAnim.widthTiles
                    ];
                    int alphaTile = tileId >> 16 & 0xFFFF;
                    int colourTile = tileId & 0xFFFF;
                    int alphaBlock = alphaTile << 4;
                    int colourBlock = colourTile << 4;
                    // The chunk counters advance once per chunk, in row-major order within the
                    // tile, which matches how the 16 chunks of a tile are stored.
                    for (int ty = y; ty < y + 32; ty += 8) {
                        for (int tx = x; tx < x + 32; tx += 8) {
                            int colour = tileSet.chunkIndex[colourBlock++] << 6;
                            int alpha = tileSet.chunkIndex[alphaBlock++] << 6;
                            for (int by = ty; by < ty + 8; by++) {
                                for (int bx = tx; bx < tx + 8; bx++) {
                                    // Colour comes from the colour chunk's low 24 bits, and alpha
                                    // from the low byte of the matching alpha-chunk pixel, shifted
                                    // into the top byte.
                                    int pixel =
                                        (tileSet.chunkPixels[colour++] & 0x00FFFFFF)
                                            | (tileSet.chunkPixels[alpha++] << 24);
                                    buff[(by * tileAnim.widthTiles * 32) + bx] = pixel;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // On failure the buffer is returned as decoded so far, and every pixel not yet written
            // stays 0, which is fully transparent.
            System.out.println(t);
        }
        return buff;
    }
    
    /**
     * Returns the same mirrored offset that drawOriented would add, without queueing anything.
     */
    Point getFrameOffset(int spriteIndex, int frame, int orientation) {
        if (spriteIndex < 0) return null;
        SpriteBank.SpriteEntry entry = entries[spriteIndex];
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        int dx;
        int dy;
        if ((orientation & 1) != 0) {
            dx = -spriteFrame.image.width - spriteFrame.offsetX;
        } else {
            dx = spriteFrame.offsetX;
        }
        if ((orientation & 2) != 0) {
            dy = -spriteFrame.image.height - spriteFrame.offsetY;
        } else {
            dy = spriteFrame.offsetY;
        }
        return new Point(dx, dy);
    }
    
    /**
     * Prints one line per usable entry, which is "null" for an entry that has no name.
     */
    void printNames() {
        for (int i = 0; i < spriteCount; i++) System.out.println(entries[i].name);
    }
    
    /**
     * Matching ignores case and the first match wins; -1 for no match is the index every lookup
     * method treats as nothing.
     */
    int findIndex(String name) {
        for (int i = 0; i < spriteCount; i++) {
            if (entries[i].name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }
    
    /**
     * The frame offset is not added here; flipMode passes straight to addSpriteCommand.
     */
    void draw(
        GameLevel gl,
        int spriteType,
        int spriteIndex,
        int frame,
        int x,
        int y,
        int sortKey,
        int flipMode
    ) {
        if (spriteIndex < 0) return;
        SpriteBank.SpriteEntry entry = entries[spriteIndex];
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        gl.spriteRenderer.addSpriteCommand(
            spriteFrame.image,
            spriteType,
            x - gl.screenX[gl.playerLayer],
            y - gl.screenY[gl.playerLayer],
            sortKey,
            flipMode
        );
    }
    
    Sprite getImage(int spriteIndex, int frame) {
        if (spriteIndex < 0) return null;
        SpriteBank.SpriteEntry entry = entries[spriteIndex];
        SpriteBank.SpriteFrame spriteFrame = entry.frames[frame % entry.frameCount];
        return spriteFrame.image;
    }
    
    /**
     * frames has frameCount elements, so the modulo in the lookups stays within the array for
     * frames of zero or more.
     */
    class SpriteEntry {
        String name;
        int frameCount;
        SpriteBank.SpriteFrame[] frames;
    }
    
    class SpriteFrame {
        /**
         * The offset is added to the drawing point to find the image's top-left corner.
         */
        int offsetX;
        int offsetY;
        Sprite image;
    }
}
