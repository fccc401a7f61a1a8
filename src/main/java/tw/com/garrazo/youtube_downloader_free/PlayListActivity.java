package tw.com.garrazo.youtube_downloader_free;
public class PlayListActivity extends android.app.Activity {}
