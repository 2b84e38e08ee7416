import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// A data pack is a text resource, one item a line:
//   image PATH                         a PNG of the pack
//   f sx sy w h x1 y1 x2 y2 [ax1 ay1 ax2 ay2]
//                                      a frame: the picture (sx,sy,w,h) in the image, its box
//                                      x1,y1,x2,y2 around the point it is drawn at, and an
//                                      attack box (or another pair of corners) where it has one
//   a F F F ...                        an animation: the frame of each step
// Lines starting with '#' are comments. Frames and animations are numbered in order.
public class ResourceReader {
	Vector images = new Vector();
	Vector frames = new Vector();
	Vector animations = new Vector();

	public void open(String path) {
		this.images.removeAllElements();
		this.frames.removeAllElements();
		this.animations.removeAllElements();
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			System.out.println("no pack " + path);
			return;
		}
		String text;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			System.out.println("cannot read pack " + path);
			return;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			readLine(text.substring(start, end).trim());
			start = end + 1;
		}
	}

	void readLine(String line) {
		if (line.length() == 0 || line.charAt(0) == '#') {
			return;
		}
		Vector words = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				words.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		String kind = (String) words.elementAt(0);
		if (kind.equals("image")) {
			this.images.addElement(GraphicsUtil.loadImage((String) words.elementAt(1)));
		} else if (kind.equals("f")) {
			int[] frame = new int[words.size() - 1];
			for (int i = 0; i < frame.length; i++) {
				frame[i] = Integer.parseInt((String) words.elementAt(i + 1));
			}
			this.frames.addElement(frame);
		} else if (kind.equals("a")) {
			short[] steps = new short[words.size() - 1];
			for (int i = 0; i < steps.length; i++) {
				steps[i] = Short.parseShort((String) words.elementAt(i + 1));
			}
			this.animations.addElement(steps);
		}
	}

	public Image getImage(int n) {
		return (Image) this.images.elementAt(n);
	}
}
