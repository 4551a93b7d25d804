/*
 * Drives the game's menu, column list, paged text, name entry and splash pages on one canvas, and
 * the mode field selects the behaviour. Each set*Page call loads the page data, resets scroll and
 * selection, and restarts a 75 ms PeriodicTask. Each tick of that task runs run, which advances
 * the splash and open/close countdowns, blinks the entry cursor and repaints. paint then draws
 * according to mode, and onKeyPressed changes the selection, the entered text or the scroll.
 * Choices reach the listener as okCommand or backCommand, either at once or after exiting has
 * counted closeTicks down. Nothing is painted until the shared images have loaded and a ticker
 * exists.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Implements Runnable so that restartTicker can hand this screen to PeriodicTask as its per-tick
 * callback.
 */
public final class MenuScreen extends GameScreen implements Runnable
{
    // Label of the OK command
    public static String okLabel;

    // Label of the BACK command
    public static String backLabel;

    // Multi-tap letters per digit key: 0 -> ' ', 1 -> '.', 2 -> A,B,C ... 9 -> W,X,Y,Z
    public static final char[][] keyLetters = {
        {' '}, {'.'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
        {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
    };

    /**
     * Non-null while the page is live; paint returns without drawing while it is null, so
     * stopTicker also freezes the display.
     */
    public PeriodicTask ticker;

    // Animation tick counters
    public int introTicks = 0;     // countdown while the intro/splash is shown
    public int closeTicks = 0;     // countdown before the pending command is issued
    /**
     * Only the list page setups set this, to 1; while it is zero the select key on a list sends OK
     * at once instead of through the exiting countdown.
     */
    public int closeDelay = 0;     // ticks to wait before issuing the OK command

    public int slideOffset;     // slide animation offset
    /**
     * While true, paint shows only the background and the splash, and a key ends the intro instead
     * of acting; paint clears it once introTicks reaches zero.
     */
    public boolean introducing = true;
    /**
     * Set by the select key when closeDelay is positive; while set, paint draws only the
     * background and run counts closeTicks down to send pendingCommand. showNotify and every
     * set*Page call clear it.
     */
    public boolean exiting;
    public long nextBlinkTime;   // timestamp of next cursor blink toggle
    public boolean blink;  // current blink state for the text entry cursor

    public int scrollY;         // vertical scroll offset in pixels (negative = scrolled down)
    /**
     * Index of the top list row shown; scrollToSelection keeps scrollY equal to -firstVisible *
     * 16.
     */
    public int firstVisible;
    /**
     * Number of 16-pixel rows in the list area: 4 minus the header rows on label pages, and 4 on
     * column pages.
     */
    public int visibleRows;

    public int mode;           // MODE: 0=single, 1=columns, 2=buttons, 3=multi-page text,
                                //       4=text entry, 5=splash1, 6=splash2

    public String title;        // header title text displayed above the menu list
    /**
     * Already truncated by truncateText, drawn at the bottom left in the disabled-item color when
     * the selection is disabled or nothing is selectable.
     */
    public String leftSoftLabel;
    public String rightSoftLabel;

    public boolean[] enabled;   // per-item enabled flags (null = all enabled)
    public String[] labels;     // menu item display labels

    public int variant;        // caller-defined page variant

    /**
     * paint draws icons[selected], so a label page with icons needs one image per item; only
     * icons[0] sets the header height.
     */
    public Image[] icons;       // optional header icon(s)

    /**
     * moveSelection sets this to -1 when no item is enabled.
     */
    public int selected;        // index of the currently selected menu item

    public int listTop;          // Y coordinate where the item list begins

    /**
     * Set while painting paged content and cleared by the down key, so each further scroll step
     * needs a repaint in between.
     */
    public boolean hasMore;     // true if there is more content below the visible area

    public String[][] columns;  // column mode: [column][item] text strings
    public Object[][] contents; // multi-page mode: [page][element] — String or Image
    public int[][] alignments;  // multi-page mode: [page][element] — anchor alignment flags
    public int[][] extras;      // multi-page mode: [page][element] — extra data (rotation)
    public int pageIndex;       // current page index for multi-page mode

    // Text entry fields
    public char[] entered;      // characters entered by the user
    public int cursorPos;       // current character position in the entry field
    public String[] hints = new String[2];       // right soft-key labels [on last position, otherwise]
    public String[] altHints = new String[2];    // left soft-key labels [empty field, otherwise]
    public int pendingKey;      // currently pressed multi-tap key (-1 = none)
    public int keyRepeat;       // repeat count for the current multi-tap key
    public long lastKeyTime;    // timestamp of last key press for multi-tap timeout

    // Splash screen images (mode 5 = splash1, mode 6 = splash2)
    public Image[] splash;

    // Scroll indicator arrow
    private Image moreArrow;

    // Fonts
    public Font bodyFont;   // body/menu font (small proportional)
    public Font labelFont;  // soft-key label font (small proportional)

    // Listener for commands (usually the MIDlet)
    public CommandListener listener;
    /**
     * Held while the close countdown runs; run sends it once closeTicks reaches zero and then
     * clears it, so it fires only once.
     */
    public Command pendingCommand;

    // Ok command
    public Command okCommand;

    // Back command
    public Command backCommand;

    /**
     * Starts on the first splash with a 30-tick intro but does not start the ticker, so nothing is
     * painted until showNotify or a set*Page call starts one.
     */
    public MenuScreen(FrancisMidlet midlet, Display display, boolean load)
    {
        super(midlet);
        introTicks = 30;
        mode = 5;                // SPLASH 1
        listener = midlet;
        // The static labels are read here, so they must be assigned before the first screen is
        // built; changing them later does not affect these commands.
        okCommand = new Command(okLabel, Command.OK, 1);
        backCommand = new Command(backLabel, Command.BACK, 1);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Reads the shared images only if the logo is still missing; load decides whether the two
        // splash images are read too.
        this.loadImages(load); // get skin and other res images
    }

    /**
     * Builds the same page as setLabelPageFull with enabled left null, so every item counts as
     * selectable.
     */
    public final void setLabelPage(String[] labels, String title, Image[] icon, int variant, String rightSoftKey, String leftSoftKey, String pageTitle, int mode)
    {
        // forward to full version with all items enabled
        this.setLabelPageFull(labels, title, icon, variant, rightSoftKey, leftSoftKey, pageTitle, mode, null);
    }

    // Initializes a labeled menu page:
    //   Highlights first selectable item and computes header geometry
    public final void setLabelPageFull(String[] labels, String title, Image[] icon, int variant, String rightSoftKey, String leftSoftKey, String pageTitle, int mode, boolean[] enabled)
    {
        int headerHeight = 0;
        this.labels = labels;
        selected = 0;
        this.enabled = enabled;
        columns = null;
        this.variant = variant;
        this.mode = mode;
        icons = icon;
        if (icons != null)
        {
            // Icon height plus a 3-pixel gap, matching the offset paint adds to the title's y when
            // there is an icon.
            headerHeight += this.icons[0].getHeight() + 3;
        }
        this.title = title;
        // With a null Graphics, drawWrappedText only measures: it returns the wrapped title's
        // height within 116 by 70 pixels, or -1 when it needs more, and that value is added as is.
        if (this.title != null)
        {
            // measure the wrapped title
            headerHeight += MenuScreen.drawWrappedText(null, this.title, 0, 0,
                                            116,
                                            0x46,
                                            this.bodyFont, -3, true, 20, 0, 0);
            // The 3 pixels keep the rows clear of the title; the header height, counted in
            // 16-pixel rows, is then taken from the four list rows.
            headerHeight += 3; // more line spacing
        }
        // then compute how many Rows fit below title, and adjust accordingly
        this.visibleRows = 4 - Vec3.roundedDiv(headerHeight, 16);

        // Soft labels are shortened here to under 56 pixels, so paint can draw them without
        // measuring.
        this.rightSoftLabel = MenuScreen.truncateText(rightSoftKey, this.labelFont);
        this.leftSoftLabel = MenuScreen.truncateText(leftSoftKey, this.labelFont);

        this.firstVisible = 0; 
        this.scrollY = 0;

        // One-tick intro and one-tick close: run brings introTicks to 0 on the next tick, paint
        // then ends the intro, and the select key sends OK one tick after it is pressed.
        this.slideOffset = -48;
        this.introTicks = 1;
        this.closeTicks = 1;
        this.closeDelay = 1;

        this.introducing = true;
        this.exiting = false;
        // 0x1c is the 28-pixel top margin where paint also starts the icon and title, so the rows
        // begin just below the header.
        this.listTop = 0x1c + headerHeight;       // allow for Title & spacing

        // Forward search, so a disabled first item moves the selection to the next enabled one, or
        // to -1 if there is none.
        this.moveSelection(false);
        this.scrollToSelection(false);
        // Restarting the ticker also resets the blink timer; without a ticker, paint would draw
        // nothing.
        restartTicker();
    }

    // column mode 
    public final void setColumnPage(String[][] columns, int variant, String rightSoftKey, String leftSoftKey, String pageTitle, boolean[] enabled)
    {
        // columns is [column][row] and needs at least three columns of equal length; columns[0]
        // gives the row count.
        this.columns = columns;
        this.selected = 0;
        this.enabled = enabled;
        this.labels = null;
        this.variant = variant;
        this.mode = 1;
        this.icons = null;
        this.title = null;
        this.rightSoftLabel = MenuScreen.truncateText(rightSoftKey, this.labelFont);
        this.leftSoftLabel = MenuScreen.truncateText(leftSoftKey, this.labelFont);
        this.firstVisible = 0;
        this.scrollY = 0;
        this.slideOffset = -48;
        this.introTicks = 1;
        this.closeTicks = 1;
        this.closeDelay = 1;
        // Column pages have no header, so all four rows are used and the list starts at the
        // 28-pixel margin.
        this.visibleRows =  4;
        this.introducing = true;
        this.exiting = false;
        this.listTop = 0x1c;
        this.moveSelection(false);
        this.scrollToSelection(false);
        this.restartTicker();
    }

    // multi-page text/image mode
    public final void setContentPage(Object[][] contents, int[][] alignments, int[][] extras, int variant, String rightSoftKey, String leftSoftKey, String pageTitle) {
        // Paged content opens without intro or close animation, and on this page the select key
        // always sends OK at once.
        this.variant = variant;
	this.mode = 3;
	// contents and alignments are parallel [page][element] arrays; extras may be null, and then
	// every element gets -1.
	this.contents = contents;
	this.alignments = alignments;
	this.extras = extras;
	this.pageIndex = 0;
	this.rightSoftLabel = MenuScreen.truncateText(rightSoftKey, this.labelFont);
	this.leftSoftLabel = MenuScreen.truncateText(leftSoftKey, this.labelFont);
	this.scrollY = 0;
	this.introducing = false;
	this.exiting = false;
	this.closeTicks = 0;
	this.introTicks = 0;
	this.restartTicker();
    }
    
    // text entry mode
    public final void setEntryPage(String title, char[] initial, int variant, int cursor, String lastHint, String nextHint, String emptyHint, String filledHint, String pageTitle) {
        // The initial text is copied, so editing never writes into the caller's array; a '\0' char
        // marks an empty slot.
        this.entered = new char[initial.length];
        System.arraycopy(initial, 0, this.entered, 0, initial.length);
        this.title = title;
        this.variant = variant;
        // cursor must lie between 0 and initial.length - 1, because every later step reads
        // entered[cursorPos].
        this.cursorPos = cursor;
        this.mode = 4;
        // hints are labels for the advance key ([0] on the last slot, [1] elsewhere); altHints are
        // labels for the delete key ([0] when slot 0 is empty, [1] otherwise).
        this.hints[0] = MenuScreen.truncateText(lastHint, this.labelFont);
        this.hints[1] = MenuScreen.truncateText(nextHint, this.labelFont);
        this.altHints[0] = MenuScreen.truncateText(emptyHint, this.labelFont);
        this.altHints[1] = MenuScreen.truncateText(filledHint, this.labelFont);
        if (this.cursorPos == 0)
        {
            this.leftSoftLabel = this.hints[1];
            this.rightSoftLabel = this.altHints[0];
        }
        else if (this.cursorPos == this.entered.length - 1)
        {
            this.leftSoftLabel = this.hints[0];
            this.rightSoftLabel = this.altHints[1];
        }
        else
        {
            this.leftSoftLabel = this.hints[1];
            this.rightSoftLabel = this.altHints[1];
        }

        // The swap puts the advance hint on the right and the delete hint on the left, the same
        // layout updateEntryHints keeps; its first tick recomputes both labels from the slot
        // contents anyway.
        final String leftSoftLabel = this.leftSoftLabel;
        this.leftSoftLabel = this.rightSoftLabel;
        this.rightSoftLabel = leftSoftLabel;

        // No multi-tap key is pending and no timeout is running.
        this.pendingKey = -1;
        this.lastKeyTime = -1L;
        this.keyRepeat = 0;

        this.scrollY = 0;
        this.introducing = false;
        this.exiting = false;
        this.closeTicks = 0;
        this.introTicks = 0;
        restartTicker();
    }

    // load all graphics
    public final void loadImages(boolean withSplash)
    {
        // The images go into static FrancisMidlet fields shared by every screen, so the resource
        // is read only while the logo is unset; moreArrow and splash belong to this screen and are
        // filled only by the screen that performs that read.
        if (FrancisMidlet.logoImage == null)
        {
            // Any exception ends the load silently; images read before it are kept, and paint
            // keeps returning early if the logo was not among them.
            try
            {
		byte b[];
		// Chunks come out in a fixed order, so the calls below must follow the order of images in
		// /res/h, with the two splash images last.
		ChunkReader reader = new ChunkReader("/res/h");
		
		// logo, strip tile, more-arrow and the loading bar's slot, fill, tip and end
		b = reader.readChunk();
		FrancisMidlet.logoImage = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		FrancisMidlet.tileImage = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		this.moreArrow = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		FrancisMidlet.barSlotImage = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		FrancisMidlet.barFillImage = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		FrancisMidlet.barTipImage = Image.createImage(b, 0, b.length);
		b = reader.readChunk();
		FrancisMidlet.barEndImage = Image.createImage(b, 0, b.length);
		if (withSplash)
		{
		    this.splash = new Image[2];
		    b = reader.readChunk();
		    this.splash[0] = Image.createImage(b, 0, b.length);
		    b = reader.readChunk();
		    this.splash[1] = Image.createImage(b, 0, b.length);
		}
		reader.close();
            }
            catch (Exception ex) {}
        }
    }

    // replace the per-item enabled flags and fix up the selection
    public final void setEnabledFlags(boolean[] flags)
    {
        // flags should have one entry per item, and selected must be a valid index here, because
        // moveSelection reads enabled[selected].
        this.enabled = flags;
        this.moveSelection(false);
        this.scrollToSelection(false);
    }

    // Canvas.paint(Graphics): dispatched on current mode
    public final void paint(Graphics g) {
        
        // Nothing is drawn until the shared images exist and a ticker is running.
        if (FrancisMidlet.logoImage == null)
	{
	    return;
	}

	if (this.ticker == null)
	{
	    return;
	}

        // Mode 5 paints its own white background in drawSplash.
        if (this.mode != 5) {
            drawBackground(g);
        }
        try {
            final int mode = this.mode;
            // While introducing or exiting, only the background and splash show; soft keys and
            // page content wait until both end.
            if (!this.introducing && !this.exiting) {
                // a working page mode
                // paint the left & right soft keys
                if (this.leftSoftLabel != null) {
                    g.setFont(this.labelFont);
                    // The left label takes the disabled-item color when the selected item is
                    // disabled or when selected is -1.
                    if (this.enabled == null || this.selected >= 0 && this.enabled[this.selected]) {
                        g.setColor(0);
                    } else {
                        g.setColor(7829367);
                    }
                    g.drawString(this.leftSoftLabel, 1, 119, 36);   // BOTTOM | LEFT
                }
                if (this.rightSoftLabel != null) {
                    g.setFont(this.labelFont);
                    g.setColor(0);
                    g.drawString(this.rightSoftLabel, 127, 119, 40);   // BOTTOM | RIGHT
                }
                if (mode == 3)
                {
                    // Multi-page mode painting
                    this.drawContentPage(g, this.pageIndex);
                }
                else if (mode == 4)
                {
                    // Text entry mode painting
                    this.drawEntryPage(g);
                }
                else if (mode == 5 || mode == 6)
                {
                    this.drawSplash(g, 0);
                }
                else// 0,1,2  single,column, button painting
                {
                    int start = 0;
                    int end;  // the end of rows to display.  The end of option items
                    // end is one past the last drawn row: firstVisible + visibleRows, capped at
                    // the item count. For example, 6 items with firstVisible 3 and visibleRows 4
                    // give end 6.
                    if ((this.mode == 1 ? this.columns[0].length : this.labels.length) > this.firstVisible + this.visibleRows) {
                        end = this.firstVisible + this.visibleRows;
                    } else {
                        end = this.mode == 1 ? this.columns[0].length : this.labels.length;
                    }

                    //paint icon
                    if (this.icons != null) {
                        g.drawImage(this.icons[this.selected], 18, 0x1c, 17);   // TOP | HCENTER
                    }
                    //paint title
                    if (this.title != null)
                    {
                        // The same y that setLabelPageFull assumed when measuring the header: 28,
                        // plus the icon height and 3 when there is an icon.
                        int y = 28;
                        if (this.icons != null) {
                            y += this.icons[0].getHeight() + 3;
                        }
                        g.setColor(15658734);
                        MenuScreen.drawWrappedText(g, this.title, 18,      // x
                                y,   // y
                                116,
                                0x46,
                                this.bodyFont, -3, true,
                                20, 15658734, 3355443);    // TOP | LEFT
                    }
                    // process the items Rows of the menu 
                    this.hasMore = false;
                    // Rows are clipped to the band from listTop down to y 100, so a row partly
                    // scrolled out is cut off instead of covering the header or the soft keys.
                    int clipHeight = 100 - this.listTop;
                    g.setClip(0, this.listTop, 128, clipHeight);
                    // Rows before firstVisible are skipped; with scrollY at -firstVisible * 16,
                    // row firstVisible lands at listTop.
                    if (this.firstVisible > 0)
                    {
                        start = this.firstVisible;
                    }

                    // paint the menu items
                    for (int row = start; row < end; row++) {
                        if (row != this.selected) {
                            this.drawRow(g, row, false);
                        } else {
                            this.drawSelectedRow(g, this.selected);
                        }
                    }
                    // Restores a clip large enough for the arrows, which sit outside the list
                    // band.
                    g.setClip(0, 0, 128, 116);
                    //paint more-arrows if the labels or columns are scrollable
                    if (this.labels != null || this.columns != null) {
                        if (this.firstVisible > 0) {
                            // Up indicator, shown while rows are hidden above: the same arrow
                            // image drawn through drawRotatedRegion with extra 8 at y 32.
                            drawRotatedRegion(g, this.moreArrow, 1, 32, 20, 8);
                        }
                        int end2;
                        if (this.mode == 1) {
                            end2 = this.columns[0].length;
                        } else {
                            end2 = this.labels.length;
                        }
                        // Down indicator, shown while rows remain below the last visible one.
                        if (this.firstVisible + this.visibleRows < end2) {
                            g.drawImage(this.moreArrow, 1, 90, 20);
                        }
                    }
                }
            }
            else if (this.introducing)
            {
                // Splash drawing
                this.drawSplash(g, this.introTicks);
                // The intro ends here in paint once run has counted introTicks down; run then
                // moves the page on at its next tick.
                if (this.introTicks <= 0)
                {
                    this.introducing = false;
                }
            }
        }
        catch (Throwable t) {}
    }

    public final void drawBackground(final Graphics g)
    {
        FrancisMidlet.paintMenuBackground(g);
    }

    // paints an unselected item row.  Splits to columns mode here.
    public final void drawRow(Graphics g, int itemIndex, boolean ignoreEnabled) {
        // For example, listTop 28, row 5 and firstVisible 2 (scrollY -32) give 28 + 80 - 32 = 76.
        final int y = this.listTop + itemIndex * 16 + this.scrollY;  // 16 is the row spacing
        g.setFont(this.bodyFont);
        if (this.mode == 0 || this.mode == 2) {
            // The shadow copy, one pixel right and down, is left out while introducing or exiting.
            if (!this.introducing && !this.exiting) {
                g.setColor(3355443);  // shadow color
                g.drawString(this.labels[itemIndex], 19, y + 1, 20);
            }
            g.setColor(15658734);
            // With ignoreEnabled set, a disabled item is drawn in the normal color; paint always
            // passes false.
            if (!ignoreEnabled && this.enabled != null && !this.enabled[itemIndex]) {
                g.setColor(7829367);
            }
            g.drawString(this.labels[itemIndex], 18, y, 20);
        } 
        else    // columns mode
        {
            // Column 0 is left-anchored at x 18, column 1 at x 36, and column 2 is right-anchored
            // at x 120 (anchor 24 is TOP | RIGHT).
            if (!this.introducing && !this.exiting) {
		g.setColor(3355443);
		g.drawString(this.columns[0][itemIndex], 19, y + 1, 20);
		g.drawString(this.columns[1][itemIndex], 37, y + 1, 20);
		g.drawString(this.columns[2][itemIndex], 120 + 1, y + 1, 24);
            }
            g.setColor(15658734);
            if (!ignoreEnabled && this.enabled != null && !this.enabled[itemIndex]) {
                g.setColor(7829367);
            }
            g.drawString(this.columns[0][itemIndex], 18, y, 20);
            g.drawString(this.columns[2][itemIndex], 120, y, 24);
            g.drawString(this.columns[1][itemIndex], 36, y, 20);
        }
    }

    // paints the selected item row with a highlight bar
    public final void drawSelectedRow(Graphics g, final int row)
    {
        int y = this.listTop + row * 16 + this.scrollY;
        g.setFont(this.bodyFont);
        if (this.mode == 1) // columns
        {
            // Without a left soft label, or on a disabled row, a column page draws the selected
            // row without a highlight.
            if (this.leftSoftLabel == null || (this.enabled != null && !this.enabled[row]))
            {
                this.drawRow(g, row, false);
                return;
            }
            int left = 0;
            int color = 16772096; // highlight color, fades out to the right
            int barHeight = this.bodyFont.getHeight() + 2 - 4;
            g.setColor(color);
            g.fillRect(left, y, 110, barHeight);
            // drawLine covers both end points and fillRect's height does not, so after this
            // increment the fade lines cover the same rows as the bar.
            ++barHeight;
            final int fadeStart = left + 110;
            // Ten one-pixel columns right of the 110-pixel bar, each drawn with the color lowered
            // by a fixed step, fade out the bar's right end.
            for (int i = left + 110; i < fadeStart + 10; ++i)
            {
                g.setColor(color);
                g.drawLine(i, y, i, y + barHeight - 2);
                color -= 394496;
            }
            if (!this.introducing && !this.exiting)
            {
		g.setColor(12367104);
		g.drawString(this.columns[0][row], 19, y + 1, 20);
		g.drawString(this.columns[1][row], 37, y + 1, 20);
		g.drawString(this.columns[2][row], 120 + 1, y + 1, 24);
            }
            if (this.enabled != null && !this.enabled[row])
            {
                g.setColor(7829367);
            }
            else
            {
                g.setColor(4473924);
            }
            g.drawString(this.columns[0][row], 18, y, 20);
            g.drawString(this.columns[2][row], 120, y, 24);
            g.drawString(this.columns[1][row], 36, y, 20);
        }
        else    // labels mode - 0 Single and 2 Buttons
        {
            // Unlike column pages, label pages highlight the selected row even when it is
            // disabled; only its text color changes.
            this.bodyFont.stringWidth(this.labels[row]);
            int color = 16772096;
            int left = 0;
            int barHeight = this.bodyFont.getHeight() + 2 - 4;
            g.setColor(color);
            g.fillRect(left, y, 110, barHeight);
            ++barHeight;
            for (int i = 110; i < 110 + 10; ++i)
            {
                g.setColor(color);
                g.drawLine(i, y, i, y + barHeight - 2);
                color -= 394496;
            }
            if (!this.introducing && !this.exiting)
            {
                g.setColor(12367104);
                g.drawString(this.labels[row], 18 + 1, y + 1, 20);
            }
            if (this.enabled != null && !this.enabled[row])
            {
                g.setColor(7829367);
            }
            else
            {
                g.setColor(4473924);
            }
            g.drawString(this.labels[row], 18, y, 20);
        }
    }

    // splash screens: mode 5 shows the first image, mode 6 the second
    public final void drawSplash(final Graphics g, int y) {
	g.setFont(this.bodyFont);
	// Every drawing branch replaces y, so the tick count that paint passes does not move the
	// image.
	if (this.mode == 5 && this.splash != null) {
	    // A missing first image skips straight to the second splash.
	    if (this.splash[0] == null) {
		this.mode = 6;
		return;
	    }
	    // in mode 5 splash 1 is drawn on a blank white background
	    g.setColor(16777215); // white
	    g.fillRect(0, 0, 128, 116);
	    y = 58;      // center y
        final int centerX = 64; // center x
	    g.drawImage(this.splash[0], centerX, y, 3);
	} else {
	    // Other modes, or a screen without splash images, draw nothing here, so list pages show
	    // only the background during their one-tick intro.
	    if (this.mode != 6 || this.splash == null) {
		return;
	    }
	    // Without a second image, the first one is shown again, centered on white.
	    if (this.splash[1] == null) {
		g.setColor(16777215);
		g.fillRect(0, 0, 128, 116);
        final int centerY = 58; // 58 = center of screen
		g.drawImage(this.splash[0], 64, centerY, 3);
		return;
	    }
	    y = 29;
        final int centerX = 64; // 64 = center x
	    g.drawImage(this.splash[1], centerX, y, 17);  // 17 is anchor TOP | HCENTER
	}
    }
    
    // Paints the current page of the multi-page text/image mode (mode 3)
    public final void drawContentPage(final Graphics g, final int page)
    {
        g.setFont(this.bodyFont);
        // Content is clipped to the 116 by 70 area that starts at (6, 30).
        g.setClip(6, 30, 116, 70);
        final Object[] items = this.contents[this.pageIndex];
        final int[] itemAlignments = this.alignments[this.pageIndex];
        int[] itemExtras = null;
        if (this.extras != null)
        {
            itemExtras = this.extras[this.pageIndex];
        }
        // Elements stack downward from y 28 shifted by scrollY, which the up and down keys change
        // in 16-pixel steps.
        int y = 28 + this.scrollY;
        for (int i = 0; i < items.length; ++i)
        {
            final int alignment = itemAlignments[i];
            int extra = -1;
            if (itemExtras != null)
            {
                extra = itemExtras[i];
            }
            int x;
            // The alignment doubles as the drawing anchor; its LEFT or RIGHT flag picks x 18 or x
            // 122, and anything else centers at x 64.
            if ((alignment & Graphics.LEFT) == Graphics.LEFT)
            {
                x = 18;
            }
            else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
            {
                x = 122;
            }
            else // CENTER
                x = 64;
                
            if (items[i] instanceof Image)
            {
                // Each image gets 3 pixels of space above and below.
                y += 3;
                int height;
                if (extra == -1)
                {
                    g.drawImage((Image)items[i], x, y, alignment);
                    height = ((Image)items[i]).getHeight();
                }
                else
                {
                    drawRotatedRegion(g, (Image)items[i], x, y, alignment, extra);
                    // rotated by 90 or 270 degrees: width and height swap
                    if ((extra & 0x3) == 0x3 || (extra & 0x1) == 0x1)
                    {
                        // The test holds for every odd extra, so any odd value uses the image
                        // width as its height.
                        height = ((Image)items[i]).getWidth();
                    }
                    else
                    {
                        height = ((Image)items[i]).getHeight();
                    }
                }
                // An image that would pass the 70-pixel area or y 100 stops the page and raises
                // hasMore; the image has already been drawn and is clipped.
                if (y - 28 + height > 70)
                {
                    this.hasMore = true;
                    break;
                }
                if (y + height > 100)
                {
                    this.hasMore = true;
                    break;
                }
                y += height + 3;
            }
            else
            {
                if (items[i] instanceof String)
                {
                    // extra is passed as the text color, so for text elements extras holds colors,
                    // and without extras the color is -1. The height 98 - y makes the call return
                    // -1 when the text cannot end above y 98.
                    final int textHeight = drawWrappedText(g, (String)items[i], x, y, 116, 98 - y, this.bodyFont, -3, true, alignment, extra, 3355443);
                    if (textHeight == -1)
                    {
                        this.hasMore = true;
                        break;
                    }
                    if (y + textHeight > 100)
                    {
                        this.hasMore = true;
                        break;
                    }
                    // Taking 3 back makes the next element start one line pitch (font height - 3)
                    // below this block's last line.
                    y += textHeight - 3;
                }
            }
        }
        g.setClip(0, 0, 128, 116);
        // scrollY is 0 only at the top, so any scroll shows the up arrow.
        if (this.scrollY != 0)
        {
            drawRotatedRegion(g, this.moreArrow, 1, 32, 20, 8);
        }
        if (this.hasMore)
        {
            g.drawImage(this.moreArrow, 1, 90, 20);
        }
        // Page counter such as "2/3" at the top right, shown only when there is more than one
        // page.
        if (this.contents.length != 1)
        {
            g.setFont(this.bodyFont);
            g.drawString(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.contents.length).toString(), 126, 5, 24);
        }
    }

    // draws the text being entered on the text entry screen
    public final void drawEntryPage(final Graphics g) {
        g.setColor(15658734);
        g.setFont(this.bodyFont);
        drawWrappedText(g, this.title, 64, 32, 116, 50, this.bodyFont, -3, true, 17, 15658734, 3355443);  // TOP | HCENTER
        // Slots are 18 pixels wide on a 22-pixel pitch from x 34, each with an underline at y 90
        // and a shadow one pixel off; slot 2 spans x 78 to 95.
        for (int i = 0; i < this.entered.length; ++i) {
            final int x = 34 + i * 22;
            g.setColor(3355443);
            g.fillRect(x + 1, 91, 18, 2);
            g.setColor(15658734);
            g.fillRect(x, 90, 18, 2);
        }
        // Letters sit on the underline, centered at the slot's x + 9; empty '\0' slots stay blank.
        for (int j = 0; j < this.entered.length; ++j) {
            if (this.entered[j] != '\0') {
                final int x = 43 + j * 22;
                g.setColor(3355443);
                g.drawChar(this.entered[j], x + 1, 91, 33);  // BOTTOM | HCENTER
                g.setColor(15658734);
                g.drawChar(this.entered[j], x, 90, 33);
            }
        }
        // The cursor is a 2 by 16 bar at the slot's left edge, or at x + 16 once the slot holds a
        // letter; the blink in run hides it for 125 ms of every 525.
        if (!this.blink) {
            int cursorX = 34 + this.cursorPos * 22;
            if (this.entered[this.cursorPos] != '\0') {
                cursorX += 16;
            }
            g.setColor(15658734);
            g.fillRect(cursorX, 72, 2, 16);
        }
    }

    // repeated keys that are handled like a new press
    public final void onKeyRepeated(int keyCode)
    {
        // Held navigation, select and edit keys act once per repeat; in text entry, codes 2, 4, 5,
        // 6 and 8 are digits, so holding one keeps cycling the letters in the current slot.
        switch (keyCode)
        {
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                this.onKeyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    // key handling for all page modes
    public final void onKeyPressed(int keyCode)
    {
        if (!this.introducing && !this.exiting)
        {
            if (this.mode == 4)       // text entry page has its own handler
            {
                this.keyPressedTextEntry(keyCode);
                return;
            }
            // Code 12 acts as code 19, the select key, on every page except text entry.
            if (keyCode == 12)
            {
                keyCode = 19;
            }
            // Code 13 sends the back command at once, without a close animation.
            if (keyCode == 13 && this.backCommand != null)
            {
                this.listener.commandAction(this.backCommand, this);
                return;
            }
            switch (this.mode)
            {
                case 0: // linear menu
                case 1: // all columns - linear menu 
                case 2: // all buttons - linear menu
                    int count = 0;
                    String[] array;
                    // array and count come from columns[0] on column pages and from labels
                    // otherwise; when the array is null, the selection does not move.
                    if (this.mode == 1)
                    {
                        array = this.columns[0];
                        if (array != null)
                        {
                            count = this.columns[0].length;
                        }
                    }
                    else
                    {
                        array = this.labels;
                        if (array != null)
                        {
                            count = this.labels.length;
                        }
                    }
                    switch (keyCode)
                    {
                        case 2:
                        case 17:
                            // prev item
                            if (array != null)
                            {
                                this.selected = ((this.selected > 0) ? (this.selected - 1) : (count - 1));
                            }
                            // Scroll for the raw index, let moveSelection search backwards past
                            // disabled items, then scroll again for where it landed; if nothing is
                            // enabled, selected becomes -1 and the view stays put.
                            this.scrollToSelection(true);
                            this.moveSelection(true);
                            this.scrollToSelection(true);
                            break;
                        case 5:
                        case 19:
                            // On button pages, every index except 2 sends OK at once, with no
                            // enabled check and no close animation.
                            if (this.mode == 2 && this.selected != 2)
                            {
                                this.listener.commandAction(this.okCommand, this);
                                break;
                            }
                            // The select key is ignored on a disabled item or when nothing is
                            // selectable.
                            if (this.enabled != null && (this.selected < 0 || !this.enabled[this.selected]))
                            {
                                break;
                            }
                            // With a positive closeDelay, OK is queued, and run sends it when
                            // closeTicks has counted down; closeDelay 1 sends it on the next 75 ms
                            // tick.
                            if (this.closeDelay > 0)
                            {
                                // issue the OK command once the close animation has run
                                this.pendingCommand = this.okCommand;
                                this.exiting = true;
                                this.closeTicks = this.closeDelay;
                                this.slideOffset = -48;
                                this.restartTicker();
                                break;
                            }
                            if (this.okCommand != null && this.listener != null)
                            {
                                this.listener.commandAction(this.okCommand, this);
                            }
                            break;
                        case 8:
                        case 18:
                            // next item
                            if (array != null)
                            {
                                // Wraps around from the last item back to 0.
                                this.selected = (this.selected < count - 1) ? (this.selected + 1) : 0;
                            }
                            this.scrollToSelection(false);
                            this.moveSelection(false);
                            this.scrollToSelection(false);
                            break;
                        default:
                            break;
                    }
                    return;
                case 3: // multi-page mode
                    switch (keyCode)
                    {
                        case 2:
                        case 17:
                            // Up scrolls back 16 pixels unless the page is already at the top.
                            if (this.scrollY != 0) {
                                this.scrollY += 16;
                            }
                            break;
                        case 5:
                        case 19:
                            this.listener.commandAction(this.okCommand, this);
                            break;
                        case 8:
                        case 18:
                            // Down works only while the last paint left content below; clearing
                            // hasMore lets the next repaint decide whether another step is
                            // possible.
                            if (this.hasMore) {
                                this.scrollY -= 16;  // 16 is the row spacing
                                this.hasMore = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 6: // splash2 mode
                    // On the second splash, only the select keys (19 or 5) lead to the main menu.
                    if (keyCode != 19 && keyCode != 5)
                    {
                        break;
                    }
                    this.stopSound();
                    ((FrancisMidlet) (this.listener)).showMainMenu();   // go to main menu
                    break;
                default:
                    break;
            }
        }
        else
        {
            // A key during the intro ends it at once and redraws; on splash 1, run then moves to
            // splash 2 on its next tick.
            if (this.introducing)
            {
                this.introducing = false;
                this.introTicks = 0;
                this.repaintScreen();
                this.flushRepaints();
            }
            // On splash 2, any key, even during its intro, goes to the main menu.
            if (this.mode == 6)
            {
                this.stopSound();
                ((FrancisMidlet) (this.listener)).showMainMenu();   // go to main menu
                return;
            }
        }
    }

    // scroll the list so that the selected item is visible
    public final void scrollToSelection(final boolean upward)
    {
        // There is nothing to scroll to when no item is selectable.
        if (this.selected == -1) {
            return;
        }
        // Keeps the selection inside the window. For example, visibleRows 4, firstVisible 0 and
        // selected 5 give firstVisible 2 and scrollY -32.
        if (this.selected < this.firstVisible) {
            this.firstVisible = this.selected;
        } else if (this.selected >= this.firstVisible + this.visibleRows) {
            this.firstVisible = this.selected - (this.visibleRows - 1);
        }

        this.scrollY = -this.firstVisible * 16;
    }

    // move the selection to the nearest enabled item (-1 if none)
    public final void moveSelection(final boolean backwards)
    {
        // A null array means every item is enabled, so the selection stands.
        if (this.enabled == null)
        {
            return;
        }
        // selected must be a valid index of enabled. The loop steps backwards with wrap-around and
        // checks each position once; with flags {true,false,false,true}, starting from 2 it tries
        // 2, then 1, and stops at 0.
        if (backwards && !this.enabled[this.selected])  // reverse search
        {
            for (int i = 0; i < this.enabled.length; ++i)
            {
                if (this.enabled[this.selected])
                {
                    return;
                }
                --this.selected;
                if (this.selected < 0)
                {
                    this.selected = this.enabled.length - 1;
                }
            }
        }
        else
        {
            // An enabled current item is kept; otherwise the search steps forward with
            // wrap-around, so flags {true,false,false,true} starting from 1 reach 3.
            if (this.enabled[this.selected])
            {
                return;
            }
            for (int j = 0; j < this.enabled.length; ++j)
            {
                if (this.enabled[this.selected])
                {
                    return;
                }
                ++this.selected;
                if (this.selected >= this.enabled.length)
                {
                    this.selected = 0;
                }
            }
        }
        // Reached only after a full cycle has found no enabled item.
        this.selected = -1;
    }

    // entry page mode handler: digits use multi-tap, other keys edit or confirm
    public final void keyPressedTextEntry(int key)
    {
        if (key < 0 || key > 9)
        {
            switch (key)
            {
                case 12:
                case 14:
                case 19: // advance, or confirm on the last position
                {
                    // Advancing needs a letter in the current slot; on the last slot it sends OK
                    // instead, which is how a full entry is confirmed.
                    if (this.entered[this.cursorPos] != '\0')
                    {
                        if (this.cursorPos == this.entered.length - 1)
                        {
                            this.listener.commandAction(this.okCommand, this);
                            return;
                        }
                        // Accepting the letter ends the multi-tap run, so the next digit starts
                        // fresh in the new slot.
                        this.lastKeyTime = -1L;
                        this.pendingKey = -1;
                        this.keyRepeat = 0;
                        ++this.cursorPos;
                    }
                    break;
                }
                case 13: // delete, or go back when the field is empty
                {
                    // On an empty slot, step back and clear the previous letter, otherwise clear
                    // the current one; "AB" with the cursor on empty slot 2 clears B and leaves
                    // the cursor at 1.
                    if (this.cursorPos != 0 || this.entered[this.cursorPos] != '\0')
                    {
                        this.lastKeyTime = -1L;
                        this.pendingKey = -1;
                        this.keyRepeat = 0;
                        if (this.entered[this.cursorPos] == '\0' && this.cursorPos != 0)
                        {
                            --this.cursorPos;
                        }
                        this.entered[this.cursorPos] = '\0';
                    }
                    else if (this.altHints[0] != null)
                    {
                        // This key means back only at slot 0 of an empty field, and only when an
                        // empty-field hint was given.
                        this.listener.commandAction(this.backCommand, this);
                    }
                    break;
                }
                case 15: // delete the current or previous character
                {
                    // The same delete as code 13, except that this key never goes back.
                    this.lastKeyTime = -1L;
                    this.pendingKey = -1;
                    this.keyRepeat = 0;
                    if (this.entered[this.cursorPos] == '\0' && this.cursorPos != 0)
                    {
                        --this.cursorPos;
                    }
                    this.entered[this.cursorPos] = '\0';
                    break;
                }
                case 16: // move to the next character
                {
                    this.lastKeyTime = -1L;
                    this.pendingKey = -1;
                    this.keyRepeat = 0;
                    // Moves only over a filled slot and never past the last one.
                    if (this.cursorPos != this.entered.length - 1 && this.entered[this.cursorPos] != '\0')
                    {
                        ++this.cursorPos;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        final int digit = key;
        // Starts the 2-second timeout that updateEntryHints uses to accept the letter.
        this.lastKeyTime = System.currentTimeMillis();
        if (this.pendingKey != -1)
        {
            // Pressing the same key again cycles its letters in place: three presses of 2 give A,
            // B, C, and a fourth gives A again.
            if (digit == this.pendingKey)
            {
                ++this.keyRepeat;
                if (this.keyRepeat >= MenuScreen.keyLetters[this.pendingKey].length)
                {
                    this.keyRepeat = 0;
                }
                this.entered[this.cursorPos] = MenuScreen.keyLetters[this.pendingKey][this.keyRepeat];
                return;
            }
            // A different key accepts the pending letter and starts in the next slot; on the last
            // slot, the clamp makes it overwrite that slot instead.
            ++this.cursorPos;
            if (this.cursorPos >= this.entered.length)
            {
                this.cursorPos = this.entered.length - 1;
            }
            this.pendingKey = digit;
            this.keyRepeat = 0;
            this.entered[this.cursorPos] = MenuScreen.keyLetters[this.pendingKey][this.keyRepeat];
        }
        else
        {
            this.pendingKey = digit;
            this.keyRepeat = 0;
            this.entered[this.cursorPos] = MenuScreen.keyLetters[this.pendingKey][this.keyRepeat];
            // Keys 0 and 1 carry a single character, so it is accepted at once and the cursor
            // moves on without waiting for the timeout.
            if (MenuScreen.keyLetters[this.pendingKey].length == 1)
            {
                this.pendingKey = -1;
                this.keyRepeat = 0;
                ++this.cursorPos;
                if (this.cursorPos >= this.entered.length)
                {
                    this.cursorPos = this.entered.length - 1;
                }
            }
        }
    }

    public final void showNotify()
    {
        // Returning to the screen clears a finished close animation and rearms closeTicks.
        this.closeTicks = this.closeDelay;
        this.exiting = false;
        // A screen with intro ticks left starts its intro and ticker; any other screen just
        // repaints, and its ticker is not restarted here.
        if (this.introTicks > 0)
        {
            this.introducing = true;
            this.restartTicker();
        }
        else
        {
            this.repaintScreen(); // full dirty repaint, then
            this.flushRepaints(); // make it happen
        }
    }

    public final synchronized void restartTicker()
    {
        // Stopping first leaves one task driving run; both methods are synchronized on this
        // screen.
        this.stopTicker();
        this.ticker = new PeriodicTask(this, 75);   // callback every 75 ms
        this.nextBlinkTime = System.currentTimeMillis();
    }
    
    public final synchronized void stopTicker()
    {
        if (this.ticker != null)
        {
            this.ticker.stop();
            this.ticker = null;
        }
    }
    
    // Runnable.run() task for the ticker
    public final void run()
    {
        try
        {
            // Each time now passes nextBlinkTime, blink flips: 400 ms shown, then 125 ms hidden.
            // The next time counts from the previous one, not from now.
            if (System.currentTimeMillis() > this.nextBlinkTime)
            {
                if (this.blink)
                {
                    this.blink = false;     // cursor visible
                    this.nextBlinkTime += 400L;
                }
                else
                {
                    this.blink = true;      // cursor hidden
                    this.nextBlinkTime += 125L;
                }
            }
            // The entry page has no animations; each tick only handles the multi-tap timeout and
            // the soft labels.
            if (this.mode == 4)     // text entry page
            {
                this.updateEntryHints();
            }
            else if (!this.introducing && !this.exiting)
            {
                // splash progression: splash1 >> splash2 >> main menu
                if (this.mode == 5)
                {
                    // Reached once paint has ended the first splash's intro: start the second
                    // splash with a new 30-tick intro and its tune.
                    this.mode = 6;      // go to next splash
                    this.introTicks = 30;
                    this.introducing = true;
                    this.playSound(0);
                }
                else if (this.mode == 6)
                {
                    ((FrancisMidlet) (this.listener)).showMainMenu();   // all splashes are done so, move to the main menu
                    System.gc();     // call Garbage Collector
                }
            }
            else if (this.introducing)  // Intro animation: introTicks counts down, slideOffset increases
            {
                // Intro countdown, which paint ends at 0; at 75 ms per tick, a 30-tick intro lasts
                // about 2.25 s.
                --this.introTicks;
                this.slideOffset += 24;
            }
            else
            {
                --this.closeTicks;      // Exit animation: closeTicks counts down, slideOffset increases
                this.slideOffset += 24;
            }
            // Sends the queued command once the close countdown is done.
            if (this.closeTicks <= 0 && this.exiting && this.pendingCommand != null)
            {
                this.listener.commandAction(this.pendingCommand, this);
                this.pendingCommand = null;
            }
        }
        catch (Throwable t) {}
        
        // Repaints every tick, even after an exception in the tick's work.
        this.repaintScreen();
        this.flushRepaints();
    }

    // multi-tap timeout and soft label update for the text entry page
    public final void updateEntryHints()
    {
        // A letter left untouched for over 2 s is accepted and the cursor moves on, except on the
        // last slot, where the cursor stays and the timer keeps running.
        if (this.lastKeyTime != -1L)
        {
            if (this.entered[this.cursorPos] != '\0')
            {
                final long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - this.lastKeyTime > 2000L && this.cursorPos < this.entered.length - 1)
                {
                    ++this.cursorPos;
                    this.lastKeyTime = -1L;
                    this.pendingKey = -1;
                    this.keyRepeat = 0;
                }
            }
        }
        // Left label: the empty-field hint at an empty slot 0, the filled hint on a filled slot;
        // at an empty slot further on, it keeps its previous text.
        if (this.cursorPos == 0 && this.entered[this.cursorPos] == '\0')
        {
            this.leftSoftLabel = this.altHints[0];
        }
        else if (this.entered[this.cursorPos] != '\0')
        {
            this.leftSoftLabel = this.altHints[1];
        }
        
        // The right label shows only when the current slot holds a letter: the last-slot hint on
        // the last slot, the advance hint elsewhere.
        if (this.entered[this.cursorPos] != '\0')
        {
            // on the last position use the first hint
            if (this.cursorPos == this.entered.length - 1)
            {
                this.rightSoftLabel = this.hints[0];
            }
            else
            {
                this.rightSoftLabel = this.hints[1];
            }
        }
        else
        {
            this.rightSoftLabel = null;
        }
    }

    // wordwrap text into display lines; returns the used height or -1 if it does not fit
    public static final int drawWrappedText(final Graphics g, final String s, final int x,
            int y, final int width, final int height, final Font font, final int lineSpacing,
            final boolean wrapAtSpace, final int anchor, final int color, final int shadowColor)
    {
        int offsetY = 0;
        int lineWidth = 0;
        int pos = 0;
        final int fontHeight = font.getHeight();

        // Each pass draws one line, and offsetY grows by fontHeight + lineSpacing; with a null g
        // nothing is drawn and only the height is computed.
        while (offsetY < height)     // more lines to draw
        {
            int lastSpace = 0;
            StringBuffer sb = new StringBuffer("");
            // The char that makes lineWidth reach width is still appended, so a full line holds
            // one char too many and is cut back below.
            while (lineWidth < width)
            {
                if (pos >= s.length() || s.charAt(pos) == '\n')
                {
                    break;
                }
                sb.append(s.charAt(pos));
                lineWidth += font.charWidth(s.charAt(pos));
                if (s.charAt(pos) == ' ')
                {
                    // lastSpace is an index into s; a space at index 0 is never used as a wrap
                    // point because of the > 0 test below.
                    lastSpace = pos;
                }
                ++pos;
            }
            // The whole buffer fits: draw it, then skip the newline so the next line starts after
            // it.
            if (pos >= s.length() || s.charAt(pos) == '\n')    // end of text or new line: draw the whole buffer
            {
                if (g != null)
                {
                    // A shadowColor of -1 skips the shadow copy.
                    if (shadowColor != -1)
                    {
                        g.setColor(shadowColor);
                        g.drawString(sb.toString(), x + 1, y + offsetY + 1, anchor);
                    }
                    g.setColor(color);
                    g.drawString(sb.toString(), x, y + offsetY, anchor);
                }
                if (pos < s.length() && s.charAt(pos) == '\n')
                {
                    ++pos;
                }
            }
            else if (lastSpace > 0 && wrapAtSpace)   // back up to wrap at a space
            {
                // Cutting pos - lastSpace chars leaves the text before the space. For "GO HOME"
                // overflowing once index 4 is appended (pos 5), it draws "GO" and resumes at
                // "HOME".
                if (g != null)
                {
                    if (shadowColor != -1)
                    {
                        g.setColor(shadowColor);
                        g.drawString(sb.toString().substring(0, sb.toString().length() - (pos - lastSpace)), x + 1, y + offsetY + 1, anchor);
                    }
                    g.setColor(color);
                    g.drawString(sb.toString().substring(0, sb.toString().length() - (pos - lastSpace)), x, y + offsetY, anchor);
                }
                pos = lastSpace + 1;
            }
            else    // back up by 1 char
            {
                if (g != null)
                {
                    if (shadowColor != -1)
                    {
                        g.setColor(shadowColor);
                        g.drawString(sb.toString().substring(0, sb.toString().length() - 1), x + 1, y + offsetY + 1, anchor);
                    }
                    g.setColor(color);
                    g.drawString(sb.toString().substring(0, sb.toString().length() - 1), x, y + offsetY, anchor);
                }
                // With no space to wrap at, the last char is dropped and starts the next line.
                --pos;
            }
            offsetY += fontHeight + lineSpacing;
            lineWidth = 0;
            if (pos >= s.length())
            {
                // The height leaves out the final spacing. For example, 2 lines of a 13-pixel font
                // with spacing -3 give 2 * 10 + 3 = 23; empty text still counts as one line.
                return offsetY - lineSpacing;
            }
        }
        // Returned when the height runs out before the text does; a height of 0 or less returns
        // this at once without drawing.
        return -1;  // overflow
    }

    // shorten label to fit in box without wrapping
    public static final String truncateText(String s, final Font font)
    {
        // null passes through, so a soft key can stay blank.
        if (s == null) {
            return null;
        }
        int stringWidth;
        // Labels 56 pixels or wider are cut. end steps down until the prefix is narrower than 56
        // minus the width of "...", but never below 1, so at least one char stays before the
        // ellipsis.
        if ((stringWidth = font.stringWidth(s)) >= 56)
        {
            final int limit = 56 - font.stringWidth("...");
            int end;
            for (end = s.length() - 1; end > 0 && font.substringWidth(s, 0, end) >= limit; --end) {}
            s = new StringBuffer().append(s.substring(0, end)).append("...").toString();
        }
        return s;
    }

    // keep the selection on an enabled item before it is acted on (-1 if none)
    public final void confirmSelection()
    {
        // Same steps as setEnabledFlags without changing the flags, so selected must be a valid
        // index while enabled is set.
        this.moveSelection(false);
        this.scrollToSelection(false);
    }

    // switch the menu tune: stop what plays, then play the given one
    public final void switchSound(int sound)
    {
        // Stops the current tune before starting the requested one.
        this.stopSound();
        this.playSound(sound);
    }

    // short beep, e.g. when the sound effects are switched on
    public static final void playTone(int note, int duration)
    {
        try
        {
            // playTone takes a MIDI note number and a duration in milliseconds; the volume is
            // fixed at 100, the top of the scale. Any exception is swallowed.
            Manager.playTone(note, duration, 100);
        }
        catch (Exception e) {}
    }

    // free what only the menus hold before a race is loaded
    public static final void clearCache()
    {
        // Delegates to GameScreen.releaseSounds.
        GameScreen.releaseSounds();
    }

    /**
     * Touch input is ignored, so every page is driven by keys alone.
     */
    public final void pointerPressed(final int x, final int y)
    {
    }

}
