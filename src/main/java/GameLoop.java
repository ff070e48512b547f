/*
 * Runs the game on its own thread in frames of about 200 ms. Each frame reads at most one key from
 * the canvas and passes it to a handler chosen by state.currentMode, then advances timed logic for
 * that mode, then redraws the canvas. The handlers share one GameSession held in state: they
 * change its cursors, volume and table fields, and ask the canvas for other screens through
 * setState or switchState. The class also serves as a CommandListener for the nickname box and the
 * location list opened from the settings handler. state must be assigned before the thread starts
 * or any command arrives. The loop ends once isGameOver is set and then exits the midlet.
 */
import com.eltetec.mahjong.Candidate;

import com.eltetec.mahjong.PlayerHand;

import com.eltetec.lib.SoundManager;

import com.eltetec.netroom.NetPlayer;

import com.eltetec.netroom.RoomRecord;

import com.eltetec.tools.RecordStore2;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Every method reads this.state without a null check, so an instance must not be started or used
 * as a listener until state is assigned.
 */
public final class GameLoop extends Thread implements CommandListener {
    /**
     * commandAction compares against this command on screen 32. While it is still null,
     * cmd.equals(null) is false, so every command on that screen takes the delete-and-exit path.
     */
    public Command backCommand = null;
    /**
     * The session that all handlers read and change. It is shared with the canvas and midlet
     * through its own fields.
     */
    GameSession state = null;
    /**
     * hasPendingAction and pendingAction form a one-shot screen request. The next unpaused
     * updateState passes pendingAction to canvas.setState and clears the flag, so the request is
     * applied once.
     */
    boolean hasPendingAction = false;
    int pendingAction = 0;

    /**
     * The constructor leaves state and backCommand null. The caller sets them afterward.
     */
    public GameLoop() {
        System.currentTimeMillis();
    }

    /**
     * Commands reach this method only from displayables whose listener is this object. Modes other
     * than 32 and 11 ignore every command.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        // currentMode selects which screen's command handling applies. On screen 32, the back
        // command returns to the canvas. Any other command deletes record "1002" and exits.
        if (this.state.currentMode == 32) {
            if (cmd.equals(this.backCommand)) {
                GameMidlet.showDisplayable(this.state.canvas);
                this.state.canvas.setState(21);
            } else {
                if (RecordStore2.exists("1002")) {
                    RecordStore2.delete("1002");
                }
                this.shutdown();
            }
        } else {
            // Screen 11 is the settings screen. Here the ok command is checked against the
            // displayable it came from, so one okCommand serves both the nickname box and the
            // location list.
            if (this.state.currentMode == 11) {
                if (cmd.equals(this.state.okCommand)) {
                    if (scr == this.state.nickInput) {
                        String name = this.state.nickInput.getString();
                        // Only a name accepted by GameSession.isValidNick replaces
                        // localPlayer.name. The canvas is shown again only in that case.
                        if (GameSession.isValidNick(name)) {
                            this.state.localPlayer.name = name;
                            GameMidlet.showDisplayable(this.state.canvas);
                        } else {
                            Alert al = new Alert(null, this.state.texts[131], null, AlertType.CONFIRMATION);
                            // The alert stays up until dismissed. After that the display
                            // returns to nickInput, and the nickname is not stored.
                            al.setTimeout(Alert.FOREVER);
                            al.addCommand(this.state.okCommand);
                            Display.getDisplay(this.state.midlet).setCurrent(al, this.state.nickInput);
                        }
                    } else if (scr == this.state.locationList) {
                        // List.getSelectedIndex returns -1 when nothing is selected. The guard
                        // then keeps the old selectedName. The index is used directly on
                        // playerNames, so the list must not hold more entries than playerNames.
                        int idx = this.state.locationList.getSelectedIndex();
                        if (idx >= 0) {
                            this.state.localPlayer.selectedName = this.state.playerNames[idx];
                        }
                        GameMidlet.showDisplayable(this.state.canvas);
                    }
                } else if (cmd != List.SELECT_COMMAND) {
                    GameMidlet.showDisplayable(this.state.canvas);
                }
            }
        }
    }

    /**
     * This is the thread body. Input is handled before the state update in every frame, so a key
     * that changes countdown or the screen takes effect in the update of that same frame.
     */
    public final void run() {
        long tick = 0;
        long time = 0;
        // The flag is tested once per frame. A shutdown inside a frame still lets that frame
        // finish its refresh and sleep before the loop ends.
        while (!this.state.isGameOver) {
            // time first holds the frame start. Below it is reused for the milliseconds left in
            // the frame.
            time = System.currentTimeMillis();
            this.handleInput();
            this.updateState();
            this.state.canvas.refresh();
            // Sleep for the rest of the 200 ms frame
            time = 200 - (System.currentTimeMillis() - time);
            // For example, a frame that took 50 ms sleeps 150 ms. One that took 250 ms leaves -50,
            // so it only yields and the next frame starts at once.
            if (time > 0) {
                try {
                    // sleep is the static Thread.sleep, so it pauses this loop thread. An
                    // interruption just ends the pause early.
                    this.sleep(time);
                } catch (Exception ignore) {
                }
            } else {
                Thread.yield();
            }
        }
        // Reached once isGameOver is true. shutdown sets the flag again and calls GameMidlet.exit.
        this.shutdown();
    }

