/*
 * Holds the single game canvas, shared through static fields, and sends drawing to whichever
 * Drawable was last passed to setScreen, filling the screen black when none is set. paint and
 * updateFrame draw and then flush, while renderFrame draws without flushing. The key callbacks
 * keep a bit set of held keys in keyState, and any key press while GameData.paused calls
 * Game.resumeGame. Every drawing method returns early while paused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    public int progress = 0;
    public static int keyState;
    private static MainCanvas instance = null;
    private static Drawable screen = null;
    public static int screenWidth;
    public static int screenHeight;

    public MainCanvas() {
        // Passing false keeps key events delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
    }

    public final void paint(Graphics g) {
        if (GameData.paused) return;
        if (screen != null) {
            screen.draw(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        flushGraphics();
    }

    public final void repaintNow() {
        paint(getGraphics());
    }

    public final void renderFrame() {
        if (GameData.paused) return;
        Graphics g = getGraphics();
        if (screen != null) {
            screen.draw(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public final Graphics obtainGraphics() {
        return getGraphics();
    }

    public static void setScreen(Drawable newScreen) {
        screen = newScreen;
    }

    /**
     * screenWidth and screenHeight are filled only when this method creates the instance, while
     * ensureInstance refreshes them on every call.
     */
    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
            screenWidth = instance.getWidth();
            screenHeight = instance.getHeight();
            return instance;
        } else {
            return instance;
        }
    }

    public static void ensureInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }

    public final synchronized void keyPressed(int keyCode) {
        keyState |= keyToFlag(keyCode);
        if (GameData.paused) {
            Game.resumeGame();
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        // This works out to keyState & ~flag and clears the released key's bits, e.g. keyState 6
        // with flag 4 leaves 2. Releasing '2' (4098) also clears bit 2, which key -1 shares.
        keyState &= ~(~keyState | flag);
    }

    // Negative codes are the device's soft and navigation keys
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1024;
            case -6:
                return 512;
            case -5:
            case 48: // '0'
            case 53: // '5'
                return 256;
            case -4:
            case 54: // '6'
                return 32;
            case -3:
            case 52: // '4'
                return 4;
            case -2:
            case 56: // '8'
                return 64;
            case -1:
                return 2;
            case 49: // '1'
                return 2048;
            case 50: // '2'
                // 4098 is 4096 | 2, so '2' sets its own bit and also the bit of key -1.
                return 4098;
            default:
                return 0;
        }
    }

    /**
     * Unlike paint, this also skips drawing during the startup state, and it hands the stored
     * progress to the screen's drawFrame.
     */
    public final void updateFrame(int progress) {
        this.progress = progress;
        if (GameData.gameState == GameData.stateStartup) {
            return;
        }
        if (GameData.paused) {
            return;
        }
        if (screen != null) {
            screen.drawFrame(getGraphics(), this.progress);
        } else {
            getGraphics().setColor(0);
            getGraphics().fillRect(0, 0, getWidth(), getHeight());
        }
        flushGraphics();
    }
}
