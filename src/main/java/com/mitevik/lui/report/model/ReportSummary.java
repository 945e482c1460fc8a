/*
 * Holds a report's ID and title and mirrors them in the report summaries table. The ID constructor
 * loads the title from that table. initFromReport copies ID and title from a Report and then calls
 * updateDB, which updates the row if one exists or inserts it otherwise, and then commits. Each
 * database access borrows the main connection from LUIMain and hands it back in a finally block.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ReportSummariesTable;
import com.mitevik.lui.report.model.it012.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Just the title of a report, stored in the report summaries table.<br>
 */
public class ReportSummary{

	private Integer mID;
	private String mTitle;
	
    public ReportSummary() {
    }

    /**
     * Loads the title stored for aID. A NULL title becomes an empty string, and a missing row
     * throws SQLException, so a constructed object has both fields set.
     */
    public ReportSummary(Integer aID) throws SQLException  {
        // read from db.
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = LUIMain.getMainDBConnection();
            s = c.prepareStatement("select title from " + ReportSummariesTable.name() + " where report_id=?");
            s.setInt(1, aID);
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                mID = aID;
                mTitle = rs.getString(1);
                // wasNull reports on the column read last, so it must come right after getString.
                if (rs.wasNull())
                    mTitle = "";
            } else {
                throw new SQLException("Summary for report " + aID + " not found in DB table");
            }
        } finally {
            // Close errors are swallowed so that the connection below is still released.
            try{s.close();} catch (Exception e) {}
            try{LUIMain.releaseMainDBConnection(c);} catch (Exception e) {}
        }
    }


    /**
     * initFromReport - read the report data from 'aReport' and store to DB
     */
    public synchronized void initFromReport(final Report aReport) throws SQLException  {
        if (aReport == null) {
            throw new IllegalArgumentException("report may not be null");
        }

        // With assertions enabled, an object that already has an ID may only be re-initialised
        // from the same report; with them disabled the ID is simply overwritten.
        assert mID == null || mID.equals(aReport.getReportID()) : "ID doesn't match: " + mID + " != " + aReport.getReportID();
        mID  = aReport.getReportID();
        mTitle = aReport.getReportTitle();

        // write to db
        updateDB();
    }


    /**
     * Writes the current ID and title by first probing for the row. For example, if report 7
     * already has a row, this runs an update; otherwise it runs an insert. mID must be non-null,
     * because setInt unboxes it.
     */
    private synchronized void updateDB() throws SQLException {
        Connection c = null;
        PreparedStatement s = null;
        // check, if exists, already:
        try {
            c = LUIMain.getMainDBConnection();
            s = c.prepareStatement("select report_id from " + ReportSummariesTable.name() + " where report_id=?");
            s.setInt(1, mID);
            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                // found, update it
                s.close();
                // The probe statement is closed before s is reassigned, so only one statement is
                // open at a time.
                s = c.prepareStatement("update " + ReportSummariesTable.name() +
                        " set title=? where report_id=?");
            }
            else {
                // not found, insert it
                s.close();
                s = c.prepareStatement("insert into " + ReportSummariesTable.name() +
                    " (title, report_id) values (?,?)");
            }
            // Both the update and the insert take the title as parameter 1 and report_id as
            // parameter 2, so these shared setters fit either statement.
            s.setString(1, mTitle);
            s.setInt(2, mID);
            s.executeUpdate();
            // and commit
            c.commit();
        }   
        finally {
            try{s.close();} catch (Exception e) {}
            try{LUIMain.releaseMainDBConnection(c);} catch (Exception e) {}
        }
    }

    public synchronized Integer getmID() {
		return mID;
	}

	public synchronized String getmTitle() {
		return mTitle;
	}
}
