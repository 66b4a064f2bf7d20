import java.lang.reflect.Field;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test method against a fresh start of the game's MIDlet in MicroEmulator (headless,
 * record store in memory). The test class is loaded anew by that MIDlet's own class loader, so it
 * reaches the game's classes and statics directly, and their resource lookups work as on a phone.
 */
public final class InGame extends BlockJUnit4ClassRunner {
    /** Loaded by the test's class loader, so that JUnit sees one copy of them. */
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Before", "org.junit.After",
            "org.junit.Assert", "org.junit.runner.RunWith", "InGame"};

    public InGame(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        Class<?> copy = null;
        try {
            copy = start(null).loadClass(getTestClass().getName());
            BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(copy);
            runner.filter(Filter.matchMethodDescription(Description.createTestDescription(copy, method.getName())));
            runner.run(notifier);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            stopGame(copy);
        }
    }

    /** Starts the MIDlet in a new emulator, or again in the given one, keeping its record store. */
    public static ClassLoader start(Common emulator) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            Headless.main(new String[] {"--logCallLocation", "false", "--quiet", "Game"});
        } else {
            emulator.initMIDlet(true);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (String name : SHARED) {
            loader.disableClassPreporcessing(name);
        }
        return loader;
    }

    /** The emulator that started the MIDlet last. */
    public static Common emulator() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return (Common) instance.get(null);
    }

    /**
     * Ends the game thread of the MIDlet that loaded the given class, once it sleeps in its loop:
     * stopped inside a class initialiser (the host's fonts, say), it would break that class for the
     * whole JVM.
     */
    @SuppressWarnings("deprecation")
    public static void stopGame(Class<?> loaded) {
        try {
            Class<?> game = loaded.getClassLoader().loadClass("Game");
            Object midlet = game.getField("instance").get(null);
            if (midlet == null) return;
            Field field = game.getDeclaredField("gameThread");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(midlet);
            for (int i = 0; i < 500 && !sleeping(thread); i++) {
                Thread.sleep(10);
            }
            thread.stop();
        } catch (Exception e) {
            // nothing was started
        }
    }

    private static boolean sleeping(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().equals("<clinit>")) return false;
        }
        return stack.length > 0 && stack[0].getMethodName().equals("sleep");
    }
}
