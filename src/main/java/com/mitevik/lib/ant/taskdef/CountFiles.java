package com.mitevik.lib.ant.taskdef;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * An ant task for counting the number of files in a directory tree.
 */
public class CountFiles extends Task {
    /** Name of the the property to be set. */
    private String mProperty;

    /** A vector of filesets containing the files to be counted. */
    private Vector<FileSet> mFilesets = new Vector<FileSet>();

    /**
     * The main entry point method.
     *
     * @exception BuildException if an error occurs.
     */
    public void execute() throws BuildException {
        if (mProperty == null) {
            throw new BuildException("property not given");
        }

        // The property holds the count of the last fileset that has files, not a sum. It stays
        // unset when no fileset has files or no directory exists.
        for (FileSet fileSet : mFilesets) {
        	Project project = getProject();

            File dir = fileSet.getDir(project);
            // Filesets whose directory is missing are skipped rather than failing the task.
            if (dir.exists()) {
            	String[] files = fileSet.getDirectoryScanner(project).getIncludedFiles();
            	if (files.length > 0) {
            		project.setProperty(mProperty, String.valueOf(files.length));
            	}
            }
        }
    }

    /**
     * Set the name of the property to be set to the number
     * of files.
     *
     * @param property the name of the property.
     */
    public void setProperty(String property) {
        this.mProperty = property;
    }

    /**
     * Add a file set.
     *
     * @param fileSet a file set.
     */
    public void addFileset(FileSet fileSet) {
        mFilesets.add(fileSet);
    }
}
