/*
 * Plays all nine holes of course 1 twice in one session, first with a weak extra stroke on each
 * hole and then without. It checks the totals, the stored record and the new-record flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest
{
	/** Plays the round from the first hole to the ninth, each hole with one weak extra stroke first when asked. */
	private static byte[] playRound(Object card, boolean extraStroke) throws Exception
	{
		for (int number = 1; number <= 9; number++)
		{
			Object hole = GameDriver.startHole(number);
			if (extraStroke) GameDriver.tapShot(hole);
			// The tap alone might already reach the cup, so playHole runs only while state 4 is
			// not yet set.
			if (GameDriver.getInt(hole, "state") != 4) GameDriver.playHole(hole, 1000);
			GameDriver.key(GameDriver.KEY_5);
			GameDriver.waitUntil(() -> GameDriver.current() == card);
		}
		return (byte[]) GameDriver.get(card, "strokes");
	}

	@Test
	public void nineHolesFinishTheRoundAndABetterRoundIsANewRecord() throws Exception
	{
		Object game = GameDriver.start();
		Object card = GameDriver.newGame(1);
		byte[] first = playRound(card, true);
		int total = 0;
		for (byte strokes : first) total += strokes;
		assertEquals(total, GameDriver.getInt(card, "totalStrokes"));
		assertEquals(false, GameDriver.get(card, "showNewRecord"));

		GameDriver.soft("nextCommand");
		assertSame(GameDriver.get(game, "mainMenu"), GameDriver.current());
		GameDriver.newGame(1);
		// The new game's card holds the first round's strokes as its record.
		assertArrayEquals(first, (byte[]) GameDriver.get(card, "recordData"));

		byte[] second = playRound(card, false);
		int secondTotal = 0;
		for (byte strokes : second) secondTotal += strokes;
		// Without the extra strokes the second round scores lower, and so it is a new record.
		assertTrue(secondTotal < total);
		assertEquals(true, GameDriver.get(card, "showNewRecord"));
		GameDriver.soft("nextCommand");
		assertSame(GameDriver.get(game, "mainMenu"), GameDriver.current());
	}
}
