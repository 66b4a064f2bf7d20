import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A pickup in one of three colors; each reset takes the next color in turn.
 */
public final class DisarmItem extends TrackObject
{
	/** Model for red. */
	public static SpriteSheet redSprite = null;

	/** Model for green. */
	public static SpriteSheet greenSprite = null;

	/** Model for blue. */
	public static SpriteSheet blueSprite = null;

	/** Current color, either 0 (red), 1 (green), or 2 (blue). */
	public int colorIndex;

	public static int colorCounter = 0;

	/** Static constructor that loads sprites. */
	public static void loadSprites()
	{
		try {
			redSprite = ResourceLoader.loadSpriteSheet("/disarm_red.s2", false, redSprite);
			greenSprite = ResourceLoader.loadSpriteSheet("/disarm_green.s2", false, greenSprite);
			blueSprite = ResourceLoader.loadSpriteSheet("/disarm_blue.s2", false, blueSprite);
		}
		catch (IOException ex) {
			// Sprites that failed to load stay as they are.
		}
	}

	/** Creates a new DisarmItem object. */
	public DisarmItem()
	{
		shapeType = 6;
	}

	/** Resets the object. */
	public final void reset(int TX, int TY, int TZ)
	{
		super.reset(TX, TY, TZ);
		// Colors cycle 0, 1, 2, 0 across resets; the counter is shared by all items.
		colorIndex = colorCounter++;
		if (colorCounter > 2) colorCounter = 0;
		model = (colorIndex == 0) ? redSprite : (colorIndex == 1) ? greenSprite : blueSprite;
		mask = 12288;
	}

	/** Updates the object. */
	public final void update()
	{
		// Update the object:
		super.update();

		// Update the sprite:
		animFrame = (lane * 8) >> 10;
		// Maps lane to frames 0-7: lane 512 gives frame 4.
		if (animFrame < 0) animFrame = 0;
		if (animFrame >= 8) animFrame = 7;
	}

	/** Draws the object. */
	public final void drawOverlay(Graphics g)
	{
		int Y = screenBaseY - model.frameSize[3];
		if (Y > clipBottom) return;
		g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);
		model.drawFrame(g, screenX - model.frameSize[2]/2, Y, animFrame + 1, false);
	}
}
