import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game's flow through Game.run: menus, story, stages, pause, results and tutorial. */
@RunWith(InGame.class)
public class GameFlowTest {

    /** Holds select through the story pages; returns the pages shown, in order. */
    private static String story() {
        StringBuilder pages = new StringBuilder();
        long t = Play.seconds(60);
        Play.press(Play.SELECT);
        while (!(Play.screen() instanceof StageScene)) {
            String p = "" + MenuScreen.textIndex;
            if (GameData.gameState == GameData.stateStage && MenuScreen.typeState != 3 && !pages.toString().endsWith(p)) pages.append(p);
            Play.until(t);
        }
        Play.release(Play.SELECT);
        return pages.toString();
    }

    /** Waits for stage n's start menu to open. */
    private static void startMenu(int n) {
        long t = Play.seconds(30);
        while (!(Play.screen() instanceof StageScene) || StageScene.stageIndex != n || StageScene.menuState != 5
                || StageScene.menuWipe != 0) Play.until(t);
    }

    /** Picks an item of the open start or pause menu. */
    private static void pick(int item) {
        if (item == 1) Play.tap(Play.DOWN);
        Play.tap(Play.SELECT);
    }

    /** Starts the stage from its start menu and waits out the countdown. */
    private static void play(int n) {
        startMenu(n);
        pick(0);
        long t = Play.seconds(30);
        while (StageScene.menuState != 0 || StageScene.launchTimer != 0) Play.until(t);
    }

    /** Presses the right soft key until the pause menu is open. */
    private static void pause() {
        long t = Play.seconds(30);
        while (StageScene.menuState != 6) {
            Play.tap(Play.RIGHT_SOFT);
            Play.until(t);
        }
        while (StageScene.menuWipe != 0) Play.until(t);
    }

    private static void moving() {
        int z = HugoPlayer.scrollX;
        long t = Play.seconds(30);
        while (HugoPlayer.scrollX == z) Play.until(t);
    }

    /** Puts the player near the end of the last lap until the stage ends. */
    private static void lastLap() {
        StageScene.lapCount = StageScene.lapTotal - 1;
        long t = Play.seconds(30);
        while (StageScene.menuState == 0) {
            if (HugoPlayer.scrollX < StageScene.segmentLength - 0x10000) HugoPlayer.scrollX = StageScene.segmentLength - 1024;
            Play.until(t);
        }
        assertEquals(StageScene.lapTotal, StageScene.lapCount);
    }

    private static void failed(int state) {
        assertEquals(state, StageScene.menuState);
        String m = GameData.strings[60];
        assertTrue(m.equals(StageScene.messageText) || m.equals(StageScene.pendingMessage));
    }

    private static void results() throws Exception {
        long t = Play.seconds(30);
        while (!Play.running("showResults")) Play.until(t);
    }

    /** Holds select until the results have closed. */
    private static void closeResults() throws Exception {
        long t = Play.seconds(30);
        Play.press(Play.SELECT);
        while (Play.running("showResults")) Play.until(t);
        Play.release(Play.SELECT);
    }

    /** Unlocked stages, stage to continue from and its lives, as saved in the record store. */
    private static int[] saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("highscore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        int[] v = {in.readInt(), in.readInt(), in.readInt()};
        rs.closeRecordStore();
        return v;
    }

    @Test
    public void newGameTellsTheStoryAndThePauseMenuResumesOrQuits() throws Exception {
        Play.toMenu(false);
        Play.choose(0);
        assertEquals("01234", story());
        play(0);
        assertFalse(StageScene.tutorial);
        assertEquals(1, StageScene.mode);
        assertArrayEquals(new int[] {0, 0, 6}, saved());
        moving();
        pause();
        int z = HugoPlayer.scrollX;
        Play.frames(5);
        assertEquals(z, HugoPlayer.scrollX);
        pick(0);
        moving();
        assertEquals(0, StageScene.menuState);
        pause();
        pick(1);
        Play.waitMenu(0);
        assertEquals(4, StageScene.menuState);
        // With progress saved, new game asks: the first answer starts over with the story.
        Play.choose(0);
        Play.waitMenu(9);
        Play.choose(0);
        assertEquals("01234", story());
        startMenu(0);
        assertEquals(6, HugoPlayer.lives);
    }

