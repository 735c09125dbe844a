/*
 * Lets the user browse folders through a chain of list dialogs. showDialog lists currentPath. A
 * click either moves currentPath and shows a fresh dialog, or passes the chosen file to each
 * registered listener in the order they were added. currentPath is the only state carried from one
 * dialog to the next.
 */
package org.telegram.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list dialog of a folder's entries: ".." and folders open, a file is handed to the listeners.
 */
public class FilePickerDialog {

	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Context context;
	private final List<FileSelectedListener> listeners = new ArrayList<FileSelectedListener>();
	private File currentPath;

	public FilePickerDialog(Context context, File startDir) {
		this.context = context;
		this.currentPath = startDir;
	}

	public void addFileListener(FileSelectedListener listener) {
		listeners.add(listener);
	}

	/**
	 * The folder shown when the starting one doesn't exist.
	 */
	public void setDefaultDirectory(File directory) {
		// Also replaces a null start folder or one that is a plain file; a real folder is kept.
		if (currentPath == null || !currentPath.isDirectory()) {
			currentPath = directory;
		}
	}

	public void showDialog() {
		final List<String> names = new ArrayList<String>();
		// A root has a null parent, so it gets no ".." entry.
		if (currentPath.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		// list() gives null for a folder it cannot read; the dialog then shows only ".." when
		// there is one.
		String[] entries = currentPath.list();
		if (entries != null) {
			Arrays.sort(entries);
			names.addAll(Arrays.asList(entries));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(currentPath.getPath());
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = names.get(which);
				File chosen = PARENT_DIR.equals(name) ? currentPath.getParentFile() : new File(currentPath, name);
				dialog.dismiss();
				// ".." always leads to a folder, so it redraws the dialog; listeners are called
				// only for entries that are not folders.
				if (chosen.isDirectory()) {
					currentPath = chosen;
					showDialog();
				} else {
					for (FileSelectedListener listener : listeners) {
						listener.fileSelected(chosen);
					}
				}
			}
		});
		builder.show();
	}
}
