/*
 * Calls GameData directly after Play.halt has stopped the game thread, so nothing else changes its
 * statics between calls. The scores helper swaps in whole arrays to set up each case, and the
 * angle helpers turn degrees into the tables' unit. readLine is private and is reached by
 * reflection. The record-store test deletes the store first so that the first load starts from
 * nothing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of GameData (scores, tables, texts, record store) with the game thread halted. */
@RunWith(InGame.class)
public class GameDataTest {

    /**
     * Both arrays are replaced outright, so each case starts from exactly the given table; the
     * record-store test also passes null names before a load refills them.
     */
    private static void scores(int[] s, String[] n) {
        GameData.highScores = s;
        GameData.highScoreNames = n;
    }

    @Test
    public void highScoresStayInOrderAndATieRanksAboveOlderScores() {
        Play.halt();
        scores(new int[] {50, 40, 40, 0, 0, 0, 0, 0, 0, 0}, new String[] {"a", "b", "c", "", "", "", "", "", "", ""});
        // 40 ties with b and c and goes above both, so the names read a, d, b, c.
        GameData.addHighScore(40, "d");
        assertArrayEquals(new int[] {50, 40, 40, 40, 0, 0, 0, 0, 0, 0}, GameData.highScores);
        assertArrayEquals(new String[] {"a", "d", "b", "c"}, java.util.Arrays.copyOf(GameData.highScoreNames, 4));
        GameData.addHighScore(60, "e");
        assertEquals("e", GameData.highScoreNames[0]);
        assertEquals(60, GameData.highScores[0]);
        // Scores of 0 and -5 are not entered, so the empty sixth slot keeps its empty name.
        GameData.addHighScore(0, "z");
        GameData.addHighScore(-5, "z");
        assertEquals("", GameData.highScoreNames[5]);
        // A full list: lower scores stay out, a tie with the last pushes it out, the last drops.
        int[] full = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
        scores(full.clone(), new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
        // 9 is below the last entry, 10, and stays out. 10 ties it and takes its place, so the
        // scores stay the same while the name becomes y.
        GameData.addHighScore(9, "x");
        assertArrayEquals(full, GameData.highScores);
        GameData.addHighScore(10, "y");
        assertArrayEquals(full, GameData.highScores);
        assertEquals("y", GameData.highScoreNames[9]);
        // 55 lands at index 5 and pushes 50 and everything after it down one place. The last
        // entry, y, drops out, so 5 moves to index 6 and 8 ends at index 9.
        GameData.addHighScore(55, "m");
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 55, 50, 40, 30, 20}, GameData.highScores);
        assertEquals("m", GameData.highScoreNames[5]);
        assertEquals("5", GameData.highScoreNames[6]);
        assertEquals("8", GameData.highScoreNames[9]);
    }

    /** The angle, in the tables' unit (1024 per radian), that folds to exactly d degrees. */
    private static int sin(int d) {
        // 3216 units make half a turn, so d degrees is d*3216/180 rounded up. Negating,
        // floor-dividing and negating again is a ceiling division: 1 degree gives 18 and -1 gives
        // -17.
        return GameData.sin(-Math.floorDiv(-d * 3216, 180));
    }

    private static int cos(int d) {
        return GameData.cos(-Math.floorDiv(-d * 3216, 180));
    }

    @Test
    public void sinAndCosFoldOverTheQuadrantsAQuarterTurnApart() {
        Play.halt();
        // These points fix the tables' scale: 1024 is full size and 1608 is a quarter turn.
        assertEquals(1024, GameData.sin(0));
        assertEquals(0, GameData.sin(1608));
        assertEquals(-1024, GameData.sin(3216));
        assertEquals(0, GameData.cos(0));
        assertEquals(1024, GameData.cos(1608));
        for (int d = 0; d <= 90; d++) {
            // sinTable[d] is the value at d degrees; each case below must fold back onto that
            // entry with the right sign.
            int t = GameData.sinTable[d];
            String at = "deg " + d;
            assertEquals(at, t, sin(d));
            assertEquals(at, -t, sin(180 - d));
            assertEquals(at, -t, sin(180 + d));
            assertEquals(at, t, sin(360 - d));
            // sin is even and repeats every full turn, both ways.
            assertEquals(at, t, sin(-d));
            assertEquals(at, t, sin(d + 360));
            assertEquals(at, -t, sin(d - 180));
            assertEquals(at, -t, sin(-d - 180 - 720));
            // cos is sin a quarter turn later, so it is odd.
            assertEquals(at, t, cos(90 + d));
            assertEquals(at, t, cos(90 - d));
            assertEquals(at, -t, cos(-90 - d));
            // Links the two functions at every step: cos of d+360 must equal sin ninety degrees
            // earlier.
            assertEquals(at, sin(d - 90 + 360), cos(d + 360));
        }
    }

    @Test(timeout = 60000)
    public void readLineSkipsBlankLinesAndUnescapes() throws Exception {
        Play.halt();
        // readLine is private, so it is called through reflection, each call reading the next line
        // of the same stream.
        Method m = GameData.class.getDeclaredMethod("readLine", InputStream.class);
        m.setAccessible(true);
        // The leading CR LF and LF lines are skipped. Backslash-n becomes a newline,
        // backslash-quote a quote and backslash-x just x, so the first line reads ab, newline, cd,
        // quote, e, f.
        byte[] b = "\r\n\nab\\ncd\\\"e\\xf\r\n\r\nnext\\n\n\u00e9z\n".getBytes("ISO-8859-1");
        InputStream in = new ByteArrayInputStream(b);
        assertEquals("ab\ncd\"ef", m.invoke(null, in));
        assertEquals("next\n", m.invoke(null, in));
        // Bytes go through a signed byte: 0xE9 becomes 0xFFE9.
        assertEquals("\uffe9z", m.invoke(null, in));
        // The end of the stream ends the last line, and every line read after it is empty.
        in = new ByteArrayInputStream("last\u00ff".getBytes("ISO-8859-1"));
        // The 0xFF byte becomes char 0xFFFF like any high byte and does not end the input; once
        // the stream is used up, readLine returns the empty string.
        assertEquals("last\uffff", m.invoke(null, in));
        assertEquals("", m.invoke(null, in));
        // The text table loaded at start-up holds 110 strings.
        assertEquals(110, GameData.strings.length);
    }

    @Test
    public void theRecordStoreKeepsProgressScoresAndNames() throws Exception {
        Play.halt();
        try {
            // The store is removed so the first load finds nothing; the exception thrown when no
            // store exists yet is ignored.
            RecordStore.deleteRecordStore("highscore");
        } catch (Exception e) {
            // none yet
        }
        GameData.unlockedStages = 9;
        // Loading with progress from an empty store resets unlockedStages from 9 to 0 and zeroes
        // the scores; the names default to strings[98], as the last slot shows.
        GameData.loadHighScores(true);
        assertEquals(0, GameData.unlockedStages);
        assertEquals(0, GameData.highScores[0]);
        assertEquals(GameData.strings[98], GameData.highScoreNames[9]);

        int[] s = {900, 800, 700, 600, 500, 400, 300, 200, 100, 1};
        String[] n = {"n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9"};
        scores(s.clone(), n.clone());
        GameData.unlockedStages = 7;
        GameData.savedStage = 3;
        GameData.savedLives = 5;
        // Save, then wipe memory, then load: the progress and the whole table must come back
        // unchanged.
        GameData.saveHighScores();
        scores(new int[10], null);
        GameData.unlockedStages = GameData.savedStage = GameData.savedLives = 0;
        GameData.loadHighScores(true);
        assertArrayEquals(s, GameData.highScores);
        assertArrayEquals(n, GameData.highScoreNames);
        assertEquals(7, GameData.unlockedStages);
        assertEquals(3, GameData.savedStage);
        assertEquals(5, GameData.savedLives);
        // Without progress only the table is read; a second save replaces the first.
        GameData.addHighScore(850, "new");
        GameData.unlockedStages = 8;
        GameData.saveHighScores();
        GameData.unlockedStages = 1;
        scores(new int[10], null);
        // loadHighScores(false) reads only the table and leaves unlockedStages at 1. The later
        // load with progress brings back the 8 written by the second save.
        GameData.loadHighScores(false);
        assertEquals(1, GameData.unlockedStages);
        assertEquals(850, GameData.highScores[1]);
        assertEquals("new", GameData.highScoreNames[1]);
        assertEquals(100, GameData.highScores[9]);
        GameData.loadHighScores(true);
        assertEquals(8, GameData.unlockedStages);
    }
}
