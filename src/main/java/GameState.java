import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * State shared by the MIDlet, the canvas, the menus and the board: the loading screen, texts and
 * fonts, sound and music, popups, and the game that is stored in the record stores.
 */
public final class GameState {
	static SimpleMidlet midlet;
	static MainCanvas canvas;
	static Random random = new Random();
	/**
	 * 0 runs the menu and 1 the board. returnMode is where the menu goes back to.
	 */
	static byte nextMode = 0;
	static byte returnMode = 0;
	static boolean inGame = false;
	static int leftSoftKey = -6;
	static int rightSoftKey = -7;
	// Loading screen: shown while loading is set, with a bar of loadTicks out of loadSteps.
	static boolean loading = false;
	static int loadTicks = 0;
	static int loadSteps = 20;
	// Images
	static Image arrowsImage;
	static short arrowWidth;
	static short arrowHeight;
	static Image headerImage;
	static short headerTileWidth;
	static short headerHeight;
	static Image buttonImage;
	static short buttonTileWidth;
	static short buttonHeight;
	/**
	 * Only entry 2, the footer tile, is drawn.
	 */
	static Image[] tileImages = new Image[3];
	// Texts and fonts. The selectors name languages with text ids 0..5, so at most six codes.
	static String[] texts;
	static String[] languageCodes = { "en", "de" };
	static byte languageIndex = -1;
	static int fontCount = 2;
	static String[] fontFiles = { "font_0.png", "font_0.dat", "font_1.png", "font_1.dat" };
	static int[] fontLineSpacings = { 1, 2 };
	static int[] fontCharSpacings = { 1, 1 };
	// Sound and music. Mode 0 is off, 1 menus and game, 2 game only.
	static int[] musicModes = { 133, 130, 131 };
	static byte musicMode = 0;
	static boolean musicRequested = false;
	static boolean soundEnabled = true;
	static int currentTrack = -1;
	/**
	 * The effect loaded by MenuScreen that each sound id plays; -1 for an id the game never plays.
	 */
	static byte[] soundEffects = { 0, 1, 2, 3, 4, 5, 6, 7, -1, 8, -1, -1, 1, 0, 7, -1, -1, -1, -1, -1, 2, 4, 3, 2, 0, 7, -1, 6, 5 };
	// Popups
	static boolean dialogOpen = false;
	static boolean overlayActive = false;
	static int popupWidth;
	static int popupHeight;
	static int popupTextId;
	static int popupTime;
	static byte popupKind;
	static Vector popupLines = new Vector();
	// The game, as the board and the menus share it and the record store keeps it.
	static boolean newGame = true;
	static int levelIndex = 0;
	static byte artefactIndex = 0;
	static int cycle = 0;
	static int savedScore = 0;
	static byte savedLives = 3;
	static byte savedHammers = 0;
	static byte savedBombs = 0;
	static byte savedFreezes = 0;
	static byte savedShuffles = 0;
	static int savedCharge = 0;
	static byte savedChipTotal = 0;
	static byte savedChipsCollected = 0;
	static int levelsCompleted = 0;
	static boolean[] tipsShown = new boolean[20];
	static boolean stageFlagsSet = false;
	/**
	 * The level before each artefact's first played level; artefact 0 starts at level 0.
	 */
	static int[] artefactLevels = { 0, 5, 13, 21, 29, 37, 45 };
	static boolean savedExists = false;
	static byte[] savedGrid = new byte[100];
	static byte[] savedMarks = new byte[100];
	static int savedTimeLeft = 0;
	static int savedTimeLimit = 0;
	static boolean exitRequested = false;
	static int pendingLoad = 0;
	static boolean shuffleFree = false;
	static int resumeSlot = 0;
	static boolean extraOptionEnabled = false;
	
	static int nextRandom(final int n) {
		return random.nextInt(n);
	}
	