    @Test
    public void theLastLapEndsInSuccessAndTheResultsCountTheBonusAndUnlockTheNextStage() throws Exception {
        Play.toMenu(false);
        Play.choose(0);
        story();
        play(0);
        HugoPlayer.lives = 3;
        HugoPlayer.score = 4990;
        StageScene.targetBonus = 100;
        lastLap();
        assertEquals(1, StageScene.menuState);
        String m = GameData.strings[59];
        assertTrue(m.equals(StageScene.messageText) || m.equals(StageScene.pendingMessage));
        results();
        int lives = HugoPlayer.lives, bonus = StageScene.targetBonus;
        assertTrue(bonus >= 100);
        long t = Play.seconds(30);
        while (GameData.unlockedStages != 1) Play.until(t);
        assertEquals(4990 + bonus, HugoPlayer.score);
        assertEquals(0, StageScene.targetBonus);
        assertEquals(lives + 1, HugoPlayer.lives);
        assertEquals(1, saved()[0]);
        closeResults();
        startMenu(1);
        assertArrayEquals(new int[] {1, 1, lives + 1}, saved());
        // Quit at the start menu (no score, so no name entry); continue picks up the saved stage and lives.
        HugoPlayer.score = 0;
        pick(1);
        Play.waitMenu(0);
        Play.choose(0);
        Play.waitMenu(9);
        Play.choose(1);
        startMenu(1);
        assertEquals(lives + 1, HugoPlayer.lives);
    }

    @Test
    public void timeOutTooFewBombsAndNoLivesLeftFailTheStage() throws Exception {
        Play.toMenu(false);
        GameData.unlockedStages = 4;
        Play.choose(1);
        Play.waitMenu(1);
        Play.choose(1);
        play(1);
        assertEquals(2, StageScene.mode);
        long t = Play.seconds(30);
        while (StageScene.menuState == 0) {
            if (StageScene.pulseTimer > 1) StageScene.pulseTimer = 1;
            Play.until(t);
        }
        failed(2);
        // No results: back to the stage list.
        Play.waitMenu(1);
        Play.choose(3);
        play(3);
        assertEquals(0, StageScene.mode);
        HugoPlayer.collected = HugoPlayer.targetCount - 1;
        lastLap();
        failed(2);
        Play.waitMenu(1);
        Play.choose(0);
        play(0);
        HugoPlayer.lives = 1;
        t = Play.seconds(30);
        while (StageScene.menuState == 0) {
            // Segment type n + 1 has a hole in lane n alone.
            Arrays.fill(StageScene.segmentTypes, HugoPlayer.laneIndex + 1);
            Play.until(t);
        }
        failed(3);
        assertEquals(0, HugoPlayer.lives);
        results();
        closeResults();
        Play.waitMenu(1);
    }

    @Test
    public void theTutorialPlaysItselfUntilTheRightSoftKey() {
        Play.toMenu(false);
        Play.choose(4);
        // No key is pressed: the game steers (only steering tilts the player) and takes coins.
        long t = Play.seconds(60);
        boolean steered = false;
        while (GameData.gameState != GameData.stateTutorial || StageScene.actors == null || StageScene.targetBonus == 0 || !steered) {
            steered |= GameData.gameState == GameData.stateTutorial && HugoPlayer.tilt != 0;
            Play.until(t);
        }
        assertTrue(StageScene.tutorial);
        assertEquals(0, StageScene.stageIndex);
        assertEquals(GameData.strings[0], MenuScreen.textTable[8]);
        while (StageScene.menuState != 4) {
            Play.tap(Play.RIGHT_SOFT);
            Play.until(t);
        }
        Play.waitMenu(0);
        assertEquals(0, StageScene.stageIndex);
    }
}
