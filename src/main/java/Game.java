/*
 * Runs the whole MIDlet on one background thread. startApp starts run, which shows the start
 * prompt, two splash logos, the intro animation and the title, then loops over the menu and
 * dispatches to dialogs, the high-score list, the self-playing tutorial, name entry or a run of up
 * to 15 stages. Each screen is its own blocking loop: it draws through the MainCanvas singleton,
 * flushes, then sleeps out the rest of a 40 ms frame. Screens share state through static fields of
 * GameData, MainCanvas, MenuScreen, StageScene and HugoPlayer, and they poll and clear the input
 * bit mask MainCanvas.keyState. pauseGame and resumeGame stash and restore the sound flags around
 * system pauses while this thread keeps running.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet entry point and the Runnable for the game thread. Almost everything else is static
 * and shared with the screen classes.
 */
public class Game extends MIDlet implements Runnable {
    /**
     * The thread that executes run. It is created only on the first startApp and dropped in
     * destroyApp.
     */
    private Thread gameThread = null;
    /**
     * A non-null value shows that run has already been started, so a later startApp resumes
     * instead of starting a second game thread.
     */
    public static Game instance = null;
    /**
     * Number of text pages per tutorial stage. Their running sums 0, 6, 10 and 15 are the string
     * offsets picked in playGame.
     */
    public static final int[] stageCounts = {6, 4, 5, 4};

    /**
     * True while a single stage chosen from the stage-select menu is played. It blocks saved
     * progress, extra lives, unlocking, high-score rank and name entry.
     */
    public static boolean stageSelectGame = false;
    /**
     * music holds the title melody loaded in the menu loop. introMusic holds the intro melody, and
     * it is null outside playIntro.
     */
    public static SoundPlayer music = null, introMusic = null;

