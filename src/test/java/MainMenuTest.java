import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu shows one entry at a time, wraps, and every entry opens its screen. */
public class MainMenuTest {

    @Test
    public void entriesWrapAndEachOpensItsScreenAndComesBack() throws Exception {
        Host.toMainMenu();
        GameSession s = Host.session();
        String[] rows = {"New Game", "Buy Full Game", "Statistics", "Records", "Settings", "Help", "Exit"};
        // Seven RIGHT presses pass every entry and wrap back to row 0.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], s.currentMenu[s.selectedRow]);
            Host.press(Host.RIGHT);
        }
        assertEquals(0, s.selectedRow);
        Host.press(Host.LEFT);
        assertEquals("Exit", s.currentMenu[s.selectedRow]);

        // row -> mode; the buy row (1) is the purchase test's
        int[][] targets = {{0, 16}, {2, 20}, {3, 10}, {4, 11}, {5, 12}, {6, 13}};
        for (int i = 0; i < targets.length; i++) {
            Host.openMenuRow(targets[i][0]);
            Host.waitFor(targets[i][1]);
            Host.press(Host.BACK);
            Host.waitFor(7);
        }
        // BACK on the main menu opens the exit question.
        Host.press(Host.BACK);
        Host.waitFor(13);
    }
}
