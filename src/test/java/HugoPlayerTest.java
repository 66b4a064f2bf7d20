/*
 * Halts the game thread and drives StageScene.update and StageScene.draw by hand, checking
 * HugoPlayer's and StageScene's statics after each step. start loads the sprites and the player,
 * then stage sets up a stage and puts it into play. quiet clears pending messages so an assertion
 * sees only the next one. touch spawns an actor just ahead of the player, passes its shape type to
 * HugoPlayer.handleEvent and removes it, as a contact inside StageScene.update would. The tests
 * cover the bonus meter and gates, bomb disarming, holes and lost lives, laps in each mode, the
 * boost's drawing and a sound whose player fails.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of HugoPlayer and StageScene, driven frame by frame with the game thread halted. */
@RunWith(InGame.class)
public class HugoPlayerTest {

    /** Sets up a stage as Game.run does and passes the start menu. */
    private static void stage(int n, boolean tutorial) {
        StageScene.startStage(n, tutorial);
        // menuState 0 with launchTimer 0 is the playing state that the countdown otherwise
        // reaches, so the start menu and countdown are skipped.
        StageScene.menuState = 0;
        StageScene.launchTimer = 0;
        quiet();
    }

    private static void start(int n, boolean tutorial) {
        Play.halt();
        StageScene.loadSprites();
        StageScene.initPlayer();
        stage(n, tutorial);
    }

    private static void quiet() {
        // messageState -1 and an empty pending message leave no text queued, so the next message
        // assertion sees only what the following step sets.
        StageScene.messageState = -1;
        StageScene.pendingMessage = "";
    }

    private static String text(int i) {
        return GameData.strings[i];
    }

    /** A contact as StageScene.update makes it: the actor is spawned, handled and removed. */
    private static void touch(int type, int colour) {
        // The actor is placed 20 << 10 = 20480 units past scrollX; as the newest actor it sits at
        // index actorCount - 1.
        StageScene.spawn(type, 0, 0, HugoPlayer.scrollX + (20 << 10));
        int i = StageScene.actorCount - 1;
        // A colour item (type 6) gets the colour under test before its event is handled.
        if (type == 6) ((DisarmItem) StageScene.actors[i]).colorIndex = colour;
        HugoPlayer.handleEvent(StageScene.actors[i].shapeType, i);
        StageScene.removeActor(i);
    }

    /** The colour the running disarm sequence wants next. */
    private static int next() {
        // The chosen sequence's row is indexed by the step reached, which gives the colour that
        // advances the sequence.
        return StageScene.disarmSequences[StageScene.disarmSequence][StageScene.disarmStep];
    }

    private static void disarm() {
        // A bomb (type 5) starts a sequence and three right colours finish it, counting one bomb
        // disarmed.
        touch(5, 0);
        for (int k = 0; k < 3; k++) touch(6, next());
    }

    private static void endHit() {
        // Clears the hit and fall state left by an earlier hit so that later touches are not
        // ignored, as pickups are during a hit.
        HugoPlayer.hitTimer = 0;
        HugoPlayer.recoverTimer = 0;
        HugoPlayer.dying = false;
    }

