/*
 * Exercises Car inside the running game, reading fields and calling members by name. The garage
 * tests buy parts and paint through menu choices, then check coins, flags and the packed slot
 * value. The race tests start a single race, hold keys and tick, then check speed, nitro, laps,
 * wall damage, state copying and drag racing against Car's arithmetic.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Car in the garage (HudLayout) and in races (RaceView), as GameMidlet joins them. */
public class CarTest extends GameTestBase {

    /**
     * Runs the menu choices that start a new career and returns the menu's gameState, on which the
     * tests call coin and slot methods.
     */
    private static Object freshCareer() throws Exception {
        ready();
        choose(4);
        choose(87);
        press(SELECT);
        press(BACK);
        return get(hud(), "gameState");
    }

    private static void waitForCarousel() throws Exception {
        // Waits up to 100 polls of 50 ms, five seconds in all, for the carousel's animPhase to
        // return to 0.
        for (int i = 0; i < 100 && ((Byte) get(hud(), "animPhase")).byteValue() != 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void theGarageSellsTuningPartsAndPaint() throws Exception {
        Object career = freshCareer();
        // From 1000 coins the part costs 150, leaving 850; a second select of the owned part costs
        // nothing, and paint then costs 50.
        call(career, "setCoins", 1000);
        choose(2);
        choose(7);
        choose(15);
        choose(41);
        assertEquals(16, state(hud()));
        press(SELECT);
        assertEquals(850, call(career, "getCoins"));
        assertTrue((Boolean) call(career, "hasFlag", 0, 0));
        assertEquals(text(78), get(hud(), "popupMessage"));
        set(hud(), "popupMessage", null);
        press(SELECT);
        assertEquals(850, call(career, "getCoins"));
        pressAction(Canvas.LEFT);
        pressAction(Canvas.FIRE);
        pressAction(Canvas.FIRE);
        Object car = get(hud(), "car");
        assertEquals((byte) 2, call(car, "getValue", 4));
        press(SELECT);
        assertEquals(800, call(career, "getCoins"));
        // Colour 4 sits in bits 4-6 of the slot value, which now holds 2.
        assertEquals(2, ((Integer) call(career, "getSlotValue", 0) >> 4) & 7);
        // With 10 coins the next part is refused with text 77 and its flag stays clear.
        call(career, "setCoins", 10);
        set(hud(), "popupMessage", null);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        press(SELECT);
        assertEquals(text(77), get(hud(), "popupMessage"));
        assertFalse((Boolean) call(career, "hasFlag", 0, 1));
    }

    @Test
    public void theCarChosenInTheGarageIsTheOneRaced() throws Exception {
        Object career = freshCareer();
        // After the reward, picking the second car leaves the coin count as it was.
        call(career, "collectReward", 2);
        Object coins = call(career, "getCoins");
        choose(2);
        choose(7);
        choose(15);
        choose(27);
        pressAction(Canvas.RIGHT);
        waitForCarousel();
        press(SELECT);
        assertEquals(11, state(hud()));
        assertEquals((byte) 1, call(career, "getSelected"));
        assertEquals(coins, call(career, "getCoins"));
        choose(27);
        pressAction(Canvas.RIGHT);
        waitForCarousel();
        press(SELECT);
        assertEquals(17, state(hud()));
        press(BACK);
        press(BACK);
        choose(16);
        press(SELECT);
        press(SELECT);
        Object race = loaded(race());
        // The race's player car has model 1, the one picked in the garage.
        assertEquals(1, call(get(race, "player"), "getSelectedItem"));
    }

    @Test
    public void thePlayerSetsTheSpeedAndNosNeedsChargesFromLapTwo() throws Exception {
        Object race = startSingleRace(11);
        drive(race, 0, 20, 1);
        Object player = get(race, "player");
        // Ten ticks holding key -3 pass speed 50; two ticks of -4 then lose more than 50.
        hold(-3);
        tick(race, 10);
        int fast = (Integer) call(player, "getSpeed");
        assertTrue(fast > 50);
        hold(-4);
        tick(race, 2);
        assertTrue((Integer) call(player, "getSpeed") < fast - 50);
        press(49);
        assertFalse((Boolean) call(player, "isBoosting"));
        // Value 2 sets only the nitro bit, so setup gives three charges, yet press 49 starts no
        // boost while no lap is done.
        call(player, "setup", (byte) 0, call(player, "getX"), call(player, "getY"), 2, (byte) 2, false, 0, false);
        call(player, "reset");
        press(49);
        assertFalse((Boolean) call(player, "isBoosting"));
        press(51);
        Object grip = get(race, "message");
        assertTrue(grip.equals(text(24)) || grip.equals(text(100)) || grip.equals(text(101)));
        set(player, "laps", (byte) 1);
        // Once a lap is done, each press of 49 spends one charge and boosts, and 15 ticks run that
        // boost out before the next press.
        for (int charge = 0; charge < 3; charge++) {
            assertTrue((Boolean) call(player, "hasNos"));
            press(49);
            assertTrue((Boolean) call(player, "isBoosting"));
            tick(race, 15);
        }
        assertFalse((Boolean) call(player, "hasNos"));
        press(51);
        assertFalse((Boolean) call(player, "isBoosting"));
    }

    @Test
    public void aLapCountsOncePerPassOfTheLine() throws Exception {
        Object race = startSingleRace(11);
        Object player = get(race, "player");
        // Two calls on the same pass count one lap; only a change of checkpoint re-arms the
        // counter, so the third call makes two laps and a total of 3.
        call(player, "setCheckpointIndex", (byte) 0);
        call(player, "finishRace");
        call(player, "finishRace");
        assertEquals((byte) 1, call(player, "getLapsDone"));
        call(player, "setCheckpointIndex", (byte) 1);
        call(player, "setCheckpointIndex", (byte) 0);
        call(player, "finishRace");
        assertEquals((byte) 2, call(player, "getLapsDone"));
        assertEquals(3, call(player, "getLapTotal"));
    }

    @Test
    public void wallsStopTheCarAndDamageItArmourHalvesItAndTwoHundredWrecks() throws Exception {
        Object race = startSingleRace(11);
        drive(race, 0, 20, 1);
        Object car = get(race, "player");
        // Car at (58, 600) without armour, at step 12 (270 degrees, left), aimed at (0, 600) with
        // speed 200. In 150 ms it would go 30 pixels, but the first piece hits, so X stays 58,
        // speed drops to 0 and damage is 200 * 2 / 16 = 25.
        call(car, "setup", (byte) 0, 58, 600, 0, (byte) 2, false, 0, true);
        call(car, "reset");
        call(car, "setFocus", (byte) 12);
        call(car, "setTarget", new short[] {0, 600});
        set(car, "speed", 200);
        call(car, "advance", 150);
        assertEquals(58, call(car, "getX"));
        assertEquals(0, call(car, "getSpeed"));
        int damage = (Integer) call(car, "getDamage");
        assertTrue(damage > 20);
        // With armour the same hit costs 200 / 16 = 12, half of 25 rounded down.
        call(car, "setValue", 3, (byte) 1);
        set(car, "speed", 200);
        call(car, "advance", 150);
        assertEquals(damage + damage / 2, call(car, "getDamage"));
        set(car, "damage", 195);
        set(car, "speed", 200);
        // From 195 the hit of 12 is capped at 200, which ends racing; a later advance moves
        // nothing, so Y stays 600 even toward a new target.
        call(car, "advance", 150);
        assertEquals(200, call(car, "getDamage"));
        assertFalse((Boolean) call(car, "isRacing"));
        call(car, "setTarget", new short[] {90, 0});
        set(car, "speed", 100);
        call(car, "advance", 150);
        assertEquals(600, call(car, "getY"));
        tick(race, 1);
        assertEquals(text(42), get(race, "message"));
    }

    @Test
    public void theValueKeepsModificationsAndColoursAsCharacterReadsThem() throws Exception {
        Object career = freshCareer();
        Object car = get(hud(), "car");
        // 28080 has bits 0-3 clear and colour 3 in all four fields: (3 + 3 * 8 + 3 * 64 + 3 * 512)
        // * 16 = 1755 * 16.
        call(car, "setup", (byte) 3, 64, 64, 28080, (byte) 0, false, 0, true);
        for (int part = 4; part < 8; part++) {
            assertEquals((byte) 3, call(car, "getValue", part));
        }
        call(car, "setValue", 2, (byte) 1);
        call(car, "setValue", 5, (byte) 6);
        int value = (Integer) call(car, "getNewValue");
        call(career, "setSlotValue", 0, value);
        // The career reads bit 2, the tyre bit set above, and not bit 3.
        assertTrue((Boolean) call(career, "hasFlag", 0, 2));
        assertFalse((Boolean) call(career, "hasFlag", 0, 3));
        // Setting colour 5 to 6 leaves colour 6 at 3, so a field does not spill into its
        // neighbour.
        assertEquals((byte) 6, call(car, "getValue", 5));
        assertEquals((byte) 3, call(car, "getValue", 6));
        int opponent = (Integer) callStatic("Car", "getOpponentModel", value);
        // Opponent values carry no modifications and differ in colour.
        assertEquals(0, opponent & 15);
        assertNotEquals(value >> 4, opponent >> 4);
    }

    @Test
    public void headingsBetweenWholeDegreesAreInterpolated() throws Exception {
        boot();
        // (10 << 12) + 2048 is 10.5 degrees; sin 10.5 is about 0.182, or 746 on the 4096 scale,
        // and the window is 35 either side.
        int half = (Integer) callStatic("GameUtil", "fixedAngleMul", (10 << 12) + 2048);
        int sine = (Integer) callStatic("GameUtil", "fixedSin", half);
        assertTrue(sine > 711 && sine < 781);
        // 46756 squared is 2186123536, past the int range; divided by 4096 it is 533721.57, so
        // 533722 needs a wide product rounded to nearest.
        assertEquals(533722, callStatic("GameUtil", "fixedMul", 46756, 46756));
    }

    @Test
    public void aCarsStateIsWrittenAndReadBack() throws Exception {
        Object race = startSingleRace(11);
        drive(race, Canvas.LEFT, 60, 1, 2);
        Object player = get(race, "player");
        Object other = ((Object[]) get(race, "opponents"))[3];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the player's state into opponent 3 and compares the values each exposes.
        call(player, "writeState", new DataOutputStream(bytes));
        call(other, "readState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (String member : new String[] {"getX", "getY", "getTime", "getSpeed", "getProgress", "getCheckpoint", "getStep"}) {
            assertEquals(member, call(player, member), call(other, member));
        }
    }

    @Test
    public void aDragRaceGoesStraightToTheLineAtTheTop() throws Exception {
        Object race = startSingleRace(12);
        Object player = get(race, "player");
        int x = (Integer) call(player, "getX");
        // A drag car never turns, so X stays unchanged as it runs up the screen; it ends done,
        // first, and with the race in state 3.
        drive(race, Canvas.LEFT, 400, 1, 2);
        assertEquals(3, state(race));
        assertTrue((Boolean) call(player, "isDone"));
        assertEquals(x, call(player, "getX"));
        assertTrue((Integer) call(player, "getY") < 100);
        assertEquals(1, ((Byte) call(player, "getPlace")).byteValue());
    }
}
