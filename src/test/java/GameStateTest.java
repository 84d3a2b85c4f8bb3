/*
 * Drives the game through the harness's keys, taps and frames, then checks the static GameState
 * fields and the board after a game is stored, continued, replaced by a new one or carried over a
 * restart of the midlet. quitToMainMenu is the shared way out of play into a stored game. copyOf
 * takes a snapshot of the board at that point so it can be compared once play resumes. GameState
 * holds static state, so each test first brings the midlet to a known screen with toMainMenu or
 * restart before it sends input.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateTest {
	/**
	 * Clones each of the ten rows, so later play on the live board cannot alter the snapshot;
	 * copying only the outer array would share the rows. The grid must have at least ten rows.
	 */
	static byte[][] copyOf(final byte[][] grid) {
		final byte[][] copy = new byte[10][];
		for (int row = 0; row < 10; ++row) {
			copy[row] = (byte[])grid[row].clone();
		}
		return copy;
	}
	
	/**
	 * Pause menu, Quit, Yes: the game is stored and the main menu shows.
	 */
	static void quitToMainMenu() {
		// An open popup would take the next key press, so popups are closed before the soft key
		// opens the pause menu.
		GameHarness.closePopups();
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE);
		// After choosing Quit the menu is in state 6, and LEFT then FIRE give the Yes described
		// above.
		assertEquals(6, GameState.canvas.menu.screenState);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		// Two frames let the quit finish before the check for state 3.
		GameHarness.frames(2, 40);
		assertEquals(3, GameState.canvas.menu.screenState);
	}
	
	@Test
	public void newGameAfterAStoredOneStartsAfresh() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		BoardScreen board = GameHarness.play();
		quitToMainMenu();
		// Non-zero stored values are planted so the checks below can show that the new game resets
		// every one of them.
		GameState.savedScore = 500;
		GameState.savedLives = 1;
		GameState.savedHammers = 2;
		GameState.savedCharge = 30000;
		GameState.cycle = 2;
		GameState.levelIndex = 9;
		GameState.artefactIndex = 1;
		// FIRE leads to state 7, and RIGHT, DOWN, FIRE reach state 8; FIRE then returns to 7, so
		// the path leaves and re-enters that screen before the new game is chosen.
		GameHarness.key(GameHarness.FIRE);
		assertEquals(7, canvas.menu.screenState);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(8, canvas.menu.screenState);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(7, canvas.menu.screenState);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		// LEFT then FIRE are the same keys quitToMainMenu uses for Yes.
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		board = GameHarness.settle();
		// 113 is the same popup id PopupTest expects when a game is started fresh.
		assertEquals(113, GameState.popupTextId);
		assertEquals(0, GameState.levelIndex);
		assertEquals(0, GameState.artefactIndex);
		assertEquals(0, GameState.cycle);
		// Three lives and zero in every counter show that none of the planted values carried over.
		assertEquals(3, board.lives);
		assertEquals(0, BoardScreen.score);
		assertEquals(0, board.hammerCount);
		assertEquals(0, board.charge);
		assertEquals(0, board.chipsCollected);
	}
	
	@Test
	public void continueResumesTheStoredLevelAsItWasLeft() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		// Hammering column 1, row 8 changes the board and, by the check at the end, collects at
		// least one piece.
		GameHarness.hammer(board, 1, 8);
		// These frames let the hammer's effect finish before the game is stored.
		GameHarness.frames(25, 40);
		quitToMainMenu();
		// The snapshot is taken after quitting, so it holds the board as it was stored.
		final byte[][] grid = copyOf(board.board);
		final int timeLeft = board.timeLeft;
		final int pieces = board.chipsCollected;
		// FIRE, DOWN, FIRE is the continue path, the same one LevelTest.continueAt uses.
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(1, GameState.nextMode);
		// Only rows 1 to 8 are compared; rows 0 and 9 are not checked.
		for (int row = 1; row < 9; ++row) {
			assertArrayEquals(grid[row], board.board[row]);
		}
		assertEquals(timeLeft, board.timeLeft);
		assertEquals(pieces, board.chipsCollected);
		// Without this check, a level with nothing collected would make the equality above pass
		// trivially.
		assertTrue(pieces > 0);
	}
	
	@Test
	public void pauseMenuRestartsHelpAndOptionsComeBack() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		// This is the same tap PopupTest.playWithClock makes before play.
		GameHarness.tap(38, 8);
		// A value below 240000 makes the restart visible, because the restart puts timeLeft back
		// to 240000.
		board.timeLeft = 200000;
		// The soft key, DOWN and FIRE pick the pause menu's second entry; this time it restarts at
		// once, and lives stay at 3.
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(240000, board.timeLeft);
		assertEquals(3, board.lives);
		// The same keys a second time stop at state 6 before restarting, and taking Yes costs a
		// life: lives go from 3 to 2 and timeLeft returns to 240000.
		board.timeLeft = 100000;
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(6, canvas.menu.screenState);
		GameHarness.paint();
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(2, board.lives);
		assertEquals(240000, board.timeLeft);
		GameHarness.key(GameState.rightSoftKey);
		// Taps on the pause menu open states 5 and 4, and each time the right soft key returns to
		// state 9.
		GameHarness.tap(64, 60);
		assertEquals(5, canvas.menu.screenState);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(9, canvas.menu.screenState);
		GameHarness.tap(64, 80);
		assertEquals(4, canvas.menu.screenState);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(9, canvas.menu.screenState);
	}
	
	@Test
	public void settingsAndTheGameOutliveARestartOfTheMidlet() throws Exception {
		// restart(true) relaunches the midlet. RIGHT, DOWN, FIRE, FIRE on its first screen choose
		// the language that is checked after the second relaunch.
		MainCanvas canvas = GameHarness.restart(true);
		GameHarness.frames(3, 40);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(1, 40);
		final BoardScreen board = GameHarness.play();
		GameHarness.hammer(board, 1, 8);
		quitToMainMenu();
		final byte[][] grid = copyOf(board.board);
		final int pieces = board.chipsCollected;
		// After the second relaunch the menu opens at state 2 rather than 1, and it keeps language
		// 1, that language's text for id 126 and the menu item value set earlier.
		canvas = GameHarness.restart(false);
		GameHarness.frames(3, 40);
		assertEquals(2, canvas.menu.screenState);
		assertEquals(1, GameState.languageIndex);
		assertEquals("Ja", ResourceLoader.getText(126, GameState.texts));
		assertEquals(1, canvas.menu.menuItems[4][1][1]);
		// FIRE, one frame, then FIRE, DOWN, FIRE leave state 2 and continue the stored game.
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(1, 40);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		for (int row = 1; row < 9; ++row) {
			assertArrayEquals(grid[row], canvas.board.board[row]);
		}
		assertEquals(pieces, canvas.board.chipsCollected);
	}
}
