import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit from the menu asks, shows the goodbye text and ends the MIDlet and the process. */
public class ExitTest {

    @Test
    public void exitQuestionGoodbyeAndTheProcessEnds() throws Exception {
        String home = System.getProperty("java.io.tmpdir");
        // The child passes only if it reached 19 and the emulator then ended it with code 0.
        assertEquals("RUN reached 19\nexit 0", Host.runChild("ExitRun", home, ""));
    }
}
