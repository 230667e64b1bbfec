/*
 * Queues draw commands in a four-level tree of 16-way arrays, indexed by the four 4-bit fields of
 * a 16-bit sort key, and later replays them in falling key order. Each add method fills in a
 * command, picks its blender from the shared spriteTypes table by index, and hands it to enqueue.
 * enqueue files the command under its key, prepending it to that slot's linked list. drawCommands
 * visits keys from fromIndex down to toIndex and calls draw on every command it finds, and
 * clearCommands drops the whole tree. The tree is static, so every instance adds to and draws from
 * one shared queue.
 */
import lorvalio.graphics.fastmemsprite.Type6Blender;
import lorvalio.graphics.fastmemsprite.Type7Blender;
import lorvalio.graphics.fastmemsprite.Type4Blender;
import lorvalio.graphics.fastmemsprite.PixelBlender;
import lorvalio.graphics.fastmemsprite.Type0Blender;
import lorvalio.graphics.fastmemsprite.Type2Blender;
import lorvalio.graphics.fastmemsprite.Type1Blender;
import lorvalio.graphics.fastmemsprite.Type3Blender;
import lorvalio.graphics.fastmemsprite.Type8Blender;
import lorvalio.graphics.fastmemsprite.Type5Blender;
import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

class DrawCommandQueue {

    static final int QUEUE_SIZE = 32;
    static final int TYPE_0 = 0;
    static final int TYPE_1 = 1;
    static final int TYPE_2 = 2;
    static final int TYPE_3 = 3;
    static final int TYPE_4 = 4;
    static final int TYPE_5 = 5;
    static final int TYPE_6 = 6;
    static final int TYPE_7 = 7;
    static final int TYPE_8 = 8;
    /**
     * The table is indexed by the type argument of the add methods, so that argument must be 0 to
     * 8; any other value throws ArrayIndexOutOfBoundsException before the command is queued.
     */
    static final PixelBlender[] spriteTypes = new PixelBlender[]{
        new Type0Blender(), new Type1Blender(), new Type2Blender(), new Type3Blender(), new Type4Blender(), new Type5Blender(), new Type6Blender(), new Type7Blender(), new Type8Blender()
    };
    static DrawCommand[] slots = new DrawCommand[QUEUE_SIZE];
    /**
     * Levels are layer, bank, row and column, each taken from one nibble of the key. Lower levels
     * are created only when enqueue first needs them, so a null entry means nothing was queued
     * below it.
     */
    static DrawCommand[][][][] commandTree = new DrawCommand[16][][][];

