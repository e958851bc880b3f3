import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator, as the README's start command does in a window, and
 * drives it with key events. The game's classes come from MicroEmulator's class loader, so their
 * fields are read by reflection.
 */
public class GameDriver
{
	public static final int KEY_0 = '0', KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8', KEY_POUND = '#';

	private static boolean started;

	/** Starts the MIDlet once per JVM and waits through the title screens for the main menu; once started, goes back to the main menu. */
	public static synchronized Object start() throws Exception
	{
		if (!started)
		{
			started = true;
			Thread thread = new Thread(() -> Headless.main(new String[] { "MiniGolf", "--propertiesjad", "MiniGolf.jad" }));
			thread.setDaemon(true);
			thread.start();
		}
		else if (current() != get(midlet(), "mainMenu"))
		{
			call(get(midlet(), "displayManager"), "setScreen", get(midlet(), "mainMenu"));
		}
		waitForMainMenu();
		return midlet();
	}

	/**
	 * Waits through the title screens for the main menu. MicroEmulator 2.0.4's timer can miss the
	 * wake-up for a task scheduled just after the timer was made, and then the first title screen
	 * stays up; waking the timer's thread now and then, as a later schedule would, lets it run the
	 * task when it is due.
	 */
	public static void waitForMainMenu() throws Exception
	{
		waitUntil(() ->
		{
			Object screen = current();
			if (screen != null && screen.getClass().getName().equals("AnimatedScreen"))
			{
				// A screen that has just advanced has let its timer go.
				Object tasks = get(screen, "timer.tasks");
				if (tasks != null) synchronized (tasks)
				{
					tasks.notifyAll();
				}
			}
			return screen != null && screen == get(midlet(), "mainMenu");
		});
		sync();
	}

	public static Object midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object current()
	{
		return get(midlet(), "displayManager.current");
	}

	/** Reads a dotted path of fields, such as "gameScreen.hole.ball.x". */
	public static Object get(Object target, String path)
	{
		for (String name : path.split("\\."))
		{
			if (target == null) return null;
			target = field(target.getClass(), name, target);
		}
		return target;
	}

	public static int getInt(Object target, String path)
	{
		return ((Number) get(target, path)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		Field field = findField(target.getClass(), name);
		field.set(target, value);
	}

	public static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Class<?> type, String name, Object target)
	{
		try
		{
			return findField(type, name).get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class<?> type, String name)
	{
		for (; type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new IllegalArgumentException("no field " + name);
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int keyCode)
	{
		display().keyPressed(keyCode);
	}

	public static void release(int keyCode)
	{
		display().keyReleased(keyCode);
	}

	/** Presses and releases a key, then waits until the event thread has handled both. */
	public static void key(int keyCode) throws Exception
	{
		press(keyCode);
		release(keyCode);
		sync();
	}

	/** Waits until the event thread has handled every event queued before this call, paints included. */
	public static void sync() throws Exception
	{
		CountDownLatch handled = new CountDownLatch(1);
		display().getDisplay().callSerially(handled::countDown);
		handled.await(20, TimeUnit.SECONDS);
	}

	/** Clicks the soft key of the current canvas that holds the ScreenManager command of that name, such as "selectCommand". */
	public static void soft(String commandName) throws Exception
	{
		Command command = (Command) get(midlet(), "displayManager." + commandName);
		Display display = display().getDisplay();
		display().commandAction(command, display.getCurrent());
		sync();
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				{
					System.err.println(thread.getKey() + " " + java.util.Arrays.toString(thread.getValue()));
				}
				throw new AssertionError("timed out waiting on " + current());
			}
			Thread.sleep(20);
		}
	}

	/** From the main menu, New Game, then picks the course (1 to 3) with 4 and 6, and waits for its score card. */
	public static Object newGame(int course) throws Exception
	{
		Object game = midlet();
		call(get(game, "mainMenu"), "select", menuItems(get(game, "mainMenu")).indexOf("New Game"));
		key(KEY_5);
		waitUntil(() -> current() == get(game, "courseMenu"));
		key(KEY_4);
		key(KEY_4);
		for (int i = 1; i < course; i++) key(KEY_6);
		key(KEY_5);
		waitUntil(() -> current() == get(game, "gameScreen"));
		return current();
	}

