import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Presses the phone's keys on the game's canvas, with the codes MainCanvas.keyToFlag maps, and waits
 * on the game's 25-frame-a-second loop. Loaded with the test by the MIDlet's class loader.
 */
final class Play {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void press(int keyCode) {
        MainCanvas.getInstance().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MainCanvas.getInstance().keyReleased(keyCode);
    }

    /** Holds the key for a few frames, then lets go for a few. */
    static void tap(int keyCode) {
        press(keyCode);
        frames(4);
        release(keyCode);
        frames(4);
    }

    static void frames(int n) {
        try {
            Thread.sleep(40L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static long seconds(int s) {
        return System.currentTimeMillis() + 1000L * s;
    }

    /** Waits a frame; fails once the deadline has passed. */
    static void until(long deadline) {
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        frames(1);
    }

    /** Waits until the game thread asks the start screen's question. */
    static void startScreen() {
        long t = seconds(30);
        while (!running("showStartScreen") || MainCanvas.keyState != 0) until(t);
    }

    /** The game thread runs the given method of Game. */
    static boolean running(String method) {
        if (Game.instance == null) return false;
        try {
            Field f = Game.class.getDeclaredField("gameThread");
            f.setAccessible(true);
            Thread game = (Thread) f.get(Game.instance);
            StackTraceElement[] stack = game == null ? new StackTraceElement[0] : game.getStackTrace();
            for (int i = 0; i < stack.length; i++) if (stack[i].getMethodName().equals(method)) return true;
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the game thread at the start screen, so that a test drives the game's classes alone. */
    static void halt() {
        startScreen();
        InGame.stopGame(Game.class);
    }

    /** Answers the start screen, skips the intro with select and waits for the main menu. */
    static void toMenu(boolean music) {
        startScreen();
        tap(music ? SELECT : RIGHT_SOFT);
        long t = seconds(30);
        while (Game.introMusic == null) until(t);
        press(SELECT);
        while (GameData.gameState != GameData.stateTitle) until(t);
        release(SELECT);
        waitMenu(0);
    }

    /** The screen the canvas shows. */
    static Object screen() {
        try {
            Field f = MainCanvas.class.getDeclaredField("screen");
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static MenuScreen menu() {
        Object s = screen();
        return s instanceof MenuScreen ? (MenuScreen) s : null;
    }

    /** Waits until the menu of the given type has slid in and takes keys. */
    static MenuScreen waitMenu(int type) {
        long t = seconds(30);
        while (GameData.gameState != GameData.stateMenu || menu() == null || menu().screenType != type
                || menu().transitionState != 0 || menu().slideOffset != 2) until(t);
        return menu();
    }

    /** Moves the menu's cursor to the item and selects it. */
    static void choose(int item) {
        MenuScreen m = menu();
        while (m.cursor > item) tap(UP);
        while (m.cursor < item) tap(DOWN);
        tap(SELECT);
    }
}
