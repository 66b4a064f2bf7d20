/*
 * Drives the running game with key presses through Play and checks static state in MenuScreen,
 * GameData, StageScene, HugoPlayer and Game. Each wait loop calls Play.until with a deadline taken
 * from Play.seconds. The helpers build on each other: newGame picks the first main-menu item, uses
 * dialog to wait for the first story text, skips the story and then waits for the stage's start
 * menu to finish its wipe. The last test stops the game and starts a fresh one in its own class
 * loader through InGame. It then calls afterRestart there by reflection, so the statics it checks
 * belong to the new game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Title, menus, dialogs, pause and the saved table, played with keys on the running game. */
@RunWith(InGame.class)
public class FrontEndTest {

    /** Waits until the dialog's frame has slid up and shows the text. */
    private static void dialog(int text) throws Exception {
        // All three conditions must hold at once: the right text index is not enough, because the
        // dialog counts as shown only while runDialog runs and slideScreen has stopped.
        long t = Play.seconds(30);
        while (MenuScreen.textIndex != text || !Play.running("runDialog") || Play.running("slideScreen")) Play.until(t);
    }

    /**
     * Presses the key for the given number of frames, releases it and then lets four more frames
     * pass before the caller's next input.
     */
    private static void hold(int key, int frames) {
        Play.press(key);
        Play.frames(frames);
        Play.release(key);
        Play.frames(4);
    }

    /** New game from the main menu: skips the story and waits for the stage's start menu. */
    private static void newGame() throws Exception {
        Play.choose(0);
        dialog(0);
        Play.tap(Play.RIGHT_SOFT);
        long t = Play.seconds(30);
        // menuState 5 is the start menu, and menuWipe reaching 0 means its wipe is done.
        while (GameData.gameState != GameData.stateStage || StageScene.menuState != 5 || StageScene.menuWipe != 0)
            Play.until(t);
    }

    @Test
    public void withMusicOnTheIntroPlaysItsMelodyToTheEndAndTheTitleLeadsToTheMenu() {
        Play.startScreen();
        Play.tap(Play.SELECT);
        long t = Play.seconds(60);
        // 400 is Player.STARTED in the media API: this loop waits for the intro melody to start,
        // and the next one waits for it to stop.
        while (Game.introMusic == null || Game.introMusic.player == null || Game.introMusic.player.getState() != 400)
            Play.until(t);
        Player p = Game.introMusic.player;
        while (p.getState() == 400) Play.until(t);
        // Media time equal to the duration shows that the melody ran to its end rather than being
        // cut short.
        assertEquals(p.getDuration(), p.getMediaTime());
        // The title then leads to the main menu with the cursor on its first item, and the game
        // music starts afterwards.
        assertEquals(0, Play.waitMenu(0).cursor);
        while (Game.music.player == null || Game.music.player.getState() != 400) Play.until(t);
    }

    @Test
    public void theMainMenuCursorMovesAndBackQuits() {
        // toMenu(false) leaves music off, as the next test asserts.
        Play.toMenu(false);
        Play.tap(Play.DOWN);
        assertEquals(1, Play.menu().cursor);
        // Right soft in the main menu ends the game, which shows as Game.instance going null.
        Play.tap(Play.RIGHT_SOFT);
        long t = Play.seconds(30);
        while (Game.instance != null) Play.until(t);
    }

    @Test
    public void answeringNoTurnsMusicOffAndOptionsToggleMusicAndSound() {
        Play.toMenu(false);
        assertFalse(GameData.musicOn);
        // Item 2 opens the options menu (menu 2). Each select on its first row flips
        // GameData.musicOn, and the loops wait for the music player to start and then to stop.
        Play.choose(2);
        Play.waitMenu(2);
        Play.tap(Play.SELECT);
        assertTrue(GameData.musicOn);
        long t = Play.seconds(30);
        while (Game.music.player == null || Game.music.player.getState() != 400) Play.until(t);
        Play.tap(Play.SELECT);
        assertFalse(GameData.musicOn);
        while (Game.music.player.getState() == 400) Play.until(t);
        // The second row flips sfxOn, and while sound is off its label ends with strings[95].
        Play.tap(Play.DOWN);
        Play.tap(Play.SELECT);
        assertFalse(GameData.sfxOn);
        assertTrue(MenuScreen.menuItems[1].endsWith(GameData.strings[95]));
        Play.tap(Play.SELECT);
        assertTrue(GameData.sfxOn);
        // Back returns to the main menu with the cursor still on the options item.
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(2, Play.waitMenu(0).cursor);
    }

    @Test
    public void highScoresAreEmptyAtFirstAndListAnAddedScore() throws Exception {
        Play.toMenu(false);
        // Item 3 shows the score table as dialog 6; with no scores its text ends with strings[21].
        Play.choose(3);
        dialog(6);
        assertTrue(MenuScreen.textTable[6].endsWith(GameData.strings[21]));
        Play.tap(Play.RIGHT_SOFT);
        Play.waitMenu(0);
        // The table is reloaded, changed and saved outside the menu. Reopening item 3 rebuilds
        // textTable[6] from it, and each row is the score padded to eight columns followed by the
        // name.
        GameData.loadHighScores(false);
        GameData.addHighScore(500, "ABC");
        GameData.saveHighScores();
        Play.choose(3);
        long t = Play.seconds(30);
        while (MenuScreen.textTable[6].indexOf("\n500     ABC") < 0) Play.until(t);
        assertTrue(Play.running("runDialog"));
    }

