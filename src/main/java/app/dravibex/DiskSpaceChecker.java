/*
 * A singleton that keeps the application context given to init and reads the files folder's free
 * space through StatFs, alongside a static OS-version check. init must run before either space
 * method, since both read the stored context.
 */
package app.dravibex;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import app.dravibex.error.UnsupportedOsException;

/**
 * The device's room for the engine and its contents (the app's files folder), and its OS support.
 */
public final class DiskSpaceChecker {
	private static final DiskSpaceChecker instance = new DiskSpaceChecker();
	private Context context;

	public static DiskSpaceChecker getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Storing the application context keeps this long-lived singleton from holding on to an
		// activity.
		this.context = context.getApplicationContext();
	}

	public static void checkSupported() throws UnsupportedOsException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			throw new UnsupportedOsException("Android " + Build.VERSION.RELEASE + " is not supported");
		}
	}

	public static long getAvailableSpace() {
		return new StatFs(instance.context.getFilesDir().getPath()).getAvailableBytes();
	}

	@SuppressWarnings("deprecation")
	public static long getAvailableSpaceLegacy() {
		StatFs stat = new StatFs(instance.context.getFilesDir().getPath());
		// getAvailableBlocks returns an int, so the cast comes before the multiply: 600000 blocks
		// of 4096 bytes is 2,457,600,000, which is past the int limit.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
