import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plays one hole on a 128x128 isometric view. World positions use 4096 units per tile, and a point
 * (x, y, altitude) projects to screen ((x>>8)+(y>>8), (y>>9)-(x>>9)-altitude). One tile step is
 * therefore 16 pixels across and 8 down, and each height level lifts 8 pixels. Two copies of the
 * map are kept, the second turned 180 degrees, and side picks the live one.
 */
public class HoleScreen extends Screen {

    boolean overlayVisible = false;
    /** True while the current frame is being rendered. */
    boolean rendering  = false;
    /** True while a key is held down. */
    boolean keyHeld    = false;

    /** Game-action constants for the 16 keys tracked by {@link #keyHoldTimers} (0 = no game action). */
    int[] gameKeyActions = {
        Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.RIGHT,
        Canvas.UP, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE,
        0, 0, 0, 0, 0, 0, 0
    };
    /** Raw key-code constants that produce each of the 16 key slots (0 = no raw code). */
    int[] gameKeyCodes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0
    };
    /** Per-key hold counters: -1 = idle, >=0 = frames since the key was pressed. */
    int[] keyHoldTimers = new int[16];

    // -----------------------------------------------------------------------
    // Sprite arrays
    // -----------------------------------------------------------------------

    /** Golfer sprites indexed by [viewMode][aimIndex]; null where none is drawn. */
    public ClippedSprite[][] swingSprites = {
        {null,
         new ClippedSprite(2, 1,  0, 40, 24, 40),
         new ClippedSprite(2, 1,  0, 80, 24, 40),
         new ClippedSprite(2, 1,  0, 120, 24, 40),
         new ClippedSprite(2, 2,  0,  0, 24, 40),
         null, null, null},
        {null,
         new ClippedSprite(2, 1,  0, 40, 24, 40),
         new ClippedSprite(2, 1,  0, 80, 24, 40),
         new ClippedSprite(2, 1,  0, 120, 24, 40),
         new ClippedSprite(2, 2,  0,  0, 24, 40),
         null, null, null}
    };

    /** Tee ground markers indexed by side (0 or 1), drawn at the tee position. */
    public ClippedSprite[] teeMarkers = {
        new ClippedSprite(3, 8,  0,  0, 32, 16,  0, -8),
        new ClippedSprite(3, 8,  0, 16, 32, 20,  0, -12)
    };

    /** Sprites drawn on the tee marker, indexed by [side][holeIndex]. */
    public ClippedSprite[][] teeNumbers = {
        {new ClippedSprite(3, 9,  0,  0, 4, 5, 18, -5), new ClippedSprite(3, 9,  4, 0, 4, 5, 18, -5),
         new ClippedSprite(3, 9,  8,  0, 4, 5, 18, -5), new ClippedSprite(3, 9, 12, 0, 4, 5, 18, -5),
         new ClippedSprite(3, 9, 16,  0, 4, 5, 18, -5), new ClippedSprite(3, 9, 20, 0, 4, 5, 18, -5),
         new ClippedSprite(3, 9, 24,  0, 4, 5, 18, -5), new ClippedSprite(3, 9, 28, 0, 4, 5, 18, -5),
         new ClippedSprite(3, 9, 32,  0, 4, 5, 18, -5)},
        {new ClippedSprite(3, 9,  0,  0, 4, 5, 10, -9), new ClippedSprite(3, 9,  4, 0, 4, 5, 10, -9),
         new ClippedSprite(3, 9,  8,  0, 4, 5, 10, -9), new ClippedSprite(3, 9, 12, 0, 4, 5, 10, -9),
         new ClippedSprite(3, 9, 16,  0, 4, 5, 10, -9), new ClippedSprite(3, 9, 20, 0, 4, 5, 10, -9),
         new ClippedSprite(3, 9, 24,  0, 4, 5, 10, -9), new ClippedSprite(3, 9, 28, 0, 4, 5, 10, -9),
         new ClippedSprite(3, 9, 32,  0, 4, 5, 10, -9)}
    };

    /** Caddie sprite parts indexed by [viewMode][aimIndex][part]. */
    public ClippedSprite[][][] caddieSprites = {
        {
            {new ClippedSprite(2, 1,  0,   0, 24, 40)},
            {new ClippedSprite(2, 1,  0,  40, 24, 33), new ClippedSprite(2, 1, 0, 73, 15,  7)},
            {new ClippedSprite(2, 1,  8,  80, 16, 40)},
            {new ClippedSprite(2, 1, 10, 120, 14, 40)},
            {new ClippedSprite(2, 2, 10,   0, 14, 40), new ClippedSprite(2, 2, 0, 33, 24,  7, 0, 0)},
            {new ClippedSprite(2, 2,  0,  40, 24, 40)},
            {new ClippedSprite(2, 2,  0,  80, 24, 40)},
            {new ClippedSprite(2, 2,  0, 120, 24, 40)}
        },
        {
            {new ClippedSprite(2, 1,  0,   0, 24, 40)},
            {new ClippedSprite(2, 1,  0,  40, 24, 33), new ClippedSprite(2, 1, 0,  40, 14, 40)},
            {new ClippedSprite(2, 1,  8,  80, 16, 40)},
            {new ClippedSprite(2, 1, 10, 120, 14, 40)},
            {new ClippedSprite(2, 2,  0,   0, 24, 40)},
            {new ClippedSprite(2, 2,  0,  40, 24, 40)},
            {new ClippedSprite(2, 2,  0,  80, 24, 40)},
            {new ClippedSprite(2, 2,  0, 120, 24, 40)}
        }
    };

    // -----------------------------------------------------------------------
    // Aim alignment offsets
    // -----------------------------------------------------------------------

    /** X pixel nudge to keep caddie sprites centered on the ball per aim direction (0–7). */
    int[] aimOffsetX = {-18, -17, -5, -6, -8, -7, -13, -16};
    /** Y pixel nudge to keep caddie sprites centered on the ball per aim direction (0–7). */
    int[] aimOffsetY = {-38, -40, -39, -39, -33, -34, -33, -38};

    /** Index 0–7 identifying which 45° aim direction is active. */
    public int aimIndex;
    /** View mode: 1 while charging power, otherwise 0. */
    public int viewMode;

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    /** True when the last shot sent the ball into a water hazard (shows penalty stroke). */
    boolean waterHazardShown = false;

    // -----------------------------------------------------------------------
    // Labels, overlays, and widgets
    // -----------------------------------------------------------------------

    /** "Paused" overlay label centred on the canvas. */
    public Drawable[] pauseLabels = {
        new TextLabel("Paused", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Paused")) / 2,
                      (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2,
                      new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, -1, -1, 2, 0, 2, 0))
    };

    /** "Save Game?" overlay label centred on the canvas. */
    public Drawable[] saveLabels = {
        new TextLabel("Save Game?", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Save Game?")) / 2,
                      (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2,
                      new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, -1, -1, 2, 0, 2, 0))
    };

    /** Empty label painted before the score label once the hole is done. */
    public Drawable emptyLabel = new TextLabel();

    /** Power meter sprite drawn inside the cursor frame while the player is charging a shot. */
    public SpriteItem powerMeter = new SpriteItem(2, 4, 0, 0, 0, 0, 0, 6);

    /** Frame drawn around the power meter while the player is charging a shot. */
    public SpriteItem cursor = new SpriteItem(2, 3, 0, 0, 0, 0, 50, 8);

    /** Foreground sprites for kind-3 tiles with walls, indexed by direction (0-3). */
    public ClippedSprite[] diagonalWallFronts = {
        new ClippedSprite(3, 2, 0, 0, 0, 0),
        new ClippedSprite(3, 2, 0, 0, 0, 0),
        new ClippedSprite(3, 2, 0, 0, 8, 6, 12, 0),
        new ClippedSprite(3, 2, 0, 0, 0, 0)
    };

    /** Wall sprites for kind-1 tiles, indexed by edge (0-3). */
    public ClippedSprite[] wallSprites = {
        new ClippedSprite(3, 1, 0,  0, 8, 8, 12, 12),
        new ClippedSprite(3, 1, 0,  8, 8, 8, 24,  6),
        new ClippedSprite(3, 1, 0, 16, 8, 8, 12,  0),
        new ClippedSprite(3, 1, 0, 24, 8, 8,  0,  6)
    };

    /** Edge sprites for kind-1 tiles, indexed by edge (0-3). */
    public ClippedSprite[] edgeSprites = {
        new ClippedSprite(3, 3, 0,  0, 20, 14, 12,  6),
        new ClippedSprite(3, 3, 0, 14, 20, 14, 12,  0),
        new ClippedSprite(3, 3, 0,  0, 20, 14,  0,  0),
        new ClippedSprite(3, 3, 0, 14, 20, 14,  0,  6)
    };

    /** Portal exit sprites indexed by direction (0-3). */
    public ClippedSprite[] arrowSprites = {
        new ClippedSprite(3, 7, 0,  0, 19, 18, 13,  6),
        new ClippedSprite(3, 7, 0, 18, 19, 18, 12,  0),
        new ClippedSprite(3, 7, 0, 36, 19, 18,  1,  0),
        new ClippedSprite(3, 7, 0, 54, 19, 18,  0,  6)
    };

    /** Edge sprites for slope tiles, indexed by [slope direction][edge]. */
    public ClippedSprite[][] slopeEdgeSprites = {
        {edgeSprites[0], new ClippedSprite(3, 10, 0,  0, 20, 22, 12, 0),  edgeSprites[2], new ClippedSprite(3, 10, 0,  0, 20, 22, 0, 6)},
        {new ClippedSprite(3, 10, 0, 22, 21, 6, 11, 14), edgeSprites[1], new ClippedSprite(3, 10, 0, 22, 21, 6, 0, 8), edgeSprites[3]},
        {edgeSprites[0], new ClippedSprite(3, 10, 0, 28, 21, 6, 11, 8),   edgeSprites[2], new ClippedSprite(3, 10, 0, 28, 21, 6, 0, 14)},
        {new ClippedSprite(3, 10, 0, 34, 20, 22, 12, 6), edgeSprites[1], new ClippedSprite(3, 10, 0, 34, 20, 22, 0, 0),  edgeSprites[3]}
    };

    /** Corner sprite drawn where edges 1 and 2 of a tile meet. */
    public ClippedSprite cornerSprite = new ClippedSprite(3, 0, 0, 0, 32, 20, 16, 2);

    /** Water-hazard sprites indexed by variant (0-3). */
    public ClippedSprite[] waterSprites = {
        new ClippedSprite(3, 13, 0,  0, 32, 16),
        new ClippedSprite(3, 13, 0, 16, 32, 16),
        new ClippedSprite(3, 13, 0, 32, 32, 16),
        new ClippedSprite(3, 13, 0, 48, 32, 16)
    };

    /** Slope tile sprites indexed by slope direction (0-3). */
    public ClippedSprite[] slopeSprites = {
        new ClippedSprite(3, 11, 0,  0, 32, 24),
        new ClippedSprite(3, 11, 0, 24, 32,  8, 0, 8),
        new ClippedSprite(3, 11, 0, 32, 32,  8, 0, 8),
        new ClippedSprite(3, 11, 0, 40, 32, 24)
    };

    /** Sprites for kind-3 tiles without walls, indexed by direction (0-3). */
    public ClippedSprite[] diagonalSprites = {
        new ClippedSprite(3, 4, 0, 0, 32, 16),
        new ClippedSprite(3, 4, 0, 0, 32, 16),
        new ClippedSprite(3, 4, 0, 0, 32, 16),
        new ClippedSprite(3, 4, 0, 0, 32, 16)
    };

    /** Foreground sprites for kind-3 tiles without walls, indexed by direction (0-3). */
    public ClippedSprite[] diagonalFronts = {
        new ClippedSprite(3,  6, 0, 0, 32,  8, 0, 4),
        new ClippedSprite(3, 12, 0, 0,  5, 20, 12, 0),
        new ClippedSprite(3,  6, 0, 0, 32,  8, 0, 6),
        new ClippedSprite(3, 12, 0, 0,  5, 20, 15, 0)
    };

    /** Marker drawn on the hole tile and on portal entrances. */
    public ClippedSprite holeMarker = new ClippedSprite(3, 5, 0, 0, 10, 5, 11, 6);

    // -----------------------------------------------------------------------
    // Map data
    // -----------------------------------------------------------------------

    /**
     * Tile grid for both views: [layer][widthX][heightY].
     * Layer 0 is the map as stored, layer 1 is the map rotated by 180 degrees.
     */
    short[][][] tileData;

    /** Map X coordinate of the hole tile. */
    public int holeTileX;
    /** Map Y coordinate of the hole tile. */
    public int holeTileY;
    /** Map X coordinate of the tee (starting) tile. */
    public int teeTileX;
    /** Map Y coordinate of the tee (starting) tile. */
    public int teeTileY;

    // Direction offset arrays: dirDX/dirDY[0-3] step to the four adjacent tiles.
    // Indices 4-7 step to the diagonal neighbours used in wall propagation.
    int[] dirDX = {0, 1, 0, -1, -1, 1, 1, -1};
    int[] dirDY = {1, 0, -1, 0, 1, 1, -1, -1};

    // -----------------------------------------------------------------------
    // Core game references
    // -----------------------------------------------------------------------

    /** Reference to the top-level game object. */
    public MiniGolf game;
    /** The ball physics object for the current hole. */
    public Ball ball;

    /** True when a full background redraw is needed on the next paint call. */
    public boolean needsRedraw;
    /** True while the "Paused" overlay is showing instead of the live hole. */
    public boolean pauseShowing = true;
    /** True while the save-game prompt is showing. */
    public boolean savePromptShowing = false;
    /** Current game state: 0 = scrolling the view, 1 = angle select, 2 = power charge, 3 = ball moving, 4 = hole done. */
    public int state;

    // -----------------------------------------------------------------------
    // Course data
    // -----------------------------------------------------------------------

    /** Map width in tiles. */
    public int mapWidth;
    /** Map height in tiles. */
    public int mapHeight;
    /** Zero-based index of the current course (world/area). */
    public int courseIndex;
    /** Zero-based index of the current hole. */
    public int holeIndex;
    /** One-based hole number as stored in the binary map header. */
    public int holeNumber;
    /** Par value for this hole. */
    public int parValue;
    /** Number of strokes taken so far on this hole. */
    public int strokeCount;

    // -----------------------------------------------------------------------
    // Ball / aim state
    // -----------------------------------------------------------------------

    /** Current tile layer (0 or 1), toggled when the course is rotated. */
    public int side;
    /** Aim angle in 0-511 units where 512 units = 360 degrees. */
    public int angle;
    /** World X of the current aim target point. */
    public int targetX;
    /** World Y of the current aim target point. */
    public int targetY;
    /** Shot power in 0-4096 units while charging. */
    public int powerCharge;
    /** Initial ball world X read from the map. */
    public int startX;
    /** Initial ball world Y read from the map. */
    public int startY;
    /** Initial ball altitude read from the map. */
    public int startHeight;

    // -----------------------------------------------------------------------
    // Camera / viewport state
    // -----------------------------------------------------------------------

    /** Screen X of the camera centre (iso space). */
    public int viewX;
    /** Screen Y of the camera centre (iso space). */
    public int viewY;

    /** Tile value returned for coordinates outside the map. */
    public int outOfBounds;
    // Tile bounds the camera may scroll within: minTileX..maxTileX and maxTileY..minTileY.
    int maxTileY;
    int minTileY;
    int minTileX;
    int maxTileX;

    /** Highest terrain height found in the current map (used to widen the painted tile range). */
    int maxLayerHeight;

    // -----------------------------------------------------------------------
    // Portal / water-hazard cell tables
    // -----------------------------------------------------------------------

    /** Teleporter cell data: [layer][cellIndex], each int packs source and destination coordinates and direction. */
    public int[][] portals;

    /** Sub-tile position of the ball on leaving a portal, per exit direction 0-3. */
    int[] exitOffsetX   = {2048, 2696, 2048, 1400};
    int[] exitOffsetY   = {2696, 2048, 1400, 2048};
    /** Exit velocity per portal direction 0-3. */
    int[] exitVelocityX = {   0, -256,    0,  256};
    int[] exitVelocityY = {-256,    0,  256,    0};

    /** Water-hazard cell table: [layer][entryIndex], packs X, Y and sprite variant. */
    public int[][] waterCells;

    /** Third cell table: [layer][entryIndex], packs X, Y and a third byte. */
    public int[][] sandCells;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    /**
     * Constructs the hole screen and immediately loads map data from the stream.
     *
     * @param game        the root game instance
     * @param courseIndex the zero-based course (world) index
     * @param stream      data stream positioned at the start of the hole's map record
     * @throws IOException if reading from the stream fails
     */
    public HoleScreen(MiniGolf game, int courseIndex, DataInputStream stream) throws IOException {
        super(game.displayManager, null, null, null, -1);
        this.game = game;
        this.courseIndex = courseIndex;
        // loadCourse ends in setState, which repaints through displayManager, so super must run
        // before it.
        loadCourse(stream);
    }

    // -----------------------------------------------------------------------
    // Map loading
    // -----------------------------------------------------------------------

    /**
     * Reads a complete hole map record from the stream and populates all
     * course-state fields.  The routine runs through the following steps:
     *
     * <ol>
     *   <li>Read hole header (number, dimensions, par, tile coords, camera extents, start position, angle, OOB tile).</li>
     *   <li>Load the two tile layers: layer 0 as stored, layer 1 rotated by 180 degrees.</li>
     *   <li>Build per-edge neighbour bitmasks and wall auto-generation.</li>
     *   <li>Load teleporter cells (mirrored to both sides).</li>
     *   <li>Load water-hazard cells (mirrored to both sides); pick each cell's sprite variant from its neighbours.</li>
     *   <li>Load the sandCells table (mirrored to both sides).</li>
     * </ol>
     *
     * @param stream data stream positioned at the start of the hole's map record
     * @throws IOException if reading fails
     */
    public void loadCourse(DataInputStream stream) throws IOException {
        overlayVisible = false;
        canvasIndex = 8;

        // --- Hole header ---
        holeNumber = stream.readByte();
        // The header number is one-based. holeIndex must end up 0-8 because teeNumbers has nine
        // entries per side.
        holeIndex = holeNumber - 1;
        strokeCount = 0;
        // Dropping the old grid first lets it be reclaimed before the new one is allocated.
        tileData = null;

        side        = 0;
        viewX      = 0;
        viewY      = 0;

        needsRedraw  = true;
        pauseShowing = true;
        savePromptShowing = false;

        // 0 means just pressed, so every slot must start at -1. Left at 0, every key would act as
        // held.
        for (int i = 0; i < 16; i++)
            keyHoldTimers[i] = -1;

        // Dimensions and tile coordinates are signed bytes, so values above 127 read as negative.
        mapWidth  = stream.readByte();
        mapHeight = stream.readByte();
        parValue  = stream.readByte();
        holeTileX = stream.readByte();
        holeTileY = stream.readByte();
        teeTileX  = stream.readByte();
        teeTileY  = stream.readByte();
        // The bound fields are read in this order. isInsideBounds uses maxTileY as the lower and
        // minTileY as the upper Y limit.
        maxTileY  = stream.readByte();
        minTileX  = stream.readByte();
        minTileY  = stream.readByte();
        maxTileX  = stream.readByte();
        startX      = stream.readInt();
        startY      = stream.readInt();
        startHeight = stream.readInt();
        angle       = stream.readInt();
        outOfBounds = stream.readInt();

        // --- Tile layers ---
        tileData = new short[2][mapWidth][mapHeight];

        // Tile bits: 0-1 kind, 2-4 height (0-7), 5-6 direction, 7 flags portal and water-hazard
        // tiles, 8-11 edges whose shape differs from the neighbour's, 12-15 wall edges. Bits 8-15
        // are filled by the passes below. maxLayerHeight tracks layer 0 only; layer 1 holds the
        // same heights.
        maxLayerHeight = 0;
        int tx = 0;
        while (tx < mapWidth) {
            int ty = 0;
            while (ty < mapHeight) {
                byte readByte = stream.readByte();
                tileData[0][tx][ty] = readByte;
                if ((tileData[0][tx][ty] >>> 2 & 7) > maxLayerHeight)
                    maxLayerHeight = tileData[0][tx][ty] >>> 2 & 7;

                // Layer 1 puts tile (x, y) at (w-1-x, h-1-y). Example: on a 10x8 map, (0, 0) lands
                // at (9, 7) and (3, 2) at (6, 5).
                int mirrorX = mapWidth  - 1 -  tx;
                int mirrorY = mapHeight - 1 -  ty;
                // Turning the map 180 degrees turns a non-flat tile's direction by two steps (0
                // and 2 swap, 1 and 3 swap). Kind 0 tiles keep bits 5-7 as read. Kind and height
                // are unchanged either way.
                if ((readByte & 3) != 0)
                    tileData[1][mirrorX][mirrorY] = (short)(readByte & 3 | ((readByte >>> 5 & 3) + 2 & 3) << 5 | (readByte >>> 2 & 7) << 2);
                else
                    tileData[1][mirrorX][mirrorY] = (short)(readByte & 3 | (byte)((readByte >>> 5 & 7) << 5) | (readByte >>> 2 & 7) << 2);
                ty++;
            }
            tx++;
        }

        // --- Per-edge neighbour bitmasks ---
        tx = 0;
        while (tx < mapWidth) {
            int ty = 0;
            while (ty < mapHeight) {
                // Both layers are processed here, so each layer's edge bits come from its own
                // orientation rather than being copied across.
                for (int layer = 0; layer < 2; layer++) {
                    int tile = tileAt(tx, ty, layer);
                    int kind = tile & 3;

                    // Directions 0-3 step +Y, +X, -Y, -X through dirDX/dirDY, so (d + 2) & 3 is
                    // always the opposite side, and bit d + 8 is the edge facing neighbour d.
                    for (int dir = 0; dir < 4; dir++) {
                        // Edge height in half levels. Flat, wall and kind-3 tiles give 2h on every
                        // side. A slope gives 2h-2 on the side it faces (d == direction), 2h-1 on
                        // its two flanks and 2h on the side opposite. Example: a height-3 slope
                        // facing 1 gives 4 at edge 1, 5 at edges 0 and 2, and 6 at edge 3.
                        int wall = ((tile & 3) != 0 && (tile & 3) != 1 && (tile & 3) != 3 && (tile >>> 5 & 3) != (dir + 2 & 3))
                            ? ((tile >>> 5 & 3) == dir ? ((tile >>> 2 & 7) << 1) - 2 : ((tile >>> 2 & 7) << 1) - 1)
                            : ((tile >>> 2 & 7) << 1);

                        // Neighbours outside the map read as outOfBounds, so the border edges are
                        // compared against that value.
                        int neighbor = tileAt(tx + dirDX[dir], ty + dirDY[dir], layer);
                        // Sets edge bit d + 8 when exactly one of the two tiles is kind 0, or when
                        // the two facing edge heights differ. Kind-3 tiles never get edge bits
                        // here, and two non-flat tiles with equal facing heights leave the edge
                        // open.
                        if (kind != 3 && ((kind == 0 && (neighbor & 3) != 0) || (kind != 0 && (neighbor & 3) == 0) || wall != (((neighbor & 3) != 0 && (neighbor & 3) != 1 && (neighbor & 3) != 3 && (neighbor >>> 5 & 3) != ((dir + 2 & 3) + 2 & 3)) ? ((neighbor >>> 5 & 3) == (dir + 2 & 3) ? ((neighbor >>> 2 & 7) << 1) - 2 : ((neighbor >>> 2 & 7) << 1) - 1) : ((neighbor >>> 2 & 7) << 1))))
                            tileData[layer][tx][ty] |= 1 << dir + 8;
                    }
                }
                ty++;
            }
            tx++;
        }

        // --- Wall propagation from neighbours ---
        // This pass reads bits 8-11 from the pass above, so it must run after it. Tiles are
        // visited x-major and read live from tileData, so a wall or conversion made earlier in
        // this pass can change the nA/nB test of a later tile.
        tx = 0;
        while (tx < mapWidth) {
            int ty = 0;
            while (ty < mapHeight) {
                for (int layer = 0; layer < 2; layer++) {
                    // tile, wallsA and kind are read once per tile, so a conversion made for one
                    // direction does not change the tests for the remaining directions of the same
                    // tile.
                    int tile = tileAt(tx, ty, layer);
                    int wallsA = tile >>> 8 & 15;
                    int kind = tile & 3;

                    for (int dir = 0; dir < 4; dir++) {
                        int wall = ((tile & 3) != 0 && (tile & 3) != 1 && (tile & 3) != 3 && (tile >>> 5 & 3) != (dir + 2 & 3))
                            ? ((tile >>> 5 & 3) == dir ? ((tile >>> 2 & 7) << 1) - 2 : ((tile >>> 2 & 7) << 1) - 1)
                            : ((tile >>> 2 & 7) << 1);

                        // Diagonal neighbour: indices 4-7 of dirDX/dirDY step to (-1,+1), (+1,+1),
                        // (+1,-1) and (-1,-1).
                        int wallsB = tileAt(tx + dirDX[dir + 4], ty + dirDY[dir + 4], layer) >>> 8 & 15;
                        // Side dir needs a wall in two cases. Either the diagonal neighbour has an
                        // edge on side dir + 2 and this tile has none on side dir, or the
                        // neighbour has one on side dir + 1 and this tile has none on side dir +
                        // 3.
                        if (((wallsB & 1 << (dir + 2 & 3)) != 0 && (wallsA & 1 << (dir + 0 & 3)) == 0)
                            || ((wallsB & 1 << (dir + 1 & 3)) != 0 && (wallsA & 1 << (dir + 3 & 3)) == 0)) {
                            int nA = tileAt(tx + dirDX[dir],          ty + dirDY[dir],          layer);
                            int nB = tileAt(tx + dirDX[dir + 3 & 3],  ty + dirDY[dir + 3 & 3],  layer);
                            // When both side neighbours are wall-less kind-3 tiles, the tile is
                            // rewritten as kind 3 facing dir and keeps its height. Its old edge
                            // bits and bit 7 are dropped.
                            if ((nA & 3) == 3 && (nA >>> 12 & 15) == 0 && (nB & 3) == 3 && (nB >>> 12 & 15) == 0) {
                                int h = tileData[layer][tx][ty] >>> 2 & 7;
                                tileData[layer][tx][ty] = 0;
                                tileData[layer][tx][ty] |= 3;
                                tileData[layer][tx][ty] |= dir << 5;
                                tileData[layer][tx][ty] |= h << 2;
                                tileData[layer][tx][ty] |= 1 << dir + 12;
                            }
                            else if (kind != 3)
                                tileData[layer][tx][ty] |= 1 << dir + 12;
                        }
                    }
                }
                ty++;
            }
            tx++;
        }

        // --- Teleporter cells (mirrored to both sides) ---
        byte portalCount = stream.readByte();
        portals = new int[2][portalCount];
        for (int i = 0; i < portalCount; ) {
            // Entry layout: bits 0-6 source X, 7-13 source Y, 14-15 exit direction, 16-23
            // destination X, 24-31 destination Y. Source coordinates have only 7 bits, so sources
            // must lie below tile 128.
            int readInt = stream.readInt();
            portals[0][i] = readInt;
            int p1x = readInt & 0x7F;
            int p1y = readInt >>> 7 & 0x7F;
            int p2x = readInt >>> 16 & 255;
            int p2y = readInt >>> 24 & 255;
            int p1dir = readInt >>> 14 & 3;
            // Bit 7 flags both ends. updateBall and paintTiles search the portal table only on
            // flagged tiles.
            tileData[0][p1x][p1y] |= 128;
            tileData[0][p2x][p2y] |= 128;

            int m1x = mapWidth  - 1 - p1x;
            int m1y = mapHeight - 1 - p1y;
            int m2x = mapWidth  - 1 - p2x;
            int m2y = mapHeight - 1 - p2y;
            // The mirrored entry flips both ends and turns the direction by two, the same way
            // layer 1 turns tile directions.
            portals[1][i] = (m1x | m1y << 7 | (m2x << 16) | (m2y << 24) | ((p1dir + 2 & 3) << 14));
            tileData[1][m1x][m1y] |= 128;
            tileData[1][m2x][m2y] |= 128;
            i++;
        }

        // --- Water-hazard cells (mirrored to both sides) ---
        byte waterCount = stream.readByte();
        waterCells = new int[2][waterCount];
        for (int i = 0; i < waterCount; ) {
            int readInt = stream.readInt();
            waterCells[0][i] = readInt;
            // Entry layout: bits 0-7 X, 8-15 Y. The sprite variant is OR'd into bits 16 and up
            // below, and layer 1 is built from X and Y only.
            int bx = readInt & 0xFF;
            int by = readInt >>> 8 & 0xFF;
            tileData[0][bx][by] |= 128;

            int mx = mapWidth  - 1 - bx;
            int my = mapHeight - 1 - by;
            waterCells[1][i] = (mx | my << 8);
            tileData[1][mx][my] |= 128;
            i++;
        }

        // --- Pick each water-hazard cell's sprite variant from its neighbours ---
        // Variants are worked out per layer, after both tables are full, because the neighbour
        // test depends on orientation: a cell's +X neighbour in layer 0 is its -X neighbour in
        // layer 1.
        for (int i = 0; i < waterCount; ) {
            for (int layer = 0; layer < 2; layer++) {
                int hasNeighborA = 0;
                int hasNeighborB  = 0;
                int bx = waterCells[layer][i] & 0xFF;
                int by = waterCells[layer][i] >>> 8 & 0xFF;

                int length = waterCells[layer].length;
                for (int other = 0; other < length; other++) {
                    // A is a cell one step +X and B a cell one step -Y. An entry that matches A is
                    // not also tested for B.
                    if (bx + 1 == (waterCells[layer][other] & 0xFF) && by == (waterCells[layer][other] >>> 8 & 0xFF))
                        hasNeighborA = 1;
                    else if (bx == (waterCells[layer][other] & 0xFF) && by - 1 == (waterCells[layer][other] >>> 8 & 0xFF))
                        hasNeighborB  = 1;
                }

                // The variant goes in bits 16 and up: 0 with both neighbours, 1 with only A, 2
                // with only B, 3 with neither. paintTiles uses it to index waterSprites, so it
                // must stay 0-3.
                if (hasNeighborA != 0 && hasNeighborB  != 0)
                    waterCells[layer][i] |= 0;
                else if (hasNeighborA != 0)
                    waterCells[layer][i] |= 0x10000;
                else if (hasNeighborB  != 0)
                    waterCells[layer][i] |= 0x20000;
                else
                    waterCells[layer][i] |= 0x30000;
            }
            i++;
        }

        // --- sandCells table (mirrored to both sides) ---
        byte sandCount = stream.readByte();
        sandCells = new int[2][sandCount];
        for (int i = 0; i < sandCount; ) {
            int readInt = stream.readInt();
            sandCells[0][i] = readInt;
            // Entry layout: bits 0-7 X, 8-15 Y, 16-23 a value copied unchanged to layer 1. Unlike
            // the other tables, these cells set no tile flag.
            int sx = readInt & 0xFF;
            int sy = readInt >>> 8 & 0xFF;
            int sh = readInt >>> 16 & 0xFF;

            int mx = mapWidth  - 1 - sx;
            int my = mapHeight - 1 - sy;
            sandCells[1][i] = (mx | my << 8 | sh << 16);
            i++;
        }

        // Rounds the angle to the nearest of 8 directions: 64 units is 45 degrees, and +32 rounds
        // halves up. Example: 100 gives 132/64 = 2; 500 gives 8, masked to 0.
        aimIndex = (angle + 32) / 64 & 7;
        ball = new Ball(startX, startY, startHeight);
        setState(0);
        frame = 0;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /**
     * Stops the animation timer and clears the resource cache.
     */
    public void onPause() {
        stop();
        ResourceCache.clearCache();
    }

    /**
     * Starts the hole: hides the overlay, starts the animation timer,
     * preloads resource chunks 3 and 2, and centres the camera on the ball.
     */
    public void onStart() {
        overlayVisible = false;
        canvasIndex = 8;
        start(50);
        try {
            // Any exception from preloading is ignored, and the hole still starts.
            ResourceCache.loadChunk(3);
            ResourceCache.loadChunk(2);
        } catch (Exception ignored) {}

        // Centres the camera on the ball's projected screen point.
        viewX = (ball.x >> 8) + (ball.y >> 8);
        viewY = (ball.y >> 9) - (ball.x >> 9) - ball.altitude;
        pauseShowing = false;
        needsRedraw = true;
        displayManager.repaintArea(0, 0, 128, 128);
        displayManager.serviceRepaints();
    }

    // -----------------------------------------------------------------------
    // Game-keys helper
    // -----------------------------------------------------------------------

    /**
     * Sets or clears the hold-timer for any key slot whose code or game-action
     * matches {@code keyCode}.
     *
     * @param keyCode raw key code
     * @param value   timer value (-1 = release, 0 = press)
     */
    private void setKeyState(int keyCode, int value) {
        // A key can fill several slots, by raw code and by game action. RIGHT, for example, sets
        // both slot 1 (scroll) and slot 4 (aim). The zero checks keep keys with no code or no
        // action from matching the zero padding in the tables.
        int action = displayManager.mapKey(keyCode);
        for (int i = 0; i < 16; i++) {
            if (keyCode != 0 && gameKeyCodes[i] == keyCode)
                keyHoldTimers[i] = value;
            else if (action != 0 && gameKeyActions[i] == action)
                keyHoldTimers[i] = value;
        }
    }

    // -----------------------------------------------------------------------
    // Input handling
    // -----------------------------------------------------------------------

    /**
     * Per-frame update driven by the held keys and the current state:
     *
     * <ul>
     *   <li>State 0: held direction keys scroll the camera.</li>
     *   <li>State 1: held keys rotate the aim.</li>
     *   <li>State 2: power keeps charging once started.</li>
     *   <li>State 3: the ball is advanced.</li>
     * </ul>
     *
     * @param frame 0 (a key press) scrolls at normal speed, a timed frame at double speed
     */
    public void update(int frame) {
        if (pauseShowing)
            return;

        switch (state) {
            case 0:
                int dx = 0, dy = 0;
                // -1 & 0xF is 15, so idle keys never move the view. A held key moves when its
                // counter is 0 and then every 16 frames (0, 16, 32 ...).
                if ((keyHoldTimers[0] & 0xF) == 0) dx -= 2;
                if (keyHoldTimers[0]  != -1) keyHoldTimers[0]++;
                if ((keyHoldTimers[1] & 0xF) == 0) dx += 2;
                if (keyHoldTimers[1]  != -1) keyHoldTimers[1]++;
                if ((keyHoldTimers[2] & 0xF) == 0) dy -= 2;
                if (keyHoldTimers[2]  != -1) keyHoldTimers[2]++;
                if ((keyHoldTimers[3] & 0xF) == 0) dy += 2;
                if (keyHoldTimers[3]  != -1) keyHoldTimers[3]++;
                // Keys 1, 3, 7 and 9 scroll diagonally in the 2:1 isometric ratio.
                if ((keyHoldTimers[11] & 0xF) == 0) { dx -= 2; dy--; }
                if (keyHoldTimers[11] != -1) keyHoldTimers[11]++;
                if ((keyHoldTimers[12] & 0xF) == 0) { dx += 2; dy--; }
                if (keyHoldTimers[12] != -1) keyHoldTimers[12]++;
                if ((keyHoldTimers[13] & 0xF) == 0) { dy++; dx -= 2; }
                if (keyHoldTimers[13] != -1) keyHoldTimers[13]++;
                if ((keyHoldTimers[14] & 0xF) == 0) { dy++; dx += 2; }
                if (keyHoldTimers[14] != -1) keyHoldTimers[14]++;

                if (dx != 0 || dy != 0) {
                    // Each unit becomes 16 pixels on the key press itself (frame 0), or 32 on a timed
                    // frame, so a LEFT press scrolls 32 pixels.
                    if (frame == 0)
                        scrollView(16 * dx, 16 * dy);
                    else
                        scrollView(32 * dx, 32 * dy);

                    needsRedraw = true;
                    displayManager.repaintArea(0, 0, 128, 128);
                    displayManager.serviceRepaints();
                }
                break;

            case 1:
                int dir = 0;
                // -1 has bit 3 set, so idle keys never rotate. RIGHT and LEFT turn by 4 units and
                // UP and DOWN by 1, where 512 units is a full turn. A counter only advances from 1
                // up to 8, and at 8 bit 3 stops the turning.
                if ((keyHoldTimers[4] & 8) == 0) dir += 4;
                if (keyHoldTimers[4]  > 0 && keyHoldTimers[4] < 8) keyHoldTimers[4]++;
                if ((keyHoldTimers[5] & 8) == 0) dir++;
                if (keyHoldTimers[5]  > 0 && keyHoldTimers[5] < 8) keyHoldTimers[5]++;
                if ((keyHoldTimers[6] & 8) == 0) dir -= 4;
                if (keyHoldTimers[6]  > 0 && keyHoldTimers[6] < 8) keyHoldTimers[6]++;
                if ((keyHoldTimers[7] & 8) == 0) dir--;
                if (keyHoldTimers[7]  > 0 && keyHoldTimers[7] < 8) keyHoldTimers[7]++;

                if (dir != 0)
                    rotateAim(dir);
                break;

            case 2:
                // Charging continues on every update once the first FIRE press has lifted
                // powerCharge above 0.
                if (powerCharge != 0)
                    increasePower();
                break;

            case 3:
                updateBall();
                break;
        }
    }

    /**
     * Rotates the course view by 180 degrees: mirrors the ball, target, hole,
     * tee, camera and scroll bounds and switches to the other tile layer.
     */
    public void rotateCourse() {
        // Everything held in world or tile coordinates is mirrored the same way as layer 1, x to
        // width-1-x. Example: on a 10-tile-wide map (40960 units), x 100 becomes 40859.
        side = (side + 1) & 1;
        int worldW = mapWidth  * 4096;
        int worldH = mapHeight * 4096;

        ball.x      = worldW - 1 -  ball.x;
        ball.y      = worldH - 1 -  ball.y;
        ball.startX = worldW - 1 -  ball.startX;
        ball.startY = worldH - 1 -  ball.startY;
        targetX    = worldW - 1 -  targetX;
        targetY    = worldH - 1 -  targetY;
        holeTileX  = mapWidth  - 1 -  holeTileX;
        holeTileY  = mapHeight - 1 -  holeTileY;
        teeTileX   = mapWidth  - 1 -  teeTileX;
        teeTileY   = mapHeight - 1 -  teeTileY;

        // Inverts the projection with altitude taken as 0: viewX - 2*viewY equals x/128 and viewX
        // + 2*viewY equals y/128. The world point under the camera is mirrored and projected
        // again.
        int dx = 128 * (viewX - 2 * viewY);
        int dy = 128 * (viewX + 2 * viewY);
        int nx = worldW - 1 -  dx;
        int ny = worldH - 1 -  dy;
        viewX = (nx >> 8) + (ny >> 8);
        viewY = (ny >> 9) - (nx >> 9) - 0;

        // 256 units is half a turn.
        angle = (angle + 256) % 512;
        aimIndex = (angle + 32) / 64 & 7;

        // The scroll bounds swap ends when mirrored: the new upper X bound comes from the old
        // lower one, and the new lower one from the old upper one.
        int swapX = mapWidth  - 1 - maxTileX;
        maxTileX = mapWidth  - 1 - minTileX;
        minTileX = swapX;
        // Same swap for Y; maxTileY remains the lower limit.
        int swapY = mapHeight - 1 - minTileY;
        minTileY = mapHeight - 1 - maxTileY;
        maxTileY = swapY;

        needsRedraw = true;
        displayManager.repaintArea(0, 0, 128, 128);
        displayManager.serviceRepaints();
    }

    /**
     * Scrolls the camera to the given pixel offset, trying progressively
     * smaller isometric steps so the view still moves when the target is
     * outside the playable tile area.
     *
     * @param dx desired X pixel scroll in normal isometric space
     * @param dy desired Y pixel scroll in normal isometric space
     */
    public void scrollView(int dx, int dy) {
        // Only the camera moves; the ball is untouched. If the straight move leaves the bounds, a
        // vertical step becomes a move along one tile axis, (dy, dy/2) or (-dy, dy/2), and a
        // horizontal step becomes (dx, dx/2) or (dx, -dx/2). Example: dy = 32 tries (32, 16), then
        // (-32, 16). If none fits, the camera stays put.
        if (isInsideBounds(viewX + dx, viewY + dy)) {
            viewX += dx;
            viewY += dy;
        } else if (dy != 0) {
            int stepX = dy;
            int stepY = dy / 2;
            if (isInsideBounds(viewX + stepX, viewY + stepY)) {
                viewX += stepX;
                viewY += stepY;
            } else if (isInsideBounds(viewX - stepX, viewY + stepY)) {
                viewX -= stepX;
                viewY += stepY;
            }
        } else if (dx != 0) {
            int stepY = dx / 2;
            if (isInsideBounds(viewX + dx, viewY + stepY)) {
                viewX += dx;
                viewY += stepY;
            } else if (isInsideBounds(viewX + dx, viewY - stepY)) {
                viewX += dx;
                viewY -= stepY;
            }
        }
    }

    /**
     * Converts a camera position to tile indices and tests whether they fall
     * inside the scroll bounds.
     *
     * @param x camera X in screen space
     * @param y camera Y in screen space
     * @return {@code true} if the tile at those coordinates is within bounds
     */
    public boolean isInsideBounds(int x, int y) {
        // Inverse projection at altitude 0, 32 screen units per tile on each axis. Java division
        // truncates toward zero, so values from -31 to -1 still map to tile 0.
        int tx = (x - 2 * y) / 32;
        int ty = (x + 2 * y) / 32;
        return tx >= minTileX && tx <= maxTileX && ty >= maxTileY && ty <= minTileY;
    }

    /**
     * Rotates the aim angle by {@code delta} units and updates the target
     * marker position.
     *
     * @param delta signed number of 512ths of a turn to rotate
     */
    public void rotateAim(int delta) {
        // Adding 512 keeps the result non-negative for delta down to -512, since % keeps the sign
        // of the dividend. Example: angle 2 with delta -4 gives 510.
        angle = (angle + delta + 512) % 512;
        // setState(1) places the target with the same 7400 * cos / 128 formula, so the two must
        // change together.
        targetX = ball.x + 7400 * MathUtil.cos(angle) / 128;
        targetY = ball.y + 7400 * MathUtil.sin(angle) / 128;
        displayManager.repaintArea(0, 0, 128, 128);
    }

    /**
     * Increases power by a proportional step: from 0 to 160 on the first
     * call, then by {@code 32 + powerCharge / 16} on subsequent calls.
     * Updates the power meter sprite.  Once power reaches 4096 the shot
     * fires automatically.
     */
    public void increasePower() {
        // The first step jumps to 160; later steps add 32 plus 1/16 of the current value. Example:
        // 160, 202, 246, 293. The last step can pass 4096, and the shot keeps that overshoot.
        if (powerCharge < 160)
            powerCharge = 160;
        else
            powerCharge += 32 + powerCharge / 16;

        // Meter width in pixels: 4096 maps to 48, 2048 to 24 and 160 to 1.
        powerMeter.glyph.clipWidth = powerCharge * 48 / 4096;
        displayManager.repaintArea(0, 0, 128, 128);
        displayManager.serviceRepaints();

        if (powerCharge >= 4096)
            releaseShot();
    }

    /**
     * Fires the ball using the currently charged power and aim angle.
     * Sets the ball velocity, switches state to ball-in-motion and
     * increments the stroke counter.
     */
    public void releaseShot() {
        // A shot is never weaker than the first charge step.
        if (powerCharge < 160)
            powerCharge = 160;

        ball.velocityX = powerCharge * MathUtil.cos(angle) / 128;
        ball.velocityY = powerCharge * MathUtil.sin(angle) / 128;
        setState(3);

        strokeCount++;
        viewMode     = 0;
        needsRedraw  = true;
        powerCharge  = 0;
        powerMeter.glyph.clipWidth = 0;
    }

    // -----------------------------------------------------------------------
    // Physics / ball movement
    // -----------------------------------------------------------------------

    /**
     * Advances the ball by one frame.
     * <ol>
     *   <li>Once the ball is holed, switches to state 4.</li>
     *   <li>Once the ball has stopped, returns to state 0.</li>
     *   <li>Otherwise checks for cup capture and teleporter entry, then moves the ball
     *       through the tiles, handling walls, water hazards (reset + penalty stroke)
     *       and slopes.</li>
     * </ol>
     */
    public synchronized void updateBall() {
        // A holed ball stays hidden, so state 4 is entered on the frame after capture.
        if (ball.hidden) {
            canvasIndex = 4;
            displayManager.repaintArea(0, 0, 128, 128);
            displayManager.serviceRepaints();
            setState(4);
        } else if (!ball.isMoving()) {
            setState(0);
            // A margin of 64 leaves no slack, so the camera snaps exactly onto the ball.
            clampView(64);
            System.gc();
        } else {
            ball.stepX = ball.velocityX;
            ball.stepY = ball.velocityY;

            // The grid is indexed directly here, not through tileAt, so the ball's tile must lie
            // inside the map.
            int tileX = ball.x / 4096;
            int tileY = ball.y / 4096;
            short tile = tileData[side][tileX][tileY];

            // On a kind-1 tile, bit 7 marks both portal ends and water-hazard cells. The table
            // search tells them apart, and only a portal source sets hasPortal.
            int flagged = (tile >>> 7 & 1) == 1 && (tile & 3) == 1 ? 1 : 0;
            int hasPortal = 0;
            int portalEntry = 0;

            if (flagged != 0) {
                int length = portals[side].length;
                for (int j = 0; j < length; j++) {
                    int entry = portals[side][j];
                    if ((entry & 0x7F) == tileX && (entry >>> 7 & 0x7F) == tileY) {
                        hasPortal = 1;
                        portalEntry = entry;
                        break;
                    }
                }
            }

            // Hole-cup capture
            if (tileX == holeTileX && tileY == holeTileY) {
                // Two repaints: one at the current position, one with the ball centred on the cup,
                // before it is hidden.
                if (ball.hitCircle(tileX, tileY)) {
                    displayManager.repaintArea(0, 0, 128, 128);
                    displayManager.serviceRepaints();
                    ball.x = tileX * 4096 + 2048;
                    ball.y = tileY * 4096 + 2048;
                    displayManager.repaintArea(0, 0, 128, 128);
                    displayManager.serviceRepaints();
                    ball.hidden = true;
                }
            }
            // Teleporter entry
            else if (hasPortal != 0 && ball.hitCircle(tileX, tileY)) {
                // The exit direction picks both the landing point inside the destination tile and
                // the launch direction.
                int exitDir = portalEntry >>> 14 & 3;
                int exitX = portalEntry >>> 16 & 255;
                int exitY = portalEntry >>> 24 & 255;
                displayManager.repaintArea(0, 0, 128, 128);
                displayManager.serviceRepaints();
                ball.x = tileX * 4096 + 2048;
                ball.y = tileY * 4096 + 2048;
                displayManager.repaintArea(0, 0, 128, 128);
                displayManager.serviceRepaints();
                // 2048 is the tile centre; 2696 and 1400 lie 648 units to either side. Example:
                // direction 1 lands at (2696, 2048) within the exit tile with velocity (-256, 0)
                // per level.
                ball.x = exitX * 4096 + exitOffsetX[exitDir];
                ball.y = exitY * 4096 + exitOffsetY[exitDir];

                // Exit speed scales with how far the ball dropped, with a floor of one level.
                // Example: entry height 4 and exit height 1 give 3, so 768 units.
                int heightDiff = (tileData[side][tileX][tileY] >>> 2 & 7) - (tileData[side][exitX][exitY] >>> 2 & 7);
                if (heightDiff <= 1) heightDiff = 1;
                ball.velocityX = heightDiff * exitVelocityX[exitDir];
                ball.velocityY = heightDiff * exitVelocityY[exitDir];
                // Jitter is added only on the axis that already has speed.
                if (ball.velocityX != 0) ball.velocityX += MathUtil.randomRange(-128, 128);
                if (ball.velocityY != 0) ball.velocityY += MathUtil.randomRange(-128, 128);
                ball.stepX = ball.velocityX;
                ball.stepY = ball.velocityY;
                ball.applyDrag(MathUtil.randomRange(-16, 16));
                needsRedraw = true;
            }

            // Moves the ball tile by tile until moveWithin has used up stepX and stepY. Each pass
            // rebuilds the bounds for the tile the ball is in now.
            while (ball.stepX != 0 || ball.stepY != 0) {
                int cellX = ball.x / 4096;
                int cellY = ball.y / 4096;
                short cell = tileData[side][cellX][cellY];
                int kind = cell & 3;
                int originX = cellX * 4096;
                int originY = cellY * 4096;
                // By default the bounds reach one unit past each edge, so the ball can cross into
                // the next tile.
                int minX = originX - 1;
                int maxX = originX + 4096;
                int minY = originY - 1;
                int maxY = originY + 4096;
                int height  = cell >>> 2 & 7;
                int wallsA  = cell >>> 8 & 15;
                int wallsB  = cell >>> 12 & 15;
                int blocked = 0;

                // Edge bit d is 1 << d: 1 = +Y side, 2 = +X, 4 = -Y, 8 = -X. Walls are 1400 units
                // thick, which leaves an open centre from 1400 to 2695 within the 4096-unit tile.
                if (wallsA > 0 || wallsB > 0) {
                    int zone = 0;  // edge bit of the wall strip the ball is in, 0 if none
                    // On a non-kind-3 tile with walls, a ball already inside a border strip is
                    // kept inside that strip, and zone records which one. A ball in the centre is
                    // kept out of all four strips.
                    if (kind != 3 && wallsB > 0) {
                        if (originY + 1400 >= ball.y) {
                            zone = 4;
                            maxY = originY + 1400 + 1;
                        } else if (originY + 4096 - 1 - 1400 <= ball.y) {
                            zone = 1;
                            minY = originY + 4096 - 2 - 1400;
                        } else if (originX + 1400 >= ball.x) {
                            zone = 8;
                            maxX = originX + 1400 + 1;
                        } else if (originX + 4096 - 1 - 1400 <= ball.x) {
                            zone = 2;
                            minX = originX + 4096 - 2 - 1400;
                        } else {
                            minY = originY + 1400;
                            minX = originX + 1400;
                            maxY = originY + 4096 - 1 - 1400;
                            maxX = originX + 4096 - 1 - 1400;
                        }
                    }

                    // Each of these four tests closes one side at its 1400-unit line and records
                    // that side in blocked (4 = -Y, 8 = -X, 1 = +Y, 2 = +X). A wallsA edge is
                    // skipped while the ball is in the opposite strip, which already bounds it.
                    // The extra terms close the side when the ball sits in a side strip whose own
                    // wallsA edge is absent and the listed wallsB bit is set.
                    if ((zone != 1 && (wallsA & 4) == 4)
                        || (zone == 8 && (wallsA & 8) != 8 && (wallsB & 8) == 8)
                        || (zone == 2 && (wallsA & 2) != 2 && (wallsB & 4) == 4)) {
                        minY = originY + 1400;
                        blocked |= 4;
                    }
                    if ((zone != 2 && (wallsA & 8) == 8)
                        || (zone == 1 && (wallsA & 1) != 1 && (wallsB & 1) == 1)
                        || (zone == 4 && (wallsA & 4) != 4 && (wallsB & 8) == 8)) {
                        minX = originX + 1400;
                        blocked |= 8;
                    }
                    if ((zone != 4 && (wallsA & 1) == 1)
                        || (zone == 8 && (wallsA & 8) != 8 && (wallsB & 1) == 1)
                        || (zone == 2 && (wallsA & 2) != 2 && (wallsB & 2) == 2)) {
                        maxY = originY + 4096 - 1 - 1400;
                        blocked |= 1;
                    }
                    if ((zone != 8 && (wallsA & 2) == 2)
                        || (zone == 1 && (wallsA & 1) != 1 && (wallsB & 2) == 2)
                        || (zone == 4 && (wallsA & 4) != 4 && (wallsB & 4) == 4)) {
                        maxX = originX + 4096 - 1 - 1400;
                        blocked |= 2;
                    }
                }

                // Water hazard: put the ball back where the stroke started, with a penalty stroke
                if ((cell >>> 7 & 1) == 1 && (cell & 3) == 1) {
                    int length = waterCells[side].length;
                    for (int j = 0; j < length; j++) {
                        int water = waterCells[side][j];
                        if ((water & 0xFF) == cellX && (water >>> 8 & 0xFF) == cellY) {
                            ball.velocityX = 0;
                            ball.velocityY = 0;
                            ball.stepX = 0;
                            ball.stepY = 0;
                            needsRedraw = true;
                            waterHazardShown = true;
                            strokeCount++;
                            displayManager.repaintArea(0, 0, 128, 128);
                            displayManager.serviceRepaints();
                            ball.x = ball.startX;
                            ball.y = ball.startY;
                            ball.altitude = ball.startAltitude;

                            // Recentres only when the reset point is more than 48 pixels from the
                            // camera on either axis. This matches the 16-pixel margin given to
                            // clampView.
                            if (MathUtil.abs((ball.x >> 8) + (ball.y >> 8) - viewX) > 48L
                                || MathUtil.abs((ball.y >> 9) - (ball.x >> 9) - ball.altitude - viewY) > 48L) {
                                clampView(16);
                                needsRedraw = true;
                            }
                            displayManager.repaintArea(0, 0, 128, 128);
                            displayManager.serviceRepaints();
                            return;
                        }
                    }
                }

                ball.moveWithin(minY, minX, maxY, maxX, cell, blocked);

                // Slope tile: accelerate downhill and interpolate the altitude
                if (kind == 2) {
                    // These offsets run from 256 to 4351 within the tile, so offY * 8 / 4096 goes
                    // from 0 to 8 and the altitude falls one level across the slope. Example:
                    // height 2 with offY 2304 gives 16 - 4 = 12.
                    int offX = ball.x - cellX * 4096 + 256;
                    int offY = ball.y - cellY * 4096 + 256;
                    // The slope direction is downhill. The ball gains speed toward it (+64 for
                    // directions 0 and 1, -96 for 2 and 3), and velocity on that axis is never
                    // left at exactly 0, so a ball cannot come to rest on a slope.
                    switch (cell >>> 5 & 3) {
                        case 0:
                            ball.velocityY += 64;
                            if (ball.velocityY == 0) ball.velocityY = 1;
                            ball.altitude = height * 8 - (offY * 8 / 4096);
                            break;
                        case 1:
                            ball.velocityX += 64;
                            if (ball.velocityX == 0) ball.velocityX = 1;
                            ball.altitude = height * 8 - (offX * 8 / 4096);
                            break;
                        case 2:
                            ball.velocityY -= 96;
                            if (ball.velocityY == 0) ball.velocityY = -1;
                            ball.altitude = height * 8 - (8 - (offY * 8 / 4096));
                            break;
                        case 3:
                            ball.velocityX -= 96;
                            if (ball.velocityX == 0) ball.velocityX = -1;
                            ball.altitude = height * 8 - (8 - (offX * 8 / 4096));
                            break;
                    }
                } else {
                    // Off slopes the ball sits at its tile height, 8 per level.
                    ball.altitude = height * 8;
                    if (ball.stepX == 0 && ball.stepY == 0)
                        ball.applyDrag(5);

                    // Any speed below 64 (squared speed below 4096) stops the ball.
                    if ((ball.velocityX < 64 || ball.velocityY < 64) && ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY < 4096) {
                        ball.velocityX = 0;
                        ball.velocityY = 0;
                    }
                }
            }

            // When the ball drifts more than 48 pixels from the camera on either axis, the camera
            // jumps to centre on it and the whole view is redrawn.
            if (MathUtil.abs((ball.x >> 8) + (ball.y >> 8) - viewX) > 48L
                || MathUtil.abs((ball.y >> 9) - (ball.x >> 9) - ball.altitude - viewY) > 48L) {
                int dx2 = (ball.x >> 8) + (ball.y >> 8) - viewX;
                int dy2 = (ball.y >> 9) - (ball.x >> 9) - ball.altitude - viewY;
                viewX += dx2;
                viewY += dy2;
                needsRedraw = true;
            }
        }

        displayManager.repaintArea(0, 0, 128, 128);
        displayManager.serviceRepaints();
    }

    /**
     * Returns the packed 16-bit tile value at the given tile coordinates,
     * or {@code outOfBounds} if the coordinates are outside the map.
     *
     * @param x      tile X index
     * @param y      tile Y index
     * @param layer  side layer index (0 or 1)
     * @return packed tile value, or {@code outOfBounds} on out-of-range
     */
    public int tileAt(int x, int y, int layer) {
        return (x >= 0 && x <= mapWidth - 1 && y >= 0 && y <= mapHeight - 1)
            ? tileData[layer][x][y] : outOfBounds;
    }

    /**
     * Handles a raw key-press event.  Routing depends on overlay state
     * (save prompt / pause / hole-done) and the current gameplay state.
     * The '#' key rotates the course by 180 degrees, FIRE advances the
     * state and '0' steps back.
     *
     * @param keyCode raw key code
     */
    public void handleKey(int keyCode) {
        keyHeld = true;
        int action = displayManager.mapKey(keyCode);

        // Once the hole is done, only two keys act. They store this hole's strokes and hand over
        // to the scorecard for the next hole.
        if (state == 4) {
            if (keyCode == -2469 || action == Canvas.FIRE) {
                overlay = game.loadingLabel;
                overlayVisible = true;
                needsRedraw = true;
                displayManager.repaintArea(0, 0, 128, 128);
                displayManager.serviceRepaints();
                game.gameScreen.addStroke(holeIndex, strokeCount);
                displayManager.setScreen(game.gameScreen);
                game.gameScreen.onHoleChanged(holeIndex + 1);
            }
            return;
        }

        // The overlay shown on the first hole before any stroke. One key goes back to the main
        // menu; every other key starts play.
        if (pauseShowing && holeIndex == 0 && strokeCount == 0) {
            if (keyCode == -2468) {
                savePromptShowing = false;
                displayManager.setScreen(game.mainMenu);
            } else {
                canvasIndex = 8;
                pauseShowing  = false;
                needsRedraw   = true;
                displayManager.repaintArea(0, 0, 128, 128);
                displayManager.serviceRepaints();
            }
            return;
        }

        // Save prompt. One key saves and puts Saved Game first in the main menu, both keys return to
        // the main menu, and all other keys are ignored.
        if (savePromptShowing) {
            if (keyCode == -2469 || keyCode == -2468) {
                if (keyCode == -2469) {
                    overlay = game.savingLabel;
                    overlayVisible = true;
                    needsRedraw = true;
                    displayManager.repaintArea(0, 0, 128, 128);
                    displayManager.serviceRepaints();
                    game.saveGame(game.gameScreen);
                    game.mainMenu.insertItem(0, "Saved Game", null, game.savedGameCommand);
                    game.mainMenu.select(0);
                }
                savePromptShowing = false;
                displayManager.setScreen(game.mainMenu);
            }
            return;
        }

        // Pause overlay. One key opens the save prompt and the other resumes; any key forces a
        // repaint.
        if (pauseShowing) {
            if (keyCode == -2468) {
                canvasIndex = 7;
                savePromptShowing  = true;
            } else if (keyCode == -2469) {
                canvasIndex = 8;
                pauseShowing  = false;
            }
            needsRedraw = true;
            displayManager.repaintArea(0, 0, 128, 128);
            displayManager.serviceRepaints();
            return;
        }

        // During play, either of these keys opens the pause overlay.
        if (keyCode == -2469 || keyCode == -2468) {
            canvasIndex = 6;
            pauseShowing  = true;
            needsRedraw   = true;
            displayManager.repaintArea(0, 0, 128, 128);
            displayManager.serviceRepaints();
            return;
        }

        // No input is taken while the ball is moving or once the hole is done.
        if (state == 3 || state == 4)
            return;

        // The press is recorded as 0 and update runs at once, so a scroll or rotation happens on
        // the press itself instead of waiting for the next timed update.
        setKeyState(keyCode, 0);
        update(0);

        // Slot 9 is '#'. Nothing advances its counter, so it stays 0 while '#' is held, and any
        // key pressed meanwhile also rotates the course.
        if (keyHoldTimers[9] == 0) {
            rotateCourse();
        } else if (action == Canvas.FIRE) {
            switch (state) {
                // FIRE in state 1 only enters state 2, which resets the charge to 0. Charging
                // starts on the next FIRE press.
                case 0: setState(1); break;
                case 1: setState(2); break;
                case 2: increasePower(); break;
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            switch (state) {
                case 1: setState(0); break;
                case 2: setState(1); break;
            }
        }
    }

    /**
     * Clears the held-key state for the released key.  If the power charge
     * is active and the released key is FIRE, the shot is fired.
     *
     * @param keyCode raw key code of the released key
     */
    public void onKeyReleased(int keyCode) {
        int action = displayManager.mapKey(keyCode);
        // The shot fires when FIRE is released, before the key's slot is cleared. Releasing with
        // no charge fires nothing.
        if (powerCharge > 0 && state == 2 && action == Canvas.FIRE)
            releaseShot();
        setKeyState(keyCode, -1);
        keyHeld = false;
    }

    // -----------------------------------------------------------------------
    // Camera / state management
    // -----------------------------------------------------------------------

    /**
     * Clamps the camera so the ball remains within {@code 64 - margin} pixels of
     * the screen centre.  Only adjusts if the camera has drifted too far.
     *
     * @param margin distance from the screen edge the ball must keep
     */
    public void clampView(int margin) {
        // Keeps the ball within 64 - margin pixels of the camera on each axis, moving the camera
        // only as far as needed. Example: margin 16 allows 48 pixels, and margin 64 pins the
        // camera to the ball.
        needsRedraw = true;
        int centerX = (ball.x >> 8) + (ball.y >> 8);
        int centerY = (ball.y >> 9) - (ball.x >> 9) - ball.altitude;
        int marginX = 64 - margin;
        int marginY = 64 - margin;
        int dx = 0;
        int dy = 0;

        if (viewX > centerX + marginX) {
            dx = centerX + marginX - viewX;
        } else if (viewX < centerX - marginX) {
            dx = centerX - marginX - viewX;
        }
        if (viewY > centerY + marginY) {
            dy = centerY + marginY - viewY;
        } else if (viewY < centerY - marginY) {
            dy = centerY - marginY - viewY;
        }

        viewX += dx;
        viewY += dy;
    }

    /**
     * Transitions to a new gameplay state (0-4) and configures per-state
     * defaults:
     * <ul>
     *   <li>State 1 (angle): records the stroke's start position and places the target point.</li>
     *   <li>State 2 (power): repositions the cursor and power-meter sprites.</li>
     * </ul>
     *
     * @param state new state value (0 = scrolling, 1 = angle, 2 = power, 3 = moving, 4 = done)
     */
    public void setState(int state) {
        this.state = state;
        viewMode = this.state == 2 ? 1 : 0;

        // The stroke's start is taken when aiming begins. Water hazards return the ball to it, and
        // the golfer and caddie are drawn there.
        if (this.state == 1) {
            waterHazardShown = false;
            ball.startX     = ball.x;
            ball.startY     = ball.y;
            ball.startAltitude = ball.altitude;
            targetX = ball.x + 7400 * MathUtil.cos(angle) / 128;
            targetY = ball.y + 7400 * MathUtil.sin(angle) / 128;
            // Brings the ball within 48 pixels of the view centre.
            clampView(16);
        } else if (this.state == 2) {
            powerCharge = 0;
            powerMeter.glyph.clipWidth = 0;

            // The clamps keep the frame one pixel inside the 128-pixel view: horizontally between
            // viewX - 63 and viewX + 63 - width, vertically between viewY - 63 and viewY + 63 -
            // height, 2 pixels below the ball. paintTiles repeats this same placement, so keep the two
            // in step.
            cursor.x = MathUtil.clamp(
                (ball.x >> 8) + (ball.y >> 8) - cursor.width / 2,
                viewX - 64 + 1,
                viewX + 64 - cursor.width - 1);
            cursor.y = MathUtil.clamp(
                (ball.y >> 9) - (ball.x >> 9) - ball.altitude + 2,
                viewY - 64 + 1,
                viewY + 64 - cursor.height - 1);
            // The meter sits one pixel inside the frame.
            powerMeter.x = cursor.x + 1;
            powerMeter.y = cursor.y + 1;
        }

        needsRedraw = true;
        displayManager.repaintArea(0, 0, 128, 128);
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Paints the hole scene onto the display.
     *
     * @param graphics graphics context
     */
    public void paint(Graphics graphics) {
        rendering = true;
        // The hole-done state and the pause overlay always repaint in full. needsRedraw is cleared
        // here, so any later change requests the next full repaint.
        boolean redraw = needsRedraw || state == 4 || pauseShowing;
        needsRedraw = false;
        // Shifts screen space so (viewX, viewY) lands at the view centre (64, 64). Example: viewX
        // 200 gives left 136 and right 264.
        int offsetX = 64 - viewX;
        int offsetY = 64 - viewY;
        graphics.translate(offsetX, offsetY);
        int left = -offsetX;
        int top  = -offsetY;
        paintTiles(graphics, redraw, left, left + 128, top, top + 128);
        rendering = false;
    }

    /**
     * Renders the visible tile grid to the graphics context, back-to-front
     * so that closer tiles overlap farther ones, followed by the golfer,
     * aim line, power meter and screen-space overlays.
     *
     * <p>Partial-redraw optimisation: when a full redraw is not requested,
     * only the tile region around the ball's old and new positions (and the
     * aim target) is repainted, clipped to a small rectangle.
     *
     * @param graphics graphics context
     * @param redraw   {@code true} for a full-screen repaint
     * @param left     clip region left edge
     * @param right    clip region right edge
     * @param top      clip region top edge
     * @param bottom   clip region bottom edge
     */
    public void paintTiles(Graphics graphics, boolean redraw, int left, int right, int top, int bottom) {
        int drewGolfer = 0;

        if (redraw && strokeCount == 0) {
            powerMeter.x = -1000;
            powerMeter.y = -1000;
            powerMeter.paint(graphics);
            cursor.x = -1000;
            cursor.y = -1000;
            cursor.paint(graphics);
        }

        if (redraw || state != 2 || (powerCharge > 0 && viewMode == 0)) {
            // Tile range covering the view, from the inverse projection at 32 units per tile. It
            // is widened by maxLayerHeight because each level lifts a tile 8 pixels, so raised
            // tiles whose base lies outside the view can still reach into it.
            int minCol = (left  - 2 * bottom) / 32 - maxLayerHeight - 1;
            int minRow = (left  + 2 * top) / 32 - 1;
            int maxCol = (right - 2 * top) / 32;
            int maxRow = (right + 2 * bottom) / 32 + maxLayerHeight;

            int ballCol = ball.x / 4096;
            int ballRow = ball.y / 4096;

            if (!redraw) {
                // Partial redraw: only repaint the neighbourhood of the ball
                minCol = Math.min(ballCol - 2, ball.prevX / 4096 - 2);
                minRow = Math.min(ballRow - 2, ball.prevY / 4096 - 2);
                maxCol = Math.max(ballCol + 2, ball.prevX / 4096 + 2);
                maxRow = Math.max(ballRow + 2, ball.prevY / 4096 + 2);

                if (state == 1 || state == 2) {
                    // When the rounded aim direction changes, the golfer sprite changes too, so
                    // the region and clip grow to cover it: 18 pixels each side, 40 above and 7
                    // below the ball. During aiming, aimIndex follows angle only here; rotateAim
                    // does not update it.
                    int newAimIndex = (angle + 32) / 64 & 7;
                    if (newAimIndex != aimIndex) {
                        maxCol += 4;
                        maxRow += 2;
                        minRow -= 4;
                        minCol -= 2;
                    }
                    minCol = Math.min(minCol, targetX / 4096 - 2);
                    minRow = Math.min(minRow, targetY / 4096 - 2);
                    maxCol = Math.max(maxCol, targetX / 4096 + 2);
                    maxRow = Math.max(maxRow, targetY / 4096 + 2);

                    left    = Math.min((ball.x >> 8) + (ball.y >> 8), (targetX >> 8) + (targetY >> 8)) - 5;
                    top     = Math.min((ball.y >> 9) - (ball.x >> 9) - ball.altitude, (targetY >> 9) - (targetX >> 9) - ball.prevAltitude) - 5;
                    right   = Math.max((ball.x >> 8) + (ball.y >> 8), (targetX >> 8) + (targetY >> 8)) + 5;
                    bottom  = Math.max((ball.y >> 9) - (ball.x >> 9) - ball.altitude, (targetY >> 9) - (targetX >> 9) - ball.prevAltitude) + 5;

                    if (newAimIndex != aimIndex) {
                        left    = Math.min(left,  (ball.x >> 8) + (ball.y >> 8) - 18);
                        top     = Math.min(top,   (ball.y >> 9) - (ball.x >> 9) - ball.altitude - 40);
                        right   = Math.max(right,  (ball.x >> 8) + (ball.y >> 8) + 18);
                        bottom  = Math.max(bottom, (ball.y >> 9) - (ball.x >> 9) - ball.altitude + 7);
                    }
                    aimIndex = newAimIndex;
                    graphics.setClip(left, top, right - left, bottom - top);
                }
            }

            if (!redraw && (state == 3 || state == 0)) {
                left    = Math.min((ball.x >> 8) + (ball.y >> 8),   (ball.prevX >> 8) + (ball.prevY >> 8)) - 5;
                top     = Math.min((ball.y >> 9) - (ball.x >> 9) - ball.altitude, (ball.prevY >> 9) - (ball.prevX >> 9) - ball.prevAltitude) - 5;
                right   = Math.max((ball.x >> 8) + (ball.y >> 8),   (ball.prevX >> 8) + (ball.prevY >> 8)) + 5;
                bottom  = Math.max((ball.y >> 9) - (ball.x >> 9) - ball.altitude, (ball.prevY >> 9) - (ball.prevX >> 9) - ball.prevAltitude) + 5;
                graphics.setClip(left, top, right - left, bottom - top);
            }

            graphics.setColor(0x0DBA0D);
            graphics.fillRect(left, top, right - left, bottom - top);

            // Paint tiles back-to-front
            for (int col = maxCol; col >= minCol; col--) {
                for (int row = minRow; row <= maxRow; row++) {
                    int tile = tileAt(col, row, side);
                    int tileHeight = tile >>> 2 & 7;
                    int tileDir = tile >>> 5 & 3;

                    int screenX = col * 16 + row * 16;
                    int screenY = row * 8 - col * 8 - tileHeight * 8 - 8;

                    // Tiles are culled on left, right and top only; the loop bounds limit the
                    // bottom.
                    if (screenX + 64 >= left && screenX <= right && screenY + 32 >= top) {
                        int kind = tile & 3;
                        int portalFrom = 0;
                        int portalTo  = 0;
                        int portalDir  = 0;

                        // Bit 7 on kind 1 also marks water cells, so a portal is found only when
                        // this tile appears as a source or destination in the table.
                        int flagged = ((tile >>> 7 & 1) == 1 && (tile & 3) == 1) ? 1 : 0;
                        if (flagged != 0) {
                            int length = portals[side].length;
                            for (int j = 0; j < length; j++) {
                                int entry = portals[side][j];
                                if ((entry & 0x7F) == col && (entry >>> 7 & 0x7F) == row) {
                                    portalFrom = 1;
                                    portalDir  = entry >>> 14 & 3;
                                    break;
                                }
                                if ((entry >>> 16 & 0xFF) == col && (entry >>> 24 & 0xFF) == row) {
                                    portalTo  = 1;
                                    portalDir  = entry >>> 14 & 3;
                                    break;
                                }
                            }
                        }

                        int edgesA = tile >>> 8 & 15;   // edges whose shape differs from the neighbour's
                        int edgesB = tile >>> 12 & 15;  // wall edges

                        // Pick terrain sprite based on kind and edge configuration
                        ClippedSprite sprite = null;
                        switch (kind) {
                            case 1:
                                if (flagged != 0) {
                                    int length = waterCells[side].length;
                                    for (int j = 0; j < length; j++) {
                                        int water = waterCells[side][j];
                                        if ((water & 0xFF) == col && (water >>> 8 & 0xFF) == row) {
                                            // The variant computed in loadCourse picks one of the
                                            // four water sprites.
                                            sprite = waterSprites[water >>> 16 & 0xFF];
                                        }
                                    }
                                }
                                break;
                            case 2:
                                sprite = slopeSprites[tileDir];
                                break;
                            case 3:
                                if (edgesB == 0)
                                    sprite = diagonalSprites[tileDir];
                                else
                                    sprite = null;
                                break;
                        }
                        if (sprite != null)
                            sprite.draw(graphics, screenX, screenY);

                        // Edge sprites are drawn 4 pixels higher
                        int drawX = screenX;
                        int drawY = screenY - 4;

                        // Select edge sprite set
                        ClippedSprite[] sprites = null;
                        if (edgesA > 0 || edgesB > 0) {
                            switch (kind) {
                                case 1: sprites = edgeSprites;           break;
                                case 2: sprites = slopeEdgeSprites[tileDir]; break;
                            }
                        }

                        // The -Y wall is drawn before the ball. The +X, -X and +Y walls come after
                        // it, so they can cover the ball.
                        if (kind == 1 && (edgesB & 4) == 4)
                            wallSprites[2].draw(graphics, drawX, drawY);

                        // Edge sprites for sides 1 and 2 go before the ball, and sides 3 and 0
                        // after it. On a portal destination, the edge on the exit side is replaced
                        // by an arrow drawn 4 pixels higher.
                        if (sprites != null) {
                            if (portalTo != 0 && portalDir == 1)
                                arrowSprites[1].draw(graphics, drawX, drawY - 4);
                            else if ((edgesA & 2) == 2)
                                sprites[1].draw(graphics, drawX, drawY);

                            if (portalTo != 0 && portalDir == 2)
                                arrowSprites[2].draw(graphics, drawX, drawY - 4);
                            else if ((edgesA & 4) == 4)
                                sprites[2].draw(graphics, drawX, drawY);

                            if ((edgesA & 2) == 2 && (edgesA & 4) == 4)
                                cornerSprite.draw(graphics, drawX, drawY);
                        }

                        if (kind == 3 && tileDir == 2) {
                            if (edgesB == 0)
                                diagonalFronts[tileDir].draw(graphics, drawX, drawY);
                            else
                                diagonalWallFronts[tileDir].draw(graphics, drawX, drawY);
                        }

                        // The same marker shows the cup and the portal entrances.
                        if ((col == holeTileX && row == holeTileY) || portalFrom != 0)
                            holeMarker.draw(graphics, screenX, screenY);

                        // Golfer and ball on the ball's tile and the tiles in front of it
                        if (col == ballCol && row == ballRow) {
                            // The golfer is drawn here, between tiles, only while the ball still
                            // sits on the start tile and the start point is not lower on screen
                            // than the ball. Otherwise it is drawn after all tiles.
                            if (state != 3
                                && swingSprites[viewMode][aimIndex] != null
                                && ball.startX / 4096 == col && ball.startY / 4096 == row
                                && ((ball.startY >> 9) - (ball.startX >> 9) - ball.startAltitude)
                                    <= ((ball.y  >> 9) - (ball.x  >> 9) - ball.altitude)) {
                                drewGolfer = 1;
                                // originX % 24 and originY % 40 give the sprite's offset within
                                // its 24x40 frame, so parts cut from inside a frame line up.
                                // Example: originY 73 places a part 33 pixels down.
                                int sx = (ball.startX >> 8) + (ball.startY >> 8)
                                    + aimOffsetX[aimIndex]
                                    + swingSprites[viewMode][aimIndex].originX % 24;
                                int sy = (ball.startY >> 9) - (ball.startX >> 9) - ball.startAltitude
                                    + aimOffsetY[aimIndex]
                                    + swingSprites[viewMode][aimIndex].originY % 40;
                                swingSprites[viewMode][aimIndex].draw(graphics, sx, sy);
                            }
                            ball.draw(graphics);
                        } else if (kind != 0 && col == ballCol && row == ballRow + 1) {
                            int sy = ball.y - row * 4096;
                            int sx = ball.x - col * 4096;
                            if (sy > -2048 && sx > 2048)
                                ball.draw(graphics);
                        } else if (kind != 0 && col == ballCol - 1 && row == ballRow) {
                            int sy = ball.y - row * 4096;
                            if (ball.x - col * 4096 < 6144 && sy < 2048)
                                ball.draw(graphics);
                        }

                        // Walls in front of the ball
                        if (edgesB > 0 && kind == 1) {
                            if ((edgesB & 2) == 2) wallSprites[1].draw(graphics, drawX, drawY);
                            if ((edgesB & 8) == 8) wallSprites[3].draw(graphics, drawX, drawY);
                        }

                        if (sprites != null) {
                            if (portalTo != 0 && portalDir == 3) arrowSprites[3].draw(graphics, drawX, drawY - 4);
                            else if ((edgesA & 8) == 8) sprites[3].draw(graphics, drawX, drawY);

                            if (portalTo != 0 && portalDir == 0) arrowSprites[0].draw(graphics, drawX, drawY - 4);
                            else if ((edgesA & 1) == 1) sprites[0].draw(graphics, drawX, drawY);
                        }

                        if (edgesB > 0 && kind == 1 && (edgesB & 1) == 1)
                            wallSprites[0].draw(graphics, drawX, drawY);

                        if (kind == 3 && (tileDir == 0 || tileDir == 1 || tileDir == 3)) {
                            if (edgesB == 0) diagonalFronts[tileDir].draw(graphics, drawX, drawY);
                            else             diagonalWallFronts[tileDir].draw(graphics, drawX, drawY);
                        }

                        if (portalTo != 0 && (portalDir == 0 || portalDir == 3))
                            arrowSprites[portalDir].draw(graphics, drawX, drawY - 4);
                    }
                }
            }
        }

        // Tee markers
        if (redraw || state == 1) {
            // Tee markers use the same projection as tiles. teeNumbers needs holeIndex 0-8.
            int heightHere = tileAt(teeTileX, teeTileY, side) >>> 2 & 7;
            teeMarkers[side].draw(graphics,
                teeTileX * 16 + teeTileY * 16,
                teeTileY * 8 - teeTileX * 8 - heightHere * 8 - 8);
            teeNumbers[side][holeIndex].draw(graphics,
                teeTileX * 16 + teeTileY * 16,
                teeTileY * 8 - teeTileX * 8 - heightHere * 8 - 8);
        }

        // Golfer (if not already drawn on the ball's tile)
        if (state != 2 && swingSprites[viewMode][aimIndex] != null && drewGolfer == 0) {
            int ix = (ball.startX >> 8) + (ball.startY >> 8)
                + aimOffsetX[aimIndex]
                + swingSprites[viewMode][aimIndex].originX % 24;
            int iy = (ball.startY >> 9) - (ball.startX >> 9) - ball.startAltitude
                + aimOffsetY[aimIndex]
                + swingSprites[viewMode][aimIndex].originY % 40;
            swingSprites[viewMode][aimIndex].draw(graphics, ix, iy);
        }

        // Caddie parts
        int count = caddieSprites[viewMode][aimIndex].length;
        for (int j = 0; j < count; j++) {
            int cx = (ball.startX >> 8) + (ball.startY >> 8)
                + aimOffsetX[aimIndex]
                + caddieSprites[viewMode][aimIndex][j].originX % 24;
            int cy = (ball.startY >> 9) - (ball.startX >> 9) - ball.startAltitude
                + aimOffsetY[aimIndex]
                + caddieSprites[viewMode][aimIndex][j].originY % 40;
            caddieSprites[viewMode][aimIndex][j].draw(graphics, cx, cy);
        }

        // Aim line during angle-select / power-charge states
        if (state == 1 || state == 2) {
            // Partial redraws leave a small clip, so the aim line first resets it to the full
            // 128x128 screen in translated coordinates.
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 128, 128);
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(
                (ball.x >> 8) + (ball.y >> 8),
                (ball.y >> 9) - (ball.x >> 9) - ball.altitude,
                (targetX >> 8) + (targetY >> 8),
                (targetY >> 9) - (targetX >> 9) - ball.altitude);
        }

        // Power meter overlay (state 2)
        if (state == 2) {
            // Same placement as setState(2); keep the two in step.
            if (redraw) {
                cursor.x = MathUtil.clamp(
                    (ball.x >> 8) + (ball.y >> 8) - cursor.width / 2,
                    viewX - 64 + 1,
                    viewX + 64 - cursor.width - 1);
                cursor.y = MathUtil.clamp(
                    (ball.y >> 9) - (ball.x >> 9) - ball.altitude + 2,
                    viewY - 64 + 1,
                    viewY + 64 - cursor.height - 1);
                powerMeter.x = cursor.x + 1;
                powerMeter.y = cursor.y + 1;
            }
            cursor.paint(graphics);
            powerMeter.paint(graphics);
        }

        // Screen-space overlays (score, save prompt, pause, water hazard, stroke count)
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (state == 4) {
            emptyLabel.paint(graphics);
            buildScoreLabel().paint(graphics);
        } else if (savePromptShowing) {
            int labelCount = saveLabels.length;
            for (int j = 0; j < labelCount; j++)
                saveLabels[j].paint(graphics);
        } else if (pauseShowing) {
            int labelCount = pauseLabels.length;
            for (int j = 0; j < labelCount; j++)
                pauseLabels[j].paint(graphics);
        } else if (waterHazardShown) {
            new TextLabel("Water Hazard +1", 4, 4,
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                              0xFFFFFF, 0x8C1C, -1, 2, 1, 2, 1))
                .paint(graphics);
        } else {
            new TextLabel(String.valueOf(strokeCount), 4, 4,
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                              0xFFFFFF, 0x8C1C, -1, 2, 1, 2, 1))
                .paint(graphics);
        }

        if (overlayVisible && overlay != null)
            overlay.paint(graphics);
    }

    // -----------------------------------------------------------------------
    // Score label
    // -----------------------------------------------------------------------

    /**
     * Builds the score text label shown after the ball is holed.  The
     * golf-scoring term is chosen relative to par:
     * <ul>
     *   <li>Hole in One (1 stroke)</li>
     *   <li>Eagle (par − 2), Birdie (par − 1), Par (par)</li>
     *   <li>Bogey (par + 1), Double Bogey (+2), Triple Bogey (+3)</li>
     *   <li>"N Shots. Wow!" (< par − 2) or "N Shots. Oh Dear!" (> par + 3)</li>
     * </ul>
     *
     * @return a drawable text label with the appropriate message
     */
    public Drawable buildScoreLabel() {
        int strokeDiff = strokeCount - parValue;
        String text;

        // A single stroke is checked first, so it wins over Eagle or Birdie. Examples: par 4 with
        // 2 strokes gives Eagle, but 1 stroke gives Hole in One!. Par 6 with 3 strokes gives "3
        // Shots. Wow!", and par 3 with 7 strokes gives "7 Shots. Oh Dear!".
        if (strokeCount == 1)
            text = "Hole in One!";
        else if (strokeDiff < -2)
            text = strokeCount + " Shots. Wow!";
        else {
            switch (strokeDiff) {
                case -2: text = "Eagle";          break;
                case -1: text = "Birdie";         break;
                case  0: text = "Par";            break;
                case  1: text = "Bogey";          break;
                case  2: text = "Double Bogey";   break;
                case  3: text = "Triple Bogey";   break;
                default:
                    text = strokeCount + " Shots. Oh Dear!";
            }
        }

        return new TextLabel(text, 4, 4,
            new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                          0xFFFFFF, 0x8C1C, -1, 2, 1, 2, 1));
    }

    /**
     * Builds the menu screen showing the hole number and par on a
     * decorated panel.
     *
     * @param golfScreen the golf-game screen that supplies shared panel
     *                   and cursor sprites
     * @return a configured scroll screen ready to be displayed
     */
    public Screen buildMenu(GolfGameScreen golfScreen) {
        SpriteItem doneButton  = new SpriteItem(1, 5, 45, 56, 0, 0, 37, 19);
        SpriteItem panelBackdrop = new SpriteItem(1, 6, 23, 23, 0, 0, 81, 81);

        ScrollScreen menu = new ScrollScreen(
            displayManager, null, this,
            new Drawable[] { panelBackdrop, golfScreen.scorePanel, golfScreen.cursorSprite, doneButton },
            0xB11C, 0, 0, 128, 128, 1, 1,
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            0xFFFFFF, null, null);

        // The hole number and par are drawn as sprite digits at fixed positions on the 128x128
        // panel.
        menu.addItems(GolfGameScreen.buildNumberSprites(holeNumber, 77, 57));
        menu.addItems(GolfGameScreen.buildNumberSprites(parValue,     77, 66));
        menu.canvasIndex = 4;
        menu.overlay = game.loadingLabel;
        return menu;
    }
}
