/*
 * Plays the course menu and the first hole of course 1 through GameDriver's keys and soft keys,
 * then reads the game's fields by reflection. It checks the course chosen, the hole's par and tee,
 * the score card after a one-stroke hole, and the hole-done text for each pairing of strokes and
 * par.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CourseTest
{
	@Test
	public void selectCourseOpensThatCoursesScoreCard() throws Exception
	{
		Object game = GameDriver.start();
		GameDriver.key(GameDriver.KEY_5);
		Object courseMenu = GameDriver.get(game, "courseMenu");
		GameDriver.waitUntil(() -> GameDriver.current() == courseMenu);
		// 4 is pressed only to go from index 2 back to 1. So the third step presses 6 on the last
		// course and checks that the index stays at 2.
		for (int expected : new int[] { 1, 2, 2, 1 })
		{
			GameDriver.key(expected == 1 && GameDriver.getInt(courseMenu, "selectedIndex") == 2 ? GameDriver.KEY_4 : GameDriver.KEY_6);
			assertEquals(expected, GameDriver.getInt(courseMenu, "selectedIndex"));
		}
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.current() == GameDriver.get(game, "gameScreen"));
		Object card = GameDriver.current();
		// Index 1 of the course menu is the second of three courses, and its card holds slot 1.
		assertEquals(1, GameDriver.getInt(card, "slot"));
		assertArrayEquals(new int[] { 3, 4, 3, 3, 3, 3, 4, 3, 3 }, (int[]) GameDriver.get(card, "par"));
	}

	@Test
	public void aHoleRunsFromItsCardToTheCupAndBackToTheScoreCard() throws Exception
	{
		GameDriver.start();
		Object card = GameDriver.newGame(1);
		GameDriver.soft("nextCommand");
		Object holeCard = GameDriver.get(card, "nextScreen");
		assertSame(holeCard, GameDriver.current());
		Object hole = GameDriver.get(card, "hole");
		assertEquals(1, GameDriver.getInt(hole, "holeNumber"));
		assertEquals(2, GameDriver.getInt(hole, "parValue"));

		GameDriver.key(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.current() == hole);
		assertEquals(0, GameDriver.getInt(hole, "strokeCount"));
		// 2048 is half of a 4096-unit tile, so the ball starts in the middle of the tee tile along
		// x.
		assertEquals(2048, GameDriver.getInt(hole, "ball.x"));

		// A full-power shot along the start angle sinks hole 1 in one stroke, leaving state 4.
		GameDriver.shoot(hole, 1000);
		assertEquals(4, GameDriver.getInt(hole, "state"));
		assertEquals("Hole in One!", GameDriver.get(GameDriver.call(hole, "buildScoreLabel"), "text"));

		GameDriver.key(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.current() == card);
		assertEquals(1, ((byte[]) GameDriver.get(card, "strokes"))[0]);
		assertEquals(1, GameDriver.getInt(card, "totalStrokes"));
		// One stroke against par 2 gives -1.
		assertEquals(-1, GameDriver.getInt(card, "totalPar"));
		GameDriver.soft("nextCommand");
		assertEquals(2, GameDriver.getInt(GameDriver.get(card, "hole"), "holeNumber"));
	}

	@Test
	public void theHoleDoneTextNamesTheStrokesAgainstPar() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(1);
		String[] texts = { "Hole in One!", "Hole in One!", "3 Shots. Wow!", "Eagle", "Birdie", "Par", "Bogey", "Double Bogey", "Triple Bogey", "10 Shots. Oh Dear!" };
		int[][] strokesAndPar = { { 1, 2 }, { 1, 5 }, { 3, 6 }, { 3, 5 }, { 4, 5 }, { 5, 5 }, { 6, 5 }, { 7, 5 }, { 8, 5 }, { 10, 6 } };
		for (int i = 0; i < texts.length; i++)
		{
			// Setting the two fields directly lets buildScoreLabel be checked without playing. For
			// example, 3 strokes on par 6 is three under, which has no name, so the text gives the
			// count instead.
			GameDriver.set(hole, "strokeCount", strokesAndPar[i][0]);
			GameDriver.set(hole, "parValue", strokesAndPar[i][1]);
			assertEquals(texts[i], GameDriver.get(GameDriver.call(hole, "buildScoreLabel"), "text"));
		}
	}
}