    /**
     * The platform calls this on first launch and again after each pause. Only the first call sets
     * up randomness and starts the game thread.
     */
    public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            instance = this;
            GameData.random = new Random();
            gameThread = new Thread(this);
            this.gameThread.start();
            gameThread.setPriority(Thread.NORM_PRIORITY);
        } else {
            resumeGame();
        }

        // This runs after either branch. resumeGame only acts while paused is true, so the flag
        // must not be cleared before it.
        GameData.paused = false;
    }

    /**
     * Mutes the game by clearing musicOn and sfxOn, then stops whichever melody belongs to the
     * current gameState. It is also reached through pauseApp.
     */
    public static void pauseGame() {
        // Returning here when already paused keeps a second pause from overwriting the stashed
        // flags with false.
        if (GameData.paused)
            return;

        //Pause music and sfx.
        GameData.musicBeforePause = GameData.musicOn;
        // musicBeforePause and sfxBeforePause hold musicOn and sfxOn until resumeGame copies them
        // back. They must be stashed before both are cleared.
        GameData.sfxBeforePause = GameData.sfxOn;
        GameData.musicOn = GameData.sfxOn = false;
        // In the menu, the title melody is stopped only if it is the current sound. In other
        // states such as the title or splash, only the flags are cleared.
        if (GameData.gameState == GameData.stateMenu) {
            if (music != null) {
                music.stopIfCurrent();
            }
        } else if (GameData.gameState == GameData.stateStage) {
            // Only a stage in state 0 is moved to state 6 with menuWipe 32. Any other stage
            // state is left as it is.
            if (StageScene.menuState == 0) {
                StageScene.menuState = 6;
                StageScene.menuWipe = 32;
            }
        } else if (GameData.gameState == GameData.stateIntro) {
            // introMusic is null outside playIntro, hence the check.
            if (introMusic != null) {
                introMusic.stopIfCurrent();
            }
        }

        GameData.paused = true;
    }

    /**
     * Undoes pauseGame. It returns at once unless a pause is in effect, so a resume without an
     * earlier pause leaves the sound flags untouched.
     */
    public static void resumeGame() {
        if (!GameData.paused)
            return;

        GameData.musicOn = GameData.musicBeforePause;
        GameData.sfxOn = GameData.sfxBeforePause;
        // Clearing keyState stops a key that was down when the pause began from acting as a fresh
        // press in the resumed loop.
        MainCanvas.keyState = 0;
        if (GameData.gameState == GameData.stateMenu) {
            // Only the title melody restarts here, and only if music was on before the pause. The
            // intro melody stays stopped.
            if (music != null && GameData.musicOn) {
                music.play(3);
            }
        } else if (GameData.gameState == GameData.stateStage) {
            // The stage gets the same 0 to 6 change as in pauseGame, so a stage still in state 0
            // comes back in state 6 with menuWipe 32.
            if (StageScene.menuState == 0) {
                StageScene.menuState = 6;
                StageScene.menuWipe = 32;
            }
        }

        GameData.paused = false;
    }

    public void pauseApp() {
        pauseGame();
    }

    /**
     * Clears instance, so a later startApp would start a new game thread. run calls this with true
     * when the exit entry is chosen, then returns.
     */
    public void destroyApp(boolean unconditional) {
        instance = null;
        gameThread = null;
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    /**
     * Fills the screen black, shows it at once and yields. It is used between screens so the next
     * one starts from a blank display.
     */
    public static void clearScreen() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.obtainGraphics();
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.flushGraphics();
        Thread.yield();
    }

    /**
     * Plays the tutorial as a self-driving demo. An autopilot builds keyState bits each frame to
     * steer through four stages while text pages type out on top. The player can only advance text
     * or press 0x400 to quit.
     */
    public final void playGame() {
        int frame, repTimer;
        MainCanvas canvas = MainCanvas.getInstance();
        StageScene screen = new StageScene();
        MainCanvas.setScreen(screen);
        StageScene.loadSprites();
        StageScene.initPlayer();
        // Each pass loads tutorial stage i, using the true flag of startStage, and resets the key,
        // launch timer and page counters before its frame loop.
        for (int i = 0; i < 4; i++) {
            System.gc();
            StageScene.startStage(i, true);
            System.gc();
            MainCanvas.keyState = 0;
            StageScene.launchTimer = 0;
            // repTimer starts at -1, so the first increment below selects page 0.
            repTimer = -1;
            // Starting in typeState 3 makes the first frame open page 0 right away.
            MenuScreen.typeState = 3;
            // The frame loop runs until something sets menuState. The pages ending sets 1, 0x400
            // sets 4, and StageScene.update may also change it.
            while (StageScene.menuState == 0) {
                long time = System.currentTimeMillis();

                // Bit 0x400 ends the whole tutorial. menuState 4 also triggers the break out of
                // the stage loop further down.
                if ((MainCanvas.keyState & 0x400) != 0) {
                    StageScene.menuState = 4;
                    break;
                }

                // While a page waits in typeState 1, either bit 0x200 or 0x100 moves it to state
                // 2.
                if (MenuScreen.typeState == 1) {
                    if ((MainCanvas.keyState & 0x200) != 0 || (MainCanvas.keyState & 0x100) != 0) {
                        MenuScreen.typeState = 2;
                    }
                } else if (MenuScreen.typeState == 3) {
                    // typeState 3 means the last page has finished. For stage 2 (stageCounts 5),
                    // repTimer runs 0 to 4 and reaches 5 on the sixth finish, which ends the stage
                    // with menuState 1.
                    if (++repTimer >= stageCounts[i]) {
                        StageScene.menuState = 1;
                        break;
                    }

                    // The nested choice gives the string offset for stage i. For example, stage 2,
                    // page 3 reads strings[10 + 3], which is strings[13].
                    MenuScreen.textTable[8] = GameData.strings[(i == 0 ? 0 : i == 1 ? 6 : i == 2 ? 10 : 15) + repTimer];

                    // Each page is typed from textTable slot 8 into a box 7 pixels in from the
                    // left, 7 from the top and 43 tall, spanning the screen width minus 14. Its
                    // final false argument differs from the true that runDialog passes for the
                    // intro pages.
                    MenuScreen.startText(8, 7, 7, MainCanvas.screenWidth - 14, 43, false);
                }

                // Real input has been consumed above. From here on keyState holds only the
                // autopilot's bits for StageScene.update.
                MainCanvas.keyState = 0;
                int nObjs, cellX;
                // lastX is the steering target in the same fixed-point units as posX, with 1 << 10
                // per unit. The steps below overwrite it in order, so later matches win.
                int lastX = HugoPlayer.posX;

                //Look ahead in the current lane.
                for (frame = 0; frame < 5; frame++) {
                    // The track wraps, so the look-ahead continues from the end of segmentTypes to
                    // its start. tileMap holds 4 lanes per column.
                    cellX = StageScene.segmentTypes[(HugoPlayer.columnIndex + frame) % StageScene.segmentCount];
                    // A tile value of 99 in the player's own lane within the next five columns
                    // sets bit 0x100.
                    if (StageScene.tileMap[cellX * 4 + HugoPlayer.laneIndex] == 99)
                        MainCanvas.keyState |= 0x100;
                }

                // With no other target yet, all four lanes of the next five columns are scanned. A
                // tile of 4 or 5 points lastX at that lane's centre.
                if (lastX == HugoPlayer.posX) {
                    for (frame = 0; frame < 5; frame++) {
                        cellX = StageScene.segmentTypes[(HugoPlayer.columnIndex + frame) % StageScene.segmentCount];
                        for (int j = 0; j < 4; j++)
                            if (StageScene.tileMap[cellX * 4 + j] == 4 || StageScene.tileMap[cellX * 4 + j] == 5) {
                                // Lane j maps to x = 24j - 36 units. Lane 0 gives -36 << 10 =
                                // -36864, lane 2 gives 12 << 10 = 12288, and lane 3 gives 36864.
                                lastX = (j * 24 - 36) << 10;
                            }
                    }
                }

                //Steer relative to the nearest object.
                if ((nObjs = StageScene.actorCount - 1) >= 0) {
                    // Only the last entry of actors is considered, and its kind decides whether it
                    // is approached or steered around.
                    int oX = StageScene.actors[nObjs].trackPos;
                    int oZ = StageScene.actors[nObjs].depth;
                    int oDist = StageScene.actors[nObjs].distance;
                    switch (StageScene.actors[nObjs].shapeType) {
                        case 1:
                        case 5:
                            lastX = oX;
                            // 163840 is 160 << 10. An approached object closer than 160 units
                            // beyond scrollX, with positive depth, also sets bit 0x100.
                            if (oDist < HugoPlayer.scrollX + 163840 && oZ > 0)
                                MainCanvas.keyState |= 0x100;
                            break;
                        case 0:
                        case 2:
                        case 3:
                            // The target is put 16 units nearer x = 0 than the object. For oX =
                            // -20480 (-20 units), lastX becomes -4096 (-4 units).
                            lastX = oX + (16 << 10) * (oX < 0 ? 1 : -1);
                            // Within 256 units (262144 = 256 << 10) these shapes set bit 0x800,
                            // and shape 3 adds 0x100 as well.
                            if (oDist < HugoPlayer.scrollX + 262144)
                                MainCanvas.keyState |= 0x800 | (StageScene.actors[nObjs].shapeType == 3 ? 256 : 0);
                            break;
                        case 6:
                            // When disarming is off, shape 6 leaves lastX unchanged.
                            if (!StageScene.disarmEnabled)
                                break;
                            // An item whose colour differs from the current step of the disarm
                            // sequence is avoided by 24 units. A matching one is aimed at like
                            // shapes 1 and 5.
                            if (((DisarmItem) StageScene.actors[nObjs]).colorIndex != StageScene.disarmSequences[StageScene.disarmSequence][StageScene.disarmStep]) {
                                lastX = oX + (24 << 10) * (oX < 0 ? 1 : -1);
                                break;
                            } else {
                                lastX = oX;
                                if (oDist < HugoPlayer.scrollX + 163840 && oZ > 0)
                                    MainCanvas.keyState |= 0x100;
                            }
                            break;
                    }
                }

                // The wanted tilt grows with distance. posX 0 and lastX 12288 give targetTilt
                // 3072.
                int targetTilt = GameData.abs(HugoPlayer.posX - lastX) / 4;

                // 2048 is a dead zone of 2 units. Bit 4 is set when the target is further left and
                // bit 32 when it is further right, each only until tilt reaches the wanted size in
                // that direction.
                if (lastX < HugoPlayer.posX - 2048 && HugoPlayer.tilt > -targetTilt)
                    MainCanvas.keyState |= 4;
                else if (lastX > HugoPlayer.posX + 2048 && HugoPlayer.tilt < targetTilt)
                    MainCanvas.keyState |= 32;

                // update consumes the autopilot bits for this frame.
                StageScene.update();

                // The generated bits are cleared after update so that they are not read as a
                // player press at the 0x400 and typeState checks of the next frame.
                MainCanvas.keyState = 0;
                // The scene is rendered first, then the letterbox, the typed text and the blinking
                // button prompt go on top of it in one flush.
                canvas.renderFrame();
                Graphics g = canvas.obtainGraphics();
                StageScene.drawLetterbox(g);
                MenuScreen.drawText(g);

                // The button frame appears only while a page waits for the player.
                if (MenuScreen.typeState == 1) {
                    MenuScreen.buttonSprite.drawFrame(g, 2, MainCanvas.screenHeight - 2 - MenuScreen.buttonSprite.frameSize[2], 3, false);
                }

                canvas.flushGraphics();

                // Sleeps out what remains of the 40 ms frame, with at least 1 ms, so a slow frame
                // never gets a zero or negative sleep.
                time = 40L - (System.currentTimeMillis() - time);
                if (time < 1) time = 1;
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                }
            }

            // The typed-text line buffers are dropped before the next stage starts its own pages.
            MenuScreen.lineEnds = null;
            MenuScreen.lineStrings = null;

            // The stage is unloaded with false here. run uses true once, after its last stage.
            StageScene.unloadStage(false);
            System.gc();
            // Only a 0x400 quit stops the remaining tutorial stages. Finishing the pages moves on
            // to the next one.
            if (StageScene.menuState == 4)
                break;
        }

        clearScreen();
    }

    /**
     * Draws one frame of the results panel, with the label and score positioned from slideX. It
     * keeps any pending message animating, draws the optional blinking prompt, and sleeps to a 40
     * ms frame.
     */
    public static void showResultsFrame(int slideX, SpriteSheet prompt) {
        MainCanvas canvas = MainCanvas.getInstance();

        // A messageState of -1 means no message is showing, so no update is needed.
        if (StageScene.messageState != -1)
            StageScene.updateMessage();

        long time = System.currentTimeMillis();
        Graphics g = canvas.obtainGraphics();
        canvas.renderFrame();
        String text;
        // The text sits at 70% of the screen height minus 7. A 208-pixel screen gives 145 - 7 =
        // 138.
        int textY = MainCanvas.screenHeight * 7 / 10 - 7;

        // strings[19] is the label shown above the score.
        text = GameData.strings[19];
        // The label is mirrored to the number. As slideX falls from 1.5 * screenWidth to screenWidth
        // / 2, the label slides in from the left and the number from the right, meeting near the
        // centre.
        StageScene.drawText(g, text, MainCanvas.screenWidth - slideX - StageScene.textWidth(text) / 2, textY);
        StageScene.drawBigNumber(g, slideX - 40, textY + 16, HugoPlayer.score, 5);

        // Mode 4 also shows three sprites 50 pixels apart with their counters below them.
        // showResults counts those down live.
        if (StageScene.mode == 4) {
            int cX = MainCanvas.screenWidth / 2, cY = StageScene.speedMeterY + 48;
            MiniwokEnemy.sprite.drawFrame(g, cX - MiniwokEnemy.sprite.frameSize[2] / 2 - 50, cY - MiniwokEnemy.sprite.frameSize[3] / 2, 10, false);
            RotorEnemy.bodyModel.drawFrame(g, cX - RotorEnemy.bodyModel.frameSize[2] / 2, cY - RotorEnemy.bodyModel.frameSize[3] / 2 + 3, 10, false);
            ScorpionEnemy.scorpidSprites.drawFrame(g, cX - ScorpionEnemy.scorpidSprites.frameSize[2] / 2 + 50, cY - ScorpionEnemy.scorpidSprites.frameSize[3] / 2 - 5, 10, false);

            StageScene.drawBigNumber(g, cX - 50 - 16, cY + 20, HugoPlayer.hitStreak, 2);
            StageScene.drawBigNumber(g, cX - 16, cY + 20, HugoPlayer.starCount, 2);
            StageScene.drawBigNumber(g, cX + 50 - 16, cY + 20, HugoPlayer.smokeCount, 2);
        }

        // A null prompt hides the button, which is how showResults makes it blink.
        if (prompt != null) {
            prompt.drawFrame(g, 2, MainCanvas.screenHeight - 2 - prompt.frameSize[2], 3, false);
        }

        canvas.flushGraphics();

        time = 40L - (System.currentTimeMillis() - time);
        if (time < 1) time = 1;
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }


    /**
     * Plays the end-of-stage sequence. It plays a jingle by outcome, slides the panel in, counts
     * bonus counters down into the score, and may unlock the next stage. It then waits for 0x200
     * or 0x100, slides out, fades through grey, and releases the jingle.
     */
    public final void showResults() {
        int i, c, nVal;
        long v1;
        SoundPlayer jingle = null;

        try {
            new ResourceLoader();
            // menuState 1 counts as success. Any other state that reaches here gets the failure
            // jingle.
            if (StageScene.menuState != 1)
                jingle = ResourceLoader.loadBinary("/sound_mission_failed.amr", 682, 0);
            else
                jingle = ResourceLoader.loadBinary("/sound_mission_success.amr", 1397, 0);
        } catch (IOException e) {
        }
        jingle.play(10);

        try {
            new ResourceLoader();
            // The button sprite is loaded again here, passing the current sheet as the last
            // argument.
            MenuScreen.buttonSprite = ResourceLoader.loadSpriteSheet("/menu_buttons.s2", false, MenuScreen.buttonSprite);
        } catch (IOException e) {
        }

        MainCanvas canvas = MainCanvas.getInstance();

        int[] val = new int[3], step = new int[3], pointsPerUnit = new int[3];
        // val[0] is the mode's main counter. Modes outside 0, 1, 2 and 4 get -1, so their tally
        // loop never runs.
        val[0] = StageScene.mode == 1 ? StageScene.targetBonus : StageScene.mode == 2 ? StageScene.pulseTimer : StageScene.mode == 4 ? HugoPlayer.hitStreak : StageScene.mode == 0 ? HugoPlayer.collected : -1;
        val[1] = HugoPlayer.starCount;
        val[2] = HugoPlayer.smokeCount;
        // Mode 1 drains its counter 45 units per counted frame at 1 point each. Other modes drain
        // 1 unit at 75, 150 or 350 points.
        step[0] = StageScene.mode == 1 ? 45 : 1;
        step[1] = step[2] = 1;
        pointsPerUnit[0] = StageScene.mode == 1 ? 1 : StageScene.mode == 2 ? 75 : StageScene.mode == 4 ? 150 : StageScene.mode == 0 ? 350 : -1;
        pointsPerUnit[1] = 250;
        pointsPerUnit[2] = 500;
        // Only mode 4 tallies stars and smoke (val[1] and val[2]), at 250 and 500 points per unit.
        c = StageScene.mode == 4 ? 3 : 1;
        // The offset shrinks by a fifth each frame until it reaches 0. With a 176-pixel screen, i
        // runs 176, 140, 112, 89, ... 2, 1, so slideX falls from 264 to 89 over 19 frames.
        for (i = MainCanvas.screenWidth; i > 0; i = i * 4 / 5) {
            showResultsFrame(MainCanvas.screenWidth / 2 + i, null);
        }
        for (i = 0; i < c; i++) {
            v1 = System.currentTimeMillis();
            // Each counter is held still for one second of frames before it starts draining.
            while (System.currentTimeMillis() < v1 + 1000) {
                showResultsFrame(MainCanvas.screenWidth / 2, null);
            }

            for (nVal = 1; val[i] > 0; nVal++) {
                // The condition groups as (nVal even and step 1) or step above 1. Step-1 counters
                // change on every second frame, while the frame itself is drawn on every pass.
                if (nVal % 2 == 0 && step[i] == 1 || step[i] > 1) {
                    int oldScore = HugoPlayer.score;
                    val[i] -= step[i];
                    // pointsPerUnit is the score for one unit of the counter. Type 1 counts
                    // down 45 units per frame. The others count 1 unit every second frame.
                    HugoPlayer.score += step[i] * pointsPerUnit[i];
                    // This undoes the overshoot. For example, targetBonus 100 with step 45 goes 100,
                    // 55, 10, -35. The last step adds 45 and then removes 35, so 10 units are
                    // credited.
                    if (val[i] < 0) {
                        HugoPlayer.score += val[i] * pointsPerUnit[i];
                        val[i] = 0;
                    }
                    // An extra life comes each time the score passes a multiple of 5000, since the
                    // remainder then drops. For example, 4900 plus 350 is 5250, and 250 < 4900.
                    // Lives are capped at 9.
                    if (!stageSelectGame && StageScene.menuState != 3 && HugoPlayer.score % 5000 < oldScore % 5000 && HugoPlayer.lives < 9) {
                        HugoPlayer.lives++;
                        StageScene.messageTimer = 50;
                        StageScene.showMessage(GameData.strings[99]);
                        StageScene.objectiveSound.play(7);
                    }
                    // scoreRank drops by one each time score reaches the highScores entry at
                    // index scoreRank - 1.
                    if (!stageSelectGame && HugoPlayer.scoreRank > 0 && GameData.highScores[HugoPlayer.scoreRank - 1] <= HugoPlayer.score) {
                        HugoPlayer.scoreRank--;
                        if (StageScene.messageState == -1)
                            StageScene.showMessage(GameData.strings[22]);
                        StageScene.objectiveSound.play(7);
                    }
                    // The drained value is written back to the mode's field, so the HUD drawn by
                    // showResultsFrame shows it falling.
                    if (StageScene.mode == 1) {
                        StageScene.targetBonus = val[i];
                        StageScene.bonusCounter = StageScene.targetBonus;
                    } else if (StageScene.mode == 2) {
                        StageScene.pulseTimer = val[i];
                        StageScene.hudTimer = 5;
                    } else if (StageScene.mode == 4) {
                        HugoPlayer.hitStreak = val[0];
                        HugoPlayer.starCount = val[1];
                        HugoPlayer.smokeCount = val[2];
                    } else if (StageScene.mode == 0) {
                        HugoPlayer.collected = val[i];
                    }
                }
                showResultsFrame(MainCanvas.screenWidth / 2, null);
            }
        }

        // Clearing a stage beyond the unlocked count raises unlockedStages to stageIndex + 1 and
        // saves. stageSelectGame rules this out.
        if (!stageSelectGame && StageScene.stageIndex + 1 > GameData.unlockedStages && StageScene.menuState == 1) {
            GameData.unlockedStages = StageScene.stageIndex + 1;
            StageScene.showMessage(GameData.strings[100] + " " + GameData.unlockedStages + " " + GameData.strings[101]);
            StageScene.objectiveSound.play(7);
            GameData.loadHighScores(false);
            GameData.saveHighScores();
        }

        c = 0;
        // Waits for bit 0x200 or 0x100. c cycles 0 to 11, showing the prompt for 6 frames and
        // hiding it for 6.
        while ((MainCanvas.keyState & 0x200) == 0 && (MainCanvas.keyState & 0x100) == 0) {
            showResultsFrame(MainCanvas.screenWidth / 2, c++ % 12 < 6 ? MenuScreen.buttonSprite : null);
        }

        // The panel slides out with a growing offset. i runs 4, 5, 6, 7, 8, 10, 12, 15, ... until
        // it reaches the screen width.
        for (i = 4; i < MainCanvas.screenWidth; i = i * 5 / 4) {
            showResultsFrame(MainCanvas.screenWidth / 2 - i, null);
        }
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        // Six full-screen grey fills, at levels 128, 104, 80, 56, 32 and 8, fade toward black at
        // 40 ms each.
        for (i = 128; i > 0; i -= 24) {
            v1 = System.currentTimeMillis();
            Graphics g = canvas.obtainGraphics();
            g.setColor(i, i, i);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            canvas.flushGraphics();
            v1 = 40L - (System.currentTimeMillis() - v1);
            if (v1 < 1) v1 = 1;
            try {
                Thread.sleep(v1);
            } catch (Exception e) {
            }
        }
        // The jingle is released only after all the frames above, so it can play through the
        // sequence.
        jingle.release();
    }

    /**
     * Moves the menu's frame vertically 6 pixels per frame, up to offset 2 or down to the centred
     * position. Each step redraws the green frame, the scrolling floor grid and the black frame
     * into the back buffer and copies it to the screen.
     */
    public static void slideScreen(MenuScreen menu, boolean up) {
        MainCanvas canvas = MainCanvas.getInstance();
        // targetY centres a green-frame sprite of frameSize[3] pixels height vertically.
        int targetY = (MainCanvas.screenHeight - MenuScreen.greenFrameSprite.frameSize[3]) / 2;
        // Up runs while the offset is above 2, and down runs while it is below targetY. An offset
        // already at its end draws nothing.
        while ((menu.slideOffset > 2 && up) || (menu.slideOffset < targetY && !up)) {
            long time = System.currentTimeMillis();
            Graphics g = canvas.obtainGraphics();
            Graphics mG = menu.backBuffer.getGraphics();
            // Draw order matters. The grid goes between the two frame layers, so the black frame
            // paints over it.
            menu.paintGreenFrame();
            StageScene.drawFloorGrid(mG, MenuScreen.blinkTimer * 2);
            menu.paintBlackFrame();
            g.drawImage(menu.backBuffer, 0, 0, 0);
            canvas.flushGraphics();
            MenuScreen.blinkTimer++;
            time = 40 - (System.currentTimeMillis() - time);
            if (time < 1) time = 1;
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }
            // The clamps land the offset exactly on 2 or targetY, so the loop conditions above
            // end.
            if (up) {
                menu.slideOffset -= 3 * 2;
                if (menu.slideOffset < 2)
                    menu.slideOffset = 2;
            } else {
                menu.slideOffset += 3 * 2;
                if (menu.slideOffset > targetY)
                    menu.slideOffset = targetY;
            }
        }
    }

    /**
     * Shows nr text pages from textTable, starting at slot tRange. The frame first slides up from
     * the centre and slides back down afterwards. useSfx is passed to startText for each page.
     */
    public static void runDialog(MenuScreen menu, int tRange, int nr, boolean useSfx) {
        int i;
        long time;
        MainCanvas canvas = MainCanvas.getInstance();
        // The offset is reset to the centred position first, so slideScreen always has a full
        // slide up to do.
        menu.slideOffset = (MainCanvas.screenHeight - MenuScreen.greenFrameSprite.frameSize[3]) / 2;
        slideScreen(menu, true);
        boolean done = false;
        for (i = 0; i < nr; i++) {
            MenuScreen.startText(tRange + i, 7, 50, MainCanvas.screenWidth - 14, MainCanvas.screenHeight - 100, useSfx);
            // Each page loops until its text reports typeState 3.
            while (MenuScreen.typeState != 3) {
                // Bit 0x400 skips the current page and every page after it.
                if ((MainCanvas.keyState & 0x400) != 0) {
                    done = true;
                    break;
                }

                // A press advances a waiting page (typeState 1 to 2). Otherwise it adds 5 visible
                // characters, which speeds up the typing.
                if ((MainCanvas.keyState & 0x200) != 0 || (MainCanvas.keyState & 0x100) != 0) {
                    if (MenuScreen.typeState == 1) {
                        MenuScreen.typeState = 2;
                    } else {
                        MenuScreen.visibleChars += 5;
                    }
                }

                time = System.currentTimeMillis();
                Graphics g = canvas.obtainGraphics();
                Graphics mG = menu.backBuffer.getGraphics();
                menu.paintGreenFrame();
                StageScene.drawFloorGrid(mG, MenuScreen.blinkTimer * 2);
                MenuScreen.drawText(mG);
                menu.paintBlackFrame();
                if (MenuScreen.typeState == 1)
                    MenuScreen.buttonSprite.drawFrame(mG, 2, MainCanvas.screenHeight - 2 - MenuScreen.buttonSprite.frameSize[2], 3, false);
                // The right-hand button frame is drawn on every frame, and the left one only while
                // the page waits.
                MenuScreen.buttonSprite.drawFrame(mG, MainCanvas.screenWidth - 2 - MenuScreen.buttonSprite.frameSize[3], MainCanvas.screenHeight - 2 - MenuScreen.buttonSprite.frameSize[2], 2, false);
                g.drawImage(menu.backBuffer, 0, 0, 0);
                canvas.flushGraphics();
                time = 40 - (System.currentTimeMillis() - time);
                if (time < 1) time = 1;
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                }
            }

            // The per-page text buffers are dropped after each page, before the next startText.
            MenuScreen.lineEnds = null;
            MenuScreen.lineStrings = null;
            MenuScreen.keySounds = null;

            // The slide-down still runs after an early quit.
            if (done) break;
        }

        slideScreen(menu, false);
    }


    /**
     * Builds the score table as one text and shows it as a single dialog page.
     */
    public static void showHighScores(MenuScreen menu) {
        GameData.loadHighScores(false);
        String list = GameData.strings[20] + "\n";
        // Rows are only built when the first entry is non-zero. Otherwise strings[21] is shown
        // under the header.
        if (GameData.highScores[0] != 0) {
            for (int i = 0; i < 10; i++) {
                if (GameData.highScores[i] != 0) {
                    String score = GameData.highScores[i] + "";
                    String row = list + "\n" + score;
                    // Scores are padded with spaces to 8 characters before the name. 12500 gets 3
                    // spaces, and 850 gets 5.
                    for (int j = 8 - score.length(); j > 0; j--) {
                        row += " ";
                    }
                    list = row + GameData.highScoreNames[i];
                }
            }
        } else {
            list += "\n" + GameData.strings[21];
        }
        // Slot 6 of textTable carries the finished text to runDialog.
        MenuScreen.textTable[6] = list;
        runDialog(menu, 6, 1, false);
        // The names array is dropped after display. The next loadHighScores call is made before
        // scores are used again.
        GameData.highScoreNames = null;
    }

    /**
     * Progress through the three-step key sequence checked by checkKeyCombo, from 0 to 3.
     */
    public static int keyComboStage = 0;

    /**
     * Called on the first frame of each key press. Bit 0x800 at steps 0 and 1 and then bit 0x1000
     * at step 2 advance the sequence, and any other press resets it to 0.
     */
    public static boolean checkKeyCombo(MenuScreen menu) {
        int[] mCombo = new int[]{0xffffffaf, 0xffffffd1, 0xffffffe1, 0xfffffff2, 4};
        // result says whether the current press is the one expected at this step.
        boolean result = (keyComboStage == 0 && (MainCanvas.keyState & 0x800) != 0) || (keyComboStage == 1 && (MainCanvas.keyState & 0x800) != 0) || (keyComboStage == 2 && (MainCanvas.keyState & 0x1000) != 0);
        if (result) {
            keyComboStage++;
            // Steps 1 and 2 return without resetting, so the next press continues the sequence.
            if (keyComboStage < 3) return false;
            // In stateIntro a completed combo returns true with keyComboStage left at 3, which
            // playIntro treats the same as a skip.
            if (GameData.gameState == GameData.stateIntro) {
                return true;
            } else {
                // Outside the intro, each entry of mCombo is mapped through 241 times the value
                // minus 123 minus its index, modulo 256, to one character. The text is shown
                // through dialog slot 10 before the count resets.
                String tp = "";
                int i;
                for (i = 0; i < mCombo.length; i++) {
                    int mk = ((241 * mCombo[i] - 123 - i) % 256);
                    tp += "" + (char) mk;
                }
                MenuScreen.textTable[10] = tp;
                runDialog(menu, 10, 1, false);
            }
        }

        // A completed combo outside the intro also ends here, so it can be entered again.
        keyComboStage = 0;
        return false;
    }

    /**
     * Plays the intro in two phases. First a white circle swings across the screen and settles at
     * the centre, timed against the intro melody. Then the logo slides into the circle, knocks,
     * slides out, and the circle shrinks away. Any press of 0x100, 0x200 or the key combo during
     * the first phase skips the rest.
     */
    public final void playIntro() {
        SpriteSheet circle = null, hugoLogo = null, knock = null;
        SoundPlayer knockSound = null;
        int tStage, timer, x, nX, nY, i, keyHeld;
        MainCanvas canvas = MainCanvas.getInstance();
        // introMusic is set here so pauseGame can stop it while the intro runs.
        introMusic = null;
        new ResourceLoader();
        try {
            circle = ResourceLoader.loadSpriteSheet("/intro_circle.s2", false, null);
            hugoLogo = ResourceLoader.loadSpriteSheet("/intro_hugo.s2", false, null);
            knock = ResourceLoader.loadSpriteSheet("/intro_knock.s2", false, null);
            knockSound = ResourceLoader.loadBinary("/sound_hugo_knock.amr", 71, 0);
            introMusic = ResourceLoader.loadBinary("/melody_intro.mid", 561, 1);
        } catch (IOException e){}
        // unit is the largest step per frame. A 176-pixel screen gives unit 2, and seqX becomes
        // 228, 82, 94, 84, 90, 86, 88, so the circle runs off to the right and then swings in
        // ever-smaller arcs to the centre.
        int unit = (MainCanvas.screenWidth) / 87;
        x = MainCanvas.screenWidth / 2;
        // radii pairs with seqX. The circle is 48 wide on its first run and 96 wide afterwards.
        int[] radii = {48, 96, 96, 96, 96, 96, 96},
                seqX = {MainCanvas.screenWidth + 48 + unit * 2, x - unit * 3, x + unit * 3, x - unit * 2, x + unit, x - unit, x};
        // The circle starts just off the left edge. The step formula below measures its distance
        // from -48.
        x = -48;
        nX = 0;
        nY = MainCanvas.screenHeight / 2;
        keyHeld = 0;
        // With music off, the 7000 ms mark below is still measured from startTime.
        if (GameData.musicOn) {
            introMusic.play(1);
            // This waits until the player reports STARTED, so the 7000 ms and 12000 ms marks
            // measured from startTime begin with the music.
            while (introMusic.createPlayer().getState() != Player.STARTED) {
                try {Thread.sleep(50);} catch (Exception e) {}
            }
        }

        keyComboStage = 0;

        // startTime is the reference for the 7000 ms and 12000 ms waits.
        long startTime = System.currentTimeMillis();

        //Cycle through animation stages.
        while (true) {
            long time = System.currentTimeMillis();
            // Any held key counts. Bits 0x100 and 0x200 skip on every frame they are down, while
            // the combo is checked only on a new press.
            if (MainCanvas.keyState != 0) {
                // keyHeld is 1 while a key stays down, so the combo is checked only on the first
                // frame of each press.
                if (keyHeld == 0 && checkKeyCombo(null))
                    break;
                // A skip is marked by keyComboStage 3, the same value a finished combo leaves.
                if ((MainCanvas.keyState & 0x100) != 0 || (MainCanvas.keyState & 0x200) != 0) {
                    keyComboStage = 3;
                    break;
                }
                keyHeld = 1;
            } else keyHeld = 0;

            //Advance or stop cycle.
            if (x == seqX[nX]) {
                // Each target reached moves to the next one. Reaching the seventh ends the swing
                // phase.
                nX++;
                if (nX == radii.length) break;
                // After the first run off-screen, the wait lasts until 7000 ms have passed since
                // startTime.
                if (nX == 1 && System.currentTimeMillis() - startTime < 7000) {
                    try {
                        Thread.sleep(7000 - (System.currentTimeMillis() - startTime));
                    } catch (Exception e) {
                    }
                }
            }

            //Calculate step.
            i = GameData.max(GameData.min(GameData.min(GameData.abs(seqX[nX] - x) / 2, unit), GameData.min(GameData.abs(x - -48) / 2, unit)), 1);
            // The step is the smaller of half the distance to the target and half the distance
            // from -48, capped at unit and never below 1. From x = -48 it goes 1, 1, 1, 1, 2, ...,
            // and within 3 pixels of a target it drops to 1, so x lands exactly on each seqX.
            x = (x < seqX[nX] ? x + i : x - i);
            // size follows the current target, so it is 48 until the circle first reaches seqX[0].
            int size = radii[nX];

            //Draw.
            Graphics g = canvas.obtainGraphics();
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            // A full 360-degree arc fills a disc centred on x and nY.
            g.fillArc(x - size / 2, nY - size / 2, size, size, 0, 360);
            canvas.flushGraphics();

            //Delay.
            time = (1000 / 25) - (System.currentTimeMillis() - time);
            if (time < 1) time = 1;
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }
        }

        // A skip releases the sounds here instead of at the end.
        if (keyComboStage == 3) {
            clearScreen();
            knockSound.release();
            introMusic.release();
            introMusic = null;
            return;
        }

        // Phase two counts tStage 0 to 3. timer counts frames inside each stage, and its value
        // also sets the logo offset.
        tStage = 0;
        timer = 6;
        while (tStage != 4) {
            //Cycle through stages.
            long time = System.currentTimeMillis();
            // Stage 0 draws the logo at timer 5 down to 0, about 8 and 10 pixels per frame
            // down-right of its resting place, so it slides in toward the circle.
            if(tStage == 0 && timer-- <= 0) {
                tStage++;
                timer = 0;
            }
            if(tStage == 1) {
                // On entering stage 1 the thread blocks until the melody leaves STARTED, or until
                // 12000 ms with music off.
                if(timer == 0) {
                    // This blocks until the melody leaves STARTED. With music off, it blocks
                    // until 12000 ms after startTime.
                    while((GameData.musicOn && introMusic.createPlayer().getState() == Player.STARTED) || (!GameData.musicOn && System.currentTimeMillis() - startTime < (12000)))
                        try {Thread.sleep(50);} catch (Exception e){}
                }
                // Stage 1 holds for 31 frames, and the knock runs for the first 12 of them.
                if(timer++ > 30) {
                    tStage++;
                    timer = 0;
                }
            }
            // Stage 2 draws the logo at timer 1 to 6, moving back out down-right.
            if(tStage == 2) {
                if(timer++ >= 6) {
                    tStage++;
                    // Stage 3 reuses timer as a shrinking size. 192 minus 10 per frame keeps the
                    // circle at 96 until timer falls below 96, then the diameter drops 92, 82, ...
                    // 2, and the loop stops at -8.
                    timer = 16 * 12;
                }
            }
            if(tStage == 3) {
                if((timer -= 10) <= 0) break;
            }

            //Draw.
            Graphics g = canvas.obtainGraphics();
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            // Outside stage 3 the circle is a fixed 96 pixels.
            if(tStage != 3)
                g.fillArc(x - 48, nY - 48, 96, 96, 0, 360);
            else if(timer > 0) {
                i = GameData.min(timer, 96);
                g.fillArc(x - i / 2, nY - i / 2, i, i, 0, 360);
            }
            if(tStage == 0 || tStage == 2)
                hugoLogo.drawFrame(g, x - 16 + timer * 8, nY - 16 + timer * 10, 1, false);
            else if(tStage == 1)
                hugoLogo.drawFrame(g, x - 16, nY - 16, 1, false);
            if(tStage == 1 && timer < 12) {
                // The knock frame cycles 1, 2, 3 every two ticks. timer 0 and 1 give frame 1,
                // timer 2 and 3 give frame 2, and timer 4 and 5 give frame 3.
                knock.drawFrame(g, x - 16, nY - 16, ((timer / 2) % 3) + 1, false);
                // The knock sound restarts at ticks 4 and 10. The extra 30 ms sleep while timer <
                // 12 slows those frames.
                if((timer == 4 || timer == 10) && GameData.musicOn) {
                    knockSound.stopIfCurrent();
                    knockSound.play(timer);
                }
                try {Thread.sleep(30);} catch (Exception e){}
            }
            // The circle outline sprite goes on top. Black fills below and right of its 96-pixel
            // square then hide the parts of the logo that have not yet slid inside.
            if(tStage != 3) {
                circle.drawFrame(g, x - 48, nY - 48, 1, false);
                g.setColor(0);
                g.fillRect(0, nY + 48, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.fillRect(x + 48, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            canvas.flushGraphics();

            //Delay.
            time = (1000 / 25) - (System.currentTimeMillis() - time);
            if(time < 1) time = 1;
            try{Thread.sleep(time);}catch(Exception e){}
        }

        // Both sounds are released and introMusic is cleared, so pauseGame no longer touches it.
        clearScreen();
        knockSound.release();
        introMusic.release();
        introMusic = null;
    }

    /**
     * Shows strings[24] with two button frames and blocks until a choice is made. Bit 0x200 or
     * 0x100 turns music on, and 0x400 turns it off. It then waits for all keys to be released so
     * the press does not carry into the next screen.
     */
    public static void showStartScreen() {
        MainCanvas canvas = MainCanvas.getInstance();
        new ResourceLoader();
        try {
            MenuScreen.buttonSprite = ResourceLoader.loadSpriteSheet("/menu_buttons.s2", false, MenuScreen.buttonSprite);
        } catch (IOException e) {
        }

        Graphics g = canvas.obtainGraphics();
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The text is centred horizontally. The 14 subtracted from the height centres a 14-pixel
        // line vertically.
        String s = GameData.strings[24];
        StageScene.drawText(g, s, (MainCanvas.screenWidth - StageScene.textWidth(s)) / 2, (MainCanvas.screenHeight - 14) / 2);
        MenuScreen.buttonSprite.drawFrame(g, 2, MainCanvas.screenHeight - 2 - MenuScreen.buttonSprite.frameSize[2], 3, false);
        MenuScreen.buttonSprite.drawFrame(g, MainCanvas.screenWidth - 2 - MenuScreen.buttonSprite.frameSize[3], MainCanvas.screenHeight - 2 - MenuScreen.buttonSprite.frameSize[2], 2, false);
        canvas.flushGraphics();

        // Keys are polled every 40 ms. The screen is not redrawn while waiting.
        while (true) {
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
            if ((MainCanvas.keyState & 0x200) != 0 || (MainCanvas.keyState & 0x100) != 0) {
                GameData.musicOn = true;
                break;
            }
            if ((MainCanvas.keyState & 0x400) != 0) {
                GameData.musicOn = false;
                break;
            }
        }

        // The screen is blanked before the release wait, so the prompt vanishes as soon as a
        // choice is made.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.flushGraphics();

        while (MainCanvas.keyState != 0) {
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }    //Wait for key release.
    }

    /**
     * Animates the title in. The title eases downward and the subtitle eases in from the left.
     * menu.showScreen(0) is called when the subtitle stops, and then both ease back out. A loading
     * bar along the bottom edge shows ResourceLoader.progress.
     */
    public final void showTitle(MenuScreen menu) {
        int i;
        boolean exitLoop = false;
        MainCanvas canvas = MainCanvas.getInstance();

        try {
            MenuScreen.titleSprite = ResourceLoader.loadSpriteSheet("/title.s2", false, MenuScreen.titleSprite);
            MenuScreen.subtitleSprite = ResourceLoader.loadSpriteSheet("/roborumble.s2", false, MenuScreen.subtitleSprite);
        } catch (IOException e) {
        }

        // The title starts just above the screen, and the subtitle starts just left of it.
        int titleY = -MenuScreen.titleSprite.frameSize[3] - 10;
        int subtitleX = -MenuScreen.subtitleSprite.frameSize[2] - 10;
        // phase 0 is the ease-in and phase 1 is the ease-out.
        int phase = 0;
        while (!exitLoop) {
            long time = System.currentTimeMillis();
            // i is the x that centres the title horizontally. The same value also serves as the
            // title's vertical goal below.
            i = (MainCanvas.screenWidth - MenuScreen.titleSprite.frameSize[2]) / 2;

            Graphics g = canvas.obtainGraphics();

            //Clear.
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            //Draw progress bar.
            g.setColor(4210752);
            g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
            g.setColor(0xffffff);
            // The white bar's width is progress / 400 of the screen. progress 200 on a 176-pixel
            // screen gives 88.
            g.fillRect(0, MainCanvas.screenHeight - 4, MainCanvas.screenWidth * ResourceLoader.progress / 400, 4);

            //Draw title.
            MenuScreen.titleSprite.drawFrame(g, i, titleY, 1, false);
            MenuScreen.subtitleSprite.drawFrame(g, subtitleX, i + MenuScreen.titleSprite.frameSize[2] - 9, 1, false);
            canvas.flushGraphics();

            //Delay.
            time = (1000 / 25) - (System.currentTimeMillis() - time);
            if (time < 1) time = 1;
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }

            // target is the x that centres the subtitle.
            int target = (MainCanvas.screenWidth - MenuScreen.subtitleSprite.frameSize[2]) / 2;
            if (phase == 0) {
                // Moves by half the remaining distance, at most 15. A fixed ceiling like this
                // makes the start linear and the end a halving ease.
                titleY += GameData.min((i - titleY) / 2, 15);
                // The subtitle starts moving once the title is within 50 pixels of its goal.
                if (titleY + 50 > i) {
                    int step = (target - subtitleX) / 2;
                    subtitleX += GameData.min(step, 15);
                    // A half-step of 0 means the subtitle is within one pixel, which ends phase 0.
                    // showScreen(0) runs exactly once.
                    if (step == 0) {
                        menu.showScreen(0);
                        phase++;
                    }
                }
            } else {
                // On the way out each step is at least 2, so the movement cannot stall at a zero
                // half-step.
                subtitleX -= GameData.max(GameData.min((target - subtitleX) / 2, 15), 2);
                // The title leaves only after the subtitle is 50 pixels left of centre. The loop
                // ends once it is 30 pixels above its own height off-screen.
                if (subtitleX + 50 < target) {
                    titleY -= GameData.max(GameData.min((i - titleY) / 2, 15), 2);
                    if (titleY < -MenuScreen.titleSprite.frameSize[3] - 30)
                        exitLoop = true;
                }
            }
        }

        clearScreen();
    }

    /**
     * Shows two logo sprite sheets in turn. Each slides in from the right, holds, and slides out
     * to the left.
     */
    public final void showSplash() {
        MainCanvas canvas = MainCanvas.getInstance();
        SpriteSheet imgLogo = null;
        int i, phase, x, logoX, step;
        for (i = 0; i < 2; i++) {
            new ResourceLoader();
            String resource = i == 0 ? "/splash_ite.s2" : "/splash_kiloo.s2";
            try {
                imgLogo = ResourceLoader.loadSpriteSheet(resource, false, null);
            } catch (IOException e) {
            }
            // x is the resting position that centres the logo horizontally.
            x = (MainCanvas.screenWidth - imgLogo.frameSize[2]) / 2;
            // logoX starts 5 pixels past the right edge. phase 2 ends the loop for this logo.
            for (logoX = MainCanvas.screenWidth + 5, phase = 0; phase != 2; ) {
                long time = System.currentTimeMillis();
                Graphics g = canvas.obtainGraphics();
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                imgLogo.drawFrame(g, logoX, (MainCanvas.screenHeight - imgLogo.frameSize[3]) / 2, 1, false);
                canvas.flushGraphics();
                time = 40 - (System.currentTimeMillis() - time);
                if (time < 1) time = 1;
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                }
                if (phase == 0) {
                    // The slide-in moves half the remaining distance, clamped to 2 to 20 pixels.
                    // Past the logo, logoX is snapped to x.
                    step = (logoX - x) / 2;
                    if (step > 20) step = 20;
                    if (step < 2) step = 2;
                    logoX -= step;
                    // A snap jumps to phase 3 and not 1, so the hold counter below runs before the
                    // slide-out.
                    if (logoX <= x) {
                        logoX = x;
                        phase = 3;
                    }
                } else if (phase == 1) {
                    // Once the logo has passed x, this difference is negative, so the step starts
                    // at the 2-pixel floor.
                    step = (x - logoX) / 2;
                    if (step > 20) step = 20;
                    if (step < 2) step = 2;
                    logoX -= step;
                    // The logo is gone once it is 1.5 logo widths left of the edge.
                    if (logoX < -imgLogo.frameSize[2] * 3 / 2)
                        phase++;
                } else if (phase > 2) {
                    //Hold the logo in place before it slides out.
                    phase++;
                    // phases 3 to 20 hold the logo for 18 frames, about 720 ms, before the
                    // slide-out.
                    if (phase > 20)
                        phase = 1;
                }
            }
        }
        clearScreen();
    }


    /**
     * The game thread's body. It handles startup and the intro sequence once, then loops over the
     * menu until the exit entry calls destroyApp.
     */
    public void run() {
        GameData.gameState = GameData.stateStartup;

        stageSelectGame = false;

        // GameData is set up before the canvas is shown, so the screens below can read strings and
        // settings from it.
        GameData.init();

        long time;
        MainCanvas canvas = MainCanvas.getInstance();
        // The canvas takes the whole display and becomes current before anything is drawn.
        canvas.setFullScreenMode(true);
        Display disp = Display.getDisplay(this);
        disp.setCurrent(canvas);

        MainCanvas.ensureInstance();
        GameData.gameState = GameData.stateIntro;

        MenuScreen.keySounds = null;

        // The HUD sprites are loaded once, here, before the start prompt.
        StageScene.loadHudSprites();
        MainCanvas.ensureInstance();

        // The start prompt sets musicOn, which every later melody check reads.
        showStartScreen();

        if (music != null)
            music.release();

        music = null;

        MenuScreen menu;
        // The splash and intro run in stateIntro. The state changes to title only afterwards.
        showSplash();
        playIntro();
        GameData.gameState = GameData.stateTitle;

        menu = new MenuScreen();
        MainCanvas.setScreen(menu);

        // The menu's sprite loader is created and given a progress total before showTitle, whose
        // bar reads ResourceLoader.progress.
        menu.spriteLoader = new ResourceLoader();
        ResourceLoader.startProgress(16858);
        showTitle(menu);

        // Each pass shows the menu until a non-browsing entry is picked, runs that entry, and
        // starts over. The loop only exits through the exit entry's return.
        for (; ; ) {
            GameData.gameState = GameData.stateMenu;

            // keyHeld limits combo checks to the first frame of each press, as in playIntro.
            int nStage, musicWasOn, keyHeld = 0;

            //Load the title melody if needed.
            if(music == null)
                try {
                    new ResourceLoader();
                    // The title melody is reloaded only when a previous pass released it.
                    music = ResourceLoader.loadBinary("/melody_title.mid", 7013, 1);
                } catch(IOException e) {}

            // The melody is restarted if music is on and the player is not in STARTED, for example
            // after a jingle or stage.
            if (GameData.musicOn && music.createPlayer().getState() != Player.STARTED)
                music.play(1);

            // Entries that nulled menu get a new MenuScreen here.
            if (menu == null) {
                menu = new MenuScreen();
                MainCanvas.setScreen(menu);
                // stageSelectGame still holds the last game's mode here, so after a stage-select
                // game the menu reopens on screen 1. It is cleared just below.
                menu.showScreen(stageSelectGame ? 1 : 0);
            }

            // Each menu visit starts with stageSelectGame false and the combo reset.
            stageSelectGame = false;
            keyComboStage = 0;
            // screenTypes 0, 1, 2 and 9 are browsed in place. Any other value ends browsing and is
            // dispatched below.
            while (menu.screenType == 0 || menu.screenType == 1 || menu.screenType == 2 || menu.screenType == 9) {
                time = System.currentTimeMillis();
                if (GameData.musicOn && music.createPlayer().getState() != Player.STARTED)
                    music.play(1);
                if (MainCanvas.keyState != 0) {
                    // keyHeld keeps the combo check to the first frame of each press.
                    if (keyHeld == 0)
                        checkKeyCombo(menu);
                    keyHeld = 1;
                } else keyHeld = 0;

                MainCanvas.ensureInstance();
                // musicWasOn notices when menu.update toggles music, so the melody can be stopped
                // or started to match.
                musicWasOn = GameData.musicOn ? 1 : 0;
                menu.update();
                if (GameData.musicOn == false && musicWasOn != 0)
                    music.stopIfCurrent();
                if (GameData.musicOn && musicWasOn == 0)
                    music.play(1);
                // The menu draws itself during repaintNow instead of through obtainGraphics as the
                // other loops do.
                canvas.repaintNow();
                time = 40 - (System.currentTimeMillis() - time);
                if (time < 1) time = 1;
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                }
            }

            //Show a text dialog.
            if (menu.screenType == 6) {
                // Dialog slot 5 holds one page. menu is cleared so the next pass rebuilds it.
                runDialog(menu, 5, 1, false);
                menu = null;
                continue;
            }

            //Show the high score list.
            if (menu.screenType == 4) {
                // menu is cleared after the score list so the next pass rebuilds it.
                showHighScores(menu);
                menu = null;
                continue;
            }

            //If it's not any of the above
            // (including the main exit/back option) -
            // unload melody.
            clearScreen();
            music.release();
            music = null;

            //Introduce.
            if (menu.screenType == 5) {
                // The tutorial has its own gameState, so pauseGame handles it as neither menu nor
                // stage.
                GameData.gameState = GameData.stateTutorial;
                playGame();
                menu = null;
                continue;
            }

            //Exit.
            if (menu.screenType == 7) {
                // destroyApp ends the MIDlet, and returning ends this thread.
                destroyApp(true);
                return;
            }

            //Play a game!
            GameData.gameState = GameData.stateStage;
            // screenType 8 is the single-stage choice. 3 starts a new run. Anything else reaching
            // here continues the saved run.
            stageSelectGame = menu.screenType == 8;
            // Mode 8 plays one chosen stage, and mode 3 starts at stage 0 after the 5-entry intro
            // dialog. Any other mode continues from savedStage with the saved lives.
            boolean continueGame = !stageSelectGame && menu.screenType != 3;

            // A new run first plays the five intro pages from slots 0 to 4 with sound.
            if (menu.screenType == 3)
                runDialog(menu, 0, 5, true);

            //Start.
            clearScreen();
            // The stage-select cursor gives the stage directly. For example, a cursor on 4 plays
            // stage 4 alone.
            nStage = stageSelectGame ? menu.cursor : continueGame ? GameData.savedStage : 0;
            menu = null;

            StageScene screen = new StageScene();
            MainCanvas.setScreen(screen);
            StageScene.loadSprites();
            StageScene.initPlayer();
            // Lives come from the save only when continuing. A new run keeps the count set by
            // initPlayer.
            if (continueGame)
                HugoPlayer.lives = GameData.savedLives;

            // Each pass plays one stage, shows its results and picks the next stage. Reaching 15
            // ends the run.
            while (true) {
                System.gc();
                StageScene.startStage(nStage, false);
                System.gc();

                // Scores are loaded before saving, so the save below starts from current data.
                GameData.loadHighScores(false);

                // Progress is saved at the start of every stage, so a later session continues from
                // here. A single stage-select stage keeps the saved progress.
                if (!stageSelectGame) {
                    GameData.savedStage = nStage;
                    GameData.savedLives = HugoPlayer.lives;
                }

                GameData.saveHighScores();

                //Fly around.
                while (StageScene.menuState == 0 || StageScene.menuState >= 5) {
                    // The stage runs while menuState is 0 or 5 and above. Values 1 to 4 end it.
                    time = System.currentTimeMillis();

                    StageScene.update();
                    canvas.repaintNow();

                    time = (1000 / 25) - (System.currentTimeMillis() - time);
                    if (time < 1) time = 1;
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                    }
                }

                // Bit 0x400 still set here leaves the run at once, with no launch wait or results.
                if ((MainCanvas.keyState & 0x400) != 0)
                    break;

                // update runs on until launchTimer climbs from -60 to 0.
                StageScene.launchTimer = -60;
                // Each frame of the wait still calls update and repaint, so the stage keeps moving
                // on screen.
                while (StageScene.launchTimer < 0) {
                    time = System.currentTimeMillis();

                    StageScene.update();
                    canvas.repaintNow();

                    time = (1000 / 25) - (System.currentTimeMillis() - time);
                    if (time < 1) time = 1;
                    try {
                        Thread.sleep(time);
                    } catch (Exception e) {
                    }
                }

                //Show results.
                if (StageScene.menuState != 4 && StageScene.menuState != 2)
                    showResults();

                clearScreen();
                // Only menuState 1 moves to the next stage. Another state that keeps the loop
                // going, such as 2, replays the same stage.
                if (StageScene.menuState == 1)
                    nStage++;
                StageScene.unloadStage(false);
                System.gc();
                // The run continues only below 15 stages, outside stage select, and when menuState
                // is neither 4 nor 3. A stage-select game therefore plays exactly one stage.
                if (!(nStage < 15 && !stageSelectGame && StageScene.menuState != 4 && StageScene.menuState != 3)) {
                    break;
                }
            }

            //Finish.
            StageScene.unloadStage(true);

            //Show the closing dialog after the last stage.
            if (!stageSelectGame && nStage == 15) {
                // A fresh MenuScreen gives runDialog a frame to slide for the closing text in slot
                // 9.
                MainCanvas.setScreen(menu = new MenuScreen());
                menu.showScreen(0);
                runDialog(menu, 9, 1, true);
                menu = null;
            }

            // Name entry needs a positive score at least as high as the tenth entry, and is
            // skipped after stage select.
            if (!stageSelectGame && HugoPlayer.score > 0 && HugoPlayer.score >= GameData.highScores[9])
                enterName();
        }
    }

    /**
     * Lets the player spell a name of up to 8 characters on a 12 by 4 on-screen keyboard with a
     * sliding cursor box. It then stores the score with that name and shows the high-score list.
     */
    public final void enterName() {
        // '{' deletes and '}' finishes. '#' marks cells the cursor may not rest on, so row 3 is
        // only reachable in columns 0 and 11.
        String[] keyRows = new String[]{
                "ABCDEFGHIJKL",
                "MNOPQRSTUVWX",
                "YZ0123456789",
                "{##########}"
        };
        int i, stringW;
        // The title, prompt and name lines sit at one, three and four eighths of the screen
        // height.
        int nY = MainCanvas.screenHeight / 8;
        MainCanvas canvas = MainCanvas.getInstance();
        // The 12 columns are 10 pixels apart, so the grid is 120 pixels wide and centred.
        int startX = (MainCanvas.screenWidth - 10 * 12) / 2;
        int startY = MainCanvas.screenHeight - 70;
        String name = "";
        int times = 0;
        int tX = 0, tY = 0;
        // tgX and tgY are where the cursor box should be, and tX and tY the selected cell. Each
        // move changes both by 10 or 14 pixels.
        int tgX = startX - 4;
        int tgY = startY - 7;
        // rX and rY are where the box is drawn. They ease toward the target each frame.
        int rX = tgX, rY = tgY;
        // lastPressed makes a held button add or delete only one character.
        boolean lastPressed = false;
        while (true) {
            long time = System.currentTimeMillis();
            Graphics g = canvas.obtainGraphics();
            g.setColor(9552131);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            StageScene.drawFloorGrid(g, times * 2);
            String text = GameData.strings[22];
            StageScene.drawText(g, text, (MainCanvas.screenWidth - StageScene.textWidth(text)) / 2, nY * 1);
            text = GameData.strings[23];
            StageScene.drawText(g, text, (MainCanvas.screenWidth - StageScene.textWidth(text)) / 2, nY * 3);
            stringW = (MainCanvas.screenWidth - StageScene.textWidth(name)) / 2;
            StageScene.drawText(g, name, stringW, nY * 4);
            // The caret blinks 4 frames on and 4 off just after the name. The font sheet is drawn
            // 1120 pixels higher through a 10 by 14 clip, so one slice of it shows, and the full
            // clip is restored afterwards.
            if (times % 8 < 4) {
                stringW += StageScene.textWidth(name);
                g.setClip(stringW, nY * 4, 10, 14);
                StageScene.font.drawFrame(g, stringW, nY * 4 - 1120, 1, false);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            // Each key is centred on its column at 10-pixel spacing, with rows 14 pixels apart.
            for (i = 0; i < 4; i++) {
                for (int j = 0; j < 12; j++) {
                    text = keyRows[i].substring(j, j + 1);
                    StageScene.drawText(g, text, startX + j * 10 - StageScene.textWidth(text) / 2, startY + i * 14 - 7);
                }
            }
            g.setColor(0xffffff);
            // The box is 2 pixels larger than a cell on each side.
            g.drawRect(rX - 2, rY - 2, 12, 16);
            canvas.flushGraphics();
            time = (1000 / 25) - (System.currentTimeMillis() - time);
            if (time < 1) time = 1;
            try {
                Thread.sleep(time);
            } catch (Exception e) {
            }
            // The old values let a move onto a '#' cell be undone.
            int oldTX = tX, oldTY = tY, oldTgX = tgX, oldTgY = tgY;
            // A new move is taken only once the box is within 1 pixel horizontally (or 2
            // vertically) of its target. A held key therefore steps one cell each time the box
            // settles.
            if (GameData.abs(rX - tgX) < 2) {
                if ((MainCanvas.keyState & 4) != 0)
                    if (tX > 0) {
                        tX--;
                        tgX -= 10;
                    }
                if ((MainCanvas.keyState & 0x20) != 0)
                    if (tX < 11) {
                        tX++;
                        tgX += 10;
                    }
            }
            if (GameData.abs(rY - tgY) < 3) {
                if ((MainCanvas.keyState & 2) != 0)
                    if (tY > 0) {
                        tY--;
                        tgY -= 14;
                    }
                if ((MainCanvas.keyState & 0x40) != 0)
                    if (tY < 3) {
                        tY++;
                        tgY += 14;
                    }
            }
            // key is read from the cell the move landed on, before any undo.
            char key = keyRows[tY].charAt(tX);
            //Blank cells cannot be selected; stay on the previous one.
            if (key == '#') {
                tX = oldTX;
                tY = oldTY;
                tgX = oldTgX;
                tgY = oldTgY;
            }
            // Bit 0x100 or 0x200 acts on the selected key.
            if ((MainCanvas.keyState & 0x100) != 0 || (MainCanvas.keyState & 0x200) != 0) {
                // Finishing saves the score and opens a new MenuScreen on screen 0 to show the
                // list. An empty name becomes strings[98].
                if (key == '}') {
                    clearScreen();
                    if (name.equals(""))
                        name = GameData.strings[98];
                    GameData.loadHighScores(false);
                    GameData.addHighScore(HugoPlayer.score, name);
                    GameData.saveHighScores();
                    MenuScreen menu = new MenuScreen();
                    MainCanvas.setScreen(menu);
                    menu.showScreen(0);
                    showHighScores(menu);
                    return;
                }

                // Delete removes the last character and does nothing on an empty name.
                if (key == '{') {
                    if (!lastPressed) {
                        if (name.length() > 0)
                            name = name.substring(0, name.length() - 1);
                    }
                } else {
                    // Characters are added only below 8, so a longer name is never built.
                    if (!lastPressed) {
                        if (name.length() < 8)
                            name += keyRows[tY].substring(tX, tX + 1);
                    }
                }
                lastPressed = true;
            } else {
                lastPressed = false;
            }
            // The box moves half the distance each frame, and a gap of 1 snaps, since integer
            // halving alone would never close it. rX 100 toward 110 goes 105, 107, 108, 109, then
            // snaps to 110.
            rX = (rX + tgX) / 2;
            if (rX == tgX - 1 || rX == tgX + 1)
                rX = tgX;
            rY = (rY + tgY) / 2;
            if (rY == tgY - 1 || rY == tgY + 1)
                rY = tgY;
            // times drives both the grid scroll and the caret blink.
            times++;
        }
    }
}
