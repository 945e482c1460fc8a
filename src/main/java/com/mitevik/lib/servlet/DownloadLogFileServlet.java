/*
 * Serves application log files over HTTP, but only after the request's pw value matches
 * getPassword(). Output is either a raw text attachment or an HTML page that repeats the filter
 * form. Each GET or POST goes through getLog. getLog reads the parameters named by the configured
 * input controls, picks the log files for a day range, and hands them to the plain or the HTML
 * writer. The HTML writer joins lines without a timestamp onto the entry before them. With no
 * search value it folds exception details into collapsible blocks; with a search value it
 * highlights matches and folds runs of non-matching entries. Subclasses supply the password, the
 * file path for each day, the download file name and the logging.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet extending HttpServlet which displays application log files either as HTML or, if the
 * <code>plain</code> parameter is present&mdash;regardless of its value&mdash;as a plain text download.
 * Handled parameters:
 * <ul>
 * 	<li>pw: the password, must equal the value returned by <code>getPassword()</code></li>
 * 	<li>dayFrom, dayTo: date or date range in the format <code>yyyyMMdd</code></li>
 * 	<li>search: string to be marked, or a regular expression in the form <code>$(...)</code></li>
 * </ul>
 * Without a valid password an HTML document containing the input fields is displayed.
 */
public abstract class DownloadLogFileServlet extends HttpServlet {
	private static final long serialVersionUID = -7148705592020347634L;

	/**
	 * The length of this pattern is the offset from which readNextApplicationLogEntry looks for
	 * the space that ends a timestamp. Every use locks on the instance, because SimpleDateFormat
	 * keeps mutable state and the instance is shared by all requests.
	 */
	private static final SimpleDateFormat LOG_TIMESTAMP_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
	/**
	 * Parses and formats the yyyyMMdd day values; its uppercased pattern, in brackets, is shown
	 * next to the date inputs as the format hint.
	 */
	private static final SimpleDateFormat DAY_INPUT_FORMAT = new SimpleDateFormat("yyyyMMdd");
	protected static final TextControl PASSWORD = new TextControl("pw", "Password:", null, 8, 20);
	/**
	 * Yields the two request parameters dayFrom and dayTo, because RangeControl appends From and
	 * To to the base name.
	 */
	protected static final RangeControl APPLICATION_LOG_DATE = new RangeControl("day", "Date:",
		'[' + DAY_INPUT_FORMAT.toPattern().toUpperCase() + ']', 8, 20);
	protected static final TextControl SEARCH_STRING = new TextControl("search", "Search String:", null, 20, 20);
	/**
	 * Only the presence of this parameter is checked, never its value.
	 */
	private static final String PARAM_SAVE_AS_PLAIN = "plain";

	/**
	 * The order of this array sets the order of the form fields. Only TextControl and RangeControl
	 * are understood by getValuesFromRequest and getDownloadURL.
	 */
	private final InputControl[] mControls;

	protected DownloadLogFileServlet() {
		this(PASSWORD, APPLICATION_LOG_DATE, SEARCH_STRING);
	}

	/**
	 * The array is stored as given, so the caller must not change it afterwards.
	 */
	protected DownloadLogFileServlet(InputControl... controls) {
		mControls = controls;
	}

	/**
	 * If this returns null, no request ever passes the check in getLog, and only the form is
	 * shown.
	 */
	protected abstract String getPassword();

	protected abstract void logMessage(String msg);

	/**
	 * Called once for each day in the requested range with a yyyyMMdd string; the returned path is
	 * used only if it names an existing regular file.
	 */
	protected abstract String getApplicationLogFilePath(String day);

	/**
	 * Placed unquoted after filename= in the Content-Disposition header of the plain download.
	 */
	protected abstract String getDownloadLogFileName(Hashtable<String, String> values);

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		getLog(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		getLog(request, response);
	}

	/**
	 * logFiles has three states: null when the password check failed, empty when nothing matched
	 * the dates, or a list of files. getHTMLLog chooses its message by these states.
	 */
	private void getLog(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String password = getPassword();
		Hashtable<String, String> values = getValuesFromRequest(request);
		Vector<File> logFiles = password != null && password.equals(values.get(PASSWORD.mName))
			? getLogFiles(values)
			: null;
		// The plain download needs the password to have passed; otherwise the plain parameter is
		// ignored and the HTML form page is rendered.
		if (logFiles != null && request.getParameter(PARAM_SAVE_AS_PLAIN) != null) {
			getPlainLog(logFiles, values, response);
		} else {
			getHTMLLog(logFiles, values, request.getContextPath(), response);
		}
	}

