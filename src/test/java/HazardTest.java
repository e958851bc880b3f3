/*
 * Each test starts a new course-1 game at one hole, makes a single shot with a set aim and power,
 * and reads the ball's fields by reflection to see what the hazard did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's hazards on course 1: the slope on hole 2, the diagonal wall on 3, the water on 4 and the teleporter on 5. */
public class HazardTest
{
	@Test
	public void theWaterPutsTheBallBackWhereTheStrokeStartedWithAPenalty() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(4);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.turnTo(hole, 484);
		// 0 leaves aiming with the angle kept, and shoot then presses 5 twice to aim again and go
		// to power.
		GameDriver.key(GameDriver.KEY_0);
		GameDriver.shoot(hole, 800);
		assertEquals(true, GameDriver.get(hole, "waterHazardShown"));
		// Two strokes: the shot itself and the penalty.
		assertEquals(2, GameDriver.getInt(hole, "strokeCount"));
		assertEquals(2048, GameDriver.getInt(hole, "ball.x"));
		// This is the middle of tile (0, 1): 0 * 4096 + 2048 and 1 * 4096 + 2048.
		assertEquals(6144, GameDriver.getInt(hole, "ball.y"));
	}

	@Test
	public void theTeleporterSendsTheBallOutOfItsExitTile() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(5);
		GameDriver.shoot(hole, 600);
		// Dividing by the 4096-unit tile size gives the ball's tile row, here 2.
		assertEquals(2, GameDriver.getInt(hole, "ball.y") / 4096);
	}

	@Test
	public void onTheSlopeTheBallRunsDownhillAndItsHeightFollows() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(2);
		assertEquals(8, GameDriver.getInt(hole, "ball.altitude"));
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_5);
		boolean between = false;
		// State 3 lasts while the ball rolls; sampling every 10 ms catches the heights it passes
		// on the way down.
		while (GameDriver.getInt(hole, "state") == 3)
		{
			int altitude = GameDriver.getInt(hole, "ball.altitude");
			between |= altitude > 0 && altitude < 8;
			Thread.sleep(10);
		}
		assertTrue("no height between the levels", between);
		assertEquals(0, GameDriver.getInt(hole, "ball.altitude"));
		// The weakest shot rolls less than a tile on the flat; the slope carries it to the lower level.
		assertTrue(GameDriver.getInt(hole, "ball.x") > 3 * 4096);
	}

	@Test
	public void theDiagonalWallTurnsTheBall() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(3);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.press(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "powerCharge") >= 1000);
		GameDriver.release(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "ball.velocityY") != 0 || GameDriver.getInt(hole, "state") == 0);
		// The shot starts along x only, so an x speed of 0 with a positive y speed means the wall
		// turned all of it.
		assertEquals(0, GameDriver.getInt(hole, "ball.velocityX"));
		assertTrue(GameDriver.getInt(hole, "ball.velocityY") > 0);
	}
}
