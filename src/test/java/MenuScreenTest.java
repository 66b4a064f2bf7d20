/*
 * Drives MenuScreen.update frame by frame from the test thread after Play.halt has stopped the
 * game thread, with each frame's held keys put in MainCanvas.keyState first. The press helper
 * waits for the slide-in, gives one frame of keys and runs the slide-out. It returns the screen
 * type the menu becomes. The tests use it to check which screen each row and BACK lead to, that
 * the cursor stops at the ends, and that a held key acts once.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of MenuScreen.update, with the game thread halted and the menu driven frame by frame. */
@RunWith(InGame.class)
public class MenuScreenTest {
    /**
     * Bit flags for MainCanvas.keyState; several keys can be held together by or-ing them.
     */
    private static final int UP = 2, DOWN = 64, FIRE = 256, SOFT = 512, BACK = 1024;

    private static MenuScreen menu(int type) {
        MenuScreen m = new MenuScreen();
        m.showScreen(type);
        return m;
    }

    /** One frame of the menu loop with these keys held. */
    private static void frame(MenuScreen m, int keys) {
        MainCanvas.keyState = keys;
        m.update();
    }

    /**
     * Slides the menu in, presses the keys for a frame and runs the slide out: the screen the menu
     * turns into, built only once the frame is back at its starting offset.
     */
    private static int press(MenuScreen m, int keys) {
        // Each loop is capped at 100 frames, so a menu that never settles ends the test through
        // the asserts instead of hanging it.
        int type = m.screenType, start = m.slideOffset;
        for (int i = 0; i < 100 && m.slideOffset > 2; i++) frame(m, 0);
        frame(m, keys);
        for (int i = 0; i < 100 && m.transitionState == 2; i++) {
            assertEquals(type, m.screenType);
            int before = m.slideOffset;
            frame(m, 0);
            // Only the frame that ends the transition is checked: the offset just before it must
            // be back at least where the slide-in began.
            if (m.transitionState == 0) assertTrue(before >= start);
        }
        return m.screenType;
    }

    @Test
    public void eachRowOpensItsScreenAndBackLeavesOrReturnsToTheMainMenu() {
        Play.halt();
        GameData.unlockedStages = 2;
        GameData.savedLives = 0;
        // Screen type each main-menu row opens while savedLives is 0; even rows are chosen with
        // FIRE and odd rows with SOFT, so both keys select.
        int[] opens = {3, 1, 2, 4, 5, 6};
        for (int row = 0; row < 6; row++) {
            MenuScreen m = menu(0);
            m.cursor = row;
            assertEquals(opens[row], press(m, row % 2 == 0 ? FIRE : SOFT));
            assertEquals(row, MenuScreen.savedCursors[0]);
        }
        // With lives saved, the main menu opens on row 5, and row 0 goes to screen 9 before screen
        // 3.
        GameData.savedLives = 3;
        MenuScreen m = menu(0);
        assertEquals(5, m.cursor);
        m.cursor = 0;
        assertEquals(9, press(m, FIRE));
        assertEquals(3, press(m, FIRE));
        m = menu(9);
        m.cursor = 1;
        assertEquals(10, press(m, SOFT));
        m = menu(1);
        m.cursor = 1;
        assertEquals(8, press(m, FIRE));
        assertEquals(7, press(menu(0), BACK));
        assertEquals(0, press(menu(1), BACK));
        assertEquals(0, press(menu(2), BACK));
        assertEquals(0, press(menu(9), BACK));
    }

    @Test
    public void theCursorStopsAtTheEndsAndAHeldKeyActsOnce() {
        Play.halt();
        MenuScreen m = menu(0);
        frame(m, UP);
        assertEquals(0, m.cursor);
        frame(m, 0);
        // Three frames of a held DOWN move the cursor once, from row 0 to row 1.
        for (int i = 0; i < 3; i++) frame(m, DOWN);
        assertEquals(1, m.cursor);
        // Ten release-and-press pairs from row 1 stop at row 5, the last row.
        for (int i = 0; i < 10; i++) {
            frame(m, 0);
            frame(m, DOWN);
        }
        assertEquals(5, m.cursor);
        frame(m, 0);
        frame(m, UP);
        assertEquals(4, m.cursor);

        m = menu(2);
        boolean music = GameData.musicOn, sound = GameData.sfxOn;
        // Two frames of a held FIRE on row 0 toggle the music only once, and the row's label
        // changes to match the new setting.
        frame(m, FIRE);
        frame(m, FIRE);
        assertEquals(!music, GameData.musicOn);
        assertTrue(MenuScreen.menuItems[0].endsWith(GameData.strings[music ? 95 : 94]));
        for (int i = 0; i < 4; i++) frame(m, i % 2 == 0 ? 0 : DOWN);
        assertEquals(1, m.cursor);
        frame(m, 0);
        frame(m, SOFT);
        assertEquals(!sound, GameData.sfxOn);
        frame(m, 0);
        frame(m, FIRE);
        assertEquals(sound, GameData.sfxOn);
        assertEquals(!music, GameData.musicOn);
        assertEquals(0, m.transitionState);
        // A fresh options menu reopens on row 1, the row last used.
        assertEquals(1, menu(2).cursor);
    }
}
