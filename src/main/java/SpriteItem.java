/*
 * Drawable that draws a width-by-height region of a sprite at (x, y) through a ClippedSprite. Its
 * size comes either from the arguments or from the given glyph's clip.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteItem extends Drawable
{
	public ClippedSprite glyph;
		
	public SpriteItem(int chunk, int entry, int x, int y, int originX, int originY, int width, int height)
	{
		this.width = width; this.height = height;
		this.x = x; this.y = y;
		this.glyph = new ClippedSprite(chunk, entry, originX, originY, width, height);
	}
	
	/**
	 * Takes its size from the glyph's clip; BitmapFont.layout builds one of these for each
	 * character.
	 */
	public SpriteItem(int x, int y, ClippedSprite glyph)
	{
		this.width = glyph.clipWidth;
		this.height = glyph.clipHeight;
		this.x = x;
		this.y = y;
		this.glyph = glyph;
	}
	
	public void paint(Graphics g)
	{
		if (glyph != null) glyph.draw(g, x, y);
	}
}
