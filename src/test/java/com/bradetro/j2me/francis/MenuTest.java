/*
 * Walks the menus of the running game with key presses: the splashes, name entry by multi-tap, the
 * options, the record reset, help and the time-trial track list. Each test starts the MIDlet
 * through Phone, reaches a page by its variant number, checks labels, enabled items or MIDlet
 * fields, then destroys the MIDlet. Once the emulator is running, Phone.start clears the record
 * stores, so only the options test, which restarts with startAgainAtMainMenu, sees data kept from
 * an earlier start. NAME_ASCENDING runs the tests in the order of their letter prefixes.
 */
package com.bradetro.j2me.francis;

import static com.bradetro.j2me.francis.Phone.LEFT_SOFT;
import static com.bradetro.j2me.francis.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs, each driven through the real MIDlet in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Each key goes through Phone.press, which waits 120 ms after the release.
     */
    private static void type(Phone phone, int... keys) {
        for (int key : keys) {
            phone.press(key);
        }
    }

    @Test
    public void a_startShowsBothSplashesAndAKeySkipsToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        // Mode 5 is the first splash and 6 the second; a digit key skips to page 1.
        assertEquals(5, phone.menu().mode);
        phone.waitFor("second splash", () -> phone.menu().mode == 6);
        phone.press('0');
        phone.waitForPage(1);
        assertArrayEquals(FrancisMidlet.mainMenuItems, phone.menu().labels);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void b_nameIsAskedOnTheFirstNewGameAndTypedByMultiTap() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // On empty stores there is no run to continue, and the first New game asks for a name
        // (page 6).
        assertFalse("Continue is disabled", phone.menu().enabled[0]);
        phone.choose(1);
        phone.waitForPage(6);
        // Right soft on an empty name keeps the page at 6.
        phone.press(RIGHT_SOFT);
        assertEquals("an empty name is not confirmed", 6, phone.menu().variant);
        // Multi-tap: key 2 twice gives B, key 3 three times gives F, key 4 once gives G, and each
        // new key moves to the next place.
        type(phone, '2', '2', '3', '3', '3', '4');
        assertEquals("BFG", new String(phone.menu().entered));
        // After the left game key, three presses of 8 end on V in the last place, replacing G.
        phone.press(phone.gameKey(Canvas.LEFT));
        type(phone, '8', '8', '8');
        assertEquals("BFV", new String(phone.menu().entered));
        phone.press(RIGHT_SOFT);
        phone.waitForPage(2);
        assertEquals("BFV", new String(phone.midlet.initials));
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        // Once initials are set, New game goes straight to the new-game menu (page 2).
        phone.choose(1);
        phone.waitForPage(2);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void c_leftSoftKeyDeletesTheNameThenGoesBack() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // Options (page 3), then its item 2, the name entry.
        phone.choose(2);
        phone.waitForPage(3);
        phone.choose(2);
        phone.waitForPage(6);
        type(phone, '2', '3');
        assertEquals("AD", new String(phone.menu().entered).trim());
        // Each left soft key deletes the last letter; the next one, on an empty name, leaves the
        // entry without saving, so the initials stay blank.
        type(phone, LEFT_SOFT, LEFT_SOFT);
        assertEquals(6, phone.menu().variant);
        assertEquals("", new String(phone.menu().entered).trim());
        phone.press(LEFT_SOFT);
        phone.waitForPage(3);
        assertEquals("the name is unchanged", "", new String(phone.midlet.initials).trim());
        phone.midlet.destroyApp(false);
    }

    @Test
    public void d_optionsSwitchMusicSoundAndNameAndTheyLast() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose(2);
        phone.waitForPage(3);
        // Items 0 and 1 switch music and sound as soon as they are selected and relabel
        // themselves, to string 42 and string 44 respectively once off.
        phone.choose(0);
        assertFalse(FrancisMidlet.musicOn);
        assertEquals(FrancisMidlet.getString(42), phone.menu().labels[0]);
        phone.choose(1);
        assertFalse(FrancisMidlet.sfxOn);
        assertEquals(FrancisMidlet.getString(44), phone.menu().labels[1]);
        phone.choose(2);
        phone.waitForPage(6);
        // Key 2 three times gives C; the right game key moves on, so the next 2 starts a new
        // letter, A, and 8 gives T; fire confirms CAT.
        type(phone, '2', '2', '2', phone.gameKey(Canvas.RIGHT), '2', '8');
        phone.press(phone.gameKey(Canvas.FIRE));
        phone.waitForPage(3);
        assertEquals("CAT", new String(phone.midlet.initials));
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        phone.press(LEFT_SOFT);
        // Left soft on the main menu closes the MIDlet; the wait ends once the emulator no longer
        // reports it as current.
        phone.waitFor("the game to leave", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        // Both flags are set on by hand before the restart, so reading false afterwards shows they
        // were loaded from the record.
        FrancisMidlet.musicOn = true;
        FrancisMidlet.sfxOn = true;
        Phone again = Phone.startAgainAtMainMenu();
        assertNotSame(phone.midlet, again.midlet);
        assertFalse(FrancisMidlet.musicOn);
        assertFalse(FrancisMidlet.sfxOn);
        assertEquals("CAT", new String(again.midlet.initials));
        again.choose(2);
        again.waitForPage(3);
        again.choose(0);
        again.choose(1);
        // Selecting both items turns them back on, and item 1's label becomes string 43.
        assertTrue(FrancisMidlet.musicOn);
        assertEquals(FrancisMidlet.getString(43), again.menu().labels[1]);
        again.midlet.destroyApp(false);
    }

    @Test
    public void e_resetRecordsAsksThenRestoresEveryRecordAndDeletesTheGhosts() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        FrancisMidlet midlet = phone.midlet;
        midlet.times[1] = 61000;
        midlet.names[1] = new char[] {'A', 'B', 'C'};
        // A record and a ghost in slot 1 make the ghost race item (index 2) enabled.
        assertTrue(midlet.saveShadow(1, new byte[] {1, 2, 3}));
        phone.openNewGameMenu();
        assertTrue("ghost race is enabled", phone.menu().enabled[2]);
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        phone.choose(2);
        phone.waitForPage(3);
        // Options item 3 asks first (page 17) and changes nothing until right soft confirms (page
        // 18).
        phone.choose(3);
        phone.waitForPage(17);
        assertEquals(61000, midlet.times[1]);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(18);
        assertEquals(300000, midlet.times[1]);
        assertEquals("LOT", new String(midlet.names[1]));
        assertEquals(-1, midlet.shadowIds[1]);
        // listRecordStores returns null when no store exists, which also counts as the ghost store
        // being gone.
        String[] stores = RecordStore.listRecordStores();
        assertFalse("ghosts deleted", stores != null && Arrays.asList(stores).contains("FR_RMS_SHADOWS"));
        phone.press(RIGHT_SOFT);
        phone.waitForPage(3);
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        phone.openNewGameMenu();
        assertFalse("ghost race is disabled", phone.menu().enabled[2]);
        midlet.destroyApp(false);
    }

    @Test
    public void f_helpRunsTheFirstTopicsPagesAndGoesBack() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose(3);
        phone.waitForPage(5);
        assertArrayEquals(FrancisMidlet.helpItems, phone.menu().labels);
        phone.choose(0);
        // The first help topic runs pages 29 to 33, each showing the matching helpPages entry,
        // with right soft moving to the next.
        for (int page = 29; page <= 33; page++) {
            phone.waitForPage(page);
            assertEquals(FrancisMidlet.helpPages[page - 29], phone.menu().contents[0][0]);
            phone.press(RIGHT_SOFT);
        }
        phone.press(LEFT_SOFT);
        phone.waitForPage(5);
        // Item 2 opens page 21; left soft returns to help and then to the main menu.
        phone.choose(2);
        phone.waitForPage(21);
        phone.press(LEFT_SOFT);
        phone.waitForPage(5);
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void g_timeTrialListsOnlyTheUnlockedTracks() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.openNewGameMenu();
        assertFalse("no ghost yet", phone.menu().enabled[2]);
        phone.choose(0);
        phone.waitForPage(8);
        // All 14 tracks are listed, but only the first four are enabled on empty stores.
        assertEquals(14, phone.menu().labels.length);
        for (int track = 0; track < 14; track++) {
            assertEquals(track < 4, phone.menu().enabled[track]);
        }
        phone.midlet.destroyApp(false);
    }
}
