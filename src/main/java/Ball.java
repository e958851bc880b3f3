import javax.microedition.lcdui.Graphics;

/*
Notes on ball coordinates
=========================

Polygons are centred at x,y=0 and each unit represents 1/4096 of a square

		 2048 -1
         /   \
    512 /     \ 1024
       /       \
 -1024  \     / -512
         2048 1
*/

/**
 * The ball class - tracks location, speed and direction and will unstuck
 * itself from bits of a board.
 */
public class Ball
{
	public boolean hidden;
	public int prevX, prevY, prevAltitude;
	public int startX, startY, startAltitude;
	public int x, y, stepX, stepY, velocityX, velocityY, altitude;

	/**
	 * Construct the ball at the location x,y
	 */
	public Ball(int x, int y, int altitude)
	{
		this.x = this.prevX = this.startX = x;
		this.y = this.prevY = this.startY = y;
		this.altitude = this.prevAltitude = this.startAltitude = altitude;
		this.velocityX = 0;
		this.velocityY = 0;
		this.hidden = false;
	}

	/**
	 * Paints the ball taking into account its mid-point and altitude;
	 * each pixel horiz/vert is represented by 256 units
	 */
	public void draw(Graphics g)
	{
		if (hidden)
			return;

		// Isometric projection from 1/256-pixel units. For example, x = y = 2560 gives xp = 10 +
		// 10 - 2 = 18 and yp = 5 - 5 - (altitude + 5). Altitude is already in pixels.
		int xp = (x >> 8) + (y >> 8) - 2;
		int yp = (y >> 9) - (x >> 9) - (altitude + 5);

		sprite.draw(g, xp, yp);
		// The prev values record where the ball was last painted, not where it last moved.
		prevX = x;
		prevY = y;
		prevAltitude = altitude;
	}

	/*
	* return TRUE if the ball is moving
	*/
	public boolean isMoving()
	{
		return ((velocityX != 0) || (velocityY != 0));
	}

	/**
	 * return an approximate speed
	 */
	public int getSpeed()
	{
		return MathUtil.isqrt(velocityX * velocityX + velocityY * velocityY);
	}

