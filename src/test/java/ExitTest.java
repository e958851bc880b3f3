import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Object game = GameDriver.start();
		GameDriver.call(GameDriver.get(game, "mainMenu"), "select", 3);
		// Only the press: the MIDlet may be gone before a release could be sent.
		GameDriver.press(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertNull(MIDletBridge.getMIDletContext((MIDlet) game));
	}
}
