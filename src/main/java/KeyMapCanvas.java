/*
 * Shows a scrollable list of browser functions with the key assigned to each, and lets the user
 * reassign keys by selecting a row and pressing a key, which swaps codes between the selected row
 * and the row that already had that key. The shared static table keyEntries holds a default code
 * and a current code per function; initDefaultKeys must build it before loadKeys overwrites the
 * current codes from the stored byte array, and saveKeys writes them back two bytes per entry.
 * Other screens use findKeyCode, nameForKey and charsForKey to translate between pressed keys,
 * default codes and display characters, with keys pressed after [#] stored as -c - 1000.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener {

	/**
	 * Used only by the Cancel command to switch back to the owner screen.
	 */
	private Display display;

	private MainCanvas owner;

	/**
	 * Row that is highlighted and receives swapped key codes; kept within 0..keyEntries.length-1
	 * by every path that changes it.
	 */
	private int selectedIndex = 0;

	/**
	 * Pixels scrolled from the top; the key handlers reset it so the selected row stays fully on
	 * screen.
	 */
	private int scrollOffset = 0;

	private Font font = null;

	private int rowHeight = 0;

	/**
	 * Set by a [#] press so that the next key is read as a # combination.
	 */
	private boolean prefixPending = false;

	/**
	 * Time of the last [#] press; the prefix is dropped once more than 50000 ms have passed.
	 */
	private long prefixTime;

	/* each entry: { function name, short[] { default key code, current key code } } */
	public static Object[] keyEntries = null;

	/**
	 * Set by any drag event; pointerReleased uses it with pressY to tell a swipe from a tap.
	 */
	private boolean dragging = false;

	private int pressY = 0;

	/* { default key code, function code } */
	private static short[][] keyCodeMap;

	static {
		// Pairs a default key code with a function code; charsForKey looks up the second column to
		// find the first.
		keyCodeMap = new short[][] { { KEY_NUM0, 1 }, { -1001, 2 }, { -1003, 4 }, { -1006, 5 }, { KEY_STAR, 14 },
		        { KEY_NUM9, 11 }, { KEY_NUM7, 12 }, { -1005, 13 }, { -1004, 22 }, { -1007, 24 }, { -1009, 30 },
		        { -1015, 33 }, { -1008, 44 }, { -1017, 45 }, { -1013, -100 }, { KEY_NUM1, 102 }, { KEY_NUM3, 21 } };
	}

	public KeyMapCanvas(Display display, MainCanvas owner) {

		this.display = display;
		this.owner = owner;

		// Defaults must exist first, because loadKeys only overwrites the current code of entries
		// that already exist.
		initDefaultKeys();
		loadKeys();
		// The owner's font must already be set, since the row height is derived from it.
		font = this.owner.font;
		rowHeight = font.getHeight() + 1;

		this.setFullScreenMode(false);

		// The OK command saves the map.
		this.addCommand(new Command(WebClient.commandLabels[2], Command.OK, 1));
		// The HELP command restores and saves the defaults.
		this.addCommand(new Command(WebClient.shortcutLabels[0], Command.HELP, 1));
		// commandAction treats Cancel as discard and return.
		this.addCommand(new Command(WebClient.commandLabels[7], Command.CANCEL, 2));

		this.setCommandListener(this);

	}

	/* Restores the default key map, then applies the stored one */

	public static void resetKeys() {
		initDefaultKeys();
		loadKeys();
	}

	/**
	 * Reads two bytes per entry in table order into the current code only, so the default codes
	 * stay unchanged; a null result keeps the defaults.
	 */
	private static void loadKeys() {
		byte[] keys;
		if ((keys = ShortcutStore.loadKeyMap()) == null) {
			return;
		}
		int ptr = 0;
		for (int i = 0; i < keyEntries.length; i++) {
			((short[])((Object[])keyEntries[i])[1])[1] = (short)ByteUtil.readShort(keys, ptr);
			ptr += 2;
		}
	}

	private static void initDefaultKeys() {
		// Digit and star entries start with the same default and current code. The others start
		// with a distinct # combination, or with -1111, which keyToChars turns into null so the
		// row shows "Clear".
		keyEntries = new Object[] { new Object[] { "Home", new short[] { '0', '0' } }, /* Home */
		        new Object[] { "Pop-up Menu ", new short[] { '1', '1' } },
		        new Object[] { "Move Cursor Up", new short[] { '2', '2' } },
		        new Object[] { "Switch Tabs", new short[] { '3', '3' } },
		        new Object[] { "Page Up", new short[] { '4', '4' } },
		        new Object[] { "Ok / Open", new short[] { '5', '5' } },
		        new Object[] { "Page Down", new short[] { '6', '6' } }, /* Page Down */
		        new Object[] { "Back", new short[] { '7', '7' } },
		        new Object[] { "Move Cursor Down", new short[] { '8', '8' } },
		        new Object[] { "Forward", new short[] { '9', '9' } }, /* Forward */
		        new Object[] { "Reload", new short[] { KEY_STAR, KEY_STAR } },
		        new Object[] { "Enter URL", new short[] { -1001, -1048 } },
		        new Object[] { "New BG Tab ", new short[] { -1002, -1049 } },
		        new Object[] { "Bookmarks", new short[] { -1003, -1050 } },
		        new Object[] { "Previous Tab ", new short[] { -1004, -1051 } },
		        new Object[] { "Add Bookmark", new short[] { -1005, -1052 } },
		        new Object[] { "Search", new short[] { -1006, -1053 } },
		        new Object[] { "Close Tab ", new short[] { -1007, -1054 } },
		        new Object[] { "File Browser", new short[] { -1008, -1055 } },
		        new Object[] { "Copy ", new short[] { -1009, -1056 } },
		        new Object[] { "Go to Top / Bottom", new short[] { -1010, -1057 } },
		        new Object[] { "No image/Normal", new short[] { -1011, -1042 } },
		        new Object[] { "Toggle Full-Screen", new short[] { -1012, -1035 } },
		        new Object[] { "System Settings ", new short[] { -1013, -1111 } },
		        new Object[] { "Main Menu ", new short[] { -1014, -1111 } },
		        new Object[] { "Page INF0", new short[] { -1015, -1111 } },
		        new Object[] { "Clear Cache ", new short[] { -1016, -1111 } },
		        new Object[] { "Download Manager ", new short[] { -1017, -1111 } },
		        new Object[] { "Night Mode switch ", new short[] { -1018, -1111 } },
		        new Object[] { "Landscape Switch", new short[] { -1019, -1111 } },
		        new Object[] { "Save Image ", new short[] { -1020, -1111 } },
		        new Object[] { "Pre-Read Switch", new short[] { -1021, -1111 } },

		};

	}

	/**
	 * Writes the same layout loadKeys reads: 32 entries give 64 bytes, entry i at offset 2*i. The
	 * main screen is then told the shortcuts changed.
	 */
	private static void saveKeys() {
		if (keyEntries == null || keyEntries.length <= 0) {
			return;
		}

		byte[] keys = new byte[keyEntries.length << 1];
		int ptr = 0;
		for (int i = 0; i < keyEntries.length; i++) {
			ByteUtil.writeShort(keys, ptr, ((short[])((Object[])keyEntries[i])[1])[1]);
			ptr += 2;
		}
		ShortcutStore.saveKeyMap(keys);
		WebClient.mainScreen.onShortcutsChanged();
	}

	/**
	 * Out-of-range indexes return -1111, the same value an unassigned entry holds.
	 */
	private static short keyCodeAt(int index) {
		if (keyEntries == null || keyEntries.length <= 0) {
			return -1111;
		}
		if ((index >= 0) && (index <= keyEntries.length - 1)) {
			return ((short[])((Object[])keyEntries[index])[1])[1];
		}
		else {
			return -1111;
		}

	}

	private static void setKeyCodeAt(short keyCode, int index) {
		if (keyEntries == null || keyEntries.length <= 0) {
			return;
		}
		if ((index >= 0) && (index <= keyEntries.length - 1)) {
			((short[])((Object[])keyEntries[index])[1])[1] = keyCode;
		}

	}

	/**
	 * Positive codes are a single character. Negative codes are # combinations: -1050 gives
	 * -(-1050 + 1000) = 50, shown as "#2".
	 */
	private static char[] keyToChars(short keyCode) {
		if (keyCode == -1111) {
			return null;
		}
		if (keyCode > 0) {
			return new char[] { (char)keyCode };
		}
		else {
			int keyChar = -(keyCode + 1000);
			return new char[] { '#', (char)keyChar };
		}
	}

	/**
	 * Returns the first entry whose current code matches, so among several unassigned (-1111)
	 * entries the earliest wins.
	 */
	public static String nameForKey(short key) {
		if (keyEntries == null || keyEntries.length <= 0) {
			return null;
		}
		int i;
		boolean matchFound = false;
		for (i = 0; i < keyEntries.length; ++i) {
			if (key == ((short[])((Object[])keyEntries[i])[1])[1]) {
				matchFound = true;
				break;
			}
		}
		if (matchFound) {
			return (String)((Object[])keyEntries[i])[0];
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the default key code of the entry the given key is mapped to.
	 * 
	 * @param c
	 *            key code
	 * @param afterPound
	 *            true if the key was pressed after [#]
	 */
	public static short findKeyCode(int c, boolean afterPound) {

		short key;

		// For [#] then '2' (50) the key is -1050. That matches "Enter URL", so the method returns
		// that entry's default, -1001; with no match it returns -9999.
		key = afterPound ? (short)(-c - 1000) : (short)c;

		int i;
		boolean matchFound = false;
		for (i = 0; (keyEntries != null) && (i < keyEntries.length); ++i) {
			if (keyCodeAt(i) == key) {
				matchFound = true;
				break;
			}
		}

		if (matchFound) {
			return defaultKeyCodeAt(i);
		}
		else {
			return -9999;
		}
	}

	private static short defaultKeyCodeAt(int index) {
		if (keyEntries == null || keyEntries.length <= 0) {
			return -9999;
		}
		if ((index >= 0) && (index <= keyEntries.length - 1)) {
			return ((short[])((Object[])keyEntries[index])[1])[0];
		}
		else {
			return -9999;
		}

	}

	/**
	 * Two lookups: function code to default key code through keyCodeMap, then default code to the
	 * entry's current code. Function code 2 maps to -1001 ("Enter URL"), whose current code -1048
	 * gives "#0".
	 */
	public static char[] charsForKey(short key) {

		int i;
		boolean found = false;
		short mapKey = 0;
		for (i = 0; i < keyCodeMap.length; ++i) {
			if (key == keyCodeMap[i][1]) {
				found = true;
				mapKey = keyCodeMap[i][0];
				break;
			}
		}

		if (!found) {
			return null;
		}

		key = mapKey;

		// The loop reads keyEntries.length without a null check, so the table must already be
		// built.
		for (found = false, i = 0; i < keyEntries.length; ++i) {
			if (defaultKeyCodeAt(i) == key) {
				found = true;
				break;
			}
		}
		if (found) {

			return keyToChars(keyCodeAt(i));
		}

		return null;
	}

	/* Draw main display */

	final protected void paint(Graphics g) {

		if (keyEntries == null) { return; }

		g.setColor(0x00EEF4F8);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// Rows that start below the visible area are skipped; y is then shifted by the scroll
		// offset.
		for (int i = 0; i < keyEntries.length; ++i) {
			int y = i * rowHeight;
			if (y - 1 >= scrollOffset + getHeight()) {
				continue;
			}

			int x = 0;
			y -= scrollOffset;
			int width = MainCanvas.screenWidth;
			int height = rowHeight + 1;

			if (i == selectedIndex) {
				g.setColor(0x002F63D8);
				g.fillRect(x, y - 1, width, height + 1); /* highlighted background */

			}

			short key = keyCodeAt(i);
			char[] chars = keyToChars(key);
			final String keyName = (String)((Object[])keyEntries[i])[0];

			x += 2;
			y += 1;
			// The width of this sample text fixes the width of the key column for every row.
			final int keyLen = font.stringWidth("States State"); /* key */

			int lim;

			if (chars != null) {
				lim = chars.length;
			}
			else {
				lim = 1;
			}

			for (int j = 0; j < lim; ++j) {

				g.setColor(0x002A303F);

				int boxWidth = 0;
				// A single character or "Clear" gets one box of keyLen-3; a # combination gets two
				// half-width boxes side by side.
				if (lim < 2) {
					boxWidth = (keyLen - 3);
				}
				else {
					boxWidth = ((keyLen - 2) / 2 - 1);
				}
				g.fillRect(x, y + 1, boxWidth, height - 5);//KEY BOX

				// A second box, one pixel narrower on each side and taller, gives the key box cut
				// corners.
				g.fillRect(x + 1, y, boxWidth - 2, height - 3);

				g.setColor(0x00FFFFFF); /* keytexts */
				g.setFont(font);

				if (chars == null) {
					g.drawString("Clear", x + boxWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				}

				else {
					g.drawString(new String(chars, j, 1), x + boxWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				}
				x += boxWidth + 1;
			}

			/* draw name */
			x = keyLen + 5;
			if (i == selectedIndex) {
				g.setColor(0x00FFFFFF);
			}
			else {
				g.setColor(0x002A303F);
			}

			g.drawString(" " + keyName, x, y, Graphics.LEFT | Graphics.TOP);
		}

	}

	public final void commandAction(Command c, Displayable displayable) {
		if (c.getCommandType() == Command.OK) {
			saveKeys();
			// Saving happens before the confirmation text is shown.
			owner.showMessage(WebClient.shortcutLabels[3], owner);
			return;

		}
		else if (c.getCommandType() == Command.HELP) {

			// Defaults are saved at once, so restoring cannot be undone by Cancel.
			initDefaultKeys();
			saveKeys();
			repaint();
			return;
		}
		else if (c.getCommandType() == Command.CANCEL) {
			// Reloading the stored map discards swaps made since the last save.
			resetKeys();
			display.setCurrent(owner);

			return;
		}
	}

	protected final void keyPressed(final int c) {

		// Keeps the prefix state from before this press, because prefixPending is cleared below
		// before the key is mapped.
		boolean pendingLocal = prefixPending;

		if ((System.currentTimeMillis() - prefixTime) > 50000) {
			prefixPending = false;
			pendingLocal = false;
		}

		// A second [#] while a prefix is pending is handled as a key: -35 - 1000 = -1035, the
		// current code of "Toggle Full-Screen".
		if ((!prefixPending) && (c == KEY_POUND)) {
			prefixPending = true;
			prefixTime = System.currentTimeMillis();
			return;
		}

		prefixPending = false;

		int gameAction = c;
		// Only non-positive codes are converted to game actions, so digit keys are left for
		// reassignment.
		if (c <= 0) {
			gameAction = getGameAction(c);
		}

		if (gameAction == Canvas.DOWN) {
			moveSelection(1);
		}
		else if (gameAction == Canvas.UP) {
			moveSelection(-1);
		}
		else if (gameAction == Canvas.LEFT) {
			scrollPage(-1);
		}
		else if (gameAction == Canvas.RIGHT) {
			scrollPage(1);
		}
		else if (c > 0) {

			int key;
			if (pendingLocal) {
				key = -c - 1000;
			}
			else {
				key = c;
			}

			int i;
			boolean matchFound = false;

			for (i = 0; i < keyEntries.length; ++i) {
				if (keyCodeAt(i) == key) {
					matchFound = true;
					break;
				}
			}

			// Swapping keeps each code on one entry. If row 3 holds '3' and '5' is pressed, row 3
			// gets '5' and the row that had '5' gets '3'. A key that no row holds changes nothing.
			if (matchFound) {
				if (i != selectedIndex) {
					/* Swap the key codes of the two entries */
					if ((selectedIndex >= 0) && (selectedIndex <= keyEntries.length - 1)) {
						short keyc = keyCodeAt(i);
						setKeyCodeAt(keyCodeAt(selectedIndex), i);
						setKeyCodeAt(keyc, selectedIndex);
					}
				}
			}
		}

		// If the selected row is above the view, scroll to it; if its bottom is below the view,
		// make it the top row.
		if (selectedIndex * rowHeight < scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}
		if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}
		repaint();
	}

	protected final void pointerPressed(int x, int y) {
		pressY = y;
	}

	protected final void pointerDragged(int x, int y) {
		dragging = true;
	}

	protected final void pointerReleased(int x, int y) {

		// A drag of more than 15 px pages instead of selecting; dragging downwards (y growing)
		// pages forward.
		if (dragging && (Math.abs(y - pressY) > 15)) {
			int offset = y - pressY;

			scrollPage((offset > 1 ? 1 : -1));

		}
		else {
			// Row under the tap is y/rowHeight plus the number of whole rows scrolled; taps below
			// the last row keep the current selection.
			int selectRow = y / rowHeight;

			selectRow += scrollOffset / rowHeight;
			if (selectRow <= keyEntries.length - 1) {
				selectedIndex = selectRow;
			}
			if (selectedIndex < 0) {
				selectedIndex = keyEntries.length - 1;
			}

			if (selectedIndex * rowHeight < scrollOffset) {
				scrollOffset = selectedIndex * rowHeight;
			}
			if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
				scrollOffset = selectedIndex * rowHeight;
			}
			repaint();
		}

		dragging = false;

	}

	/**
	 * Selection wraps from the first row to the last and back.
	 */
	private void moveSelection(int direction) {
		if (direction == -1) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = keyEntries.length - 1;
			}
		}
		else if (direction == 1) {
			selectedIndex++;
			if (selectedIndex > keyEntries.length - 1) {
				selectedIndex = 0;
			}
		}
	}

	private void scrollPage(int direction) { // previous or next page

		if (direction == -1 || direction == 1) {
			// Moves the selection one screen of rows from the top visible row, not from the
			// selected row.
			int start = scrollOffset / rowHeight;
			int scrolled = getHeight() / rowHeight;
			selectedIndex = (direction == -1) ? (start - scrolled) : (start + scrolled);
		}
		else {
			return;
		}

		if (selectedIndex < 0) {
			// Wrapping backwards lands on the first row of the last page. For 32 rows of 20 px on
			// a 300 px screen, 639/300 = 2, and 2*300/20 = 30.
			selectedIndex = (keyEntries.length * rowHeight - 1) / getHeight() * getHeight() / rowHeight;

		}
		else if (selectedIndex > keyEntries.length - 1) {
			// Paging past the end wraps to the first row.
			selectedIndex = 0;
		}

		if (selectedIndex * rowHeight < scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}
		if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
			scrollOffset = selectedIndex * rowHeight;
		}
		repaint();
	}
}
