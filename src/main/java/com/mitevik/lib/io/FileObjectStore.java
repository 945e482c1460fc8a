/*
 * Persists serializable values and raw byte streams as one file per key in a work folder, each
 * named by a reversible encoding of the key's UTF-8 bytes plus the ".s" extension. Every key-based
 * operation goes through getFileForKey, and every prefix operation builds a glob from the encoded
 * prefix, so encodeKeyToFilename and decodeFilenameToKey must stay exact inverses. Construction
 * renames files from an older hex-only naming scheme into the current one. Mutating calls assert
 * the optional gatekeeper when assertions are enabled; reads do not.
 */
package com.mitevik.lib.io;

import com.mitevik.lib.util.CloseableIterator;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ProcessingIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * FileSystem-based implementation of ObjectStore.
 */
public class FileObjectStore
	implements ObjectStore
{
	/**
	 * Must exist before construction, since the migration scan lists it and a missing folder
	 * surfaces as ZXObjectStoreException.
	 */
	protected File mWorkFolder;
	/**
	 * May be null; then every gatekeeper assertion passes.
	 */
	protected GatekeeperChecker mGatekeeperChecker;

	/**
	 * Appended to every encoded key; decoding strips from the last '.', which is this extension's
	 * dot.
	 */
	public static final String FILE_EXTENSION = ".s";

	public FileObjectStore(
		String pWorkFolder,
		GatekeeperChecker pGatekeeperChecker
		) throws ZXObjectStoreException
	{
		mWorkFolder = new File(pWorkFolder);
		mGatekeeperChecker = pGatekeeperChecker;
		Vector<String> keys = new Vector<>();

		Path pWF = Paths.get(mWorkFolder.getAbsolutePath());
		
		// convert old-style ".store" files to the new filename encoding
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pWF)) {
			// Each old-style name is decoded with the old hex scheme and re-encoded; Files.move
			// fails if the new name already exists, which aborts construction.
			for (Path oldStoreFile : directoryStream) {
				String oldStoreFilename = oldStoreFile.getName(oldStoreFile.getNameCount() - 1).toString();
				if (oldStoreFilename.endsWith(".store")) {
					String storeKey = oldDecodeFilenameToKey(oldStoreFilename);
					String newStoreKey = encodeKeyToFilename(storeKey);
					Path newStoreFile = Paths.get(mWorkFolder.getAbsolutePath(),newStoreKey + FILE_EXTENSION);
					try {
						Files.move(oldStoreFile,newStoreFile);
					} catch (IOException eIO) {
						throw new ZXObjectStoreException("Could not rename old-style file " + oldStoreFile + " to " + newStoreFile, eIO);
					}
				} 
			}
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Could not convert old store to new format", eIO);
		}
	}

	@Override
	public void put(
		String pKey,
		Serializable pValue
		) throws ZXObjectStoreException
	{
		// Runs only when assertions are enabled; with them off, the gatekeeper is never consulted.
		assert(mGatekeeperChecker == null || mGatekeeperChecker.check());

		// Opening truncates any previous file for the key; closing the ObjectOutputStream closes
		// the ExFileOutputStream, which syncs to disk before put returns.
		try (ObjectOutputStream out =
			new ObjectOutputStream(new ExFileOutputStream(getFileForKey(pKey)))
			) {
			out.writeObject(pValue);
		} catch (IOException eIO) {
			throw new ZXObjectStoreException(
				"Could not store value to key " + pKey, eIO);
		}
	}

	@Override
	public Serializable get(String pKey) throws ZXObjectStoreException {
		File file = getFileForKey(pKey);
		// A missing key and a stored null both yield null; contains tells them apart.
		if (!file.exists()) {
			return null;
		}

		try (FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fileIn)) {
			Serializable object = (Serializable)in.readObject();

			return object;
		} catch (IOException | ClassNotFoundException eIO) {
			throw new ZXObjectStoreException(
				"Could not read value to key " + pKey, eIO);
		}
	}

	@Override
	public OutputStream getOutputStream(String pKey, boolean pAppend) 
			throws ZXObjectStoreException {
		assert(mGatekeeperChecker == null || mGatekeeperChecker.check());

		try {
			// The caller owns the stream and its close flushes and syncs; with pAppend false the
			// existing file is truncated at once.
			return new ExFileOutputStream(getFileForKey(pKey), pAppend);
		} catch (IOException eIO) {
			throw new ZXObjectStoreException(
				"Could not create output stream for key " + pKey, eIO);
		}
	}

	/**
	* Returns null if there is no file for the key.
	**/		
	@Override
	public InputStream getInputStream(String pKey) throws ZXObjectStoreException
	{
		File file = getFileForKey(pKey);
		if (!file.exists()) {
			return null;
		}

		try {
			// The caller must close this stream.
			return new FileInputStream(file);
		} catch (IOException eIO) {
			throw new ZXObjectStoreException(
				"Could not create input stream for key " + pKey, eIO);
		}
	}

	@Override
	public Vector<String> getKeys(String pKeyPrefix) throws ZXObjectStoreException {
		Vector<String> result = new Vector<>();
		
		// Keys come back in directory order, not sorted.
		try (DirectoryStream<Path> directoryStream = getDirectoryStreamForFilesLike(pKeyPrefix)) {
			directoryStream.forEach(path -> {
	            String fileName = path.getName(path.getNameCount() - 1).toString();
	            result.add(decodeFilenameToKey(fileName));
	        });
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Unable to get keys starting with " + pKeyPrefix, eIO);
		}
		
		return result;
	}

	@Override
	public void renameKey(String pOldKey, String pNewKey)
		throws ZXObjectStoreException, ZXDuplicateKeyException
	{
		assert(mGatekeeperChecker == null || mGatekeeperChecker.check());

		File newFile = getFileForKey(pNewKey);
		if (newFile.exists()) {
			throw new ZXDuplicateKeyException(pNewKey + " already exists");
		}

		// A missing old key also ends here, since renameTo then returns false.
		if (!getFileForKey(pOldKey).renameTo(newFile)) {
			throw new ZXObjectStoreException("Could not rename key " + pOldKey + " to " + pNewKey);
		}
	}

	@Override
	public void delete(String pKey) throws ZXObjectStoreException {
		assert(mGatekeeperChecker == null || mGatekeeperChecker.check());

		File file = getFileForKey(pKey);
		// Deleting an absent key is a no-op, not an error.
		if (!file.exists()) {
			return;
		}

		if (!file.delete()) {
			throw new ZXObjectStoreException("Could not delete file " + file.getAbsolutePath());
		}
	}

	@Override
	public void deleteAll(String pKeyPrefix) throws ZXObjectStoreException
	{
		assert(mGatekeeperChecker == null || mGatekeeperChecker.check());

		try (DirectoryStream<Path> directoryStream = getDirectoryStreamForFilesLike(pKeyPrefix)) {
			for(Path path: directoryStream)
			{
				// The first failing delete aborts the loop, leaving later matches in place.
				Files.delete(path); // deletes the file
			}
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Could not delete files starting with " + pKeyPrefix, eIO);
		}
	}

	@Override
	public boolean contains(String pKey)
	{
		return getFileForKey(pKey).exists();
	}

	@Override
	public boolean containsLike(String pKeyPrefix) 
			throws ZXObjectStoreException {
		try (DirectoryStream<Path> directoryStream = getDirectoryStreamForFilesLike(pKeyPrefix)) {
			// True as soon as one matching file exists; the rest of the directory is not read.
			return directoryStream.iterator().hasNext();
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Unable to check for files", eIO);
		}
	}

	/**
	 * Every character the encoding emits (letters, digits, '_', '-', '.', '+', '&') is literal in
	 * a glob, and encoding works byte by byte, so the encoded prefix followed by '*' matches
	 * exactly the keys starting with that prefix; an empty prefix matches every .s file. The
	 * caller must close the returned stream.
	 */
	public DirectoryStream<Path> getDirectoryStreamForFilesLike(String pKeyPrefix) throws ZXObjectStoreException {
		Path pWF = Paths.get(mWorkFolder.getAbsolutePath());
		DirectoryStream<Path> directoryStream;
		try {
			directoryStream = Files.newDirectoryStream(pWF,encodeKeyToFilename(pKeyPrefix) + "*" + FILE_EXTENSION);
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Unable to get files like " + pKeyPrefix, eIO);
		}
		return directoryStream;
	}
	
	public void performOnFirstKeyLike(
			String pKeyPrefix, 
			Filter<String> pFilter
	) throws ZXObjectStoreException {
		Path pWF = Paths.get(mWorkFolder.getAbsolutePath());
		// Only hasNext is called, never next: the effect comes from the filter's own callbacks on
		// the files it is shown, and no key is returned.
		try (CloseableIterator<String> keys = getKeysMatching(pWF, pKeyPrefix, pFilter)) {
			// the filter is applied while searching for the first allowed key
			keys.hasNext();
		} catch (IOException eIO) {
			throw new ZXObjectStoreException(eIO);
		}
	}
	
	public void performOnKeysLike(
			String pKeyPrefix, 
			Filter<String> pFilter
	) throws ZXObjectStoreException {
		Path pWF = Paths.get(mWorkFolder.getAbsolutePath());
		// Drains the iterator so every matching file is offered to the filter; the keys returned
		// by next are discarded.
		try (CloseableIterator<String> keys = getKeysMatching(pWF, pKeyPrefix, pFilter)) {
			while (keys.hasNext()) {
				keys.next();
			}
		} catch (IOException eIO) {
			throw new ZXObjectStoreException(eIO);
		}
	}

	/**
	 * Chains the glob listing, the caller's filter on decoded keys, and a second decode that
	 * produces each result key; the directory stream is passed to CloseableIterator with the
	 * chain, and callers close it through try-with-resources.
	 */
	private CloseableIterator<String> getKeysMatching(Path pWF, String pKeyPrefix, Filter<String> pFilter) 
			throws ZXObjectStoreException {
		try {
			DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pWF,encodeKeyToFilename(pKeyPrefix) + "*" + FILE_EXTENSION);
			return new CloseableIterator<>(
					directoryStream, 
					new ProcessingIterator<>(
							new FilteredIterator<>(
									directoryStream.iterator(),
									p -> {
										String filePath = p.getFileName().toString();
										return pFilter.isAllowed(decodeFilenameToKey(filePath));
									}
									),
							p -> decodeFilenameToKey(p.getFileName().toString())
							)
					);
		} catch (IOException eIO) {
			throw new ZXObjectStoreException("Unable to determine keys", eIO);
		}
	}

	public File getFileForKey(String pKey)
	{
		// Example: key "a b" maps to file "a+20b.s" inside the work folder.
		return new File(mWorkFolder, encodeKeyToFilename(pKey) + FILE_EXTENSION);
	}

	/**
	 * Filename representation of each byte of a UTF-8 encoded key.
	 */
	private static final String[] CODES = new String[256];
	static {
		// Letters, digits, '_', '-' and '.' map to themselves; byte 6 maps to "&"; every other
		// byte becomes '+' and two lowercase hex digits, padded below 16, e.g. 10 gives "+0a", 47
		// gives "+2f", 195 gives "+c3".
		for (int i = 0; i < 256; ++i) {
			if (    ((i >= 'A') && (i <= 'Z'))
				||  ((i >= 'a') && (i <= 'z'))
				||  ((i >= '0') && (i <= '9'))
				||  (i == '_')
				||  (i == '-')
				||  (i == '.')
				) {
				CODES[i] = Character.toString((char)i);
			} else {
				if (i == 6) {
					CODES[i] = "&";
				} else if (i < 16) {
					CODES[i] = "+0" + Integer.toString(i, 16);
				} else {
					CODES[i] = "+" + Integer.toString(i, 16);
				}
			}
		}
	}

	public static String encodeKeyToFilename(String pKey)
	{
		byte[] b = pKey.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(b.length*2);
		for (int i = 0; i < b.length; ++i) {
			// The mask turns the signed byte into an index 0..255, e.g. 'é' encodes as bytes
			// -61,-87, indexes 195,169, giving "+c3+a9".
			sb.append(CODES[b[i]&0xff]);
		}
		return sb.toString();
	}

	@NotNull
	public static String decodeFilenameToKey(@NotNull String pFilename) {
		// Encoded names are pure ASCII, so ISO-8859-1 yields one byte per character.
		byte[] b = pFilename.getBytes(StandardCharsets.ISO_8859_1);
		// The last '.' belongs to the extension; dots inside the key are copied as literal bytes,
		// and a name without a dot is decoded whole.
		int t = pFilename.lastIndexOf('.');
		if (t == -1) t = b.length;
		// Output never exceeds input length, since each code decodes to one byte.
		byte[] outBytes = new byte[t];
		int outPos = 0;
		
		for (int i = 0; (i < t); i++) {
			// Reads two hex digits: "+c3" gives 12, shifted to 192, or-ed with 3 to 195, which as
			// a byte is -61; the array starts zeroed, so the first or-ing acts as assignment.
			if (b[i] == '+') {
				i++;
				if (b[i] <= '9') {
					outBytes[outPos] |= b[i] - '0';
				} else {
					outBytes[outPos] |= b[i] - 'a' + 10;
				}
				outBytes[outPos] <<= 4;
				i++;
				if (b[i] <= '9') {
					outBytes[outPos] |= b[i] - '0';
				} else {
					outBytes[outPos] |=  b[i] - 'a' + 10;
				}
				outPos++;
			} else if (b[i] == '&') {
				outBytes[outPos++] = 6;
			} else {
				outBytes[outPos++] = b[i];
			}
		}
		// Only the filled part of outBytes is decoded as UTF-8.
		return new String(outBytes, 0, outPos, StandardCharsets.UTF_8);
	}

	/**
	 * Old names are plain lowercase hex of the UTF-8 bytes up to the first '.', e.g. "6162.store"
	 * gives "ab".
	 */
	private static String oldDecodeFilenameToKey(String pFilename) {
		byte[] b = pFilename.getBytes(StandardCharsets.ISO_8859_1);
		int t = pFilename.indexOf('.');
		if (t == -1) t = b.length;
		byte[] bytes = new byte[t/2];
		int bi = 0;
		for (int i = 0; (i < b.length) && (b[i] != '.'); i+=2) {
			if (b[i] <= '9') {
				bytes[bi] |= (b[i] - '0');
			} else {
				bytes[bi] |= (b[i] - 'a' + 10);
			}
			bytes[bi] <<= 4;
			if (b[i+1] <= '9') {
				bytes[bi] |= (b[i+1] - '0');
			} else {
				bytes[bi] |= (b[i+1] - 'a' + 10);
			}
			bi++;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public File getWorkFolder() {
		return mWorkFolder;
	}

	/**
	 * Same test as the assertions in the mutating methods, usable without assertions enabled; true
	 * when no checker is set.
	 */
	public boolean developmentUtil_checkGatekeeper() {
		if (mGatekeeperChecker != null) {
			return mGatekeeperChecker.check();
		} else {
			return true;
		}
	}

	/**
	 * Without arguments, times prefix listing over test folders of 50,000 to 300,000 files, of
	 * which the first 100 start with "a"; with a folder argument, prints each file's decoded key
	 * and deserialized value.
	 */
	public static void main(String[] pArgs) {
		try {
			if (pArgs.length == 0) {
				for (int cnt = 50000; cnt <= 300000; cnt +=50000) {
					Path pWF = Paths.get("c:/temp/testDir" + cnt);
					// Test files are generated only for folders not yet present, so reruns time
					// the same files.
					if (!Files.exists(pWF)) {
						Files.createDirectory(pWF);
						for (int i = 0; i < cnt; i += 1) {
							String prefix;
							if (i < 100) {
								prefix = "a";
							} else {
								prefix = "other";
							}
							try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pWF.toAbsolutePath() + "/" + prefix + "file" +i + FILE_EXTENSION)))) {
								w.write("test");
								w.flush();
							}
						}
					}
					long msec = System.currentTimeMillis();
					File dir = pWF.toFile();
					File[] files = dir.listFiles(new FilenameFilterStartsWith("a",FILE_EXTENSION));
					System.out.println("File.listFiles (" + files.length + "/" + cnt + "): " + (System.currentTimeMillis()-msec));
					msec = System.currentTimeMillis();
					// A one-element array serves as a counter the lambda can update, since
					// captured locals must be effectively final.
					int[] cntr;
					try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pWF,"a*" + FILE_EXTENSION)) {
						cntr = new int[]{0};
						directoryStream.forEach(path -> {
							cntr[0]++;
						});
					} 
					System.out.println("DirectoryStream (" + cntr[0] + "/" + cnt + "): " + (System.currentTimeMillis()-msec));
				}
		    } else {
		    	System.out.println();
				System.out.println("=============================================================");
				File folderToDump = new File(pArgs[0]);
		    	File[] files = folderToDump.listFiles();
	    		System.out.println(folderToDump + ":");
	    		System.out.println();	
		    	for (int i = 0; (files != null) && (i < files.length); i++) {
			    	System.out.println(decodeFilenameToKey(files[i].getName()));
					// Files that fail to open or deserialize are skipped silently, leaving only
					// their key and separator in the output.
					try (FileInputStream fileIn = new FileInputStream(files[i]);
						ObjectInputStream in = new ObjectInputStream(fileIn)) {
						Object object = in.readObject();
						// Arrays print one indexed line per element, with null elements shown as
						// <null>.
						if (object.getClass().isArray()) {
							System.out.println("[]");
							Object[] arr = (Object[])object;
							for (int j = 0; j < arr.length; j++) {
								if (arr[j] == null) {
									System.out.println(j + ": <null>");
								} else {
									System.out.println(j + ": " + arr[j].toString());
								}
							}
						} else {
							System.out.println(object.toString());
						}
					} catch (Exception eIgnored) {
					}
			    	System.out.println("---");
				}
		    	System.out.println();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
