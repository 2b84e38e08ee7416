/*
 * Shows the game: the first startApp builds one GameCanvas and later calls show the same one
 * again, while exit sets the canvas's static stopped flag before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
	GameCanvas canvas;

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopped = true;
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
