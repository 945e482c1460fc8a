package com.mitevik.lib.ant.jasper2;

import com.mitevik.lib.util.Util;

import java.io.File;
import java.util.Vector;

import org.apache.jasper.JspC;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that feeds the JSPs of nested filesets to JspC, either in one run over a comma
 * separated list or in one run per JSP.
 */
public class FileSetAwareJspCTask extends MatchingTask {

  protected Vector<FileSet> mJspFiles = new Vector<>();
  private File mScratchDir;
  private String mUriRoot;
  private boolean mSingleFileMode;

  @Override
  public void execute() throws BuildException {
 
    StringBuilder files = new StringBuilder();
    int num_files = 0;

    // One JspC instance serves every run, so the URI root and output dir set here apply to each
    // JSP in single file mode.
    JspC jspc = new JspC();
    jspc.setUriroot(mUriRoot);

    // Set the path where generated sources should go
    jspc.setOutputDir(mScratchDir.getAbsolutePath());
    if (mSingleFileMode) {
      System.out.println("JspC URI root: " + mUriRoot);
      System.out.println("JspC output dir: " + mScratchDir);
    }

    // Walk through the filesets one by one; either collect the JSPs into a
    // comma separated list or run JspC for each JSP directly.
    Vector<Throwable> errors = null;
    for (int cnt = 0; cnt < mJspFiles.size(); cnt++) {
      FileSet fs = mJspFiles.elementAt(cnt);
      DirectoryScanner ds = fs.getDirectoryScanner(getProject());
      // Paths are relative to the fileset's base directory and go to JspC as they stand.
      String jsps[] = ds.getIncludedFiles();
      for (int cnt2 = 0; cnt2 < jsps.length; cnt2++) {
        if (!mSingleFileMode) {
          // The separator goes only between entries, so three JSPs give "a.jsp,b.jsp,c.jsp" (JspC splits on ",").
          if (files.length() > 0) {
            files.append(",");
          }
          files.append(jsps[cnt2]);
          num_files++;
          System.out.println("Adding to file list for JspC: " + jsps[cnt2]);
        } else {
          System.out.println("Running JspC with file: " + jsps[cnt2]);
          jspc.setJspFiles(jsps[cnt2]);
          jspc.execute();
        }
      }
    }
    // In batch mode JspC runs once here, even when the filesets matched no JSPs and the list is
    // empty.
    if (!mSingleFileMode) {
      System.out.println("JspC URI root: " + mUriRoot);
      System.out.println("JspC output dir: " + mScratchDir);
      System.out.println("Running JspC with " + num_files + " JSPs, please wait...");
      jspc.setJspFiles(files.toString());
      jspc.execute();
    } else if (errors != null) {
      // Report all collected errors in a single build failure.
      StringBuilder sb = new StringBuilder();
      for (int cnt = 0; cnt < errors.size(); cnt++) {
        if (sb.length() > 0) {
          sb.append("\r\n\r\nNext Error was:\r\n\r\n");
        }
        sb.append(Util.getStackTrace(errors.elementAt(cnt)));
      }
      throw new BuildException("Errors when creating Java sources from JSPs:\r\n"
          + sb);
    }
  }

  /**
   * Append to list of fileset definitions.
   */
  public void addFileset(FileSet set) {
    mJspFiles.addElement(set);
  }

  /**
   * Sets the URI root used when compiling the JSPs. This path defines where
   * includes in JSPs are picked up from and apparently also other JSP
   * directives that take paths as values.
   */
  public void setUriroot(String uriroot) {
    // Null is stored as is, without canonicalising.
    if (uriroot == null) {
      mUriRoot = uriroot;
      return;
    }
    try {
      // Run through java.io.File to get rid of "/../" and "/./"
      // sequences.
      mUriRoot = new File(uriroot).getCanonicalPath();
    } catch (Exception e) {
      // Default to given value on errors (will then fail again
      // when we try to use it, rather than riskNPE here).
      mUriRoot = uriroot;
    }
  }

  /**
   * Set where generated Java sources should go to.
   */
  public void setOutputDir(String output) {
    // Stored as an absolute path, resolved against the current working directory at the time of
    // the call.
    if (output != null) {
      this.mScratchDir = new File(output).getAbsoluteFile();
    } else {
      mScratchDir = null;
    }
  }

  /**
   * Whether to run JspC once for all JSPs (<code>false</code>) or once per
   * JSP (<code>true</code>).
   */
  public void setSingleFileMode(boolean singleMode) {
    this.mSingleFileMode = singleMode;
  }

}
