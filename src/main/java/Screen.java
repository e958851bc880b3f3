/*
 * Base screen: paints an optional background fill, then a fixed array of Drawables in order, then
 * an overlay while busy. handleKey turns key presses into actions. FIRE or key code -2469 accepts,
 * by sending primaryCommand or moving to nextScreen. Key code -2468 cancels, by sending
 * secondaryCommand or moving to parentMenu. Direction keys call scroll with plus or minus
 * scrollStep, which subclasses override. start runs an optional worker thread that calls update
 * about every frameDelay milliseconds until stop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class Screen implements Runnable
{
	public Drawable[] items;
	public Drawable overlay;
	
	/**
	 * Index into displayManager.canvases for the canvas passed with commands; subclasses and
	 * callers set it.
	 */
	public int canvasIndex = 0;
	public Screen nextScreen;
	public MenuScreen parentMenu;
	public int backgroundColor;

	/**
	 * While true, handleKey ignores keys and paint shows the overlay.
	 */
	public boolean busy = false;
	public Command primaryCommand, secondaryCommand;
	public CommandListener commandListener;
	public ScreenManager displayManager;
	
	public int scrollStep;
	
	public Screen(ScreenManager displayManager, MenuScreen parentMenu, Screen nextScreen, Drawable[] items, int backgroundColor)
	{
		this.displayManager = displayManager;
		this.parentMenu = parentMenu;
		this.nextScreen = nextScreen;
		
		this.items = items;
		
		primaryCommand = null;
		secondaryCommand = null;
		commandListener = null;
		
		this.backgroundColor = backgroundColor;
	}
	
	public int frameDelay = 0;
	public int frame = 0;
	private Thread thread;
	
	public void start(int frameDelay)
	{
		this.frameDelay = frameDelay;
		// running is set before the thread starts, so the loop's first test sees true.
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * volatile so that a stop() call from another thread is seen by the loop, which exits after
	 * its current frame.
	 */
	private volatile boolean running;
	public void run()
	{
		while (running)
		{
			frame++;
			
			try
			{
				long start = System.currentTimeMillis();
				update(frame);
				
				// The update time is subtracted from the frame delay. With frameDelay 50 and an
				// update taking 20 ms the thread sleeps 30 ms; an update taking 60 ms gets no
				// sleep.
				long endDelay = frameDelay - (System.currentTimeMillis() - start);
				
				if (endDelay > 0)
				{
					Thread.sleep(endDelay);
				}
			}
			catch (InterruptedException e)
			{
				System.out.println(e);
			}
		}
	}
	
	public void stop()
	{
		running = false;
	}
	
	public void update(int frame)
	{
	}
	
	public void paint(Graphics g)
	{
		// 0xFFFFFFFF (also -1) means no fill, leaving earlier drawing visible under the items.
		if (backgroundColor != 0xFFFFFFFF)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, 128, 128);
		}
		
		// items must be a non-null array with no null elements.
		int num = items.length;
		for (int i = 0; i < num; i++)
		{
			items[i].paint(g);
		}
		
		if (busy && overlay != null)
		{
			overlay.paint(g);
		}
	}
	
	public void onAccept()
	{
	}
	
	public void onCancel()
	{
	}
	
	public void handleKey(int keyCode)
	{
		if (busy) return;
		
		int gameKey = displayManager.mapKey(keyCode);
		
		if (gameKey == Canvas.FIRE || keyCode == -2469)
		{
			// busy is set before the repaint so the overlay is drawn. serviceRepaints makes that
			// drawing happen before the command, which may take long, runs.
			busy = true;
			if (overlay != null)
			{
				displayManager.repaintArea(0, 0, 128, 128);
				displayManager.serviceRepaints();
			}
			
			// An attached command takes precedence. Otherwise accept goes to nextScreen and cancel
			// goes to parentMenu.
			if (commandListener != null && primaryCommand != null)
			{
				// An attached command takes precedence, and the canvas of the screen currently
				// shown is passed as the Displayable.
				commandListener.commandAction(primaryCommand, displayManager.canvases[displayManager.current.canvasIndex]);
			}
			else if (nextScreen != null)
			{
				onAccept();
				displayManager.setScreen(nextScreen);
			}
			busy = false;
		}
		else if (keyCode == -2468)
		{
			if (commandListener != null && secondaryCommand != null)
			{
				commandListener.commandAction(secondaryCommand, displayManager.canvases[displayManager.current.canvasIndex]);
			}
			else if (parentMenu != null)
			{
				onCancel();
				displayManager.setScreen(parentMenu);
			}
		}
		else
		{
			// UP and LEFT scroll back by one scrollStep, and RIGHT and DOWN scroll forward.
			switch (gameKey)
			{
				case Canvas.UP:
				case Canvas.LEFT:
					scroll(-scrollStep);
				break;
			
				case Canvas.RIGHT:
				case Canvas.DOWN:
					scroll(scrollStep);
				break;
			}
		}
	
		// Every key that isn't ignored while busy ends with a full-screen repaint.
		displayManager.repaintArea(0, 0, 128, 128);
	}
	
	public void onKeyReleased(int keyCode)
	{
	}
	
	public void scroll(int amount)
	{
	}
	
	public void setCommandListener(CommandListener l)
	{
		commandListener = l;
	}
	
	public void onStart()
	{
	}
	
	public void onPause()
	{
	}
}
