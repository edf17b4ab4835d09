/*
 * Keeps the file name and directory a file dialog reports back; setFileName stores the name,
 * resetDirectory sets the directory to null, and getFiles returns an empty array, so callers
 * asking for several files receive none.
 */
package com.fenmenia.awt;

import java.io.File;
import java.io.FilenameFilter;

/** Diálogo de archivos. */
public class FileChooser {
	public static final int MODE_LOAD=0,MODE_SAVE=1;
	private String fileName; private String directory;
	public FileChooser(Widget parent, String title, int mode) { }
	public void open() { }
	public String getFileName() { return fileName; }
	public String getDirectory() { return directory; }
	public File[] getFiles() { return new File[0]; }
	public void setFileName(String value) { fileName=value; }
	public void setTitle(String title) { }
	public void setFilenameFilter(FilenameFilter filter) { }
	public void setMultiple(boolean multiple) { }
	public void resetDirectory(boolean value) { directory=null; }
}
