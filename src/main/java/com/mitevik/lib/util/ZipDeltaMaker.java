package com.mitevik.lib.util;

import com.mitevik.lib.io.ByteCountingOutputStream;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.SelfDeletingTempFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Выполняет сравнение двух ZIP-файлов и создаёт их "дельту". Дельта представляет собой ZIP-файл содержащий
 * файлы разные или вновь добавленные в двух архивах.
 * <p/>Композиция делты:
 * <ul>
 * <li> файл "oriInfo.txt", содержащий три строки:
   <ol>
     <li>Имя оригинального ZIP-файла</li>
     <li>MD5-сумма оригинального ZIP-файла (сумма имён и размеров его записей)</li>
     <li>MD5-сумма нового ZIP-файла (сумма имён и размеров его записей)</li>
   </ol>
 * </li>
 * <li> файл "unchangedInfo.txt", содержащий список имён записей, которые присуствуют в новом файле и
 * полностью совпадают со своей одноимённой записью в старом архиве. Это дополнительное требование и правило,
 * задаваемое аргументом <i>consideredAsUnchangedFilenamePrefix</i> конструктора класса. Записи, удовлетворяющие
 * этому правилу из нового архива не включаются в дельту, в т. ч. и в виде записей папки "data".
 *
 * <li> собственно записи, добавленные (изменённые) в новом архиве. Записи размещены в папке "data/".
 * <p/>В отличие от остальных записей, записи-файлы с расширением ".zip", присутствующие в обоих архивах,
 * в дельте содержат архив, являющийся дельтой соответствующих файлов в базовом и новом ZIP-архиве.
 * Сжатие таких записей всегда нулевое.
 * <p/>Рекомендуется консьюмерам хранить оригинальный файл под именем, задаваемым в "oriInfo.txt" файле,
 * это позволит избежать необходимости их перемещения/поиска в файловой системе.
 * </ul>
 */
public class ZipDeltaMaker implements AutoCloseable {

	/** Старый ZIP-файл */
	private File mOldFile;

	/** Новый ZIP-файл */
	private File mNewFile;

	/** Представление старого ZIP-файла */
	private ZipFile mOldZipFile;

	/** Представление нового ZIP-файла */
	private ZipFile mNewZipFile;

	/**
	 * Часть имени файла, когда она задана является признаком исключения файлов из дельты, если они идентичны в
	 * старом и новом ZIP-файлах.
	 */
	private String mConsideredAsUnchangedFilenamePrefix;

	/** Префикс к логу (для вложенных ZIP-файлов)*/
	private String mLogPrefix;

	/** Имя файла с информацией об дельте */
	public static final String INFO_FILE_NAME = "oriInfo.txt";

	/** Имя файла со списком имени файлов в дельте, которые не изменялись в разницу между двумя ZIP-файлами */
	public static final String UNCHANGED_FILE_NAME = "unchangedInfo.txt";

	/** Префикс имени файла для файлов-записей в дельте */
	public static final String DATA_FOLDER_PREFIX = "data/";

	/** Расширение для ZIP-файлов */
	public static final String ZIP_FILE_EXTENSION = ".zip";

	/** Расширение для дельт ZIP-файлов */
	public static final String DELTA_ZIP_FILE_EXTENSION = ".delta" + ZIP_FILE_EXTENSION;

	/** Максимальный порог размера файла, в пределах которого данные можно держать в памяти */
	public static final long MAX_THRESHOLD_FOR_DATA_IN_MEMORY = 100 * 1024 * 1024;

