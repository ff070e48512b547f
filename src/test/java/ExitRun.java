/**
 * Run by ExitTest in a JVM of its own: starts the game with --quit, chooses exit on the menu
 * and confirms. The emulator ends the process when the MIDlet is destroyed; if it does not,
 * this exits with 3.
 */
public class ExitRun {
    public static void main(String[] args) throws Exception {
        Host.start(new String[] {"--quit"});
        Host.toMainMenu();
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // Mode 13 is the exit question; FIRE confirms it.
        Host.waitFor(13);
        Host.press(Host.FIRE);
        Host.waitFor(19);
        System.out.println("RUN reached 19");
        // The process should end during this sleep; getting past it means it did not, and exit
        // code 3 tells the test so.
        Thread.sleep(20000);
        System.exit(3);
    }
}
