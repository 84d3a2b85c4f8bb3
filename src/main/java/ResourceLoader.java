import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the suite's resources: raw bytes, images and text tables.
 */
public final class ResourceLoader {
	/**
	 * The bytes of resource "/" + name, or null where there is no such resource.
	 */
	static byte[] loadResource(final String name) {
		final InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	static Image loadImageResource(final String name) throws Exception {
		return Image.createImage("/" + name);
	}
	
	/**
	 * One text a line: line n of the resource is text id n.
	 */
	static String[] loadTexts(final String name, final String encoding) throws Exception {
		final String all = new String(loadResource(name), encoding);
		final Vector lines = new Vector();
		int start = 0;
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		final String[] texts = new String[lines.size()];
		lines.copyInto(texts);
		return texts;
	}
	
	static String getText(final int id, final String[] texts) {
		return texts[id];
	}
}