	/**
	 * Arguments: old ZIP, new ZIP, optional unchanged-name prefix. Any failure exits with status
	 * 1.
	 */
	public static void main(String ... args) {

		if (args.length < 2) {
			System.out.println("Must have at least two arguments: oldFile.zip newFile.zip");

			System.exit(1);
			return;
		}

		File oldFile = new File(args[0]);
		if (!oldFile.exists() || !oldFile.isFile()) {
			System.out.println("First argument does not point to an existing file");

			System.exit(1);
			return;
		}

		File newFile = new File(args[1]);
		if (!newFile.exists() || !newFile.isFile()) {
			System.out.println("Second argument does not point to an existing file");

			System.exit(1);
			return;
		}

		String consideredAsUnchangedFilenamePrefix = null;
		if (args.length > 2) {

			consideredAsUnchangedFilenamePrefix = args[2];

			System.out.println("Using considered-as-unchanged filename prefix: " + consideredAsUnchangedFilenamePrefix);
		}

		long startTime = System.currentTimeMillis();

		// Top level logs with an empty prefix; each nested ZIP adds a tab.
		try (ZipDeltaMaker dc = new ZipDeltaMaker(oldFile, newFile, consideredAsUnchangedFilenamePrefix, "")) {

			System.out.println("Creating ZIP file delta:");
			System.out.println("Base File: " + oldFile.getCanonicalPath());
			System.out.println("New  File: " + newFile.getCanonicalPath());
			System.out.println();

			dc.createDelta();

		} catch (IOException|Error|RuntimeException ex) {
			ex.printStackTrace();

			System.exit(1);
			return;
		}

		long endTime = System.currentTimeMillis();

		System.out.println("Duration: " + ((endTime - startTime)/1000.0) + "s");
	}

	/**
	 * Конструктор
	 * @param oldFile базовый ZIP-файл
	 * @param newFile новый ZIP-файл
	 * @param consideredAsUnchangedFilenamePrefix часть имени файла, когда она задана является признаком исключения
	 * файлов из дельты, если они идентичны в старом и новом ZIP-файлах.
	 * @param logPrefix префикс к лог-сообщениям
	 * @throws IOException
	 */
	public ZipDeltaMaker(File oldFile, File newFile, String consideredAsUnchangedFilenamePrefix, String logPrefix) throws IOException {

		mOldFile = oldFile;
		// A zero-length file gets no ZipFile, and the field stays null.
		if (oldFile.length() > 0) {
			mOldZipFile = new ZipFile(oldFile);
		}
		mNewFile = newFile;
		if (newFile.length() > 0) {
			mNewZipFile = new ZipFile(newFile);
		}

		mConsideredAsUnchangedFilenamePrefix = consideredAsUnchangedFilenamePrefix;

		mLogPrefix = logPrefix;
	}


