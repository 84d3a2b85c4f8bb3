/*
 * Checks startup and screen changes: the launch to the language screen, the loading screen before
 * the menu and before a level, the pause menu holding the clock, and the extra main-menu entry.
 * The loading screen is recognised by its colour at (5,5).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void suiteStartsInTheEmulatorAndReachesTheLanguageScreen() throws Exception {
		final MainCanvas canvas = GameHarness.launch();
		assertTrue(canvas.menu.active);
		assertEquals(1, canvas.menu.screenState);
		assertEquals("1.0.0", SimpleMidlet.versionName);
	}
	
	@Test
	public void loadingScreenShowsUntilTheMenuIsActiveAndUntilTheLevelIsPrepared() throws Exception {
		final MainCanvas canvas = GameHarness.restart(true);
		assertFalse(canvas.menu.active);
		assertEquals(0x007097, GameHarness.pixel(GameHarness.paint(), 5, 5));
		GameHarness.frames(2, 40);
		assertTrue(canvas.menu.active);
		// loadTicks reaches 10 by the time the menu is active, and loadSteps before a level's
		// loading ends.
		assertTrue(GameState.loadTicks >= 10);
		GameHarness.toMainMenu(false);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(1, GameState.nextMode);
		GameHarness.frames(1, 40);
		assertTrue(GameState.loading);
		assertEquals(0x007097, GameHarness.pixel(GameHarness.paint(), 5, 5));
		GameHarness.settle();
		assertFalse(GameState.loading);
		assertTrue(GameState.loadTicks >= GameState.loadSteps);
		assertEquals(0, GameHarness.pixel(GameHarness.paint(), 5, 20));
	}
	
	@Test
	public void pauseMenuOpensOverTheBoardAndResumeGoesBack() throws Exception {
		GameHarness.toMainMenu(false);
		final BoardScreen board = GameHarness.play();
		GameHarness.key(GameState.rightSoftKey);
		// The pause menu gives nextMode 0 and state 9, and timeLeft stays unchanged over five
		// frames.
		assertEquals(0, GameState.nextMode);
		assertEquals(9, GameState.canvas.menu.screenState);
		assertTrue(GameState.inGame);
		final int timeLeft = board.timeLeft;
		GameHarness.frames(5, 40);
		assertEquals(timeLeft, board.timeLeft);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(1, GameState.nextMode);
		assertFalse(GameState.inGame);
		// Tapping (120,124) opens the pause menu again.
		GameHarness.tap(120, 124);
		assertEquals(9, GameState.canvas.menu.screenState);
	}
	
	@Test
	public void extraEntryShowsOnlyWithTheDescriptorsLinkAndRunsOnTheNextUpdate() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		assertTrue(GameState.extraOptionEnabled);
		for (int step = 0; step < 4; ++step) {
			GameHarness.key(GameHarness.RIGHT);
		}
		// With extraOptionEnabled the item at [3][0] is 4, without it 5. handleKey(0, 8) only
		// marks the entry pending, and the next frame runs it and clears the mark.
		assertEquals(4, canvas.menu.menuItems[3][0][1]);
		canvas.menu.handleKey(0, 8);
		assertTrue(canvas.menu.extraOptionPending);
		GameHarness.frames(1, 40);
		assertFalse(canvas.menu.extraOptionPending);
		assertEquals(3, canvas.menu.screenState);
		GameState.extraOptionEnabled = false;
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.RIGHT);
		assertEquals(5, canvas.menu.menuItems[3][0][1]);
	}
}
