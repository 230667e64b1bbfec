/*
 * Drives the game's menu as a state machine: the int state indexes parallel tables of Danish
 * screen text (stateTexts) and button labels (buttonLabels). setState runs an exit action for the
 * old state and an entry action for the new one before switching. paint renders each frame into
 * buffer and the side-panel buffer, then performs the state's automatic moves: the first frame
 * loads sprites and leaves STATE_SPRITE_LOAD, and level-2 loading hands the engine over to the
 * game once enough is loaded. mouseDown hit-tests the buttons, scroll arrows, slider and invite
 * list; buttonPressed and buttonReleased set button frames and trigger transitions; keyDown feeds
 * name entry and chat input. Chat and the invite list share scrollOffset and the scroll flags, and
 * chat text lives in the fixed 100-slot chatLines buffer that addWrappedLine fills.
 */
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.net.Socket;
import java.util.Enumeration;

import lorvalio.graphics.PixelBuffer;
import lorvalio.graphics.Sprite;

import netscape.security.PrivilegeManager;

class MenuScreen extends Scene {
    GameLevel gameState;
    PixelBuffer buffer;
    Socket socket;
    /**
     * Passed to gameState.connect together with socket when a two-player game starts; the accept
     * path in buttonReleased sets it to false.
     */
    boolean isHost = false;
    Sprite background;
    Sprite nameField;
    CommandLine textBox;
    Sprite menuItemSprite;
    /**
     * One row per side-panel button (top, middle, bottom) and one column per frame;
     * selectedButtons picks column 0 or 1 for each row.
     */
    Sprite buttonSprites[][] = new Sprite[3][2];
    Sprite selectBackground;
    /**
     * A 43 by 113 panel that paint rebuilds each frame from selectBackground and the button
     * frames, then draws at screen (450, 131).
     */
    PixelBuffer selectBuffer;
    Sprite listBackground;
    Sprite scrollUpArrow;
    Sprite scrollDownArrow;
    Sprite scrollSlider;
    Sprite typeFieldSprite;
    Sprite chooseColorSprite;
    Sprite introLogo;
    Point chooseColorOffset;
    Point introLogoOffset;
    /**
     * Set from the AllowTwoPlayer applet parameter; it gates the Two Player button in both paint
     * and buttonReleased.
     */
    boolean allowTwoPlayer = false;
    /**
     * A nonzero value from the UserID parameter skips name entry, disables Back on mode selection
     * and swaps in userHintLines.
     */
    int userId = 0;
    static final int MODE_ONE_PLAYER = 1;
    static final int MODE_TWO_PLAYER = 2;
    static final int COLOR_RED = 3;
    static final int COLOR_YELLOW = 4;
    /**
     * These constants index stateTexts and buttonLabels directly, so they must stay 0 to 23 with
     * no gaps, matching the 24 rows of each table.
     */
    static final int STATE_NAME_ENTRY = 0;
    static final int STATE_MODE_SELECT = 1;
    static final int STATE_COLOR_SELECT = 2;
    static final int STATE_INTRO_LOADING = 3;
    static final int STATE_CHAT = 4;
    static final int STATE_INVITE_LIST = 5;
    static final int STATE_INVITE_WAIT = 6;
    static final int STATE_SPRITE_LOAD = 7;
    static final int STATE_LOADING_HELP = 8;
    static final int STATE_CONNECT = 9;
    static final int STATE_INVITE_REFUSED = 10;
    static final int STATE_INVITE_DECLINED = 11;
    static final int STATE_INVITE_BUSY = 12;
    static final int STATE_MINIS_RELEASED = 13;
    static final int STATE_MINIS_RELEASED_INVITE = 14;
    static final int STATE_LEVEL_2_LOADING = 15;
    static final int STATE_RESULT_LOSE = 16;
    static final int STATE_RESULT_WIN = 17;
    static final int STATE_RESULT_FINISH = 18;
    static final int STATE_RESULT_FINISH_WIN = 19;
    static final int STATE_RESULT_INVITE_LOSE = 20;
    static final int STATE_RESULT_INVITE_WIN = 21;
    static final int STATE_RESULT_INVITE_FINISH = 22;
    static final int STATE_RESULT_INVITE_FINISH_WIN = 23;
    String backLabel = "Tilbage";
    /**
     * Replaces the mode-select text when userId is nonzero. Like most texts, it starts with six
     * blank lines, so the first real line lands at y 78 (12 + 6 × 11).
     */
    final String[] userHintLines = {"", "", "", "", "", "", "Klik på One Player for at starte spillet.", "Mens du deltager i konkurrencen, er det",
                                    "det ikke muligt at spille Two Player."};
    final String[] noTwoPlayerHintLines = {"", "", "", "", "", "", "Klik på One Player for at starte spillet."};
    /**
     * One row per state. The %s, %p, %h, %o, %C and %c tokens are filled in by expandPlaceholders
     * on every paint. Rows 11 and 12 are empty, so those states show no text.
     */
    final String[][] stateTexts = {{"", "", "", "", "", "", "Skriv dit navn"},
                                   {"", "", "", "", "", "", "Vælg om du vil spille alene", "eller sammen med nogen.", "", "Tryk One Player for at spille",
                                    "alene, eller Two Player for", "at finde nogen at spille sammen med."},
                                   {"", "", "", "", "", "", "Vælg om du vil spille Rød eller Gul."},
                                   {"", "", "", "", "", "", "Ok, så er det nu, så hold dig parat til", "start til at liste dig ind på M&M´s",
                                    "fabrikken. Men pas på! Alt hvad de laver", "på fabrikken er dødhemmeligt, så du skal", "holde godt øje med overvågningsrobotter,",
                                    "usynlige laserstråler og andre ting, som", "kan dræne dig for energi. Ellers gælder",
                                    "det bare om at komme frem og opsnuse", "alle de hemmeligheder, du kan finde.", "Lige...NU!"},
                                   {"Chatten", "Her kan du blive hængende og chatte til du har fundet en", "at spille med. Tryk på `Inviter´ for at starte et spil."},
                                   {"Inviter", "Marker den deltager på listen, ", "du gerne vil spille med og tryk på `OK´."},
                                   {"", "", "", "", "", "", "Et øjeblik.", "Jeg spørger lige, om %o vil være %c.",
                                    "Hvis det er OK, går spillet i gang med det samme.", "Tryk `Tilbage´, hvis du bliver træt af at vente på svar."},
                                   {"M&M´s Crazy Factory loader.", "", "Vent et øjeblik."},
                                   {"", "", "", "", "", "", "Hej, nå der er du!", "", "Hvis det er første gang, du skal ind og spille M&M´s",
                                    "Crazy Factory, kan det godt tage nogle minutter at", "downloade spillet. Hvor mange minutter afhænger af,",
                                    "hvor hurtig din Internetforbindelse er. Når du har", "downloaded spillet en gang, vil det gå hurtigere", "næste gang. Rigtig god fornøjelse!",
                                    "", "Indlæser resten af spillet"},
                                   {"", "", "", "", "", "", "Hej %p, kunne du tænke dig at spille",
                                    "et spil sammen med %o? Du spiller %C,", "og %o spiller %c."},
                                   {"", "", "", "", "", "", "Desværre. %o vil ikke spille sammen med dig.",
                                    "Prøv at spørge i chatten, om der er andre,", "der har lyst til at spille med dig."},
                                   new String[0], new String[0],
                                   {"", "", "", "", "", "", "NEJNEJNEJ!", "", "Det var det, vi havde frygtet.", "Du er kommet til at lukke de umodne",
                                    "MINIs løs på fabrikken. Så har du dem", "hængende over dig resten af vejen -", "og hvem ved, hvad de kan finde på?!",
                                    "Et godt råd er at bruge støvsugeren", "og se, om du ikke kan suge dem væk.", "Vi kan røbe, at det også er en god måde",
                                    "at skaffe sig points på."},
                                   {"", "", "", "", "", "", "NEJNEJNEJ!", "", "Det var det, vi havde frygtet.", "I er kommet til at lukke de umodne",
                                    "MINIs løs på fabrikken. Så har I dem", "hængende over jer resten af vejen - og", "hvem ved, hvad de kan finde på?! Et",
                                    "godt råd er at bruge støvsugeren og se,", "om I ikke kan suge dem væk.", "Vi kan røbe, at det også er en god måde",
                                    "at skaffe sig points på."},
                                   {"", "", "", "", "", "", "Indlæser resten af bane 2"},
                                   {"", "", "", "", "", "", "Ak ja, her må man sande, at intet varer", "evigt, uanset hvor godt det er...", "",
                                    "Men du nåede da at få en score på", "%s points. Det er desværre ikke nok", "til at få dig på high score listen.", "",
                                    "Men vi brænder selvfølgelig for at", "spille med dig igen. Hvis du har lyst til ", "at tage et nyt spil, så tryk på `Spil igen´"},
                                   {"", "", "", "", "", "", "Wow, det var ikke så ringe endda...", "Du landede simpelt hen på vores highscore",
                                    "liste med en score på %s points, ", "og dermed får du chancen for at vinde en",
                                    "af præmierne.", "", "Til gengæld nåede du ikke at få set hele",
                                    "spillet, så hvad med at tage en tur til?"},
                                   {"", "", "", "", "", "", "Flot, du har gennemført hele spillet med",
                                    "en score på %s points.", "", "Så har du en ret god chance for at komme",
                                    "på highscore listen og vinde en af", "præmierne, hvis du tager en tur mere.", "", "Rigtig god fornøjelse."},
                                   {"", "", "", "", "", "", "Du er da for vild!", "", "Du har både gennemført spillet OG er",
                                    "landet på highscore listen med", "%s points og muligheden for at", "vinde en af præmierne.", "",
                                    "Gad vide om det kan gøres bedre....?"},
                                   {"", "", "", "", "", "", "Ak ja, her må man sande, at intet varer", "evigt, uanset hvor godt det er...",
                                    "", "Men du nåede da at få en score på",
                                    "%s points. Det er desværre ikke nok", "til at få dig på high score listen.", "",
                                    "Men vi brænder selvfølgelig for at", "spille med dig igen."},
                                   {"", "", "", "", "", "", "Wow, det var ikke så ringe endda...", "Du landede simpelt hen på vores highscore",
                                    "liste med en score på %s points, ", "og dermed får du chancen for at vinde en",
                                    "af præmierne.", "", "Til gengæld nåede du ikke at få set hele",
                                    "spillet, så hvad med at tage en tur til?"},
                                   {"", "", "", "", "", "", "Flot, du har gennemført hele spillet med",
                                    "en score på %s points.", "", "Så har du en ret god chance for at komme",
                                    "på highscore listen og vinde en af", "præmierne, hvis du tager en tur mere.", "", "Rigtig god fornøjelse."},
                                   {"", "", "", "", "", "", "Du er da for vild!", "", "Du har både gennemført spillet OG er",
                                    "landet på highscore listen med", "%s points og muligheden for at", "vinde en af præmierne.", "",
                                    "Gad vide om det kan gøres bedre....?"}};
    /**
     * Pages 1 to 6 of the help screen. Page 0 is the STATE_LOADING_HELP row of stateTexts, so
     * helpPage runs from 0 to 6.
     */
    final String[][] helpTexts = {{"", "", "", "", "", "", "Gamepad", "", "Til venstre kan du se, hvor mange liv du",
                                   "har tilbage. Du starter med 1 liv og har 3 i", "overskud. Brug dem så godt du kan. Før og under",
                                   "spillet kan du vælge at pause, slukke for lyden", "eller afslutte spillet på knapperne til højre"},
                                  {"", "", "", "", "", "", "Styretaster", "", "Du kan styre med piletasterne til højre og venstre.",
                                   "Med Pil Op kan du hoppe, eller springe langt hvis du", "bruger den samtidig med, at du løber. Holdes",
                                   "CTRL-tasten nede, kan du med piletasterne se", "dig omkring på banen. Brug mellemrumstasten",
                                   "for at aktivere støvsugeren."},
                                  {"", "", "", "", "", "", "Støvsugeren", "", "Støvsugeren kan bruges til at fange de",
                                   "frække MINIs. Den ligger forskellige", "steder på banen, og du samler den op ved",
                                   "at løbe ind i den. Der er flere støvsugere", "at finde på banen, hvis du leder grundigt",
                                   "i alle kroge..."},
                                  {"", "", "", "", "", "", "Kasser, trampoliner og så videre", "", "På banen løber du ind i forhindringer, som ikke er",
                                   "farlige, men som derimod kan udnyttes til din fordel!", "Kasser, trampoliner og røde knapper for eksempel.",
                                   "Dem kan du skubbe, hoppe på og tænde eller slukke for,", "så du kan komme videre."},
                                  {"", "", "", "", "", "", "Fjender", "", "Der er fjender på banen! De fleste af dem kan",
                                   "du ødelægge ved at hoppe på dem, men vær på", "vagt, for nogle af dem kan ikke ødelægges og",
                                   "skal derfor for alt i verden undgås.", "De fjender, som kan smadres, giver selvfølgelig",
                                   "en klækkelig bonus, når du gør det."},
                                  {"", "", "", "", "", "", "MINIs", "", "MINIs på banen er også lidt farlige, fordi",
                                   "de er så umodne og uforsigtige. De kan ikke", "skade dig, men til gengæld kan de skubbe til dig.",
                                   "Det gælder om at få dem suget ind i støvsugeren.", "Og husk at jo flere MINIs du suger, jo flere", "points får du."}};
    /**
     * Up to three labels per state, index 0 being the top button. A button is drawn only when its
     * slot exists here and buttonEnabled allows it, so an enabled empty label still gets a blank
     * button. Rows 7 and 15 are empty, which gives the two loading states no buttons.
     */
    final String[][] buttonLabels = {{"OK"}, {"One Player", "Two player", backLabel}, {"Rød", "Gul", backLabel}, {"", "", "OK"}, {"One Player", "Inviter", backLabel}, {"OK", "", backLabel}, {"", "", backLabel}, new String[0], {"", "Næste tip", "Start"}, {"OK", "Nej tak"}, {"", "", backLabel}, {"", "", backLabel}, {"", "", backLabel}, {"OK"}, {"OK"}, new String[0], {"Spil igen", "", backLabel}, {"Spil igen", "", backLabel}, {"Spil igen", "", backLabel}, {"Spil igen", "", backLabel}, {"", "", backLabel}, {"", "", backLabel}, {"", "", backLabel}, {"", "", backLabel}};
    /**
     * Starting here makes the first paint load the menu sprites before any state that draws them.
     */
    int state = STATE_SPRITE_LOAD;
    int mode = -1;
    int chosenColor = -1;
    /**
     * Index of the first visible row, shared by chat and the invite list; setState resets it on
     * entry to either one.
     */
    int scrollOffset = 0;
    /**
     * Absolute row index of the last clicked invite-list entry; paint turns it into
     * selectedInviteId and opponentName.
     */
    int hoverLine = -1;
    /**
     * Reset to -1 and recomputed on every invite-list paint, so it only holds an id while the
     * clicked row is on screen.
     */
    long selectedInviteId = -1;
    final int chatCapacity = 100;
    /**
     * Index 0 holds the oldest line and index 99 the newest; addChatLine shifts the lines by one
     * for each new line.
     */
    String[] chatLines = new String[chatCapacity];
    /**
     * Frame index, 0 or 1, for each side-panel button; buttonPressed sets it and buttonReleased
     * clears it.
     */
    int[] selectedButtons = new int[3];
    /**
     * Rebuilt by every paint. mouseDown and the button handlers act on the values from the latest
     * paint.
     */
    boolean[] buttonEnabled = {true, true, true};
    /**
     * While set, each paint scrolls one row; mouseUp clears these flags and sliderDragging.
     */
    boolean scrollUpPressed;
    boolean scrollDownPressed;
    boolean sliderDragging;
    String serverHost;
    int serverPort;
    String opponentName;
    long chatSessionId = -1;
    /**
     * 0 shows the intro text of the help screen; 1 to 6 select helpTexts[helpPage - 1].
     */
    int helpPage = 0;