    @Test
    public void infoDialogOpensAndSelectClosesIt() throws Exception {
        Play.toMenu(false);
        // Info is item 5 and dialog 5; select is tapped until runDialog ends, and the cursor is
        // then back on item 5.
        Play.choose(5);
        dialog(5);
        long t = Play.seconds(60);
        while (Play.running("runDialog")) {
            Play.tap(Play.SELECT);
            Play.until(t);
        }
        assertEquals(5, Play.waitMenu(0).cursor);
    }

    @Test
    public void stageSelectNeedsAnUnlockedStageAndOffersEachOne() throws Exception {
        Play.toMenu(false);
        // With no unlocked stages, item 1 shows dialog 7 instead of the stage list.
        Play.choose(1);
        dialog(7);
        Play.tap(Play.RIGHT_SOFT);
        Play.waitMenu(0);
        GameData.unlockedStages = 3;
        GameData.savedStage = 1;
        GameData.savedLives = 4;
        // Three unlocked stages give a list of three. The cursor stops at the last item instead of
        // wrapping, so four downs from 0 go 1, 2, 2, 2.
        Play.choose(1);
        MenuScreen m = Play.waitMenu(1);
        assertEquals(3, m.itemCount);
        for (int i = 0; i < 4; i++) Play.tap(Play.DOWN);
        assertEquals(2, m.cursor);
        Play.tap(Play.SELECT);
        long t = Play.seconds(30);
        while (GameData.gameState != GameData.stateStage || StageScene.stageIndex != 2 || StageScene.menuState != 5) Play.until(t);
        // The chosen stage leaves the saved stage to continue from and its lives as they were.
        assertEquals(1, GameData.savedStage);
        assertEquals(4, GameData.savedLives);
    }

    @Test
    public void keyCombo112InTheMainMenuOpensItsDialog() throws Exception {
        Play.toMenu(false);
        assertNull(MenuScreen.textTable[10]);
        // Key codes 49 and 50 are the MIDP number keys 1 and 2; textTable[10] stays null until
        // this combination fills it.
        Play.tap(49);
        Play.tap(49);
        Play.tap(50);
        dialog(10);
        assertNotNull(MenuScreen.textTable[10]);
        Play.tap(Play.RIGHT_SOFT);
        Play.waitMenu(0);
    }

    @Test
    public void pausingTheMidletFreezesTheStageAndResumingContinues() throws Exception {
        // toMenu(true) turns music on, so pausing can show musicOn going false and resuming can
        // show it coming back.
        Play.toMenu(true);
        newGame();
        // Select starts the stage; menuState 0 together with launchTimer 0 means play has begun.
        Play.tap(Play.SELECT);
        long t = Play.seconds(30);
        while (StageScene.menuState != 0 || StageScene.launchTimer != 0) Play.until(t);
        // pauseApp switches the stage to the pause menu (state 6). Ten frames later scrollX must
        // be unchanged, and after startApp, select resumes play until the scroll moves again.
        Game.instance.pauseApp();
        assertEquals(6, StageScene.menuState);
        assertFalse(GameData.musicOn);
        int x = HugoPlayer.scrollX;
        Play.frames(10);
        Game.instance.startApp();
        assertTrue(GameData.musicOn);
        while (StageScene.menuWipe != 0) Play.until(t);
        assertEquals(x, HugoPlayer.scrollX);
        Play.tap(Play.SELECT);
        while (StageScene.menuState != 0 || HugoPlayer.scrollX == x) Play.until(t);
    }

    @Test
    public void aQuitStageWithAHighScoreAsksANameSavesItAndARestartKeepsIt() throws Throwable {
        Play.toMenu(false);
        newGame();
        // A nonzero score is set; down and select pick the start menu's quit item, which leads to
        // name entry.
        HugoPlayer.score = 4321;
        Play.tap(Play.DOWN);
        Play.tap(Play.SELECT);
        long t = Play.seconds(60);
        while (!Play.running("enterName")) Play.until(t);
        // The first select takes the letter under the starting cursor, A in the saved row. The
        // last select, on the end key, finishes the name AL.
        Play.tap(Play.SELECT);
        hold(Play.RIGHT, 100); // the cursor stops at the grid's right edge: L, and below it the end key
        Play.tap(Play.SELECT);
        hold(Play.DOWN, 50);
        Play.tap(Play.SELECT);
        dialog(6);
        int score = HugoPlayer.score;
        // The score is read back after name entry; it must head the table and appear as the last
        // row of dialog 6, padded to eight columns.
        assertEquals(score, GameData.highScores[0]);
        String row = score + "";
        while (row.length() < 8) row += " ";
        assertTrue(MenuScreen.textTable[6].endsWith("\n" + row + "AL"));
        Play.tap(Play.RIGHT_SOFT);
        Play.waitMenu(0);
        // The game is stopped by hand, then a fresh emulator loads this class again, so
        // afterRestart runs against the new game's statics.
        InGame.stopGame(Game.class);
        Game.instance = null; // stopped: nothing left for the runner to stop
        Class<?> again = InGame.start(InGame.emulator()).loadClass("FrontEndTest");
        try {
            again.getDeclaredMethod("afterRestart", int.class).invoke(null, score);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective call so that an assertion failure inside afterRestart fails
            // this test as itself.
            throw e.getCause();
        } finally {
            // The restarted game is stopped whether or not its checks pass.
            InGame.stopGame(again);
        }
    }

    /**
     * Runs in the restarted game: the top score and six saved lives have survived, and new game
     * now opens menu 9 because progress is saved.
     */
    public static void afterRestart(int score) {
        Play.toMenu(false);
        assertEquals(score, GameData.highScores[0]);
        assertEquals(6, GameData.savedLives);
        Play.choose(0);
        Play.waitMenu(9);
    }
}
