/*
 * Drives a small MIDP menu front end as a state machine keyed by a byte: setState switches
 * screens, sets a caption and rebuilds the menu labels, handleKey maps key codes and Canvas game
 * actions to transitions and to calls on the midlet and the saved game state, and render draws
 * whatever the current state needs. A 100 ms Timer calls updateTick, which advances the splash
 * screens, slides the main-menu panel open, animates the car carousel and expires popups. Both key
 * handling and ticks end by requesting a repaint. init must run before keys are accepted, and
 * release stops the timer and writes the game state back through the midlet before dropping its
 * references. Nearly every handler swallows exceptions, so a failing draw or transition leaves the
 * frame or state as it was.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen; repaints, key mapping and the screen size all come from the display.
 */
public final class HudLayout implements Screen {

    // Menu panel geometry (top of screen)
    public static short panelHeight = 0x6e;   // 110
    /**
     * Panel width shared by every bordered screen; together with the screen width it determines
     * sideMargin.
     */
    public static int panelWidth = 0x78;       // 120
    /**
     * Top edge of every panel, and the origin of the scroll bar on text pages.
     */
    public static short panelTop = 4;
    /**
     * Y of the first content line; most states place their text at fixed offsets below it.
     */
    public static int baseY = 22;             // 0x16
    /**
     * Row spacing for the level preview and the statistics rows, kept separate from lineHeight.
     */
    public static int rowHeight = 22;         // 0x16

    // Max slide distance for under-bar animation
    private short slideLimit = 0xc;          // 12

    // Line height
    public static byte lineHeight;

    // Selection highlight geometry
    private int boxWidth;
    /**
     * Height of the rounded highlight bar that drawItems places behind the selected entry.
     */
    private int boxHeight;
    /**
     * Extra vertical shift of that highlight bar relative to the item text.
     */
    private int boxOffsetY;
    /**
     * Height of the highlight bar on the language list.
     */
    private int barHeight;
    /**
     * Vertical shift added to the language-list bar and its marks; the shown code sets it only to
     * 0.
     */
    private int scrollOffset;

    // Screen side margins
    private int sideMargin;

    // Menu items and text content
    private String[] menuItems = null;
    /**
     * Words of the selected modification's description, laid out one at a time with wrapping in
     * state 16.
     */
    private String[] detailLines = null;
    /**
     * Wrapped lines of the current text page; back navigation from a page clears it.
     */
    private String[] listItems = null;
    /**
     * Three rows from midlet.getInfoRow for the statistics page; column 1 is drawn on the left and
     * column 0 right-aligned.
     */
    private String[][] infoRows = null;

    // Core references
    private GameMidlet midlet;
    /**
     * The canvas for repaints and key mapping, pulsed busy on every change of state.
     */
    private GameDisplay display;

    // Game state engine
    private Character gameState = null;

    // Animation timer
    private Timer timer;

    // Game objects
    private Car car = null;
    /**
     * Replaced on every frame with a drawer that wraps that frame's Graphics.
     */
    private TransformDrawer drawer = null;

    // Caption shown at top of each state
    private String caption = null;

    // Popup message (timed display)
    private String popupMessage = null;

    // Background images
    private Image logoImage;
    /**
     * Full-screen background, drawn centred behind every state except the brand and splash
     * screens.
     */
    private Image bgImage;
    /**
     * Horizontal strip of 32-pixel cells, one per modification 0-3, cropped by a clip in state 16.
     */
    private Image modsImage;
    private Image arrowImage;
    private Image underBarImage;
    /**
     * Preview for the current map and tile index; setState(7), setState(13), the level-select
     * arrows and moveUp/moveDown reload it.
     */
    private Image mapImage;

    // Panel slide animation
    private int panelExtent;
    /**
     * How far the bottom under-bar image is lifted from the screen edge; only state 3 increases
     * it.
     */
    private int slideOffset;

    // State machine
    private byte state;
    private byte selected;         // cursor position in menus
    /**
     * Timer ticks counted since the last setState, or since the last purchase attempt in state 16.
     */
    private byte tick;
    private byte selectedSlot;     // selected car slot
    private byte animPhase;        // transition animation phase
    /**
     * Horizontal shift of the car during the carousel slide, moved in steps of 4 pixels.
     */
    private byte animOffset;
    private byte animDir;          // +1 left, -1 right
    private byte opponentCount;    // number of opponents for the race
    private byte mapIndex;         // selected map (0-3)
    private byte tileIndex;        // tile selection cursor
    private byte rival;            // rival of the last career race
    private byte itemScroll;       // row cursor in the colour editor
    /**
     * Read from gameState on entering state 5; maps whose index is at or above this value cannot
     * be started.
     */
    private byte maxLevel;         // max unlocked level (from gameState)
    /**
     * Set by init and cleared by update and release; handleKey ignores input while it is false,
     * and isFinished reports it.
     */
    private boolean running;
    private boolean rivalBeaten;   // state 14 continues to the reward (18) when set
    private boolean altMode;       // second mode chosen in state 5
    private boolean canBuy;        // state 16: purchase blocked when set
    private boolean showQuit;      // main menu includes its first entry
    private boolean suppressPaint; // skips painting while a car value is changed

    // menuFirst == true starts at the language selection screen, otherwise at the main menu
    public HudLayout(GameMidlet midlet, GameDisplay display, boolean showQuit, boolean menuFirst) {
        this.showQuit = showQuit;
        this.midlet = midlet;
        this.display = display;
        // lineHeight is static, so every new instance assigns it again.
        lineHeight = 0xd;  // 13
        boxWidth = 0x6a;    // 106
        boxHeight = 0xd;    // 13
        boxOffsetY = 1;
        barHeight = 0xd;
        scrollOffset = 0;
        // Compute screen centering margin
        sideMargin = (getWidth2() - panelWidth) / 2;
        // Neither starting state touches gameState inside setState, which matters because
        // gameState is only created further down; starting state 3 with the panel already at full
        // height shows the menu without the slide.
        if (menuFirst) {
            panelExtent = 0;
            setState((byte) 31);
        } else {
            panelExtent = panelHeight;
            setState((byte) 3);
        }
        logoImage = GameUtil.loadImage("/brand.png");
        bgImage = GameUtil.loadImage("/bg.png");
        GameUtil.loadImage("/logo.png");
        modsImage = GameUtil.loadImage("/mods.png");
        arrowImage = GameUtil.loadImage("/rightArrow.png");
        underBarImage = GameUtil.loadImage("/underBar.png");

        // If a saved game slot exists (slot != -1), restore game state
        if (this.midlet.getLanguage() != -1) {
            gameState = new Character(this.midlet, this, this.midlet.getSaveSlot());
            gameState.resetForm();
            gameState.updateText();
        }
        suppressPaint = false;
        // Sized to the full screen so that setup can centre cars at half the width and half
        // the height.
        car = new Car(this.midlet, null, false, getWidth2(), getHeight2());
    }

    // Reopen the main menu with the panel fully extended
    public final void resume(boolean showQuit) {
        // Sets panelExtent to full height before the state change, so the menu items, soft keys
        // and fire handling are live at once instead of after a slide.
        this.showQuit = showQuit;
        panelExtent = panelHeight;
        setState((byte) 3);
    }

    // Load save data into game state
    public final void loadState(byte[] data) {
        // Hands the bytes to gameState, which must already exist.
        gameState.load(data);
    }

    // Show the rival's dialog after a career race
    public final void openDialog(byte rival, boolean won) {
        // Both fields must be set before setState(14), because that transition passes them to
        // gameState.setForm; rivalBeaten later decides whether fire in state 14 goes to the
        // reward (18) or back to the profile menu (10). Clearing showQuit builds the
        // next main menu without its game-start entry.
        rivalBeaten = won;
        this.rival = rival;
        this.showQuit = false;
        setState((byte) 14);
    }

    // Accessors and lifecycle
    public final Image getArrowImage() {
        return arrowImage;
    }

