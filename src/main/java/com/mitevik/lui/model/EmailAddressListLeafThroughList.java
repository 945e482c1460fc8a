package com.mitevik.lui.model;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.LeafThroughList;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.LUILeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.StringColumnValueComparisonCondition;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for a single-column email address list: subclasses supply the SQL, the address column and
 * the labels, and rows are kept in memory one address per entry.
 */
public abstract class EmailAddressListLeafThroughList extends LUILeafThroughList {
    private Vector<String> mResultSetMemoryBuffer;
    private int mTotalResultRowCount;
    protected boolean mOrderByDescending;
    protected StringColumnValueComparisonCondition mAddressFilter;

    @Override
    public synchronized void initResultValueKeys(ResourceBundle bundle) {
        mResultValueKeys = new Vector<>();
        mResultValueKeys.add(new LUILeafThroughList.ZResultValueKey("EMAIL"));
    }

    public abstract String getTitle();
    public abstract String getDescription();

    public StringColumnValueComparisonCondition getAddressFilter() {
        return mAddressFilter;
    }

    public void setAddressFilter(StringColumnValueComparisonCondition addressFilterOrNull) {
        // Keeps its own clone, not the caller's object. Null clears the filter.
        mAddressFilter = addressFilterOrNull == null ? null : addressFilterOrNull.clone();
    }

    /**
     * Populate the result memory buffer based on the generic filter criteria inherited from {@link LUILeafThroughList} as well as the optional email address
     * filter.  There is no expectation that the two filters are mutually exclusive though they can be.  The address filter is intersected with the other
     * filter to generate the final result set.  Furthermore, the address filter (if specified) may have any syntax.  Whether or not it returns a set of
     * email addresses that pass either filter depends on the filter itself.
     *
     * This method also populates the count of total rows in the list, regardless of the filters applied.
     *
     * @throws LeafThroughList.LeafingException if an error occurs.
     */
    @Override
    public synchronized void populateResultSetMemoryBuffer(User user, LUIResources res, SubscribersFilterCreateType type) throws LeafThroughList.LeafingException {
        // Each call starts from an empty buffer, so entries from an earlier population never carry
        // over.
        mResultSetMemoryBuffer = new Vector<>();
        try (Connection conn = LUIMain.getMainDBConnection()) {

            // Write the list to memory and count the filtered rows.
            writeToHandler(address -> mResultSetMemoryBuffer.add(address), true, conn);

            // Read count of all addresses if it's different than the filtered count.
            String addrFilterClause = null;
            if (mAddressFilter != null) {
                addrFilterClause = " and " + getFilterClause();
            }

            // Get the total address count.
            String sql = getBaseAccessSQL(true);
            // Captured before the filter clause is appended, so this string stays the unfiltered
            // count query.
            String totalAddrCountSql = sql;
            // An exact filtered count is only needed when the capped read stopped at 1000 with
            // rows left. For example, 1000 read plus more remaining runs the filtered count query,
            // which may replace 1000 with 25000. Otherwise the number of rows read is already
            // exact. This 1000 must match the cap in writeToHandler.
            if (mFilteredResultRowCount == 1000 && mHasMoreRows) {
                if (addrFilterClause != null) {
                    sql += addrFilterClause;
                }

                try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {

                    if (!rs.next()) {
                        throw new InternalServerException("Unable to get address list count");
                    }

                    mFilteredResultRowCount = rs.getInt(1);
                }
            }

            // Without an address filter, the filtered and total counts are the same.
            if (addrFilterClause == null) {
                mTotalResultRowCount = mFilteredResultRowCount;
            }
            else {

                // Get the unfiltered address count.
                try (PreparedStatement ps = conn.prepareStatement(totalAddrCountSql); ResultSet rs = ps.executeQuery()) {

                    if (!rs.next()) {
                        throw new InternalServerException("Unable to get address list count");
                    }

                    mTotalResultRowCount = rs.getInt(1);
                }
            }

            // In case something went wrong with the count from the Access database, make sure the total row count has
            // at least as many rows returned from the the filtered list.
            if (mTotalResultRowCount < mFilteredResultRowCount) {
                mTotalResultRowCount = mFilteredResultRowCount;
            }
        }
        catch (SQLException se) {
            // Both failure kinds reach the caller as a LeafingException.
            throw new LeafThroughList.LeafingException(se);
        }
        catch (InternalServerException ise) {
            throw new LeafThroughList.LeafingException(ise);
        }
    }

