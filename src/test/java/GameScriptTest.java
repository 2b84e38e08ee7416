/*
 * Checks GameScript's tables against what the game reads from them, then plays each chapter
 * through the Game test harness. The first two tests read the tables directly: each event row's
 * sheet index and boss flag, and whether the kill targets in mapLayouts match the waves
 * GameCanvas.spawnActors adds. The other tests press key codes and step frames until a state is
 * reached, then assert on GameCanvas fields such as state, subState, chapter and textIndex.
 * playChapter is shared by the six chapter tests and returns its game, so the last test can go on
 * to the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameScriptTest {
	// the sections each chapter has, the sheets startLevel loads for it, and the sections
	// whose dialogs, boss bar or ending use `boss`
	static final int[] SECTIONS = { 3, 2, 2, 3, 2, 2 };
	static final int[] SHEETS = { 7, 7, 5, 6, 7, 6 };
	/**
	 * Each pair is {chapter, section}.
	 */
	static final int[][] BOSS_SECTIONS = { { 0, 2 }, { 1, 1 }, { 2, 0 }, { 2, 1 }, { 3, 0 }, { 3, 2 }, { 4, 1 }, { 5, 1 } };

	@Test
	public void everySectionTheGameLoadsExistsWithItsFiguresSheetsAndBoss() {
		GameScript script = new GameScript();
		assertEquals(6, script.chapterTitles.length);
		assertEquals(12, script.dialogues.length);
		for (int chapter = 0; chapter < 6; chapter++) {
			assertEquals(SECTIONS[chapter], script.eventScripts[chapter].length);
			assertEquals(SECTIONS[chapter], GameScript.mapLayouts[chapter].length);
			for (int section = 0; section < SECTIONS[chapter]; section++) {
				int[][] rows = script.eventScripts[chapter][section];
				// Row 0 of a section is a header, not an actor, so its columns 0 and 6 must be
				// zero and the loops below start at row 1.
				assertEquals(0, rows[0][0]);
				assertEquals(0, rows[0][6]);
				for (int i = 1; i < rows.length; i++) {
					assertEquals(11, rows[i].length);
					// Column 0 picks the sprite sheet: sheets 0 and 1 are excluded, and the upper
					// bound is the chapter's sheet count, so chapter 2 allows only 2, 3 and 4.
					assertTrue("sheet of row " + i + " in " + chapter + "-" + section,
							rows[i][0] >= 2 && rows[i][0] < SHEETS[chapter]);
				}
			}
		}
		for (int i = 0; i < BOSS_SECTIONS.length; i++) {
			int bosses = 0;
			int[][] rows = script.eventScripts[BOSS_SECTIONS[i][0]][BOSS_SECTIONS[i][1]];
			for (int j = 1; j < rows.length; j++) {
				// A 1 in column 6 marks a boss row; each listed section needs at least one.
				bosses += rows[j][6] == 1 ? 1 : 0;
			}
			assertTrue("boss in " + BOSS_SECTIONS[i][0] + "-" + BOSS_SECTIONS[i][1], bosses > 0);
		}
	}

	// Kills the enemies of each area one by one, with the waves GameCanvas.spawnActors
	// brings at each count: every area but a chapter's last must end exactly on its kills.
	@Test
	public void theKillsEachAreaWaitsForAreReachedExactly() {
		Game game = new Game();
		GameCanvas canvas = game.canvas;
		GameScript script = new GameScript();
		// The list is fresh and the camera sits at the left edge, so every actor counted below
		// comes from spawnActors.
		canvas.actors = new java.util.Vector();
		GameCanvas.cameraX = 0;
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int section = 0; section < SECTIONS[chapter]; section++) {
				canvas.chapter = chapter;
				canvas.section = section;
				// eventCount runs across all areas of a section, so each area's target is compared
				// with the running total, not with that area's own kills.
				canvas.eventCount = 0;
				int[][] rows = script.eventScripts[chapter][section];
				int[][] areas = GameScript.mapLayouts[chapter][section];
				for (int area = 0; area < areas.length; area++) {
					int left = 0;
					for (int i = 1; i < rows.length; i++) {
						// Column 1 is in 16-pixel tiles and the area bounds are in pixels: column
						// 10 gives x 160, which falls in an area spanning 0 to 240.
						int x = rows[i][1] * 16;
						left += rows[i][6] == 2 && x >= areas[area][0] && x < areas[area][1] ? 1 : 0;
					}
					// Each kill raises eventCount and lets spawnActors add the wave due at that
					// count; those actors join the kills still owed, so the loop ends only when no
					// wave follows.
					while (left > 0) {
						left--;
						canvas.eventCount++;
						// Emptying the list first makes size() count only the wave from this call.
						canvas.actors.removeAllElements();
						canvas.spawnActors();
						left += canvas.actors.size();
					}
					// Areas holding 99 are not checked.
					if (areas[area][2] != 99) {
						assertEquals("kills of " + chapter + "-" + section + " area " + area, areas[area][2], canvas.eventCount);
					}
				}
			}
		}
	}

	@Test
	public void aNewGameOpensTheFirstStoryWhosePagesTurnWith5AndF2Skips() {
		Game game = new Game().toMenu();
		game.press(-5);
		game.stepUntil(() -> game.canvas.state == 9 && game.canvas.subState == 0, 200);
		assertEquals(new GameScript().dialogues[0], game.canvas.textBox.text);
		// Waits until at least one row has been revealed, so the first press lands mid-page.
		game.stepUntil(() -> game.canvas.textIndex > 0, 40);
		game.press(-5);
		// The first press moves to subState 1; the second turns the page, back to subState 0 with
		// textIndex 4.
		assertEquals(1, game.canvas.subState);
		game.press(-5);
		assertEquals(0, game.canvas.subState);
		assertEquals(4, game.canvas.textIndex);
		// Key -7 leaves the story, and the first level loads with chapter 0.
		game.press(-7);
		game.stepUntil(() -> game.canvas.state == 3, 200);
		assertEquals(0, game.canvas.chapter);
	}

	@Test
	public void theInGameHelpShowsTheControls() {
		Game game = new Game().toLevel();
		// Key -6 opens the in-game menu; two presses of -1 reach the help item, and -5 opens it.
		game.press(-6);
		game.press(-1);
		game.press(-1);
		game.press(-5);
		assertEquals(new GameScript().controlsHelp, game.canvas.helpText.text);
	}

	// from a chapter's opening story through its sections, dialogs and mission result to
	// the next chapter's story
	static Game playChapter(int chapter) {
		Game game = new Game().toMenu();
		game.press(-5);
		// Set right after the new game starts, before the first story loads, so play opens this
		// chapter's story; the loop stops at stage chapter * 2 + 1.
		game.canvas.chapter = chapter;
		game.canvas.stage = chapter * 2;
		// One-element arrays, because the lambda can only update values through an effectively
		// final reference.
		int[] sections = { 0 };
		boolean[] result = { false };
		game.play(() -> {
			GameCanvas c = game.canvas;
			if (c.state == 3 && c.chapter == chapter) {
				// One bit per section seen in the level state: for 3 sections the mask must reach
				// 0b111 = 7.
				sections[0] |= 1 << c.section;
			}
			// The mission result counts as shown once the level state has run past 100 frames and
			// the label has moved to within 40 pixels left of CENTER_X.
			result[0] |= c.state == 3 && c.stateTimer > 100 && c.labelLeftX >= GameCanvas.CENTER_X - 40;
			return c.state == 9 && c.stage == chapter * 2 + 1;
		}, 30000);
		assertEquals((1 << SECTIONS[chapter]) - 1, sections[0]);
		assertTrue("mission result shown", result[0]);
		assertEquals(chapter + 1, game.canvas.chapter);
		return game;
	}

	@Test
	public void chapter1CanBePlayedThrough() {
		playChapter(0);
	}

	@Test
	public void chapter2CanBePlayedThrough() {
		playChapter(1);
	}

	@Test
	public void chapter3CanBePlayedThrough() {
		playChapter(2);
	}

	@Test
	public void chapter4CanBePlayedThrough() {
		playChapter(3);
	}

	@Test
	public void chapter5CanBePlayedThrough() {
		playChapter(4);
	}

	@Test
	public void chapter6CanBePlayedThroughToTheEndingTheWinScreenAndBackToTheMenu() {
		Game game = playChapter(5);
		// After chapter 6's story, play runs until state 7, and -7 from there returns to state 1.
		game.play(() -> game.canvas.state == 7, 2000);
		game.press(-7);
		assertEquals(1, game.canvas.state);
	}
}
