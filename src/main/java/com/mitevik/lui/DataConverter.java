package com.mitevik.lui;

import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.dataConversion.ConversionErrorsException;
import com.mitevik.lui.dataConversion.ConverterBase;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.oracle.OracleThinDriverPlugin;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.JobDeliveryTableUpdateThread;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontList;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.function.Function;

import javax.crypto.Cipher;

/** this class implements the data conversion from an older version (store version found in the
 * store) to the current version.
 *
 * Each conversion step to a target version is done by a class named like "ToV18Converter" in the
 * package of <code>ConverterBase</code>. If no such class exists for a target version, no data
 * conversion is done for that step.
 *
 * <b>Note:</b> No synchronization is done, so nothing must use the store while the data conversion
 * is running.
 *
 */
public class DataConverter {

	/**
	 * the current store version. If the version found in the store is lower than this, then a data conversion will
	 * be started.
	 * @see #convert
	 */
	public static final int CURRENT_STORE_VERSION = 52;

	/**
	 * key for the entry in the store that stores the version the store is set to
	 */
	public static final String STORE_KEY_STORE_VERSION = "LUIMain.Version";

	/** prefix for keys used to store the timestamp at which the last data upgrade to a certain version was performed
	 */
	public static final String STORE_KEY_UPGRADE_TIMESTAMP_PREFIX = "LUIMain.UpgradeTimestamp.";

	/**
	 * key for entry used to store the timestamp at which a potentially lengthy data conversion was started.
	 * After successful completion of the conversion, this entry will be deleted.
	 * If a conversion fails with an exception, that exception is stored under {@link #STORE_KEY_CONVERSION_ERROR}.
	 */
	public static final String STORE_KEY_CONVERSION_START_TIMESTAMP = "LUIMain.conversionStartTimeStamp";

	/**
	 * key for entry that contains an exception object that has been thrown during a data conversion.
	 */
	public static final String STORE_KEY_CONVERSION_ERROR = "LUIMain.conversionError";

	private DataConverter() {
		// no objects shall be made with this class, all methods and variables are static
	}

	/** returns <b>true</b> if data in the store is already of the current version (determined by store version), else returns <b>false</b>.
	 */
	public static boolean isCurrentVersion() throws ZXObjectStoreException {
		Integer storeVersion = (Integer) LUIMain.getStore().get(STORE_KEY_STORE_VERSION);
		// Null, which means an empty store, counts as not current.
		return storeVersion != null && (storeVersion == CURRENT_STORE_VERSION);
	}

