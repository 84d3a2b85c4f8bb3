/*
 * Paints each menu screen state and the board into an image, then checks single pixels against
 * fixed colours. Each probe row holds a screen state, an x, a y and the expected RGB value.
 * screenState and selectedItem are written directly, so no key path is needed. The board is
 * checked in play and in state 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PaintTest {
	@Test
	public void everyMenuScreenAndTheBoardPaintTheirPlaceholders() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		final int[][] probes = { { 1, 20, 114, 0x806030 }, { 2, 100, 114, 0x806030 }, { 3, 64, 50, 0x2B5A7A }, { 3, 2, 126, 0x402810 }, { 4, 20, 20, 0x704820 }, { 5, 25, 6, 0x704820 }, { 6, 100, 114, 0x806030 }, { 7, 18, 60, 0xC09040 }, { 8, 20, 114, 0xC09040 }, { 9, 16, 24, 0xC09040 }, { 10, 6, 50, 0x604020 }, { 11, 25, 6, 0x704820 }, { 11, 7, 10, 0xD0B070 } };
		for (int index = 0; index < probes.length; ++index) {
			canvas.menu.screenState = (byte)probes[index][0];
			// Every probe paints with the same selection.
			canvas.menu.selectedItem = 0;
			assertEquals("screen " + probes[index][0], probes[index][3], GameHarness.pixel(GameHarness.paint(), probes[index][1], probes[index][2]));
		}
		canvas.menu.screenState = 3;
		final BoardScreen board = GameHarness.play();
		Image image = GameHarness.paint();
		assertEquals(0x5A3A20, GameHarness.pixel(image, 40, 2));
		assertEquals(0x5A3A20, GameHarness.pixel(image, 40, 126));
		final int chip = GameHarness.pixel(image, 101, 101);
		// Any of five chip colours passes at this cell.
		assertTrue(chip == 0xE03030 || chip == 0x30C040 || chip == 0x3060E0 || chip == 0xE0D030 || chip == 0xB040D0);
		board.state = 5;
		image = GameHarness.paint();
		assertEquals(0x402810, GameHarness.pixel(image, 64, 126));
		assertEquals(0xAC7037, GameHarness.pixel(image, 3, 3));
	}
}