    public final void release() {
        // Stops the timer first so that no tick runs while fields are being cleared, then services
        // pending repaints before the images are dropped.
        stopTimer();
        flushRepaints();
        running = false;
        timer = null;
        menuItems = null;
        detailLines = null;
        bgImage = null;
        logoImage = null;
        underBarImage = null;
        modsImage = null;
        caption = null;
        popupMessage = null;
        listItems = null;
        car = null;
        drawer = null;
        caption = null;
        popupMessage = null;
        arrowImage = null;
        // Save character state to persistent storage before cleanup
        if (gameState != null) {
            midlet.setSlotDataSave(gameState.save());
            gameState.release();
            gameState = null;
        }
        midlet = null;
        Runtime.getRuntime().gc();
    }

    public final byte[] getSaveData() {
        // Serialises through gameState.save, so a gameState must exist.
        return gameState.save();
    }

    public final void render(Graphics g) {
        // The flag is set only for the duration of car.setValue in the colour editor, so any
        // frame requested during that call is skipped.
        if (suppressPaint) return;
        try {
        // The clip starts as the full screen; branches that narrow it reset it afterwards.
        g.setClip(0, 0, getWidth2(), getHeight2());

        // The language screen paints its own full background and soft keys, so none of the shared
        // layers below are drawn for it.
        if (state == 31) {
            // Language selection screen
            drawMenu(g);
            return;
        }

        // A new drawer is made for every frame because it wraps this call's Graphics.
        drawer = new TransformDrawer(g);
        drawBackground(g, drawer);
        g.setFont(GameUtil.plainFont);
        drawCaption(g, 10);

        // Draw center menu items based on current state
        switch (state) {
            case 3:  // Main game menu
                // Items appear only once the panel reaches full height; each tick grows it by 20
                // pixels, so from 0 it takes six ticks (20 to 100, then 120 capped to 110).
                if (panelExtent == panelHeight) {
                    drawItems(g, baseY + 15);
                }
                break;
            case 7:  // Level selection
                // Level select starts its items 25 pixels below baseY, under the map name; the car
                // menu starts 64 below, under the car.
                drawItems(g, baseY + 25);
                break;
            case 11: // Car menu
                drawItems(g, baseY + 0x40);
                break;
            case 20: // text page: no menu items
                break;
            default:
                drawItems(g, baseY + 13);
                break;
        }

        drawSoftKeyHints(g);

        // Draw per-state content
        switch (state) {
            case 7: // Level selection
                // Anchor 17 is Graphics.HCENTER | TOP; 20 is LEFT | TOP and 24 is RIGHT | TOP, and
                // all three are used throughout.
                g.drawString(GameUtil.getLevelName(mapIndex), getWidth2() >> 1, baseY, 17);
                // The preview is hidden in the alternate mode, where fire always chooses tile
                // index 2.
                if (!altMode) {
                    g.drawImage(mapImage, getWidth2() / 2, baseY - 2 + rowHeight * 3, 17);
                }
                // Maps at or beyond maxLevel show text 102 here, the fire key ignores them, and
                // drawSoftKeyHints drops the select label for them, so all three checks must
                // agree.
                if (mapIndex >= maxLevel) {
                    g.drawString(GameUtil.getText(102), getWidth2() >> 1, baseY - 15 + rowHeight * 3, 17);
                }
                drawer.drawTransformed(arrowImage, sideMargin + 5, baseY + 5, 20, 1);
                drawer.drawTransformed(arrowImage, getWidth2() - sideMargin - 5, baseY + 5, 24, 0);
                break;

            case 8: // Opponent count
                // Here selected holds the count less one and is shown plus one; state 8
                // has no menu, so moveUp and moveDown leave it alone.
                g.drawString(Integer.toString(selected + 1), getWidth2() >> 1, baseY + 10, 17);
                drawer.drawTransformed(arrowImage, sideMargin + 5, baseY + 10, 20, 1);
                drawer.drawTransformed(arrowImage, getWidth2() - sideMargin - 5, baseY + 10, 24, 0);
                break;

            case 6: // Select car slot
            case 17: // Car select from the car menu
                g.drawString(car.getPositionText(), getWidth2() >> 1, baseY + 0x40, 17);
                // Text 102 is shown once getSelectedItem reaches the slot count; drawSoftKeyHints hides
                // the select label under the same condition.
                if (car.getSelectedItem() >= gameState.getSlotCount()) {
                    g.drawString(GameUtil.getText(102), getWidth2() >> 1, baseY + 0x40 + lineHeight, 17);
                }
                // animOffset shifts the car horizontally during the carousel slide that updateTick
                // drives.
                car.draw(g, drawer, animOffset, 10, false, 0, 0, true);
                // Restores a full-screen clip after draw, before the arrows are drawn.
                g.setClip(0, 0, getWidth2(), getHeight2());
                g.clipRect(0, 0, getWidth2(), getHeight2());
                drawer.drawTransformed(arrowImage, sideMargin + 5, 60, 20, 1);
                drawer.drawTransformed(arrowImage, getWidth2() - sideMargin - 5, 60, 24, 0);
                break;

            case 11: // Car menu
                car.draw(g, drawer, 0, 5, false, 0, 0, true);
                g.setClip(0, 0, getWidth2(), getHeight2());
                g.clipRect(0, 0, getWidth2(), getHeight2());
                g.setFont(GameUtil.boldFont);
                GameUtil.objects[0] = GameUtil.getText(0x2c);
                g.drawString(GameUtil.format("{0}:", GameUtil.objects), getWidth2() >> 1, baseY, 17);
                g.setFont(GameUtil.plainFont);
                g.drawString(car.getPositionText(), getWidth2() >> 1, baseY + lineHeight, 17);
                break;

            case 16: { // Car customization (paint/accessories)
                int lineCount = 0;
                // Values 0-3 of selected are the modification cells of modsImage, and 4 is the
                // colour editor.
                g.drawString(gameState.getTitle(selected).toUpperCase(), sideMargin + 50, baseY, 20);
                if (selected < 4) {
                    // Clips to a single 32 by 32 cell and shifts the strip left by selected * 32;
                    // for example, selected 2 shows columns 64 to 95 of modsImage.
                    g.setClip(sideMargin + 10, baseY + 5, 32, 32);
                    g.drawImage(modsImage, sideMargin + 10 - selected * 32, baseY + 5, 20);
                    g.setClip(0, 0, getWidth2(), getHeight2());
                    g.setColor(16777215);
                    g.drawRect(sideMargin + 9, baseY + 4, 34, 34);
                    g.setColor(11447993);
                    g.drawRect(sideMargin + 8, baseY + 3, 36, 36);
                    g.setColor(0xebc505);
                    int row = 0, rowWidth = 0;
                    // Description words wrap within 60 pixels, starting at sideMargin + 50, each
                    // followed by 3 pixels of spacing.
                    int width = panelWidth - 60;
                    for (int i = 0; i < detailLines.length; i++) {
                        byte wordWidth;
                        // A word moves to the next row when it would pass the width. For example,
                        // words 25 and 30 pixels wide: the first leaves rowWidth at 28, and 30 +
                        // 28 = 58 fits, so both stay on row 0.
                        if ((wordWidth = (byte) g.getFont().stringWidth(detailLines[i])) + rowWidth > width) {
                            row++;
                            rowWidth = 0;
                        }
                        g.drawString(detailLines[i], sideMargin + 50 + rowWidth, baseY + lineHeight + row * lineHeight, 20);
                        rowWidth += wordWidth + 3;
                    }
                } else {
                    g.setColor(0);
                    // Highlight behind the row that itemScroll picks, one lineHeight per row
                    // starting at y 32.
                    g.fillRoundRect(sideMargin + 26, 32 + itemScroll * lineHeight, 90, lineHeight + 2, 3, 3);
                    g.setColor(0xebc505);
                    g.drawString(GameUtil.getText(79), sideMargin + 30, 32, 20);
                    // The four rows show the values at car indices 4 to 7, which are the same
                    // indices fire cycles in handleKey (selected 4 plus itemScroll 0-3);
                    // GameUtil.expandNibbles turns each value into the swatch colour.
                    g.setColor(GameUtil.expandNibbles(car.getColor((short) 4)));
                    g.fillRect(getWidth2() - sideMargin - 25, 37, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getWidth2() - sideMargin - 25, 37, 15, 5);
                    g.setColor(0xebc505);
                    g.drawString(GameUtil.getText(80), sideMargin + 30, 32 + lineHeight, 20);
                    g.setColor(GameUtil.expandNibbles(car.getColor((short) 5)));
                    g.fillRect(getWidth2() - sideMargin - 25, 32 + lineHeight + 5, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getWidth2() - sideMargin - 25, 32 + lineHeight + 5, 15, 5);
                    g.setColor(0xebc505);
                    g.drawString(GameUtil.getText(81), sideMargin + 30, 32 + lineHeight * 2, 20);
                    g.setColor(GameUtil.expandNibbles(car.getColor((short) 6)));
                    g.fillRect(getWidth2() - sideMargin - 25, 32 + lineHeight * 2 + 5, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getWidth2() - sideMargin - 25, 32 + lineHeight * 2 + 5, 15, 5);
                    g.setColor(0xebc505);
                    g.drawString(GameUtil.getText(82), sideMargin + 30, 32 + lineHeight * 3, 20);
                    g.setColor(GameUtil.expandNibbles(car.getColor((short) 7)));
                    g.fillRect(getWidth2() - sideMargin - 25, 32 + lineHeight * 3 + 5, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getWidth2() - sideMargin - 25, 32 + lineHeight * 3 + 5, 15, 5);
                    g.setColor(0xebc505);
                    car.draw(g, drawer, 48, 5, false, 0, 0, true);
                    g.setClip(0, 0, getWidth2(), getHeight2());
                    g.clipRect(0, 0, getWidth2(), getHeight2());
                }
                // The shared GameUtil.objects array carries the format arguments, and each use
                // fills the slots it needs just before calling format.
                GameUtil.objects[0] = GameUtil.getText(0x3c);
                GameUtil.objects[1] = Integer.toString(gameState.getCoins());
                g.drawString(GameUtil.format("{0} {1}", GameUtil.objects), getWidth2() / 2, baseY + 0x40, 17);
                GameUtil.objects[0] = GameUtil.getText(0x43);
                GameUtil.objects[1] = Integer.toString(gameState.getPrice(car.getSelectedItem(), selected));
                GameUtil.objects[2] = GameUtil.getText(0x45);
                // The price line is skipped when hasFlag is true for selectedSlot and the current
                // modification.
                if (!gameState.hasFlag(selectedSlot, selected))
                    g.drawString(GameUtil.format("{0} {1} {2}", GameUtil.objects), getWidth2() >> 1, baseY + 0x40 + lineHeight, 17);
                // Painted last and over the whole panel, so the popup hides the screen until
                // updateTick clears it.
                if (popupMessage != null) {
                    g.setColor(0x365698);
                    g.fillRect(sideMargin, panelTop, panelWidth, panelHeight);
                    g.setColor(0xebc505);
                    g.drawRect(sideMargin, panelTop, panelWidth, panelHeight);
                    g.drawString(popupMessage, getWidth2() >> 1, baseY + 35, 17);
                }
                drawer.drawTransformed(arrowImage, 10, 10, 20, 1);
                drawer.drawTransformed(arrowImage, getWidth2() - 10, 10, 24, 0);
                break;
            }

            case 18: // Reward
                g.drawString(GameUtil.getText(0x46), getWidth2() >> 1, baseY, 17);
                // The coins and experience earned come from gameState, keyed by the rival as
                // set in openDialog.
                GameUtil.objects[0] = Integer.toString(gameState.getRewardCoins(rival));
                GameUtil.objects[1] = GameUtil.getText(0x45);
                g.drawString(GameUtil.format("{0} {1}", GameUtil.objects), getWidth2() >> 1, baseY + lineHeight, 17);
                GameUtil.objects[0] = Integer.toString(gameState.getRewardExperience(rival));
                GameUtil.objects[1] = GameUtil.getText(0x53);
                g.drawString(GameUtil.format("{0} {1}", GameUtil.objects), getWidth2() >> 1, baseY + lineHeight * 2, 17);
                // An extra line, text 0x54, is shown when gameState reports that this reward
                // needs a new slot.
                if (gameState.needsNewSlot(rival))
                    g.drawString(GameUtil.getText(0x54), getWidth2() >> 1, baseY + lineHeight * 3, 17);
                break;

            case 12: // Rival select
                gameState.drawPortrait(g, drawer, false, sideMargin, lineHeight);
                break;

            case 13: // Rival info
                gameState.drawStats(g, sideMargin);
                break;

            case 14: // Rival dialog
                gameState.drawPortrait(g, drawer, true, sideMargin, lineHeight);
                break;

            case 15: // Stats menu
                g.drawString(GameUtil.getText(0x3c), getWidth2() >> 1, baseY + lineHeight, 17);
                g.drawString(Integer.toString(gameState.getCoins()), getWidth2() >> 1, baseY + lineHeight * 2, 17);
                g.drawString(GameUtil.getText(0x3d), getWidth2() >> 1, baseY + lineHeight * 4, 17);
                // The clip width is getExperience in pixels, so the bar shows one pixel per
                // percent against the 100-pixel outline; for example, 40 shows the left 40 pixels
                // and the label below reads 40%.
                g.setClip((getWidth2() - GameUtil.loaderImage.getWidth()) / 2, baseY + 0 + lineHeight * 5,
                          gameState.getExperience(), 8);
                g.drawImage(GameUtil.loaderImage, getWidth2() / 2, baseY + 0 + lineHeight * 5, 17);
                g.setClip(0, 0, getWidth2(), getHeight2());
                g.setColor(0xebc505);
                g.drawRect((getWidth2() - GameUtil.loaderImage.getWidth()) / 2, baseY + 0 + lineHeight * 5, 100, 8);
                GameUtil.objects[0] = Integer.toString(gameState.getExperience());
                g.drawString(GameUtil.format("{0}%", GameUtil.objects), getWidth2() >> 1, baseY + lineHeight * 6, 17);
                break;

            case 20: // Text pages: scrollable lists
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
                for (int i = selected; i <= Math.min(listItems.length - 1, selected + 5); i++)
                    g.drawString(listItems[i], sideMargin + 10, baseY + (i - selected) * lineHeight, 20);
                // Each scroll position gets its own step on the track: 15 lines give 82 / 10 = 8
                // pixels per step, an 80-pixel track starting at panelTop + 25, and an 8-pixel
                // thumb placed 8 * selected below its top.
                int scrollGap = Math.max(1, 82 / (listItems.length - 5));
                int scrollX = getWidth2() - sideMargin - 6;
                g.drawLine(scrollX, panelTop + 0x19, scrollX, panelTop + 0x19 + (listItems.length - 5) * scrollGap);
                g.fillRect(scrollX - 1, panelTop + 0x19 + selected * scrollGap, 3, scrollGap);
                break;

            case 24: { // Settings menu
                // The box sits to the right of the first settings row, which drawItems
                // left-aligns, and the check mark is drawn only while sound is enabled.
                int iconX = getWidth2() - sideMargin - 24;
                g.drawRect(iconX, 0x24, 8, 7);
                if (midlet.isSoundEnabled()) {
                    g.drawLine(iconX + 2, 0x26, iconX + 3, 0x29);
                    g.drawLine(iconX + 3, 0x29, iconX + 6, 0x26);
                }
                break;
            }

            case 26: // Statistics viewer
                drawer.drawTransformed(arrowImage, sideMargin + 5, baseY + 3, 20, 1);
                drawer.drawTransformed(arrowImage, getWidth2() - sideMargin - 5, baseY + 3, 24, 0);
                g.drawString(GameUtil.getLevelName(selected), getWidth2() >> 1, baseY, 17);
                // For each of the three rows: a label from text 0x23 + r, then column 1 on the
                // left and column 0 right-aligned on the line below it.
                for (int r = 0; r < infoRows.length; r++) {
                    g.drawString(GameUtil.getText(0x23 + r), sideMargin + 15, baseY + 20 + r * rowHeight, 20);
                    g.drawString(infoRows[r][1], sideMargin + 20, baseY + 32 + r * rowHeight, 20);
                    g.drawString(infoRows[r][0], getWidth2() - sideMargin - 5, baseY + 32 + r * rowHeight, 24);
                }
                break;

            default:
                // Other states have no extra draw content
                break;
        }   // end switch(state)
        } catch (Exception e) {
        }
    }

