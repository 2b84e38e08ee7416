/*
 * Checks startup: a new Game begins in state 8, after one step its canvas is the Display's current
 * screen, and -7 leads to state 10, then to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void startAppShowsTheCanvasAtTheMusicPromptWhichLeadsToTheMenu() {
		Game game = new Game();
		assertEquals(8, game.canvas.state);
		game.step();
		assertSame(game.canvas, Display.getDisplay(game.midlet).getCurrent());
		game.press(-7);
		assertEquals(10, game.canvas.state);
		game.stepUntil(new Game.Until() {
			public boolean done() {
				return game.canvas.state == 1;
			}
		}, 100);
	}
}
