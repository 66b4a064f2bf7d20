/*
 * Flying enemy that steers sideways toward the player and closes in along the track. It then paces
 * the player while dropping a BombEntity every 80 ticks, and finally falls back. update runs the
 * movement, the bomb timer and the frame choice before and after TrackObject.update, and reads the
 * scale that call leaves in lane to pick a size frame. drawOverlay paints the bomb, the body and a
 * separate rotor sheet. reset must run before update, because it sets baseDepth and clears all
 * state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RotorEnemy extends TrackObject {
    public static SpriteSheet bodyModel = null;
    public static SpriteSheet rotorModel = null;
    public int facing;
    public int rotorPhase;
    public int baseDepth;
    public int phase;
    public int timer;
    public int verticalSpeed;
    public int lateralSpeed;
    public BombEntity trail = null;
    public int frameIndexRotor;
    public int animTick;
    public int ticks;

    /**
     * An IOException leaves the failing field and any later one unassigned, and the bomb sprite is
     * loaded either way.
     */
    public static void loadAssets() {
        try {
            bodyModel = ResourceLoader.loadSpriteSheet("/spid_body.s2", true, bodyModel);
            rotorModel = ResourceLoader.loadSpriteSheet("/spid_rotor.s2", true, rotorModel);
        } catch (IOException e) {
        }
        BombEntity.loadBombSprite();
    }

    public RotorEnemy() {
        shapeType = 3;
        trail = new BombEntity();
        ready = true;
    }

    public final void reset(int xPos, int yPos, int zPos) {
        super.reset(xPos, yPos, zPos);
        model = bodyModel;
        // The doubled depth becomes the centre of the hover bob applied in update.
        depth *= 2;
        baseDepth = depth;
        verticalSpeed = 0;
        lateralSpeed = 0;
        facing = 0;
        rotorPhase = 0;
        phase = 0;
        timer = 0;
        ticks = 0;
        frameIndexRotor = 0;
        animTick = 0;
        trail.active = false;
        renderScale = StageScene.stageIndex == 14 ? 2048 : 1024; // 2x on stage 14
    }

    public final void update() {
        int playerX = HugoPlayer.drawX;
        int cameraZ = HugoPlayer.scrollX;

        // Beyond 8192 on either side, the speed ramps by 64 per tick toward the player, up to
        // 1536. Inside that window it decays by 64 per tick to zero.
        if (trackPos < playerX - 8192) { // far left of the player
            lateralSpeed += 64; // drift right towards the player
            if (lateralSpeed > 1536) lateralSpeed = 1536;
        } else if (trackPos > playerX + 8192) { // far right of the player
            lateralSpeed -= 64; // drift left towards the player
            if (lateralSpeed < -1536) lateralSpeed = -1536;
        } else if (lateralSpeed > 0) {
            lateralSpeed -= 64;
            if (lateralSpeed < 0) lateralSpeed = 0;
        } else {
            lateralSpeed += 64;
            if (lateralSpeed > 0) lateralSpeed = 0;
        }

        // Once the ramp has stopped, a fixed 192 step keeps closing in until the enemy is within
        // 192 of the player.
        if (lateralSpeed == 0 && (trackPos < playerX - 192 || trackPos > playerX + 192)) {
            trackPos += trackPos > playerX ? -192 : 192;
        }

        trackPos += lateralSpeed;

        // A negative speed makes distance grow, so the enemy moves ahead with the camera.
        distance -= verticalSpeed;

        if (phase == 0) {
            // Within 204800 of the camera, the enemy speeds up by 256 per tick to three quarters
            // of the player's speed. Within 76800 it starts pacing and arms the timer at 35, so
            // the first bomb drops 5 ticks later.
            if (distance < cameraZ + 204800) {
                verticalSpeed -= 256;
                if (verticalSpeed < -HugoPlayer.speedRate * 3 / 4) {
                    verticalSpeed = -HugoPlayer.speedRate * 3 / 4;
                }
            }
            if (distance < cameraZ + 76800) {
                phase = 1;
                timer = 35;
            }
        } else if (phase > 0) {
            // The enemy retreats after 200 timed ticks with no bomb in flight, or when the player
            // is hit or falling, and setting ticks to 201 keeps this true. Otherwise it matches
            // the player's speed exactly. Gliding pushes ticks past 200, so the enemy retreats
            // once the bomb is gone.
            if ((ticks > 200 && !trail.active) || HugoPlayer.hitTimer > 0 || HugoPlayer.fallReset < 0) {
                verticalSpeed += 256;
                timer = 80;
                ticks = 201;
            } else {
                verticalSpeed = -HugoPlayer.speedRate;
                if (HugoPlayer.gliding) {
                    phase = 1;
                    ticks = 201;
                }
            }
        }

        rotorPhase += 85;
        // At 85 per tick the phase wraps about every 76 ticks, giving a sine bob of four times
        // GameData.sin around baseDepth.
        if (rotorPhase > 6432) {
            rotorPhase -= 6432;
        }
        int hoverSin = GameData.sin(rotorPhase);
        int hoverOffset = hoverSin * 4;
        depth = baseDepth + hoverOffset;

        if (timer > 0) {
            ticks++;
            timer--;
            // The timer reloads to 80 instead of stopping, so a bomb launches at timer 30 every 80
            // ticks, carrying the enemy's own speeds.
            if (timer <= 0) {
                timer = 80;
            }
            if (timer == 30) {
                trail.spawn(trackPos, depth, distance, lateralSpeed, 0, verticalSpeed);
            }
        }

        facing = trackPos < playerX ? 1 : 0;

        super.update();
        trail.update();

        // For timer 29 down to 1 after a drop, timer/5 runs 5..0 and is folded and offset to
        // frames 11,12,13,12,11,10. For example, timer 29 gives 5, which folds to 1 and becomes
        // frame 11. Otherwise the projected scale picks a size frame, clamped to 0..10.
        if (timer != 0 && timer < 30) {
            animFrame = timer / 5;
            if (animFrame > 3) {
                animFrame = 6 - animFrame;
            }
            animFrame += 10;
        } else {
            animFrame = lane * 11 >> 10;
            if (animFrame < 0) {
                animFrame = 0;
            }
            if (animFrame >= 11) {
                animFrame = 10;
            }
        }

        // Size frames reuse the same index for the rotor, while drop frames cycle the rotor
        // through frames 10..13 by animTick.
        if (animFrame < 9) {
            frameIndexRotor = animFrame;
        } else {
            frameIndexRotor = animTick % 4;
            frameIndexRotor += 10;
        }

        animTick++;
    }

    public final void draw(Graphics g) {
        super.draw(g);
        trail.draw(g);
    }

    public final void drawOverlay(Graphics g) {
        int bodyTop = screenBaseY - model.frameSize[3];
        if (bodyTop > clipBottom) return;

        g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);
        trail.drawOverlay(g);

        boolean flipped = facing == 0;
        model.drawFrame(g, screenX - model.frameSize[2] / 2, bodyTop, animFrame + 1, flipped);

        // For size frames, (animTick*3/2)%2 runs 0,1,1,0 repeating and the rotor is flipped when
        // it is 0. During drop frames the rotor is always flipped.
        boolean rotorFlipped = (animFrame < 9 ? (animTick * 3 / 2) % 2 : 0) == 0;
        rotorModel.drawFrame(g, screenX - rotorModel.frameSize[2] / 2, screenBaseY - rotorModel.frameSize[3], frameIndexRotor + 1, rotorFlipped);
    }
}