    /**
     * While GameMidlet.paused is true nothing advances. turn, countdowns, the table and pending
     * requests all wait, but input and refresh still run.
     */
    private void updateState() {
        if (!GameMidlet.paused) {
            try {
                // turn counts unpaused frames. Screen 5 waits for it to pass 10, which from 0
                // takes 11 frames, about 2.2 s at 200 ms per frame.
                this.state.turn++;
                // The pending screen is applied before the mode switch below. That switch reads
                // currentMode after this request.
                if (this.hasPendingAction) {
                    this.hasPendingAction = false;
                    this.state.canvas.setState(this.pendingAction);
                }
                switch (this.state.currentMode) {
                    case 1:
                        // After the table logic, dirty counts mode down once per frame and clears
                        // when mode reaches 0 or less. For example, mode 3 keeps dirty set for
                        // three frames.
                        this.updateBattle();
                        if (this.state.dirty) {
                            this.state.mode--;
                            if (this.state.mode <= 0) {
                                this.state.dirty = false;
                            }
                            return;
                        }
                        return;
                    case 5:
                        // Confirm-free exit from screen 5: once turn passes 10, the screen moves
                        // on by itself, to 41 when useExtraItem is set and to 31 otherwise.
                        if (this.state.turn > 10) {
                            if (GameSession.useExtraItem) {
                                this.state.canvas.setState(41);
                                return;
                            } else {
                                this.state.canvas.setState(31);
                                return;
                            }
                        }
                        return;
                    case 19:
                        // On screen 19, countdown counts down once per frame. When it reaches 0,
                        // the countdown ends the program in that same frame. handleGoodbyeKey sets it to
                        // 0 for an early exit.
                        if (this.state.countdown > 0) {
                            this.state.countdown--;
                        }
                        this.tickCountdown();
                        return;
                    default:
                        return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Advances the table by one frame on screen 1. It lets automatic seats choose, opens a timeout
     * choice for the local seat, switches to a result screen once claimType is set, and times the
     * sound and display of the last action through actionKind and countdown.
     */
    private void updateBattle() {
        // claimed is cleared the first frame it is seen, so it is true for at most one call.
        if (this.state.table.claimed) {
            this.state.table.claimed = false;
        }
        // The table is stepped only while claimType is 0. With any other claimType and no action
        // left to show (actionKind -1), the screen switches to 17 for claimType 3 and to 2
        // otherwise.
        if (this.state.table.claimType == 0) {
            Candidate option = null;
            // A choice is open when actionState is -2. For seats other than the local player, or
            // for every seat in debug mode, the hand decides on its own each frame. It discards on
            // its own turn, claims otherwise, and uses chooseFirstTile for types 16 and 6. The
            // index bounds are checked before elementAt.
            if (this.state.table.actionState == -2 && this.state.table.currentCandidates != null && this.state.table.currentCandidates.size() > this.state.table.candidateIndex && this.state.table.candidateIndex >= 0) {
                option = (Candidate) this.state.table.currentCandidates.elementAt(this.state.table.candidateIndex);
                // A seat decides by itself when it is not the local seat (selectedIndex), or in
                // debug mode even when it is.
                if (this.state.selectedIndex != option.seat || (this.state.selectedIndex == option.seat && GameSession.debugMode)) {
                    if (option.kind != 16 && option.kind != 6) {
                        if (this.state.table.currentSeat == option.seat) {
                            this.state.table.seats[option.seat].chooseDiscard();
                        } else {
                            this.state.table.seats[option.seat].chooseClaim();
                        }
                    } else {
                        this.state.table.seats[option.seat].chooseFirstTile();
                    }
                }
            } else if (this.state.table.currentCandidates != null && this.state.table.currentCandidates.size() > this.state.table.candidateIndex && this.state.table.candidateIndex >= 0) {
                option = (Candidate) this.state.table.currentCandidates.elementAt(this.state.table.candidateIndex);
            }
            // The table steps only while state.items is empty, so any entry there holds the table
            // and the choice timer check in place.
            if (this.state.items.size() == 0) {
                this.state.table.step();
                // Once choiceTimer passes 100 with the choice still open, the local player's own
                // turn first opens the prompt and resets choiceTimer. If the prompt is already open,
                // the last tile in sort order is taken. Any other case resolves to -1.
                if (this.state.choiceTimer > 100 && option != null && this.state.table.actionState == -2) {
                    if (option.kind != 16 && option.kind != 6) {
                        if (this.state.table.currentSeat == option.seat) {
                            if (!this.state.table.singleCandidate) {
                                this.state.table.singleCandidate = true;
                                this.state.choiceTimer = 0;
                                this.state.table.candidateIndex = this.state.table.currentCandidates.size() - 1;
                                // The hand cursor starts on the last slot of the local hand, so
                                // with 14 tiles calledTile becomes 13.
                                this.state.table.calledTile = this.state.table.seats[this.state.selectedIndex].handSize - 1;
                            } else {
                                PlayerHand hand = this.state.table.seats[this.state.selectedIndex];
                                // The open choice ends with the tile value stored at the hand's
                                // last sorted position. candidateIndex and calledTile are moved to
                                // the last entries to match.
                                this.state.table.actionState = hand.sortOrder[hand.handSize - 1];
                                this.state.table.candidateIndex = this.state.table.currentCandidates.size() - 1;
                                this.state.table.calledTile = hand.handSize - 1;
                            }
                        } else {
                            this.state.table.actionState = -1;
                        }
                    } else {
                        this.state.table.actionState = -1;
                    }
                }
            }
        } else if (this.state.table.actionKind == -1) {
            if (this.state.table.claimType == 3) {
                this.state.canvas.setState(17);
            } else {
                this.state.canvas.setState(2);
            }
        }
        // actionKind holds the most recent table action to show. countdown times how long it
        // stays: set to 10 on the first frame, lowered each frame, and cleared when the frame
        // finds 1.
        if (this.state.table.actionKind != -1) {
            // Kind 5 is cleared at once with no sound and no countdown. The test below then sees
            // -1 and does nothing more.
            if (this.state.table.actionKind == 5) {
                this.state.countdown = 0;
                this.state.table.actionKind = -1;
                this.state.table.lastActor = -1;
            }
            // For example, if countdown is set to 10 in frame A, the next nine frames lower it to
            // 1, and the tenth clears actionKind and lastActor. The action therefore shows for
            // about 2 s.
            if (this.state.countdown == 0 && this.state.table.actionKind != -1) {
                this.state.countdown = 10;
                if (this.state.table.actionKind == 0) {
                    // The volume stays in 0..5, so playTrack's volume argument lies in
                    // 0..100. For example, 3 gives 60.
                    this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                } else if (this.state.table.actionKind == 1) {
                    this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                } else if (this.state.table.actionKind == 2) {
                    this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                } else if (this.state.table.actionKind == 3) {
                    // Both branches play the same track. claimType makes no audible difference
                    // here.
                    if (this.state.table.claimType == 2) {
                        this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                    } else {
                        this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                    }
                } else if (this.state.table.actionKind == 7) {
                    this.state.soundManager.playTrack(0, 1, this.state.volume * 100 / 5);
                }
            } else {
                // The clearing frame returns at once and does not decrement. countdown goes from 1
                // straight to 0 here.
                if (this.state.countdown == 1) {
                    this.state.countdown = 0;
                    this.state.table.actionKind = -1;
                    this.state.table.lastActor = -1;
                    return;
                }
                if (this.state.countdown > 0) {
                    this.state.countdown--;
                }
            }
        }
    }

    /**
     * Ends the program once countdown is 0 or below, including any negative value. Called each
     * frame on screen 19.
     */
    private void tickCountdown() {
        // For example, a countdown of 3 on entry is lowered to 2, then 1, then 0, and shutdown
        // runs in that third frame.
        if (this.state.countdown <= 0) {
            this.shutdown();
        }
    }

    /**
     * Reads the key taken in this frame and sends it to the handler for currentMode. Only one key
     * is handled per 200 ms frame.
     */
    private void handleInput() {
        // Keys are read only while the canvas is ready and not locked. keyAction values -1 and -2
        // are never dispatched.
        if (!this.state.canvas.consumeKeyPress()) {
            return;
        }
        // This lock test comes after consumeKeyPress, so consumeKeyPress is called every frame
        // whatever keyLocked holds.
        if (this.state.canvas.keyLocked) {
            return;
        }
        // Input also needs isWaiting. While it is false, keys are read by consumeKeyPress but
        // nothing is dispatched.
        if (this.state.isWaiting && !this.state.canvas.keyLocked) {
            try {
                // keyAction is the code the handlers switch on. Across them, 18, 21 and 23 act as
                // confirm, 22 as back, and 2, 4, 5, 8 and 14 to 17 as movement.
                int key = this.state.canvas.keyAction;
                if (key != -2 && key != -1) {
                    // Modes with no case here, such as 5 and 32, ignore keys entirely.
                    switch (this.state.currentMode) {
                        case 1:
                            this.handleBoardKey(key);
                            return;
                        case 2:
                            this.handleWonHandKey(key);
                            return;
                        case 7:
                            this.handleMainMenuKey(key);
                            return;
                        case 10:
                            this.handleRecordsKey(key);
                            return;
                        case 11:
                            this.handleSettingsKey(key);
                            return;
                        case 12:
                            this.handleHelpKey(key);
                            return;
                        case 13:
                            this.handleExitQuestionKey(key);
                            return;
                        case 14:
                            this.handleQuitQuestionKey(key);
                            return;
                        case 15:
                            this.handleTotalsKey(key);
                            return;
                        case 16:
                            this.handleCharacterKey(key);
                            return;
                        case 17:
                            this.handleDrawnHandKey(key);
                            return;
                        case 18:
                            this.handleGameMenuKey(key);
                            return;
                        case 19:
                            this.handleGoodbyeKey(key);
                            return;
                        case 20:
                            this.handleStatisticsKey(key);
                            return;
                        case 21:
                            this.handleSoundQuestionKey(key);
                            return;
                        // On screen 31 any key that gets this far opens screen 7.
                        case 31:
                            this.state.canvas.setState(7);
                            return;
                        case 41:
                        case 42:
                            // The handler gets the mode because confirm acts only on 41, while
                            // back behaves the same on both.
                            this.handleTrialNoticeKey(key, this.state.currentMode);
                            return;
                        default:
                            return;
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * isGameOver is set before exit, so the run loop stops after its current frame even if exit
     * returns.
     */
    private void shutdown() {
        this.state.isGameOver = true;
        GameMidlet.exit();
    }

    private void handleTotalsKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                // A negative lowest total sends the player to the menu, screen 7.
                // Otherwise the player resumes at screen 1.
                if (this.state.lowestTotal >= 0) {
                    this.state.canvas.setState(1);
                    return;
                } else {
                    this.state.canvas.setState(7);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Key 22 goes back to screen 7. Every other key scrolls the text a line or a page of 9 at a
     * time over menuItems.length lines.
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case 22:
                this.state.canvas.setState(7);
                return;
            default:
                this.handleScrollKeyWithStep(key, 9);
                return;
        }
    }

    /**
     * Confirm keys go to screen 19. Key 22 returns to whatever screen previousMode holds. Other
     * keys scroll like the help text.
     */
    private void handleExitQuestionKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.canvas.setState(19);
                return;
            case 22:
                this.state.canvas.setState(this.state.previousMode);
                return;
            default:
                this.handleScrollKeyWithStep(key, 9);
                return;
        }
    }

    /**
     * Confirm sets volume to 0 and continues to screen 5. Key 22 continues to screen 5 and keeps
     * the current volume.
     */
    private void handleSoundQuestionKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.volume = 0;
                this.state.canvas.setState(5);
                return;
            case 22:
                this.state.canvas.setState(5);
                return;
            default:
                return;
        }
    }

    /**
     * Confirm has an effect only on screen 41. There it calls connectClient while useExtraItem is
     * set and then opens screen 7. Key 22 opens screen 7 from 41 or 42.
     */
    private void handleTrialNoticeKey(int key, int mode) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                if (mode == 41) {
                    try {
                        if (GameSession.useExtraItem) {
                            this.state.midlet.connectClient();
                        }
                        this.state.canvas.setState(7);
                        return;
                    } catch (Exception ignore) {
                        this.state.canvas.setState(7);
                        return;
                    }
                }
                return;
            case 22:
                this.state.canvas.setState(7);
                return;
            default:
                return;
        }
    }

    /**
     * Key 22 here uses switchState rather than setState to reach screen 18.
     */
    private void handleQuitQuestionKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.canvas.setState(19);
                return;
            case 22:
                this.state.canvas.switchState(18);
                return;
            default:
                this.handleScrollKeyWithStep(key, 9);
                return;
        }
    }

