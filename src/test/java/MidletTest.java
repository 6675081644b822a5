/*
 * Drives GameMidlet through the emulator as a player would, using the base class's key presses and
 * reflection, and checks that choices and progress survive a restart on the same record store.
 * Each test first brings the game to a known screen with ready, fresh or startSingleRace. It then
 * presses keys or calls midlet methods directly, and reads hud, race and gameState fields by name.
 * All tests share one booted midlet and one store, so the language and sound tests put their
 * values back at the end for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** GameMidlet's jobs, as a player reaches them from the emulator's start. */
public class MidletTest extends GameTestBase {

    @Test
    public void languageChosenOnTheFirstRunIsKeptOnTheNextStart() throws Exception {
        // fresh deletes the store, so the new start has no language yet and the hud opens in state
        // 31, the state ready leaves with SELECT.
        fresh();
        assertEquals(31, state(hud()));
        // One step down from the first entry, then SELECT, picks language 3, as getLanguage then
        // reports.
        pressAction(Canvas.DOWN);
        press(SELECT);
        assertEquals(3, call(midlet, "getLanguage"));
        // restart builds a new instance on the same store, which must skip the language screen and
        // open on the main menu (state 3) in the table whose play entry reads "Jouer".
        restart();
        assertEquals(3, state(hud()));
        assertEquals("Jouer", ((String[]) get(hud(), "menuItems"))[0]);
        // Language 1, whose play entry reads "Play", is put back and applied for the tests that
        // follow.
        ready();
        call(midlet, "setLanguage", 1);
        call(midlet, "applyLanguage");
    }

    @Test
    public void settingsToggleSoundAndTheChoiceIsKept() throws Exception {
        ready();
        choose(4);
        // The flag is read before the toggle so the test holds whichever value an earlier run left
        // stored.
        boolean before = (Boolean) call(midlet, "isSoundEnabled");
        choose(85);
        assertEquals(!before, call(midlet, "isSoundEnabled"));
        // The new instance must read the flipped value from the store; the last line restores the
        // starting value.
        restart();
        assertEquals(!before, call(midlet, "isSoundEnabled"));
        call(midlet, "setSoundEnabled", before);
    }

    @Test
    public void resetCareerClearsTheProfileAndEraseClearsRecordsAndTheSavedRace() throws Exception {
        ready();
        call(midlet, "setUnlockMask", 3);
        call(get(hud(), "gameState"), "setCoins", 999);
        call(midlet, "saveRecord", (byte) 0, (byte) 0, 30000);
        set(midlet, "raceData", new byte[] {1});
        call(hud(), "resume", Boolean.TRUE);
        // Entry 87 and a confirming SELECT reset the career: save slot 0 and 100 coins, while the
        // 30000 record still prints as 00:30:00, so records survive a reset.
        choose(4);
        choose(87);
        press(SELECT);
        assertEquals(0, call(midlet, "getSaveSlot"));
        assertEquals(100, call(get(hud(), "gameState"), "getCoins"));
        assertEquals("00:30:00", ((String[]) call(midlet, "getInfoRow", 0, 0))[0]);
        // Entry 99 with a confirm erases records, so the row falls back to "-", and drops the
        // saved race data.
        choose(99);
        press(SELECT);
        assertEquals("-", ((String[]) call(midlet, "getInfoRow", 0, 0))[0]);
        assertNull(get(midlet, "raceData"));
        // With raceData gone the main menu starts with text 2 again, not the text 1 shown when a
        // race is left.
        press(BACK);
        assertEquals(text(2), ((String[]) get(hud(), "menuItems"))[0]);
        choose(4);
        // The mask is set again before erasing, and getSaveSlot still reads 3 afterwards, so
        // erasing leaves it alone.
        call(midlet, "setUnlockMask", 3);
        choose(99);
        press(SELECT);
        assertEquals(3, call(midlet, "getSaveSlot"));
    }

    @Test
    public void recordsKeepTheBestTimeOfEachMapAndVariant() throws Exception {
        ready();
        call(midlet, "deleteSave");
        // saveRecord returns true only for a better time: 50000 is stored, 60000 is refused, 40000
        // replaces it, and variant 2 has its own entry.
        assertTrue((Boolean) call(midlet, "saveRecord", (byte) 1, (byte) 0, 50000));
        assertFalse((Boolean) call(midlet, "saveRecord", (byte) 1, (byte) 0, 60000));
        assertTrue((Boolean) call(midlet, "saveRecord", (byte) 1, (byte) 0, 40000));
        assertTrue((Boolean) call(midlet, "saveRecord", (byte) 1, (byte) 2, 9000));
        // Entry 3 opens the records screen (state 26); one RIGHT shows map 1, one row per variant,
        // 40000 printed as 00:40:00.
        choose(3);
        assertEquals(26, state(hud()));
        pressAction(Canvas.RIGHT);
        String[][] rows = (String[][]) get(hud(), "infoRows");
        assertArrayEquals(new String[] {"00:40:00", "Player"}, rows[0]);
        assertEquals("-", rows[1][0]);
        assertEquals("00:09:00", rows[2][0]);
        restart();
        assertEquals("00:40:00", ((String[]) call(midlet, "getInfoRow", 1, 0))[0]);
    }

