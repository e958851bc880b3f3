/*
 * Owns the nine canvases and the current screen. When the screen changes, setScreen empties the
 * resource cache, calls onPause on the old screen and onStart on the new one. It then shows the
 * canvas for the new screen's canvasIndex and repaints the full 128 by 128 area. repaintArea makes
 * the same canvas check, so a screen that changes its canvasIndex gets the matching soft keys on
 * its next repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Routes paint and key events to the current Screen. It shows one of nine canvases, chosen by the
 * screen's canvasIndex, so the soft keys match that screen.
 */
public class ScreenManager {

    public Display display;
    public Screen current;
    public GameCanvas canvases[];
    /**
     * -1 until the first setScreen, so the first canvas always gets shown.
     */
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
        selectCommand = new Command("Select", Command.OK, 0);
        backCommand = new Command("Back", Command.CANCEL, 0);
        nextCommand = new Command("Next", Command.OK, 0);
        exitCommand = new Command("Exit", Command.CANCEL, 0);
        continueCommand = new Command("Continue", Command.OK, 0);
        yesCommand = new Command("Yes", Command.OK, 0);
        noCommand = new Command("No", Command.CANCEL, 0);
        pauseCommand = new Command("Pause", Command.OK, 0);
        this.display = display;
        // Soft keys by index: 0 none, 1 Select, 2 Back, 3 Select and Back, 4 Next, 5 Next and
        // Exit, 6 Continue and Exit, 7 Yes and No, 8 Pause.
        canvases = new GameCanvas[9];
        canvases[0] = new GameCanvas(this);
        canvases[1] = new GameCanvas(this);
        canvases[1].addCommand(selectCommand);
        canvases[2] = new GameCanvas(this);
        canvases[2].addCommand(backCommand);
        canvases[3] = new GameCanvas(this);
        canvases[3].addCommand(selectCommand);
        canvases[3].addCommand(backCommand);
        canvases[4] = new GameCanvas(this);
        canvases[4].addCommand(nextCommand);
        canvases[5] = new GameCanvas(this);
        canvases[5].addCommand(nextCommand);
        canvases[5].addCommand(exitCommand);
        canvases[6] = new GameCanvas(this);
        canvases[6].addCommand(continueCommand);
        canvases[6].addCommand(exitCommand);
        canvases[7] = new GameCanvas(this);
        canvases[7].addCommand(yesCommand);
        canvases[7].addCommand(noCommand);
        canvases[8] = new GameCanvas(this);
        canvases[8].addCommand(pauseCommand);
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
                // The cache is emptied before the new screen's onStart, so that screen reloads
                // only what it needs.
                ResourceCache.clearCache();
                current.onPause();
            }
            current = screen;
            if (current != null) {
                current.onStart();
            }
        }
        // Runs even when the screen is unchanged, so a screen can change canvasIndex and call
        // setScreen(this) to swap soft keys.
        if (currentIndex != current.canvasIndex) {
            currentIndex = current.canvasIndex;
            display.setCurrent(canvases[currentIndex]);
        }
        repaintArea(0, 0, 128, 128);
        serviceRepaints();
    }

    public void repaintArea(int x, int y, int width, int height) {
        if (current != null) {
            if (currentIndex != current.canvasIndex) {
                currentIndex = current.canvasIndex;
                display.setCurrent(canvases[currentIndex]);
            }
            canvases[currentIndex].repaint(x, y, width, height);
        }
    }

    public void serviceRepaints() {
        if (current != null) {
            canvases[currentIndex].serviceRepaints();
        }

    }

    // Maps a key code to a game action, with the numeric keys as direction and fire keys
    public int mapKey(int keyCode) {
        // These two codes yield 0, which MIDP uses for no game action.
        if (keyCode == -2468 || keyCode == -2469) {
            return 0;
        }
        // The device mapping comes from the canvas that the current screen uses.
        int gameAction = canvases[current.canvasIndex].getGameAction(keyCode);
        // Number keys 2, 4, 6, 8 and 5 override the device mapping as UP,
        // LEFT, RIGHT, DOWN and FIRE.
        switch (keyCode) {
            default:
                break;

            case Canvas.KEY_NUM2:
                gameAction = Canvas.UP;
                break;

            case Canvas.KEY_NUM4:
                gameAction = Canvas.LEFT;
                break;

            case Canvas.KEY_NUM8:
                gameAction = Canvas.DOWN;
                break;

            case Canvas.KEY_NUM6:
                gameAction = Canvas.RIGHT;
                break;

            case Canvas.KEY_NUM5:
                gameAction = Canvas.FIRE;
                break;
        }
        return gameAction;
    }
}
