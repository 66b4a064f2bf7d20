/*
 * Draws the current scene onto one shared full-screen game canvas and tracks held keys as bits in
 * keyState. Other code sets the static scene and reaches the canvas through getInstance; paint,
 * drawScene and updateProgress draw that scene, or black when none is set, and skip drawing while
 * paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
  public int progress = 0;

  public GameScreen() {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
  }

  public final void paint(Graphics g) {
    if (GameData.paused) return;
    if (scene != null) scene.draw(g);
    else { g.setColor(0); g.fillRect(0, 0, getWidth(), getHeight()); }
    flushGraphics();
  }

  public final void refresh() { paint(getGraphics()); }

  public final void drawScene() {
    if (GameData.paused) return;
    // Unlike paint, this never calls flushGraphics, so the drawing stays off screen until the
    // caller flushes.
    Graphics g = getGraphics();
    if (scene != null) scene.draw(g);
    else { g.setColor(0); g.fillRect(0, 0, getWidth(), getHeight()); }
  }

  public final Graphics getBufferGraphics() { return getGraphics(); }

  private static GameScreen instance = null;
  private static Drawable scene = null;
  public static int screenWidth;
  public static int screenHeight;

  public static void setScene(Drawable r) { scene = r; }
  public static GameScreen getInstance() {
    // Screen size is read only when the instance is first created; initialize rereads it on every
    // call.
    if (instance == null) { instance = new GameScreen(); screenWidth = instance.getWidth(); screenHeight = instance.getHeight(); }
    return instance;
  }
  public static void initialize() {
    if (instance == null) instance = new GameScreen();
    screenWidth = instance.getWidth();
    screenHeight = instance.getHeight();
  }

  public static int keyState;
  public final synchronized void keyPressed(int keyCode) { keyState |= mapKeyToFlag(keyCode); }
  public final synchronized void keyReleased(int keyCode) {
    int f = mapKeyToFlag(keyCode);
    // clears the released key's bits
    keyState &= ~(~keyState | f);
  }

  private static int mapKeyToFlag(int k) {
    switch (k) {
      case -1: return 2;
      case -2: case 56: return 64;
      case -3: case 52: return 4;
      case -4: case 54: return 32;
      case 50: return 4098;
      case 49: return 2048;
      case -6: return 512;
      case -7: return 1024;
      case 48: case -5: case 53: return 256;
      // Unmapped keys give 0, so pressing or releasing them leaves keyState unchanged.
      default: return 0;
    }
  }

  public final void updateProgress(int p) {
    // The value is stored before the checks, so it is kept even when this call draws nothing.
    this.progress = p;
    if (GameData.gameState == GameData.stateStartup) return;
    if (GameData.paused) return;
    if (scene != null) scene.drawFrame(getGraphics(), progress);
    else { getGraphics().setColor(0); getGraphics().fillRect(0, 0, getWidth(), getHeight()); }
    flushGraphics();
  }

  public final void hideNotify() { Game.pauseGame(); }
  public final void showNotify() { Game.resumeGame(); }

  public static void vibrate(int ms) {
    if (!GameData.vibrationOn) return;
    try { Display.getDisplay(Game.instance).vibrate(ms); } catch (Exception ignored) {}
  }
}
