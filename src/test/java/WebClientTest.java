/*
 * Starts WebClient headless in MicroEmulator with memory RMS and drives it as a user would, then
 * checks its screens, its stored shortcut map and the key lookups. Each test first calls start or
 * startOffline, which set the static probe URL before launch and take the new instance from
 * WebClient.instance. Screen changes are awaited by polling the display. Commands and non-public
 * fields are reached through reflection. The tests share static state such as
 * KeyMapCanvas.keyEntries and WebClient.mainScreen, so each one starts its own launch instead of
 * relying on an earlier test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts WebClient in MicroEmulator (no window, memory RMS) and drives its screens as a user does.
 */
public class WebClientTest {

	/**
	 * The code column of all 32 rows with no saved map: digits and * as their own chars, #
	 * combinations as -c-1000 (# 0 is -48-1000 = -1048, # * is -1042, # # is -1035), and nine
	 * final rows sharing -1111.
	 */
	private static final short[] DEFAULT_CODES = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', -1048,
	        -1049, -1050, -1051, -1052, -1053, -1054, -1055, -1056, -1057, -1042, -1035, -1111, -1111, -1111, -1111,
	        -1111, -1111, -1111, -1111, -1111 };

	private WebClient midlet;

	/**
	 * The probe URL must be set before Headless.main, because the probe runs during start-up. The
	 * method returns only once the main screen is current.
	 */
	private void start(String probe) throws Exception {
		MainCanvas.networkProbe = probe;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WebClient" });
		midlet = WebClient.instance;
		shown(MainCanvas.class);
	}

	/**
	 * Binding port 0 picks a free port, and closing it leaves nothing listening there. The probe's
	 * connection then fails, and ByteUtil.probe turns the failure into false.
	 */
	private void startOffline() throws Exception {
		ServerSocket free = new ServerSocket(0);
		free.close();
		start("http://localhost:" + free.getLocalPort() + "/");
	}

	/**
	 * Polls up to 200 times at 20 ms, about 4 s, because the display switches screens
	 * asynchronously. On timeout the error names the screen actually shown.
	 */
	private Displayable shown(Class type) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable current = midlet.display.getCurrent();
			if (type.isInstance(current)) {
				return current;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(type.getName() + " not shown, but " + midlet.display.getCurrent());
	}

	/* selects a screen's command by its label, as the soft keys do */
	private void command(Displayable screen, String label) throws Exception {
		// Displayable does not expose getCommands publicly, so it is opened by reflection and its
		// result cast to Vector. The command goes through the display access, so the screen's own
		// listener runs as it would on a soft key.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector)commands.invoke(screen)) {
			if (((Command)c).getLabel().equals(label)) {
				host().getDisplayAccess().commandAction((Command)c, screen);
				return;
			}
		}
		fail("no command " + label);
	}

	private MIDletAccess host() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so the name must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private KeyMapCanvas openEditor() throws Exception {
		command(WebClient.mainScreen, WebClient.menuLabels[43]);
		return (KeyMapCanvas)shown(KeyMapCanvas.class);
	}

	/**
	 * Each keyEntries element is an Object[] whose element 1 is a short[]; element 1 of that array
	 * is the row's key code.
	 */
	private static short[] codes() {
		short[] codes = new short[KeyMapCanvas.keyEntries.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ((short[])((Object[])KeyMapCanvas.keyEntries[i])[1])[1];
		}
		return codes;
	}

	/**
	 * For example, swapped(1, 4) gives the defaults with '4' at row 1 and '1' at row 4.
	 */
	private static short[] swapped(int a, int b) {
		short[] codes = DEFAULT_CODES.clone();
		short t = codes[a];
		codes[a] = codes[b];
		codes[b] = t;
		return codes;
	}

	private static int selected(KeyMapCanvas editor) throws Exception {
		return ((Integer)field(editor, "selectedIndex")).intValue();
	}

	/**
	 * Calls keyPressed directly, so a # followed by a key passes through the main screen's prefix
	 * handling before lastAction is read.
	 */
	private String mainScreenShows(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			WebClient.mainScreen.keyPressed(keys[i]);
		}
		return (String)field(WebClient.mainScreen, "lastAction");
	}

	@Test
	public void startsOnlineAndOffline() throws Exception {
		// The handler replies 204 with length -1, meaning no body, which is enough for probe to
		// return true. The server is stopped right after start because the probe runs only at
		// launch.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			start("http://localhost:" + server.getAddress().getPort() + "/");
		}
		finally {
			server.stop(0);
		}
		assertTrue(midlet.networkAvailable && midlet.browserScreen.networkOk && !midlet.browserScreen.offline);
		assertEquals(Boolean.TRUE, field(WebClient.mainScreen, "networkOk"));

		// A second launch in the same JVM replaces midlet. Its fresh memory store holds no map, so
		// the defaults apply.
		startOffline();
		assertFalse(midlet.networkAvailable || midlet.browserScreen.networkOk || !midlet.browserScreen.offline);
		assertEquals(Boolean.FALSE, field(WebClient.mainScreen, "networkOk"));
		assertArrayEquals(DEFAULT_CODES, codes());
	}

	@Test
	public void resumeShowsBrowserScreenThenAKeyTheMainScreen() throws Exception {
		startOffline();
		host().pauseApp();
		host().startApp();
		assertSame(midlet.browserScreen, shown(BrowserScreen.class));
		midlet.browserScreen.keyPressed(Canvas.KEY_NUM5);
		assertSame(WebClient.mainScreen, shown(MainCanvas.class));

		// With showBrowserOnResume, the current screen comes back instead.
		midlet.showBrowserOnResume = true;
		KeyMapCanvas editor = openEditor();
		host().pauseApp();
		host().startApp();
		// shown would succeed at once, because the editor is already current. The pause gives a
		// screen switch on resume time to happen before the check.
		Thread.sleep(100);
		assertSame(editor, shown(KeyMapCanvas.class));
	}

	@Test
	public void exitReleasesTheMainCanvas() throws Exception {
		startOffline();
		assertNotNull(KeyMapCanvas.keyEntries);
		// Exit runs destroyApp, and the release that nulls keyEntries is what this checks.
		command(WebClient.mainScreen, WebClient.menuLabels[5]);
		assertNull(KeyMapCanvas.keyEntries);
	}

	@Test
	public void editorListsEveryFunctionAndHighlightsTheSelectedRow() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		assertEquals(32, KeyMapCanvas.keyEntries.length);

		// The last row, selected, is drawn at the top, below the rest, the unassigned rows too.
		editor.keyPressed(editor.getKeyCode(Canvas.UP));
		// Paints into an offscreen image of the screen's size and samples the right-most column: y
		// 1 lies in the selected top row, and rowHeight + 2 lies in the row below it.
		Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		editor.paint(image.getGraphics());
		int rowHeight = ((Integer)field(editor, "rowHeight")).intValue();
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, MainCanvas.screenWidth - 1, 1, 1, 1);
		assertEquals(0x2F63D8, pixel[0] & 0xFFFFFF);
		image.getRGB(pixel, 0, 1, MainCanvas.screenWidth - 1, rowHeight + 2, 1, 1);
		assertEquals(0xEEF4F8, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void keysAndPointerMoveTheSelection() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		int rowHeight = ((Integer)field(editor, "rowHeight")).intValue();
		int page = editor.getHeight() / rowHeight;

		// From row 0, UP wraps to 31 and DOWN wraps back to 0. RIGHT then moves a whole page, page
		// = height / rowHeight; with a 300 px height and 20 px rows that is row 15 at scrollOffset
		// 300.
		editor.keyPressed(editor.getKeyCode(Canvas.UP));
		assertEquals(31, selected(editor));
		// A tap below the last row leaves the selection as it was.
		editor.pointerPressed(10, editor.getHeight() - 1);
		editor.pointerReleased(10, editor.getHeight() - 1);
		assertEquals(31, selected(editor));
		editor.keyPressed(editor.getKeyCode(Canvas.DOWN));
		assertEquals(0, selected(editor));
		editor.keyPressed(editor.getKeyCode(Canvas.RIGHT));
		assertEquals(page, selected(editor));
		assertEquals(page * rowHeight, ((Integer)field(editor, "scrollOffset")).intValue());
		editor.keyPressed(editor.getKeyCode(Canvas.LEFT));
		assertEquals(0, selected(editor));

		// With scrollOffset 0, a tap at 2 * rowHeight + 1 falls inside row 2.
		editor.pointerPressed(10, 2 * rowHeight + 1);
		editor.pointerReleased(10, 2 * rowHeight + 1);
		assertEquals(2, selected(editor));
		// A drag of more than 15 px turns a page; downward goes to the next one.
		editor.pointerPressed(10, 10);
		editor.pointerDragged(10, 30);
		editor.pointerReleased(10, 30);
		assertEquals(page, selected(editor));
	}

	@Test
	public void aKeyOrHashAndAKeySwapsTheCodesOfTwoFunctions() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		// DOWN selects row 1, and key 4 swaps its code with row 4's. Then # 0 (-1048, held by row
		// 11) swaps row 1's new code '4' into row 11.
		editor.keyPressed(editor.getKeyCode(Canvas.DOWN));
		editor.keyPressed(Canvas.KEY_NUM4);
		assertArrayEquals(swapped(1, 4), codes());

		editor.keyPressed(Canvas.KEY_POUND);
		editor.keyPressed(Canvas.KEY_NUM0);
		short[] expected = swapped(1, 4);
		expected[1] = -1048;
		expected[11] = '4';
		assertArrayEquals(expected, codes());

		// A key that no function has changes nothing.
		editor.keyPressed('a');
		assertArrayEquals(expected, codes());
	}

	@Test
	public void aHashPrefixLapsesAfterFiftySeconds() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		editor.keyPressed(Canvas.KEY_POUND);
		// Setting prefixTime 50001 ms back makes the 4 read as a plain key, so selected row 0
		// swaps with row 4.
		setField(editor, "prefixTime", Long.valueOf(System.currentTimeMillis() - 50001));
		editor.keyPressed(Canvas.KEY_NUM4);
		assertArrayEquals(swapped(0, 4), codes());

		// # # is the combination -1035, not a fresh prefix.
		editor.keyPressed(Canvas.KEY_POUND);
		// The second # arrives within the time limit, so it forms -1035 (row 22) instead of
		// starting a new prefix. Row 22 takes row 0's '4'.
		editor.keyPressed(Canvas.KEY_POUND);
		short[] expected = swapped(0, 4);
		expected[0] = -1035;
		expected[22] = '4';
		assertArrayEquals(expected, codes());
	}

	@Test
	public void saveStoresTheMapHighByteFirstAndTheMainScreenUsesIt() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		editor.keyPressed(Canvas.KEY_POUND);
		editor.keyPressed(Canvas.KEY_NUM0);
		// Row 0 is selected, so # 0 swapped rows 0 and 11 before the save.
		command(editor, WebClient.commandLabels[2]);

		Alert alert = (Alert)shown(Alert.class);
		assertEquals("Settings are Saved!", alert.getString());
		byte[] stored = ShortcutStore.loadKeyMap();
		// 32 codes at two bytes each. -1048 as a 16-bit value is 0x10000 - 0x418 = 0xFBE8, stored
		// high byte first as ByteUtil.writeShort does.
		assertEquals(64, stored.length);
		assertArrayEquals(new byte[] { (byte)0xFB, (byte)0xE8 }, Arrays.copyOfRange(stored, 0, 2));
		KeyMapCanvas.resetKeys();
		assertArrayEquals(swapped(0, 11), codes());

		host().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		shown(MainCanvas.class);
		// After the save, # 0 resolves to row 0's function, named Home.
		assertEquals("Home", mainScreenShows(Canvas.KEY_POUND, Canvas.KEY_NUM0));
	}

	@Test
	public void restoreDefaultSetsSavesAndShowsTheDefaults() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		editor.keyPressed(Canvas.KEY_NUM9);
		command(editor, WebClient.commandLabels[2]);
		editor = openEditor();

		// Restoring resets the codes in memory and in the store, since reloading still yields the
		// defaults, and the editor stays current.
		command(editor, WebClient.shortcutLabels[0]);
		assertArrayEquals(DEFAULT_CODES, codes());
		KeyMapCanvas.resetKeys();
		assertArrayEquals(DEFAULT_CODES, codes());
		assertSame(editor, shown(KeyMapCanvas.class));
	}

	@Test
	public void cancelDiscardsUnsavedEdits() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		editor.keyPressed(Canvas.KEY_NUM9);
		// Cancel reloads from the store. With nothing saved that gives the defaults; after the
		// save of the 9 swap, a later unsaved 5 swap is dropped.
		command(editor, WebClient.commandLabels[7]);
		shown(MainCanvas.class);
		assertArrayEquals(DEFAULT_CODES, codes());

		editor = openEditor();
		editor.keyPressed(Canvas.KEY_NUM9);
		command(editor, WebClient.commandLabels[2]);
		editor = openEditor();
		editor.keyPressed(Canvas.KEY_NUM5);
		command(editor, WebClient.commandLabels[7]);
		shown(MainCanvas.class);
		assertArrayEquals(swapped(0, 9), codes());
	}

	@Test
	public void mainScreenNamesTheFunctionOfAKey() throws Exception {
		startOffline();
		// With the default map, 4 names Page Up, # 0 Enter URL, # # Toggle Full-Screen, and an
		// unmapped key the fallback label.
		assertEquals("Page Up", mainScreenShows(Canvas.KEY_NUM4));
		assertEquals("Enter URL", mainScreenShows(Canvas.KEY_POUND, Canvas.KEY_NUM0));
		assertEquals("Toggle Full-Screen", mainScreenShows(Canvas.KEY_POUND, Canvas.KEY_POUND));
		assertEquals(WebClient.shortcutLabels[1], mainScreenShows('a'));
	}

	@Test
	public void lookUpsFollowTheReassignedMap() throws Exception {
		startOffline();
		KeyMapCanvas editor = openEditor();
		editor.keyPressed(editor.getKeyCode(Canvas.DOWN));
		editor.keyPressed(Canvas.KEY_POUND);
		editor.keyPressed(Canvas.KEY_NUM0);

		// These lookups read the map in which row 1 holds -1048 and row 11 holds '1'.
		assertEquals('1', KeyMapCanvas.findKeyCode(Canvas.KEY_NUM0, true));
		assertEquals(-1001, KeyMapCanvas.findKeyCode(Canvas.KEY_NUM1, false));
		assertEquals(-9999, KeyMapCanvas.findKeyCode('a', false));
		assertEquals("Pop-up Menu ", KeyMapCanvas.nameForKey((short)-1048));
		assertNull(KeyMapCanvas.nameForKey((short)'a'));
		assertArrayEquals(new char[] { '1' }, KeyMapCanvas.charsForKey((short)2));
		assertArrayEquals(new char[] { '#', '0' }, KeyMapCanvas.charsForKey((short)102));
		// -100 maps to System Settings, which is unassigned; 3 is in no map.
		assertNull(KeyMapCanvas.charsForKey((short)-100));
		assertNull(KeyMapCanvas.charsForKey((short)3));
	}
}
