import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(6, canvas.menu.screenState);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		assertFalse(canvas.running);
		assertFalse(canvas.menu.active);
	}
}
