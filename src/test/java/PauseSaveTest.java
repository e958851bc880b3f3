/*
 * Plays course 1 through GameDriver to a hole or the score card, then works the pause, exit and
 * save soft keys. It checks where the game lands, which rows the main menu shows and whether
 * loadSavedGame finds a save. The last test saves partway through a hole, calls startApp on the
 * same MIDlet and checks that Saved Game restores the card and the ball.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** Pause, exit and save from a hole and from the score card, and resuming the saved round. */
public class PauseSaveTest
{
	/**
	 * These are the main menu rows without a save; with a save, Saved Game comes first.
	 */
	private static final Object[] MENU = { "New Game", "Instructions", "About", "Exit" };
	private static final Object[] MENU_WITH_SAVE = { "Saved Game", "New Game", "Instructions", "About", "Exit" };

	private static Object mainMenu()
	{
		return GameDriver.get(GameDriver.midlet(), "mainMenu");
	}

	@Test
	public void pauseContinuesAndOnTheFirstHoleBeforeAStrokeExitsWithoutAsking() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(1);
		GameDriver.soft("pauseCommand");
		assertEquals(true, GameDriver.get(hole, "pauseShowing"));
		// While paused, the hole shows canvas 6, and after Continue it shows canvas 8.
		assertEquals(6, GameDriver.getInt(hole, "canvasIndex"));
		GameDriver.soft("continueCommand");
		assertEquals(false, GameDriver.get(hole, "pauseShowing"));
		assertEquals(8, GameDriver.getInt(hole, "canvasIndex"));
		GameDriver.soft("pauseCommand");
		// Exit on hole 1 with no stroke yet goes straight to the main menu and leaves no Saved
		// Game row.
		GameDriver.soft("exitCommand");
		assertSame(mainMenu(), GameDriver.current());
		assertArrayEquals(MENU, GameDriver.menuItems(mainMenu()).toArray());
	}

	@Test
	public void exitAfterAStrokeAsksToSaveAndNoSavesNothing() throws Exception
	{
		Object hole = GameDriver.newGameAtHole(1);
		GameDriver.tapShot(hole);
		GameDriver.soft("pauseCommand");
		GameDriver.soft("exitCommand");
		assertEquals(true, GameDriver.get(hole, "savePromptShowing"));
		// After one stroke, Exit brings up the save question on canvas 7.
		assertEquals(7, GameDriver.getInt(hole, "canvasIndex"));
		GameDriver.soft("noCommand");
		assertSame(mainMenu(), GameDriver.current());
		assertArrayEquals(MENU, GameDriver.menuItems(mainMenu()).toArray());
		assertNull(GameDriver.call(GameDriver.midlet(), "loadSavedGame"));
	}

	/** Plays the first hole of course 1 in one stroke and comes back to the score card. */
	private static Object playFirstHole() throws Exception
	{
		GameDriver.start();
		Object card = GameDriver.newGame(1);
		// Full power along the start angle sinks hole 1 in one, so the card then holds one
		// finished hole.
		GameDriver.playHole(GameDriver.startHole(1), 1000);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> GameDriver.current() == card);
		return card;
	}

	@Test
	public void theScoreCardExitsAtOnceBeforeAHoleAndAsksToSaveAfterOne() throws Exception
	{
		GameDriver.start();
		GameDriver.newGame(1);
		// On the card before any hole is played, Exit goes straight to the menu.
		GameDriver.soft("exitCommand");
		assertSame(mainMenu(), GameDriver.current());

		Object card = playFirstHole();
		GameDriver.soft("exitCommand");
		assertEquals(7, GameDriver.getInt(card, "canvasIndex"));
		GameDriver.soft("yesCommand");
		assertSame(mainMenu(), GameDriver.current());
		assertArrayEquals(MENU_WITH_SAVE, GameDriver.menuItems(mainMenu()).toArray());
		// The new Saved Game row is the one selected.
		assertEquals(0, GameDriver.getInt(mainMenu(), "selectedIndex"));
		assertNotNull(GameDriver.call(GameDriver.midlet(), "loadSavedGame"));
	}

	@Test
	public void newGameDiscardsTheSave() throws Exception
	{
		playFirstHole();
		GameDriver.soft("exitCommand");
		GameDriver.soft("yesCommand");
		GameDriver.newGame(1);
		assertArrayEquals(MENU, GameDriver.menuItems(mainMenu()).toArray());
		assertNull(GameDriver.call(GameDriver.midlet(), "loadSavedGame"));
	}

	@Test
	public void aSavedHoleInProgressResumesAfterTheMidletStartsAgain() throws Exception
	{
		playFirstHole();
		// startHole sets the card up as though hole 3 had just been finished, so Next opens hole
		// 4.
		Object hole = GameDriver.startHole(4);
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.key(GameDriver.KEY_6);
		// 5 aims, 6 turns the aim by 4 and 0 leaves aiming, so the saved angle differs from the
		// starting one.
		GameDriver.key(GameDriver.KEY_0);
		GameDriver.tapShot(hole);
		int[] saved = { GameDriver.getInt(hole, "ball.x"), GameDriver.getInt(hole, "ball.y"), GameDriver.getInt(hole, "angle"), GameDriver.getInt(hole, "strokeCount") };
		GameDriver.soft("pauseCommand");
		GameDriver.soft("exitCommand");
		GameDriver.soft("yesCommand");
		assertArrayEquals(MENU_WITH_SAVE, GameDriver.menuItems(mainMenu()).toArray());

		// The MIDlet starts again as startApp does the first time, with the record stores kept.
		Object game = GameDriver.midlet();
		GameDriver.set(game, "display", null);
		GameDriver.call(game, "startApp");
		GameDriver.waitForMainMenu();
		assertArrayEquals(MENU_WITH_SAVE, GameDriver.menuItems(mainMenu()).toArray());
		// 5 opens Saved Game, the selected top row, straight into the saved hole.
		GameDriver.key(GameDriver.KEY_5);
		Object card = GameDriver.get(game, "gameScreen");
		Object resumed = GameDriver.get(card, "hole");
		GameDriver.waitUntil(() -> GameDriver.current() == resumed);
		// Slot 0 is course 1, the first course on the menu, and hole 1 still shows its single
		// stroke.
		assertEquals(0, GameDriver.getInt(card, "slot"));
		assertEquals(1, ((byte[]) GameDriver.get(card, "strokes"))[0]);
		assertEquals(4, GameDriver.getInt(resumed, "holeNumber"));
		int[] now = { GameDriver.getInt(resumed, "ball.x"), GameDriver.getInt(resumed, "ball.y"), GameDriver.getInt(resumed, "angle"), GameDriver.getInt(resumed, "strokeCount") };
		// Comparing the arrays as strings shows all four values when they differ.
		assertEquals(Arrays.toString(saved), Arrays.toString(now));
	}
}
