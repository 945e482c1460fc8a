package com.mitevik.lib.io;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers for streams, files and directories. A stream passed in stays open unless the
 * method doc says otherwise. A file the method opens itself is closed before it returns.
 */
public class IOUtil
{
	/**
	 * default buffer length
	 */
	private final static int BUFFER_LEN = 8192;

	private IOUtil()
	{
	}

	/**
	 * checks if <code>aParent</code> is a parent (not necessarily direct parent) of <code>aChild</code>
	 *
	 * @param aChild childfile
	 * @param aParent folder to check
	 * @return true, if there is a parent relation, else false
	 */
	public static boolean isParentFolder(final File aChild, final File aParent)
	{
		// The parent must exist as a directory. A null argument or a plain file gives false, not
		// an exception.
		if ((aParent == null) || (aChild == null) || !aParent.isDirectory())
		{
			return false;
		}

		File aFile = aChild;

		// Paths are compared with File.equals and never resolved, so a relative child never
		// matches an absolute parent. A child equal to the parent gives true without entering the
		// loop.
		while (!aFile.equals(aParent))
		{
			final String aNewF = aFile.getParent();

			// Reaching the top of the path without a match means there is no relation.
			if (aNewF == null)
			{
				return false;
			}
			aFile = new File(aNewF);
		}

		return true;
	}

