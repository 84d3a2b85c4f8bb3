/*
 * Exercises BoardScreen tile animation and board rules through GameHarness: a level dropping in, a
 * run cleared by a hinted swap, a swap that glides back, a hammer hit on a locked tile and one on
 * a bottom tile. Tests step the game with frames, tick and settle, then compare Tile fields with
 * the board array. Rest positions follow 16 + (index - 1) * 12 for rows and columns 1 to 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TileTest {
	@Test
	public void levelDropsInColumnByColumn() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		GameHarness.key(GameHarness.FIRE);
		// At most 20 ticks, stopping once board state is 4, so the drop checks start from a known
		// point.
		for (int frame = 0; frame < 20 && canvas.board.state != 4; ++frame) {
			canvas.tick(40);
		}
		final BoardScreen board = canvas.board;
		// Row 8 of column 1 starts above 16 and rests at 100 (16 + 7 * 12), while column 8 is
		// still high, so column 1 lands first.
		assertTrue(board.tiles[8][1].drawY < 16);
		GameHarness.frames(20, 40);
		assertEquals(100, board.tiles[8][1].drawY);
		assertEquals(100, board.tiles[1][1].drawY + 84);
		assertTrue(board.tiles[8][8].drawY < 16);
		assertTrue(board.animating);
		GameHarness.settle();
		assertEquals(100, board.tiles[8][8].drawY);
		assertEquals(100, board.tiles[8][8].drawX);
	}
	
	@Test
	public void runClearsThroughRemovalFramesAndTheColumnRefills() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.swapHint(board, 0);
		// Over 40 frames, records the largest frame seen on any hidden tile and whether any hidden
		// tile was shattering.
		int hiddenFrame = 0;
		boolean shattered = false;
		for (int frame = 0; frame < 40; ++frame) {
			GameHarness.frames(1, 40);
			for (int row = 1; row < 9; ++row) {
				for (int col = 1; col < 9; ++col) {
					if (board.tiles[row][col].hidden) {
						hiddenFrame = Math.max(hiddenFrame, board.tiles[row][col].frame);
						shattered |= board.tiles[row][col].shattering;
					}
				}
			}
		}
		GameHarness.settle();
		assertEquals(Tile.REMOVAL_FRAMES, hiddenFrame);
		assertTrue(shattered);
		assertTrue(BoardScreen.score >= 15);
		for (int row = 1; row < 9; ++row) {
			for (int col = 1; col < 9; ++col) {
				// After settling every cell holds a type above 1, matches its tile and rests at
				// its row position, e.g. row 3 at 40.
				assertTrue(board.board[row][col] > 1);
				assertEquals(board.board[row][col], board.tiles[row][col].type);
				assertEquals(16 + (row - 1) * 12, board.tiles[row][col].drawY);
			}
		}
	}
	
	@Test
	public void swapWithoutARunGlidesBack() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		int row = 1;
		int col = 1;
		// Scans rows, columns 1 to 7, for two equal neighbours of type 10 or more with no bonus on
		// either tile.
		while (board.board[row][col] != board.board[row][col + 1] || board.board[row][col] < 10 || board.tiles[row][col].bonus + board.tiles[row][col + 1].bonus > 0) {
			col = (col < 7) ? (col + 1) : 1;
			row += (col == 1) ? 1 : 0;
		}
		final Tile left = board.tiles[row][col];
		final Tile right = board.tiles[row][col + 1];
		GameHarness.tapCell(col, row);
		GameHarness.tapCell(col + 1, row);
		GameHarness.frames(1, 40);
		assertTrue(left.swapping);
		assertTrue(left.drawX > 16 + (col - 1) * 12);
		GameHarness.settle();
		// The same tile objects end back in their cells at rest, and score stays 0.
		assertSame(left, board.tiles[row][col]);
		assertSame(right, board.tiles[row][col + 1]);
		assertEquals(16 + (col - 1) * 12, left.drawX);
		assertEquals(0, BoardScreen.score);
	}
	
	@Test
	public void lockedChipLosesALayerInsteadOfGoing() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		final Tile locked = board.tiles[4][4];
		// With bonus 60, one hammer hit keeps the tile in place with bonus 45 and 3 hit points, no
		// flash, and no match.
		locked.bonus = 60;
		GameHarness.hammer(board, 4, 4);
		assertSame(locked, board.tiles[4][4]);
		assertEquals(45, locked.bonus);
		assertEquals(3, locked.hitPoints);
		assertFalse(locked.hitFlash);
		assertFalse(board.matchMask[4][4]);
	}
	
	@Test
	public void pickUpsAndPiecesReachingTheBottomAreCollected() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		// The starting board must have these types; hammering cell 1, 8 then uses one hammer,
		// collects a chip, shows popup 164 and advances the bar.
		assertEquals(3, board.board[6][1]);
		assertEquals(2, board.board[7][2]);
		GameHarness.hammer(board, 1, 8);
		assertEquals(1, board.hammerCount);
		assertTrue(board.chipsCollected >= 1);
		assertEquals(164, GameState.popupTextId);
		assertTrue(board.progressBar > 0);
	}
}
