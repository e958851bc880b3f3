import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical text menu. normalItems, selectedItems, screens and commands are parallel vectors, and
 * every add, insert and remove must change all four at the same index.
 */
public class MenuScreen extends Screen {

    public Vector normalItems;
    public Vector selectedItems;
    public Vector screens;
    public Vector commands;
    public TextStyle normalStyle;
    public TextStyle selectedStyle;
    public int selectedIndex;
    public int left;
    public int top;
    public int itemSpacing;

    public MenuScreen(ScreenManager manager, MenuScreen parent,
	    Drawable items[], int left, int top, int itemSpacing, TextStyle normalStyle,
	    TextStyle selectedStyle, int backgroundColor) {
	super(manager, parent, null, items, backgroundColor);
	this.left = left;
	this.top = top;
	this.itemSpacing = itemSpacing;
	normalItems = new Vector();
	selectedItems = new Vector();
	screens = new Vector();
	commands = new Vector();
	scrollStep = 1;
	this.normalStyle = normalStyle;
	this.selectedStyle = selectedStyle;
    }

    public void paint(Graphics g) {
	super.paint(g);
	int count = getItemCount();
	for (int row = 0; row < count; row++) {
	    Drawable labels[];
	    // The selected row draws its selected-style labels instead of its normal ones.
	    if (row == selectedIndex) {
		labels = (Drawable[]) selectedItems.elementAt(row);
	    } else {
		labels = (Drawable[]) normalItems.elementAt(row);
	    }
	    int labelCount = labels.length;
	    for (int l = 0; l < labelCount; l++) {
		labels[l].paint(g);
	    }

	}

    }

    public void scroll(int amount) {
	if (getItemCount() > 0) {
	    select(selectedIndex + amount);
	}
    }

    /**
     * Clamps the index to 0..count-1 and takes the item's command and screen as primaryCommand and
     * nextScreen. The menu must not be empty here, which scroll checks.
     */
    public void select(int index) {
	selectedIndex = index;
	if (selectedIndex < 0) {
	    selectedIndex = 0;
	} else if (selectedIndex > getItemCount() - 1) {
	    selectedIndex = getItemCount() - 1;
	}
	primaryCommand = (Command) commands.elementAt(selectedIndex);
	nextScreen = (Screen) screens.elementAt(selectedIndex);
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
	normalItems.addElement(labels);
	selectedItems.addElement(selectedLabels);
	screens.addElement(screen);
	commands.addElement(command);
	// The first item added is selected, so primaryCommand is set as soon as the menu has any item.
	if (getItemCount() == 1) {
	    select(0);
	}
	return getItemCount() - 1;
    }

    public int addItemPair(Drawable label, Drawable selectedLabel,
	    Screen screen, Command command) {
	return addItemElements(new Drawable[] { label },
		new Drawable[] { selectedLabel }, screen, command);
    }

    public void removeItem(int i) {
	normalItems.removeElementAt(i);
	selectedItems.removeElementAt(i);
	screens.removeElementAt(i);
	commands.removeElementAt(i);
	// The item now at i is the next one. If i was the last, select clamps back to the new last
	// item. An emptied menu has nothing to select, so nothing is left to run.
	if (getItemCount() == 0) {
	    primaryCommand = null;
	    nextScreen = null;
	} else if (selectedIndex == i) {
	    select(i);
	} else if (selectedIndex > i) {
	    select(selectedIndex - 1);
	}
	// Move the following items up by one row
	int j = normalItems.size();
	for (int k = i; k < j; k++) {
	    Drawable labels[] = (Drawable[]) normalItems.elementAt(k);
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
	normalItems.insertElementAt(new Drawable[] { label }, i);
	selectedItems.insertElementAt(new Drawable[] { selectedLabel }, i);
	screens.insertElementAt(screen, i);
	commands.insertElementAt(command, i);
	// Selecting i again picks the inserted item. A selection below it moves down by one so it
	// stays on the same item.
	if (selectedIndex == i) {
	    select(i);
	}
	if (selectedIndex > i) {
	    select(selectedIndex + 1);
	}
	// Move the following items down by one row
	int j = normalItems.size();
	for (int k = i + 1; k < j; k++) {
	    Drawable labels[] = (Drawable[]) normalItems.elementAt(k);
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
	return normalItems.size();
    }
}
