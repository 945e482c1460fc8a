/*
 * Streams a JDBC result set as CSV text into a piped output stream on its own thread, so a reader
 * on the connected pipe can consume rows as they are fetched. run writes one quoted header line
 * from the semicolon-separated names in the result info, then one quoted line per row. An inner
 * activity reporter reports the row count as progress and sets the shared volatile cancel flag,
 * which run checks before each header name and each row.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.it012.ResultInfo;

import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ReportResultToOutputStreamWriter extends Thread
	{

	private ResultSet mRset;
	private PrintWriter mWriter;
	private ResultInfo mInfo;
	private volatile boolean mIsCancelled;
	private ActivityReporter mReporter;
	private long mRowsProcessed;
	/**
	 * Holds the SQL failure from run for callers to inspect after the thread ends; it stays null
	 * otherwise.
	 */
	public SQLException mSQLException;

	public ReportResultToOutputStreamWriter(ResultSet aRset, PipedOutputStream aOutputStream, ResultInfo aInfo, String aEncodingName)
			throws UnsupportedEncodingException
		{
		super("DatabaseToOutputStreamWriter");
		mRset = aRset;
		mWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, aEncodingName));
		mInfo = aInfo;
		mReporter = new ResultSetActivityReporter();
		}

	public ActivityReporter getActivityReporter()
		{
		return mReporter;
		}

	@Override
	public void run()
		{
		try
			{
			// Write the header line
			StringTokenizer strTok = new StringTokenizer(mInfo.mUserNames, ";");
			// The header name count fixes how many columns are read per row; for example "A;B"
			// reads columns 1 and 2.
			int numatt = strTok.countTokens();
			while (strTok.hasMoreTokens())
				{
				if (mIsCancelled)
					return;
				mWriter.print("\"");
				mWriter.print(strTok.nextToken());
				if (strTok.hasMoreTokens())
					mWriter.print("\",");
				else
					mWriter.println("\"");
				}
			// Process ResultSet
			while (mRset.next())
				{
				// Stops on cancel or once the writer has recorded an I/O error, such as the pipe
				// reader going away.
				if (mIsCancelled || mWriter.checkError())
					return;
				mRowsProcessed++;
				for (int i = 0; i < numatt; i++)
					{
					mWriter.print("\"");
					String sRawFieldValue = mRset.getString(i + 1);
					// Non-null values go through CSV quote escaping with the double quote; a null
					// value becomes an empty quoted field.
					if (sRawFieldValue != null)
						{
						mWriter.print(Util.escapeCSVQuote(sRawFieldValue, '"'));
						}
					else
						mWriter.print("");
					if (i < numatt - 1)
						mWriter.print("\",");
					else
						mWriter.println("\"");
					}
				}
			}
		catch (SQLException e)
			{
			mSQLException = e;
			return;
			}
		finally
			{
			try
				{
				// Runs on success, cancel or SQL failure alike, marking the reporter complete and
				// closing the pipe so the reader sees end of stream.
				mReporter.setInternalComplete();
				mWriter.close();
				}
			catch (Exception ignored)
				{
				}
			}
		}

	private class ResultSetActivityReporter extends ActivityReporter
		{

		private ResultSetActivityReporter()
			{
			super("progress.msg.readingRecipientsFromDB", "progress.msg.recipients", false);
			}

		@Override
		public long getWorkUnits()
			{
			return mRowsProcessed;
			}

		@Override
		public void cancelWork()
			{
			mIsCancelled = true;
			super.cancelWork();
			}
		}
	}
