/*
 * Holds the shared game state, loads text, score, pattern and character tables from bundled
 * resources, and then restores or creates the saved settings in record store "1002". GameMidlet
 * builds it, calls loadResources once, and then links the canvas, loop and midlet into it. Static
 * helpers reach it through instance, which the constructor sets. loadResources fills static tables
 * in RoundState for other classes to read. Each save method rewrites one record of the store and
 * drops any failure silently.
 */
import com.eltetec.hkmj.MjRecord;
import com.eltetec.mahjong.NamePair;
import com.eltetec.mahjong.RoundState;
import com.eltetec.lib.GameFonts;
import com.eltetec.lib.SoundManager;
import com.eltetec.netroom.NetPlayer;
import com.eltetec.netroom.RoomRecord;
import com.eltetec.tools.RecordStore2;
import com.eltetec.ui.TextLayout;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class GameSession
{
	/**
	 * Seeded from the clock when the class loads and shared by randomInRange.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	public int volume;
	public boolean isWaiting;
	public boolean isPlaying;
	public boolean isGameOver;
	public boolean isReady;
	public int turn;
	public int step;
	public RoundState table;
	public MjRecord mjRecord;
	public int handCount;
	public int currentMode;
	public int previousMode;
	public int lowestTotal;
	public int dealer;
	public int highestTotal;
	public int countdown;
	public int fanTotal;
	public int[] seatCharacters;
	public int[] totals;
	public int[] scores;
	public short[] patternCodes;
	public NamePair[] characters;
	public TextBox nickInput;
	public Command okCommand;
	public Command backCommand;
	public SoundManager soundManager;
	public static final Font gameFont = GameFonts.font;
	public String[] texts;
	/**
	 * After loading, GameMidlet sets this to whether the client is not activated; it decides
	 * whether buildMenu inserts the extra entry.
	 */
	public static boolean useExtraItem = true;
	public static int level = 0;
	public static String[] betaTexts;
	public static boolean debugMode = false;
	public static GameSession instance;
	public String currentRoomId = "-1";
	public NetPlayer localPlayer = new NetPlayer();
	public String[] playerNames = new String[0];
	public static String[] statisticsCells = new String[0];
	public Vector items = new Vector();
	public Hashtable rooms = new Hashtable();
	public Hashtable players = new Hashtable();
	public String[] menuItems;
	public int mode;
	public String[] currentMenu;
	public int[] menuOrder;
	public int cursor;
	public int page;
	public int selectedIndex = 0;
	public int selectedRow;
	public int choiceTimer;
	public int scrollPos;
	public int cursorPos;
	public boolean dirty = false;
	public List locationList = new List("location", List.EXCLUSIVE);
	public GameScreen canvas;
	public GameLoop worker;
	public GameMidlet midlet;

	public GameSession() {
		new TextBox("GameRoom Password", "", 8, TextField.PASSWORD);
		this.nickInput = new TextBox("Nick Name", "", 8, 0);
		new TextBox("GameRoom Name", "", 8, 0);
		this.okCommand = new Command("OK", Command.OK, 1);
		this.backCommand = new Command("Back", Command.BACK, 2);
		new Form("Cannot Create", new Item[]{new StringItem("Cannot Create Game Room", "")});
		// Set last so that the static helpers below read this session.
		instance = this;
	}

	/**
	 * Maps menuOrder indexes to texts, optionally inserting betaTexts[2] second: with order
	 * {0,2,1,3,4,5} and the flag on, the seven entries are texts[0], betaTexts[2], texts[2],
	 * texts[1], texts[3], texts[4], texts[5].
	 */
	public final void buildMenu() {
		this.currentMenu = new String[this.menuOrder.length + (useExtraItem ? 1 : 0)];
		if (!useExtraItem) {
			for (int i = 0; i < this.menuOrder.length; i++) {
				this.currentMenu[i] = this.texts[this.menuOrder[i]];
			}
			return;
		}
		// The extra entry goes in second place
		this.currentMenu[0] = this.texts[this.menuOrder[0]];
		this.currentMenu[1] = betaTexts[2];
		for (int i = 1; i < this.currentMenu.length - 1; i++) {
			this.currentMenu[i + 1]= this.texts[this.menuOrder[i]];
		}
	}

	public final void loadResources() {

		try {
			// Column separator for cs.dat; a line with fewer than two columns throws, and the
			// catch below abandons the rest of loading, leaving later fields null.
			String tabSeparator = "|";
			SoundManager.loadSoundData("/sound.dat");
			this.seatCharacters = new int[4];
			this.totals = new int[4];
			this.scores = new int[4];
			String csFileData = RecordStore2.bytesToString(GameScreen.readResource("/cs.dat"));
			String[] lines = RecordStore2.split(csFileData, "\n");
			String[][] tokens = new String[lines.length][];
			this.characters = new NamePair[lines.length];
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = RecordStore2.split(lines[i], tabSeparator);
				this.characters[i] = new NamePair();
				this.characters[i].first = tokens[i][0];
				this.characters[i].second = tokens[i][1];
			}
			betaTexts = RecordStore2.split(RecordStore2.bytesToString(GameScreen.readResource("/beta.dat")), "\n");
			String[] scoreLines = RecordStore2.split(RecordStore2.bytesToString(GameScreen.readResource("/score.dat")), "\n");
			RoundState.scoreTable = new int[scoreLines.length];
			for (int i = 0; i < scoreLines.length; i++) {
				// Each line must be a plain integer, or parseInt throws and loading stops.
				RoundState.scoreTable[i] = Integer.parseInt(scoreLines[i]);
			}
			this.mjRecord = new MjRecord();
			this.texts = RecordStore2.split(RecordStore2.bytesToString(GameScreen.readResource("/text.dat")), "\n");
			// Each line is "name:points"
			String[] infoData = RecordStore2.split(RecordStore2.bytesToString(GameScreen.readResource("/mj.dat")), "\n");
			RoundState.patternNames = new String[infoData.length];
			RoundState.patternPoints = new int[infoData.length];
			for (int i = 0; i < infoData.length; i++) {
				String[] data = RecordStore2.split(infoData[i], ":");
				// A line without exactly one colon leaves a null name and 0 points at that index.
				if (data.length == 2) {
					RoundState.patternNames[i] = data[0];
					RoundState.patternPoints[i] = Integer.parseInt(data[1]);
				}
			}
			this.menuOrder = new int[]{0, 2, 1, 3, 4, 5};
			this.soundManager = new SoundManager();
			// Default nick; needs texts loaded above, and is replaced by a saved name if one
			// exists.
			instance.localPlayer.name = this.texts[104];
			// Runs last because it imports into mjRecord and may overwrite volume and the name.
			loadSavedState();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Record "1002" holds: 1 = header, 2 = MJ record, 3 = player name
	private void loadSavedState() {
		String[] savedRecord;
		String recordName = "1002";
		// On success all three records are applied and the method returns before the defaults are
		// written.
		if (RecordStore2.exists("1002")) {
			try {
				savedRecord = RecordStore2.readRecords(recordName, new int[]{1, 2, 3});
				parseSavedPlayer(savedRecord[0]);
				this.mjRecord.importRecord(savedRecord[1]);
				if (savedRecord[2] != null) {
					instance.localPlayer.name = savedRecord[2];
				}
				return;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// A store that fails to parse is deleted and rebuilt below with defaults.
				RecordStore2.delete(recordName);
			}
		}
		// Defaults used for a missing or corrupt store: volume 3 and a blank MJ record.
		this.volume = 3;
		RecordStore2.create(recordName);
		savedRecord = new String[3];
		// Header is the volume, a bar and 0; volume 3 gives "3|0".
		savedRecord[0] = encodeSaveHeader();
		savedRecord[1] = this.mjRecord.exportRecord();
		savedRecord[2] = instance.localPlayer.name;
		RecordStore2.addRecords(recordName, savedRecord);
	}



	final void saveMjRecord() {
		try {
			RecordStore2.setRecords("1002",new String[] { this.mjRecord.exportRecord() }, new int[] { 2 });
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Rewrites only record 1, the volume header, not the nick itself; errors are ignored.
	 */
	final void saveNick() {
		try { 
			RecordStore2.setRecords("1002",new String[] { encodeSaveHeader() }, new int[] { 1 }); 
		} 
		catch (Exception e) { 
		}
	}

	public static void savePlayerName() {
		try {
			RecordStore2.setRecords("1002", new String[] { instance.localPlayer.name }, new int[] { 3 });
		}
		catch (Exception e) {
		}
	}



	private void parseSavedPlayer(String queryData) {
		// Reads only the field before the first bar; the trailing 0 is not used.
		this.volume = Integer.parseInt(RecordStore2.split(queryData,"|")[0]);
	}

	private String encodeSaveHeader() {
		return String.valueOf(this.volume) + "|" +String.valueOf(0);
	}

		
		public static String wrapText(String text, Font font, int maxWidth) {
			return TextLayout.wrap(text, font, maxWidth, instance.texts[138]);
		}

		/**
		 * Folds a random int into [min, max) by taking its magnitude modulo the span: -2500001
		 * becomes 2500001, and with min 1000000 and max 2000000 that gives 500001 + 1000000 =
		 * 1500001.
		 */
		private static int randomInRange(int min, int max) {
			int num;
			int random2 = random.nextInt();
			if (random2 < 0) {
				num = -random2;
			} else {
				num = random2;
			}
			return (num % (max - min)) + min;
	}

	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception ignored) {
		}
	}

	public static void generateRoomId() {
		// Yields a seed from 11000000 to 11999999; the example above gives 11500001.
		RoundState.randomSeed = randomInRange(1000000, 2000000) + 10000000;
	}

	// Characters above 0xFF count as two
	public static boolean isValidNick(String nick) {
		// Weighted length: "ab" plus one character above 0xFF counts 1 + 1 + 2 = 4, within the
		// limit of 8.
		int len = 0;
		char[] tmp = nick.toCharArray();
		for (int i = 0; i < tmp.length; i++) {
			len += tmp[i] > 255 ? 2 : 1;
			
		}
		if (len <= 8) {
			return true;
		}
		return false;
	}

	public static int getCursorFrame(int idx) {
		if (instance.selectedIndex == idx) {
			return 45;
		}
		return 47;
	}

	/**
	 * Resolves the member at slot idx of the current room; an unknown player gives texts[97], and
	 * an empty name gives the same default nick as texts[104].
	 */
	public final String getRoomNameAt(int idx) {
		RoomRecord room = (RoomRecord)instance.rooms.get(instance.currentRoomId);
		if (room == null) {
			return "";
		}
		NetPlayer player = (NetPlayer)instance.players.get(room.memberIds[idx]);
		if (player != null) {
			if (player.name.length() == 0) {
				return instance.texts[104];
			}
			return player.name;
		}
		return instance.texts[97];
	}
}
