/*
 * Checks the MIDlet's static formatters directly, and the round trip of its settings record
 * through RMS. The record tests run on a started game inside onTheGame, which first takes a copy
 * of the record bytes and the static sound flags and puts them back afterwards, so later tests
 * find the store unchanged. saveClearAndLoad saves, overwrites every field the record covers, then
 * loads. Any field the record failed to hold would keep its overwritten value and fail the
 * assertions.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** The time and text formats, and the settings record that saveSettings writes and loadSettings reads. */
public class FrancisMidletTest {

    @Test
    public void formatTimeWritesMinutesSecondsAndMillis() {
        assertEquals("00'00'000", FrancisMidlet.formatTime(0));
        // 62034 ms is 1 minute, 2 seconds and 34 ms, with the parts zero-padded to two, two and
        // three digits.
        assertEquals("01'02'034", FrancisMidlet.formatTime(62034));
        assertEquals("59'59'999", FrancisMidlet.formatTime(3599999));
        assertEquals("99'59'999", FrancisMidlet.formatTime(5999999));
    }

    @Test
    public void formatTimeStopsAt99Minutes59Seconds999() {
        // Times of 100 minutes or more show the largest value instead of overflowing the two
        // minute digits.
        assertEquals("99'59'999", FrancisMidlet.formatTime(6000000));
        assertEquals("99'59'999", FrancisMidlet.formatTime(Integer.MAX_VALUE));
    }

    @Test
    public void formatStringPutsEachArgumentWhereverItsPlaceholderIs() {
        assertEquals("Race 3", FrancisMidlet.formatString("Race {0}", new String[] {"3"}));
        // A placeholder may repeat and appear in any order; text without a placeholder comes back
        // unchanged.
        assertEquals("-2 / +1 / -2", FrancisMidlet.formatString("{1} / {0} / {1}", new String[] {"+1", "-2"}));
        assertEquals("Game over", FrancisMidlet.formatString("Game over", new String[] {"x"}));
    }

    /** The settings record as it is; if data is given, it is put there instead. */
    private static byte[] settingsRecord(byte[] data) throws RecordStoreException {
        // Opening with create set to true makes the store if it is missing, but nextRecordId still
        // needs a record in it, so this helper runs only after the game has started; the first
        // record found is treated as the settings record.
        RecordStore store = RecordStore.openRecordStore("FR_RMS_MAIN", true);
        try {
            int id = store.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = store.getRecord(id);
            if (data != null) {
                store.setRecord(id, data, 0, data.length);
            }
            return record;
        } finally {
            store.closeRecordStore();
        }
    }

    interface Body {
        void run(FrancisMidlet midlet) throws Exception;
    }

    /** Runs body on a started game, then puts the settings as they were. */
    private static void onTheGame(Body body) throws Exception {
        Phone phone = Phone.start();
        byte[] before = settingsRecord(null);
        // musicOn and sfxOn are static, so they outlive the MIDlet and have to be restored by
        // hand.
        boolean music = FrancisMidlet.musicOn;
        boolean sfx = FrancisMidlet.sfxOn;
        try {
            body.run(phone.midlet);
        } finally {
            FrancisMidlet.musicOn = music;
            FrancisMidlet.sfxOn = sfx;
            // The old bytes are written after destroyApp, so they are what the store holds when
            // the next test starts.
            phone.midlet.destroyApp(false);
            settingsRecord(before);
        }
    }

    /** Saves, clears what the record holds, and loads. */
    private static void saveClearAndLoad(FrancisMidlet midlet) {
        assertTrue(midlet.saveSettings());
        // Each field is flipped or zeroed so that loadSettings has to set it again.
        FrancisMidlet.musicOn = !FrancisMidlet.musicOn;
        FrancisMidlet.sfxOn = !FrancisMidlet.sfxOn;
        midlet.nameEntered = !midlet.nameEntered;
        midlet.initials = new char[3];
        midlet.savedUpgrades = new byte[3];
        midlet.slotCount = 0;
        midlet.hasSave = false;
        midlet.level = 0;
        midlet.attemptsLeft = 0;
        midlet.upgrades = new byte[3];
        assertTrue(midlet.loadSettings());
    }

