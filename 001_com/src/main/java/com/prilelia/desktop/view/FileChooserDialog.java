package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A wrapper around a FileChooser dialog.
 *
 */
public final class FileChooserDialog {
	
	/**
	 * The wrapped FileChooser instance.
	 */
	public final FileChooser fileChooser = new FileChooser();
	
	/**
	 * This key is used in the properties to remember
	 * the last visited directory (so that the directory set for
	 * each FileChooserDialog is remembered).
	 */
	public String lastDirectoryKey;
	
	/**
	 * Sets the dialog title of the file chooser dialog.
	 * @param text 	the title of the file chooser dialog
	 */
    public final void setDialogTitle(final String text) {
    	fileChooser.setTitle(text);
    }
    
    /**
     * Asks the user for a file to open, starting in the last remembered directory.
     * @param parent 		the parent of the dialog
     * @return 				the selected file or null
     */
    public final File openFile(final Window parent) {
    	applyInitialDirectory();
    	
    	File file = fileChooser.showOpenDialog(parent);
    	if (file!=null) {
    		rememberDirectory(file);
    	}
    	return file;
    }

	/**
	 * Stores the parent directory of the chosen file; does nothing when lastDirectoryKey is null.
	 */
	private void rememberDirectory(File file) {
		if (lastDirectoryKey!=null) {
			// Save last directory in Properties
			PropertyUtils.setProperty(lastDirectoryKey, file.getParent());
		}
	}

	/**
	 * The stored directory is applied only if it still exists. Otherwise the chooser keeps
	 * whatever initial directory it already had.
	 */
	private void applyInitialDirectory() {
		if (lastDirectoryKey!=null) {
			String dir = PropertyUtils.getProperty(lastDirectoryKey);
			if (dir!=null && new File(dir).exists()) {
				fileChooser.setInitialDirectory(new File(dir));
			}
		}
	}

	/**
     * Asks the user for files to open, starting in the last remembered directory.
     * @param parent 		the parent of the dialog
     * @return 				the selected files or null
     */
    public final List<File> openFiles(final Window parent) {
    	applyInitialDirectory();
    	
    	List<File> files = fileChooser.showOpenMultipleDialog(parent);
    	// Only the first selected file's directory is stored. A null or empty result leaves the
    	// stored directory unchanged.
    	if (files!=null && files.size()>0) {
    		rememberDirectory(files.get(0));
    	}

    	return files;
    }

    /**
     * Asks the user for a file to save and returns the file with the selected path or null.
     * Additionally stores the selected directory under lastDirectoryKey.
     * @param parent 	the parent of the dialog
     * @return 			the selected file or null
     */
	public final File saveFile(Window parent) {
		applyInitialDirectory();

		File f;
		try {
			f = fileChooser.showSaveDialog(parent);
		} catch (IllegalArgumentException e) {
			// the initial directory was rejected, retry from the first file system root
			e.printStackTrace();
			fileChooser.setInitialDirectory(File.listRoots()[0]);
			// A second IllegalArgumentException is not caught here and reaches the caller.
			f = fileChooser.showSaveDialog(parent);
		}

		if (f != null) {
			// The save target may not exist yet; only its parent directory is stored.
			rememberDirectory(f);
		}
		return f;
	}

}