	/**
	 * Process wall and circle collisions - stop at any if there is one.
	 * edges is a drawing rectangle outside that actual bounds because
	 * the collision detection is progressive and if the area starts to
	 * close when the ball hits the edge no more collisions will be
	 * detected.
	 */
	public void moveWithin(int edgeTop, int edgeLeft, int edgeBottom, int edgeRight, int ridge, int edgeMask)
	{
		int dx = stepX;
		int dy = stepY;
		int px = x + dx;
		int py = y + dy;
		int edgeCode1 = 0;
		int edgeCode2 = 0;
		// Ridge bits: 0-1 orientation, 5-6 which side, 12-15 which of the two segments.
		int ridgeOrientation = ridge & 3;
		int ridgeDirection = (ridge >>> 12) & 0xf;
		int didClip = 0;

		/* set the bit pattern */
		edgeCode1 = ((x < edgeLeft) ? 8 : 0) |
					((x > edgeRight) ? 2 : 0) |
					((y < edgeTop) ? 4 : 0) |
					((y > edgeBottom) ? 1 : 0);

		// Outcodes: 8 left, 2 right, 4 top, 1 bottom. A zero code means the point is inside the
		// edges.
		edgeCode2 = ((px < edgeLeft) ? 8 : 0) |
					((px > edgeRight) ? 2 : 0) |
					((py < edgeTop) ? 4 : 0) |
					((py > edgeBottom) ? 1 : 0);

		// The loop stops once the end point is inside, or once both ends are past the same edge. A
		// set bit means the end is past that edge and the start is not, so the step on that axis
		// is nonzero and the division is safe.
		while ((edgeCode2 != 0) && ((edgeCode1 & edgeCode2) == 0))
		{
			didClip = 1;

			if ((edgeCode2 & 4) == 4)
			{
				dy = edgeTop - y;
				dx = (dy * stepX) / stepY;
			}

			else if ((edgeCode2 & 1) == 1)
			{
				dy = edgeBottom - y;
				dx = (dy * stepX) / stepY;
			}

			else if ((edgeCode2 & 8) == 8)
			{
				dx = edgeLeft - x;
				dy = (dx * stepY) / stepX;
			}

			else if ((edgeCode2 & 2) == 2)
			{
				dx = edgeRight - x;
				dy = (dx * stepY) / stepX;
			}

			px = x + dx;
			py = y + dy;

			/* re-test the clipped end point */
			edgeCode2 = ((px < edgeLeft) ? 8 : 0) |
						((px > edgeRight) ? 2 : 0) |
						((py < edgeTop) ? 4 : 0) |
						((py > edgeBottom) ? 1 : 0);
		}

		// Orientation 3 is a diagonal ridge. The corner points are offset by 1400 units to form
		// its segment.
		if (ridgeOrientation == 3)
		{
			/* there are two ridge segments - you can only hit one. */
			long xa = x;
			long xb = x + dx;
			long ya = y;
			long yb = y + dy;
			long xC1 = 0L, xC2 = 0L, yC1 = 0L, yC2 = 0L;
			long d = 0L, u1 = 0L, u2 = 0L;

			switch ((ridge >>> 5) & 3)
			{
				case 0:

					/* top - left to right */
					xC1 = edgeLeft;
					yC1 = edgeTop;
					xC2 = edgeRight;
					yC2 = edgeBottom;

					if (ridgeDirection == 0)
					{
						/* first line segment - it's T to R */
						xC1 = xC1 + 1400;
						yC2 = yC2 - 1400;
					}

					else
					{
						/* second line segment - it's B to L */
						xC2 = xC1 + 1400;
						yC1 = yC2 - 1400;
					}

					break;

				case 1:

					/* bottom - right to left */
					xC1 = edgeRight;
					yC1 = edgeTop;
					xC2 = edgeLeft;
					yC2 = edgeBottom;

					if (ridgeDirection == 0)
					{
						/* first line segment - it's T to L */
						yC2 = yC2 - 1400;
						xC1 = xC1 - 1400;
					}

					else
					{
						yC1 = yC2 - 1400;
						xC2 = xC1 - 1400;
					}

					break;

				case 2:

					/* left - top to bottom */
					xC1 = edgeLeft;
					yC1 = edgeTop;
					xC2 = edgeRight;
					yC2 = edgeBottom;

					if (ridgeDirection == 0)
					{
						/* first line segment - it's T to R */
						yC1 = yC1 + 1400;
						xC2 = xC2 - 1400;
					}

					else
					{
						xC1 = xC2 - 1400;
						yC2 = yC1 + 1400;
					}

					break;

				/* case  3 : right - bottom to top */
				default:
					xC1 = edgeRight;
					yC1 = edgeTop;
					xC2 = edgeLeft;
					yC2 = edgeBottom;

					if (ridgeDirection == 0)
					{
						/* first line segment - it's T to L */
						yC1 = yC1 + 1400;
						xC2 = xC2 + 1400;
					}

					else
					{
						yC2 = yC1 + 1400;
						xC1 = xC2 + 1400;
					}

					break;
			}

			// Longs are used because these products of board coordinates exceed int range. When d
			// is 0 the path and the ridge are parallel and no hit is tested.
			d = ((yC2 - yC1) * (xb - xa)) - ((xC2 - xC1) * (yb - ya));

			if (d != 0)
			{
				u1 = ((xC2 - xC1) * (ya - yC1)) - ((yC2 - yC1) * (xa - xC1));
				u2 = ((xb - xa) * (ya - yC1)) - ((yb - ya) * (xa - xC1));

				// u1/d is the fraction of the path travelled before reaching the ridge line. It
				// only counts when it lies between 0 and 1.
				if ((MathUtil.sign(d) == MathUtil.sign(u1)) && (MathUtil.abs(u1) <= MathUtil.abs(d)))
				{
					// For example, u1/d = 1/2 moves the ball half of dx,dy, exactly onto the
					// ridge.
					int dx2 = (int)((u1 * dx) / d);
					int dy2 = (int)((u1 * dy) / d);

					stepX = 0;
					stepY = 0;
					x += dx2;
					y += dy2;

					switch ((ridge >>> 5) & 3)
					{
						case 2:
						case 0:
							rotate(64);
							velocityX = -velocityX;
							rotate(-64);
							break;

						default:
							rotate(64);
							velocityY = -velocityY;
							rotate(-64);
							break;
					}

					stepX = 0;
					stepY = 0;
					// Drag 2 removes a quarter of the velocity, so 100 becomes 75.
					applyDrag(2);

					return;
				}
			}
		}

		/* reduce movement until there is only dx,dy left */
		stepX = stepX - dx;
		// The step keeps only the movement not yet used, for the next call.
		stepY = stepY - dy;

		x += dx;
		y += dy;

		/* check for collision */
		ridge = 0;

		// Edge flags are set only when clipping left the ball exactly on a boundary.
		if (didClip != 0)
		{
			if (x == edgeLeft)
			{
				ridge |= 8;
			}

			else if (x == edgeRight)
			{
				ridge |= 2;
			}

			if (y == edgeTop)
			{
				ridge |= 4;
			}

			else if (y == edgeBottom)
			{
				ridge |= 1;
			}
		}

		/* mask out edges that don't need to stop the ball */
		ridge = ridge & edgeMask;

		/* let the ball bounce off exposed edges */
		if (ridge > 0)
		{
			if (((ridge & 8) == 8) || ((ridge & 2) == 2))
			{
				velocityX = -velocityX;
			}

			if (((ridge & 4) == 4) || ((ridge & 1) == 1))
			{
				velocityY = -velocityY;
			}

			stepX = 0;
			stepY = 0;

			applyDrag(2); /* lose a lot of velocity */
		}
	}