    /**
     * Moves the candidate cursor or hand cursor on screen 1, or commits or declines the open
     * choice. It acts only for the local seat while actionState is -2; otherwise only key 22 does
     * something, through the fallback at the end.
     */
    private void handleBoardKey(int key) {
        // row is a flag. It stays 0 when key 22 was not handled by the choice code, and the
        // fallback at the end then opens screen 18.
        int row = 0;

        // When actionState is -2, currentCandidates must be non-null. Any exception here is absorbed by
        // handleInput, and the key is dropped.
        if (this.state.table.actionState == -2 && this.state.table.currentCandidates.size() > this.state.table.candidateIndex) {
            Candidate opt = (Candidate) this.state.table.currentCandidates.elementAt(this.state.table.candidateIndex);
            // Candidates are split into four groups by type; the cursor moves within and between groups
            Vector[] groups = new Vector[4];
            for (int i = 0; i < 4; i++) {
                groups[i] = new Vector();
            }
            // z is the group of the current candidate's kind, and w is a position inside that
            // group. w is overwritten on every match, so it ends at the last candidate of the same
            // kind. For kinds [3, 0, 0, 7] with the cursor on index 1, groups[1] is [1, 2] and w
            // is 1.
            int z = -1;
            int w = -1;

            // Types 6, 21 and any unlisted type leave z at -1. The type-21 branches below move
            // calledTile (the hand cursor) and do not touch the groups.
            switch (opt.kind) {
                case 0:
                case 1:
                case 2:
                    z = 1;
                    break;
                case 3:
                    z = 0;
                    break;
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    z = 2;
                    break;
                case 5:
                case 16:
                case 20:
                    z = 3;
                    break;
            }

            // Each group lists indexes into currentCandidates in list order. A candidate whose
            // kind has no case, such as 6 or 21, joins no group.
            for (int i = 0; i < this.state.table.currentCandidates.size(); i++) {
                Candidate c = (Candidate) this.state.table.currentCandidates.elementAt(i);
                switch (c.kind) {
                    case 0:
                    case 1:
                    case 2:
                        if (opt.kind == c.kind) {
                            w = groups[1].size();
                        }
                        groups[1].addElement(new Integer(i));
                        break;
                    case 3:
                        if (opt.kind == c.kind) {
                            w = groups[0].size();
                        }
                        groups[0].addElement(new Integer(i));
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (opt.kind == c.kind) {
                            w = groups[2].size();
                        }
                        groups[2].addElement(new Integer(i));
                        break;
                    case 5:
                    case 16:
                    case 20:
                        if (opt.kind == c.kind) {
                            w = groups[3].size();
                        }
                        groups[3].addElement(new Integer(i));
                        break;
                }
            }

            // Only a choice that belongs to the local seat (selectedIndex) reacts. For other
            // seats' choices only the key-22 fallback applies.
            if (this.state.selectedIndex == opt.seat) {
                // On the seat's own turn, the hand cursor and the singleCandidate prompt are
                // available. The branch below, for a claim on another turn, has neither.
                if (this.state.table.currentSeat == opt.seat) {
                    // handSize is the modulus for wrapping calledTile. For example, with 14 tiles,
                    // key 4 from 0 gives 13 and key 5 from 13 gives 0.
                    int handSize = this.state.table.seats[opt.seat].handSize;
                    switch (key) {
                        // Keys 4 and 16 move to the next candidate in the same group, and 5 and 17
                        // move to the previous one. Nothing happens at either end of the group.
                        case 4:
                            if (opt.kind == 21) {
                                this.state.table.calledTile = (this.state.table.calledTile - 1 + handSize) % handSize;
                            } else if (groups[z].size() > w + 1) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w + 1)).intValue();
                            }
                            break;
                        case 5:
                            if (opt.kind == 21) {
                                this.state.table.calledTile = (this.state.table.calledTile + 1) % handSize;
                            } else if (w > 0) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w - 1)).intValue();
                            }
                            break;
                        // Keys 8 and 15 jump to the first candidate of the nearest non-empty
                        // higher group, and 2 and 14 to the nearest non-empty lower group. None of
                        // these jumps work once singleCandidate is set.
                        case 8:
                            if (!this.state.table.singleCandidate) {
                                for (int dir = z + 1; dir < 4; dir++) {
                                    if (groups[dir].size() > 0) {
                                        this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                        case 14:
                            if (!this.state.table.singleCandidate) {
                                for (int dir = z - 1; dir >= 0; dir--) {
                                    if (groups[dir].size() > 0) {
                                        this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 15:
                            if (!this.state.table.singleCandidate) {
                                for (int idx = z + 1; idx < 4; idx++) {
                                    if (groups[idx].size() > 0) {
                                        this.state.table.candidateIndex = ((Integer) groups[idx].elementAt(0)).intValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 16:
                            if (opt.kind == 21) {
                                this.state.table.calledTile = (this.state.table.calledTile - 1 + handSize) % handSize;
                            } else if (groups[z].size() > w + 1) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w + 1)).intValue();
                            }
                            break;
                        case 17:
                            if (opt.kind == 21) {
                                this.state.table.calledTile = (this.state.table.calledTile + 1) % handSize;
                            } else if (w > 0) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w - 1)).intValue();
                            }
                            break;
                        // Confirm commits the choice by writing a tile value into actionState,
                        // which ends the -2 state that the checks above rely on.
                        case 18:
                        case 21:
                        case 23:
                            // The post-increment compares the old level. Starting from 0, ten
                            // confirms raise it to 10, and the eleventh resets it to 0 and opens
                            // screen 42 without committing anything.
                            if (GameSession.useExtraItem) {
                                GameSession.useExtraItem = !this.state.midlet.isClientOnline();
                                if (GameSession.level++ > 9) {
                                    GameSession.level = 0;
                                    this.state.canvas.setState(42);
                                    return;
                                }
                            }
                            // Kinds 0 to 5 have no case here, so confirm leaves actionState at -2
                            // for them and the choice stays open.
                            switch (opt.kind) {
                                case 6:
                                case 16:
                                    this.state.table.actionState = opt.tile;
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
                                    this.state.table.actionState = opt.tile;
                                    break;
                                case 20:
                                    this.state.table.actionState = opt.tile;
                                    break;
                                case 21:
                                    // Kind 21 commits the tile under the hand cursor, looked up
                                    // through the local hand's sortOrder.
                                    this.state.table.actionState = this.state.table.seats[this.state.selectedIndex].sortOrder[this.state.table.calledTile];
                                    break;
                            }
                            break;
                        case 22:
                            // In phases 3 and 4 (claims), this key declines with -1. Otherwise the
                            // first press opens the prompt with both cursors on the last entries,
                            // and a later press switches to state 18. row = 1 keeps the fallback
                            // at the end from firing as well.
                            int optCount = this.state.table.currentCandidates.size();
                            if (this.state.table.phase == 3 || this.state.table.phase == 4) {
                                row = 1;
                                this.state.table.actionState = -1;
                            } else if (!this.state.table.singleCandidate) {
                                this.state.table.singleCandidate = true;
                                this.state.table.candidateIndex = optCount - 1;
                                this.state.table.calledTile = handSize - 1;
                                row = 1;
                            } else {
                                this.state.canvas.switchState(18);
                                row = 1;
                            }
                            break;
                    }
                    // The groups are rebuilt on every key, so clearing them here does not carry
                    // state to the next call.
                    for (int i = 0; i < 4; i++) {
                        groups[i].removeAllElements();
                    }
                } else {
                    switch (key) {
                        case 2:
                            for (int dir = z - 1; dir >= 0; dir--) {
                                if (groups[dir].size() > 0) {
                                    this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                        case 4:
                            if (groups[z].size() > w + 1) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w + 1)).intValue();
                            }
                            break;
                        case 5:
                            if (w > 0) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w - 1)).intValue();
                            }
                            break;
                        case 8:
                            for (int dir = z + 1; dir < 4; dir++) {
                                if (groups[dir].size() > 0) {
                                    this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                        case 14:
                            for (int dir = z - 1; dir >= 0; dir--) {
                                if (groups[dir].size() > 0) {
                                    this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                        case 15:
                            for (int dir = z + 1; dir < 4; dir++) {
                                if (groups[dir].size() > 0) {
                                    this.state.table.candidateIndex = ((Integer) groups[dir].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                        case 16:
                            if (groups[z].size() > w + 1) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w + 1)).intValue();
                            }
                            break;
                        case 17:
                            if (w > 0) {
                                this.state.table.candidateIndex = ((Integer) groups[z].elementAt(w - 1)).intValue();
                            }
                            break;
                        case 18:
                        case 21:
                        case 23:
                            this.state.table.actionState = opt.tile;
                            break;
                        case 22:
                            row = 1;
                            this.state.table.actionState = -1;
                            break;
                    }
                }
            }
        }

        // The fallback runs when no choice for the local seat is open, or when key 22 was not used
        // above. Key 22 then opens screen 18.
        if (row == 0) {
            switch (key) {
                case 22:
                    this.state.canvas.switchState(18);
                    break;
            }
        }
    }

    /**
     * Because updateState runs right after handleInput in the same frame, setting countdown to 0
     * makes tickCountdown exit in that frame.
     */
    private void handleGoodbyeKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.countdown = 0;
                return;
        }
    }

    /**
     * Keys 6, 21 and 23 do nothing here, key 22 returns to screen 7, and the rest scroll the table
     * of cells.
     */
    private void handleStatisticsKey(int key) {
        switch (key) {
            case 6:
            case 21:
            case 23:
                return;
            case 22:
                this.state.canvas.setState(7);
                return;
            default:
                // Two cells make a row. For example, 30 cells give
                // 15 rows, and step 8 gives cursor values 0..7.
                this.scrollCursor(key, 8, GameSession.statisticsCells.length / 2);
                return;
        }
    }

    /**
     * Keys 4 and 16 move up one row and 5 and 17 move down one row. At either end the key is
     * ignored.
     */
    private void handleGameMenuKey(int key) {
        switch (key) {
            case 4:
            case 16:
                // selectedRow stays within 0..2. A confirm key acts on the current row, and key 22
                // reloads the screen the same way row 0 does.
                if (this.state.selectedRow > 0) {
                    this.state.selectedRow--;
                    return;
                }
                break;
            case 5:
            case 17:
                if (this.state.selectedRow < 2) {
                    this.state.selectedRow++;
                    return;
                }
                break;
            case 18:
            case 21:
            case 23:
                // Row 0 reloads the current screen, row 1 opens screen 7, and row 2 uses
                // switchState to open screen 14.
                switch (this.state.selectedRow) {
                    case 0:
                        this.state.canvas.reloadScreen();
                        return;
                    case 1:
                        this.state.canvas.setState(7);
                        return;
                    case 2:
                        this.state.canvas.switchState(14);
                        return;
                }
                return;
            case 22:
                this.state.canvas.reloadScreen();
                return;
        }
    }

    /**
     * Only a confirm key leaves this screen, and it goes to screen 15. Every other key is ignored.
     */
    private void handleWonHandKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.canvas.setState(15);
                return;
        }
    }

    /**
     * Like the handler above, a confirm key goes to screen 15 and every other key is ignored.
     */
    private void handleDrawnHandKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.canvas.setState(15);
                return;
        }
    }

    /**
     * Key 22 returns to screen 7. Other keys scroll the records with a page of 9 over
     * menuItems.length entries.
     */
    private void handleRecordsKey(int key) {
        switch (key) {
            case 22:
                this.state.canvas.setState(7);
                return;
            default:
                this.scrollCursor(key, 9, this.state.menuItems.length);
                return;
        }
    }

    /**
     * Moves the wrapping menu selection or opens the chosen entry. Rows are mapped to action ids
     * through menuOrder, with the extra row that menuRowId allows when useExtraItem is set.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case 2:
            case 4:
            case 14:
            case 16:
                // The menu selection wraps at both ends. For example, with 6 items, moving up from
                // 0 goes to 5. The settings entry is skipped once when no sound data is loaded,
                // so two such entries in a row would not both be skipped.
                this.state.selectedRow = (this.state.selectedRow - 1 + this.state.currentMenu.length) % this.state.currentMenu.length;
                // Skip the sound entry when no sound data is loaded
                if (SoundManager.soundData == null && this.menuRowId(this.state.selectedRow) == (GameSession.useExtraItem ? 4 : 3)) {
                    this.state.selectedRow = (this.state.selectedRow - 1 + this.state.currentMenu.length) % this.state.currentMenu.length;
                    return;
                }
                return;
            case 5:
            case 8:
            case 15:
            case 17:
                // Moving down wraps the same way. For example, with 6 items, row 5 goes to 0.
                this.state.selectedRow = (this.state.selectedRow + 1) % this.state.currentMenu.length;
                if (SoundManager.soundData == null && this.menuRowId(this.state.selectedRow) == (GameSession.useExtraItem ? 4 : 3)) {
                    this.state.selectedRow = (this.state.selectedRow + 1) % this.state.currentMenu.length;
                    return;
                }
                return;
            case 18:
            case 21:
            case 23:
                // Without the extra item, menuOrder maps the row straight to an id from 0 to 5.
                // With it, ids shift by one from 1 upward, id 2 calls connectClient, and id 6
                // opens screen 13.
                if (!GameSession.useExtraItem) {
                    switch (this.state.menuOrder[this.state.selectedRow]) {
                        case 0:
                            // Starting a game sets isReady and makes seat 0 the local seat before
                            // the character screen (16) opens.
                            this.state.isReady = true;
                            this.state.selectedIndex = 0;
                            this.state.canvas.setState(16);
                            return;
                        case 1:
                            this.state.canvas.setState(10);
                            return;
                        case 2:
                            this.state.canvas.setState(20);
                            return;
                        case 3:
                            this.state.canvas.setState(11);
                            return;
                        case 4:
                            this.state.canvas.setState(12);
                            return;
                        case 5:
                            this.state.canvas.setState(13);
                            return;
                    }
                } else if (GameSession.useExtraItem) {
                    switch (this.menuRowId(this.state.selectedRow)) {
                        case 0:
                            this.state.isReady = true;
                            this.state.selectedIndex = 0;
                            this.state.canvas.setState(16);
                            return;
                        case 1:
                            this.state.canvas.setState(20);
                            return;
                        case 2:
                            this.state.midlet.connectClient();
                            return;
                        case 3:
                            this.state.canvas.setState(10);
                            return;
                        case 4:
                            this.state.canvas.setState(11);
                            return;
                        case 5:
                            this.state.canvas.setState(12);
                            return;
                        case 6:
                            this.state.canvas.setState(13);
                            return;
                    }
                }
                return;
            // Key 22 on the menu opens screen 13, the same screen as the last menu entry.
            case 22:
                this.state.canvas.setState(13);
                return;
        }
    }

    // With the extra item the menu has one row more than menuOrder; that last row (exit) is id 6.
    private int menuRowId(int row) {
        // For example, with a menuOrder of length 6, row 2 yields menuOrder[2] and row 6 yields 6.
        return row < this.state.menuOrder.length ? this.state.menuOrder[row] : row;
    }

    /**
     * Linear search. It returns false for an empty array.
     */
    private static boolean containsInt(int value, int[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the local character from a window of four, with cursor as the first visible id and
     * selectedRow from 0 to 3 inside the window. Confirm draws three random opponents and starts
     * play on screen 1.
     */
    private void handleCharacterKey(int key) {
        switch (key) {
            case 4:
            case 16:
                // Moving up keeps selectedRow at 1 while the window scrolls back, and reaches row
                // 0 only when cursor is 0.
                if (this.state.selectedRow > 1) {
                    this.state.selectedRow--;
                    return;
                } else if (this.state.cursor > 0) {
                    this.state.cursor--;
                    return;
                } else if (this.state.selectedRow > 0) {
                    this.state.selectedRow--;
                    return;
                }
                break;
            case 5:
            case 17:
                // For example, with 10 characters maxStart is 6. Moving down goes from row 0 to 2,
                // then scrolls cursor from 0 to 6, then reaches row 3. The largest id is 3 + 6 =
                // 9.
                int maxStart = this.state.characters.length - 4;
                if (this.state.selectedRow < 2) {
                    this.state.selectedRow++;
                    return;
                } else if (this.state.cursor < maxStart) {
                    this.state.cursor++;
                    return;
                } else if (this.state.selectedRow < 3) {
                    this.state.selectedRow++;
                    return;
                }
                break;
            case 18:
            case 21:
            case 23:
                // The character id is the window start plus the row. Seats 1 to 3 are reset to -1
                // so earlier picks cannot block the draw.
                int selectedId = this.state.selectedRow + this.state.cursor;
                this.state.seatCharacters[0] = selectedId;
                for (int i = 1; i < 4; i++) {
                    this.state.seatCharacters[i] = -1;
                }
                // Pick three distinct random opponents out of eight
                Random rng = new Random(System.currentTimeMillis());
                int filled = 0;
                // This loop ends only if at least three ids in 0..7 differ from seatCharacters[0].
                // There are always at least seven such ids. The -1 placeholders never match,
                // because every random id is 0 or greater.
                while (filled < 3) {
                    // nextInt() % 8 lies in -7..7 and Math.abs folds it to 0..7. For example, -13
                    // gives -5 and then 5.
                    int randId = Math.abs(rng.nextInt() % 8);
                    if (!GameLoop.containsInt(randId, this.state.seatCharacters)) {
                        this.state.seatCharacters[(filled + 1)] = randId;
                        filled++;
                    }
                }
                // initRoomData reads seatCharacters, so it has to run after all four seats are
                // filled.
                this.initRoomData();
                this.state.canvas.setState(1);
                return;
            case 22:
                // Key 22 lowers scrollPos one step per press while it is above 1. At 1 or below it
                // returns to screen 7.
                if (this.state.scrollPos > 1) {
                    this.state.scrollPos--;
                    return;
                } else {
                    this.state.canvas.setState(7);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds one local room under id "0" with member ids "0" to "3", and one NetPlayer per member
     * in state.players. Each player is named after the character chosen for that seat.
     */
    private void initRoomData() {
        this.state.currentRoomId = "0";
        RoomRecord room = new RoomRecord();
        room.memberIds = new String[]{"0", "1", "2", "3"};
        char[] timer = {'0', '9', '9', '9'};
        this.state.rooms.put("0", room);
        // Seat 0 holds the local player's character, so selectedIndex points at it.
        this.state.selectedIndex = 0;
        for (int i = 0; i < 4; i++) {
            NetPlayer player = new NetPlayer();
            this.state.players.put(room.memberIds[i], player);
            // seatCharacters values index characters, and the random opponents reach id 7, so
            // characters needs at least eight entries.
            player.name = this.state.characters[this.state.seatCharacters[i]].second;
        }
    }

    /**
     * Cursor 0 is the volume row, changed by 4 and 16 (down) and 5 and 17 (up) within 0..5.
     * Confirm on cursor 1 opens the nickname box and on cursor 2 the location list. Key 22 saves
     * and leaves.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case 4:
            case 16:
                switch (this.state.cursor) {
                    case 0:
                        if (this.state.volume > 0) {
                            this.state.volume--;
                        }
                        // Lowering the volume to 0 also stops playback.
                        if (this.state.volume <= 0) {
                            SoundManager.stopPlayback();
                        }
                        break;
                }
                break;
            case 5:
            case 17:
                switch (this.state.cursor) {
                    case 0:
                        if (this.state.volume < 5) {
                            this.state.volume++;
                        }
                        break;
                }
                break;
            case 6:
            case 21:
            case 23:
                switch (this.state.cursor) {
                    case 0:
                        return;
                    case 1:
                        this.state.nickInput.setTitle(this.state.texts[106]);
                        // Removing both commands before adding them leaves each one attached once,
                        // however often this screen is opened.
                        this.state.nickInput.removeCommand(this.state.okCommand);
                        this.state.nickInput.removeCommand(this.state.backCommand);
                        this.state.nickInput.addCommand(this.state.okCommand);
                        this.state.nickInput.addCommand(this.state.backCommand);
                        // Commands from this box go to state.worker. commandAction's screen-11
                        // branch handles an ok command from this box and from the location list.
                        this.state.nickInput.setCommandListener(this.state.worker);
                        String name = this.state.localPlayer.name;
                        // The stored name is cut to the box's maximum size. For example, with room
                        // for 8 characters, a 12-character name shows its first 8.
                        this.state.nickInput.setString(name.substring(0, Math.min(this.state.nickInput.getMaxSize(), name.length())));
                        GameMidlet.showDisplayable(this.state.nickInput);
                        return;
                    case 2:
                        this.state.locationList.setTitle(this.state.texts[140]);
                        this.state.locationList.removeCommand(this.state.okCommand);
                        this.state.locationList.removeCommand(this.state.backCommand);
                        this.state.locationList.addCommand(this.state.okCommand);
                        this.state.locationList.addCommand(this.state.backCommand);
                        this.state.locationList.setCommandListener(this.state.worker);
                        // If selectedName matches no entry in playerNames, the list opens on index
                        // 0. The selection is set only when the list has that many items.
                        int idx = 0;
                        for (int i = 0; i < this.state.playerNames.length; i++) {
                            if (this.state.playerNames[i].equals(this.state.localPlayer.selectedName)) {
                                idx = i;
                                break;
                            }
                        }
                        if (this.state.locationList.size() > idx) {
                            this.state.locationList.setSelectedIndex(idx, true);
                        }
                        GameMidlet.showDisplayable(this.state.locationList);
                        return;
                    default:
                        return;
                }
            default:
                return;
            case 22:
                // The back key saves the volume header and the player's name, then returns to the
                // screen held in previousMode.
                this.state.saveNick();
                GameSession.savePlayerName();
                this.state.canvas.setState(this.state.previousMode);
                return;
        }
    }

    /**
     * Scrolls over menuItems.length lines with the given page step.
     */
    private void handleScrollKeyWithStep(int key, int step) {
        this.scrollCursor(key, step, this.state.menuItems.length);
    }

    /**
     * Keeps cursor, the first visible line, in 0..limit-1. Keys 2 and 14 move up one line, 8 and
     * 15 down one line, 4 and 16 up a page, and 5 and 17 down a page.
     */
    private void scrollCursor(int key, int step, int total) {
        // limit is the number of possible first lines. For example, 20 lines with a page of 9 give
        // limit 12, so cursor stays in 0..11, and a page down from 5 stops at 11 rather than 14.
        int limit = total - step + 1;
        // When everything fits on one page (total at most step), limit is 1 or less and no key
        // moves the cursor.
        if (limit > 1) {
            switch (key) {
                case 2:
                case 14:
                    if (this.state.cursor > 0) {
                        this.state.cursor--;
                    }
                    return;
                case 4:
                case 16:
                    this.state.cursor = Math.max(0, this.state.cursor - step);
                    return;
                case 5:
                case 17:
                    this.state.cursor = Math.min(this.state.cursor + step, limit - 1);
                    return;
                case 8:
                case 15:
                    if (this.state.cursor < limit - 1) {
                        this.state.cursor++;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
