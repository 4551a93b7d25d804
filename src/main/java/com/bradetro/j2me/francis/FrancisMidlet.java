/*
 * Runs a MIDP racing game's menus, persistence and the hand-off into races. Key presses reach
 * commandAction, which sends them to onBack or onOk; these switch on the current page id in
 * screen.variant and call a show method that builds the next page, or startLevel to begin a race.
 * startLevel stores the level, mode and direction in fields, and a serial call to run() then loads
 * and starts that race; GameView reports the finish through showResults. Settings, best times,
 * upgrades and any unfinished championship run share one record in FR_RMS_MAIN, and ghost
 * recordings live in FR_RMS_SHADOWS under the record ids kept in shadowIds.
 */
package com.bradetro.j2me.francis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ChunkReader;
import unnamed.GameView;
import unnamed.MenuScreen;

/**
 * The fields below are the state that menus, races and the saved record share; most of them are
 * written by one page and read by a later one.
 */
public class FrancisMidlet extends MIDlet implements CommandListener, Runnable {
    public static String[] mainMenuItems;
    public static String[] levelMenuItems;
    public static String[] helpItems;
    public static String[] helpPages;
    public static String[] titleItems;
    public static String[] newGameItems;
    public static String[] unlockTexts;
    public static String[] strings;
    public GameView game;
    public MenuScreen screen;
    public Display display;
    /**
     * The page id that was showing before the retry or name-entry page opened; onOk and onBack
     * read it to choose where to return.
     */
    public int lastVariant;
    public char[] initials = new char[3];
    /**
     * Race mode of the current race: 1 runs with the championship's upgrades and an opponent, 2
     * runs against a stored ghost, and any other value runs one car with the saved upgrades.
     */
    public byte raceMode;
    public byte level;
    public byte attemptsLeft;
    /**
     * Upgrades of the running championship; savedUpgrades holds the accepted set that time trials
     * and ghost races use.
     */
    public byte[] upgrades = {1, 1, 1};
    public byte[] savedUpgrades = {1, 1, 1};
    public String statusText;
    /**
     * Number of unlocked track slots; times, names and shadowIds are kept at this length by
     * resizeSlots and loadSettings.
     */
    public byte slotCount = 4;
    /**
     * Record id in FR_RMS_SHADOWS for each slot's ghost, where -1 means the slot has no ghost.
     */
    public int[] shadowIds = {-1, -1, -1, -1};
    /**
     * Best total time per slot in milliseconds; the default 300000 shows as 05'00'000.
     */
    public int[] times = {300000, 300000, 300000, 300000};
    public char[][] names = {{'L', 'O', 'T'}, {'L', 'O', 'T'}, {'L', 'O', 'T'}, {'L', 'O', 'T'}};
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    /**
     * pendingSave is set once a race has started; hasSave is set when a stored championship run
     * was loaded and not yet resumed.
     */
    public boolean pendingSave;
    public boolean hasSave;
    public boolean backward;
    public boolean nameEntered;
    public boolean raceWon;
    public boolean newRecord;
    public boolean firstRun;
    /**
     * 0 when the times table was opened from the main menu and 1 when opened from the new-game
     * menu, which decides the table's title and where Back leads.
     */
    private int rankMode;
    public static Image logoImage;
    public static Image tileImage;
    public static Image barSlotImage;
    public static Image barFillImage;
    public static Image barTipImage;
    public static Image barEndImage;

