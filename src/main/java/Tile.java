/**
 * One piece of the board: its type, overlay and artefact piece number, where it stands and where
 * it is drawn while it falls, glides in a swap or plays its removal.
 */
public final class Tile {
	static int originX;
	static int originY;
	static int cellWidth;
	static int cellHeight;
	/**
	 * Falls cover 0.25 px and swap glides 0.1 px a millisecond, in 16.16.
	 */
	static final int FALL_SPEED = 16384;
	static final int GLIDE_SPEED = 6554;
	/**
	 * Removal shows frames 1 to REMOVAL_FRAMES of chips_die.png for FRAME_TIME ms each.
	 */
	static final int REMOVAL_FRAMES = 3;
	static final int FRAME_TIME = 80;
	byte type;
	byte chipId;
	byte bonus;
	short delay;
	int col;
	int row;
	int drawX;
	int drawY;
	int frame;
	boolean swapping;
	boolean hidden;
	boolean hitFlash;
	int hitPoints;
	boolean shattering;
	boolean fading;
	boolean refreshPending;
	// 16.16 position, the rows still to fall, the swap target, and the removal's progress.
	int posX;
	int posY;
	int fallRows;
	boolean gliding;
	int targetCol;
	int targetRow;
	int removalTime;
	boolean removed;
	
	/**
	 * Cell (col, row), both 1..8 on the playfield, is drawn at x + (col − 1)·width,
	 * y + (row − 1)·height.
	 */
	static void configure(final int x, final int y, final int width, final int height) {
		originX = x;
		originY = y;
		cellWidth = width;
		cellHeight = height;
	}
	
	final void setType(final byte type, final int col, final int row, final byte bonus) {
		this.type = type;
		this.bonus = bonus;
		this.col = col;
		this.row = row;
		this.posX = originX + (col - 1) * cellWidth << 16;
		this.posY = originY + (row - 1) * cellHeight << 16;
		this.drawX = this.posX >> 16;
		this.drawY = this.posY >> 16;
		this.delay = 0;
		this.frame = 0;
		this.fallRows = 0;
		this.gliding = false;
		this.hidden = false;
		this.hitFlash = false;
		this.shattering = false;
		this.fading = false;
		this.removed = false;
		this.removalTime = 0;
	}
	
	/**
	 * After delay ms the tile falls rows rows from the cell it stands in.
	 */
	final void setFallRows(final int rows) {
		this.fallRows = rows;
	}
	
	/**
	 * Glides to a neighbouring cell, with swapping set until the board clears it.
	 */
	final void moveTo(final int col, final int row) {
		this.targetCol = col;
		this.targetRow = row;
		this.gliding = true;
		this.swapping = true;
	}
	
	/**
	 * Advances the delay, the fall, the glide and the removal by dt ms; true while any of them
	 * goes on.
	 */
	final boolean step(final long dt) {
		int time = (int)dt;
		if (this.hidden && !this.removed) {
			// A layer of the overlay goes instead of the tile.
			if (this.bonus > 0) {
				this.bonus -= 15;
				this.hitPoints = this.bonus / 15;
				this.hitFlash = true;
				this.hidden = false;
				return true;
			}
			this.removalTime += time;
			this.frame = Math.min(REMOVAL_FRAMES, 1 + this.removalTime / FRAME_TIME);
			if (this.removalTime >= REMOVAL_FRAMES * FRAME_TIME) {
				this.removed = true;
				this.shattering = true;
			}
			return true;
		}
		if (this.fallRows == 0 && !this.gliding) {
			return false;
		}
		if (this.delay > 0) {
			if (time < this.delay) {
				this.delay -= time;
				return true;
			}
			time -= this.delay;
			this.delay = 0;
		}
		if (this.fallRows > 0) {
			this.fading = true;
			final int landingY = originY + (this.row + this.fallRows - 1) * cellHeight << 16;
			this.posY = approach(this.posY, landingY, FALL_SPEED * time);
			if (this.posY == landingY) {
				// Landed: the board takes this tile's type into its cell on the next frame, which
				// still counts as moving.
				this.row += this.fallRows;
				this.fallRows = 0;
				this.fading = false;
				this.refreshPending = true;
				this.drawY = this.posY >> 16;
				return true;
			}
		}
		else {
			final int targetX = originX + (this.targetCol - 1) * cellWidth << 16;
			final int targetY = originY + (this.targetRow - 1) * cellHeight << 16;
			this.posX = approach(this.posX, targetX, GLIDE_SPEED * time);
			this.posY = approach(this.posY, targetY, GLIDE_SPEED * time);
			if (this.posX == targetX && this.posY == targetY) {
				this.col = this.targetCol;
				this.row = this.targetRow;
				this.gliding = false;
			}
		}
		this.drawX = this.posX >> 16;
		this.drawY = this.posY >> 16;
		return this.fallRows > 0 || this.gliding;
	}
	
	private static int approach(final int from, final int to, final int by) {
		return (from < to) ? Math.min(from + by, to) : Math.max(from - by, to);
	}
}
