import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimationSheet {
	Image image;
	// per frame: sx, sy, w, h (its picture in the image), x1, y1, x2, y2 (its box around
	// the point it is drawn at), then where it has one an attack box x1, y1, x2, y2
	int[][] frameRects;
	// per animation: the frame of each step
	short[][] sequences;

	public AnimationSheet(ResourceReader reader, int imageIndex) {
		this.image = reader.getImage(imageIndex);
		this.frameRects = new int[reader.frames.size()][];
		reader.frames.copyInto(this.frameRects);
		this.sequences = new short[reader.animations.size()][];
		reader.animations.copyInto(this.sequences);
	}

	// the picture goes at the box's top left; mirrored, at its top right
	public void draw(int x, int y, int frame, int transform, Graphics g) {
		int[] rect = this.frameRects[frame];
		if (rect[2] <= 0 || rect[3] <= 0) {
			return;
		}
		int left = transform == Sprite.TRANS_MIRROR ? x - rect[4] - rect[2] : x + rect[4];
		g.drawRegion(this.image, rect[0], rect[1], rect[2], rect[3], transform, left, y + rect[5], Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(int x, int y, int animation, int step, int transform, Graphics g) {
		draw(x, y, this.sequences[animation][step], transform, g);
	}
}
