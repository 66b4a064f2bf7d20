/*
 * Holds the whole player state in static fields and advances it once per frame. init sets lives
 * and score for a new game, and loadAndReset loads the sprites and clears the per-stage state;
 * both must run before update. update reads keys and track tiles from StageScene and drives speed,
 * steering, jumps, bumps, laps, hit animation and screen placement in that order. The draw methods
 * use what update computed, and actors report hits through handleEvent. handleEvent lowers shots,
 * and loseLife resets shots and takes a life.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HugoPlayer {

    /**
     * Indexed by trackIndex, it gives the pause at the top of a rise: 10 frames after a key jump
     * (0), 30 after a tile-5 launch (1), and 5 after bump and slope hops (2).
     */
    public static final int[] STEP_TABLE = {10, 30, 5};

    /**
     * Index in StageScene.actors of the actor being shrunk by the boost, or -1; drawSling aims at
     * it.
     */
    private static int targetEnemy;
    /**
     * Random-walk offsets kept within plus or minus 6 and 3 that bend the sling line.
     */
    private static int swayX;
    private static int swayY;

    public static SpriteSheet currentSprite = null;
    public static SpriteSheet flySprite = null;
    public static SpriteSheet jumpSprite = null;
    public static SpriteSheet hitSprite = null;
    public static SpriteSheet starSprite = null;
    public static SpriteSheet smokeSprite = null;
    public static int lives;
    public static int shots;
    public static int score;
    public static int scoreRank;
    public static int targetCount;
    public static int collected;
    public static boolean dying;
    public static boolean reloading;
    public static int frameTick;
    /**
     * Sideways position with ten fractional bits (>> 10 gives pixels from screen centre), kept
     * within plus or minus 53760.
     */
    public static int posX;
    public static int posZ;
    public static int scrollX;
    public static int drawX;
    public static int drawY;
    public static int screenX;
    public static int screenY;
    public static int centerX;
    public static int centerY;
    public static int shadowY;
    public static int animFrame;
    /**
     * Peak of the current rise; it is set to 0 on arrival, so targetHeight below posZ marks a
     * descent.
     */
    public static int targetHeight;
    /**
     * During a descent this holds the height the fall began from, which sets the fall step.
     */
    public static int velocity;
    public static int speedRate;
    public static boolean gliding;
    public static boolean wasOnGround;
    public static int ceilingLimit;
    public static int tilt;
    public static int stunTimer;
    public static int fallTimer;
    public static int trackIndex;
    /**
     * Hit animation position with ten fractional bits; 0 means no hit is playing.
     */
    public static int hitTimer;
    /**
     * Positive counts down the pause inside a hit animation; negative counts up through a blinking
     * period in which only falls are accepted.
     */
    public static int recoverTimer;
    public static int[] starX;
    public static int[] starY;
    public static int starPhase;
    public static int starTimer;
    public static int bumpOffset;
    public static int pendingSpeed;
    public static int jumpFrame;
    public static int tileType;
    public static int laneIndex;
    public static int columnIndex;
    public static int lastFrameX;
    public static int lastPadValue;
    public static int fallReset;
    public static int hitStreak;
    public static int smokeCount;
    public static int starCount;
    public static int energy;
    public static boolean boosting;

    public static void init() {
        lives = 6;
        score = 0;
        scoreRank = 10;
    }

    public static void loadAndReset() {
        try {
            flySprite = ResourceLoader.loadSpriteSheet("/hugo_fly.s2", false, flySprite);
            jumpSprite = ResourceLoader.loadSpriteSheet("/hugo_jump.s2", false, jumpSprite);
            hitSprite = ResourceLoader.loadSpriteSheet("/hugo_hit.s2", false, hitSprite);
            starSprite = ResourceLoader.loadSpriteSheet("/hugo_stars.s2", false, starSprite);
            smokeSprite = ResourceLoader.loadSpriteSheet("/hugo_smoke.s2", false, smokeSprite);
        } catch (IOException e) {
        }
        currentSprite = flySprite;
        targetHeight = 0;
        speedRate = 0;
        gliding = false;
        wasOnGround = false;
        tilt = 0;
        posX = 10752;
        posZ = 0;
        scrollX = 0;
        starX = new int[3];
        starY = new int[3];
        stunTimer = 0;
        velocity = 0;
        jumpFrame = 0;
        bumpOffset = 0;
        pendingSpeed = 0;
        hitTimer = 0;
        fallReset = 0;
        lastFrameX = 0;
        // The first frame's slope change is measured against this value.
        lastPadValue = -128;
        boosting = false;
        // Boost energy, full at 2048.
        energy = 2048;
        targetEnemy = -1;
        swayX = 0;
        swayY = 0;
        hitStreak = 0;
        smokeCount = 0;
        starCount = 0;
        collected = 0;
        dying = false;
        frameTick = 0;
        shots = 20;
        recoverTimer = 0;
    }

    public static void update() {
        // Speed ramps up only when not hit, not in a fall and while launchTimer is 0..20. Otherwise
        // input is wiped and speed drops by 256 a frame.
        if (hitTimer <= 0 && fallReset >= 0 && StageScene.launchTimer >= 0 && StageScene.launchTimer <= 20) {
            // Speed rises by 128 a frame up to ceilingLimit, which is recomputed further down, so
            // this uses the previous frame's cap.
            if (speedRate < ceilingLimit) {
                speedRate += 128;
                if (speedRate > ceilingLimit) {
                    speedRate = ceilingLimit;
                }
            }
        } else {
            // Clearing keyState here makes every key test later in this update see nothing
            // pressed.
            MainCanvas.keyState = 0;
            speedRate -= 256;
            if (speedRate < 0) {
                speedRate = 0;
            }
            // A negative fallReset counts down; once it is below -20, the player is set back in
            // motion. The next three segments in the current lane are checked: tile 5 gives speed
            // 7168 and ends the scan, and tile 99 starts a 61440 rise at speed 7168 without ending
            // it.
            if (fallReset < 0) {
                fallReset--;
                if (fallReset < -20) {
                    fallReset = 0;
                    // Syncing lastFrameX keeps the scroll that happened during the fall from being
                    // added to posX.
                    lastFrameX = StageScene.scrollOffset;
                    tilt = 0;
                    stunTimer = 0;
                    for (int i = 1; i < 4; i++) {
                        int segIdx = (columnIndex + i) % StageScene.segmentCount;
                        int col = StageScene.segmentTypes[segIdx];
                        int tile = StageScene.tileMap[col * 4 + laneIndex];
                        if (tile == 5) {
                            speedRate = 7168;
                            break;
                        }
                        if (tile == 99) {
                            velocity = 61440;
                            targetHeight = 61440;
                            trackIndex = 0;
                            stunTimer = 5;
                            fallTimer = 0;
                            speedRate = 7168;
                        }
                    }
                }
            }
        }
        if (recoverTimer < 0) {
            recoverTimer++;
        }
        boolean leftPressed = (MainCanvas.keyState & 0x0004) != 0;
        boolean rightPressed = (MainCanvas.keyState & 0x0020) != 0;
        if (StageScene.mode == 4) {
            boolean prevBoost = boosting;
            // A running boost lasts while the key is held and energy is above 0, but a new boost
            // needs 128. At 8 per frame, that is 16 frames of refill from empty.
            boosting = (MainCanvas.keyState & 0x0800) != 0 && energy > 0 && (boosting || energy >= 128);
            if (!prevBoost && boosting) {
                StageScene.shootSound.play(5);
            }
            // Holding the boost key while it cannot start shows string 71 when no message is up.
            if ((MainCanvas.keyState & 0x0800) != 0 && !boosting && StageScene.messageState == -1) {
                StageScene.showMessage(GameData.strings[71]);
            }
            if (boosting) {
                updateBoost();
            } else if (energy < 2048) {
                energy += 8;
            }
        }
        // Only the change in scrollOffset since last frame is applied, doubled.
        posX += (StageScene.scrollOffset - lastFrameX) * 2;
        lastFrameX = StageScene.scrollOffset;
        // Steering adds 682 a frame while held and eases back by 512 otherwise, within plus or
        // minus 3072. Holding right from 0 gives 682, 1364, 2046, 2728, then 3072.
        if (leftPressed) {
            tilt -= 682;
        } else if (rightPressed) {
            tilt += 682;
        } else if (tilt < 0) {
            tilt += 512;
            if (tilt > 0) {
                tilt = 0;
            }
        } else if (tilt > 0) {
            tilt -= 512;
            if (tilt < 0) {
                tilt = 0;
            }
        }
        if (tilt < -3072) {
            tilt = -3072;
        }
        if (tilt > 3072) {
            tilt = 3072;
        }
        posX += tilt;
        // At either edge the outward tilt is dropped, so steering back starts from zero instead of
        // first unwinding it.
        if (posX < -53760) {
            posX = -53760;
            if (tilt < 0) {
                tilt = 0;
            }
        } else if (posX > 53760) {
            posX = 53760;
            if (tilt > 0) {
                tilt = 0;
            }
        }
        // A pause has priority. Equal posZ and targetHeight means at rest, a higher target means
        // rising, and anything else means falling.
        if (stunTimer > 0) {
            stunTimer--;
        } else if (posZ == targetHeight) {
            // A jump starts only from the ground with no bump building; its sound plays on every
            // sixth jump counted by frameTick.
            if ((MainCanvas.keyState & 0x0100) != 0 && posZ == 0 && bumpOffset == 0) {
                velocity = 61440;
                targetHeight = 61440;
                trackIndex = 0;
                stunTimer = 5;
                fallTimer = 0;
                if (frameTick++ % 6 == 0) {
                    StageScene.smallJumpSound.play(5);
                }
            }
        } else if (targetHeight > posZ) {
            // Each step covers a third of the remaining rise, clamped to 2048 to 14336. Toward
            // 61440 it goes 14336, 28672, 39594, 46876 and on. On arrival targetHeight becomes 0
            // so the descent branch takes over after the pause.
            int step = (targetHeight - posZ) / 3;
            if (step < 2048) {
                step = 2048;
            }
            if (step > 14336) {
                step = 14336;
            }
            posZ += step;
            if (posZ >= targetHeight) {
                targetHeight = 0;
                stunTimer = STEP_TABLE[trackIndex];
                if (trackIndex == 1) {
                    StageScene.bigJumpSound.play(7);
                }
            }
        } else {
            // velocity - posZ grows as the player drops, so the fall starts at 2048 a frame and
            // speeds up to 14336; landing adds a 3-frame pause.
            int step = (velocity - posZ) / 3;
            if (step < 2048) {
                step = 2048;
            }
            if (step > 14336) {
                step = 14336;
            }
            posZ -= step;
            if (posZ <= 0) {
                posZ = 0;
                stunTimer = 3;
            }
        }
        // The lane comes from the sideways position, offset by 2 and clamped below to 0..3.
        laneIndex = (GameData.mulFixed(posX, 1400) * 4 / 128 >> 10) + 2;
        // The column is taken 40 units ahead of scrollX in 32-unit columns, wrapped once: scrollX
        // 0 gives (0 + 40) / 32 = 1.
        columnIndex = ((scrollX >> 10) + 40) / 32;
        if (columnIndex >= StageScene.segmentCount) {
            columnIndex -= StageScene.segmentCount;
        }
        if (laneIndex < 0) {
            laneIndex = 0;
        }
        if (laneIndex > 3) {
            laneIndex = 3;
        }
        int col = StageScene.segmentTypes[columnIndex];
        tileType = StageScene.tileMap[col * 4 + laneIndex];
        // On a tile-99 cell at ground level the bump grows by a step that itself grows by 512 a
        // frame. From pendingSpeed 512 it reads 1024, 3072, 6144, 10240, 15360, then 21504, which
        // passes 16384 and is reported as a fall.
        if (tileType == 99 && posZ == 0) {
            pendingSpeed += 512;
            bumpOffset += pendingSpeed;
            if (bumpOffset > 16384) {
                handleEvent(-1, -1);
            }
        } else if (bumpOffset > 0) {
            if (targetHeight == 0) {
                targetHeight = bumpOffset;
                velocity = bumpOffset;
                trackIndex = 2;
                stunTimer = 0;
                fallTimer = 0;
                if (bumpOffset > 8192) {
                    StageScene.smallJumpSound.play(5);
                }
            }
            bumpOffset = 0;
            pendingSpeed = 512;
        }
        // Tile effects need ground contact and no hit. wasOnGround makes tile 4's speed jump apply
        // once per visit instead of every frame.
        if (posZ == 0 && hitTimer == 0) {
            switch (tileType) {
                case 4:
                    if (StageScene.launchTimer < 20) {
                        if (!wasOnGround) {
                            // The speed moves up one tier: 8000 becomes 11946 and 12000 becomes
                            // 14336.
                            if (speedRate > 11946) {
                                speedRate = 14336;
                            } else if (speedRate > 10240) {
                                speedRate = 13032;
                            } else if (speedRate > 7168) {
                                speedRate = 11946;
                            } else {
                                speedRate = 10240;
                            }
                            jumpFrame = 1;
                            StageScene.fuzzSound.play(3);
                            if (GameData.randomInt(20) > 16 && StageScene.messageState == -1) {
                                StageScene.showMessage(GameData.strings[speedRate > 13032 ? 72 : 73]);
                            }
                        }
                        gliding = true;
                    }
                    break;
                case 5:
                    if (StageScene.launchTimer < 20) {
                        // A tile-5 launch rises to 102400 with trackIndex 1, giving the 30-frame
                        // pause and big jump sound on arrival.
                        velocity = 102400;
                        targetHeight = 102400;
                        trackIndex = 1;
                        StageScene.jumpPadSound.play(5);
                        if (GameData.randomInt(20) > 14 && StageScene.messageState == -1) {
                            StageScene.showMessage(GameData.strings[74]);
                        }
                    }
                    break;
            }
            wasOnGround = tileType == 4 && StageScene.launchTimer < 20;
        }
        int padValue = StageScene.slopeStep;
        int diff = padValue - lastPadValue;
        if (padValue < 0) {
            // Negative slopeStep raises the cap eight units per unit, positive lowers it by a
            // sixteenth: -100 gives 7968, 1600 gives 7068.
            ceilingLimit = 7168 - padValue * 8;
        } else {
            ceilingLimit = 7168 - padValue / 16;
        }
        // A grounded drop of more than 100 in slopeStep launches a hop of -diff * speedRate / 64.
        // A drop of 200 at 7168 gives 22400.
        if (diff < -100 && posZ == 0) {
            velocity = -diff * speedRate / 64;
            targetHeight = velocity;
            trackIndex = 2;
            stunTimer = 0;
            fallTimer = 0;
            if (frameTick++ % 6 == 0) {
                StageScene.smallJumpSound.play(5);
            }
        }
        lastPadValue = padValue;
        // Above the cap the speed bleeds off 34 a frame, so a drop from 14336 to a cap of 7168
        // takes about 211 frames.
        if (speedRate > ceilingLimit) {
            speedRate -= 34;
            if (speedRate < ceilingLimit) {
                speedRate = ceilingLimit;
            }
        }
        scrollX += speedRate;
        // On a lap wrap, every actor's distance shifts by the same segment length so their offsets
        // from the player are kept.
        if (scrollX >= StageScene.segmentLength) {
            int segLen = StageScene.segmentLength;
            scrollX -= segLen;
            for (int j = 0; j < StageScene.actorCount; j++) {
                StageScene.actors[j].distance -= segLen;
            }
            StageScene.lapCount++;
            // Lap messages appear outside the tutorial while menuState is 0. On the final lap,
            // mode 0 short of targetCount gives menuState 2, otherwise 1. Earlier laps show the
            // laps left with a singular or plural word.
            if (!StageScene.tutorial && StageScene.menuState == 0) {
                String msg;
                if (StageScene.lapCount >= StageScene.lapTotal) {
                    if (StageScene.mode == 0 && collected < targetCount) {
                        StageScene.menuState = 2;
                        msg = GameData.strings[60];
                    } else {
                        StageScene.menuState = 1;
                        msg = GameData.strings[59];
                    }
                } else {
                    int lapsLeft = StageScene.lapTotal - StageScene.lapCount;
                    msg = lapsLeft + " " + (lapsLeft > 1 ? GameData.strings[76] : GameData.strings[75]);
                }
                StageScene.showMessage(msg);
            }
        }
        SpriteSheet targetSprite;
        // For hit frames 0 to 5 the animation advances about one frame per three updates. Reaching
        // frame 6 starts a 20-frame pause and costs a life if shots are gone.
        if (hitTimer > 0) {
            animFrame = hitTimer >> 10;
            if (recoverTimer > 0) {
                // The pause counts only while grounded with no pending message, holding the
                // animation on frame 6 until then.
                if (posZ <= 0 && StageScene.pendingMessage.equals("")) {
                    recoverTimer--;
                }
            } else if (animFrame < 6) {
                hitTimer += 341;
                if (hitTimer >> 10 >= 6) {
                    recoverTimer = 20;
                    if (shots <= 0) {
                        loseLife();
                    }
                }
            } else if (animFrame < 10) {
                hitTimer += 341;
            } else {
                // After frame 9 the hit ends and recoverTimer -50 starts 50 frames of blinking
                // during which handleEvent ignores everything but falls.
                hitTimer = 0;
                animFrame = 9;
                dying = false;
                recoverTimer = -50;
            }
            if (recoverTimer > 0 && dying) {
                animFrame = 10;
            }
            targetSprite = hitSprite;
        } else if ((posZ == 0 && stunTimer == 0) || (stunTimer > 0 && posZ == 0 && targetHeight == 0)) {
            // The ground frame follows the lean: posX 0 gives 5, 53760 gives 4200 >> 10 + 5 = 9,
            // and -53760 gives -5 + 5 = 0.
            animFrame = (posX * 10 / 128 >> 10) + 5;
            targetSprite = flySprite;
        } else if (stunTimer > 0) {
            animFrame = 0;
            fallTimer = 0;
            targetSprite = jumpSprite;
        } else if (targetHeight < posZ) {
            fallTimer++;
            // While descending, the frame moves from 5 toward the lean frame, fully reaching it
            // when fallTimer is 10. The pause at the top has already reset fallTimer to 0.
            animFrame = 5 + (((posX * 10 / 128 >> 10) + 5 - 5) * ((fallTimer << 10) / 10) >> 10);
            if (animFrame < 0) {
                animFrame = 0;
            }
            if (animFrame >= 10) {
                animFrame = 9;
            }
            targetSprite = flySprite;
        } else {
            // While rising, fallTimer gains 1024 a frame, so the jump sprite advances one frame
            // per update and stops at 9.
            fallTimer += 1024;
            animFrame = fallTimer >> 10;
            if (animFrame >= 10) {
                animFrame = 9;
            }
            targetSprite = jumpSprite;
        }
        currentSprite = targetSprite;
        // Needs currentSprite set first because the screen position uses its frame size.
        updateScreenPosition();
        // On the ground after launch the sprite bobs on a sine wave. After a tile-4 boost it
        // instead shakes for 20 frames with shrinking amplitude, moving the camera as well.
        if (posZ == 0 && hitTimer == 0 && StageScene.launchTimer == 0) {
            if (!gliding) {
                jumpFrame += 256;
                if (jumpFrame >= 6432) {
                    jumpFrame -= 6432;
                }
                screenY += GameData.sin(jumpFrame) * 3 >> 10;
            } else if (jumpFrame < 20) {
                jumpFrame++;
                int shaker = 20 - jumpFrame;
                int phase1 = shaker * 536;
                int phase2 = shaker * 536;
                int amp1 = shaker / 2;
                int amp2 = shaker * 2 / 5;
                int val1 = GameData.sin(1608 - phase1) * amp1;
                int val2 = GameData.sin(1608 + phase2) * amp2;
                screenX -= val1 / 2 >> 10;
                screenY -= val2 / 8 >> 10;
                StageScene.cameraX += val1;
                StageScene.cameraY += val2;
            }
        }
        // Scaled copies of the position that handleEvent uses when a wrong disarm spawns a burst
        // at the player.
        drawX = GameData.mulFixed(posX, 1150);
        drawY = GameData.divFixed(posZ, 2125);
    }

    private static void updateScreenPosition() {
        // The ground point sits at the bottom of the screen, shifted sideways by the position in
        // pixels.
        centerX = MainCanvas.screenWidth / 2 + (posX >> 10);
        centerY = MainCanvas.screenHeight;
        // While gliding above the cap the player is raised by (speedRate - ceilingLimit) * 3 >>
        // 10, up to 13 pixels: 14336 against 7168 gives 21, capped to 13. Gliding ends once speed
        // is back at the cap.
        if (speedRate > ceilingLimit && gliding) {
            int lift = (speedRate - ceilingLimit) * 3 >> 10;
            if (lift > 13) {
                lift = 13;
            }
            centerY -= lift;
        } else {
            gliding = false;
        }
        // Height lifts the sprite while a building bump lowers it; a grounded pause drops it 5
        // more pixels.
        shadowY = centerY - (posZ - bumpOffset >> 10);
        if (stunTimer > 0 && posZ == 0) {
            shadowY += 5;
        }
        // The sprite's top-left is placed so its bottom centre rests on the point found above.
        screenX = centerX - currentSprite.frameSize[2] / 2;
        screenY = shadowY - currentSprite.frameSize[3];
    }

    private static void updateBoost() {
        // At most one actor is affected per frame because of the break. The first ready actor
        // within 50 pixels sideways and 20480 in depth loses 32 scale. At 0 or below it is tallied
        // by shapeType, replaced by a burst and removed; otherwise it becomes the sling target.
        if (energy >= 0) {
            targetEnemy = -1;
            // actors are scanned from the far end until one leaves the reach window
            for (int i = StageScene.actorCount - 1; i >= 0 && StageScene.actors[i].distance > scrollX && StageScene.actors[i].distance < scrollX + 327680; i--) {
                if (StageScene.actors[i].ready) {
                    int enemyX = StageScene.actors[i].screenX;
                    if (enemyX >= screenX - 50 && enemyX <= screenX + 50) {
                        int enemyDepth = StageScene.actors[i].depth;
                        if (enemyDepth >= posZ - 20480 && enemyDepth <= posZ + 20480) {
                            StageScene.actors[i].renderScale -= 32;
                            if (StageScene.actors[i].renderScale <= 0) {
                                if (StageScene.actors[i].shapeType == 0) {
                                    hitStreak++;
                                    if (hitStreak % 4 == 1 && StageScene.messageState == -1) {
                                        StageScene.showMessage(GameData.strings[77]);
                                    }
                                } else if (StageScene.actors[i].shapeType == 2) {
                                    smokeCount++;
                                    StageScene.showMessage(GameData.strings[78]);
                                } else if (StageScene.actors[i].shapeType == 3) {
                                    starCount++;
                                    StageScene.showMessage(GameData.strings[79]);
                                }
                                Bomb.spawnBomb(StageScene.actors[i].trackPos, StageScene.actors[i].depth, StageScene.actors[i].distance, true, StageScene.actors[i].shapeType != 0);
                                StageScene.removeActor(i);
                            } else {
                                targetEnemy = i;
                            }
                            break;
                        }
                    }
                }
            }
            // Each boosting frame costs 32 energy, against 8 regained per idle frame.
            energy -= 32;
            swayX += GameData.randomInt(5) - 2;
            if (swayX < -6) {
                swayX = -6;
            }
            if (swayX > 6) {
                swayX = 6;
            }
            swayY += GameData.randomInt(3) - 1;
            if (swayY < -3) {
                swayY = -3;
            }
            if (swayY > 3) {
                swayY = 3;
            }
        }
    }

    public static void handleEvent(int eventType, int i) {
        // During launch every event is ignored. During a hit or the blinking period only -1, a
        // fall, gets through.
        if (StageScene.launchTimer != 0) {
            return;
        }
        if (hitTimer > 0 || recoverTimer < 0) {
            if (eventType != -1) {
                return;
            }
        }
        switch (eventType) {
            case 4:
            case 2:
            case 3:
            case 99:
                // Types 2, 3, 4 and 99 cost 10 shots and mark the loss as dying, which shows smoke
                // instead of stars.
                dying = true;
                spendLife(10);
                break;

            case 0:
                spendLife(5);
                break;

            case 1:
                // Outside mode 2 a pickup adds to the bonus and returns without a hit. Starting at
                // 0, pulseTimer passes 96 on the third pickup and earns an extra 70. In mode 2 it
                // goes on to the hit handling below.
                if (StageScene.mode != 2) {
                    StageScene.targetBonus += 35;
                    StageScene.pulseTimer += 44;
                    if (StageScene.pulseTimer >= 96) {
                        StageScene.targetBonus += 70;
                        StageScene.pulseTimer = 0;
                        if (StageScene.messageState == -1) {
                            StageScene.showMessage(GameData.strings[63]);
                            if (frameTick++ % 6 == 0) {
                                StageScene.bigJumpSound.play(7);
                            }
                        }
                    }
                    clearStars();
                    starTimer = 48;
                    StageScene.collectSound.play(3);
                    return;
                }
                break;

            case 5:
                Bomb bomb = (Bomb) StageScene.actors[i];
                // Touching a bomb starts a disarm sequence unless this one is in mode 1 or a
                // sequence is already running; one of six sequences is picked at random.
                if (bomb.mode == 1) {
                    return;
                }
                if (StageScene.disarmEnabled) {
                    return;
                }
                StageScene.disarmEnabled = true;
                StageScene.countdownTimer = 671;
                StageScene.disarmSequence = GameData.randomInt(6);
                StageScene.disarmStep = 0;
                StageScene.collectSound.play(3);
                return;

            case 6:
                if (!StageScene.disarmEnabled) {
                    return;
                }
                // Each item must match the next colour of the chosen sequence. The third correct
                // match completes it, counts one collected and ends the countdown.
                boolean matched = ((DisarmItem) StageScene.actors[i]).colorIndex == StageScene.disarmSequences[StageScene.disarmSequence][StageScene.disarmStep];
                if (matched) {
                    StageScene.disarmStep++;
                    clearStars();
                    starTimer = 48;
                    if (StageScene.disarmStep > 2) {
                        StageScene.objectiveSound.play(7);
                        collected++;
                        String msg;
                        if (collected == targetCount) {
                            StageScene.pulseTimer = 50;
                            msg = GameData.strings[80];
                        } else if (collected > targetCount) {
                            msg = GameData.strings[63];
                        } else {
                            int left = targetCount - collected;
                            // Shows how many are left, choosing string 81 or 82 by whether that
                            // count is 1.
                            msg = left + " " + (left != 1 ? GameData.strings[81] : GameData.strings[82]);
                        }
                        StageScene.showMessage(msg);
                        StageScene.disarmEnabled = false;
                        StageScene.countdownTimer = 0;
                        return;
                    }
                    StageScene.fuzzSound.play(3);
                    return;
                } else {
                    // A wrong colour bursts a bomb 49152 ahead of the player, costs 5 shots, ends
                    // the sequence, and falls through to start a hit.
                    dying = true;
                    Bomb.spawnBomb(drawX, drawY, scrollX + 49152, true, true);
                    StageScene.messageState = -1;
                    StageScene.showMessage(GameData.strings[61]);
                    spendLife(5);
                    StageScene.disarmEnabled = false;
                    StageScene.countdownTimer = 0;
                    break;
                }
        }
        // A fall sets reloading, so loseLife skips its warning message; any other event starts the
        // hit animation at 341 and cancels a pause in mid-air.
        if (eventType == -1) {
            fallReset = 1;
            tilt = 0;
            reloading = true;
            StageScene.fallSound.play(9);
        } else {
            hitTimer = 341;
            recoverTimer = 0;
            if (posZ > 0 && stunTimer > 0) {
                stunTimer = 0;
            }
            if (shots <= 0) {
                StageScene.flashTimer = 50;
            }
        }
        clearStars();
        // Any event also clears the stars and any bump that was building.
        bumpOffset = 0;
        pendingSpeed = 512;
    }

    private static void spendLife(int i) {
        // The sound is chosen before shots is clamped, so any drop to 0 or below plays the die
        // sound.
        shots -= i;
        if (!dying) {
            (shots > 0 ? StageScene.collisionSound : StageScene.dieSound).play(9);
        }
        if (shots < 0) {
            shots = 0;
        }
        StageScene.flashTimer = 50;
    }

    public static void loseLife() {
        lives--;
        shots = 20;
        StageScene.flashTimer = 50;
        String msg;
        // With no lives left while play is running, the game-over state 3 is entered. Otherwise a
        // warning is shown unless the loss came from a fall, followed by the lives count.
        if (lives <= 0 && StageScene.menuState == 0) {
            StageScene.menuState = 3;
            msg = GameData.strings[60];
        } else {
            if (!reloading) {
                StageScene.messageState = -1;
                StageScene.showMessage(GameData.strings[lives == 1 ? 83 : 84]);
            }
            msg = lives + " " + (lives > 1 ? GameData.strings[85] : GameData.strings[86]);
        }
        StageScene.showMessage(msg);
        reloading = false;
    }

    private static void clearStars() {
        starPhase = 0;
        starTimer = 0;
        for (int j = 0; j < 3; j++) {
            // Stars are parked at -20 so none shows until draw repositions them.
            starX[j] = -20;
            starY[j] = -20;
        }
    }

    /**
     * Searches the lanes from the current one, wrapping, for the first cell that is not 99, moving
     * one column on when a whole column is 99. Lanes 0 to 3 give posX of -36, -12, 12 and 36
     * pixels. scrollX is set so the column formula in update returns the same column: (c * 32 -
     * 24) + 40 = c * 32 + 16, and that divided by 32 is c.
     */
    public static void resetToTrack() {
        do {
            int col = StageScene.segmentTypes[columnIndex];
            for (int i = 0; i < 4; i++) {
                int l = (i + laneIndex) % 4;
                if (StageScene.tileMap[col * 4 + l] != 99) {
                    posX = l * 24 - 36 << 10;
                    posZ = 0;
                    scrollX = (columnIndex * 32 - 40 + 16) * 1024;
                    return;
                }
            }
            columnIndex++;
            if (columnIndex >= StageScene.segmentCount) {
                columnIndex -= StageScene.segmentCount;
            }
        } while (true);
    }

    public static void collectBonus() {
        if (StageScene.hitFlag) {
            return;
        }
        int i = GameData.randomInt(4);
        String msg = GameData.strings[i == 0 ? 87 : i == 1 ? 88 : i == 2 ? 89 : 79];
        StageScene.showMessage(msg);
        // Adds to pulseTimer, capped at 99, unless the player is within the last 0x40000 of the
        // final lap.
        if (scrollX < StageScene.segmentLength - 0x40000 || StageScene.lapCount < StageScene.lapTotal - 1) {
            StageScene.pulseTimer += StageScene.bonusStep;
            if (StageScene.pulseTimer > 99) {
                StageScene.pulseTimer = 99;
            }
        }
    }

    public static void drawShadow(Graphics g) {
        if (tileType == 99) {
            return;
        }
        // The shadow shrinks with height: on the ground lift is 2 for an 18 by 9 ellipse, and at
        // 61440 lift is 10 for 10 by 5. It is skipped over tile 99.
        int lift = posZ / 6 >> 10;
        if (lift < 2) {
            lift = 2;
        }
        int w = 20 - lift;
        int h = 10 - lift / 2;
        g.setColor(StageScene.horizonColors[StageScene.worldType]);
        g.fillArc(centerX - w / 2, centerY - h / 2 - 1, w, h, 0, 360);
    }

    public static void draw(Graphics g) {
        // The sling is drawn first so the player sprite covers its near end.
        if (boosting) {
            drawSling(g);
        }

        // While recoverTimer is negative its remainder by 4 is 0 to -3, so the sprite shows only
        // on the -3 frames, one in four.
        if (recoverTimer >= 0 || (recoverTimer % 4) < -2) {
            currentSprite.drawFrame(g, screenX, screenY, animFrame + 1, false);
        }

        // Stars show during the early and late hit frames or while starTimer runs; dying shows
        // smoke instead.
        if ((hitTimer > 0 && (animFrame <= 6 || animFrame >= 10)) || starTimer > 0) {
            if (!dying) {
                for (int i = 0; i < 3; i++) {
                    int frameIdx = (starPhase / 3 + i) % 3;
                    // Each star is moved to a random spot near the sprite when starPhase % 9
                    // reaches its own offset of 0, 3 or 6, so the three move at staggered times.
                    if (starPhase % 9 == i * 3) {
                        starX[i] = screenX + currentSprite.frameSize[2] / 2 + GameData.randomInt(20) - 10;
                        starY[i] = screenY + 20 + GameData.randomInt(20) - 10;
                    }
                    starSprite.drawFrame(g,
                    starX[i] - starSprite.frameSize[2] / 2,
                    starY[i] - starSprite.frameSize[3] / 2,
                    frameIdx + 1, false);
                }
            } else {
                smokeSprite.drawFrame(g, screenX, screenY, (starPhase / 4) % 4 + 1, false);
            }
            starPhase++;
            starTimer--;
        }
    }

    private static void drawSling(Graphics g) {
        // Nothing is drawn when the target slot no longer holds an actor.
        if (targetEnemy != -1 && StageScene.actors[targetEnemy] == null) {
            return;
        }
        int handX = screenX + currentSprite.frameSize[2] / 2;
        int handY = screenY + currentSprite.frameSize[3] / 2;
        int targetX;
        int targetY;

        if (targetEnemy != -1) {
            TrackObject enemy = StageScene.actors[targetEnemy];
            targetX = enemy.screenX;
            targetY = enemy.screenBaseY;
            // Aims at the actor's middle, pulled closer to the base with distance. An actor that
            // the scroll has brought within one unit counts as one unit ahead.
            targetY -= 320 * (enemy.model.frameSize[3] / 2) / 8 / GameData.max(1, enemy.distance - scrollX >> 10);
        } else {
            // With no target the line points halfway toward screen centre and 12 pixels above the
            // hand.
            targetX = handX + (MainCanvas.screenWidth / 2 - handX) / 2;
            targetY = handY - 12;
        }

        // Two bend points at three fifths and four fifths of the way are shifted by the sway and a
        // fresh jitter each frame.
        int swayMid1X = handX + (targetX - handX) * 3 / 5 + swayX + GameData.randomInt(5) - 2;
        int swayMid1Y = handY + (targetY - handY) * 3 / 5;
        int swayMid2X = handX + (targetX - handX) * 4 / 5 + swayY + GameData.randomInt(3) - 1;
        int swayMid2Y = handY + (targetY - handY) * 4 / 5;

        // Three passes draw a dark outer band, a lighter inner band on the first two spans and a
        // white core line.
        g.setColor(0x555599);
        g.drawLine(handX - 2, handY, swayMid1X - 2, swayMid1Y);
        g.drawLine(handX + 2, handY, swayMid1X + 2, swayMid1Y);
        g.drawLine(swayMid1X - 2, swayMid1Y, swayMid2X - 2, swayMid2Y);
        g.drawLine(swayMid1X + 2, swayMid1Y, swayMid2X + 2, swayMid2Y);
        g.drawLine(swayMid2X - 1, swayMid2Y, targetX - 1, targetY);
        g.drawLine(swayMid2X + 2, swayMid2Y, targetX + 2, targetY);

        g.setColor(0x9999FF);
        g.drawLine(handX - 1, handY, swayMid1X - 1, swayMid1Y);
        g.drawLine(handX + 1, handY, swayMid1X + 1, swayMid1Y);
        g.drawLine(swayMid1X - 1, swayMid1Y, swayMid2X - 1, swayMid2Y);
        g.drawLine(swayMid1X + 1, swayMid1Y, swayMid2X + 1, swayMid2Y);

        g.setColor(0xFFFFFF);
        g.drawLine(handX, handY, swayMid1X, swayMid1Y);
        g.drawLine(swayMid1X, swayMid1Y, swayMid2X, swayMid2Y);
        g.drawLine(swayMid2X, swayMid2Y, targetX, targetY);
    }
}
