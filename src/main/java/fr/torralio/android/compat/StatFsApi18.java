/*
 * Isolates the API 18 available-bytes call in its own class for version checks.
 */
package fr.torralio.android.compat;

import android.annotation.TargetApi;
import android.os.StatFs;

@TargetApi(18)
 class StatFsApi18
{
	public static long getAvailableBytes(StatFs statFs)
	{
		return statFs.getAvailableBytes();
	}
}
