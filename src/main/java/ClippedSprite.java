import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * get a section of an image centered at (0,0) and offset
 * to the centre of the polygon
 */
public class ClippedSprite
{
	public ClippedSprite(int ir, int ic, int x, int y, int w, int h)
	{
		this.originX = x;
		this.originY = y;
		this.clipWidth = w;
		this.clipHeight = h;
		this.imageCol = ic;
		this.imageRow = ir;
	}

	public ClippedSprite(int ir, int ic, int x, int y, int w, int h, int ofx, int ofy)
	{
		this.originX = x;
		this.originY = y;
		this.offsetY = ofy;
		this.offsetX = ofx;
		this.clipWidth = w;
		this.clipHeight = h;
		this.imageCol = ic;
		this.imageRow = ir;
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
			// Anchor 20 is TOP|LEFT. Shifting by the origin puts the chosen cell of the image
			// under the clip. If loading fails, nothing is drawn, but the clip is still restored.
			g.drawImage(ResourceCache.getImage(imageRow, imageCol), x - originX + offsetX, y - originY + offsetY, 20);
		}
		catch (IOException ioe)
		{
		}

		g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
	}
	public int originX, originY;    // x,y of the "top left" which is really the center
	public int clipWidth, clipHeight;
	public int offsetY, offsetX;    // offset to move clip into place relative to poly center
	public int imageRow, imageCol;
}
