import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Start-up and byte helpers: the network probe and the two-byte codes of the stored key map.
 */
public class ByteUtil {

	/**
	 * The app property Probe-URL, when set (in the JAD), replaces MainCanvas.networkProbe, so a
	 * run can point the probe at a server of its own.
	 */
	public static void init(WebClient midlet) {
		String url = midlet.getAppProperty("Probe-URL");
		if (url != null) {
			MainCanvas.networkProbe = url;
		}
	}

	/**
	 * True when the URL answers with any HTTP response code, false on any exception.
	 */
	public static boolean probe(String url) {
		HttpConnection conn = null;
		try {
			conn = (HttpConnection)Connector.open(url);
			// Opening alone need not reach the server; asking for the code sends the request, and
			// any status counts as reachable.
			conn.getResponseCode();
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/* two bytes, high byte first */
	public static int readShort(byte[] b, int off) {
		// The short cast sign-extends: 0xFB 0xE8 reads back as -1048, not 64488.
		return (short)(((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static void writeShort(byte[] b, int off, int value) {
		b[off] = (byte)(value >> 8);
		b[off + 1] = (byte)value;
	}
}
