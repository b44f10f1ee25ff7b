package fr.torralio.android.dictionnaires.f;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Directory picker using ACTION_OPEN_DOCUMENT_TREE: available since API level >= 21.
 * 
 * Able to lauch an intent, and parse the return value.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SafDirectoryPicker implements DirectoryPicker {

	@Override
	public Intent createIntent(Activity a, final String startPath) {
		return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	}

	@Override
	public String parseResult(Activity a, Intent data) {
		Uri treeUri = data.getData();

	    android.support.v4.provider.DocumentFile docFile = android.support.v4.provider.DocumentFile.fromTreeUri(a, treeUri);

	    // Permissions are taken and the path resolved only when both checks pass; otherwise null
	    // is returned.
	    if (docFile.isDirectory() && docFile.canWrite()) {
	    	// take persistable perms
	        a.getContentResolver().takePersistableUriPermission(treeUri,
	                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    	
	        // This may be "/" when no mounted volume holds the picked folder; the caller's
	        // canWrite check then decides.
	        String path = resolveTreePath(treeUri, a);
	        Log.d("ACME_DICO", "resolve " + treeUri.getPath() + " to " + path);
	        return path;
	    }
		return null;
	}

	/**
	 * Convert a SAF URI to a File path.
	 */
	public static String resolveTreePath(Uri treeUri, Context ctx) {
	    // A null URI gives null, the same as a failed pick.
	    if (treeUri != null) {
			String path = getVolumeRelativePath(treeUri);
	        
			// Makes the relative part start with a separator so it can be appended to a mount
			// path, e.g. "/storage/emulated/0" + "/Download/Dics".
			if (!path.isEmpty() && !path.startsWith(File.separator)) {
	        	path =  File.separator + path;
	        }
			
			// look for the volume "uuid" in the mounted volume list
	        for (String mount : findVolumePaths(getVolumeId(treeUri), ctx)) {
	        	String rpath = mount + path;
	        	File fp = new File(rpath);
	        	// The first candidate that exists as a directory wins.
	        	if (fp.exists() && fp.isDirectory()) {
	        		return rpath;
	        	}
	        }
	        
			// if that fails, fall back to the root directory
	        return File.separator;
	    }
	    return null;
	}

	/**
	 * Removes one trailing separator only: "/storage/sdcard1/" gives "/storage/sdcard1", and "/"
	 * gives "".
	 */
	private static String stripTrailingSeparator(String ret) {
		if (ret.endsWith(File.separator)) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * Scan all mounted volumes, to find a volume "uuid" and it's "Path"
	 * or return all volumes found which uuid is null.
	 * 
	 * This uses reflection.
	 */
	private static Vector<String> findVolumePaths(String volumeUuid, Context ctx) {
		Vector<String> ret = new Vector<String>();
		try {
			StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Object result = getVolumeList.invoke(storageManager);

			// The volume list comes back as an Object through reflection, so
			// java.lang.reflect.Array reads it.
			int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				String path = (String) getPath.invoke(storageVolumeElement);
				if (uuid != null && uuid.equals(volumeUuid) && path != null) {
					ret.add(stripTrailingSeparator(path));
					// A uuid match returns only that volume. Otherwise every volume with a null
					// uuid is a candidate, which is the case a "primary" id ends up in.
					return ret;
				}
			}
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				String path = (String) getPath.invoke(storageVolumeElement);
				if (uuid == null && path != null) {
					ret.add(stripTrailingSeparator(path));
				}
			}
		} catch (Exception e) {
			// Any reflection failure keeps what was collected so far, possibly nothing, so the
			// caller falls back to "/".
			Log.d("ACME_DICO", "rvol", e);
		}
		return ret;
	}

	/**
	 * Get the volume id (= uuid) part of a SAF : primary:... or uuid:...
	 * @return primary or uuid
	 */
	private static String getVolumeId(Uri uri) {
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		// A document id such as "primary:Download/Dics" has the volume part before the first ':'.
		String split[] = documentId.split(":");
		if (split.length > 0) {
			return split[0];
		}
	    return null;
	}

	/**
	 * figure out the "actual" relative path from the SAF URL.
	 */
	private static String getVolumeRelativePath(Uri uri) {
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		String split[] = documentId.split(":");

		String ret = "";
		// An id with no ':' gives "", which means the volume root.
		if (split.length >= 2) {
			if (split[1] != null) {
				ret = split[1]; // path part
			}
		}
		ret = stripTrailingSeparator(ret);
		return ret;
	}
	
}
