import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetec.mahjong.Candidate;
import com.eltetec.mahjong.PlayerHand;
import com.eltetec.mahjong.RoundState;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a hand rests on, through RoundState and PlayerHand: winning hands, the claims
 * offered on a discard, a computer seat's claim, robbing a kong, scoring patterns and the
 * payouts of a win.
 * Tiles are given by kind: 0-26 three suits of 1-9, 27-30 winds, 31-33 dragons.
 */
public class RulesTest {

    /** The game loads the points of the scoring patterns from mj.dat as it starts. */
    @BeforeClass
    public static void points() throws Exception {
        // The rules tables need the pattern points, which are there once the game has reached its
        // menu.
        Host.toMainMenu();
    }

    /** A dealt hand: seat 0 deals and is about to draw. */
    private static RoundState deal() {
        // A fixed seed gives the same wall in every test.
        RoundState.randomSeed = 11000007;
        RoundState t = new RoundState();
        t.start(0, 0);
        t.step();
        return t;
    }

    private static void give(PlayerHand h, int[] kinds) {
        int[] ids = new int[kinds.length];
        int[] copies = new int[36];
        for (int i = 0; i < kinds.length; i++) {
            // Tile id is kind * 4 + copy, copies taken in order: {4, 4} give 16 and 17. At most
            // four of a kind, or ids run into the next kind.
            ids[i] = kinds[i] * 4 + copies[kinds[i]]++;
        }
        // Sorted by id, so hand index 0 holds the lowest kind.
        Arrays.sort(ids);
        for (int i = 0; i < ids.length; i++) {
            h.handTiles[i] = (short) ids[i];
        }
        h.handSize = ids.length;
        h.bonusCount = 0;
        PlayerHand.fillIndices(h.sortOrder);
    }

    /** The next tile drawn is the fourth copy of kind. */
    private static void nextDraw(RoundState t, int kind) {
        // wall[tilesDrawn] is the next tile drawn; copy 3 stays apart from give's ids unless a
        // hand holds all four.
        t.wall[t.tilesDrawn] = (short) (kind * 4 + 3);
    }

    private static int indexOfKind(RoundState t, int kind) {
        for (int i = 0; i < t.currentCandidates.size(); i++) {
            if (((Candidate) t.currentCandidates.elementAt(i)).kind == kind) {
                return i;
            }
        }
        return -1;
    }

    /** Takes the candidate of that kind with the given tile (or hand index) and steps. */
    private static void choose(RoundState t, int kind, int tile) {
        t.candidateIndex = indexOfKind(t, kind);
        // actionState carries the chosen tile or hand index; step then acts on it.
        t.actionState = tile;
        t.step();
    }

    private static String codes(short[] c) {
        // Sorted on a clone, so the order patterns were found in does not matter and c stays as it
        // was.
        short[] s = (short[]) c.clone();
        Arrays.sort(s);
        return Arrays.toString(s);
    }

