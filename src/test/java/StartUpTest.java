/*
 * Starts the host with default arguments and checks that the texts, pattern and score tables,
 * characters, font images and sound offsets were loaded. It also checks that the saved store
 * exists and that an unactivated purchase client leaves the trial menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetec.lib.GameFonts;
import com.eltetec.lib.SoundManager;
import com.eltetec.mahjong.RoundState;
import com.eltetec.tools.RecordStore2;

import org.junit.Test;

/** The host starts GameMidlet, which loads its data, its saved store and the purchase client. */
public class StartUpTest {

    @Test
    public void startsThroughSoundQuestionIntroAndTrialNoticeToTheMenu() throws Exception {
        Host.start();
        GameSession s = Host.session();
        // Only a lower bound is checked for the text count.
        assertTrue(s.texts.length >= 156);
        assertEquals(32, RoundState.patternNames.length);
        assertEquals(13, RoundState.patternPoints[21]);
        assertEquals(11, RoundState.scoreTable.length);
        assertEquals(8, s.characters.length);
        assertEquals(70, GameFonts.images.length);
        for (int i = 0; i < 70; i++) {
            // Each of the 70 font images must be built without throwing.
            GameFonts.ensureImage(i);
        }
        assertEquals(4, SoundManager.trackOffsets.length);
        assertTrue(RecordStore2.exists("1002"));
        assertTrue(GameMidlet.instance.client.validJad);
        // The client has not been activated, so row 1 of the menu offers the purchase.
        assertFalse(GameMidlet.instance.client.isActivated());
        assertTrue(GameSession.useExtraItem);
        assertEquals("Buy Full Game", s.currentMenu[1]);
    }
}
