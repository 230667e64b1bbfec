/*
 * Implements a one-line text input that draws itself with a proportional bitmap font into a
 * PixelBuffer and doubles as a debug console for a GameLevel. Keystrokes reach handleKey, which
 * edits text around cursor and moves scrollOffset so the cursor stays in view. It also clears
 * rendered, so the next renderTextWhite or renderTextBlack call repaints the line. Before drawing,
 * a font must be set through setFont or loadFontImage, which cuts the sprite into glyphs and maps
 * charset characters to them. On Enter, once unlocked, text that starts with a name in
 * commandNames goes to applyOption, which changes game state; other text goes to
 * game.sendChatMessage.
 */
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

class CommandLine
{
    /**
     * Upper bound on text length, checked when typing and in setText; 0 means no limit.
     */
    public int maxLength = 0;
    /**
     * Left column of each glyph in the font sprite, indexed by glyph number in the order
     * buildGlyphIndex finds them from left to right.
     */
    int[] glyphStart;
    /**
     * Column count of each glyph, indexed like glyphStart; spaces have no entry and use a fixed
     * advance of 3 instead.
     */
    int[] glyphWidth;
    /**
     * Maps the low 8 bits of a character code to a glyph number; codes not in charset keep the
     * default 0 and so draw as the first glyph.
     */
    int[] charIndex;
    /**
     * Its order must match the order of glyphs in the font image: the character at position i is
     * drawn with the i-th glyph found. Space is not in it and is handled as a fixed gap.
     */
    String charset;
    Sprite font;
    private String text;
    /**
     * Dirty flag: the render methods draw only while it is false and then set it, so every change
     * to text, cursor or scrollOffset sets it back to false.
     */
    boolean rendered = false;
    PixelBuffer screen;
    int charSpacing = 2;
    /**
     * Read only by drawText: when true, pixels with zero alpha are skipped and the gap columns are
     * not blanked.
     */
    boolean transparent = false;
    /**
     * Read only by drawText, where copied glyph pixels take solidColor instead of their own
     * colour.
     */
    boolean useSolidColor = false;
    int solidColor;
    GameLevel game;
    /**
     * Index of the first character shown; the render methods start drawing at this character.
     */
    private int scrollOffset = 0;
    /**
     * Insertion point, from 0 to text.length(); a typed character goes before the character at
     * this index.
     */
    private int cursor = 0;
    private int selectionAnchor = -1;
    /**
     * When true, the render methods paint a cursor bar in the gap before the character at cursor.
     */
    boolean highlightOn = false;
    /**
     * True means the next Tab starts a new completion from the current text; most other keys set
     * it back to true, so repeated Tabs cycle only while nothing else is pressed.
     */
    boolean completionPending = true;
    /**
     * Number of leading characters, taken from the text at the first Tab, that candidate names
     * must match.
     */
    int completionPrefixLength;
    /**
     * Which match, counting from 0 in commandNames order, the latest Tab shows.
     */
    int completionIndex;
    /**
     * Blocks Tab, Enter and Escape; typing, deleting and cursor movement still work.
     */
    boolean disabled = false;
    /**
     * While true, Tab completion does nothing and Enter never reaches applyOption.
     */
    boolean commandsLocked = true;

    public String getText() {
        return text;
    }

