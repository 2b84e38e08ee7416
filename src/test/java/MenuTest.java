/*
 * Drives the music prompt, the main menu, the in-game menu, the game-over choice and SaveData
 * through the Game harness. Before each test the harness is booted and the "KangRi" save is
 * cleared, so a save from one test cannot reach the next; tests that need a save write it
 * themselves. Keys are pressed and frames stepped, and results are read from GameCanvas fields and
 * the static flags soundOff and stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	@Before
	public void noSave() {
		Game.boot();
		new SaveData("KangRi").clear();
	}

	@Test
	public void theMusicPromptTurnsTheMusicOffOrOn() {
		Game game = new Game();
		// Key -6 at the prompt turns the music off and moves to state 10; the second game forces
		// soundOff on to show that -7 turns it back on.
		game.press(-6);
		assertTrue(GameCanvas.soundOff);
		assertEquals(10, game.canvas.state);
		game = new Game();
		GameCanvas.soundOff = true;
		game.press(-7);
		assertFalse(GameCanvas.soundOff);
	}

	@Test
	public void theMenuMovesAndNewGameFadesIntoTheFirstStory() {
		Game game = new Game().toMenu();
		// -2 moves the cursor down to 1, and -1 brings it back to 0 before -5 picks that item.
		game.press(-2);
		assertEquals(1, game.canvas.menu.menuIndex);
		game.press(-1);
		game.press(-5);
		assertTrue(game.canvas.fadeActive);
		game.stepUntil(() -> game.canvas.state == 2, 20);
		assertNull(game.canvas.menu);
		game.stepUntil(() -> game.canvas.state == 9, 100);
		assertEquals(0, game.canvas.stage);
	}

	@Test
	public void theMusicItemSwitchesTheMusicEachTime() {
		Game game = new Game().toMenu();
		// Three presses of -2 reach index 3, the music item.
		for (int i = 0; i < 3; i++) {
			game.press(-2);
		}
		game.press(-5);
		assertTrue(GameCanvas.soundOff);
		game.step();
		// After a step, key 53 toggles the music again, and menu.state is -1 afterwards.
		game.press(53);
		assertFalse(GameCanvas.soundOff);
		assertEquals(-1, game.canvas.menu.state);
	}

	@Test
	public void continueWithNoSaveStaysOnTheMenu() {
		Game game = new Game().toMenu();
		game.press(-2);
		game.press(-5);
		// Three frames later the menu is still in state 1, with menu.state -1.
		game.steps(3);
		assertEquals(1, game.canvas.state);
		assertEquals(-1, game.canvas.menu.state);
	}

	@Test
	public void continueLoadsTheSavedGameAlsoAfterARestart() {
		// Fields 0, 1, 4 and 5 of the record are read back below as chapter, section, lives and
		// coins.
		new SaveData("KangRi").store(3, 1, 80, 40, 2, 1234);
		Game game = new Game().toMenu();
		game.press(-2);
		game.press(-5);
		game.stepUntil(() -> game.canvas.state == 3, 100);
		assertEquals(3, game.canvas.chapter);
		assertEquals(1, game.canvas.section);
		assertEquals(2, game.canvas.lives);
		assertEquals(1234, game.canvas.coins);
	}

	@Test
	public void aSaveReadsBackAsWrittenAndClears() {
		SaveData save = new SaveData("KangRi");
		assertTrue(save.isEmpty());
		save.store(5, 1, -4, 60, 0, 7);
		assertFalse(save.isEmpty());
		// load returns the six values in store's order, including the negative -4.
		assertArrayEquals(new int[] { 5, 1, -4, 60, 0, 7 }, save.load());
		save.clear();
		assertTrue(save.isEmpty());
	}

	@Test
	public void helpShowsAndAKeyReturns() {
		Game game = new Game().toMenu();
		game.press(-2);
		game.press(-2);
		// Index 2 is help; a later -5 closes it and the cursor stays at 2.
		game.press(-5);
		assertNotNull(game.canvas.menu.helpText);
		game.step();
		game.press(-5);
		assertNull(game.canvas.menu.helpText);
		assertEquals(2, game.canvas.menu.menuIndex);
	}

	@Test
	public void exitEndsTheGame() {
		Game game = new Game().toMenu();
		game.press(-1);
		game.press(-5);
		assertTrue(GameCanvas.stopped);
	}

	@Test
	public void theInGameMenuResumesSwitchesMusicShowsHelpAndGoesBackSaving() {
		Game game = new Game().toLevel();
		game.press(-6);
		assertEquals(4, game.canvas.state);
		game.press(-5);
		assertEquals(3, game.canvas.state);

		game.press(-6);
		game.press(-2);
		game.press(-5);
		assertTrue(GameCanvas.soundOff);
		game.press(-5);
		assertFalse(GameCanvas.soundOff);

		game.press(-2);
		game.press(-5);
		// Help opens as menuMode 0; after 8 frames, -7 closes it, back to -1.
		assertEquals(0, game.canvas.menuMode);
		game.steps(8);
		game.press(-7);
		game.stepUntil(() -> game.canvas.menuMode == -1, 20);

		game.press(-2);
		game.press(-5);
		assertEquals(1, game.canvas.menuMode);
		game.press(-7);
		// Back from the in-game menu goes to state 1 and writes the current run: chapter 0,
		// section 0, the two 100s, 3 lives and 0 coins.
		assertEquals(1, game.canvas.state);
		assertArrayEquals(new int[] { 0, 0, 100, 100, 3, 0 }, new SaveData("KangRi").load());
	}

	@Test
	public void withNoLivesLeftContinueReloadsTheSectionOrSavesAndReturns() {
		Game game = new Game().toLevel();
		// No lives left, plus zero health and action 7, leads to state 6; there -7 reloads section
		// 0.
		game.canvas.lives = 0;
		game.canvas.hero.health = 0;
		game.canvas.hero.setAction(7);
		game.stepUntil(() -> game.canvas.state == 6, 100);
		game.press(-7);
		game.stepUntil(() -> game.canvas.state == 3, 100);
		assertEquals(0, game.canvas.section);

		game.canvas.lives = 0;
		game.canvas.hero.health = 0;
		game.canvas.hero.setAction(7);
		game.stepUntil(() -> game.canvas.state == 6, 100);
		// -6 at state 6 returns to the menu and leaves a save behind.
		game.press(-6);
		assertEquals(1, game.canvas.state);
		assertFalse(new SaveData("KangRi").isEmpty());
	}

	@Test
	public void hidingTheGameStopsTheMusicAndEnterResumes() {
		Game game = new Game().toMenu();
		// The pause takes effect on the next step; -5 resumes, still on the menu.
		game.canvas.hideNotify();
		game.step();
		assertTrue(game.canvas.paused);
		game.press(-5);
		assertFalse(game.canvas.paused);
		assertEquals(1, game.canvas.state);
	}
}
