/*
 * Stand-in for Android 16's (API 36) android.app.wallpaper.WallpaperDescription, on the test class
 * path only. Robolectric 4.18.1's ShadowWallpaperManager refers to it, and the SDK 35 jar lacks
 * it, so attaching a wallpaper engine fails with NoClassDefFoundError without it. Nothing here
 * calls a member of it.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
