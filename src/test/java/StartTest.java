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
}