    /**
     * Write the base query contained in {@link #getBaseAccessSQL(boolean)} sorted by the current {@link #mOrderByDescending} boolean property.  Furthermore,
     * if the optional {@link #mAddressFilter} is set, apply it.  A limited read populates {@link #mFilteredResultRowCount} property as well as the
     * {@link #mHasMoreRows} property; an unlimited read leaves both as they are.  Every row in the result is sent to the passed in consumer.  If a limited count is desired, passed true for the
     * limited parameter.
     *
     * @param emailConsumer the passed in consumer.
     * @param limited boolean set to true to limit the result to 1000 rows.
     * @param conn the connection to execute the query with.
     * @throws InternalServerException if an error occurs.
     */
    protected void writeToHandler(ConsumerXA<String> emailConsumer, boolean limited, Connection conn) throws InternalServerException {
        // The filter is added with " and ", so the base query must already end in a where clause
        // that takes more conditions. The order by clause must come last.
        String sql = getBaseAccessSQL(false);
        if (mAddressFilter != null) {
            String addrFilterClause = " and " + getFilterClause();
            sql += addrFilterClause;
        }
        sql += getOrderBy();
        boolean hasMoreRows = true;
        // Reset before reading, because the limited loop counts up from here.
        if (limited) {
            mFilteredResultRowCount = 0;
        }

        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            // Closed together with the statement when the try block ends.
            ResultSet rs = ps.executeQuery();

            if (limited) {

                // Only the limited read counts rows. An unlimited read keeps the list's filtered
                // count.
                while (mFilteredResultRowCount < 1000) {

                    // If we're out of rows, then mark that we're done.
                    if (!rs.next()) {
                        hasMoreRows = false;
                        break;
                    }

                    // Add the records to the handler.
                    emailConsumer.accept(rs.getString(1));
                    mFilteredResultRowCount += 1;
                }

                // If we broke out of the loop above, check to see if there are more rows to process.  If there are, the
                // of mHasMoreRows check will not do anything since it's hit the limit, but we want to know if there
                // are more rows so we can later do a select count(*) for the remaining rows.
                if (hasMoreRows) {
                    // Probes one row past the cap only to learn whether more exist. That row is
                    // never passed to the consumer.
                    hasMoreRows = rs.next();
                }
            }
            else {
                while (rs.next()) {
                    emailConsumer.accept(rs.getString(1));
                }
                hasMoreRows = false;
            }
        }
        catch (SQLException se) {
            throw new InternalServerException("Unable to read email address list data from database", se);
        }

        // Set only after a successful limited read. On an exception the previous value stays, and
        // the filtered count may be partial.
        if (limited) {
            mHasMoreRows = hasMoreRows;
        }
    }

    public void writeDownloadableEntries(ZipOutputStream zos, HttpServletRequest req, User user, String fileName) throws IOException {
        ResourceBundle resources = LUIMain.getBundle(LoginAction.getLocale(req.getSession()));
        // The entry holds an "EMAIL" header line and then one address per line, in the same order
        // as the list.
        zos.putNextEntry(new ZipEntry(fileName));
        // Uses the platform default charset. The writer is flushed but never closed, because
        // closing it would also close the zip stream.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(zos));
        out.println("EMAIL");
        try (Connection conn = LUIMain.getMainDBConnection()) {
            // Write the filtered list to the buffered output stream.
            writeToHandler(out::println, false, conn);

        }
        catch (SQLException | InternalServerException e) {
            // A failure is logged, and the localized error text is written into the file after a
            // blank line. The download still completes, with any rows written so far.
            LUIMain.sLogger.logAndNotify(user, "Error creating downloaded file: " + Util.getStackTrace(e), (ActivityBacklog)req.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
            out.println();
            out.println(resources.getString("hosted.err.errorCreatingDownload"));
        }

        out.flush();
        zos.closeEntry();
        // Ends the archive, so no entry can be added to this stream afterwards.
        zos.finish();
    }

    public String[] getAddressesOnPage() {
        int rows = getNumberOfRowsInSelectedBlock();
        // Returns an empty array when the selected block has no rows.
        if (rows < 1) {
            return new String[0];
        }

        String[] addresses = new String[rows];
        for (int i = 0; i < rows; i++) {
            addresses[i] = getEntry(i, null);
        }

        return addresses;
    }

    protected abstract String getAddressColumnName();

    public String getFilterClause() {
        // Null when no address filter is set. Callers that append it must check the filter first.
        return mAddressFilter == null ? null : mAddressFilter.getSQLClause(getAddressColumnName(), "ISO_8859_1", "GMT", true);
    }

    protected String getOrderBy() {
        return " order by " + getAddressColumnName() + (mOrderByDescending ? " DESC" : "");
    }

    protected abstract String getBaseAccessSQL(boolean forCount);

    public int getmFilteredResultRowCount() {
        return mFilteredResultRowCount;
    }

    public int getmTotalResultRowCount() {
        return mTotalResultRowCount;
    }

    /**
     * Override the super method to do a simple lookup since there is only one key.
     *
     * @param row the row to get.
     * @param key the key (will be ignored).
     * @return the value at the located index.
     */
    @Override
    public String getEntry(int row, LUILeafThroughList.ZResultValueKey key) {
        // The key is ignored because there is only one column. The buffer must already be
        // populated, and a row outside it throws.
        return mResultSetMemoryBuffer.elementAt(row);
    }

    public String getErrorPageForException(LeafThroughList.LeafingException e) {
        // The same error page is used for every exception.
        return "/JSP/errorJSP.jsp" + "?errorConfirmForward=home&errorMessageKey=app.err.internalServerError";
    }

    public boolean isOrderByDescending() {
        return mOrderByDescending;
    }

    public void setOrderByDescending(boolean orderByDescending) {
        this.mOrderByDescending = orderByDescending;
    }
}