	/**
	 * reads 4 bytes from InputStream and returns the value as int
	 *
	 * @param aStream InputStream to read from
	 * @return the bytes converted to int
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static int readInt(final InputStream aStream)
			throws IOException
	{
		int val1 = aStream.read();
		int val2 = aStream.read();
		int val3 = aStream.read();
		int val4 = aStream.read();

		// read() returns -1 only at end of stream, so any -1 makes the OR negative. A short stream
		// fails instead of giving a partial value.
		if ((val1 | val2 | val3 | val4) < 0) {
			throw new EOFException();
		}

		// Big-endian, the first byte most significant, the same order writeInt uses. Example:
		// bytes 01 02 03 04 give 16909060, and a first byte of 0xFF gives a negative int.
		return (val1 << 24) + (val2 << 16) + (val3 << 8) + val4;
	}

	/**
	 * writes 4 bytes to an OutputStream
	 *
	 * @param aStream OutputStream to write to
	 * @param aInt read int
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeInt(final OutputStream aStream,
	                            final int aInt)
			throws IOException
	{
		/* CHECKSTYLE:OFF */ // magic numbers
		aStream.write((aInt >>> 24) & 0xFF);
		aStream.write((aInt >>> 16) & 0xFF);
		aStream.write((aInt >>> 8) & 0xFF);
		aStream.write(aInt & 0xFF);
		/* CHECKSTYLE:ON */
	}

	/**
	 * reads binary data from an InputStream and returns it as byte array
	 *
	 * @param aStream InputStream to read from
	 * @param aMaxLen max. length to read from Stream
	 * @return the stream content as byte array
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static byte[] readByteData(final InputStream aStream, final int aMaxLen) throws IOException
	{
		// Counts the bytes still allowed. A limit of zero or less returns an empty array without
		// reading.
		int i = aMaxLen;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buff = new byte[BUFFER_LEN];
		int readLen;
		// Each read asks for at most the remaining allowance, so the result never exceeds aMaxLen.
		// A read may return fewer bytes than asked, hence the loop.
		while ((i > 0) && ((readLen = aStream.read(buff, 0, Math.min(BUFFER_LEN, i))) != -1))
		{
			bos.write(buff, 0, readLen);
			i -= readLen;
		}

		return bos.toByteArray();
	}

	/**
	 * reads binary data from a file and returns it as byte array.
	 *
	 * @param aFile pointer of the file
	 * @param aMaxLen max. length to read from Stream
	 * @return the file content as byte array
	 * @throws IOException if an I/O error occurs
	 */
	public static byte[] readByteData(final File aFile, final int aMaxLen) throws IOException
	{
		try (
			InputStream is = new FileInputStream(aFile)
		) {
			return readByteData(is, aMaxLen);
		}
	}

	/**
	 * reads binary data from an InputStream and returns it as byte array.
	 * caution: it is possible that a OutOfMemoryError occures
	 *
	 * @param aStream InputStream to read from
	 * @return the stream content as byte array
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static byte[] readByteData(final InputStream aStream) throws IOException
	{
		// Integer.MAX_VALUE acts as no limit, and the whole stream is held in memory.
		return readByteData(aStream, Integer.MAX_VALUE);
	}

	/**
	 * reads binary data from a file and returns it as byte array.
	 * caution: it is possible that a OutOfMemoryError occures
	 *
	 * @param aFile pointer of the file
	 * @return the file content as byte array
	 * @throws IOException if an I/O error occurs
	 */
	public static byte[] readByteData(final File aFile) throws IOException
	{
		return readByteData(aFile, Integer.MAX_VALUE);
	}

	/**
	 * reads character data from an InputStream and returns it as String.
	 *
	 * @param aStream InputStream to read from
	 * @param charsetName name of the charset to decode with
	 * @return the file content as String
	 * @throws java.io.IOException if an I/O error occurs
	 */
	@NotNull
	public static String readStringData(@NotNull final InputStream aStream, @NotNull final String charsetName)
			throws IOException
	{
		return readStringData(aStream, charsetName, Integer.MAX_VALUE);
	}

	/**
	 * reads character data from an InputStream and returns it as String.
	 *
	 * @param aStream InputStream to read from
	 * @param charsetName name of the charset to decode with
	 * @param maxLen max. number of bytes to read
	 * @return the file content as String
	 * @throws java.io.IOException if an I/O error occurs
	 */
	@NotNull
	public static String readStringData(@NotNull final InputStream aStream, @NotNull final String charsetName, final int maxLen)
			throws IOException
	{
		// The byte limit may cut a multi-byte character in two. An unknown charset name fails with
		// UnsupportedEncodingException, which is an IOException.
		byte[] content = readByteData(aStream, maxLen);
		return new String(content, charsetName);
	}

	/**
	 * reads character data from a file and returns it as String.
	 *
	 * @param aFile pointer of the file
	 * @param charsetName name of the charset to decode with
	 * @return the file content as String
	 * @throws IOException if an I/O error occurs
	 */
	@NotNull
	public static String readStringData(@NotNull final File aFile, @NotNull final String charsetName)
			throws IOException
	{
		try (
			InputStream is = new FileInputStream(aFile)
		) {
			return readStringData(is, charsetName);
		}
	}

	/**
	 * reads character data from an InputStream and returns it as String.<br>
	 * Uses the default charset
	 *
	 * @param aStream InputStream to read from
	 * @return the file content as String
	 * @throws java.io.IOException if an I/O error occurs
	 */
	@Deprecated
	@NotNull
	public static String readStringData(@NotNull final InputStream aStream)
			throws IOException
	{
		// The result depends on the platform default charset, so the same bytes can decode
		// differently on another machine.
		return readStringData(aStream,
			Charset.defaultCharset().name(),
			Integer.MAX_VALUE);
	}

	/**
	 * reads character data from a file and returns it as String.<br>
	 * Uses the default charset
	 *
	 * @param aFile pointer of the file
	 * @return the file content as String
	 * @throws IOException if an I/O error occurs
	 */
	@Deprecated
	@NotNull
	public static String readStringData(@NotNull final File aFile)
			throws IOException
	{
		return readStringData(aFile, Charset.defaultCharset().name());
	}

	/**
	 * writes character data from a String into an OutputStream.<br>
	 * the content is copied.
	 *
	 * @param anOut OutputStream to write into
	 * @param aContent String to write
	 * @param aCharSetName charset name, or null for the default charset
	 * @throws IOException if an I/O error occures
	 */
	public static void writeStringData(final OutputStream anOut, final String aContent, final String aCharSetName)
			throws IOException
	{
		// A null charset name selects the platform default. A null content throws
		// NullPointerException.
		final byte[] content = (aCharSetName == null) ? aContent.getBytes() : aContent.getBytes(aCharSetName);

		// The stream is neither flushed nor closed here. The caller keeps ownership.
		anOut.write(content);
	}

	/**
	 * writes character data from a String into file.<br>
	 * the content is copied.
	 *
	 * @param aFile pointer of the file
	 * @param aContent String to write
	 * @param aCharSetName charset name, or null for the default charset
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeStringData(final File aFile, final String aContent, final String aCharSetName)
			throws IOException
	{
		// FileOutputStream truncates an existing file, so afterwards the file holds only aContent.
		try (
			OutputStream os = new FileOutputStream(aFile);
		) {
			writeStringData(os, aContent, aCharSetName);
		}
	}

	/**
	 * writes character data from a String into an OutputStream.<br>
	 * the content is copied.
	 * Uses the default charset
	 *
	 * @param anOut OutputStream to write into
	 * @param aContent String to write
	 * @throws IOException if an I/O error occures
	 */
	public static void writeStringData(final OutputStream anOut, final String aContent)
			throws IOException
	{
		writeStringData(anOut, aContent, null);
	}

	/**
	 * writes character data from a String into file.<br>
	 * the content is copied.
	 * Uses the default charset
	 *
	 * @param aFile pointer of the file
	 * @param aContent String to write
	 * @throws IOException if an I/O error occurs
	 */
	public static void writeStringData(final File aFile, final String aContent)
			throws IOException
	{
		writeStringData(aFile, aContent, null);
	}

	/**
	 * reads a byte array of exact specified size from an DataInputStream
	 *
	 * @param aStream DataInputStream to read from
	 * @param aLen number of bytes to read
	 * @return the read bytes
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static byte[] readByteArray(final DataInputStream aStream, final int aLen) throws IOException
	{
		// A length of zero returns an empty array without reading. A negative length fails when
		// the array is allocated.
		final byte[] ret = new byte[aLen];
		int off = 0;

		while (off < aLen)
		{
			// read may return fewer bytes than asked, so the loop runs until the array is full.
			// End of stream before that throws EOFException.
			int readLen = aStream.read(ret, off, aLen - off);
			if (readLen < 0)
			{
				throw new EOFException();
			}

			off += readLen;
		}

		return ret;
	}

	/**
	 * reads a byte array of exact specified size from a RandomAccessFile
	 *
	 * @param aFile RandomAccessFile to read from
	 * @param aLen number of bytes to read
	 * @return the read bytes
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static byte[] readByteArray(final RandomAccessFile aFile, final int aLen) throws IOException
	{
		final byte[] ret = new byte[aLen];
		int off = 0;

		while (off < aLen)
		{
			// Same contract as the DataInputStream variant: fill the whole array or throw. Reading
			// starts at the file pointer and advances it.
			int readLen = aFile.read(ret, off, aLen - off);
			if (readLen < 0)
			{
				throw new EOFException();
			}

			off += readLen;
		}

		return ret;
	}

	/**
	 * copies a stream to a file. Important! The stream is not closed.
	 *
	 * @param aStream Stream to read from
	 * @param aFile File to write to
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyStreamToFile(final InputStream aStream, final File aFile) throws IOException
	{
		// An existing target file is truncated. Only the file is closed; aStream stays open.
		try (
			FileOutputStream fOut = new FileOutputStream(aFile)
		){
			return copyStreams(aStream, fOut);
		}
	}

	/**
	 * copies a ZIP entry to a file.
	 *
	 * @param aZipFile ZIP file to read from
	 * @param aEntry ZIP entry to read from
	 * @param aFile File to write to
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyZipEntryToFile(final ZipFile aZipFile, final ZipEntry aEntry, final File aFile)
			throws IOException
	{
		// Both the entry stream and the file are closed, in reverse order of opening.
		try (
			InputStream stream = aZipFile.getInputStream(aEntry);
			FileOutputStream fOut = new FileOutputStream(aFile)
		){
			return copyStreams(stream, fOut);
		}
	}

	/**
	 * copies a file to a stream. Important! The stream is not closed.
	 *
	 * @param aFile File to read from
	 * @param aStream Stream to write to
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyFileToStream(final File aFile, final OutputStream aStream) throws IOException
	{
		try (FileInputStream fIn = new FileInputStream(aFile))
		{
			return copyStreams(fIn, aStream);
		}
	}

	/**
	 * copies a ZIP entry to a stream. Important! The stream is not closed.
	 *
	 * @param aZipFile ZIP file to read from
	 * @param aEntry ZIP entry to read from
	 * @param aStream Stream to write to
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyZipEntryToStream(final ZipFile aZipFile,
	                                        final ZipEntry aEntry,
	                                        final OutputStream aStream)
			throws IOException
	{
		// Only the entry stream is closed; aStream stays open for the caller.
		try (InputStream stream = aZipFile.getInputStream(aEntry))
		{
			return copyStreams(stream, aStream);
		}
	}

	/**
	 * copies one stream to another.
	 *
	 * @param aIn input stream
	 * @param aOut output stream
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyStreams(final InputStream aIn, final OutputStream aOut)
			throws IOException
	{
		// -1 means no limit.
		return copyStreams(aIn, aOut, -1);
	}

	/**
	 * copies one stream to another.
	 *
	 * @param aIn input stream
	 * @param aOut output stream
	 * @param aLen maximum number of bytes to copy, negative for no limit
	 * @return number of bytes read/written
	 * @throws java.io.IOException if an I/O error occurs
	 */
	public static long copyStreams(final InputStream aIn, final OutputStream aOut, long aLen)
			throws IOException
	{
		int readLen;
		byte[] buff = new byte[BUFFER_LEN];
		// Any negative length means no limit, while zero copies nothing.
		boolean unlimited = (aLen < 0);
		long out = 0;

		// Each read asks for at most the remaining length, so no more than aLen bytes are copied.
		// A read that returns 0 ends the loop the same way end of stream does.
		while ((unlimited || (aLen > 0)) && ((readLen = aIn.read(buff, 0, unlimited ? buff.length : (int) Math.min(aLen, buff.length))) > 0))
		{
			aOut.write(buff, 0, readLen);
			out += readLen;
			aLen -= readLen;
		}

		// This is the number of bytes actually copied. It is less than aLen when the input ends
		// early.
		return out;
	}

	/**
	 * checks if the contents of two streams are identical.<br>
	 * the streams are not closed
	 *
	 * @param aStream1 first stream
	 * @param aStream2 second stream
	 * @return true if the contents are identical, else false
	 * @throws IOException if an I/O error occurs
	 */
	public static boolean areSameStreams(InputStream aStream1, InputStream aStream2)
			throws IOException
	{
		return areSameStreams(aStream1, aStream2, -1);
	}

	/**
	 * checks if the contents of two streams are identical.<br>
	 * the streams are not closed
	 *
	 * @param aStream1 first stream
	 * @param aStream2 second stream
	 * @param aLen maximum length to compare. -1 for no length limitation
	 * @return true if the contents are identical, else false
	 * @throws IOException if an I/O error occurs
	 */
	public static boolean areSameStreams(InputStream aStream1, InputStream aStream2, long aLen)
			throws IOException
	{
		int b1;
		int b2;
		// A negative length compares up to the end of both streams. A length of zero compares
		// nothing and returns true.
		boolean unlimited = (aLen < 0);

		while (unlimited || (aLen-- > 0))
		{
			b1 = aStream1.read();
			b2 = aStream2.read();

			// Both streams ended at the same byte, so they are equal.
			if ((b1 == -1) && (b2 == -1))
			{
				break;
			}
			// This also covers one stream ending first, since -1 differs from every byte value.
			if (b1 != b2)
			{
				return false;
			}
		}

		// Reached at a joint end of stream or when the limit is used up. Bytes past the limit are
		// never compared.
		return true;
	}

	/**
	 * recursively removes a directory including all files and subdirectories.<br>
	 * If a file or directory cannot be deleted, <code>IOException</code> is thrown immediately and the rest of the directory tree
	 * remains untouched
	 *
	 * @param aDir directory to remove
	 * @throws IOException if a file or a (sub)directory could not be deleted
	 */
	public static void removeDir(final File aDir) throws IOException
	{
		// Rejects missing paths and plain files before the walk starts.
		if (!aDir.isDirectory())
		{
			throw new IOException("Argument must point to a directory");
		}

        // walkFileTree does not follow symbolic links by default. A link is deleted as a file and
        // its target is left alone.
        Files.walkFileTree(aDir.toPath(), new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs){
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files are deleted as they are visited. Directories wait until their contents are
                // gone.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException{
                // Rethrowing stops the walk at the first entry that cannot be read, and the rest
                // of the tree stays in place.
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException{
                // Runs after every entry of dir was visited, so the directory is empty by now. The
                // root is deleted last.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
	}

	/**
	 * Similar to chmod -R. Applies the given filesystem rights recurively to the files in the directory given.
	 *
	 * @param aDir - the destination directory for setting filesystem rights
	 * @param perms - the permissions recursively to use on files in the directory, including files in subdirectories
	 * @param aFileFilter the filefilter to identify files to apply rights to
	 * @throws IOException
	 */
    public static void setPosixFilePermissionsRecursively(final File aDir, final Set<PosixFilePermission> perms, final FileFilter aFileFilter)
			throws IOException
	{
        // Folder permissions are null, so only files are changed.
        setPosixFileAndFolderPermissionsRecursively(aDir, perms, aFileFilter, null, null);
    }

	/**
	 * Similar to chmod -R. Applies the given filesystem rights recurively to the folders in the directory given,
	 * including the directory itself.
	 *
	 * @param aDir - the destination directory for setting filesystem rights
	 * @param perms - the permissions recursively to use on folders
	 * @param aFileFilter the filefilter to identify folders to apply rights to
	 * @throws IOException
	 */
    public static void setPosixFolderPermissionsRecursively(final File aDir, final Set<PosixFilePermission> perms, final FileFilter aFileFilter)
            throws IOException
    {
        // File permissions are null, so only folders are changed, the root included.
        setPosixFileAndFolderPermissionsRecursively(aDir, null, null, perms, aFileFilter);
    }

	/**
	 * Similar to chmod -R. Applies the given filesystem rights recurively to the directory given.
	 *
	 * @param aDir - the destination directory for setting filesystem rights
	 * @param aFilePerms - the permissions to use on files, or null to leave files untouched
	 * @param aFileFilter the filefilter to identify files to apply rights to
	 * @param aFolderPerms - the permissions to use on folders, or null to leave folders untouched
	 * @param aFolderFilter the filefilter to identify folders to apply rights to
	 * @throws IOException
	 */
    public static void setPosixFileAndFolderPermissionsRecursively(final File aDir, final Set<PosixFilePermission> aFilePerms, final FileFilter aFileFilter, final Set<PosixFilePermission> aFolderPerms, final FileFilter aFolderFilter)
            throws IOException
    {
        // Fails before walking if aDir is missing or a plain file.
        if (!aDir.isDirectory())
        {
            throw new IOException("Argument must point to a directory");
        }

        // Setting POSIX permissions throws UnsupportedOperationException on file systems without
        // POSIX attributes.
        Files.walkFileTree(aDir.toPath(), new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs){
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // A null filter accepts every file. A null permission set leaves all files
                // untouched.
                if (aFilePerms != null && (aFileFilter == null || aFileFilter.accept(file.toFile()))) {
                    Files.setPosixFilePermissions(file, aFilePerms);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException{
                // The first unreadable entry aborts the walk. Changes already made stay.
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException{
                // A folder is changed only after its contents were visited. So permissions that
                // remove read or execute rights cannot block the walk into it. The root is handled
                // here too.
                if (aFolderPerms != null && (aFolderFilter == null || aFolderFilter.accept(dir.toFile()))) {
                    Files.setPosixFilePermissions(dir, aFolderPerms);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
	 * recursively removes all files in a directory that are accepted by the given filter.<br>
	 * If a file cannot be deleted, <code>IOException</code> is thrown immediately and the rest of the directory tree
	 * remains untouched
	 *
	 * @param aDir directory to remove files from
	 * @param aFilter accepted files will be removed
	 * @param aSubDirs true to recursively include sub directories, else false
	 * @throws IOException if a file or a (sub)directory could not be deleted
	 */
	public static void removeFiles(final File aDir, final FilenameFilter aFilter, final boolean aSubDirs)
			throws IOException
	{
		// Subfolders are always entered, whatever the filter says. The filter only selects files
		// to delete.
		if (aSubDirs)
		{
			//recursively remove files in all subfolders; the subfolders themselves are listed without the filter
			final File[] files = aDir.listFiles();
			if (files != null)
			{
				for (File f : files)
				{
					if (f.isDirectory())
					{
						removeFiles(f, aFilter, true);
					}
				}
			}
		}

		//now remove files in current directory if they are accepted by the filter
		final File[] files = aDir.listFiles(aFilter);

		// listFiles gives null when aDir is not a readable directory, which leaves nothing to do.
		if (files != null)
		{
			for (File file : files)
			{
				// Directories matching the filter are never deleted, only plain files.
				if (file.isFile())
				{

                    // Files.delete throws on failure, so the first undeletable file stops the
                    // whole run. Files deleted before it stay deleted.
                    Files.delete(file.toPath());
				}
			}
		}
	}

	/**
	 * tests whether an directory can be created.<br>
	 * If the directory can be created, it is removed
	 *
	 * @param aDir directory to test
	 * @return true if the directory can be created, else false
	 */
	public static boolean canCreateDir(final File aDir)
	{
		// An existing directory counts as not creatable, so the test never touches it.
		if (aDir.exists())
		{
			return false;
		}

		File lMissing = null;
		File lCurrentDir = aDir;

		// Walks up to the nearest existing ancestor, and lMissing ends as the topmost directory
		// mkdirs would create. Example: for /a/b/c with only /a existing, lMissing is /a/b.
		while ((lCurrentDir != null) && (lCurrentDir.exists() == false))
		{
			lMissing = lCurrentDir;
			lCurrentDir = lCurrentDir.getParentFile();
		}

		// Without any existing ancestor the answer is false and nothing is tried.
		if (lCurrentDir == null)
		{
			return false;
		}

		try
		{
			// Whatever mkdirs returns, the finally block removes what it created, so a partial
			// creation is undone too.
			return aDir.mkdirs();
		}
		finally
		{
			// Removing from lMissing downward takes away every directory created here and nothing
			// that existed before.
			if ((lMissing != null) && lMissing.exists())
			{
				// try to remove incorrectly created dir
				try
				{
					removeDir(lMissing);
				}
				catch (IOException e)
				{
					// this does not mean this test failed 100%
				}
			}
		}
	}

	/**
	 * copies one file toANOTHER file. Both pointers must NOT point to an directory
	 *
	 * @param aFromPath source path
	 * @param aToPath target path
	 * @throws IOException
	 */
	public static void copyFile(final File aFromPath, final File aToPath) throws IOException
	{
        // An existing target file is replaced. A non-empty target directory makes Files.copy fail.
        Files.copy(aFromPath.toPath(), aToPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * copies one file to ANOTHER file. Both pointers must NOT point to an directory
	 *
	 * @param aFromPath source path
	 * @param aToPath target path
	 * @throws IOException
	 */
	public static void copyFile(final String aFromPath, final String aToPath) throws IOException
	{
        // Same as the File variant, with both strings parsed by the default file system.
        Files.copy(Paths.get(aFromPath), Paths.get(aToPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * copies a directory with or without (sub)directories to ANOTHER folder.
	 *
	 * @param aSrcDir directory to copy
	 * @param aDstDir target
	 * @param aCopySubDirs true to copy all subdirs, false to only copy files within root dir
	 * @param aOverwrite true to overwrite existing files, else false. If this parameter
	 * is <code>false</code> and a file in the target directory already exists, an IOFException will be thrown
	 * @param aExclusionList list of file and dir NAMEs (not the full path), which have t be excluded in copy
	 * @return the number of copied files
	 * @throws IOException if an error occures
	 */
	public static int copyDir(final File aSrcDir,
	                          final File aDstDir,
	                          final boolean aCopySubDirs,
	                          final boolean aOverwrite,
	                          final String... aExclusionList) throws IOException
	{

		// The count starts at one for this directory, and every subdirectory call adds its own
		// one. A root with two files and one empty subfolder returns 4.
		int lRet = 1;

		if (aSrcDir.exists() == false)
		{
			throw new IOException("Source " + aSrcDir.getAbsolutePath() + " does not exist");
		}
		if (aSrcDir.isDirectory() == false)
		{
			throw new IOException("Source " + aSrcDir.getAbsolutePath() + " is no directory");
		}

		// An existing target directory is merged into. Missing parents are created.
		if (aDstDir.exists())
		{
			if (aDstDir.isDirectory() == false)
			{
				throw new IOException("Target " + aDstDir.getAbsolutePath() + " exists but is no directory");
			}
		}
		else
		{
			if (aDstDir.mkdirs() == false)
			{
				throw new IOException("Could not create target dir");
			}
		}

		// copy content
		final File[] lContent = aSrcDir.listFiles();
		final List<String> exclusionList;

		File lTmpFileHandle;

		// A null list excludes nothing.
		if (aExclusionList == null)
		{
			exclusionList = new ArrayList<String>();
		}
		else
		{
			exclusionList = Arrays.asList(aExclusionList);
		}

		if (lContent != null)
		{
			for (File lSUrl : lContent)
			{
				// Names are matched on every level, because the same list is passed down to
				// subdirectories.
				if (exclusionList.contains(lSUrl.getName()))
				{
					// this maybe a directory name or relative file namer
					continue;
				}
				lTmpFileHandle = new File(aDstDir, lSUrl.getName());

				// Plain files are copied. Anything else is treated as a directory and copied only
				// when aCopySubDirs is true.
				if (lSUrl.isFile())
				{
					// With aOverwrite, an existing file is deleted before the copy. A failed
					// delete stops everything, and files already copied stay.
					if (lTmpFileHandle.exists())
					{
						// file exists
						if (aOverwrite)
						{
							// try to delete, but if file can not be deleted, do not continue copying!
							if (lTmpFileHandle.delete() == false)
							{
								throw new IOException("Target file " + lTmpFileHandle.getAbsolutePath()
										+ " already existed and could not be deleted");
							}
						}
						else
						{
							// do not overwrite existing files.
							throw new IOException("Target file " + lTmpFileHandle.getAbsolutePath() + " already exists");
						}
					}
					// copy actual file if possible and increment return value counter
					copyFile(lSUrl, lTmpFileHandle);
					// increment counter for all file copies
					lRet++;
				}
				else if (aCopySubDirs)
				{
					// copy sub dir
					// increment counter is always increased, because this depends on results of copyDir
					lRet += copyDir(lSUrl, lTmpFileHandle, true, aOverwrite, aExclusionList);
				}
			}
		}

		return lRet;
	}

	/**
	 * removes relative path parts like <tt>../</tt> from a path-like String. No check is performed wether the path is
	 * valid (that is, beeing able to be resolved)
	 *
	 * @param aPath the string representing a file system path including relative parts like <tt>..</tt>
	 * @param aSep the file system dependand path separator (<tt>\</tt> for Windows/DOS, <tt>/</tt> for 'Nix)
	 * @return a string representing the same file system path as the input, with relative parts removed
	 * @throws IOException if the path goes above its root
	 */
	public static String removeRelativePathParts(final String aPath, final char aSep) throws IOException
	{
		// For '/' this gives "../", and UP_PATH below becomes "/../".
		final String UP_PATTERN = ".." + aSep;

		// fail if the path really goes too high and can not be resolved.
		if (aPath.startsWith("..") || aPath.startsWith(aSep + ".."))
		{
			throw new IOException("Invalid relative path");
		}

		final String UP_PATH = aSep + UP_PATTERN;

		// Each pass removes the leftmost "x/../" pair. With '/', "a/b/../c" becomes "a/c".
		// "a/../b" becomes "b", since no separator precedes "a". "a/../../b" becomes "../b" and is
		// rejected.
		String result = aPath;
		int index;

		// search '/../' patterns and remove them
		while ((index = result.indexOf(UP_PATH)) > -1)
		{
			if (index == 0)
			{
				// we found '/../' at the beginning of the string. this is a bogus path that goes behind root.
				throw new IOException("Invalid relative path");
			}

			// build string with everything before '/../'
			final String part1 = result.substring(0, result.lastIndexOf(aSep, index - 1) + 1);
			// build string with everything after '/../'
			final String part2 = result.substring(index + UP_PATH.length());

			// concat the parts to get the new result
			result = part1 + part2;

			// check if we find ourselves behind the root
			if (result.startsWith(".."))
			{
				throw new IOException("Invalid relative path");
			}
		}

		// The trailing form without a final separator, "/.." for '/'.
		final String FINAL_UP_PATTERN = aSep + UP_PATTERN.substring(0, UP_PATTERN.length() - 1);
		if (result.equals(FINAL_UP_PATTERN))
		{
			throw new IOException("Invalid relative path");
		}

		// special handling if the final result ends with '/..'
		if (result.endsWith(FINAL_UP_PATTERN))
		{
			// Drops the last segment together with "/.." and keeps the separator before it, so
			// "a/b/.." becomes "a/".
			result = result.substring(0, result.lastIndexOf(aSep, result.length() - FINAL_UP_PATTERN.length() - 1) + 1);
		}

		return result;
	}

	/**
	 * unzips a file from an given archive.
	 *
	 * !!! archive level is omited !!!
	 * full name of entry must be passed
	 *
	 * @param pathToZip - path of the zip archive
	 * @param entryName - full name of the entry to extract
	 * @param targetPath - path of the file to write
	 * @throws IOException
	 */
	public static void unzipFileFromArchive(
		String pathToZip,
		String entryName,
		String targetPath) throws IOException {

		unzipFileFromArchive(
			new File(
				pathToZip),
			entryName,
			new File(
				targetPath));
	}

	/**
	 * unzips a file from an given archive.
	 *
	 * !!! archive level is omited !!!
	 * full name of entry must be passed
	 *
	 * @param pathToZip - the zip archive
	 * @param entryName - full name of the entry to extract
	 * @param targetFile - the file to write
	 * @throws IOException
	 */
	public static void unzipFileFromArchive(
		File pathToZip,
		String entryName,
		File targetFile) throws IOException {

		// getEntry matches the full name inside the archive exactly, directory parts included. The
		// three resources close in reverse order.
		try (
			ZipFile zf = new ZipFile(pathToZip);
			InputStream zin = getEntryStream(zf, entryName);
			FileOutputStream fos = new FileOutputStream(targetFile);
		) {
			copyStreams(zin, fos);
		}
	}

	private static InputStream getEntryStream(final ZipFile aZipFile, final String aEntryName) throws IOException
	{
		final ZipEntry entry = aZipFile.getEntry(aEntryName);
		if (entry == null)
		{
			throw new IOException("Entry " + aEntryName + " not found in archive");
		}
		return aZipFile.getInputStream(entry);
	}

	/**
	 * returns the number of lines of a text-file
	 *
	 * @param aFileHandle text-file to crawl
	 * @param aEncoding encoding for the InputStreamReader
	 * @return count of lines
	 * @throws IOException
	 */
	public static long countLinesInFile(final File aFileHandle, final String aEncoding) throws IOException
	{
		try (
			FileInputStream fIs = new FileInputStream(aFileHandle);
		) {
			return countLinesInStream(fIs, aEncoding);
		}

	}

	/**
	 * returns the number of lines of a text-stream. this method does not close the correspondending BufferedReader
	 *
	 * @param aStream InputStream to crawl
	 * @param aEncoding encoding for the InputStreamReader
	 * @return count of lines
	 * @throws IOException
	 */
	public static long countLinesInStream(final InputStream aStream, final String aEncoding) throws IOException
	{
		long lRet = 0;
		// The reader is not closed, so aStream stays open. After counting it sits at end of
		// stream.
		final BufferedReader b = new BufferedReader(new InputStreamReader(aStream, aEncoding));

		// Counting follows readLine. "a\nb" and "a\nb\n" both give 2, and an empty stream gives 0.
		while (b.readLine() != null)
		{
			lRet++;
		}

		return lRet;
	}

	/**
	 * returns the disk usage of a path in byte
	 *
	 * @param aFile - the directory to be crawled
	 * @return number of bytes used
	 */
	public static long getUsedDiskSpace(final File aFile)
	{
		if (aFile.isDirectory() == false)
		{
			// For a file this is its length in bytes, not the space allocated on disk. A missing
			// path gives 0.
			return aFile.length();
		}

		final File[] files = aFile.listFiles();
		if (files == null)
		{
			// An unreadable directory contributes nothing instead of failing.
			return 0;
		}

		// this folder
		long ret = 0L;
		// sub level
		for (File subFile : files)
		{
			// Directories add nothing themselves; only file lengths are summed.
			ret += getUsedDiskSpace(subFile);
		}

		return ret;
	}

	/**
	 * removes files in the temp folder prefixed by <code>aPrefix</code>
	 *
	 * @param aPrefix prefix to look for
	 * @throws IOException
	 */
	public static void cleanTempFolder(final String aPrefix) throws IOException
	{
		final File tmpdir = new File(System.getProperty("java.io.tmpdir"));
		final FilenameFilter filter = new FilenameFilterStartsWith(aPrefix, null);

		final File[] files = tmpdir.listFiles(filter);

		if (files != null)
		{
			for (File tmpFile : files)
			{
				// A matching directory is removed with all its contents. The first failure throws
				// and stops the cleanup.
				if (tmpFile.isFile())
				{

                    Files.delete(tmpFile.toPath());
				}
				else
				{
					removeDir(tmpFile);
				}
			}
		}
	}

	/**
	 * calculates the MD5-hash of a file
	 *
	 * @param aFile pointer to the file
	 * @return MD5-hash as String
	 * @throws java.io.IOException
	 */
	public static String getMD5Digest(final File aFile) throws IOException
	{
		try (
			FileInputStream is = new FileInputStream(aFile);
		) {
			// -1 digests the whole file.
			return getMD5Digest(is, -1);
		}
	}

	/**
	 * calculates the MD5-hash of a stream. The stream is closed.
	 *
	 * @param aStream Stream to digest
	 * @param aMaxLen max read length
	 * @return MD5-hash as String
	 * @throws java.io.IOException
	 */
	public static String getMD5Digest(final InputStream aStream, final long aMaxLen)
			throws IOException
	{
		try
		{
			// Closing the DigestInputStream also closes aStream, as the method doc states.
			try (
				DigestInputStream dgIn = new DigestInputStream(aStream, MessageDigest.getInstance("MD5"))
			){
				// Bytes are read only to feed the digest, and this output discards them.
				OutputStream dummyOut = new OutputStream() {
					@Override
					public void write(int b) {
					}
				};
				// A negative aMaxLen digests the whole stream.
				copyStreams(dgIn, dummyOut, aMaxLen);
				return Util.digestAsString(dgIn.getMessageDigest());
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			//MD5 is mandatory !
			throw new Error(e);
		}
	}
}
