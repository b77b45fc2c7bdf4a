package com.zendatec.common;

import java.io.File;
import java.io.IOException;

/**
 * Simple object to check whether a file has changed.
 */
public class FileChangedChecker {
    private File file;
    private String path;
    private long savedLastModified, savedLength;


    public FileChangedChecker(File file) {
        this(file, true);
    }


    /**
     * @param file complete path name of file to check
     */
    public FileChangedChecker(String file) {
        this(new File(file), true);
    }


    /**
     * @param file         complete path name of file to check
     * @param mustBeAFile  complain if doesn't exist
     */
    public FileChangedChecker(File file, boolean mustBeAFile) {
        // The file is kept canonical so hasChanged can notice when the path later resolves
        // elsewhere. If resolving fails, the given file is used as is.
        try { file = file.getCanonicalFile(); }
        catch( IOException ignored ){ }

        this.file = file;
        path      = file.getPath();

        // A missing file is only reported, with a stack trace showing the caller. Construction
        // still succeeds, and File then reports a length and time of 0.
        if( mustBeAFile && !file.isFile() ) {
            System.err.println("$$$ FileChangedChecker -- File "+path+" doesn't exist!");
            new Exception().printStackTrace(System.err);
        }
        savedLastModified = file.lastModified();
        savedLength       = file.length();
    }

    /**
     * @return full path name for which checker was created
     */
    public String getFileName() { return path; }


    /**
     * @return true if not same length and last modification date, or, if
     *         the canonical path is no longer equal to the saved path.
     */
    public boolean hasChanged() {
        long lastModified = file.lastModified();
        long length       = file.length();
        // A different size or timestamp alone counts as a change.
        if( savedLastModified != lastModified || savedLength != length ) return true;
        try {
            // With the same size and time, the path must still resolve to the saved canonical
            // path. A failure to resolve counts as changed.
            if( file.getCanonicalPath().equals(path) )
                return false;
        }
        catch( IOException ignored ){ }
        return true;
    }


    /**
     * Saves last modification date and file length from the current file.
     */
    public void update() {
        // The new size and time are saved first, then the path is resolved again, so the next
        // hasChanged compares against both.
        savedLastModified = file.lastModified();
        savedLength       = file.length();
        try {
            file = file.getCanonicalFile();
            path = file.getPath();
        }
        catch( IOException ignored ){ }
    }


    public long lastModified() { return savedLastModified; }
    public long length() { return savedLength; }


    /**
     * @param f compare with this file
     * @return true if this file is newer than <code>f</code>
     */
    public boolean isNewerThan(File f) {
        // A null file counts as older, so the result is true.
        return f == null || this.file.lastModified() > f.lastModified();
    }


    public boolean isNewerThan(String file) { return isNewerThan(file != null ? new File(file) : null); }


    /**
     * @return an error message if the file either doesn't exist or is not a file, or, null if it's a file
     */
    public String getError() {
        if( !file.exists() ) return "File \"" + file.getAbsolutePath() + "\" does not exist";
        if( !file.isFile() ) return "File \"" + file.getAbsolutePath() + "\" is not a file";
        return null;
    }


    public boolean existsAsFile() { return file.isFile(); }

    
    public File getFile() { return file; }
}
