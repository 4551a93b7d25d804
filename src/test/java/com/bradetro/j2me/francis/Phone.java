package com.bradetro.j2me.francis;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.GameView;
import unnamed.MenuScreen;

/** Starts the real MIDlet in MicroEmulator's headless mode and presses its keys, as a user does. */
public final class Phone {
    /**
     * Soft key codes as the emulator sends them.
     */
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;
    private static boolean emulatorStarted;

    public final FrancisMidlet midlet;

    private Phone(FrancisMidlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game on empty record stores. */
    public static Phone start() throws Exception {
        // Record store calls need the running emulator, so the first start has nothing to clear.
        if (emulatorStarted) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        return startAgain();
    }

    /** Starts the game; after the first start, again on the same record stores, as a phone does. */
    public static Phone startAgain() throws Exception {
        if (!emulatorStarted) {
            String jad = Phone.class.getResource("/test.jad").getPath();
            // Record stores live in memory, so they last only as long as this JVM, across
            // startAgain calls.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad,
                FrancisMidlet.class.getName()});
            emulatorStarted = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return new Phone((FrancisMidlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game on empty record stores and skips the two splashes with a key each. */
    public static Phone startAtMainMenu() throws Exception {
        return skipSplashes(start());
    }

    /** Starts the game again on the same record stores, at the main menu. */
    public static Phone startAgainAtMainMenu() throws Exception {
        return skipSplashes(startAgain());
    }

    private static Phone skipSplashes(Phone phone) {
        // The splash may already be gone by the time this runs, so a key is pressed only if the
        // second splash is showing.
        phone.waitFor("second splash", () -> phone.menu().mode == 6 || phone.menu().variant == 1);
        if (phone.menu().mode == 6) {
            phone.press(phone.gameKey(Canvas.FIRE));
        }
        phone.waitForPage(1);
        return phone;
    }

    /** Opens the new-game menu, typing a name first when the game asks for one. */
    public void openNewGameMenu() {
        choose(1);
        waitFor("name or new-game menu", () -> menu().variant == 6 || menu().variant == 2);
        // A name is asked only while none is stored. 2, 3, 4 type "ADG".
        if (menu().variant == 6) {
            for (int key : new int[] {'2', '3', '4'}) {
                press(key);
            }
            press(RIGHT_SOFT);
        }
        waitForPage(2);
    }

    /** From the main menu: New game, Time trial, the track; returns the race once it has started. */
    public GameView startTimeTrial(int track) {
        openNewGameMenu();
        choose(0);
        waitForPage(8);
        choose(track);
        return waitForRace();
    }

    /** Waits for the race to start after the countdown and returns its view. */
    public GameView waitForRace() {
        GameView game = midlet.game;
        // State 4 with no banner means the countdown is over.
        waitFor("the race", () -> current() == game && game.state == 4 && game.banner == null);
        return game;
    }

    /** Lets the game's own driver take the player's car, as it does after the last lap. */
    public void letTheGameDrive() {
        GameView game = midlet.game;
        // The game loop is held while the fields change, and 200 ms lets it reach the hold.
        game.pauseRequested = true;
        pause(200);
        game.stateTimer = 10 * 60000;
        game.player.assisted = true;
        game.pauseRequested = false;
    }

    public Canvas current() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    public MenuScreen menu() {
        return midlet.screen;
    }

    public int gameKey(int gameAction) {
        return current().getKeyCode(gameAction);
    }

    public void press(int keyCode) {
        hold(keyCode, 0);
        // 120 ms after each key lets the game handle it before the next one.
        pause(120);
    }

    /** Presses a key the way the phone does, through the display of the running MIDlet. */
    public void hold(int keyCode, int millis) {
        // Keys go through the MIDlet's display, the way the device delivers them.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        pause(millis);
        display.keyReleased(keyCode);
    }

    /** Moves the highlight to the item and selects it with fire. */
    public void choose(int item) {
        // Only DOWN is pressed, so this ends only when the highlight reaches the item.
        while (menu().selected != item) {
            press(gameKey(Canvas.DOWN));
        }
        press(gameKey(Canvas.FIRE));
    }

    public void waitForPage(int variant) {
        // Both are checked because the variant can change before the screen is shown.
        waitFor("page " + variant, () -> menu().variant == variant && current() == menu());
    }

    public void waitFor(String what, Condition condition) {
        // Two minutes leave room for a whole race run by the game's driver.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + " on " + describe(), System.currentTimeMillis() < end);
            pause(20);
        }
    }

    private String describe() {
        MenuScreen menu = menu();
        return current() + (menu == null ? "" : " mode " + menu.mode + " variant " + menu.variant
            + " introducing " + menu.introducing + " ticks " + menu.introTicks + " exiting " + menu.exiting);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
