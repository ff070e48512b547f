/*
 * Opens the settings row, drives the volume past both ends, and checks that back writes it to
 * record 1 of store "1002".
 */
import static org.junit.Assert.assertEquals;

import com.eltetec.lib.SoundManager;
import com.eltetec.tools.RecordStore2;

import org.junit.Test;

/** The volume changes 0..5, 0 stops the music, and back saves it and returns. */
public class SettingsTest {

    @Test
    public void volumeChangesWithinRangeAndIsSavedOnBack() throws Exception {
        Host.openMenuRow(4);
        Host.waitFor(11);
        GameSession s = Host.session();
        // Seven presses exceed the five steps of the 0..5 range from any start, so the volume must
        // stop at 0.
        for (int i = 0; i < 7; i++) {
            Host.press(Host.LEFT);
        }
        assertEquals(0, s.volume);
        assertEquals(-1, SoundManager.currentType);
        for (int i = 0; i < 7; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals(5, s.volume);
        Host.press(Host.LEFT);
        Host.press(Host.BACK);
        Host.waitFor(7);
        // After one LEFT from 5, back has saved 4.
        assertEquals("4|0", RecordStore2.readRecords("1002", new int[] {1})[0]);
    }
}
