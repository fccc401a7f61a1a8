package tw.com.garrazo.youtube_downloader_free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
