import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of StageScene with the game thread halted. */
@RunWith(InGame.class)
public class StageSceneTest {

    private static void start() {
        Play.halt();
        StageScene.loadSprites();
        StageScene.initPlayer();
        StageScene.startStage(0, false);
        StageScene.messageState = -1;
        StageScene.pendingMessage = "";
    }

    private static Field field(String name) throws Exception {
        Field f = StageScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) field("spawn" + name).get(null);
    }

    private static int[] a(int... v) {
        return v;
    }

    private static void update(int frames) {
        for (int f = 0; f < frames; f++) StageScene.update();
    }

    @Test
    public void loadStageReadsHeaderRunsTrackAndSpawnRecords() throws Exception {
        start();
        int l = StageScene.segmentLength;
        assertArrayEquals(a(128, 4096 << 10, 0, 1, 1),
                a(StageScene.segmentCount, l, StageScene.worldType, StageScene.mode, StageScene.lapTotal));
        int[][] runs = {{0, 7, 0}, {8, 9, 14}, {10, 55, 0}, {56, 58, 1}, {59, 63, 0}, {64, 64, 19}, {72, 73, 16}, {112, 114, 4}, {115, 127, 0}};
        for (int[] r : runs) for (int i = r[0]; i <= r[1]; i++) assertEquals("segment " + i, r[2], StageScene.segmentTypes[i]);
        // Stage deltas count 4 times; X is interpolated in a segment and wraps after a lap.
        int z = (15 * 32 + 8) << 10;
        assertArrayEquals(a(500, 3000, 1500 + 46 * 8, 1500 + 46 * 8),
                a(StageScene.trackX(14 << 15), StageScene.trackX(16 << 15), StageScene.trackX(z), StageScene.trackX(z + l)));
        // In mode 1 the track keeps falling by an eighth of the distance, lap after lap.
        int y = (70 * 32 + 16) << 10;
        assertArrayEquals(a(638 - (y >> 3), 638 - ((y + l) >> 3)), a(StageScene.trackY(y), StageScene.trackY(y + l)));
        StageScene.mode = 0;
        assertArrayEquals(a(640, 640), a(StageScene.trackY(y), StageScene.trackY(y + l)));
        assertArrayEquals(a(4, 1, 1, 1, 1, 1, 4, 1, 4), ints("Types"));
        assertArrayEquals(a(0, 12, -12, 0, 36, 12, 0, -36, 0), ints("Lanes"));
        assertArrayEquals(a(0, 0, 0, -2, 0, 25, 0, 0, 0), ints("Heights"));
        assertArrayEquals(a(700, 1000, 1100, 1650, 2700, 2800, 3000, 3500, 3800), ints("Positions"));
        // A tutorial: its own file, deltas as stored, 2 laps. Mode 1 skips the mode's byte.
        StageScene.startStage(0, true);
        assertArrayEquals(a(2, 1500 + 46 * 8, 1400), a(StageScene.lapTotal, StageScene.trackX(z), ints("Positions")[3]));
        StageScene.startStage(10, false);
        assertArrayEquals(a(2, 1, -1, 2), a(StageScene.worldType, StageScene.mode, HugoPlayer.targetCount, StageScene.lapTotal));
    }

    @Test
    public void spawnAppendsRemoveShiftsAndUpdateKeepsTheListFarthestFirst() throws Exception {
        start();
        StageScene.launchTimer = 0;
        assertArrayEquals(a(0, 1, 0), a(StageScene.spawn(1, 0, 0, 900 << 10),
                StageScene.spawn(1, 5 << 10, 0, 800 << 10), StageScene.spawn(4, 0, 0, 850 << 10)));
        TrackObject[] s = StageScene.actors;
        TrackObject b = s[1];
        StageScene.removeActor(1);
        assertEquals(2, StageScene.actorCount);
        assertTrue(s[1] instanceof FenceObject && s[2] == null && !b.active);
        // The freed pool object is taken again.
        assertEquals(1, StageScene.spawn(1, 0, 0, 1000 << 10));
        assertSame(b, s[2]);
        // A negative bottom schedules a run of falling pickups instead.
        assertEquals(-1, StageScene.spawn(1, 0, -2048, 1650 << 10));
        assertArrayEquals(a(3, 1, 51, 71), a(StageScene.actorCount, StageScene.speedState, StageScene.bonusStart, StageScene.bonusEnd));
        StageScene.speedState = 0;

        // A frame drops what the camera reached, spawns the first record and sorts.
        StageScene.spawn(1, 0, 0, 5 << 10);
        update(1);
        assertEquals(4, StageScene.actorCount);
        assertArrayEquals(a(1000 << 10, 900 << 10, 850 << 10, 700 << 10), a(s[0].distance, s[1].distance, s[2].distance, s[3].distance));
        assertSame(b, s[0]);
        // Only within the next 1024 units: the third record, at 1100, waits.
        update(2);
        assertEquals(5, StageScene.actorCount);
        // After the last record the next is the first again.
        field("spawnIndex").setInt(null, 8);
        HugoPlayer.scrollX = 3000 << 10;
        update(1);
        assertTrue(s[0] instanceof FenceObject);
        assertArrayEquals(a(1, 3800 << 10, 0), a(StageScene.actorCount, s[0].distance, field("spawnIndex").getInt(null)));
    }

    private static String msg() {
        return StageScene.messageState + " " + StageScene.messageText + " " + StageScene.pendingMessage;
    }

    @Test
    public void oneMessageWaitsAndShowsWhenTheCurrentOneHasLeft() {
        start();
        int w = MainCanvas.screenWidth;
        StageScene.showMessage("A");
        assertEquals(w, StageScene.messageTimer);
        StageScene.showMessage("B");
        StageScene.showMessage("C");
        assertEquals("0 A C", msg());
        for (int f = 0; f < 50 && StageScene.messageState == 0; f++) StageScene.updateMessage();
        assertEquals(w / 2, StageScene.messageX);
        for (int f = 0; f < 30; f++) StageScene.updateMessage();
        assertEquals("2 A C", msg());
        StageScene.updateMessage();
        assertEquals("1 A C", msg());
        for (int f = 0; f < 50 && StageScene.messageState == 1; f++) StageScene.updateMessage();
        assertEquals("0 C ", msg());
        for (int f = 0; f < 200 && StageScene.messageState != -1; f++) StageScene.updateMessage();
        assertEquals("-1 C ", msg());
        StageScene.showMessage("D");
        assertEquals("0 D ", msg());
    }

    /** Keys held while the bar opens are not taken. */
    private static void open(int keys) {
        MainCanvas.keyState = keys;
        update(8);
        assertArrayEquals(a(0, 0), a(StageScene.menuSelection, StageScene.menuWipe));
    }

    /** Keys for a frame, then 7 frames for the bar to close. */
    private static void choose(int keys, int state) {
        MainCanvas.keyState = keys;
        update(1);
        assertEquals(0, MainCanvas.keyState);
        update(6);
        assertEquals(state, StageScene.menuState);
        update(1);
    }

    @Test
    public void startAndPauseMenusResumeOrQuit() {
        start();
        MainCanvas.keyState = 0;
        update(1);
        assertArrayEquals(a(5, 32, 79), a(StageScene.menuState, StageScene.menuWipe, StageScene.launchTimer));
        // Down and up pick, select closes the bar and the countdown goes on.
        open(0x40);
        update(1);
        int down = StageScene.menuSelection;
        MainCanvas.keyState = 2;
        update(1);
        assertArrayEquals(a(1, 0), a(down, StageScene.menuSelection));
        choose(0x100, 5);
        assertArrayEquals(a(0, 79), a(StageScene.menuState, StageScene.launchTimer));
        update(1);
        assertEquals(78, StageScene.launchTimer);

        // The right soft key pauses; the second choice and the left soft key quit.
        MainCanvas.keyState = 0x400;
        update(1);
        assertArrayEquals(a(6, 32), a(StageScene.menuState, StageScene.menuWipe));
        open(0);
        MainCanvas.keyState = 0x40;
        update(1);
        choose(0x200, 6);
        assertEquals(4, StageScene.menuState);
    }
}