    @Test
    public void settingsRecordsAndThePendingChampionshipRunAreSavedAndLoadedBack() throws Exception {
        onTheGame(midlet -> {
            FrancisMidlet.musicOn = false;
            FrancisMidlet.sfxOn = true;
            midlet.nameEntered = true;
            midlet.initials = "ABC".toCharArray();
            midlet.savedUpgrades = new byte[] {2, 3, 4};
            midlet.slotCount = 5;
            // 300000 ms, "LOT" and -1 are the values an unset slot gets (see resizeSlots below),
            // so slots 1 to 3 stand for tracks with no record or ghost.
            midlet.times = new int[] {61000, 300000, 300000, 300000, 1234567};
            midlet.names = new char[][] {"ABC".toCharArray(), "LOT".toCharArray(), "LOT".toCharArray(),
                "LOT".toCharArray(), "XYZ".toCharArray()};
            midlet.shadowIds = new int[] {3, -1, -1, -1, 12};
            // pendingSave with raceMode 1 marks a championship in progress; that is what puts
            // level, attempts and upgrades into the record and makes hasSave load as true.
            midlet.pendingSave = true;
            midlet.raceMode = 1;
            midlet.level = 2;
            midlet.attemptsLeft = 1;
            midlet.upgrades = new byte[] {3, 1, 2};
            saveClearAndLoad(midlet);

            assertFalse(FrancisMidlet.musicOn);
            assertTrue(FrancisMidlet.sfxOn);
            assertTrue(midlet.nameEntered);
            assertEquals("ABC", new String(midlet.initials));
            assertArrayEquals(new byte[] {2, 3, 4}, midlet.savedUpgrades);
            assertEquals(5, midlet.slotCount);
            assertArrayEquals(new int[] {61000, 300000, 300000, 300000, 1234567}, midlet.times);
            assertEquals("ABC", new String(midlet.names[0]));
            assertEquals("XYZ", new String(midlet.names[4]));
            assertArrayEquals(new int[] {3, -1, -1, -1, 12}, midlet.shadowIds);
            assertTrue("a championship run to continue", midlet.hasSave);
            assertEquals(2, midlet.level);
            assertEquals(1, midlet.attemptsLeft);
            assertArrayEquals(new byte[] {3, 1, 2}, midlet.upgrades);
        });
    }

    @Test
    public void aRunIsOnlySavedWhileAChampionshipIsPending() throws Exception {
        onTheGame(midlet -> {
            for (byte raceMode = 0; raceMode <= 1; raceMode++) {
                midlet.raceMode = raceMode;
                // First raceMode 0 with pendingSave true, then raceMode 1 with it false. Neither
                // is a championship in progress, so no run is written and level loads as 0, not
                // the 3 set here.
                midlet.pendingSave = raceMode == 0;   // a time trial under way, then a championship that is over
                midlet.hasSave = false;
                midlet.level = 3;
                saveClearAndLoad(midlet);
                assertFalse(midlet.hasSave);
                assertEquals(0, midlet.level);
            }
        });
    }
    @Test
    public void resizeSlotsKeepsTheRecordsAndGivesNewTracksEmptyOnes() {
        // A MIDlet the emulator has not started; its arrays already have at least four slots.
        FrancisMidlet midlet = new FrancisMidlet();
        midlet.times[3] = 61000;
        midlet.names[3] = new char[] {'A', 'B', 'C'};
        midlet.shadowIds[3] = 7;
        midlet.slotCount = 6;
        // Growing to six slots keeps slot 3 as it was and fills slot 5 with the empty values
        // 300000, LOT and -1.
        midlet.resizeSlots();
        assertEquals(6, midlet.times.length);
        assertEquals(61000, midlet.times[3]);
        assertEquals("ABC", new String(midlet.names[3]));
        assertEquals(7, midlet.shadowIds[3]);
        assertEquals(300000, midlet.times[5]);
        assertEquals("LOT", new String(midlet.names[5]));
        assertEquals(-1, midlet.shadowIds[5]);
    }
}
