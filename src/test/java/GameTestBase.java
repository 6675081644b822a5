import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, headless, as the README's start command does, and reaches
 * its objects by reflection: their classes come from the emulator's MIDlet class loader.
 */
public abstract class GameTestBase {

    static final int SELECT = -6;
    static final int BACK = -7;

    static MIDlet midlet;

    static synchronized MIDlet boot() throws Exception {
        if (midlet == null) {
            String classes = new File("target/classes").toURI().toURL().toString();
            Headless.main(new String[] {"--device", "game128/device.xml", "--propertiesjad", "racing.jad", "--appclasspath", classes, "GameMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // the emulator's key press, waited for until the game has handled it
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(60);
    }

    static void pressAction(int gameAction) throws Exception {
        Canvas canvas = (Canvas) get(midlet, "display");
        for (int code = -1; code > -10; code--) {
            if (canvas.getGameAction(code) == gameAction) {
                press(code);
                return;
            }
        }
        throw new AssertionError("no key for game action " + gameAction);
    }

    static Object hud() throws Exception {
        return get(midlet, "hud");
    }

    static Object race() throws Exception {
        return get(midlet, "race");
    }

    // the game after its language was chosen, on the main menu
    static void ready() throws Exception {
        boot();
        if (state(hud()) == 31) {
            press(SELECT);
        }
        for (int i = 0; i < 100 && state(hud()) == 31; i++) {
            Thread.sleep(20);
        }
        if (get(midlet, "current") != hud()) {
            call(midlet, "endRace", (byte) 0, (byte) 0, true, false, (byte) 0, false, 0);
        }
        call(hud(), "resume", Boolean.FALSE);
    }

    // leaves the game as the emulator does and starts it again on the same store
    static void restart() throws Exception {
        call(midlet, "destroyApp", Boolean.TRUE);
        startAgain();
    }

    // a first start: no saved data
    static void fresh() throws Exception {
        boot();
        call(midlet, "pauseApp");
        RecordStore.deleteRecordStore("game");
        startAgain();
    }

    private static void startAgain() throws Exception {
        MIDlet next = midlet.getClass().newInstance();
        call(next, "startApp");
        midlet = next;
    }

    static String text(int id) throws Exception {
        return (String) callStatic("GameUtil", "getText", id);
    }

    // moves the menu cursor to the entry that starts with text id and selects it
    static void choose(int id) throws Exception {
        String[] items = (String[]) get(hud(), "menuItems");
        for (int i = 0; i < items.length && !items[((Byte) get(hud(), "selected")).byteValue()].startsWith(text(id)); i++) {
            pressAction(Canvas.DOWN);
        }
        press(SELECT);
    }

    // a single race from the menus: map 0, the given race type entry, one opponent, no rain
    static Object startSingleRace(int raceType) throws Exception {
        ready();
        choose(2);
        choose(6);
        choose(raceType);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        return loaded(race());
    }

    // waits for the track to load, then runs the race by hand instead of on its timer
    static Object loaded(Object race) throws Exception {
        for (int i = 0; i < 200 && state(race) == 0; i++) {
            Thread.sleep(20);
        }
        call(race, "stopTimer");
        return race;
    }

    // a key held down: the race keeps its game action until the key is released
    static void hold(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(60);
    }

    static void tick(Object race, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            callStatic("RaceView", "tick", race);
        }
    }

    // ticks the race with the given game action held until it leaves the states listed
    static int drive(Object race, int action, int maxTicks, int... states) throws Exception {
        int ticks = 0;
        while (ticks < maxTicks && contains(states, state(race))) {
            set(race, "gameAction", Integer.valueOf(action));
            callStatic("RaceView", "tick", race);
            ticks++;
        }
        return ticks;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    static Object get(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target, args);
                    } catch (IllegalArgumentException e) {
                        // another overload
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object callStatic(String className, String name, Object... args) throws Exception {
        Class<?> c = midlet.getClass().getClassLoader().loadClass(className);
        for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static byte state(Object screen) throws Exception {
        return ((Byte) get(screen, "state")).byteValue();
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
