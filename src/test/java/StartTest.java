/*
 * Answers the start screen with select in the running game, then expects music on and the main
 * menu on row 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class StartTest {
    @Test
    public void selectTurnsMusicOnAndTheIntroLeadsToTheMainMenu() {
        Play.toMenu(true);
        assertTrue(GameData.musicOn);
        assertEquals(0, Play.menu().cursor);
    }
}
