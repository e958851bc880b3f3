/*
 * Text Drawable with two drawing paths. With a bitmap font, glyph sprites are laid out once in the
 * constructor and painted relative to the label. Otherwise the text is drawn in a system Font,
 * with an optional padded background and border. When style has a Font, it sets width and height
 * ahead of bitmapFont.
 */
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Drawable
{
	public String text;
	public SpriteItem[] glyphs;
	public TextStyle style;
	public int alignment = Graphics.TOP | Graphics.LEFT;
	
	public TextLabel(String text, int x, int y, TextStyle style)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.style = style;
		
		// style must not be null here; a style with neither font leaves width and height at 0.
		if (this.style.font != null)
		{
			width = this.style.font.stringWidth(text);
			height = this.style.font.getHeight();
		}
		else if (this.style.bitmapFont != null)
		{
			width = this.style.bitmapFont.measure(text);
			height = this.style.bitmapFont.height;
			glyphs = this.style.bitmapFont.layout(text);
		}
	}
	
	/**
	 * Leaves style null, so paint draws nothing.
	 */
	public TextLabel()
	{
	}
	
	public void paint(Graphics g)
	{
		if (style == null) return;

		if (glyphs != null)
		{
			// Glyph positions are relative to the label origin, so the graphics origin moves to
			// (x, y) and is moved back afterwards.
			g.translate(x, y);
			
			int num = glyphs.length;
			for (int i = 0; i < num; i++)
			{
				// Null entries mark characters that have no glyph.
				if (glyphs[i] != null)
				{
					glyphs[i].paint(g);
				}
			}
			
			g.translate(-x, -y);
		}
		else if (text != null)
		{
			g.setFont(style.font);
			
			// For example, padding left 3, right 3, top 3, bottom 1 with a 40-pixel text and a
			// 12-pixel font gives a 46x16 box drawn from (x - 1, y - 1).
			int borderWidth = style.paddingLeft + style.font.stringWidth(text) + style.paddingRight;
			int borderHeight = style.paddingTop + style.font.getHeight() + style.paddingBottom;

			if (style.backgroundColor != 0xFFFFFFFF)
			{
				g.setColor(style.backgroundColor);
				g.fillRect(x - 1, y - 1, borderWidth, borderHeight);
			}
			
			if (style.borderColor != 0xFFFFFFFF)
			{
				g.setStrokeStyle(Graphics.SOLID);
				g.setColor(style.borderColor);
				g.drawRect(x - 1, y - 1, borderWidth, borderHeight);
			}
			
			g.setColor(style.textColor);
			g.drawString(text, x + style.paddingLeft, y + style.paddingTop, alignment);
		}
	}
}
