/*
 * Reports the bytes available on a StatFs volume on any platform version.
 */
package fr.torralio.android.compat;

import android.os.Build;
import android.os.StatFs;

public class StatFsUtils
{
	public static long getAvailableSpace(StatFs statFs)
	{
		long avail;
		// On older platforms the block size is cast to long before multiplying, so the product
		// does not overflow int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			avail = StatFsApi18.getAvailableBytes(statFs);
		else
			avail = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
		
		return avail;
	}
}
