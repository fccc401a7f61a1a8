package tw.com.garrazo.youtube_downloader_free;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills one NewVersionInfo from the version-check XML; each document start
 * replaces it with a new instance.
 */
public class VersionCheckHandler extends DefaultHandler {

	/** Used to determine if parser is within a known version element */
	boolean isInElement = false;

	/**
	 * The name of the currently active element.
	 * 
	 */
	String localName = "";
	/**
	 * The text of the current element so far. The parser may hand it over in several pieces, e.g.
	 * split at each entity that stands for a character, so they are joined here.
	 */
	StringBuilder text = new StringBuilder();
	NewVersionInfo newVersionInfo;
	static final boolean DEBUG = false;

	/** Used to access the parsed version information */
	public NewVersionInfo getNewVersionInfo() {
		return newVersionInfo;
	}

	@Override
	public void startDocument() {
		// Initialize the version info when parsing begins
		newVersionInfo = new NewVersionInfo();

	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String uri, String lname, String qName,
			Attributes attributes) {
		// The name stays set after the element closes, so characters() also checks isInElement
		// before storing text.
		localName = lname;
		text.setLength(0);

		// Mark that a known version element is being parsed
		if (localName.equals("versionCode")) {
			isInElement = true;
		} else if (localName.equals("versionName")) {
			isInElement = true;
		} else if (localName.equals("description")) {
			isInElement = true;
		} else if (localName.equals("signedApkPath")) {
			isInElement = true;
		} else if (localName.equals("unsignedApkPath")) {
			isInElement = true;
		}
	}

	@Override
	public void endElement(String uri, String lname, String qName) {
		// Any closing tag ends capture, including a tag nested inside a known element.
		isInElement = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// If a version element is being parsed, extract the
		// value and store it in the NewVersionInfo object.
		if (isInElement) {
			text.append(ch, start, length);
			String value = text.toString();
			if (localName.equals("versionCode")) {
				// Throws NumberFormatException unless the text is a plain integer; even
				// surrounding whitespace such as " 5" fails.
				newVersionInfo.versionCode = Integer.parseInt(value);
			}else if (localName.equals("versionName")) {
				newVersionInfo.versionName = value;
			}else if (localName.equals("description")) {
				newVersionInfo.description = value;
			} else if (localName.equals("signedApkPath")) {
				newVersionInfo.path = value;
			} else if (localName.equals("unsignedApkPath")) {
			}
		}
	}

}
