/*
 * Brings the game to its main menu, starting it if needed, and checks the four menu rows and the
 * title and version that open the About text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughTheTitleScreensToTheMainMenu() throws Exception
	{
		Object game = GameDriver.start();
		Object mainMenu = GameDriver.get(game, "mainMenu");
		assertEquals(Arrays.asList("New Game", "Instructions", "About", "Exit"), GameDriver.menuItems(mainMenu));
		String about = GameDriver.scrollText(GameDriver.get(game, "aboutScreen"));
		assertTrue(about, about.startsWith("MiniGolf (1.0.0). "));
	}
}
