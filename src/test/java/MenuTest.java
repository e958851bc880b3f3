/*
 * Drives the main menu reached through GameDriver.start, moving its selection, opening each of the
 * first three items with 5 and leaving with Back. It reads the fields and text items of the scroll
 * screens to check their scrolling and contents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest
{
	/**
	 * Asks the current canvas for the device's key code of a game action, so the arrow keys are
	 * tested whatever the key map is.
	 */
	private static int arrow(int gameAction)
	{
		return ((Canvas) GameDriver.display().getDisplay().getCurrent()).getKeyCode(gameAction);
	}

	@Test
	public void twoEightAndTheArrowsMoveTheSelectionAndStopAtTheEnds() throws Exception
	{
		Object menu = GameDriver.get(GameDriver.start(), "mainMenu");
		GameDriver.call(menu, "select", 0);
		// Each pair is a key and the index after it. From 0, 8 and Down reach 3, a further Down
		// stays on the last of four rows, and 2 on row 0 stays there.
		int[][] presses = { { GameDriver.KEY_8, 1 }, { arrow(Canvas.DOWN), 2 }, { GameDriver.KEY_8, 3 }, { arrow(Canvas.DOWN), 3 }, { GameDriver.KEY_2, 2 }, { arrow(Canvas.UP), 1 }, { arrow(Canvas.UP), 0 }, { GameDriver.KEY_2, 0 } };
		for (int[] press : presses)
		{
			GameDriver.key(press[0]);
			assertEquals(press[1], GameDriver.getInt(menu, "selectedIndex"));
		}
	}

	@Test
	public void selectOpensEachItemAndBackReturnsToTheMainMenu() throws Exception
	{
		Object game = GameDriver.start();
		Object menu = GameDriver.get(game, "mainMenu");
		// These are in menu order, 0 to 2; Exit at 3 is left out.
		String[] screens = { "courseMenu", "instructionsScreen", "aboutScreen" };
		for (int i = 0; i < screens.length; i++)
		{
			GameDriver.call(menu, "select", i);
			GameDriver.key(GameDriver.KEY_5);
			assertSame(GameDriver.get(game, screens[i]), GameDriver.current());
			GameDriver.soft("backCommand");
			assertSame(menu, GameDriver.current());
		}
	}

	@Test
	public void theInstructionsScrollWithinTheirLengthAndOpenAtTheTop() throws Exception
	{
		Object game = GameDriver.start();
		Object screen = GameDriver.get(game, "instructionsScreen");
		GameDriver.call(GameDriver.get(game, "mainMenu"), "select", 1);
		GameDriver.key(GameDriver.KEY_5);
		assertEquals(0, GameDriver.getInt(screen, "scrollOffset"));
		int end = GameDriver.getInt(screen, "contentHeight") - GameDriver.getInt(screen, "viewHeight");
		assertTrue(end > 0);
		int step = GameDriver.getInt(screen, "scrollStep");
		// The loop runs two steps past the end so that the cap is seen. With a step of 10 and an
		// end of 25, the offsets are 10, 20, 25, 25.
		for (int offset = step; offset < end + 2 * step; offset += step)
		{
			GameDriver.key(GameDriver.KEY_8);
			assertEquals(Math.min(offset, end), GameDriver.getInt(screen, "scrollOffset"));
		}
		GameDriver.key(GameDriver.KEY_2);
		// Up from the end moves a whole step back, to end - step.
		assertEquals(end - step, GameDriver.getInt(screen, "scrollOffset"));
		int pictures = 0;
		for (Object item : (Vector<?>) GameDriver.get(screen, "scrollItems"))
		{
			if (item.getClass().getName().equals("SpriteItem")) pictures++;
		}
		assertEquals(15, pictures);

		GameDriver.soft("backCommand");
		// The main menu still has row 1 selected, so 5 opens the instructions again, scrolled back
		// to the top.
		GameDriver.key(GameDriver.KEY_5);
		assertEquals(0, GameDriver.getInt(screen, "scrollOffset"));
	}

	@Test
	public void aboutNamesTheGameItsVersionAndTheTermsOfUse() throws Exception
	{
		Object about = GameDriver.get(GameDriver.start(), "aboutScreen");
		Vector<?> lines = (Vector<?>) GameDriver.get(about, "scrollItems");
		assertEquals("MiniGolf (1.0.0). ", GameDriver.get(lines.get(0), "text"));
		assertTrue(((String) GameDriver.get(lines.get(1), "text")).startsWith("Copyright "));
		assertTrue(GameDriver.scrollText(about).contains("Copyright Greenlink Studios 2003. All rights reserved. For non-commercial use only. "));
		boolean ownLine = false;
		// Some line must begin with the terms, so they start a wrapped line of their own.
		for (Object line : lines) ownLine |= ((String) GameDriver.get(line, "text")).startsWith("For non-commercial use");
		assertTrue(ownLine);
	}
}
