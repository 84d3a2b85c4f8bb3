/*
 * Walks the level sequence: loading every level the board defines, finishing level 0, moving on to
 * the next level or artefact, wrapping into a new cycle after the last level, and losing lives to
 * timeouts. finishLevelZero gives a board in state 5 after a finished level. continueAt writes
 * GameState's level and artefact before continuing a stored game. nextLevel goes from a finished
 * level through its results screen into the next level. Tests write levelIndex and artefactIndex
 * directly between these steps, so one played level leads into any later one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
	/**
	 * Plays level 0 to its end and asserts state 5, which the other tests treat as the
	 * finished-level state.
	 */
	static BoardScreen finishLevelZero() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.finishLevel(board);
		assertEquals(5, board.state);
		return board;
	}
	
	/**
	 * From the main menu, continues a stored game at level and artefact without resetting it.
	 */
	static BoardScreen continueAt(final int level, final byte artefact) {
		// With newGame false and savedExists true, the continue path loads levelIndex and
		// artefactIndex as written here instead of starting from level 0.
		GameState.newGame = false;
		GameState.savedExists = true;
		GameState.levelIndex = level;
		GameState.artefactIndex = artefact;
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		return GameHarness.settle();
	}
	
	/**
	 * Leaves the finished level for its results and takes OK there.
	 */
	static void nextLevel() {
		// FIRE leaves the finished board for state 10, the next FIRE accepts it, and settle runs
		// until the next level is ready.
		GameHarness.key(GameHarness.FIRE);
		assertEquals(10, GameState.canvas.menu.screenState);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
	}
	
	@Test
	public void everyPlayedLevelLoadsWithItsArtefactsPiecesAndStepLevelsAreMarked() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		// kind counts playable levels in order; each playable level's levelKinds entry must equal
		// its position among them.
		int kind = 0;
		for (int level = 0; level < 54; ++level) {
			// A level past the end of levelTheme, or one with theme -1, is not played, and its
			// grid must start with -2.
			if (board.levelTheme.length == level || board.levelTheme[level] == -1) {
				assertEquals(-2, board.levelGrids[level][0]);
				continue;
			}
			assertEquals(kind++, board.levelKinds[level]);
			GameState.levelIndex = level;
			// startLevel loads the level in place, so chipTotal and timeLeft reflect it: 3 to 5
			// chips, as artefactData gives for its kind, and at least 120000 of time.
			board.startLevel();
			assertEquals(board.artefactData[board.levelKind][2], board.chipTotal);
			assertTrue(board.chipTotal >= 3 && board.chipTotal <= 5);
			assertTrue(board.timeLeft >= 120000);
		}
		// 47 of the 54 slots are playable.
		assertEquals(47, kind);
	}
	
	@Test
	public void levelZeroPlaysToItsEndThenResultsAndTheNextLevel() throws Exception {
		final BoardScreen board = finishLevelZero();
		// Finishing gives at least 150 bonus points, and the gain is already stored in savedScore.
		assertTrue(BoardScreen.bonusPoints >= 150);
		assertEquals(BoardScreen.scoreGain, GameState.savedScore);
		// After 60 frames, the first two values of pieces 0 and 2 equal the last two shifted left
		// by 16 bits; for example, 20 in slot 2 means 1310720 in slot 0.
		GameHarness.frames(60, 40);
		assertEquals(board.pieces[0][2] << 16, board.pieces[0][0]);
		assertEquals(board.pieces[2][3] << 16, board.pieces[2][1]);
		// nextLevel moves levelIndex from 0 to 1, and the board is back in state 4 with no chips
		// collected.
		nextLevel();
		assertEquals(1, GameState.levelIndex);
		assertEquals(4, board.state);
		assertEquals(0, board.chipsCollected);
	}
	
	@Test
	public void passingAStepLevelMovesToTheNextArtefact() throws Exception {
		final BoardScreen board = finishLevelZero();
		// Writing level 4 after the finish makes nextLevel advance from there; the result is level
		// 6, not 5, with artefact 1.
		GameState.levelIndex = 4;
		nextLevel();
		assertEquals(6, GameState.levelIndex);
		assertEquals(1, GameState.artefactIndex);
		assertEquals(0x40A0C0, GameHarness.pixel(board.images[2], 1, 1));
	}
	
	@Test
	public void afterTheLastLevelTheEndPopupLeadsToTheNextCycle() throws Exception {
		final BoardScreen board = finishLevelZero();
		// Level 52 with artefact 6 makes the two FIREs below pass the end of the level list.
		GameState.levelIndex = 52;
		GameState.artefactIndex = 6;
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(3, 40);
		// Instead of the next level, a dialog opens with text 40 and width 128.
		assertTrue(GameState.dialogOpen);
		assertEquals(40, GameState.popupTextId);
		assertEquals(128, GameState.popupWidth);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(0, GameState.levelIndex);
		assertEquals(0, GameState.artefactIndex);
		// Closing it starts cycle 1 with level and artefact back at 0, and specialLimit is 3.
		assertEquals(1, GameState.cycle);
		assertEquals(3, board.specialLimit);
	}
	
	@Test
	public void gameOverAndRetryRestartTheCurrentArtefactsFirstLevel() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		final BoardScreen board = continueAt(16, (byte)2);
		assertEquals(16, GameState.levelIndex);
		GameHarness.closePopups();
		GameHarness.tap(38, 8);
		// One life, the warning already given and 50 left make the next frames run out the clock
		// on the last life.
		board.lives = 1;
		board.timeWarned = true;
		board.timeLeft = 50;
		GameHarness.frames(3, 40);
		GameHarness.closePopups();
		GameHarness.settle();
		// The game over goes back to level 14, the first level of artefact 2, not to level 0.
		assertEquals(14, GameState.levelIndex);
		assertEquals(2, GameState.artefactIndex);
		GameHarness.closePopups();
		// The same setup through the pause menu reaches state 6 with retryAllowed, and Yes
		// restarts at 14 with three lives.
		board.lives = 1;
		board.timeLeft = 1000;
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(6, canvas.menu.screenState);
		assertTrue(MenuScreen.retryAllowed);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(14, GameState.levelIndex);
		assertEquals(2, GameState.artefactIndex);
		assertEquals(3, board.lives);
	}
	
	@Test
	public void theGameThatStartsAfterTheLastLifeRunsOutIsNew() throws Exception {
		GameHarness.toMainMenu(false);
		// The planted score and hammers let the final checks show that they were reset.
		GameState.savedScore = 500;
		GameState.savedHammers = 2;
		final BoardScreen board = continueAt(6, (byte)1);
		// Three timeouts use up three lives: popup 29 shows the first two times and 34 on the
		// last.
		for (int timeOut = 0; timeOut < 3; ++timeOut) {
			GameHarness.closePopups();
			// As in PopupTest's time-up cases, each round sets a running clock, a warning already
			// given and 50 left.
			board.clockRunning = true;
			board.timeWarned = true;
			board.timeLeft = 50;
			GameHarness.frames(3, 40);
			assertEquals(timeOut < 2 ? 29 : 34, GameState.popupTextId);
			GameHarness.key(GameHarness.FIRE);
			GameHarness.settle();
		}
		// The new game stays at level 6, the first of artefact 1, with fresh counters and a full
		// chip total.
		assertEquals(6, GameState.levelIndex);
		assertEquals(3, board.lives);
		assertEquals(0, BoardScreen.score);
		assertEquals(0, board.hammerCount);
		assertEquals(board.artefactData[board.levelKind][2], board.chipTotal);
		GameHarness.closePopups();
		// The new game must still be finishable to state 5.
		GameHarness.finishLevel(board);
		assertEquals(5, board.state);
	}
}
