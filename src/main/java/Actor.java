/*
 * Holds a figure's place, action and combat numbers. The constructor reads position, action,
 * facing, group and drop code from a level row, and init() loads health, damage and coins before
 * restarting the action. tick() moves the figure by its velocity and clamps it to the ground band,
 * and for group 0 keeps it within 20 of the map edges. draw() advances one animation step per call
 * and sets animDone after the last one. updateBounds() turns the next step's frame rectangles into
 * world boxes, which overlaps and isNear compare. The game field must be set before tick, draw or
 * the box methods run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// A figure in a level, built from its row
// {typeId, tileX, tileY, 0, action, dir, group, dropCode, health, damage, coinValue}.
public class Actor {
	// the band of the map that figures stand on
	static final int GROUND_TOP = 48;
	static final int GROUND_BOTTOM = 144;

	GameCanvas game;
	int[] row;
	int typeId;
	int x;
	int y;
	int action;
	int dir;
	int group;
	int dropCode;
	int health;
	int maxHealth;
	int mp;
	int maxMp;
	int damage;
	int coinValue;
	int hitsLeft;
	int counter;
	int animFrame;
	int riseCount;
	boolean tookHit;
	int vx;
	int vy;
	int step;
	boolean animDone;
	int transform;
	int facing;
	int[] hitbox = new int[4];
	// null while the frame has no attack box
	int[] attackBox;

	public Actor(int[] row) {
		this.row = row;
		this.typeId = row[0];
		// Tiles are 16 pixels, so a row with tileX 3 puts the figure at x 48.
		this.x = row[1] * 16;
		this.y = row[2] * 16;
		this.action = row[4];
		this.dir = row[5];
		// A dir of 0 faces left by mirroring the sprite; any other dir draws it unmirrored.
		this.transform = this.dir == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		this.group = row[6];
		this.dropCode = row[7];
	}

	public void init() {
		this.health = this.row[8];
		this.maxHealth = this.row[8];
		this.damage = this.row[9];
		this.coinValue = this.row[10];
		setAction(this.action);
	}

	/**
	 * Restarts the animation and stops movement, so a caller that wants motion sets the velocity
	 * after this call.
	 */
	public void setAction(int action) {
		this.action = action;
		this.step = 0;
		this.animDone = false;
		this.animFrame = 0;
		this.riseCount = 0;
		this.vx = 0;
		this.vy = 0;
	}

	public void setPose(int pose) {
		this.dir = pose;
		this.transform = pose == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
	}

	public void setVelocity(int vx, int vy) {
		this.vx = vx;
		this.vy = vy;
	}

	public void tick() {
		this.x += this.vx;
		this.y += this.vy;
		// A figure at y 150 is put back to 144 and loses its vertical speed; it can still slide
		// sideways.
		if (this.y < GROUND_TOP) {
			this.y = GROUND_TOP;
			this.vy = 0;
		} else if (this.y > GROUND_BOTTOM) {
			this.y = GROUND_BOTTOM;
			this.vy = 0;
		}
		// Only group 0 is held inside mapLeft + 20 .. mapRight - 20; other groups can pass the map
		// edges.
		if (this.group == 0) {
			if (this.x < this.game.mapLeft + 20) {
				this.x = this.game.mapLeft + 20;
			} else if (this.x > this.game.mapRight - 20) {
				this.x = this.game.mapRight - 20;
			}
		}
	}

	public void draw(Graphics g) {
		AnimationSheet sheet = this.game.chapterSprites[this.typeId];
		short[] steps = sheet.sequences[this.action];
		// Wraps a step left past the end of a shorter sequence when the action was assigned
		// without setAction.
		if (this.step >= steps.length) {
			this.step = 0;
		}
		sheet.draw(this.x - GameCanvas.cameraX, this.y - GameCanvas.cameraY, steps[this.step], this.transform, g);
		// The step advances after drawing, so a 4-step animation sets animDone on the fourth call
		// and wraps to 0.
		++this.step;
		if (this.step >= steps.length) {
			this.step = 0;
			this.animDone = true;
		}
	}

	// the boxes of the step about to be drawn, in world coordinates, mirrored with the frame
	public void updateBounds() {
		AnimationSheet sheet = this.game.chapterSprites[this.typeId];
		short[] steps = sheet.sequences[this.action];
		int[] rect = sheet.frameRects[steps[this.step < steps.length ? this.step : 0]];
		placeBox(rect, 4, this.hitbox);
		// Frame rectangles of 12 or more values carry an attack box in [8..11]; the array is kept
		// and reused once made.
		if (rect.length >= 12) {
			if (this.attackBox == null) {
				this.attackBox = new int[4];
			}
			placeBox(rect, 8, this.attackBox);
		} else {
			this.attackBox = null;
		}
	}

	/**
	 * Mirrored, the offsets are negated and swapped so box[0] stays the left edge: offsets 10..34
	 * at x 200 give 166..190.
	 */
	void placeBox(int[] rect, int at, int[] box) {
		if (this.transform == Sprite.TRANS_MIRROR) {
			box[0] = this.x - rect[at + 2];
			box[2] = this.x - rect[at];
		} else {
			box[0] = this.x + rect[at];
			box[2] = this.x + rect[at + 2];
		}
		box[1] = this.y + rect[at + 1];
		box[3] = this.y + rect[at + 3];
	}

	// this one's attack box meets the other's body
	public boolean overlaps(Actor other) {
		// Both figures are refreshed first, so the test uses each one's current place and step.
		updateBounds();
		other.updateBounds();
		int[] attack = this.attackBox;
		return attack != null && rectsOverlap(attack[0], attack[1], attack[2], attack[3],
				other.hitbox[0], other.hitbox[1], other.hitbox[2], other.hitbox[3]);
	}

	// the two bodies meet
	public boolean isNear(Actor other) {
		updateBounds();
		other.updateBounds();
		return rectsOverlap(this.hitbox[0], this.hitbox[1], this.hitbox[2], this.hitbox[3],
				other.hitbox[0], other.hitbox[1], other.hitbox[2], other.hitbox[3]);
	}

	public boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		// The comparisons are strict, so boxes that only share an edge do not meet.
		return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
	}
}
