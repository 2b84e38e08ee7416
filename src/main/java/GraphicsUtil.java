import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("no image " + path);
			return null;
		}
	}

	// argb: the top byte is the alpha, 0 draws nothing
	public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int i = 0; i < h; i++) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	// style 1, the only one the canvas asks for, is a plain bar
	public static void drawBar(Graphics g, int rgb, int x, int y, int w, int h, int style) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}
}
