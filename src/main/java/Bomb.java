import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bomb that turns into an explosion; the mode field selects which.
 */
public final class Bomb extends TrackObject
{
	/** Bomb model. */
	public static SpriteSheet bombSprite = null;

	/** Explosion model. */
	public static SpriteSheet explosionSprite = null;

	/** The current mode, either 0=bomb or otherwise explosion. */
	public int mode;

	/** If true, the explosion advances by the player's speed on every update. */
	public boolean falling;

	/** Current animation tick. */
	public int explodeTick;

	/** Static constructor that loads sprites. */
	public static void loadSprites()
	{
		try {
			// On any mode other than 0, bombSprite becomes null. Passing the current sheet
			// makes the loader skip the stream and return that sheet.
			bombSprite = (StageScene.mode == 0) ? ResourceLoader.loadSpriteSheet("/bomb.s2", false, bombSprite) : null;
			explosionSprite = ResourceLoader.loadSpriteSheet("/explosion.s2", false, explosionSprite);
		}
		catch (IOException ex) {
			// Sprites that failed to load stay as they are.
		}
	}

	/** Creates a new Bomb object. */
	public Bomb()
	{
		shapeType = 5;
	}

	/** Resets the object. */
	public final void reset(int TX, int TY, int TZ)
	{
		super.reset(TX, TY, TZ);

		// The model is chosen from mode here, so mode has to be set before reset is called.
		model = (mode == 0) ? bombSprite : explosionSprite;
		explodeTick = 0;
		falling = true;
	}

	/** Updates the object. */
	public final void update()
	{
		// Update the object:
		super.update();

		if (mode == 0)
		{
			// Update the bomb sprite:
			animFrame = (lane * 8) >> 10;
			// Maps lane to frames 0-7: lane 512 gives frame 4, lane 1024 and above clamps to 7.
			if (animFrame < 0) animFrame = 0;
			if (animFrame >= 8) { animFrame = 7; return; }
		}
		else
		{
			// Update the explosion:
			explodeTick++;

			// Advance the distance while falling:
			if (falling) distance += HugoPlayer.speedRate;

			// Update the explosion animation:
			animFrame = (explodeTick * 7) / 24;
			// Spreads 24 ticks over 7 frames: tick 12 gives 3, tick 24 gives 7, clamped to 6.
			if (animFrame < 0) animFrame = 0;
			if (animFrame >= 7) animFrame = 6;
			// After 24 ticks the explosion is placed 1<<20 behind the player's scroll position.
			if (explodeTick >= 24) distance = HugoPlayer.scrollX - (1 << 20);
		}
	}

	/** Draws the object. */
	public final void drawOverlay(Graphics g)
	{
		// The top edge is the base line minus the default height; a frame whose top lies below
		// clipBottom is not drawn.
		int Y = screenBaseY - model.frameSize[3];
		if (Y > clipBottom) return;
		g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);
		model.drawFrame(g, screenX - model.frameSize[2]/2, Y, animFrame + 1, false);
	}

	/** Spawns a new bomb. */
	public static void spawnBomb(int x, int y, int z, boolean addNewBomb, boolean falling)
	{
		// The result of spawn is used as an index into StageScene.obstacles. The flash and effect
		// fire even when no bomb is added.
		if (addNewBomb) StageScene.obstacles[StageScene.spawn(7, x, y, z)].falling = falling;

		// Trigger the bomb explosion:
		StageScene.overlayTimer = 4;
		StageScene.explodeSound.play(7);
	}

	/** Draws the screen flash, triggered by an explosion. */
	public static void drawFlash(Graphics g)
	{
		// Starting at 4, the flash fades with each call: 255, 249, 243, 237. Expects overlayTimer
		// between 1 and 4.
		int c = 255 - (4 - StageScene.overlayTimer) * 6;
		g.setColor(c, c, c);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// Every frame the effect makes the screen slightly darker:
		if (--StageScene.overlayTimer == 0)
		{
			// At the end of effect, reset all 100 slots:
			for (short i = 0; i < 100; ++i)
			{
				StageScene.columnClipTop[i] = 0;
				StageScene.columnClipBottom[i] = MainCanvas.screenWidth;
			}
		}
	}
}
