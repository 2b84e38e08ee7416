/*
 * Draws one chapter's layered scenery from an entry of the game's chapterSprites, picking layers
 * by chapter, section and state, and sizes itself from that sheet's frame rectangles. The
 * constructor does not set game, so game must be assigned before updateSize or draw is called.
 * Each draw call also advances per-instance counters (cloudX, animTick, flashTick), so the
 * animation speed follows the rate at which draw is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorAnimation {
	int frameWidth;
	int frameHeight;
	GameCanvas game;
	int sheetIndex;
	int chapter;
	int section;
	Image cloudImage;
	int cloudX;
	int animTick;
	int flashTick;
	int state;

	public ActorAnimation(int sheetIndex, int chapter, int section, int state) {
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.cloudX = 120;
		this.sheetIndex = sheetIndex;
		this.chapter = chapter;
		this.section = section;
		this.cloudImage = GraphicsUtil.loadImage("/other/yun.png");
		this.state = state;
	}

	/**
	 * Width and height are the corner differences [6]-[4] and [7]-[5] of one frame rectangle. That
	 * rectangle is row 2+section for most chapters and row 6+section*8 for chapter 1, so section 1
	 * reads row 3 or row 14.
	 */
	public void updateSize() {
		if (this.chapter != 1) {
			this.frameWidth = this.game.chapterSprites[this.sheetIndex].frameRects[2 + this.section][6]
					- this.game.chapterSprites[this.sheetIndex].frameRects[2 + this.section][4];
			this.frameHeight = this.game.chapterSprites[this.sheetIndex].frameRects[2 + this.section][7]
					- this.game.chapterSprites[this.sheetIndex].frameRects[2 + this.section][5];
		} else {
			this.frameWidth = this.game.chapterSprites[this.sheetIndex].frameRects[6 + this.section * 8][6]
					- this.game.chapterSprites[this.sheetIndex].frameRects[6 + this.section * 8][4];
			this.frameHeight = this.game.chapterSprites[this.sheetIndex].frameRects[6 + this.section * 8][7]
					- this.game.chapterSprites[this.sheetIndex].frameRects[6 + this.section * 8][5];
		}
	}

	public void draw(Graphics g) {
		// Chapter 5 draws only the camera-shifted layer, with no fixed backdrop and no cloud.
		if (this.chapter == 5) {
			this.game.chapterSprites[this.sheetIndex].draw(-GameCanvas.cameraX, -GameCanvas.cameraY, 2 + this.section, 0, g);
		}
		else if (this.chapter != 1) {
			this.game.chapterSprites[this.sheetIndex].draw(0, 0, 1, 0, g);
			g.drawImage(this.cloudImage, this.cloudX, 0, 0);
			// The cloud moves left by 4 plus the hero's vx on each draw, and restarts at the right
			// screen edge once it passes -360.
			this.cloudX -= 4 + this.game.hero.vx;
			if (this.cloudX < -360) {
				this.cloudX = GameCanvas.SCREEN_WIDTH;
			}
			this.game.chapterSprites[this.sheetIndex].draw(-GameCanvas.cameraX, -GameCanvas.cameraY, 2 + this.section, 0, g);
		}
		else if (this.state == 0) {
			this.game.chapterSprites[this.sheetIndex].draw(0, 0, 1, 0, g);
			this.game.chapterSprites[this.sheetIndex].draw(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY + 10, 2, 0, g);
			this.game.chapterSprites[this.sheetIndex].drawFrame(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY + 10,
					2 + this.section * 5, this.animTick, 0, g);
			this.animTick += 1;
			// animTick runs from 0 to 15, so the animated frame repeats every 16 draws.
			if (this.animTick > 15) {
				this.animTick = 0;
			}
			if (this.section == 0)
				this.game.chapterSprites[this.sheetIndex].draw(0 - GameCanvas.cameraX,
						0 - GameCanvas.cameraY, 6, 0, g);
			else if (this.section == 1) {
				this.game.chapterSprites[this.sheetIndex].draw(0 - GameCanvas.cameraX,
						0 - GameCanvas.cameraY, 14, 0, g);
			}
		}
		else if (this.state == 1) {
			this.game.chapterSprites[this.sheetIndex].drawFrame(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY, 4 + this.section * 5, this.flashTick, 0, g);
			this.flashTick += 1;
			// flashTick runs from 0 to 28, a 29-draw cycle.
			if (this.flashTick > 28)
				this.flashTick = 0;
		}
	}
}
