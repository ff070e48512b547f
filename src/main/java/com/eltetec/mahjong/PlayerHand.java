package com.eltetec.mahjong;

import java.util.Vector;

// A set of tiles held by a player, including exposed and concealed melds.
public final class PlayerHand {
	/**
	 * Tiles are stored as ids where id >> 2 gives the kind, so ids 0-3 are four copies of kind 0;
	 * this array is kept sorted by id.
	 */
	public short[] handTiles = null;     // Concealed tiles in hand
	public short[] meldTiles = null;     // Exposed meld tiles
	public short[] bonusTiles = null;     // Flowers and seasons (bonus tiles)
	/**
	 * Indexed by kind (id >> 2), 34 entries; rebuilt by updateCounts from whatever tile array was
	 * last counted.
	 */
	public short[] tileCounts = null;    // Tiles per kind
	public short[] sortOrder = null;     // Sort order for display
	public short[] exposedTiles = null;  // Tiles discarded by this player
	public Vector meldKinds = null;      // Meld types: 0=chow, 1=pong, 2=kong
	/**
	 * Bit n is set when at least one tile of kind n was counted; kinds stay below 34, so a long is
	 * wide enough.
	 */
	public long tileBits = 0;            // Hand tiles as bitmask
	public int bonusCount = 0;
	public int handSize = 0;
	public int meldSize = 0;
	public int exposedCount = 0;
	public short seatWind = 0;
	public short quadCount = 0;          // Number of concealed kongs
	/**
	 * Set to the tile added by upgrading a pung to a kong, and reset to -1 by every draw.
	 */
	public short claimedTile = -1;
	public boolean won = false;
	public RoundState game = null;

	// Suits worth pursuing (analysis result)
	public static boolean[] preferredSuits = null;
	public static boolean[] excludedSuits = null;

	int suit0Count = 0;
	int suit1Count = 0;
	int suit2Count = 0;
	int pungCount = 0;
	int chowCount = 0;
	int pairCount = 0;
	int honorCount = 0;

	// Bitmasks over tile kinds (bit n = kind n)
	// Terminals and all honor tiles (thirteen orphans)
	public static final long PATTERN_MASK_A = Long.parseLong("17113154305");
	public static final long PATTERN_MASK_B = Long.parseLong("17112366334");
	public static final long PATTERN_MASK_C = Long.parseLong("66714878");
	public static final long PATTERN_MASK_D = Long.parseLong("17045651456");
	public static final long PATTERN_MASK_E = Long.parseLong("17179868672");
	public static final long PATTERN_MASK_F = Long.parseLong("17179607551");
	public static final long PATTERN_MASK_G = Long.parseLong("17045913599");
	public static final long PATTERN_MASK_H = Long.parseLong("134217216");
	public static final long PATTERN_MASK_I = Long.parseLong("133956095");
	public static final long PATTERN_MASK_J = Long.parseLong("262143");

	// Construct a new hand.
	//
	// game: The current game
	// wind: The player's wind
	public PlayerHand(RoundState game, short wind) {
		this.game = game;
		seatWind = wind;
	}

	// Reset the hand.
	public final void reset() {
		// Sizes fit the largest content: 14 concealed tiles, 18 meld tiles (four kongs plus a
		// pair), 8 bonus tiles, 36 discards.
		handTiles = new short[14];
		meldTiles = new short[18];
		bonusTiles = new short[8];
		tileCounts = new short[34];
		exposedTiles = new short[36];
		meldKinds = new Vector();

		tileBits = 0;
		handSize = 0;
		meldSize = 0;
		exposedCount = 0;
		bonusCount = 0;
		quadCount = 0;
		won = false;
		claimedTile = -1;

		for (int i = 0; i < tileCounts.length; i++)
			tileCounts[i] = 0;
		// The suit flags are static, so resetting any hand replaces them for all hands.
		sortOrder = new short[14];
		preferredSuits = new boolean[4];
		excludedSuits = new boolean[4];
	}

