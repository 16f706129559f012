/*
 * Shows a five-item text menu and turns held keys into moves of the selection or calls back into
 * the midlet. keyPressed and keyReleased only record the current key. Each handleInput call maps
 * that key to a game action and acts at most once per press. paint draws a highlight bar behind
 * the selected label, then a soft-key bar labelled for that item. Nothing is handled or drawn
 * until show is called, and release drops the midlet, font and canvas references.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu implements Screen, CommandListener {
    private static final int MENU_ITEM_COUNT = 5;

    /**
     * Each row holds four consecutive lines of /languagetext.txt: index 0 is the item label and
     * indexes 2 and 3 are the left and right soft-key labels; index 1 is not read in this class.
     */
    public static final String[][] texts = loadTexts();

    private GameMidlet midlet;
    private GameCanvas2 canvas;
    private Font font;
    private int lineHeight;
    private int selected;
    private int pressedKey;

    // Key repeat tracking
    private int repeatCount;
    private int lastKey;

    private boolean visible;

    public TextMenu(GameMidlet midlet, GameCanvas2 gameCanvas) {
        Command[][] softKeys = {
            {
                new Command(texts[0][2], Command.OK, 0),
                new Command(texts[0][3], Command.EXIT, 0),
            },
            {
                new Command(texts[1][2], Command.OK, 0),
                new Command(texts[1][3], Command.EXIT, 0),
            },
            {
                new Command(texts[2][2], Command.OK, 0),
                new Command(texts[2][3], Command.EXIT, 0),
            },
            {
                new Command(texts[3][2], Command.OK, 0),
                new Command(texts[3][3], Command.EXIT, 0),
            },
            {
                new Command(texts[4][2], Command.OK, 0),
                new Command(texts[4][3], Command.EXIT, 0),
            },
        };

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        this.midlet = midlet;
        canvas = gameCanvas;
        // -9999 means no key is held; keyReleased restores it, and handleInput then skips
        // getGameAction.
        pressedKey = -9999;
        lastKey = -9999;
        // Height of the soft-key bar drawn along the bottom edge.
        lineHeight = font.getHeight() + 2;
    }

    public final void release() {
        visible = false;
        midlet = null;
        font = null;
        canvas = null;
    }

    public final void handleInput() {
        if (!visible) {
            return;
        }

        int gameAction = -9999;
        if (pressedKey != -9999) {
            try {
                gameAction = canvas.getGameAction(pressedKey);
            } catch (Exception e) {
                gameAction = -9999;
            }
        }

        // A held key keeps pressedKey unchanged, so repeatCount is 0 only on the first call after
        // the key changes; later calls see 1, 2 and so on and do nothing.
        if (lastKey != pressedKey) {
            repeatCount = 0;
        }
        lastKey = pressedKey;

        // The && only increments repeatCount when isKeyAction matches, so an unmatched test leaves
        // the count at 0 for the next test; actions 12 and 11 select, 13 goes back, 7 and 8 move.
        if (midlet.isKeyAction(12, pressedKey, gameAction) && repeatCount++ == 0) {
            selectOption();
            return;
        }

        if (midlet.isKeyAction(13, pressedKey, gameAction) && repeatCount++ == 0) {
            goBack();
            return;
        }

        // Every call that gets this far increments the count, so only the first call for a given
        // key can move the selection.
        if (repeatCount++ == 0) {
            if (midlet.isKeyAction(11, pressedKey, gameAction)) {
                selectOption();
                return;
            }

            if (midlet.isKeyAction(7, pressedKey, gameAction)) {
                // Wraps around: moving up from item 0 selects item 4, and moving down from item 4
                // selects item 0.
                selected--;
                if (selected < 0) {
                    selected = MENU_ITEM_COUNT - 1;
                }
                return;
            }

            if (midlet.isKeyAction(8, pressedKey, gameAction)) {
                selected++;
                if (selected >= MENU_ITEM_COUNT) {
                    selected = 0;
                }
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        // Worked example: a 176-pixel-wide screen gives a 136-pixel bar starting at x 20; font
        // height 12 gives spacing 16, so on a 208-pixel-high screen the five rows start at y (208
        // - 80) / 2 = 64.
        int itemWidth = getWidth() - 40;
        int itemX = (getWidth() - itemWidth) / 2;
        int itemHeight = font.getHeight() + 2;
        // Always (2) / 2 = 1, so the bar starts one pixel above each label.
        int itemPadding = (itemHeight - font.getHeight()) / 2;
        int itemSpacing = font.getHeight() + 4;
        int startY = (getHeight() - MENU_ITEM_COUNT * itemSpacing) / 2;

        g.setColor(0x00ffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);

        g.setColor(0x000000ff);
        g.fillRect(
                itemX,
                (startY - itemPadding) + (selected * itemSpacing),
                itemWidth,
                itemHeight);

        for (int i = 0; i < MENU_ITEM_COUNT; i++) {
            if (i == selected) {
                // White
                g.setColor(0x00ffffff);
            } else {
                // Black
                g.setColor(0x00000000);
            }
            g.drawString(texts[i][0], getWidth() / 2, startY + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
        }

        drawSoftKeys(g);
    }

    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        pressedKey = -9999;
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public final int getWidth() {
        return canvas.width;
    }

    public final int getHeight() {
        return canvas.height;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private void selectOption() {
        midlet.selectMenuItem(selected);
    }

    private void goBack() {
        midlet.menuBack();
    }

    private void drawSoftKeys(Graphics g) {
        Font bodyFont = GameFonts.getBodyFont();
        g.setFont(bodyFont);
        g.setColor(0x00ffffff);
        g.fillRect(0, getHeight() - lineHeight, getWidth(), lineHeight);
        g.setColor(0x00000000);
        g.drawLine(0, (getHeight() - lineHeight) - 1, getWidth(), (getHeight() - lineHeight) - 1);
        g.setFont(font);

        // Both soft-key labels follow the selected item, so they change as the selection moves.
        g.drawString(texts[selected][2], 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(texts[selected][3], getWidth() - 2, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Runs once during class initialisation; the resource must supply at least 20 lines, or
     * indexing past the end throws while the class is being initialised.
     */
    private static String[][] loadTexts() {
        String[][] result = new String[MENU_ITEM_COUNT][4];

        String[] lines = GameFonts.readLines("/languagetext.txt");
        int lineIndex = 0;
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = lines[lineIndex++];
            }
        }

        System.gc();
        return result;
    }

}
