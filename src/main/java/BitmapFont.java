/**
 * Maps a character to a glyph sprite by its offset from firstChar, so a character below firstChar
 * or past the array has none. For example, with firstChar 32, 'A' (65) uses glyphs[33]. layout
 * places glyphs left to right on one row, and measure sums the same widths. A missing glyph leaves
 * a null and adds no width, and upperCase converts the text first in both.
 */
public class BitmapFont
{
	public int firstChar, height;
	public boolean upperCase;
	public ClippedSprite[] glyphs;
	
	public ClippedSprite glyphAt(char ch)
	{
		int charIndex = ch - firstChar;
		if (charIndex < 0 || charIndex >= glyphs.length)
		{
			return null;
		}
		
		return glyphs[charIndex];
	}
	
	public SpriteItem[] layout(String text)
	{
		if (upperCase) text = text.toUpperCase();
		
		int pos = 0;
		SpriteItem[] result = new SpriteItem[text.length()];
		int num = result.length;
		for (int i = 0; i < num; i++)
		{
			ClippedSprite glyph = glyphAt(text.charAt(i));
			if (glyph != null)
			{
				result[i] = new SpriteItem(pos, 0, glyph);
				pos += glyph.clipWidth;
			}
		}
		
		return result;
	}
	
	public int measure(String text)
	{
		if (upperCase) text = text.toUpperCase();
	
		int width = 0;
		int num = text.length();
		for (int i = 0; i < num; i++)
		{
			ClippedSprite glyph = glyphAt(text.charAt(i));
			if (glyph != null)
			{
				width += glyph.clipWidth;
			}
		}
		
		return width;
	}
}
