import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen. WebClient shows it while starting and again on a resume; a key press on it
 * goes to the main screen.
 */
public class BrowserScreen extends Canvas {

	/* the probe's result, kept by WebClient.startApp; offline is its inverse */
	public boolean networkOk;

	public boolean offline;

	private WebClient midlet;

	private int progress = 0;

	public BrowserScreen(WebClient midlet) {
		this.midlet = midlet;
	}

	/**
	 * Each call brings this screen to the front as well as storing the step; a step below 1 draws
	 * startupLabels[8], any other startupLabels[11].
	 */
	public void setProgress(int step) {
		progress = step;
		midlet.display.setCurrent(this);
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0x00EEF4F8);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x002A303F);
		g.drawString(progress < 1 ? WebClient.startupLabels[8] : WebClient.startupLabels[11], 2, 2,
		        Graphics.LEFT | Graphics.TOP);
		g.drawString(networkOk ? WebClient.settingsLabels[10] : WebClient.startupLabels[17], 2, 22,
		        Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Any key at all, whatever its code, leaves for the main screen.
	 */
	protected void keyPressed(int c) {
		midlet.display.setCurrent(WebClient.mainScreen);
	}
}
