/*
 * An activity that browses folders and hands back one chosen path. onCreate reads the option
 * extras, builds an optional pick button above a list entirely in code, then calls showDir, which
 * refills two lists kept in step: entries holds the File objects and adapter their labels, in the
 * same order, so a tapped list position indexes straight into entries. Every folder change goes
 * through showDir, which also updates currentDir and the title. The folder shown is saved under
 * "cur_dir" and, after recreation, takes precedence over the "start_dir" extra.
 */
package fr.torralio.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder browser. Extras in: "start_dir" (String, may be null), "show_dirs", "show_files",
 * "show_hidden", "pick_file", "pick_dir" (booleans). The list shows ".." and the entries of the
 * current folder; a tap on a folder enters it, a tap on a file picks it when "pick_file" is set,
 * and the button picks the current folder when "pick_dir" is set. Result: RESULT_OK with the
 * chosen absolute path in the "ret_file" extra.
 */
public class FilePicker extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Never null once onCreate has run; the pick button and onSaveInstanceState both read it.
     */
    private File currentDir;
    private boolean showDirs, showFiles, showHidden, pickFile, pickDir;
    private ArrayAdapter<String> adapter;
    /**
     * Same order and length as the adapter's labels: entry i is the file behind list row i.
     */
    private final ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        showDirs = intent.getBooleanExtra("show_dirs", true);
        showFiles = intent.getBooleanExtra("show_files", true);
        showHidden = intent.getBooleanExtra("show_hidden", false);
        pickFile = intent.getBooleanExtra("pick_file", true);
        pickDir = intent.getBooleanExtra("pick_dir", false);
        // Saved state is tried first, so after a rotation the user stays in the folder they
        // browsed to instead of going back to start_dir.
        String start = savedInstanceState != null ? savedInstanceState.getString("cur_dir") : null;
        if (start == null) start = intent.getStringExtra("start_dir");
        currentDir = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        // A start path that does not exist or is a file falls back to the file system root, so
        // showDir always gets a folder.
        if (!currentDir.isDirectory()) currentDir = new File("/");

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The button exists only in folder-picking mode; onClick is registered on nothing else, so
        // any click there means "pick this folder".
        if (pickDir) {
            final Button pick = new Button(this);
            pick.setText(android.R.string.ok);
            pick.setOnClickListener(this);
            layout.addView(pick, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        final ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Height 0 with weight 1 makes the list fill what is left below the button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        // Must come after the adapter is created, since showDir writes into it.
        showDir(currentDir);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cur_dir", currentDir.getAbsolutePath());
    }

    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        // Both lists are cleared together so their positions stay aligned.
        entries.clear();
        adapter.clear();
        // ".." is listed first, except at the root.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for a folder that cannot be read; the list then holds only "..", or
        // nothing at the root.
        final File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                // A name starting with a dot counts as hidden, for folders as well as files.
                if (!showHidden && f.getName().startsWith(".")) continue;
                // Folders are filtered by showDirs and files by showFiles; with show_dirs false
                // the user can only move up through "..".
                if (f.isDirectory() ? !showDirs : !showFiles) continue;
                entries.add(f);
                // The trailing slash marks folders in the label only; entries keeps the real File.
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final File f = entries.get(position);
        // A folder tap always navigates, even when pickFile is set; a file tap does nothing unless
        // pickFile is set.
        if (f.isDirectory()) {
            showDir(f);
        } else if (pickFile) {
            finishWith(f);
        }
    }

    @Override
    public void onClick(View v) {
        finishWith(currentDir);
    }

    private void finishWith(File f) {
        setResult(RESULT_OK, new Intent().putExtra("ret_file", f.getAbsolutePath()));
        finish();
    }
}
