/*
 * Runs one four-seat mahjong table as a state machine: start sets up the seats, then each step
 * call performs one unit of play chosen by phase, and public fields expose the outcome to the
 * caller. Dealing, drawing, discarding, claims and wins update PlayerHand objects and shared
 * counters. Candidate vectors hold the choices a seat may make, and actionState carries the chosen
 * value in, with -1 for pass and -2 for no choice yet. Draws and resolved choices append
 * comma-separated lines to eventLog through logEvent, and scoreHand turns a finished hand into
 * numeric pattern codes.
 */
package com.eltetec.mahjong;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class RoundState
{
    /**
     * Static, so all instances share it; beginRound only reads it while shuffling.
     */
    public static int randomSeed;
    public int roundWind;
    public int dealer;
    public int mySeat;
    public PlayerHand seats[];
    /**
     * Input sentinel: -1 means pass, and -2 means no choice yet, which makes every resolve method
     * return at once. Any other value is the chosen value, and step passes it to resolveChoice as
     * a hand tile index.
     */
    public int actionState;
    /**
     * Index into currentCandidates of the option that a resolve method applies.
     */
    public int candidateIndex;
    public int calledTile;
    /**
     * 0 deal, 1 draw, 2 a choice by currentSeat, 3 claims on a discard, 4 claims on a kong tile;
     * step dispatches on it.
     */
    public int phase;
    public int currentSeat;
    public short wall[];
    public int pendingIndex;
    public int drawCount;
    /**
     * Counts tiles handed out this round; drawTile ends the round at 144 and scoreHand tests it
     * for code 7.
     */
    public int tilesDrawn;
    /**
     * Round end: 1 after winOnDiscard, 2 after winSelfDrawn or robKong, 3 when the wall runs out;
     * beginRound keeps the dealer when it is 3.
     */
    public int claimType;
    /**
     * -1 while nobody has won; any other value makes step do nothing.
     */
    public int winnerSeat;
    public int dealtInSeat;
    public int lastSeat;
    public int kanCount;
    public int sameDealCount;
    public int kanDraws;
    /**
     * Static, so eventLog sequence numbers are shared across instances; beginRound resets it to 0.
     */
    public static int logSeq;
    /**
     * Score threshold that evaluateScore must reach for a kind-16 claim in checkKanClaims.
     */
    public int minFan;
    public short discards[];
    /**
     * All claim options for the current event, in the order nextCandidateGroup walks them.
     */
    public Vector candidates;
    /**
     * The group of options currently offered to one seat.
     */
    public Vector currentCandidates;
    public Vector eventLog;
    public int discardCount;
    public int lastActor;
    /**
     * 0 after a claimChow method, 1 after claimPong, 2 after a kong, 3 after any win, 5 after
     * drawing a tile id of 136 or more; step pauses until it is -1 again.
     */
    public int actionKind;
    public boolean claimed;
    public boolean singleCandidate;
    public static String patternNames[];
    public static int patternPoints[];
    public static int tileRanks[];
    public static int scoreTable[];

    public RoundState() {
        roundWind = 0;
        dealer = 0;
        mySeat = 0;
        seats = null;
        actionState = 0;
        candidateIndex = 0;
        calledTile = 0;
        phase = 0;
        currentSeat = 0;
        wall = null;
        pendingIndex = 0;
        drawCount = 0;
        tilesDrawn = 0;
        claimType = 0;
        winnerSeat = -1;
        dealtInSeat = -1;
        lastSeat = -1;
        kanCount = 0;
        sameDealCount = 0;
        kanDraws = 0;
        minFan = 0;
        discards = null;
        candidates = new Vector();
        currentCandidates = new Vector();
        eventLog = new Vector();
        discardCount = 0;
        lastActor = -1;
        actionKind = -1;
        claimed = false;
        singleCandidate = false;
    }

    /**
     * Must run before step: it creates the four hands, sets dealer to -1 so the first beginRound
     * gives the deal to mySeat, and sets phase 0 so the next step deals.
     */
    public final void start(int minFan, int mySeat)
    {
        this.mySeat = mySeat;
        this.minFan = minFan;
        roundWind = 0;
        dealer = -1;
        seats = new PlayerHand[4];
        for(short seat = 0; seat < 4; seat++)
            seats[seat] = new PlayerHand(this, seat);

        phase = 0;
        sameDealCount = 0;
        winnerSeat = -1;
        lastSeat = -1;
    }


    /**
     * Resets every hand and the per-round state, shuffles a fresh wall, keeps or moves the dealer,
     * then deals to each seat in order starting from seat 0. previousSeat is the last winner that
     * step passes in.
     */
    private void beginRound(int previousSeat)
    {
        singleCandidate = false;
        claimed = false;
        for(short seat = 0; seat < 4; seat++)
            seats[seat].reset();

        eventLog = new Vector();
        calledTile = 0;
        kanCount = 0;
        actionState = -1;
        phase = 1;
        wall = new short[144];
        // Every discard slot starts at -1, which marks it empty; discardCount counts filled
        // slots from the front.
        discards = new short[102];
        discardCount = 0;
        kanDraws = 0;
        logSeq = 0;
        candidates = new Vector();
        for(short index = 0; index < discards.length; index++)
            discards[index] = -1;

        short remaining[] = new short[144];
        for(short tileId = 0; tileId < 144; tileId++)
            remaining[tileId] = tileId;

        // shuffle the wall by picking from the shrinking pool of remaining tiles
        for(short slot = 0; slot < 144; slot++)
        {
            // Picks from the unpicked part of the pool, which holds 144 - slot entries; e.g. with
            // randomSeed 300 the first slot takes remaining[300 % 144] = remaining[12].
            int cardIndex = randomSeed % (144 - slot);
            wall[slot] = remaining[cardIndex];
            // Moving the last unpicked tile into the hole keeps the unpicked tiles packed at the
            // front for the next pick.
            remaining[cardIndex] = remaining[144 - slot - 1];
        }

        // The dealer keeps the deal when it won the previous round or the wall ran out; otherwise
        // the deal passes to the next seat mod 4.
        if(dealer < 0)
            dealer = mySeat;
        else
        if(previousSeat == dealer || claimType == 3)
            sameDealCount++;
        else
        {
            dealer++;
            sameDealCount = 0;
            dealer = dealer % 4;
            if(mySeat == dealer)
                roundWind = (roundWind + 1) % 4;
        }
        roundWind = (roundWind + dealer / 4) % 4;
        currentSeat = dealer;
        tilesDrawn = 0;
        for(short seat = 0; seat < 4; seat++)
        {
            // The loop relies on each takeDrawnTile call raising handSize; every call is counted
            // in tilesDrawn.
            while(seats[seat].handSize < 13)
            {
                seats[seat].takeDrawnTile();
                tilesDrawn++;
            }
            PlayerHand.fillIndices(seats[seat].sortOrder);
        }

        // If candidates holds entries after dealing, the seat before the dealer resolves claims in
        // phase 3; otherwise the dealer draws first.
        if(candidates.size() > 0)
        {
            currentSeat--;
            phase = 3;
        } else
        {
            phase = 1;
        }
        claimType = 0;
        winnerSeat = -1;
        previousSeat = -1;
        actionKind = -1;
        lastActor = -1;
    }

    /**
     * Logs the draw, then ends the round when 144 tiles are gone or gives currentSeat one tile. A
     * tile id below 136 opens phase 2 with candidates for kinds 20 down to 7 from getWinOptions,
     * plus a final kind-21 candidate for the hand's last tile; a higher id sets actionKind 5,
     * which pauses step.
     */
    private void drawTile()
    {
        logEvent(0L, 0, currentSeat);
        if(tilesDrawn >= 144)
        {
            claimType = 3;
            return;
        }
        int drawnTile = seats[currentSeat].takeDrawnTile();
        tilesDrawn++;
        if(drawnTile < 136)
        {
            actionState = -2;
            short options[] = seats[currentSeat].getWinOptions();
            candidates = new Vector();
            for(int kind = 20; kind >= 7; kind--)
                if(options[kind] != -1)
                    candidates.addElement(newCandidate(currentSeat, kind, options[kind]));

            candidates.addElement(newCandidate(currentSeat, 21, seats[currentSeat].handSize - 1));
            currentCandidates = candidates;
            // With only the kind-21 entry, index 0 is preselected; otherwise the default is the
            // last option before it, e.g. size 3 gives index 1.
            if(currentCandidates.size() == 1)
            {
                singleCandidate = true;
                candidateIndex = 0;
            } else
            {
                candidateIndex = currentCandidates.size() - 2;
            }
            calledTile = ((Candidate)candidates.elementAt(candidateIndex)).tile;
            phase = 2;
        } else
        {
            actionKind = 5;
            lastActor = currentSeat;
            drawCount++;
        }
    }

    private void advanceSeat()
    {
        currentSeat = (currentSeat + 1) % 4;
        phase = 1;
    }

    /**
     * Applies the chosen candidate of currentSeat. Kind 21 exposes the hand tile at tileIndex,
     * builds claim candidates for the other seats and moves to phase 3 with pendingIndex 0, so
     * nextCandidateGroup starts at the first claim. Kinds 7 to 15 go through checkKanClaims and
     * kind 20 through winSelfDrawn.
     */
    private void resolveChoice(int tileIndex)
    {
        if(actionState == -2)
            return;
        Candidate selected = (Candidate)currentCandidates.elementAt(candidateIndex);
        logEvent(actionState, candidateIndex, selected.seat);
        switch(selected.kind)
        {
        default:
            break;

        case 21:
            claimed = true;
            seats[currentSeat].exposeHandTile(tileIndex);
            drawCount = 0;
            buildCandidates();
            pendingIndex = 0;
            actionState = -1;
            phase = 3;
            break;

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            lastActor = currentSeat;
            checkKanClaims();
            break;

        case 20:
            lastActor = currentSeat;
            winSelfDrawn();
            break;
        }
        singleCandidate = false;
        // checkKanClaims leaves phase 4 with the kong-robbing claims in currentCandidates, so they
        // must survive here.
        if(phase != 4)
            currentCandidates = null;
    }

    private void resolveRon()
    {
        // Everyone passed: decrementing then advancing leaves currentSeat unchanged in phase 1, so
        // the kong's owner draws next; e.g. seat 0 becomes -1, then (-1 + 1) % 4 = 0.
        if(actionState == -1)
        {
            logEvent(actionState, 0, 5);
            currentSeat--;
            advanceSeat();
            return;
        }
        if(actionState == -2)
            return;
        Candidate selected = (Candidate)currentCandidates.elementAt(candidateIndex);
        logEvent(actionState, candidateIndex, selected.seat);
        switch(selected.kind)
        {
        default:
            break;

        case 16:
            robKong(selected.seat);
            break;
        }
        lastActor = selected.seat;
        currentCandidates = null;
    }

    /**
     * Handles the current claim group on the last discard. A pass moves to the next group, or to
     * the next seat's draw once all groups are used. Kinds 0 to 3 give the turn to the claimer
     * with a single kind-21 candidate, so its next step discards. Kind 4 sends it to phase 1 to
     * draw, and kind 5 ends the round with a discard win.
     */
    private void resolveDiscard()
    {
        if(actionState == -1)
        {
            logEvent(actionState, 0, 5);
            nextCandidateGroup();
            return;
        }
        if(actionState == -2)
            return;
        Candidate selected = (Candidate)currentCandidates.elementAt(candidateIndex);
        logEvent(actionState, candidateIndex, selected.seat);
        switch(selected.kind)
        {
        default:
            break;

        case 0:
            claimChowLow(selected.seat);
            candidates = new Vector();
            singleCandidate = true;
            // currentSeat has already been set to the claimer, so the discard candidate points
            // into the claimer's hand.
            candidates.addElement(newCandidate(currentSeat, 21, seats[currentSeat].handSize - 1));
            currentCandidates = candidates;
            candidateIndex = currentCandidates.size() - 1;
            calledTile = ((Candidate)currentCandidates.elementAt(candidateIndex)).tile;
            phase = 2;
            actionState = -2;
            break;

        case 1:
            claimChowMid(selected.seat);
            candidates = new Vector();
            singleCandidate = true;
            candidates.addElement(newCandidate(currentSeat, 21, seats[currentSeat].handSize - 1));
            currentCandidates = candidates;
            candidateIndex = currentCandidates.size() - 1;
            calledTile = ((Candidate)currentCandidates.elementAt(candidateIndex)).tile;
            phase = 2;
            actionState = -2;
            break;

        case 2:
            claimChowHigh(selected.seat);
            candidates = new Vector();
            singleCandidate = true;
            candidates.addElement(newCandidate(currentSeat, 21, seats[currentSeat].handSize - 1));
            currentCandidates = candidates;
            candidateIndex = currentCandidates.size() - 1;
            calledTile = ((Candidate)currentCandidates.elementAt(candidateIndex)).tile;
            phase = 2;
            actionState = -2;
            break;

        case 3:
            claimPong(selected.seat);
            candidates = new Vector();
            singleCandidate = true;
            candidates.addElement(newCandidate(currentSeat, 21, seats[currentSeat].handSize - 1));
            currentCandidates = candidates;
            candidateIndex = currentCandidates.size() - 1;
            calledTile = ((Candidate)currentCandidates.elementAt(candidateIndex)).tile;
            phase = 2;
            actionState = -2;
            break;

        case 4:
            claimKong(selected.seat);
            candidates = new Vector();
            phase = 1;
            break;

        case 5:
            winOnDiscard(selected.seat);
            break;
        }
        lastActor = selected.seat;
    }

    private void claimChowLow(int seat)
    {
        seats[seat].chowLow(seat);
        currentSeat = seat;
        actionKind = 0;
    }

    private void claimChowMid(int seat)
    {
        seats[seat].chowMiddle(seat);
        currentSeat = seat;
        actionKind = 0;
    }

    private void claimChowHigh(int seat)
    {
        seats[seat].chowHigh(seat);
        currentSeat = seat;
        actionKind = 0;
    }

    private void claimPong(int seat)
    {
        seats[seat].pungClaim(seat);
        currentSeat = seat;
        actionKind = 1;
    }

    private void claimKong(int seat)
    {
        seats[seat].kongClaim(seat);
        // drawCount also rises in checkKanClaims and on a drawn tile id of 136 or more; scoreHand
        // writes code 8 when it is at least 1 and the hand is not marked won.
        drawCount++;
        currentSeat = seat;
        actionKind = 2;
    }

    private void winOnDiscard(int seat)
    {
        winnerSeat = seat;
        lastSeat = winnerSeat;
        // currentSeat is still the discarding seat here because no claim has moved it.
        dealtInSeat = currentSeat;
        seats[seat].completeHand();
        claimType = 1;
        actionKind = 3;
    }

    /**
     * Offers the next run of candidates that share a seat. buildCandidates orders by kind first,
     * so one seat's entries group only when adjacent: if the next seat alone can take kind 3 and
     * it can also take kind 2, those two entries form one group.
     */
    private void nextCandidateGroup()
    {
        if(pendingIndex < candidates.size())
        {
            actionState = -2;
            currentCandidates = new Vector();
            Candidate c;
            // collect consecutive candidates belonging to the same seat
            do
            {
                c = (Candidate)candidates.elementAt(pendingIndex);
                currentCandidates.addElement(c);
                pendingIndex++;
            } while(pendingIndex < candidates.size() && c.seat == ((Candidate)candidates.elementAt(pendingIndex)).seat);
            candidateIndex = 0;
        } else
        {
            advanceSeat();
        }
    }

    /**
     * Upgrades the meld, then gives each other seat, in turn order, a kind-16 candidate if
     * evaluateScore on the kong tile reaches minFan. A negative claimedTile or no candidates
     * leaves phase 1, so the kong owner draws.
     */
    private void checkKanClaims()
    {
        seats[currentSeat].upgradeToKong();
        drawCount++;
        actionKind = 2;
        actionState = -1;
        phase = 1;
        short kanTile = seats[currentSeat].claimedTile;
        if(kanTile < 0)
            return;
        candidates = new Vector();
        for(int step = 1; step < 4; step++)
        {
            int seat = (currentSeat + step) % 4;
            if(seats[seat].evaluateScore(kanTile) >= minFan)
                candidates.addElement(newCandidate(seat, 16, kanTile));
        }

        if(candidates.size() > 0)
        {
            phase = 4;
            currentCandidates = candidates;
            actionState = -2;
            candidateIndex = 0;
        }
    }

    private void winSelfDrawn()
    {
        winnerSeat = currentSeat;
        lastSeat = winnerSeat;
        seats[winnerSeat].completeMeld();
        claimType = 2;
        actionKind = 3;
        actionState = -1;
    }

    private void robKong(int seat)
    {
        winnerSeat = seat;
        lastSeat = winnerSeat;
        dealtInSeat = currentSeat;
        currentSeat = seat;
        // The kong tile goes into the winner's hand at index handSize, so handTiles needs room for
        // one extra tile before completeWin.
        seats[winnerSeat].handTiles[seats[winnerSeat].handSize] = seats[dealtInSeat].claimedTile;
        seats[winnerSeat].handSize++;
        seats[winnerSeat].completeWin();
        claimType = 2;
        actionKind = 3;
        actionState = -1;
        lastActor = winnerSeat;
    }

    /**
     * Performs one unit of play for the current phase. It does nothing once winnerSeat is set or
     * actionKind is not -1. Only beginRound sets actionKind back to -1, and step cannot reach it
     * then, so the caller must clear the field before play can continue.
     */
    public final void step()
    {
        if(winnerSeat != -1 || actionKind != -1)
            return;
        switch(phase)
        {
        case 0:
            beginRound(lastSeat);
            break;

        case 1:
            drawTile();
            break;

        case 2:
            resolveChoice(actionState);
            break;

        case 3:
            resolveDiscard();
            break;

        case 4:
            resolveRon();
            break;
        }
    }

    /**
     * Asks each of the next three seats for claim options on the last discard, where -1 in an
     * option array means not available. Kinds 5, 4 and 3 are listed in that order, each scanned in
     * turn order from the next seat.
     */
    private void buildCandidates()
    {
        candidates = new Vector();
        short actionMasks[][] = new short[3][];
        for(int i = 0; i < 3; i++)
        {
            int nextSeat = (currentSeat + i + 1) % 4;
            // discards[discardCount - 1] is the last tile thrown; this needs discardCount of at
            // least 1 after the discard, or the index is -1.
            actionMasks[i] = seats[nextSeat].getClaimOptions(discards[discardCount - 1]);
        }

        for(int kind = 5; kind > 2; kind--)
        {
            for(int seatOffset = 0; seatOffset < 3; seatOffset++)
                if(actionMasks[seatOffset][kind] != -1)
                    candidates.addElement(newCandidate((currentSeat + seatOffset + 1) % 4, kind, actionMasks[seatOffset][kind]));

        }

        // only the next seat may take the lower kinds
        for(int kind = 2; kind >= 0; kind--)
            if(actionMasks[0][kind] != -1)
                candidates.addElement(newCandidate((currentSeat + 1) % 4, kind, actionMasks[0][kind]));

    }

    // returns the codes of all scoring patterns found in the seat's hand
    public final short[] scoreHand(int seat)
    {
        PlayerHand hand = seats[seat];
        int concealedPairs = 0;
        boolean hasValuePung = false;
        boolean hasSpecialHand = false;
        boolean hasHandAction = false;
        boolean hasExposedPair = false;
        int closedPungCount = 0;
        int pairCount = 0;
        int kanCountExposed = 0;
        // pairCount counts tile kinds held three or more times and closedPungCount counts kinds
        // held exactly twice; e.g. four triples and one double give 4 and 1, the case tested
        // further down.
        for(int tile = 0; tile < hand.tileCounts.length; tile++)
            if(hand.tileCounts[tile] >= 3)
                pairCount++;
            else
            if(hand.tileCounts[tile] == 2)
                closedPungCount++;

        // Meld kind 0 adds to concealedPairs, kinds 1 and 2 set hasExposedPair, and kind 2 also
        // adds to kanCountExposed.
        for(int meld = 0; meld < hand.meldKinds.size(); meld++)
        {
            int kind = ((Integer)hand.meldKinds.elementAt(meld)).intValue();
            if(kind == 0)
                concealedPairs++;
            else
            if(kind == 1)
                hasExposedPair = true;
            else
            if(kind == 2)
            {
                hasExposedPair = true;
                kanCountExposed++;
            }
        }

        // When fewer than four kinds are tripled and every meld is kind 0, the hand is tried as
        // one pair plus runs. Each equal-kind neighbour pair is removed in turn from a copy, and
        // runs are peeled from the lowest remaining tile. Reaching four sets makes pungCount 4,
        // which code 4 checks below.
        int pungCount = 0;
        if(pairCount < 4)
        {
            for(int meld = 0; meld < hand.meldKinds.size(); meld++)
                if(((Integer)hand.meldKinds.elementAt(meld)).intValue() == 0)
                    pungCount++;

            if(pungCount == hand.meldKinds.size())
            {
                Vector pairTiles = new Vector();
                for(int i = 0; i < hand.handSize - 1; i++)
                    if(hand.handTiles[i] / 4 == hand.handTiles[i + 1] / 4)
                    {
                        pairTiles.addElement(new Integer(i));
                        // Skipping the pair's second tile means three equal tiles give one pair
                        // start, not two.
                        i++;
                    }

                for(int i = 0; i < pairTiles.size(); i++)
                {
                    short pairIndex = (short)((Integer)pairTiles.elementAt(i)).intValue();
                    short trialTiles[] = new short[hand.handTiles.length];
                    for(int j = 0; j < hand.handTiles.length; j++)
                        trialTiles[j] = hand.handTiles[j];

                    int trialSize = PlayerHand.removeTiles(trialTiles, hand.handSize, new short[] {
                        pairIndex, 2
                    });
                    int sequenceCount = 0;
                    for(int set = 0; set < 4 - pungCount; set++)
                    {
                        int base = trialTiles[0] / 4;
                        // A run must start below kind 25 at one of the first seven ranks of its
                        // suit; e.g. kind 16 gives 16 % 9 = 7 and cannot start one.
                        if(base >= 25 || base % 9 >= 7)
                            break;
                        int second = PlayerHand.indexOfKind(trialTiles, trialSize, base + 1);
                        int third = PlayerHand.indexOfKind(trialTiles, trialSize, base + 2);
                        if(second == -1 || third == -1)
                            break;
                        // The later indices drop by one and two because the earlier removals sit
                        // in front of them.
                        trialSize = PlayerHand.removeTiles(trialTiles, trialSize, new short[] {
                            0, 1
                        });
                        trialSize = PlayerHand.removeTiles(trialTiles, trialSize, new short[] {
                            (short)(second - 1), 1
                        });
                        trialSize = PlayerHand.removeTiles(trialTiles, trialSize, new short[] {
                            (short)(third - 2), 1
                        });
                        sequenceCount++;
                    }

                    if(pungCount + sequenceCount == 4)
                    {
                        pungCount = 4;
                        break;
                    }
                }

            }
        }
        ByteArrayOutputStream yaku = new ByteArrayOutputStream();
        // selfDraw is true when quadCount equals the number of melds, including when there are
        // none.
        boolean selfDraw = hand.meldKinds.size() - hand.quadCount == 0;
        // With no bonus tiles the hand gets code 26. Otherwise each bonus id minus 136 splits into
        // a group (divide by 4) and a position (remainder); e.g. id 141 gives 5, so group 1 and
        // position 1. A position equal to the seat's offset from the dealer adds to seatKongs.
        if(hand.bonusCount == 0)
        {
            yaku.write(26);
        } else
        {
            int eastKongs = 0;
            int windKongs = 0;
            int seatKongs = 0;
            int relativeWind = (seat + 4 - dealer) % 4;
            for(int idx = 0; idx < hand.bonusCount; idx++)
            {
                int honorTile = hand.bonusTiles[idx] - 136;
                int kind = honorTile / 4;
                int seatIndex = honorTile % 4;
                if(seatIndex == relativeWind)
                    seatKongs++;
                switch(kind)
                {
                case 0:
                    eastKongs++;
                    break;

                case 1:
                    windKongs++;
                    break;
                }
            }

            if(eastKongs == 4 && windKongs == 4)
                yaku.write(30);
            else
            if(eastKongs == 4 || windKongs == 4)
                yaku.write(29);
            switch(seatKongs)
            {
            case 1:
                yaku.write(27);
                break;

            case 2:
                yaku.write(28);
                break;
            }
        }
        if(discardCount == 0 && selfDraw && dealer == seat)
        {
            yaku.write(15);
            hasSpecialHand = true;
        }
        if(selfDraw && dealer != seat && hand.exposedCount == 0)
        {
            yaku.write(16);
            hasSpecialHand = true;
        }
        if(kanCountExposed >= 4)
            yaku.write(23);
        // dragonCount counts kinds 31 to 33 held three or four times; which code follows depends
        // on whether all three are held at least twice.
        int dragonCount = 0;
        for(int tile = 0; tile < 3; tile++)
            if(hand.tileCounts[31 + tile] == 3 || hand.tileCounts[31 + tile] == 4)
                dragonCount++;

        if(hand.tileCounts[31] >= 2 && hand.tileCounts[32] >= 2 && hand.tileCounts[33] >= 2)
        {
            if(dragonCount == 3)
                yaku.write(18);
            else
            if(dragonCount == 2)
                yaku.write(12);
        } else
        if(dragonCount == 1)
            yaku.write(0);
        else
        if(dragonCount == 2)
            yaku.write(1);
        if(hand.tileCounts[27] >= 2 && hand.tileCounts[28] >= 2 && hand.tileCounts[29] >= 2 && hand.tileCounts[30] >= 2)
        {
            if(hand.tileCounts[27] >= 3 && hand.tileCounts[28] >= 3 && hand.tileCounts[29] >= 3 && hand.tileCounts[30] >= 3)
                yaku.write(20);
            else
                yaku.write(19);
        } else
        {
            // If the round wind and the seat's offset from the dealer name the same kind, one
            // triple counts twice; e.g. roundWind 0 for the dealer checks kind 27 both times and
            // writes code 3.
            int windCount = 0;
            if(hand.tileCounts[27 + roundWind] >= 3)
                windCount++;
            if(hand.tileCounts[27 + (seat + 4 - dealer) % 4] >= 3)
                windCount++;
            if(windCount == 1)
                yaku.write(2);
            else
            if(windCount == 2)
                yaku.write(3);
        }
        if(tilesDrawn == 144 && seat == currentSeat)
            yaku.write(7);
        if(drawCount >= 1 && !hand.won)
            yaku.write(8);
        if(hand.won)
            yaku.write(6);
        if(pungCount == 4 && !hasExposedPair && !hasSpecialHand)
            yaku.write(4);
        boolean isToitoi = false;
        if(closedPungCount == 1 && pairCount == 4 && concealedPairs == 0)
        {
            // Mask tests on tileBits choose the codes in this block; code 9 is written only when
            // none of 14, 24, 22 or 11 was.
            if((hand.tileBits & PlayerHand.PATTERN_MASK_D) == hand.tileBits)
            {
                yaku.write(14);
                isToitoi = true;
                hasHandAction = true;
            }
            if(selfDraw)
            {
                yaku.write(24);
                hasHandAction = true;
            }
            if((seats[seat].tileBits & PlayerHand.PATTERN_MASK_B) == 0L)
            {
                yaku.write(22);
                hasHandAction = true;
            } else
            if((seats[seat].tileBits & PlayerHand.PATTERN_MASK_C) == 0L)
            {
                yaku.write(11);
                hasHandAction = true;
            }
            if(!hasHandAction)
                yaku.write(9);
        }
        // Skipped when code 14 was written in the block above.
        if(!isToitoi)
        {
            if((hand.tileBits & PlayerHand.PATTERN_MASK_E) != 0L && (hand.tileBits & PlayerHand.PATTERN_MASK_F) != 0L && (hand.tileBits & PlayerHand.PATTERN_MASK_G) != 0L)
            {
                if(((hand.tileBits & PlayerHand.PATTERN_MASK_H) == 0L || (hand.tileBits & PlayerHand.PATTERN_MASK_I) == 0L || (hand.tileBits & PlayerHand.PATTERN_MASK_J) == 0L) && (hand.tileBits & PlayerHand.PATTERN_MASK_D) != hand.tileBits)
                    yaku.write(10);
            } else
                yaku.write(13);
        }
        if(seat == currentSeat && !hand.won)
            yaku.write(5);
        if(hand.meldKinds.size() == 0 && closedPungCount == 7)
            yaku.write(17);
        if((seats[seat].tileBits & PlayerHand.PATTERN_MASK_A) == PlayerHand.PATTERN_MASK_A)
            yaku.write(21);
        // Shifting by 9 * suit and masking 511 tests nine consecutive kinds, so all nine must be
        // present. With at least three of each end kind, this writes code 25 and returns at once,
        // skipping the fallback 31.
        if(selfDraw)
        {
            for(int suit = 0; suit < 3; suit++)
            {
                int offset = 9 * suit;
                if((seats[seat].tileBits >> offset & 511L) == 511L && seats[seat].tileCounts[offset] >= 3 && seats[seat].tileCounts[offset + 8] >= 3)
                {
                    yaku.write(25);
                    return toShortArray(yaku);
                }
            }

        }
        // Keeps the result from ever being empty.
        if(yaku.size() == 0)
            yaku.write(31);
        return toShortArray(yaku);
    }

    /**
     * Widens each byte to a short; every code written above is below 128, so none turns negative.
     * The reset leaves the stream empty.
     */
    private static short[] toShortArray(ByteArrayOutputStream buffer)
    {
        byte yakuBytes[] = buffer.toByteArray();
        buffer.reset();
        short yaku[] = new short[yakuBytes.length];
        for(int i = 0; i < yakuBytes.length; i++)
            yaku[i] = yakuBytes[i];

        return yaku;
    }

    /**
     * Appends "seq,phase,payload,metaA,metaB". Resolve methods pass actionState with the chosen
     * index and seat, or 0 and 5 for a pass; drawTile passes 0, 0 and the drawing seat.
     */
    private void logEvent(long payload, int metaA, int metaB)
    {
        eventLog.addElement((new StringBuffer()).append(logSeq).append(",").append(phase).append(",").append(payload).append(",").append(metaA).append(",").append(metaB).toString());
        logSeq++;
    }

    private static Candidate newCandidate(int seat, int kind, int tile)
    {
        Candidate c;
        // All three values are narrowed to short for the Candidate constructor.
        c = new Candidate((short)seat, (short)kind, (short)tile);
        return c;
    }
}
