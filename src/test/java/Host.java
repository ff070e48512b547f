import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import org.microemu.app.Main;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host (HOST.md) and
 * drives it with key codes, as the device would.
 */
final class Host {
    /**
     * Negative key codes, as the emulator hands them to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    private static boolean started;

    static synchronized void start() throws Exception {
        start(new String[0]);
    }

    /** Starts the host once, with extra emulator options (such as --quit) before the MIDlet. */
    static synchronized void start(String[] options) throws Exception {
        // Once per JVM: later calls return at once, so only the first call's options count.
        if (started) {
            return;
        }
        started = true;
        final Vector args = new Vector();
        // Record stores are kept in memory, so each test JVM begins with none stored.
        String[] fixed = {"--headless", "--usesystemclassloader", "--rms", "memory"};
        for (int i = 0; i < fixed.length; i++) {
            args.addElement(fixed[i]);
        }
        for (int i = 0; i < options.length; i++) {
            args.addElement(options[i]);
        }
        // The MIDlet class has to come after all options.
        args.addElement("GameMidlet");
        Thread host = new Thread() {
            public void run() {
                String[] a = new String[args.size()];
                args.copyInto(a);
                Main.main(a);
            }
        };
        // Daemon, so the emulator's thread does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        // Walks the start-up screens to the main menu; each BACK is sent only once the mode that
        // takes it is showing.
        waitFor(21);
        press(BACK);
        waitFor(5);
        waitFor(41);
        press(BACK);
        waitFor(7);
    }

    static GameSession session() {
        return GameSession.instance;
    }

    /** Presses and releases a key, then waits until the game loop has taken it and run a frame. */
    static void press(int code) throws Exception {
        GameScreen canvas = GameMidlet.instance.canvas;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        long end = System.currentTimeMillis() + 5000;
        // The game loop clears keyPending once it has taken the key; after 5 s this stops waiting
        // without failing.
        while (canvas.keyPending && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        frames(2);
    }

    static void frames(int n) throws Exception {
        // 200 ms per frame plus 50 ms: frames(2) sleeps 450 ms.
        Thread.sleep(200L * n + 50);
    }

    /** Waits until the game shows mode. */
    static void waitFor(int mode) throws Exception {
        waitFor(mode, 15000);
    }

    static void waitFor(int mode, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            GameSession s = GameSession.instance;
            if (s != null && s.currentMode == mode && s.isWaiting) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("mode " + mode + " not reached; mode is "
                + (GameSession.instance == null ? "none" : "" + GameSession.instance.currentMode));
    }

    /** On the main menu, moves right until the given row is shown, and opens it. */
    static void openMenuRow(int row) throws Exception {
        toMainMenu();
        // row must be a row of the menu; RIGHT wraps, so any such row is reached.
        while (session().selectedRow != row) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * Runs a main class of the tests in a JVM of its own, as the test JVM is set up, with the
     * given user home; returns its output, and its exit code as the last line.
     */
    static String runChild(String mainClass, String home, String arg) throws Exception {
        // Same JDK, class path and module patch as this JVM, but its own user.home, so the child
        // keeps its files apart.
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--patch-module", "java.base=" + new File("src/main/resources").getAbsolutePath(),
                "-Djava.awt.headless=true", "-Dmicroedition.locale=en", "-Dmicroedition.platform=MicroEmulator",
                "-Dcom.sonyericsson.imei=" + System.getProperty("com.sonyericsson.imei"), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), mainClass, arg);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer lines = new StringBuffer();
        String line;
        while ((line = out.readLine()) != null) {
            // stderr is merged in, and everything is read to the end so the child never blocks on
            // a full pipe; only "RUN " lines are kept.
            if (line.startsWith("RUN ")) {
                lines.append(line).append('\n');
            }
        }
        return lines.append("exit ").append(p.waitFor()).toString();
    }

    /** Leaves a match for the main menu through the in-game menu. */
    static void leaveMatch() throws Exception {
        // At most 20 presses; if the main menu is still not shown, the waitFor after the loop
        // fails.
        for (int i = 0; i < 20 && session().currentMode != 7; i++) {
            int mode = session().currentMode;
            if (mode == 18) {
                // On the game menu (18), row 1 leaves the match.
                while (session().selectedRow != 1) {
                    press(RIGHT);
                }
                press(FIRE);
            } else {
                // BACK in modes 1 and 14 leads to the game menu; any other screen is moved on with
                // FIRE.
                press(mode == 1 || mode == 14 ? BACK : FIRE);
            }
        }
        waitFor(7);
    }

    /** Brings the game back to the main menu from a text screen, the settings or a question. */
    static void toMainMenu() throws Exception {
        start();
        int mode = session().currentMode;
        // Modes of a match go through the game menu; any other screen leaves with one BACK.
        if (mode == 1 || mode == 2 || mode == 14 || mode == 15 || mode == 17 || mode == 18) {
            leaveMatch();
        } else if (mode != 7) {
            press(BACK);
            waitFor(7);
        }
    }
}