    // Walks the sort keys from fromIndex down to toIndex, one 4-bit level per nesting.
    static final void drawCommands(PixelBuffer graphics, int fromIndex, int toIndex) {
        int from;
        int to;
        int startLayer;
        int endLayer;
        int startBank;
        int startRow;
        int startColumn;
        int reachedEndLayer;
        int reachedEndBank;
        int layer;
        int minBank;
        int bank;
        int minRow;
        int row;
        int minColumn;
        int column;
        DrawCommand command;
        // Both bounds are cut to 16 bits, the same range enqueue stores. For example, a fromIndex
        // of 0x18800 is walked as 0x8800.
        from = fromIndex & 0xffff;
        to = toIndex & 0xffff;
        // For example, from = 0x8800 gives layer 8, bank 8, row 0 and column 0. These start values
        // apply only to the first branch walked, and the resets further down widen every later
        // branch to 15.
        startLayer = (from >> 12) & 0xf;
        endLayer = (to >> 12) & 0xf;
        startBank = (from >> 8) & 0xf;
        startRow = (from >> 4) & 0xf;
        startColumn = from & 0xf;
        reachedEndLayer = 0;
        reachedEndBank = 0;
        // The walk is inclusive at both ends and runs downward, so commands with higher keys are
        // drawn first. When from is below to, the loops run zero times and nothing is drawn.
        for (layer = startLayer; layer >= endLayer; layer--) {
            if (commandTree[layer] != null) {
                minBank = 0;
                // Only on the last layer is the bank loop cut short, at the bank nibble of to;
                // reachedEndLayer carries that fact into the row loop.
                if (layer == endLayer) {
                    minBank = (to >> 8) & 0xf;
                    reachedEndLayer = 1;
                }
                for (bank = startBank; bank >= minBank; bank--) {
                    if (commandTree[layer][bank] != null) {
                        minRow = 0;
                        // The row limit from to applies only inside the very last bank of the last
                        // layer; rows of earlier banks are walked down to 0.
                        if ((reachedEndLayer != 0) && (bank == minBank)) {
                            minRow = (to >> 4) & 0xf;
                            reachedEndBank = 1;
                        }
                        for (row = startRow; row >= minRow; row--) {
                            if (commandTree[layer][bank][row] != null) {
                                minColumn = 0;
                                // Likewise the column limit applies only in the final row, so a to
                                // key of 0x8735 stops at column 5 only in layer 8, bank 7, row 3.
                                if ((reachedEndBank != 0) && (row == minRow)) {
                                    minColumn = to & 0xf;
                                }
                                for (column = startColumn; column >= minColumn; column--) {
                                    // Commands sharing one key are drawn in list order, which is
                                    // newest first because enqueue prepends.
                                    for (command = commandTree[layer][bank][row][column]; command != null; command = command.next) {
                                        command.draw(graphics);
                                    }
                                }
                            }
                            // After the first row has been walked, later rows must start from
                            // column 15, or they would reuse the starting column of the from key.
                            startColumn = 15;
                        }
                    } else {
                        // An empty bank still ends the first pass, so the next bank must scan its
                        // rows from column 15 as well.
                        startColumn = 15;
                    }
                    startRow = 15;
                }
            } else {
                startColumn = 15;
                startRow = 15;
            }
            // Each later layer begins at bank 15, row 15 and column 15, covering every key below
            // the previous layer.
            startBank = 15;
        }
    }

    /**
     * The command is drawn with sprite.blit at integer coordinates. Its sort key may be any int,
     * because enqueue keeps only the low 16 bits; -1 becomes 0xFFFF.
     */
    final void addSpriteCommand(Sprite spriteImage, int type, int x, int y, int sortKey, int flipMode) {
        SpriteDrawCommand spritecommand;
        spritecommand = new SpriteDrawCommand();
        spritecommand.sprite = spriteImage;
        spritecommand.type = spriteTypes[type];
        spritecommand.x = x;
        spritecommand.y = y;
        spritecommand.sortKey = sortKey;
        spritecommand.flipMode = flipMode;
        enqueue(spritecommand);
        return;
    }

    /**
     * Like addSpriteCommand, but the position is kept as floats and the command draws through
     * blendBlit.
     */
    final void addScaledSpriteCommand(Sprite sprite, int spriteType, float x, float y, int sortKey, int flipMode) {
        ScaledSpriteDrawCommand spriteCommand = new ScaledSpriteDrawCommand();
        spriteCommand.sprite = sprite;
        spriteCommand.type = spriteTypes[spriteType];
        spriteCommand.x = x;
        spriteCommand.y = y;
        spriteCommand.sortKey = sortKey;
        spriteCommand.flipMode = flipMode;
        enqueue(spriteCommand);
    }

    /**
     * The sprite is drawn through stretchBlit into a width by height box at (x, y).
     */
    final void addRectCommand(Sprite sprite, int type, int x, int y, int sortKey, int width, int height, int flipMode) {
        RectDrawCommand spritecommand = new RectDrawCommand();
        spritecommand.sprite = sprite;
        spritecommand.type = spriteTypes[type];
        spritecommand.x = x;
        spritecommand.y = y;
        spritecommand.sortKey = sortKey;
        spritecommand.width = width;
        spritecommand.height = height;
        spritecommand.flipMode = flipMode;
        enqueue(spritecommand);
    }

    final void addFadeCommand(Sprite sprite, int type, int x, int y, int sortKey, int width, int height, double angle) {
        FadeDrawCommand spritecommand = new FadeDrawCommand();
        spritecommand.sprite = sprite;
        spritecommand.type = spriteTypes[type];
        spritecommand.x = x;
        spritecommand.y = y;
        spritecommand.sortKey = sortKey;
        spritecommand.width = width;
        spritecommand.height = height;
        spritecommand.angle = angle;
        enqueue(spritecommand);
    }

