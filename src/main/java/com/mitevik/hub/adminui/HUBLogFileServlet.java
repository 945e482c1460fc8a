/*
 * Serves the hub's log files through the download log servlet. An application log chosen by date
 * is handled by the superclass. A backup report chosen by ID is read from the hub log folder and
 * rendered here as a collapsible HTML table. getValuesFromRequest drops the backup ID whenever a
 * date is present, so getLogFiles and printHTMLLogEntries both take the date path in that case. A
 * backup report is a one-file list that printHTMLLogEntries checks and then streams line by line,
 * either grouped into blocks by marker text or, with a search string, as matching lines with
 * collapsible runs of non-matching ones.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.servlet.CollapseBlockIconServlet;
import com.mitevik.lib.servlet.DownloadLogFileServlet;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HUBLogFileServlet extends DownloadLogFileServlet {
	/**
	 * Resolved once when the class loads; the trailing separator lets file names be appended
	 * directly, as getApplicationLogFilePath and getLogFiles do.
	 */
	private static final String LOG_FILE_FOLDER = RegistryHub.getLogFolder().getAbsolutePath() + File.separator; 
	
	/**
	 * Its name "backup" is the request key for the backup report ID, looked up through
	 * BACKUP_ID.mName everywhere in this class.
	 */
	private static final TextControl BACKUP_ID = new TextControl("backup", "Backup ID:", null, 8, 20);
	
	public HUBLogFileServlet() {
		// The controls handed to the superclass, with BACKUP_ID placed between the date control
		// and the search string.
		super(new InputControl[] { PASSWORD, APPLICATION_LOG_DATE, BACKUP_ID, SEARCH_STRING });
	}

	public String getPassword() {
		return RegistryHub.getRemoteAdminPassword();
	}

	public void logMessage(String message) {
		RegistryHub.sLogger.log(message);
	}

	@Override
	protected Hashtable<String, String> getValuesFromRequest(HttpServletRequest request) {
		Hashtable<String, String> values = super.getValuesFromRequest(request);
		
		// A date takes priority, so a request carrying both a date and an ID is treated as a plain
		// application log request.
		if (values.containsKey(APPLICATION_LOG_DATE.mFromName)) {
			// backup id not relevant
			values.remove(BACKUP_ID.mName);
		}
		
		return values;
	}
	
	@Override
	protected void printBackgroundStyles(PrintWriter writer) {
		super.printBackgroundStyles(writer);

		writer.println(".bgC0 { background-color: #CCF4CC; }");
		writer.println(".bgC1 { background-color: #F4CCFA; }");
		writer.println(".bgC2 { background-color: #CCF4FA; }");
	}
	
	/**
	 * Generates collapsible HTML log entries.
	 * 
	 * @param pw  output writer 
	 * 
	 * @param fileList  list of log files to print
	 * 
	 * @param inputs  values we got from the HTTP request
	 * 
	 * @param response  the HTTP response
	 * 
	 * @param imageServletPath  the path to where the collapse images can be obtained
	 * 
	 * @throws IOException if some I/O error occurred
	 */
	@Override
	protected void printHTMLLogEntries(PrintWriter pw, Vector<File> fileList, Hashtable<String, String> inputs, HttpServletResponse response, String imageServletPath) throws IOException {
		// Because getValuesFromRequest already removed the ID when a date is present, this branch
		// covers every request that has a date.
		if (inputs.containsKey(APPLICATION_LOG_DATE.mFromName)) {
			super.printHTMLLogEntries(pw, fileList, inputs, response, imageServletPath);
			return;
		}
		
		if (!inputs.containsKey(BACKUP_ID.mName)) {
			pw.println("<div class=\"noLog\">Neither log file date nor backup id specified.</div>");
			return;
		}
		
		// Reached only without a date, so the list is the one-element list getLogFiles built from
		// the backup ID.
		File backupLogFile = fileList.get(0);
		if (!backupLogFile.exists()) {
			pw.println("<div class=\"noLog\">Backup log file <b>&quot;" + backupLogFile.getName() + "&quot;</b> does not exist.</div>");
			return;
		}

		if (!backupLogFile.isFile()) {
			pw.println("<div class=\"noLog\">Backup log file <b>&quot;" + backupLogFile.getName() + "&quot;</b> is not a file.</div>");
			return;
		}

		logMessage("Remote access to backup log: " + backupLogFile.getPath());

		// Both streams are closed by try-with-resources; InputStreamReader decodes with the
		// platform default charset.
		try (InputStream in = new FileInputStream(backupLogFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in))
				) {
			String searchString = inputs.get(SEARCH_STRING.mName);
			// Search text switches the rendering from marker-based grouping to search
			// highlighting.
			if (searchString != null) {
				printHighlightedSearchStrings(pw, reader, imageServletPath, searchString);
			} else {
				printCollapsedComponents(pw, reader, imageServletPath);
			}
		} catch (IOException ex) {
			logMessage("Unable to serve request for backup log file: " + Util.getStackTrace(ex));
			// A read failure is logged with its stack trace and answered with status 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	protected String getApplicationLogFilePath(String date) {
		// For a date value "X" this yields LOG_FILE_FOLDER followed by "HUB-X.log".
		return LOG_FILE_FOLDER + "HUB-" + date + ".log";
	}

	protected String getDownloadLogFileName(Hashtable<String, String> inputs) {
		// The backup ID wins; ID "17" gives "backupReport_17.txt".
		if (inputs.get(BACKUP_ID.mName) != null) {
			return "backupReport_" + inputs.get(BACKUP_ID.mName) + ".txt";
		}

		// With from "A" and to "B" the name is "HUB-A-B.log"; without a to value it is
		// "HUB-A.log".
		if (inputs.get(APPLICATION_LOG_DATE.mToName) != null) {
			return "HUB-" + inputs.get(APPLICATION_LOG_DATE.mFromName) + "-" + inputs.get(APPLICATION_LOG_DATE.mToName) + ".log";
		}

		return "HUB-" + inputs.get(APPLICATION_LOG_DATE.mFromName) + ".log";
	}
	
	@Override
	protected Vector<File> getLogFiles(Hashtable<String, String> inputs) {
		if (!inputs.containsKey(APPLICATION_LOG_DATE.mFromName)) {
			String backupId = inputs.get(BACKUP_ID.mName);
			if (backupId != null) {
				Vector<File> list = new Vector<File>();
				// File.getName keeps only the last path component, so separators inside the ID
				// cannot place the file outside LOG_FILE_FOLDER.
				String backupFileName = new File("backupReport_" + backupId + ".txt").getName();
				list.add(new File(LOG_FILE_FOLDER + backupFileName));
				return list;
			}
		}

		// Any request with a date, or with neither input, falls through to the superclass.
		return super.getLogFiles(inputs);
	}

	
	/**
	 * Groups backup report lines into blocks that open at a header line (successful node, external
	 * process or failed node). Each header is its own row, and the block opens on the next line.
	 * Two lines are kept in view, line1 being printed and line2 read ahead, so a block can be
	 * closed on its last row.
	 */
	private void printCollapsedComponents(PrintWriter pw, BufferedReader reader, String imageServletPath) throws IOException {
		final int STYLE_HIGHLIGHT = 2;
		
		String line2 = reader.readLine();
		if (line2 == null) {
			return;
		}
		// Flags for the read-ahead line; each loop pass shifts them onto line1 before reading a
		// new line2.
		boolean isStart2Failed = isStartOfFailedNode(line2);	// project backup was not completed successfully
		boolean isStart2External = isStartOfExternalProcess(line2);	// external process started
		boolean isStart2Successful = isStartOfSuccessfulNode(line2);	// node/project backup completed with success
		boolean inSuccessfulBlock = false;
		boolean inExternalBlock = false;
		boolean inFailedBlock = false;
		// Both counters start at -1, so the first increment yields 0.
		int lineCount = -1;
		int blockCount = -1;
		boolean justClosedBlock = false;	// true right after a block header line was printed
		
		pw.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

		while (line2 != null) {
			// shift line buffer and start-of-block trackers:
			String line1 = line2;
			boolean isStart1Failed = isStart2Failed;
			boolean isStart1External = isStart2External;
			boolean isStart1Successful = isStart2Successful;

			// read the next line and fill its start-of-block trackers:
			line2 = reader.readLine();
			isStart2Failed = line2 != null && isStartOfFailedNode(line2);
			isStart2External = line2 != null && isStartOfExternalProcess(line2);
			isStart2Successful = line2 != null && isStartOfSuccessfulNode(line2);
			
			if (isStart1Successful || isStart1External || isStart1Failed) {
				// line1 is the header line of a new block
				
				if (isStart1Successful) {
					// successful node found, set successful block handling
					inSuccessfulBlock = true;
					inExternalBlock = false;
					inFailedBlock = false;
					
				} else if (isStart1External) {
					// external process found, set external block handling
					inSuccessfulBlock = false;
					inExternalBlock = true;
					inFailedBlock = false;
				    
				} else {
					// failed node found, set failed block handling
					inSuccessfulBlock = false;
					inExternalBlock = false;
					inFailedBlock = true;
				}
				
				++blockCount;
				
				String blockHighlight = null;
				
				if (inSuccessfulBlock) {
					// Successful blocks cycle through the three colours from
					// printBackgroundStyles: blockCount 0, 1, 2, 3 give bgC0, bgC1, bgC2, bgC0.
					blockHighlight = "bgC" + (blockCount % 3);
				} else {
					// Only the header advances lineCount, so every line of an external or failed
					// block reuses the header's background class.
					++lineCount;
					blockHighlight = getRowBackgroundClass(lineCount % 2 == 0, false);
				}
				
				pw.println("<tr class=\"" + blockHighlight + "\">");
				pw.println(CollapseBlockIconServlet.getIconCell(null, blockCount, imageServletPath));
				pw.println(CollapseBlockIconServlet.getTextCell(null, (isStart1Failed ? "error" : "message"), Util.createHTMLLinebreaks(line1, true)));
				pw.println("</tr>");
	     
				justClosedBlock = true;
				
			} else {
				boolean singleBlock = false;	// close the block after this line
				CollapseBlockIconServlet.Icon collapseIcon = null;
				
				String lineBehavior = "message";
				
				if (isBackupError(line1)) {
					lineBehavior = "error";
				}
				
				String lineHighlight;
				
				if (justClosedBlock) {
					// first line inside the block
					
					justClosedBlock = false;

					lineHighlight = (inSuccessfulBlock ? ("bgC" + (blockCount % 3)) : getRowBackgroundClass(lineCount % 2 == 0, false));
					
					// The collapsible block opens on the first body line, not on the header, so
					// the header row stays visible when the block is collapsed.
					startBlock(pw, blockCount, lineHighlight, STYLE_HIGHLIGHT, imageServletPath);
					
					collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_TOP;

				} else if (inSuccessfulBlock) {
					// When this closing line arrives, the block was already closed after the
					// previous row, so it prints outside the block with no icon.
					if (isEndOfSuccessfulNode(line1)) { 
						// closing line of the block
						inSuccessfulBlock = false;
						lineHighlight = "bgC" + (blockCount % 3);
					} else {
						lineHighlight = "bgC" + (blockCount % 3);

						// Looking ahead one line marks the last body row with COLLAPSE_BOTTOM and
						// closes the block after it, before the end marker.
						if (line2 == null || isEndOfSuccessfulNode(line2)) {
							singleBlock = true;
							collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_BOTTOM;
						} else {
							collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_MIDDLE;
						}
					}
				} else if (inExternalBlock) {
					lineHighlight = getRowBackgroundClass(lineCount % 2 == 0, false);
					
					if (isEndOfExternalProcess(line1)) { 
						// closed external process block, process end
						inExternalBlock = false;
					} else if (line2 == null || isEndOfExternalProcess(line2)) {
						// only end of external process to follow
						singleBlock = true;
						collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_BOTTOM;
					} else {
						// more lines to follow before the end of the external process
						collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_MIDDLE;
					}
				} else if (inFailedBlock) {
					// Failed blocks have no end marker; they end just before the next header line
					// or at end of file, and all their lines are shown as errors.
					if (line2 == null || isStart2Failed || isStart2External || isStart2Successful) {
						singleBlock = true;
						inFailedBlock = false;
						collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_BOTTOM;
					} else {
						collapseIcon = CollapseBlockIconServlet.Icon.COLLAPSE_MIDDLE;
					}
					lineHighlight = getRowBackgroundClass(lineCount % 2 == 0, false);
					lineBehavior = "error";
				} else {
					// Lines outside any block alternate row backgrounds one by one.
					++lineCount;
					lineHighlight = getRowBackgroundClass(lineCount % 2 == 0, false);
				}
				
				pw.println("<tr class=\"" + lineHighlight + "\">");
				pw.println(CollapseBlockIconServlet.getIconCell(collapseIcon, blockCount, imageServletPath));
				pw.println(CollapseBlockIconServlet.getTextCell(collapseIcon, lineBehavior, Util.createHTMLLinebreaks(line1, true)));
				pw.println("</tr>");
		     
				// Closing after the row keeps the row just printed inside the block.
				if (singleBlock) {
					closeBlock(pw);
				}
			}
		}
		
		pw.println("</table>");
	}
	
	/**
	 * Prints every line, and wraps each run of non-matching lines that follows a matching line in
	 * a collapsible block. Match flags for the previous, current and next line slide along with a
	 * two-line read-ahead. Non-matching lines before the first match are never in a block.
	 */
	private void printHighlightedSearchStrings(PrintWriter pw, BufferedReader reader, String imageServletPath, String searchString) throws IOException {
		final int STYLE_HIGHLIGHT = 2;
		
		String line = reader.readLine();
		if (line == null) {
			return;
		}
		
		int lineCount = -1;
		int blockCount = -1;
		
		String lineNext = reader.readLine();
		
		Pattern searchPattern = null;
		
		// A search text written as "$(ERR\d+)" is treated as the regular expression ERR\d+; any
		// other text is searched literally via Util.indexIn.
		if (searchString.startsWith("$(") && searchString.endsWith(")")) {
			String pattern = searchString.substring(2, searchString.length() - 1);
			try {
				searchPattern = Pattern.compile(pattern);
			} catch (PatternSyntaxException ex) {
				// Returns before the table is opened, so only the message is written.
				pw.println("<div class=\"noLog\">Invalid search pattern.</div>");
				return;
			}
		}
		
		boolean contains = searchPattern != null ? searchPattern.matcher(line).find() : Util.indexIn(line, searchString, 0, true) != -1;
		boolean containsPrev = false;
		boolean blockStarted = false;

		pw.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
		while (line != null) {
			// a block of non-matching lines starts after a matching line
			boolean isStart = containsPrev && !contains;
			String currentLine = line;
			
			// shift line buffer
			line = lineNext;
			
			boolean containsNext;
			boolean justEndedBlock;
			if (line == null) {
				containsNext = false;
				// At end of file, an open block is closed after this last row.
				justEndedBlock = blockStarted;
			} else {
				lineNext = reader.readLine();
				containsNext = searchPattern != null ? searchPattern.matcher(line).find() : Util.indexIn(line, searchString, 0, true) != -1;
				// A block ends on the row before the next matching line, when a block is open or
				// starts on this very row.
				justEndedBlock = containsNext && (blockStarted || isStart);
			}
			
			boolean printException = isException(currentLine);
			
			if (isStart) {
				// Uses the blockCount raised on the preceding matching line, so each block gets
				// its own ID.
				startBlock(pw, blockCount, null, STYLE_HIGHLIGHT, imageServletPath);
				blockStarted = true;
			}
			CollapseBlockIconServlet.Icon collapseIcon = null;
			if (!contains) {
				collapseIcon = getCollapseIcon(isStart, justEndedBlock);
			} else if (!containsNext) {
				++blockCount;
			}

			++lineCount;
			// Here every row alternates backgrounds, whether or not it matched.
			pw.println("<tr class=\"" + getRowBackgroundClass(lineCount % 2 == 0, false) + "\">");
			pw.println(CollapseBlockIconServlet.getIconCell(collapseIcon, blockCount, imageServletPath));
			pw.println(CollapseBlockIconServlet.getTextCell(collapseIcon, (printException ? "error" : "message"), escapeAndMarkSearchString(currentLine, searchPattern, searchString)));
			pw.println("</tr>");
			
			if (justEndedBlock) {
				closeBlock(pw);
				blockStarted = false;
			}
			
			// shift match flags
			containsPrev = contains;
			contains = containsNext;
		}

		pw.println("</table>");
	}
	
	private boolean isStartOfExternalProcess(String line) {
		return line.contains("Running external process");
	}
	
	private boolean isEndOfExternalProcess(String line) {
		return line.contains("External process finished");
	}
	
	private boolean isStartOfSuccessfulNode(String line) {
		// Both fragments must appear in the same line.
		return line.contains(" at node ") && line.contains(" completed with success:");
	}
	
	private boolean isEndOfSuccessfulNode(String line) {
		return line.contains("Completion date:");
	}
	
	private boolean isStartOfFailedNode(String line) {
		// && binds tighter than ||, so the node test needs both " at node " and " FAILED:".
		return line.contains("Error during backup:")
				 || line.contains(" at node ") && line.contains(" FAILED:");
	}

	/**
	 * A line with "External process finished" counts as an error unless it also contains "with
	 * exit code 0"; that pair is one && term within the ||-chain.
	 */
	private boolean isBackupError(String line) {
		return line.contains("Severe internal exception occurred") ||
			line.contains("There were backup errors") ||
			line.contains("Error during preparation for backup") ||
			line.contains("Error during start of backup of node") ||
			line.contains("Error during endBackup:") ||
			line.contains("Error during backup:") ||
			line.contains(" was NOT completed successfully:") ||
			line.contains("FAILED Backup") ||
			line.contains("Error when trying to run external process:") ||
			line.contains("Error during capture of stdout of external process:") ||
			line.contains("External process finished") && !line.contains("with exit code 0") ||
			line.contains("External process was interrupted") ||
			line.contains("BACKUP ABORTED! The BackupMaster attempted to guard backup slave") ;
	}

}
