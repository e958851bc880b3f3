/*
 * Shows the scorecard for one nine-hole course and runs a round on it. setupLevel reads the hole
 * offsets and pars from the course file. onHoleChanged either loads the next hole through
 * loadNextHole or, after the ninth, stores a better round in the "SCR" record store. addStroke
 * fills one row for each finished hole. saveState and loadState turn the slot, the current hole,
 * the nine stroke bytes and, during a hole, the ball state into a byte array, which savedRecords
 * keeps per slot. Score rows become scroll items, while the two totals are rebuilt on each stroke
 * and painted on top.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GolfGameScreen extends ScrollScreen implements CommandListener {
    public MiniGolf game;
    /**
     * Index into DATA_FILES and savedRecords; the best round for this slot is stored under record
     * ID slot + 1.
     */
    public int slot;
    /**
     * Strokes per hole, nine entries; 0 means the hole has no score yet, and loadState skips those
     * entries when replaying.
     */
    public byte strokes[];
    /**
     * Best round for this course as nine stroke bytes, or an empty array when none is stored.
     */
    public byte recordData[];
    /**
     * Byte offset of each hole's data in the course file, filled by setupLevel; loadNextHole skips
     * this many bytes to reach a hole.
     */
    public int holeStart[];
    public int par[];
    /**
     * Set when a finished round beats a stored one; paint then draws newRecordLabel.
     */
    public boolean showNewRecord;
    public HoleScreen hole;
    /**
     * Index of the last scored hole, or -1 before any hole is scored, so the hole to load next is
     * always currentHole + 1.
     */
    public int currentHole;
    public int totalStrokes;
    /**
     * totalPar sums strokes over par, so it goes negative when the round is under par.
     */
    public int totalPar;
    public Drawable hintPanel;
    public Drawable exitPrompt;
    public Drawable newRecordLabel;
    public SpriteItem scorePanel;
    SpriteItem cursorSprite;
    /**
     * Digits for the two totals, kept apart from the scroll items so that each stroke replaces
     * them instead of adding another copy; null hides them.
     */
    SpriteItem strokeDigits[];
    SpriteItem parDigits[];
    /**
     * The glyph for digit d sits at index d, each cut from one strip; clipWidth runs from 4 to 6
     * pixels, and buildNumberSprites uses it to place digits.
     */
    static ClippedSprite DIGIT_GLYPHS[] = {
        new ClippedSprite(1, 7, 0, 0, 6, 8), new ClippedSprite(1, 7, 6, 0, 4, 8), new ClippedSprite(1, 7, 10, 0, 5, 8), new ClippedSprite(1, 7, 15, 0, 5, 8), new ClippedSprite(1, 7, 20, 0, 6, 8), new ClippedSprite(1, 7, 26, 0, 5, 8), new ClippedSprite(1, 7, 31, 0, 6, 8), new ClippedSprite(1, 7, 37, 0, 6, 8), new ClippedSprite(1, 7, 43, 0, 6, 8), new ClippedSprite(1, 7, 49, 0, 6, 8)
    };
    static ClippedSprite MINUS_GLYPH;
    Drawable saveDialog[];
    /**
     * Scorecard background passed to ScrollScreen; after the first three sprites, the bars
     * alternate between two images every 9 pixels, the same row pitch used for the digits.
     */
    public static SpriteItem SCORECARD_SPRITES[] = {
        new SpriteItem(1, 9, 36, 5, 0, 0, 67, 12), new SpriteItem(1, 10, 24, 16, 0, 0, 13, 82), new SpriteItem(1, 13, 11, 97, 0, 0, 26, 10), new SpriteItem(1, 12, 36, 16, 0, 0, 67, 10), new SpriteItem(1, 11, 36, 25, 0, 0, 67, 10), new SpriteItem(1, 12, 36, 34, 0, 0, 67, 10), new SpriteItem(1, 11, 36, 43, 0, 0, 67, 10), new SpriteItem(1, 12, 36, 52, 0, 0, 67, 10), new SpriteItem(1, 11, 36, 61, 0, 0, 67, 10), new SpriteItem(1, 12, 36, 70, 0, 0, 67, 10), new SpriteItem(1, 11, 36, 79, 0, 0, 67, 10), new SpriteItem(1, 12, 36, 88, 0, 0, 67, 10), new SpriteItem(1, 11, 36, 97, 0, 0, 67, 10)
    };

    Command yesCommand;
    Command exitCommand;
    /**
     * One saveState array per slot; null until loadSlot first starts that slot.
     */
    byte savedRecords[][];
    /**
     * Course data file for each slot, opened by openLevelStream.
     */
    public static final String DATA_FILES[] = {
        "/c1.dat", "/c2.dat", "/c3.dat"
    };
    
    public TextLabel loadingLabel;
    public TextLabel savingLabel;

    public GolfGameScreen(MiniGolf miniGolf)
    {
        super(miniGolf.displayManager, null, null, SCORECARD_SPRITES, 0xb11c, 0, 0, 128, 128, 9, 0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, new SpriteItem(1, 14, 54, 114, 0, 0, 9, 6), new SpriteItem(1, 14, 65, 114, 0, 6, 9, 6));
        yesCommand = new Command("Yes", Command.OK, 0);
        exitCommand = new Command("Exit", Command.CANCEL, 0);
        loadingLabel = new TextLabel("Loading...", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Loading...")) / 2, 86, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0x8c1c, -1, 2, 0, 2, 0));
        savingLabel = new TextLabel("Saving...", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Loading...")) / 2, 86, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0x8c1c, -1, 2, 0, 2, 0));
        hintPanel = new TextLabel();
        exitPrompt = new TextLabel();
        newRecordLabel = new TextLabel("New Record!", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("New Record!")) / 2, (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0x8c1c, 0xffffff, 3, 3, 3, 1));
        scorePanel = new SpriteItem(1, 4, 34, 24, 0, 0, 59, 15);
        saveDialog = new Drawable[] { new TextLabel("Save Game?", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Save Game?")) / 2, (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) / 2, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0x8c1c, -1, 2, 0, 2, 0)) };
        // -1 means no hole has been scored yet.
        currentHole = -1;
        recordData = new byte[0];
        holeStart = new int[9];
        par = new int[9];
        showNewRecord = false;
        game = miniGolf;
        savedRecords = new byte[3][];
    }

    /**
     * The header is read first so that setupLevel opens the right course and loads the hole after
     * the saved currentHole. Each nonzero stroke byte is then replayed through addStroke, which
     * sets currentHole back to the last scored hole.
     */
    public void loadState(byte data[])
    {
    	try
    	{
    		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    		DataInputStream dataInputStream = new DataInputStream(inputStream);
            slot = dataInputStream.readInt();
            currentHole = dataInputStream.readInt();
            strokes = new byte[9];
            // Drops the rows of any earlier round before setupLevel adds the new ones.
            scrollItems.removeAllElements();
            setupLevel();
            byte holeIndex = 0;
            while(holeIndex < 9)
            {
                byte holeStrokes = dataInputStream.readByte();
                if(holeStrokes > 0)
                    addStroke(holeIndex, holeStrokes);
                holeIndex++;
            }
            System.out.println("bytes.length: " + data.length);
            // Longer saves also hold the state of the hole in progress
            if(hole != null && data.length > 17)
            {
                // The fixed part is 17 bytes: two ints and nine stroke bytes. Anything beyond that
                // is the eight ints saveState writes for a hole in play, 49 bytes in all.
                hole.state = dataInputStream.readInt();
                hole.strokeCount = dataInputStream.readInt();
                hole.angle = dataInputStream.readInt();
                hole.ball.x = dataInputStream.readInt();
                hole.ball.y = dataInputStream.readInt();
                hole.ball.altitude = dataInputStream.readInt();
                hole.ball.velocityX = dataInputStream.readInt();
                hole.ball.velocityY = dataInputStream.readInt();
                hole.rotateAim(0);
                // Rounds the angle to the nearest multiple of 64 and wraps the result into 0..7:
                // angle 100 gives (100 + 32) / 64 = 2, and angle 500 gives 532 / 64 = 8, which & 7
                // turns into 0.
                hole.aimIndex = (hole.angle + 32) / 64 & 7;
                System.out.println("hole.ball.velocityX: " + hole.ball.velocityX + " hole.ball.velocityY: " + hole.ball.velocityY);
            }
            dataInputStream.close();
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
        // Runs even after a failed read, so the record columns still load.
        loadRecord();
    }

    /**
     * A slot with no saved state starts a fresh round and stores its first snapshot at once, so a
     * later call resumes it through loadState.
     */
    public void loadSlot(int slotIndex)
    {
        if(savedRecords[slotIndex] != null)
        {
            loadState(savedRecords[slotIndex]);
        } else
        {
            slot = slotIndex;
            strokes = new byte[9];
            currentHole = -1;
            scrollItems.removeAllElements();
            setupLevel();
            savedRecords[slotIndex] = saveState();
        }
    }

    /**
     * Resets the per-course state, reads the course file header and adds the par column, then
     * loads the first unscored hole and the best-round columns. slot and currentHole must already
     * be set.
     */
    public void setupLevel()
    {
        strokeDigits = null;
        parDigits = null;
        showNewRecord = false;
        recordData = new byte[0];
        par = new int[9];
        holeStart = new int[9];
        setCommandListener(this);
        try
        {
            DataInputStream dataInputStream = openLevelStream(slot);
            // The header holds nine int hole sizes and nine par bytes, 36 + 9 = 45 bytes, so hole
            // 0 starts at 45; sizes of 100 and 120 give starts of 45, 145 and 265.
            int offset = 45;
            int k = 0;
            while(k < 9)
            {
                holeStart[k] = offset;
                offset += dataInputStream.readInt();
                k++;
            }
            int l = 0;
            while(l < 9)
            {
                par[l] = dataInputStream.readByte();
                l++;
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        }
        catch(IOException e)
        {
            // After a read error, any par not yet read stays 0.
            System.out.println("Couldn't open data file.");
        }
        int parTotal = 0;
        int holeIndex = 0;
        while(holeIndex < 9)
        {
            parTotal += par[holeIndex];
            // Par column at x 48, with one 9-pixel row per hole starting at y 17; the totals row
            // sits at y 98.
            addItems(buildNumberSprites(par[holeIndex], 48, 17 + holeIndex * 9));
            holeIndex++;
        }
        // The cursor image is cut 8 pixels further right for each slot.
        cursorSprite = new SpriteItem(1, 2, 80, 28, slot * 8, 0, 8, 8);
        addItems(buildNumberSprites(parTotal, 48, 98));
        totalStrokes = 0;
        totalPar = 0;
        // On a fresh round currentHole + 1 is 0, so the first hole loads; the value 9 marks the
        // round as done.
        onHoleChanged(currentHole + 1);
        loadRecord();
    }

    /**
     * Reads the best round for the slot from record ID slot + 1. When it holds nine strokes, adds
     * the record column at x 87 and its over-par column at x 99.
     */
    public void loadRecord()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("SCR", true);
            try
            {
                // A new store gets three empty records, so that IDs 1 to 3 exist when
                // onHoleChanged calls setRecord.
                if(recordStore.getNumRecords() == 0)
                {
                    for(int i = 0; i < 3; i++)
                        recordStore.addRecord(recordData, 0, 0);

                } else
                {
                    recordData = recordStore.getRecord(slot + 1);
                    if(recordData == null)
                        recordData = new byte[0];
                }
            }
            finally
            {
                recordStore.closeRecordStore();
            }
        }
        catch(RecordStoreException e) { }
        // Only a full nine-hole record is shown; an empty record or a failed read leaves these
        // columns blank.
        if(recordData.length == 9)
        {
            int overParTotal = 0;
            int count = 9;
            for(int i = 0; i < count; i++)
            {
                // Over par for one hole: 3 strokes on a par 4 gives -1, which is drawn with a
                // minus.
                int overPar = recordData[i] - par[i];
                overParTotal += overPar;
                addItems(buildNumberSprites(recordData[i], 87, 17 + i * 9));
                addItems(buildNumberSprites(overPar, 99, 17 + i * 9));
            }

            addItems(buildNumberSprites(MathUtil.sum(recordData), 87, 98));
            addItems(buildNumberSprites(overParTotal, 99, 98));
        }
    }

    // Builds right-aligned digit sprites ending at x, with a leading minus for negative values
    public static SpriteItem[] buildNumberSprites(int value, int x, int y)
    {
        // offset starts past the right edge, by 1 for a minus and by 2 for each extra digit.
        // Digits are then placed right to left by subtracting each glyph's width.
        boolean negative = false;
        int offset = 0;
        int digitCount = 1;
        if(value < 0)
        {
            value = -value;
            negative = true;
            offset++;
            digitCount++;
        }
        if(value > 9)
        {
            offset += 2;
            digitCount++;
        }
        if(value > 99)
        {
            offset += 2;
            digitCount++;
        }
        SpriteItem sprites[] = new SpriteItem[digitCount];
        // value >= 0 always holds, so the loop ends only through the break once the last digit is
        // placed; a value of 0 still yields one "0" glyph.
        for(int index = 0; value >= 0; index++)
        {
            int digit = value % 10;
            // The units digit shifts the whole number: a 1 moves it one pixel left, and a 4, 6, 7,
            // 8 or 9 moves it one pixel right.
            if(index == 0 && digit == 1)
                offset--;
            else
            if(index == 0 && (digit == 4 || digit == 6 || digit == 7 || digit == 8 || digit == 9))
                offset++;
            ClippedSprite glyph = DIGIT_GLYPHS[digit];
            offset -= glyph.clipWidth;
            value /= 10;
            // For 12 at x: offset is 2, the 2 (width 5) goes at x - 3, then the 1 (width 4) goes
            // at x - 7.
            sprites[index] = new SpriteItem(x + offset, y, glyph);
            if(value == 0)
                break;
        }

        // The minus fills the last array slot, left of the highest digit; for -3 the 3 sits at x -
        // 4 and the minus (width 3) at x - 7.
        if(negative)
        {
            int minusOffset = offset - MINUS_GLYPH.clipWidth;
            sprites[digitCount - 1] = new SpriteItem(x + minusOffset, y, MINUS_GLYPH);
        }
        return sprites;
    }

    /**
     * Writes slot, currentHole and the nine stroke bytes (17 bytes), then eight ints of hole state
     * only once the current hole has a stroke. loadState reads back this layout. Returns null if
     * writing fails.
     */
    public byte[] saveState()
    {
        byte data[] = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(slot);
            dataOutputStream.writeInt(currentHole);
            for(int i = 0; i < 9; i++)
                dataOutputStream.writeByte(strokes[i]);

            if(hole != null && hole.strokeCount > 0)
            {
                // Any hole state other than 3 is stored as 0.
                dataOutputStream.writeInt(hole.state != 3 ? 0 : 3);
                dataOutputStream.writeInt(hole.strokeCount);
                dataOutputStream.writeInt(hole.angle);
                dataOutputStream.writeInt(hole.ball.x);
                dataOutputStream.writeInt(hole.ball.y);
                dataOutputStream.writeInt(hole.ball.altitude);
                dataOutputStream.writeInt(hole.ball.velocityX);
                dataOutputStream.writeInt(hole.ball.velocityY);
            }
            data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
        return data;
    }

    /**
     * On every start, selects the loading overlay and canvas 5 (Next and Exit) and reloads
     * resource chunk 3 into an emptied cache. If a hole was left with strokes and a state other
     * than 4, it goes straight on to the hole screen.
     */
    public void onStart()
    {
        busy = false;
        overlay = loadingLabel;
        canvasIndex = 5;
        ResourceCache.clearCache();
        try {
            ResourceCache.loadChunk(3);
        } catch (IOException ex) {}
        if(hole != null && hole.state != 4 && hole.strokeCount > 0)
            game.displayManager.setScreen(hole);
    }

    /**
     * Each call opens a new stream at the start of the file, and the caller closes it.
     */
    public DataInputStream openLevelStream(int course) throws IOException
    {
        InputStream inputStream = getClass().getResourceAsStream(DATA_FILES[course]);
        return new DataInputStream(inputStream);
    }

    /**
     * Reopens the course file and skips to holeStart of the hole after currentHole. It creates the
     * HoleScreen on first use and reloads that same screen afterwards. Returns null after the
     * ninth hole; if reading fails, it returns hole unchanged.
     */
    public HoleScreen loadNextHole()
    {
        int next = currentHole + 1;
        if(next < 9)
        {
            try
            {
                DataInputStream dataInputStream = openLevelStream(slot);
                dataInputStream.skipBytes(holeStart[next]);
                if(hole == null)
                {
                    hole = new HoleScreen(game, slot, dataInputStream);
                } else
                {
                    hole.loadCourse(dataInputStream);
                }
                dataInputStream.close();
                dataInputStream = null;
                System.gc();
            }
            catch(IOException e) { }
            return hole;
        } else
        {
            return null;
        }
    }

    /**
     * Adds the hole's stroke and over-par cells to the scroll items at x 63 and 75. It then
     * rebuilds both total digit arrays, which paint draws separately.
     */
    public void addStroke(int holeIndex, int holeStrokes)
    {
        // currentHole follows the last scored hole, so loadNextHole and onHoleChanged carry on
        // after it.
        currentHole = holeIndex;
        strokes[holeIndex] = (byte)holeStrokes;
        int overPar = holeStrokes - par[holeIndex];
        addItems(buildNumberSprites(holeStrokes, 63, 17 + holeIndex * 9));
        addItems(buildNumberSprites(overPar, 75, 17 + holeIndex * 9));
        totalStrokes += holeStrokes;
        totalPar += overPar;
        strokeDigits = buildNumberSprites(totalStrokes, 63, 98);
        parDigits = buildNumberSprites(totalPar, 75, 98);
    }

    /**
     * The totals are drawn inside the scrolling view. Translation and clip are then reset to the
     * whole 128 by 128 screen, so the record label, prompts and overlay stay fixed.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        if(strokeDigits != null)
        {
            int count = strokeDigits.length;
            for(int j = 0; j < count; j++)
                strokeDigits[j].paint(g);
        }
        if(parDigits != null)
        {
            int count = parDigits.length;
            for(int j = 0; j < count; j++)
                parDigits[j].paint(g);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 128, 128);
        if(showNewRecord)
            newRecordLabel.paint(g);
        // primaryCommand equal to yesCommand marks the save prompt that commandAction sets up.
        if(primaryCommand == yesCommand)
        {
            int count = saveDialog.length;
            for(int j = 0; j < count; j++)
                saveDialog[j].paint(g);
        } else
        {
            if(nextScreen != null)
                hintPanel.paint(g);
            if(secondaryCommand == exitCommand)
                exitPrompt.paint(g);
        }
        // busy is set only while a save runs, so the saving overlay shows only then.
        if(busy && overlay != null)
            overlay.paint(g);
    }

    /**
     * holeIndex 9 ends the round: commands and hole are cleared and the main menu becomes the next
     * screen. Any other index loads that hole, makes its menu the next screen and offers Exit.
     */
    public void onHoleChanged(int holeIndex)
    {
        if(holeIndex == 9)
        {
            secondaryCommand = null;
            primaryCommand = null;
            hole = null;
            nextScreen = game.mainMenu;
            parentMenu = null;
            // The round is stored when no record exists yet or when its total is lower; a tie
            // keeps the old one. The label shows only when an existing record is beaten.
            if(recordData.length == 0 || MathUtil.sum(strokes) < MathUtil.sum(recordData))
            {
                if(recordData.length != 0)
                    showNewRecord = true;
                try
                {
                    RecordStore recordStore = RecordStore.openRecordStore("SCR", true);
                    try
                    {
                        // Record ID slot + 1 exists only when the store holds more than slot
                        // records.
                        if(recordStore.getNumRecords() > slot)
                            recordStore.setRecord(slot + 1, strokes, 0, strokes.length);
                    }
                    finally
                    {
                        recordStore.closeRecordStore();
                    }
                }
                catch(RecordStoreException e) { }
            }
        } else
        {
            hole = loadNextHole();
            nextScreen = hole.buildMenu(this);
            secondaryCommand = exitCommand;
            primaryCommand = null;
        }
    }

    /**
     * Exit before any hole is scored goes straight back to the menu. Otherwise this same screen
     * switches to canvas 7 (Yes and No) and shows the save prompt.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == exitCommand)
        {
            if(currentHole >= 0)
            {
                secondaryCommand = null;
                parentMenu = game.mainMenu;
                primaryCommand = yesCommand;
                canvasIndex = 7;
                overlay = savingLabel;
                displayManager.setScreen(this);
            } else
            {
                displayManager.setScreen(game.mainMenu);
            }
        } else if(command == yesCommand)
        {
            // busy plus a repaint and serviceRepaints puts the saving overlay on screen before the
            // save runs; a Saved Game entry then goes to the top of the main menu.
            busy = true;
            displayManager.repaintArea(0, 0, 128, 128);
            displayManager.serviceRepaints();
            game.mainMenu.insertItem(0, "Saved Game", null, game.savedGameCommand);
            game.mainMenu.select(0);
            game.saveGame(this);
            displayManager.setScreen(game.mainMenu);
        }
        displayManager.repaintArea(0, 0, 128, 128);
    }

    /**
     * Static initializers run in textual order, so MINUS_GLYPH is assigned after the glyph and
     * scorecard arrays above.
     */
    static 
    {
        MINUS_GLYPH = new ClippedSprite(1, 7, 58, 0, 3, 8);
    }
}
