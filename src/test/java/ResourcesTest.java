/*
 * Checks what the game draws and what its resource packs hold, by reading pixels of the harness's
 * screen image and by loading packs through ResourceReader and AnimationSheet. count, reddish,
 * assertBlackOver, letters, hud and blackEnd turn screen regions into numbers or strings for the
 * tests to compare, and the colours are masked to 24 bits first. The pack tests parse each PACKS
 * entry, such as "/UIData f0 a0-2:4", into checks on frameRects and sequences. The last test
 * writes a temporary pack file to the class path to test the parser, then opens a pack name that
 * does not exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ResourcesTest {
	// the placeholder art's colours
	static final int SKY = 0x6a9a50, PANEL = 0x202830, BAR = 0x607080, STAR = 0x8c8c8c, DIGIT = 0xe0e0ff, RED = 0xff0000;

	static int count(Game game, int x, int y, int w, int h, IntPredicate colour) {
		int[] px = new int[w * h];
		// getRGB copies the w by h block with scan length w, so row r of the region starts at px[r
		// * w].
		game.screen.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int c : px) {
			n += colour.test(c & 0xffffff) ? 1 : 0;
		}
		return n;
	}

	static boolean reddish(int c) {
		// c has already been masked to 24 bits, so c >> 16 is the red channel alone.
		return (c >> 16) > 0x80 && (c >> 8 & 0xff) < 0x40 && (c & 0xff) < 0x40;
	}

	// black at alpha a over rgb, channel by channel, within rounding
	static void assertBlackOver(int rgb, int alpha, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// With channel 0x6a (106) under alpha 0x88 (136), the expected value is 106 * 119 /
			// 255 = 49; a difference of up to 3 is accepted.
			int expected = (rgb >> shift & 0xff) * (255 - alpha) / 255;
			assertTrue(Integer.toHexString(actual), Math.abs((actual >> shift & 0xff) - expected) <= 3);
		}
	}

	static String letters(Game game) {
		return String.format("%x %x %x", game.pixel(67, 160), game.pixel(119, 160), game.pixel(171, 160));
	}

	@Test
	public void theLogoIntroShowsItsFramesThenTheMenu() {
		Game game = new Game();
		game.press(-7);
		game.steps(10);
		// logo frame 0, 200 x 100, centred
		assertEquals(400, count(game, 20, 110, 200, 1, p -> p == 0xd8c8a0) + count(game, 20, 209, 200, 1, p -> p == 0xd8c8a0));
		// The rows just above and below the logo and the pixels just outside two of its corners
		// must be black.
		assertEquals(0, count(game, 0, 109, 240, 1, p -> p != 0) + count(game, 0, 210, 240, 1, p -> p != 0) + game.pixel(19, 110) + game.pixel(220, 209));
		// the letters: frame 6 green, 1 and 2 red; then 3..5 blue; then 6..8 green
		assertEquals("30a040 e04040 e04040", letters(game));
		game.steps(10);
		assertEquals("3060c0 3060c0 3060c0", letters(game));
		game.steps(30);
		assertEquals("30a040 30a040 30a040", letters(game));
		game.steps(10);
		assertEquals(10, game.canvas.state);
		game.step();
		assertEquals(1, game.canvas.state);
	}

	@Test
	public void theLoadingScreenFillsItsBarAndNamesTheSection() {
		Game game = new Game().toMenu();
		game.press(-5);
		game.stepUntil(() -> game.canvas.state == 2, 20);
		while (game.canvas.state == 2) {
			int p = game.canvas.loadProgress;
			// The bar is 238 pixels wide and 3 rows high, so progress p shows 3 * (p - 1) red
			// pixels, e.g. 297 at p 100; the two ends of the range are not checked.
			if (p > 1 && p < 239) {
				assertEquals(3 * (p - 1), count(game, 1, 281, 238, 3, c -> c == RED));
			}
			// The first load, into the story, draws no red text in y 150..189.
			assertEquals(0, count(game, 0, 150, 240, 40, ResourcesTest::reddish));
			game.step();
		}
		assertEquals(9, game.canvas.state);
		game.press(-7);
		game.stepUntil(() -> game.canvas.state == 2 && game.canvas.loadProgress > 8, 20);
		// Loading a level uses loadType 1, which names the section in red within y 158..177 and
		// draws none from 180 down.
		assertEquals(1, game.canvas.loadType);
		assertTrue(count(game, 0, 158, 240, 20, ResourcesTest::reddish) > 100);
		assertEquals(0, count(game, 0, 180, 240, 80, ResourcesTest::reddish));
	}

	@Test
	public void theStoryScreenDrawsItsPanelAndRevealsTheTextRowByRow() {
		Game game = new Game().toMenu();
		game.press(-5);
		game.stepUntil(() -> game.canvas.state == 9, 100);
		// Both corners are sampled; their OR must equal the panel colour.
		assertEquals(PANEL, game.pixel(0, 0) | game.pixel(239, 319));
		game.stepUntil(() -> game.canvas.subState == 0, 10);
		game.steps(8);
		assertEquals(0, game.canvas.textIndex);
		// Text rows are 20 pixels high from y 200: textIndex 0 fills only the first row, index 1
		// the next, and index 3 the row at 260.
		assertTrue(count(game, 0, 200, 240, 20, c -> c != PANEL) > 0);
		assertEquals(0, count(game, 0, 220, 240, 60, c -> c != PANEL));
		game.stepUntil(() -> game.canvas.textIndex == 1, 20);
		game.steps(8);
		assertTrue(count(game, 0, 220, 240, 20, c -> c != PANEL) > 0);
		game.stepUntil(() -> game.canvas.subState == 1, 60);
		assertEquals(3, game.canvas.textIndex);
		assertTrue(count(game, 0, 260, 240, 20, c -> c != PANEL) > 0);
		game.press(-5);
		assertEquals(4, game.canvas.textIndex);
		game.stepUntil(() -> game.canvas.state == 2, 20);
		assertEquals(1, game.canvas.loadType);
	}

	@Test
	public void aLevelDrawsItsSkyTheDriftingCloudAndScrollsTheMapWithinItsSize() {
		Game game = new Game().toLevel();
		GameCanvas c = game.canvas;
		assertEquals(960, c.scene.frameWidth);
		assertEquals(260, c.scene.frameHeight);
		// no enemies in the way; the kills that open the next area
		c.actors.removeIf(a -> ((Actor) a).group == 2);
		c.pendingObjects.removeIf(a -> ((Actor) a).group == 2);
		c.scene.cloudX = 100;
		game.step();
		// The cloud drifts 4 pixels a frame here, 100 to 96; with -4 held, the next frame moves it
		// 14 more, to 82.
		assertEquals(96, c.scene.cloudX);
		assertEquals(SKY, game.pixel(5, 100));
		// the cloud, 120 wide, where it was before it drifted
		assertEquals(120, count(game, 0, 27, 240, 1, p -> p == 0xe8e8e8));
		assertEquals(0xe8e8e8, game.pixel(100, 27));
		c.keyPressed(-4);
		game.step();
		assertEquals(82, c.scene.cloudX);
		// Meeting the first area's kill target opens the next area, so the walk can go right to
		// the map's end.
		c.eventCount = GameScript.mapLayouts[0][0][0][2];
		walk(game, -4, 120);
		assertEquals(1, c.subStep);
		// The camera stops at the map width minus the 240-pixel screen: 960 - 240 = 720.
		assertEquals(c.scene.frameWidth - 240, GameCanvas.cameraX);
		walk(game, -3, 60);
		// Walking back, the camera stops at mapLeft, not at 0.
		assertEquals(c.mapLeft, GameCanvas.cameraX);
	}

	// chapter 1's map lies over its wheat: each section's own, the one that sizes the level
	@Test
	public void eachChapter1SectionDrawsTheMapThatSizesIt() {
		Game game = new Game().toMenu();
		GameCanvas c = game.canvas;
		for (int section = 0; section < 2; section++) {
			c.chapter = 1;
			c.section = section;
			c.loadType = 1;
			c.setState((byte) 2);
			game.stepUntil(() -> c.state == 3, 80);
			ResourceReader pack = new ResourceReader();
			pack.open("/011Data");
			int[] last = new int[1];
			c.chapterSprites[1] = new AnimationSheet(pack, 0) {
				public void draw(int x, int y, int frame, int transform, Graphics g) {
					last[0] = frame;
				}
			};
			c.scene.draw(game.g);
			int[] map = c.chapterSprites[1].frameRects[last[0]];
			// Columns 4 and 6 of a frame rect are its left and right offsets, as the parsed "-6
			// ... 6" frame below shows, so their difference is the map's width.
			assertEquals("section " + section, c.scene.frameWidth, map[6] - map[4]);
		}
	}

	// walks the hero that way: the camera keeps to the map, the hero drawn where it puts him
	static void walk(Game game, int key, int frames) {
		GameCanvas c = game.canvas;
		// Release, a frame, then press, so the key is freshly down even if it was still held.
		c.keyReleased(key);
		game.step();
		c.keyPressed(key);
		for (int i = 0; i < frames; i++) {
			game.step();
			assertTrue(GameCanvas.cameraX <= c.scene.frameWidth - 240 && GameCanvas.cameraX >= c.mapLeft);
			int onScreen = c.hero.x - GameCanvas.cameraX;
			if (onScreen > 12 && onScreen < 228) {
				// The hero's colour is checked 24 pixels above his y only when he is more than 12
				// pixels from either screen edge.
				assertEquals(0x3050d0, game.pixel(onScreen, c.hero.y - GameCanvas.cameraY - 24));
			}
		}
	}

	// black pixels at the right ends of the HP and MP bars, coin digit pixels, life star pixels
	static String hud(Game game) {
		// HP bar at y 10, MP bar at y 20, coin digits in the top right, and stars at the bottom
		// left.
		return blackEnd(game, 10) + " " + blackEnd(game, 20) + " " + count(game, 150, 2, 90, 10, p -> p == DIGIT) + " "
				+ count(game, 30, 290, 80, 20, p -> p == STAR);
	}

	static int blackEnd(Game game, int y) {
		int n = 0;
		// Counts black pixels leftward from x 139, at most 100, and returns the count only if a
		// BAR pixel follows; otherwise -1.
		while (n < 100 && game.pixel(139 - n, y) == 0) {
			n++;
		}
		return game.pixel(139 - n, y) == BAR ? n : -1;
	}

	@Test
	public void theHudShowsTheBarsShrinkingTheCoinsAndAStarPerLife() {
		Game game = new Game().toLevel();
		GameCanvas c = game.canvas;
		game.step();
		// Full bars end with no black pixels; the digits of 0 coins give 80 pixels, and 3 lives
		// give 1200 star pixels, 400 per star as the one-life case shows.
		assertEquals("0 0 80 1200", hud(game));
		c.hero.health = 50;
		c.coins = 120;
		c.lives = 1;
		// Key 48 costs 30 MP, 100 to 70, so the MP bar gains 30 black pixels; 120 coins draw 240
		// digit pixels.
		game.press(48);
		game.step();
		assertEquals(70, c.hero.mp);
		assertEquals("50 30 240 400", hud(game));
	}

	@Test
	public void fadesAndDialogBoxesDrawTranslucentBlack() {
		Game game = new Game().toMenu();
		game.step();
		int menu = game.pixel(5, 5);
		game.press(-5);
		int[] seen = new int[9];
		for (int i = 0; i < 9; i++) {
			game.step();
			seen[i] = game.pixel(5, 5);
		}
		assertEquals(2, game.canvas.state);
		// each frame draws the colour set the frame before: alpha 0, 0, 0x22, 0x44 ... 0xee
		assertEquals(menu, seen[1]);
		assertBlackOver(menu, 0x88, seen[5]);
		assertBlackOver(menu, 0xee, seen[8]);

		game.stepUntil(() -> game.canvas.state == 9, 100);
		game.press(-7);
		game.stepUntil(() -> game.canvas.state == 3, 100);
		game.steps(4);
		assertTrue(game.canvas.dialogActive);
		// The dialog box starts between x 25 and 35: at 35 the sky is darkened by alpha 0x77, at
		// 25 it is not.
		assertBlackOver(SKY, 0x77, game.pixel(35, 160));
		assertEquals(SKY, game.pixel(25, 160));
	}

	// each pack, then what its callers ask of it: fN frames 0..N, aN-M:S animations N..M with
	// at least S steps
	static final String[] PACKS = { "/LogoData", "/menuData f0", "/UIData f0 a0-2:4", "/ljData f0 a0-9:3",
			"/gameUIData f12 a1:9", "/numberData f47", "/txData a0-4:3 a1:4", "/diaLogData f15 a1:5 a3-8:4",
			"/000Data a0-32:1 a13-15:3 a21:5 a16:6 a12:7", "/002Data a0-21:1 a22:7 a23:18", "/003Data a0-16:1",
			"/004Data a0-16:1", "/005Data a0-16:1", "/006Data a0-16:1", "/007Data a0-16:1", "/008Data a0-16:1",
			"/009Data a0-2:1", "/001Data", "/011Data a2:16 a7:16", "/012Data", "/013Data", "/014Data", "/015Data" };

	@Test
	public void everyPackHoldsItsArtAndTheFramesAndAnimationsItsCallersUse() {
		new Game();
		for (String pack : PACKS) {
			String[] needs = pack.split(" ");
			ResourceReader reader = new ResourceReader();
			reader.open(needs[0]);
			// A pack must load at least one image, and none of them may be null.
			assertTrue(pack, reader.images.size() > 0 && reader.images.indexOf(null) < 0);
			AnimationSheet sheet = new AnimationSheet(reader, 0);
			for (int[] f : sheet.frameRects) {
				// a box, and a picture inside the pack's image
				assertTrue(pack, f.length >= 8 && f[2] >= 0 && f[3] >= 0 && f[0] + f[2] <= sheet.image.getWidth() && f[1] + f[3] <= sheet.image.getHeight());
			}
			for (short[] steps : sheet.sequences) {
				// Each animation has at least one step, and each step names an existing frame.
				assertTrue(pack, steps.length > 0);
				for (short frame : steps) {
					assertTrue(pack + " names frame " + frame, frame >= 0 && frame < sheet.frameRects.length);
				}
			}
			for (int i = 1; i < needs.length; i++) {
				// "a0-9:3" splits into range {"0", "9"} and a minimum of 3 steps; "f12" gives a
				// range of {"12"} with no minimum, so the animation loop below does not run for
				// it.
				String[] need = needs[i].substring(1).split(":");
				String[] range = need[0].split("-");
				int last = Integer.parseInt(range[range.length - 1]);
				if (needs[i].charAt(0) == 'f') {
					assertTrue(pack, sheet.frameRects.length > last);
				}
				for (int a = Integer.parseInt(range[0]); need.length > 1 && a <= last; a++) {
					assertTrue(pack + " animation " + a, a < sheet.sequences.length && sheet.sequences[a].length >= Integer.parseInt(need[1]));
				}
			}
		}
	}

	@Test
	public void everySectionLoadsItsPacksAndItsMapFrameSizesTheLevel() {
		Game game = new Game().toMenu();
		GameCanvas c = game.canvas;
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int section = 0; section < GameScript.mapLayouts[chapter].length; section++) {
				c.chapter = chapter;
				c.section = section;
				c.loadType = 1;
				c.setState((byte) 2);
				game.stepUntil(() -> c.state == 3, 80);
				int[][] areas = GameScript.mapLayouts[chapter][section];
				String where = chapter + "/" + section;
				// The right bound of the last area equals the scene width.
				assertEquals(where, areas[areas.length - 1][1], c.scene.frameWidth);
				for (int[] row : new GameScript().eventScripts[chapter][section]) {
					// Column 4 is an animation index in the row's own sheet; a column 7 above 100
					// names animation (column 7 - 100) of sheet 2.
					assertTrue(where, c.chapterSprites[row[0]].sequences.length > row[4]);
					assertTrue(where, row[7] <= 100 || c.chapterSprites[2].sequences.length > row[7] - 100);
				}
				// The dialog is closed and 16 frames are run, so each loaded section is also
				// stepped.
				c.dialogActive = false;
				game.steps(16);
			}
		}
	}

	@Test
	public void aPackIsReadAsWrittenAndAMissingOneIsReportedAndLeavesItEmpty() throws Exception {
		new Game();
		ResourceReader reader = new ResourceReader();
		reader.open("/gameUIData");
		// A frame rect is read as 12 ints in the order written.
		assertArrayEquals(new int[] { 0, 0, 100, 8, 40, 6, 140, 14, 40, 18, 140, 24 }, new AnimationSheet(reader, 0).frameRects[0]);

		// a pack with comments, blank lines, CRLF and extra spaces, put on the class path
		File file = new File(new File(ResourcesTest.class.getResource("/").toURI()), "resourcesTestPack");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("# a pack\r\nimage /img/menu.png\r\n\r\n  f 0 0  12 12 -6 -6 6 6 \r\n# a 1\n\na 0 0\n".getBytes());
		}
		try {
			reader.open("/resourcesTestPack");
		} finally {
			// The file is deleted even if open throws.
			file.delete();
		}
		AnimationSheet sheet = new AnimationSheet(reader, 0);
		// Comment lines, blank lines, CRLF and extra spaces are skipped: one frame of 8 ints and
		// one animation of two steps, { 0, 0 }.
		assertArrayEquals(new int[][] { { 0, 0, 12, 12, -6, -6, 6, 6 } }, sheet.frameRects);
		assertArrayEquals(new short[][] { { 0, 0 } }, sheet.sequences);

		PrintStream stdout = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		try {
			// "/logoData" differs in case from "/LogoData"; opening it prints the name, and the
			// reader's lists are empty afterwards, even though it had loaded a pack before.
			reader.open("/logoData");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(said.toString().contains("/logoData"));
		assertEquals(0, reader.images.size() + reader.frames.size() + reader.animations.size());
	}
}
