import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical text menu. items3, selectedItems, listeners and commands are parallel vectors, and
 * every add, insert and remove must change all four at the same index.
 */
public class MenuScreen extends Screen {

    public Vector items3;
    public Vector selectedItems;
    public Vector listeners;
    public Vector commands;
    public TextStyle normalStyle;
    public TextStyle selectedStyle;
    public int selectedIndex2;
    public int left;
    public int top;
    public int itemSpacing;

    public MenuScreen(ScreenManager manager, MenuScreen parent,
	    Drawable drawables[], int left, int top, int itemSpacing, TextStyle normalStyle,
	    TextStyle selectedStyle, int screenIndex) {
	super(manager, parent, null, drawables, screenIndex);
	this.left = left;
	this.top = top;
	this.itemSpacing = itemSpacing;
	items3 = new Vector();
	selectedItems = new Vector();
	listeners = new Vector();
	commands = new Vector();
	scrollStep = 1;
	this.normalStyle = normalStyle;
	this.selectedStyle = selectedStyle;
    }

    public void paint(Graphics g) {
	super.paint(g);
	int i = getItemCount();
	for (int j = 0; j < i; j++) {
	    Drawable labels[];
	    // The selected row draws its selected-style labels instead of its normal ones.
	    if (j == selectedIndex2) {
		labels = (Drawable[]) selectedItems.elementAt(j);
	    } else {
		labels = (Drawable[]) items3.elementAt(j);
	    }
	    int k = labels.length;
	    for (int l = 0; l < k; l++) {
		labels[l].paint(g);
	    }

	}

    }

    public void scroll(int i) {
	if (getItemCount() > 0) {
	    select(selectedIndex2 + i);
	}
    }

    /**
     * Clamps the index to 0..count-1 and takes the item's command and screen as primaryCommand and
     * nextScreen. The menu must not be empty here, which scroll checks.
     */
    public void select(int i) {
	selectedIndex2 = i;
	if (selectedIndex2 < 0) {
	    selectedIndex2 = 0;
	} else if (selectedIndex2 > getItemCount() - 1) {
	    selectedIndex2 = getItemCount() - 1;
	}
	primaryCommand = (Command) commands.elementAt(selectedIndex2);
	nextScreen = (Screen) listeners.elementAt(selectedIndex2);
    }

    public int addItem(String s, Screen screen, Command command) {
	// A new row goes at top + count * itemSpacing, so the third item sits at top + 2 *
	// itemSpacing.
	return addItemPair(new TextLabel(s, left, top + getItemCount()
		* itemSpacing, normalStyle), new TextLabel(s, left, top
		+ getItemCount() * itemSpacing, selectedStyle), screen,
		command);
    }

    public int addItemElements(Drawable labels[], Drawable selectedLabels[],
	    Screen screen, Command command) {
	items3.addElement(labels);
	selectedItems.addElement(selectedLabels);
	listeners.addElement(screen);
	commands.addElement(command);
	// The first item added is selected, so primaryCommand is set as soon as the menu has any item.
	if (getItemCount() == 1) {
	    select(0);
	}
	return getItemCount() - 1;
    }

    public int addItemPair(Drawable label, Drawable selectedLabel,
	    Screen screen, Command command) {
	return addItemElements((new Drawable[] { label }),
		(new Drawable[] { selectedLabel }), screen, command);
    }

    public void removeItem(int i) {
	items3.removeElementAt(i);
	selectedItems.removeElementAt(i);
	listeners.removeElementAt(i);
	commands.removeElementAt(i);
	// The item now at i is the next one. If i was the last, select clamps back to the new last
	// item. An emptied menu has nothing to select, so nothing is left to run.
	if (getItemCount() == 0) {
	    primaryCommand = null;
	    nextScreen = null;
	} else if (selectedIndex2 == i) {
	    select(i);
	} else if (selectedIndex2 > i) {
	    select(selectedIndex2 - 1);
	}
	// Move the following items up by one row
	int j = items3.size();
	for (int k = i; k < j; k++) {
	    Drawable labels[] = (Drawable[]) items3.elementAt(k);
	    Drawable selectedLabels[] = (Drawable[]) selectedItems.elementAt(k);
	    int l = labels.length;
	    for (int m = 0; m < l; m++) {
		labels[m].y -= itemSpacing;
	    }

	    l = selectedLabels.length;
	    for (int m = 0; m < l; m++) {
		selectedLabels[m].y -= itemSpacing;
	    }

	}

    }

    public void insertItem(int i, String s, Screen screen, Command command) {
	insertItemPair(i, new TextLabel(s, left, top + i * itemSpacing,
		normalStyle), new TextLabel(s, left, top + i * itemSpacing,
		selectedStyle), screen, command);
    }

    public void insertItemPair(int i, Drawable label, Drawable selectedLabel,
	    Screen screen, Command command) {
	items3.insertElementAt((new Drawable[] { label }), i);
	selectedItems.insertElementAt((new Drawable[] { selectedLabel }), i);
	listeners.insertElementAt(screen, i);
	commands.insertElementAt(command, i);
	// Selecting i again picks the inserted item. A selection below it moves down by one so it
	// stays on the same item.
	if (selectedIndex2 == i) {
	    select(i);
	}
	if (selectedIndex2 > i) {
	    select(selectedIndex2 + 1);
	}
	// Move the following items down by one row
	int j = items3.size();
	for (int k = i + 1; k < j; k++) {
	    Drawable labels[] = (Drawable[]) items3.elementAt(k);
	    Drawable selectedLabels[] = (Drawable[]) selectedItems.elementAt(k);
	    int l = labels.length;
	    for (int m = 0; m < l; m++) {
		labels[m].y += itemSpacing;
	    }

	    l = selectedLabels.length;
	    for (int m = 0; m < l; m++) {
		selectedLabels[m].y += itemSpacing;
	    }

	}

    }

    public int getItemCount() {
	return items3.size();
    }
}
