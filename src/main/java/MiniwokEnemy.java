import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A small wok enemy that moves sideways while far away and follows the player's X position when near. */
public final class MiniwokEnemy extends TrackObject
{
	/** Sprite image. */
	public static SpriteSheet sprite = null;

	/** Movement direction, 0=left, 1=right. */
	public int direction = 0;

	/** Number of spawned enemies; alternates the starting direction. */
	public static int spawnCount = 0;

	/** Static constructor that loads sprites. */
	public static void loadSprites() {
		try {
			sprite = ResourceLoader.loadSpriteSheet("/miniwok.s2", true, sprite);
		}
		catch (IOException ex) {
			// The sprite stays as it is.
		}
	}

	/** Creates a new MiniwokEnemy object. */
	public MiniwokEnemy()
	{
		shapeType = 0;
		ready = true;
	}

	/** Resets the object. */
	public final void reset(int TX, int TY, int TZ)
	{
		super.reset(TX, TY, TZ);
		model = sprite;

		// Alternate the starting direction:
		direction = spawnCount % 2;
		// Shared by all instances, so successive resets start moving in opposite directions.
		spawnCount++;

		renderScale = 170;
	}

	/** Updates the object. */
	public final void update()
	{
		// Update the enemy position:
		if (this.distance > StageScene.cameraZ + (300 << 10))
		{
			// Move left/right, reverse upon reaching the limit:
			if (direction == 0)
			{
				// When farther than 300<<10 ahead of the camera, it patrols between -64<<10 and
				// 64<<10 at 2560 per update.
				trackPos -= 2560;
				if (trackPos < -64 << 10) direction = 1;
			}
			else
			{
				trackPos += 2560;
				if (trackPos > 64 << 10) direction = 0;
			}
		}
		else
		{
			// Align with the player:
			int X = HugoPlayer.drawX;
			// When near, it steps toward the player's X by at most 2560 and stops exactly on it
			// without overshooting.
			if (X < trackPos)
			{
				trackPos -= 2560;
				if (trackPos < X) trackPos = X;
			}
			else if (X > trackPos)
			{
				trackPos += 2560;
				if (trackPos > X) trackPos = X;
			}
		}
		// Comes 1<<10 closer every update, before super.update runs.
		this.distance -= 1 << 10;

		super.update();

		// Update the sprite:
		animFrame = (lane * 11) >> 10;
		// Maps lane to frames 0-10.
		if (animFrame < 0) animFrame = 0;
		if (animFrame >= 11) animFrame = 10;
	}

	/** Draws the object. */
	public final void drawOverlay(Graphics g)
	{
		int Y = screenBaseY - model.frameSize[3];
		if (Y > clipBottom) return;
		g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);
		// Direction 1 draws mirrored, which needs the flipped images loaded in loadSprites.
		model.drawFrame(g, screenX - model.frameSize[2]/2, Y, animFrame + 1, direction == 1);
	}
}