    // Draw top caption text
    public final void drawCaption(Graphics g, int y) {
        // A null caption, as on the main menu, draws nothing.
        if (caption != null) {
            g.setColor(0xebc505);
            g.drawString(caption, getWidth2() >> 1, y, 17);
        }
    }

    // Handle keyboard input
    public final void handleKey(int keyCode, boolean synthetic) {
        // Keys arriving before init or after update or release are dropped without a repaint.
        if (!running) return;
        try {
            // Map keyCode to game action; synthetic keys bypass getGameAction
            int gameAction = 0;
            // Synthetic calls leave gameAction at 0, so only the raw key-code comparisons below
            // can match them; if getGameAction throws, gameAction also stays 0.
            if (!synthetic) {
                try {
                    gameAction = display.getGameAction(keyCode);
                } catch (Throwable t) {
                }
            }

            // Directional navigation (works in all states)
            if (gameAction == 1) {      // UP
                moveUp();
            } else if (gameAction == 6) { // DOWN
                moveDown();
            } else if (synthetic) {
                // Other synthetic keys pulse the display's busy flag, the same pulse that setState
                // gives on every change of state.
                display.setBusy(true);
                display.setBusy(false);
            }

            switch (state) {

                case 3: // Main game menu
                    // Input is ignored while the panel is still sliding open.
                    if (panelExtent != panelHeight) return;
                    // Key code -6 or FIRE selects; key codes -7 and -11 act as back in every state
                    // below.
                    if (keyCode == -6 || gameAction == 8) {
                        // Fire — dispatch based on menu item label
                        if (menuItems[selected].equals(GameUtil.getText(1))) {
                            display.setBusy(true);
                            display.setBusy(false);
                            midlet.startGame();
                        } else if (menuItems[selected].equals(GameUtil.getText(2))) {
                            setState((byte) 4);
                        } else if (menuItems[selected].equals(GameUtil.getText(3))) {
                            setState((byte) 26);
                        } else if (menuItems[selected].equals(GameUtil.getText(4))) {
                            setState((byte) 24);
                        } else if (menuItems[selected].equals(GameUtil.getText(5))) {
                            setState((byte) 19);
                        } else if (menuItems[selected].equals(GameUtil.getText(110))) {
                            setState((byte) 28);
                        }
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 29);
                    }
                    break;

                case 4: // Single player submenu
                    if (keyCode == -6 || gameAction == 8) {
                        if (menuItems[selected].equals(GameUtil.getText(6))) {
                            setState((byte) 5);
                        } else if (menuItems[selected].equals(GameUtil.getText(7))) {
                            setState((byte) 10);
                        }
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 3);
                    }
                    break;

                case 5: // Level mode submenu
                    if (keyCode == -6 || gameAction == 8) {
                        if (menuItems[selected].equals(GameUtil.getText(5))) {
                            setState((byte) 22);
                        } else {
                            // The second entry turns on the alternate mode, which limits level
                            // select to one entry and the opponents to two.
                            altMode = (selected == 1);
                            setState((byte) 6);
                        }
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 4);
                    }
                    break;

