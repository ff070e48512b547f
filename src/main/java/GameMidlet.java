import com.eltetec.lib.SoundManager;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point; the constructor publishes itself as the static instance, which exit() and
 * showDisplayable() dereference, so neither may run before the MIDlet is constructed.
 */
public class GameMidlet extends MIDlet {
    // Singleton instance of the MIDlet
    public static GameMidlet instance;

    // Game components
    public GameScreen canvas;
    public GameLoop worker;
    public GameSession gameData;

    // Application state flags
    public static boolean firstRun = true;
    public static boolean paused = false;

    // PAS client
    public com.norbelio.pas.client.PasClient client;

    public GameMidlet() {
        // Set singleton instance
        instance = this;
    }

    // MIDlet lifecycle: called when the app starts or resumes
    public final void startApp() {
        // startApp runs again on every resume, so one-time setup is gated on firstRun and only the
        // paused branch below runs afterwards.
        if (firstRun) {
            // Initialize game session and load resources
            gameData = new GameSession();
            gameData.loadResources();

            // Open the resource file
            GameScreen.loadImageListFromPath("data://res.dat");

            // Create game canvas and worker
            canvas = new GameScreen(this);
            worker = new GameLoop();

            // Link components
            gameData.canvas = this.canvas;
            gameData.worker = this.worker;
            gameData.midlet = this;
            worker.state = gameData;
            canvas.state = gameData;

            // Set up the PAS client
            try {
                if (this.client == null) {
                    this.client = new com.norbelio.pas.client.PasClient(101);
                }
                // The client is started before useExtraItem is set because isClientOnline() reads
                // the client; if construction or start throws, useExtraItem keeps its default of
                // true.
                this.client.startPasClient(instance, this.canvas, null);
                GameSession.useExtraItem = !isClientOnline();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Start game loop and show initial screen
            canvas.setState(32);
            // firstRun is cleared before the loop thread starts, so a later startApp cannot repeat
            // the setup even if the display switch below fails.
            firstRun = false;
            worker.start();
            showDisplayable(gameData.canvas);

            // Pick the next state depending on the sound data
            if (SoundManager.soundData != null) {
                // The state is chosen only after the worker is running and the canvas is shown,
                // replacing the 32 set above.
                canvas.setState(21);
            } else {
                canvas.setState(5);
            }
        }

        // Resume logic if paused
        if (paused) {
            showDisplayable(canvas);
            paused = false;
        }
    }

    // MIDlet lifecycle: called when the app is paused
    public final void pauseApp() {
        paused = true;
    }

    // MIDlet lifecycle: called when the app is destroyed
    public final void destroyApp(boolean unconditional) {
        // No resources to clean up
    }

    // Exit the game
    public static void exit() {
        instance.notifyDestroyed();
    }

    // Switch to a specific screen (Canvas, Form, etc.)
    public static void showDisplayable(Displayable next) {
        // Throws if called before the constructor has set instance.
        Display.getDisplay(instance).setCurrent(next);
    }

    // Calls into the PAS client
    public final void connectClient() {
        try {
            this.client.showTnc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Check if the client is online
    public final boolean isClientOnline() {
        // Throws NullPointerException if the client was never created.
        return this.client.isActivated();
    }
}