	/** converts the store data step by step from the version found in the store to the current version.
	 * An empty store is simply marked as the current version.
	 * @throws ZXObjectStoreException
	 * @throws ConversionErrorsException
	 * @throws IOException
	 * @throws InternalServerException
	 * @throws SQLException (if call to initialize database tables fails)
	 */
	public static void convert() throws InternalServerException, IOException, ConversionErrorsException, ZXObjectStoreException, SQLException {
		BackupAwareFileObjectStore store = LUIMain.getStore();
		Integer storeVersion = (Integer) store.get(DataConverter.STORE_KEY_STORE_VERSION);

		if (storeVersion == null) {
			// store doesn't have any data in it (= new store)
			storeVersion = CURRENT_STORE_VERSION;
			// A new store is stamped with the current version, and as upgraded now to each version whose upgrade
			// time isAfterUpgrade() and the isTimestampAfter... methods ask for: all its data is of the current version.
			long now = System.currentTimeMillis();
			for (int version = 31; version <= CURRENT_STORE_VERSION; version++) {
				store.put(DataConverter.STORE_KEY_UPGRADE_TIMESTAMP_PREFIX + version, now);
			}
			store.put(DataConverter.STORE_KEY_STORE_VERSION, storeVersion);
			LUIMain.sLogger.log("Found empty store, no data conversion performed");
		}

		// initialize database tables for the version found in the store
		DBUtil.initDatabaseTables(storeVersion);

		if (storeVersion == CURRENT_STORE_VERSION) {
			LUIMain.sLogger.log("Data in current version V" + CURRENT_STORE_VERSION + " found, ready for production.");
		}
		else if (storeVersion < 15 || storeVersion > CURRENT_STORE_VERSION) {
			throw new InternalServerException("Unsupported store version found, cannot start: " + storeVersion);
		}
		else {
			// store storeVersion is < CURRENT_STORE_VERSION, so we start a conversion
			Throwable conversionException = null;
			try {
				// Written before the first step, so the entry remains in the store if the process
				// dies during the conversion.
				store.put(STORE_KEY_CONVERSION_START_TIMESTAMP, System.currentTimeMillis());
				try {
					LUIMain.sLogger.log("Converting data to current version V" + CURRENT_STORE_VERSION + ", please wait...");
					JobCache jobCache = LUIMain.getJobCache();
					sDataConversionVersion = storeVersion;
					while (sDataConversionVersion < CURRENT_STORE_VERSION) {
						int targetVersion = sDataConversionVersion+1;
						String vString = String.valueOf(targetVersion);
						if (targetVersion < 10) {
							vString = "0" + vString; // for instance make sure we have "ToV01Converter" etc.
						}

						// Example: from store version 17 the next target is 18, so "<package of
						// ConverterBase>.ToV18Converter" is loaded. Target 9 gives
						// "ToV09Converter".
						String converterName = "ToV" + vString + "Converter";
						Class<?> converterClass = null;
						try {
							// A missing class is not an error. The version is still raised by one
							// for this step.
							converterClass = Class.forName(ConverterBase.class.getPackage().getName() + '.' + converterName);
						} catch (ClassNotFoundException cnfe) {
							// no class for converter compiled in, so there's no conversion to be done
							LUIMain.sLogger.log("V" + sDataConversionVersion + "->V" + targetVersion + ": No data converter " + converterName + " found. (This is normal and usually means that no data conversion is necessary)");
						}
						if (converterClass != null) {
							try {
								// Each converter needs an accessible no-argument constructor, and
								// is passed the source version, not the target.
								Constructor<?> c = converterClass.getDeclaredConstructor();
								((ConverterBase)c.newInstance()).convert(sDataConversionVersion);
							} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
								// Only the constructor runs reflectively here. Exceptions thrown
								// by convert() itself pass through unwrapped.
								throw new InternalServerException("Error during data conversion", e);
							}
						}

						// store timestamp before setting version
						store.put(DataConverter.STORE_KEY_UPGRADE_TIMESTAMP_PREFIX + targetVersion, System.currentTimeMillis());
						// The version is written only after the step's converter has run, so if
						// the process stops mid-loop, the next start resumes at the step that did
						// not finish.
						store.put(DataConverter.STORE_KEY_STORE_VERSION, targetVersion);
						// reset job cache between versions
						jobCache.reset();
						// Tables are initialised for each intermediate version, so the next
						// converter sees the schema of the version it converts from.
						DBUtil.initDatabaseTables(targetVersion);
						sDataConversionVersion++;
					}
				} catch (Throwable e) {
					conversionException = e;
					throw e;
				} finally {
					sDataConversionVersion = Integer.MAX_VALUE;

					// switch off legacy join mode after the conversion
					SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
					if (dbPlugin instanceof OracleThinDriverPlugin) {
						((OracleThinDriverPlugin)dbPlugin).setLegacyJoinMode(false);
					}
				}
			} finally {
				LUIMain.getSystemDatabaseMonitor().setDataConversionPending(false);

				// A failure to record the outcome is only logged, so it cannot replace the
				// exception already propagating from the conversion.
				try {
					if (conversionException == null) {
						store.delete(STORE_KEY_CONVERSION_START_TIMESTAMP);
					} else {
						store.put(STORE_KEY_CONVERSION_ERROR, conversionException);
					}
				} catch (RuntimeException | Error | ZXObjectStoreException e) {
					LUIMain.sLogger.log("Error in conversion: " + Util.getStackTrace(e));
				}
			}
		}

