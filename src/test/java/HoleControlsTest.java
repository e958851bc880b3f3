/*
 * Starts course-1 games at a chosen hole and presses the hole's keys one at a time. After each
 * press it reads the hole's state, aim, power and view fields to check the effect. State 0 comes
 * before aiming, 1 is aiming, 2 is setting power and 3 lasts while the ball rolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keys in a hole before and during a shot: view, aim, power and flip. */
public class HoleControlsTest
{
	@Test
	public void theNumberKeysMoveTheViewWithinTheCameraBounds() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(3);
		int startX = GameDriver.getInt(hole, "viewX");
		GameDriver.key(GameDriver.KEY_6);
		assertNotEquals(startX, GameDriver.getInt(hole, "viewX"));
		// Six presses of each key, the diagonals 1, 3, 7 and 9 included, push the view against
		// each side and corner. Every press is checked to keep the view centre over the map.
		for (char key : "2468137999".toCharArray())
		{
			for (int i = 0; i < 6; i++)
			{
				GameDriver.key(key);
				int x = GameDriver.getInt(hole, "viewX"), y = GameDriver.getInt(hole, "viewY");
				// The tile under the view centre, on the 5x5 map of hole 3.
				int tileX = (x - 2 * y) / 32, tileY = (x + 2 * y) / 32;
				// For example, a view of (64, 0) gives tile (2, 2), the centre tile.
				assertTrue(key + " moved the view out to " + tileX + "," + tileY, tileX >= 0 && tileX <= 4 && tileY >= 0 && tileY <= 4);
			}
		}
	}

	@Test
	public void fiveAimsAndTheKeysTurnTheAim() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(1);
		GameDriver.key(GameDriver.KEY_5);
		assertEquals(1, GameDriver.getInt(hole, "state"));
		// The target point is 7400 units ahead of the ball along angle 0, so only x grows.
		assertEquals(2048 + 7400, GameDriver.getInt(hole, "targetX"));
		int[] keys = { GameDriver.KEY_6, GameDriver.KEY_2, GameDriver.KEY_4, GameDriver.KEY_8, GameDriver.KEY_8 };
		// 6 and 4 turn the aim by 4, and 2 and 8 turn it by 1. So 0 + 4 = 4, + 1 = 5, - 4 = 1, - 1
		// = 0, and a further - 1 wraps to 511 in the 512-step turn.
		int[] angles = { 4, 5, 1, 0, 511 };
		for (int i = 0; i < keys.length; i++)
		{
			GameDriver.key(keys[i]);
			assertEquals(angles[i], GameDriver.getInt(hole, "angle"));
		}
		GameDriver.key(GameDriver.KEY_0);
		assertEquals(0, GameDriver.getInt(hole, "state"));
	}

	@Test
	public void holdingFiveFillsThePowerBarAndLettingGoShoots() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(1);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_5);
		assertEquals(2, GameDriver.getInt(hole, "state"));
		// 0 in the power state steps back to aiming.
		GameDriver.key(GameDriver.KEY_0);
		assertEquals(1, GameDriver.getInt(hole, "state"));
		GameDriver.key(GameDriver.KEY_5);
		// The bar's frame is centred under the ball, which is drawn at (16, 0) on the tee. A paint in
		// progress may hide it for a moment.
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "cursor.x") == 16 - 25 && GameDriver.getInt(hole, "cursor.y") == 2);

		GameDriver.press(GameDriver.KEY_5);
		// With the bar partly filled, the meter's glyph is clipped to a width above 0.
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "powerCharge") >= 300);
		assertTrue(GameDriver.getInt(hole, "powerMeter.glyph.clipWidth") > 0);
		GameDriver.release(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "state") == 3);
		assertEquals(1, GameDriver.getInt(hole, "strokeCount"));
		assertTrue(GameDriver.getInt(hole, "ball.velocityX") > 0);
		// Angle 0 gives a speed along x alone.
		assertEquals(0, GameDriver.getInt(hole, "ball.velocityY"));
		// The view follows the ball, and centres on it where it stops.
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "state") != 3);
		int x = GameDriver.getInt(hole, "ball.x"), y = GameDriver.getInt(hole, "ball.y");
		assertTrue(x > 2048);
		// For example, a ball at (2048, 2048) gives a view of 8 + 8 = 16 across and 4 - 4 = 0
		// down.
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "viewX") == (x >> 8) + (y >> 8) && GameDriver.getInt(hole, "viewY") == (y >> 9) - (x >> 9));

		// A full bar shoots while 5 is still held.
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.press(GameDriver.KEY_5);
		// 5 is still held here, so state 3 can only come from the bar filling.
		GameDriver.waitUntil(() -> GameDriver.getInt(hole, "state") == 3);
		GameDriver.release(GameDriver.KEY_5);
		assertEquals(2, GameDriver.getInt(hole, "strokeCount"));
	}

	@Test
	public void poundFlipsTheViewAndTwiceRestoresIt() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(4);
		GameDriver.key(GameDriver.KEY_5);
		String[] names = { "side", "ball.x", "ball.y", "teeTileX", "teeTileY", "holeTileX", "holeTileY", "angle", "targetX", "targetY", "viewX", "viewY" };
		int[] before = new int[names.length];
		for (int i = 0; i < names.length; i++) before[i] = GameDriver.getInt(hole, names[i]);

		GameDriver.key(GameDriver.KEY_POUND);
		// The map is 6 tiles by 3, 24576 by 12288 units.
		int[] flipped = { 1, 24575 - before[1], 12287 - before[2], 5 - before[3], 2 - before[4], 5 - before[5], 2 - before[6], 256, 24575 - before[8], 12287 - before[9] };
		for (int i = 0; i < flipped.length; i++) assertEquals(names[i], flipped[i], GameDriver.getInt(hole, names[i]));
		int x = GameDriver.getInt(hole, "ball.x"), y = GameDriver.getInt(hole, "ball.y");
		// The view is left out of the mirrored array and is checked instead against the new ball
		// position with the same formula the view follows.
		assertEquals((x >> 8) + (y >> 8), GameDriver.getInt(hole, "viewX"));

		GameDriver.key(GameDriver.KEY_POUND);
		// A second flip returns all twelve fields, the view included, to their first values.
		for (int i = 0; i < names.length; i++) assertEquals(names[i], before[i], GameDriver.getInt(hole, names[i]));
	}
}
