/*
 * Fills a fresh MjRecord with known counts, opens the statistics screen, and checks the cell
 * strings and scrolling. A second test checks that no hands played gives 0% rates.
 */
import static org.junit.Assert.assertEquals;

import com.eltetec.hkmj.MjRecord;

import org.junit.Test;

/** The statistics screen lists the record's counts, rates and one row per pattern. */
public class StatisticsTest {

    @Test
    public void showsCountsRatesAndPatternRowsAndScrolls() throws Exception {
        Host.toMainMenu();
        GameSession s = Host.session();
        s.mjRecord = new MjRecord();
        s.mjRecord.values[5] = 4;   // played
        s.mjRecord.values[6] = 1;   // won
        // The cells come in label/value pairs; pattern rows start at cell 20, so cell 82 is pair
        // (82 - 20) / 2 = 31, read from values[17 + 31].
        s.mjRecord.values[17 + 31] = 1;
        Host.openMenuRow(2);
        Host.waitFor(20);
        String[] t = GameSession.statisticsCells;
        assertEquals("Hands played", t[4]);
        assertEquals("4", t[5]);
        // One win in 4 hands gives 25% in cell 15.
        assertEquals("25%", t[15]);
        assertEquals("Dragon Pung", t[20]);
        assertEquals("Chicken Hand", t[82]);
        assertEquals("1", t[83]);
        Host.press(Host.DOWN);
        assertEquals(1, s.cursor);
        for (int i = 0; i < 6; i++) {
            Host.press(Host.RIGHT);
        }
        // Pages move 8 rows: from 1 the cursor goes 9, 17, 25, 33, then stops at 42 - 8 = 34.
        assertEquals(42 - 8, s.cursor);
        Host.press(Host.LEFT);
        // One page back from 34 is 26.
        assertEquals(42 - 16, s.cursor);
        Host.press(Host.BACK);
        Host.waitFor(7);
    }

    @Test
    public void noHandPlayedGivesZeroRates() throws Exception {
        Host.toMainMenu();
        Host.session().mjRecord = new MjRecord();
        Host.openMenuRow(2);
        Host.waitFor(20);
        // With values[5] at 0, each rate cell shows 0%.
        assertEquals("0%", GameSession.statisticsCells[15]);
        assertEquals("0%", GameSession.statisticsCells[17]);
        assertEquals("0%", GameSession.statisticsCells[19]);
        Host.press(Host.BACK);
        Host.waitFor(7);
    }
}