	// Check which claim options are available with the discarded tile.
	//
	// tile: The tile to claim.
	public final short[] getClaimOptions(short tile) {
		updateCounts(handTiles, handSize);

		short[] options = new short[21];
		for (int i = 0; i < options.length; i++) {
			options[i] = -1;
		}

		// This is the tile kind, not only the suit; kinds 0-26 are the three numbered suits with 9
		// ranks each.
		short suit = (short) (tile >> 2);
		if (evaluateScore(tile) >= game.minFan)
			options[5] = tile;
		// Three held tiles of the kind allow both pong and kong, so slots 3 and 4 are both filled.
		if (tileCounts[suit] >= 2)
			options[3] = tile;
		if (tileCounts[suit] == 3)
			options[4] = tile;

		// Chow claims (suits 0-26 only)
		if (suit >= 0 && suit <= 26) {
			boolean hasMinus2 = false;
			boolean hasMinus1 = false;
			// The bounds checks keep the shift count non-negative; the % 9 tests below stop runs
			// crossing from one suit into the next.
			if (suit >= 2)
				hasMinus2 = (tileBits & (1L << (suit - 2))) > 0;
			if (suit >= 1)
				hasMinus1 = (tileBits & (1L << (suit - 1))) > 0;
			boolean hasPlus1 = (tileBits & (1L << (suit + 1))) > 0;
			boolean hasPlus2 = (tileBits & (1L << (suit + 2))) > 0;

			if (suit % 9 >= 2 && hasMinus2 && hasMinus1)
				options[0] = tile;
			if (suit % 9 >= 1 && suit % 9 <= 7 && hasMinus1 && hasPlus1)
				options[1] = tile;
			if (suit % 9 <= 6 && hasPlus1 && hasPlus2)
				options[2] = tile;
		}

		return options;
	}

	// Get win-related action options for this hand.
	public final short[] getWinOptions() {
		updateCounts(handTiles, handSize);

		short[] options = new short[21];
		for (int i = 0; i < options.length; i++) {
			options[i] = -1;
		}

		// Self-draw option
		if (evaluateScore(-1) >= game.minFan)
			options[20] = handTiles[handSize - 1];

		// Add kong options
		int pairCount = 0;
		// In the sorted hand, four tiles of one kind sit next to each other, so comparing i with i
		// + 3 finds a full set; the skip avoids reporting it twice.
		for (int i = 0; i < handSize - 3; i++) {
			if (handTiles[i] >> 2 == handTiles[i + 3] >> 2) {
				options[7 + pairCount] = handTiles[i];
				pairCount++;
				i += 3;
			}
		}
		// Add upgrade kong options
		int i = 0;
		for (int j = 0; j < meldKinds.size(); j++) {
			int kind = 0;
			if ((kind = ((Integer) meldKinds.elementAt(j)).intValue()) == 1) {
				for (int k = 0; k < handSize; k++) {
					if (handTiles[k] >> 2 == meldTiles[i] >> 2) {
						// Adding 144 marks an upgrade rather than a concealed kong; upgradeToKong
						// subtracts it again.
						options[11 + j] = (short) (handTiles[k] + 144);
						break;
					}
				}
				i += 3;
			} else if (kind == 2) {
				i += 4;
			} else if (kind == 0) {
				i += 3;
			}
		}

		return options;
	}

	// Update kind count tables for the given tiles.
	//
	// tiles: Array of tiles
	// count: Number of tiles to count
	private void updateCounts(short[] tiles, int count) {
		for (short i = 0; i < tileCounts.length; i++)
			tileCounts[i] = 0;
		tileBits = 0;
		for (short i = 0; i < count; i++) {
			tileCounts[tiles[i] >> 2]++;
			tileBits |= 1L << (tiles[i] >> 2);
		}
	}

