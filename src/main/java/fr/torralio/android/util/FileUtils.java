package fr.torralio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Copy a file.
	 *
	 * @param srFile source file
	 * @param dtFile destination file
	 * @return true if copy successful
	 */
	public static boolean copyFile(final File srFile, final File dtFile) {
		try {
			if (srFile.exists()) {
				// Opening a FileOutputStream truncates its file. Copying a file onto itself would
				// empty it, so equal canonical paths are refused.
				if (!srFile.getCanonicalPath().equals(dtFile.getCanonicalPath())) {

					FileChannel inChannel = null, outChannel = null;
					try {
						inChannel = new FileInputStream(srFile).getChannel();
						outChannel = new FileOutputStream(dtFile).getChannel();
						outChannel.transferFrom(inChannel, 0, inChannel.size());
					} finally {
						if (inChannel != null) {
							try {
								inChannel.close();
							} catch (Exception e) {
								// void
							}
						}
						if (outChannel != null) {
							try {
								outChannel.close();
							} catch (Exception e) {
								// void
							}
						}
					}
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns false when the source is missing, the paths are equal, or an IOException
		// occurred.
		return false;
	}


	/**
	 * Move a file: copy it, then delete the source.
	 *
	 * @param srFile source file
	 * @param dtFile destination file
	 * @return true if move successful
	 */
	public static boolean moveFile(final File srFile, final File dtFile) {
		// The source is deleted only after a successful copy. If the delete fails, the copy stays
		// and false is returned.
		return copyFile(srFile, dtFile) && srFile.delete();
	}
}