    /**
     * Key 10 is Enter and 27 is Escape. In name entry, Enter with a non-empty name changes state
     * before the key reaches textBox. In chat, keys edit gameState.commandLine, and Enter sends
     * the input as "name: text". Every key is reported as handled.
     */
    public final boolean keyDown(Event evt, int key) {
        if (state == STATE_NAME_ENTRY) {
            if (key == 10) {
                if (textBox.getText().length() != 0) {
                    setState(STATE_MODE_SELECT);
                }
            }
            textBox.handleKey(key);
            return true;
        } else if (state == STATE_CHAT) {
            gameState.commandLine.disabled = true;
            gameState.commandLine.handleKey(key);
            gameState.commandLine.disabled = false;
            if (key == 10) {
                try {
                    if (gameState.commandLine.getText().length() != 0) {
                        // The input is cleared once sendChat returns, which drops a failed send.
                        engine.gameServer.sendChat(textBox.getText() + ": " + gameState.commandLine.getText());
                        gameState.commandLine.clear();
                    }
                } catch (Exception e) {
                }
            }
            // Escape throws away the chat input without sending it.
            if (key == 27) {
                gameState.commandLine.clear();
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Drops chatLines[0], moves every other line up one slot and stores the new line at index 99,
     * so the buffer always holds the last 100 lines in arrival order.
     */
    private void addChatLine(String s) {
        System.arraycopy(chatLines, 1, chatLines, 0, chatCapacity - 1);
        chatLines[chatCapacity - 1] = s;
    }

    /**
     * Reads applet parameters and builds the name text box and the side-panel sprites. After each
     * resource load it increments loadingSteps and repaints, so a progress display can advance.
     * The sprites for the menu itself are loaded later, by loadSprites.
     */
    MenuScreen(GameEngine eng) {
        super(eng);
        eng.openMenuMusicPage();
        try {
            // A missing or non-numeric parameter throws inside the try and leaves the default:
            // false here, and 0 for UserID below.
            allowTwoPlayer = Integer.valueOf(eng.getParameter("AllowTwoPlayer")).intValue() != 0;
        } catch (Exception e) {

        }
        try {
            userId = Integer.valueOf(eng.getParameter("UserID"));
        } catch (Exception e) {

        }
        gameState = eng.game;
        buffer = gameState.screenBuffer;
        background = new Sprite(eng.guiBackgroundImage, eng);
        textBox = new CommandLine(gameState, gameState.hudBuffer);
        textBox.transparent = true;
        textBox.charSpacing = 1;
        textBox.disabled = true;
        textBox.loadFontImage("gfx/Font_menuitem_Bold.gif");
        eng.loadingSteps++;
        eng.repaint();
        textBox.maxLength = 18;
        textBox.setText(eng.getParameter("UserName"));
        // Built from the same hudBuffer that textBox was given, so paint can blit the rendered
        // name from it.
        nameField = new Sprite(gameState.hudBuffer.width, gameState.hudBuffer.height, gameState.hudBuffer.pixels);
        SpriteBank bank = gameState.resources.getSprite("sprites/select_buttons.sprite");
        eng.loadingSteps++;
        eng.repaint();
        // Each bank entry has two frames, 0 and 1, selected later through selectedButtons.
        buttonSprites[0][0] = bank.getImage(bank.findIndex("top_knap"), 0);
        buttonSprites[0][1] = bank.getImage(bank.findIndex("top_knap"), 1);
        buttonSprites[1][0] = bank.getImage(bank.findIndex("midt_knap"), 0);
        buttonSprites[1][1] = bank.getImage(bank.findIndex("midt_knap"), 1);
        buttonSprites[2][0] = bank.getImage(bank.findIndex("bund_knap"), 0);
        buttonSprites[2][1] = bank.getImage(bank.findIndex("bund_knap"), 1);
        Sprite scoreboard = new Sprite(eng.scoreboardImage, eng);
        PixelBuffer buf = new PixelBuffer(43, 113);
        // Blitting at (-450, -131) copies the scoreboard region that starts at (450, 131) into the
        // 43 by 113 buffer. paint draws the panel back at (450, 131), so the backdrop lines up
        // with the scoreboard.
        scoreboard.blit(buf, DrawCommandQueue.spriteTypes[0], -450, -131, 0);
        selectBackground = new Sprite(buf.width, buf.height, buf.pixels);
        selectBuffer = new PixelBuffer(43, 113);
        eng.drawContent(eng.getGraphics());
    }

    /**
     * Empties every slot, so the chat view starts blank.
     */
    void clearChatLines() {
        for (int i = 0; i < chatLines.length; i++) {
            chatLines[i] = null;
        }
    }

    /**
     * Releasing the mouse button releases the arrows and the slider drag.
     */
    public boolean mouseUp(Event evt, int x, int y) {
        scrollUpPressed = false;
        scrollDownPressed = false;
        sliderDragging = false;
        return true;
    }

    // Wraps a message into chat lines no wider than 199 pixels; continuation lines are indented.
    void addWrappedLine(String msg) {
        // A leading newline marks a system message. It is saved in prefix because trim below
        // removes it, and prefix is added to every wrapped piece. msg must be non-empty, since
        // charAt(0) is read before anything else.
        String prefix = "";
        if (msg.charAt(0) == '\n') {
            prefix += '\n';
        }
        msg = msg.trim();
        // Holds the index of the last space seen after the first word, which is the preferred cut
        // point.
        int charsThatFit = 0;
        do {
            int pos = 0;
            int width = 0;
            int wrapX = 0;
            // firstWord becomes true at the first non-space character, so leading spaces,
            // including the three-space indent of a continuation, are never taken as cut points.
            boolean firstWord = false;
            boolean wrapped = false;
            for (; pos < msg.length(); pos++) {
                char c = msg.charAt(pos);
                width += textBox.getGlyphAdvance(c);
                if (c == ' ') {
                    if (firstWord) {
                        wrapped = true;
                        charsThatFit = pos;
                    }
                    continue;
                }
                firstWord = true;
                // The width counts every character so far, spaces included. Example: if the width
                // passes 199 inside the third word and a space followed the second word, the line
                // is cut at that space. A single word wider than 199 is cut at the character that
                // overflowed.
                if (width > 199) {
                    if (wrapped) {
                        addChatLine(prefix + msg.substring(0, charsThatFit));
                        msg = msg.substring(charsThatFit).trim();
                        if (msg.length() != 0) {
                            // The remainder is indented by three spaces and scanned again from its
                            // start, with the indent counting toward its width.
                            msg = "   " + msg;
                            wrapX = 1;
                        }
                    } else {
                        addChatLine(prefix + msg.substring(0, pos));
                        msg = msg.substring(pos).trim();
                        if (msg.length() != 0) {
                            msg = "   " + msg;
                            wrapX = 1;
                        }
                    }
                    break;
                }
            }
            // After a wrap the do loop restarts on the remainder. Otherwise the rest fits and is
            // added as the last line. An empty remainder leaves wrapX at 0 and adds nothing.
            if (wrapX != 0) {
                if (firstWord) {
                    continue;
                }
            }
            if (msg.length() > 0) {
                addChatLine(prefix + msg);
            }
            return;
        } while (true);
    }

    // Replaces every occurrence of a two-character token.
    private String replaceToken(String s, String token, String replacement) {
        // Only two-character tokens work, since the text after a match resumes at pos + 2.
        // Scanning continues after the inserted text, so a replacement that contains the token is
        // not expanded again. For example, replacing %o with "%o!" in "a %o" gives "a %o!" and
        // stops.
        int from = 0;
        do {
            int pos = s.indexOf(token, from);
            if (pos != -1) {
                s = s.substring(0, pos) + replacement + s.substring(pos + 2);
                from = pos + replacement.length();
            } else {
                return s;
            }
        } while (true);
    }

    /**
     * Draws one frame into buffer: background, logo, state text, buttons, then the list or
     * progress widgets. It copies the frame to the screen at (110, 13), draws the side panel, and
     * finally runs the per-state actions that change screens. mouseDown receives screen
     * coordinates, which are the buffer positions used here plus (110, 13).
     */
    void paint(Graphics g) {
        background.blit(buffer, DrawCommandQueue.spriteTypes[0], 0, 0, 0);
        switch (state) {
        // There is no break, so colour selection draws its prompt and then the logo, like the
        // states below. STATE_SPRITE_LOAD is not listed, so the first paint uses no sprite that
        // loadSprites has yet to load.
        case STATE_COLOR_SELECT:
            chooseColorSprite.blit(buffer, DrawCommandQueue.spriteTypes[1], 160 + chooseColorOffset.x, 112 + chooseColorOffset.y, 0);
        case STATE_NAME_ENTRY:
        case STATE_MODE_SELECT:
        case STATE_INTRO_LOADING:
        case STATE_INVITE_WAIT:
        case STATE_LOADING_HELP:
        case STATE_CONNECT:
        case STATE_INVITE_REFUSED:
        case STATE_MINIS_RELEASED:
        case STATE_MINIS_RELEASED_INVITE:
        case STATE_LEVEL_2_LOADING:
        case STATE_RESULT_LOSE:
        case STATE_RESULT_WIN:
        case STATE_RESULT_FINISH:
        case STATE_RESULT_FINISH_WIN:
        case STATE_RESULT_INVITE_LOSE:
        case STATE_RESULT_INVITE_WIN:
        case STATE_RESULT_INVITE_FINISH:
        case STATE_RESULT_INVITE_FINISH_WIN:
            introLogo.blit(buffer, DrawCommandQueue.spriteTypes[1], 160 + introLogoOffset.x, 112 + introLogoOffset.y, 0);
            break;
        default:
            break;
        }
        // Texts and buttons are skipped until the font image is loaded.
        if (textBox.font != null) {
            String[] lines = stateTexts[state];
            switch (state) {
            case STATE_MODE_SELECT:
                if (userId != 0) {
                    lines = userHintLines;
                } else if (!allowTwoPlayer) {
                    lines = noTwoPlayerHintLines;
                }
                break;
            case STATE_LOADING_HELP:
                // Page 0 keeps the stateTexts row.
                if (helpPage != 0) {
                    lines = helpTexts[helpPage - 1];
                }
                // Example: helpPage 0 gives "1/7", since there are six help pages plus the intro
                // page. The label is right-aligned to x 310 at y 78, the row of the first
                // non-blank text line.
                String label = "" + (helpPage + 1) + "/" + (helpTexts.length + 1);
                textBox.drawText(buffer, label, 310 - textBox.measureText(label), 78);
                break;
            default:
                break;
            }
            for (int i = 0; i < lines.length; i++) {
                // Row i is drawn at y = 12 + 11i after placeholder expansion.
                textBox.drawText(buffer, expandPlaceholders(lines[i]), 12, 12 + i * 11);
            }
            // All three buttons start enabled each frame, and the switch below turns off the ones
            // the state does not allow.
            buttonEnabled[0] = true;
            buttonEnabled[1] = true;
            buttonEnabled[2] = true;
            switch (state) {
            case STATE_NAME_ENTRY:
                if (textBox.getText().length() == 0) {
                    buttonEnabled[0] = false;
                }
                break;
            case STATE_MODE_SELECT:
                // Two Player needs the server connection and the AllowTwoPlayer parameter. A nonzero
                // UserID also turns off the back button, matching the check in buttonReleased.
                if (engine.gameServer.socket == null || !allowTwoPlayer) {
                    buttonEnabled[1] = false;
                }
                if (userId != 0) {
                    buttonEnabled[2] = false;
                }
                break;
            case STATE_INTRO_LOADING:
                buttonEnabled[0] = false;
                buttonEnabled[1] = false;
                break;
            case STATE_CHAT:
                break;
            case STATE_INVITE_LIST:
                buttonEnabled[1] = false;
                // This value comes from the previous paint, because the list below recomputes it
                // later in this frame.
                if (selectedInviteId == -1) {
                    buttonEnabled[0] = false;
                }
                break;
            case STATE_INVITE_WAIT:
                buttonEnabled[0] = false;
                buttonEnabled[1] = false;
                break;
            case STATE_LOADING_HELP:
                buttonEnabled[0] = false;
                // Start stays off until at least one load step is done; buttonReleased checks the same
                // condition.
                if (gameState.loadedSteps <= 0) {
                    buttonEnabled[2] = false;
                }
                break;
            case STATE_CONNECT:
                break;
            case STATE_INVITE_REFUSED:
                buttonEnabled[0] = false;
                buttonEnabled[1] = false;
                break;
            case STATE_RESULT_FINISH:
            case STATE_RESULT_FINISH_WIN:
            case STATE_RESULT_WIN:
            case STATE_RESULT_LOSE:
                buttonEnabled[1] = false;
                break;
            case STATE_INVITE_DECLINED:
            case STATE_INVITE_BUSY:
            case STATE_RESULT_INVITE_LOSE:
            case STATE_RESULT_INVITE_WIN:
            case STATE_RESULT_INVITE_FINISH:
            case STATE_RESULT_INVITE_FINISH_WIN:
                buttonEnabled[0] = false;
                buttonEnabled[1] = false;
                break;
            default:
                break;
            }
            // A slot beyond the state's label count is never drawn, whatever buttonEnabled says.
            // Button i sits at buffer y 125 + 37i, with its label right-aligned to x 315.
            for (int i = 0; i < buttonLabels[state].length; i++) {
                if (buttonEnabled[i]) {
                    menuItemSprite.blit(buffer, DrawCommandQueue.spriteTypes[1], 235, i * 37 + 125, 0);
                    String label = buttonLabels[state][i];
                    textBox.drawText(buffer, label, 315 - textBox.measureText(label), i * 37 + 125);
                }
            }
        }
        switch (state) {
        // The typed name is rendered and drawn over the type-field box.
        case STATE_NAME_ENTRY:
            textBox.highlightOn = true;
            textBox.renderTextBlack();
            typeFieldSprite.blit(buffer, DrawCommandQueue.spriteTypes[0], 12, 100, 0);
            nameField.blit(buffer, DrawCommandQueue.spriteTypes[1], 12, 101, 0);
            break;
        case STATE_CHAT:
        {
            listBackground.blit(buffer, DrawCommandQueue.spriteTypes[0], 12, 55, 0);
            // While an arrow flag is set, each paint moves the view by one line. Both flags are
            // cleared in mouseUp.
            if (scrollUpPressed) {
                scrollUpArrow.blit(buffer, DrawCommandQueue.spriteTypes[0], 210, 58, 0);
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            if (scrollDownPressed) {
                scrollDownArrow.blit(buffer, DrawCommandQueue.spriteTypes[0], 210, 200, 0);
                // 89 is the highest offset; it shows slots 89 to 99, the last 11 lines.
                if (scrollOffset < chatCapacity - 11) {
                    scrollOffset++;
                }
            }
            // Maps offsets 0 to 89 onto slider positions 83 to 197. For example, offset 44 gives
            // 83 + 5016 / 89 = 139, and the slider is drawn 13 pixels above that.
            int sliderY = 83 + scrollOffset * 114 / (chatCapacity - 11);
            scrollSlider.blit(buffer, DrawCommandQueue.spriteTypes[0], 209, sliderY - 13, 0);
            gameState.commandLine.highlightOn = true;
            gameState.commandLine.renderTextWhite();
            gameState.commandLine.highlightOn = false;
            // The chat input line is drawn from hudBuffer straight to the screen, below the main
            // buffer.
            gameState.hudBuffer.drawImage(g, 110, 247, engine);
            for (int i = 0; i < 11; i++) {
                int li = i + scrollOffset;
                // li stays within 0 to 99 because scrollOffset is kept at 89 or less.
                if (chatLines[li] != null) {
                    try {
                        // Lines starting with a newline are system messages drawn in a fixed colour.
                        if (chatLines[li].charAt(0) == '\n') {
                            textBox.useSolidColor = true;
                            textBox.solidColor = 0xff53a3a7;
                            textBox.drawText(buffer, chatLines[li].substring(1), 17, 57 + i * 14);
                            textBox.useSolidColor = false;
                        } else {
                            textBox.drawText(buffer, chatLines[li], 17, 57 + i * 14);
                        }
                    } catch (Exception exc) {

                    }
                }
            }
        }
        break;
        case STATE_INVITE_LIST:
        {
            listBackground.blit(buffer, DrawCommandQueue.spriteTypes[0], 12, 55, 0);
            int userCount = engine.gameServer.playerNames.size();
            if (scrollUpPressed) {
                scrollUpArrow.blit(buffer, DrawCommandQueue.spriteTypes[0], 210, 58, 0);
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            if (scrollDownPressed) {
                scrollDownArrow.blit(buffer, DrawCommandQueue.spriteTypes[0], 210, 200, 0);
                // With 11 or fewer players, userCount - 11 is zero or less and the offset cannot
                // grow.
                if (scrollOffset < userCount - 11) {
                    scrollOffset++;
                }
            }
            // Math.max keeps the divisor at least 1 when the whole list fits on screen.
            int sliderY = 83 + scrollOffset * 114 / Math.max(1, userCount - 11);
            scrollSlider.blit(buffer, DrawCommandQueue.spriteTypes[0], 209, sliderY - 13, 0);
            try {
                selectedInviteId = -1;
                // Names and ids are walked in two parallel enumerations, and the code relies on
                // both returning entries in the same order. The first loop skips scrollOffset
                // entries to reach the first visible row.
                Enumeration nameEnum = engine.gameServer.playerNames.elements();
                Enumeration keyEnum = engine.gameServer.playerNames.keys();
                String playerName = null;
                Long playerId = null;
                for (int i = 0; i < scrollOffset; i++) {
                    playerName = (String) nameEnum.nextElement();
                    playerId = (Long) keyEnum.nextElement();
                }
                textBox.useSolidColor = true;
                for (int i = 0; i < 11; i++) {
                    if (i + scrollOffset >= userCount) {
                        break;
                    }
                    playerName = (String) nameEnum.nextElement();
                    playerId = (Long) keyEnum.nextElement();
                    int y = 57 + i * 14;
                    // The clicked row gets a filled highlight box and becomes the invitation
                    // target and the opponentName used by the invite texts.
                    if (i + scrollOffset == hoverLine) {
                        textBox.solidColor = 0xc8c8c8;
                        for (int py = y; py < y + 14; py++) {
                            for (int px = 15; px < 210; px++) {
                                buffer.pixels[px + py * buffer.width] = 0x188c96;
                            }
                        }
                        selectedInviteId = playerId.intValue();
                        opponentName = playerName;
                    } else {
                        textBox.solidColor = 0;
                    }
                    textBox.drawText(buffer, playerName, 17, y);
                }
            } catch (Exception e) {

            }
            textBox.useSolidColor = false;
        }
        break;
        case STATE_LOADING_HELP:
            // The help screen shows loadProgress out of 14 at y 196; level-2 loading shows
            // spriteLoadProgress out of 10 at y 98.
            drawProgressBar(gameState.loadProgress, 14, 196);
            break;
        case STATE_LEVEL_2_LOADING:
            drawProgressBar(gameState.spriteLoadProgress, 10, 98);
            break;
        default:
            break;
        }
        // The composed buffer goes to the screen first. The side panel is then rebuilt from its
        // backdrop plus the current frame of each button.
        buffer.drawImage(g, 110, 13, engine);
        selectBackground.blit(selectBuffer, DrawCommandQueue.spriteTypes[0], 0, 0, 0);
        buttonSprites[0][selectedButtons[0]].blit(selectBuffer, DrawCommandQueue.spriteTypes[1], -1, -13, 0);
        buttonSprites[1][selectedButtons[1]].blit(selectBuffer, DrawCommandQueue.spriteTypes[1], -1, -13, 0);
        buttonSprites[2][selectedButtons[2]].blit(selectBuffer, DrawCommandQueue.spriteTypes[1], -1, 70, 0);
        selectBuffer.drawImage(g, 450, 131, engine);
        switch (state) {
        case STATE_SPRITE_LOAD:
            // Runs only once, because setState leaves STATE_SPRITE_LOAD. A nonzero userId skips
            // name entry.
            loadSprites();
            engine.startGameThread();
            if (userId == 0) {
                setState(STATE_NAME_ENTRY);
            } else {
                setState(STATE_MODE_SELECT);
            }
            break;
        case STATE_LEVEL_2_LOADING:
            // Level 2 starts once more than one load step is done: the map is loaded, the sound
            // pause follows the game's mute flag, and the game becomes the current screen.
            if (gameState.loadedSteps > 1) {
                gameState.loadLevelMap();
                engine.soundManager.setPaused(gameState.muted);
                engine.activeDelay = 10;
                engine.openGameMusicPage();
                engine.currentScreen = gameState;
            }
            break;
        }
    }

    /**
     * Handles the release of button id 0 to 2 (top to bottom), depending on state. It clears the
     * pressed frame first, so the panel redraws the button released whatever the state does. Where
     * paint disables a button, the matching case here either repeats the check or has no action.
     */
    public void buttonReleased(int id) {
        selectedButtons[id] = 0;
        switch (state) {
        case STATE_NAME_ENTRY:
            switch (id) {
            case 0:
                if (textBox.getText().length() != 0) {
                    setState(STATE_MODE_SELECT);
                }
                break;
            default:
                break;
            }
            break;
        case STATE_MODE_SELECT:
            switch (id) {
            case 0:
                mode = MODE_ONE_PLAYER;
                setState(STATE_COLOR_SELECT);
                break;
            case 1:
                if (engine.gameServer.socket != null && allowTwoPlayer) {
                    mode = MODE_TWO_PLAYER;
                    setState(STATE_CHAT);
                }
                break;
            case 2:
                if (userId == 0) {
                    setState(STATE_NAME_ENTRY);
                }
                break;
            default:
                break;
            }
            break;
        case STATE_COLOR_SELECT:
            switch (id) {
            case 0:
                // The chosen colour is used at game start. One player goes to the help and loading
                // screen; two player enters STATE_INVITE_WAIT, whose entry action sends the
                // invitation.
                chosenColor = COLOR_RED;
                if (mode == MODE_ONE_PLAYER) {
                    setState(STATE_LOADING_HELP);
                } else {
                    setState(STATE_INVITE_WAIT);
                }
                break;
            case 1:
                chosenColor = COLOR_YELLOW;
                if (mode == MODE_ONE_PLAYER) {
                    setState(STATE_LOADING_HELP);
                } else {
                    setState(STATE_INVITE_WAIT);
                }
                break;
            case 2:
                // Back returns to where colour selection was entered from, which depends on mode.
                if (mode == MODE_ONE_PLAYER) {
                    setState(STATE_MODE_SELECT);
                } else {
                    setState(STATE_INVITE_LIST);
                }
                break;
            default:
                break;
            }
            break;
        case STATE_INTRO_LOADING:
            switch (id) {
            case 2:
            {
                // Red resets the player states and yellow swaps them; any other value leaves them
                // as they are.
                switch (chosenColor) {
                case COLOR_RED:
                    gameState.resetPlayerStates();
                    break;
                case COLOR_YELLOW:
                    gameState.swapPlayerStates();
                    break;
                default:
                    break;
                }
                gameState.resetLevel();
                if (mode == MODE_TWO_PLAYER) {
                    // Two-player games pass the socket and isHost flag to the game before it
                    // becomes the current screen.
                    gameState.connect(socket, isHost);
                }
                engine.activeDelay = 10;
                engine.currentScreen = gameState;
            }
            break;
            default:
                break;
            }
            break;
        case STATE_CHAT:
            switch (id) {
            case 0:
                mode = MODE_ONE_PLAYER;
                setState(STATE_COLOR_SELECT);
                break;
            case 1:
                mode = MODE_TWO_PLAYER;
                setState(STATE_INVITE_LIST);
                break;
            case 2:
                setState(STATE_MODE_SELECT);
                break;
            default:
                break;
            }
            break;
        case STATE_INVITE_LIST:
            switch (id) {
            case 0:
                if (selectedInviteId != -1) {
                    setState(STATE_COLOR_SELECT);
                }
                break;
            case 2:
                setState(STATE_CHAT);
                break;
            default:
                break;
            }
            break;
        case STATE_INVITE_WAIT:
            switch (id) {
            case 2:
                setState(STATE_COLOR_SELECT);
                break;
            default:
                break;
            }
            break;
        case STATE_LOADING_HELP:
            switch (id) {
            case 1:
                helpPage++;
                // Cycles from 0 to 6; from page 6, 7 % 7 brings it back to 0.
                helpPage %= helpTexts.length + 1;
                break;
            case 2:
                if (gameState.loadedSteps > 0) {
                    setState(STATE_INTRO_LOADING);
                }
                break;
            default:
                break;
            }
            break;
        case STATE_CONNECT:
            switch (id) {
            case 0:
                // For browser type 2, the Netscape privilege is requested first. Catching
                // Throwable also covers the case where the class is absent.
                if (GameEngine.browserType == 2) {
                    try {
                        PrivilegeManager.enablePrivilege("TerminalEmulator");
                    } catch (Throwable t) {
                    }
                }
                try {
                    // The acceptance is sent only after the socket to serverHost and serverPort
                    // opens. If the socket fails, no reply is sent and the screen returns to chat.
                    socket = new Socket(serverHost, serverPort);
                    isHost = false;
                    engine.gameServer.sendInviteResponse(engine.gameServer.remotePlayerId, true);
                    setState(STATE_LOADING_HELP);
                } catch (Exception exp) {
                    setState(STATE_CHAT);
                }
                break;
            case 1:
                // Declining sends a negative response and returns to chat.
                engine.gameServer.sendInviteResponse(engine.gameServer.remotePlayerId, false);
                setState(STATE_CHAT);
                break;
            default:
                break;
            }
            break;
        case STATE_MINIS_RELEASED:
        case STATE_MINIS_RELEASED_INVITE:
            // Any button leaves the MINIs messages.
            setState(STATE_LEVEL_2_LOADING);
            break;
        case STATE_RESULT_LOSE:
        case STATE_RESULT_WIN:
        case STATE_RESULT_FINISH:
        case STATE_RESULT_FINISH_WIN:
            switch (id) {
            case 0:
                // Play again goes back through the help and loading screen; Back returns to mode
                // selection.
                setState(STATE_LOADING_HELP);
                break;
            case 2:
                setState(STATE_MODE_SELECT);
                break;
            default:
                break;
            }
            break;
        case STATE_INVITE_DECLINED:
        case STATE_RESULT_INVITE_LOSE:
        case STATE_RESULT_INVITE_WIN:
        case STATE_RESULT_INVITE_FINISH:
        case STATE_RESULT_INVITE_FINISH_WIN:
            switch (id) {
            case 2:
                setState(STATE_CHAT);
                break;
            default:
                break;
            }
            break;
        case STATE_INVITE_BUSY:
            switch (id) {
            case 2:
                setState(STATE_MODE_SELECT);
                break;
            default:
                break;
            }
            break;
        case STATE_INVITE_REFUSED:
            switch (id) {
            case 2:
                setState(STATE_CHAT);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs the exit action of the current state, then the entry action of s, and only then stores
     * s, so both actions still see the old state. Calling it with the current state runs both
     * actions again.
     */
    public void setState(int s) {
        // Leave the current state first, then enter the new one.
        switch (state) {
        case STATE_NAME_ENTRY:
            gameState.commandLine.clear();
            gameState.commandLine.highlightOn = false;
            gameState.commandLine.renderTextWhite();
            break;
        case STATE_CHAT:
        {
            gameState.commandLine.clear();
            gameState.commandLine.highlightOn = false;
            gameState.commandLine.renderTextWhite();
            // The cleared input strip is drawn to the screen at once, since paint draws it only in
            // chat.
            Graphics g = engine.getGraphics();
            gameState.hudBuffer.drawImage(g, 110, 247, engine);
            g.dispose();
            // Announced before leaveChat. The leading newline makes this a system message.
            engine.gameServer.sendChat("" + '\n' + textBox.getText() + " forlader chatten.");
            try {
                engine.gameServer.leaveChat();
            } catch (Exception e5) {

            }
        }
        break;
        case STATE_INVITE_WAIT:
            // closeListener runs whichever way the wait state is left.
            engine.gameServer.closeListener();
            break;
        default:
            break;
        }
        switch (s) {
        case STATE_NAME_ENTRY:
            textBox.rendered = false;
            break;
        case STATE_CHAT:
        {
            clearChatLines();
            // Starting at offset 89 shows the newest 11 lines.
            scrollOffset = chatCapacity - 11;
            gameState.commandLine.clear();
            try {
                // A failed joinChat keeps the previous chatSessionId; the entry message below is
                // sent either way.
                chatSessionId = engine.gameServer.joinChat(textBox.getText());
            } catch (Exception exc) {

            }
            engine.gameServer.sendChat("" + '\n' + textBox.getText() + " kommer ind i chatten.");
        }
        break;
        case STATE_INVITE_LIST:
            scrollOffset = 0;
            break;
        case STATE_INVITE_WAIT:
            // The invitee is offered the other colour: choosing red offers yellow, and choosing
            // yellow offers red.
            engine.gameServer.sendInvite(textBox.getText(), selectedInviteId, chosenColor == COLOR_RED ? COLOR_YELLOW : COLOR_RED);
            break;
        // There is no break: entering help resets the page and then, like STATE_LEVEL_2_LOADING, sets
        // activeDelay to 150.
        case STATE_LOADING_HELP:
            helpPage = 0;
        case STATE_LEVEL_2_LOADING:
            engine.activeDelay = 150;
            break;
        }
        state = s;
    }

    /**
     * Returns control to the menu: it pauses sound, shows the MINIs message for the current mode,
     * makes this screen current and opens the menu music page.
     */
    void start() {
        engine.soundManager.setPaused(true);
        if (mode == MODE_TWO_PLAYER) {
            setState(STATE_MINIS_RELEASED_INVITE);
        } else {
            setState(STATE_MINIS_RELEASED);
        }
        engine.currentScreen = this;
        engine.openMenuMusicPage();
    }

    /**
     * Picks the result screen from three facts. Two-player mode selects the INVITE variants,
     * enteredHighscore the _WIN variants, and level 3 the FINISH variants.
     */
    void chooseResultState() {
        if (mode == MODE_TWO_PLAYER) {
            if (engine.gameServer.enteredHighscore) {
                if (engine.game.level == 3) {
                    setState(STATE_RESULT_INVITE_FINISH_WIN);
                } else {
                    setState(STATE_RESULT_INVITE_WIN);
                }
            } else {
                if (engine.game.level == 3) {
                    setState(STATE_RESULT_INVITE_FINISH);
                } else {
                    setState(STATE_RESULT_INVITE_LOSE);
                }
            }
        } else {
            if (engine.gameServer.enteredHighscore) {
                if (engine.game.level == 3) {
                    setState(STATE_RESULT_FINISH_WIN);
                } else {
                    setState(STATE_RESULT_WIN);
                }
            } else {
                if (engine.game.level == 3) {
                    setState(STATE_RESULT_FINISH);
                } else {
                    setState(STATE_RESULT_LOSE);
                }
            }
        }
    }

    public void buttonPressed(int id) {
        selectedButtons[id] = 1;
    }

    // Draws a framed bar filled in proportion to value / total.
    void drawProgressBar(int value, int total, int y) {
        // endX = 15 + 195 × value / total. For example, value 7 of 14 gives 15 + 97 = 112, and
        // value equal to total gives 210, just inside the frame edge at x 211.
        int endX = 15 + (195 * value) / total;
        // The frame has horizontal lines at y and y + 17, from x 13 to 211, and vertical lines at
        // x 13 and 211.
        for (int x = 13; x < 212; x++) {
            buffer.pixels[x + y * buffer.width] = 0;
            buffer.pixels[x + (y + 17) * buffer.width] = 0;
        }
        for (int py = y; py < y + 18; py++) {
            buffer.pixels[13 + py * buffer.width] = 0;
            buffer.pixels[211 + py * buffer.width] = 0;
        }
        // The fill leaves a one-pixel gap inside the frame: rows y + 2 to y + 15, and columns 15
        // up to endX - 1.
        for (int py = y + 2; py < y + 16; py++) {
            for (int px = 15; px < endX; px++) {
                buffer.pixels[px + py * buffer.width] = 0x188c96;
            }
        }
    }

    void loadSprites() {
        // activeDelay is raised to 1000 while the sprite banks load and set back to 10 afterwards.
        engine.activeDelay = 1000;
        SpriteBank bank = gameState.resources.getSprite("sprites/menuitem.sprite");
        menuItemSprite = bank.getImage(bank.findIndex("menuitem"), 0);
        bank = gameState.resources.getSprite("sprites/listgui.sprite");
        listBackground = bank.getImage(bank.findIndex("listbg"), 0);
        scrollUpArrow = bank.getImage(bank.findIndex("pilop"), 0);
        scrollDownArrow = bank.getImage(bank.findIndex("pilned"), 0);
        scrollSlider = bank.getImage(bank.findIndex("slider"), 0);
        typeFieldSprite = bank.getImage(bank.findIndex("typefield"), 0);
        chooseColorSprite = bank.getImage(bank.findIndex("choose_color"), 0);
        // These frame offsets are added to (160, 112) when paint draws the colour prompt and the
        // logo.
        chooseColorOffset = bank.getFrameOffset(bank.findIndex("choose_color"), 0, 0);
        introLogo = bank.getImage(bank.findIndex("intro_logo"), 0);
        introLogoOffset = bank.getFrameOffset(bank.findIndex("intro_logo"), 0, 0);
        engine.activeDelay = 10;
    }

    public boolean mouseDown(Event evt, int x, int y) {
        // The number of scrollable rows: all 100 chat slots, or the current player count.
        int rowCount = 0;
        switch (state) {
        case STATE_CHAT:
            rowCount = chatCapacity;
            break;
        case STATE_INVITE_LIST:
            rowCount = engine.gameServer.playerNames.size();
            break;
        default:
            break;
        }
        switch (state) {
        // There is no break, so the invite list also gets the scroll controls of the chat case. A
        // click in the list area, screen (122, 70) to (317, 223), selects row scrollOffset + (y -
        // 70) / 14; for example, y 100 gives row scrollOffset + 2.
        case STATE_INVITE_LIST:
            if (x >= 122 && y >= 70 && x < 317 && y < 223) {
                y -= 70;
                hoverLine = scrollOffset + y / 14;
            }
        case STATE_CHAT:
            // The scroll column spans screen x 318 to 329: the up arrow at y 69 to 80, the slider
            // track at 83 to 208, the down arrow at 211 to 222.
            if (x >= 318 && x < 330) {
                if (y >= 69 && y < 81) {
                    scrollUpPressed = true;
                }
                if (y >= 83 && y < 209) {
                    // Maps the click to an offset and clamps it to 0 to rowCount - 11. For
                    // example, in chat, y 146 gives (146 - 89) × 89 / 114 = 44.
                    scrollOffset = ((y - 6) - 83) * (rowCount - 11) / 114;
                    if (scrollOffset > (rowCount - 11)) {
                        scrollOffset = rowCount - 11;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    sliderDragging = true;
                }
                if (y >= 211 && y < 223) {
                    scrollDownPressed = true;
                }
            }
            break;
        default:
            break;
        }
        // Buttons occupy screen x 346 to 429 and y 138 + 37i to 153 + 37i. Only the first enabled
        // hit is pressed, and its index is also stored in engine.pressedButton.
        for (int i = 0; i < buttonLabels[state].length; i++) {
            if (buttonEnabled[i]) {
                if (x > 345 && x < 430 && y >= i * 37 + 125 + 13 && y < i * 37 + 125 + 16 + 13) {
                    engine.pressedButton = i;
                    buttonPressed(i);
                    break;
                }
            }
        }
        return true;
    }

    void showHelp() {
        setState(STATE_LOADING_HELP);
    }

    /**
     * Uses STATE_INVITE_REFUSED, whose text names the opponent; the STATE_INVITE_DECLINED row of
     * stateTexts is empty.
     */
    void showInviteDeclined() {
        setState(STATE_INVITE_REFUSED);
    }

    /**
     * Acts only while a slider press from mouseDown is active, recomputing the offset with the
     * same mapping. Example: 5 players give rowCount - 11 = -6, so the offset clamps first to -6
     * and then to 0.
     */
    public boolean mouseDrag(Event evt, int x, int y) {
        if (sliderDragging) {
            int rowCount = 0;
            switch (state) {
            case STATE_CHAT:
                rowCount = chatCapacity;
                break;
            case STATE_INVITE_LIST:
                rowCount = engine.gameServer.playerNames.size();
                break;
            default:
                return true;
            }
            scrollOffset = ((y - 6) - 83) * (rowCount - 11) / 114;
            if (scrollOffset > (rowCount - 11)) {
                scrollOffset = rowCount - 11;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        return true;
    }

    /**
     * %s becomes the first player's distance cast to int, and stays untouched until players[0]
     * exists. indexOf is case-sensitive, so %C and %c are replaced independently.
     */
    private String expandPlaceholders(String line) {
        if (gameState != null && gameState.players[0] != null) {
            line = replaceToken(line, "%s", "" + (int) gameState.players[0].distance);
        }
        // %p is the typed name and %h is empty or "ikke " depending on enteredHighscore. %o is the
        // opponent's name, %C this player's colour and %c the other colour.
        return replaceToken(replaceToken(replaceToken(replaceToken(replaceToken(line, "%p", textBox.getText()), "%h", engine.gameServer.enteredHighscore ? "" : "ikke "),
                                         "%o", opponentName), "%C", chosenColor == COLOR_RED ? "rød" : "gul"), "%c", chosenColor == COLOR_YELLOW ? "rød" : "gul");
    }

    void cleanup() {
    }
}
