import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the suite once in MicroEmulator's headless emulator, as its launcher does, and lets the
 * tests restart the MIDlet with every static as a new run has it, then drive the canvas frame by
 * frame with keys and taps.
 */
final class GameHarness {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final String[] GAME_CLASSES = { "GameState", "BoardScreen", "MenuScreen", "SimpleMidlet", "Resources", "SoundManager", "Tile" };
	static SimpleMidlet midlet;
	
	/**
	 * Starts the emulator on the first call and waits until the menu shows its first screen.
	 */
	static synchronized MainCanvas launch() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--quiet", "--appclassloader", "system", "--propertiesjad", GameHarness.class.getResource("/test.jad").getPath(), "SimpleMidlet" });
			for (int wait = 0; wait < 200 && (GameState.canvas == null || !GameState.canvas.menu.active); ++wait) {
				Thread.sleep(50);
			}
			midlet = GameState.midlet;
		}
		return GameState.canvas;
	}
	
	/**
	 * Ends the running MIDlet and starts it again as a new run would, the record stores kept
	 * unless clearStores; its frame loop is stopped so the test steps the frames itself.
	 */
	static MainCanvas restart(final boolean clearStores) throws Exception {
		launch();
		GameState.canvas.running = false;
		Thread.sleep(100);
		for (int index = 0; index < GAME_CLASSES.length; ++index) {
			resetStatics(Class.forName(GAME_CLASSES[index]));
		}
		if (clearStores) {
			final String[] names = RecordStore.listRecordStores();
			for (int index = 0; names != null && index < names.length; ++index) {
				RecordStore.deleteRecordStore(names[index]);
			}
		}
		midlet.startApp();
		GameState.canvas.running = false;
		Thread.sleep(100);
		GameState.random.setSeed(1);
		return GameState.canvas;
	}
	
	/**
	 * Copies the static fields of a fresh copy of the class, initialised in a loader of its own,
	 * over the live ones. Fields of the game's own types start as null.
	 */
	private static void resetStatics(final Class live) throws Exception {
		final ClassLoader fresh = new ClassLoader(GameHarness.class.getClassLoader()) {
			protected Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
				if (!name.equals(live.getName())) {
					return super.loadClass(name, resolve);
				}
				try {
					final InputStream in = getParent().getResourceAsStream(name + ".class");
					final byte[] bytes = new byte[in.available()];
					new java.io.DataInputStream(in).readFully(bytes);
					return defineClass(name, bytes, 0, bytes.length);
				}
				catch (java.io.IOException ex) {
					throw new ClassNotFoundException(name, ex);
				}
			}
		};
		final Class copy = Class.forName(live.getName(), true, fresh);
		final Field[] fields = live.getDeclaredFields();
		for (int index = 0; index < fields.length; ++index) {
			final Field field = fields[index];
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				final Field source = copy.getDeclaredField(field.getName());
				source.setAccessible(true);
				final Object value = source.get(null);
				field.set(null, (value == null || value.getClass().getClassLoader() == fresh) ? null : value);
			}
		}
	}
	
	static void frames(final int count, final long elapsed) {
		for (int frame = 0; frame < count; ++frame) {
			GameState.canvas.tick(elapsed);
		}
	}
	
	static void key(final int code) {
		GameState.canvas.keyPressed(code);
		GameState.canvas.tick(40);
	}
	
	static void tap(final int x, final int y) {
		GameState.canvas.pointerPressed(x, y);
		GameState.canvas.tick(40);
	}
	
	/**
	 * A soft key picks an item and fires it after 500 ms, from the menu's paint.
	 */
	static void softKey(final int code) {
		key(code);
		frames(1, 600);
		paint();
	}
	
	static Image paint() {
		final Image image = Image.createImage(128, 128);
		final Graphics graphics = image.getGraphics();
		GameState.canvas.paint(graphics);
		return image;
	}
	
	static int pixel(final Image image, final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
	
	/**
	 * From a first run's start to the main menu: the first language, then music on or off.
	 */
	static MainCanvas toMainMenu(final boolean music) throws Exception {
		final MainCanvas canvas = restart(true);
		frames(3, 40);
		key(DOWN);
		key(FIRE);
		if (music) {
			key(LEFT);
		}
		key(FIRE);
		frames(1, 40);
		return canvas;
	}
	
	/**
	 * Main menu Play: steps frames until the board is in play (state 4, nothing moving), and
	 * closes the level's first tip.
	 */
	static BoardScreen play() {
		key(FIRE);
		settle();
		if (GameState.dialogOpen) {
			key(FIRE);
		}
		return GameState.canvas.board;
	}
	
	/**
	 * Swaps the pair of hint pairs[index] (packed colA, rowA, colB, rowB) by two taps.
	 */
	static void swapHint(final BoardScreen board, final int index) {
		final int pair = ((Integer)board.hintPairs.elementAt(index)).intValue();
		tapCell(pair >> 24, pair >> 16 & 0xff);
		tapCell(pair >> 8 & 0xff, pair & 0xff);
	}
	
	static void tapCell(final int col, final int row) {
		tap(22 + (col - 1) * 12, 22 + (row - 1) * 12);
	}
	
	/**
	 * Takes up a hammer from the strip and uses it on a cell, then lets the board settle.
	 */
	static void hammer(final BoardScreen board, final int col, final int row) {
		board.hammerCount = 1;
		tap(90, 8);
		tapCell(col, row);
		settle();
	}
	
	/**
	 * Plays the level to its end with hammers under the artefact pieces.
	 */
	static void finishLevel(final BoardScreen board) {
		for (int turn = 0; turn < 40 && board.chipsCollected < board.chipTotal; ++turn) {
			for (int col = 1; col < 9; ++col) {
				for (int row = 1; row < 9; ++row) {
					if (board.board[row][col] == 2 && board.gapRow[col] > 0) {
						hammer(board, col, board.gapRow[col]);
						col = 9;
						break;
					}
				}
			}
		}
		for (int frame = 0; frame < 100 && board.state != 5; ++frame) {
			GameState.canvas.tick(40);
		}
	}
	
	/**
	 * Lays chips of 10 + (col + 2·row) mod 5 over the playfield: no run, and no swap makes one.
	 */
	static void layNoMoveBoard(final BoardScreen board) {
		for (int row = 1; row < 9; ++row) {
			for (int col = 1; col < 9; ++col) {
				setCell(board, col, row, 10 + (col + 2 * row) % 5);
			}
		}
	}
	
	static void setCell(final BoardScreen board, final int col, final int row, final int type) {
		board.board[row][col] = (byte)type;
		board.tiles[row][col].setType((byte)type, col, row, (byte)0);
		board.boardDirty = true;
	}
	
	static BoardScreen settle() {
		final BoardScreen board = GameState.canvas.board;
		for (int frame = 0; frame < 500 && (GameState.nextMode != 1 || board.state != 4 || GameState.loading || busy(board)); ++frame) {
			GameState.canvas.tick(40);
		}
		return board;
	}
	
	static void closePopups() {
		while (GameState.dialogOpen) {
			key(FIRE);
		}
	}
	
	static boolean busy(final BoardScreen board) {
		boolean marked = false;
		for (int row = 0; row < 10; ++row) {
			for (int col = 0; col < 10; ++col) {
				marked |= board.matchMask[row][col];
			}
		}
		return marked || board.animating || board.boardDirty || board.swapStage != 0 || board.resetStage != 0;
	}
}