	/**
	 * Test to see if the ball would hit a spot in moving one horiz/vert unit. If the ball
	 * will pass through the spot then move the ball back so that it's half a unit away. If
	 * the ball doesn't hit then leave it where it is.
	 */
	public boolean hitCircle(int fx, int fy)
	{
		// The cell centre is at 4096 units per cell plus half a cell, so fx = 1 gives 6144.
		int xC = (fx * 4096) + 2048;
		int yC = (fy * 4096) + 2048;
		int dx1 = x - xC;
		int dy1 = y - yC;
		int x1 = x;
		int y1 = y;
		long a = velocityX * velocityX + velocityY * velocityY;
		long b = 2 * ((velocityX * dx1) + (velocityY * dy1));
		// 1048576 is 1024 squared, so the circle radius is 1024 units, a quarter of a cell.
		long c = ((xC * xC) + (yC * yC) + (x1 * x1) + (y1 * y1) - (2 * ((xC * x1) + (yC * y1))) - 1048576);
		long d = b * b - 4L * a * c;

		// a == 0 means the ball is still, and d < 0 means the path misses the circle.
		if ((d >= 0L) && (a != 0L))
		{
			long rd = MathUtil.sqrt(d);
			// Roots are scaled so that 1024 means one whole velocity step. u2 >= 0 means the entry
			// point is ahead. A gap above 1700 rejects grazing hits.
			int u1 = (int)(((-b + rd) * 1024L) / (2L * a));
			int u2 = (int)(((-b - rd) * 1024L) / (2L * a));
			int speed = getSpeed();
			long closeness = MathUtil.abs(u1 - u2);

			if ((u2 >= 0) && (closeness > 1700))
			{
				// Slow balls stop at the entry point, while faster ones jump to the exit point.
				if (speed < 200)
				{
					/* move slowly so we don't hit this guy on the next frame as well */
					x = x + ((velocityX * u2) / 1024);
					y = y + ((velocityY * u2) / 1024);
				}

				else
				{
					x = x + ((velocityX * u1) / 1024);
					y = y + ((velocityY * u1) / 1024);
				}

				return true;
			}
		}

		return false;
	}

	/**
	  * rotate the ball movement vector by 'angle',
	  * where 512 is 360 degrees
	  */
	public void rotate(int angle)
	{
		angle = MathUtil.addAngle(0, angle);

		int tempvX = velocityX * MathUtil.cos(angle) - velocityY * MathUtil.sin(angle);
		int tempvY = velocityX * MathUtil.sin(angle) + velocityY * MathUtil.cos(angle);

		velocityX = tempvX / 128;
		velocityY = tempvY / 128;
	}

	/**
	  * modify the ball velocity to simulate drag
	  */
	public void applyDrag(int dp)
	{
		// The arithmetic shift rounds down, so a velocity of -1 decays to 0 but +1 never does.
		int dx = velocityX >> dp;
		int dy = velocityY >> dp;

		velocityX = velocityX - dx;
		velocityY = velocityY - dy;
	}

	public ClippedSprite sprite = new ClippedSprite(2, 0, 0, 0, 5, 5);
}
