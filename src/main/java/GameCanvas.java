import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A single canvas that relays paints, key strokes and
 * soft key commands to the screen manager.
 */
public class GameCanvas extends Canvas implements CommandListener
{
	public ScreenManager controller;

	/**
	 * Constructor - listens to its own commands
	 */
	public GameCanvas(ScreenManager c)
	{
		controller = c;
		setCommandListener(this);
	}

	/**
	 * Paints all screens
	 */
	public void paint(Graphics g)
	{
		// The controller is null-checked because paint can be called whenever the system chooses.
		if (controller != null)
			controller.paint(g);
	}

	/**
	 * Pass key presses on to the controller
	 */
	protected void keyPressed(int keyCode)
	{
		if (controller != null)
			controller.keyPressed(keyCode);
	}

	/**
	 * See if any game keys have been released
	 */
	protected void keyReleased(int keyCode)
	{
		if (controller != null)
			controller.keyReleased(keyCode);
	}

	protected void showNotify()
	{
		/* force a full redraw of the hole screen when the canvas is shown again */
		if (controller.current != null)
		{
			if (controller.current instanceof HoleScreen)
			{
				((HoleScreen)controller.current).needsRedraw = true;
				repaint();
			}
		}
	}

	/**
	* emulate the softkeys
	*/
	public void commandAction(Command c, Displayable d)
	{
		// Soft keys arrive as the fake key codes -2468 and -2469, so screens handle commands
		// through handleKey. Screens must check for these exact values.
		if (c.getCommandType() == Command.CANCEL)
			controller.current.handleKey(-2468);
		else if (c.getCommandType() == Command.OK)
			controller.current.handleKey(-2469);
	}
}
