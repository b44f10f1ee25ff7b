/*
 * Launches the FilePicker activity from the given start folder, showing only non-hidden
 * directories and allowing only a directory to be picked, then reads the chosen path from the
 * "ret_file" result extra.
 */
package fr.torralio.android.dictionnaires.f;

import android.app.Activity;
import android.content.Intent;

import fr.torralio.android.view.FilePicker;

public class FilePickerDirectoryPicker implements DirectoryPicker
{

	@Override
	public Intent createIntent(Activity a, String startPath)
	{
		Intent i = new Intent(a, FilePicker.class);
		i.putExtra("start_dir", startPath);
		i.putExtra("show_dirs", true);
		i.putExtra("show_files", false);
		i.putExtra("show_hidden", false);
		i.putExtra("pick_file", false);
		i.putExtra("pick_dir", true);
		return i;
	}

	@Override
	public String parseResult(Activity a, Intent data)
	{
		return data.getStringExtra("ret_file");
	}

}
