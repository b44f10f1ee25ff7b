/*
 * Decides whether the storage holding a file is removable, choosing the method by platform
 * version.
 */
package fr.torralio.android.compat;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class StorageUtils
{
	public static boolean isRemovable(File file) 
	{
		boolean rm;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			rm = StorageApi21.isExternalStorageRemovable(file);
		} 
		else 
		{
			try 
			{
				// Below API 21, only files under the primary external directory get a real answer.
				// Otherwise, or when a path can't be resolved, only devices older than API 11
				// count as removable.
				if (file.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath())) 
				{
					return Environment.isExternalStorageRemovable();
				}
			} 
			catch (IOException e) 
			{
				Log.w("NGHS_COMMON", "Failed to resolve canonical path: " + e);
			}

			rm = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
		}

		return rm;
	}
}