    /**
     * The game == null check makes later calls after a pause skip setup. The strings must be
     * loaded before initStrings and before the screens are built. loadSettings returns false only
     * on a record store error, and then the error page is shown once and the menu ticker is not
     * restarted.
     */
    public final synchronized void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            strings = loadStringTable();
            initStrings();
            game = new GameView(this);
            screen = new MenuScreen(this, display, true);
            screen.show(display);
            if (!loadSettings() && !firstRun) {
                firstRun = true;
                showError();
                return;
            }
            screen.restartTicker();
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean forced) {
        saveSettings();
        notifyDestroyed();
    }

    /**
     * The EXIT branch does not return, so the label test below still runs; any other command
     * counts as OK unless its label equals the back label.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            destroyApp(false);
        }
        if (displayable == screen) {
            if (command.getLabel().equals(MenuScreen.backLabel)) {
                onBack();
            } else {
                onOk();
            }
        }
        if (screen != null) {
            screen.repaintScreen();
            screen.flushRepaints();
        }
    }

    /**
     * Each case maps the showing page id to the page Back returns to; ids with no case ignore
     * Back.
     */
    public final void onBack() {
        switch (screen.variant) {
            case 1:
                destroyApp(false);
                return;
            case 2:
            case 3:
            case 5:
                showMainMenu();
                return;
            case 4:
                // The times table returns to whichever menu opened it, as recorded in rankMode.
                if (rankMode == 1) {
                    showNewGameMenu();
                    return;
                }
                showMainMenu();
                return;
            case 6:
                if (lastVariant == 1) {
                    showMainMenu();
                    return;
                }
                showOptionsMenu();
                return;
            case 7:
                showNameEntry();
                return;
            case 8:
                showNewGameMenu();
                return;
            case 9:
                if (lastVariant == 2) {
                    showNewGameMenu();
                    return;
                }
                if (lastVariant == 23) {
                    return;
                }
                showMainMenu();
                return;
            case 17:
                showOptionsMenu();
                return;
            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                showHelp();
                return;
            // Back on the upgrade comparison page throws away the run's upgrades by copying the
            // saved set over them, so the next championship starts from the accepted levels.
            case 23:
                showNewGameMenu();
                return;
            case 26:
                upgrades[0] = savedUpgrades[0];
                upgrades[1] = savedUpgrades[1];
                upgrades[2] = savedUpgrades[2];
                saveSettings();
                showMainMenu();
                return;
            default:
                return;
        }
    }

    /**
     * Handles OK or selection on the showing page, keyed by screen.variant and, for list pages,
     * screen.selected.
     */
    public final void onOk() {
        switch (screen.variant) {
            case 1:
                screen.confirmSelection();
                switch (screen.selected) {
                    // A selection of -1 after confirmSelection opens the times table from the main
                    // menu; the enabled items start at 0 with resume.
                    case -1:
                        rankMode = 0;
                        showTimes();
                        return;
                    case 0:
                        resumeGame();
                        return;
                    case 1:
                        if (!nameEntered) {
                            showNameEntry();
                            return;
                        } else {
                            showNewGameMenu();
                            return;
                        }
                    case 2:
                        showOptionsMenu();
                        return;
                    case 3:
                        showHelp();
                        return;
                    default:
                        return;
                }
            case 2:
                hasSave = false;
                if (screen.selected == 0) {
                    showLevelSelect();
                    return;
                }
                // A new championship starts at level 0 with three attempts and every upgrade at 1,
                // then shows the level prompt, whose OK calls startLevel(level, 1, false).
                if (screen.selected == 1) {
                    level = 0;
                    attemptsLeft = 3;
                    upgrades[0] = 1;
                    upgrades[1] = 1;
                    upgrades[2] = 1;
                    showRetry();
                    return;
                }
                if (screen.selected == 2) {
                    rankMode = 1;
                    showTimes();
                    return;
                }
                return;
            case 3:
                switch (screen.selected) {
                    case 0:
                        musicOn = !musicOn;
                        // The toggled label is written straight into the showing page, so the list
                        // updates without being rebuilt.
                        screen.labels[0] = musicOn ? getString(41) : getString(42);
                        screen.switchSound(1);
                        return;
                    case 1:
                        sfxOn = !sfxOn;
                        screen.labels[1] = sfxOn ? getString(43) : getString(44);
                        if (sfxOn) {
                            MenuScreen.playTone(100, 100);
                            return;
                        }
                        return;
                    case 2:
                        showNameEntry();
                        return;
                    case 3:
                        showResetConfirm();
                        return;
                    default:
                        return;
                }
            case 4:
                startGhostRace(screen.selected);
                return;
            case 5:
                showHelpTopic(screen.selected);
                return;
            case 6:
                initials = screen.entered;
                if (lastVariant == 1) {
                    nameEntered = true;
                    showNewGameMenu();
                    return;
                }
                showOptionsMenu();
                return;
            case 8:
                // The level list has 14 entries; entries 7 to 13 run in reverse, so choosing entry
                // 9 starts level 9 backward.
                backward = screen.selected >= 7;
                startLevel(screen.selected, 0, backward);
                return;
            case 9:
                startLevel(level, 1, false);
                return;
            case 10:
                // After a won race the level advances, and reaching level 4 ends the championship.
                // A lost race spends one attempt, so with attemptsLeft at 3 a loss leaves 2 and
                // shows the retry page; reaching 0 shows the failed page.
                if (raceWon) {
                    level++;
                    if (level == 4) {
                        pendingSave = false;
                        showChampionshipWon();
                        return;
                    }
                    showUpgradePicker();
                    return;
                }
                attemptsLeft--;
                if (attemptsLeft > 0) {
                    showRetry();
                    return;
                }
                pendingSave = false;
                showFailed();
                return;
            case 11:
                // A new record on a given level can unlock further slots, which grow in steps 5 to
                // 6 (level 4), 6 to 7 (level 5) and 7 to 14 (level 6). The slot-count tests mean
                // each unlock fires only once. The unlock page's OK then leads on to the usual
                // continue prompt.
                if (newRecord) {
                    if (slotCount == 5 && level == 4) {
                        slotCount++;
                        showUnlock(1);
                        resizeSlots();
                        return;
                    }
                    if (slotCount == 7 && level == 6) {
                        slotCount = 14;
                        showUnlock(3);
                        resizeSlots();
                        return;
                    }
                    if (slotCount == 6 && level == 5) {
                        slotCount++;
                        showUnlock(2);
                        resizeSlots();
                        return;
                    }
                }
                if (game.raceMode == 2) {
                    showContinuePrompt(newRecord, false);
                    return;
                } else {
                    showContinuePrompt(newRecord, true);
                    return;
                }
            case 12:
                pendingSave = false;
                if (screen.selected == 0) {
                    startLevel(level, 0, backward);
                    return;
                }
                if (screen.selected == 1) {
                    showLevelSelect();
                    return;
                } else {
                    showMainMenu();
                    return;
                }
            case 13:
                pendingSave = false;
                if (screen.selected == 0) {
                    startGhostRace(level);
                    return;
                }
                if (screen.selected == 1) {
                    showTimes();
                    return;
                } else {
                    showMainMenu();
                    return;
                }
            case 14:
                // The picker disables entries already at their cap, so this increment cannot pass
                // the picker's limit.
                upgrades[screen.selected]++;
                showUpgrade(screen.selected);
                return;
            case 15:
                // The first championship win raises the slot count from 4 to 5 and shows unlock 0
                // before the upgrade comparison; later wins go straight to the comparison.
                if (slotCount == 4) {
                    slotCount++;
                    showUnlock(0);
                    resizeSlots();
                    return;
                }
                showUpgradeDiff();
                return;
            case 16:
                showMainMenu();
                return;
            case 17:
                resetRecords();
                showResetDone();
                return;
            case 18:
                showOptionsMenu();
                return;
            case 23:
                showRetry();
                return;
            case 24:
                showNewGameMenu();
                return;
            case 25:
                // After an unlock page, the race mode chooses the follow-up: the upgrade
                // comparison for a championship, the time-trial prompt for mode 0, and the
                // ghost-race prompt otherwise.
                if (raceMode == 1) {
                    showUpgradeDiff();
                    return;
                } else if (raceMode == 0) {
                    showContinuePrompt(newRecord, true);
                    return;
                } else {
                    showContinuePrompt(newRecord, false);
                    return;
                }
            case 26:
                // Accepting the comparison makes the run's upgrades the saved set and writes the
                // record at once.
                savedUpgrades[0] = upgrades[0];
                savedUpgrades[1] = upgrades[1];
                savedUpgrades[2] = upgrades[2];
                saveSettings();
                showMainMenu();
                return;
            case 27:
                showMainMenu();
                return;
            case 28:
                showRetry();
                return;
            case 29:
            // Help pages are chained by page id, 29 to 30 and onward; page 33 has no case here, so
            // OK on it does nothing.
            case 30:
            case 31:
            case 32:
                showHelpPage(screen.variant + 1);
                return;
        }
    }

    // Record layout: settings, initials, upgrades, slot table, then the optional saved run.
    public final boolean saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(musicOn);
            dataOut.writeBoolean(sfxOn);
            dataOut.writeBoolean(nameEntered);
            for (int idx = 0; idx < initials.length; idx++) {
                dataOut.writeChar(initials[idx]);
            }
            for (int idx = 0; idx < savedUpgrades.length; idx++) {
                dataOut.writeByte(savedUpgrades[idx]);
            }
            dataOut.writeByte(slotCount);
            for (int idx = 0; idx < slotCount; idx++) {
                dataOut.writeInt(times[idx]);
                // Each name is written with its own length, but loadSettings reads exactly 3
                // chars, so names must stay 3 chars long.
                for (int nameIdx = 0; nameIdx < names[idx].length; nameIdx++) {
                    dataOut.writeChar(names[idx][nameIdx]);
                }
                dataOut.writeInt(shadowIds[idx]);
            }
            // A run is stored when a championship race has started in this session or a loaded run
            // has not yet been resumed.
            boolean keep = (pendingSave && raceMode == 1) || hasSave;
            dataOut.writeBoolean(keep);
            if (keep) {
                dataOut.writeByte(level);
                dataOut.writeByte(attemptsLeft);
                for (int idx = 0; idx < upgrades.length; idx++) {
                    dataOut.writeByte(upgrades[idx]);
                }
            }
            dataOut.flush();
            byte[] data = byteOut.toByteArray();
            store = RecordStore.openRecordStore("FR_RMS_MAIN", true);
            // The store holds a single record: the first existing id is overwritten, otherwise one
            // is added.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (store.getNumRecords() > 0) {
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {}
            }
        }
    }

    /**
     * Reads fields in the same order saveSettings writes them. An empty store is filled with the
     * current defaults and that write's result is returned, so a first run saves at once.
     */
    public final boolean loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("FR_RMS_MAIN", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.numRecords() == 0) {
                return saveSettings();
            }
            byte[] record = enumeration.nextRecord();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            musicOn = dataIn.readBoolean();
            sfxOn = dataIn.readBoolean();
            nameEntered = dataIn.readBoolean();
            for (int idx = 0; idx < initials.length; idx++) {
                initials[idx] = dataIn.readChar();
            }
            for (int idx = 0; idx < savedUpgrades.length; idx++) {
                savedUpgrades[idx] = dataIn.readByte();
            }
            slotCount = dataIn.readByte();
            // The slot arrays are rebuilt at the stored size, which replaces the 4-slot defaults
            // once more slots are unlocked.
            times = new int[slotCount];
            shadowIds = new int[slotCount];
            names = new char[slotCount][];
            for (int idx = 0; idx < slotCount; idx++) {
                times[idx] = dataIn.readInt();
                names[idx] = new char[3];
                for (int nameIdx = 0; nameIdx < names[idx].length; nameIdx++) {
                    names[idx][nameIdx] = dataIn.readChar();
                }
                shadowIds[idx] = dataIn.readInt();
            }
            hasSave = dataIn.readBoolean();
            // The run's level, attempts and upgrades are overwritten only when a run was stored;
            // otherwise they keep their in-memory values.
            if (hasSave) {
                level = dataIn.readByte();
                attemptsLeft = dataIn.readByte();
                for (int idx = 0; idx < upgrades.length; idx++) {
                    upgrades[idx] = dataIn.readByte();
                }
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {}
            }
        }
    }

    /**
     * Resets every unlocked slot to the defaults, saves those, then deletes the whole ghost store;
     * the slot count itself is kept.
     */
    public final void resetRecords() {
        for (int idx = 0; idx < slotCount; idx++) {
            shadowIds[idx] = -1;
            names[idx] = new char[] {'L', 'O', 'T'};
            times[idx] = 300000;
        }
        try {
            saveSettings();
            RecordStore.deleteRecordStore("FR_RMS_SHADOWS");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * The store is opened without create, so a missing store or a slot without a ghost (-1) raises
     * an exception here, which is printed and yields null.
     */
    public final byte[] loadShadow(int slot) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
            data = store.getRecord(shadowIds[slot]);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {}
            }
        }
    }

    /**
     * A slot that already has a ghost is overwritten in place; otherwise a new record is added and
     * its id kept. The main record is then saved so the id survives, and its result is returned.
     */
    public final boolean saveShadow(int slot, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("FR_RMS_SHADOWS", true);
            int recordId;
            if ((recordId = shadowIds[slot]) != -1) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = store.addRecord(data, 0, data.length);
            }
            shadowIds[slot] = recordId;
            return saveSettings();
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {}
            }
        }
    }

    /**
     * Grows the three slot arrays to slotCount, keeping existing entries and filling new slots
     * with 300000, -1 and LOT. slotCount must not be below the current length, or the array copies
     * fail.
     */
    public final void resizeSlots() {
        int[] curTimes = times;
        times = new int[slotCount];
        System.arraycopy(curTimes, 0, times, 0, curTimes.length);
        for (int idx = curTimes.length; idx < times.length; idx++) {
            times[idx] = 300000;
        }
        int[] curIds = shadowIds;
        shadowIds = new int[slotCount];
        System.arraycopy(curIds, 0, shadowIds, 0, curIds.length);
        for (int idx = curIds.length; idx < shadowIds.length; idx++) {
            shadowIds[idx] = -1;
        }
        char[][] curNames = names;
        names = new char[slotCount][];
        for (int idx = 0; idx < curNames.length; idx++) {
            names[idx] = curNames[idx];
        }
        for (int idx = curNames.length; idx < names.length; idx++) {
            names[idx] = new char[] {'L', 'O', 'T'};
        }
    }

    public final void resumeGame() {
        // A stored run resumes through the level prompt, whose OK starts the race in championship
        // mode.
        if (hasSave) {
            showRetry();
            return;
        }
        // State -1 reloads the race from the current fields, treating levels 7 and up as reversed.
        // State 3 restarts the countdown. Any state not listed starts a championship race at the
        // current level.
        if (game.state == -1) {
            startLevel(level, raceMode, level >= 7);
        } else if (game.state == 3) {
            game.show(display);
            game.startCountdown();
            game.resume();
        } else if (game.state == 4 || game.state == 2) {
            // The state is kept across show() and the pause request, then put back, so the race
            // resumes in state 4 or 2.
            int state = game.state;
            game.show(display);
            game.pauseRequested = true;
            game.state = state;
            game.resume();
        } else {
            startLevel(level, 1, false);
        }
    }

    /**
     * Stops the menu ticker, drops cached menu data and asks for collection before the race loads.
     * Loading happens later in run(), which callSerially queues after the game view is shown; it
     * reads the fields set here.
     */
    public final void startLevel(int levelIndex, int mode, boolean reversed) {
        screen.stopTicker();
        MenuScreen.clearCache();
        System.gc();
        if (game == null) {
            game = new GameView(this);
        }
        raceMode = (byte)mode;
        level = (byte)levelIndex;
        backward = reversed;
        game.show(display);
        display.callSerially(this);
        System.gc();
    }

    public final void run() {
        loadAndStartLevel();
    }

    public final void loadAndStartLevel() {
        // The fields are copied first because showMainMenu and loadShadow can run before the race
        // begins.
        byte lvl = level;
        byte sub = raceMode;
        boolean reversed = backward;
        game.state = 0;
        game.fadeColor = 61440;
        game.progress = 0;
        game.computeProgressMax(lvl, sub);
        // A true result from loadLevel or loadImages sends the player to the main menu instead of
        // racing.
        if (game.loadLevel(lvl, reversed)) {
            showMainMenu();
            return;
        }
        boolean twoCars = false;
        int opponentPalette = -1;
        byte[] carUpgrades;
        if (sub == 1) {
            carUpgrades = upgrades;
            twoCars = true;
            // Championship opponents cycle through five palettes by level, so level 4 gives
            // palette 0; ghost races always use palette 5.
            opponentPalette = (lvl + 1) % 5;
        } else if (sub == 2) {
            carUpgrades = savedUpgrades;
            twoCars = true;
            opponentPalette = 5;
        } else {
            carUpgrades = savedUpgrades;
        }
        if (game.loadImages(twoCars, 0, opponentPalette)) {
            showMainMenu();
            return;
        }
        game.setupMatch(sub, lvl, carUpgrades);
        // Starting a race clears the loaded run and marks the race as one to save, which enables
        // Resume and makes saveSettings store it in championship mode.
        hasSave = false;
        pendingSave = true;
        game.startCountdown();
        if (sub == 2) {
            // The ghost is loaded after the countdown starts; a slot without a ghost passes null
            // to applyOpponentData.
            byte[] opponent = loadShadow(lvl);
            game.applyOpponentData(opponent);
        }
        game.resume();
    }

    public final void startGhostRace(int levelIndex) {
        backward = levelIndex >= 7;
        startLevel(levelIndex, 2, backward);
    }

    /**
     * Releases the splash images, then builds the main menu with Resume (item 0) enabled only when
     * a run is pending or stored.
     */
    public final void showMainMenu() {
        if (screen == null) {
            screen = new MenuScreen(this, display, false);
        }
        if (screen.splash != null) {
            screen.splash[0] = null;
            screen.splash[1] = null;
            screen.splash = null;
        }
        boolean[] flags = new boolean[mainMenuItems.length];
        for (int idx = 1; idx < flags.length; idx++) {
            flags[idx] = true;
        }
        flags[0] = pendingSave || hasSave;
        screen.setLabelPageFull(mainMenuItems, null, null, 1, getString(65), getString(7), getString(0), 0, flags);
        screen.show(display);
    }

    public final void showOptionsMenu() {
        String[] items = new String[4];
        items[0] = musicOn ? getString(41) : getString(42);
        items[1] = sfxOn ? getString(43) : getString(44);
        items[2] = getString(45);
        items[3] = getString(46);
        screen.setLabelPage(items, null, null, 3, getString(65), getString(66), getString(4), 2);
    }

    /**
     * A win restores three attempts. Best lap is the smallest lap time and total is their sum, so
     * laps of 30000, 28000 and 29000 give 28000 and 87000. With no laps the best stays
     * Integer.MAX_VALUE, which formatTime caps.
     */
    public final void showResults(boolean won) {
        if (screen == null) {
            screen = new MenuScreen(this, display, false);
        }
        if (won) {
            attemptsLeft = 3;
        }
        raceWon = won;
        int totalTime = 0;
        int levelTime = Integer.MAX_VALUE;
        for (int idx = 0; idx < game.player.lapTimes.length; idx++) {
            totalTime += game.player.lapTimes[idx];
            if (game.player.lapTimes[idx] < levelTime) {
                levelTime = game.player.lapTimes[idx];
            }
        }
        if (game.raceMode == 1) {
            showCompletion(levelTime, totalTime, won);
            if (won) {
                screen.switchSound(2);
            } else {
                screen.switchSound(3);
            }
        } else {
            // Modes other than championship compare the result with the slot whose index equals
            // the level.
            recordTime(levelTime, totalTime, level);
        }
        screen.show(display);
    }

    public final void showNewGameMenu() {
        System.gc();
        screen.setLabelPage(newGameItems, null, null, 2, getString(65), getString(66), getString(3), 0);
        boolean hasShadow = false;
        for (int idx = 0; idx < shadowIds.length; idx++) {
            if (shadowIds[idx] != -1) {
                hasShadow = true;
                break;
            }
        }
        // The third entry, the ghost race, is enabled only when some slot has a stored ghost.
        screen.setEnabledFlags(new boolean[] {true, true, hasShadow});
    }

    public final void showLevelSelect() {
        String[] items = new String[14];
        boolean[] flags = new boolean[14];
        for (int idx = 0; idx < 14; idx++) {
            items[idx] = levelMenuItems[idx];
            // Only the first slotCount tracks are selectable; the rest are listed but disabled.
            if (idx < slotCount) {
                flags[idx] = true;
            }
        }
        screen.setLabelPageFull(items, null, null, 8, getString(65), getString(66), getString(11), 0, flags);
    }

    private void showTimes() {
        String[] ranks = new String[slotCount];
        String[] timeTexts = new String[slotCount];
        String[] nameTexts = new String[slotCount];
        for (int idx = 0; idx < ranks.length; idx++) {
            ranks[idx] = (idx + 1) + ".";
            timeTexts[idx] = formatTime(times[idx]);
            nameTexts[idx] = new String(names[idx]);
        }
        String[][] columns = {ranks, nameTexts, timeTexts};
        int count = 0;
        // A row is enabled only when its slot has a ghost, and the OK label appears only when at
        // least one row does, since choosing a row starts a ghost race on it.
        boolean[] enabled = new boolean[shadowIds.length];
        for (int idx = 0; idx < shadowIds.length; idx++) {
            if (shadowIds[idx] != -1) {
                enabled[idx] = true;
                count++;
            }
        }
        screen.setColumnPage(columns, 4, count > 0 ? getString(101) : null, getString(66),
            (rankMode == 0 ? getString(5) : getString(102)), enabled);
    }

    public final void showCompletion(int bestTime, int totalTime, boolean won) {
        String title = won ? getString(24) : getString(25);
        Object[][] rows;
        int[][] aligns;
        int[][] colors;
        if (won) {
            String label1 = formatTime(bestTime);
            String label2 = formatTime(totalTime);
            rows = new Object[][] {{title, getString(15), label1, getString(16), label2}};
            aligns = new int[][] {{17, 20, 24, 20, 24}};
            colors = new int[][] {{0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee}};
        } else {
            // attemptsLeft has not yet been decremented here, so the text shows what remains after
            // this loss: with 3 left it shows 2, and with 2 left a separate message is used.
            rows = new Object[][] {{title, "", (attemptsLeft == 2
                ? getString(27) : formatString(getString(26), new String[] {"" + (attemptsLeft - 1)}))}};
            aligns = new int[][] {{17, 17, 17}};
            colors = new int[][] {{0xeeeeee, 0xeeeeee, 0xeeeeee}};
        }
        screen.setContentPage(rows, aligns, colors, 10, getString(67), null, getString(9));
    }

    public final void showRetry() {
        // The previous page id is saved so Back can return to it; coming from the new-game menu
        // also changes the back label.
        lastVariant = screen.variant;
        String title = (lastVariant == 2 || lastVariant == 23) ? getString(66) : getString(7);
        Object[][] rows = {{"",
            formatString(getString(23), new String[] {"" + (level + 1)})}};
        int[][] aligns = {{0, 17}};
        int[][] colors = {{-1, 0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 9, getString(67), title, getString(9));
    }

    public final void showNameEntry() {
        if (screen.variant != 7) {
            lastVariant = screen.variant;
        }
        // The cursor starts on the first initial when the third is still the default '\0',
        // otherwise on the last one.
        screen.setEntryPage(getString(47), initials, 6, (initials[2] == '\0') ? 0 : 2, getString(67),
            getString(68), getString(66), getString(90), getString(47));
    }

    public final void showResetConfirm() {
        Object[][] rows = {{getString(92)}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 17, getString(90), getString(66), getString(91));
    }

    public final void showResetDone() {
        Object[][] rows = {{getString(94)}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 18, getString(67), null, getString(93));
    }

    public final void showHelp() {
        screen.setLabelPage(helpItems, null, null, 5, getString(65), getString(66), getString(6), 0);
    }

    public final void showHelpTopic(int page) {
        // Topic 0 opens the chained help pages starting at id 29; topics 1 and 2 each show one
        // page with ids 20 and 21.
        if (page == 0) {
            showHelpPage(29);
            return;
        }
        String title;
        int variant;
        if (page == 1) {
            title = getString(51);
            variant = 20;
        } else {
            title = getString(58);
            variant = 21;
        }
        Object[][] rows = {{title}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, variant, null, getString(66), titleItems[page]);
    }

    public final void showHelpPage(int variant) {
        // Page ids 29 to 33 map to helpPages entries 0 to 4; the last page gets no OK label.
        Object[][] rows = {{helpPages[variant - 29]}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        String title = variant < 33 ? getString(68) : null;
        screen.setContentPage(rows, aligns, colors, variant, title, getString(66), titleItems[0]);
    }

    /**
     * Compares the total time, not the best lap, with the slot's stored time. An old 300000
     * against a new 95000 gives a gain of 205000 and a new record. A slot beyond the table gives a
     * gain of 0 and an empty old time.
     */
    public final void recordTime(int bestTime, int totalTime, int slot) {
        String timeText = formatTime(bestTime);
        statusText = formatTime(totalTime);
        String oldText = "";
        int gain = 0;
        if (slot < times.length) {
            gain = times[slot] - totalTime;
            oldText = formatTime(times[slot]);
        }
        newRecord = false;
        if (gain > 0) {
            newRecord = true;
            if (game.raceMode != 1) {
                byte[] data;
                // A race that yields no recording is not counted as a record, and the slot keeps
                // its old time and name.
                if ((data = game.player.exportRecording()) == null) {
                    newRecord = false;
                } else {
                    times[slot] = totalTime;
                    names[slot][0] = initials[0];
                    names[slot][1] = initials[1];
                    names[slot][2] = initials[2];
                    // If the ghost or record cannot be saved, the error page replaces the results
                    // and the method stops.
                    if (!saveShadow(slot, data)) {
                        showError();
                        return;
                    }
                }
            }
            if (newRecord) {
                screen.switchSound(2);
            } else {
                screen.switchSound(3);
            }
        }
        Object[][] rows = {{getString(15), timeText, getString(16), statusText,
            getString(17), oldText}};
        int[][] aligns = {{20, 24, 20, 24, 20, 24}};
        int[][] colors = {{0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 11, getString(67), null, getString(14));
    }

    public final void showContinuePrompt(boolean record, boolean timeTrial) {
        String message;
        if (record) {
            message = getString(18) + "\n" + statusText;
        } else {
            message = getString(19) + "\n" + statusText;
        }
        // Option 0 repeats the race and option 2 goes to the main menu; option 1 and the page id
        // differ by mode, 12 leading to level select and 13 to the times table.
        String[] options = new String[3];
        options[0] = getString(20);
        options[2] = getString(1);
        int variant;
        if (timeTrial) {
            variant = 12;
            options[1] = getString(21);
        } else {
            variant = 13;
            options[1] = getString(22);
        }
        screen.setLabelPage(options, message, null, variant, getString(65), null, getString(14), 0);
    }

    public final void showUnlock(int unlock) {
        Object[][] rows = {{unlockTexts[unlock]}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        String title = unlock == 3 ? getString(60) : getString(59);
        screen.setContentPage(rows, aligns, colors, 25, getString(67), null, title);
    }

    /**
     * Each entry shows the next level of that upgrade, capped at 3, or 4 once the level is above
     * 4. An upgrade already at the cap shows the cap and is disabled; for example, upgrades[0] at
     * 3 on level 2 gives 3 and a disabled entry.
     */
    public final void showUpgradePicker() {
        String[] items = new String[3];
        boolean[] flags = {true, true, true};
        int maxLevel = 3;
        if (level > 4) {
            maxLevel = 4;
        }
        int n2;
        if ((n2 = upgrades[2] + 1) > maxLevel) {
            n2 = maxLevel;
            flags[2] = false;
        }
        int n0;
        if ((n0 = upgrades[0] + 1) > maxLevel) {
            n0 = maxLevel;
            flags[0] = false;
        }
        int n1;
        if ((n1 = upgrades[1] + 1) > maxLevel) {
            n1 = maxLevel;
            flags[1] = false;
        }
        String text2 = formatString(getString(99), new String[] {"" + n2});
        String text0 = formatString(getString(97), new String[] {"" + n0});
        String text1 = formatString(getString(98), new String[] {"" + n1});
        items[0] = text0;
        items[1] = text1;
        items[2] = text2;
        screen.setLabelPage(items, getString(29), null, 14, getString(65), null, getString(28), 0);
        screen.setEnabledFlags(flags);
    }

    public final void showUpgrade(int upgrade) {
        // Shows the upgrade's level after onOk has already raised it.
        String[] labels = {"" + upgrades[upgrade]};
        int[][] aligns = {{17, 17, 17, 17}};
        Object[][] rows = {{null, " ", null, null}};
        Object[] row = rows[0];
        if (upgrade == 2) {
            row[0] = formatString(getString(99), labels);
            row[2] = getString(33);
        } else if (upgrade == 0) {
            row[0] = formatString(getString(97), labels);
            row[2] = getString(31);
        } else {
            row[0] = formatString(getString(98), labels);
            row[2] = getString(32);
        }
        screen.setContentPage(rows, aligns, null, 28, getString(67), null, getString(30));
    }

    public final void showFailed() {
        Object[][] rows = {{getString(40)}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 16, getString(67), null, getString(40));
    }

    public final void showUpgradeDiff() {
        String[] labels = new String[3];
        // Shows each run upgrade relative to the saved set with an explicit sign, so 3 against 1
        // reads +2 and equal levels read +0.
        int diff2 = upgrades[2] - savedUpgrades[2];
        int diff0 = upgrades[0] - savedUpgrades[0];
        int diff1 = upgrades[1] - savedUpgrades[1];
        if (diff2 >= 0) {
            labels[2] = "+" + diff2;
        } else {
            labels[2] = "" + diff2;
        }
        if (diff0 >= 0) {
            labels[0] = "+" + diff0;
        } else {
            labels[0] = "" + diff0;
        }
        if (diff1 >= 0) {
            labels[1] = "+" + diff1;
        } else {
            labels[1] = "" + diff1;
        }
        String text = formatString(getString(95), labels);
        Object[][] rows = {{getString(37), text}};
        int[][] aligns = {{17, 17}};
        int[][] colors = {{0xeeeeee, 0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 26, getString(38), getString(39), getString(36));
    }

    public final void showChampionshipWon() {
        Object[][] rows = {{new String(initials), null, getString(35)}};
        int[][] aligns = {{17, 17, 17}};
        int[][] colors = {{0xeeeeee, -1, 0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 15, getString(67), null, getString(34));
    }

    public final void showError() {
        Object[][] rows = {{getString(64)}};
        int[][] aligns = {{17}};
        int[][] colors = {{0xeeeeee}};
        screen.setContentPage(rows, aligns, colors, 27, getString(67), null, getString(63));
    }

    // Tries the full locale, then its language part, then the JAD default.
    public final String[] loadStringTable() {
        // A missing or one-character platform locale falls back to the JAD Locale property.
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            locale = getAppProperty("Locale");
        }
        ChunkReader reader = new ChunkReader("/res/" + locale + ".loc");
        if (reader.getChunkCount() == 0) {
            reader.close();
            // For a locale such as en-US the second try uses just en.
            locale = locale.substring(0, 2);
            reader = new ChunkReader("/res/" + locale + ".loc");
            if (reader.getChunkCount() == 0) {
                reader.close();
                locale = getAppProperty("Locale");
                reader = new ChunkReader("/res/" + locale + ".loc");
            }
        }
        // The first chunk holds a short count followed by that many UTF strings. A read error
        // returns the partly filled array, whose unread entries are null.
        byte[] data = reader.readChunk();
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        String[] result = null;
        try {
            short count;
            result = new String[count = dataIn.readShort()];
            for (int idx = 0; idx < count; idx++) {
                result[idx] = dataIn.readUTF();
            }
            dataIn.close();
            byteIn.close();
        } catch (IOException e) {
            return result;
        } finally {
            reader.close();
        }
        return result;
    }

    public static final String getString(int index) {
        // Before the table is loaded every lookup gives an empty string, so pages can be built but
        // show blank text.
        if (strings == null) {
            return "";
        }
        return strings[index];
    }

    /**
     * Must run after strings is loaded, since each array holds the strings as they stand at this
     * call.
     */
    public static final void initStrings() {
        mainMenuItems = new String[] {
            getString(2), getString(3), getString(4), getString(6)
        };
        levelMenuItems = new String[] {
            getString(72), getString(73), getString(74), getString(75), getString(76),
            getString(77), getString(78), getString(79), getString(80), getString(81),
            getString(82), getString(83), getString(84), getString(85)
        };
        helpItems = new String[] {
            getString(48), getString(49), getString(50)
        };
        helpPages = new String[] {
            getString(53), getString(54), getString(55), getString(56), getString(57)
        };
        titleItems = new String[] {
            getString(48), getString(49), getString(50)
        };
        newGameItems = new String[] {
            getString(8), getString(9), getString(102)
        };
        unlockTexts = new String[] {
            getString(86), getString(87), getString(88), getString(89)
        };
        String[] extra = new String[] {
            getString(103), getString(104), getString(105), getString(106)
        };
        // The first countdown word comes from the table and the rest are the digits.
        GameView.countdownWords = new String[] {
            getString(71), "1", "2", "3"
        };
        MenuScreen.okLabel = getString(65);
        MenuScreen.backLabel = getString(66);
    }

    // Formats milliseconds as MM'SS'mmm, capped at 99'59'999.
    public static final String formatTime(int totalMs) {
        char[] buf = {' ', ' ', '\'', ' ', ' ', '\'', ' ', ' ', ' '};
        // 5999999 is 99 minutes, 59 seconds and 999 ms, the most two minute digits can show. As an
        // example, 95123 gives 1 minute, 35 seconds and 123 ms, so "01'35'123".
        if (totalMs >= 5999999) {
            totalMs = 5999999;
        }
        int minutes = totalMs / 60000;
        int seconds = (totalMs % 60000) / 1000;
        int millis = totalMs % 1000;
        // Adding 48, the code of '0', turns each single digit into its character.
        buf[0] = (char)(48 + minutes / 10);
        buf[1] = (char)(48 + minutes % 10);
        buf[3] = (char)(48 + seconds / 10);
        buf[4] = (char)(48 + seconds % 10);
        buf[6] = (char)(48 + millis / 100);
        buf[7] = (char)(48 + millis % 100 / 10);
        buf[8] = (char)(48 + millis % 10);
        return new String(buf);
    }

    // Replaces every {n} placeholder with args[n].
    public static final String formatString(String template, String[] args) {
        // Each token is searched again after every replacement, so repeated tokens are all filled:
        // "{0}/{0}" with {"2"} becomes "2/2". Placeholders beyond args.length stay as they are.
        StringBuffer buffer = new StringBuffer(template);
        for (int idx = 0; idx < args.length; idx++) {
            String token = new StringBuffer(3).append("{").append(idx).append("}").toString();
            int pos;
            for (pos = buffer.toString().indexOf(token); pos >= 0;
                 pos = buffer.toString().indexOf(token)) {
                buffer.delete(pos, pos + token.length());
                buffer.insert(pos, args[idx]);
            }
        }
        return buffer.toString();
    }

    public static final synchronized void paintMenuBackground(Graphics g) {
        g.setColor(0x314341);
        g.fillRect(0, 0, 128, 116);
        g.setColor(0xf30502);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo's top-left corner sits at the
        // origin.
        g.drawImage(logoImage, 0, 0, 20);
        int x = 0;
        // Eleven tiles every 12 pixels cover x from 0 to 131 along the band at y 101.
        for (int idx = 0; idx < 11; idx++) {
            if (tileImage != null) {
                g.drawImage(tileImage, x, 101, 20);
            }
            x += 12;
        }
        // Draws 2-pixel dashes at x 12 from y 29 every 4 pixels, 18 in all; the loop stops each
        // dash above y 101, where the tile band starts.
        for (int y = 29; y < 29 + 72; y += 4) {
            int yEnd = y + 1;
            while (yEnd >= 101) {
                yEnd--;
            }
            g.drawLine(12, y, 12, yEnd);
        }
    }
}
