/*
 * Abstract, serializable model of one report data source: an ID, a display name, a color and a map
 * from job ref to selected content variant refs. The static condition builders turn that map into
 * a parenthesized SQL WHERE fragment. getTotalAmountOfSentMails and getJobsWithBounceInfoAvailable
 * splice such fragments into queries on the jobs table, then look up each returned job in the job
 * cache to sum recipient counts or collect full job IDs. Most accessors synchronize on the
 * instance, and readObject turns an older serialized form that held only job refs into the variant
 * map.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.MailJob;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public abstract class ReportDataSource extends LUIActionFormModelBase implements Serializable, Comparable<ReportDataSource>
{
    /**
     * Class.toString() yields "class " plus the fully qualified name, so this key is "class
     * com.mitevik.lui.report.model.it012.ReportDataSource".
     */
    public static final String SESSION_KEY = ReportDataSource.class.toString();

    /**
     * Kinds of value a report can chart for a data source; the enum is not referenced anywhere
     * inside this class.
     */
    static public enum ValueType
    {
        EVENTS,
        TOTAL_SENT,
        UNBOUNCED,
        BOUNCED
    }

    private static final long serialVersionUID = -332803323839291117L;

    /**
     * Set by the constructors, or set once later through initID.
     */
    protected String mID;

    protected String mName;

    /**
     * May stay null until defineColor assigns it, which it allows only once.
     */
    protected Color mColor;

    /**
     * Maps job ref to the selected variant refs of that job; a null array means every variant of
     * the job, because the condition builder then omits the variant clause. A null or empty map
     * makes both sent-mail counts return 0.
     */
    protected HashMap<Integer, int[]> mSelectedVariants;

    // deserialized only
    @Deprecated
    private int[] mSelectedJobRefs;

    /**
     * Checked exception with no state of its own; nothing in this class throws it.
     */
    public static class DataSourceInvalidAfterJobRefRemovedException extends Exception
    {

    }

    /**
     * Leaves every field null, so initID and defineColor can later set the ID and the color once
     * each.
     */
    protected ReportDataSource()
    {

    }

    /**
     * Name and ID come from the arguments, while color and selection come from ds; the map is
     * rebuilt entry by entry, but the int[] values stay shared with ds, so changing an array
     * affects both objects.
     */
    protected ReportDataSource(final String dataSourceID, final String name, final ReportEventDataSource ds)
    {
        mID = dataSourceID;
        mName = name;
        mColor = ds.mColor;

        final HashMap<Integer, int[]> selectedVariants = ds.getmSelectedVariants();
        // A null iterator keeps mSelectedVariants null rather than empty when ds has no selection.
        final Iterator<Map.Entry<Integer, int[]>> i = selectedVariants == null ? null :
                selectedVariants.entrySet().iterator();

        if (i != null)
        {
            mSelectedVariants = new HashMap<>();
            while (i.hasNext())
            {
                final Map.Entry<Integer, int[]> e = i.next();
                mSelectedVariants.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Stores the caller's map as is, so later changes the caller makes to it show up in this
     * source.
     */
    protected ReportDataSource(final String id, final String name, Color color, final HashMap<Integer, int[]> selectedVariants)
    {
        mID = id;
        mName = name;
        mColor = color;
        mSelectedVariants = selectedVariants;
    }

    /**
     * Older streams carry only mSelectedJobRefs; each of those refs becomes a key with a null
     * value, meaning all variants, e.g. [5, 7] becomes {5=null, 7=null}.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // Converts only when no map was read, so a stream that already holds the map keeps it
        // unchanged.
        if (mSelectedVariants == null && mSelectedJobRefs != null)
        {
            mSelectedVariants =
                    new HashMap<>();
            for (int ref : mSelectedJobRefs)
            {
                mSelectedVariants.put(ref, null);
            }

            // Clearing the legacy array leaves the map as the only form of the selection from here
            // on.
            mSelectedJobRefs = null;
        }
    }

    @NotNull
    public String getVariantConditionsForMultipleVariants(final String jobRefColumnName, final String variantRefColumnName)
    {
        return getVariantConditionsForMultipleVariants(mSelectedVariants, jobRefColumnName, variantRefColumnName);
    }

    @NotNull
    public String getVariantConditionsForMultipleVariants()
    {
        return getVariantConditionsForMultipleVariants(mSelectedVariants);
    }

    /**
     * Uses the default column names job_ref and content_variant_ref.
     */
    @NotNull
    public static String getVariantConditionsForMultipleVariants(final HashMap<Integer, int[]> selectedVariants)
    {
        return getVariantConditionsForVariants(selectedVariants, "job_ref", "content_variant_ref");
    }

    @NotNull
    public static String getVariantConditionsForMultipleVariants(final HashMap<Integer, int[]> selectedVariants,
                                                                 final String jobRefColumnName,
                                                                 final String variantRefColumnName)
    {
        return getVariantConditionsForVariants(selectedVariants, jobRefColumnName, variantRefColumnName);
    }

    /**
     * Wraps each single variant in a one-element array so the shared builder can be reused; e.g.
     * {3=9} becomes {3=[9]}.
     */
    @NotNull
    public static String getVariantConditionsForSingleVariant(final HashMap<Integer, Integer> selectedVariant,
                                                              final String jobRefColumnName,
                                                              final String variantRefColumnName)
    {
        HashMap<Integer, int[]> variantVec = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : selectedVariant.entrySet())
        {
            variantVec.put(e.getKey(), new int[]{e.getValue()});
        }
        return getVariantConditionsForVariants(variantVec, jobRefColumnName, variantRefColumnName);
    }

    /**
     * Builds one term per job, joined with OR. For example {5=[1,2], 7=null} yields " (job_ref = 5
     * and content_variant_ref in (1,2) OR job_ref = 7)", with terms in HashMap iteration order. An
     * empty map yields " ()". selectedVariants must not be null.
     */
    @NotNull
    private static String getVariantConditionsForVariants(final HashMap<Integer, int[]> selectedVariants,
                                                          final String jobRefColumnName,
                                                          final String variantRefColumnName)
    {
        final StringBuilder result = new StringBuilder(" (");
        // offset is the length just after " (", so OR is written before every term except the
        // first.
        final int offset = result.length();

        final Iterator<Map.Entry<Integer, int[]>> i = selectedVariants.entrySet().iterator();
        while (i.hasNext())
        {
            if (result.length() > offset)
            {
                result.append(" OR ");
            }

            final Map.Entry<Integer, int[]> e = i.next();
            result.append(jobRefColumnName).append(" = ").append(e.getKey());

            final int[] vrefs = e.getValue();
            // With an empty array, convertRefsToString returns null and StringBuilder appends it
            // as the text "null".
            if (vrefs != null)
            {
                result.append(" and ").append(variantRefColumnName).append(" in (").append(convertRefsToString(vrefs)).append(')');
            }
        }

        result.append(')');

        return result.toString();
    }

    /**
     * For sources built without an ID; the assertion that no ID exists yet is checked only when
     * assertions are enabled.
     */
    synchronized public void initID(final String dataSourceID)
    {
        assert mID == null;

        mID = dataSourceID;
    }

    synchronized public String getmID()
    {
        return mID;
    }

    synchronized public String getmName()
    {
        return mName;
    }

    synchronized private void setmName(final String mName)
    {
        this.mName = mName;
    }

    synchronized public Color getmColor()
    {
        return mColor;
    }

    synchronized private void setmColor(final Color mColor)
    {
        this.mColor = mColor;
    }

    /**
     * One-time color assignment; throws InvalidUsageException whenever a color is already set,
     * even if it equals the new one.
     */
    synchronized public void defineColor(final Color mColor) throws InvalidUsageException
    {
        if (this.mColor != null)
        {
            throw new InvalidUsageException();
        }

        this.mColor = mColor;
    }

    /**
     * Returns the job refs in HashMap iteration order, or null when there is no selection.
     */
    synchronized public int[] getSelectedJobRefs()
    {
        return mSelectedVariants == null ? null : mSelectedVariants.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Returns a shallow copy: callers may change the returned map freely, but its int[] values are
     * the same arrays that this object holds.
     */
    public HashMap<Integer, int[]> getmSelectedVariants()
    {
        return mSelectedVariants == null ? null : new HashMap<>(mSelectedVariants);
    }

    /**
     * Copies the map so later changes by the caller do not reach this object; null clears the
     * selection.
     */
    private void setmSelectedVariants(final HashMap<Integer, int[]> selectedVariants)
    {
        if (selectedVariants == null)
        {
            mSelectedVariants = null;
        }
        else
        {
            mSelectedVariants = new HashMap<>(selectedVariants);
        }
    }

    /**
     * Joins the refs with commas, e.g. [4, 8, 15] gives "4,8,15"; a null or empty array returns
     * null rather than an empty string.
     */
    public static String convertRefsToString(final int[] refs)
    {
        if (refs == null || refs.length == 0)
        {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < refs.length; i++)
        {
            if (i > 0)
            {
                result.append(',');
            }

            result.append(refs[i]);
        }

        return result.toString();
    }

    /**
     * Flattens getRefs() of every element into one comma list. Commas depend on whether the result
     * is still empty rather than on an index, because an element may contribute no refs; if every
     * element is empty, the method returns "" and not null.
     */
    public static String convertRefsToString(final ZSocialMediaRefs[] refsList)
    {
        if (refsList == null || refsList.length == 0)
        {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        for (ZSocialMediaRefs refs : refsList)
        {
            for (int ref : refs.getRefs())
            {
                if (!result.isEmpty())
                {
                    result.append(',');
                }

                result.append(ref);
            }
        }

        return result.toString();
    }

    /**
     * Joins the refs in the collection's iteration order; a null or empty collection returns null.
     */
    public static String convertRefsToString(final Collection<Integer> refs)
    {
        if (refs == null || refs.isEmpty())
        {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        for (int ref : refs)
        {
            if (!result.isEmpty())
            {
                result.append(',');
            }

            result.append(ref);
        }

        return result.toString();
    }

    /**
     * Same count as getTotalAmountOfSentMails, minus bounced recipients.
     */
    public int getTotalAmountOfUnbouncedMails() throws SQLException, InternalServerException
    {
        return getTotalAmountOfSentMails(true);
    }

    synchronized public int getTotalAmountOfSentMails() throws SQLException, InternalServerException
    {
        return getTotalAmountOfSentMails(false);
    }

    /**
     * Selects every jobs-table row matching the selection, resolves its job through the job cache
     * and adds one of three counts per row: test recipients, delivery-stats rows, or the job's
     * sent-recipient counter.
     */
    synchronized private int getTotalAmountOfSentMails(final boolean subtractBounces) throws SQLException,
            InternalServerException
    {
        int result = 0;

        // No selection returns 0 without touching the database.
        if (mSelectedVariants == null || mSelectedVariants.isEmpty())
        {
            return result;
        }

        final String conditions = getVariantConditionsForMultipleVariants(mSelectedVariants, JobsTable.Col.REF.name(),
                JobsTable.Col.CONTENT_VARIANT_REF.name());
        try (Connection conn = LUIMain.getMainDBConnection())
        {
            try (Statement stmt = conn.createStatement())
            {
                try (ResultSet jobs = stmt.executeQuery(
                        "select " + JobsTable.Col.REF + ", " + JobsTable.Col.CONTENT_VARIANT_REF + ", job_id, full_job_id from " + JobsTable.name()
                                + " where " + conditions))
                {
                    while (jobs.next())
                    {
                        jobs.getInt(1);
                        final int variantRef = jobs.getInt(2);
                        final String jobID = jobs.getString(3);
                        final MailJob job = LUIMain.getJobCache().getJob(jobID);
                        if (job != null)
                        {
                            final String fullJobID = jobs.getString(4);
                            // A full job ID starting with "TEST" marks a test send: it counts the
                            // configured test recipients, and continue skips the delivery counting
                            // below.
                            if (fullJobID.startsWith("TEST"))
                            {
                                result += job.getmTestSendInfo().getmTestRecipients().size();

                                if (subtractBounces)
                                {
                                    // only subtract test mails that are indeed bounced
                                    result -= job.getmBounceStatistics() == null ? 0 : job.getmBounceStatistics().getTotalCount();
                                }

                                continue;
                            }

                            boolean deliveryStatsUsed = job.getmRecipients().isDeliveryStatsTableUsed();
                            // When the job records per-recipient delivery, the count comes from
                            // its delivery-stats rows for this job and variant.
                            if (deliveryStatsUsed)
                            {
                                String condStr =
                                        "select count(" + JobDeliveryStatsTable.Col.UEMAIL + ") from " + JobDeliveryStatsTable.name() +
                                        " where " + JobDeliveryStatsTable.Col.JOB_ID + "=?" +
                                        " and " + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + "=?";

                                if (subtractBounces)
                                {
                                    // With subtractBounces, only rows whose bounced flag is null
                                    // or false are counted.
                                    condStr += " and (" + JobDeliveryStatsTable.Col.BOUNCED + " is null or " + JobDeliveryStatsTable.Col.BOUNCED + "=?)";
                                }

                                try (PreparedStatement queryDeliveryStats = conn.prepareStatement(condStr))
                                {
                                    queryDeliveryStats.setString(1, jobID);
                                    queryDeliveryStats.setInt(2, variantRef);
                                    if (subtractBounces)
                                    {
                                        // Fills the third placeholder, which exists only when the
                                        // bounce clause was appended above.
                                        queryDeliveryStats.setBoolean(3, false); // sent, not bounced
                                    }

                                    ResultSet sentStats = queryDeliveryStats.executeQuery();
                                    if (sentStats.next())
                                    {
                                        result += sentStats.getInt(1);
                                    }
                                }
                            }
                            else
                            {
                                // Without delivery stats the count comes from job-level counters,
                                // and the variant ref is not used.
                                result += job.getmSentRecipientsCount();
                                if (subtractBounces)
                                {
                                    result -= job.getmBounceStatistics() == null ? 0 : job.getmBounceStatistics().getTotalCount();
                                }
                            }
                        }
                        else
                        {
                            // A job missing from the cache is logged and adds nothing to the
                            // total.
                            LUIMain.sLogger.log("Could not load job " + jobID + " while getting total amount of sent emails.");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when at least one selected job has bounce info; runs the full query of
     * getJobsWithBounceInfoAvailable.
     */
    synchronized public boolean isBounceAccessPossible() throws SQLException, InternalServerException
    {
        return !getJobsWithBounceInfoAvailable().isEmpty();
    }

    /**
     * Collects, sorted by the TreeSet, the full job IDs of selected jobs whose cached job reports
     * bounce info; jobs missing from the cache are logged and skipped.
     */
    synchronized public TreeSet<String> getJobsWithBounceInfoAvailable() throws SQLException, InternalServerException
    {
        final TreeSet<String> result = new TreeSet<>();

        try (Connection conn = LUIMain.getMainDBConnection())
        {
            try (Statement stmt = conn.createStatement())
            {
                try (ResultSet rs = stmt.executeQuery("select job_id, full_job_id from " + JobsTable.name() + " where ref in (" + convertRefsToString (getSelectedJobRefs()) + ")"))
                {
                    while (rs.next())
                    {
                        final String jobId = rs.getString(1);
                        final MailJob job = LUIMain.getJobCache().getJob(jobId);
                        if (job != null)
                        {
                            if (job.isBounceInfoAvailable())
                            {
                                result.add(rs.getString(2));
                            }
                        }
                        else
                        {
                            LUIMain.sLogger.log("Could not load job " + jobId +
                                    " while trying to determine jobs which have bounce info available.");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 when equals holds, otherwise orders by name, so two unequal sources with the same
     * name also compare as 0.
     */
    @Override
    public int compareTo(final ReportDataSource o)
    {
        return equals(o) ? 0 : mName.compareTo(o.mName);
    }

    /**
     * Compares ID, color, name and the legacy mSelectedJobRefs array; mSelectedVariants takes no
     * part in the comparison.
     */
    @Override
    public boolean equals(Object candidate)
    {
        if (candidate instanceof ReportDataSource)
        {
            ReportDataSource r = (ReportDataSource) candidate;
            return Util.areObjectsEqual(r.mID, mID) &&
                    Util.areObjectsEqual(r.mColor, mColor) &&
                    Util.areObjectsEqual(r.mName, mName) &&
                    Arrays.equals(r.mSelectedJobRefs, mSelectedJobRefs);
        }

        return false;
    }
}