    /**
     * Draws str at (x, y) into any PixelBuffer, with glyph rows landing on target rows y+1 to
     * y+font.height; unlike the render methods it ignores scrollOffset, cursor and rendered and
     * has no right-edge limit. Each glyph is placed charSpacing columns after the current x, which
     * then moves to the glyph's right edge; a space moves x by 3.
     */
    void drawText(PixelBuffer target, String str, int x, int y) {
        int rowOffset = y * target.width;
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i) & 0xFF;
            if (ch != 32) {
                // In opaque mode the two gap columns before the glyph are blanked to 0 over the
                // glyph's height, so drawing over old text leaves no stale pixels there.
                if (!this.transparent) {
                    for (int row = rowOffset + x + target.width; row < rowOffset + x + this.font.height * target.width + target.width; row += target.width) {
                        target.pixels[row] = 0;
                        target.pixels[row + 1] = 0;
                    }
                }
                int glyphX = x + this.charSpacing;
                int glyphIdx = this.charIndex[ch];
                int gStart = this.glyphStart[glyphIdx];
                int y0 = 0;
                for (int h = this.font.height; y0 < h; y0++) {
                    int x0 = 0;
                    for (int wInner = this.glyphWidth[glyphIdx]; x0 < wInner; x0++) {
                        int pixel = this.font.pixels[x0 + gStart + y0 * this.font.width];
                        // In transparent mode a pixel is copied only if its alpha byte is
                        // non-zero; the signed shift still gives non-zero for any set alpha.
                        if (!this.transparent || pixel >> 24 != 0) {
                            if (this.useSolidColor) {
                                target.pixels[rowOffset + glyphX + (y0 + 1) * target.width + x0] = this.solidColor;
                            } else {
                                target.pixels[rowOffset + glyphX + (y0 + 1) * target.width + x0] = pixel;
                            }
                        }
                    }
                }
                // Next pen position: e.g. x = 10, charSpacing 2 and width 5 put the glyph in
                // columns 12 to 16 and give x = 17.
                x = glyphX + this.glyphWidth[glyphIdx];
            } else {
                // A space blanks columns x+1 and x+2, and column x as well only in solid-colour
                // mode.
                if (!this.transparent) {
                    for (int row = rowOffset + x + target.width; row < rowOffset + x + this.font.height * target.width + target.width; row += target.width) {
                        if (this.useSolidColor) {
                            target.pixels[row] = 0;
                        }
                        target.pixels[row + 1] = 0;
                        target.pixels[row + 2] = 0;
                    }
                }
                x += 3;
            }
        }
    }

    /**
     * Repaints rows 1 to font.height of screen with the visible text, starting at scrollOffset 4
     * pixels from the left edge, but only while rendered is false. Each character takes a 2-column
     * gap and then its glyph, a space 3 columns in all; the gap holds the cursor bar, 0x00FFFFFF
     * when highlightOn and this is the cursor's character, else 0. Glyph pixels are copied
     * unchanged, alpha included.
     */
    void renderTextWhite() {
        if (!this.rendered) {
            this.rendered = true;
            int offset = this.scrollOffset;
            String visibleText = this.text.substring(offset);
            int xPos = 4;
            for (int i = 0; i < visibleText.length(); i++) {
                int code = visibleText.charAt(i) & 0xFF;
                if (code == 32) {
                    // Drawing stops at the first character whose right edge would reach within 8
                    // pixels of the right border; the trailing cursor gap and the cleared tail
                    // still follow.
                    if (xPos + 3 >= this.screen.width - 8) break;
                    // == binds tighter than &, so this is (i is the cursor's visible index) AND
                    // highlightOn, with both sides always evaluated.
                    boolean highlight = i == this.cursor - offset & this.highlightOn;
                    for (int y = xPos + this.screen.width; y < xPos + this.font.height * this.screen.width + this.screen.width; y += this.screen.width) {
                        this.screen.pixels[y] = highlight ? 0x00FFFFFF : 0x00000000;
                        this.screen.pixels[y + 1] = highlight ? 0x00FFFFFF : 0x00000000;
                        this.screen.pixels[y + 2] = 0x00000000;
                    }
                    xPos += 3;
                }
                else {
                    int glyphIdx = this.charIndex[code];
                    if (xPos + this.glyphWidth[glyphIdx] >= this.screen.width - 8) break;
                    int gStart = this.glyphStart[glyphIdx];
                    boolean highlight = i == this.cursor - offset & this.highlightOn;
                    for (int y = xPos + this.screen.width; y < xPos + this.font.height * this.screen.width + this.screen.width; y += this.screen.width) {
                        this.screen.pixels[y] = highlight ? 0x00FFFFFF : 0x00000000;
                        this.screen.pixels[y + 1] = highlight ? 0x00FFFFFF : 0x00000000;
                    }
                    xPos += 2;
                    for (int row = 0; row < this.font.height; row++) {
                        for (int col = 0; col < this.glyphWidth[glyphIdx]; col++) {
                            int pixel = this.font.pixels[col + gStart + row * this.font.width];
                            this.screen.pixels[(row + 1) * this.screen.width + xPos + col] = pixel;
                        }
                    }
                    xPos += this.glyphWidth[glyphIdx];
                }
            }
            // A cursor at the end of the text gets its bar after the last drawn character; e.g.
            // text "ab", cursor 2 and scrollOffset 0 compare 2 == 2.
            boolean highlight = visibleText.length() == this.cursor - offset & this.highlightOn;
            for (int y = xPos + this.screen.width; y < xPos + (this.font.height + 1) * this.screen.width; y += this.screen.width) {
                this.screen.pixels[y] = highlight ? 0x00FFFFFF : 0x00000000;
                this.screen.pixels[y + 1] = highlight ? 0x00FFFFFF : 0x00000000;
            }
            // Skips the two cursor columns, then blanks each row of the line from there to the
            // right edge, wiping glyphs left over from a longer earlier text.
            xPos += 2;
            for (int y = this.screen.width; y < (this.font.height + 1) * this.screen.width; y += this.screen.width) {
                for (int offsetX = xPos + y; offsetX < this.screen.width + y; offsetX++) {
                    this.screen.pixels[offsetX] = 0x00000000;
                }
            }
        }
    }

    /**
     * Applies one key and always returns true. Control keys come as KeyEvent codes and cursor keys
     * as 1000, 1001, 1006 and 1007, the values of the java.awt.Event HOME, END, LEFT and RIGHT
     * constants; any other value is treated as a character code. Backspace and Delete share the
     * removal code after the switch.
     */
    public boolean handleKey(int keyCode) {
        int delIndex;
        switch (keyCode) {
            case KeyEvent.VK_BACK_SPACE:// 8
                completionPending = true;
                // Backspace moves the cursor left and breaks out to the shared removal below,
                // which deletes the character now at cursor, the one that was before it; at cursor
                // 0 nothing changes.
                if (cursor > 0) {
                    cursor--;
                    scrollToCursorLeft();
                    break;
                }
                return true;
            case KeyEvent.VK_TAB:// 9
                if (disabled || commandsLocked) {
                    return true;
                }

                // First Tab: the whole current text becomes the prefix. Later Tabs advance to the
                // next match; this works because the text now holds a name starting with that same
                // prefix, so the same names keep matching.
                if (completionPending) {
                    completionPrefixLength = text.length();
                    completionIndex = 0;
                    completionPending = false;
                } else {
                    completionIndex++;
                }

                // Counts matches down to the completionIndex-th one. E.g. text "s": Tabs give
                // "ShieldTime=", "SleepTime=", "Slowmo="; a fourth finds no match 3, so the index
                // resets to 0 and "ShieldTime=" comes back. An empty text matches every name.
                while (true) {
                    boolean end = false;
                    // matched becomes true once any name matches the prefix. It lets the retry
                    // with index 0 happen, and stops the loop from spinning when nothing matches,
                    // which leaves the text unchanged.
                    boolean matched = false;
                    int remaining = completionIndex;

                    for (int i = 0; i < commandNames.length; i++) {
                        if (commandNames[i].length() < completionPrefixLength) continue;

                        String substr = commandNames[i].substring(0, completionPrefixLength);
                        String inputPrefix = text.substring(0, completionPrefixLength);

                        if (!substr.equalsIgnoreCase(inputPrefix)) continue;

                        matched = true;
                        if (remaining != 0) {
                            remaining--;
                            continue;
                        }

                        // Replaces the whole text with the name as spelled in commandNames, so the
                        // user's letter case is lost, and puts the cursor at its end.
                        text = new String(commandNames[i]);
                        cursor = text.length();
                        scrollToCursor();
                        rendered = false;
                        end = true;
                        break;
                    }

                    if (end) {
                        break;
                    }

                    if (!matched) {
                        break;
                    }

                    // past the last match: start again from the first one
                    completionIndex = 0;
                }
                return true;
            case KeyEvent.VK_ENTER:// 10
                if (!disabled) {
                    // this phrase unlocks the debug commands
                    if (text.equalsIgnoreCase("lille hund fra mars")) {
                        commandsLocked = false;
                    }
                    completionPending = true;
                    // Stays false while commands are locked, so the text goes to chat.
                    boolean recognized = false;
                    highlightOn = false;
                    if (!commandsLocked) {
                        // The first name in array order that is a case-insensitive prefix of the
                        // text wins, and everything after it is the value, untrimmed: "level=2"
                        // calls applyOption(8, "2"), while "Level= 2" passes " 2", which fails to
                        // parse. Only the start is checked, so "Exitnow" runs Exit.
                        for (delIndex = 0; delIndex < commandNames.length; delIndex++) {
                            if (text.length() >= commandNames[delIndex].length() && commandNames[delIndex].equalsIgnoreCase(text.substring(0, commandNames[delIndex].length()))) {
                                applyOption(delIndex, text.substring(commandNames[delIndex].length()));
                                recognized = true;
                                break;
                            }
                        }
                    }

                    // Unrecognized text is sent as a chat message; this includes the unlock phrase
                    // itself, which starts with no command name.
                    if (!recognized) {
                        game.sendChatMessage(text);
                    }

                    // Whether or not a command ran, the line is emptied and scrolled back to the
                    // start.
                    text = "";
                    cursor = 0;
                    scrollOffset = 0;
                    rendered = false;
                }
                return true;

            case KeyEvent.VK_ESCAPE:// 27
                if (!disabled) {
                    completionPending = true;
                    highlightOn = false;
                    text = "";
                    cursor = 0;
                    scrollOffset = 0;
                    rendered = false;
                }
                return true;
            case KeyEvent.VK_DELETE:// 127
                break;
            // Home, End, Left and Right only move the cursor and scroll it into view; the leftward
            // moves use scrollToCursorLeft, since moving left can only reach text before
            // scrollOffset.
            case 1000:// home
                completionPending = true;
                if (cursor > 0) {
                    cursor = 0;
                    scrollToCursorLeft();
                    rendered = false;
                }
                return true;
            case 1001:// end
                completionPending = true;
                if (cursor < text.length()) {
                    cursor = text.length();
                    scrollToCursor();
                    rendered = false;
                }
                return true;
            case 1006:// left
                completionPending = true;
                if (cursor > 0) {
                    cursor--;
                    scrollToCursorLeft();
                    rendered = false;
                }
                return true;
            case 1007:// right
                completionPending = true;
                if (cursor < text.length()) {
                    cursor++;
                    scrollToCursor();
                    rendered = false;
                }
                return true;
            default: {
                // At maxLength the key is dropped before completionPending is reset, so a Tab
                // cycle in progress survives it.
                if (maxLength != 0 && text.length() == maxLength) {
                    return true;
                }
                completionPending = true;
                // Only charset characters and space are inserted; other codes, such as 1004 or
                // 1005 for up and down, are ignored.
                if (charset.indexOf(keyCode) == -1 && keyCode != 32) {
                    return true;
                }
                String before;
                String after;
                if (cursor < text.length()) {
                    before = text.substring(0, cursor);
                    after = text.substring(cursor);
                } else {
                    before = text;
                    after = "";
                }
                // Builds before + typed character + after; e.g. text "abd", cursor 2 and key 'c'
                // give "abcd" with cursor 3.
                text = new StringBuffer().append(before).append((char) keyCode).toString();
                text = new StringBuffer().append(text).append(after).toString();
                cursor++;
                rendered = false;
                scrollToCursor();
                return true;
            }
        }
        // backspace and delete remove the character at the cursor
        completionPending = true;
        // Removes the one character at cursor, which then points at the character that followed;
        // Delete at the end of the text does nothing.
        if (cursor < text.length()) {
            String before = text.substring(0, cursor);
            String after = text.substring(1 + cursor);
            text = new StringBuffer().append(before).append(after).toString();
            rendered = false;
        }
        return true;
    }

    /**
     * Keeps the cursor visible after moving left: if it went before the first shown character, the
     * view starts at the cursor.
     */
    private void scrollToCursorLeft() {
        if (cursor < scrollOffset) {
            scrollOffset = cursor;
            rendered = false;
        }
    }

    /**
     * Resolves imagePath against the engine's code base, loads it through the engine's applet
     * context, waits for it, then wraps it in a Sprite and indexes its glyphs. The calling thread
     * is held in the wait loop until the image width is known.
     */
    void loadFontImage(String imagePath) {
        Image img = null;
        try {
            img = this.game.engine.getAppletContext().getImage(new URL(this.game.engine.getCodeBase(), imagePath));
        } catch (MalformedURLException exception) {
        }
        this.game.engine.prepareImage(img, this.game.engine);
        // getWidth returns -1 while the image's dimensions are not yet known; the loop yields the
        // thread meanwhile.
        while (img.getWidth(this.game.engine) < 0) {
            Thread.yield();
        }
        this.font = new Sprite(img, this.game.engine);
        buildGlyphIndex(this.font);
    }

    /**
     * Starts with empty text and no font; setFont or loadFontImage must run before either render
     * method, since both read font. The 256-entry tables cover every low-byte character code.
     */
    public CommandLine(GameLevel game, PixelBuffer screen) {
        this.glyphStart = new int[256];
        this.glyphWidth = new int[256];
        this.charIndex = new int[256];
        this.charset = new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅabcdefghijklmnopqrstuvwxyzæøå0123456789,.;:*@?!").append('\"').append("#¤%&/()=`\\-´").toString();
        this.text = "";
        this.screen = screen;
        this.game = game;
    }

    /**
     * Scans the sprite column by column: a glyph begins at a column with any non-zero alpha and
     * ends at the first column where both it and the next one are blank, so a single blank column
     * inside a glyph is kept. E.g. ink in columns 0-3 and 5 with 4, 6 and 7 blank: column 4 is
     * followed by ink, so the glyph runs on, and at 6 it ends with start 0 and width 6.
     */
    void buildGlyphIndex(Sprite sprite) {
        this.font = sprite;
        int fontWidth = sprite.width;
        int charIdx = 0;
        boolean inChar = false;
        // x goes one past the last column, which reads as empty, so a glyph that reaches the right
        // edge, or has a single blank column after it, ends too.
        for (int x = 0; x <= fontWidth; x++) {
            // A glyph starts at the first inked column.
            if (inChar == false) {
                if (columnHasInk(x)) {
                    this.glyphStart[charIdx] = x;
                    inChar = true;
                }
            } else if (!columnHasInk(x) && !columnHasInk(x + 1)) {
                // Width runs from the start up to, but not including, the first of the two blank
                // columns.
                this.glyphWidth[charIdx] = x - this.glyphStart[charIdx];
                inChar = false;
                charIdx++;
            }
        }
        // Character i of charset maps to glyph i, whatever number of glyphs the scan found.
        for (int i = 0; i < this.charset.length(); i++) {
            this.charIndex[this.charset.charAt(i) & 0xFF] = i;
        }
    }

    /**
     * Case-insensitive: "true", "on", "+", "1" and "på" give true; anything else, including an
     * empty value, gives false.
     */
    boolean parseBoolean(String val) {
        if (val.equalsIgnoreCase("true")) return true;
        if (val.equalsIgnoreCase("on")) return true;
        if (val.equalsIgnoreCase("+")) return true;
        if (val.equalsIgnoreCase("1")) return true;
        if (val.equalsIgnoreCase("på")) return true;
        return false;
    }

    /**
     * Each constant is the index of its command in commandNames; the two must stay in the same
     * order for Enter to reach the right case.
     */
    static final int OPTION_DEBUG = 0;
    static final int OPTION_DISPLAY_DOT = 1;
    static final int OPTION_DUMP_MAP_ANIM_NAMES = 2;
    static final int OPTION_ENERGY = 3;
    static final int OPTION_EXIT = 4;
    static final int OPTION_GEARING = 5;
    static final int OPTION_GOT_VAC = 6;
    static final int OPTION_LAYER = 7;
    static final int OPTION_LEVEL = 8;
    static final int OPTION_MOVE_FAST_TIME = 9;
    static final int OPTION_RED = 10;
    static final int OPTION_REFRACTION = 11;
    static final int OPTION_SHIELD_TIME = 12;
    static final int OPTION_SLEEP_TIME = 13;
    static final int OPTION_SLOWMO = 14;
    static final int OPTION_YELLOW = 15;

    /**
     * Names ending in '=' take a value after the sign; the others ignore whatever follows them.
     * Tab cycles through them in this order.
     */
    String commandNames[] =
            {
                    "Debug=",
                    "DisplayDot=",
                    "DumpMapAnimNames",
                    "Energy=",
                    "Exit",
                    "Gearing=",
                    "GotVac=",
                    "Layer=",
                    "Level=",
                    "MoveFastTime=",
                    "Red",
                    "Refraction=",
                    "ShieldTime=",
                    "SleepTime=",
                    "Slowmo=",
                    "Yellow"
            };

    /**
     * Runs the command at index opt with value, the text after its name. A numeric value that
     * fails to parse makes the command do nothing; parsed numbers are clamped into each setting's
     * range before being stored in game or its first player.
     */
    void applyOption(int opt, String value) {
        switch (opt) {
            case OPTION_DEBUG: {
                this.game.debugMode = parseBoolean(value);
                return;
            }
            case OPTION_DISPLAY_DOT: {
                this.game.frozen = parseBoolean(value);
                return;
            }
            case OPTION_DUMP_MAP_ANIM_NAMES: {
                this.game.mapLoader.spriteBank.printNames();
                return;
            }
            case OPTION_ENERGY: {
                int newEnergy;
                try {
                    newEnergy = Integer.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
                // Negative energy becomes 1 but 0 is kept: "-5" gives 1, "0" gives 0, "250" gives
                // 100. applyHealthDelta is then called with a zero delta.
                if (newEnergy < 0) {
                    newEnergy = 1;
                }
                if (newEnergy > 100) {
                    newEnergy = 100;
                }
                this.game.players[0].health = newEnergy;
                this.game.players[0].applyHealthDelta(0.0);
                return;
            }
            case OPTION_EXIT: {
                this.game.requestExit();
                return;
            }
            // Takes "layer,ratio". For example "Gearing=3,0.5" sets zoomStepX[3] to 0.5. The layer is
            // clamped to 0..15, and a value without a comma does nothing.
            case OPTION_GEARING: {
                int tilemapLayer;
                double gearRatio;
                try {
                    int sepIndex = value.indexOf(",");
                    if (sepIndex == -1) {
                        return;
                    }
                    tilemapLayer = Integer.valueOf(value.substring(0, sepIndex)).intValue();
                    if (tilemapLayer < 0) {
                        tilemapLayer = 0;
                    }
                    if (tilemapLayer > 15) {
                        tilemapLayer = 15;
                    }
                    gearRatio = Double.valueOf(value.substring(sepIndex + 1)).doubleValue();
                } catch (NumberFormatException e) {
                    return;
                }
                this.game.zoomStepX[tilemapLayer] = gearRatio;
                return;
            }
            case OPTION_GOT_VAC: {
                if (parseBoolean(value)) {
                    this.game.players[0].loadVacuumSprite();
                } else {
                    this.game.players[0].loadSprite();
                }
                return;
            }
            case OPTION_LAYER: {
                int layerIndex;
                int activeBit;
                try {
                    int sepIndex = value.indexOf(",");
                    if (sepIndex == -1) {
                        return;
                    }
                    layerIndex = Integer.valueOf(value.substring(0, sepIndex)).intValue();
                    if (layerIndex < 0) {
                        layerIndex = 0;
                    }
                    if (layerIndex > 15) {
                        layerIndex = 15;
                    }
                    // -(1 << n) - 1 equals ~(1 << n), so this clears bit n; e.g. n = 3 masks with
                    // ...11110111. The bit is set again below only for a true value, so any other
                    // text turns the layer off, while a bad layer number throws before the mask
                    // changes.
                    this.game.layerMask &= -(1 << layerIndex) - 1;
                    activeBit = 0;
                    if (parseBoolean(value.substring(sepIndex + 1))) {
                        activeBit = 1;
                    }
                } catch (NumberFormatException e) {
                    return;
                }
                if (activeBit != 0) {
                    this.game.layerMask |= 1 << layerIndex;
                }
                return;
            }
            case OPTION_LEVEL: {
                int level;
                try {
                    level = Integer.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
                // Level is clamped to 1..3, e.g. "7" gives 3, and a restart is only flagged here.
                if (level < 1) {
                    level = 1;
                }
                if (level > 3) {
                    level = 3;
                }
                this.game.level = level;
                this.game.restartPending = true;
                return;
            }
            case OPTION_MOVE_FAST_TIME: {
                int newTime;
                try {
                    newTime = Integer.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
                // Clamped to 0..10000; ShieldTime below uses the same range for its timer.
                if (newTime < 0) {
                    newTime = 0;
                }
                if (newTime > 10000) {
                    newTime = 10000;
                }
                this.game.players[0].powerTimer = newTime;
                return;
            }
            case OPTION_RED: {
                this.game.resetPlayerStates();
                return;
            }
            case OPTION_REFRACTION: {
                this.game.spriteSorting = parseBoolean(value);
                return;
            }
            case OPTION_SHIELD_TIME: {
                int newTime;
                try {
                    newTime = Integer.valueOf(value).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
                if (newTime < 0) {
                    newTime = 0;
                }
                if (newTime > 10000) {
                    newTime = 10000;
                }
                this.game.players[0].sparkleTimer = newTime;
                return;
            }
            case OPTION_SLEEP_TIME: {
                int newTime;
                try {
                    newTime = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    return;
                }
                // Negative delays become 1, 0 is kept, and values above 1000 become 1000.
                if (newTime < 0) {
                    newTime = 1;
                }
                if (newTime > 1000) {
                    newTime = 1000;
                }
                this.game.engine.activeDelay = newTime;
                this.game.lastTickTime = System.currentTimeMillis();
                this.game.firstTick = true;
                return;
            }
            case OPTION_SLOWMO: {
                this.game.fastForward = parseBoolean(value);
                return;
            }
            case OPTION_YELLOW: {
                this.game.swapPlayerStates();
            }
        }
    }

    /**
     * Moves the view right one character at a time until the cursor's x minus the width of the
     * hidden text fits in screen.width; it never scrolls left. The cursor x adds 8 to the text
     * width. E.g. glyphs 5 wide with spacing 2, cursor after 14 characters, width 100: 98 + 8 =
     * 106 > 100, so scrollOffset becomes 1, giving 106 - 7 = 99.
     */
    private void scrollToCursor() {
        String beforeCursor;
        if (cursor < text.length()) {
            beforeCursor = text.substring(0, cursor);
        } else {
            beforeCursor = text;
        }
        int cursorX = measureText(beforeCursor) + 4 + 4;
        int visibleWidth = screen.width;
        while (cursorX - measureText(text.substring(0, scrollOffset)) > visibleWidth) {
            scrollOffset++;
            rendered = false;
        }
    }

    /**
     * Replaces the font and rebuilds the glyph tables; rendered is not cleared, so the line is
     * redrawn only after the next change.
     */
    void setFont(Sprite sprite) {
        this.font = sprite;
        buildGlyphIndex(sprite);
    }

    // true when any pixel of the column has a non-zero alpha; columns past the right edge have none
    private boolean columnHasInk(int x) {
        if (x >= this.font.width) {
            return false;
        }
        for (int y = 0; y < this.font.height; y++) {
            if ((this.font.pixels[x + this.font.width * y] >> 24 & 0xFF) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal advance of one character: 3 for a space, otherwise glyph width plus a fixed 2,
     * which equals measureText's per-character width while charSpacing is 2.
     */
    int getGlyphAdvance(int charCode) {
        int c = charCode & 0xFF;
        if (c == 32) return 3;
        int idx = this.charIndex[c];
        return this.glyphWidth[idx] + 2;
    }

    /**
     * Pixel width of str using the same advances as the render methods, so scrollToCursor agrees
     * with what is drawn; characters not in charset count as the first glyph.
     */
    int measureText(String str) {
        int total = 0;
        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i) & 0xFF;
            if (c == 32) {
                total += 3;
            } else {
                int idx = this.charIndex[c];
                total += this.glyphWidth[idx] + this.charSpacing;
            }
        }
        return total;
    }

    /**
     * Same layout and right-edge limit as renderTextWhite, but the cursor bar is one column of
     * opaque black 0xFF000000 with the second gap column always 0, and glyphs start charSpacing
     * columns after the gap instead of a fixed 2.
     */
    void renderTextBlack() {
        if (!this.rendered) {
            this.rendered = true;
            int offset = this.scrollOffset;
            String visibleText = this.text.substring(offset);
            int xPos = 4;
            for (int i = 0; i < visibleText.length(); i++) {
                int code = visibleText.charAt(i) & 0xFF;
                if (code == 32) {
                    if (xPos + 3 >= this.screen.width - 8) break;
                    boolean highlight = i == this.cursor - offset & this.highlightOn;
                    for (int y = xPos + this.screen.width; y < xPos + this.font.height * this.screen.width + this.screen.width; y += this.screen.width) {
                        this.screen.pixels[y] = highlight ? 0xFF000000 : 0x00000000;
                        this.screen.pixels[y + 1] = 0x00000000;
                    }
                    xPos += 3;
                }
                else {
                    int glyphIdx = this.charIndex[code];
                    if (xPos + this.glyphWidth[glyphIdx] >= this.screen.width - 8) break;
                    int gStart = this.glyphStart[glyphIdx];
                    boolean highlight = i == this.cursor - offset & this.highlightOn;
                    for (int y = xPos + this.screen.width; y < xPos + this.font.height * this.screen.width + this.screen.width; y += this.screen.width) {
                        this.screen.pixels[y] = highlight ? 0xFF000000 : 0x00000000;
                        this.screen.pixels[y + 1] = 0x00000000;
                    }
                    xPos += this.charSpacing;
                    for (int row = 0; row < this.font.height; row++) {
                        for (int col = 0; col < this.glyphWidth[glyphIdx]; col++) {
                            int pixel = this.font.pixels[col + gStart + row * this.font.width];
                            this.screen.pixels[xPos + (row + 1) * this.screen.width + col] = pixel;
                        }
                    }
                    xPos += this.glyphWidth[glyphIdx];
                }
            }
            boolean highlight = visibleText.length() == this.cursor - offset & this.highlightOn;
            for (int y = xPos + this.screen.width; y < xPos + (this.font.height + 1) * this.screen.width; y += this.screen.width) {
                this.screen.pixels[y] = highlight ? 0xFF000000 : 0x00000000;
                this.screen.pixels[y + 1] = 0x00000000;
            }
            xPos += 2;
            for (int y = this.screen.width; y < (this.font.height + 1) * this.screen.width; y += this.screen.width) {
                for (int offsetX = xPos + y; offsetX < this.screen.width + y; offsetX++) {
                    this.screen.pixels[offsetX] = 0x00000000;
                }
            }
        }
    }

    /**
     * Replaces the text and puts the cursor at its end, truncating to maxLength when one is set;
     * null empties the line.
     */
    public void setText(String value) {
        if (value == null) {
            clear();
            return;
        }
        text = new String(value);
        cursor = value.length();
        // a maxLength of 0 means no limit
        if (maxLength != 0 && cursor > maxLength) {
            text = text.substring(0, maxLength);
            cursor = maxLength;
        }
        // The view returns to the start instead of following the cursor, and completion state is
        // left as it was.
        scrollOffset = 0;
        rendered = false;
    }

    /**
     * Empties the line and returns cursor and view to the start; highlightOn and completion state
     * are left unchanged.
     */
    public void clear() {
        text = "";
        cursor = 0;
        scrollOffset = 0;
        rendered = false;
    }
}