    final void addCopyCommand(Sprite background, Sprite foreground, Sprite result, int x, int y, int sortKey) {
        // The result goes in one key below the copy, so it is drawn after the copy. With sortKey 0
        // the key wraps to 0xFFFF, and the result is drawn first instead.
        addSpriteCommand(result, 1, x, y, sortKey - 1, 0);
        CopyDrawCommand copycommand = new CopyDrawCommand();
        copycommand.sprite = background;
        copycommand.sourceImage = foreground;
        copycommand.resultImage = result;
        // A copy has no blender: its draw goes through AlphaBlender.blendImage, which takes the
        // three sprites instead.
        copycommand.type = null;
        copycommand.x = x;
        copycommand.y = y;
        copycommand.sortKey = sortKey;
        enqueue(copycommand);
        return;
    }

    private static final void enqueue(DrawCommand command) {
        // The key is masked on the command itself, so the stored sortKey always matches the slot
        // it sits in.
        command.sortKey &= 0xffff;
        int layer = (command.sortKey >> 12) & 0xf;
        int bank = (command.sortKey >> 8) & 0xf;
        int row = (command.sortKey >> 4) & 0xf;
        int column = command.sortKey & 0xf;
        // Missing levels are created on demand, each with 16 entries, so any 16-bit key has a
        // slot.
        if (commandTree[layer] == null) {
            commandTree[layer] = new DrawCommand[16][][];
        }
        if (commandTree[layer][bank] == null) {
            commandTree[layer][bank] = new DrawCommand[16][];
        }
        if (commandTree[layer][bank][row] == null) {
            commandTree[layer][bank][row] = new DrawCommand[16];
        }
        // Prepending makes adding constant-time, and it means the last command queued for a key is
        // drawn first.
        command.next = commandTree[layer][bank][row][column];
        commandTree[layer][bank][row][column] = command;
    }

    /**
     * Drops all 16 layers at once. Since enqueue only ever adds, the queue keeps growing and
     * earlier commands are drawn again until this is called.
     */
    static final void clearCommands() {
        int index = 0;
        do {
            commandTree[index] = null;
            index++;
        } while (index < 16);
    }

    abstract class DrawCommand {

        /**
         * Links commands that share one sort key into the slot's list; the last command in the
         * list holds null.
         */
        DrawCommand next;
        int sortKey;
        Sprite sprite;
        /**
         * Blender passed to the sprite's drawing call; it is null only for copy commands.
         */
        PixelBlender type;

        abstract void draw(PixelBuffer graphics);

        DrawCommand() {
        }
    }

    class SpriteDrawCommand extends DrawCommand {

        int x;
        int y;
        int flipMode;

        final void draw(PixelBuffer graphics) {
            this.sprite.blit(graphics, this.type, this.x, this.y, this.flipMode);
        }

        SpriteDrawCommand() {
        }
    }

    class ScaledSpriteDrawCommand extends DrawCommand {

        float x;
        float y;
        int flipMode;

        final void draw(PixelBuffer graphics) {
            this.sprite.blendBlit(graphics, this.type, this.x, this.y, this.flipMode);
        }

        ScaledSpriteDrawCommand() {
        }
    }

    class RectDrawCommand extends DrawCommand {

        int x;
        int y;
        int width;
        int height;
        int flipMode;

        final void draw(PixelBuffer graphics) {
            this.sprite.stretchBlit(graphics, this.type, this.x, this.y, this.width, this.height, this.flipMode);
        }

        RectDrawCommand() {
        }
    }

    /**
     * Draws sprite as a width by height box rotated by angle around (x, y).
     */
    class FadeDrawCommand extends DrawCommand {

        int x;
        int y;
        int width;
        int height;
        double angle;

        final void draw(PixelBuffer graphics) {
            this.sprite.rotateBlit(graphics, this.type, this.x, this.y, this.width, this.height, this.angle);
        }

        FadeDrawCommand() {
        }
    }

    class CopyDrawCommand extends DrawCommand {

        int x;
        int y;
        Sprite resultImage;
        Sprite sourceImage;

        final void draw(PixelBuffer graphics) {
            AlphaBlender.blendImage(this.sprite, this.sourceImage, this.resultImage, graphics, this.x, this.y);
        }

        CopyDrawCommand() {
        }
    }
}
