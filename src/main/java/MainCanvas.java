import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas. Its frame loop updates the screen of the current mode (0 the menu, 1 the
 * board) and repaints it. Keys and taps are queued and handed on in the loop, so the screens run
 * on one thread.
 */
public final class MainCanvas extends Canvas implements Runnable {
	MenuScreen menu;
	BoardScreen board;
	boolean running;
	long lastFrame;
	// Each event is {0, key, action} or {1, x, y}.
	Vector events;
	
	public MainCanvas() {
		this.setFullScreenMode(true);
		this.menu = new MenuScreen();
		this.board = new BoardScreen();
		this.running = false;
		this.events = new Vector();
	}
	
	final void start() {
		this.running = true;
		this.lastFrame = System.currentTimeMillis();
		new Thread(this).start();
	}
	
	public void run() {
		while (this.running) {
			final long now = System.currentTimeMillis();
			final long elapsed = now - this.lastFrame;
			this.lastFrame = now;
			try {
				this.tick(elapsed);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(Math.max(10L, 40L - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException ex) {}
		}
	}
	
	/**
	 * One frame: the popup's time runs down, queued input is handed on (a key or tap closes an open
	 * popup and does nothing else), and the current screen is updated.
	 */
	final void tick(final long elapsed) {
		if (GameState.dialogOpen) {
			GameState.popupTime -= (int)elapsed;
			GameState.dialogOpen = (GameState.popupTime > 0);
		}
		while (this.events.size() > 0) {
			final int[] event = (int[])this.events.elementAt(0);
			this.events.removeElementAt(0);
			if (GameState.dialogOpen) {
				GameState.dialogOpen = false;
			}
			else if (event[0] == 0) {
				if (GameState.nextMode == 0) {
					this.menu.handleKey(event[1], event[2]);
				}
				else {
					this.board.handleKey(event[1], event[2]);
				}
			}
			else if (GameState.nextMode == 0) {
				this.menu.handlePointer(event[1], event[2]);
			}
			else {
				this.board.pointerPressed(event[1], event[2]);
			}
		}
		if (GameState.nextMode == 0) {
			this.menu.update(elapsed);
		}
		else {
			this.board.update(elapsed);
		}
	}
	
	protected void paint(final Graphics graphics) {
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (GameState.nextMode == 0 && this.menu.active) {
			this.menu.paint(graphics);
			return;
		}
		if (GameState.nextMode == 0 || GameState.loading) {
			GameState.drawLoading(graphics);
		}
		else {
			this.board.render(graphics);
		}
		GameState.drawOverlay(graphics, 0);
	}
	
	protected void keyPressed(final int key) {
		int action = 0;
		try {
			action = this.getGameAction(key);
		}
		catch (Exception ex) {}
		this.events.addElement(new int[] { 0, key, action });
	}
	
	protected void pointerPressed(final int x, final int y) {
		this.events.addElement(new int[] { 1, x, y });
	}
	
	/**
	 * Opens the pause menu over the board.
	 */
	final void showMenu() {
		this.menu.screenState = 9;
		this.menu.selectedItem = 0;
		this.openMenu();
		GameState.inGame = true;
	}
	
	/**
	 * Leaves the finished level for its results.
	 */
	final void dismiss() {
		this.menu.screenState = 10;
		this.menu.selectedItem = 0;
		this.openMenu();
	}
	
	private void openMenu() {
		GameState.returnMode = 1;
		GameState.nextMode = 0;
		this.menu.active = true;
	}
}
