/*
 * Checks music mode, the current track and sound effects across the start question, the options
 * screen, the pause menu and play. By the first test, toMainMenu(true) leaves mode 1 with track
 * 15, and toMainMenu(false) leaves mode 0 with no track player. Menus play track 15 only in mode
 * 1; play uses track 10 in modes 1 and 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void musicQuestionYesStartsTheMenuMusicAndNoKeepsItOff() throws Exception {
		GameHarness.toMainMenu(true);
		GameHarness.frames(1, 40);
		assertEquals(1, GameState.musicMode);
		assertEquals(15, GameState.currentTrack);
		assertNotNull(SoundManager.instance.trackPlayer);
		GameHarness.toMainMenu(false);
		GameHarness.frames(1, 40);
		assertEquals(0, GameState.musicMode);
		assertEquals(-1, GameState.currentTrack);
		assertNull(SoundManager.instance.trackPlayer);
	}
	
	@Test
	public void optionsMusicSelectorActsAtOnceAndCancelRestoresTheMode() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(true);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.FIRE);
		// Four UPs reach the music selector, and RIGHT and LEFT change the mode and track at once.
		for (int step = 0; step < 4; ++step) {
			GameHarness.key(GameHarness.UP);
		}
		GameHarness.key(GameHarness.RIGHT);
		assertEquals(2, GameState.musicMode);
		assertEquals(-1, GameState.currentTrack);
		GameHarness.key(GameHarness.LEFT);
		assertEquals(1, GameState.musicMode);
		assertEquals(15, GameState.currentTrack);
		GameHarness.key(GameHarness.LEFT);
		assertEquals(0, GameState.musicMode);
		assertNull(SoundManager.instance.trackPlayer);
		// The right soft key leaves without keeping the change, so mode 1 and track 15 come back.
		GameHarness.softKey(GameState.rightSoftKey);
		GameHarness.frames(1, 40);
		assertEquals(3, canvas.menu.screenState);
		assertEquals(1, GameState.musicMode);
		assertEquals(15, GameState.currentTrack);
	}
	
	@Test
	public void menuActivationsAndBoardEventsPlayTheirEffectsOnlyWithSoundOn() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(false);
		// Effect 4 follows reaching the menu, and effect 6 follows a cell tap.
		assertEquals(4, SoundManager.instance.lastSound);
		final BoardScreen board = GameHarness.play();
		GameHarness.tapCell(3, 3);
		assertEquals(6, SoundManager.instance.lastSound);
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertEquals(4, canvas.menu.screenState);
		// Tapping (100,90) on state 4 turns sound off; lastSound is set to -1 so any later effect
		// would show.
		GameHarness.tap(100, 90);
		assertFalse(GameState.soundEnabled);
		SoundManager.instance.lastSound = -1;
		GameHarness.tap(30, 118);
		assertEquals(9, canvas.menu.screenState);
		GameHarness.softKey(GameState.rightSoftKey);
		GameHarness.tapCell(3, 3);
		GameHarness.frames(3, 40);
		assertEquals(-1, SoundManager.instance.lastSound);
	}
	
	@Test
	public void gamePlaysTrackTenAndTheMenusTrackFifteenOnlyInModeOne() throws Exception {
		final MainCanvas canvas = GameHarness.toMainMenu(true);
		GameHarness.play();
		assertEquals(10, GameState.currentTrack);
		assertEquals(10, SoundManager.instance.track);
		// Opening the pause menu stops the track.
		GameHarness.key(GameState.rightSoftKey);
		GameHarness.frames(1, 40);
		assertEquals(-1, GameState.currentTrack);
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(2, 40);
		assertEquals(3, canvas.menu.screenState);
		assertEquals(15, GameState.currentTrack);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.FIRE);
		// The tap at (100,22) and the left soft key set mode 2; from there the menus stay silent
		// and play starts track 10.
		GameHarness.tap(100, 22);
		GameHarness.softKey(GameState.leftSoftKey);
		assertEquals(2, GameState.musicMode);
		GameHarness.key(GameHarness.LEFT);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(1, 40);
		assertEquals(7, canvas.menu.screenState);
		assertEquals(-1, GameState.currentTrack);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.settle();
		assertEquals(10, GameState.currentTrack);
		assertNotNull(SoundManager.instance.trackPlayer);
	}
}
