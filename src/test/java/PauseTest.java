import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A hidden canvas or a paused MIDlet stops the game's frames; showing it resumes them. */
public class PauseTest {

    @Test
    public void hidingOrPausingFreezesTheFramesAndShowingResumes() throws Exception {
        Host.toMainMenu();
        GameSession s = Host.session();
        // Showing another displayable hides the canvas, which sets paused.
        GameMidlet.showDisplayable(new Form("other"));
        Host.frames(1);
        assertTrue(GameMidlet.paused);
        int turn = s.turn;
        Host.frames(3);
        // turn advances with each frame, so an unchanged turn means the loop has stopped.
        assertEquals(turn, s.turn);
        GameMidlet.showDisplayable(s.canvas);
        Host.frames(3);
        assertTrue(s.turn > turn);

        // the phone takes the screen and pauses the MIDlet; startApp brings the game back
        GameMidlet.showDisplayable(new Form("call"));
        // pauseApp while another form is shown: startApp must bring the canvas back by itself.
        GameMidlet.instance.pauseApp();
        Host.frames(1);
        turn = s.turn;
        Host.frames(3);
        assertEquals(turn, s.turn);
        GameMidlet.instance.startApp();
        Host.frames(3);
        assertSame(s.canvas, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertTrue(s.turn > turn);
    }
}
