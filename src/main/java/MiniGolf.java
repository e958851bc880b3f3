/*
 * Builds every menu and screen once, on the first startApp call, and starts on two timed title
 * screens that lead to the main menu. Menu items either open another Screen or send a Command that
 * commandAction handles here (exit, new game, resume saved game). A game is kept as one record in
 * the "SAVED" record store. loadSavedGame reads it while the menus are built, saveGame writes it,
 * and deleteSave empties it as soon as a game begins, so a save can be resumed only once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MiniGolf extends MIDlet implements CommandListener
{
	public String appName, licensee, version;
	public Display display;
	public ScreenManager displayManager;
	public GolfGameScreen gameScreen;
	public MenuScreen mainMenu, courseMenu;
	public ScrollScreen aboutScreen, instructionsScreen;
	
	public Drawable titleArt, backdrop, ball;
	public Drawable loadingLabel, savingLabel, spacerLabel, placeholderLabel;
	
	public MiniGolf()
	{
		// getAppProperty returns null for a missing property; a null licensee selects the other
		// sentence in the About text.
		appName = getAppProperty("MIDlet-Name");
		licensee = getAppProperty("Atatio-Licencee-Name");
		version = getAppProperty("MIDlet-Version");
		
		// Argument order follows the SpriteItem constructor: chunk, entry, x, y, originX, originY,
		// width, height.
		titleArt = new SpriteItem(0, 0,  16,  32, 0, 0, 128, 128);
		backdrop = new SpriteItem(0, 1,  0, 0, 0, 0, 128, 128);
		ball = new SpriteItem(1, 6, 23,  23, 0, 0, 81, 81);
		// x = (128 - text width) / 2 centres the label on the 128-pixel area that Screen.paint
		// fills; for example, a 50-pixel text gets x = 39. Background and border are 0xFFFFFFFF,
		// which TextLabel.paint treats as "don't draw".
		loadingLabel = new TextLabel("Loading...", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Loading...")) / 2, 86,  new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 3, 3, 3, 1));
		savingLabel = new TextLabel("Saving...", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Saving...")) / 2, 86,  new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 3, 3, 3, 1));
		// Both labels have a null style, so TextLabel.paint returns at once; they only take up
		// places in item arrays.
		spacerLabel = new TextLabel();
		placeholderLabel = new TextLabel();
	}
	
	/**
	 * commandAction matches commands by identity, so menu items must carry these same instances.
	 */
	Command exitCommand = new Command("Exit", Command.EXIT, 0);
	Command newGameCommand = new Command("New Game", Command.ITEM, 0);
	Command savedGameCommand = new Command("Saved Game", Command.ITEM, 0);
	
	/**
	 * The order matters: displayManager must exist before the screens that take it, and
	 * loadSavedGame runs before the main menu items are added, so "Saved Game" can become item 0.
	 */
	private void buildScreens()
	{
		display = Display.getDisplay(this);
		displayManager = new ScreenManager(display);
		
		// The two TextStyles differ only in background colour (none versus green); the screen
		// background 0x0000B11C fills the whole 128x128 area.
		mainMenu = new MenuScreen(displayManager, null, new Drawable[] { ball }, 14, 14, 18, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 6, 3, 6, 1), new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0x00008C1C, 0x00FFFFFF, 6, 3, 6, 1), 0x0000B11C);
		courseMenu = new MenuScreen(displayManager, mainMenu, new Drawable[] { ball, new SpriteItem(1, 4, 34, 58, 0, 0, 59, 15), new TextLabel("Select Course", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Select Course")) / 2, 24,  new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 3, 3, 3, 1)), placeholderLabel }, 14, 14, 18, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 6, 3, 6, 1), new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0x00008C1C, 0x00FFFFFF, 6, 3, 6, 1), 0x0000B11C);
		
		// The scroll view is 124x78 at (4, 28), and each scroll step is the small font height plus
		// 4. The arrows sit at y 114 and are cut from two rows of one sprite. With parentMenu set
		// to mainMenu and nextScreen null, cancel returns to the main menu and accept only toggles
		// busy.
		aboutScreen = new ScrollScreen(displayManager, mainMenu, null, new Drawable[] { ball, placeholderLabel, new TextLabel("About", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("About")) / 2, 8, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0x00008C1C, 0x00FFFFFF, 3, 3, 3, 1)) }, 0x0000B11C, 4, 28, 124, 78, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4, 4, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, new SpriteItem(1, 14, 54, 114, 0, 0,  9,  6), new SpriteItem(1, 14, 65, 114, 0, 6,  9,  6));
		instructionsScreen = new ScrollScreen(displayManager, mainMenu, null, new Drawable[] { ball, placeholderLabel, new TextLabel("Instructions", (128 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Instructions")) / 2, 8, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, 0x00008C1C, 0x00FFFFFF, 3, 3, 3, 1)) }, 0x0000B11C, 4, 28, 124, 78, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4, 4, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00FFFFFF, new SpriteItem(1, 14, 54, 114, 0, 0,  9,  6), new SpriteItem(1, 14, 65, 114, 0, 6,  9,  6));
	
		// The listener must be set before any item sends a command, or "Saved Game" and "Exit"
		// would have no receiver.
		mainMenu.setCommandListener(this);
		// canvasIndex selects the entry of displayManager.canvases that Screen.handleKey passes to
		// commandAction; ScrollScreen sets 2 itself, and the default is 0.
		mainMenu.canvasIndex = 1;
		courseMenu.canvasIndex = 3;
		// Screen.handleKey paints the overlay while busy and forces a repaint before sending the
		// command, so "Loading..." shows while a course loads.
		courseMenu.overlay = loadingLabel;
		
		// A loaded game is kept in gameScreen, so "Saved Game" resumes it and "New Game" reuses
		// the same object.
		gameScreen = loadSavedGame();
		// With a save the menu has five items; commandAction removes item 0 only when more than
		// four exist, which is this entry.
		if (gameScreen != null) mainMenu.addItem("Saved Game", null, savedGameCommand);
		mainMenu.addItem("New Game", courseMenu, null);
		mainMenu.addItem("Instructions", instructionsScreen, null);
		mainMenu.addItem("About", aboutScreen, null);
		mainMenu.addItem("Exit", null, exitCommand);
		
		int contentTop, contentLeft;
		
		instructionsScreen.addText("View - Use 2, 8, 4 and 6 to view the course before each shot. Press 5 to aim.");
		// With viewWidth 124 this gives 124 / 2 - 24 = 38, so the 24-pixel-wide illustration
		// sprites sit near the middle of the view.
		contentLeft = instructionsScreen.viewWidth / 2 - 24;
		// Read after each addText, contentHeight is the y just below that text. addItem then
		// raises contentHeight past each sprite's bottom, so the next paragraph starts below the
		// illustration.
		contentTop = instructionsScreen.contentHeight;
		// Scroll items are painted in the order they were added, so a later sprite is drawn over
		// an earlier one where they overlap.
		instructionsScreen.addItem(new SpriteItem(2, 0, contentLeft + 15, contentTop + 33, 0, 0,  5,  5));
		instructionsScreen.addItem(new SpriteItem(2, 1, contentLeft, contentTop, 0, 0, 24, 40));

		instructionsScreen.addText("Aim - Use 4 and 6 to rotate the aim line. 2 and 8 can be used to make smaller adjustments. Press 0 to go back and view the course or press 5 to select the shot power.");
		contentTop = instructionsScreen.contentHeight;
		instructionsScreen.addItem(new SpriteItem(1, 0, contentLeft + 20, contentTop + 22, 0, 0, 27, 14));
		instructionsScreen.addItem(new SpriteItem(2, 0, contentLeft + 15, contentTop + 33, 0, 0,  5,  5));
		instructionsScreen.addItem(new SpriteItem(2, 1, contentLeft, contentTop, 0, 0, 24, 40));

		instructionsScreen.addText("Power - Press and hold 5 and the power bar will grow, release 5 to shoot. If you decide to go back and adjust your aim, press 0.");
		contentTop = instructionsScreen.contentHeight;
		instructionsScreen.addItem(new SpriteItem(1, 0, contentLeft + 20, contentTop + 22, 0, 0, 27, 14));
		instructionsScreen.addItem(new SpriteItem(2, 1, contentLeft, contentTop, 0, 0, 24, 40));
		instructionsScreen.addItem(new SpriteItem(2, 0, contentLeft + 15, contentTop + 33, 0, 0,  5,  5));
		// The power-bar pair is placed a little left of the other sprites and near the bottom of
		// the illustration; the second, smaller sprite is drawn inside the first.
		instructionsScreen.addItem(new SpriteItem(2, 3, contentLeft - 4, contentTop +44, 0, 0, 50,  8));
		instructionsScreen.addItem(new SpriteItem(2, 4, contentLeft - 3, contentTop + 45, 0, 0, 24,  6));

		instructionsScreen.addText("Flip - Press # to flip your view.");
		contentTop = instructionsScreen.contentHeight;
		instructionsScreen.addItem(new SpriteItem(2, 2, contentLeft + 10, contentTop +  2, 0, 0,  8, 40));
		instructionsScreen.addItem(new SpriteItem(1, 0, contentLeft -  7, contentTop + 36, 0, 0, 27, 14));
		instructionsScreen.addItem(new SpriteItem(2, 0, contentLeft + 15, contentTop + 33, 0, 0,  5,  5));
		instructionsScreen.addItem(new SpriteItem(2, 2, contentLeft + 18, contentTop +  2, 8, 0, 16, 40));
		instructionsScreen.addItem(new SpriteItem(2, 2, contentLeft + 10, contentTop +  2, 0, 0,  8, 40));

		instructionsScreen.addText("Exit - To exit the game choose the exit option from the scorecard or pause the game using either of the menu keys and choose exit.");
		contentTop = instructionsScreen.contentHeight;
		instructionsScreen.addItem(new TextLabel("Exit", contentLeft + 10, contentTop +  5, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 2, 0, 2, 0)));

		instructionsScreen.addText("Save - Whenever you exit, you will be asked if you want to save the game.");
		contentTop = instructionsScreen.contentHeight;
		instructionsScreen.addItem(new TextLabel("Save Game?", contentLeft - 6, contentTop +  5, new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 2, 0, 2, 0)));
		
		// The "\n" characters force line breaks, because addText starts a new line at any word
		// that begins with a newline.
		aboutScreen.addText(appName + " (" + version + ").\nCopyright Greenlink Studios 2003. All rights reserved.\n" + (licensee == null ? "For non-commercial use only." : "Distributed under license by " + licensee + ".") + "\nFor information contact info@greenlink.example.");
		
		courseMenu.setCommandListener(this);

		// Both arrows use the same sprite entry at different originX, so the left and right halves
		// share one image. The first course shows only the right arrow and the last only the left.
		SpriteItem leftArrow = new SpriteItem(1, 1, 20, 58, 0, 0, 8, 15);
		SpriteItem rightArrow = new SpriteItem(1, 1, 99, 58, 8, 0, 8, 15);
		// There is one entry per course, and each sends newGameCommand; commandAction uses
		// courseMenu.selectedIndex (0 to 2) as the slot to load.
		courseMenu.addItemElements(new SpriteItem[] {}, new Drawable[] { new SpriteItem(1, 2, 80, 62, 0, 0, 8, 8), spacerLabel, rightArrow }, null, newGameCommand);
		courseMenu.addItemElements(new SpriteItem[] {}, new Drawable[] { new SpriteItem(1, 2, 80, 62, 8, 0, 8, 8), spacerLabel, rightArrow, leftArrow }, null, newGameCommand);
		courseMenu.addItemElements(new SpriteItem[] {}, new Drawable[] { new SpriteItem(1, 2, 80, 62, 16, 0, 8, 8), spacerLabel, leftArrow }, null, newGameCommand);
				
		// The chain is built backwards. The backdrop screen (3000 ms) leads to mainMenu, and the
		// titleArt screen (1000 ms, white fill) leads to it. A background of -1 equals 0xFFFFFFFF,
		// so Screen.paint skips the fill for the backdrop.
		Screen titleScreen = new AnimatedScreen(displayManager, mainMenu, new Drawable[] { backdrop }, -1, 3000);
		titleScreen = new AnimatedScreen(displayManager, titleScreen, new Drawable[] { titleArt }, 0x00FFFFFF, 1000);

		displayManager.setScreen(titleScreen);
	}
		
	protected void destroyApp(boolean unconditional)
	{
		exitApp();
	}
	
	protected void startApp()
	{
		// startApp can run again after a pause; the null display check makes the screens get built
		// only once.
		if (display == null) buildScreens();
	}
		
	protected void pauseApp()
	{
	}
	
	public void exitApp()
	{
		// Exiting writes nothing; a save happens only through saveGame.
		notifyDestroyed();
	}
			
	public void commandAction(Command command, Displayable currentDisplay)
	{
		if (command == exitCommand)
		{
			exitApp();
		}
		else if (command == newGameCommand)
		{
			// A game loaded from the save, or one from an earlier new game, is reused rather than
			// recreated.
			if (gameScreen == null)
			{
				gameScreen = new GolfGameScreen(this);
			}
			
			gameScreen.loadSlot(courseMenu.selectedIndex);
			displayManager.setScreen(gameScreen);
			// Starting a new game drops the "Saved Game" item and empties the record, so the old
			// save can't be resumed afterwards.
			if (mainMenu.getItemCount() > 4) mainMenu.removeItem(0);
			deleteSave();
		}
		else if (command == savedGameCommand && gameScreen != null)
		{
			// A save whose current hole has no strokes resumes through onHoleChanged with the next
			// hole number.
			if (gameScreen.hole.strokeCount == 0)
			{
				gameScreen.onHoleChanged(gameScreen.currentHole + 1);
			}
			
			displayManager.setScreen(gameScreen);
			// Resuming also drops the menu item and empties the record, so a save is used once.
			if (mainMenu.getItemCount() > 4) mainMenu.removeItem(0);
			deleteSave();
		}
	}
	
	public void saveGame(GolfGameScreen gameScreen)
	{
		byte[] data = gameScreen.saveState();
		try
		{
			// The true argument creates the store if it doesn't exist yet.
			RecordStore recordStore = RecordStore.openRecordStore("SAVED", true);
			try
			{
				// The first save adds a record; later saves overwrite it. Its ID is
				// getNextRecordID() - 1 because this class adds a record only while the store is
				// empty.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(data, 0, data.length);
				}
				else
				{
					recordStore.setRecord(recordStore.getNextRecordID() - 1, data, 0, data.length);
				}
			}
			finally
			{
				// The finally block closes the store even when addRecord or setRecord throws. The
				// empty catch below means a failed save gives no sign.
				recordStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
	}

	public void deleteSave()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("SAVED", true);
			try
			{
				if (recordStore.getNumRecords() != 0)
				{
					// The record is overwritten with no data rather than deleted, so getNumRecords
					// stays at 1 and the same record ID is reused by the next save.
					byte[] data = new byte[0];
					recordStore.setRecord(recordStore.getNextRecordID() - 1, data, 0, data.length);
				}
			}
			finally
			{
				recordStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
	}

	public GolfGameScreen loadSavedGame()
	{
		GolfGameScreen result = null;
		
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("SAVED", true);
			try
			{
				if (recordStore.getNumRecords() != 0)
				{
					// MIDP's getRecord returns null for a record with no data, so a save emptied
					// by deleteSave yields no game here.
					byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
					if (data != null)
					{
						result = new GolfGameScreen(this);
						result.loadState(data);
					}
				}
			}
			finally
			{
				recordStore.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
		
		// Null means there is no save, an emptied save, or a record store error.
		return result;
	}
}
