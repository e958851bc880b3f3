/*
 * Adds a scrolling view under the fixed items. scrollItems use content coordinates: paint clips
 * them to the view rectangle and shifts them up by scrollOffset. addText word-wraps text into
 * TextLabels stacked down the content, and addItem grows contentHeight to cover each item. The up
 * and down arrows appear only when there is more content above or below the view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollScreen extends Screen
{
	public int itemSpacing;
	public int viewX, viewY;
	public int viewHeight, viewWidth;
	
	/**
	 * After each addItem this is a multiple of scrollStep, so scrolling moves in whole steps;
	 * scroll still clamps at contentHeight - viewHeight.
	 */
	public int contentHeight;
	public int scrollOffset;
	
	public Vector scrollItems;
	public TextStyle style;
	public Drawable upArrow, downArrow;
	
	public ScrollScreen(ScreenManager displayManager, MenuScreen parentMenu, Screen nextScreen, Drawable[] content, int backgroundColor, int viewX, int viewY, int viewWidth, int viewHeight, int scrollStep, int itemSpacing, Font font, int fontColor, SpriteItem upArrow, SpriteItem downArrow)
	{
		super(displayManager, parentMenu, nextScreen, content, backgroundColor);
		
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		this.upArrow = upArrow;
		this.downArrow = downArrow;
		
		this.itemSpacing = itemSpacing;
		style = new TextStyle(font, fontColor);
		
		scrollOffset = 0;
		this.scrollStep = scrollStep;
		contentHeight = 0;
		
		scrollItems = new Vector();
		// Scroll screens use canvas 2 of the ScreenManager.
		canvasIndex = 2;
	}
	
	public void onStart()
	{
		// The view returns to the top each time the screen is shown.
		scrollOffset = 0;
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		// The translate puts content y = scrollOffset at screen y = viewY.
		g.translate(viewX, viewY - scrollOffset);
		
		int num = scrollItems.size();
		for (int i = 0; i < num; i++)
		{
			Drawable item = (Drawable)scrollItems.elementAt(i);
			
			// Only items that overlap the visible band are painted. For example, with viewHeight
			// 78 and scrollOffset 20, an item needs y <= 98 and y + height >= 20.
			if (item.y <= viewHeight + scrollOffset && item.y + item.height >= scrollOffset)
			{
				item.paint(g);
			}
		}

		// Subtracting the current translation returns the origin to (0, 0) whatever it was, and
		// the clip reopens to the full 128x128 area.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 128, 128);
		
		if (contentHeight > viewHeight)
		{	
			if (scrollOffset > 0 && upArrow != null)
			{
				upArrow.paint(g);
			}
			
			// The down arrow shows until scrollOffset reaches the largest allowed value.
			if (scrollOffset < contentHeight - viewHeight  && downArrow != null)
			{
				downArrow.paint(g);
			}
		}
	}
	
	public void scroll(int amount)
	{
		// Content that fits the view never scrolls, so scrollOffset stays 0.
		if (contentHeight > viewHeight)
		{
			// The offset is clamped to 0..contentHeight - viewHeight; for example, with
			// contentHeight 120 and viewHeight 78 it stays within 0..42.
			scrollOffset += amount;
			
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
			else if (scrollOffset > contentHeight - viewHeight)
			{
				scrollOffset = contentHeight - viewHeight;
			}
		}
	}
	
	public void addItem(Drawable item)
	{
		scrollItems.addElement(item);
		// For example, an item at y 30, height 14, with spacing 4 gives 48; with scrollStep 18
		// that rounds up to 54. scrollStep must not be zero here.
		contentHeight = Math.max(contentHeight, item.y + item.height + itemSpacing);
		if (contentHeight % scrollStep != 0) contentHeight += scrollStep - contentHeight % scrollStep;
	}
	
	public void addItems(Drawable[] items)
	{
		for (Drawable item : items)
		{
			addItem(item);
		}
	}
	
	/**
	 * Greedy wrapping: words are added to the current line until the next one would make it wider
	 * than viewWidth. The line width counts one space after every word.
	 */
	public void addText(String text)
	{
		StringBuffer str = new StringBuffer(text);
		StringBuffer line = new StringBuffer();
		String word;
		int wordPos = 0;
		int spaceWidth = style.font.stringWidth(" ");
		int lineWidth = 0;
		
		word = nextWord(str, wordPos);
		while (word != null)
		{
			int wordWidth = style.font.stringWidth(word);
			boolean lineBreak = false;
			
			// A word that begins with a newline starts a new line, without the newline.
			if (isNewlineAt(str, wordPos))
			{
				lineBreak = true;
				wordPos++; // Step past newline
				word = word.substring(1);
				wordWidth = style.font.stringWidth(word);
			}
			else if (lineWidth + wordWidth > viewWidth) 
			{
				lineBreak = true;
			}
			
			if (lineBreak)
			{
				// Each finished line is placed at the current contentHeight, so lines stack down
				// the content with itemSpacing and step rounding.
				addItem(new TextLabel(line.toString(), 0, contentHeight, style));
				line = new StringBuffer();
				lineWidth = 0;
			}
			
			line.append(word).append(" ");
			lineWidth += wordWidth + spaceWidth;
			
			// A space after the word is skipped. A newline is left to begin the next word.
			wordPos += word.length(); // Step past current word
			if (!isNewlineAt(str, wordPos)) wordPos++; // Step past space
			word = nextWord(str, wordPos);
		}
		
		// The last line is always added, so empty text still adds one empty label.
		addItem(new TextLabel(line.toString(), 0, contentHeight, style));
	}
	
	/**
	 * Returns the characters from startIndex up to, but not including, the next space or newline,
	 * or null past the end. The first character is always taken, even if it is a newline, which is
	 * how addText sees line breaks. For example, "ab cd" from 0 gives "ab", and from 3 gives "cd".
	 */
	public static String nextWord(StringBuffer str, int startIndex)
	{
		if (startIndex >= str.length()) return null;
		
		int endIndex = startIndex;
		do
		{
			endIndex++;
		} while (endIndex < str.length() && str.charAt(endIndex) != ' ' && str.charAt(endIndex) != '\n');
		
		char[] chars = new char[endIndex - startIndex];
		str.getChars(startIndex, endIndex, chars, 0);
		return new String(chars);
	}
	
	public static boolean isNewlineAt(StringBuffer str, int index)
	{
		// An index at or past the end is not a newline, so callers can test one position after the
		// last word.
		if (index < str.length())
		{
			return str.charAt(index) == '\n';
		}
		
		return false;
	}
}
