package com.mitevik.lib.util;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.SelfDeletingTempFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Класс для сборки значального ZIP-файла на основе делты, созданной {@link ZipDeltaMaker}.
 * Имя итогового файла получается из имени дельты (см. {@link ZipDeltaMaker#DELTA_ZIP_FILE_EXTENSION} и
 * {@link #FULL_FILE_EXTENSION}).
 */
public class ZipDeltaRestorer implements AutoCloseable {

	/** Файл дельты */
	private File mDeltaFile;

	/** Представление файла дельты */
	private ZipFile mDeltaZipFile;

	/** Старый (базовый) ZIP-файл */
	private ZipFile mOldZipFile;

	/** Префикс к логу (для вложенных ZIP-файлов)*/
	private String mLogPrefix;

	/** Суффикс для файла с полной версией */
	public static final String FULL_FILE_EXTENSION = ".full";

	/**
	 * Запускает программу; аргументы:
	 * <ul>
	 * <li>mandatory: имя дельта-файла
	 * <li>optional: имя папки, начиная с которой производится поиск базового файла
	 * <li>optional: -recursive -- искать базовый файл во вложенных папках
	 * </ul>
	 * @param args аргументы
	 */
	public static void main(String ... args) {

		if (args.length == 0) {
			System.out.println("Must have at least one arguments: fileToInflate");
			System.out.println("Additional optional arguments: folderName -recursive");

			System.exit(1);
			return;
		}

		File zf = new File(args[0]);
		if (!zf.exists() || !zf.isFile()) {
			System.out.println("First argument does not point to an existing file");

			System.exit(1);
			return;
		}

		// Without a folder argument, the base file is searched for in the current directory.
		File rootFolder = new File(".");
		boolean recursive = false;
		if (args.length > 1) {

			// "-recursive" may come either before or after the folder name.
			if ("-recursive".equalsIgnoreCase(args[1])) {
				recursive = true;

				if (args.length > 2) {
					rootFolder = new File(args[2]);
				}

			} else {

				rootFolder = new File(args[1]);

				if (args.length > 2) {
					recursive = "-recursive".equalsIgnoreCase(args[2]);
				}
			}


			if (!rootFolder.exists() || !rootFolder.isDirectory()) {
				System.out.println("Optional root folder argument does not point to an existing directory");

				System.exit(1);
				return;
			}
		}

		try (ZipDeltaRestorer dc = new ZipDeltaRestorer(zf, rootFolder, recursive)) {

			long startTime = System.currentTimeMillis();

			dc.createFull();

			long endTime = System.currentTimeMillis();

			System.out.println("Duration: " + ((endTime - startTime)/1000.0) + "s");

		} catch (IOException|Error|RuntimeException ex) {
			ex.printStackTrace();

			System.exit(1);
			return;
		}
	}

	/**
	 * Конструктор
	 * @param deltaFile дельта-файл
	 * @param recommendedOldFileLocation папка, в которой производится поиск базового файла, на который
	 *                 ссылается дельта (см. {@link #findOldZipFile(File, File, boolean)})
	 * @param recursive искать ли базовый файл рекурсивно во вложенных папках
	 * @throws IOException
	 */
	public ZipDeltaRestorer(File deltaFile, File recommendedOldFileLocation, boolean recursive) throws IOException {

		// The base file is located and its digest checked before any field is set. A mismatch
		// throws here, and nothing is written.
		this(
			deltaFile,
			findOldZipFile(deltaFile, recommendedOldFileLocation, recursive),
			""
			);
	}

	/**
	 * Приватный конструктор
	 * @param deltaFile дельта-файл
	 * @param oldFile расположение базового файла
	 * @param logPrefix префикс к логу
	 * @throws IOException
	 */
	private ZipDeltaRestorer(File deltaFile, File oldFile, String logPrefix) throws IOException {

		mDeltaFile = deltaFile;
		mDeltaZipFile = new ZipFile(deltaFile);

		//базовый файл может быть пустым
		if (oldFile.length() > 0) {
			// A zero-length base file leaves mOldZipFile null.
			try {
				mOldZipFile = new ZipFile(oldFile);
			} catch (IOException | RuntimeException ex) {
				mDeltaZipFile.close();
				throw ex;
			}
		}

		mLogPrefix = logPrefix;
	}

	/**
	 * Создаёт полный ZIP-архив на основе дельты и расположения старого файла. Полный архив сохраняется рядом
	 * с дельтой; если имя дельты оканчивается на {@link ZipDeltaMaker#DELTA_ZIP_FILE_EXTENSION}, оно заменяется
	 * на {@link ZipDeltaMaker#ZIP_FILE_EXTENSION}, иначе перед расширением вставляется {@link #FULL_FILE_EXTENSION}
	 *
	 * @throws IOException
	 */
	public void createFull() throws IOException {

		//генерируем имя итогового файла
		String outFileName = mDeltaFile.getName();
		// "App.delta.zip" gives "App.zip". Other names get ".full" before the last dot:
		// "patch.bin" gives "patch.full.bin", and "patch" gives "patch.full".
		if (outFileName.toLowerCase().endsWith(ZipDeltaMaker.DELTA_ZIP_FILE_EXTENSION.toLowerCase())) {

			outFileName = outFileName.substring(0, outFileName.length() - ZipDeltaMaker.DELTA_ZIP_FILE_EXTENSION.length());
			outFileName = outFileName + ZipDeltaMaker.ZIP_FILE_EXTENSION;

		} else {
			//указанный файл не явл. файлом дельты
			int lastDot = outFileName.lastIndexOf('.');

			if (lastDot == -1) {

				outFileName = outFileName + FULL_FILE_EXTENSION;

			} else {

				outFileName = outFileName.substring(0, lastDot) + FULL_FILE_EXTENSION + outFileName.substring(lastDot);
			}
		}

		//папка выходного zip-а и он сам
		File outFile = new File(mDeltaFile.getParentFile(), outFileName);
		if (mOldZipFile != null && outFile.getCanonicalFile().equals(new File(mOldZipFile.getName()).getCanonicalFile())) {
			throw new IOException("Output file " + outFile.getCanonicalPath() + " is the base ZIP file");
		}

		// The returned stream wraps the file stream, so closing it also closes the file.
		try (FileOutputStream fos = new FileOutputStream(outFile)) {
			ZipOutputStream out = createFull(fos);
			if (out != null) {
				out.close();
			}
		}

		//сверяем хеши
		try (ZipFile fullZipFile = new ZipFile(outFile)) {
			// The third info line is the digest of the new archive. It is compared with the digest
			// of the restored file, so a wrong base or damaged delta fails here after the file is
			// already written.
			try (BufferedReader rdr = new BufferedReader(new InputStreamReader(mDeltaZipFile.getInputStream(mDeltaZipFile.getEntry(ZipDeltaMaker.INFO_FILE_NAME)), "UTF-8"))) {
				//пропускаем имя файла и сумму базового файла
				rdr.readLine();
				rdr.readLine();
				String newFileMD5sum = rdr.readLine();

				String newFileMD5sum2 = ZipDeltaMaker.getEntriesDigest(fullZipFile);

				if (!newFileMD5sum.equals(newFileMD5sum2)) {
					throw new IOException("MD5 hashes of original and restored ZIP file do not match");
				}
			}
		}
	}

	/**
	 * Создаёт полный ZIP-архив.
	 *
	 * @param os поток для записи данных
	 * @return поток, который нужно закрыть (или вызвать finish()),
	 * если он был открыт -- поверх заданного. Если при расчёте будеть понято, что поток
	 * не нужен -- null
	 * @throws IOException
	 */
	private ZipOutputStream createFull(OutputStream os) throws IOException {

		//ленивая инициализация
		ZipOutputStream out = null;

		//отдельно пройдёмся по списку неизменившихся файлов
		ZipEntry uie = mDeltaZipFile.getEntry(ZipDeltaMaker.UNCHANGED_FILE_NAME);
		// Unchanged entries come first and data entries second. The order differs from the
		// original archive; the sorted digest ignores order.
		try (BufferedReader rdr = new BufferedReader(new InputStreamReader(
				mDeltaZipFile.getInputStream(uie)
				, "UTF-8"))) {

			String unchangedFileName = null;
			int unchangedFilesCount = 0;
			while ((unchangedFileName = rdr.readLine()) != null) {

				//нужно ли создавать выходной поток?
				if (out == null) {
					out = new ZipOutputStream(os);
				}

				out.setLevel(Deflater.DEFAULT_COMPRESSION);
				out.putNextEntry(new ZipEntry(unchangedFileName));
				// Every listed name must exist in the base archive.
				IOUtil.copyZipEntryToStream(mOldZipFile, mOldZipFile.getEntry(unchangedFileName), out);
				out.closeEntry();

				unchangedFilesCount++;
			}

			System.out.println(mLogPrefix + unchangedFilesCount + " unchanged files restored from original ZIP file");
		}

		// Only "data/" entries carry content. The info and unchanged-list entries are skipped
		// here.
		for (Enumeration<? extends ZipEntry> e = mDeltaZipFile.entries(); e.hasMoreElements(); ) {

			ZipEntry sourceEntry = e.nextElement();
			String name = sourceEntry.getName();

			//нас интересуют только файлы из DATA-папки
			if (!name.startsWith(ZipDeltaMaker.DATA_FOLDER_PREFIX)) {

				continue;
			}

			//нужно ли создавать выходной поток?
			if (out == null) {
				out = new ZipOutputStream(os);
			}

			//очищаем путь
			String filename = name.substring(ZipDeltaMaker.DATA_FOLDER_PREFIX.length());

			//пытаемся получить файл в старом zip-архиве
			ZipEntry foundInOldZipEntry = mOldZipFile != null ? mOldZipFile.getEntry(filename) : null;

			//если файл есть в старом storage и он является zip-файлом, то он является
			//дельтой файла из ZIP-а, и его необходимо применить к исходному файлу
			boolean isZipFile = filename.toLowerCase().endsWith(ZipDeltaMaker.ZIP_FILE_EXTENSION.toLowerCase());
			// This mirrors the maker, which writes a nested delta only for a .zip entry that was
			// present in the old archive. A new .zip entry is copied as is.
			if ((foundInOldZipEntry != null) && isZipFile) {

				System.out.println(mLogPrefix + "NESTED ZIP: " + filename);

				//опа, вложеный ZIP-файл, разбираем его
				out.setLevel(Deflater.NO_COMPRESSION);
				out.putNextEntry(new ZipEntry(filename));

				try (SelfDeletingTempFile deltaFile = new SelfDeletingTempFile("ZipDeltaCompressor_NewFile_", null); SelfDeletingTempFile oldFile = new SelfDeletingTempFile("ZipDeltaCompressor_OldFile_", null)) {


					//копируем файлы во временные файлы
					IOUtil.copyZipEntryToFile(mDeltaZipFile, sourceEntry, deltaFile);
					IOUtil.copyZipEntryToFile(mOldZipFile, foundInOldZipEntry, oldFile);

					//и прогоняем дельту для них, помечая это в префиксе
					ZipOutputStream zipOut = null;
					// The nested restorer writes its own ZipOutputStream into the open entry.
					// finish(), not close(), keeps out usable. A nested delta's info file is not
					// verified.
					try (ZipDeltaRestorer dc = new ZipDeltaRestorer(deltaFile, oldFile, mLogPrefix + "\t")) {

						zipOut = dc.createFull(out);

					} finally {
						if (zipOut != null) {
							zipOut.finish();
						}
					}
				}

				out.closeEntry();

				continue;
			}

			//иначе, файл просто скопирован из дельты
			System.out.println(mLogPrefix + "CHANGED/NEW: " + filename);

			out.setLevel(Deflater.DEFAULT_COMPRESSION);
			out.putNextEntry(new ZipEntry(filename));

			//переносим данные в обычном порядке
			IOUtil.copyZipEntryToStream(mDeltaZipFile, sourceEntry, out);

			//и завершаем новую запись
			out.closeEntry();
		}

		return out;
	}

	/**
	 * Закрытие ZIP-файлов
	 */
	public void close() {

		try {
			mDeltaZipFile.close();
		} catch (Throwable ex) {
		}
		try {
			mOldZipFile.close();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Возвращает базовый архив, соответствующий заданному дельта-файлу: ищет файл с именем, указанным в дельте,
	 * в заданной папке (и, если recursive = true, во вложенных папках) и проверяет его MD5-сумму.
	 * Если нужный файл не найден или сумма не совпадает, выбрасывает исключение.
	 * @param deltaFile дельта-файл
	 * @param recommendedOldFileLocation папка, в которой должен находитьсь базовый файл
	 * @param recursive искать ли рекурсивно во вложенных папках
	 * @return файл
	 * @throws IOException
	 */
	private static File findOldZipFile(File deltaFile, File recommendedOldFileLocation, boolean recursive) throws IOException {

		try (ZipFile deltaZipFile = new ZipFile(deltaFile)) {
			try (BufferedReader rdr = new BufferedReader(new InputStreamReader(deltaZipFile.getInputStream(deltaZipFile.getEntry(ZipDeltaMaker.INFO_FILE_NAME)), "UTF-8"))) {
				// The first two info lines are the base file name and its entries digest.
				String oldFileName = rdr.readLine();
				String oldFileMD5sum = rdr.readLine();

				File foundOldFile = findFile(oldFileName, recommendedOldFileLocation, recursive);
				if (foundOldFile == null) {
					throw new IOException("Unable to find base ZIP file " + oldFileName + " in root folder " + recommendedOldFileLocation.getCanonicalPath() + (recursive ? " (recursive)" : "(non-recursive)"));
				}
				if (foundOldFile.isDirectory()) {
					throw new IOException("Base ZIP file " + oldFileName + " found, but it is a directory: " + foundOldFile.getCanonicalPath());
				}

				//потенциальный старый файл найден, проверим его хеш
				try (ZipFile oldZipFile = new ZipFile(foundOldFile)) {

					String oldFileMD5sum2 = ZipDeltaMaker.getEntriesDigest(oldZipFile);

					// The digest covers only entry names and sizes, so contents of same-sized
					// entries are not verified.
					if (!oldFileMD5sum.equals(oldFileMD5sum2)) {
						throw new IOException("Base ZIP file " + oldFileName + " found, but its MD5 hash does not match");
					}
				}

				System.out.println("Original ZIP file found at: " + foundOldFile.getCanonicalPath());

				return foundOldFile;
			}
		}
	}

	/**
	 * Ищет файл
	 * @param oldFileName имя файла (без пути, но с расширением)
	 * @param started папка, в которой ищем
	 * @param recursive искать ли рекурсивно во вложенных папках
	 * @return файл или null
	 */
	private static File findFile(String oldFileName, File started, boolean recursive) {

		// At each level, a direct match is tried before any subfolder is searched, and the first
		// hit wins. A directory of that name is returned too, and the caller rejects it.
		File direct = new File(started, oldFileName);
		if (direct.exists()) {
			return direct;
		}

		if (recursive) {
			// listFiles returns null for a non-directory or on an I/O error. Subfolders are
			// visited in the order it returns.
			File[] subFolders = started.listFiles(file -> file.isDirectory());
			if (subFolders != null) {
				for (File subFolder : subFolders) {
					File foundInSubFolder = findFile(oldFileName, subFolder, true);
					if (foundInSubFolder != null) {
						return foundInSubFolder;
					}
				}
			}
		}

		return null;
	}
}