	/** From the score card, moves the round on to a hole (1 to 9) as finishing the one before does, then Next and Select start it. */
	public static Object startHole(int number) throws Exception
	{
		Object card = current();
		if (number > getInt(card, "currentHole") + 2)
		{
			set(card, "currentHole", number - 2);
			call(card, "onHoleChanged", number - 1);
		}
		soft("nextCommand");
		waitUntil(() -> current() == get(card, "nextScreen"));
		key(KEY_5);
		waitUntil(() -> current() == get(card, "hole"));
		return current();
	}

	/** From any screen, a new game on course 1 that has moved on to the hole (1 to 9), which is started. */
	public static Object newGameAtHole(int number) throws Exception
	{
		start();
		newGame(1);
		return startHole(number);
	}

	/** Aims (5), goes to power (5), holds 5 until the bar reaches the power and lets go, then waits for the ball to stop. */
	public static void shoot(Object hole, int power) throws Exception
	{
		key(KEY_5);
		key(KEY_5);
		press(KEY_5);
		waitUntil(() -> getInt(hole, "powerCharge") >= power || getInt(hole, "state") == 3);
		release(KEY_5);
		waitUntil(() -> getInt(hole, "state") == 0 || getInt(hole, "state") == 4);
	}

	/** The weakest shot: 5 to aim, 5 for power, and a tap of 5; then waits for the ball to stop. */
	public static void tapShot(Object hole) throws Exception
	{
		key(KEY_5);
		key(KEY_5);
		key(KEY_5);
		waitUntil(() -> getInt(hole, "state") == 0 || getInt(hole, "state") == 4);
	}

	/** In the aim state, turns the aim with 4/6 (4 units) and 2/8 (1 unit) until it is within 2 units of the angle. */
	public static void turnTo(Object hole, int angle) throws Exception
	{
		for (int diff = difference(hole, angle); Math.abs(diff) > 2; diff = difference(hole, angle))
		{
			key(Math.abs(diff) >= 4 ? (diff > 0 ? KEY_6 : KEY_4) : (diff > 0 ? KEY_2 : KEY_8));
		}
	}

	private static int difference(Object hole, int angle)
	{
		return (angle - getInt(hole, "angle") + 768) % 512 - 256;
	}

	/** Plays the hole to the cup: the first shot along the start angle, each later one aimed at the cup from where the ball lies. */
	public static void playHole(Object hole, int firstPower) throws Exception
	{
		shoot(hole, firstPower);
		for (int shot = 0; shot < 8 && getInt(hole, "state") != 4; shot++)
		{
			double dx = getInt(hole, "holeTileX") * 4096 + 2048 - getInt(hole, "ball.x");
			double dy = getInt(hole, "holeTileY") * 4096 + 2048 - getInt(hole, "ball.y");
			key(KEY_5);
			turnTo(hole, ((int) Math.round(Math.atan2(dy, dx) * 256 / Math.PI) + 512) % 512);
			key(KEY_0);
			shoot(hole, (int) Math.hypot(dx, dy) / 32 + 200);
		}
		if (getInt(hole, "state") != 4) throw new AssertionError("the ball did not reach the cup");
	}

	/** The text of each row of a MenuScreen. */
	public static List<String> menuItems(Object menu)
	{
		List<String> texts = new ArrayList<String>();
		for (Object labels : (Vector<?>) get(menu, "normalItems"))
		{
			texts.add((String) get(((Object[]) labels)[0], "text"));
		}
		return texts;
	}

	/** The text lines of a ScrollScreen joined end to end; each wrapped line already ends in a space. */
	public static String scrollText(Object screen)
	{
		StringBuilder text = new StringBuilder();
		for (Object item : (Vector<?>) get(screen, "scrollItems"))
		{
			if (item.getClass().getName().equals("TextLabel")) text.append(get(item, "text"));
		}
		return text.toString();
	}
}