	/**
	 * Copies each file line by line into the attachment. For a missing file or a path that is not
	 * a file, the writer emits a one-line HTML div and continues with the next file.
	 */
	private void getPlainLog(Vector<File> logFiles, Hashtable<String, String> values, HttpServletResponse response)
		throws IOException {
		response.setHeader("content-type", "text/plain");
		response.setHeader("Content-Disposition", "attachment; filename=" + getDownloadLogFileName(values));
		// No charset is given here or for the reader below, so the platform default encoding is
		// used on both sides.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
		for (File applicationLog : logFiles) {
			if (!applicationLog.exists()) {
				writer.println("<div class=\"noLog\">Log file <b>&quot;" + applicationLog.getName() + "&quot;</b> does not exist.</div>");
			} else if (!applicationLog.isFile()) {
				writer.println("<div class=\"noLog\">Log file <b>&quot;" + applicationLog.getName() + "&quot;</b> is not a file.</div>");
			} else {
				logMessage("Remote access to log file: " + applicationLog.getPath());
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(applicationLog)))) {
					String line;
					while ((line = reader.readLine()) != null) {
						writer.println(line);
					}

				} catch (IOException e) {
					// On a read failure the stack trace is logged and a 500 status is requested,
					// and the loop then continues with the remaining files.
					logMessage("Unable to serve request for log file: " + Util.getStackTrace(e));
					response.sendError(500);
				}
			}
		}
		writer.flush();
	}

	private void getHTMLLog(Vector<File> logFiles, Hashtable<String, String> values, String contextPath,
		HttpServletResponse response) throws IOException {
		// An IllegalStateException from the response while setting headers is swallowed so the
		// page body is still written.
		try {
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-control", "no-cache");
			response.setIntHeader("Expires", -1);
			response.setHeader("content-type", "text/html; charset=UTF-8");
		} catch (IllegalStateException e) {
			// ignore
		}

		// isNoLogFilesFound means the password failed; isEmptyLogFiles means it passed but no file
		// was found for the dates.
		boolean isNoLogFilesFound = logFiles == null;
		boolean isEmptyLogFiles = logFiles != null && logFiles.isEmpty();

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		writer.println("<style type=\"text/css\">");
		writer.println("body, td, .control, .label {"
			+ "  font-size: 9pt; font-weight: normal; font-style: normal; font-variant: normal; text-transform: none;"
			+ " text-decoration: none; color: #000000; }");
		writer.println("body, a, .control, .label { font-family: Verdana, Arial, Helvetica, sans-serif; }");
		writer.println("body { overflow: auto; }");
		writer.println("td { font-family: Courier New, Courier, monospace; padding-top: 1px; padding-bottom: 1px;"
			+ " padding-left: 5px; padding-right: 5px; vertical-align: top; }");
		writer.println("body { background-color: #FFFFFF; padding: 0; margin: 0; }");
		writer.println(".control, .label { padding-top: 1px; padding-bottom: 1px; padding-left: 0;"
			+ " vertical-align: middle; white-space: nowrap; }");
		writer.println(".label { padding-right: 3px; }");
		writer.println(".fullSizeOuter, .fullSizeInner, .noLog { margin: 0; padding: 0; height: 100%; width: 100%; }");
		writer.println(".fullSizeOuter { position:relative; overflow:auto; }");
		writer.println(".fullSizeInner { position:absolute; }");
		writer.println(".downloadPlain { height: 1px; vertical-align: middle; white-space: nowrap; text-align: right;"
			+ " padding-bottom: 3px; border-top:1px solid black; }");
		writer.println(".info { padding-left: 5px; font-size: 8pt; color: #999999; }");
		writer.println(".blockLine { padding: 0; border-top: 1px dashed #888888; border-bottom: 1px dashed #888888; }");
		writer.println(".noLog { position: relative; padding: 10px; font-style: italic; color: #AA0000; }");
		writer.println(".elipsis { color: #888888; }");
		writer.println(".formCell { height: 1px; }");
		writer.println(".logCell { padding:0; margin:0; border-top:1px solid black; }");
		writer.println(".controls { text-align: left; }");
		writer.println(".apply { vertical-align: middle; text-align: right; }");

		// The styles and scripts for log rows and collapsible blocks are emitted only when there
		// is a log to show.
		if (!isNoLogFilesFound && !isEmptyLogFiles) {
			writer.println(".searchString { background-color: #7FFFD4; color: #000000; font-weight: bold; }");
			writer.println(".message { color: #000000; }");
			writer.println(".time { white-space: nowrap; width: 1%; color: #008000; }");
			writer.println(".error { color: #FF0000; }");
			printBackgroundStyles(writer);
			writer.println(CollapseBlockIconServlet.getStyleDefinitions(contextPath));
			writer.println("</style>");
		} else {
			writer.println("</style>");
		}
		if (!isNoLogFilesFound && !isEmptyLogFiles) {
			writer.println("<script>");
			writer.println(CollapseBlockIconServlet.getFunctionDefinitions());
			writer.println("</script>");
		}
		writer.println("</head>");
		writer.println("<body>");
		writer.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">");
		writer.println("<tr>");
		writer.println("<td class=\"formCell\">");
		writer.println("<form method=\"POST\" style=\"padding: 0; margin: 0\">");
		// Each control writes its input with the current value already filled in, so the form
		// keeps the user's choices after Apply.
		for (InputControl control : mControls) {
			writer.println(control.getHTML(values));
		}
		writer.println("<div class=\"apply\" style=\"float:left;\"><input type=\"submit\" value=\"Apply\"></div>");
		writer.println("</form>");
		writer.println("</td>");
		writer.println("</tr>");

		writer.println("<tr>");
		writer.println("<td class=\"logCell\">");
		// The messages here mirror the three states of logFiles set in getLog.
		if (isNoLogFilesFound) {
			writer.println("<div class=\"noLog\">Please enter the remote admin password.</div>");
		} else if (isEmptyLogFiles) {
			writer.println("<div class=\"noLog\">Unable to get log file, please review your settings.</div>");
		} else {
			writer.println("<div id=\"scrollableDiv\" class=\"fullSizeOuter\">");
			writer.println("<div class=\"fullSizeInner\">");
			printHTMLLogEntries(writer, logFiles, values, response, contextPath);
			writer.println("</div>");
			writer.println("</div>");
		}
		writer.println("</td>");
		writer.println("</tr>");

		if (!isNoLogFilesFound && !isEmptyLogFiles) {
			// The second form posts to the download URL, which carries the date filters, and
			// repeats the password as a hidden field so the plain branch of getLog passes the
			// check.
			writer.println("<tr>");
			// the password goes in the form's body, not in the URL
			writer.println("<td class=\"downloadPlain\"><form method=\"POST\" action=\"" + getDownloadURL(contextPath, values, mControls)
				+ "\" style=\"padding: 0; margin: 0\"><input type=\"hidden\" name=\"" + PASSWORD.mName + "\" value=\""
				+ Util.encodeHTMLString(values.get(PASSWORD.mName)) + "\"><input type=\"submit\" value=\"Save as plain text\"></form></td>");
			writer.println("</tr>");
		}

		// end of the table
		writer.println("</table>");

		writer.println("</body>");
		writer.println("</html>");

		writer.flush();
	}

	/**
	 * Defines the class names that getRowBackgroundClass can return, plus bgElipsis, which
	 * startBlock uses for a collapsed block's placeholder row.
	 */
	protected void printBackgroundStyles(PrintWriter writer) {
		writer.println(".bgElipsis { background-color: #F0FFFF; }");
		writer.println(".bgSE { background-color: #FFFFCC; }");	// start-up area / even
		writer.println(".bgSN { background-color: #FFFFEE; }");	// start-up area / odd
		writer.println(".bgE { background-color: #F4F4FA; }");
		writer.println(".bgN { background-color: #FFFFFF; }");
	}

	/**
	 * Builds contextPath + "/downloadLog?plain=true" followed by one &name=value pair for each
	 * control value present, with URL-encoded values. Search and password values are left out:
	 * search has no effect on the plain output, and the password travels in the form body.
	 */
	protected String getDownloadURL(String contextPath, Hashtable<String, String> values, InputControl[] controls) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(contextPath).append("/downloadLog?").append(PARAM_SAVE_AS_PLAIN).append("=true");
		for (InputControl control : controls) {
			if (control == SEARCH_STRING || control == PASSWORD) {
				continue;
			}
			if (control instanceof TextControl) {
				String name = ((TextControl) control).mName;
				if (values.get(name) != null) {
					urlBuilder.append('&').append(name).append('=').append(Util.encodeURLString(values.get(name)));
				}
			} else if (control instanceof RangeControl) {
				String fromName = ((RangeControl) control).mFromName;
				if (values.get(fromName) != null) {
					urlBuilder.append('&').append(fromName).append('=')
						.append(Util.encodeURLString(values.get(fromName)));
				}
				String toName = ((RangeControl) control).mToName;
				if (values.get(toName) != null) {
					urlBuilder.append('&').append(toName).append('=').append(Util.encodeURLString(values.get(toName)));
				}
			} else {
				// Any other InputControl subclass fails hard here, so a new control type must also
				// be handled in this method.
				throw new Error("Unknown control type");
			}
		}
		return urlBuilder.toString();
	}

	/**
	 * Collects only non-empty parameters, keyed by the control's parameter names. When the To
	 * value equals the From value, as Util.areObjectsEqual reports it, the To entry is dropped.
	 * For example, dayFrom=X with dayTo=X keeps only dayFrom, and getLogFiles then treats the
	 * request as a single day.
	 */
	protected Hashtable<String, String> getValuesFromRequest(HttpServletRequest request) {
		Hashtable<String, String> values = new Hashtable<>();
		for (InputControl control : mControls) {
			if (control instanceof TextControl) {
				String value = request.getParameter(((TextControl) control).mName);
				if (value != null && !value.isEmpty()) {
					values.put(((TextControl) control).mName, value);
				}
			} else if (control instanceof RangeControl) {
				String fromValue = request.getParameter(((RangeControl) control).mFromName);
				if (fromValue != null && !fromValue.isEmpty()) {
					values.put(((RangeControl) control).mFromName, fromValue);
				}
				String toValue = request.getParameter(((RangeControl) control).mToName);
				if (Util.areObjectsEqual(fromValue, toValue)) {
					values.remove(((RangeControl) control).mToName);
				} else if (toValue != null && !toValue.isEmpty()) {
					values.put(((RangeControl) control).mToName, toValue);
				}
			}
		}
		return values;
	}

	/**
	 * Resolves the request's day values to a list of existing files. An empty list stands for bad
	 * input or no match. A From value that is not numeric raises NumberFormatException, and one
	 * shorter than eight characters raises StringIndexOutOfBoundsException; both are caught below
	 * and give an empty list.
	 */
	protected Vector<File> getLogFiles(Hashtable<String, String> values) {
		try {
			Vector<File> logFileList = new Vector<>();
			String day = values.get(APPLICATION_LOG_DATE.mFromName);
			// In a development environment, a From value containing a colon is taken as a literal
			// file path instead of a day.
			if (day != null && day.contains(":") && DevelopmentUtilLib.isDevelopmentEnvironment()) {
				// strip surrounding double quotes from the file name
				if(day.charAt(0) == '"') {
					// Quotes are stripped one at a time. A value consisting of a single quote
					// becomes empty, and the charAt below then throws
					// StringIndexOutOfBoundsException, which ends in an empty list.
					day = day.substring(1);
				}
				if(day.charAt(day.length() - 1) == '"') {
					day = day.substring(0, day.length() - 1);
				}
				File errorLogFile = new File(day);
				if (errorLogFile.exists() && errorLogFile.isFile()) {
					logFileList.add(errorLogFile);
				}
			} else {
				if (day == null) {
					// With no From day the current day is used and written back into values, so
					// the form shows the date that was used.
					day = formatDay(new Date(System.currentTimeMillis()));
					values.put(APPLICATION_LOG_DATE.mFromName, day);
				}
				GregorianCalendar from = getCalendar(day);
				// A missing To day makes the range a single day, equal to From.
				day = values.get(APPLICATION_LOG_DATE.mToName);
				if (day == null) {
					day = values.get(APPLICATION_LOG_DATE.mFromName);
				}
				GregorianCalendar to = getCalendar(day);
				// Both ends are inclusive. For a From day 1 and To day 3, three paths are checked
				// and only the ones that exist are kept. If To is before From, the loop never runs
				// and the list stays empty.
				while (from.getTimeInMillis() <= to.getTimeInMillis()) {
					File applicationLog = new File(getApplicationLogFilePath(formatDay(from.getTime())));
					if (applicationLog.exists() && applicationLog.isFile()) {
						logFileList.add(applicationLog);
					}
					from.add(GregorianCalendar.DATE, 1);
				}
			}
			return logFileList;
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			return new Vector<>();
		}
	}

	private static String formatDay(Date date) {
		// Locks the shared format because formatDay can run on several request threads at once.
		synchronized (DAY_INPUT_FORMAT) {
			return DAY_INPUT_FORMAT.format(date);
		}
	}

	/**
	 * Reads the year, month and day from fixed positions and ignores anything after the eighth
	 * character. The month is reduced by one because GregorianCalendar months start at zero. The
	 * calendar is lenient by default, so month digits 13 become index 12, which rolls over to
	 * January of the next year.
	 */
	private GregorianCalendar getCalendar(String day) {
		return new GregorianCalendar(
			Integer.parseInt(day.substring(0, 4)),
			Integer.parseInt(day.substring(4, 6)) - 1,
			Integer.parseInt(day.substring(6, 8)));
	}

	/**
	 * A search value switches to the highlighting view; without one, each entry is shown with its
	 * exception details folded.
	 */
	protected void printHTMLLogEntries(PrintWriter writer, Vector<File> logFiles, Hashtable<String, String> values, HttpServletResponse response,
		String contextPath) throws IOException {
		String searchString = values.get(SEARCH_STRING.mName);
		if (searchString != null) {
			printHTMLLogWithMarkedSearchString(writer, logFiles, response, contextPath, searchString);
		} else {
			printHTMLLogWithHiddenErrorDetails(writer, logFiles, response, contextPath);
		}
	}

	/**
	 * Renders one table per existing file. Each entry is a line with a parseable timestamp,
	 * together with the following lines that have none. An exception entry shows its first line
	 * and hides the rest in a collapsible block. Other entries get one row, shaded differently
	 * between the start-up marker lines.
	 */
	private void printHTMLLogWithHiddenErrorDetails(PrintWriter writer, Vector<File> logFiles,
		HttpServletResponse response, String contextPath) throws IOException {
		boolean isNoLogFilesFound = true;
		for (File applicationLog : logFiles) {
			if (applicationLog.exists() && applicationLog.isFile()) {
				isNoLogFilesFound = false;
				logMessage("Remote access to log file: " + applicationLog.getPath());
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(applicationLog)))) {
					// index alternates the row shading; iClass numbers the collapsible blocks and
					// starts at -1 so that the first block gets 0.
					int index = -1;	// index of log entry
					int iClass = -1;	// index of collapsible block
					boolean startUp = false;

					LogEntry entry = readNextApplicationLogEntry(reader);
					writer.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
					while (entry != null) {
						LogEntry currentEntry = entry;
						// Reads ahead until the next timestamped entry, which the outer loop
						// processes next. A file whose first line has no timestamp yields an entry
						// with a null time.
						while ((entry = readNextApplicationLogEntry(reader)) != null && entry.getTime() == null) {
							currentEntry.append(entry.getMessage());
						}
						index++;
						String message = currentEntry.getMessage();
						String messageHTML = Util.createHTMLLinebreaks(message, true);
						if (isException(message)) {
							// Splitting depends on the exact "<br>\r\n" separator in the HTML; if
							// it is absent, brIndex is -1 and the whole message is printed in a
							// single row with no block.
							String lineBreak = "<br>\r\n";
							int brIndex = messageHTML.indexOf(lineBreak);
							String className = getRowBackgroundClass((index % 2) == 0, startUp);
							writer.println("<tr class=\"" + className + "\">");

							// Rows outside a block get no icon (null) and carry the number of the
							// most recent block.
							writer.println(CollapseBlockIconServlet.getIconCell(null, iClass, contextPath));
							writer.println(CollapseBlockIconServlet.getTextCell(null, "error", currentEntry.getTime()));
							writer.println(CollapseBlockIconServlet.getTextCell(null, "error", brIndex == -1 ? messageHTML : messageHTML.substring(0, brIndex)));

							writer.println("</tr>");
							if (brIndex > -1) {
								iClass++;
								startBlock(writer, iClass, className, 3, contextPath);
								String errorSuffix = messageHTML.substring(brIndex + lineBreak.length());
								int brPos1 = errorSuffix.indexOf(lineBreak);
								int brPos2 = errorSuffix.lastIndexOf(lineBreak);

								// brPos1 < brPos2 means at least three lines follow the first. For
								// lines L1 to L5, L1 goes in the visible row, L2 in the top row,
								// L3 and L4 in the middle row, and L5 in the bottom row. With one
								// or two lines after the first, they share a single row.
								if (brPos1 < brPos2) {
									CollapseBlockIconServlet.Icon icon = CollapseBlockIconServlet.Icon.COLLAPSE_TOP;
									writer.println("<tr class=\"" + className + "\">");
									writer.println(CollapseBlockIconServlet.getIconCell(icon, iClass, contextPath));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", null));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", errorSuffix.substring(0, brPos1)));
									writer.println("</tr>");
									icon =  CollapseBlockIconServlet.Icon.COLLAPSE_MIDDLE;
									writer.println("<tr class=\"" + className + "\">");
									writer.println(CollapseBlockIconServlet.getIconCell(icon, iClass, contextPath));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", null));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", errorSuffix.substring(brPos1 + lineBreak.length(), brPos2)));
									writer.println("</tr>");
									icon = CollapseBlockIconServlet.Icon.COLLAPSE_BOTTOM;
									writer.println("<tr class=\"" + className + "\">");
									writer.println(CollapseBlockIconServlet.getIconCell(icon, iClass, contextPath));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", null));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", errorSuffix.substring(brPos2 + lineBreak.length())));
									writer.println("</tr>");
								} else {
									CollapseBlockIconServlet.Icon icon = CollapseBlockIconServlet.Icon.COLLAPSE;
									writer.println("<tr class=\"" + className + "\">");
									writer.println(CollapseBlockIconServlet.getIconCell(icon, iClass, contextPath));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", null));
									writer.println(CollapseBlockIconServlet.getTextCell(icon, "error", errorSuffix));
									writer.println("</tr>");
								}

								closeBlock(writer);
							}
						} else {
							// The start flag is set before this row is rendered and cleared after
							// it, so both marker lines fall inside the shaded start-up area.
							if (isStartUpBegin(message)) {
								startUp = true;
							}

							String className = getRowBackgroundClass((index % 2) == 0, startUp);
							writer.println("<tr class=\"" + className + "\">");
							writer.println(CollapseBlockIconServlet.getIconCell(null, iClass, contextPath));
							writer.println(CollapseBlockIconServlet.getTextCell(null, "time", currentEntry.getTime()));
							writer.println(CollapseBlockIconServlet.getTextCell(null, "message", messageHTML));
							writer.println("</tr>");

							if (isStartUpEnd(message)) {
								startUp = false;
							}
						}
					}
					writer.println("</table>");
				} catch (IOException e) {
					logMessage("Unable to serve request for log file: " + Util.getStackTrace(e));
					response.sendError(500);
				}
			}
		}
		// Shown only when none of the listed paths existed as a regular file at render time.
		if (isNoLogFilesFound) {
			writer.println("<div class=\"noLog\">No log file(s) found.</div>");
		}
	}

	/**
	 * Treats all files as one continuous stream of entries, moving to the next file when a reader
	 * runs out. It keeps a one-entry lookahead (nextEntry) so that each row knows whether the
	 * following entry matches. Consecutive non-matching entries are wrapped in one collapsible
	 * block, and matching entries are shown with the matches highlighted.
	 */
	private void printHTMLLogWithMarkedSearchString(PrintWriter writer, Vector<File> logFiles,
		HttpServletResponse response, String contextPath, String searchString) throws IOException {
		InputStream fileInputStream = null;
		BufferedReader reader = null;
		int currentFileIndex = -1;
		LogEntry currentEntry = null;
		try {
			// Moves through the files until one produces a first entry, closing the previous
			// reader before opening the next; exceptions from close are ignored.
			while (true) {
				if (currentEntry == null) {
					currentFileIndex++;
					if (currentFileIndex > logFiles.size() - 1) {
						break;
					} else {
						File applicationLog = logFiles.get(currentFileIndex);
						if (applicationLog.exists() && applicationLog.isFile()) {
							try {
								reader.close();
							} catch (Exception e) {
								// ignore
							}
							try {
								fileInputStream.close();
							} catch (Exception e) {
								// ignore
							}
							fileInputStream = new FileInputStream(applicationLog);
							reader = new BufferedReader(new InputStreamReader(fileInputStream));
							logMessage("Remote access to log file: " + applicationLog.getPath());
							currentEntry = readNextApplicationLogEntry(reader);
						}
					}
				} else {
					break;
				}
			}

			if (currentEntry == null) {
				writer.println("<div class=\"noLog\">No log file(s) found.</div>");
			} else {
				int index = -1;		// index of log entry
				int iClass = -1;	// index of collapsible block
				boolean startUp = false;

				// Completes the first entry by appending the continuation lines that follow it in
				// the same file.
				LogEntry nextEntry = readNextApplicationLogEntry(reader);
				while (nextEntry != null && nextEntry.getTime() == null) {
					currentEntry.append(nextEntry.getMessage());
					nextEntry = readNextApplicationLogEntry(reader);
				}
				// If the first file held only one entry, the lookahead is taken from the next file
				// that exists.
				while (true) {
					if (nextEntry == null) {
						currentFileIndex++;
						if (currentFileIndex > logFiles.size() - 1) {
							break;
						} else {
							File applicationLog = logFiles.get(currentFileIndex);
							if (applicationLog.exists() && applicationLog.isFile()) {
								try {
									reader.close();
								} catch (Exception e) {
									// ignore
								}
								try {
									fileInputStream.close();
								} catch (Exception e) {
									// ignore
								}
								fileInputStream = new FileInputStream(applicationLog);
								reader = new BufferedReader(new InputStreamReader(fileInputStream));
								logMessage("Remote access to log file: " + applicationLog.getPath());
								nextEntry = readNextApplicationLogEntry(reader);
							}
						}
					} else {
						break;
					}
				}

				// A search value of the form $(...) is compiled as a regular expression from the
				// text inside. If compiling fails, pattern stays null and the full value,
				// including $( and ), is searched as plain text.
				Pattern pattern = null;
				if (searchString.startsWith("$(") && searchString.endsWith(")")) {
					try {
						pattern = Pattern.compile(searchString.substring(2, searchString.length() - 1));
					} catch(Exception e) {
						//do nothing
					}
				}

				boolean matches = pattern != null
					? currentEntry.contains(pattern)
					: currentEntry.contains(searchString);
				// Starting as true makes a non-matching first entry open a block, as if a match
				// had come before it.
				boolean precedingMatchesSearchString = true;
				boolean blockOpen = false;
				// The first block gets number 0 when the very first entry does not match.
				if (!matches) {
					iClass++;
				}
				writer.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
				while (currentEntry != null) {
					// A block starts at a non-matching entry that follows a match, and ends where
					// the next entry matches. For M,N,N,M: the first M row advances iClass to 0,
					// the two N rows form block 0 with TOP and BOTTOM icons, and the last M is
					// shown plainly.
					boolean startsBlock = precedingMatchesSearchString && !matches;
					LogEntry matchingEntry = currentEntry;
					boolean prevMatches = matches;
					boolean endsBlock;
					// The lookahead becomes the entry to render in the next pass, and a new
					// lookahead is read below.
					currentEntry = nextEntry;
					if (currentEntry != null) {
						nextEntry = readNextApplicationLogEntry(reader);
						// When the current file runs out, the lookahead continues in the next
						// existing file.
						while (true) {
							if (nextEntry == null) {
								currentFileIndex++;
								if (currentFileIndex > logFiles.size() - 1) {
									break;
								} else {
									File applicationLog = logFiles.get(currentFileIndex);
									if (applicationLog.exists() && applicationLog.isFile()) {
										try {
											reader.close();
										} catch (Exception e) {
											// ignore
										}
										try {
											fileInputStream.close();
										} catch (Exception e) {
											// ignore
										}
										fileInputStream = new FileInputStream(applicationLog);
										reader = new BufferedReader(new InputStreamReader(fileInputStream));
										logMessage("Remote access to log file: " + applicationLog.getPath());
										nextEntry = readNextApplicationLogEntry(reader);
									}
								}
							} else {
								break;
							}
						}

						// Continuation lines are appended to the entry that is about to become
						// current, even across a file boundary, so that its match status covers
						// its full text.
						while (nextEntry != null && nextEntry.getTime() == null) {
							currentEntry.append(nextEntry.getMessage());
							nextEntry = readNextApplicationLogEntry(reader);
							while (true) {
								if (nextEntry == null) {
									currentFileIndex++;
									if (currentFileIndex > logFiles.size() - 1) {
										break;
									} else {
										File applicationLog = logFiles.get(currentFileIndex);
										if (applicationLog.exists() && applicationLog.isFile()) {
											try {
												reader.close();
											} catch (Exception e) {
												// ignore
											}
											try {
												fileInputStream.close();
											} catch (Exception e) {
												// ignore
											}
											fileInputStream = new FileInputStream(applicationLog);
											reader = new BufferedReader(new InputStreamReader(fileInputStream));
											logMessage("Remote access to log file: " + applicationLog.getPath());
											nextEntry = readNextApplicationLogEntry(reader);
										}
									}
								} else {
									break;
								}
							}
						}
						matches = pattern != null
							? currentEntry.contains(pattern)
							: currentEntry.contains(searchString);
						// The block ends at this row when the following entry matches and a block
						// is open or starts at this row.
						endsBlock = matches && (blockOpen || startsBlock);
					} else {
						// For the last entry there is no following entry; whether it closes a
						// block depends only on blockOpen.
						matches = false;
						endsBlock = blockOpen;
					}
					String message = matchingEntry.getMessage();
					// An empty message is written as a non-breaking space so that the table cell
					// is not empty.
					String messageHTML = message.isEmpty()
						? "&nbsp;"
						: escapeAndMarkSearchString(message, pattern, searchString);

					if (isStartUpBegin(message)) {
						startUp = true;
					}

					if (startsBlock) {
						// A null row class gives the placeholder row the bgElipsis background.
						startBlock(writer, iClass, null, 3, contextPath);
						blockOpen = true;
					}

					CollapseBlockIconServlet.Icon iconType = null;
					if (blockOpen) {
						iconType = getCollapseIcon(startsBlock, endsBlock);
					} else if (prevMatches && !matches) {
						// A matching row followed by a non-match advances iClass, so the block
						// that starts next gets a new number.
						iClass++;
					}

					index++;
					String className = getRowBackgroundClass((index % 2) == 0, startUp);
					writer.println("<tr class=\"" + className + "\">");

					boolean isException = isException(message);

					writer.println(CollapseBlockIconServlet.getIconCell(iconType, iClass, contextPath));
					writer.println(CollapseBlockIconServlet.getTextCell(iconType, isException ? "error" : "time", matchingEntry.getTime()));
					writer.println(CollapseBlockIconServlet.getTextCell(iconType, isException ? "error" : "message", messageHTML));

					writer.println("</tr>");

					if (endsBlock) {
						closeBlock(writer);
						blockOpen = false;
					}

					if (isStartUpEnd(message)) {
						startUp = false;
					}

					// prevMatches holds this row's match status; the next pass uses it to decide
					// whether its own row starts a block.
					precedingMatchesSearchString = prevMatches;
				}
				writer.println("</table>");
			}
		} catch (IOException e) {
			logMessage("Unable to serve request for log file: " + Util.getStackTrace(e));
			response.sendError(500);
		} finally {
			// Closes whichever reader was opened last; close failures, including a reader that was
			// never opened, are ignored.
			try {
				reader.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				fileInputStream.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * A block of one row gets COLLAPSE, its first row COLLAPSE_TOP, its last row COLLAPSE_BOTTOM,
	 * and rows in between COLLAPSE_MIDDLE.
	 */
	protected CollapseBlockIconServlet.Icon getCollapseIcon(boolean startsBlock, boolean endsBlock) {
		CollapseBlockIconServlet.Icon iconType;
		if (startsBlock && endsBlock) {
			iconType = CollapseBlockIconServlet.Icon.COLLAPSE;
		} else if (startsBlock) {
			iconType = CollapseBlockIconServlet.Icon.COLLAPSE_TOP;
		} else if (endsBlock) {
			iconType = CollapseBlockIconServlet.Icon.COLLAPSE_BOTTOM;
		} else {
			iconType = CollapseBlockIconServlet.Icon.COLLAPSE_MIDDLE;
		}
		return iconType;
	}

	/**
	 * Converts each match and each gap between matches separately with createHTMLLinebreaks and
	 * wraps only the matches in searchString spans. For "a err b err" with the plain value "err",
	 * the result has two spans around "err". When called through printHTMLLogEntries, the search
	 * value is never empty, because getValuesFromRequest drops empty values.
	 */
	protected String escapeAndMarkSearchString(String message, Pattern pattern, String searchString) throws IOException {
		Matcher matcher = null;
		int startPos = -1;
		int endPos = -1;
		if (pattern != null) {
			matcher = pattern.matcher(message);
			if (matcher.find()) {
				startPos = matcher.start();
				endPos = matcher.end();
			}
		} else {
			startPos = Util.indexIn(message, searchString, 0, true);
			endPos = startPos + searchString.length();
		}
		// With no match the message is only converted, with no spans added.
		if (startPos == -1) {
			return Util.createHTMLLinebreaks(message, true);
		}

		StringBuilder markedMessage = new StringBuilder();
		int pos = 0;

		while (true) {
			markedMessage.append(Util.createHTMLLinebreaks(message.substring(pos, startPos), true));
			markedMessage.append("<span class=\"searchString\">");
			markedMessage.append(Util.createHTMLLinebreaks(message.substring(startPos, endPos), true));
			markedMessage.append("</span>");
			pos = endPos;
			if (matcher != null) {
				if (matcher.find()) {
					startPos = matcher.start();
					endPos = matcher.end();
				} else {
					break;
				}
			} else {
				startPos = Util.indexIn(message, searchString, pos, true);
				if (startPos != -1) {
					endPos = startPos + searchString.length();
				} else {
					break;
				}
			}
		}
		// The text after the last match is appended after the loop ends.
		markedMessage.append(Util.createHTMLLinebreaks(message.substring(pos), true));
		return markedMessage.toString();
	}

	/**
	 * Builds bg, then S inside the start-up area, then E for even rows or N otherwise; for
	 * example, an even row in the start-up area gives bgSE.
	 */
	protected String getRowBackgroundClass(boolean isEvenRow, boolean isStartUpArea) {
		return "bg" + (isStartUpArea ? "S" : "") + (isEvenRow ? "E" : "N");
	}

	/**
	 * The closing marker, a long run of '<', ends the start-up area.
	 */
	private boolean isStartUpEnd(String message) {
		return message.contains("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * The opening marker, a long run of '>', begins the start-up area.
	 */
	private boolean isStartUpBegin(String message) {
		return message.contains(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	/**
	 * The check ignores case. A message counts as an exception if it names "exception" together
	 * with one of three package prefixes, or if it names java.lang.AssertionError on its own. The
	 * && binds tighter than the final ||.
	 */
	protected boolean isException(String message) {
		String messageLowerCase = message.toLowerCase();
		return
			(messageLowerCase.contains("javax.servlet.") || messageLowerCase.contains("org.apache.") ||
				messageLowerCase.contains("com.mitevik.")) && messageLowerCase.contains("exception") ||
				messageLowerCase.contains("java.lang.assertionerror");
	}

	/**
	 * Reads one line and splits it into a timestamp and a message. It looks for a space at or
	 * after the pattern's length, because the rendered zone can be longer than its single letter.
	 * With a three-letter zone, the search starts at 22 and finds the space at 24. If that prefix
	 * does not parse, the whole line becomes a message with a null time, which callers treat as a
	 * continuation line.
	 */
	private LogEntry readNextApplicationLogEntry(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}

		String timestamp;
		String message;
		try {
			int pos = line.indexOf(' ', LOG_TIMESTAMP_FORMAT.toPattern().length());
			// With no such space, the whole line is the candidate timestamp and the message is
			// empty.
			timestamp = pos > -1 ? line.substring(0, pos) : line;
			synchronized (LOG_TIMESTAMP_FORMAT) {
				LOG_TIMESTAMP_FORMAT.parse(timestamp);
			}
			message = pos > -1 ? line.substring(pos + 1) : "";

		} catch (ParseException e) {
			timestamp = null;
			message = line;
		}
		return new LogEntry(timestamp, message);
	}

	/**
	 * Writes a visible tbody with an OPEN icon and a "{...}" placeholder. It then opens a hidden
	 * tbody for the block's rows, and the caller must end that with closeBlock. Both tbody ids
	 * come from the block index, and CollapseBlockIconServlet derives them from it.
	 */
	protected static void startBlock(PrintWriter writer, int index, String rowClass, int colspan, String contextPath) {
		writer.println("<tbody id=\"" + CollapseBlockIconServlet.getElipsisBlockID(index) + "\">");

		writer.println("<tr class=\"" + (rowClass != null ? rowClass : "bgElipsis") + "\">");
		writer.println("<td class=\"blockLine\" colspan=\"" + colspan + "\">");
		writer.println("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		writer.println("<tr>");
		writer.println(CollapseBlockIconServlet.getIconCell(CollapseBlockIconServlet.Icon.OPEN, index, contextPath));
		writer.println(CollapseBlockIconServlet.getTextCell(CollapseBlockIconServlet.Icon.OPEN, "elipsis", "{...}"));
		writer.println("</tr>");
		writer.println("</table>");
		writer.println("</td>");
		writer.println("</tr>");

		writer.println("</tbody>");
		writer.println("<tbody class=\"messageBlock\" id=\"" + CollapseBlockIconServlet.getMessageBlockID(index) + "\" style=\"display:none;\">");
	}

	/**
	 * Closes the hidden tbody that startBlock opened.
	 */
	protected static void closeBlock(PrintWriter writer) {
		writer.println("</tbody>");
	}

	/**
	 * Every control is built once from a fixed HTML prefix and suffix. The prefix ends inside an
	 * open value attribute, so getHTML only has to insert the escaped current value between them.
	 */
	public abstract static class InputControl {
		protected StringBuilder mControlPrefix;
		protected StringBuilder mControlSuffix;

		/**
		 * Opens a floating table and adds the label cell and the start of the text input.
		 */
		protected StringBuilder getPrefix(String inputName, String labelText, int inputSize, int postFixPadding) {
			StringBuilder prefix = new StringBuilder();
			prefix.append("<div style=\"float:left;\">");
			prefix.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
			prefix.append("<tr>");
			appendInputPrefix(labelText, inputName, inputSize, postFixPadding, prefix);
			return prefix;
		}

		/**
		 * Closes the value attribute and the input cell, then adds the optional info cell and
		 * closes the table and the div.
		 */
		protected StringBuilder getSuffix(String info, int postFixPadding) {
			StringBuilder sb = new StringBuilder();

			appendInputSuffix(sb);

			if (info != null) {
				sb.append("<td class=\"control info\" ");
				// The right padding goes on the info cell, because the input cell itself got zero
				// padding when info is present.
				sb.append("style=\"padding-right:").append(postFixPadding > 0 ? postFixPadding + "px" : "0").append("\"");
				sb.append('>');
				sb.append(info);
				sb.append("</td>");
			}
			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</div>");
			return sb;
		}

		/**
		 * The appended text ends right after value=", so the next thing written into sb_ becomes
		 * the input's value.
		 */
		protected static void appendInputPrefix(String labelText, String inputName, int inputSize, int postFixPadding,
			StringBuilder sb_) {
			sb_.append("<td class=\"label\">");
			sb_.append(labelText);
			sb_.append("</td>");
			sb_.append("<td class=\"control\" ");
			sb_.append("style=\"padding-right:").append(postFixPadding > 0 ? postFixPadding + "px" : "0").append("\"");
			sb_.append('>');
			sb_.append("<input type=\"text\" name=\"");
			sb_.append(inputName);
			sb_.append('"');
			sb_.append(" size=\"");
			sb_.append(inputSize);
			sb_.append("\" value=\"");
		}

		/**
		 * Closes the value attribute opened by appendInputPrefix, along with the input tag and its
		 * cell.
		 */
		protected static void appendInputSuffix(StringBuilder sb_) {
			sb_.append("\">");
			sb_.append("</td>");
		}

		public abstract String getHTML(Hashtable<String, String> values);
	}

	/**
	 * Renders two text inputs separated by a "-" label. They read and write the parameters
	 * name+From and name+To.
	 */
	public static class RangeControl extends InputControl {
		public final String mFromName;
		public final String mToName;
		public final StringBuilder mControlMiddle;

		/**
		 * Constructs a range control, the range start control is named <em>name</em> + <em>From</em> and the
		 * range end control <em>name</em> + <em>To</em>.
		 * @param name base name of the range controls
		 * @param labelText display text for the input control
		 * @param info display text indicating required value format
		 * @param inputSize size of both range controls
		 * @param postFixPadding right hand space after the control
		 */
		public RangeControl(String name, String labelText, String info, int inputSize, int postFixPadding) {
			mFromName = name + "From";
			mToName = name + "To";
			mControlPrefix = getPrefix(mFromName, labelText, inputSize, 0);
			// The padding goes after the To input only when there is no info cell; otherwise
			// getSuffix applies it to the info cell.
			mControlMiddle = getMiddle(mToName, inputSize, info == null ? postFixPadding : 0);
			mControlSuffix = getSuffix(info, postFixPadding);
		}

		/**
		 * Closes the From input and opens the To input in the same row.
		 */
		private StringBuilder getMiddle(String inputName, int inputSize, int postFixPadding) {
			StringBuilder middle = new StringBuilder();
			appendInputSuffix(middle);
			appendInputPrefix("-", inputName, inputSize, postFixPadding, middle);
			return middle;
		}

		@Override
		public String getHTML(Hashtable<String, String> values) {
			// Copies the shared prefix into a new builder, so the fixed parts are never changed by
			// rendering.
			StringBuilder html = new StringBuilder(mControlPrefix);
			if (values.get(mFromName) != null) {
				html.append(Util.encodeHTMLString(values.get(mFromName)));
			}
			html.append(mControlMiddle);
			if (values.get(mToName) != null) {
				html.append(Util.encodeHTMLString(values.get(mToName)));
			}
			html.append(mControlSuffix);
			return html.toString();
		}
	}

	/**
	 * A single text input whose parameter name is mName.
	 */
	public static class TextControl extends InputControl {
		public final String mName;

		/**
		 * Constructs a text control.
		 * @param name control name
		 * @param labelText display text for the input control
		 * @param info display text indicating required value format
		 * @param inputSize control size
		 * @param postFixPadding right hand space after the control
		 */
		public TextControl(String name, String labelText, String info, int inputSize, int postFixPadding) {
			mName = name;
			// As in RangeControl, the padding goes on the input cell only when there is no info
			// cell.
			mControlPrefix = getPrefix(name, labelText, inputSize, info == null ? postFixPadding : 0);
			mControlSuffix = getSuffix(info, postFixPadding);
		}

		@Override
		public String getHTML(Hashtable<String, String> values) {
			StringBuilder html = new StringBuilder(mControlPrefix);
			if (values.get(mName) != null) {
				html.append(Util.encodeHTMLString(values.get(mName)));
			}
			html.append(mControlSuffix);
			return html.toString();
		}
	}

	/**
	 * One log entry: the timestamp text, or null for a line that did not parse, and the message
	 * with any continuation lines.
	 */
	private static class LogEntry {
		private String mTime;
		private String mMessage;

		private LogEntry(String timestamp, String text) {
			mTime = timestamp;
			mMessage = text;
		}

		public String getTime() {
			return mTime;
		}

		public String getMessage() {
			return mMessage;
		}

		public void append(String text) {
			// Continuation lines are joined with CRLF, which createHTMLLinebreaks later turns into
			// HTML line breaks.
			mMessage += "\r\n" + text;
		}

		public boolean contains(String searchString) {
			// Uses the same Util.indexIn call as escapeAndMarkSearchString, so an entry counts as
			// a match exactly when highlighting would find something in it.
			return Util.indexIn(mMessage, searchString, 0, true) != -1;
		}

		public boolean contains(Pattern pattern) {
			// find() looks for the pattern anywhere in the message, not only across the whole
			// message.
			return pattern.matcher(mMessage).find();
		}
	}
}
