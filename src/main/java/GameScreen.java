/*
 * Switches the game between its screens and paints whichever screen is current, with all game data
 * held in the shared GameSession `state`. setState (or the lighter switchState) clears isWaiting,
 * frees every image, runs the new mode's setup, records the mode and sets isWaiting again. Each
 * setup reloads the image indices its draw method reads and resets cursor, page or countdown.
 * renderScene sets isPlaying for the length of one paint; renderScreen then draws the current mode
 * while isWaiting is set, or animated loading dots otherwise. reloadScreen waits for isPlaying to
 * clear before it swaps images, so a draw call does not run while images are being reloaded.
 */
import com.eltetec.mahjong.Candidate;
import com.eltetec.mahjong.PlayerHand;
import com.eltetec.mahjong.RoundState;
import com.eltetec.lib.GameFonts;
import com.eltetec.lib.SoundManager;
import com.eltetec.tools.RecordStore2;
import com.eltetec.ui.TextLayout;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameFonts
{
	  /**
	   * Dot counter for drawLoadingDots, kept in 0..3 and advanced by one on each call, so each
	   * loading frame shows between zero and three dots.
	   */
	  int frameCounter = 0;

	  /**
	   * Counts every renderScreen call; drawCharacterChoice tests bit 1 of it so its scroll arrows
	   * blink, showing for two paints and hiding for the next two.
	   */
	  private int paintTicks = 0;

	  /**
	   * Indexed by seatOffset, the seat's distance from the dealer. The entries are the same image
	   * indices drawTopInfo uses for round wind 0, 1, 2 and 3, in that order.
	   */
	  public static int[] iconIndices = { 20, 23, 25, 21 };

	  /**
	   * Passed unchanged as the colour table to TextLayout.drawColumns in drawStatistics; how its
	   * entries are read is up to TextLayout.
	   */
	  public static final int[] colors = { 1, 1, 20, 6697728, 13421568, 160, 1, 24, 
	    6697728, 13421568 };
	  /**
	   * Shared session data that every method here reads and writes; the constructor does not set
	   * it, so it must be assigned before setState or any paint runs.
	   */
	  public GameSession state;

	  /**
	   * Image set loaded by startGame and reloadScreen; it lists the image indices that
	   * drawGameBoard and its tile, hand, icon, digit and arrow helpers draw from.
	   */
	  public static final int[] boardImages = new int[] { 0, 1, 2, 3, 4, 28, 5, 42, 31, 
	    16, 32, 12, 7, 8, 11, 33, 14, 20, 23, 25, 
	    21, 53, 54, 57, 58, 59, 55, 56, 50, 61, 62, 
	    63, 64, 65, 66, 67, 68, 29, 49, 30, 26 };

	  /**
	   * Only passes the MIDlet to GameFonts; `state` still has to be assigned separately.
	   */
	  public GameScreen(MIDlet midlet) {
	    super(midlet);
	  }

	  /**
	   * Draws a label with up to three trailing dots, taken from the first character of
	   * texts[125], while no screen is ready to paint.
	   */
	  private void drawLoadingDots(Graphics g)
	  {
	    g.setFont(GameSession.gameFont);

	    String s = this.state.texts[97];
	    String s2 = this.state.texts[125].substring(0, 1);

	    // The left edge is computed for the label plus four dots and then centred in 175 pixels,
	    // so the text does not shift as dots are added; for example, a 60-pixel label with 5-pixel
	    // dots gives ((175 - 84) >> 1) + 2 = 47.
	    int i = ((175 - (stringWidth(s2, GameSession.gameFont) * 4 + stringWidth(s, GameSession.gameFont) + 4)) >> 1) + 2;

	    System.currentTimeMillis();
	    // One step per call; the modulo keeps the count at 0 to 3, so the dots grow and then reset
	    // to none.
	    this.frameCounter += 1;
	    this.frameCounter %= 4;
	    for (int j = 0; j < this.frameCounter; j++) s = s + s2;
	    // Anchor 20 is TOP|LEFT in the MIDP Graphics constants, so i and 96 are the text's
	    // top-left corner.
	    drawOutlinedText(g, s, i, 96, 20, 13421568, 6697728);
	  }

	  /**
	   * Switches the screen to the given mode, runs that mode's setup and then lets painting
	   * resume. Modes with no case here only change currentMode.
	   */
	  public final void setState(int mode)
	  {
	    // The mode being left is saved before anything else changes, because currentMode is only
	    // overwritten with the new mode at the end of the try block.
	    this.state.previousMode = this.state.currentMode;
	    // With isWaiting false, renderScreen draws only the loading dots while images are freed
	    // and reloaded below.
	    this.state.isWaiting = false;
	    // turn and countdown start at zero for every mode that setState opens; several setups then
	    // give countdown their own start value.
	    this.state.turn = 0;
	    this.state.countdown = 0;

	    this.state.isPlaying = false;
	    try
	    {
	      // Only leaving mode 7 stops playback; that mode's setup, showMainMenu, starts music
	      // track 1.
	      if (this.state.currentMode == 7)
	      {
	        SoundManager.stopPlayback();
	      }
	      // All images are freed before the new mode's setup loads its own set, so each setup must
	      // load every image index its draw method reads.
	      GameFonts.unloadAllImages();

	      switch (mode)
	      {
	      case 1:
	        startGame();
	        break;
	      case 2:
	        openWonHand();
	        break;
	      case 5:
	        showIntro();
	        break;
	      case 7:
	        // Entering the main menu clears the room id and drops the round state, so startGame
	        // builds a new RoundState when a match is next started with isReady set.
	        this.state.currentRoomId = "-1";
	        this.state.table = null;
	        showMainMenu();
	        break;
	      case 10:
	        openRecords();
	        break;
	      case 11:
	        openSettings();
	        break;
	      case 12:
	        openHelp();
	        break;
	      case 13:
	        openExitQuestion();
	        break;
	      case 15:
	        openTotals();
	        break;
	      case 16:
	        openCharacterChoice();
	        break;
	      case 17:
	        finishRound();
	        break;
	      case 18:
	        openGameMenu();
	        break;
	      case 19:
	        openGoodbye();
	        break;
	      case 20:
	        openStats();
	        break;
	      case 21:
	        openSoundQuestion();
	        break;
	      case 31:
	        showTitle();
	        break;
	      case 41:
	      case 42:
	        // Modes 41 and 42 share one setup; the mode value picks which betaTexts entry is
	        // wrapped.
	        openTrialNotice(mode);
	        break;
	      // Any other mode, such as 14, gets no setup here: all images stay unloaded and only
	      // currentMode changes.
	      default:
	        break;
	      }
	      // The new mode is recorded only if its setup did not throw; on an exception currentMode
	      // keeps the old mode while refresh and isWaiting still run.
	      this.state.currentMode = mode;
	    }
	    catch (Exception ex)
	    {
	      ex.printStackTrace();
	    }
	    // refresh and isWaiting = true run even after a failed setup, so the screen always leaves
	    // the loading state.
	    refresh();
	    this.state.isWaiting = true;
	  }

	  /**
	   * Loads the images used by drawTotals and its score panels and starts the row selection at
	   * the top.
	   */
	  private void openTotals() throws Exception {
	    reloadImages(new int[] { 0, 34, 22, 18, 19, 17, 24, 20, 23, 25, 
	      21, 45, 47, 46, 61, 62, 63, 64, 65, 
	      66, 67, 68 });
	    this.state.selectedRow = 0;
	  }

	  /**
	   * Wraps help text texts[69] to 155-pixel lines for drawTextPage and starts at its first
	   * line.
	   */
	  private void openHelp() throws Exception {
	    reloadImages(new int[] { 0, 17, 36 });
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, this.state.texts[69], 155);
	    this.state.cursor = 0;
	    // page is the line count minus 8, floored at 1; for example, 20 wrapped lines give 12, and
	    // 5 lines give 1.
	    this.state.page = (this.state.menuItems.length - 9 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	  }

	  /**
	   * Wraps texts[20] into menuItems, but drawQuitQuestion draws texts[20] directly and does not
	   * read the wrapped lines.
	   */
	  private void openExitQuestion() throws Exception {
	    reloadImages(new int[] { 0, 24, 19 });
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, this.state.texts[20], 155);
	    this.state.cursor = 0;
	    this.state.page = (this.state.menuItems.length - 9 + 1);
	    if (this.state.page < 1) this.state.page = 1; 
	  }

	  /**
	   * Same setup as openExitQuestion; it runs only through switchState(14).
	   */
	  private void openQuitQuestion() throws Exception
	  {
	    reloadImages(new int[] { 0, 24, 19 });
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, this.state.texts[20], 155);
	    this.state.cursor = 0;
	    this.state.page = (this.state.menuItems.length - 9 + 1);
	    if (this.state.page < 1) this.state.page = 1; 
	  }

	  /**
	   * menuItems is not rebuilt here, so page comes from whatever list the previous mode left in
	   * menuItems.
	   */
	  private void openGoodbye() throws Exception
	  {
	    reloadImages(new int[] { 0, 17 });
	    this.state.cursor = 0;
	    // With menuItems left over from help text of 20 lines, page becomes 12; countdown then
	    // starts at 10.
	    this.state.page = (this.state.menuItems.length - 9 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	    this.state.countdown = 10;
	  }

	  /**
	   * Builds GameSession.statisticsCells as alternating label and value strings for
	   * drawStatistics; it also writes the derived percentages back into the record.
	   */
	  private void openStats()
	    throws Exception
	  {
	    reloadImages(new int[] { 0, 17, 37 });

	    this.state.cursor = 0;
	    this.state.countdown = 10;

	    // 84 slots: 11 label/value pairs (22 entries) plus 32 pattern name/count pairs (64 entries)
	    // would need 86, so the loop below writes past the end once more than 84 slots are filled.
	    GameSession.statisticsCells = new String[84];
	    // stats is the record's own array, not a copy, so the percentages written to slots 13 to
	    // 16 stay in mjRecord.values.
	    int[] stats = this.state.mjRecord.values;
	    // stats[5] is the round count raised by openWonHand and finishRound; flooring it at 1
	    // avoids dividing by zero, and all percentages are then 0 while no round has been played.
	    int total = stats[5];
	    if (total <= 0) total = 1;

	    // Integer division truncates: 7 of 30 rounds gives 7 * 100 / 30 = 23.
	    stats[13] = (stats[6] * 100 / total);
	    stats[14] = (stats[8] * 100 / total);
	    stats[15] = (stats[11] * 100 / total);
	    stats[16] = (stats[12] * 100 / total);

	    int idx = 0;
	    // Ten fixed label/value pairs fill cells 0 to 19, and the pattern loop below fills cells
	    // 20 to 83.
	    GameSession.statisticsCells[(idx++)] = this.state.texts[123];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[10]);
	    GameSession.statisticsCells[(idx++)] = this.state.texts[111];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[11]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[71];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[5]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[72];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[6]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[73];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[7]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[74];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[8]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[75];
	    GameSession.statisticsCells[(idx++)] = Integer.toString(stats[9]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[115];
	    // Each percentage value is written with texts[141] appended as its suffix.
	    GameSession.statisticsCells[(idx++)] = (Integer.toString(stats[13]) + this.state.texts[141]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[116];
	    GameSession.statisticsCells[(idx++)] = (Integer.toString(stats[14]) + this.state.texts[141]);

	    GameSession.statisticsCells[(idx++)] = this.state.texts[117];
	    GameSession.statisticsCells[(idx++)] = (Integer.toString(stats[15]) + this.state.texts[141]);

	    // Per-pattern counts come from stats[17] to stats[48], the same slots openWonHand raises
	    // with 17 plus the pattern code.
	    for (int i = 0; i < 32; i++) {
	      GameSession.statisticsCells[(idx++)] = RoundState.patternNames[i];
	      GameSession.statisticsCells[(idx++)] = Integer.toString(stats[(17 + i)]);
	    }

	    // With 84 cells, page becomes 84 - 7 = 77.
	    this.state.page = (GameSession.statisticsCells.length - 8 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	    this.state.countdown = 10;
	  }

	  /**
	   * Loads images for the sound question, wraps texts[76] into menuItems and starts a countdown
	   * of 15.
	   */
	  private void openSoundQuestion() throws Exception {
	    reloadImages(new int[] { 0, 24, 41, 19 });
	    this.state.cursor = 0;
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, this.state.texts[76], 155);
	    // This variant subtracts 7; for example, 10 lines give 3, and anything up to 8 lines gives
	    // 1.
	    this.state.page = (this.state.menuItems.length - 8 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	    this.state.countdown = 15;
	  }

	  /**
	   * Builds wrapped text for the trial notices; drawTrialNotice scrolls these lines for mode
	   * 41, while mode 42 draws betaTexts[1] unwrapped.
	   */
	  private void openTrialNotice(int mode) throws Exception {
	    reloadImages(new int[] { 0, 24, 41, 19, 17 });
	    this.state.cursor = 0;
	    // Mode 41 reads betaTexts[0], and any other mode passed here reads betaTexts[1].
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, GameSession.betaTexts[(mode == 41 ? 0 : 1)], 155);
	    this.state.page = (this.state.menuItems.length - 8 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	    this.state.countdown = 15;
	  }

	  /**
	   * Loads the images for drawGameMenu and selects the first of its three buttons.
	   */
	  private void openGameMenu() throws Exception {
	    reloadImages(new int[] { 0, 14, 22, 18, 9, 10, 6, 61, 62, 
	      63, 64, 65, 66, 67, 68 });

	    this.state.selectedRow = 0;
	  }

	  /**
	   * Starts a round on the board. With isReady set it starts a new match: it starts or creates
	   * the table and resets every seat to 1000 points. Otherwise it continues the match with the
	   * next round on the existing table.
	   */
	  private void startGame() throws Exception {
	    reloadImages(boardImages);

	    // isReady is cleared below, so later entries to mode 1 take the next-round branch and keep
	    // totals until the flag is set again.
	    if (this.state.isReady) {
	      if (this.state.table != null)
	        this.state.table.start(0, 0);
	      else this.state.table = new RoundState();

	      this.state.table.start(0, 0);
	      GameSession.generateRoomId();
	      this.state.table.step();

	      // Every seat starts the match at 1000 points, with no change from the previous round.
	      for (int i = 0; i < 4; i++) {
	        this.state.totals[i] = 1000;
	        this.state.scores[i] = 0;
	      }
	      // The lowest total of the last match would otherwise end this one after its first draw.
	      this.state.lowestTotal = 1000;
	      this.state.isReady = false;
	      return;
	    }
	    // The next-round path reads this.state.table, so a round state must already exist here.
	    this.state.table.phase = 0;
	    GameSession.generateRoomId();
	    this.state.cursorPos = 0;

	    // With winnerSeat at -1, each hand draw method shows the seats as still playing, and an
	    // actionKind of -1 stops drawGameBoard from showing a claim icon.
	    this.state.table.winnerSeat = -1;
	    this.state.table.actionKind = -1;
	    this.state.table.step();
	  }

	  /**
	   * Settles a finished round. It counts the round, scores the winner's patterns when claimType
	   * is 1 or 2, moves points between seats, updates the record and keeps highestTotal and
	   * lowestTotal. Other claim types leave no patterns and zero scores.
	   */
	  private void openWonHand()
	    throws Exception
	  {
	    this.state.mjRecord.values[5] += 1;
	    reloadImages(new int[] { 0, 39, 33, 1, 24, 61, 62, 63, 
	      64, 65, 66, 67, 68 });
	    if ((this.state.table.claimType == 1) || (this.state.table.claimType == 2)) {
	      // fanTotal is the sum of patternPoints over the returned pattern codes; for example,
	      // patterns worth 2 and 3 give 5.
	      this.state.patternCodes = this.state.table.scoreHand(this.state.table.winnerSeat);
	      this.state.fanTotal = 0;

	      for (int i = 0; i < this.state.patternCodes.length; i++) {
	        this.state.fanTotal += RoundState.patternPoints[this.state.patternCodes[i]];
	      }

	      // The fan total is capped at the last scoreTable index so the lookups below stay in
	      // range. Reaching that cap counts toward stats[9] for the local player.
	      if (this.state.fanTotal > RoundState.scoreTable.length - 1) {
	        this.state.fanTotal = (RoundState.scoreTable.length - 1);
	      }

	      // Win statistics change only when the winning seat is the local player's selectedIndex.
	      if (this.state.table.winnerSeat == this.state.selectedIndex) {
	        this.state.soundManager.playTrack(2, 1, this.state.volume * 100 / 5);
	        if (this.state.fanTotal == RoundState.scoreTable.length - 1) {
	          this.state.mjRecord.values[9] += 1;
	        }

	        // Each entry in patternCodes adds one to its counter, so a code that appears twice
	        // counts twice.
	        for (int i = 0; i < this.state.patternCodes.length; i++) {
	          // Per-pattern counts start at stats[17], matching the 32 pattern rows listed in
	          // openStats.
	          int idx = 17 + this.state.patternCodes[i];
	          this.state.mjRecord.values[idx] += 1;
	        }
	        // stats[6] counts local wins, which openStats turns into a percentage, and stats[10]
	        // adds up the fan scored in them.
	        this.state.mjRecord.values[6] += 1;
	        this.state.mjRecord.values[10] += this.state.fanTotal;

	        // A negative dealtInSeat means no other seat discarded the winning tile, and that
	        // case is counted in stats[11].
	        if (this.state.table.dealtInSeat < 0) {
	          this.state.mjRecord.values[11] += 1;
	        }
	      }
	      else {
	        this.state.soundManager.playTrack(2, 1, this.state.volume * 100 / 5);
	        // When another seat wins, stats[8] counts the rounds in which the local player
	        // discarded the winning tile; openStats shows it as a percentage in stats[14].
	        if (this.state.table.dealtInSeat == this.state.selectedIndex) {
	          this.state.mjRecord.values[8] += 1;
	        }
	      }

	      this.state.saveMjRecord();

	      // Scores are rebuilt from zero for each claim type, so nothing from the previous round
	      // carries over.
	      if (this.state.table.claimType == 1) {
	        for (int i = 0; i < 4; i++) {
	          this.state.scores[i] = 0;
	        }

	        // With claimType 1, only the discarding seat pays, twice the table value. For example,
	        // a value of 8 gives -16 to dealtInSeat and +16 to the winner.
	        this.state.scores[this.state.table.dealtInSeat] = (-2 * RoundState.scoreTable[this.state.fanTotal]);
	        // The other two seats keep their 0 from the reset loop above.
	        this.state.scores[this.state.table.winnerSeat] = (2 * RoundState.scoreTable[this.state.fanTotal]);
	      }
	      else if (this.state.table.claimType == 2) {
	        // Every seat first pays the table value, and then the winner's entry is overwritten
	        // with three times it. With a value of 8, three seats get -8 and the winner +24, so
	        // the four scores add up to zero.
	        for (int i = 0; i < 4; i++) {
	          this.state.scores[i] = (-1 * RoundState.scoreTable[this.state.fanTotal]);
	        }

	        this.state.scores[this.state.table.winnerSeat] = (3 * RoundState.scoreTable[this.state.fanTotal]);
	      }
	      else if (this.state.table.claimType == 3)
	      {
	        for (int i = 0; i < 4; i++) {
	          this.state.scores[i] = 0;
	        }

	      }

	      // scores holds only this round's change, and totals holds the running match score that
	      // drawTotals and drawPlayerRow show.
	      for (int i = 0; i < 4; i++) {
	        this.state.totals[i] += this.state.scores[i];
	      }
	      // After the loop, highestTotal holds the highest running total and lowestTotal holds the
	      // lowest.
	      this.state.highestTotal = this.state.totals[0];
	      this.state.lowestTotal = this.state.totals[0];

	      // Both bounds start from totals[0], so else-if is enough. For example, totals of 1000,
	      // 1016, 984 and 1000 end with highestTotal 1016 and lowestTotal 984.
	      for (int i = 1; i < 4; i++) {
	        if (this.state.totals[i] > this.state.highestTotal)
	          this.state.highestTotal = this.state.totals[i];
	        else if (this.state.totals[i] < this.state.lowestTotal) {
	          this.state.lowestTotal = this.state.totals[i];
	        }
	      }
	    }
	    else {
	      // No patterns were scored, so patternCodes is null and every seat's change is zero.
	      this.state.patternCodes = null;
	      for (int i = 0; i < 4; i++) {
	        this.state.scores[i] = 0;
	      }
	    }
	    // A new room id is made for each settled round.
	    GameSession.generateRoomId();
	    this.state.cursor = 0;

	    // Clamps every record counter to 999999999 so the values stay at nine digits at most.
	    for (int i = 0; i < this.state.mjRecord.values.length; i++)
	      if (this.state.mjRecord.values[i] > 999999999)
	        this.state.mjRecord.values[i] = 999999999;
	  }

	  /**
	   * Counts a round in stats[5] and stats[7], saves the record, zeroes this round's changes and
	   * loads the images drawAllHands needs to show every hand.
	   */
	  private void finishRound()
	    throws Exception
	  {
	    this.state.soundManager.playTrack(2, 1, this.state.volume * 100 / 5);
	    for (int i = 0; i < 4; i++) {
	      this.state.scores[i] = 0;
	    }
	    // stats[7] appears under texts[73] in openStats, next to the rounds total from stats[5].
	    this.state.mjRecord.values[7] += 1;
	    this.state.mjRecord.values[5] += 1;
	    this.state.saveMjRecord();

	    // The set includes the tile back strip 33 and the face sheet 1 read by drawTileMid, and
	    // the four wind icons read by drawPlayerPanel.
	    reloadImages(new int[] { 0, 38, 24, 20, 23, 25, 21, 1, 33, 
	      45, 47, 46 });
	  }

	  /**
	   * Wraps texts[151] into menuItems for drawRecords, which pages through it with drawTextPage.
	   */
	  private void openRecords() throws Exception {
	    reloadImages(new int[] { 0, 17, 40 });
	    this.state.menuItems = RecordStore2.wrapText(GameSession.gameFont, this.state.texts[151], 155);
	    this.state.cursor = 0;
	    this.state.page = (this.state.menuItems.length - 9 + 1);
	    if (this.state.page < 1) this.state.page = 1;
	  }

	  /**
	   * The intro needs only image 27, which drawIntro centres on a filled 176 by 208 area.
	   */
	  private void showIntro() throws Exception {
	    reloadImages(new int[] { 27 });
	  }

	  private void showTitle() throws Exception {
	    reloadImages(new int[] { 15, 26, 49 });
	  }

	  /**
	   * Rebuilds the menu strings, starts the menu music and loads the title art and the two side
	   * arrows drawn by drawMenuList.
	   */
	  private void showMainMenu() throws Exception {
	    this.state.buildMenu();
	    // volume runs 0 to 5 and is scaled to 0 to 100; for example, level 3 plays at 60.
	    this.state.soundManager.playTrack(1, 1, this.state.volume * 100 / 5);
	    reloadImages(new int[] { 15, 26, 49 });
	    this.state.selectedRow = 0;
	  }

	  /**
	   * Loads the portraits and frames for drawCharacterChoice and shows the character list from
	   * its first entry.
	   */
	  private void openCharacterChoice() throws Exception {
	    reloadImages(new int[] { 0, 13, 35, 24, 19, 22, 18, 61, 
	      62, 63, 64, 69, 60, 26, 49, 65, 66, 67, 
	      68 });
	    // cursor is the first character in the four-icon window and selectedRow the highlighted
	    // slot in it, so the chosen character is cursor + selectedRow.
	    this.state.cursor = 0;
	    this.state.selectedRow = 0;
	    this.state.scrollPos = 1;
	    this.state.seatCharacters[0] = 0; } 
	  /**
	   * cursor 0 is the volume row, the row colorFor highlights in drawSettings.
	   */
	  private void openSettings() throws Exception {
	    this.state.cursor = 0;
	    reloadImages(new int[] { 0, 41, 17 });
	    this.state.cursor = 0;
	  }

	  /**
	   * Entry point for one paint. isPlaying is set while drawing so reloadScreen can wait for it,
	   * and any exception is dropped so isPlaying is still cleared afterwards.
	   */
	  public final void renderScene(Graphics g)
	  {
	    try
	    {
	      this.state.isPlaying = true;
	      renderScreen(g);
	    } catch (Exception ex) {
	    }
	    this.state.isPlaying = false;
	  }

	  /**
	   * Draws the screen for currentMode once setup has finished, or the loading dots while
	   * isWaiting is false.
	   */
	  private void renderScreen(Graphics g)
	  {
	    this.paintTicks += 1;
	    g.setFont(GameSession.gameFont);
	    if (this.state.isWaiting) {
	      switch (this.state.currentMode) {
	      case 1:
	        drawGameBoard(g);
	        break;
	      case 2:
	        drawRoundResult(g);
	        break;
	      case 5:
	        drawIntro(g);
	        break;
	      case 7:
	        drawMainMenu(g);
	        break;
	      case 10:
	        drawRecords(g);
	        break;
	      case 11:
	        drawSettings(g);
	        break;
	      case 12:
	        drawHelpScreen(g);
	        break;
	      case 13:
	        drawQuitQuestion(g);
	        break;
	      // Mode 14 is opened only through switchState and draws the same question screen as mode
	      // 13.
	      case 14:
	        drawQuitQuestion(g);
	        break;
	      case 15:
	        drawTotals(g);
	        break;
	      case 16:
	        drawCharacterChoice(g);
	        break;
	      case 17:
	        drawAllHands(g);
	        break;
	      case 18:
	        drawGameMenu(g);
	        break;
	      case 19:
	        drawGoodbye(g);
	        break;
	      case 20:
	        drawStatistics(g);
	        break;
	      case 21:
	        drawSoundQuestion(g);
	        break;
	      case 31:
	        drawTitle(g);
	        break;
	      case 41:
	      case 42:
	        drawTrialNotice(g, this.state.currentMode);
	        break;
	      default:
	        break;
	      }
	      // Each screen leaves a clip behind from its drawImageClip calls; it is reset here before
	      // the next paint.
	      resetClip(g);
	    }
	    else
	    {
	      drawLoadingDots(g);
	    }
	  }

	  /**
	   * Draws the local seat's wind icon, chosen by its distance from the dealer, at 130, 165.
	   */
	  private void drawPlayerHeader(Graphics g) {
	    int offset = seatOffset(this.state.selectedIndex);
	    drawImage(g, images[iconIndices[offset]], 130, 165, 0);
	  }

	  /**
	   * Gives a seat's position counted from the dealer, from 0 to 3.
	   */
	  private int seatOffset(int seat)
	  {
	    // Adding 4 keeps the value non-negative when seat is below dealer; for example, seat 1
	    // with dealer 3 gives (1 + 4 - 3) % 4 = 2.
	    return (seat + 4 - this.state.table.dealer) % 4;
	  }

	  /**
	   * Draws text on a box with a one-pixel border, and the box is never narrower than minWidth.
	   */
	  private static void drawCenteredLabel(Graphics g, int centerX, int y, String text, int textColor, int minWidth)
	  {
	    int width = Math.max(minWidth, stringWidth(text, g.getFont()));

	    // The outer rectangle is 2 pixels larger on each side and the inner one 1 pixel larger,
	    // which leaves a 1-pixel border; for example, 30-pixel text with minWidth 42 gives a 46 by
	    // 19 outer box starting at centerX - 23.
	    fillColorRect(g, centerX - width / 2 - 2, y - 2, width + 4, 19, 13421568);

	    fillColorRect(g, centerX - width / 2 - 1, y - 1, width + 2, 17, 0);

	    drawColoredText(g, text, centerX, y, 17, textColor);
	  }

	  private void drawRecords(Graphics g)
	  {
	    drawTextPage(g, 0);
	    drawCornerIcon(g, 1);
	  }

	  /**
	   * Fills the 176 by 208 screen with one colour and centres the intro image on it.
	   */
	  private static void drawIntro(Graphics g)
	  {
	    fillColorRect(g, 0, 0, 176, 208, 16777215);
	    // Anchor 3 is HCENTER|VCENTER, so 88, 104 is the middle of the 176 by 208 area.
	    drawImage(g, images[27], 88, 104, 3);
	  }

	  /**
	   * Title art with a blinking prompt line.
	   */
	  private void drawTitle(Graphics g)
	  {
	    drawImage(g, images[15], 0, 0, 20);
	    // turn / 2 % 3 is 1 only for turn 2 and 3 of every six, so the prompt shows for four
	    // values and hides for two.
	    if (this.state.turn / 2 % 3 != 1)
	      drawOutlinedText(g, this.state.texts[155], 88, 8 + 164, 17, 13421568, 6697728);
	  }

	  /**
	   * The menu is rebuilt on every paint, so a change to useExtraItem shows at once.
	   */
	  private void drawMainMenu(Graphics g)
	  {
	    // Once set, useExtraItem is cleared as soon as the MIDlet reports the client online, and
	    // it is not set again here.
	    if (GameSession.useExtraItem) {
	      GameSession.useExtraItem = !this.state.midlet.isClientOnline();
	    }
	    this.state.buildMenu();
	    drawMenuList(g, this.state.currentMenu);
	  }

	  /**
	   * Draws only the selected menu entry, with an arrow image on each side.
	   */
	  private void drawMenuList(Graphics g, String[] menuItems)
	  {
	    drawImage(g, images[15], 0, 0, 20);
	    drawSelectedItem(g, menuItems);
	    // The arrows are centred on the 164 text line: (font height - arrow height) / 2 below it.
	    int y = 164 + (fontHeight(g.getFont()) - imageHeight(images[26])) / 2;

	    drawImage(g, images[26], 44, y, 17);

	    drawImage(g, images[49], 132, y, 17);
	  }

	  /**
	   * Anchor 17 is TOP|HCENTER, so the entry is centred on x 88.
	   */
	  private void drawSelectedItem(Graphics g, String[] menuItems)
	  {
	    drawOutlinedText(g, menuItems[this.state.selectedRow], 88, 164, 17, 13421568, 6697728);
	  }

	  /**
	   * Draws the playing table: the info box, the discard grid, all four hands, and then either
	   * the last action's icon or the local player's claim-choice panel.
	   */
	  private void drawGameBoard(Graphics g)
	  {
	    drawTopInfo(g);
	    drawPlayerHeader(g);

	    int dealSeat = this.state.table.currentSeat;

	    // The grid holds at most 96 discards, so only the newest 96 are shown; with 100 discards,
	    // tiles 4 to 99 are drawn.
	    int startTile = 0;
	    if (this.state.table.discardCount > 96)
	      startTile = this.state.table.discardCount - 96;
	    int columnIndex = 0;
	    int rowIndex = 0;
	    int tileIndex = 0;

	    // The grid is 12 tiles wide at 10 by 13 pixels; the first shown tile sits at 28, 30, and
	    // the 13th starts the second row at 28, 43.
	    for (int tilePos = startTile; tilePos < this.state.table.discardCount; tilePos++)
	    {
	      rowIndex = tileIndex / 12;

	      drawTile(g, 28 + tileIndex % 12 * 10, 30 + rowIndex * 13, this.state.table.discards[tilePos]);

	      tileIndex++;
	    }

	    // Seats are placed relative to the local player: +2 at the top, +1 on the right, +3 on the
	    // left and the local seat at the bottom.
	    drawTopHand(g, this.state.table.seats[((this.state.selectedIndex + 2) % 4)]);
	    drawRightHand(g, this.state.table.seats[((this.state.selectedIndex + 1) % 4)]);
	    drawLeftHand(g, this.state.table.seats[((this.state.selectedIndex + 3) % 4)]);
	    drawOwnHand(g, this.state.table.seats[((this.state.selectedIndex + 0) % 4)]);

	    // An action icon is drawn only while actionKind is 0 to 3; an actionKind of -1 lets the
	    // candidate panel below be drawn instead.
	    if (this.state.table.actionKind != -1)
	    {
	      resetClip(g);

	      int i = 0;
	      int imgIndex = -1;
	      // On odd turns the source x moves to 38, the second 38-pixel frame, so the icon
	      // alternates frames as turn advances.
	      if (this.state.turn % 2 == 1) i = 38;
	      switch (this.state.table.actionKind)
	      {
	      case 0:
	        imgIndex = 32;
	        break;
	      case 1:
	        imgIndex = 31;
	        break;
	      case 2:
	        imgIndex = 16;
	        break;
	      case 3:
	        imgIndex = 42;
	        break;
	      default:
	        break;
	      }

	      if (imgIndex != -1) {
	        // lastActor is turned into a position relative to the local seat; with local seat 1
	        // and lastActor 3, (4 - 1 + 3) % 4 = 2 puts the icon at the top.
	        int relSeat = (4 - this.state.selectedIndex + this.state.table.lastActor) % 4;
	        int rootX = 0;
	        int x = 67;
	        int y = 64;
	        int iconDx = 0;
	        int iconDy = 0;
	        switch (relSeat) {
	        case 0:
	          x -= 19;
	          y = 130;
	          iconDx = 42;
	          break;
	        case 1:
	          x = 113;
	          iconDy = 59;
	          iconDx = 2;
	          break;
	        case 2:
	          x -= 19;
	          y = 21;
	          iconDx = 42;
	          break;
	        case 3:
	          x = 20;
	          iconDy = 59;
	          iconDx = 2;
	          break;
	        default:
	          break;
	        }

	        // A negative lastActor still shows the action icon, but not the portrait or the name
	        // label.
	        if (this.state.table.lastActor >= 0)
	        {
	          drawRankIcon(g, this.state.seatCharacters[relSeat], x, y);
	        }

	        drawImageClip(g, images[imgIndex], x + iconDx, y + iconDy, i, 0, 38, 38);

	        resetClip(g);

	        if (this.state.table.lastActor >= 0)
	        {
	          // The actor's name is cut to 58 pixels and centred under the icon area on a box at
	          // least 42 pixels wide.
	          drawCenteredLabel(g, x + 21, y + 42, GameSession.wrapText(this.state.getRoomNameAt(this.state.table.lastActor), GameSession.gameFont, 58), 16777215, 42);
	        }

	      }

	    }
	    else if ((this.state.table.actionState == -2) && (this.state.table.currentCandidates != null) && (this.state.table.currentCandidates.size() > this.state.table.candidateIndex) && (this.state.table.candidateIndex >= 0))
	    {
	      // The panel is drawn only while actionState is -2 and candidateIndex points at an
	      // existing candidate; drawVec holds the candidate indices sorted into four rows.
	      Vector[] drawVec = new Vector[4];

	      for (int i = 0; i < 4; i++)
	        drawVec[i] = new Vector();
	      Candidate c = (Candidate)this.state.table.currentCandidates.elementAt(this.state.table.candidateIndex);
	      // group is the row of the selected candidate and uses the same kind-to-row mapping as
	      // the loop below, so the hint texts appear on the row that holds the selection.
	      int group = -1;
	      switch (c.kind)
	      {
	      case 0:
	      case 1:
	      case 2:
	        group = 1; break;
	      case 3:
	        group = 0; break;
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
	        group = 2; break;
	      case 5:
	      case 16:
	      case 20:
	        group = 3; break;
	      default:
	        break;
	      }
	      // Only the size of each row vector is used below: a row with no candidates gets image 5
	      // drawn over its icon.
	      for (int i = 0; i < this.state.table.currentCandidates.size(); i++) {
	        Candidate other = (Candidate)this.state.table.currentCandidates.elementAt(i);
	        switch (other.kind)
	        {
	        case 0:
	        case 1:
	        case 2:
	          drawVec[1].addElement(new Integer(i));
	          break;
	        case 3:
	          drawVec[0].addElement(new Integer(i));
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
	          drawVec[2].addElement(new Integer(i));
	          break;
	        case 5:
	        case 16:
	        case 20:
	          drawVec[3].addElement(new Integer(i));
	          break;
	        default:
	          break;
	        }
	      }

	      int startY = 0;
	      int[] displayOrder = new int[3];
	      dealSeat = c.seat;

	      // The panel is drawn only for the local player's own candidates; for other seats, only
	      // dealSeat changes.
	      if (c.seat == this.state.selectedIndex)
	      {
	        int mineY = -1;
	        switch (c.kind)
	        {
	        // Tile codes step by 4 per face, because drawTileSmall takes face = code >> 2. Kind 0
	        // shows the claimed tile highest: with tile 20 the row is 12, 16, 20, and mineY 2
	        // frames the third.
	        case 0:
	          startY = 0;
	          mineY = 2;
	          displayOrder[0] = (c.tile - 8);
	          displayOrder[1] = (displayOrder[0] + 4);
	          displayOrder[2] = (displayOrder[0] + 8);
	          break;
	        case 1:
	          startY = 0;
	          mineY = 1;
	          displayOrder[0] = (c.tile - 4);
	          displayOrder[1] = (displayOrder[0] + 4);
	          displayOrder[2] = (displayOrder[0] + 8);
	          break;
	        case 2:
	          startY = 0;
	          mineY = 0;
	          displayOrder[0] = c.tile;
	          displayOrder[1] = (displayOrder[0] + 4);
	          displayOrder[2] = (displayOrder[0] + 8);
	          break;
	        // Kind 3 shows three copies of the same tile, and startY moves the panel's layout
	        // case.
	        case 3:
	          startY = 40;
	          mineY = 0;
	          displayOrder[0] = c.tile;
	          displayOrder[1] = displayOrder[0];
	          displayOrder[2] = displayOrder[0];
	          break;
	        // A four-element row makes the loop below start at x 65 instead of 70.
	        case 4:
	          mineY = 0;
	          startY = 80;
	          displayOrder = new int[4];
	          displayOrder[0] = c.tile;
	          displayOrder[1] = displayOrder[0];
	          displayOrder[2] = displayOrder[0];
	          displayOrder[3] = displayOrder[0];
	          break;
	        // The -1 slots are skipped but still move kx, so the single tile sits in the middle
	        // slot.
	        case 5:
	        case 16:
	          mineY = 1;
	          displayOrder[0] = -1;
	          displayOrder[1] = c.tile;
	          displayOrder[2] = -1;
	          startY = 120;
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
	          mineY = 0;
	          startY = 80;
	          displayOrder = new int[4];
	          // These kinds carry a code offset by 36 * 4 = 144; for example, 150 becomes 6 before
	          // the four copies are drawn.
	          displayOrder[0] = (c.tile - 36 * 4);
	          displayOrder[1] = displayOrder[0];
	          displayOrder[2] = displayOrder[0];
	          displayOrder[3] = displayOrder[0];
	          break;
	        // An empty array draws the panel frame with no tiles.
	        case 20:
	          displayOrder = new int[0];
	          startY = 120;
	          break;
	        case 21:
	          // When singleCandidate is set, startY becomes -1 and the choice panel is not drawn.
	          if (this.state.table.singleCandidate) {
	            startY = -1;
	            break;
	          }
	          startY = 160;
	          break;
	        default:
	          break;
	        }
	        resetClip(g);
	        // The rows use icons 8, 11, 7 and 12 for rows 0 to 3.
	        if (startY >= 0)
	        {
	          drawRoundFrame(g, 47, 52, 81, 107, 2, 2, 0, 13421568);

	          drawRoundRect(g, 57, 54, 61, 23, 1, 1, 0);
	          fillColorRect(g, 58, 55, 59, 21, 4473924);

	          // Image 31 is used only if the if-chain below were skipped, which does not happen
	          // for i from 0 to 3.
	          for (int i = 0; i < 4; i++) {
	            int img = 31;
	            if (i == 0) {
	              img = 8;
	            } else if (i == 1) {
	              img = 11;
	            } else if (i == 2) {
	              img = 7;
	            } else if (i == 3) {
	              img = 12;
	            }

	            drawImage(g, images[img], 68, 80 + i * 19, 0);

	            // The hint texts are drawn only on the selected candidate's row, and only if that
	            // row holds candidates.
	            if (drawVec[i].size() > 0) {
	              if (i == group)
	              {
	                drawOutlinedText(g, this.state.texts[31], 53, 82 + i * 19, 0, 13421568, 6697728);
	                drawOutlinedText(g, this.state.texts[32], 109, 82 + i * 19, 0, 13421568, 6697728);
	              }
	            }
	            else
	            {
	              drawImage(g, images[5], 68, 80 + i * 19, 0);
	            }
	          }

	          // Tiles are 12 pixels apart: three tiles cover x 70 to 106 and four cover 65 to 113,
	          // which keeps each row near the panel's centre.
	          int kx = 70;
	          if (displayOrder.length == 4) kx = 65;
	          for (int i = 0; i < displayOrder.length; i++) {
	            if (displayOrder[i] >= 0) {
	              drawTileSmall(g, kx, 55, displayOrder[i]);
	              if (i == mineY) {
	                drawRoundRect(g, kx, 55, 12, 21, 1, 1, 16711680);
	              }
	            }
	            kx += 12;
	          }

	          for (int i = 0; i < 4; i++)
	            drawVec[i].removeAllElements();
	        }
	      }
	    }
	    // arrow pointing at the seat whose turn it is
	    int count = (dealSeat - this.state.selectedIndex + 4) % 4;
	    // The local seat gives 0 here, and no arrow image is picked for it.
	    if (count != 0) {
	      // Relative seat 1 picks image 49, seat 2 image 30 and seat 3 image 26; 29 stays only if
	      // count is outside 1 to 3.
	      int arrow = 29;
	      int i = this.state.turn % 6 / 3;
	      switch (count) {
	      case 1:
	        arrow = 49;
	        break;
	      case 2:
	        arrow = 30;
	        break;
	      case 3:
	        arrow = 26;
	        break;
	      default:
	        break;
	      }

	      imageWidth(images[arrow]);
	      imageHeight(images[arrow]);
	    }
	  }

	  /**
	   * Draws the background and a framed info box: round-wind icon, dealer frame, a fixed fifth
	   * frame, image 54, the tiles-left number and the local seat's bonus tiles.
	   */
	  private void drawTopInfo(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    int wind = 0;
	    switch (this.state.table.roundWind) {
	    case 0:
	      wind = 20;
	      break;
	    case 1:
	      wind = 23;
	      break;
	    case 2:
	      wind = 25;
	      break;
	    case 3:
	      wind = 21;
	      break;
	    default:
	      break;
	    }

	    int windIconW = imageWidth(images[wind]);
	    int tileW = imageWidth(images[53]);
	    // tileH is a frame width: image 53 is cut into five equal frames of a fifth of its width
	    // each.
	    int tileH = tileW / 5;
	    Image sigil = images[54];
	    int sigilW = imageWidth(sigil);
	    int textedIndex = imageHeight(sigil);
	    int textImgWidth = 27;
	    int boxWidth = 1 + tileH + 1 + tileH + sigilW + 20 + textImgWidth;

	    // + binds tighter than >>, so this is (176 - boxWidth + windIconW) >> 1; for example, a
	    // box of 100 and an icon of 16 give 46.
	    int posX = 176 - boxWidth + windIconW >> 1;

	    int sigilH = imageHeight(images[wind]);
	    int baseH = Math.max(Math.max(15, sigilH), textedIndex) + 4;
	    // sigilH here holds the wind icon's height, not image 54's.
	    int posY = 185 - sigilH - baseH - 4;

	    fillColorRect(g, posX, posY, boxWidth, baseH, 0);
	    drawRect(g, posX, posY, boxWidth, baseH, 13421568);

	    drawImage(g, images[wind], posX - 2, posY + baseH / 2, 10);

	    int x = posX + 4;
	    int pinY = imageHeight(images[53]);

	    // Again (baseH - pinY) >> 1, which centres the frame strip vertically in the box.
	    int spacing = baseH - pinY >> 1;

	    drawImageClip(g, images[53], x, posY + spacing, this.state.table.dealer * tileH, 0, tileH, pinY);

	    x += tileH + 1;

	    drawImageClip(g, images[53], x, posY + spacing, 4 * tileH, 0, tileH, pinY);

	    x += tileH + 1 + 8;

	    resetClip(g);
	    drawImage(g, sigil, x, posY + (baseH - textedIndex) / 2, 20);

	    x += sigilW + 1;

	    int numImgHeight = imageHeight(images[28]);
	    spacing = (baseH - numImgHeight) / 2;

	    // Image 28 holds digit frames 8 pixels wide; source x 80 is the frame after digits 0 to 9,
	    // drawn just before the number.
	    drawImageClip(g, images[28], x, posY + spacing, 80, 0, 8, 13);
	    // tiles left in the wall
	    drawNumber(g, x + 4, posY + spacing, 144 - this.state.table.tilesDrawn);

	    // With tilesDrawn 60 the number drawn is 84, with its hundreds slot left blank by
	    // drawNumber.
	    resetClip(g);
	    // Only the local seat's bonus tiles appear in the box, starting at 29, 166.
	    drawBonusTiles(g, this.state.selectedIndex, 29, 166);

	    resetClip(g);
	  }

	  /**
	   * Draws the local hand left to right at y 185: open melds first, then the concealed tiles,
	   * face up.
	   */
	  private void drawOwnHand(Graphics g, PlayerHand hand)
	  {
	    int handIndex = 0;
	    int tileIndex = 0;
	    int x = 2;

	    // Each meld uses three tiles 12 pixels apart, and meldTiles is read in order for all
	    // melds, so melds must be stored one after another.
	    for (int i = 0; i < hand.meldKinds.size(); i++) {
	      int type = ((Integer)hand.meldKinds.elementAt(i)).intValue();
	      for (int j = 0; j < 3; j++) {
	        drawTileMid(g, x, 185, hand.meldTiles[tileIndex]);

	        tileIndex++;
	        x += 12;
	      }

	      // Type 2 has a fourth tile; x - 23 puts it 6 pixels higher, over the meld's middle tile.
	      if (type == 2) {
	        drawTileMid(g, x - 23, 179, hand.meldTiles[tileIndex]);

	        tileIndex++;
	      }
	    }

	    x += 2;

	    // While this seat has not won, tiles follow sortOrder; a winning hand is drawn in stored
	    // order with drawTileMid.
	    if (this.state.table.winnerSeat != hand.seatWind)
	    {
	      int highlight = -1;
	      if (hand.handSize % 3 == 2) {
	        highlight = this.state.table.calledTile;
	      }

	      int i;
	      // Needs handSize of at least 1. The loop leaves i at handSize - 1 for the separate last
	      // tile, and the tile at position calledTile is raised 4 pixels.
	      for (i = 0; i < hand.handSize - 1; i++) {
	        int offset = highlight == i ? -4 : 0;
	        drawTileSmall(g, x, 185 + offset, hand.handTiles[hand.sortOrder[i]]);

	        x += 12;
	      }

	      if (hand.handSize % 3 == 2) {
	        x += 2;
	      }

	      // A hand with handSize % 3 == 2, for example 14 tiles, gets a 2-pixel gap before its
	      // last tile.
	      int offset = highlight == i ? -4 : 0;
	      drawTileSmall(g, x, 185 + offset, hand.handTiles[hand.sortOrder[i]]);
	    }
	    else
	    {
	      // The winning seat's tiles are shown face up in stored order.
	      for (int i = 0; i < hand.handSize; i++) {
	        drawTileMid(g, x, 185, hand.handTiles[i]);

	        x += 12;
	      }
	    }
	  }

	  /**
	   * Draws the right seat's hand bottom to top at x 155, in side-view tiles.
	   */
	  private void drawRightHand(Graphics g, PlayerHand hand) {
	    int handIndex = 0;
	    int tileIndex = 0;

	    int y = 76 + 102;

	    for (int i = 0; i < hand.meldKinds.size(); i++) {
	      int type = ((Integer)hand.meldKinds.elementAt(i)).intValue();
	      int j = 0;
	      // Only the first meld tile of the whole hand is drawn 16 pixels tall with a 14-pixel
	      // step; later tiles use 11-pixel steps and overlap.
	      if (tileIndex == 0) {
	        y = y - 16 + 2;
	        drawSideTile(g, 155, y, hand.meldTiles[tileIndex], true);

	        tileIndex++;
	        j = 1;
	      }

	      for (; j < 3; j++)
	      {
	        y = y - 16 + 5;
	        drawSideTile(g, 155, y, hand.meldTiles[tileIndex], false);

	        tileIndex++;
	      }

	      // The fourth tile of a type 2 meld is drawn over the last one, 8 pixels lower and 1
	      // pixel to the left.
	      if (type == 2) {
	        drawSideTile(g, 154, y + 8, hand.meldTiles[tileIndex], true);

	        tileIndex++;
	      }
	    }

	    // A concealed hand is built from slices of image 33 at source x 8: one 21-pixel tile, then
	    // 7-pixel edges. With 13 tiles that is 21 + 11 × 7 + 7.
	    if (this.state.table.winnerSeat != hand.seatWind)
	    {
	      if (hand.meldKinds.size() == 0) y -= 14;
	      y -= 21;
	      drawImageClip(g, images[33], 160, y, 8, 0, 8, 21);
	      // The loop runs handSize - 2 times, moving up 7 pixels each time.
	      for (int i = 1; i < hand.handSize - 1; i++) {
	        y -= 7;
	        drawImageClip(g, images[33], 160, y, 8, 0, 8, 7);
	      }

	      // A hand with handSize % 3 == 2 ends in a 10-pixel slice instead of 7, which sets its
	      // last tile apart.
	      if (hand.handSize % 3 == 2) {
	        drawImageClip(g, images[33], 160, y - 10 + 1, 8, 0, 8, 10);
	      } else if (hand.handSize > 1) {
	        drawImageClip(g, images[33], 160, y - 7 + 1, 8, 0, 8, 7);
	      }

	      resetClip(g);
	    }
	    else
	    {
	      // A winning hand is drawn with its tiles face up, 11 pixels apart going upward.
	      for (int i = 0; i < hand.handSize; i++) {
	        y -= 11;
	        drawSideTile(g, 155, y, hand.handTiles[i], false);
	      }
	    }
	  }

	  /**
	   * Draws the opposite seat's hand right to left from x 162 at y 2, with tiles turned upside
	   * down.
	   */
	  private void drawTopHand(Graphics g, PlayerHand hand)
	  {
	    int handIndex = 0;
	    int tileIndex = 0;
	    int x = 162;

	    for (int i = 0; i < hand.meldKinds.size(); i++) {
	      int type = ((Integer)hand.meldKinds.elementAt(i)).intValue();
	      for (int j = 0; j < 3; j++) {
	        drawTileFlip(g, x, 2, hand.meldTiles[tileIndex]);

	        tileIndex++;
	        x -= 12;
	      }

	      // x + 23 points back over the middle of the three tiles just drawn; the extra tile goes
	      // 6 pixels higher at y -4.
	      if (type == 2) {
	        drawTileFlip(g, x + 23, -4, hand.meldTiles[tileIndex]);

	        tileIndex++;
	      }
	    }

	    x -= 2;

	    // A concealed hand uses 12 by 21 backs from image 33 at source x 28, with a 2-pixel gap
	    // before the last one when handSize % 3 == 2.
	    if (this.state.table.winnerSeat != hand.seatWind)
	    {
	      for (int i = 0; i < hand.handSize - 1; i++) {
	        drawImageClip(g, images[33], x, 2, 28, 0, 12, 21);

	        x -= 12;
	      }

	      // The gap goes before the last tile, matching drawOwnHand's layout for an extra drawn
	      // tile.
	      if (hand.handSize % 3 == 2) {
	        x -= 2;
	      }
	      drawImageClip(g, images[33], x, 2, 28, 0, 12, 21);

	      resetClip(g);
	    }
	    else
	    {
	      for (int i = 0; i < hand.handSize; i++) {
	        drawTileFlip(g, x, 2, hand.handTiles[i]);

	        x -= 12;
	      }
	    }
	  }

	  /**
	   * Draws the left seat's hand top to bottom from y 28, with melds at x 4 and the concealed
	   * hand at x 6.
	   */
	  private void drawLeftHand(Graphics g, PlayerHand hand)
	  {
	    int handIndex = 0;
	    int tileIndex = 0;
	    int x = 4;
	    int y = 28;

	    for (int i = 0; i < hand.meldKinds.size(); i++) {
	      int type = ((Integer)hand.meldKinds.elementAt(i)).intValue();
	      for (int j = 0; j < 3; j++) {
	        // Only the last tile of the last meld is drawn 16 pixels tall, followed by a 14-pixel
	        // step; the others step by 11 and overlap.
	        if ((i == hand.meldKinds.size() - 1) && (j == 2)) {
	          drawSideTileBack(g, x, y, hand.meldTiles[tileIndex], true);

	          y = y + 16 - 2;
	          tileIndex++;
	        }
	        else {
	          drawSideTileBack(g, x, y, hand.meldTiles[tileIndex], false);

	          y = y + 16 - 5;
	          tileIndex++;
	        }
	      }

	      // y - 27 moves back up over the meld's middle tile for the fourth tile of a type 2 meld.
	      if (type == 2) {
	        drawSideTileBack(g, x + 1, y - 27, hand.meldTiles[tileIndex], true);

	        tileIndex++;
	      }
	    }

	    // For a concealed hand, slices of image 33 at source x 0 are stacked downward: 7-pixel
	    // edges, then a 10- or 7-pixel edge, then one full 21-pixel tile at the bottom.
	    if (this.state.table.winnerSeat != hand.seatWind)
	    {
	      int y2 = 0;
	      // After melds, the stack starts 7 pixels above the end of the last meld so they overlap;
	      // with no melds it starts at 42.
	      if (hand.meldKinds.size() > 0) y2 = y - 7; else
	        y2 = y + 14;
	      // With 13 tiles, 11 edges of 7 pixels are drawn here, then one more of 7 and a final 21.
	      for (int i = 0; i < hand.handSize - 2; i++) {
	        drawImageClip(g, images[33], 6, y2, 0, 0, 8, 7);

	        y2 += 7;
	      }

	      if (hand.handSize % 3 == 2) {
	        drawImageClip(g, images[33], 6, y2, 0, 0, 8, 10);

	        y2 += 10;
	      } else if (hand.handSize > 1) {
	        drawImageClip(g, images[33], 6, y2, 0, 0, 8, 7);

	        y2 += 7;
	      }

	      drawImageClip(g, images[33], 6, y2, 0, 0, 8, 21);

	      resetClip(g);
	    }
	    else
	    {
	      // A winning hand shows every tile face up, 11 pixels apart going down.
	      for (int i = 0; i < hand.handSize; i++) {
	        drawSideTileBack(g, x, y, hand.handTiles[i], true);

	        y += 11;
	      }
	    }
	  }

	  /**
	   * Shows the result of a scored round: the winning hand, up to nine pattern names, the
	   * winner's portrait and name, the fan total and the winner's score change. It reads
	   * winnerSeat and patternCodes as set by openWonHand.
	   */
	  private void drawRoundResult(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    drawIconBar(g, 1);

	    int x = 6;

	    PlayerHand seat = this.state.table.seats[this.state.table.winnerSeat];
	    int tileIndex = 0;
	    int mapIndex = seat.meldKinds.size();

	    // Meld types 0 and 1 use three tiles and type 2 uses four; any other type draws nothing
	    // and uses no tiles.
	    for (int i = 0; i < mapIndex; i++) {
	      int type = ((Integer)seat.meldKinds.elementAt(i)).intValue();

	      switch (type)
	      {
	      case 0:
	      case 1:
	        for (int j = 0; j < 3; j++) {
	          drawTileMid(g, x, 43, seat.meldTiles[tileIndex]);

	          x += 12;
	          tileIndex++;
	        }

	        break;
	      case 2:
	        for (int j = 0; j < 3; j++) {
	          drawTileMid(g, x, 43, seat.meldTiles[tileIndex]);

	          x += 12;
	          tileIndex++;
	        }

	        drawTileMid(g, x - 23, 37, seat.meldTiles[tileIndex]);

	        tileIndex++;
	        break;
	      default:
	        break;
	      }
	    }

	    // Continues through meldTiles up to meldSize, drawing the tiles after the melds in one
	    // row.
	    for (; tileIndex < seat.meldSize; tileIndex++) {
	      drawTileMid(g, x, 43, seat.meldTiles[tileIndex]);

	      x += 12;
	    }

	    // Names go in two columns at x 44 and 132, two per 16-pixel row, starting at y 71.
	    for (int i = 0; i < this.state.patternCodes.length; i++) {
	      int pX = 44;
	      if ((i & 0x1) != 0) {
	        pX = 132;
	      }

	      int pY = 71 + (i >> 1) * 16;
	      drawOutlinedText(g, RoundState.patternNames[this.state.patternCodes[i]], pX, pY, 17, 13421568, 6697728);

	      // The row at y 135 is the last: i = 8 gives 71 + 4 × 16 = 135, so at most nine names (i
	      // 0 to 8) are shown.
	      if (pY >= 73 + 57)
	        break;
	    }
	    // Portrait, name and score below all refer to the winning seat; the name is cut to 88
	    // pixels.
	    int ie = this.state.table.winnerSeat;
	    drawRankIconChecked(g, this.state.seatCharacters[ie], 0, 145, false);

	    drawColoredText(g, GameSession.wrapText(this.state.getRoomNameAt(this.state.table.winnerSeat), GameSession.gameFont, 88), 42, 164, 0, 6697728);

	    drawColoredText(g, new StringBuffer().append(this.state.texts[35]).append(this.state.fanTotal).toString(), 169, 146, 24, 6697728);
	    drawOutlinedText(g, new StringBuffer().append(this.state.texts[150]).append(this.state.scores[ie]).toString(), 169, 171, 24, 13421568, 6697728);

	    drawCornerIcon(g, 0);
	  }

	  /**
	   * Draws a small face-up tile: a 12 by 21 back slice from image 33, with the face from image
	   * 1 placed 5 pixels lower.
	   */
	  private static void drawTileSmall(Graphics g, int posX, int posY, int code)
	  {
	    int rows = 12;
	    int cols = 16;
	    // face = code >> 2, and the sheet holds 9 faces per row; rows (12) serves as the cell
	    // width and cols (16) as the height. Code 45 gives face 11, row 1, column 2, source 24,
	    // 16.
	    int col = code >> 2;
	    int row = col / 9;
	    col %= 9;

	    drawImageClip(g, images[33], posX, posY, 16, 0, 12, 16 + 5);

	    drawImageClip(g, images[1], posX + 0, posY + 5, col * rows, row * cols, rows, cols);

	    resetClip(g);
	  }

	  /**
	   * Shows the four-character window from cursor, the selected character's portrait, the
	   * selected frame of image 60 and the character's name, with blinking scroll arrows.
	   */
	  private void drawCharacterChoice(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    drawIconBar(g, 4);

	    // The chosen character is the window start plus the highlighted slot.
	    int seatIndex = this.state.selectedRow + this.state.cursor;
	    drawImage(g, images[69], 0, 135 - images[69].getHeight(), 20);

	    drawImage(g, images[(61 + seatIndex)], 20, 106 - images[(61 + seatIndex)].getHeight(), 20);

	    // Image 60 is cut into eight equal frames across, and the frame at seatIndex is drawn at
	    // the right edge.
	    drawImageClip(g, images[60], 176 - images[60].getWidth() / 8, 22, images[60].getWidth() / 8 * seatIndex, 0, images[60].getWidth() / 8, images[60].getHeight());

	    resetClip(g);

	    drawOutlinedText(g, this.state.characters[seatIndex].first, 13, 111, 20, 13421568, 6697728);

	    for (int i = 0; i < 4; i++) {
	      drawRankIconChecked(g, this.state.cursor + i, 44 * i + 1, 135, this.state.selectedRow == i);
	    }

	    // flag is true when bit 1 of paintTicks is clear: ticks 0 and 1 show the arrows, 2 and 3
	    // hide them.
	    boolean flag = (this.paintTicks >> 1 & 0x1) == 0;

	    if (flag) {
	      // The left arrow appears only when the window can move back, and the right one only when
	      // characters remain beyond the four shown.
	      if (this.state.cursor > 0) drawImage(g, images[26], 0, 156, 6);
	      if (this.state.cursor + 4 < this.state.characters.length) drawImage(g, images[49], 176, 156, 10);
	    }

	    drawCornerIcon(g, 0);
	    drawCornerIcon(g, 2);
	  }

	  /**
	   * Gives the highlight text colour when the two values match and the normal colour otherwise.
	   */
	  private static int colorFor(int a, int b) {
	    if (a == b) {
	      return 16777215;
	    }
	    return 6697728;
	  }

	  /**
	   * Draws the volume setting as five stepped bars, filling as many as the current level.
	   */
	  private void drawSettings(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    int color = colorFor(this.state.cursor, 0);

	    drawOutlinedText(g, this.state.texts[30], 78, 90, 24, 13421568, color);

	    // filled bars for the current level, falling through to the lower ones
	    switch (this.state.volume)
	    {
	    case 5:
	      fillColorRect(g, 148, 78, 10, 25, 16711680);
	    case 4:
	      fillColorRect(g, 137, 81, 10, 22, 16724787);
	    case 3:
	      fillColorRect(g, 126, 84, 10, 19, 16737894);
	    case 2:
	      fillColorRect(g, 115, 87, 10, 16, 16751001);
	    case 1:
	      fillColorRect(g, 104, 90, 10, 13, 16764108);
	      break;
	    default:
	      break;
	    }

	    // Outlines are drawn for all five bars at every level, so empty bars still show their
	    // frames; each bar is 3 pixels taller than the one before.
	    drawRoundRect(g, 148, 78, 10, 25, 1, 1, 6697728);
	    drawRoundRect(g, 137, 81, 10, 22, 1, 1, 6697728);
	    drawRoundRect(g, 126, 84, 10, 19, 1, 1, 6697728);
	    drawRoundRect(g, 115, 87, 10, 16, 1, 1, 6697728);
	    drawRoundRect(g, 104, 90, 10, 13, 1, 1, 6697728);

	    drawIconBar(g, 2);

	    drawCornerIcon(g, 1);
	  }

	  /**
	   * Draws a number of up to three digits from image 28's 8 by 13 digit frames, with slots 9
	   * pixels apart.
	   */
	  private static void drawNumber(Graphics g, int posX, int posY, int number)
	  {
	    int digit100 = number / 100;

	    int digit10 = number % 100 / 10;

	    int digit1 = number % 10;

	    // Leading zeros are left blank, but the units slot is always drawn: 84 shows as blank, 8,
	    // 4, and 5 as blank, blank, 5. Only 0 to 999 fit the three slots.
	    if (digit100 > 0) {
	      drawImageClip(g, images[28], posX, posY, 8 * digit100, 0, 8, 13);
	    }

	    posX += 1 + 8;

	    if ((digit100 > 0) || (digit10 > 0)) {
	      drawImageClip(g, images[28], posX, posY, 8 * digit10, 0, 8, 13);
	    }

	    posX += 1 + 8;

	    drawImageClip(g, images[28], posX, posY, 8 * digit1, 0, 8, 13);

	    resetClip(g);
	  }

	  /**
	   * Draws a discard tile 10 by 13 from sheet 55 onto background 56; the names rows (13) and
	   * cols (10) stand for height and width.
	   */
	  private static void drawTile(Graphics g, int posX, int posY, int code)
	  {
	    boolean flag = false;

	    // Codes of 200 or more carry a marker: the code is reduced by modulo 200 and image 50 is
	    // drawn over the tile, so 213 draws face 3 at source 30, 0 with the overlay.
	    if (code >= 200) {
	      flag = true;
	      code %= 200;
	    }

	    int rows = 13;
	    int cols = 10;
	    int col = code >> 2;
	    int row = col / 9;
	    col %= 9;

	    drawImage(g, images[56], posX, posY, 20);

	    drawImageClip(g, images[55], posX, posY, col * cols, row * rows, cols, rows);

	    resetClip(g);

	    if (flag) {
	      drawImage(g, images[50], posX, posY, 20);
	    }
	  }

	  /**
	   * Same as drawTile, but 12 by 16 faces from sheet 1 on a 12 by 21 back slice from image 33
	   * at source x 40.
	   */
	  private static void drawTileMid(Graphics g, int posX, int posY, int code)
	  {
	    boolean flag = false;

	    if (code >= 200) {
	      flag = true;
	      code %= 200;
	    }

	    int nw = 12;
	    int nh = 16;
	    int col = code >> 2;
	    int row = col / 9;
	    col %= 9;

	    drawImageClip(g, images[33], posX, posY, 40, 0, 12, 16 + 5);

	    drawImageClip(g, images[1], posX + 0, posY + 0, col * nw, row * nh, nw, nh);

	    resetClip(g);

	    if (flag) {
	      drawImage(g, images[50], posX, posY, 20);
	    }
	    resetClip(g);
	  }

	  /**
	   * Side-view tile from sheet 2, whose layout is turned: the suit row picks the x cell, 17
	   * wide, and the face picks the y cell, 11 high, counted from the bottom.
	   */
	  private static void drawSideTile(Graphics g, int posX, int posY, int code, boolean front)
	  {
	    int rows = 17;
	    int cols = 11;
	    int col = code >> 2;
	    int row = col / 9;
	    col %= 9;

	    int h = front ? 16 : 11;

	    drawImageClip(g, images[33], posX, posY, 52, 5, rows, h);

	    // Code 45 gives face 11, row 1, column 2, so the source is 17, (8 - 2) × 11 = 66.
	    drawImageClip(g, images[2], posX + 0, posY + 0, row * rows, (8 - col) * cols, rows, cols);

	    resetClip(g);
	  }

	  /**
	   * Upside-down tile from sheet 3; both indices count from the far end of a 4 by 9 sheet.
	   */
	  private static void drawTileFlip(Graphics g, int posX, int posY, int code)
	  {
	    int rows = 12;
	    int cols = 16;
	    int col = code >> 2;
	    // Face 11 gives row 3 - 1 = 2 and column 8 - 2 = 6, so the source is 72, 32.
	    int row = 3 - col / 9;
	    col = 9 - 1 - col % 9;

	    drawImageClip(g, images[33], posX, posY, 40, 0, rows, cols + 5);

	    drawImageClip(g, images[3], posX + 0, posY + 0, col * rows, row * cols, rows, cols);

	    resetClip(g);
	  }

	  /**
	   * Side-view tile from sheet 4, for the left seat.
	   */
	  private static void drawSideTileBack(Graphics g, int posX, int posY, int code, boolean front)
	  {
	    int rows = 17;
	    int cols = 11;
	    int col = code >> 2;
	    // Column is flipped here and flipped back by 8 - col below, so the y cell comes out as
	    // face % 9 while the row counts from the end: face 11 gives source 34, 22.
	    int row = 3 - col / 9;
	    col = 9 - 1 - col % 9;

	    int h = front ? 16 : 11;

	    drawImageClip(g, images[33], posX, posY, 52, 5, rows, h);

	    drawImageClip(g, images[4], posX + 0, posY + 0, row * rows, (8 - col) * cols, rows, cols);

	    resetClip(g);
	  }

	  /**
	   * Maps a title number 0 to 6 to a header image centred at the top; any other number draws
	   * nothing.
	   */
	  private static void drawIconBar(Graphics g, int title)
	  {
	    int img = -1;
	    switch (title) {
	    case 0:
	      img = 40;
	      break;
	    case 1:
	      img = 39;
	      break;
	    case 2:
	      img = 41;
	      break;
	    case 3:
	      img = 36;
	      break;
	    case 4:
	      img = 35;
	      break;
	    case 5:
	      img = 37;
	      break;
	    case 6:
	      img = 34;
	      break;
	    default:
	      break;
	    }

	    // Anchor 17 is TOP|HCENTER, so the header's top centre sits at 88, 3.
	    if (img != -1) drawImage(g, images[img], 88, 3, 17); 
	  }

	  /**
	   * Splits the space below the header into four equal score panels, one per seat.
	   */
	  private void drawTotals(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    drawIconBar(g, 6);

	    int padding = 5;
	    int paddingY = imageHeight(images[34]) + padding;

	    // A 20-pixel header gives paddingY 25, boxHeight 208 - 25 - 19 = 164 and panels 41 high.
	    int boxHeight = 208 - paddingY - 15 - 4;
	    int num = 4;
	    int split = boxHeight / num;

	    drawPlayerScore(g, 0, 0, paddingY, 176, split);

	    drawPlayerScore(g, 1, 0, paddingY + split, 176, split);

	    drawPlayerScore(g, 2, 0, paddingY + split * 2, 176, split);

	    drawPlayerScore(g, 3, 0, paddingY + split * 3, 176, split);

	    drawCornerIcon(g, 0);
	  }

	  /**
	   * Shows a seat's running total on the right and this round's change on the left.
	   */
	  private void drawPlayerScore(Graphics g, int seat, int posX, int posY, int width, int height)
	  {
	    drawPlayerPanel(g, seat, posX, posY, width, height);

	    int score = this.state.totals[seat];
	    int change = this.state.scores[seat];

	    drawColoredText(g, Integer.toString(score), posX + 176 - 5, posY + height - 15, 24, 6697728);

	    // A change of zero or more uses the texts[152] prefix; a negative change uses texts[153]
	    // with the sign removed, so -16 shows as texts[153] followed by 16.
	    String text = change >= 0 ? new StringBuffer().append(this.state.texts[152]).append(change).toString() : new StringBuffer().append(this.state.texts[153]).append(-1 * change).toString();

	    drawColoredText(g, text, posX + 5, posY + height - 15, 20, 6697728);
	  }

	  /**
	   * Corner 0 draws image 24 at the bottom-left, with anchor 36 as BOTTOM|LEFT; corners 1 and 2
	   * draw images 17 and 19 at the bottom-right, with anchor 40 as BOTTOM|RIGHT.
	   */
	  private static void drawCornerIcon(Graphics g, int corner)
	  {
	    switch (corner)
	    {
	    case 0:
	      drawImage(g, images[24], 0, 208, 36);
	      break;
	    case 1:
	      drawImage(g, images[17], 176, 208, 40);
	      break;
	    case 2:
	      drawImage(g, images[19], 176, 208, 40);
	      break;
	    default:
	      break;
	    }
	  }

	  private void drawHelpScreen(Graphics g)
	  {
	    drawTextPage(g, 3);
	    drawCornerIcon(g, 1);
	  }

	  /**
	   * Lists the statistics cells as two columns with a scroll bar sized in label/value rows.
	   */
	  private void drawStatistics(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    // An empty list draws the loading dots, but the drawing below still runs, so a null
	    // statisticsCells throws here and renderScene swallows it.
	    if ((GameSession.statisticsCells == null) || (GameSession.statisticsCells.length == 0)) {
	      // drawEmptyList only draws the loading dots; it does not return from drawStatistics.
	      drawEmptyList(g);
	    }
	    TextLayout.setArea(9, 41, 160, 149);

	    TextLayout.drawColumns(g, GameSession.statisticsCells, this.state.cursor, 2, 17, colors, null);
	    // 84 cells make 42 rows, with 17 counted as visible for the scroll bar.
	    drawRankList(g, this.state.cursor, GameSession.statisticsCells.length / 2, 17);

	    drawIconBar(g, 5);

	    resetClip(g);

	    drawCornerIcon(g, 1);
	  }

	  private void drawEmptyList(Graphics g)
	  {
	    drawLoadingDots(g);
	  }

	  /**
	   * Portraits start at image 61, so icon 0 is image 61; the anchor is 0.
	   */
	  private static void drawRankIcon(Graphics g, int icon, int posX, int posY)
	  {
	    drawImage(g, images[61 + icon], posX, posY, 0);
	  }

	  /**
	   * Draws a portrait and, when checked, the frame image 13 centred on it.
	   */
	  private static void drawRankIconChecked(Graphics g, int icon, int posX, int posY, boolean isChecked)
	  {
	    drawImage(g, images[61 + icon], posX, posY, 0);
	    if (isChecked) {
	      // Each offset is half the size difference; for example, a 44-pixel frame over a 40-pixel
	      // portrait moves back by 2.
	      int newX = imageWidth(images[13]) - imageWidth(images[(61 + icon)]) >> 1;
	      int newY = imageHeight(images[13]) - imageHeight(images[(61 + icon)]) >> 1;
	      drawImage(g, images[13], posX - newX, posY - newY, 0);
	    }
	  }

	  /**
	   * Draws a seat's bonus tiles in a row of 10 by 14 frames from image 14, starting at x, y.
	   */
	  private void drawBonusTiles(Graphics g, int seat, int x, int y) {
	    PlayerHand hand = this.state.table.seats[seat];
	    // With no bonus tiles nothing is drawn and the clip is left as it was.
	    if (hand.bonusCount > 0) {
	      for (int i = 0; i < hand.bonusCount; i++) {
	        // Bonus tile ids start at 136; each step selects the next 10-pixel frame.
	        int code = hand.bonusTiles[i] - 136;
	        // A code 3 above 136 reads the frame at source x 30; only x moves, because the y terms
	        // are multiplied by 0.
	        drawImageClip(g, images[14], x, y, 0 + 10 * code, 0 + 0 * code, 10, 14);
	        x += 10;
	        y += 0;
	      }

	      resetClip(g);
	    }
	  }

	  /**
	   * Question screen with the yes and no corner icons.
	   */
	  private void drawQuitQuestion(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    // Draws texts[20] as a single centred line, not the wrapped menuItems.
	    drawColoredText(g, this.state.texts[20], 88, 8 + 89, 17, 6697728);

	    drawCornerIcon(g, 0);

	    drawCornerIcon(g, 2);
	  }

	  private void drawSoundQuestion(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    drawColoredText(g, this.state.texts[76], 88, 8 + 89, 17, 6697728);

	    drawCornerIcon(g, 0);

	    drawCornerIcon(g, 2);
	  }

	  /**
	   * Mode 41 shows scrolling wrapped text with both corner icons; mode 42 shows one centred
	   * line and a single corner icon.
	   */
	  private void drawTrialNotice(Graphics g, int mode)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    switch (mode) {
	    case 41:
	      TextLayout.setArea(9, 41, 165, 149);
	      g.setColor(6697728);
	      // cursor is the first line shown, and 16 is passed as the number of lines in view.
	      TextLayout.drawLines(g, this.state.menuItems, this.state.cursor, 16, 20, null);
	      drawScrollBar(g, this.state.cursor, this.state.menuItems.length, 16, 149, 36);
	      drawCornerIcon(g, 0);
	      drawCornerIcon(g, 2);
	      return;
	    case 42:
	      // renderScreen resets the clip after this, so neither branch needs to.
	      drawColoredText(g, GameSession.betaTexts[1], 88, 97, 17, 6697728);
	      drawCornerIcon(g, 1);
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * Shows every seat's hand face up in four stacked panels.
	   */
	  private void drawAllHands(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    drawImage(g, images[38], 88, 0, 17);
	    for (int i = 0; i < 4; i++) {
	      // Integer division gives row tops at 20, 62, 104 and 146, each 42 pixels high.
	      drawPlayerHandRow(g, i, 0, 20 + 169 * i / 4, 176, 42);
	    }
	    resetClip(g);
	    drawCornerIcon(g, 0);
	  }

	  /**
	   * Gives the selected colour for the highlighted button and the normal colour for the others.
	   */
	  private int colorForItem(int item)
	  {
	    if (this.state.selectedRow == item) {
	      return 6697728;
	    }
	    return 13421568;
	  }

	  /**
	   * Shows four player rows 44 pixels apart and three buttons below them, with a coloured block
	   * behind the selected one.
	   */
	  private void drawGameMenu(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    drawPlayerRow(g, 0, 0, 0);
	    drawPlayerRow(g, 1, 0, 44);
	    drawPlayerRow(g, 2, 0, 88);
	    drawPlayerRow(g, 3, 0, 132);
	    for (int i = 0; i < 3; i++) {
	      g.setColor(colorForItem(i));
	      // Buttons are centred at x 29, 87 and 145, 58 pixels apart.
	      int centerX = 58 * i + 29;
	      int img = 0;
	      switch (i) {
	      case 0:
	        img = 6;
	        break;
	      case 1:
	        img = 10;
	        break;
	      case 2:
	        img = 9;
	        break;
	      default:
	        break;
	      }
	      int w = imageWidth(images[img]);
	      int h = imageHeight(images[img]);
	      // The fill uses the colour set just above and is inset 2 pixels from each side of the
	      // button image, so it shows only behind the image.
	      fillRect(g, centerX - w / 2 + 2, 184, w - 4, h - 4);
	      drawImage(g, images[img], centerX, 182, 17);
	    }
	  }

	  private void drawGoodbye(Graphics g)
	  {
	    drawImage(g, images[0], 0, 0, 20);

	    // The separator passed is a backslash followed by n, not a newline character.
	    String[] list = RecordStore2.split(this.state.texts[33], "\\n");

	    int y = 8 + 81;
	    for (int i = 0; i < list.length; i++) {
	      drawColoredText(g, list[i], 88, y, 17, 6697728);

	      y += 15;
	    }
	  }

	  /**
	   * Shared page layout for records and help: wrapped menuItems from cursor, a scroll bar and
	   * the header for title.
	   */
	  private void drawTextPage(Graphics g, int title)
	  {
	    drawImage(g, images[0], 0, 0, 20);
	    TextLayout.setArea(9, 41, 165, 149);
	    g.setColor(6697728);
	    // The text area starts at 9, 41 and is 165 by 149; up to 16 lines are passed as visible.
	    TextLayout.drawLines(g, this.state.menuItems, this.state.cursor, 16, 20, null);
	    drawScrollBar(g, this.state.cursor, this.state.menuItems.length, 16, 149, 36);
	    drawIconBar(g, title);
	    resetClip(g);
	  }

	  private void drawRankList(Graphics g, int first, int total, int visible)
	  {
	    drawScrollBar(g, first, total, visible, 149, 36);
	  }

	  /**
	   * The scroll bar is a 4-pixel strip at x 172, on the right edge of the 176-pixel screen.
	   */
	  private static void drawScrollBar(Graphics g, int first, int total, int visible, int height, int top)
	  {
	    TextLayout.setArea(172, top, 4, height);
	    TextLayout.drawScrollIndicator(g, total, first, visible, 0, 9131033, 16777164, 16777164, false, 10);
	  }

	  /**
	   * One row of the game menu: portrait, name cut to 88 pixels, running total on the right, and
	   * bonus tiles.
	   */
	  private void drawPlayerRow(Graphics g, int seat, int x, int y)
	  {
	    int avatar = this.state.seatCharacters[seat];
	    drawImage(g, images[avatar + 61], 0, y, 20);
	    int score = this.state.totals[seat];
	    drawColoredText(g, GameSession.wrapText(this.state.getRoomNameAt(seat), GameSession.gameFont, 88), x + 42 + 5, y + 2, 20, 6697728);
	    drawColoredText(g, Integer.toString(score), 176 - x - 4, y + 4, 24, 6697728);
	    // The bonus row is lined up with the bottom of the 42-pixel row by subtracting the bonus
	    // image's height.
	    drawBonusTiles(g, seat, x + 42 + 5, y + 42 - imageHeight(images[14]));
	  }

	  /**
	   * Panel shared by the score and hand screens: wind icon, badge frame and name.
	   */
	  private void drawPlayerPanel(Graphics g, int seat, int x, int y, int width, int height)
	  {
	    Image icon = images[iconIndices[seatOffset(seat)]];
	    int iconW = imageWidth(icon);
	    // Only the local seat's panel gets a filled background and a border, which marks the
	    // player among the four.
	    if (seat == this.state.selectedIndex) {
	      fillColorRect(g, x, y, width, height, 13421568);
	      drawRect(g, x, y, width - 1, height - 1, 0);
	    }
	    drawImage(g, icon, x + 2, y + 2, 20);
	    // The badge image index comes from GameSession.getCursorFrame for this seat, and the badge
	    // is drawn at the panel's top-right corner.
	    int badge = GameSession.getCursorFrame(seat);
	    drawImage(g, images[badge], x + width - 1, y, 24);
	    drawColoredText(g, GameSession.wrapText(this.state.getRoomNameAt(seat), GameSession.gameFont, width / 2), x + iconW + 6, y + 1, 20, 6697728);
	  }

	  /**
	   * Fills a panel with one seat's melds and then its hand, all face up.
	   */
	  private void drawPlayerHandRow(Graphics g, int seat, int x, int y, int width, int height)
	  {
	    drawPlayerPanel(g, seat, x, y, width, height);
	    PlayerHand hand = this.state.table.seats[seat];
	    // Tiles sit 21 pixels above the panel's bottom edge, so a 42-pixel panel keeps 21 pixels
	    // above them for the name.
	    int tileY = y + height - 21;
	    int tileX = x + 5;
	    int tileIndex = 0;
	    for (int i = 0; i < hand.meldKinds.size(); i++) {
	      int type = ((Integer)hand.meldKinds.elementAt(i)).intValue();
	      for (int j = 0; j < 3; j++) {
	        drawTileMid(g, tileX, tileY, hand.meldTiles[tileIndex]);
	        tileIndex++;
	        tileX += 12;
	      }
	      if (type == 2) {
	        drawTileMid(g, tileX - 23, tileY - 6, hand.meldTiles[tileIndex]);
	        tileIndex++;
	      }
	    }
	    // A 1-pixel gap separates the melds from the concealed tiles.
	    int handX = tileX + 1;
	    for (int i = 0; i < hand.handSize; i++) {
	      drawTileMid(g, handX, tileY, hand.handTiles[i]);
	      handX += 12;
	    }
	    resetClip(g);
	  }

	  /**
	   * A lighter mode switch that also keeps the previous mode. It skips the field
	   * resets and refresh call that setState does, and only modes 14 and 18 run any setup.
	   */
	  final void switchState(int mode)
	  {
	    this.state.isWaiting = false;
	    try {
	      GameFonts.unloadAllImages();
	      switch (mode) {
	      case 14:
	        openQuitQuestion();
	        break;
	      case 18:
	        openGameMenu();
	        break;
	      default:
	        break;
	      }

	      // previousMode and currentMode change only when the setup succeeded; on an exception
	      // both keep their old values, but isWaiting is still set.
	      this.state.previousMode = this.state.currentMode;
	      this.state.currentMode = mode;
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    this.state.isWaiting = true;
	  }

	  /**
	   * Reloads the board images and returns to mode 1 without running startGame, so the table and
	   * scores are kept.
	   */
	  final void reloadScreen() {
	    // Clearing isWaiting first makes any new paint draw only the loading dots; the loop below
	    // then waits in 50 ms steps until a paint in progress ends.
	    this.state.isWaiting = false;
	    while (this.state.isPlaying) GameSession.sleep(50);
	    try {
	      reloadImages(boardImages);
	    }
	    catch (Exception ex) {
	    }
	    // Mode 1 is set even if reloadImages threw, because its exception is dropped.
	    this.state.currentMode = 1;
	    this.state.isWaiting = true;
	  }

	  /**
	   * Sets GameMidlet.paused when the canvas is hidden; onShow clears it.
	   */
	  public final void onHide()
	  {
	    System.out.println("<<<<<<<<<<<<<<<<<<<<canvas paused:");
	    GameMidlet.paused = true;
	  }

	  /**
	   * Clears the paused flag that onHide set when the canvas was hidden.
	   */
	  public final void onShow()
	  {
	    System.out.println("<<<<<<<<<<<<<<<<<<<<canvas resume:");
	    GameMidlet.paused = false;
	  }
	}
