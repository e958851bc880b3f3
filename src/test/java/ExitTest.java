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
		GameDriver.key(GameDriver.KEY_5);
		GameDriver.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertNull(MIDletBridge.getMIDletContext((MIDlet) game));
	}
}
