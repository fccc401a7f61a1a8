/*
 * Holds one video's metadata read from a feed, along with download bookkeeping fields, and can be
 * passed between Android components as a Parcelable. Only the feed metadata is written to a
 * parcel, and the Parcel constructor reads it back in the same order. The download fields (state,
 * byte counts, format, thumbnail bitmap, fileName, position) come back at their defaults on the
 * receiving side. The ELEMENT_ constants give the XML local names a feed parser matches against.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoEntry implements Parcelable {
	String id;
	String title = "";
	String description = "";
	String thumbnailUrl;
	String contentUrl;
	String streamingUrl;
	String videoId;
	String t;
	int viewCount;
	int duration;
	float rating;
	String published;
	String relatedUrl;
	String category;

	public static String ELEMENT_ROOT = "entry";
	public static String ELEMENT_ID = "id";
	public static String ELEMENT_TITLE = "title";
	public static String ELEMENT_DESCRIPTION = "description";
	public static String ELEMENT_PLAYER = "player";
	public static String ELEMENT_VIDEO_ID = "videoid";
	public static String ELEMENT_THUMBNAIL = "thumbnail";
	public static String ELEMENT_T_ID = "t";
	public static String ELEMENT_NAME_ID = "name";
	/**
	 * These two values are full schema URIs rather than element names.
	 */
	public static String ATTRIBUTE_REL_ID = "http://gdata.youtube.com/schemas/2007#video.related";
	public static String ATTRIBUTE_CATEGORY_ID = "http://gdata.youtube.com/schemas/2007/categories.cat";

	/**
	 * None of the fields from here down are parcelled, so a rebuilt entry starts again with zero
	 * bytes, state 0 and no bitmap.
	 */
	String videoExtensionName;
	long downloadedBytes = 0;
	long mediaLen = 0;
	int state = 0;
	long downloadTimeMillis;
	int format;
	Bitmap thumbnail;
	String fileName = "";
	String author = "";
	int position;
 

	// constructor
	public VideoEntry() {
	}

	/**
	 * Reads must follow writeToParcel exactly, including author placed between rating and
	 * published; adding a field on only one side shifts every later read.
	 */
	public VideoEntry(Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		thumbnailUrl = in.readString();
		contentUrl = in.readString();
		streamingUrl = in.readString();
		videoId = in.readString();
		t = in.readString();
		viewCount = in.readInt();
		duration = in.readInt();
		rating = in.readFloat();
		author = in.readString();
		published = in.readString();
		relatedUrl = in.readString();
		category = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(thumbnailUrl);
		dest.writeString(contentUrl);
		dest.writeString(streamingUrl);
		dest.writeString(videoId);
		dest.writeString(t);
		dest.writeInt(viewCount);
		dest.writeInt(duration);
		dest.writeFloat(rating);
		dest.writeString(author);
		dest.writeString(published);
		dest.writeString(relatedUrl);
		dest.writeString(category);
	}

	/**
	 * Used by Parcel to rebuild single entries through the Parcel constructor and to create typed
	 * arrays.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public VideoEntry createFromParcel(Parcel in) {
			return new VideoEntry(in);
		}

		public VideoEntry[] newArray(int size) {
			return new VideoEntry[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

}
