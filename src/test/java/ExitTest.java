/*
 * Starts a first run with empty record stores, picks a language and music, exits from the main
 * menu, then checks that the loop stopped and the settings were stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidletAndKeepsTheFirstStartsSettings() throws Exception {
		final MainCanvas canvas = GameHarness.restart(true);
		GameHarness.frames(3, 40);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.LEFT);
		// LEFT before this FIRE sets music mode 1, as asserted below.
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(1, 40);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(6, canvas.menu.screenState);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		assertFalse(canvas.running);
		assertFalse(canvas.menu.active);
		// Cleared first, so the values asserted next can only come from the settings record that
		// load reads.
		GameState.languageIndex = -1;
		GameState.musicMode = 0;
		GameState.load();
		assertEquals(1, GameState.languageIndex);
		assertEquals(1, GameState.musicMode);
	}
}
