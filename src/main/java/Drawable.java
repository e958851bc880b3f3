/*
 * Base for painted elements: a position, a size and paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{
	public int x, y, width, height;
	
	public abstract void paint(Graphics g);
}
