import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Routes paint and key events to the current Screen. It shows one of nine canvases, chosen by the
 * screen's selectedIndex, so the soft keys match that screen.
 */
public class ScreenManager {

    public Display display;
    public Screen current;
    public GameCanvas screens[];
    public int currentIndex;
    Command selectCommand;
    Command backCommand;
    Command nextCommand;
    Command exitCommand;
    Command continueCommand;
    Command yesCommand;
    Command noCommand;
    Command pauseCommand;

    public ScreenManager(Display display) {
        currentIndex = -1;
        selectCommand = new Command("Select", 4, 0);
        backCommand = new Command("Back", 3, 0);
        nextCommand = new Command("Next", 4, 0);
        exitCommand = new Command("Exit", 3, 0);
        continueCommand = new Command("Continue", 4, 0);
        yesCommand = new Command("Yes", 4, 0);
        noCommand = new Command("No", 3, 0);
        pauseCommand = new Command("Pause", 4, 0);
        this.display = display;
        // Command sets by index: 0 none, 1 Select, 2 Back, 3 Select and Back, 4 Next, 5 Next and
        // Exit, 6 Continue and Exit, 7 Yes and No, 8 Pause.
        screens = new GameCanvas[9];
        screens[0] = new GameCanvas(this);
        screens[1] = new GameCanvas(this);
        screens[1].addCommand(selectCommand);
        screens[2] = new GameCanvas(this);
        screens[2].addCommand(backCommand);
        screens[3] = new GameCanvas(this);
        screens[3].addCommand(selectCommand);
        screens[3].addCommand(backCommand);
        screens[4] = new GameCanvas(this);
        screens[4].addCommand(nextCommand);
        screens[5] = new GameCanvas(this);
        screens[5].addCommand(nextCommand);
        screens[5].addCommand(exitCommand);
        screens[6] = new GameCanvas(this);
        screens[6].addCommand(continueCommand);
        screens[6].addCommand(exitCommand);
        screens[7] = new GameCanvas(this);
        screens[7].addCommand(yesCommand);
        screens[7].addCommand(noCommand);
        screens[8] = new GameCanvas(this);
        screens[8].addCommand(pauseCommand);
    }

    public void paint(Graphics g) {
        if (current != null) {
            current.paint(g);
        }

    }

    protected void keyPressed(int keyCode) {
        if (current != null) {
            current.handleKey(keyCode);
        }

    }

    protected void keyReleased(int keyCode) {
        if (current != null) {
            current.onKeyReleased(keyCode);
        }

    }

    public void setScreen(Screen screen) {
        if (screen != current) {
            if (current != null) {
                // The cache is emptied before the old screen pauses, so the new screen's onStart
                // must reload whatever it draws.
                ResourceCache.clearCache();
                current.onPause();
            }
            current = screen;
            if (current != null) {
                current.onStart();
            }
        }
        // Display.setCurrent is called only when the canvas index changes.
        if (currentIndex != current.selectedIndex) {
            currentIndex = current.selectedIndex;
            display.setCurrent(screens[currentIndex]);
        }
        repaintArea(0, 0, 128, 128);
        // The repaint is serviced at once so the new screen shows before this returns.
        serviceRepaints2();
    }

    public void repaintArea(int x, int y, int width, int height) {
        if (current != null) {
            if (currentIndex != current.selectedIndex) {
                currentIndex = current.selectedIndex;
                display.setCurrent(screens[currentIndex]);
            }
            screens[currentIndex].repaint(x, y, width, height);
        }
    }

    public void serviceRepaints2() {
        if (current != null) {
            screens[currentIndex].serviceRepaints();
        }

    }

    // Maps a key code to a game action, with the numeric keys as direction and fire keys
    public int mapKey(int keyCode) {
        // These two codes yield no action before getGameAction is asked.
        if (keyCode == -2468 || keyCode == -2469) {
            return 0;
        }
        int gameAction = ((Canvas) screens[current.selectedIndex]).getGameAction(keyCode);
        // Number keys 2, 4, 6, 8 and 5 (Canvas KEY_NUM codes) override the device mapping as UP,
        // LEFT, RIGHT, DOWN and FIRE.
        switch (keyCode) {
            default:
                break;

            case 50:
                gameAction = 1;
                break;

            case 52:
                gameAction = 2;
                break;

            case 56:
                gameAction = 6;
                break;

            case 54:
                gameAction = 5;
                break;

            case 53:
                gameAction = 8;
                break;
        }
        return gameAction;
    }
}
