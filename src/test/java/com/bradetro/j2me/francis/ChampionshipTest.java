/*
 * Drives championship mode through the running game with Phone, starting at the main menu,
 * pressing soft and game keys, and checking menus, car settings and MIDlet fields. Only the first
 * test lets a race run to its end. The other tests pause each race at once and pass its outcome to
 * showResults themselves, so a win or loss costs one call rather than a whole race. The helpers go
 * in order: startChampionshipRace leaves a race in progress behind the main menu, and finishRace
 * and winAndPickUpgrade then move the run through results, the upgrade pick and the next race's
 * page 9.
 */
package com.bradetro.j2me.francis;

import static com.bradetro.j2me.francis.Phone.LEFT_SOFT;
import static com.bradetro.j2me.francis.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Car;
import unnamed.GameView;

/**
 * The championship through the real MIDlet in MicroEmulator: one race against the computer is
 * driven for real; the later results are handed to the MIDlet as the race's end does
 * (GameView.endGame calls showResults).
 */
public class ChampionshipTest {

    /**
     * Main menu, New game, then item 1 of that menu; page 9 is the page that names the race, with
     * its text in contents[0][1].
     */
    private static Phone startChampionship() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.openNewGameMenu();
        phone.choose(1);
        phone.waitForPage(9);
        return phone;
    }

    /** Starts the championship and its first race, then pauses it: the results come from finishRace. */
    private static Phone startChampionshipRace() throws Exception {
        Phone phone = startChampionship();
        // The first right soft key starts the race; the second, once the race is running, pauses
        // it back to the main menu (page 1).
        phone.press(RIGHT_SOFT);
        phone.waitForRace();
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        return phone;
    }

    private static String raceText(int race) {
        // String 23 with the race number put in its {0}; the race page is compared against it.
        return FrancisMidlet.formatString(FrancisMidlet.getString(23), new String[] {"" + race});
    }

    /** The race's end, as GameView.endGame hands it on. */
    private static void finishRace(Phone phone, boolean won) {
        phone.midlet.showResults(won);
        phone.waitForPage(10);
    }

    private static void winAndPickUpgrade(Phone phone, int upgrade, int nextRace) {
        finishRace(phone, true);
        // From the results, right soft opens the upgrade picker (page 14); the chosen item leads
        // to page 28, and right soft from there goes to the next race's page 9.
        phone.press(RIGHT_SOFT);
        phone.waitForPage(14);
        phone.choose(upgrade);
        phone.waitForPage(28);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(9);
        assertEquals(raceText(nextRace), phone.menu().contents[0][1]);
    }

    @Test
    public void aRaceAgainstTheComputerShowsTheLeadAndEndsOnTheResultsPage() throws Exception {
        Phone phone = startChampionship();
        assertEquals(raceText(1), phone.menu().contents[0][1]);
        phone.press(RIGHT_SOFT);
        GameView game = phone.waitForRace();
        assertEquals(1, game.raceMode);
        Car computer = game.opponent;
        assertTrue(computer.assisted);
        assertEquals(GameView.difficultyTable[0], computer.difficulty);
        // The computer's turn limit is the base 11250 plus a turn step whose index is the first
        // upgrade-table entry minus 2; the player's car uses the same formula in the title test.
        assertEquals(11250 + Car.turnSteps[GameView.upgradeTable[0][0] - 2], computer.turnLimit);
        // Hands the player's car to the game's driver so the race reaches its end without keys;
        // each following wait allows up to 120 s.
        phone.letTheGameDrive();
        phone.waitFor("a lap", () -> game.player.lapCount >= 1 || computer.lapCount >= 1);
        phone.waitFor("the lead", () -> game.lapTimeMillis > 0);
        // Once a lap is timed, the first status character is '+' or '-', the gap to the other car.
        assertTrue("ahead or behind", game.statusText[0] == '+' || game.statusText[0] == '-');
        phone.waitForPage(10);
        // Either outcome is accepted; raceWon chooses which of strings 24 and 25 heads the
        // results.
        String result = FrancisMidlet.getString(phone.midlet.raceWon ? 24 : 25);
        assertEquals(result, phone.menu().contents[0][0]);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void winsEarnUpgradesLossesCostAttemptsAndTheThirdLossEndsIt() throws Exception {
        Phone phone = startChampionshipRace();
        FrancisMidlet midlet = phone.midlet;

        // Item 1 raises the middle upgrade from 1 to 2, and the others stay at 1.
        winAndPickUpgrade(phone, 1, 2);
        assertArrayEquals(new byte[] {1, 2, 1}, midlet.upgrades);
        // The first loss shows string 26 with 2 attempts left in the page's third cell.
        finishRace(phone, false);
        assertEquals(FrancisMidlet.formatString(FrancisMidlet.getString(26), new String[] {"2"}),
            phone.menu().contents[0][2]);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(9);
        assertEquals(raceText(2), phone.menu().contents[0][1]);
        // The second loss shows string 27 instead; the third leads to page 16 and then back to the
        // main menu, ending the run.
        finishRace(phone, false);
        assertEquals(FrancisMidlet.getString(27), phone.menu().contents[0][2]);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(9);
        finishRace(phone, false);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(16);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);

        // With every upgrade at 3 the picker has nothing to select, so selected is -1. Fire must
        // then leave the page at 14 without stopping the event thread, and the callSerially flag
        // shows this by being set after the key.
        midlet.upgrades[0] = midlet.upgrades[1] = midlet.upgrades[2] = 3;
        midlet.showUpgradePicker();
        phone.waitForPage(14);
        assertEquals("no upgrade is left to pick", -1, phone.menu().selected);
        // Keys are pressed only after the page's opening, once introducing turns false.
        phone.waitFor("the page's opening", () -> !phone.menu().introducing);
        phone.press(phone.gameKey(Canvas.FIRE));
        boolean[] goesOn = new boolean[1];
        midlet.display.callSerially(() -> goesOn[0] = true);
        phone.waitFor("the phone to handle events after the key", () -> goesOn[0]);
        assertEquals(14, phone.menu().variant);
        midlet.destroyApp(false);
    }

    @Test
    public void theTitleUnlocksTrackFiveAndKeptUpgradesCountInTimeTrials() throws Exception {
        Phone phone = startChampionshipRace();
        FrancisMidlet midlet = phone.midlet;

        // Three wins picking upgrades 0, 0 and 2 turn {1,1,1} into {3,1,2}; the fourth win takes
        // the title.
        winAndPickUpgrade(phone, 0, 2);
        winAndPickUpgrade(phone, 0, 3);
        winAndPickUpgrade(phone, 2, 4);
        finishRace(phone, true);
        phone.press(RIGHT_SOFT);
        // Page 15 shows the player's initials, page 25 the first unlock text along with a fifth
        // record slot, and page 26 the gains +2, +0 and +1 over the starting 1s.
        phone.waitForPage(15);
        assertEquals(new String(midlet.initials), phone.menu().contents[0][0]);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(25);
        assertEquals(FrancisMidlet.unlockTexts[0], phone.menu().contents[0][0]);
        assertEquals(5, midlet.times.length);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(26);
        assertEquals(FrancisMidlet.formatString(FrancisMidlet.getString(95), new String[] {"+2", "+0", "+1"}),
            phone.menu().contents[0][1]);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        // The title keeps the upgrades in savedUpgrades, which a later time trial uses.
        assertArrayEquals(new byte[] {3, 1, 2}, midlet.savedUpgrades);

        GameView game = phone.startTimeTrial(0);
        assertTrue("track 5 is unlocked", midlet.slotCount == 5);
        // Upgrade 3 in the first place gives turnSteps[3 - 2], the same formula as the computer's
        // car.
        assertEquals(11250 + Car.turnSteps[1], game.player.turnLimit);
        assertEquals(5374 + Car.massSteps[0], game.player.massRatio);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);

        // After changing upgrades, leaving the diff page with the left soft key puts them back to
        // {3,1,2}.
        midlet.upgrades[0] = 1;
        midlet.showUpgradeDiff();
        phone.waitForPage(26);
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        assertArrayEquals(new byte[] {3, 1, 2}, midlet.upgrades);
        midlet.destroyApp(false);
    }

    @Test
    public void leavingDuringTheChampionshipKeepsItAndContinueGoesOnFromThatRace() throws Exception {
        Phone phone = startChampionshipRace();
        // After a win with item 2 and one loss, the run stands at race 2 with 2 attempts and
        // upgrades {1,1,2}.
        winAndPickUpgrade(phone, 2, 2);
        finishRace(phone, false);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(9);
        phone.press(LEFT_SOFT);
        phone.waitForPage(1);
        // Left soft on the main menu closes the MIDlet; the wait lasts until the emulator no
        // longer reports it as current.
        phone.press(LEFT_SOFT);
        phone.waitFor("the game to leave", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);

        // startAgain keeps the record stores, so the run is restored from what was saved on
        // leaving.
        Phone again = Phone.startAgainAtMainMenu();
        assertTrue("Continue is enabled", again.menu().enabled[0]);
        again.choose(0);
        again.waitForPage(9);
        assertEquals(raceText(2), again.menu().contents[0][1]);
        assertEquals(2, again.midlet.attemptsLeft);
        assertArrayEquals(new byte[] {1, 1, 2}, again.midlet.upgrades);
        again.press(RIGHT_SOFT);
        GameView game = again.waitForRace();
        assertEquals(1, game.raceMode);
        // Level is zero-based, so race 2 is level 1.
        assertEquals(1, again.midlet.level);
        assertEquals(5374 + Car.massSteps[0], game.player.massRatio);
        again.press(RIGHT_SOFT);
        again.waitForPage(1);
        again.midlet.destroyApp(false);
    }
}
