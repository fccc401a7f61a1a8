/*
 * Plain holder for a version's name, code, description and path.
 */
package tw.com.garrazo.youtube_downloader_free;

public class NewVersionInfo {
	String versionName;
	int versionCode;
	String description;
	String path;
}
