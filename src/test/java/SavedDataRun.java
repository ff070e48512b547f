import java.util.Random;

/**
 * Run by SavedDataTest in a JVM of its own, with record stores kept in files under the user
 * home. "play" sets the volume to 1 and lets the computer finish a hand; "show" only starts.
 * Both print the volume and the statistics the game holds.
 */
public class SavedDataRun {
    public static void main(String[] args) throws Exception {
        // With file record stores, what one JVM saves is still there when the next JVM starts.
        Host.start(new String[] {"--rms", "file"});
        GameSession s = Host.session();
        if (args[0].equals("play")) {
            Host.openMenuRow(4);
            Host.waitFor(11);
            while (s.volume > 1) {
                Host.press(Host.LEFT);
            }
            Host.press(Host.BACK);
            Host.openMenuRow(0);
            Host.waitFor(16);
            // A fixed seed makes the computer deal and play the same hand on every run.
            GameSession.random = new Random(1);
            GameSession.debugMode = true;
            Host.press(Host.FIRE);
            Host.waitFor(2, 180000);
        }
        System.out.println("RUN volume " + s.volume + " record " + s.mjRecord.exportRecord());
        // Ends the JVM even while other threads are still running.
        System.exit(0);
    }
}
