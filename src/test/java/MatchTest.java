/*
 * Plays matches from the keys as a player would. Each test starts from the main menu through
 * newMatch, which seeds GameSession.random just before the confirm so the deal repeats.
 * waitForOwnChoice polls the table until seat 0 has a candidate open, and the test then takes it
 * with FIRE or passes it with BACK. Host starts the MIDlet once per JVM, so GameSession.level and
 * the statistics record carry over between tests. For that reason each test goes back to the main
 * menu at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eltetec.mahjong.Candidate;
import com.eltetec.mahjong.PlayerHand;
import com.eltetec.mahjong.RoundState;
import com.eltetec.tools.RecordStore2;

import java.util.Random;

import org.junit.Test;

/** Choose a character, play a hand from the keys, the hand's end, the game menu. */
public class MatchTest {

    /** From the menu, opens the character choice and starts a match with a fixed deal. */
    private static GameSession newMatch(long seed, int character) throws Exception {
        Host.toMainMenu();
        Host.openMenuRow(0);
        Host.waitFor(16);
        for (int i = 0; i < character; i++) {
            Host.press(Host.RIGHT);
        }
        // Set after the RIGHT presses and just before the confirm that starts the match, so each
        // seed gives the same deal on every run.
        GameSession.random = new Random(seed);
        Host.press(Host.FIRE);
        Host.waitFor(1);
        return Host.session();
    }

