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
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// style 1, the only one the canvas asks for, is a plain bar
	public static void drawBar(Graphics g, int rgb, int x, int y, int w, int h, int style) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}
}
