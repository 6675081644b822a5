import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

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
