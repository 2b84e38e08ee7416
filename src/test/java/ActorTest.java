/*
 * Drives the real canvas through Game, stepping one frame at a time, and asserts on the hero's and
 * foes' actions, health, MP, coins, items and boxes. level() reaches the first level; clear, place
 * and item then set up a scene of a few figures beside the hero, and hold keeps a key down across
 * frames. Key 53 is the 5 key and 48 is the 0 key; the negative codes are the ones the canvas
 * reads for directions and menus. Each Game resets the shared static flags of GameCanvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ActorTest {
	static final int RED = 0xff0000;

	Game g;
	GameCanvas c;
	Actor hero;
	Vector figures;

	void level() {
		g = new Game().toLevel();
		c = g.canvas;
		hero = c.hero;
		// This seed serves only the next pass: Game.step then swaps in its own Random(1), because
		// the two differ.
		c.random = new Random(7);
	}

	void load(int chapter, int section) {
		c.chapter = chapter;
		c.section = section;
		// Loads the given chapter and section with loadType 1 and waits up to 100 frames for play
		// to start.
		c.loadType = 1;
		c.dialogActive = false;
		c.setState((byte) 2);
		g.stepUntil(() -> c.state == 3, 100);
		hero = c.hero;
	}

	// takes every figure but the hero off the level (the first time keeps them), returns
	// the first one of `group`
	Actor clear(int group) {
		// The list is copied only on the first call, so later calls still find figures an earlier
		// call took off. A group of -1 matches none and only clears.
		if (figures == null) {
			figures = new Vector(c.actors);
			figures.addAll(c.pendingObjects);
		}
		c.actors.removeAllElements();
		c.pendingObjects.removeAllElements();
		c.actors.addElement(hero);
		for (Object a : figures) {
			if (((Actor) a).group == group) {
				return (Actor) a;
			}
		}
		return null;
	}

	// puts a figure dx beside the hero, in play and standing
	Actor place(Actor a, int dx) {
		// Sets the same y as the hero, dx to the side. setAction(0) also zeroes any speed the
		// figure had.
		a.x = hero.x + dx;
		a.y = hero.y;
		a.setAction(0);
		if (!c.actors.contains(a)) {
			c.actors.addElement(a);
		}
		return a;
	}

	// an item lying at the hero's feet
	Actor item(int kind) {
		// Builds typeId 2, group 3, with action as the kind. The x is the hero's tile times 16, so
		// it can lie up to 15 left of him.
		Actor a = new Actor(new int[] { 2, hero.x / 16, hero.y / 16, 0, kind, 0, 3, 0, 0, 0, 0 });
		a.game = c;
		a.init();
		// 12 is the counter the drop test waits for on a dropped item.
		a.counter = 12;
		c.actors.addElement(a);
		return a;
	}

	void hold(int key, int frames) {
		c.keyPressed(key);
		g.steps(frames);
		c.keyReleased(key);
		g.steps(2);
	}

	Actor lying(int kind) {
		for (int i = 0; i < c.actors.size(); i++) {
			Actor a = (Actor) c.actors.elementAt(i);
			// Items are group 3 and carry their kind in action, as item() builds them.
			if (a.group == 3 && a.action == kind) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void theHeroWalksFourWaysTurnsAndStaysInTheOpenAreaOnTheGround() {
		level();
		clear(-1);
		int x = hero.x;
		int y = hero.y;
		// A single tap of -3 only turns him: dir 0 and transform 2, the mirror, with x unchanged.
		g.press(-3);
		g.step();
		assertEquals(0, hero.dir);
		assertEquals(2, hero.transform);
		assertEquals(x, hero.x);
		c.keyPressed(-4);
		g.steps(3);
		assertEquals(3, hero.action);
		assertEquals(1, hero.dir);
		assertEquals(0, hero.transform);
		c.keyReleased(-4);
		g.steps(2);
		assertEquals(0, hero.action);
		assertTrue(hero.x > x);
		assertEquals(y, hero.y);
		x = hero.x;
		hold(-2, 3);
		assertTrue(hero.y > y);
		assertEquals(x, hero.x);
		y = hero.y;
		hold(-1, 3);
		assertTrue(hero.y < y);
		// Thirty frames upward is enough to reach the clamp in Actor.tick.
		hold(-1, 30);
		assertEquals(Actor.GROUND_TOP, hero.y);
		hold(-2, 30);
		assertEquals(Actor.GROUND_BOTTOM, hero.y);
		hold(-3, 60);
		assertEquals(c.mapLeft + 20, hero.x);
		hold(-4, 60);
		assertEquals(c.mapRight - 20, hero.x);
	}

	@Test
	public void fiveStrikesAndPressesDuringABlowChainTheCombo() {
		level();
		clear(-1);
		// A second 5 pressed at once does not chain. One pressed once the blow is past step 1
		// moves 13 to 14, 15 and 16, and 16 ends the chain.
		g.press(53);
		assertEquals(13, hero.action);
		g.press(53);
		g.stepUntil(() -> hero.action != 13, 10);
		assertEquals(0, hero.action);
		g.press(53);
		for (int k = 14; k <= 16; k++) {
			final int blow = k - 1;
			g.stepUntil(() -> hero.step > 1, 10);
			g.press(53);
			g.stepUntil(() -> hero.action != blow, 10);
			assertEquals(k, hero.action);
		}
		g.press(53);
		g.stepUntil(() -> hero.action != 16, 10);
		assertEquals(0, hero.action);
	}

	@Test
	public void aBlowThatLandsHurtsShowsTheSparkAndCountAndKnocksDownAtNoHealth() {
		level();
		Actor foe = place(clear(2), 30);
		hero.mp = 50;
		g.press(53);
		g.stepUntil(() -> foe.action == 5, 5);
		// One landed blow leaves this foe 36 and adds 10 MP, 50 to 60.
		assertEquals(36, foe.health);
		assertEquals(60, hero.mp);
		assertEquals(1, c.comboCount);
		assertEquals(1, foe.animFrame);
		assertEquals(1, foe.riseCount);
		g.step();
		assertEquals(2, foe.animFrame);
		assertEquals(2, foe.riseCount);
		g.stepUntil(() -> hero.action == 0 && foe.action == 0, 10);
		// At 12 health one blow leaves 0: the foe goes to action 7, then 6, pushed away to the
		// right.
		place(foe, 30).health = 12;
		int x = foe.x;
		g.press(53);
		g.stepUntil(() -> foe.action == 7, 5);
		assertEquals(0, foe.health);
		g.stepUntil(() -> foe.action == 6, 10);
		assertTrue(foe.x > x);
	}

	@Test
	public void zeroSpinsTheWhirlwindForThirtyMpOnlyWithMoreThanThirty() {
		level();
		// At x 200, a foe 30 to his left stays inside the map.
		hero.x = 200;
		Actor foe = place(clear(2), -30);
		hero.mp = 30;
		// At exactly 30 MP the 0 key does nothing. At 31 it costs 30 and leaves 1.
		g.press(48);
		assertEquals(0, hero.action);
		assertEquals(30, hero.mp);
		hero.mp = 31;
		g.press(48);
		assertEquals(21, hero.action);
		assertEquals(1, hero.mp);
		// it strikes behind him too, throws the foe away and earns no MP
		int x = foe.x;
		g.stepUntil(() -> foe.action == 7, 10);
		assertEquals(36, foe.health);
		assertEquals(1, hero.mp);
		g.stepUntil(() -> foe.action == 8, 20);
		assertTrue(foe.x < x);
		g.stepUntil(() -> hero.action == 0, 20);
		g.press(48);
		assertEquals(0, hero.action);
	}

	@Test
	public void enemiesWalkUpAttackAndKnockTheHeroDownAfterMoreThanFiveHits() {
		level();
		Actor foe = place(clear(2), 150);
		int x = foe.x;
		g.stepUntil(() -> hero.action == 5, 400);
		assertTrue(foe.x < x);
		assertTrue(foe.action == 13 || foe.action == 14);
		assertEquals(94, hero.health);
		// Each enemy hit costs 6 here: 94 is one hit and 64 is six, when he is knocked down.
		g.stepUntil(() -> hero.action == 7, 2000);
		assertEquals(64, hero.health);
	}

	@Test
	public void aDeadEnemyPaysCountsAKillAndTheFourthBringsTheNextWave() {
		level();
		Actor foe = place(clear(2), 30);
		foe.health = 12;
		// With 3 counted, this kill is the fourth; the checks below expect 4 group-2 foes walking
		// in from off screen.
		c.eventCount = 3;
		int coins = c.coins;
		g.press(53);
		g.stepUntil(() -> !c.actors.contains(foe), 40);
		assertEquals(coins + 100, c.coins);
		assertEquals(4, c.eventCount);
		int wave = 0;
		for (int i = 0; i < c.actors.size(); i++) {
			Actor a = (Actor) c.actors.elementAt(i);
			if (a.group == 2) {
				wave++;
				assertEquals(3, a.action);
				assertTrue(a.x < GameCanvas.cameraX || a.x > GameCanvas.cameraX + GameCanvas.SCREEN_WIDTH);
			}
		}
		assertEquals(4, wave);
	}

	@Test
	public void enemiesAndCratesLeaveTheirItems() {
		level();
		Actor foe = place(clear(2), 30);
		foe.health = 12;
		// A dropCode of 113 leaves an item of kind 13, the health item.
		foe.dropCode = 113;
		g.press(53);
		g.stepUntil(() -> lying(13) != null, 5);
		Actor drop = lying(13);
		g.stepUntil(() -> drop.counter == 12, 15);
		assertTrue(drop.x > foe.x);
		g.stepUntil(() -> hero.action == 0, 10);
		c.actors.removeElement(drop);

		// The level's crate, group 11, already carries 113. A blow takes it through actions 1 and
		// 2, then removes it, leaving the item at its x rounded down to a tile.
		Actor crate = place(clear(11), 30);
		assertEquals(113, crate.dropCode);
		g.step();
		assertEquals(0, crate.action);
		g.press(53);
		g.stepUntil(() -> crate.action == 1, 5);
		g.stepUntil(() -> crate.action == 2, 10);
		g.stepUntil(() -> !c.actors.contains(crate), 10);
		assertEquals(crate.x / 16 * 16, lying(13).x);
	}

	@Test
	public void fiveBesideAnItemPicksUpHealthUpToTheMaximumAndCoins() {
		level();
		clear(-1);
		// 90 plus the health item is capped at 100. Items 20 and 21 together add 300 coins.
		hero.health = 90;
		Actor health = item(13);
		g.press(53);
		assertEquals(25, hero.action);
		assertEquals(100, hero.health);
		assertFalse(c.actors.contains(health));
		g.stepUntil(() -> hero.action == 0, 10);
		int coins = c.coins;
		item(20);
		g.press(53);
		g.stepUntil(() -> hero.action == 0, 10);
		item(21);
		g.press(53);
		assertEquals(coins + 300, c.coins);
	}

	// 5 comes on the phone's event thread, maybe while the game loop goes through the figures:
	// the pick-up waits for the end of that pass, which would otherwise run past the list's end
	@Test
	public void aPickUpDuringAPassOfTheGameLoopWaitsForItsEnd() throws Exception {
		level();
		clear(-1);
		Actor health = item(13);
		// The task runs one pass of the loop on its own thread. When it reads the last figure, the
		// wrapped list sets stopped so the pass ends, then starts the key thread and waits up to
		// 500 ms before returning the element.
		FutureTask pass = new FutureTask(c, null);
		Thread loop = new Thread(pass);
		Thread key = new Thread(() -> c.keyPressed(53));
		c.actors = new Vector(c.actors) {
			public Object elementAt(int i) {
				if (Thread.currentThread() == loop && !GameCanvas.stopped && i == size() - 1) {
					GameCanvas.stopped = true;
					key.start();
					try {
						key.join(500);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return super.elementAt(i);
			}
		};
		// With no frame delay, the pass ends without sleeping.
		c.frameDelay = 0;
		GameCanvas.stopped = false;
		loop.start();
		pass.get(5, TimeUnit.SECONDS);
		Game.join(key);
		assertFalse(c.actors.contains(health));
		assertEquals(25, hero.action);
	}

	@Test
	public void weaponsAreCarriedUsedUpAndDroppedWhenHurt() {
		level();
		clear(-1);
		// Item 16 is carried in action 1 with 3 uses, and each 5 fires action 20. Item 19 gives
		// action 31 and one throw, action 12. Item 17 gives action 30 and is dropped with its 3
		// uses when he is hit.
		item(16);
		g.press(53);
		g.stepUntil(() -> hero.action != 25, 10);
		assertEquals(1, hero.action);
		assertEquals(3, c.carriedItem.hitsLeft);
		for (int shot = 0; shot < 3; shot++) {
			g.press(53);
			assertEquals(20, hero.action);
			g.stepUntil(() -> hero.action != 20, 10);
		}
		assertEquals(0, hero.action);
		assertNull(c.carriedItem);

		item(19);
		g.press(53);
		g.stepUntil(() -> hero.action != 25, 10);
		assertEquals(31, hero.action);
		g.press(53);
		assertEquals(12, hero.action);
		g.stepUntil(() -> hero.action != 12, 10);
		assertEquals(0, hero.action);
		assertNull(c.carriedItem);

		item(17);
		g.press(53);
		g.stepUntil(() -> hero.action != 25, 10);
		assertEquals(30, hero.action);
		assertNull(lying(17));
		place(clear(2), 30);
		g.stepUntil(() -> hero.action == 5, 400);
		g.stepUntil(() -> hero.action != 5, 10);
		assertNull(c.carriedItem);
		assertEquals(0, hero.action);
		assertEquals(3, lying(17).hitsLeft);
	}

	@Test
	public void deathCostsALifeAndWithNoneLeftTheGameAsksToContinue() {
		level();
		place(clear(2), 30);
		// With one life and 1 health, the next hit kills him (action 32). He comes back with 100
		// health and 0 lives, and the death after that brings state 6.
		c.lives = 1;
		hero.health = 1;
		g.stepUntil(() -> hero.action == 32, 400);
		assertEquals(0, hero.health);
		g.stepUntil(() -> hero.action != 32, 20);
		assertEquals(0, hero.action);
		assertEquals(0, c.lives);
		assertEquals(100, hero.health);
		hero.health = 1;
		g.stepUntil(() -> c.state == 6, 400);
	}

	@Test
	public void inChapterTwoAFoeWhoGetsPastTheLeftEdgeCostsOneLife() {
		level();
		load(2, 0);
		// the captain's opening, which sends a wave walking left; one of it is kept
		c.dialogActive = true;
		c.phase = 0;
		c.dialogStep = 0;
		g.play(() -> !c.dialogActive, 600);
		Actor foe = clear(2);
		// clear took the boss off too, so it is put back beside the kept foe.
		c.actors.addElement(c.boss);
		c.actors.addElement(foe);
		c.lives = 3;
		g.stepUntil(() -> hero.action == 32, 300);
		assertFalse(c.actors.contains(foe));
		g.stepUntil(() -> hero.action != 32, 40);
		assertEquals(2, c.lives);
	}

	@Test
	public void inChapterFiveBlastsFallOnTheHerosSpot() {
		level();
		load(5, 0);
		c.actors.addElement(clear(1));
		g.stepUntil(() -> c.blastActive, 60);
		assertEquals(hero.x, c.blastX);
		g.stepUntil(() -> hero.action == 7 || !c.blastActive, 30);
		assertEquals(7, hero.action);
		assertEquals(80, hero.health);
		// the next one misses a hero who walks away
		g.stepUntil(() -> hero.action == 0 && !c.blastActive, 60);
		int health = hero.health;
		g.stepUntil(() -> c.blastActive, 60);
		c.keyPressed(-4);
		g.stepUntil(() -> !c.blastActive, 30);
		c.keyReleased(-4);
		assertNotEquals(7, hero.action);
		assertEquals(health, hero.health);
	}

	@Test
	public void eachBossShowsItsHealthBar() {
		level();
		// Pairs of {chapter, section}. At half health the left end of the bar at x 44 turns black
		// while x 235 stays red.
		int[][] bosses = { { 0, 2 }, { 1, 1 }, { 3, 2 }, { 4, 1 }, { 5, 1 } };
		for (int[] b : bosses) {
			load(b[0], b[1]);
			c.subStep = 1;
			g.step();
			assertEquals(RED, g.pixel(44, 310));
			c.boss.health = c.boss.maxHealth / 2;
			g.step();
			assertEquals(0, g.pixel(44, 310));
			assertEquals(RED, g.pixel(235, 310));
		}
		// what is drawn after the bar, the in-game menu here, still shows
		g.press(-6);
		g.step();
		assertEquals(0x607080, g.pixel(120, 150));
	}

	@Test
	public void theAttackBoxMirrorsWithTheFacingAndOnlyMeetsTheOthersBody() {
		level();
		Actor foe = place(clear(2), 0);
		hero.x = foe.x = 200;
		// bodies that meet are no blow: a standing frame has no attack box
		assertTrue(hero.isNear(foe));
		assertFalse(hero.overlaps(foe));
		assertFalse(foe.overlaps(hero));
		assertNull(hero.attackBox);
		// a punch reaches 10..34 ahead of him, beyond his body
		hero.setAction(13);
		// Step 1 of action 13 is the punch frame with an attack box; pose 1 faces right.
		hero.step = 1;
		hero.setPose(1);
		foe.x = 240;
		assertFalse(hero.isNear(foe));
		assertTrue(hero.overlaps(foe));
		assertFalse(foe.overlaps(hero));
		int y = hero.y;
		assertArrayEquals(new int[] { 210, y - 40, 234, y - 20 }, hero.attackBox);
		// facing left it is on his left
		hero.setPose(0);
		assertFalse(hero.overlaps(foe));
		assertArrayEquals(new int[] { 166, y - 40, 190, y - 20 }, hero.attackBox);
		foe.x = 160;
		assertTrue(hero.overlaps(foe));
		// boxes that only touch do not meet
		foe.x = 154;
		assertFalse(hero.overlaps(foe));
	}

	@Test
	public void animDoneIsSetAfterTheLastStepAndClearedBySetAction() {
		level();
		// Action 13 has four steps, so only the fourth draw sets animDone.
		hero.setAction(13);
		for (int i = 0; i < 3; i++) {
			hero.draw(g.g);
			assertFalse(hero.animDone);
		}
		hero.draw(g.g);
		assertTrue(hero.animDone);
		assertEquals(0, hero.step);
		hero.draw(g.g);
		assertEquals(1, hero.step);
		hero.setAction(14);
		assertFalse(hero.animDone);
		assertEquals(0, hero.step);
	}
}