	// Check if hand has won with an additional tile.
	//
	// tile: The additional tile, or -1
	private boolean isWinWith(int tile) {
		try {
			boolean won2 = false;
			// One tile left needs only its pair, and two held tiles that match already make the
			// pair.
			if (handSize == 1) {
				if (handTiles[0] >> 2 == tile >> 2)
					return true;
			} else if (handSize == 2 && handTiles[0] >> 2 == handTiles[1] >> 2)
				return true;

			short[] tilesWithExtra = new short[handTiles.length];
			for (int i = 0; i < handTiles.length; i++)
				tilesWithExtra[i] = handTiles[i];

			int tileCount = handSize;

			if (tile > -1) {
				tilesWithExtra[tileCount] = (short) tile;
				tileCount++;
				// The extra tile is sorted in because canCompleteHand needs sorted input.
				sortAndRemove(tilesWithExtra, tileCount, null, -1);
			}

			updateCounts(tilesWithExtra, tileCount);
			// The special patterns apply only to a fully concealed 14-tile hand. Thirteen orphans
			// holds the thirteen kinds of PATTERN_MASK_A and no other kind.
			if (tileCount == 14) {
				if (tileBits == PATTERN_MASK_A)
					won2 = true;
				else {
					// Check for 7 pairs
					int pairs = 0;
					for (int j = 0; j < tileCounts.length; j++)
						if (tileCounts[j] == 2)
							pairs++;
					if (pairs == 7)
						won2 = true;
				}
			}

			// Counts must reflect the hand again before a normal decomposition is tried.
			updateCounts(handTiles, handSize);
			if (won2)
				return won2;

			return canCompleteHand(tilesWithExtra, tileCount);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Calculate the hand score with an optional additional tile.
	public final int evaluateScore(int tile) {
		boolean ok = isWinWith(tile);
		if (ok) {
			short[] tempTiles = new short[meldTiles.length];
			int totalTiles = meldSize + handSize;

			for (int i = 0; i < meldSize; i++)
				tempTiles[i] = meldTiles[i];
			for (int i = 0; i < handSize; i++)
				tempTiles[meldSize + i] = handTiles[i];

			if (tile >= 0) {
				totalTiles = meldSize + handSize + 1;
				tempTiles[totalTiles - 1] = (short) tile;
			}

			// scoreHand is called while the counts cover melds, hand and the extra tile;
			// they are restored right after.
			updateCounts(tempTiles, totalTiles);
			short[] bonuses = game.scoreHand(seatWind);
			updateCounts(handTiles, handSize);

			int score = 0;
			for (int i = 0; i < bonuses.length; i++) {
				score += RoundState.patternPoints[bonuses[i]];
			}

			return score;
		} else {
			return -1;
		}
	}

	// Check if the tiles can form a complete hand.
	//
	// tiles: The tiles to check
	// count: Number of tiles
	private boolean canCompleteHand(short[] tiles, int count) {
		// A count of 2 mod 3 (14, 11, 8, 5, 2) still needs the pair, so each adjacent pair is
		// removed in turn and the rest tried on a fresh copy.
		if (count % 3 == 2) {
			Vector pairIndices = new Vector();
			for (int i = 0; i < count - 1; i++) {
				if (tiles[i] >> 2 == tiles[i + 1] >> 2) {
					pairIndices.addElement(new Integer(i));
					// Skipping past the pair keeps three of a kind from being tried twice as the
					// same pair.
					i++;
				}
			}
			for (int i = 0; i < pairIndices.size(); i++) {
				short idx = ((Integer) pairIndices.elementAt(i)).shortValue();
				short[] tilesCopy = new short[tiles.length];
				for (int j = 0; j < tiles.length; j++)
					tilesCopy[j] = tiles[j];
				removeTiles(tilesCopy, count, new short[] { idx, 2 });
				if (canCompleteHand(tilesCopy, count - 2))
					return true;
			}
			return false;
		} else {
			boolean canRemove = false;
			// The lowest remaining tile must belong to some set, so it is removed as a triplet or
			// as the low end of a run; failing both means no decomposition.
			int suit = tiles[0] >> 2;
			if (suit == (tiles[2] >> 2)) {
				count = removeTiles(tiles, count, new short[] { 0, 3 });
				canRemove = true;
			} else if (suit < 25 && suit % 9 < 7) {
				short first = (short) indexOfKind(tiles, count, suit + 1);
				short second = (short) indexOfKind(tiles, count, suit + 2);
				if (first != -1 && second != -1) {
					count = removeTiles(tiles, count, new short[] { 0, 1 });
					// Each removal shifts later tiles left by one, so first moves back one place
					// and second moves back two.
					count = removeTiles(tiles, count,
							new short[] { (short) (first - 1), 1 });
					count = removeTiles(tiles, count,
							new short[] { (short) (second - 2), 1 });
					canRemove = true;
				}
			}
			if (canRemove) {
				if (count == 0)
					return true;
				else
					return canCompleteHand(tiles, count);
			} else
				return false;
		}
	}

	// Fill array with incrementing indices starting at 0.
	public static void fillIndices(short[] array) {
		for (short i = 0; i < array.length; i++) {
			array[i] = i;
		}
	}

	// Sort tiles and, if the given tile is found, fill indices with the
	// display order that puts its position last.
	//
	// tiles: Tiles to sort
	// tileCount: Number of tiles
	// indices: Output indices (or null)
	// markIndex: Tile to move last in the order (-1 for none)
	private static void sortAndRemove(short[] tiles, int tileCount,
			short[] indices, int markIndex) {
		int temp = 0;
		int foundIdx = -1;
		boolean swapped = true;
		for (int i = 1; i < tileCount && swapped; i++) {
			swapped = false;
			for (int j = tileCount - 1; j >= i; j--) {
				if (tiles[j] < tiles[j - 1]) {
					temp = tiles[j];
					tiles[j] = tiles[j - 1];
					tiles[j - 1] = (short) temp;
					swapped = true;
				}
			}
		}

		if (markIndex >= 0) {
			for (int m = 0; m < tileCount; m++) {
				if (tiles[m] == markIndex)
					foundIdx = m;
			}
		}

		if (indices != null && foundIdx != -1) {
			fillIndices(indices);

			System.arraycopy(indices, foundIdx + 1, indices, foundIdx,
					tileCount - foundIdx - 1);

			indices[tileCount - 1] = (short) foundIdx;
		}
	}

	// Find the first index of a tile of the given kind, or -1.
	//
	// tiles: The tiles array
	// count: Current number of tiles
	// kind: The tile kind to look for
	public static short indexOfKind(short[] tiles, int count, int kind) {
		for (short idx = 0; idx < count; idx++) {
			if ((tiles[idx] >> 2) == kind)
				return idx;
		}
		return -1;
	}

	// Remove a range of tiles from the array and return the new count.
	//
	// tiles: The tiles array
	// count: Current number of tiles
	// indices: Start index and length to remove
	public static int removeTiles(short[] tiles, int count, short[] indices) {
		int shiftCount = 0;
		shiftCount = indices[0] + indices[1];
		System.arraycopy(tiles, shiftCount, tiles, indices[0], count
				- shiftCount);
		for (short i = 1; i <= indices[1]; i++)
			tiles[count - i] = -1;
		short result = 0;
		result = (short) (count - indices[1]);
		return result;
	}

	// Draw a tile from the wall.
	public final int takeDrawnTile() {
		// Ids of 136 and above are bonus tiles; they go to bonusTiles and never into the hand.
		if (game.wall[game.tilesDrawn] >= 136) {
			bonusTiles[bonusCount] = game.wall[game.tilesDrawn];
			bonusCount++;
			game.kanCount++;
			sortAndRemove(bonusTiles, bonusCount, null, -1);
		} else {
			game.kanDraws++;
			handTiles[handSize] = game.wall[game.tilesDrawn];
			handSize++;
			// The drawn tile is sorted in and sortOrder moves its place to the end.
			sortAndRemove(handTiles, handSize, sortOrder,
					game.wall[game.tilesDrawn]);
		}
		claimedTile = -1;
		return game.wall[game.tilesDrawn];
	}

	// Discard the tile at the given index from hand.
	public final void exposeHandTile(int tileIndex) {
		exposedTiles[exposedCount] = handTiles[tileIndex];
		exposedCount++;
		game.discards[game.discardCount] = handTiles[tileIndex];
		game.discardCount++;
		handSize = removeTiles(handTiles, handSize, new short[] {
				(short) tileIndex, 1 });
		fillIndices(sortOrder);
	}

	// Meld: lowest tile, middle, and discard (sequence low-high-discard)
	public final void chowLow(int unused) {
		int kind = game.discards[game.discardCount - 1] >> 2;
		short idx1 = (short) indexOfKind(handTiles, handSize, kind - 2);
		short idx2 = (short) indexOfKind(handTiles, handSize, kind - 1);
		meldTiles[meldSize] = handTiles[idx1];
		meldTiles[meldSize + 1] = handTiles[idx2];
		meldTiles[meldSize + 2] = game.discards[game.discardCount - 1];
		meldSize += 3;
		meldKinds.addElement(new Integer(0));

		// Remove from hand
		handSize = removeTiles(handTiles, handSize, new short[] { idx1, 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				(short) (idx2 - 1), 1 });
		addMeldMarker();
	}

	// Meld: lowest tile, discard, and highest tile (kanchan)
	public final void chowMiddle(int unused) {
		int kind = game.discards[game.discardCount - 1] >> 2;
		short idx1 = (short) indexOfKind(handTiles, handSize, kind - 1);
		short idx2 = (short) indexOfKind(handTiles, handSize, kind + 1);
		meldTiles[meldSize] = handTiles[idx1];
		meldTiles[meldSize + 1] = game.discards[game.discardCount - 1];
		meldTiles[meldSize + 2] = handTiles[idx2];
		meldSize += 3;
		meldKinds.addElement(new Integer(0));

		// Remove from hand
		handSize = removeTiles(handTiles, handSize, new short[] { idx1, 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				(short) (idx2 - 1), 1 });
		addMeldMarker();
	}

	// Meld: discard followed by the next two tiles from hand
	public final void chowHigh(int unused) {
		int kind = game.discards[game.discardCount - 1] >> 2;
		short idx1 = (short) indexOfKind(handTiles, handSize, kind + 1);
		short idx2 = (short) indexOfKind(handTiles, handSize, kind + 2);
		meldTiles[meldSize] = game.discards[game.discardCount - 1];
		meldTiles[meldSize + 1] = handTiles[idx1];
		meldTiles[meldSize + 2] = handTiles[idx2];
		meldSize += 3;
		meldKinds.addElement(new Integer(0));

		// Remove from hand
		handSize = removeTiles(handTiles, handSize, new short[] { idx1, 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				(short) (idx2 - 1), 1 });
		addMeldMarker();
	}

	// Meld: triplet
	public final void pungClaim(int unused) {
		int kind = game.discards[game.discardCount - 1] >> 2;
		short idx = (short) indexOfKind(handTiles, handSize, kind);

		// The two matching tiles are next to each other in the sorted hand, so both copy from idx
		// at once.
		System.arraycopy(handTiles, idx, meldTiles, meldSize, 2);
		meldTiles[meldSize + 2] = game.discards[game.discardCount - 1];
		meldSize += 3;
		meldKinds.addElement(new Integer(1));

		// Each removal is looked up again because the indices move after every removal.
		handSize = removeTiles(handTiles, handSize, new short[] {
				indexOfKind(handTiles, handSize, kind), 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				indexOfKind(handTiles, handSize, kind), 1 });
		addMeldMarker();
	}

	// Meld: quad
	public final void kongClaim(int unused) {
		int kind = game.discards[game.discardCount - 1] >> 2;
		short idx = (short) indexOfKind(handTiles, handSize, kind);

		System.arraycopy(handTiles, idx, meldTiles, meldSize, 3);
		meldTiles[meldSize + 3] = game.discards[game.discardCount - 1];
		meldSize += 4;
		meldKinds.addElement(new Integer(2));

		// Remove from hand
		handSize = removeTiles(handTiles, handSize, new short[] {
				indexOfKind(handTiles, handSize, kind), 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				indexOfKind(handTiles, handSize, kind), 1 });
		handSize = removeTiles(handTiles, handSize, new short[] {
				indexOfKind(handTiles, handSize, kind), 1 });
		addMeldMarker();

		for (short idx2 = 0; idx2 < handSize; idx2++)
			sortOrder[idx2] = idx2;
	}

	// Mark the claimed discard in the discarder's tiles and the shared pile.
	private void addMeldMarker() {
		// Adding 200 to the claimed discard, both in the discarder's list and in the shared pile,
		// sets it apart from the ordinary ids below 136.
		game.seats[game.currentSeat].exposedTiles[game.seats[game.currentSeat].exposedCount - 1] += 200;
		game.discards[game.discardCount - 1] += 200;
	}

	// Complete the hand with the last discarded tile
	public final void completeHand() {
		handTiles[handSize] = game.discards[game.discardCount - 1];
		handSize++;
		sortAndRemove(handTiles, handSize, null, -1);
		System.arraycopy(handTiles, 0, meldTiles, meldSize, handSize);
		meldSize += handSize;
		updateCounts(meldTiles, meldSize);
	}

	// Complete the hand with the tiles already held and mark it won
	public final void completeWin() {
		sortAndRemove(handTiles, handSize, null, -1);
		System.arraycopy(handTiles, 0, meldTiles, meldSize, handSize);
		meldSize += handSize;
		updateCounts(meldTiles, meldSize);
		won = true;
	}

	// Declare a concealed kong or upgrade a pung to a kong
	public final void upgradeToKong() {
		// actionState below 144 is a concealed kong, and all four tiles are next to each other
		// from idx. From 144 up it is an upgrade tile id plus 144.
		if (game.actionState < 144) {
			int suit = game.actionState >> 2;
			short idx = (short) indexOfKind(handTiles, handSize, suit);

			System.arraycopy(handTiles, idx, meldTiles, meldSize, 4);
			meldSize += 4;
			meldKinds.addElement(new Integer(2));

			handSize = removeTiles(handTiles, handSize,
					new short[] { idx, 4 });
			quadCount++;
		} else {
			claimedTile = (short) (game.actionState - 144);
			int suit = (game.actionState - 144) >> 2;
			short idx = (short) indexOfKind(handTiles, handSize, suit);

			int pos = 0;
			for (int i = 0; i < meldKinds.size(); i++) {
				int kind = 0;
				switch (kind = (Integer) meldKinds.elementAt(i)) {
				case 1:
					if (meldTiles[pos] >> 2 == suit) {
						meldKinds.setElementAt(new Integer(2), i);
						// Later meld tiles shift right by one so the fourth tile goes in front of
						// the pung without overwriting the next meld.
						System.arraycopy(meldTiles, pos, meldTiles, pos + 1,
								meldSize - pos);
						meldTiles[pos] = handTiles[idx];
						meldSize++;
						handSize = removeTiles(handTiles, handSize,
								new short[] { idx, 1 });
						// Setting i to the size ends the loop once one pung has been upgraded.
						i = meldKinds.size();// stop the loop
					}
					pos += 3;
					break;
				case 2:
					pos += 4;
					break;
				default:
					pos += 3;
				}
			}
		}
		for (short i = 0; i < handSize; i++) {
			sortOrder[i] = i;
		}
	}

	// Move the remaining hand tiles to the meld tiles and update counts
	public final void completeMeld() {
		System.arraycopy(handTiles, 0, meldTiles, meldSize, handSize);
		meldSize += handSize;
		updateCounts(meldTiles, meldSize);
	}

	// Analyze the hand and determine which suits to pursue.
	private void analyzeHand() {
		suit0Count = 0;
		suit1Count = 0;
		suit2Count = 0;
		pungCount = 0;
		chowCount = 0;
		pairCount = 0;
		honorCount = 0;

		int suit = 0;
		int idx = 0;
		// This local hides the field meldSize and holds the length of the current meld only.
		int meldSize = 0;

		for (int i = 0; i < preferredSuits.length; i++) {
			preferredSuits[i] = false;
			excludedSuits[i] = false;
		}

		// Count melds
		for (int i = 0; i < meldKinds.size(); i++) {
			switch (((Integer) meldKinds.elementAt(i)).intValue()) {
			case 0:
				chowCount++;
				meldSize = 3;
				excludedSuits[3] = true;
				break;
			case 1:
				pungCount++;
				meldSize = 3;
				break;
			case 2:
				meldSize = 4;
				pungCount++;
				break;
			}
			// Each meld counts 3 toward its suit, even a kong.
			suit = meldTiles[idx] >> 2;
			if (suit < 9) {
				suit0Count += 3;
				excludedSuits[1] = true;
				excludedSuits[2] = true;
			} else if (suit < 18) {
				suit1Count += 3;
				excludedSuits[0] = true;
				excludedSuits[2] = true;
			} else if (suit < 27) {
				suit2Count += 3;
				excludedSuits[0] = true;
				excludedSuits[1] = true;
			} else {
				if (suit == 31 || suit == 32 || suit == 33
						|| suit == 27 + game.roundWind) {
					honorCount++;
				}
				// (seatWind - dealer + 4) % 4 is the seat's wind relative to the dealer, so a meld
				// of that wind counts as an honor.
				if (suit == 27 + ((seatWind - game.dealer + 4) % 4)) {
					honorCount++;
				}
			}
			idx += meldSize;
		}

		// Score hand tiles by suit
		for (int i = 0; i < handSize; i++) {
			// Ids below 36, 72 and 108 are the first 9, 18 and 27 kinds. Since the hand is sorted,
			// suit0Count is also where suit 1 starts in handTiles and suit0Count + suit1Count is
			// where suit 2 starts.
			if (handTiles[i] < 36)
				suit0Count++;
			else if (handTiles[i] < 72)
				suit1Count++;
			else if (handTiles[i] < 108)
				suit2Count++;
		}

		// Count pairs and triplets
		for (int i = 0; i < handSize - 1; i++) {
			if (handTiles[i] >> 2 == handTiles[i + 1] >> 2)
				if (i < handTiles.length - 2
						&& handTiles[i] >> 2 == handTiles[i + 2] >> 2) {
					pungCount++;
					i += 2;
				} else {
					pairCount++;
					i++;
				}
		}

		if (pungCount + pairCount >= 4 && !excludedSuits[3])
			preferredSuits[3] = true;
		if ((suit0Count >= 8 || (suit0Count >= suit1Count && suit0Count >= suit2Count))
				&& !excludedSuits[0])
			preferredSuits[0] = true;
		if ((suit1Count >= 8 || (suit1Count >= suit0Count && suit1Count >= suit2Count))
				&& !excludedSuits[1])
			preferredSuits[1] = true;
		if ((suit2Count >= 8 || (suit2Count >= suit1Count && suit2Count >= suit0Count))
				&& !excludedSuits[2])
			preferredSuits[2] = true;
	}

	// Choose a tile to discard based on hand analysis.
	public final void chooseDiscard() {
		if (game.actionState == -2) {
			analyzeHand();
			Candidate option = null;
			for (int i = 0; i < game.candidates.size(); i++) {
				option = (Candidate) game.candidates.elementAt(i);
				if (option.kind == 20) {
					game.actionState = option.tile;
					game.candidateIndex = i;
					return;
				}
				if (option.kind >= 7 && option.kind <= 15) {
					if (preferredSuits[3] || option.tile >> 2 >= 27) {
						game.actionState = option.tile;
						game.candidateIndex = i;
						return;
					}
				} else if (option.kind == 21) {
					int keepIdx = -1;

					// Discard an isolated honor tile first
					for (int idx = 0; idx < handSize; idx++) {
						// A tile is isolated when neither neighbor in the sorted hand has the same
						// kind.
						if (handTiles[idx] >> 2 >= 27
								&& ((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
								&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
							keepIdx = idx;
							break;
						}
					}

					if (keepIdx == -1) {
						if (preferredSuits[0]) {
							for (int idx = suit0Count; idx < handSize; idx++) {
								if (((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
										&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
									keepIdx = idx;
									break;
								}
							}
							if (keepIdx == -1 && (pairCount + pungCount < 4)) {
								if (suit1Count >= suit2Count && suit2Count > 0)
									keepIdx = suit0Count + suit1Count;
								else if (suit1Count > 0)
									keepIdx = suit0Count;
							}
						} else if (preferredSuits[1]) {
							int end = suit0Count;
							for (int idx = 0; idx < end; idx++) {
								if (((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
										&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
									keepIdx = idx;
									break;
								}
							}
							if (keepIdx == -1) {
								for (int idx = suit0Count + suit1Count; idx < handSize; idx++) {
									if (((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
											&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
										keepIdx = idx;
										break;
									}
								}
							}
							if (keepIdx == -1 && (pairCount + pungCount < 4)) {
								if (suit0Count >= suit2Count && suit2Count > 0)
									keepIdx = suit0Count + suit1Count;
								else if (suit0Count > 0)
									keepIdx = 0;
							}
						} else if (preferredSuits[2]) {
							int end = suit0Count + suit1Count;
							for (int idx = 0; idx < end; idx++) {
								if (((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
										&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
									keepIdx = idx;
									break;
								}
							}
							if (keepIdx == -1 && (pairCount + pungCount < 4)) {
								if (suit0Count >= suit1Count && suit1Count > 0)
									keepIdx = suit0Count;
								else if (suit0Count > 0)
									keepIdx = 0;
							}
						}
					}

					int handLen = suit0Count + suit1Count + suit2Count;

					// Find discardable tiles
					if (keepIdx == -1) {
						for (int idx = 0; idx < handLen; idx++) {
							// This pass needs a gap of at least two ranks on both sides, so no run
							// can use the tile.
							if (((idx >= handSize - 1) || (handTiles[idx] >> 2) + 1 < handTiles[idx + 1] >> 2)
									&& ((idx <= 0) || handTiles[idx] >> 2 > (handTiles[idx - 1] >> 2) + 1)) {
								keepIdx = idx;
								break;
							}
						}
					}

					if (keepIdx == -1) {
						for (int idx = 0; idx < handLen; idx++) {
							if (((idx >= handSize - 1) || handTiles[idx] >> 2 != handTiles[idx + 1] >> 2)
									&& ((idx <= 0) || handTiles[idx] >> 2 != handTiles[idx - 1] >> 2)) {
								keepIdx = idx;
								break;
							}
						}
					}

					if (keepIdx == -1) {
						// Looks for winds other than the seat's and the round's; the suit choice
						// below may then replace that pick.
						for (int idx = 0; idx < 4 && keepIdx == -1; idx++) {
							if (((seatWind - game.dealer + 4) % 4) != idx
									&& game.roundWind != idx)
								keepIdx = indexOfKind(handTiles, handSize,
										27 + idx);
						}

						if (preferredSuits[0]
								&& (suit1Count + suit2Count > 0))
							keepIdx = suit0Count;
						else if (preferredSuits[1]) {
							if (suit0Count > 0)
								keepIdx = 0;
							else if (suit2Count > 0)
								keepIdx = suit0Count + suit1Count;
						} else if (preferredSuits[2]
								&& ((suit0Count + suit1Count) > 0))
							keepIdx = 0;

						if (keepIdx == -1)
							keepIdx = 0;
					}

					if (keepIdx == -1) {
						for (int idx = 0; idx < handLen; idx += 2) {
							if (((idx >= handSize - 2) || (handTiles[idx] >> 2) + 1 < handTiles[idx + 2] >> 2)
									&& ((idx <= 1) || handTiles[idx] >> 2 > (handTiles[idx - 2] >> 2) + 1)) {
								keepIdx = idx;
								break;
							}
						}
					}

					// The result is forced into the hand's range, and 0 is the fallback.
					if (keepIdx == -1 || keepIdx >= handSize)
						keepIdx = 0;

					if (handTiles[keepIdx] == -1)
						keepIdx = 0;
					game.actionState = keepIdx;
					game.candidateIndex = i;
				}
			}
		}
	}

	// Choose the first available claim candidate.
	public final void chooseFirstTile() {
		Candidate candidate = null;
		candidate = (Candidate) game.currentCandidates.elementAt(0);
		game.actionState = candidate.tile;
		game.candidateIndex = 0;
	}

	// Choose whether to claim a discarded tile.
	public final void chooseClaim() {
		boolean yes = false;
		if (game.actionState == -2) {
			analyzeHand();
			Candidate candidate = null;
			game.actionState = -1;
			for (int i = 0; i < game.currentCandidates.size(); i++) {
				candidate = (Candidate) game.currentCandidates.elementAt(i);
				// id / 36 gives the numbered suit 0-2, or 3 for honors.
				int suit = candidate.tile / 36;
				if (candidate.kind == 5) {
					yes = true;
				} else if (candidate.kind == 4) {
					if (preferredSuits[3] || candidate.tile >> 2 >= 27
							|| (preferredSuits[0] && 0 == suit)
							|| (preferredSuits[1] && 1 == suit)
							|| (preferredSuits[2] && 2 == suit)) {
						yes = true;
					}
				} else if (candidate.kind == 3) {
					if (preferredSuits[3] || candidate.tile >> 2 >= 27
							|| (preferredSuits[0] && 0 == suit)
							|| (preferredSuits[1] && 1 == suit)
							|| (preferredSuits[2] && 2 == suit)) {
						yes = true;
					}
				} else if (candidate.kind >= 0 && candidate.kind <= 2) {
					if ((preferredSuits[0] && 0 == suit)
							|| (preferredSuits[1] && 1 == suit)
							|| (preferredSuits[2] && 2 == suit)) {
						yes = true;
					}
				} else {
					// Any other candidate kind is always accepted.
					yes = true;
				}
				if (yes) {
					game.actionState = candidate.tile;
					game.candidateIndex = i;
					return;
				}
			}
		}
	}

}
