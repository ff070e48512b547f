/*
 * Checks that record store "1002" keeps the volume and the MjRecord statistics across JVM
 * restarts, and that a fresh GameSession rewrites it with defaults when it is corrupt. The first
 * test runs SavedDataRun twice in child JVMs that share one home folder. The second writes broken
 * records, loads a new session each time, and puts back the saved records and session in a finally
 * block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetec.hkmj.MjRecord;
import com.eltetec.tools.RecordStore2;

import java.io.File;

import org.junit.Test;

/** Record store "1002" keeps the volume and statistics, and is rebuilt when corrupt. */
public class SavedDataTest {

    @Test
    public void volumeAndStatisticsSurviveARestart() throws Exception {
        // The temp file only reserves a unique path; deleting it and making a directory there
        // gives both child runs an empty home folder of their own.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        String played = Host.runChild("SavedDataRun", home.getPath(), "play");
        // After "play" the volume is 1 and the sixth exported field, the one StatisticsTest marks
        // as hands played, is 1.
        assertTrue(played, played.startsWith("RUN volume 1 record 0|0|0|0|0|1|"));
        // "show" plays nothing, so an identical line proves both values were read back from the
        // files.
        assertEquals(played, Host.runChild("SavedDataRun", home.getPath(), "show"));
    }

    @Test
    public void aCorruptStoreIsRebuiltWithTheDefaults() throws Exception {
        Host.toMainMenu();
        GameSession running = GameSession.instance;
        String[] saved = RecordStore2.readRecords("1002", new int[] {1, 2, 3});
        String fields48 = new MjRecord().exportRecord().substring(2);
        // The first case has a non-numeric volume field; the second has a valid volume but a
        // record that is two characters short.
        String[][] corrupt = {{"x|0", saved[1]}, {"4|0", fields48}};
        try {
            for (int i = 0; i < corrupt.length; i++) {
                // Only records 1 and 2 are written, so each rebuild must also recreate record 3.
                RecordStore2.setRecords("1002", corrupt[i], new int[] {1, 2});
                GameSession fresh = new GameSession();
                fresh.loadResources();
                assertEquals(3, fresh.volume);
                assertEquals(new MjRecord().exportRecord(), fresh.mjRecord.exportRecord());
                String[] rebuilt = RecordStore2.readRecords("1002", new int[] {1, 2, 3});
                assertEquals("3|0", rebuilt[0]);
                assertEquals(fresh.mjRecord.exportRecord(), rebuilt[1]);
                assertEquals("Player", rebuilt[2]);
            }
        } finally {
            // Runs even when an assertion fails, so later tests see the original session and
            // store.
            GameSession.instance = running;
            RecordStore2.setRecords("1002", saved, new int[] {1, 2, 3});
        }
    }
}