    /** Waits until seat 0 has a choice open and returns it. */
    private static Candidate waitForOwnChoice() throws Exception {
        // The limit is generous because the computer seats take their turns between seat 0's
        // choices.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            RoundState t = Host.session().table;
            // Mode 1 is the match screen. An actionState of -2 with more candidates than
            // candidateIndex is taken as an open choice. The size check also keeps elementAt in
            // range.
            if (Host.session().currentMode == 1 && t.actionState == -2 && t.currentCandidates != null
                    && t.currentCandidates.size() > t.candidateIndex) {
                Candidate c = (Candidate) t.currentCandidates.elementAt(t.candidateIndex);
                // A choice open for another seat is skipped, and polling goes on.
                if (c.seat == 0) {
                    return c;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no choice for seat 0");
    }

    @Test
    public void choosingACharacterSeatsItWithThreeOthersAndDeals() throws Exception {
        GameSession s = newMatch(3, 2);
        assertEquals(2, s.seatCharacters[0]);
        for (int i = 1; i < 4; i++) {
            // Seats 1-3 get characters in 0-7 other than the chosen 2. The inner loop compares
            // each pair among them.
            assertTrue(s.seatCharacters[i] >= 0 && s.seatCharacters[i] < 8 && s.seatCharacters[i] != 2);
            for (int j = 1; j < i; j++) {
                assertTrue(s.seatCharacters[i] != s.seatCharacters[j]);
            }
        }
        assertEquals("Big Wong", s.getRoomNameAt(0));
        assertEquals(s.characters[s.seatCharacters[3]].second, s.getRoomNameAt(3));
        for (int i = 0; i < 4; i++) {
            assertEquals(1000, s.totals[i]);
            // The seat whose turn it is has drawn one extra tile, so one is taken off. For
            // example, a dealer holding 14 tiles and no melds gives 14 + 0 - 1 = 13.
            assertEquals(13, s.table.seats[i].handSize + s.table.seats[i].meldSize - (i == s.table.currentSeat ? 1 : 0));
        }
        Host.leaveMatch();
    }

    @Test
    public void aHandIsPlayedFromTheKeys() throws Exception {
        int confirms = GameSession.level;
        GameSession s = newMatch(8, 0);
        PlayerHand me = s.table.seats[0];

        // own turn: the cursor starts on the drawn tile; left moves it, confirm throws that tile
        Candidate c = waitForOwnChoice();
        assertEquals(21, c.kind);
        Host.press(Host.LEFT);
        // calledTile is the cursor position after LEFT, mapped through sortOrder to a slot in
        // handTiles.
        int thrown = me.handTiles[me.sortOrder[s.table.calledTile]];
        Host.press(Host.FIRE);
        // The modulo drops any multiple of 200 kept in the discard row, which leaves the tile id
        // to compare.
        assertEquals(thrown, me.exposedTiles[0] % 200);

        // another seat's discard that seat 0 may pong: back passes
        c = waitForOwnChoice();
        assertEquals(3, c.kind);
        Host.press(Host.BACK);
        assertEquals(0, me.meldKinds.size());

        waitForOwnChoice();
        Host.press(Host.FIRE);
        // The pass made no meld, and this confirm added the second tile to the discard row.
        assertEquals(2, me.exposedCount);

        // the next one is taken: the pong shows its icon, then seat 0 must discard
        c = waitForOwnChoice();
        assertEquals(3, c.kind);
        Host.press(Host.FIRE);
        assertEquals(1, me.meldKinds.size());
        // actionKind 1 with lastActor 0 is the pong's icon. After ten frames the game loop has
        // cleared it back to -1.
        assertEquals(1, s.table.actionKind);
        assertEquals(0, s.table.lastActor);
        c = waitForOwnChoice();
        assertEquals(21, c.kind);
        Host.frames(10);
        assertEquals(-1, s.table.actionKind);
        Host.press(Host.FIRE);
        assertEquals(3, me.exposedCount);
        assertEquals(confirms + 3, GameSession.level);
        Host.leaveMatch();
    }

    @Test
    public void aWonHandIsScoredPaidAndCountedThenTheNextHandIsDealt() throws Exception {
        // values[5] is read before the match so the end can check that it rose by one for this
        // hand.
        int played = Host.session().mjRecord.values[5];
        int trial = GameSession.level;
        GameSession s = newMatch(37, 0);
        // With the flag set, the match reaches mode 2 without key presses. It is cleared in
        // finally so later tests play normally.
        GameSession.debugMode = true;
        try {
            Host.waitFor(2, 180000);
        } finally {
            GameSession.debugMode = false;
        }
        RoundState t = s.table;
        assertEquals(1, t.claimType);
        int winner = t.winnerSeat;
        int payer = t.dealtInSeat;
        // A win on a discard costs only the discarder, at twice the table unit. If
        // scoreTable[fanTotal] were 8, the winner would get +16 and the payer -16.
        assertEquals(2 * RoundState.scoreTable[s.fanTotal], s.scores[winner]);
        assertEquals(-s.scores[winner], s.scores[payer]);
        assertEquals(1000 + s.scores[winner], s.totals[winner]);
        int fan = 0;
        for (int i = 0; i < s.patternCodes.length; i++) {
            fan += RoundState.patternPoints[s.patternCodes[i]];
            assertTrue(RoundState.patternNames[s.patternCodes[i]].length() > 0);
        }
        // The patterns' points are summed and capped at the last index of scoreTable.
        assertEquals(Math.min(fan, RoundState.scoreTable.length - 1), s.fanTotal);
        assertEquals(played + 1, s.mjRecord.values[5]);
        // Record 2 of store "1002" must hold the exported statistics, so they were saved as well
        // as counted.
        assertEquals(s.mjRecord.exportRecord(), RecordStore2.readRecords("1002", new int[] {2})[0]);
        assertEquals(trial, GameSession.level);

        // The first FIRE leaves the result for mode 15, and the second deals the next hand into
        // the same RoundState.
        Host.press(Host.FIRE);
        Host.waitFor(15);
        Host.press(Host.FIRE);
        Host.waitFor(1);
        assertSame(t, s.table);
        // The deal stays with seat 0 if it won, and otherwise passes to seat 1.
        assertEquals(winner == 0 ? 0 : 1, s.table.dealer);
        assertEquals(-1, s.table.winnerSeat);
        Host.leaveMatch();
    }

    @Test
    public void theGameMenuResumesLeavesOrAsksToQuit() throws Exception {
        GameSession s = newMatch(8, 0);
        waitForOwnChoice();
        RoundState t = s.table;
        int size = t.seats[0].handSize;
        // BACK opens the game menu (mode 18). FIRE on its first row resumes with the hand and the
        // open choice unchanged.
        Host.press(Host.BACK);
        Host.waitFor(18);
        Host.press(Host.FIRE);
        Host.waitFor(1);
        assertSame(t, s.table);
        assertEquals(size, t.seats[0].handSize);
        assertEquals(-2, t.actionState);

        Host.press(Host.BACK);
        Host.waitFor(18);
        // Two RIGHT presses open mode 14, and BACK returns to the game menu. Then one RIGHT and
        // FIRE leave for the main menu with a new table.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(14);
        Host.press(Host.BACK);
        Host.waitFor(18);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(7);
        assertNotSame(t, s.table);
    }
}
