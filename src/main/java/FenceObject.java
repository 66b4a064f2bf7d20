import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An electric fence obstacle: two posts with randomly wobbling sparks drawn between them.
 */
public final class FenceObject extends TrackObject
{
	/** Sound ID. */
	public static int soundId = 6;

	/** Fence sprite. */
	public static SpriteSheet fenceSprite = null;

	/**
	 * Played when a spark starts close to the camera.
	 */
	public static SoundPlayer fenceSound;

	/** End coordinate. */
	public int endX;

	/** Is the fence sparking at the moment? */
	public boolean sparking;

	/** Spark animation frame countdown timer. */
	public int sparkTimer;

	/** Wobble vector. */
	public int wobbleX, wobbleY, wobbleZ;

	/** Static constructor that loads sprites. */
	public static void loadSprites()
	{
		try {
			// Loaded with mirrored images because the right post is drawn flipped.
			fenceSprite = ResourceLoader.loadSpriteSheet("/fence.s2", true, fenceSprite);
			// Reads exactly 396 bytes from the resource.
			fenceSound = ResourceLoader.loadBinary("/sound_fence.amr", 396, 0);
		}
		catch (IOException ex) {
			// Resources that failed to load stay as they are.
		}
	}

	/** Creates a new FenceObject object. */
	public FenceObject()
	{
		shapeType = 4;
	}

	/** Resets the object. */
	public final void reset(int TX, int TY, int TZ)
	{
		super.reset(TX, TY, TZ);
		model = fenceSprite;
		// The left post sits at -70<<10 on the track; the right post's position follows from endX.
		trackPos = -70 << 10;
		sparking = false;
		sparkTimer = 0;
	}

	/** Updates the object. */
	public final void update()
	{
		// Update the object:
		super.update();

		// Off-screen?
		if (screenBaseY - model.frameSize[3] > clipBottom) return;

		// Create and update spark animation:
		if (sparkTimer == 0)
		{
			// Spark period ended, toggle the spark:
			sparking = !sparking;
			// If the spark started close enough, play the sound:
			int Z = distance - StageScene.cameraZ;
			if (sparking)
			{
				// The sound plays only for sparks that start less than 250<<10 ahead of the
				// camera.
				if (Z < 250 << 10) fenceSound.play(soundId);
			}
			// Reset timer and wobble randomly:
			sparkTimer = GameData.randomInt(15);
			wobbleX = GameData.randomInt(5) - 2;
			wobbleY = GameData.randomInt(5) - 2;
			wobbleZ = GameData.randomInt(5) - 2;
		}
		else
		{
			// Reduce timer:
			sparkTimer--;
			// Update wobble:
			wobbleX += GameData.randomInt(5) - 2;
			// Each wobble component drifts by a random step and is kept within -6..6.
			if (wobbleX < -6) wobbleX = -6;
			if (wobbleX > 6) wobbleX = 6;

			wobbleY += GameData.randomInt(5) - 2;
			if (wobbleY < -6) wobbleY = -6;
			if (wobbleY > 6) wobbleY = 6;

			wobbleZ += GameData.randomInt(5) - 2;
			if (wobbleZ < -6) wobbleZ = -6;
			if (wobbleZ > 6) wobbleZ = 6;
		}

		// Calculate the end X coordinate:
		endX = screenX + ((210 * lane) >> 10);

		// Update the sprite:
		animFrame = (lane * 6) >> 10;
		// Maps lane to frames 0-5: lane 512 gives frame 3.
		if (animFrame < 0) animFrame = 0;
		if (animFrame >= 6) animFrame = 5;
	}

	/** The normal draw method disabled. */
	public final void draw(Graphics g)
	{

	}

	/** Draws the object. */
	public final void drawOverlay(Graphics g)
	{
		int Y = screenBaseY - model.frameSize[3];
		if (Y > clipBottom) return;
		g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);

		// If the fence is sparking, draw the wobble lines:
		if (sparking)
		{
			int Z = distance - StageScene.cameraZ;
			// The sparks run 4 pixels above the posts' base line. W is split in thirds: W = 90
			// gives 30-pixel end segments.
			int X1 = screenX, X2 = endX, Y2 = Y + model.frameSize[3] - 4;
			int W = X2 - X1;
			int segLength = W / 3;
			int X3 = X1 + segLength;
			// The two inner points are displaced by wobbleX and wobbleY, scaled through divFixed
			// with Z.
			int Y3 = Y2 + ((128 * GameData.divFixed(wobbleX << 10, Z)) >> 10);
			int X4 = X2 - segLength;
			int Y4 = Y2 + ((128 * GameData.divFixed(wobbleY << 10, Z)) >> 10);

			// Outer lines:
			if (lane >= 512)
			{
				// Sparks get thicker as lane grows: outer lines from 512, inner lines from 256.
				g.setColor(0x5A3A8F);
				g.drawLine(X1, Y2 - 2, X3, Y3 - 2);
				g.drawLine(X1, Y2 + 2, X3, Y3 + 2);
				g.drawLine(X3, Y3 - 2, X4, Y4 - 2);
				g.drawLine(X3, Y3 + 2, X4, Y4 + 2);
				g.drawLine(X4, Y4 - 2, X2, Y2 - 2);
				g.drawLine(X4, Y4 + 2, X2, Y2 + 2);
			}

			// Inner lines:
			if (lane >= 256)
			{
				g.setColor(0xA570FF);
				g.drawLine(X1, Y2 - 1, X3, Y3 - 1);
				g.drawLine(X1, Y2 + 1, X3, Y3 + 1);
				g.drawLine(X3, Y3 - 1, X4, Y4 - 1);
				g.drawLine(X3, Y3 + 1, X4, Y4 + 1);
				g.drawLine(X4, Y4 - 1, X2, Y2 - 1);
				g.drawLine(X4, Y4 + 1, X2, Y2 + 1);
			}

			// Draw the main lines:
			g.setColor(0xEBDEFF);
			g.drawLine(X1, Y2, X3, Y3);
			g.drawLine(X3, Y3, X4, Y4);
			g.drawLine(X4, Y4, X2, Y2);
		}

		// Draw the fence components:
		model.drawFrame(g, screenX - model.frameSize[2]/2, Y, animFrame + 1, false);
		// The right post uses the mirrored frame, which needs flippedImages; without them nothing
		// is drawn.
		model.drawFrame(g, endX - model.frameSize[2]/2, Y, animFrame + 1, true);
	}
}
