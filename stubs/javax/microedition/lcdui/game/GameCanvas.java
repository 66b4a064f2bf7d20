/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.lcdui.game.GameCanvas when put ahead of
 * the emulator's jars on the classpath. The emulator's flushGraphics() is repaint() plus
 * serviceRepaints(), which calls paint(), so a paint() that calls flushGraphics() recurses until
 * StackOverflowError. As on a MIDP 2.0 phone, flushGraphics() here copies the off-screen buffer to
 * the emulator's display image and repaints the window, never calling paint(). Key handling
 * (getKeyStates, the latched state, suppressKeyEvents) is kept through org.microemu.GameCanvasKeyAccess.
 */
package javax.microedition.lcdui.game;

import java.awt.Component;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public abstract class GameCanvas extends Canvas {
    public static final int UP_PRESSED = 1 << UP, DOWN_PRESSED = 1 << DOWN, LEFT_PRESSED = 1 << LEFT,
            RIGHT_PRESSED = 1 << RIGHT, FIRE_PRESSED = 1 << FIRE, GAME_A_PRESSED = 1 << GAME_A,
            GAME_B_PRESSED = 1 << GAME_B, GAME_C_PRESSED = 1 << GAME_C, GAME_D_PRESSED = 1 << GAME_D;

    private final boolean suppressKeyEvents;
    private int latchedKeys, heldKeys;
    private volatile Image buffer;

    protected GameCanvas(boolean suppressKeyEvents) {
        this.suppressKeyEvents = suppressKeyEvents;
        MIDletBridge.registerGameCanvasKeyAccess(this, new Keys());
        buffer = Image.createImage(getWidth(), getHeight());
    }

    protected Graphics getGraphics() {
        return buffer.getGraphics();
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void flushGraphics() {
        flushGraphics(0, 0, getWidth(), getHeight());
    }

    public void flushGraphics(int x, int y, int width, int height) {
        if (!isShown()) {
            return;
        }
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        MutableImage screen = display.getDisplayImage();
        if (screen == null) {
            // The emulator makes its display image on its first repaint; that paint() flushes again.
            repaint();
            return;
        }
        int dx = 0, dy = 0;
        if (display instanceof J2SEDeviceDisplay) {
            // Same placement as the emulator's own J2SEDeviceDisplay.paintDisplayable.
            Rectangle full = ((J2SEDeviceDisplay) display).getDisplayRectangle();
            if (getWidth() != full.width || getHeight() != full.height) {
                Rectangle area = ((J2SEDeviceDisplay) display).getDisplayPaintable();
                dx = area.x;
                dy = area.y;
            }
        }
        synchronized (screen) {
            Graphics g = screen.getGraphics();
            g.setClip(dx, dy, getWidth(), getHeight());
            g.clipRect(dx + x, dy + y, width, height);
            g.drawImage(buffer, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
        Object window = DeviceImpl.getEmulatorContext().getDisplayComponent();
        if (window instanceof Component) {
            ((Component) window).repaint();
        }
    }

    public int getKeyStates() {
        synchronized (this) {
            int keys = latchedKeys;
            latchedKeys = heldKeys;
            return keys;
        }
    }

    /** What the emulator's Display and Canvas call to feed game keys and resize the buffer. */
    class Keys implements GameCanvasKeyAccess {
        public boolean suppressedKeyEvents(GameCanvas canvas) {
            return suppressKeyEvents;
        }

        public void recordKeyPressed(GameCanvas canvas, int gameCode) {
            synchronized (GameCanvas.this) {
                latchedKeys |= 1 << gameCode;
                heldKeys |= 1 << gameCode;
            }
        }

        public void recordKeyReleased(GameCanvas canvas, int gameCode) {
            synchronized (GameCanvas.this) {
                heldKeys &= ~(1 << gameCode);
            }
        }

        public void setActualKeyState(GameCanvas canvas, int keyState) {
            synchronized (GameCanvas.this) {
                heldKeys = keyState;
            }
        }

        public void initBuffer() {
            buffer = Image.createImage(getWidth(), getHeight());
        }
    }
}
