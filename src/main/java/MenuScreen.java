/*
 * Runs the game's 128 by 128 menu system as a state machine keyed by screenState. update loads
 * resources and manages menu music, paint draws the current screen and its items, and handleKey
 * and handlePointer move the selection, cycle item values or call activateItem. activateItem
 * switches screens and writes the shared GameState fields (settings, saved progress, nextMode).
 * Layout and current values live in menuItems, and text ids in itemTextIds, both indexed first by
 * screen and then by item. A soft key arms a delayed activation that paint fires once 500 ms of
 * update time have passed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Sprite strip for the results-table frame, cut into 12 equal tiles in one row by loadImages.
	 */
	Image tableImage;
	/**
	 * Width of one tableImage tile, which is the image width divided by 12.
	 */
	byte tileWidth;
	byte tileHeight;
	/**
	 * Set when the pause menu sends the player to screen 6 with less than half the level time
	 * left. It makes screen 6 show its alternative text and take the retry or lives branch.
	 */
	static boolean gameOverPending;
	/**
	 * Chosen when gameOverPending is set: true when the board has fewer than 2 lives. Screen 6
	 * then resets the whole run instead of taking one life.
	 */
	static boolean retryAllowed;
	/**
	 * Music mode, language and sound saved on entering screen 4, restored if that screen is
	 * cancelled with item 4.
	 */
	byte savedMusicMode;
	byte savedLanguageIndex;
	boolean savedSoundEnabled;
	boolean musicStarted;
	/**
	 * Index into menuItems[screenState]. It must be set to a valid item whenever screenState
	 * changes, because handleKey reads the item at this index.
	 */
	byte selectedItem;
	/**
	 * keyPressed, keyHeld and holdTime together arm the delayed soft-key activation checked at the
	 * end of paint.
	 */
	boolean keyPressed;
	boolean keyHeld;
	int holdTime;
	// per screen, per item: {type, value, value count, x, y, width, height}
	short[][][] menuItems;
	/**
	 * For each screen and item, one text id per possible value. The label shown is
	 * itemTextIds[screen][item][current value].
	 */
	int[][][] itemTextIds;
	/**
	 * paint draws nothing while this is false. That covers loading, screen 13 and the time after
	 * control passes back to the game.
	 */
	boolean active;
	byte screenState;
	/**
	 * Lets state 0 spend its first update on GameState.changeState and do the loading on the next
	 * one.
	 */
	boolean initialized;
	Image backgroundImage;
	/**
	 * Set by main-menu option 4 and run from update rather than from inside key handling.
	 */
	boolean extraOptionPending;
	String versionText;
	int versionIndex;
	
	public MenuScreen() {
		this.tableImage = null;
		this.musicStarted = false;
		this.selectedItem = 0;
		this.keyPressed = false;
		this.keyHeld = false;
		this.holdTime = 0;
		// Each item row holds {type, value, value count, x, y, width, height}. Type 0 is a plain
		// button, type 1 cycles and can be fired, and types 2 and 3 only cycle; type 3 draws
		// arrows without a button body. The language rows take their count from
		// GameState.languageCodes, so that array must exist before construction.
		this.menuItems = new short[][][] { { new short[] { 0, 0, 0, 0, 0, 128, 128 } }, { { 1, 0, (short)GameState.languageCodes.length, 5, 56, 118, 16 }, { 0, 0, 0, 5, 110, 58, 16 } }, { { 0, 0, 0, 5, 110, 58, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 1, 0, 6, 5, 108, 118, 16 } }, { { 2, 0, (short)GameState.musicModes.length, 5, 18, 118, 16 }, { 2, 0, (short)GameState.languageCodes.length, 5, 50, 118, 16 }, { 2, 0, 2, 5, 82, 118, 16 }, { 0, 0, 0, 5, 110, 58, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 3, 0, 6, 5, 4, 118, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 0, 0, 0, 5, 110, 58, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 1, 0, 2, 5, 57, 118, 16 }, { 0, 0, 0, 5, 110, 58, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 0, 0, 0, 5, 110, 58, 16 }, { 0, 0, 0, 64, 110, 58, 16 } }, { { 0, 0, 0, 13, 19, 101, 16 }, { 0, 0, 0, 13, 38, 101, 16 }, { 0, 0, 0, 13, 57, 101, 16 }, { 0, 0, 0, 13, 75, 101, 16 }, { 0, 0, 0, 13, 94, 101, 16 } }, { { 0, 0, 0, 5, 110, 58, 16 } }, { { 0, 0, 0, 64, 110, 58, 16 }, { 3, 0, 2, 5, 4, 118, 16 } } };
		// Inner arrays are indexed by an item's current value, so each must hold at least as many
		// ids as that item's value count.
		this.itemTextIds = new int[][][] { { new int[0] }, { { 0, 1, 2, 3, 4, 5 }, { 146 } }, { { 126 }, { 127 } }, { { 147, 150, 136, 171, 154, 151 } }, { { 133, 130, 131 }, { 0, 1, 2, 3, 4, 5 }, { 132, 133 }, { 146 }, { 145 } }, { { 137, 137, 138, 138, 138, 138 }, { 145 } }, { { 126 }, { 127 } }, { { 153, 152 }, { 146 }, { 145 } }, { { 146 }, { 145 } }, { { 148 }, { 149 }, { 136 }, { 150 }, { 156 } }, { { 146 } }, { { 145 }, { 173, 174 } } };
		this.active = false;
		this.screenState = 0;
		this.initialized = false;
		this.backgroundImage = null;
		this.extraOptionPending = false;
		this.versionText = "";
		this.versionIndex = 0;
	}
	
	/**
	 * Loads the menu images, texts, fonts and sounds, calling GameState.updateLoading between
	 * steps to advance the loading display. Each image and the text table are loaded only when
	 * still null. Fonts and sounds load once, guarded by SimpleMidlet.resourcesLoaded. Exceptions
	 * are printed or swallowed, so loading carries on after a failure.
	 */
	private void loadImages() {
		GameState.updateLoading();
		try {
			GameState.midlet.applySettings();
			GameState.updateLoading();
			if (GameState.texts == null) {
				// The text table name is built from the current language code, so languageIndex
				// must already be valid here; update sets it to 0 when it is -1.
				GameState.texts = ResourceLoader.loadTexts("CoA_MTF_" + GameState.languageCodes[GameState.languageIndex], "UTF-8");
			}
			GameState.updateLoading();
			if (GameState.arrowsImage == null) {
				GameState.arrowsImage = Image.createImage("/arrows.png");
				// arrows.png is a 2 by 2 grid: left and right arrows side by side, with the
				// selected row below the plain row.
				GameState.arrowWidth = (short)(GameState.arrowsImage.getWidth() >> 1);
				GameState.arrowHeight = (short)(GameState.arrowsImage.getHeight() >> 1);
			}
			GameState.updateLoading();
			if (GameState.headerImage == null) {
				GameState.headerImage = Image.createImage("/header.png");
				// header.png holds three tiles across (left cap, middle, right cap), the layout
				// drawTiledButton expects.
				GameState.headerTileWidth = (short)(GameState.headerImage.getWidth() / 3);
				GameState.headerHeight = (short)GameState.headerImage.getHeight();
			}
			GameState.updateLoading();
			if (this.tableImage == null) {
				this.tableImage = Image.createImage("/table.png");
				this.tileWidth = (byte)(this.tableImage.getWidth() / 12);
				this.tileHeight = (byte)this.tableImage.getHeight();
			}
			GameState.updateLoading();
			GameState.updateLoading();
			GameState.updateLoading();
			this.backgroundImage = Image.createImage("/menu_background.png");
			GameState.updateLoading();
			GameState.updateLoading();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The options screen rows start from the live settings, so screen 4 first shows the
		// current music mode and language.
		this.menuItems[4][0][1] = GameState.musicMode;
		this.menuItems[4][1][1] = GameState.languageIndex;
		GameState.updateLoading();
		try {
			if (!SimpleMidlet.resourcesLoaded) {
				ResourceLoader.loadResource("font");
				// Font slot 0 is left alone. Slots from 1 up take an image and a data file from
				// consecutive fontFiles entries, 2i and 2i+1.
				for (int fontIndex = 1; fontIndex < GameState.fontCount; ++fontIndex) {
					Resources.getInstance(GameState.fontCount).addFont(fontIndex, ResourceLoader.loadImageResource(GameState.fontFiles[2 * fontIndex]), ResourceLoader.loadResource(GameState.fontFiles[2 * fontIndex + 1]), GameState.fontLineSpacings[1], GameState.fontCharSpacings[1]);
				}
				GameState.updateLoading();
				ResourceLoader.loadResource("sound");
				// The progress bar advances about every step+2 sounds. For example, with 9 sounds
				// step is 4, and the counter runs 0 to 5 before resetting, so updateLoading fires
				// on the 6th sound.
				byte step = (byte)(1 + SimpleMidlet.soundCount / 3);
				byte counter = 0;
				for (int soundIndex = 0; soundIndex < SimpleMidlet.soundCount; ++soundIndex) {
					SoundManager.getInstance(null, 0, 0).addSound(ResourceLoader.loadResource(SimpleMidlet.soundFiles[soundIndex]), 1);
					if (counter > step || soundIndex == SimpleMidlet.soundCount) {
						counter = 0;
						GameState.updateLoading();
					}
					else {
						++counter;
					}
				}
				SimpleMidlet.resourcesLoaded = true;
				GameState.updateLoading();
			}
			else {
				// Resources are already in memory, but the loading display is still advanced.
				GameState.updateLoading();
				GameState.updateLoading();
				GameState.updateLoading();
				GameState.updateLoading();
			}
		}
		catch (Exception ex) {}
		// Sound row value 0 means sound on and 1 means off, matching what changeValue writes back.
		this.menuItems[4][2][1] = (short)(GameState.soundEnabled ? 0 : 1);
		this.musicStarted = false;
	}
	
	/**
	 * Fills the whole 128 by 128 screen with one of two flat colours: the mode 1 colour, or the
	 * other one for any other mode.
	 */
	static void drawBackground(final Graphics graphics, final byte mode) {
		graphics.setColor(mode == 1 ? 11300919 : 28823);
		graphics.fillRect(0, 0, 128, 128);
	}
	
	/**
	 * Leaves the menu for the game. It hides the menu, clears musicStarted and drops the
	 * background image, then runs the collector and waits 500 ms. screenState 13 makes the next
	 * menu update reload images and open the main menu.
	 */
	private void releaseMemory() {
		this.active = false;
		this.musicStarted = false;
		this.backgroundImage = null;
		try {
			System.gc();
			Thread.sleep(500L);
		}
		catch (Exception ex) {}
		this.screenState = 13;
	}
	
	/**
	 * Runs per tick. It accumulates holdTime for the delayed soft-key activation, performs the
	 * loading states (0 and 13), keeps menu music in step with the music mode on the menu screens,
	 * and runs a pending extra option.
	 */
	final void update(final long elapsed) {
		this.holdTime += (int)elapsed;
		switch (this.screenState) {
			case 0: {
				// The first pass only hands control to GameState.changeState. Loading happens on
				// the following update.
				if (!this.initialized) {
					this.active = false;
					GameState.changeState((byte)0, (byte)(-1), (byte)0);
					this.initialized = true;
					break;
				}
				GameState.loadMusic((byte)15);
				this.screenState = 2;
				// A languageIndex of -1 means no language has been chosen. Language 0 is used for
				// loading, and the language screen (1) opens instead of the music prompt (2).
				if (GameState.languageIndex == -1) {
					GameState.languageIndex = 0;
					this.screenState = 1;
				}
				this.loadImages();
				GameState.updateLoading();
				this.active = true;
				break;
			}
			case 3:
			case 4:
			case 5:
			case 7:
			case 8: {
				if (GameState.musicMode == 0) {
					GameState.stopMusic();
				}
				// musicStarted stops the menu music from restarting every tick. It is cleared by
				// loadImages, releaseMemory, and an options cancel that changed the music mode.
				if (!this.musicStarted && !GameState.inGame && GameState.musicMode == 1) {
					GameState.playMusic(15);
					this.musicStarted = true;
					break;
				}
				break;
			}
			// Reached after releaseMemory or after returning to the game. It reloads the menu
			// resources and always lands on the main menu (3).
			case 13: {
				GameState.loadMusic((byte)15);
				this.loadImages();
				GameState.updateLoading();
				this.screenState = 3;
				this.active = true;
				break;
			}
			case 9: {
				GameState.stopMusic();
				break;
			}
		}
		// Runs on the update after main-menu option 4 was fired, then clears the flag so it runs
		// only once.
		if (this.extraOptionPending) {
			GameState.midlet.runExtraOption();
			this.extraOptionPending = false;
		}
	}
	
	/**
	 * Draws the screen-specific background and text for screenState, then every item in
	 * menuItems[screenState], then the GameState overlay. Drawing errors from text lookup or
	 * buttons are swallowed so a frame still completes.
	 */
	final void paint(final Graphics graphics) {
		if (!this.active) {
			return;
		}
		graphics.setClip(0, 0, 128, 128);
		switch (this.screenState) {
			case 1: {
				drawBackground(graphics, (byte)0);
				break;
			}
			case 2: {
				drawBackground(graphics, (byte)0);
				drawWrappedTextById(graphics, 64, 40, 125, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 3: {
				// The subtraction binds before the shift, so this is (128 - height) / 2 and
				// centres the image vertically. For example, a height of 100 gives top 14.
				final int top = 128 - this.backgroundImage.getHeight() >> 1;
				graphics.drawImage(this.backgroundImage, 0, top, 0);
				drawFooterBar(graphics, 103);
				break;
			}
			case 4: {
				drawBackground(graphics, (byte)1);
				drawWrappedTextById(graphics, 25, 16, 129, 1, 1, true, 102, Resources.instance.getFontHeight(1) >> 1);
				drawWrappedTextById(graphics, 25, 46, 128, 1, 1, true, 102, Resources.instance.getFontHeight(1) >> 1);
				drawWrappedTextById(graphics, 25, 76, 91, 1, 1, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 5: {
				drawBackground(graphics, (byte)1);
				// Screen 5's body text follows the value of its first item (0 to 5). The header
				// button shows that item's current label.
				switch (this.menuItems[this.screenState][0][1]) {
					case 0: {
						drawWrappedTextById(graphics, 64, 30, 168, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 1: {
						drawWrappedTextById(graphics, 64, 30, 169, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 2: {
						drawWrappedTextById(graphics, 64, 30, 170, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 3: {
						drawWrappedTextById(graphics, 64, 30, 141, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 4: {
						drawWrappedTextById(graphics, 64, 30, 142, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 5: {
						drawWrappedTextById(graphics, 64, 30, 143, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
				}
				try {
					// Drawn with the header strip and forceFont, so the title uses font 1 and
					// never the selected row.
					drawTiledButton(graphics, 21, 5, 86, 16, false, GameState.headerImage, GameState.headerTileWidth, GameState.headerHeight, false, ResourceLoader.getText(this.itemTextIds[this.screenState][0][this.menuItems[this.screenState][0][1]], GameState.texts), true);
				}
				catch (Exception ex) {}
				break;
			}
			case 6: {
				drawBackground(graphics, (byte)1);
				if (MenuScreen.gameOverPending) {
					drawWrappedTextById(graphics, 64, 40, 109, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
					break;
				}
				drawWrappedTextById(graphics, 64, 40, GameState.inGame ? 167 : 30, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 7: {
				drawBackground(graphics, (byte)1);
				drawWrappedTextById(graphics, 64, 40, 157, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 8: {
				drawBackground(graphics, (byte)1);
				drawWrappedTextById(graphics, 64, 40, 106, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 9: {
				drawBackground(graphics, (byte)1);
				break;
			}
			case 10: {
				drawBackground(graphics, (byte)1);
				// The frame spans x 4 to 124 and y 8 to 108, with a divider at x 70, and limitX
				// and limitY leave room for the corner tiles.
				final short limitX = (short)(120 - (this.tileWidth << 1));
				final short limitY = (short)(100 - (this.tileHeight << 1));
				for (int tx = 0; tx <= limitX; tx += this.tileWidth) {
					graphics.drawRegion(this.tableImage, this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 4 + this.tileWidth + tx, 8, Graphics.TOP | Graphics.LEFT);
					for (int ry = 0; ry <= limitY; ry += this.tileHeight) {
						graphics.drawRegion(this.tableImage, 4 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 4 + this.tileWidth + tx, 8 + this.tileHeight + ry, Graphics.TOP | Graphics.LEFT);
					}
					graphics.drawRegion(this.tableImage, 7 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 4 + this.tileWidth + tx, 108, Graphics.BOTTOM | Graphics.LEFT);
				}
				int ty = 0;
				graphics.drawRegion(this.tableImage, 9 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 70, 8, Graphics.TOP | Graphics.LEFT);
				while (ty <= limitY) {
					graphics.drawRegion(this.tableImage, 3 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 4, 8 + this.tileHeight + ty, Graphics.TOP | Graphics.LEFT);
					graphics.drawRegion(this.tableImage, 5 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 124, 8 + this.tileHeight + ty, Graphics.TOP | Graphics.RIGHT);
					graphics.drawRegion(this.tableImage, 10 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 70, 8 + this.tileHeight + ty, Graphics.TOP | Graphics.LEFT);
					ty += this.tileHeight;
				}
				graphics.setClip(0, 0, 128, 128);
				graphics.drawRegion(this.tableImage, 11 * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, 70, 108, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawRegion(this.tableImage, 0, 0, this.tileWidth, this.tileHeight, 0, 4, 8, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(this.tableImage, this.tileWidth * 2, 0, this.tileWidth, this.tileHeight, 0, 124, 8, Graphics.TOP | Graphics.RIGHT);
				graphics.drawRegion(this.tableImage, this.tileWidth * 6, 0, this.tileWidth, this.tileHeight, 0, 4, 108, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawRegion(this.tableImage, this.tileWidth * 8, 0, this.tileWidth, this.tileHeight, 0, 124, 108, Graphics.BOTTOM | Graphics.RIGHT);
				try {
					drawTiledButton(graphics, 21, -20, 85, 16, false, GameState.headerImage, GameState.headerTileWidth, GameState.headerHeight, false, ResourceLoader.getText(28, GameState.texts), true);
				}
				catch (Exception ex) {}
				// Labels run from the left edge plus half a tile up to the divider at x 70, so the
				// wrap width is 70 minus that start.
				drawWrappedTextById(graphics, 4 + (this.tileWidth >> 1), 25, 101, 1, 1, true, 70 - (4 + (this.tileWidth >> 1)), Resources.instance.getFontHeight(1) >> 1);
				drawWrappedTextById(graphics, 4 + (this.tileWidth >> 1), 41, 102, 1, 1, true, 70 - (4 + (this.tileWidth >> 1)), Resources.instance.getFontHeight(1) >> 1);
				drawWrappedTextById(graphics, 4 + (this.tileWidth >> 1), 64, 103, 1, 1, true, 70 - (4 + (this.tileWidth >> 1)), Resources.instance.getFontHeight(1) >> 1);
				drawWrappedTextById(graphics, 4 + (this.tileWidth >> 1), 91, 104, 1, 1, true, 70 - (4 + (this.tileWidth >> 1)), Resources.instance.getFontHeight(1) >> 1);
				// Formats timeBonusSeconds as minutes:seconds, adding a 0 to single-digit seconds.
				// For example, 125 gives "2:05".
				drawWrappedText(graphics, 97, 25, "" + BoardScreen.timeBonusSeconds / 60 + ":" + (BoardScreen.timeBonusSeconds % 60 > 9 ? ("" + BoardScreen.timeBonusSeconds % 60) : ("0" + BoardScreen.timeBonusSeconds % 60)), 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				drawWrappedText(graphics, 97, 41, "" + BoardScreen.bonusPoints, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				drawWrappedText(graphics, 97, 64, "" + BoardScreen.scoreGain, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				drawWrappedText(graphics, 97, 91, "" + GameState.savedScore, 1, 0, true, 102, Resources.instance.getFontHeight(1) >> 1);
				break;
			}
			case 11: {
				drawBackground(graphics, (byte)1);
				try {
					// Replaces the 9-character "%version%" marker in text 173 with
					// SimpleMidlet.versionName. If the marker is missing, indexOf returns -1,
					// substring throws, and a single space is shown instead.
					this.versionText = ResourceLoader.getText(173, GameState.texts);
					this.versionIndex = this.versionText.indexOf("%version%");
					this.versionText = this.versionText.substring(0, this.versionIndex) + SimpleMidlet.versionName + this.versionText.substring(this.versionIndex + 9);
				}
				catch (Exception ex) {
					this.versionText = " ";
				}
				// Screen 11's second item picks the body: 0 shows the versioned text and 1 shows
				// text 174.
				switch (this.menuItems[this.screenState][1][1]) {
					case 0: {
						drawWrappedText(graphics, 64, 30, this.versionText, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
					case 1: {
						drawWrappedTextById(graphics, 64, 30, 174, 0, 0, true, 118, Resources.instance.getFontHeight(0) / 3);
						break;
					}
				}
				try {
					drawTiledButton(graphics, 21, 5, 86, 16, false, GameState.headerImage, GameState.headerTileWidth, GameState.headerHeight, false, ResourceLoader.getText(171, GameState.texts), true);
				}
				catch (Exception ex) {}
				break;
			}
		}
		// Items are drawn after the screen body so buttons appear on top. The item at selectedItem
		// is drawn selected.
		final int length = this.menuItems[this.screenState].length;
		try {
			for (int index = 0; index < length; ++index) {
				if (this.menuItems[this.screenState][index][0] == 0) {
					drawTiledButton(graphics, this.menuItems[this.screenState][index][3], this.menuItems[this.screenState][index][4], this.menuItems[this.screenState][index][5], this.menuItems[this.screenState][index][6], this.selectedItem == index, GameState.buttonImage, GameState.buttonTileWidth, GameState.buttonHeight, true, ResourceLoader.getText(this.itemTextIds[this.screenState][index][this.menuItems[this.screenState][index][1]], GameState.texts), false);
				}
				else {
					// Passing tiled as false on screen 4 draws option rows with the header strip;
					// every other screen uses the button strip.
					drawMenuItem(graphics, this.menuItems[this.screenState][index][3], this.menuItems[this.screenState][index][4], this.menuItems[this.screenState][index][5], this.menuItems[this.screenState][index][6], this.selectedItem == index, this.screenState != 4, ResourceLoader.getText(this.itemTextIds[this.screenState][index][this.menuItems[this.screenState][index][1]], GameState.texts), this.menuItems[this.screenState][index][0]);
				}
			}
		}
		catch (Exception ex) {}
		GameState.drawOverlay(graphics, 0);
		// This fires the delayed activation after a soft key. handleKey arms both flags and zeroes
		// holdTime, update adds elapsed time, and after 500 ms the selected item is fired as
		// FIRE. handleKey clears both flags first, so it fires only once.
		if (this.keyHeld && this.keyPressed && this.holdTime > 500) {
			this.handleKey(0, Canvas.FIRE);
		}
	}
	
	/**
	 * Splits text into lines with Resources.wrapText when wrap is set, otherwise draws it as one
	 * line. Each line goes font height plus lineGap below the previous one. If wrapping throws,
	 * the vector stays empty and nothing is drawn.
	 */
	private static void drawWrappedText(final Graphics graphics, final int x, final int y, final String text, final int fontId, final int anchor, final boolean wrap, final int lineWidth, final int lineGap) {
		Vector vector = new Vector();
		try {
			if (wrap) {
				vector = Resources.instance.wrapText(fontId, text, lineWidth);
			}
			else {
				vector.addElement(text);
			}
		}
		catch (Exception ex) {}
		int offsetY = 0;
		for (int line = 0; line < vector.size(); ++line) {
			Resources.instance.drawString(graphics, fontId, (String)vector.elementAt(line), x, y + offsetY, anchor);
			offsetY += Resources.instance.getFontHeight(fontId) + lineGap;
		}
	}
	
	/**
	 * Same as drawWrappedText, but fetches the text by id from GameState.texts first. A failed
	 * lookup leaves nothing drawn.
	 */
	static void drawWrappedTextById(final Graphics graphics, final int x, final int y, final int textId, final int fontId, final int anchor, final boolean wrap, final int lineWidth, final int lineGap) {
		Vector vector = new Vector();
		try {
			if (wrap) {
				vector = Resources.instance.wrapText(fontId, ResourceLoader.getText(textId, GameState.texts), lineWidth);
			}
			else {
				vector.addElement(ResourceLoader.getText(textId, GameState.texts));
			}
		}
		catch (Exception ex) {}
		int offsetY = 0;
		for (int line = 0; line < vector.size(); ++line) {
			Resources.instance.drawString(graphics, fontId, (String)vector.elementAt(line), x, y + offsetY, anchor);
			offsetY += Resources.instance.getFontHeight(fontId) + lineGap;
		}
	}
	
	/**
	 * Fills from top to the bottom of the screen with one colour, then repeats tileImages[2]
	 * across the full width along its top edge.
	 */
	private static void drawFooterBar(final Graphics graphics, final int top) {
		graphics.setColor(11300919);
		graphics.fillRect(0, top, 128, 128 - top);
		for (int x = 0; x < 128; x += GameState.tileImages[2].getWidth()) {
			graphics.drawImage(GameState.tileImages[2], x, top, 0);
		}
	}
	
	/**
	 * Draws a three-part button from a strip whose tiles are edge pixels wide: column 0 left cap,
	 * column 1 middle, column 2 right cap. When both selected and highlighted are set, the second
	 * row (tileH down) is used. The label is centred horizontally in font 1 if selected and
	 * highlighted or if forceFont is set, and in font 0 otherwise.
	 */
	private static void drawTiledButton(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final Image image, final int edge, final int tileH, final boolean highlighted, final String label, final boolean forceFont) {
		// Enough middle tiles to cover the inside, with one extra to absorb the remainder. For
		// example, width 58 and edge 8 give 1 + 42/8 = 6 tiles, 48 pixels, clipped to the 42-pixel
		// interior.
		final int count = 1 + (width - (edge << 1)) / edge;
		graphics.setClip(x + edge, y, width - (edge << 1), height);
		final int rowOffset = (selected && highlighted) ? tileH : 0;
		for (int segment = 0; segment < count; ++segment) {
			// The anchor is VCENTER, so y is the button's vertical middle.
			graphics.drawRegion(image, edge, rowOffset, edge, tileH, 0, x + (segment + 1) * edge, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
		}
		// The clip must be reset before the caps, which sit outside the interior clip.
		graphics.setClip(0, 0, 128, 128);
		graphics.drawRegion(image, 0, rowOffset, edge, tileH, 0, x, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
		graphics.drawRegion(image, edge << 1, rowOffset, edge, tileH, 0, x + width - edge, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
		// The label's vertical offset uses font 1's height only when selected and highlighted,
		// even if forceFont picked font 1.
		Resources.instance.drawString(graphics, ((selected && highlighted) || forceFont) ? 1 : 0, label, x + width / 2, y + height / 2 + (Resources.instance.getFontHeight(selected && highlighted ? 1 : 0) >> 1), 0);
	}
	
	/**
	 * Draws a value item: a button body narrowed by one arrow width on each side, except for type
	 * 3, and then left and right arrows at the two edges. The arrows use the lower row of
	 * arrowsImage when selected.
	 */
	private void drawMenuItem(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final boolean tiled, final String label, final short type) {
		if (type != 3) {
			if (tiled) {
				drawTiledButton(graphics, x + GameState.arrowWidth, y, width - (GameState.arrowWidth << 1), height, selected, GameState.buttonImage, GameState.buttonTileWidth, GameState.buttonHeight, true, label, false);
			}
			else {
				drawTiledButton(graphics, x + GameState.arrowWidth, y, width - (GameState.arrowWidth << 1), height, selected, GameState.headerImage, GameState.headerTileWidth, GameState.headerHeight, false, label, false);
			}
		}
		final short arrowY = selected ? GameState.arrowHeight : 0;
		graphics.drawRegion(GameState.arrowsImage, 0, arrowY, GameState.arrowWidth, GameState.arrowHeight, 0, x, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
		graphics.drawRegion(GameState.arrowsImage, GameState.arrowWidth, arrowY, GameState.arrowWidth, GameState.arrowHeight, 0, x + width - GameState.arrowWidth, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
	}
	
	private void nextItem() {
		final int length = this.menuItems[this.screenState].length;
		// Moves down and wraps from the last item to 0.
		this.selectedItem = (byte)((this.selectedItem + 1 < length) ? (this.selectedItem + 1) : 0);
	}
	
	private void previousItem() {
		final int length = this.menuItems[this.screenState].length;
		// Moves up and wraps from item 0 to the last item.
		this.selectedItem = (byte)((this.selectedItem - 1 >= 0) ? (this.selectedItem - 1) : (length - 1));
	}
	
	/**
	 * Steps the selected item's value within 0 to count-1, wrapping: increase set moves it down by
	 * one, increase clear moves it up. Afterwards it applies the music and sound rows of screen 4
	 * straight away, so settings take effect while still being edited.
	 */
	private void changeValue(final boolean increase) {
		if (increase) {
			this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] - 1 >= 0) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] - 1)) : ((short)(this.menuItems[this.screenState][this.selectedItem][2] - 1)));
			// Values whose text id is 154 are skipped with one further step while
			// GameState.extraOptionEnabled is false.
			if (!GameState.extraOptionEnabled && this.itemTextIds[this.screenState][this.selectedItem][this.menuItems[this.screenState][this.selectedItem][1]] == 154) {
				this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] - 1 >= 0) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] - 1)) : ((short)(this.menuItems[this.screenState][this.selectedItem][2] - 1)));
			}
			if (this.screenState == 5) {
				try {
					// On screen 5 the value count-2 is always skipped, and value 1 is also skipped
					// when text 169 reads "%empty". For example, with 6 values, moving down from 5
					// lands on 4 and then steps on to 3.
					if (this.menuItems[this.screenState][this.selectedItem][1] == this.menuItems[this.screenState][this.selectedItem][2] - 2 || (this.menuItems[this.screenState][this.selectedItem][1] == 1 && ResourceLoader.getText(169, GameState.texts).equals("%empty"))) {
						this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] - 1 >= 0) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] - 1)) : ((short)(this.menuItems[this.screenState][this.selectedItem][2] - 1)));
					}
				}
				catch (Exception ex) {}
			}
		}
		else {
			this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] + 1 < this.menuItems[this.screenState][this.selectedItem][2]) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] + 1)) : 0);
			if (!GameState.extraOptionEnabled && this.itemTextIds[this.screenState][this.selectedItem][this.menuItems[this.screenState][this.selectedItem][1]] == 154) {
				this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] + 1 < this.menuItems[this.screenState][this.selectedItem][2]) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] + 1)) : 0);
			}
			if (this.screenState == 5) {
				try {
					if (this.menuItems[this.screenState][this.selectedItem][1] == this.menuItems[this.screenState][this.selectedItem][2] - 2 || (this.menuItems[this.screenState][this.selectedItem][1] == 1 && ResourceLoader.getText(169, GameState.texts).equals("%empty"))) {
						this.menuItems[this.screenState][this.selectedItem][1] = ((this.menuItems[this.screenState][this.selectedItem][1] + 1 < this.menuItems[this.screenState][this.selectedItem][2]) ? ((short)(this.menuItems[this.screenState][this.selectedItem][1] + 1)) : 0);
					}
				}
				catch (Exception ex) {}
			}
		}
		// A changed music mode stops the current music, and menu music starts at once only when
		// mode 1 is chosen outside the game. This is what activateItem's options cancel must undo.
		if (GameState.musicMode != this.menuItems[4][0][1]) {
			GameState.stopMusic();
			GameState.musicMode = (byte)this.menuItems[4][0][1];
			GameState.musicRequested = true;
			if (!GameState.inGame && GameState.musicMode == 1) {
				GameState.playMusic(15);
			}
		}
		// Written on every value change, whichever screen is open, from screen 4's sound row.
		GameState.soundEnabled = (this.menuItems[4][2][1] != 1);
	}
	
	/**
	 * Fires the selected item of the current screen after playing sound 4. Most branches set both
	 * screenState and selectedItem, because the next paint or key reads the new screen's item at
	 * that index.
	 */
	private void activateItem() {
		GameState.playSound(4);
		switch (this.screenState) {
			case 5: {
				if (this.selectedItem == 1) {
					if (GameState.inGame) {
						this.screenState = 9;
						this.selectedItem = 2;
					}
					else {
						this.screenState = 3;
						this.selectedItem = 0;
					}
					return;
				}
				break;
			}
			case 1: {
				if (this.selectedItem == 1) {
					// The language chosen in item 0 becomes current and is copied into the options
					// row. The old table is dropped before the new one loads, and on success
					// GameState.refreshTexts runs.
					GameState.languageIndex = (byte)this.menuItems[this.screenState][0][1];
					this.menuItems[4][1][1] = GameState.languageIndex;
					try {
						GameState.texts = null;
						System.gc();
						GameState.texts = ResourceLoader.loadTexts("CoA_MTF_" + GameState.languageCodes[GameState.languageIndex], "UTF-8");
						GameState.refreshTexts();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					this.screenState = 2;
					this.selectedItem = 1;
					return;
				}
				break;
			}
			// Item 0 turns music on, keeping a music mode above 0 or else using 1; item 1 turns it
			// off. Either way the options row is synced and the main menu opens.
			case 2: {
				if (this.selectedItem == 0) {
					GameState.musicRequested = true;
					GameState.musicMode = ((GameState.musicMode > 0) ? GameState.musicMode : 1);
				}
				if (this.selectedItem == 1) {
					GameState.musicRequested = false;
					GameState.musicMode = 0;
				}
				this.menuItems[4][0][1] = GameState.musicMode;
				this.screenState = 3;
				this.selectedItem = 0;
				return;
			}
			case 3: {
				// The main menu has one cycling item, and its current value picks the action. For
				// example, value 2 opens screen 5 and value 5 opens screen 6.
				switch (this.menuItems[this.screenState][this.selectedItem][1]) {
					case 0: {
						// When newGame is false, screen 7 asks first; the reset below runs only
						// when it is already true.
						if (!GameState.newGame) {
							this.screenState = 7;
							this.menuItems[this.screenState][0][1] = 0;
							this.selectedItem = 0;
							return;
						}
						GameState.newGame = true;
						GameState.savedScore = 0;
						GameState.savedLives = 3;
						GameState.savedHammers = 0;
						GameState.savedBombs = 0;
						GameState.savedFreezes = 0;
						GameState.savedShuffles = 0;
						GameState.savedCharge = 0;
						GameState.savedChipTotal = 0;
						GameState.savedChipsCollected = 0;
						GameState.levelsCompleted = 0;
						GameState.levelIndex = 0;
						GameState.cycle = 0;
						GameState.artefactIndex = 0;
						// Tip flags are cleared only when stageFlagsSet was on, and that flag is
						// reset with them.
						if (GameState.stageFlagsSet) {
							GameState.stageFlagsSet = false;
							for (int slot = 0; slot < 20; ++slot) {
								GameState.tipsShown[slot] = false;
							}
						}
						GameState.nextMode = 1;
						this.releaseMemory();
						return;
					}
					case 1: {
						this.screenState = 4;
						// Snapshot for the options cancel path (item 4 on screen 4).
						this.savedLanguageIndex = GameState.languageIndex;
						this.savedMusicMode = GameState.musicMode;
						this.savedSoundEnabled = GameState.soundEnabled;
						this.selectedItem = 4;
						return;
					}
					case 2: {
						this.screenState = 5;
						this.selectedItem = 1;
						this.menuItems[this.screenState][0][1] = 0;
						return;
					}
					case 3: {
						this.screenState = 11;
						this.selectedItem = 0;
						return;
					}
					case 4: {
						this.extraOptionPending = true;
						return;
					}
					case 5: {
						this.screenState = 6;
						this.selectedItem = 1;
						return;
					}
					default: {
						return;
					}
				}
			}
			// On screen 4, item 3 commits the edited rows: it reloads texts if the language
			// changed and then applies settings. Item 4 restores the snapshot. Both return to the
			// pause menu (9) when in game and to the main menu otherwise.
			case 4: {
				if (this.selectedItem == 3) {
					if (GameState.inGame) {
						this.screenState = 9;
						this.selectedItem = 3;
					}
					else {
						this.screenState = 3;
						this.selectedItem = 0;
					}
					if (GameState.languageIndex != (byte)this.menuItems[4][1][1]) {
						GameState.languageIndex = (byte)this.menuItems[4][1][1];
						try {
							GameState.texts = ResourceLoader.loadTexts("CoA_MTF_" + GameState.languageCodes[GameState.languageIndex], "UTF-8");
							System.gc();
						}
						catch (Exception ex) {}
					}
					GameState.musicMode = (byte)this.menuItems[4][0][1];
					GameState.soundEnabled = (this.menuItems[4][2][1] == 0);
					GameState.midlet.applySettings();
					GameState.refreshTexts();
				}
				if (this.selectedItem == 4) {
					GameState.languageIndex = this.savedLanguageIndex;
					GameState.soundEnabled = this.savedSoundEnabled;
					this.menuItems[4][1][1] = GameState.languageIndex;
					// Music is stopped only if the preview changed the mode. Clearing musicStarted
					// lets update restart menu music for the restored mode.
					if (GameState.musicMode != this.savedMusicMode) {
						GameState.stopMusic();
						this.musicStarted = false;
						GameState.musicMode = this.savedMusicMode;
					}
					this.menuItems[4][0][1] = GameState.musicMode;
					this.menuItems[4][2][1] = (short)(GameState.soundEnabled ? 0 : 1);
					this.menuItems[4][1][1] = GameState.languageIndex;
					if (GameState.inGame) {
						this.screenState = 9;
						this.selectedItem = 3;
						return;
					}
					this.screenState = 3;
					this.selectedItem = 0;
					return;
				}
				break;
			}
			case 6: {
				// In game, screen 6 either settles a pending game over or handles quit. Out of
				// game, item 1 returns to the main menu and anything else sets state -1, which
				// shuts the MIDlet down.
				if (GameState.inGame) {
					if (MenuScreen.gameOverPending) {
						if (this.selectedItem == 0) {
							if (MenuScreen.retryAllowed) {
								GameState.newGame = true;
								GameState.savedScore = 0;
								GameState.savedLives = 3;
								GameState.savedHammers = 0;
								GameState.savedBombs = 0;
								GameState.savedFreezes = 0;
								GameState.savedShuffles = 0;
								GameState.savedCharge = 0;
								GameState.savedChipTotal = 0;
								GameState.savedChipsCollected = 0;
								GameState.levelsCompleted = 0;
								// Restarts the run at the level stored for the current artefact,
								// one level further on when the artefact index is above 0. Going
								// past level 53 wraps both indexes to 0.
								GameState.levelIndex = GameState.artefactLevels[GameState.artefactIndex];
								if (GameState.artefactIndex > 0) {
									++GameState.levelIndex;
									if (GameState.levelIndex > 53) {
										GameState.levelIndex = 0;
										GameState.artefactIndex = 0;
									}
								}
							}
							else {
								// Without a full reset, one life is taken from the board's current
								// count and the level is played again.
								GameState.savedLives = (byte)(GameState.canvas.board.lives - 1);
							}
							if (GameState.returnMode == 1) {
								GameState.canvas.board.startLevel();
							}
							GameState.nextMode = GameState.returnMode;
							this.screenState = 13;
							this.active = false;
							GameState.inGame = false;
							GameState.playMusic(10);
							this.selectedItem = 0;
							MenuScreen.retryAllowed = false;
						}
						else {
							this.screenState = 9;
							this.selectedItem = 1;
						}
						MenuScreen.gameOverPending = false;
					}
					else {
						// Item 1 goes back to the pause menu with item 4 selected. Any other item
						// unloads the level and passes through state 13 to the main menu.
						this.screenState = ((this.selectedItem == 1) ? (byte)9 : (byte)13);
						if (13 == this.screenState) {
							GameState.canvas.board.unloadLevel();
							GameState.inGame = false;
							this.selectedItem = 0;
						}
						else {
							this.selectedItem = 4;
						}
					}
				}
				else {
					this.screenState = ((this.selectedItem == 1) ? (byte)3 : (byte)-1);
					this.selectedItem = 0;
				}
				// State -1 exists only for this branch: it hides the menu and asks the MIDlet to
				// destroy itself.
				if (this.screenState == -1) {
					this.active = false;
					try {
						GameState.midlet.destroyApp(false);
					}
					catch (Exception ex) {}
					return;
				}
				break;
			}
			// Item 0 of screen 7 is a two-value toggle. Item 1 either starts a new game (value 0)
			// or moves to screen 8 (value 1); item 2 returns to the main menu.
			case 7: {
				if (this.selectedItem == 1) {
					if (this.menuItems[this.screenState][0][1] == 0) {
						GameState.nextMode = 1;
						this.releaseMemory();
					}
					else {
						this.screenState = 8;
					}
					this.selectedItem = 1;
				}
				if (this.selectedItem == 2) {
					this.screenState = 3;
					this.selectedItem = 0;
					return;
				}
				break;
			}
			case 8: {
				if (this.selectedItem == 0) {
					this.screenState = 12;
					this.releaseMemory();
					// releaseMemory leaves screenState at 13, so 12 has to be set again after it.
					this.screenState = 12;
					GameState.newGame = true;
					GameState.savedScore = 0;
					GameState.savedLives = 3;
					GameState.savedHammers = 0;
					GameState.savedBombs = 0;
					GameState.savedFreezes = 0;
					GameState.savedShuffles = 0;
					GameState.savedCharge = 0;
					GameState.savedChipTotal = 0;
					GameState.savedChipsCollected = 0;
					GameState.levelsCompleted = 0;
					GameState.levelIndex = 0;
					GameState.cycle = 0;
					GameState.artefactIndex = 0;
					if (GameState.stageFlagsSet) {
						GameState.stageFlagsSet = false;
						for (int slot = 0; slot < 20; ++slot) {
							GameState.tipsShown[slot] = false;
						}
					}
					GameState.nextMode = 1;
					this.screenState = 12;
				}
				if (this.selectedItem == 1) {
					this.screenState = 7;
					this.selectedItem = 0;
					return;
				}
				break;
			}
			case 9: {
				if (this.selectedItem == 1) {
					if (GameState.returnMode == 1) {
						// Shift binds before the comparison, so this tests whether less than half
						// of timeLimit is left. For example, a limit of 120 and 50 left gives 60 >
						// 50, which leads to screen 6.
						if (GameState.canvas.board.timeLimit >> 1 > GameState.canvas.board.timeLeft) {
							MenuScreen.gameOverPending = true;
							MenuScreen.retryAllowed = (GameState.canvas.board.lives < 2);
							this.screenState = 6;
						}
						else {
							MenuScreen.retryAllowed = false;
							MenuScreen.gameOverPending = false;
							GameState.savedCharge = 0;
							GameState.canvas.board.startLevel();
							GameState.nextMode = GameState.returnMode;
							this.screenState = 13;
							this.active = false;
							GameState.inGame = false;
							GameState.playMusic(10);
							this.selectedItem = 0;
						}
						return;
					}
					break;
				}
				else {
					// Items 3 and 2 open the options and screen 5 exactly as the main menu does.
					// Item 0 resumes the game, and item 4 opens screen 6.
					if (this.selectedItem == 3) {
						this.screenState = 4;
						this.savedLanguageIndex = GameState.languageIndex;
						this.savedMusicMode = GameState.musicMode;
						this.savedSoundEnabled = GameState.soundEnabled;
						this.selectedItem = 4;
						return;
					}
					if (this.selectedItem == 2) {
						this.screenState = 5;
						this.selectedItem = 1;
						this.menuItems[this.screenState][0][1] = 0;
						return;
					}
					if (this.selectedItem == 0) {
						GameState.nextMode = GameState.returnMode;
						this.screenState = 13;
						this.active = false;
						GameState.inGame = false;
						GameState.playMusic(10);
						this.selectedItem = 0;
						return;
					}
					if (this.selectedItem == 4) {
						this.screenState = 6;
						this.selectedItem = 1;
						return;
					}
					break;
				}
			}
			// Any activation on the results table returns to the game mode recorded in
			// GameState.returnMode.
			case 10: {
				GameState.nextMode = GameState.returnMode;
				this.screenState = 13;
				this.selectedItem = 0;
				this.active = false;
				return;
			}
			case 11: {
				if (this.selectedItem == 0) {
					this.screenState = 3;
					this.selectedItem = 0;
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Both flags are cleared on every key, so a pending delayed activation is cancelled by any
	 * key, including the one paint sends itself. A soft key picks its screen's default item,
	 * zeroes action so it does not count as a direction or FIRE, and arms the delay only on the
	 * screens listed.
	 */
	final void handleKey(final int key, int action) {
		this.keyPressed = false;
		this.keyHeld = false;
		if (key == GameState.leftSoftKey) {
			action = 0;
			this.holdTime = 0;
			this.keyPressed = true;
			switch (this.screenState) {
				case 3: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 4: {
					this.selectedItem = 3;
					this.keyHeld = true;
					break;
				}
				case 1: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
				case 8: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 6: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 10: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 7: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
				case 2: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
			}
		}
		if (key == GameState.rightSoftKey) {
			action = 0;
			this.holdTime = 0;
			this.keyPressed = true;
			switch (this.screenState) {
				case 7: {
					this.selectedItem = 2;
					this.keyHeld = true;
					break;
				}
				case 4: {
					this.selectedItem = 4;
					this.keyHeld = true;
					break;
				}
				case 2: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
				case 5: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
				case 11: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 9: {
					this.selectedItem = 0;
					this.keyHeld = true;
					break;
				}
				case 3: {
					this.selectedItem = 0;
					// The right soft key on the main menu sets its cycling item to the last value
					// (count 6 gives 5), so the delayed activation opens screen 6.
					this.menuItems[3][this.selectedItem][1] = (short)(this.menuItems[3][this.selectedItem][2] - 1);
					this.keyHeld = true;
					break;
				}
				case 8: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
				case 6: {
					this.selectedItem = 1;
					this.keyHeld = true;
					break;
				}
			}
		}
		// Direction keys and the 2/4/6/8 keypad keys are tested one after another, so one key can
		// move the selection and change a value in the same call. On a value item (type above 0),
		// left and right cycle the value; on a plain button they move the selection.
		if (Canvas.DOWN == action || Canvas.KEY_NUM8 == key) {
			this.nextItem();
		}
		if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key) {
			if (this.menuItems[this.screenState][this.selectedItem][0] > 0) {
				this.changeValue(true);
			}
			else {
				this.previousItem();
			}
		}
		if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
			if (this.menuItems[this.screenState][this.selectedItem][0] > 0) {
				this.changeValue(false);
			}
			else {
				this.nextItem();
			}
		}
		if (Canvas.UP == action || Canvas.KEY_NUM2 == key) {
			this.previousItem();
		}
		// FIRE or keypad 5 activates only types 0 and 1. Types 2 and 3 are changed only by left
		// and right.
		if ((Canvas.FIRE == action || Canvas.KEY_NUM5 == key) && (this.menuItems[this.screenState][this.selectedItem][0] == 0 || this.menuItems[this.screenState][this.selectedItem][0] == 1)) {
			this.activateItem();
		}
	}
	
	/**
	 * Hit-tests the point against each item's box, edges included, in index order, and acts on the
	 * first match only. A button is activated. A value item is split into quarters: the left
	 * quarter steps with increase set, the right quarter steps with it clear, and the middle fires
	 * a type 1 item.
	 */
	final void handlePointer(final int x, final int y) {
		final int length = this.menuItems[this.screenState].length;
		for (int index = 0; index < length; ++index) {
			if (x >= this.menuItems[this.screenState][index][3] && y >= this.menuItems[this.screenState][index][4]) {
				if (x <= this.menuItems[this.screenState][index][3] + this.menuItems[this.screenState][index][5]) {
					if (y <= this.menuItems[this.screenState][index][4] + this.menuItems[this.screenState][index][6]) {
						this.selectedItem = (byte)index;
						if (this.menuItems[this.screenState][this.selectedItem][0] == 0) {
							this.activateItem();
							return;
						}
						if (this.menuItems[this.screenState][this.selectedItem][0] == 1) {
							final int relX;
							// For example, with width 118 the quarter is 118 >> 2 = 29: relX below
							// 29 steps the value, up to 87 activates, and above 87 steps the other
							// way.
							if ((relX = x - this.menuItems[this.screenState][index][3]) < this.menuItems[this.screenState][index][5] >> 2) {
								this.changeValue(true);
							}
							else if (relX <= 3 * (this.menuItems[this.screenState][index][5] >> 2)) {
								this.activateItem();
								return;
							}
							else {
								this.changeValue(false);
							}
						}
						else {
							// For types 2 and 3 the middle half does nothing, and only the outer
							// quarters change the value.
							final int relX;
							if ((relX = x - this.menuItems[this.screenState][index][3]) < this.menuItems[this.screenState][index][5] >> 2) {
								this.changeValue(true);
								return;
							}
							if (relX > 3 * (this.menuItems[this.screenState][index][5] >> 2)) {
								this.changeValue(false);
							}
						}
						return;
					}
				}
			}
		}
	}
}
