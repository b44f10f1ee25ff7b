/*
 * Keeps the API 21 per-file removable-storage check in its own class, for use behind a version
 * check.
 */
package fr.torralio.android.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class StorageApi21
{
	public static boolean isExternalStorageRemovable(File file)
	{
		return Environment.isExternalStorageRemovable(file);
	}
}
