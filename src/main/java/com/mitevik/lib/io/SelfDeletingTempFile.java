package com.mitevik.lib.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/*
 * This is simple AutoCloseable temp file that will delete it self when closed (useful with the try-with-resources)
 */
public class SelfDeletingTempFile
    extends File
    implements AutoCloseable
{
  public SelfDeletingTempFile(String prefix, String suffix) throws IOException {
    this(prefix, suffix, null);
  }

  public SelfDeletingTempFile(String prefix, String suffix, File directory) throws IOException {
    // The file exists on disk once this returns. A null directory uses the default temp folder.
    super(File.createTempFile(prefix, suffix, directory).getAbsolutePath());
  }
  
  @Override
  public void close() throws IOException {
    // Throws NoSuchFileException if the file was already removed.
    Files.delete(toPath());
  }
}
