/*
 * Reads sound.dat directly and compares it with what SoundManager hands to its players. Tracks are
 * played in an order that exercises the recency cache, then menu moves check that the music
 * follows the screens. Finally, with the pack removed, the settings row must be skipped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.eltetec.lib.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** Tracks are cut from the sound pack, cached three at most, and follow the menu. */
public class SoundTest {

    /** Track n of sound.dat, read here from the file itself. */
    private static byte[] track(int n) throws Exception {
        FileInputStream in = new FileInputStream("src/main/resources/sound.dat");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            all.write(b);
        }
        in.close();
        byte[] d = all.toByteArray();
        // The header is a 3-byte little-endian track count, then six bytes per track, the last
        // three holding its length; the bodies follow back to back.
        int count = (d[0] & 255) | (d[1] & 255) << 8 | (d[2] & 255) << 16;
        // Bodies begin after the table, e.g. 4 tracks start at 3 + 24 = 27.
        int start = 3 + count * 6;
        for (int i = 0; i < count; i++) {
            int p = 3 + i * 6;
            int len = (d[p + 3] & 255) | (d[p + 4] & 255) << 8 | (d[p + 5] & 255) << 16;
            if (i == n) {
                byte[] t = new byte[len];
                System.arraycopy(d, start, t, 0, len);
                return t;
            }
            // Each body starts where the previous one ended, so earlier lengths are added up.
            start += len;
        }
        throw new AssertionError("no track " + n);
    }

    private static byte[] handedOver(SoundManager m, int index) {
        ByteArrayInputStream s = (ByteArrayInputStream) m.queues[2].elementAt(index);
        // With no mark set, reset rewinds a ByteArrayInputStream to its start, so the whole slice
        // is read even after a player has consumed it.
        s.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = s.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void tracksAreSlicesOfThePackCachedByRecencyAndFollowTheMenu() throws Exception {
        Host.toMainMenu();
        GameSession s = Host.session();
        SoundManager m = s.soundManager;
        int[] plays = {0, 1, 2, 1, 0};
        for (int i = 0; i < plays.length; i++) {
            m.playTrack(plays[i], 1, 60);
        }
        // Traced by recency: 0,1,2 gives [0, 1, 2]; replaying 1 moves it to the end, giving [0, 2,
        // 1]; replaying 0 gives [2, 1, 0].
        assertEquals("[2, 1, 0]", m.queues[0].toString());
        for (int i = 0; i < 3; i++) {
            // The stream queue follows the same order, so index i holds track 2 - i.
            assertArrayEquals(track(2 - i), handedOver(m, i));
        }
        // Track 0 was played last, so its player at index 2 is the current one.
        assertSame(SoundManager.currentPlayer, m.queues[1].elementAt(2));

        // leaving the menu stops the music; coming back plays the menu track, unless the volume is 0
        Host.openMenuRow(4);
        Host.waitFor(11);
        assertEquals(-1, SoundManager.currentType);
        int volume = s.volume;
        Host.press(Host.BACK);
        Host.waitFor(7);
        assertEquals(2, SoundManager.currentType);
        // Returning to the menu plays track 1, moving its key to the end of the cache.
        assertEquals("1", m.queues[0].lastElement());
        s.volume = 0;
        Host.openMenuRow(5);
        Host.press(Host.BACK);
        Host.waitFor(7);
        // With the volume at 0, returning from help starts no track.
        assertEquals(-1, SoundManager.currentType);
        s.volume = volume;

        // without a sound pack the settings row is passed over
        byte[] pack = SoundManager.soundData;
        SoundManager.soundData = null;
        try {
            // Moving RIGHT from row 3 lands on 5 and LEFT from 5 lands on 3, so row 4 is passed
            // over both ways.
            while (s.selectedRow != 3) {
                Host.press(Host.RIGHT);
            }
            Host.press(Host.RIGHT);
            assertEquals(5, s.selectedRow);
            Host.press(Host.LEFT);
            assertEquals(3, s.selectedRow);
        } finally {
            SoundManager.soundData = pack;
        }
    }
}