    @Test
    public void helpAboutAndExitPagesShowAndScroll() throws Exception {
        ready();
        // Entries 5 then 91 open a page in state 20; DOWN moves selected to 1 and BACK returns to
        // the list in state 19.
        choose(5);
        choose(91);
        assertEquals(20, state(hud()));
        pressAction(Canvas.DOWN);
        assertEquals(1, ((Byte) get(hud(), "selected")).byteValue());
        press(BACK);
        assertEquals(19, state(hud()));
        choose(92);
        // Entry 92 lists exactly one line per string of text table 3.
        assertEquals(((String[]) callStatic("GameUtil", "readTextTable", 3, 1)).length, ((String[]) get(hud(), "listItems")).length);
        press(BACK);
        press(BACK);
        choose(110);
        assertEquals("* * Player * *", ((String[]) get(hud(), "listItems"))[0]);
        // Two BACKs from the page reach state 29 with more than six lines, and one more BACK
        // returns to the main menu.
        press(BACK);
        press(BACK);
        assertEquals(29, state(hud()));
        assertTrue(((String[]) get(hud(), "listItems")).length > 6);
        press(BACK);
        assertEquals(3, state(hud()));
        Object race = startSingleRace(11);
        // In the race, BACK opens its menu and the entry two UPs away puts the race into state 6.
        press(BACK);
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        press(SELECT);
        assertEquals(6, state(race));
        // Ten DOWNs go past the end, but menuSelection stops at six lines before the end of
        // helpLines.
        for (int i = 0; i < 10; i++) {
            pressAction(Canvas.DOWN);
        }
        assertEquals(((String[]) get(race, "helpLines")).length - 6, ((Byte) get(race, "menuSelection")).byteValue());
    }

    @Test
    public void aFinishedSingleRaceReturnsToTheMainMenu() throws Exception {
        Object race = startSingleRace(11);
        // LEFT is held while the race is in state 1, 2 or 3, for at most 2000 ticks; a single race
        // then hands back to a running main menu.
        drive(race, Canvas.LEFT, 2000, 1, 2, 3);
        assertEquals(3, state(hud()));
        assertTrue((Boolean) get(hud(), "running"));
    }

    @Test
    public void aFinishedCareerRaceOpensTheRivalsDialog() throws Exception {
        ready();
        call(midlet, "resetSave");
        choose(2);
        choose(7);
        choose(16);
        press(SELECT);
        press(SELECT);
        Object race = loaded(race());
        // singleRace false confirms the entries 2, 7 and 16 started a career race.
        assertFalse((Boolean) get(race, "singleRace"));
        drive(race, Canvas.LEFT, 2000, 1, 2, 3);
        // A first place in a career race opens state 14 with rivalBeaten set, instead of the main
        // menu.
        assertEquals(14, state(hud()));
        assertEquals(1, ((Byte) call(get(race, "player"), "getPlace")).byteValue());
        assertTrue((Boolean) get(hud(), "rivalBeaten"));
        pressAction(Canvas.FIRE);
        assertEquals(18, state(hud()));
        Object career = get(hud(), "gameState");
        // The second FIRE pays out, so coins and experience are read just before it and must both
        // rise.
        int coins = (Integer) call(career, "getCoins");
        int experience = (Integer) call(career, "getExperience");
        pressAction(Canvas.FIRE);
        assertTrue((Integer) call(career, "getCoins") > coins);
        assertTrue((Integer) call(career, "getExperience") > experience);
    }

    @Test
    public void aRaceLeftOnExitIsContinuedOnTheNextStart() throws Exception {
        Object race = startSingleRace(11);
        // Sixty ticks in states 1 or 2 leave the race unfinished; position and time are kept to
        // compare after restart.
        drive(race, Canvas.LEFT, 60, 1, 2);
        Object player = get(race, "player");
        int x = (Integer) call(player, "getX");
        int y = (Integer) call(player, "getY");
        int time = (Integer) call(player, "getTime");
        restart();
        // A race left in the store puts text 1 first on the menu, and SELECT reloads it into state
        // 2 at the same x, y and time.
        assertEquals(text(1), ((String[]) get(hud(), "menuItems"))[0]);
        press(SELECT);
        race = loaded(race());
        assertEquals(race, get(midlet, "current"));
        assertEquals(2, state(race));
        player = get(race, "player");
        assertEquals(x, call(player, "getX"));
        assertEquals(y, call(player, "getY"));
        assertEquals(time, call(player, "getTime"));
        // One more tick must move the time on, so the restored race runs rather than only showing.
        drive(race, Canvas.LEFT, 1, 2);
        assertNotEquals(time, call(player, "getTime"));
    }
}
