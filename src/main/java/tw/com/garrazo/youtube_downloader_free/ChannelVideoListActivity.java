package tw.com.garrazo.youtube_downloader_free;
public class ChannelVideoListActivity extends android.app.Activity {}
