/*
 * A falling bomb drops toward depth 0 along the track, and it either bursts on reaching the ground
 * or bursts early when it comes near the player. spawn places it with a sideways drift, a fall
 * rate and a forward rate. update eases the drift and the forward rate toward zero and speeds up
 * the fall, then tests for contact with HugoPlayer's position. On contact it reports shapeType 99
 * through HugoPlayer.handleEvent. drawOverlay draws a two-frame blinking sprite from the shared
 * sheet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BombEntity extends TrackObject {

    /**
     * Shared by every bomb and filled once by loadBombSprite; spawn copies it into model, so it
     * must be loaded before any bomb is drawn.
     */
    public static SpriteSheet bombSprite = null;

    public int offsetX = 0;
    public int fallSpeed = 0;
    public int dropSpeed = 0;
    public int frame = 0;

    public BombEntity() {
        shapeType = 99;
    }

    public static void loadBombSprite() {
        try {
            bombSprite = ResourceLoader.loadSpriteSheet("/spid_bomb.s2", false, bombSprite);
        } catch (IOException e) {
        }
    }

    public final void spawn(int trackPos, int depth, int distance, int offsetX, int fallSpeed, int dropSpeed) {
        super.reset(trackPos, depth, distance);
        model = bombSprite;
        this.offsetX = offsetX;
        this.fallSpeed = fallSpeed;
        this.dropSpeed = dropSpeed;
        active = true;
        frame = 0;
    }

    public final void update() {
        if (!active) {
            return;
        }
        frame++;

        // The sideways drift shrinks by 32 each frame and stops at zero without crossing it: -70
        // becomes -38, then -6, then 0.
        if (offsetX < 0) {
            offsetX += 32;
            if (offsetX > 0) {
                offsetX = 0;
            }
        } else if (offsetX > 0) {
            offsetX -= 32;
            if (offsetX < 0) {
                offsetX = 0;
            }
        }

        // Only a negative forward rate decays, by 42 per frame, toward zero; a positive one stays
        // as spawned.
        if (dropSpeed < 0) {
            dropSpeed += 42;
            if (dropSpeed > 0) {
                dropSpeed = 0;
            }
        }

        // The fall rate grows by 64 per frame up to 4096, so from 0 it reaches the cap after 64
        // frames.
        fallSpeed += 64;
        if (fallSpeed > 4096) {
            fallSpeed = 4096;
        }

        trackPos += offsetX;
        depth -= fallSpeed;
        distance -= dropSpeed;

        if (depth <= 0) {
            Bomb.spawnBomb(trackPos, depth, distance, true, true);
            active = false;
            return;
        }

        super.update();

        int playerX = HugoPlayer.posX;
        // The player's height is rescaled to the bomb's depth scale before the box test below.
        int playerZ = GameData.divFixed(HugoPlayer.posZ, 3400);

        // Contact needs the bomb at least 40960 beyond the camera, within 7168 of the player
        // sideways and within 5120 in height; any failed test leaves the bomb falling.
        if (distance < StageScene.cameraZ + 40960) {
            return;
        }
        if (playerX < trackPos - 7168) {
            return;
        }
        if (playerX > trackPos + 7168) {
            return;
        }
        if (playerZ < depth - 5120) {
            return;
        }
        if (playerZ > depth + 5120) {
            return;
        }

        HugoPlayer.handleEvent(shapeType, -1);
        Bomb.spawnBomb(trackPos, depth, distance, true, true);
        // depth is zeroed along with active so the bomb reads as landed after bursting on the
        // player.
        depth = 0;
        active = false;
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        super.draw(g);
    }

    public final void drawOverlay(Graphics g) {
        if (!active) {
            return;
        }

        int drawTop = screenBaseY - model.frameSize[3];
        if (drawTop > clipBottom) {
            return;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);
        // frame % 10 < 5 switches between sheet frames 1 and 2 every five updates.
        animFrame = (frame % 10 < 5) ? 0 : 1;
        model.drawFrame(g, screenX - model.frameSize[2] / 2, drawTop, animFrame + 1, false);
    }
}
