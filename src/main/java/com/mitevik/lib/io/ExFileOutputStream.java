/*
 * Forces written bytes to the storage device on close: close flushes, syncs the file descriptor,
 * and only then releases it.
 */
package com.mitevik.lib.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileOutputStream that forces its data onto the disk when closed.
 **/
public class ExFileOutputStream extends FileOutputStream {

	public ExFileOutputStream(String name) throws FileNotFoundException {
		super(name);
	}

	public ExFileOutputStream(String name, boolean append) throws FileNotFoundException {
		super(name, append);
	}

	public ExFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	public ExFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}

	public ExFileOutputStream(FileDescriptor fdObj) {
		super(fdObj);
	}

	/**
	 * Really writes on disk: flush() then getFD().sync()
	 */
	@Override
	public void close() throws IOException {
		try {
			flush();
			FileDescriptor fd = getFD();
			// Sync is skipped for a descriptor that is no longer valid; the finally block closes
			// the stream even if flush or sync throws.
			if (fd.valid()) {
				fd.sync();
			}
		} finally {
			super.close();
		}
	}
}