	/**
	 * Создаёт  дельту.
	 *
	 * @return выходной файл (в той же папке, что и файл нового ZIP-файла). Если дельта не получилась, выбрасывает исключение
	 * @throws IOException
	 */
	public File createDelta() throws IOException {

		//подготавливаем выходной ZIP-файл
		String outFileName = mNewFile.getName();
		// The ".zip" suffix is stripped case-insensitively. "App.ZIP" gives "App.delta.zip", and
		// "App.jar" gives "App.jar.delta.zip". The output sits next to the new file and overwrites
		// any existing file of that name.
		if (outFileName.toLowerCase().endsWith(ZIP_FILE_EXTENSION)) {
			outFileName = outFileName.substring(0, outFileName.length() - ZIP_FILE_EXTENSION.length());
		}
		outFileName = outFileName + DELTA_ZIP_FILE_EXTENSION;
		File outFile = new File(mNewFile.getParentFile(), outFileName);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile))) {
			out.setLevel(Deflater.DEFAULT_COMPRESSION);

			//формируем файл информации об дельте
			out.putNextEntry(new ZipEntry(INFO_FILE_NAME));
			// Line order is fixed: old name, old digest, new digest. ZipDeltaRestorer reads the
			// lines back by position.
			String content = mOldFile.getName() + System.lineSeparator();
			out.write(content.getBytes("UTF-8"));
			content = getEntriesDigest(mOldZipFile) + System.lineSeparator();
			out.write(content.getBytes("UTF-8"));
			content = getEntriesDigest(mNewZipFile) + System.lineSeparator();
			out.write(content.getBytes("UTF-8"));
			out.closeEntry();

			createDelta(out);
		}

		return outFile;
	}

	/**
	 * Выполняет создание дельты для папки.
	 *
	 * @param out Выходной поток для помещения данных
	 * @throws IOException
	 */
	private void createDelta(ZipOutputStream out) throws IOException {

		//будем копить список файлов, которые не изменились
		StringBuilder unchanged = new StringBuilder();


		int newFiles = 0;
		int changedFiles = 0;
		int zipFiles = 0;
		int unchangedFiles = 0;

		if (mNewZipFile != null) {
			//пробегаемся по записям
			for (Enumeration<? extends ZipEntry> entries = mNewZipFile.entries(); entries.hasMoreElements(); ) {

				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();

				//проверим, нет ли такого же
				ZipEntry compareEntry = null;
				if (mOldZipFile != null) {

					compareEntry = mOldZipFile.getEntry(entryName);
				}

				//оценим, является ли запись вложенным ZIP-файлом
				boolean isZipFile = entryName.toLowerCase().endsWith(ZIP_FILE_EXTENSION);

				// An entry missing from the old archive is copied whole. A .zip entry is stored
				// with NO_COMPRESSION.
				if (compareEntry == null) {

					System.out.println(mLogPrefix + "NEW: " + entryName);

					//если в старом файле записи не оказалось -- добавим её в дельту
					//информация о записи
					out.setLevel(isZipFile ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
					// setLevel affects only entries started after it, so it must come before
					// putNextEntry.
					out.putNextEntry(new ZipEntry(DATA_FOLDER_PREFIX + entryName));

					IOUtil.copyZipEntryToStream(mNewZipFile, entry, out);

					out.closeEntry();

					newFiles++;

				} else if (isZipFile) {

					System.out.println(mLogPrefix + "NESTED ZIP: " + entryName);

					//опа, вложеный ZIP-файл, разбираем его
					out.setLevel(Deflater.NO_COMPRESSION);
					// A .zip entry present in both archives is never compared. It is always
					// replaced by a recursive delta, even when identical.
					out.putNextEntry(new ZipEntry(DATA_FOLDER_PREFIX + entryName));

					try (SelfDeletingTempFile newFile = new SelfDeletingTempFile("ZipDeltaCompressor_NewFile_", null); SelfDeletingTempFile oldFile = new SelfDeletingTempFile("ZipDeltaCompressor_OldFile_", null)) {

						//копируем файлы во временные файлы
						IOUtil.copyZipEntryToFile(mNewZipFile, entry, newFile);
						// Both copies go to temp files because ZipFile needs a file on disk. The
						// files are deleted when the try block ends.
						IOUtil.copyZipEntryToFile(mOldZipFile, compareEntry, oldFile);

						//и прогоняем дельту для них, помечая это в префиксе
						try (ZipDeltaMaker dc = new ZipDeltaMaker(oldFile, newFile, mConsideredAsUnchangedFilenamePrefix, mLogPrefix + "\t")) {
							// The inner stream writes into the open outer entry. finish() writes
							// the inner central directory without closing out; close() would close
							// the outer archive too.
							ZipOutputStream zos = new ZipOutputStream(out);
							dc.createDelta(zos);
							zos.finish();
						}
					}

					out.closeEntry();

					zipFiles++;

				} else {
					//определим -- не указано ли при вызове, что запись файла не вкладывать?
					if ((mConsideredAsUnchangedFilenamePrefix != null) && entryName.startsWith(mConsideredAsUnchangedFilenamePrefix)) {

						// A name with the prefix is listed as unchanged without reading its data.
						// The restorer copies it from the old archive, where it exists because
						// compareEntry was found.
						unchanged.append(entryName).append(System.lineSeparator());

						unchangedFiles++;

						continue;
					}

					//необходимо понять, чем отличается этот файл от пришедшего
					//Выбор способа хранения данных: в памяти или на диске -- в зависимости от размера записи
					try (SelfDeletingTempFile newFile = (entry.getSize() > MAX_THRESHOLD_FOR_DATA_IN_MEMORY) ? new SelfDeletingTempFile("ZipDeltaCompressor_NewFile_", null) : null) {
						// Entries over 100 MiB are buffered in a temp file and the rest in memory.
						// An unknown size (-1) goes to memory.
						byte[] newData = null;

						//непосредственно сравнение
						try (ZipEntryComparingInputStream ecis = new ZipEntryComparingInputStream(mNewZipFile, entry, mOldZipFile, compareEntry)) {

							//копируем данные во временный файл или в память
							if (newFile != null) {
								IOUtil.copyStreamToFile(ecis, newFile);
							} else {
								newData = IOUtil.readByteData(ecis);
							}

							// The flag is meaningful only after the stream has been read to the
							// end, which the copy above does.
							boolean isOK = ecis.areStreamsSame();

							if (isOK) {
								//и данные идентичны -- добавляем в файл неизменившихся файлов
								unchanged.append(entryName).append(System.lineSeparator());

								unchangedFiles++;

							} else {
								System.out.println(mLogPrefix + "CHANGED: " + entryName);

								//и данные различаются -- придётся добавить в дельту
								//информация о записи
								out.setLevel(Deflater.DEFAULT_COMPRESSION);
								// The whole new content is stored; no byte-level patch is made.
								out.putNextEntry(new ZipEntry(DATA_FOLDER_PREFIX + entryName));

								if (newFile != null) {
									IOUtil.copyFileToStream(newFile, out);
								} else {
									out.write(newData);
								}

								//закрываем эту запись-как бы файл
								out.closeEntry();

								changedFiles++;
							}
						}
					}
				}
			}
		}

		//сбрасываем данные в дельту
		out.setLevel(Deflater.DEFAULT_COMPRESSION);
		// The list is always written last, even when empty, and the restorer looks it up by name.
		// Inside a nested delta it ends that inner archive's entries.
		out.putNextEntry(new ZipEntry(UNCHANGED_FILE_NAME));
		//список неизменившихся файлов
		out.write(unchanged.toString().getBytes("UTF-8"));
		//закрываем эту запись
		out.closeEntry();

		out.flush();

		//выводим статистику
		System.out.println(mLogPrefix + "Folder statistics:");
		System.out.println(mLogPrefix + "  " + unchangedFiles + " unchanged files");
		System.out.println(mLogPrefix + "  " + changedFiles + " changed files");
		System.out.println(mLogPrefix + "  " + newFiles + " new files");
		System.out.println(mLogPrefix + "  " + zipFiles + " nested ZIP files");
	}

	/**
	 * Закрывает представления обоих ZIP-файлов.
	 */
	public void close() {

		try {
			// Each close is guarded separately, so any throwable from one does not skip the other.
			mNewZipFile.close();
		} catch (Throwable ex) {
		}
		try {
			mOldZipFile.close();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Возвращает MD5-сумму имён и размеров записей указанного zip-файла. Записи вложенных zip-файлов
	 * учитываются по отдельности.
	 *
	 * @param zipFile обкатываемый zip-файл
	 * @return md5-сумму
	 * @throws IOException
	 */
	public static String getEntriesDigest(ZipFile zipFile) throws IOException {

		// ключ - имя файла/папки в ZIP-файле
		// значение - размер файла/папки в ZIP-файле
		TreeMap<String, Long> entryToSizeMap = new TreeMap<>();

		// The TreeMap sorts by name, so the digest does not depend on entry order. The restorer
		// relies on this because it writes entries in a different order.
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
			ZipEntry sourceEntry = e.nextElement();

			String name = sourceEntry.getName();

			//проверяем, не вложенный ли это файл?
			if (name.toLowerCase().endsWith(ZIP_FILE_EXTENSION)) {

				//читаем его записи из потока
				try (ZipInputStream mis = new ZipInputStream(zipFile.getInputStream(sourceEntry))) {

					ZipEntry entry = null;
					while ((entry = mis.getNextEntry()) != null) {

						String entryName = entry.getName();

						//пометим в кэше, что это "вложено" и получим размер записи в этом вложеном ZIP
						calculateEntrySizeForDigest(mis, name + "/" + entryName, entryToSizeMap);
					}

				}

				continue;
			}

			try (InputStream iis = zipFile.getInputStream(sourceEntry)) {

				//обычная запись -- считаем её размер
				calculateEntrySizeForDigest(iis, name, entryToSizeMap);
			}
		}

		//наконец-то, делаем обкатку
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			for (String key : entryToSizeMap.keySet()) {

				Long size = entryToSizeMap.get(key);

				// Name and byte count are joined without a separator: entry "a.txt" with 5 bytes
				// contributes "a.txt5".
				String ds = key + size;

				digest.update(ds.getBytes("UTF-8"));
			}

			return Util.digestAsString(digest);

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// MD5 and UTF-8 are required on every Java platform, so their absence is treated as
			// fatal.
			throw new Error(e);
		}
	}

	/**
	 * Рассчитывает размер записи в кэше размеров записей архива.
	 *
	 * @param iis входной поток, содержащий данные
	 * @param entryName имя записи, результат рассчёта которой добавляется в кэш
	 * @param entryToSizeMap карта размеров записей, в неё будет попадать запись
	 * @throws IOException
	 */
	private static void calculateEntrySizeForDigest(InputStream iis, String entryName, TreeMap<String, Long> entryToSizeMap) throws IOException {

		// The sink discards everything; only the byte count of the copied data matters. Sizes come
		// from reading, not from entry headers.
		try (ByteCountingOutputStream os = new ByteCountingOutputStream(new OutputStream() {

			@Override
			public void write(int i) {
				//ничего не надо писать -- нужно только пересчитывать
			}
		})) {

			//копируем из входного в выходной поток
			IOUtil.copyStreams(iis, os);

			os.flush();

			// A repeated name overwrites the earlier size.
			entryToSizeMap.put(entryName, os.getmByteCount());
		}
	}

	/**
	 * Поток для пробежки по записи двух ZIP-файлов и определения их различий.
	 *
	 */
	private static class ZipEntryComparingInputStream extends InputStream {

		/** Основной поток */
		private InputStream mIn;

		/** Поток второй записи */
		private InputStream mCompareIn;

		/** Признак того, что обрабатываемые записи содержат одинаковые данные */
		private boolean mSame;

		/**
		 * Конструктор
		 *
		 * @param newZipFile представление первого (в нашем случае нового) ZIP-файла
		 * @param newEntry запись первого ZIP-файла
		 * @param oldZipFile представление второго (в нашем случае старого) ZIP-файла
		 * @param oldEntry запись второго ZIP-файла
		 * @throws IOException
		 */
		private ZipEntryComparingInputStream(ZipFile newZipFile, ZipEntry newEntry, ZipFile oldZipFile, ZipEntry oldEntry) throws IOException {

			//размер совпадает?
			mSame = newEntry.getSize() == oldEntry.getSize();

			// Different declared sizes mark the entries as different at once, and the old stream
			// is never opened.
			mIn = newZipFile.getInputStream(newEntry);

			if (mSame) {

				mCompareIn = oldZipFile.getInputStream(oldEntry);
			}
		}

		/** Представление последовательного чтения содержимого */
		public int read() throws IOException {

			// Bytes are compared one at a time, and once a mismatch is seen the flag stays false.
			// Bulk reads inherited from InputStream go through this method, so every byte is
			// checked. End of data (-1) on both sides counts as equal.
			int b1 = mIn.read();

			if (mSame) {
				int b2 = mCompareIn.read();

				mSame = b1 == b2;
			}

			return b1;
		}

		/** Закрытие файлов */
		public void close() throws IOException {

			mIn.close();

			// mCompareIn is null when the sizes differed.
			if (mCompareIn != null) {
				mCompareIn.close();
			}
		}

		/** Признак совпадения содержимого.*/
		public boolean areStreamsSame() {

			return mSame;
		}
	}
}