    private static int plays(SoundPlayer s) throws Exception {
        // useCount is private; reading it before and after an action shows whether the sound was
        // played.
        Field f = SoundPlayer.class.getDeclaredField("useCount");
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    public void pickupsFillTheMeterAndGatesAddTime() {
        start(0, false);
        assertEquals(1, StageScene.mode);
        // Each type-1 pickup adds 35 to targetBonus and 44 to the meter in pulseTimer, and sets
        // starTimer to 48.
        touch(1, 0);
        assertEquals(35, StageScene.targetBonus);
        assertEquals(44, StageScene.pulseTimer);
        assertEquals(48, HugoPlayer.starTimer);
        touch(1, 0);
        assertEquals(88, StageScene.pulseTimer);
        assertEquals(-1, StageScene.messageState);
        // The third pickup fills the meter: 70 extra, the meter empties, BONUS!
        touch(1, 0);
        // Filling the meter: 3 × 35 = 105, plus the 70 extra, makes 175.
        assertEquals(3 * 35 + 70, StageScene.targetBonus);
        assertEquals(0, StageScene.pulseTimer);
        assertEquals(text(63), StageScene.messageText);
        // The meter drains to the multiple of 32 below, then empties; the score shown counts up.
        touch(1, 0);
        // The fourth pickup refills the meter to 44; one frame takes it to 43, and after eleven
        // more frames it reads 0.
        StageScene.update();
        assertEquals(43, StageScene.pulseTimer);
        assertEquals(5, StageScene.bonusCounter);
        for (int f = 0; f < 11; f++) StageScene.update();
        assertEquals(0, StageScene.pulseTimer);
        // During a hit pickups are not taken.
        HugoPlayer.hitTimer = 341;
        // With hitTimer set the pickup adds nothing, so targetBonus stays at 4 × 35 + 70 = 210.
        touch(1, 0);
        assertEquals(4 * 35 + 70, StageScene.targetBonus);

        // Mode 2: a gate adds bonusStep seconds once per passage, up to 99.
        stage(1, false);
        // Stage 1 runs in mode 2, where pulseTimer holds time and starts at bonusStep, 40.
        assertEquals(2, StageScene.mode);
        assertEquals(40, StageScene.bonusStep);
        assertEquals(40, StageScene.pulseTimer);
        StageScene.spawn(8, 0, 0, HugoPlayer.scrollX + (20 << 10));
        // The update that meets the gate (type 8) adds 40, taking the time from 40 to 80.
        StageScene.update();
        assertEquals(80, StageScene.pulseTimer);
        String m = StageScene.messageText;
        assertTrue(m, m.equals(text(87)) || m.equals(text(88)) || m.equals(text(89)) || m.equals(text(79)));
        StageScene.update();
        assertEquals(80, StageScene.pulseTimer);
        StageScene.hitFlag = false;
        // Clearing hitFlag lets collectBonus pay again, and 80 + 40 = 120 is capped at 99.
        HugoPlayer.collectBonus();
        assertEquals(99, StageScene.pulseTimer);
        // No time in the last 256 units of the last lap; earlier laps still pay.
        StageScene.pulseTimer = 10;
        StageScene.lapCount = 1;
        // lapCount 1 counts as the last lap here, and the player stands 0x20000 before the lap's
        // end; with lapCount 0 the same spot pays 40, taking 10 to 50.
        HugoPlayer.scrollX = StageScene.segmentLength - 0x20000;
        HugoPlayer.collectBonus();
        assertEquals(10, StageScene.pulseTimer);
        StageScene.lapCount = 0;
        HugoPlayer.collectBonus();
        assertEquals(50, StageScene.pulseTimer);
    }

    @Test
    public void disarmWithRightAndWrongColoursAndTooLate() {
        // Stage 13 runs in mode 0, where bombs are disarmed; targetCount 3 is the number of bombs
        // wanted.
        start(13, false);
        assertEquals(0, StageScene.mode);
        HugoPlayer.targetCount = 3;
        // An explosion and a colour with no bomb touched do nothing.
        touch(7, 0);
        touch(6, 0);
        assertFalse(StageScene.disarmEnabled);
        assertEquals(20, HugoPlayer.shots);
        assertEquals(0, HugoPlayer.hitTimer);
        // A bomb opens the colour steps, starts the countdown at 671 and picks one of six
        // sequences.
        touch(5, 0);
        assertTrue(StageScene.disarmEnabled);
        assertEquals(671, StageScene.countdownTimer);
        assertEquals(0, StageScene.disarmStep);
        assertTrue(StageScene.disarmSequence >= 0 && StageScene.disarmSequence < 6);
        // A second bomb during the sequence does not restart it.
        StageScene.countdownTimer = 300;
        touch(5, 0);
        assertEquals(300, StageScene.countdownTimer);
        // Two right colours take the step to 2 without ending the sequence.
        touch(6, next());
        touch(6, next());
        assertEquals(2, StageScene.disarmStep);
        assertTrue(StageScene.disarmEnabled);
        // The third right colour completes it: one bomb is counted, the countdown is cleared and
        // the message shows how many bombs remain, 3 - 1 = 2.
        touch(6, next());
        assertEquals(1, HugoPlayer.collected);
        assertFalse(StageScene.disarmEnabled);
        assertEquals(0, StageScene.countdownTimer);
        assertEquals("2 " + text(81), StageScene.messageText);
        quiet();
        // With 2 of 3 disarmed, one remains. The third bomb brings text(80) and sets pulseTimer to
        // 50, and a fourth, past the target, shows text(63).
        disarm();
        assertEquals("1 " + text(82), StageScene.messageText);
        quiet();
        disarm();
        assertEquals(text(80), StageScene.messageText);
        assertEquals(50, StageScene.pulseTimer);
        quiet();
        disarm();
        assertEquals(4, HugoPlayer.collected);
        assertEquals(text(63), StageScene.messageText);

        // A wrong colour explodes at once, even over a message on screen.
        touch(5, 0);
        touch(6, next());
        // (next() + 1) % 3 picks a colour other than the wanted one. It costs 5 of the 20 shots,
        // starts a hit and leaves a Bomb in mode 1 as the last actor.
        touch(6, (next() + 1) % 3);
        assertFalse(StageScene.disarmEnabled);
        assertEquals(0, StageScene.countdownTimer);
        assertEquals(text(61), StageScene.messageText);
        assertEquals(4, HugoPlayer.collected);
        assertEquals(15, HugoPlayer.shots);
        assertTrue(HugoPlayer.dying);
        assertTrue(HugoPlayer.hitTimer > 0);
        assertEquals(4, StageScene.overlayTimer);
        assertEquals(1, ((Bomb) StageScene.actors[StageScene.actorCount - 1]).mode);

        // The count running out explodes; with 5 shots left the life ends.
        endHit();
        // With only 5 shots left, the explosion's cost of 5 empties them, which ends the life.
        HugoPlayer.shots = 5;
        touch(5, 0);
        StageScene.countdownTimer = 1;
        // The first update still has the sequence running; after overlayTimer is cleared, the next
        // update explodes it.
        StageScene.update();
        assertTrue(StageScene.disarmEnabled);
        StageScene.overlayTimer = 0;
        StageScene.update();
        assertFalse(StageScene.disarmEnabled);
        assertEquals(text(62), StageScene.messageText);
        assertEquals(4, StageScene.overlayTimer);
        assertEquals(0, HugoPlayer.shots);
        assertTrue(HugoPlayer.dying);
        assertTrue(HugoPlayer.hitTimer > 0);
        // Once the hit runs out, the life is lost (6 to 5) and the shots refill to 20.
        for (int f = 0; f < 400 && HugoPlayer.hitTimer > 0; f++) StageScene.update();
        assertEquals(0, HugoPlayer.hitTimer);
        assertEquals(5, HugoPlayer.lives);
        assertEquals(20, HugoPlayer.shots);
    }

    @Test
    public void aHoleCostsALifeAndTheLastLifeEndsTheStage() throws Exception {
        start(0, false);
        // Segment type 3 has a hole in lane 2, where the player starts.
        for (int c = 0; c < 4; c++) StageScene.segmentTypes[c] = 3;
        assertEquals(99, StageScene.tileMap[3 * 4 + 2]);
        int sounds = plays(StageScene.fallSound);
        // With musicOn true during the fall, fallSound's play count rises by exactly one; the life
        // is not lost yet.
        GameData.musicOn = true;
        for (int f = 0; f < 30 && HugoPlayer.fallReset == 0; f++) StageScene.update();
        GameData.musicOn = false;
        assertEquals(1, HugoPlayer.fallReset);
        assertEquals(sounds + 1, plays(StageScene.fallSound));
        assertEquals(6, HugoPlayer.lives);
        // The world stands still while the fall is drawn; the life goes when it ends.
        int z = HugoPlayer.scrollX;
        // While fallReset is positive, an update leaves scrollX where it was.
        StageScene.update();
        assertEquals(z, HugoPlayer.scrollX);
        // The fall advances in draw rather than in update, so the scene is drawn to an offscreen
        // image until fallReset turns -1.
        Graphics g = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        StageScene scene = new StageScene();
        for (int f = 0; f < 100 && HugoPlayer.fallReset > 0; f++) scene.draw(g);
        assertEquals(-1, HugoPlayer.fallReset);
        assertEquals(5, HugoPlayer.lives);
        assertEquals(text(70), StageScene.messageText);
        assertEquals("5 " + text(85), StageScene.pendingMessage);
        assertEquals(-50, HugoPlayer.recoverTimer);
        assertEquals(0, HugoPlayer.posZ);
        // 22 more updates bring fallReset back to 0 with the player off the hole, and no second
        // life is lost.
        for (int f = 0; f < 22; f++) StageScene.update();
        assertEquals(0, HugoPlayer.fallReset);
        assertTrue(HugoPlayer.tileType != 99);
        assertEquals(5, HugoPlayer.lives);

        // A hit that empties the shots ends a life at the knock-down.
        endHit();
        quiet();
        HugoPlayer.lives = 3;
        HugoPlayer.shots = 10;
        // handleEvent with no actor index (-1) is a hit that takes all 10 shots. Within 40 updates
        // the knock-down costs a life and the shots refill to 20.
        HugoPlayer.handleEvent(2, -1);
        assertEquals(0, HugoPlayer.shots);
        for (int f = 0; f < 40 && HugoPlayer.lives == 3; f++) StageScene.update();
        assertEquals(2, HugoPlayer.lives);
        assertEquals(20, HugoPlayer.shots);
        assertEquals(text(84), StageScene.messageText);
        assertEquals("2 " + text(85), StageScene.pendingMessage);
        quiet();
        // From 2 lives, loseLife leaves 1 with its own pair of messages; from 1 it ends the stage
        // with menuState 3.
        HugoPlayer.loseLife();
        assertEquals(text(83), StageScene.messageText);
        assertEquals("1 " + text(86), StageScene.pendingMessage);
        assertEquals(0, StageScene.menuState);
        quiet();
        HugoPlayer.loseLife();
        assertEquals(3, StageScene.menuState);
        assertEquals(text(60), StageScene.messageText);
    }

    /** Puts the player just before the end of the lap and runs the frame that wraps. */
    private static void wrap() {
        quiet();
        // Starting 1024 before the end at speedRate 7168, one update carries the player across the
        // lap's end.
        HugoPlayer.scrollX = StageScene.segmentLength - 1024;
        HugoPlayer.speedRate = 7168;
        StageScene.update();
    }

    @Test
    public void lapsEndTheStageInEachMode() {
        start(2, false);
        assertEquals(1, StageScene.mode);
        assertEquals(2, StageScene.lapTotal);
        // Actors keep their place relative to the player across the wrap.
        StageScene.spawn(1, 0, 0, StageScene.segmentLength + (100 << 10));
        wrap();
        assertTrue(HugoPlayer.scrollX < 16384);
        assertEquals(100 << 10, StageScene.actors[StageScene.actorCount - 1].distance);
        assertEquals(1, StageScene.lapCount);
        assertEquals(0, StageScene.menuState);
        // After lap 1 of 2 the message counts the laps left, 1; the second wrap ends the stage in
        // success, state 1.
        assertEquals("1 " + text(75), StageScene.messageText);
        wrap();
        assertEquals(1, StageScene.menuState);
        assertEquals(text(59), StageScene.messageText);

        // Mode 0 succeeds only with enough bombs disarmed.
        stage(3, false);
        assertEquals(0, StageScene.mode);
        // With three laps, the first wrap counts 2 left. On the last wrap, being one bomb short of
        // targetCount fails the stage with state 2.
        StageScene.lapTotal = 3;
        wrap();
        assertEquals("2 " + text(76), StageScene.messageText);
        StageScene.lapCount = 2;
        HugoPlayer.collected = HugoPlayer.targetCount - 1;
        wrap();
        assertEquals(2, StageScene.menuState);
        assertEquals(text(60), StageScene.messageText);
        // Each of stages 3, 1 and 4 succeeds on its last wrap; in mode 0 this needs targetCount
        // bombs collected first.
        int[] others = {3, 1, 4};
        for (int k = 0; k < others.length; k++) {
            stage(others[k], false);
            StageScene.lapCount = StageScene.lapTotal - 1;
            if (StageScene.mode == 0) HugoPlayer.collected = HugoPlayer.targetCount;
            wrap();
            assertEquals("stage " + others[k], 1, StageScene.menuState);
            assertEquals(text(59), StageScene.messageText);
        }

        // In a tutorial the laps go on.
        stage(2, true);
        // The lap count passes lapTotal, yet the stage stays in play and no message is queued.
        StageScene.lapCount = StageScene.lapTotal - 1;
        wrap();
        assertEquals(StageScene.lapTotal, StageScene.lapCount);
        assertEquals(0, StageScene.menuState);
        assertEquals(-1, StageScene.messageState);
    }

    @Test
    public void theBoostAimsAtATargetThatTheScrollHasReached() throws Exception {
        // Stage 14 runs in mode 4. An actor of type 0 placed 512 ahead becomes the private
        // targetEnemy through reflection, and drawing with boosting set must finish without an
        // exception.
        start(14, false);
        assertEquals(4, StageScene.mode);
        StageScene.spawn(0, 0, 0, HugoPlayer.scrollX + 512);
        Field target = HugoPlayer.class.getDeclaredField("targetEnemy");
        target.setAccessible(true);
        target.setInt(null, StageScene.actorCount - 1);
        HugoPlayer.boosting = true;
        HugoPlayer.draw(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
    }

    @Test
    public void aSoundWhosePlayerFailsClosesItAndMakesANewOneOnTheNextPlay() throws Exception {
        Play.halt();
        // A sound loaded from a resource gets a proxy player: realize throws MediaException, close
        // is recorded and getState reports REALIZED.
        SoundPlayer s = ResourceLoader.loadBinary("/melody_intro.mid", 561, 1);
        final boolean[] closed = {false};
        s.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                if (m.getName().equals("realize")) throw new MediaException("no device");
                if (m.getName().equals("close")) closed[0] = true;
                return m.getName().equals("getState") ? Integer.valueOf(Player.REALIZED) : null;
            }
        });
        // With musicOn true, the first play meets the failure, closes the player and clears the
        // field; the next play builds a new player that reaches STARTED.
        GameData.musicOn = true;
        s.play(1);
        assertTrue(closed[0]);
        assertNull(s.player);
        s.play(1);
        assertEquals(Player.STARTED, s.player.getState());
        s.release();
    }
}
