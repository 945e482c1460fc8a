/*
 * A job-list grouping key that sorts and labels jobs by auto-repeat chain id and an
 * extended-delivery flag.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

public class JobAutoRepeatChainGroupByEntry
	extends JobListGroupByEntry {

	private int mAutoRepeatChainId;
	private boolean mIsExtendedDelivery;

	public JobAutoRepeatChainGroupByEntry(final int autoRepeatChainId, final boolean isExtendedDelivery) {
		super();
		mAutoRepeatChainId = autoRepeatChainId;
		mIsExtendedDelivery = isExtendedDelivery;
	}

	@Override
	public int compareTo(@NotNull final JobListGroupByEntry o) {
		// Arguments are reversed, so higher chain ids sort first: for ids 5 and 3,
		// Integer.compare(3, 5) is -1 and 5 comes first; on equal ids true sorts before false. Any
		// other entry type sorts after this one.
		if (!(o instanceof JobAutoRepeatChainGroupByEntry)) {
			return -1;
		}
		final int tmp = Integer.compare(((JobAutoRepeatChainGroupByEntry) o).mAutoRepeatChainId, mAutoRepeatChainId);
		if (tmp != 0) {
			return tmp;
		}
		return Boolean.compare(((JobAutoRepeatChainGroupByEntry) o).mIsExtendedDelivery, mIsExtendedDelivery);
	}

	@Override
	public String getLabel(final ResourceBundle localeResources, final String folderPath, final boolean areArchivedJobs) {
		// A negative id means no chain, and the flag then picks between the extended-delivery and
		// no-chain labels.
		if (this.mAutoRepeatChainId >= 0) {
			return Util.format(localeResources, "explorer/jobList.msg.jobsInAutoRepeatChain", folderPath, this.mAutoRepeatChainId);
		} else {
			if (this.mIsExtendedDelivery) {
				return Util.format(localeResources, "explorer/jobList.msg.extendedDeliveryJobs", folderPath);
			} else {
				return Util.format(localeResources, "explorer/jobList.msg.noAutoRepeatChain", folderPath);
			}
		}
	}

	@Override
	public String getID() {
		// Flag text then id, e.g. "false7" or "true-1".
		return this.mIsExtendedDelivery + String.valueOf(this.mAutoRepeatChainId);
	}
}