                case 6: // Select car slot
                case 17: // Car select from the car menu
                    if (keyCode == -6 || gameAction == 8) {
                        // Slots at or beyond gameState.getSlotCount cannot be confirmed, and this
                        // early return also skips the repaint.
                        if (selectedSlot >= gameState.getSlotCount()) return;
                        // States 6 and 17 share the carousel: 6 goes on to level select, while 17
                        // calls gameState.setSelected for the slot and returns to the car menu.
                        if (state == 6) {
                            setState((byte) 7);
                        } else {
                            gameState.setSelected(selectedSlot);
                            setState((byte) 11);
                            car.setFocus((byte) 0);
                        }
                    } else if (keyCode == -7 || keyCode == -11) {
                        if (state == 6) {
                            setState((byte) 5);
                        } else {
                            setState((byte) 11);
                            car.setFocus((byte) 0);
                        }
                    } else if (gameAction == 2 && animPhase == 0) { // LEFT
                        if (--selectedSlot < 0) selectedSlot = 3;
                        animPhase = 1;
                        animDir = 1;
                    } else if (gameAction == 5 && animPhase == 0) { // RIGHT
                        if (++selectedSlot >= 4) selectedSlot = 0;
                        animPhase = 1;
                        animDir = -1;
                    }
                    break;

