import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: it sets up GameState, shows the canvas and starts its frame loop.
 */
public final class SimpleMidlet extends MIDlet {
	/**
	 * Set once every font and sound was loaded, so later menu loads skip them.
	 */
	static boolean resourcesLoaded = false;
	static int soundCount = 9;
	static String[] soundFiles = { "sfx_0.wav", "sfx_1.wav", "sfx_2.wav", "sfx_3.wav", "sfx_4.wav", "sfx_5.wav", "sfx_6.wav", "sfx_7.wav", "sfx_8.wav" };
	static String versionName = "";
	/**
	 * The descriptor attribute whose link the main menu's extra entry opens.
	 */
	static final String EXTRA_LINK = "MIDlet-Info-URL";
	
	protected void startApp() {
		if (GameState.canvas != null) {
			return;
		}
		GameState.midlet = this;
		versionName = this.getAppProperty("MIDlet-Version");
		GameState.extraOptionEnabled = (this.getAppProperty(EXTRA_LINK) != null);
		GameState.load();
		GameState.canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(GameState.canvas);
		GameState.canvas.start();
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(final boolean unconditional) {
		GameState.canvas.running = false;
		GameState.stopMusic();
		this.applySettings();
		this.notifyDestroyed();
	}
	
	/**
	 * Stores the language, music mode and sound setting, and applies the music mode at once.
	 */
	final void applySettings() {
		if (GameState.musicMode == 0 || (GameState.musicMode == 2 && !GameState.inGame)) {
			GameState.stopMusic();
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(GameState.languageIndex);
			out.writeByte(GameState.musicMode);
			out.writeBoolean(GameState.soundEnabled);
			GameState.writeRecord("settings", bytes.toByteArray());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	final void runExtraOption() {
		try {
			this.platformRequest(this.getAppProperty(EXTRA_LINK));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