		// data tables may have just been created
		JobDeliveryTableUpdateThread.initBusyFlag();
	}

	/** decrypts an old-style hosted recipient password.
	 * @param cipb hex-encoded string with the cipher password (OR binary string if it is not hex-encoded)
	 * @param cipher the Cipher object to use in decoding
	 * @return decoded user password as ordinary string
	 * @throws InternalServerException on error
	 */
	public static String decryptOldStyleHostedRecipientPassword(String cipb, Cipher cipher) throws InternalServerException {
		byte[] cipherBytes;
		try {
			byte[] cipherTextArray = null;
			// Even-length input is tried as hex: "4a3f" becomes {0x4A, 0x3F}. Odd-length input is
			// read as ISO-8859-1, one byte per character. An empty string gives an empty array.
			if (cipb.length()%2 == 0) { // assume hex encoding (if it is coded at all)
				try {
					cipherTextArray = new byte[cipb.length() / 2];
					for (int i = 0; i < cipherTextArray.length; i++) {
						// Two hex digits give 0 to 255, and the cast stores values above 127 as
						// negative bytes: "ff" becomes -1.
						cipherTextArray[i] = (byte)(Integer.parseInt(cipb.substring(2*i, (2*i)+2), 16) & 0xFF);
					}
				}
				catch (NumberFormatException formatException) {
					// not a number, so fall back to binary
					cipherTextArray = cipb.getBytes("ISO8859_1");
				}
			} else {
				// binary. Take bytes as they are
				cipherTextArray = cipb.getBytes("ISO8859_1");
			}
			cipherBytes = cipher.doFinal(cipherTextArray);
		} catch (Exception commonCipherException) {
			throw new InternalServerException("Error decrypting member password", commonCipherException);
		}
		// The decrypted bytes are read as UTF-8.
		return new String(cipherBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Integer.MAX_VALUE means no conversion is running. During convert() this holds the version
	 * the data currently has, which is the source version of the step in progress. It is set back
	 * to MAX_VALUE in a finally block on both success and failure.
	 */
	private static int sDataConversionVersion = Integer.MAX_VALUE;
	/**
	 * Outside a conversion this returns Integer.MAX_VALUE, so a caller's test such as "version <
	 * 40" is false unless a conversion step older than that is in progress.
	 */
	public static int getDataConversionVersion() {
		return sDataConversionVersion;
	}

	/** converts old HUB registry entries and ini settings to the current form, if the conversion flags
	 * "hubPluginConversion6ToCurrent" or "hubPluginConversion25ToCurrent" are set in the HUB registry.
	 *
	 * @throws ZXRemoteException
	 * @throws ZXObjectStoreException
	 * @throws RemoteException
	 * @throws IOException if lui.ini cannot be written
	 */
	public static void convertHubRegEntries() throws ZXObjectStoreException, ZXRemoteException, RemoteException, IOException {
		HUBRegLocal weReg = LUIMain.getHubRegistry();
		// The flag is deleted only at the end of this block. If anything fails earlier, the whole
		// block runs again on the next call.
		if (weReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.make("hubPluginConversion6ToCurrent")) != null) {
			Vector<HUBReg.Key> keyVector = new Vector<>();
			keyVector.add(HUBReg.Key.APPLICATION);
			// APPLICATION comes first in keyVector. The cleanup loop below depends on this to pick
			// up the application values before it compares user and group keys.
			keyVector.addAll(weReg.getSubkeys(HUBReg.Key.USER));
			keyVector.addAll(weReg.getSubkeys(HUBReg.Key.GROUP));

			// 1) write missing access URLs and/or Tracking URLs to registry on all levels based on the old ini settings
			String hostName = LUIMain.getHostName();
			String extHostname = LUIMain.sIniValues.getIniString("ExternalHostName", null);
			String extHostPort = LUIMain.sIniValues.getIniString("ExternalHTTPPort", null);
			boolean extHTTPs = LUIMain.sIniValues.getIniBoolean("ExternalProtocolIsHTTPS", false);

			// && binds tighter than ||, so the port is dropped for https with 443 or http with 80.
			if (extHTTPs && "443".equals(extHostPort)  || !extHTTPs && "80".equals(extHostPort)) {
				// default port of the protocol, so no explicit port is needed
				extHostPort = null;
			}

			if (extHostname != null || extHostPort != null || extHTTPs) {
				// only do this if external values are given
				String hostNameAndPort = ( extHostname != null ? extHostname : hostName ) + ( extHostPort != null ? ":" + extHostPort : "") ;
				for (HUBReg.Key keyOfCurrentIteration : keyVector) {
					// LUI host settings
					String entryContent = (String) weReg.get(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL);
					if (extHTTPs) {
						if (entryContent != null) {
							// change http to https and add port if one is given
							weReg.put(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL, "https://" + entryContent.substring(7) + (extHostPort != null ? ":" + extHostPort : "") );
						} else {
							weReg.put(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL, "https://" + hostNameAndPort);
						}
					} else {
						// https not set, only check for ports
						if (extHostPort != null) {
							if (entryContent != null) {
								// An existing value keeps its scheme and host, and the port is
								// appended as is.
								weReg.put(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL, entryContent + ":" + extHostPort);
							} else {
								weReg.put(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL, "http://" + hostNameAndPort);
							}
						} else {
							// no https and no port but hostName was set.
							if (entryContent == null) {
								weReg.put(keyOfCurrentIteration, HUBReg.Entry.LUI_ACCESS_URL, "http://" + hostNameAndPort);
							}
						}
					}

					// Subscribers settings
					entryContent = (String) weReg.get(keyOfCurrentIteration, HUBReg.Entry.SUBSCRIBERS_URL);
					if (extHTTPs) {
						if (entryContent != null) {
							// Unlike the LUI access URL, no port is appended to an existing
							// subscribers URL.
							weReg.put(keyOfCurrentIteration, HUBReg.Entry.SUBSCRIBERS_URL, "https://" + entryContent.substring(7));
						} else {
							weReg.put(keyOfCurrentIteration, HUBReg.Entry.SUBSCRIBERS_URL, "https://" + hostNameAndPort);
						}
					} else if (entryContent == null) {
						// value not set, use hostName
						weReg.put(keyOfCurrentIteration, HUBReg.Entry.SUBSCRIBERS_URL, "http://" + hostNameAndPort);
					}
				}
			}

			// also do the Hub admin and tracking variables
			extHostname = LUIMain.sIniValues.getIniString("HubExternalHostName", null);
			extHostPort = LUIMain.sIniValues.getIniString("HubExternalHTTPPort", null);
			extHTTPs = LUIMain.sIniValues.getIniBoolean("HubExternalProtocolIsHTTPS", false);
			if (extHTTPs && "443".equals(extHostPort) || !extHTTPs && "80".equals(extHostPort)) {
				// default port of the protocol, so no explicit port is needed
				extHostPort = null;
			}
			// The admin URL is written only at the application level.
			if (extHostname != null || extHostPort != null || extHTTPs) {
				String newKeyContent = extHTTPs ? "https://" : "http://";
				newKeyContent += ( extHostname != null ? extHostname : hostName ) + ( extHostPort != null ? ":" + extHostPort : "") ;
				weReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.HUB_ACCESS_URL_ADMIN, newKeyContent);
			}

			extHTTPs = LUIMain.sIniValues.getIniBoolean("TrkExternalProtocolIsHTTPS", false);
			if (extHTTPs) {
				for (HUBReg.Key keyOfCurrentIteration : keyVector) {
					String entryContent = (String) weReg.get(keyOfCurrentIteration, HUBReg.Entry.TRACKING_URL);
					if (entryContent != null){
						// Only the scheme of an existing tracking URL is changed. Host and port
						// are kept.
						weReg.put(keyOfCurrentIteration, HUBReg.Entry.TRACKING_URL, "https://" + entryContent.substring(7));
					}
				}
			}

			// now 2) clean up redundant settings.
			// values that match the value of the application level (or the default) are deleted
			String higherFolderValue = "http://" + hostName;
			// This becomes a baseline only when the application key provides a tracking URL.
			String higherFolderTrackingValue = null;
			for (HUBReg.Key key : keyVector) {
				String entryContent = (String) weReg.get(key, HUBReg.Entry.LUI_ACCESS_URL);

				if (!HUBReg.Key.APPLICATION.equals(key)) {
					String entryValueSubsc = (String) weReg.get(key, HUBReg.Entry.SUBSCRIBERS_URL);
					// This is compared with this level's LUI access URL, read before any delete
					// below, or with the inherited value when the level has none.
					if (entryValueSubsc != null && Util.areObjectsEqual(entryValueSubsc, entryContent != null ? entryContent :higherFolderValue )) {
						weReg.delete(key, HUBReg.Entry.SUBSCRIBERS_URL);
					}
				}

				if (entryContent != null) {
					if (Util.areObjectsEqual(entryContent,higherFolderValue)) {
						// LUI_ACCESS_URL matches what would be taken automatically -> delete it
						weReg.delete(key, HUBReg.Entry.LUI_ACCESS_URL);
					} else if (HUBReg.Key.APPLICATION.equals(key)) {
						// Only the application level changes the baseline. User and group values
						// are compared with the application value, never with each other.
						higherFolderValue = entryContent;
					}
				}

				entryContent = (String) weReg.get(key, HUBReg.Entry.TRACKING_URL);
				if (entryContent != null) {
					if (Util.areObjectsEqual(entryContent,higherFolderTrackingValue)) {
						// TRACKING_URL matches what would be taken automatically -> delete it
						weReg.delete(key, HUBReg.Entry.TRACKING_URL);
					} else if (HUBReg.Key.APPLICATION.equals(key)) {
						higherFolderTrackingValue = entryContent;
					}
				}
			}
			// now remove the converted values from the ini settings
			LUIMain.sIniValues.remove("ExternalHostName");
			LUIMain.sIniValues.remove("ExternalHTTPPort");
			LUIMain.sIniValues.remove("ExternalProtocolIsHTTPS");
			LUIMain.sIniValues.remove("HubExternalHostName");
			LUIMain.sIniValues.remove("HubExternalHTTPPort");
			LUIMain.sIniValues.remove("HubExternalProtocolIsHTTPS");
			LUIMain.sIniValues.remove("TrkExternalProtocolIsHTTPS");
			// The ini file is saved before the flag is deleted, so a failure here leaves the flag
			// set.
			LUIMain.sIniValues.store();
			weReg.delete(HUBReg.Key.APPLICATION, HUBReg.Entry.make("hubPluginConversion6ToCurrent"));
		} // this was 6ToCurrent

		// convert the old font definitions from the HUB registry to font lists in the LUI registry
		if (weReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.make("hubPluginConversion25ToCurrent")) != null) {
			// Reads the old font map of one key, deletes it, and returns null when there was none
			// or nothing usable. Because of the delete, a second call for the same key returns
			// null.
			Function<HUBReg.Key,FontList> fontListSupplier = key -> {
                // take existing value and build up new one
                HUBReg.Entry oldEntry = HUBReg.Entry.make("fonts_definition");
                @SuppressWarnings("unchecked") LinkedHashMap<String, String> old = (LinkedHashMap<String, String>) weReg.get(key, oldEntry);
                if (old != null) {
                    Vector<FontDefinition> fontlistDef = new Vector<>();
                    for (String fontname : old.keySet()) {
                        // Example: the map key "'Open Sans', Arial, sans-serif" becomes [Open
                        // Sans, Arial, sans-serif]. The primary name is "Open Sans", and if
                        // "sans-serif" maps to a group, the fallback names are "Arial".
                        Vector<String> entry = Util.splitSimple(fontname, ',');
                        // Both quote kinds and surrounding blanks are removed. Empty parts are
                        // dropped, so a key made only of commas and quotes yields no definition.
                        entry.replaceAll(oldValue -> oldValue.replace("\"", "").replace("'", "").trim());
                        entry.removeIf(String::isEmpty);
                        // first entry is the primary name, the last generic family name found is the fallback
                        if (!entry.isEmpty()) {
                            String primaryName = entry.remove(0);
                            String fallbackNames = null;
                            FontDefinition.Fallback fallbackGroup = null;
                            // The search runs from the end and stops at the first match. Only that
                            // name is removed, and any other generic names stay in fallbackNames.
                            for (int xx = entry.size() - 1; fallbackGroup == null && xx >= 0; xx--) {
                                fallbackGroup = FontDefinition.Fallback.getFromCssName(entry.get(xx));
                                if (fallbackGroup != null) {
                                    entry.remove(xx);
                                }
                            }
                            if (fallbackGroup == null) {
                                // try from primary name
                                fallbackGroup = FontDefinition.Fallback.getFromCssName(primaryName);
                            }
                            if (fallbackGroup == null) {
                                // worst case: set to default
                                fallbackGroup = FontDefinition.Fallback.SERIF;
                            }
                            if (!entry.isEmpty()) {
                                fallbackNames = Util.collectionToSeparatedList(entry, ",");
                            }
                            FontDefinition def = new FontDefinition(primaryName, fallbackNames, fallbackGroup);
                            fontlistDef.add(def);
                        }
                    }
                    // delete old value
                    try {
                        // The old entry is deleted even when no definition could be built. A
                        // failed delete is only logged and the conversion goes on.
                        weReg.delete(key, oldEntry);
                    } catch (ZXObjectStoreException | ZXRemoteException e) {
                        LUIMain.sLogger.logAndNotify("Error deleting value from HUB registry: " + Util.getStackTrace(e));
                    }
                    if (!fontlistDef.isEmpty()) {
                        return new FontList(fontlistDef);
                    }
                }
                return null;
            };

			// the application value is used for all scopes without their own value
			FontList applicationFoundAndPut = fontListSupplier.apply(HUBReg.Key.APPLICATION);
			LUIReg luiReg = LUIMain.getRegistry();
			@SuppressWarnings("unchecked") Vector<HUBReg.Key> scopeKeys = (Vector<HUBReg.Key>) (Vector) LUIMain.getAccountValidator().getScopeKeys();
			for (HUBReg.Key key : scopeKeys) {
				FontList value = fontListSupplier.apply(key);
				if (value == null) {
					value = applicationFoundAndPut;
				}
				if (value != null) {
					LUIReg.Entry e = LUIReg.Entry.make(key.getLastSubkey());
					// Group scopes and all other scopes are stored under separate subkeys of
					// FONTS_DEFINITION.
					if ( HUBReg.Key.GROUP.isParentOf(key.mName)) {
						luiReg.put(LUIReg.Key.FONTS_DEFINITION.subkeyForGroup(), e, value);
					} else {
						// for all other scopes
						luiReg.put(LUIReg.Key.FONTS_DEFINITION.subkeyForSingle(), e, value);
					}
				}
			}
			// Deleted only after all scopes are written.
			weReg.delete(HUBReg.Key.APPLICATION, HUBReg.Entry.make("hubPluginConversion25ToCurrent"));
		}
	}

	public static void convertImportedJobToCurrentVersion(MailJob job, int archiveVersion, Connection con) {
		assert archiveVersion >= 0 : "Archive version must not be negative";
		assert archiveVersion <= CURRENT_STORE_VERSION : "Archive version must not be newer than current version";
		// These asserts are checked only when assertions are enabled. Without them, a version from
		// 9 to 50 other than 50 ends in the Error below.
		assert archiveVersion < 9 || archiveVersion > 50 : "Archive version must not be in range 9-50 that was never used";

		// archive versions up to 8 are handled like version 50
		final int usedArchiveVersion = archiveVersion <= 8 ? 50 : archiveVersion;
		try {
			switch (usedArchiveVersion) {
				case 50:
					// jobs of version 50 need the conversion to V51
					try {
						job.convertToV51(LUIMain.getJobCache(), con);
						job.setModified();
						return;
					} catch (MessageForUserException | DropInElementCache.DropInReplacementException | MailJobSummary.MailJobSummaryNotFoundException | SQLException | InternalServerException | InvalidRecursiveReplacementException | ZXObjectStoreException e) {
						throw new ImportedJobConversionException(e);
					}
				// Versions not listed here reach the default branch and the Error below, so each
				// new current version needs its own case.
				case 51:
				case 52:
					return;
				default:
					break;
			}
		}
		catch (ImportedJobConversionException e) {
			LUIMain.sLogger.logAndNotify("Error during conversion of job " + job.getmID() + ". Job remains as is. Reason:\r\n" + Util.getStackTrace(e.getCause()));
			return;
		}
		catch (Error | RuntimeException re) { // errors likely to indicate a problem, e.g. NPE or ISE
			LUIMain.sLogger.logAndNotify("Error during conversion of job " + job.getmID() + ". Job remains as is. Reason:\r\n" + Util.getStackTrace(re));
			return;
		}
		// This Error is outside the try block, so it is not caught by the handlers above.
		throw new Error("Unexpected store version from archive:" + usedArchiveVersion + " (" + archiveVersion + ")");
	}

	/**
	 * returns the UNIX time in milliseconds of the given version's last upgrade or <b>null</b> if store doesn't have any data of that version or if the upgrade wasn't yet completed.
	 * @param version upgrade target version
	 * @return milliseconds of the upgrade (UNIX time, see {@link System#currentTimeMillis()}) or <b>null</b> if no value is available
	 * @throws UnsupportedOperationException if called for any version prior to version 31
	 */
	public static @Nullable Long getUpgradeTimestamp(int version) {
		if (version < 31) {
			throw new UnsupportedOperationException("Must not call this method with any version prior to version 31");
		}
		try {
			// Null when the key is absent. A read failure is logged and also returns null, so
			// callers treat it as "no upgrade".
			return (Long)LUIMain.getStore().get(STORE_KEY_UPGRADE_TIMESTAMP_PREFIX + version);
		}
		catch (ZXObjectStoreException e) {
			LUIMain.sLogger.logAndNotify("Error reading from luidata folder: " + Util.getStackTrace(e));
			return null;
		}
	}

	/**
	 * returns <b>true</b> if the timestamp of the given version's last upgrade is not newer than 'timestamp'.
	 * Always returns <b>false</b> if store doesn't have any data of that version or if the upgrade wasn't yet completed.
	 * @param version upgrade target version
	 * @param timestamp timestamp (UNIX time, see {@link System#currentTimeMillis()})
	 * @return <b>true</b> if the given timestamp is at or after the version's upgrade,<br>
	 * <b>false</b> if it is before, or if no upgrade of the target version has occurred yet or it didn't complete.
	 * @throws UnsupportedOperationException if called for any version prior to version 31
	 */
	public static boolean isAfterUpgrade(int version, long timestamp) {
		Long upgradeTimestamp = getUpgradeTimestamp(version);
		// Equal times count as after: an upgrade at 1000 ms and a timestamp of 1000 ms gives true.
		return upgradeTimestamp != null && timestamp >= upgradeTimestamp;
	}

	/** returns whether a given data creation time is after the upgrade to version 49 */
	public static boolean isTimestampAfterUpgradeToMobileReportingSupport(long timestamp) {
		Long upgradeTimestamp = getUpgradeTimestamp(49);
		return upgradeTimestamp != null && timestamp >= upgradeTimestamp;
	}

	/** returns whether a given data creation time is after the last upgrade */
	public static boolean isAfterLastUpgrade(long timestamp) {
		return isAfterUpgrade(CURRENT_STORE_VERSION, timestamp);
	}

	/** returns whether a given data creation time is after the upgrade to version 31  */
	public static boolean isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(long timestamp) {
		return isAfterUpgrade(31, timestamp);
	}

	public static boolean isTimestampAfterUpgradeToUniqueAnonymousTracking(long timestamp) {
		return isAfterUpgrade(36, timestamp);
	}

	public static boolean isTimestampAfterUpgradeToUnsubscribeTrackingEvents(long timestamp) {
		return isAfterUpgrade(37, timestamp);
	}

	/** returns whether a given data creation time is after the upgrade to version 39 (if <code>rightAfterBounceInfoDecision</code> is set) or else to version 43 */
	public static boolean isTimestampAfterUpgradeToBounceInfoInDeliveryStatsTable(long timestamp, boolean rightAfterBounceInfoDecision) {
		// true checks version 39, false checks version 43.
		return isAfterUpgrade(rightAfterBounceInfoDecision ? 39 : 43, timestamp);
	}

	public static boolean isTimestampAfterUpgradeToMandatoryUnsubscribeURLDropIn(long timestamp) {
		return isAfterUpgrade(51, timestamp);
	}


	/**
	 * A private checked wrapper, so that expected conversion failures are logged apart from Error
	 * and RuntimeException.
	 */
	private static class ImportedJobConversionException extends Exception {
		private ImportedJobConversionException(Throwable t) {
			super(t);
		}
	}
}