	/**
	 * Shows the loading screen and loads what it and the menus draw before their own images.
	 */
	static void changeState(final byte kind, final byte stage, final byte artefact) {
		loading = true;
		loadTicks = 0;
		// Kind 1 starts a new game: none of the last game's counts is carried over.
		if (kind == 1) {
			savedScore = savedCharge = levelsCompleted = 0;
			savedLives = 3;
			savedHammers = savedBombs = savedFreezes = savedShuffles = savedChipTotal = savedChipsCollected = 0;
		}
		try {
			if (Resources.instance == null) {
				Resources.getInstance(fontCount).addFont(0, ResourceLoader.loadImageResource(fontFiles[0]), ResourceLoader.loadResource(fontFiles[1]), fontLineSpacings[0], fontCharSpacings[0]);
			}
			if (buttonImage == null) {
				buttonImage = ResourceLoader.loadImageResource("button.png");
				// Three tiles in a row: left cap, middle and right cap; the lower row is selected.
				buttonTileWidth = (short)(buttonImage.getWidth() / 3);
				buttonHeight = (short)(buttonImage.getHeight() >> 1);
			}
			if (tileImages[2] == null) {
				tileImages[2] = ResourceLoader.loadImageResource("footer.png");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		updateLoading();
	}
	
	static void setLoadSteps(final byte steps) {
		loadSteps = steps;
	}
	
	/**
	 * One loading step: the bar moves on and is painted at once.
	 */
	static void updateLoading() {
		++loadTicks;
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	static void prepareLevel() {
		loading = false;
		canvas.lastFrame = System.currentTimeMillis();
	}
	
	static void drawLoading(final Graphics graphics) {
		MenuScreen.drawBackground(graphics, (byte)0);
		final int done = 100 * Math.min(loadTicks, loadSteps) / loadSteps;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(13, 60, 101, 8);
		graphics.fillRect(14, 61, done, 7);
		if (Resources.instance != null && Resources.instance.fontImages[0] != null) {
			Resources.instance.drawString(graphics, 0, done + "%", 64, 84, 0);
		}
	}
	
	static void drawFooter(final Graphics graphics, final int x) {
		final Image tile = tileImages[2];
		for (int tx = x; tx < 128; tx += tile.getWidth()) {
			graphics.drawImage(tile, tx, 128 - tile.getHeight(), 0);
		}
	}
	
	static void refreshTexts() {
		if (dialogOpen) {
			popupLines = Resources.instance.wrapText(popupKind, ResourceLoader.getText(popupTextId, texts), popupWidth - 8);
		}
	}
	
	static void playSound(final int id) {
		if (soundEnabled && soundEffects[id] >= 0) {
			SoundManager.getInstance(null, 0, 0).playSound(soundEffects[id]);
		}
	}
	
	static void loadMusic(final byte track) {
		SoundManager.getInstance(null, 0, 0).loadTrack(track, ResourceLoader.loadResource("music_" + track + ".mid"));
	}
	
	/**
	 * Asks for a track; it plays, looping, unless the music is off.
	 */
	static void playMusic(final int track) {
		stopMusic();
		currentTrack = track;
		if (musicMode != 0) {
			if (SoundManager.getInstance(null, 0, 0).track != track) {
				loadMusic((byte)track);
			}
			SoundManager.getInstance(null, 0, 0).playTrack();
		}
	}
	
	static void stopMusic() {
		currentTrack = -1;
		SoundManager.getInstance(null, 0, 0).stopTrack();
	}
	
	/**
	 * Opens a w×h box centred on the screen with text textId, for ms milliseconds or until a key
	 * or tap. Kind 1 uses the large font.
	 */
	static void showPopup(final short width, final short height, final short textId, final int ms, final byte kind) {
		popupWidth = width;
		popupHeight = height;
		popupTextId = textId;
		popupTime = ms;
		popupKind = kind;
		dialogOpen = true;
		try {
			refreshTexts();
		}
		catch (Exception ex) {
			popupLines = new Vector();
		}
	}
	
	static void drawOverlay(final Graphics graphics, final int layer) {
		if (!dialogOpen) {
			return;
		}
		final int x = 128 - popupWidth >> 1;
		final int y = 128 - popupHeight >> 1;
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0x202040);
		graphics.fillRect(x, y, popupWidth, popupHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, popupWidth - 1, popupHeight - 1);
		final int lineHeight = Resources.instance.getFontHeight(popupKind);
		int lineY = y + (popupHeight - lineHeight * popupLines.size() >> 1) + lineHeight;
		for (int line = 0; line < popupLines.size(); ++line) {
			Resources.instance.drawString(graphics, popupKind, (String)popupLines.elementAt(line), 64, lineY, 0);
			lineY += lineHeight;
		}
	}
	
	/**
	 * Keeps the game: with levelLoaded, the board as it stands now, for Continue to resume.
	 * savedExists is left set when there is no board to resume.
	 */
	static void storeLevel(final boolean levelLoaded) {
		final BoardScreen board = canvas.board;
		if (levelLoaded) {
			for (int row = 0; row < 10; ++row) {
				for (int col = 0; col < 10; ++col) {
					savedGrid[row * 10 + col] = board.board[row][col];
					savedMarks[row * 10 + col] = (board.board[row][col] == 2) ? board.tiles[row][col].chipId : board.tiles[row][col].bonus;
				}
			}
			savedTimeLeft = board.timeLeft;
			savedTimeLimit = board.timeLimit;
			savedChipTotal = board.chipTotal;
			savedChipsCollected = board.chipsCollected;
		}
		savedExists = !levelLoaded;
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(levelIndex);
			out.writeByte(artefactIndex);
			out.writeInt(cycle);
			out.writeBoolean(newGame);
			out.writeInt(savedScore);
			out.writeByte(savedLives);
			out.writeByte(savedHammers);
			out.writeByte(savedBombs);
			out.writeByte(savedFreezes);
			out.writeByte(savedShuffles);
			out.writeInt(savedCharge);
			out.writeByte(savedChipTotal);
			out.writeByte(savedChipsCollected);
			for (int slot = 0; slot < 20; ++slot) {
				out.writeBoolean(tipsShown[slot]);
				stageFlagsSet |= tipsShown[slot];
			}
			out.writeBoolean(savedExists);
			out.write(savedGrid);
			out.write(savedMarks);
			out.writeInt(savedTimeLeft);
			out.writeInt(savedTimeLimit);
			writeRecord("game", bytes.toByteArray());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static void writeRecord(final String name, final byte[] data) throws Exception {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally {
			store.closeRecordStore();
		}
	}
	
	static DataInputStream readRecord(final String name) throws Exception {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			return (store.getNumRecords() == 0) ? null : new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		}
		finally {
			store.closeRecordStore();
		}
	}
	
	/**
	 * Reads back the settings and the stored game at start-up.
	 */
	static void load() {
		try {
			DataInputStream in = readRecord("settings");
			if (in != null) {
				languageIndex = in.readByte();
				musicMode = in.readByte();
				soundEnabled = in.readBoolean();
			}
			in = readRecord("game");
			if (in != null) {
				levelIndex = in.readInt();
				artefactIndex = in.readByte();
				cycle = in.readInt();
				newGame = in.readBoolean();
				savedScore = in.readInt();
				savedLives = in.readByte();
				savedHammers = in.readByte();
				savedBombs = in.readByte();
				savedFreezes = in.readByte();
				savedShuffles = in.readByte();
				savedCharge = in.readInt();
				savedChipTotal = in.readByte();
				savedChipsCollected = in.readByte();
				for (int slot = 0; slot < 20; ++slot) {
					tipsShown[slot] = in.readBoolean();
					stageFlagsSet |= tipsShown[slot];
				}
				savedExists = in.readBoolean();
				in.readFully(savedGrid);
				in.readFully(savedMarks);
				savedTimeLeft = in.readInt();
				savedTimeLimit = in.readInt();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
