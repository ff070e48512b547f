/*
 * Opens the records and help screens, checks that each wrapped line fits the 155-pixel box, and
 * scrolls by line and by page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The records and help texts are wrapped to the box and scroll by line and by page. */
public class TextScreensTest {

    @Test
    public void recordsTextWrapsAndScrollsByLineAndPage() throws Exception {
        Host.openMenuRow(3);
        Host.waitFor(10);
        GameSession s = Host.session();
        String[] lines = s.menuItems;
        // More than nine lines are needed so that paging has room to move.
        assertTrue(lines.length > 9);
        for (int i = 0; i < lines.length; i++) {
            // The line text serves as the failure message, naming any line wider than 155 pixels.
            assertTrue(lines[i], GameSession.gameFont.stringWidth(lines[i]) <= 155);
        }
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(2, s.cursor);
        Host.press(Host.UP);
        assertEquals(1, s.cursor);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        // Five pages must reach the last top line, lines.length - 9, which leaves nine lines in
        // view.
        assertEquals(lines.length - 9, s.cursor);
        Host.press(Host.BACK);
        Host.waitFor(7);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Host.openMenuRow(5);
        Host.waitFor(12);
        GameSession s = Host.session();
        assertTrue(s.menuItems.length > 9);
        Host.press(Host.RIGHT);
        // One RIGHT moves a whole page of nine lines, from 0 to 9.
        assertEquals(9, s.cursor);
        Host.press(Host.BACK);
        Host.waitFor(7);
    }
}
