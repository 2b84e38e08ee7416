import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

// Runs the real MIDlet under MicroEmulator's headless device and steps its canvas frame by
// frame: one pass of the game loop (GameCanvas.run), then one paint, as the phone does.
class Game {
	/**
	 * Boot runs Headless.main once per JVM, whichever Game or test calls it first.
	 */
	static boolean booted;

	MainMIDlet midlet;
	MIDletContext context;
	GameCanvas canvas;
	Image screen = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	Graphics g = this.screen.getGraphics();

	static {
		boot();
	}

	// starts MicroEmulator's headless device, once; a test that needs it before its first Game calls this
	static void boot() {
		if (!booted) {
			booted = true;
			Headless.main(new String[0]);
		}
	}

	Game() {
		// With stopped set, the canvas's own loop ends after its current pass.
		GameCanvas.stopped = true;
		GameCanvas.soundOff = false;
		GameCanvas.cameraX = 0;
		GameCanvas.cameraY = -160;
		// This snapshot lets the constructor find the threads that startApp creates.
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		this.midlet = new MainMIDlet();
		this.context = MIDletBridge.getMIDletContext(this.midlet);
		this.midlet.startApp();
		this.canvas = this.midlet.canvas;
		// the emulator shows the canvas on its event thread
		long shown = System.currentTimeMillis() + 5000;
		while (Display.getDisplay(this.midlet).getCurrent() != this.canvas && System.currentTimeMillis() < shown) {
			Thread.yield();
		}
		// the canvas's own loop sees `stopped` and ends; from here on the test steps it
		Set started = new HashSet(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		for (Object thread : started) {
			Thread t = (Thread) thread;
			// Only non-daemon threads with default Thread- names are joined.
			if (!t.isDaemon() && t.getName().startsWith("Thread-")) {
				join(t);
			}
		}
	}

	static void join(Thread t) {
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	Random seeded;
	Throwable loopFailure;
	PrintStream quiet = new PrintStream(new ByteArrayOutputStream());

	// one pass of the game loop and one paint
	void step() {
		// the loop waits out its frame delay after each pass: the test wakes it at once and
		// keeps the trace of that interrupted wait off the log
		this.canvas.frameDelay = 60000;
		GameCanvas.stopped = false;
		// the emulator runs a MIDlet's threads in its context, where they find its resources
		Thread loop = new Thread() {
			public void run() {
				MIDletBridge.setThreadMIDletContext(Game.this.context);
				Game.this.canvas.run();
			}
		};
		loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Game.this.loopFailure = e;
			}
		});
		loop.start();
		// The wait also ends if the loop thread dies, and a failure is then reported below.
		while (loop.isAlive() && loop.getState() != Thread.State.TIMED_WAITING) {
			Thread.yield();
		}
		// Stopped is set before the interrupt so the woken loop does not start another pass.
		GameCanvas.stopped = true;
		PrintStream err = System.err;
		System.setErr(this.quiet);
		loop.interrupt();
		join(loop);
		System.setErr(err);
		if (this.loopFailure != null) {
			throw new AssertionError("the game loop failed", this.loopFailure);
		}
		// each level that loads draws on the same numbers, so every run plays the same
		if (this.canvas.random != this.seeded) {
			this.canvas.random = this.seeded = new Random(1);
		}
		// The clip is reset because the previous paint may have left it narrowed.
		this.g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		this.canvas.paint(this.g);
	}

	void steps(int n) {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	interface Until {
		boolean done();
	}

	// steps until the condition holds; fails after `limit` frames
	void stepUntil(Until until, int limit) {
		for (int i = 0; i < limit; i++) {
			if (until.done()) {
				return;
			}
			step();
		}
		// After limit steps, the condition gets one more check.
		if (!until.done()) {
			throw new AssertionError("not reached in " + limit + " frames (state " + this.canvas.state + ")");
		}
	}

	// from the music prompt (music on) through the logo intro to the main menu
	Game toMenu() {
		press(-7);
		stepUntil(() -> this.canvas.state == 1, 200);
		return this;
	}

	// new game from the menu, the first story skipped, into the first level with its
	// opening dialog answered
	Game toLevel() {
		toMenu();
		press(-5);
		stepUntil(() -> this.canvas.state == 9, 300);
		press(-7);
		stepUntil(() -> this.canvas.state == 3, 300);
		play(() -> !this.canvas.dialogActive, 300);
		return this;
	}

	void press(int key) {
		this.canvas.keyPressed(key);
		this.canvas.keyReleased(key);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so results compare as plain 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	// A player who never dies: story pages are turned with 5, dialogs answered with 5, and in
	// a level the hero walks up to the nearest foe and hits it, or walks on to the right.
	int heldKey;

	void play(Until until, int limit) {
		for (int i = 0; i < limit && !until.done(); i++) {
			GameCanvas c = this.canvas;
			// Presses are spaced every 4 frames for story pages and every 3 for dialogs.
			if (c.state == 9 && i % 4 == 0) {
				press(-5);
			} else if (c.state == 3 && c.dialogActive && i % 3 == 0) {
				press(-5);
			} else if (c.state == 3 && !c.dialogActive) {
				// Refilling health every frame keeps the hero alive.
				c.hero.health = c.hero.maxHealth;
				playLevel(i);
			}
			step();
		}
		if (!until.done()) {
			GameCanvas c = this.canvas;
			throw new AssertionError("not reached in " + limit + " frames: state " + c.state + " chapter " + c.chapter
					+ " section " + c.section + " area " + c.subStep + " kills " + c.eventCount + " phase " + c.phase
					+ " dialog " + c.dialogActive + " hero " + (c.hero == null ? "-" : c.hero.x + "," + c.hero.y + " action " + c.hero.action));
		}
	}

	void playLevel(int frame) {
		GameCanvas c = this.canvas;
		Actor hero = c.hero;
		Actor target = null;
		int targetX = 0;
		int targetY = 0;
		// Chapter 0, section 2, area 1 uses its own targets, which depend on whether the hero is
		// in action 31, 29 or 12.
		boolean truck = c.chapter == 0 && c.section == 2 && c.subStep == 1;
		boolean grenade = hero.action == 31 || hero.action == 29 || hero.action == 12;
		for (int i = 0; i < c.actors.size(); i++) {
			Actor a = (Actor) c.actors.elementAt(i);
			// the hero walks from mapLeft + 20 to mapRight - 20 and reaches what lies within 9 of that
			boolean open = a.x > c.mapLeft + 10 && a.x < c.mapRight - 10;
			boolean foe = (a.group == 2 || a.group == 1 && a.health > 0 && c.chapter != 2 && c.chapter != 5 && !truck)
					&& a.action != 6 && a.action != 7 && a.action != 16 && a.health > 0;
			if (truck && !grenade) {
				foe = a.group == 3 && a.action == 19 || a.group == 11 && a.action == 0 || a.group == 2 && a.typeId != 5 && a.action != 6 && a.action != 7;
			}
			if (truck && grenade) {
				foe = false;
			}
			if (foe && open && (target == null || Math.abs(a.x - hero.x) < Math.abs(target.x - hero.x))) {
				target = a;
			}
		}
		int key = 0;
		if (truck && grenade) {
			targetX = 548;
			targetY = 80;
		} else if (target != null) {
			// The hero stops 28 pixels to the near side of a foe. For group 3 figures he walks
			// onto them.
			targetX = target.x + (target.x > hero.x ? -28 : 28);
			targetY = target.y;
			if (target.group == 3) {
				targetX = target.x;
			}
		} else {
			targetX = c.mapRight;
			targetY = hero.y;
		}
		// The target is clamped to the hero's walkable range, so he never pushes against a map
		// edge.
		targetX = Math.max(c.mapLeft + 20, Math.min(c.mapRight - 20, targetX));
		if (c.chapter == 2 && c.section == 0) {
			// In chapter 2, section 0, the hero stays in place, faces right and strikes.
			targetX = hero.x;
		}
		int dx = targetX - hero.x;
		int dy = targetY - hero.y;
		// Vertical moves come first, and none pushes past the band edge it is already on.
		if (Math.abs(dy) > 5 && (hero.y > Actor.GROUND_TOP || dy > 0) && (hero.y < Actor.GROUND_BOTTOM || dy < 0)) {
			key = dy < 0 ? -1 : -2;
		} else if (Math.abs(dx) > 9) {
			key = dx < 0 ? -3 : -4;
		}
		// a walk keeps its way until the key is let go
		if (key != this.heldKey) {
			if (this.heldKey != 0) {
				this.canvas.keyReleased(this.heldKey);
				// A change of direction releases the held key this frame and presses the new one
				// on a later frame. Key is zeroed so no strike follows in the same frame.
				key = 0;
			} else {
				this.canvas.keyPressed(key);
			}
			this.heldKey = key;
		}
		// Turning or striking happens only every second frame.
		if (key == 0 && frame % 2 == 0) {
			boolean right = truck && grenade || c.chapter == 2 && c.section == 0 || target != null && target.x > hero.x;
			if (right != (hero.dir == 1)) {
				press(right ? -4 : -3);
			} else if (target != null || truck && grenade || c.chapter == 2 && c.section == 0) {
				press(-5);
			}
		}
	}
}
