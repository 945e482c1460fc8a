/*
 * Filters job lists by auto-repeat chain and extended delivery, producing an SQL condition and a
 * localized description for the chosen FilterType. The SQL refers to the aliases autorpt and
 * summaries, which the surrounding query must supply. Selected chains matter only for
 * SELECTED_AUTO_REPEAT: setFilterType drops them for any other type. The copy constructor behind
 * clone copies each chain entry into a new Vector.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

public class JobAutoRepeatChainColumnValueComparisonCondition extends JobListColumnValueComparisonCondition {
  private static final long serialVersionUID = 7752185845503692600L;

  /**
   * Each entry pairs a chain id, matched in SQL, with a display id, shown in descriptions.
   */
  private Vector<ZSelectedChainInfo> mSelectedChains;
  private FilterType mFilterType;

  public JobAutoRepeatChainColumnValueComparisonCondition(FilterType filterType) {
    // Chains start null and must be set through setSelectedChains before SELECTED_AUTO_REPEAT
    // builds its clause or description.
    super(ColumnValueComparisonConditionBase.Type.STRING);
    this.mFilterType = filterType;
  }

  protected JobAutoRepeatChainColumnValueComparisonCondition(JobAutoRepeatChainColumnValueComparisonCondition cond) {
    super(cond);
    this.mFilterType = cond.mFilterType;
    if (cond.mSelectedChains != null) {
      // A new Vector with new entries keeps the clone from sharing its chain list with the
      // original.
      this.mSelectedChains = new Vector<ZSelectedChainInfo>();
      for (ZSelectedChainInfo selectedChain : cond.mSelectedChains) {
        this.mSelectedChains.add(new ZSelectedChainInfo(selectedChain.mChainId, selectedChain.mChainDisplayId));
      }
    }
  }

  @Override
  public JobAutoRepeatChainColumnValueComparisonCondition clone() {
    return new JobAutoRepeatChainColumnValueComparisonCondition(this);
  }

  @Override
  protected String getSQLClause(boolean negated, String op, char quoteChar, String stringEqual, SystemDatabasePlugin dbPlugin, String loggedOutSince, boolean full) {
    switch (this.mFilterType) {
      case ALL_AUTO_REPEAT:
        return "autorpt.job_id is not null";
      case SELECTED_AUTO_REPEAT:
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (ZSelectedChainInfo selectedChain : this.mSelectedChains) {
          // The buffer already holds the opening parenthesis, so a length above one means a chain
          // was written and a separator is due. Example: chains c1 and c2 with quote ' give
          // (autorpt.chain_id ='c1' or autorpt.chain_id ='c2').
          if (sb.length() > 1) {
            sb.append(" or ");
          }
          sb.append("autorpt.chain_id =");
          // Chain ids are escaped before quoting so a quote inside an id cannot end the literal.
          sb.append(quoteChar).append(escapeQuoted(selectedChain.mChainId, quoteChar)).append(quoteChar);
        }
        sb.append(')');
        return sb.toString();
      case ONLY_EXTENDED_DELIVERY:
        return "summaries." + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE + " is not null";
      default:
        // Reached for ONLY_STANDARD: jobs with no auto-repeat row and no extended-delivery stop
        // date.
        return "autorpt.job_id is null and summaries." + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE + " is null";
    }
  }

  // Doubles the quote character inside a quoted SQL literal.
  private static String escapeQuoted(String value, char quoteChar) {
    if (value == null) {
      return null;
    }
    // Example: with quote ' the value a'b becomes a''b; a null value returns null.
    return value.replace(String.valueOf(quoteChar), String.valueOf(quoteChar) + quoteChar);
  }

  @Override
  public String getDescription(String negated, ResourceBundle resBundle, CacheScope cacheScope, SubscribersFilterCreateType subscribersFilterCreateType, SubscribersFilterConditionGroup.DescriptionType descriptionType, 
      HostedObjectBase objectBase, boolean html, String fieldName) {
	  String result;
    switch (this.mFilterType) {
      case ALL_AUTO_REPEAT:
        result = resBundle.getString("explorer/jobList.msg.allAutoRepeatChains");
        break;
      case SELECTED_AUTO_REPEAT:
        StringBuilder sb = new StringBuilder();
        for (ZSelectedChainInfo selectedChain : this.mSelectedChains) {
          // Display ids are joined with commas, for example A, B, and passed as the single
          // parameter of the selectedChainsInfo message.
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(selectedChain.mChainDisplayId);
        }
        Object[] params = {sb.toString()};
        result = Util.format(resBundle, "explorer/jobList.msg.selectedChainsInfo", params);
        break;
      case ONLY_EXTENDED_DELIVERY:
        result = resBundle.getString("explorer/jobList.msg.extendedDelieryOnly");
        break;
      default:
        result = resBundle.getString("explorer/jobList.msg.standardJobsOnly");
        break;
    }
    return result;
  }

  public FilterType getFilterType() {
    return this.mFilterType;
  }

  public void setFilterType(FilterType filterType) {
    this.mFilterType = filterType;
    // Leaving SELECTED_AUTO_REPEAT discards the chains, so switching back needs a new
    // setSelectedChains call.
    if (this.mFilterType != FilterType.SELECTED_AUTO_REPEAT) {
      this.mSelectedChains = null;
    }
  }

  public void setSelectedChains(Vector<ZSelectedChainInfo> selectedChains) {
    // Stores the caller's Vector itself, so the caller's later changes to it show in this
    // condition.
    this.mSelectedChains = selectedChains;
  }

  public Vector<ZSelectedChainInfo> getSelectedChains() {
    return this.mSelectedChains;
  }

  public static enum FilterType {
    ONLY_STANDARD, ALL_AUTO_REPEAT, SELECTED_AUTO_REPEAT, ONLY_EXTENDED_DELIVERY
  }

  public static class ZSelectedChainInfo implements Serializable {
    private static final long serialVersionUID = -2775401283205409394L;
    public final String mChainDisplayId;
    public final String mChainId;

    public ZSelectedChainInfo(String chainId, String chainDisplayId) {
      this.mChainId = chainId;
      this.mChainDisplayId = chainDisplayId;
    }
  }
}