                case 7: // Level selection
                    if (keyCode == -6 || gameAction == 8) {
                        // tileIndex is what startRace receives: 2 in the alternate mode, otherwise
                        // the highlighted entry.
                        if (altMode) tileIndex = 2;
                        else tileIndex = selected;
                        if (mapIndex < maxLevel) setState((byte) 8);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 6);
                    } else if (gameAction == 2) { // LEFT
                        // Maps wrap through 0-3; the entry resets to the first, and the old
                        // preview is dropped and collection requested before the new one loads.
                        if (--mapIndex < 0) mapIndex = 3;
                        selected = 0;
                        tileIndex = 0;
                        mapImage = null;
                        Runtime.getRuntime().gc();
                        mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
                    } else if (gameAction == 5) { // RIGHT
                        if (++mapIndex >= 4) mapIndex = 0;
                        selected = 0;
                        tileIndex = 0;
                        mapImage = null;
                        Runtime.getRuntime().gc();
                        mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
                    }
                    break;

                case 8: // Opponent count
                    if (keyCode == -6 || gameAction == 8) {
                        // The count, 1 to 4, is stored for startRace.
                        opponentCount = (byte) (selected + 1);
                        setState((byte) 9);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 7);
                    } else if (gameAction == 2) { // LEFT
                        // selected wraps within 0-1 in the alternate mode and 0-3 otherwise; for
                        // example, LEFT from 0 gives 3, or 1 in the alternate mode.
                        if (--selected < 0) {
                            if (altMode) selected = 1;
                            else selected = 3;
                        }
                    } else if (gameAction == 5) { // RIGHT
                        if (altMode) {
                            if (++selected >= 2) selected = 0;
                        } else {
                            if (++selected >= 4) selected = 0;
                        }
                    }
                    break;

                case 9: { // Race options
                    if (keyCode != -6 && gameAction != 8) {
                        if (keyCode == -7 || keyCode == -11) setState((byte) 8);
                        break;
                    }
                    display.setBusy(true);
                    display.setBusy(false);
                    // The entry whose label is text 14 is passed to startRace as the rain flag.
                    boolean rain = menuItems[selected].equals(GameUtil.getText(14));
                    // selectedSlot is passed twice, together with the value stored for that slot.
                    midlet.startRace(mapIndex, tileIndex, selectedSlot,
                                     gameState.getSlotValue(selectedSlot), opponentCount, selectedSlot,
                                     rain, true, altMode, (byte) 0);
                    break;
                }

                case 10: // Profile menu
                    if (keyCode == -6 || gameAction == 8) {
                        // startsWith is used because buildMenu appends a count to this entry's
                        // label.
                        if (menuItems[selected].startsWith(GameUtil.getText(16)))
                            setState((byte) 12);
                        else if (menuItems[selected].equals(GameUtil.getText(17)))
                            setState((byte) 15);
                        else if (menuItems[selected].equals(GameUtil.getText(15)))
                            setState((byte) 11);
                        else if (menuItems[selected].equals(GameUtil.getText(5)))
                            setState((byte) 23);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 4);
                    }
                    break;

                case 11: // Car menu
                    if (keyCode == -6 || gameAction == 8) {
                        if (menuItems[selected].equals(GameUtil.getText(41)))
                            setState((byte) 16);
                        else if (menuItems[selected].equals(GameUtil.getText(27)))
                            setState((byte) 17);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 10);
                    }
                    break;

                case 12: // Rival select
                    if (keyCode == -6 || gameAction == 8) {
                        setState((byte) 13);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 10);
                    } else if (gameAction == 2 || gameAction == 5) {
                        // LEFT passes true and RIGHT passes false.
                        gameState.cycleForm(gameAction == 2);
                    }
                    break;

                case 13: // Rival info
                    if (keyCode == -6 || gameAction == 8) {
                        gameState.sendState();
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 12);
                    }
                    break;

                case 14: // Rival dialog: won or lost
                    if (keyCode == -6 || gameAction == 8) {
                        if (rivalBeaten) setState((byte) 18);
                        else setState((byte) 10);
                    }
                    break;

                case 15: // Global stats (back only)
                    if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 10);
                    }
                    break;

                case 16: { // Car modification
                    // Keys are ignored while a popup shows, and the early return also skips the
                    // repaint.
                    if (popupMessage != null) return;
                    // Only key code -6 buys here; a plain FIRE (game action 8) is left for the
                    // colour editor below.
                    if (keyCode == -6) { // FIRE: purchase
                        if (!canBuy) {
                            // On success, modifications 0-3 also set their bit on car, the new
                            // value is stored in gameState for the car on screen, and the price is
                            // subtracted from the coins.
                            if (gameState.getCoins() >= gameState.getPrice(car.getSelectedItem(), selected)) {
                                if (selected < 4) car.setValue(selected, (byte) 1);
                                gameState.setSlotValue(car.getSelectedItem(), car.getNewValue());
                                gameState.setCoins(gameState.getCoins() - gameState.getPrice(car.getSelectedItem(), selected));
                                popupMessage = GameUtil.getText(78);
                                detailLines = gameState.getDescriptionLines(car.getSelectedItem(), selected);
                            } else {
                                popupMessage = GameUtil.getText(77);
                            }
                            // Resets the counter that updateTick uses to clear the popup after 15
                            // ticks.
                            tick = 0; // restarts the popup timeout
                        }
                    } else if (keyCode == -7 || keyCode == -11) { // back
                        setState((byte) 11);
                    } else if (gameAction == 2) { // LEFT
                        // Modifications wrap through 0-4; the description reloads and the colour
                        // row returns to the first.
                        if (--selected < 0) selected = 4;
                        detailLines = gameState.getDescriptionLines(car.getSelectedItem(), selected);
                        itemScroll = 0;
                    } else if (gameAction == 5) { // RIGHT
                        if (++selected >= 5) selected = 0;
                        detailLines = gameState.getDescriptionLines(car.getSelectedItem(), selected);
                        itemScroll = 0;
                    } else if (gameAction == 1) { // UP
                        // The colour row wraps through 0-3; moveUp and moveDown have already run,
                        // but they leave selected alone because state 16 has no menu.
                        if (--itemScroll < 0) itemScroll = 3;
                    } else if (gameAction == 6) { // DOWN
                        if (++itemScroll >= 4) itemScroll = 0;
                    } else if (gameAction == 8 && selected >= 4) {
                        // FIRE in colour editor: advance the colour value
                        byte cur = car.getValue(selected + itemScroll);
                        byte nxt = (byte) (cur + 1);
                        if (nxt > 7) nxt = 0;
                        // Blocks painting while the value changes, so render cannot draw a
                        // half-updated car.
                        suppressPaint = true;
                        car.setValue(selected + itemScroll, nxt);
                        suppressPaint = false;
                    }
                    // Refresh canBuy after any item navigation
                    canBuy = gameState.hasFlag(car.getSelectedItem(), selected);
                    break;
                }

                case 18: { // Reward
                    if (keyCode != -6 && gameAction != 8) break;
                    // True when experience was below 100 before the reward; the rank popup (30)
                    // appears only when this reward brings experience to exactly 100.
                    boolean wasFull = gameState.getExperience() < 100;
                    gameState.collectReward(rival);
                    if (gameState.getExperience() == 100 && wasFull) {
                        setState((byte) 30); // max rank reached
                    } else {
                        setState((byte) 10);
                    }
                    break;
                }

                case 19: { // Help submenu
                    if (keyCode == -6 || gameAction == 8) {
                        if (menuItems[selected].equals(GameUtil.getText(91)))
                            setState((byte) 20);
                        else
                            setState((byte) 21);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 3);
                    }
                    break;
                }

                case 20: // Scrollable text pages
                case 21:
                case 22:
                case 23:
                case 28:
                    if (keyCode == -7 || keyCode == -11) { // back
                        // Pages 20 and 21 return to help, 28 to the main menu, 22 to level mode
                        // and 23 to the profile menu, and the page text is dropped afterwards.
                        if (state == 20 || state == 21) setState((byte) 19);
                        if (state == 28) setState((byte) 3);
                        else if (state == 22) setState((byte) 5);
                        else if (state == 23) setState((byte) 10);
                        listItems = null;
                    } else if (gameAction == 6) { // DOWN
                        // selected is the first visible line and stops at length - 6, so the last
                        // view still shows six lines.
                        if (selected + 1 < listItems.length - 5) selected++;
                    } else if (gameAction == 1) { // UP
                        if (selected - 1 >= 0) selected--;
                    }
                    break;

                case 24: { // Settings
                    if (keyCode == -6 || gameAction == 8) {
                        if (menuItems[selected].equals(GameUtil.getText(85))) {
                            // Toggles sound; afterwards the music volume is set to 0 if sound is
                            // now on, or the effects volume if it is now off.
                            midlet.setSoundEnabled(!midlet.isSoundEnabled());
                            if (midlet.isSoundEnabled()) midlet.setMusicVolume(0);
                            else midlet.setSfxVolume(0);
                        } else if (menuItems[selected].equals(GameUtil.getText(87))) {
                            setState((byte) 25);
                        } else if (menuItems[selected].equals(GameUtil.getText(99))) {
                            setState((byte) 27);
                        }
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 3);
                    }
                    break;
                }

                case 25: // Reset Save confirmation
                    if (keyCode == -6 || gameAction == 8) {
                        // After resetSave the game state is rebuilt for slot 0 rather than for the
                        // midlet's save slot.
                        midlet.resetSave();
                        gameState = new Character(midlet, this, 0);
                        setState((byte) 24);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 24);
                    }
                    break;

                case 26: // Statistics viewer
                    if (keyCode == -7 || keyCode == -11) {
                        // The rows are rebuilt from page 0 the next time setState(26) runs.
                        infoRows = null;
                        setState((byte) 3);
                    } else if (gameAction == 2) { // LEFT
                        // Pages wrap through 0-3, and each change fetches three fresh rows for the
                        // new page.
                        if (--selected < 0) selected = 3;
                        infoRows = new String[3][];
                        for (int r = 0; r < infoRows.length; r++)
                            infoRows[r] = midlet.getInfoRow(selected, r);
                    } else if (gameAction == 5) { // RIGHT
                        if (++selected >= 4) selected = 0;
                        infoRows = new String[3][];
                        for (int r = 0; r < infoRows.length; r++)
                            infoRows[r] = midlet.getInfoRow(selected, r);
                    }
                    break;

                case 27: // Erase Save confirmation
                    if (keyCode == -6 || gameAction == 8) {
                        midlet.deleteSave();
                        setState((byte) 24);
                    } else if (keyCode == -7 || keyCode == -11) {
                        setState((byte) 24);
                    }
                    break;

                case 29: // Text page shown on back from the main menu
                    // Only key code -6 leaves, through midlet.goBack; a plain FIRE does nothing
                    // here, while UP and DOWN scroll the text.
                    if (keyCode == -6) { // FIRE: leave
                        midlet.goBack();
                    } else if (keyCode == -7 || keyCode == -11) { // back to main menu
                        setState((byte) 3);
                    } else if (gameAction == 6) {
                        if (selected + 1 < listItems.length - 5) selected++;
                    } else if (gameAction == 1) {
                        if (selected - 1 >= 0) selected--;
                    }
                    break;

                case 30: // Max rank reached popup
                    if (keyCode == -6 || gameAction == 8) {
                        setState((byte) 15);
                    }
                    break;

                case 31: { // Language selection screen
                    if (keyCode == -6 || gameAction == 8) {
                        // FIRE: apply selected language and continue
                        midlet.setLanguage(GameUtil.langOrder[selected]);
                        applyLanguageAndReload(); // reload language-dependent game state
                        midlet.applyLanguage();
                        setState((byte) 1);
                    } else if (keyCode == -7 || keyCode == -11) {
                        midlet.goBack();
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Reached unless a case returned early (panel still opening, slot unavailable, popup
        // showing) or running was false.
        repaint2();
    }

    // Lifecycle: start or stop the animation timer (100ms loop)
    public final void init() {
        // Marks the screen as accepting keys and starts the 100 ms tick.
        running = true;
        startTimer();
    }

    public final void update() {
        // Stops ticks and input; it also sets the midlet's effects volume to 0 when a midlet is
        // still held.
        if (midlet != null) midlet.setSfxVolume(0);
        stopTimer();
        running = false;
    }

    public final void repaint2() {
        display.repaint();
    }

    public final void flushRepaints() {
        display.serviceRepaints();
    }

    public final int getWidth2() {
        // Every layout position is taken from the live display size, except sideMargin, which is
        // fixed at construction.
        return display.getWidth();
    }

    public final int getHeight2() {
        return display.getHeight();
    }

    public final boolean isFinished() {
        // Returns the running flag, which is true from init until update or release.
        return running;
    }

    // handleCommand is a no-op
    public final void handleCommand(int commandId) {
    }

    // Draw the language selection list (state 31)
    private void drawMenu(Graphics g) {
        // Fills the screen, then draws the bar at 20 + selected * lineHeight; with selected 2 it
        // covers y 46 to 58.
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth2(), getHeight2());
        g.setColor(255);
        g.fillRect(0, scrollOffset + 20 + selected * lineHeight, getWidth2(), barHeight);
        g.setFont(GameUtil.plainFont);
        for (int i = 0; i < menuItems.length; i++) {
            if (i == selected) {
                g.setColor(0xffffff);
                // Short marks on both sides of the selected row, drawn in the bar's contrasting
                // colour.
                g.drawLine(20, scrollOffset + 25 + i * lineHeight, 30, scrollOffset + 25 + i * lineHeight);
                g.drawLine(getWidth2() - 20, scrollOffset + 25 + i * lineHeight,
                           getWidth2() - 30, scrollOffset + 25 + i * lineHeight);
            } else {
                g.setColor(0);
            }
            g.drawString(menuItems[i], getWidth2() / 2, 21 + i * lineHeight, 17);
        }
        // Soft key labels in the selected language
        g.setColor(0xff0000);
        // The soft-key labels come from the highlighted language's own strings, so they change as
        // the cursor moves, before any language is applied; anchors 36 and 40 are the bottom-left
        // and bottom-right corners.
        g.drawString(GameUtil.localizedStrings[selected][1], 1, getHeight2() - 1, 36);
        g.drawString(GameUtil.localizedStrings[selected][2], getWidth2() - 1, getHeight2() - 1, 40);
    }

    // Draw background and panel border depending on current state
    private void drawBackground(Graphics g, TransformDrawer tf) {
        // Fill entire screen
        g.setColor(0x365698);
        g.fillRect(0, 0, getWidth2(), getHeight2());

        // Panels (except logo states)
        if (state != 1 && state != 0) {
            // Anchor 3 centres the background; the lower bar uses anchor 33 (HCENTER | BOTTOM) and
            // is lifted by slideOffset.
            g.drawImage(bgImage, getWidth2() / 2, getHeight2() / 2, 3); // centered
            g.drawImage(underBarImage, getWidth2() / 2, 0, 17); // horizontally centered, top
            g.drawImage(underBarImage, getWidth2() / 2, getHeight2() - slideOffset, 33);
        }

        switch (state) {
            case 0: // Splash name screen
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth2(), getHeight2());
                // The splash shows the top 54 rows of logoImage, centred on a cleared screen.
                g.setClip((getWidth2() - logoImage.getWidth()) / 2, (getHeight2() - 54) / 2,
                          logoImage.getWidth(), 54);
                g.drawImage(logoImage, (getWidth2() - logoImage.getWidth()) / 2,
                            (getHeight2() - 54) / 2, 20);
                g.setClip(0, 0, getWidth2(), getHeight2());
                break;

            case 1: // Brand screen
                g.setColor(0x231f20);
                g.fillRect(0, 0, getWidth2(), getHeight2());
                // Same image, but drawn 58 pixels higher inside a 58-pixel clip, so rows 58 to 115
                // of logoImage are shown instead.
                g.setClip((getWidth2() - logoImage.getWidth()) / 2, (getHeight2() - 58) / 2,
                          logoImage.getWidth(), 58);
                g.drawImage(logoImage, (getWidth2() - logoImage.getWidth()) / 2,
                            (getHeight2() - 58) / 2 - 58, 20);
                g.setClip(0, 0, getWidth2(), getHeight2());
                break;

            case 2: // Game logo screen
                g.drawImage(GameUtil.logoImage, getWidth2() / 2, getHeight2() / 2, 3);
                break;

            case 3: // Main menu — flat sliding panel
                g.setColor(0x365698);
                // The panel height follows panelExtent, so the panel grows as the slide runs.
                g.fillRect(sideMargin, panelTop, panelWidth, panelExtent);
                g.setColor(0xebc505);
                g.drawRect(sideMargin, panelTop, panelWidth, panelExtent);
                g.drawImage(GameUtil.logoImage, getWidth2() / 2, panelTop - 4, 17);
                break;

            default:
                // Center bordered panel
                g.setColor(0x365698);
                g.fillRect(sideMargin, panelTop, panelWidth, panelHeight);
                g.setColor(0xebc505);
                g.drawRect(sideMargin, panelTop, panelWidth, panelHeight);
                break;
        }
    }

    // Draw soft key labels at bottom corners
    private void drawSoftKeys(Graphics g, int leftKeyText, int rightKeyText) {
        g.setFont(GameUtil.plainFont);
        g.setColor(0xebc505);
        // A text index of -1 leaves that corner empty.
        if (leftKeyText != -1)
            g.drawString(GameUtil.getText(leftKeyText), 1, getHeight2() - 1, 36);
        if (rightKeyText != -1)
            g.drawString(GameUtil.getText(rightKeyText), getWidth2() - 1, getHeight2() - 1, 40);
    }

    // Draw soft key labels for the current state
    private void drawSoftKeyHints(Graphics g) {
        // States 0-2 have no soft-key labels
        if (state <= 2) return;

        switch (state) {
            case 3: // Main menu: show hints only when panel fully open
                // Soft keys stay hidden until the panel has fully slid in, matching the fire check
                // in handleKey.
                if (panelExtent == panelHeight) {
                    drawSoftKeys(g, 8, 9);
                }
                break;
            case 6:
            case 17:
                if (car.getSelectedItem() < gameState.getSlotCount())
                    drawSoftKeys(g, 8, 10);
                else
                    drawSoftKeys(g, -1, 10); // no select label if all slots filled
                break;
            case 7: // level selection
                if (mapIndex < maxLevel) drawSoftKeys(g, 8, 10);
                else drawSoftKeys(g, -1, 10);
                break;
            case 12: // Rival select
                drawSoftKeys(g, 49, 10);
                break;
            case 13: // Rival info
                drawSoftKeys(g, 46, 10);
                break;
            case 14: // confirmation
                drawSoftKeys(g, 55, -1);
                break;
            case 15: // stats
                drawSoftKeys(g, -1, 10);
                break;
            case 16: // car mod: buy label only when not blocked
                if (popupMessage != null) break;
                if (!canBuy) drawSoftKeys(g, 76, 10);
                else drawSoftKeys(g, -1, 10);
                break;
            case 18: // reward
            case 30: // max rank popup
                drawSoftKeys(g, 55, -1);
                break;
            case 29:
                drawSoftKeys(g, 55, 10);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 28:
                drawSoftKeys(g, -1, 10);
                break;
            default:
                drawSoftKeys(g, 8, 10);
                break;
        }
    }

    // Draw menu items; state 24 draws them left-aligned
    private void drawItems(Graphics g, int y) {
        // States without a menu draw nothing here.
        if (menuItems == null) return;
        // States 25, 27, 29 and 30 have no highlight bar
        if (state != 25 && state != 27 && state != 29 && state != 30) {
            g.setColor(0);
            // The bar's y is boxOffsetY + y - 2 + selected * lineHeight; for the main menu (y =
            // 37) with selected 2 this gives 1 + 37 - 2 + 26 = 62, one pixel above the text at 63.
            g.fillRoundRect((getWidth2() - boxWidth) / 2, boxOffsetY + y - 2 + selected * lineHeight,
                            boxWidth, boxHeight, 3, 3);
            g.setColor(0xebc505);
        }
        for (int i = 0; i < menuItems.length; i++) {
            // Settings entries are left-aligned so that the sound tick box drawn by render fits to
            // their right.
            if (state == 24)
                g.drawString(menuItems[i], sideMargin + 10, y + i * lineHeight, 20);
            else
                g.drawString(menuItems[i], getWidth2() >> 1, y + i * lineHeight, 17);
        }
    }

    // Tick — animation timer callback (runs every 100ms)
    private void updateTick() {
        try {
        tick++;
        switch (state) {
            case 0: // Splash: auto-advance after 30 ticks
                // 30 ticks of 100 ms, about 3 seconds per screen; the order is brand (1), splash
                // (0), logo (2), then the main menu.
                if (tick >= 30) setState((byte) 2);
                break;

            case 1: // Brand: auto-advance after 30 ticks
                if (tick >= 30) setState((byte) 0);
                break;

            case 2: // Logo: auto-advance after 30 ticks
                if (tick >= 30) {
                    // The main menu opens with a closed panel so that it slides in.
                    panelExtent = 0;
                    setState((byte) 3);
                }
                break;

            case 3: // Main menu — slide panel in, slide under-bars out
                if (panelExtent < panelHeight) {
                    panelExtent += 20;
                    if (panelExtent > panelHeight) panelExtent = panelHeight;
                }
                // The bottom under-bar rises 3 pixels per tick while the panel opens.
                if (slideOffset < slideLimit) {
                    slideOffset += 3;
                    if (slideOffset > slideLimit) slideOffset = slideLimit;
                }
                break;

            case 6:
            case 17:
                // animPhase: 0=idle, 1=turning, 2=sliding out, 3=sliding in
                if (animPhase < 2) {
                    car.advance();
                    if (animPhase == 1) {
                        if (animDir == -1 && car.getStep() == 4)
                            animPhase = 2;
                        else if (animDir == 1 && car.getStep() == 12)
                            animPhase = 2;
                    }
                } else if (animPhase == 2) {
                    // Moves 4 pixels per tick; at 48 pixels (12 ticks) the newly selected car is
                    // placed and the offset jumps to 44 on the opposite side, then returns to 0 in
                    // 11 more ticks. The equality tests depend on the steps of 4 starting from 0.
                    animOffset += animDir * 4;
                    if (animOffset == animDir * 48) {
                        // Swap in the newly selected car before it slides in
                        car.setup(selectedSlot, getWidth2() >> 1, getHeight2() >> 1,
                                          gameState.getSlotValue(selectedSlot), (byte) 0, false, 0, false);
                        animPhase = 3;
                        animOffset = (byte) (animDir * -44);
                    }
                } else if (animPhase == 3) {
                    animOffset += animDir * 4;
                    if (animOffset == 0) {
                        animPhase = 0;
                    }
                }
                break;

            case 16: // Car customization — clear popup after 15 ticks
                // tick is reset by setState and by each purchase attempt, so the popup lasts 15
                // ticks, about 1.5 seconds.
                if (popupMessage != null && tick == 15)
                    popupMessage = null;
                break;

            default:
                break;
        }
        } catch (Exception e) {
        }
        // Repaints are requested and serviced on every tick, whether or not anything changed.
        repaint2();
        flushRepaints();
    }

    // Timer start / stop
    private void startTimer() {
        // java.util.Timer runs the task on its own background thread, first after 100 ms and then
        // every 100 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // The task calls the static onTimerTick, which forwards to the private updateTick.
            public final void run() {
                HudLayout.onTimerTick(HudLayout.this);
            }
        }, 100L, 100L);
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so init creates a new one each time.
            timer.cancel();
            timer = null;
        }
    }

    // State transition — sets caption and builds menu items
    private void setState(byte newState) {
        // The busy pulse happens only on a real change; re-entering the same state skips it.
        if (newState != state) {
            display.setBusy(true);
            display.setBusy(false);
        }
        // The switch still sees the old state in the state field, because the field is only
        // assigned at the end.
        switch (newState) {
            case 3: // Main menu — no caption
                caption = null;
                break;

            case 4: // Single player submenu
                caption = GameUtil.getText(0x1e);
                break;

            case 5: // Level mode
                // Caches the unlocked limit that level select checks against mapIndex.
                maxLevel = gameState.getLevel();
                caption = GameUtil.getText(0x1f);
                break;

            case 6:
            case 17: // Car select: start at slot 0 when entering state 6 from state 5
                caption = GameUtil.getText(0x1b);
                animOffset = 0;
                animPhase = 0;
                // Entering from the level-mode menu resets the carousel to slot 0; coming back
                // from level select keeps the last slot, and state 17 starts from the slot placed
                // by the car menu.
                if (newState == 6 && state == 5) {
                    selectedSlot = 0;
                    car.setup(selectedSlot, getWidth2() >> 1, getHeight2() >> 1,
                                      gameState.getSlotValue(selectedSlot), (byte) 0, false, 0, true);
                }
                break;

            // Level select always opens on map 0, tile 0.
            case 7: // Level select
                tileIndex = 0;
                mapIndex = 0;
                mapImage = null;
                Runtime.getRuntime().gc();
                mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
                caption = GameUtil.getText(0x20);
                break;

            case 8: // Opponent count
                caption = GameUtil.getText(0x1c);
                break;

            case 9: // Race options
                caption = GameUtil.getText(0x1d);
                break;

            case 10: // Profile menu
                caption = GameUtil.getText(0x2f);
                // Refreshes the form and its text each time the profile menu opens, before
                // buildMenu reads getFormCount.
                gameState.resetForm();
                gameState.updateText();
                break;

            case 11: // Car menu — show the currently selected car
                caption = GameUtil.getText(15);
                // Shows the slot that gameState reports as selected.
                selectedSlot = gameState.getSelected();
                car.setup(selectedSlot, getWidth2() >> 1, getHeight2() >> 1,
                                  gameState.getSlotValue(selectedSlot), (byte) 0, false, 0, true);
                break;

            // A default placed in the middle of the switch still applies only to unlisted states;
            // the cases after it match normally.
            default:
                break;

            case 12: // Rival select
                caption = GameUtil.getText(0x30);
                break;

            case 13: // Rival info
                caption = GameUtil.getText(0x35);
                // Reuses the map and tile fields and the map preview for the character stats
                // screen; altMode becomes true when the race type name equals text 12.
                mapIndex = gameState.getFamily();
                tileIndex = gameState.getType();
                mapImage = null;
                Runtime.getRuntime().gc();
                mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
                altMode = GameUtil.getText(12).equals(GameUtil.getRaceTypeName(tileIndex));
                break;

            case 14: // Rival dialog: set form
                // Applies the values that openDialog stored just before this call.
                gameState.setForm(rival, rivalBeaten);
                caption = GameUtil.getText(0x30);
                break;

            case 15: // Stats menu
                caption = GameUtil.getText(17);
                break;

            case 16: // Car customization
                caption = GameUtil.getText(41);
                canBuy = gameState.hasFlag(car.getSelectedItem(), selected);
                detailLines = gameState.getDescriptionLines(car.getSelectedItem(), selected);
                break;

            case 18: // Reward
                caption = GameUtil.getText(18);
                break;

            case 20: // Text pages
            case 21:
            case 22:
            case 23:
            case 28:
                // Loads the page text, then falls into case 19 for the caption: 28 and 21 have
                // their own captions, and the others share text 5.
                loadList(newState);
                // fall through to set the caption
            case 19: // Help submenu
                if (newState == 28) caption = GameUtil.getText(110);
                else if (newState == 21) caption = GameUtil.getText(92);
                else caption = GameUtil.getText(5);
                break;
            case 24: // Settings
                caption = GameUtil.getText(0x4);
                break;

            case 26: // Statistics
                caption = GameUtil.getText(3);
                // The statistics page always opens on page 0, which matches the selected reset
                // below.
                infoRows = new String[3][];
                for (int r = 0; r < infoRows.length; r++)
                    infoRows[r] = midlet.getInfoRow(0, r);
                break;

            case 29:
                caption = GameUtil.getText(0x9);
                // State 29 loads its page here because it lies outside the shared text-page group
                // above.
                loadList(newState);
                break;

            case 30: // Max rank reached popup
                caption = GameUtil.getText(18);
                break;
        }
        // Built from newState; states without a case get null, which drawItems and the cursor
        // moves treat as having no menu.
        menuItems = buildMenu(newState);
        // Every transition restarts the tick count and puts the cursor on the first entry, which
        // also zeroes the values that selected holds, such as the opponent count and the page index.
        tick = 0;
        selected = 0;
        state = newState;
    }

    // Build menu item strings for the given state
    private String[] buildMenu(int menuState) {
        switch (menuState) {
            case 3: // Main menu
                // With showQuit the menu has six entries, the first being the one that calls
                // midlet.startGame; without it, five.
                if (showQuit) {
                    return new String[]{GameUtil.getText(1), GameUtil.getText(2),
                                        GameUtil.getText(3), GameUtil.getText(4),
                                        GameUtil.getText(5), GameUtil.getText(110)};
                } else {
                    return new String[]{GameUtil.getText(2), GameUtil.getText(3),
                                        GameUtil.getText(4), GameUtil.getText(5), GameUtil.getText(110)};
                }

            case 4: // Single player submenu
                return new String[]{GameUtil.getText(6), GameUtil.getText(7)};

            case 5: // Level mode
                return new String[]{GameUtil.getText(11), GameUtil.getText(12), GameUtil.getText(5)};

            case 7: // Level select
                // The alternate mode offers a single entry, so the cursor cannot leave it.
                if (altMode) return new String[]{GameUtil.getText(57)};
                return new String[]{GameUtil.getText(0x23), GameUtil.getText(0x24)};

            case 9: { // Race options
                return new String[]{GameUtil.getText(13), GameUtil.getText(14)};
            }

            case 10: { // Profile menu — second entry carries a count
                // The second entry appends getFormCount in parentheses, which is why handleKey
                // matches it with startsWith.
                GameUtil.objects[0] = GameUtil.getText(0x10);
                GameUtil.objects[1] = Integer.toString(gameState.getFormCount());
                return new String[]{GameUtil.getText(15), GameUtil.format("{0} ({1})", GameUtil.objects),
                                    GameUtil.getText(17), GameUtil.getText(5)};
            }

            case 11: // Car menu
                return new String[]{GameUtil.getText(41), GameUtil.getText(27)};

            case 19: { // Help submenu
                return new String[]{GameUtil.getText(91), GameUtil.getText(92)};
            }

            case 24: { // Settings
                return new String[]{GameUtil.getText(85), GameUtil.getText(87), GameUtil.getText(99)};
            }

            case 25: { // Reset Save confirmation
                return new String[]{GameUtil.getText(88), GameUtil.getText(89), GameUtil.getText(90)};
            }

            case 27: { // Erase Save confirmation
                return new String[]{GameUtil.getText(96), GameUtil.getText(97), GameUtil.getText(98)};
            }

            case 30: { // Max rank reached popup
                return new String[]{GameUtil.getText(108), GameUtil.getText(109)};
            }

            case 31: { // Language selection: 5 languages
                // Each language is listed by its own name from column 0 of localizedStrings, and
                // columns 1 and 2 hold its soft-key labels.
                return new String[]{GameUtil.localizedStrings[0][0], GameUtil.localizedStrings[1][0],
                                    GameUtil.localizedStrings[2][0], GameUtil.localizedStrings[3][0],
                                    GameUtil.localizedStrings[4][0]};
            }

            default:
                return null;
        }
    }

    private void moveUp() {
        // Wraps from the first entry to the last; selected is unchanged when the state has no
        // menu.
        if (menuItems != null && --selected < 0) selected = (byte) (menuItems.length - 1);
        // In level select the tile index follows the cursor and the preview reloads; a tile index
        // of 2 leaves mapImage null.
        if (state == 7) {
            tileIndex = selected;
            mapImage = null;
            Runtime.getRuntime().gc();
            if (tileIndex != 2) {
                mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
            }
        }
    }

    private void moveDown() {
        // Wraps from the last entry to the first, with the same level-select reload as moveUp.
        if (menuItems != null && ++selected >= menuItems.length) selected = 0;
        if (state == 7) {
            tileIndex = selected;
            mapImage = null;
            Runtime.getRuntime().gc();
            if (tileIndex != 2) {
                mapImage = GameUtil.loadImage("/map" + mapIndex + "_" + tileIndex + ".png");
            }
        }
    }

    private void applyLanguageAndReload() {
        // Recreate character state for the current save slot
        gameState = new Character(midlet, this, midlet.getSaveSlot());
        gameState.resetForm();
        gameState.updateText();
    }

    // loadList: loads the text shown by a scrollable text page
    private void loadList(int listState) {
        switch (listState) {
            case 20:
                // Each paged text is read as entry 0 of a table for the current slot, split into
                // words and wrapped.
                listItems = wrapText(GameUtil.splitWords(GameUtil.readTextTable(2, midlet.getLanguage())[0]));
                break;

            case 21:
                // Table rows are used as lines directly
                listItems = GameUtil.readTextTable(3, midlet.getLanguage());
                break;

            case 22:
                listItems = wrapText(GameUtil.splitWords(GameUtil.readTextTable(0, midlet.getLanguage())[0]));
                break;

            case 29:
                listItems = wrapText(GameUtil.splitWords(GameUtil.getText(107)));
                break;

            case 28: {
                // About box: the third word is replaced by the player name
                String[] aboutParts = GameUtil.readTextTable(6, 0);
                String[] aboutWords = GameUtil.splitWords(aboutParts[0]);
                aboutWords[2] = midlet.getPlayerName();
                listItems = wrapText(aboutWords);
                Runtime.getRuntime().gc();
                break;
            }

            default:
                // Any other page number, including 23, uses table 1.
                listItems = wrapText(GameUtil.splitWords(GameUtil.readTextTable(1, midlet.getLanguage())[0]));
                break;
        }
    }

    // wrapText: joins word tokens into panel-width lines; a "\n" token forces a line break.
    private String[] wrapText(String[] words) {
        Vector lines = new Vector(50, 50);
        // Lines are limited to 94 pixels (120 - 26) in the plain font.
        int maxWidth = panelWidth - 26;
        // The first word always starts the first line, and a single word wider than the limit
        // stays unbroken on its own line.
        String currentLine = words[0];
        for (int i = 1; i < words.length; i++) {
            // The token compared is a backslash followed by n, not a newline character; it ends
            // the line and starts an empty one, and the next word is then added without a leading
            // space.
            if (words[i].equals("\\n")) {
                lines.addElement(currentLine);
                currentLine = "";
            } else if (GameUtil.plainFont.stringWidth(currentLine + " " + words[i]) > maxWidth) {
                lines.addElement(currentLine);
                currentLine = words[i];
            } else {
                if (currentLine.length() > 0) currentLine = currentLine + " ";
                currentLine = currentLine + words[i];
            }
        }
        // The last line is always added, even when it is empty after a trailing break token.
        lines.addElement(currentLine);
        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    /**
     * Static bridge called by the timer task, which runs one tick on the instance it was given.
     */
    static final void onTimerTick(HudLayout hud) {
        hud.updateTick();
    }
}
