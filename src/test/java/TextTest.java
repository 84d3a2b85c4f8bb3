/*
 * Checks text loading and the language-dependent menus. The first test reads each language's text
 * table and requires a non-empty entry for every id in TEXT_IDS. The others drive MainCanvas
 * through GameHarness key, tap and soft-key calls, then inspect menu screenState, the static
 * GameState.languageIndex and texts, and menuItems cells. The last test checks that
 * Resources.wrapText keeps lines within a width and loses no words.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TextTest {
	/**
	 * Text ids that must be present in every language table; an id left out of this list is not
	 * covered by the first test.
	 */
	static final int[] TEXT_IDS = { 0, 1, 26, 28, 29, 30, 34, 40, 91, 92, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 106, 109, 113, 114, 116, 117, 118, 119, 120, 121, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 136, 137, 138, 141, 142, 143, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 173, 174 };
	
	@Test
	public void everyTextIdTheCodeReadsIsInEachLanguage() throws Exception {
		for (int language = 0; language < GameState.languageCodes.length; ++language) {
			// The table name is the prefix plus the language code, read as UTF-8, so each entry of
			// GameState.languageCodes needs its own table.
			final String[] texts = ResourceLoader.loadTexts("CoA_MTF_" + GameState.languageCodes[language], "UTF-8");
			for (int index = 0; index < TEXT_IDS.length; ++index) {
				// The message pairs the language code with the id, so a failure names the missing
				// entry.
				assertTrue(GameState.languageCodes[language] + " " + TEXT_IDS[index], ResourceLoader.getText(TEXT_IDS[index], texts).length() > 0);
			}
		}
	}
	
	@Test
	public void firstRunLanguageScreenPicksALanguageAndReloadsTheTexts() throws Exception {
		final MainCanvas canvas = GameHarness.restart(true);
		GameHarness.frames(3, 40);
		// After restart(true) and three 40-unit frames the menu must be in state 1; RIGHT, DOWN,
		// FIRE must then give languageIndex 1 and state 2.
		assertEquals(1, canvas.menu.screenState);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(1, GameState.languageIndex);
		// Text 126 is read from GameState.texts, so this only holds if the texts were reloaded for
		// the new index.
		assertEquals("Ja", ResourceLoader.getText(126, GameState.texts));
		assertEquals(2, canvas.menu.screenState);
	}
	
	@Test
	public void optionsLanguageReloadsOnOkAndCancelKeepsTheOldOne() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(4, canvas.menu.screenState);
		// Fixed screen coordinates; moving the controls of state 4 breaks these taps.
		GameHarness.tap(100, 58);
		GameHarness.tap(30, 118);
		assertEquals(3, canvas.menu.screenState);
		assertEquals(1, GameState.languageIndex);
		assertEquals("Ja", ResourceLoader.getText(126, GameState.texts));
		// Second pass: the same tap sets menuItems[4][1][1] to 0, but the right soft key returns
		// to state 3 with index 1 and the item back at 1, so cancel drops the pending choice.
		GameHarness.key(GameHarness.FIRE);
		GameHarness.tap(100, 58);
		assertEquals(0, canvas.menu.menuItems[4][1][1]);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(3, canvas.menu.screenState);
		assertEquals(1, GameState.languageIndex);
		assertEquals(1, canvas.menu.menuItems[4][1][1]);
	}
	
	@Test
	public void helpStepsThroughItsPagesSkippingTheUnusedOnesAndBackReturns() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(5, canvas.menu.screenState);
		GameHarness.key(GameHarness.UP);
		// Stepping right visits pages 1, 2, 3, 5 and wraps to 0, so page 4 is skipped.
		final int[] pages = { 1, 2, 3, 5, 0 };
		for (int index = 0; index < pages.length; ++index) {
			GameHarness.key(GameHarness.RIGHT);
			assertEquals(pages[index], canvas.menu.menuItems[5][0][1]);
		}
		// Two LEFT steps from page 0 go 0 to 5 to 3.
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.LEFT);
		assertEquals(3, canvas.menu.menuItems[5][0][1]);
		// Marking text 169 as "%empty" makes two LEFT steps from page 3 end on page 0, so a
		// further page is skipped.
		GameState.texts[169] = "%empty";
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.LEFT);
		assertEquals(0, canvas.menu.menuItems[5][0][1]);
		GameHarness.softKey(GameState.rightSoftKey);
		assertEquals(3, canvas.menu.screenState);
	}
	
	@Test
	public void aboutShowsTheSuiteVersionAndItsSecondPage() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		for (int step = 0; step < 3; ++step) {
			GameHarness.key(GameHarness.RIGHT);
		}
		GameHarness.key(GameHarness.FIRE);
		assertEquals(11, canvas.menu.screenState);
		// versionText is only checked after a paint.
		GameHarness.paint();
		assertEquals("Version 1.0.0", canvas.menu.versionText);
		GameHarness.tap(120, 12);
		assertEquals(1, canvas.menu.menuItems[11][1][1]);
		// With text 173 replaced and a repaint, versionText becomes a single space.
		GameState.texts[173] = "Version";
		GameHarness.paint();
		assertEquals(" ", canvas.menu.versionText);
	}
	
	@Test
	public void longTextsWrapWithinTheGivenWidth() throws Exception {
		GameHarness.toMainMenu(false);
		final String text = ResourceLoader.getText(168, GameState.texts);
		final Vector lines = Resources.instance.wrapText(0, text, 60);
		final StringBuffer joined = new StringBuffer();
		for (int line = 0; line < lines.size(); ++line) {
			assertTrue(Resources.instance.stringWidth(0, (String)lines.elementAt(line)) <= 60);
			// Rejoining with single spaces must rebuild the source text, so wrapping may only
			// split at spaces and drop them.
			joined.append(line > 0 ? " " : "").append(lines.elementAt(line));
		}
		assertTrue(lines.size() > 1);
		assertEquals(text, joined.toString());
		// With font 1 at width 30 this text must wrap into exactly two lines.
		assertEquals(2, Resources.instance.wrapText(1, "Artefactpuzzle ok", 30).size());
	}
}
