package com.mitevik.lib.ant.taskdef;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.types.FileSet;

/**
 * An ant task to call antcall for each file in a fileset.
 */
public class ForEachFile extends Task {
    /** Name of the the target to call. */
    private String mTarget;

    /** Name of the the property to set in the target. */
    private String mParam;

    /** A vector of filesets containing the files to process. */
    private Vector<FileSet> mFilesets = new Vector<FileSet>();

    /**
     * The main entry point method.
     *
     * @exception BuildException if an error occurs.
     */
    public void execute() throws BuildException {
        if (mTarget == null) {
            throw new BuildException("target not given");
        }
        if (mParam == null) {
            throw new BuildException("param not given");
        }

        // Files are processed fileset by fileset in scanner order. Filesets with a missing
        // directory are skipped.
        for (FileSet fileSet : mFilesets) {
        	Project project = getProject();

            File dir = fileSet.getDir(project);
            if (dir.exists()) {
            	String[] files = fileSet.getDirectoryScanner(project).getIncludedFiles();
            	for (String file : files) {
            		System.out.println("Processing file: " + file);

            		// Holds the path relative to the fileset directory. It is set on this project
            		// before each antcall so the called target can read it.
            		project.setProperty(mParam, file);
                    CallTarget calltarget = (CallTarget)getProject().createTask("antcall");
                    calltarget.setOwningTarget(getOwningTarget());
                    calltarget.init();
                    calltarget.setTarget(mTarget);
                    // A failing call throws and stops processing of the remaining files.
                    calltarget.execute();
            	}
            }
        }
    }

    /**
     * Set the name of the target to call.
     *
     * @param target the name of the target to call.
     */
    public void setTarget(String target) {
        this.mTarget = target;
    }

    /**
     * Set the name of the property to set in the target.
     *
     * @param param the name of the property to set in the target.
     */
    public void setParam(String param) {
        this.mParam = param;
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
