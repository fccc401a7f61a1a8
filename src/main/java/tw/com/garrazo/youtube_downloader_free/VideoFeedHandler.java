package tw.com.garrazo.youtube_downloader_free;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the video feed. Elements are matched by local name, so media:thumbnail and
 * yt:duration arrive as thumbnail and duration. This relies on a namespace-aware parser, since the
 * local name is empty otherwise.
 */
class VideoFeedHandler extends DefaultHandler {

    /** Used to determine if parser is within an <entry></entry> tag */
    boolean isInEntry = false;

    /** Stores the parsed video entries */
    ArrayList<VideoEntry> videoEntries;
    VideoEntry videoEntry;
    int totalResults;

    /**
     * The name of the currently active element, or "" after its end tag, so the white space
     * between elements is stored nowhere.
     * 
     */
    String localName = "";

    /**
     * The text of the currently active element so far. The parser may hand it over in several
     * pieces, e.g. split at each entity that stands for a character, so they are joined here.
     */
    StringBuilder text = new StringBuilder();

    /** Used to access the parsed video entries */
    public ArrayList<VideoEntry> getVideoEntries() {
	return videoEntries;
    }

    static final boolean DEBUG = false;

    @Override
    public void startDocument() {
	// Initialize the entry list when parsing begins
	videoEntries = new ArrayList<VideoEntry>();

    }

    @Override
    public void endDocument() {

	for (VideoEntry videoEntry : videoEntries) {
	}

    }

    @Override
    public void startElement(String uri, String lname, String qName,
	    Attributes attributes) {
	localName = lname;
	text.setLength(0);

	// If an <entry> element is encountered, start a new video entry
	if (localName.equals(VideoEntry.ELEMENT_ROOT)) {
	    videoEntry = new VideoEntry();
	    // Text goes into the entry only while this is true, so the feed's own title and id are
	    // skipped.
	    isInEntry = true;
	} else if (localName.equals(VideoEntry.ELEMENT_PLAYER)) {
	    // <player
	    // url='http://www.youtube.com/watch?v=satpPqnBAUA&feature=youtube_gdata'/>
	    String playURL = attributes.getValue("url");
	    videoEntry.contentUrl = playURL;
	} else if (localName.equals(VideoEntry.ELEMENT_THUMBNAIL)) {
	    // <media:thumbnail
	    // url='http://i.ytimg.com/vi/satpPqnBAUA/0.jpg' height='240'
	    // width='320' time='00:01:35'/>
	    String thumbnailURL = attributes.getValue("url");
	    try {
		URI uriPath = new URI(thumbnailURL);
		// If the path has no slash, lastIndexOf gives -1 and the whole path is used.
		String fileName = uriPath.getPath().substring(
			uriPath.getPath().lastIndexOf("/") + 1);
		// Keeps only the default.jpg or 0.jpg thumbnail, e.g. path /vi/satpPqnBAUA/0.jpg gives
		// 0.jpg. When both appear, the later one wins.
		if (fileName.equals("default.jpg")) {
		    videoEntry.thumbnailUrl = thumbnailURL;
		} else if (fileName.equals("0.jpg")) {
		    videoEntry.thumbnailUrl = thumbnailURL;
		}

	    } catch (URISyntaxException e) {
		e.printStackTrace();
	    }

	} else if (localName.equals("content")) {
	    //
	    // <content type='video/3gpp'
	    // url='http://fc10.googlevideo.com/videoplayback?...'
	    // format='3' xmlns:media='http://search.yahoo.com/mrss/'/>
	    int attributeCount = attributes.getLength();
	    String callerUrl = "";
	    // Defaults to "1" when the element has no format attribute; only format 6 sets
	    // streamingUrl.
	    String format = "1";
	    callerUrl = attributes.getValue("url");
	    for (int i = 0; i < attributeCount; i++) {
		String attributeName = attributes.getLocalName(i);
		if (attributeName.equals("format")) {
		    format = attributes.getValue(attributes
			    .getURI(i), attributeName);
		}
	    }
	    if (format.equals("6")) {
		videoEntry.streamingUrl = callerUrl;
	    }
	} else if (localName.equals("rating")) {
	    for (int i = 0; i < attributes.getLength(); i++) {
	    }
	    if (attributes.getLength() > 0) {
		String averageRating = attributes.getValue("average");
		if (averageRating != null) {
		    videoEntry.rating = Float.parseFloat(averageRating);
		}
	    }

	} else if (localName.equals("duration")) {
	    // <yt:duration seconds='95'/>
	    String durationStr = attributes.getValue("seconds");
	    // Throws NumberFormatException if seconds is missing or not an integer.
	    videoEntry.duration = Integer.parseInt(durationStr);
	}
    }

    @Override
    public void endElement(String uri, String lname, String qName) {
	// When the </entry> tag is encountered, store the entry
	// if it has a positive duration
	if (lname.equals(VideoEntry.ELEMENT_ROOT)) {
	    // Entries without a positive duration, including those with no duration element at all,
	    // are dropped.
	    if (videoEntry.duration > 0) {
		videoEntries.add(videoEntry);
	    }
	    isInEntry = false;
	}
	localName = "";

    }

    @Override
    public void characters(char[] ch, int start, int length) {
	// If an element of an entry is being parsed, extract the
	// value and store it in the VideoEntry object.
	text.append(ch, start, length);
	String value = text.toString();

	// <openSearch:totalResults
	// xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'>873</openSearch:totalResults>
	if (localName.equals("totalResults")) {
	    // Read even outside an entry, since this count sits at feed level.
	    totalResults = Integer.parseInt(value);
	}
	if (isInEntry) {
	    if (localName.equals(VideoEntry.ELEMENT_ID)) {
		videoEntry.id = value;
	    } else if (localName.equals(VideoEntry.ELEMENT_TITLE)) {
		videoEntry.title = value;
	    } else if (localName.equals(VideoEntry.ELEMENT_DESCRIPTION)) {
		videoEntry.description = value;
	    } else if (localName.equals(VideoEntry.ELEMENT_VIDEO_ID)) {
		videoEntry.videoId = value;
	    } else if (localName.equals(VideoEntry.ELEMENT_NAME_ID)) {
		videoEntry.author = value;
	    } else if (localName.equals("published")) {
		videoEntry.published = value;
	    }
	}
    }

}
