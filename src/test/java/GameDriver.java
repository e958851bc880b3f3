import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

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

	/** Starts the MIDlet once per JVM and waits through the title screens for the main menu. */
	public static synchronized Object start() throws Exception
	{
		if (!started)
		{
			started = true;
			Thread thread = new Thread(() -> Headless.main(new String[] { "MiniGolf", "--propertiesjad", "MiniGolf.jad" }));
			thread.setDaemon(true);
			thread.start();
		}
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && get(MIDletBridge.getCurrentMIDlet(), "displayManager") != null && current() == get(MIDletBridge.getCurrentMIDlet(), "mainMenu"));
		return midlet();
	}

	public static Object midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object current()
	{
		return get(midlet(), "displayManager.current");
	}

	/** Reads a dotted path of fields, such as "savedGame.hole.ball.x". */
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
		display().serviceRepaints();
		Thread.sleep(50);
	}

	/** Clicks the soft key of the current canvas that holds the ScreenManager command of that name, such as "selectCommand". */
	public static void soft(String commandName) throws Exception
	{
		Command command = (Command) get(midlet(), "displayManager." + commandName);
		Display display = display().getDisplay();
		display().commandAction(command, display.getCurrent());
		Thread.sleep(50);
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** The text of each row of a MenuScreen. */
	public static List<String> menuItems(Object menu)
	{
		List<String> texts = new ArrayList<String>();
		for (Object labels : (Vector<?>) get(menu, "items3"))
		{
			texts.add((String) get(((Object[]) labels)[0], "text"));
		}
		return texts;
	}

	/** The text lines of a ScrollScreen, joined by spaces. */
	public static String scrollText(Object screen)
	{
		StringBuilder text = new StringBuilder();
		for (Object item : (Vector<?>) get(screen, "items2"))
		{
			if (item.getClass().getName().equals("TextLabel")) text.append(get(item, "text"));
		}
		return text.toString();
	}
}
