/*
 * Bundles a font with text, background and border colours and four paddings for TextLabel. A
 * background or border of 0xFFFFFFFF tells TextLabel to skip that part. The constructor takes
 * paddings in the order left, top, right, bottom.
 */
import javax.microedition.lcdui.Font;

public class TextStyle
{
	public Font font;
	public BitmapFont bitmapFont;
	
	public int textColor, backgroundColor, borderColor;
	public int paddingTop, paddingLeft, paddingBottom, paddingRight;
	
	public TextStyle(Font font, int textColor, int backgroundColor, int borderColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom)
	{
		this.font = font;
		this.paddingTop = paddingTop;
		this.paddingLeft = paddingLeft;
		this.paddingBottom = paddingBottom;
		this.paddingRight = paddingRight;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
	}
	
	/**
	 * Gives no background, no border and zero padding; bitmapFont stays null.
	 */
	public TextStyle(Font font, int textColor)
	{
		this(font, textColor, 0xFFFFFFFF, 0xFFFFFFFF, 0, 0, 0, 0);
	}
}
