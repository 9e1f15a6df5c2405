package android.app.wallpaper;

/**
 * Stand-in for an API 36 class that Robolectric 4.18.1's wallpaper shadow names and the SDK 35
 * jar lacks; without it WallpaperManager.getInstance fails with NoClassDefFoundError.
 */
public final class WallpaperDescription {
}