    /**
     * No pair and no two neighbouring kinds, so no set can form.
     */
    private static final int[] JUNK = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24};

    /** Whether the hand may claim the fourth copy of kind as a win, as a discard offers it. */
    private static boolean winsWith(PlayerHand h, int[] kinds, int kind) {
        give(h, kinds);
        // Slot 5 of the claim options is the win; -1 means it is not offered.
        return h.getClaimOptions((short) (kind * 4 + 3))[5] != -1;
    }

    @Test
    public void winningHands() {
        PlayerHand h = deal().seats[1];
        // Four sets and a single 31: only another 31 completes the pair.
        int[] standard = {0, 1, 2, 3, 4, 5, 15, 16, 17, 27, 27, 27, 31};
        assertTrue(winsWith(h, standard, 31));
        assertTrue(!winsWith(h, standard, 30));
        assertTrue(winsWith(h, new int[] {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8}, 4));
        // Six pairs and a single 33: only 33 makes seven pairs.
        int[] pairs = {0, 0, 2, 2, 5, 5, 9, 9, 20, 20, 28, 28, 33};
        assertTrue(winsWith(h, pairs, 33));
        assertTrue(!winsWith(h, pairs, 32));
        // Thirteen orphans: a second of any of them wins, a middle tile does not.
        int[] orphans = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
        assertTrue(winsWith(h, orphans, 26));
        assertTrue(!winsWith(h, orphans, 4));
        assertTrue(!winsWith(h, JUNK, 0));
    }

    @Test
    public void aDiscardIsOfferedForWinKongPongToAllAndChowOnlyToTheNextSeat() {
        RoundState t = deal();
        // Seat 3 wins with 4-5-6; seat 2 holds three 4s for kong and pong; seats 1 and 3 both hold
        // 5 and 6, yet only seat 1, next after the discarder, is offered the chow.
        give(t.seats[0], new int[] {4, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 31, 32});
        give(t.seats[1], new int[] {5, 6, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 31});
        give(t.seats[2], new int[] {4, 4, 4, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30});
        give(t.seats[3], new int[] {5, 6, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 30});
        nextDraw(t, 33);
        t.step();
        // Phase 2 is seat 0's own turn; phase 3 offers the discard to the others.
        assertEquals(2, t.phase);
        choose(t, 21, 0); // throws the 5 of the first suit (kind 4), the first tile in hand
        assertEquals(3, t.phase);
        StringBuffer offered = new StringBuffer();
        for (int i = 0; i < t.candidates.size(); i++) {
            Candidate c = (Candidate) t.candidates.elementAt(i);
            offered.append(c.seat).append(':').append(c.kind).append(' ');
        }
        assertEquals("3:5 2:4 2:3 1:2 ", offered.toString());

        t.step(); // the first group, seat 3's win, is shown
        // Only the first group, the win, is shown; the others wait behind it.
        assertEquals(1, t.currentCandidates.size());
        // 4 * 4 is the discarded id, copy 0 of kind 4.
        choose(t, 5, 4 * 4);
        assertEquals(1, t.claimType);
        assertEquals(3, t.winnerSeat);
        assertEquals(0, t.dealtInSeat);
    }

    @Test
    public void upgradingAPongToAKongCanBeRobbed() {
        RoundState t = deal();
        PlayerHand me = t.seats[0];
        // meldTiles 28-30 are copies 0-2 of kind 7, a pong; drawing id 31 offers its upgrade, with
        // tile 31 + 144.
        give(me, new int[] {9, 10, 11, 12, 13, 14, 18, 19, 20, 33});
        me.meldTiles[0] = 28;
        me.meldTiles[1] = 29;
        me.meldTiles[2] = 30;
        me.meldSize = 3;
        me.meldKinds.addElement(new Integer(1));
        // Seat 1 holds 5 and 6 with three sets and a pair, so the upgrading 7 completes its hand
        // and may be robbed.
        give(t.seats[1], new int[] {5, 6, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 30});
        give(t.seats[2], JUNK);
        give(t.seats[3], JUNK);
        nextDraw(t, 7);
        t.step();
        Candidate upgrade = (Candidate) t.currentCandidates.elementAt(indexOfKind(t, 11));
        assertEquals(31 + 144, upgrade.tile);
        choose(t, 11, upgrade.tile);
        // actionKind 2 is the kong icon; phase 4 offers the robbing win.
        assertEquals(2, t.actionKind);
        assertEquals(4, t.phase);
        assertEquals(1, t.currentCandidates.size());
        Candidate rob = (Candidate) t.currentCandidates.elementAt(0);
        assertEquals(1, rob.seat);
        assertEquals(16, rob.kind);
        t.actionKind = -1; // the game loop clears the kong's icon
        choose(t, 16, rob.tile);
        assertEquals(2, t.claimType);
        assertEquals(1, t.winnerSeat);
        assertEquals("[6, 16, 26]", codes(t.scoreHand(1)));
    }

    /** Holds no pair and no neighbours of the kinds 3, 12 and 20. */
    private static final int[] APART = {1, 5, 7, 15, 17, 23, 25, 31, 31, 32, 32, 33, 33};

    /**
     * Seat 2 holds a pong of meldKind besides hand, seat 0 throws a tile of kind, and seat 2
     * decides as a computer seat does: whether it claims the pong offered.
     */
    private static boolean claims(int meldKind, int[] hand, int kind) {
        RoundState t = deal();
        // Kinds below 27 sort first, so choose(21, 0) throws kind.
        give(t.seats[0], new int[] {kind, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30});
        PlayerHand seat = t.seats[2];
        give(seat, hand);
        for (int i = 0; i < 3; i++) {
            seat.meldTiles[i] = (short) (meldKind * 4 + i);
        }
        seat.meldSize = 3;
        seat.meldKinds.addElement(new Integer(1));
        give(t.seats[1], APART);
        give(t.seats[3], APART);
        nextDraw(t, 33);
        t.step();
        choose(t, 21, 0);
        // The step after the discard shows the claims; the only one is seat 2's pong.
        t.step();
        Candidate pong = (Candidate) t.currentCandidates.elementAt(0);
        assertEquals(2, pong.seat);
        assertEquals(3, pong.kind);
        seat.chooseClaim();
        // chooseClaim leaves actionState at -1 to pass; any other value claims.
        return t.actionState != -1;
    }

    @Test
    public void aComputerSeatClaimsInTheSuitOfItsExposedMeld() {
        // Meld of kind 10 and discard 12 share the second suit: claimed. Meld of 20 in the third
        // suit, discard 3 in the first: passed.
        assertTrue(claims(10, new int[] {12, 12, 14, 16, 18, 20, 22, 24, 26, 31}, 12));
        assertTrue(!claims(20, new int[] {0, 3, 3, 5, 7, 24, 26, 30, 31, 32}, 3));
    }

    /** Seat 0 holds kinds, draws the last tile it needs and wins by itself. */
    private static RoundState selfDrawn(int[] kinds, int drawn) {
        RoundState t = deal();
        t.discardCount = 4;
        give(t.seats[0], kinds);
        nextDraw(t, drawn);
        t.step();
        // Kind 20 is the self-drawn win.
        Candidate win = (Candidate) t.currentCandidates.elementAt(indexOfKind(t, 20));
        choose(t, 20, win.tile);
        return t;
    }

    @Test
    public void scoringPatternsOfKnownHands() {
        RoundState t = selfDrawn(new int[] {0, 0, 2, 2, 5, 5, 9, 9, 20, 20, 28, 28, 33}, 33);
        // claimType 2 is a self-drawn win.
        assertEquals(2, t.claimType);
        assertEquals("[5, 17, 26]", codes(t.scoreHand(0)));
        t = selfDrawn(new int[] {31, 31, 31, 32, 32, 32, 33, 33, 33, 0, 1, 2, 9}, 9);
        assertEquals("[5, 18, 26]", codes(t.scoreHand(0)));
        t = selfDrawn(new int[] {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33}, 0);
        assertTrue(codes(t.scoreHand(0)).indexOf("21") > 0);
    }

    @Test
    public void aWinOnADiscardIsPaidDoubleByTheDiscarderAndASelfDrawnWinByAll() throws Exception {
        GameSession s = Host.session();
        RoundState onDiscard = deal();
        give(onDiscard.seats[0], new int[] {4, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 31, 32});
        give(onDiscard.seats[3], new int[] {5, 6, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30, 30});
        give(onDiscard.seats[1], JUNK);
        give(onDiscard.seats[2], JUNK);
        nextDraw(onDiscard, 33);
        onDiscard.step();
        choose(onDiscard, 21, 0);
        onDiscard.step();
        choose(onDiscard, 5, 4 * 4);

        int[][] expected = new int[2][];
        RoundState[] tables = {onDiscard, selfDrawn(new int[] {0, 0, 2, 2, 5, 5, 9, 9, 20, 20, 28, 28, 33}, 33)};
        for (int k = 0; k < 2; k++) {
            Arrays.fill(s.totals, 1000);
            s.table = tables[k];
            // setState(2) scores s.table and pays into totals; totals start at 1000 in each case,
            // so the sums compare.
            s.canvas.setState(2);
            int unit = RoundState.scoreTable[s.fanTotal];
            // On a discard seat 0 threw and seat 3 won: seat 0 pays 2 units. Self-drawn by seat 0:
            // each other seat pays one, so a unit of 8 gives 24, -8, -8, -8.
            expected[k] = k == 0 ? new int[] {-2 * unit, 0, 0, 2 * unit} : new int[] {3 * unit, -unit, -unit, -unit};
            assertEquals(Arrays.toString(expected[k]), Arrays.toString(s.scores));
            assertEquals(1000 + s.scores[0], s.totals[0]);
        }
        // Back to the main menu, where the other tests expect to start.
        s.canvas.setState(7);
        Host.waitFor(7);
    }
}
