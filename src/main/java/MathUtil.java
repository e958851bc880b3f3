import java.util.Random;

/**
 * Integer maths for the game. Angles are 512ths of a turn, and sin and cos come back scaled by 128.
 */
public class MathUtil
{
	private static Random random = new Random();
	
	public static long abs(long value)
	{
		return value < 0 ? -value : value;
	}
	
	public static int sign(long value)
	{
		return value < 0 ? -1 : (value > 0 ? 1 : 0);
	}
	
	public static long sqrt(long value)
	{
		return (long) Math.sqrt(value);
	}
	
	public static int isqrt(int value)
	{
		return (int) sqrt(value);
	}
	
	/**
	 * The sum wrapped into 0..511, so 500 + 20 gives 8 and 0 - 64 gives 448.
	 */
	public static int addAngle(int angle, int delta)
	{
		return (angle + delta) & 511;
	}
	
	public static int sin(int angle)
	{
		return (int) Math.floor(Math.sin(addAngle(angle, 0) * Math.PI / 256) * 128 + 0.5);
	}
	
	public static int cos(int angle)
	{
		return sin(angle + 128);
	}
	
	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : (value > max ? max : value);
	}
	
	/**
	 * A random value from min to max, both included.
	 */
	public static int randomRange(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}
	
	public static int sum(byte[] values)
	{
		int total = 0;
		for (int i = 0; i < values.length; i++)
		{
			total += values[i];
		}
		return total;
	}
}
