/*
 * Checks when popups open and close: the intro tip, the one-minute warning, time running out with
 * and without a life to spare, and the no-move reset. playWithClock reaches the board and makes
 * the tap at (38, 8) first. Each case writes timeLeft near a boundary, and frames(n, 40) then
 * takes n × 40 off it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PopupTest {
	static BoardScreen playWithClock() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.tap(38, 8);
		return board;
	}
	
	@Test
	public void introTipShowsOnceAndAKeyOnlyClosesIt() throws Exception {
		GameHarness.toMainMenu(false);
		GameHarness.key(GameHarness.FIRE);
		final BoardScreen board = GameHarness.settle();
		assertTrue(GameState.dialogOpen);
		assertEquals(113, GameState.popupTextId);
		assertTrue(GameState.popupLines.size() > 1);
		GameHarness.key(GameHarness.FIRE);
		assertFalse(GameState.dialogOpen);
		// selectCount 0 shows that the FIRE which closed the tip did not reach the board.
		assertEquals(0, board.selectCount);
		GameHarness.frames(5, 40);
		assertFalse(GameState.dialogOpen);
	}
	
	@Test
	public void oneMinuteWarningPlaysItsSoundAndClosesByTime() throws Exception {
		final BoardScreen board = playWithClock();
		// 60100 minus three frames of 40 is 59980, which passes 60000 and brings the warning with
		// sound 25.
		board.timeLeft = 60100;
		GameHarness.frames(3, 40);
		assertEquals(GameState.soundEffects[25], SoundManager.instance.lastSound);
		assertTrue(GameState.dialogOpen);
		assertEquals(26, GameState.popupTextId);
		// The warning stays open through 248 more frames and closes within three after.
		GameHarness.frames(248, 40);
		assertTrue(GameState.dialogOpen);
		GameHarness.frames(3, 40);
		assertFalse(GameState.dialogOpen);
	}
	
	@Test
	public void timeUpWithALifeToSpareRestartsTheLevelWithOneLifeFewer() throws Exception {
		final BoardScreen board = playWithClock();
		board.timeWarned = true;
		board.timeLeft = 50;
		GameHarness.frames(3, 40);
		assertEquals(29, GameState.popupTextId);
		assertTrue(GameState.dialogOpen);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(2, board.lives);
		assertEquals(240000, board.timeLeft);
		assertEquals(0, GameState.levelIndex);
	}
	
	@Test
	public void timeUpOnTheLastLifeEndsTheGameAndStartsItAgain() throws Exception {
		final BoardScreen board = playWithClock();
		board.lives = 1;
		board.timeWarned = true;
		board.timeLeft = 50;
		GameHarness.frames(3, 40);
		assertEquals(34, GameState.popupTextId);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(1, 40);
		// The level is unloaded right after FIRE and loaded again once settled.
		assertFalse(board.levelLoaded);
		GameHarness.settle();
		assertEquals(4, board.state);
		assertTrue(board.levelLoaded);
		assertEquals(0, GameState.levelIndex);
		assertEquals(240000, board.timeLeft);
	}
	
	@Test
	public void noMoveLeftDropsTheBoardOutAndRefillsIt() throws Exception {
		final BoardScreen board = playWithClock();
		GameHarness.layNoMoveBoard(board);
		for (int frame = 0; frame < 100 && !GameState.dialogOpen; ++frame) {
			GameHarness.frames(1, 40);
		}
		assertEquals(92, GameState.popupTextId);
		// Popup 92 opens while tile (1,1) is still above drawY 16; settle brings it to 16, with
		// new hints.
		assertEquals(0, board.resetStage);
		assertTrue(board.tiles[1][1].drawY < 16);
		GameHarness.settle();
		assertEquals(16, board.tiles[1][1].drawY);
		assertTrue(board.hintPairs.size() > 0);
	}
}
