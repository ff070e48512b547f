import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Job 10: exit from the menu asks, shows the goodbye text and ends the MIDlet and the process. */
public class ExitTest {

    @Test
    public void exitQuestionGoodbyeAndTheProcessEnds() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--patch-module", "java.base=" + new File("src/main/resources").getAbsolutePath(),
                "-Djava.awt.headless=true", "-Dmicroedition.locale=en", "-Dmicroedition.platform=MicroEmulator",
                "-Dcom.sonyericsson.imei=" + System.getProperty("com.sonyericsson.imei"),
                "-cp", System.getProperty("java.class.path"), "ExitRun");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        boolean reached = false;
        String line;
        while ((line = out.readLine()) != null) {
            reached |= line.startsWith("EXIT-RUN reached 19");
        }
        assertTrue(reached);
        assertEquals(0, p.waitFor());
    }
}
