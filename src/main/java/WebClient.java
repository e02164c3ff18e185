/*
 * Application entry point: on the first start it builds the browser screen and the main canvas,
 * probes the network and passes the result to both, and on later starts it brings back a screen
 * after a pause. It holds the running instance and the main canvas in static fields for other
 * classes, and keeps the interface text in static string arrays that other code reads by position,
 * so the order of entries matters. Pausing only sets a flag that the next startApp reads, and
 * destroying releases the main canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {

	/**
	 * Set by the constructor so other classes can reach the running application.
	 */
	public static WebClient instance;

	/**
	 * Set by pauseApp and cleared at the end of startApp; it decides whether a screen is re-shown.
	 */
	private boolean paused;

	/**
	 * startApp runs again after every resume, so this guards the one-time setup.
	 */
	private boolean firstLaunch = true;

	public Display display;

	public BrowserScreen browserScreen;

	/**
	 * When false and a browser screen exists, resuming shows the browser screen.
	 */
	public boolean showBrowserOnResume = false;
	public boolean networkAvailable = false;

	/**
	 * Static so other classes can reach it; KeyMapCanvas.saveKeys notifies it after saving
	 * shortcuts.
	 */
	public static MainCanvas mainScreen = null;

	/**
	 * Read by index elsewhere, so entries must keep their positions; the trailing numbers mark
	 * indexes (1 is "Navigation ", 3 is "Phone"). Repeated texts such as "Forward" are separate
	 * slots.
	 */
	public final static String menuLabels[] = new String[] { "Open", "Navigation ", // 1
			"Tools", "Phone",// 3
			"Settings ", "Exit",
			"Home", "Enter URL",
			"Quick Search ", "Bookmark", "Search", "Site", "Help",
			"Refresh", "Back",
			"Forward", "Save Target As", "System Settings ",
			"Display Settings", "Network Settings ", "Browser Settings ",
			"Forward", "Back", "Window", "Next Tab", "Previous Tab",
			"New Tab", "Close Current Tab", "BG Tab ", "New Tab", "Open",
			"Add Bookmark", "Refresh", "Send SMS", "Personal Settings", "Copy ",
			"Selected Text ", "Selected Link ", "Current Screen", "File Browser",
			"File",
			"Download Manager", "Save Target As", "Shortcut Keys",
			"Restore Default!", "Clear History", "Find ",
			"Image Zoom", "Page Content", "Save To Disk",
			"Make a Call", "Skins", "Switch Tab",
			"Landscape View", "Check Network", "Minimized Nimbus",
			"Close Other Tab", "Save Images", "Close ", "History",
			"Shortcut Menu ", "Fonts", "Large", "Medium", "Small",
	};

	/**
	 * KeyMapCanvas uses index 2 ("Save") for its OK command and index 7 ("Back") for its Cancel
	 * command.
	 */
	public final static String commandLabels[] = new String[] { "Menu", "Cancel",
			"Save", "Forward", "Back", "Ok", "", "Back",
			"Switch Tab", "Select", // 9
	};

	public final static String inputLabels[] = new String[] { "Ok", "Cancel", "Clear", "Paste",
	        "Input history "

	};

	/**
	 * Empty strings hold positions 5 to 13, which keeps "Loading Cache" at index 14.
	 */
	public final static String connectionLabels[] = new String[] {
	        "Connecting...",
	        "Receiving Data  ",
	        "Download Images",

	        "Open page ", "Page Refresh ",

	        "", "", "", "", "",
	        "", "", "", "", "Loading Cache",

	};

	/**
	 * Empty strings keep the low-memory message at index 4.
	 */
	public final static String errorLabels[] = new String[] {
	        "JAVA program have abnormal", "", "", "",
	        "Low Memory! Clear Cache, or Close other Tab!",
	        "RMS use of space",

	};

	/**
	 * The "// 9" marks "Try Search" at index 9.
	 */
	public final static String errorPageLabels[] = new String[] { "Open page error！",
	        "Error code：", "*Check Network Settings!  ", "*Check URL! ",
	        "*Too Busy or Unavailable...Please Try Again Later! ", "Try this：",
	        "Back", "Retry ", "Home", "Try Search",// 9
	        "Nimbus Error", };

	/**
	 * The "// 12" marks "Direct Internet" at index 12.
	 */
	public final static String settingsLabels[] = new String[] { "Fonts", "Small ",
			"Medium", "Large", "Image Quality", "No Image", "Micro", "Low",
			"Normal", "High", "Network is OK", "Mobile internet", "Direct Internet", // 12
			"Cache Pages ", "Page Segmentation", "Download Type", "Use Default Browser",
			"HTTP", "Pre-Read Mode", "Free Mode", "Wait Mode", "", "Smooth Scrolling",
			"Full-Screen", "System Settings ",
			"Settings are Saved!",
			"Twi Request",

			"Save landing InFO.", "Auto Login ", "Browser Type", "User-Agent",
			"Transcode via Server(Wap) ", "Browser", "Optimize Page",
			"Content Folding", "No segmentation", "None ", "UA Type ",
			"Shadow Connection ",
			"Background Light Settings ", "Landscape Settings", "Rotate Left",
			"Rotate Right", "Scroll Bar Settings", "Off",
			"Proxy Server Settings", "Default Proxy ",
			"Pop-Up INF0", "Block", "Show ", };

	/**
	 * Its empty strings, like those in the other arrays, only hold the indexes of later entries.
	 */
	public final static String dialogLabels[] = new String[] { "Button", "Reset",
			"Enter URL", "Search", "", "Select",
			"Network is OK", "Check Network Settings! Then Try again!",
			"Quit Nimbus and Start again!", "Bookmark",
			"History", "More ",
			"Un Specified", "", "", "", "", "",
			"To Download from built-in Browser click YES, If you click No/Cancel, Nimbus will download file.",
			"Unknown", "Enter Keyword ",
			"Traffic INF0.", "Image", "Mobile Phone Number", "Message", "Send",
			"Tell a Friend",
			"Nimbus Browser allow mobile phones to surf like computer! WWW and WAP sites fast tour stops, music, pictures, web pages easy to download, E-mail feature allows you to send and receive free, strong recommendation!! Get on wap.nimbus.example.",
			"Messages Sent ", "InFO.", "Translated By: kestrel9", "Pixel ", "InFO.",
			"Copy Failure", "Clipboard is empty!",
			"Clipboard",
			"Ok", "Modified", "Delete", "Delete All", "Back", "Registration",
			"Page InFO. ", "Page URL", "Link URL", "Image URL", "Available Memory",
			"Total Memory", "Operation Success!", "Confirm to do this?",
			"Operation Failed!", "Browser...", "No Input Records!", "Page URL:",
			"Focus Image URL:", "Focus link URL:", "Page Title:", "Number of Images:",
			"Number of Objects:", "Total Memory:", "Available Memory:",
			"Uploading", "Download ", "Page Cache", "Input history ",
			"Visited history", "Traffic", "COOKIES", "Clear Successfully!", "Edit",
			"Error ", "Search Engine", "Limit the Tabs", "Use built-in browser to download?",
			"Nimbus Browser allow mobile phones to surf like computer! WWW and WAP sites fast tour stops, music, pictures, web pages easy to download, E-mail feature allows you to send and receive free, Get on wap.nimbus.example.",
			"Original Size", "Fit to Screen", "File Name ", "Installation", "Open",
			"Save", "Cancel", ": Use Default Browser to Download and Install!",
			": Use Default Browser to Download and 0pen the File!",
			": Use Nimbus to Download Files and Save to Your Phone",
			"Small tips ", ": Exit Nimbus and Use Default Brower to Download!",
			": Quit Nimbus and Open Defaults Browser to Download Files!",
			"Preview: View File Contents!",

	};

	/**
	 * The comment numbers mark positions: "New Directory" at 18 and "/" at 27.
	 */
	public final static String bookmarkLabels[] = new String[] {
	        "Bookmark", "Menu",
	        "Back", "Open",

	        "Add", "Add Bookmark",

	        "New Directory", "Manage",
	        "Edit", "Move Up",

	        "Move Down", "Move Bookmark",

	        "Sync", "Delete", "Delete All", "Export ", "Import ",

	        "Add Bookmark", "New Directory",// 18
	        "Title", "Path",

	        "Save", "Edit bookmark ",

	        "Modify Directory ", "Ok",

	        "Delete a Bookmark?", "Directory ", "/",// 27

	        "Delete all Bookmarks?", "Incomplete!",

	        "Sync", "Open in BG",

	        "Overwrite? Bookmark exists!",

	};

	/**
	 * KeyMapCanvas uses index 0 as the restore-default command label and index 3 as the message
	 * after saving.
	 */
	public final static String shortcutLabels[] = new String[] {
	        "Restore Default!", "Un Specified",
	        "Shortcuts cannot be changed!", "Settings are Saved!", };

	public final static String updateLabels[] = new String[] { "Check Updates",
	        "Show Details", "Server Busy, Please wait to update！",
	        "Upgrade package download address (with its own browser download):",
	        "Update Failed", "Download the Guide", "Client Upgrade"

	};

	public final static String omaLabels[] = new String[] { "OMA Download",
	        "Oma Agreement! Agree to Download Files?", "Type", "Name", "Size", "Vendor",
	        "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam",
	        "OMA Error, URL  not Exist!", };

	/**
	 * The markers show "Paste" at index 6 and "Operation" at index 8.
	 */
	public final static String fileLabels[] = new String[] {
	        "File System",
	        "Back", "Menu",

	        "Open", "Delete", "Copy ", "Paste",// 6

	        "Rename ", "Operation",// 8
	        "Attribute", "Location ",

	        "Size ", "Modified",

	        "Readable", "WriteAble", "Hidden", "Name",
	        "Copy Success, Select the Folder and Paste.",
	        "Copy files!", "Select Directory ", "Exit", "Select File ",
	        "File Operation Failed!", "Download ", "File Name ", "Enter File Name ",
	        "Save Path", "Select the Directory", "Save",

	        "*File name is too long..", "*File name contains special characters..",
	        "File Exists, Change File Name!", "Failed to create file:",
	        "Allow Application To Read Data!", "Try Another Directory ", };

	public final static String downloadLabels[] = new String[] {
	        "Switch", "Exit", "Download Manager",

	        "Stop Download", "Continue Download ", "Re-download ", "Delete tasks",
	        "Wait...", "Stopped ", "Completed ", "Error ",

	        "Delete Source File", "Already in Download Task", "Current Downloading",

	        "", "Detailed INF0.",

	        "Save Path", "File Size ",

	        "Already Downloaded", "Speed", "File Browser",

	        "Support HTTP", "Delete All", "Failed to create file",
	        "Uploading Data..", "Disk Space", "Surplus", "New Download", "Download Task",
	        "Finished",

	};

	public final static String skinLabels[] = new String[] {
	        "Skins", "Black", "Pink", "Classic", "Night", };

	public final static String startupLabels[] = new String[] {
	        "Initialization", " Nimbus 6.3F en", "Configuration Data", " Dynamic Data",
	        " Checking Updates ", " Updating Data", " Enter Nimbus 6.3F", " Canceled",
	        " Testing Network ", " Welcome in Nimbus 6.3F", " Starting ",
	        " Testing Network Finished", "UBT For Smart And Globe",
	        "Open Multiple Tabs", "Translated By: kestrel9", "Support Multiple Downloads",
	        "Thanks For Trying!",

	        "Connection Failed! ", "Try This Link...", "Globe card: ", "Smart card: ",
	        "Click here for Dial-up", "Back to Home",

	};

	public final static String tabLabels[] = new String[] { "Ok", "Open in New Tab ",
			"Symbol / Paste", "Clear", "Back", "Delete", };

	public WebClient() {
		instance = this;
	}

	protected void startApp() {

		// Setup order matters: the display, then the browser screen, then ByteUtil.init, then the
		// network probe whose result both screens use.
		if (firstLaunch) {
			firstLaunch = false;

			try {
				display = Display.getDisplay(this);

				browserScreen = new BrowserScreen(this);

				ByteUtil.init(this);

				// 网络状况
				networkAvailable = browserScreen.networkOk = ByteUtil.probe(MainCanvas.networkProbe);

				browserScreen.offline = !browserScreen.networkOk;
				browserScreen.setProgress(1);

				try {
					if (!browserScreen.offline) {
						// The half-second pause happens only when the network is available; an
						// interrupted sleep is ignored.
						Thread.sleep(500);
					}
				}
				catch (Exception e) {
				}

				// The main canvas is built last and is started with the same probe result.
				mainScreen = new MainCanvas(this);
				mainScreen.start(networkAvailable);

			}
			catch (Throwable e) {

				// Any failure during setup, including errors, ends in switching the display to the
				// main canvas instead of propagating.
				display.setCurrent(mainScreen);
			}

		}

		// On resume the browser screen wins unless showBrowserOnResume is set. Otherwise the
		// current screen is set again, or the main canvas is shown if nothing is current.
		if (paused) {

			if (!showBrowserOnResume && browserScreen != null) {
				display.setCurrent(browserScreen);
			}
			else if (display.getCurrent() != null) {
				display.setCurrent(display.getCurrent());
			}
			else {
				display.setCurrent(mainScreen);
			}

		}

		paused = false;
	}

	/*
	 * 当手机切换到其它应用程序时，即属于暂停程序，Midlet.pauseApp
	 * ()函数负责暂停Midlet的状态并准备好等待重新返回Midlet的状态，在这个状态可以释放一部分占用的系统资源。
	 */
	protected void pauseApp() {
		// Only records the pause; no resources are released here.
		paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		// Releases the main canvas on exit, if setup got as far as building it. The unconditional
		// flag is not consulted.
		if (mainScreen != null) {
			mainScreen.release();
		}
	}

}
