/*
 * Plays the board through keys, taps and direct cell writes, then checks cursor moves, swaps,
 * scoring, the amulet charge, pick-ups, power-up buttons, the super move and the idle hint trail.
 * press sends a key and runs three frames so its effect settles. inRun tells whether a cell lies
 * in three or more equal values, and the freeze test uses it to find a swap that makes no run.
 * Play rows are 1 to 8 of a ten-row grid. Each hint pair packs two cells into one int.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	static void press(final int code) {
		GameHarness.key(code);
		GameHarness.frames(3, 40);
	}
	
	/**
	 * Counts equal cells outward in all four directions, plus the cell itself; for example, 7
	 * between two other 7s in a row gives across 3 and true. The loops stop only at a different
	 * value, so they need a differing cell before the grid's edge.
	 */
	static boolean inRun(final byte[][] grid, final int col, final int row) {
		int across = 1;
		int down = 1;
		for (int c = col - 1; grid[row][c] == grid[row][col]; --c) ++across;
		for (int c = col + 1; grid[row][c] == grid[row][col]; ++c) ++across;
		for (int r = row - 1; grid[r][col] == grid[row][col]; --r) ++down;
		for (int r = row + 1; grid[r][col] == grid[row][col]; ++r) ++down;
		return across > 2 || down > 2;
	}
	
	@Test
	public void cursorMovesByKeysAndAKeySwapMakingARunScores() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		assertFalse(board.clockRunning);
		// LEFT, then digit keys 6 and 2 (codes 54 and 50), leave the cursor at column 5, row 4.
		press(GameHarness.LEFT);
		press(54);
		press(50);
		assertEquals(5, board.cursorCol);
		assertEquals(4, board.cursorRow);
		for (int step = 0; step < 4; ++step) {
			press(GameHarness.UP);
		}
		assertEquals(0, board.uiMode);
		// Key 8 after four UPs switches uiMode from 0 to 1.
		press(56);
		assertEquals(1, board.uiMode);
		// Each hint pair holds the first cell's column in the top byte, its row in the next byte,
		// the second cell's column in bits 8 to 15 and its row in the low byte; for example,
		// 0x03040305 is (3,4) with (3,5).
		final int pair = ((Integer)board.hintPairs.elementAt(0)).intValue();
		while (board.cursorCol != (pair >> 24)) {
			press(board.cursorCol < (pair >> 24) ? GameHarness.RIGHT : GameHarness.LEFT);
		}
		while (board.cursorRow != (pair >> 16 & 0xff)) {
			press(board.cursorRow < (pair >> 16 & 0xff) ? GameHarness.DOWN : GameHarness.UP);
		}
		press(53);
		// Key 5 selects the cell; if both columns match, the partner is below, so DOWN, otherwise
		// RIGHT.
		press((pair >> 24) == (pair >> 8 & 0xff) ? GameHarness.DOWN : GameHarness.RIGHT);
		assertTrue(board.clockRunning);
		GameHarness.settle();
		assertTrue(BoardScreen.score >= 15);
		final int timeLeft = board.timeLeft;
		// Ten frames of 100 take exactly 1000 off timeLeft, so frames(n, ms) advances n times ms.
		GameHarness.frames(10, 100);
		assertEquals(timeLeft - 1000, board.timeLeft);
		final int seconds = board.timeLeft / 1000;
		// The timer glyphs are tens of minutes, minutes, index 10 for the colon, tens of seconds
		// and seconds; for example, 239 seconds gives 0, 3, 10, 5, 9.
		final int[] glyphs = { seconds / 600, seconds / 60 % 10, 10, seconds % 60 / 10, seconds % 10 };
		final javax.microedition.lcdui.Image image = GameHarness.paint();
		for (int index = 0; index < glyphs.length; ++index) {
			// A glyph of index n is expected in colour 0x808080 plus n times 0x080808, at x 70, 75
			// and so on.
			assertEquals(0x808080 + glyphs[index] * 0x080808, GameHarness.pixel(image, 70 + 5 * index, 119));
		}
	}
	
	@Test
	public void runsScoreByLengthAndRunsOfFourOrMoreFillTheAmulet() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		// A board with no move comes first, so only the runs laid here can score.
		GameHarness.layNoMoveBoard(board);
		// Row 1 gets five 14s; row 8 gets four 14s and an 11.
		for (int col = 1; col < 6; ++col) {
			GameHarness.setCell(board, col, 1, 14);
			GameHarness.setCell(board, col, 8, col < 5 ? 14 : 11);
		}
		GameHarness.frames(1, 40);
		// A run of four scores 40 and a run of five 75; the charge gains 16384 and 32768 for them.
		assertEquals(40 + 75, BoardScreen.score);
		assertEquals(16384 + 32768, board.charge);
		GameHarness.settle();
		// After the first round the charge is 49152; adding another run of five would give 81920,
		// so 65536 below shows the charge is capped.
		GameHarness.layNoMoveBoard(board);
		for (int col = 1; col < 6; ++col) {
			GameHarness.setCell(board, col, 1, 14);
		}
		GameHarness.frames(1, 40);
		assertEquals(65536, board.charge);
		// Over 80 frames the fill rises until its upper 16 bits equal the amulet image's height.
		GameHarness.frames(80, 40);
		assertEquals(board.amuletImage.getHeight(), board.amuletFill >> 16);
		assertTrue(board.amuletFrame > 0);
	}
	
	@Test
	public void pickUpsAtTheBottomAreCountedWithTheirFirstTip() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		final int[] types = { 3, 4, 5, 6, 7 };
		// Each value placed at (8,8) is collected at the bottom and shows its tip; value 5 shows
		// none.
		final int[] tips = { 164, 166, -1, 165, 163 };
		for (int index = 0; index < types.length; ++index) {
			GameHarness.setCell(board, 8, 8, types[index]);
			// Cleared so a leftover id cannot satisfy the check.
			GameState.popupTextId = -1;
			GameHarness.settle();
			assertEquals(tips[index], GameState.popupTextId);
			GameHarness.closePopups();
		}
		// One of each counter is gained, and lives go from 3 to 4.
		assertEquals(1, board.hammerCount);
		assertEquals(1, board.bombCount);
		assertEquals(4, board.lives);
		assertEquals(1, board.shuffleCount);
		assertEquals(1, board.freezeCount);
	}
	
	@Test
	public void stripButtonsUseTheirPowerUpsAndDoNothingWithNoneLeft() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		board.bombCount = 1;
		// With a bomb, this tap sets timeLimit to 360000; the second tap, with none left, changes
		// nothing.
		GameHarness.tap(38, 8);
		assertEquals(360000, board.timeLimit);
		assertTrue(board.timeLeft > 359000);
		GameHarness.tap(38, 8);
		assertEquals(360000, board.timeLimit);
		assertEquals(0, board.bombCount);
		board.shuffleCount = 1;
		GameHarness.tap(10, 8);
		assertTrue(board.shuffleMode);
		// same counts the cells equal to (3,3), that cell included; tapping it in shuffle mode
		// leaves the others, one fewer, as candidates.
		int same = 0;
		for (int row = 1; row < 9; ++row) {
			for (int col = 0; col < 10; ++col) {
				same += (board.board[row][col] == board.board[3][3]) ? 1 : 0;
			}
		}
		GameHarness.tapCell(3, 3);
		GameHarness.frames(1, 40);
		assertEquals(same - 1, board.candidates.size());
		GameHarness.settle();
		assertFalse(board.shuffleMode);
		assertEquals(0, board.shuffleCount);
		GameHarness.closePopups();
		// The hammer button does not enter hammer mode with no hammers.
		GameHarness.tap(90, 8);
		assertFalse(board.hammerMode);
		board.freezeCount = 1;
		GameHarness.tap(115, 8);
		assertTrue(board.freezeMode);
		int row = 1;
		int col = 1;
		// Scans row by row, columns 1 to 7, for two different values of at least 10 whose swap on
		// a copied grid makes no run.
		while (true) {
			final byte[][] grid = new byte[10][];
			for (int r = 0; r < 10; ++r) {
				grid[r] = (byte[])board.board[r].clone();
			}
			grid[row][col] = board.board[row][col + 1];
			grid[row][col + 1] = board.board[row][col];
			if (grid[row][col] >= 10 && grid[row][col + 1] >= 10 && grid[row][col] != grid[row][col + 1] && !inRun(grid, col, row) && !inRun(grid, col + 1, row)) {
				break;
			}
			col = (col < 7) ? (col + 1) : 1;
			row += (col == 1) ? 1 : 0;
		}
		final Tile left = board.tiles[row][col];
		GameHarness.tapCell(col, row);
		GameHarness.tapCell(col + 1, row);
		GameHarness.settle();
		// With freeze active, the swap that makes no run stays: the left tile object now sits one
		// column to the right.
		assertSame(left, board.tiles[row][col + 1]);
		assertEquals(0, board.freezeCount);
		assertFalse(board.freezeMode);
		GameHarness.closePopups();
		// Key 0 (code 48) does nothing with a low charge; at 65536 it starts the super, which ends
		// with the charge at 0.
		GameHarness.key(48);
		assertFalse(board.superActive);
		board.charge = 65536;
		GameHarness.key(48);
		assertTrue(board.superActive);
		GameHarness.settle();
		assertFalse(board.superActive);
		assertEquals(0, board.charge);
	}
	
	/**
	 * The timeout fails the test if the super never ends.
	 */
	@Test(timeout = 30000)
	public void superOnABoardWithFewChipsShootsThemAndEnds() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.layNoMoveBoard(board);
		// Fills rows 1 to 7, columns 1 to 7 with 8, except columns 1 and 2 of row 1.
		for (int row = 1; row < 8; ++row) {
			for (int col = (row == 1) ? 3 : 1; col < 8; ++col) {
				GameHarness.setCell(board, col, row, 8);
			}
		}
		board.charge = 65536;
		GameHarness.key(48);
		assertTrue(board.superActive);
		GameHarness.settle();
		assertFalse(board.superActive);
		assertEquals(0, board.charge);
		// Cell (3,1) still holds 8 after the super.
		assertEquals(8, board.board[1][3]);
	}
	
	@Test
	public void hintTrailCirclesASwapAfterTenIdleSeconds() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.tap(38, 8);
		// 240 frames of 40 make 9600, under ten seconds, so no trail yet; 20 more frames pass
		// 10000.
		GameHarness.frames(240, 40);
		assertFalse(board.trailActive);
		GameHarness.frames(20, 40);
		assertTrue(board.trailActive);
		final int pair = ((Integer)board.hintPairs.elementAt(0)).intValue();
		// The trail starts at 16 + 12 × (column − 1) of the first cell (column 3 gives 40), and
		// entry 3 uses the second cell's row at 28 + 12 × (row − 1).
		assertEquals(16 + 12 * ((pair >> 24) - 1), board.trailPath[0]);
		assertEquals(28 + 12 * ((pair & 0xff) - 1), board.trailPath[3]);
	}
}
