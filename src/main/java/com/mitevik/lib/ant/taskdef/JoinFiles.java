/*
 * Concatenates two files into a destination file, first the bytes of file1 and then those of
 * file2, both copied by IOUtil.copyStreams into one output stream. All three attributes are
 * required and are checked before any file is opened.
 */
package com.mitevik.lib.ant.taskdef;

import com.mitevik.lib.io.IOUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class JoinFiles extends Task {
	
	private String mDestination;
	private String mFile1;
	private String mFile2;

	@Override
	public void execute() throws BuildException {

		if (mDestination == null) {
			throw new BuildException("dest not given");
		}

		if (mFile1 == null) {
			throw new BuildException("file1 not given");
		}

		if (mFile2 == null) {
			throw new BuildException("file2 not given");
		}

		FileOutputStream stm = null;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;
		try {
			// The destination is opened, and so created or truncated, before the inputs are
			// opened. A missing file1 or file2 therefore still leaves an empty or partial
			// destination behind.
			stm = new FileOutputStream(mDestination);
			fis1 = new FileInputStream(mFile1);
			IOUtil.copyStreams(fis1, stm);
			fis2 = new FileInputStream(mFile2);
			IOUtil.copyStreams(fis2, stm);
			stm.flush();
		} catch (IOException e) {
			throw new BuildException(e);
		} finally {
			// Each close has its own try so that one failure does not skip the rest; a stream that
			// was never opened is still null, and its failing close is swallowed.
			try {
				stm.close();
			} catch (Exception ignore) {
			}
			try {
				fis1.close();
			} catch (Exception ignore) {
			}
			try {
				fis2.close();
			} catch (Exception ignore) {
			}
		}

	}
	

	public void setDest( String path ) {
		this.mDestination = path;
	}

	public void setFile1( String path1 ) {
		this.mFile1 = path1;
	}

	public void setFile2( String path2 ) {
		this.mFile2 = path2;
	}
}
