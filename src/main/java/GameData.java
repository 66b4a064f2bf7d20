/*
 * Holds the game's shared static state and helpers: sound and vibration flags, the current game
 * state, loaded text, the saved high-score table and fixed-point math. init loads strings.txt into
 * strings, copies eight entries into MenuScreen.textTable, then reads the "highscore" record
 * store. loadHighScores and saveHighScores share one twelve-record layout. addHighScore keeps
 * highScores in descending order and moves the names with their scores. The math helpers work in
 * 10-bit fixed point, where 1024 stands for 1.0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameData {
    /**
     * Must be assigned before randomInt is called; nothing in this class creates it.
     */
    public static Random random;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean musicBeforePause;
    public static boolean sfxBeforePause;
    public static boolean vibrationOn;
    public static int stateStartup = 0;
    public static int stateIntro = 2;
    public static int stateTitle = 3;
    public static int stateMenu = 4;
    public static int stateTutorial = 5;
    public static int stateStage = 6;
    public static int gameState = stateStartup;
    public static boolean paused = false;
    private static RecordStore recordStore = null;
    public static String[] highScoreNames;
    public static int[] highScores;
    public static int unlockedStages;
    public static int savedStage;
    public static int savedLives;
    public static String[] strings;

    /**
     * Order matters: strings must be loaded before loadHighScores, whose defaults use strings[98].
     * highScores must be allocated before it too, because loading writes into the existing array.
     * textTable slots 6, 8 and 10 are not filled here.
     */
    public static void init() {
        musicOn = true;
        sfxOn = true;
        loadStrings();
        MenuScreen.textTable[0] = GameData.strings[102];
        MenuScreen.textTable[1] = GameData.strings[103];
        MenuScreen.textTable[2] = GameData.strings[104];
        MenuScreen.textTable[3] = GameData.strings[105];
        MenuScreen.textTable[4] = GameData.strings[106];
        MenuScreen.textTable[5] = GameData.strings[107];
        MenuScreen.textTable[7] = GameData.strings[108];
        MenuScreen.textTable[9] = GameData.strings[109];
        highScores = new int[10];
        loadHighScores(true);
        highScoreNames = null;
    }

    /**
     * With loadProgress false only the scores and names are read, and the three progress fields
     * keep their current values. If the store cannot be opened, all ten scores become 0 and all
     * ten names become strings[98].
     */
    public static void loadHighScores(boolean loadProgress) {
        int count = 10;
        highScoreNames = new String[count];
        try {
            // With false a missing store is not created; the call throws and control goes to the
            // defaults in the catch.
            recordStore = RecordStore.openRecordStore("highscore", false);
        } catch (Exception e) {
            if (loadProgress) {
                unlockedStages = 0;
                savedStage = 0;
                savedLives = 0;
            }
            for (int i = 0; i < count; i++) {
                highScores[i] = 0;
                highScoreNames[i] = strings[98];
            }
            return;
        }
        try {
            if (loadProgress) {
                // layout of the "highscore" store: record 1 holds unlockedStages, savedStage and
                // savedLives as ints, record 2 the ten scores, records 3..12 the ten names
                ByteArrayInputStream bao = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream din = new DataInputStream(bao);
                unlockedStages = din.readInt();
                savedStage = din.readInt();
                savedLives = din.readInt();
                din.close();
                bao.close();
            }
            ByteArrayInputStream bao = new ByteArrayInputStream(recordStore.getRecord(2));
            DataInputStream din = new DataInputStream(bao);
            for (int i = 0; i < count; i++)
                highScores[i] = din.readInt();
            din.close();
            bao.close();
            for (int i = 0; i < count; i++) {
                // Names are decoded with the platform default encoding, which matches getBytes in
                // saveHighScores.
                byte[] record = recordStore.getRecord(i + 3);
                highScoreNames[i] = new String(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // a missing or short record leaves the names it did not give as strings[98]
            for (int i = 0; i < count; i++)
                if (highScoreNames[i] == null)
                    highScoreNames[i] = strings[98];
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rewrites the whole store. Any existing "highscore" store is deleted first, so the new store
     * numbers its records from 1 and gives the ids 1, 2 and 3 to 12 that loadHighScores reads.
     * Every name must be non-null: a null throws in getBytes, and the catch only closes the store,
     * keeping the records added so far.
     */
    public static void saveHighScores() {
        if (RecordStore.listRecordStores() != null)
            try {
                RecordStore.deleteRecordStore("highscore");
            } catch (Exception e) {
            }
        try {
            recordStore = RecordStore.openRecordStore("highscore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(12);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(unlockedStages);
            dos.writeInt(savedStage);
            dos.writeInt(savedLives);
            byte buf[] = baos.toByteArray();
            recordStore.addRecord(buf, 0, buf.length);
            dos.close();
            baos.close();
            baos = new ByteArrayOutputStream(40);
            dos = new DataOutputStream(baos);
            for (int i = 0; i < 10; i++)
                dos.writeInt(highScores[i]);
            buf = baos.toByteArray();
            recordStore.addRecord(buf, 0, buf.length);
            dos.close();
            baos.close();
            for (int i = 0; i < 10; i++) {
                buf = highScoreNames[i].getBytes();
                recordStore.addRecord(buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A score of 0 or less, or one below the tenth entry, is ignored, and a tie goes above the
     * equal scores already there. Example: with {90,80,70,60,50,40,30,20,10,5} and 45, the scan
     * stops at index 4 because 50 > 45, so the insert index is 5. Entries 5..8 move down one slot,
     * the old 5 is dropped, and 45 lands at index 5.
     */
    public static void addHighScore(int score, String name) {
        if (score <= 0 || score < highScores[9]) {
            return;
        }
        int index;
        // Walks up from the bottom while the new score is at least the entry, so index stops on
        // the last entry that beats it, or at -1.
        for (index = 9; index >= 0 && score >= highScores[index]; index--);
        if (++index == 10) {
            return;
        }
        for (int j = 9; j > index; j--) {
            highScores[j] = highScores[j - 1];
            highScoreNames[j] = highScoreNames[j - 1];
        }
        highScores[index] = score;
        highScoreNames[index] = name;
    }

    /**
     * skips leading CR/LF, then reads to the next CR/LF or the end of the stream. A backslash
     * followed by n gives a newline, followed by a quote gives a quote, and any other escaped
     * character is dropped.
     * Bytes pass through a signed byte, so values above 127 become chars from 0xFF80 up
     */
    private static String readLine(InputStream input) {
        // Starting at 10 (LF) makes the skip loop read at least one byte. A failed read leaves ch
        // at its previous value.
        int ch = 10;
        String result = "";
        while (ch == 10 || ch == 13) {
            try {
                ch = input.read();
            } catch (Exception e) {
            }
        }
        while (ch != 10 && ch != 13 && ch != -1) {
            if (ch != 92) {
                result += (char) (byte) ch;
                try {
                    ch = input.read();
                } catch (Exception e) {
                }
            }
            // This test runs again in the same pass, so a backslash read right after a plain
            // character is handled at once. After an escape the following byte is read, so a
            // backslash at the end of the stream just ends the line.
            if (ch == 92) {
                try {
                    ch = input.read();
                } catch (Exception e) {
                }
                if (ch == 110) {
                    result += '\n';
                } else {
                    if (ch == 34)
                        result += '"';
                }
                try {
                    ch = input.read();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * readLine skips blank lines, so entry i is the i-th non-empty line. Entries past the end of
     * the file are empty
     */
    private static void loadStrings() {
        int count = 110;
        strings = new String[count];
        InputStream input;
        try {
            // String.class with an absolute path loads the file from the root of the application's
            // resources.
            input = "/strings.txt".getClass().getResourceAsStream("/strings.txt");
        } catch (Exception e) {
            input = null;
        }
        for (int i = 0; i < count; i++)
            strings[i] = readLine(input);
        try {
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * 91 entries cover 0 to 90 degrees scaled by 1024, running from 1024 down to 0, which is the
     * cosine of each degree; entry 60 is 511, about 1024 × 0.5.
     */
    public static final short[] sinTable = new short[]{ 1024, 1023, 1023, 1022, 1021, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1001, 997, 993, 989, 984, 979, 973, 968, 962, 955, 949, 942, 935, 928, 920, 912, 904, 895, 886, 877, 868, 858, 848, 838, 828, 817, 806, 795, 784, 772, 760, 748, 736, 724, 711, 698, 685, 671, 658, 644, 630, 616, 601, 587, 572, 557, 542, 527, 511, 496, 480, 464, 448, 432, 416, 400, 383, 366, 350, 333, 316, 299, 282, 265, 247, 230, 212, 195, 177, 160, 142, 124, 107, 89, 71, 53, 35, 17, 0 };

    /**
     * The angle is in fixed point where 3216 maps to 180 degrees: mulFixed by 184320 (180 × 1024),
     * then divFixed by 3216 and >> 10 give whole degrees. Example: 1608 → 289440 → 92160 → 90
     * degrees. Using the table's symmetry it returns 1024 × cos(degrees), so sin(0) is 1024 and
     * sin(1608) is 0.
     */
    public static final int sin(int angle) {
        int degrees = GameData.divFixed(GameData.mulFixed(angle, 184320), 3216) >> 10;
        // Example: -90 gives -90 + 360 = 270; -360 gives 360, which the next test folds to 0.
        if (degrees < 0)
            degrees = degrees % 360 + 360;
        if (degrees > 359)
            degrees %= 360;
        if (degrees <= 90)
            return sinTable[degrees];
        else {
            if (degrees <= 180)
                return -sinTable[180 - degrees];
            if (degrees <= 270)
                return -sinTable[degrees - 180];
            else
                return sinTable[360 - degrees];
        }
    }

    public static final int cos(int angle) {
        // Shifts the angle back by 1608, which is 90 degrees in this scale, so with the table
        // above it returns 1024 × sin of the angle: cos(1608) is sin(0), which is 1024.
        return GameData.sin(angle - 1608);
    }

    public static final int abs(int value) {
        // Branch-free absolute value: sign is 0 or -1, and (v ^ -1) - (-1) equals -v.
        // Integer.MIN_VALUE stays negative.
        int sign = value >> 31;
        return (value ^ sign) - sign;
    }

    /**
     * The result lies in 0..max-1 because the remainder's magnitude is below max before the sign
     * is removed. A max of 0 throws ArithmeticException.
     */
    public static final int randomInt(int max) {
        int value = random.nextInt() % max;
        int sign = value >> 31;
        return (value ^ sign) - sign;
    }

    public static final int min(int a, int b) {
        if (a < b)
            return a;
        else
            return b;
    }

    public static final int max(int a, int b) {
        if (a > b)
            return a;
        else
            return b;
    }

    /**
     * The long product is shifted back by 10, so mulFixed(2048, 512) is 1024 (2.0 × 0.5 = 1.0).
     * The int cast drops the high bits of results outside int range.
     */
    public static final int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 10);
    }

    /**
     * The dividend is widened and shifted by 10 first, so divFixed(1024, 2048) is 512. A b of 0
     * throws ArithmeticException.
     */
    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 10) / b);
    }
}
