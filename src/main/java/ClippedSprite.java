import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * get a section of an image centered at (0,0) and offset
 * to the centre of the polygon
 */
public class ClippedSprite
{
	public ClippedSprite(int chunk, int entry, int originX, int originY, int width, int height)
	{
		this.originX = originX;
		this.originY = originY;
		this.clipWidth = width;
		this.clipHeight = height;
		this.entry = entry;
		this.chunk = chunk;
	}

	public ClippedSprite(int chunk, int entry, int originX, int originY, int width, int height, int offsetX, int offsetY)
	{
		this.originX = originX;
		this.originY = originY;
		this.offsetY = offsetY;
		this.offsetX = offsetX;
		this.clipWidth = width;
		this.clipHeight = height;
		this.entry = entry;
		this.chunk = chunk;
	}

	public void draw(Graphics g, int x, int y)
	{
		// clipRect only narrows the current clip, so the caller's clip is saved here and restored
		// afterwards. Otherwise every later draw would stay confined to this sprite's cell.
		int tmpClipX = g.getClipX();
		int tmpClipW = g.getClipWidth();
		int tmpClipY = g.getClipY();
		int tmpClipH = g.getClipHeight();

		g.clipRect(x + offsetX, y + offsetY, clipWidth, clipHeight);

		try
		{
			// Shifting by the origin puts the chosen cell of the image under the clip. If loading
			// fails, nothing is drawn, but the clip is still restored.
			g.drawImage(ResourceCache.getImage(chunk, entry), x - originX + offsetX, y - originY + offsetY, Graphics.TOP | Graphics.LEFT);
		}
		catch (IOException ioe)
		{
		}

		g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
	}
	public int originX, originY;    // x,y of the "top left" which is really the center
	public int clipWidth, clipHeight;
	public int offsetY, offsetX;    // offset to move clip into place relative to poly center
	public int chunk, entry;       // resource chunk and entry of the image
}
