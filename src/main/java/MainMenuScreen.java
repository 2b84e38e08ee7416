/*
 * Keys move a wrapping selection over five items. Fire either sets state for the canvas, opens the
 * controls help, flips the shared soundOff flag, or exits through the MIDlet. paint draws the help
 * box while it is open; otherwise it draws the list, with frame 0 of the sheet beside the selected
 * item. Once state leaves -1, only dismissing the help still reacts to keys.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The title menu, drawn over /other/MAIN.png. The canvas reads `state` (-1 choosing,
// 0 new game, 1 continue) and `menuIndex` (3 is the music switch) after each key.
public class MainMenuScreen {
	static final String[] ITEMS = { "新游戏", "继续游戏", "帮助", "音乐：开", "退出" };
	static final String MUSIC_OFF = "音乐：关";
	static final int FIRST_Y = 120;
	static final int ITEM_GAP = 28;

	int state = -1;
	int menuIndex;
	AnimationSheet sheet;
	MainMIDlet midlet;
	Font font;
	// the controls help while it is shown, else null
	WrappedText helpText;

	public MainMenuScreen(AnimationSheet sheet, MainMIDlet midlet) {
		this.sheet = sheet;
		this.midlet = midlet;
		// System face, plain style, small size.
		this.font = Font.getFont(0, 0, 8);
	}

	public void onKey(int keyCode) {
		// While the help shows, any key only closes it.
		if (this.helpText != null) {
			this.helpText = null;
			return;
		}
		if (this.state != -1) {
			return;
		}
		if (keyCode == GameCanvas.KEY_NUM2 || keyCode == GameCanvas.KEY_UP) {
			// Adding length - 1 instead of subtracting 1 keeps the result non-negative: up from 0
			// gives (0 + 4) % 5 = 4.
			this.menuIndex = (this.menuIndex + ITEMS.length - 1) % ITEMS.length;
		} else if (keyCode == GameCanvas.KEY_NUM8 || keyCode == GameCanvas.KEY_DOWN) {
			this.menuIndex = (this.menuIndex + 1) % ITEMS.length;
		} else if (keyCode == GameCanvas.KEY_NUM5 || keyCode == GameCanvas.KEY_FIRE) {
			switch (this.menuIndex) {
			case 0:
				this.state = 0;
				break;
			case 1:
				this.state = 1;
				break;
			case 2:
				this.helpText = new WrappedText(new GameScript().controlsHelp, this.font, 200, 0);
				break;
			case 3:
				GameCanvas.soundOff = !GameCanvas.soundOff;
				break;
			case 4:
				this.midlet.exit();
				break;
			default:
				break;
			}
		}
	}

	public void paint(Graphics g) {
		g.setFont(this.font);
		if (this.helpText != null) {
			// Each row takes 20 pixels, plus 10 above and below, so 5 rows give a box of 120
			// centered on CENTER_Y.
			int boxHeight = this.helpText.rowCount * 20 + 20;
			g.setColor(0);
			g.fillRect(10, GameCanvas.CENTER_Y - boxHeight / 2, 220, boxHeight);
			this.helpText.drawAligned(g, GameCanvas.CENTER_X, GameCanvas.CENTER_Y - boxHeight / 2 + 10, 20, 1);
			g.setColor(0xffffff);
			g.drawString("返回", GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT - 4, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		for (int i = 0; i < ITEMS.length; i++) {
			String name = ITEMS[i];
			// Item 3's label follows soundOff on every paint, so a switch shows on the next frame.
			if (i == 3 && GameCanvas.soundOff) {
				name = MUSIC_OFF;
			}
			int y = FIRST_Y + i * ITEM_GAP;
			if (i == this.menuIndex) {
				// The marker sits 12 pixels left of the centered label, halfway down the text.
				this.sheet.draw(GameCanvas.CENTER_X - this.font.stringWidth(name) / 2 - 12, y + this.font.getHeight() / 2, 0, 0, g);
				g.setColor(0xffff00);
			} else {
				g.setColor(0xffffff);
			}
			g.drawString(name, GameCanvas.CENTER_X, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
