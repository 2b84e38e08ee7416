import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorAnimation {
	int frameWidth;
	int frameHeight;
	GameCanvas stage;
	int index;
	int mode;
	int frame;
	Image cloudImage;
	int cloudX;
	int animTick;
	int flashTick;
	int state;

	public ActorAnimation(int index, int mode, int frame, int state) {
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.cloudX = 120;
		this.index = index;
		this.mode = mode;
		this.frame = frame;
		this.cloudImage = GraphicsUtil.loadImage("/other/yun.png");
		this.state = state;
	}

	public void updateSize() {
		if (this.mode != 1) {
			this.frameWidth = this.stage.chapterSprites[this.index].frameRects[2 + this.frame][6]
					- this.stage.chapterSprites[this.index].frameRects[2 + this.frame][4];
			this.frameHeight = this.stage.chapterSprites[this.index].frameRects[2 + this.frame][7]
					- this.stage.chapterSprites[this.index].frameRects[2 + this.frame][5];
		} else {
			this.frameWidth = this.stage.chapterSprites[this.index].frameRects[6 + this.frame * 8][6]
					- this.stage.chapterSprites[this.index].frameRects[6 + this.frame * 8][4];
			this.frameHeight = this.stage.chapterSprites[this.index].frameRects[6 + this.frame * 8][7]
					- this.stage.chapterSprites[this.index].frameRects[6 + this.frame * 8][5];
		}
	}

	public void draw(Graphics g) {
		if (this.mode == 5) {
			this.stage.chapterSprites[this.index].draw(-GameCanvas.cameraX, -GameCanvas.cameraY, 2 + this.frame, 0, g);
		}
		else if (this.mode != 1) {
			this.stage.chapterSprites[this.index].draw(0, 0, 1, 0, g);
			g.drawImage(this.cloudImage, this.cloudX, 0, 0);
			this.cloudX -= 4 + this.stage.hero.vx;
			if (this.cloudX < -360) {
				this.cloudX = 240;
			}
			this.stage.chapterSprites[this.index].draw(-GameCanvas.cameraX, -GameCanvas.cameraY, 2 + this.frame, 0, g);
		}
		else if (this.state == 0) {
			this.stage.chapterSprites[this.index].draw(0, 0, 1, 0, g);
			this.stage.chapterSprites[this.index].draw(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY + 10, 2, 0, g);
			this.stage.chapterSprites[this.index].drawFrame(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY + 10,
					2 + this.frame * 5, this.animTick, 0, g);
			this.animTick += 1;
			if (this.animTick > 15) {
				this.animTick = 0;
			}
			if (this.frame == 0)
				this.stage.chapterSprites[this.index].draw(0 - GameCanvas.cameraX,
						0 - GameCanvas.cameraY, 6, 0, g);
			else if (this.frame == 1) {
				this.stage.chapterSprites[this.index].draw(0 - GameCanvas.cameraX,
						0 - GameCanvas.cameraY, 14, 0, g);
			}
		}
		else if (this.state == 1) {
			this.stage.chapterSprites[this.index].drawFrame(0 - GameCanvas.cameraX,
					0 - GameCanvas.cameraY, 4 + this.frame * 5, this.flashTick, 0, g);
			this.flashTick += 1;
			if (this.flashTick > 28)
				this.flashTick = 0;
		}
	}
}
