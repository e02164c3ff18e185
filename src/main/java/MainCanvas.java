import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen. It shows the network state found at start and the name of the function that
 * the last key press runs through the shortcut key map.
 */
public class MainCanvas extends Canvas implements CommandListener {

	/* the URL probed at start; the app property Probe-URL replaces it (ByteUtil.init) */
	public static String networkProbe = "http://wap.nimbus.example/";

	public static int screenWidth;

	public static int screenHeight;

	public Font font = Font.getDefaultFont();

	private WebClient midlet;

	private boolean networkOk;

	/* Set by a lone # press. The next key is read as a # combination. */
	private boolean prefixPending = false;

	/* name of the function the last key resolved to */
	private String lastAction;

	public MainCanvas(WebClient midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();

		this.addCommand(new Command(WebClient.menuLabels[43], Command.SCREEN, 1));
		this.addCommand(new Command(WebClient.menuLabels[5], Command.EXIT, 2));
		this.setCommandListener(this);
	}

	public void start(boolean networkOk) {
		this.networkOk = networkOk;
		// Reloads the key map before the screen is shown, so the first key press looks up a loaded
		// map.
		KeyMapCanvas.resetKeys();
		midlet.display.setCurrent(this);
	}

	/* picks up the key map that was just saved */
	public void onShortcutsChanged() {
		KeyMapCanvas.resetKeys();
		repaint();
	}

	public void showMessage(String text, Displayable next) {
		midlet.display.setCurrent(new Alert(null, text, null, AlertType.INFO), next);
	}

	public void release() {
		KeyMapCanvas.keyEntries = null;
	}

	public void commandAction(Command c, Displayable displayable) {
		// Exit runs destroyApp before notifyDestroyed; every other command, here only the one
		// added first, opens the key map editor.
		if (c.getCommandType() == Command.EXIT) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
		else {
			midlet.display.setCurrent(new KeyMapCanvas(midlet.display, this));
		}
	}

	protected void keyPressed(int c) {
		// As in KeyMapCanvas: a lone # waits for the next key, and # then a key is -c-1000, so
		// # # is -1035.
		if ((!prefixPending) && (c == KEY_POUND)) {
			prefixPending = true;
			return;
		}
		// The short cast keeps the codes in range: # then 0 (48) gives -1048. The prefix clears
		// after the next key, a second # included, so it covers one key only.
		String name = KeyMapCanvas.nameForKey((short)(prefixPending ? -c - 1000 : c));
		prefixPending = false;
		// An unmapped key replaces the previous name with shortcutLabels[1] instead of leaving it
		// shown.
		lastAction = (name != null) ? name : WebClient.shortcutLabels[1];
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0x00EEF4F8);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x002A303F);
		g.setFont(font);
		int h = font.getHeight();
		g.drawString(WebClient.startupLabels[1], 2, 2, Graphics.LEFT | Graphics.TOP);
		g.drawString(networkOk ? WebClient.settingsLabels[10] : WebClient.startupLabels[17], 2, 2 + h,
		        Graphics.LEFT | Graphics.TOP);
		// The third line stays empty until the first key press.
		if (lastAction != null) {
			g.drawString(lastAction, 2, 2 + 2 * h, Graphics.LEFT | Graphics.TOP);
		}
	}
}
