/*
 * Orders job IDs by splitting each display ID into a six-character base, an alphanumeric suffix
 * and an optional part after '#', plus an optional prefix taken from the full ID before its first
 * '-'. The constructor does the splitting once. The comparison then checks the prefix (only when
 * asked), the base, the suffix length, the suffix text and finally the '#' part, stopping at the
 * first difference.
 */
package com.mitevik.lui.model;

/**
 *
 * For sorting of Job IDs
 *
 */
public class JobIdComparer {
	final private String mBareJobID;
	final private String mJobIDPrefix;
	final private String mJobIDSuffix;
	final private int mJobIDSuffixLen;
	final private String mABSplitJobIDSuffix;
	final private int mABSplitJobIDSuffixLen;

	public JobIdComparer(String displayId, String fullJobId) {
		// The base is the first six characters, so the display ID must have at least six or
		// substring throws.
		mBareJobID = displayId.substring(0, 6);
		int dashPos = fullJobId.indexOf('-');
		// Null when the full ID has no '-'; for example "ABC-123456" gives "ABC".
		mJobIDPrefix = (dashPos == -1) ? null : fullJobId.substring(0, dashPos);
		int hashPos = displayId.indexOf('#');
		mABSplitJobIDSuffix = (hashPos > -1) ? displayId.substring(hashPos + 1) : null;
		mABSplitJobIDSuffixLen = (mABSplitJobIDSuffix != null) ? mABSplitJobIDSuffix.length() : 0;
		// A '#' before position six makes this substring throw, so '#' is expected only after the
		// base. Example: "123456AB#2" gives base "123456", suffix "AB" and split part "2".
		mJobIDSuffix = (hashPos > -1) ? displayId.substring(6, hashPos) : displayId.substring(6);
		mJobIDSuffixLen = mJobIDSuffix.length();
	}

	public int compareTo(JobIdComparer that, boolean descending, boolean treatPrefixSeparately) {
		return compareTo(this, that, descending, treatPrefixSeparately);
	}

	static public int compareTo(String displayId1, String displayId2, boolean descending) {
		// The display ID also serves as the full ID, which has no effect because the prefix is not
		// compared when treatPrefixSeparately is false.
		return compareTo(new JobIdComparer(displayId1, displayId1),
				new JobIdComparer(displayId2, displayId2),
				descending,
				false);
	}

	static private int compareTo(JobIdComparer id1, JobIdComparer id2, boolean descending, boolean treatPrefixSeparately) {
		int result = 0;
		if (treatPrefixSeparately) {
			result = compareStrings(id1.mJobIDPrefix, id2.mJobIDPrefix, descending);
		}
		if (result == 0) {
			result = descending ? id2.mBareJobID.compareTo(id1.mBareJobID) : id1.mBareJobID.compareTo(id2.mBareJobID);
			if (result == 0) {
				// sort with length
				if (id1.mJobIDSuffixLen < id2.mJobIDSuffixLen) {
					result = descending ? 1 : -1;
				} else if (id1.mJobIDSuffixLen > id2.mJobIDSuffixLen) {
					result = descending ? -1 : 1;
				} else {
					// sort with actual alphanumeric string
					result = descending ? id2.mJobIDSuffix.compareTo(id1.mJobIDSuffix) : id1.mJobIDSuffix.compareTo(id2.mJobIDSuffix);
					if (result == 0) {
						// The '#' part ignores descending. A missing part counts as length 0 and
						// sorts first, then shorter before longer, then by text.
						if (id1.mABSplitJobIDSuffix == null && id2.mABSplitJobIDSuffix == null)
							result = 0;
						else if (id1.mABSplitJobIDSuffixLen < id2.mABSplitJobIDSuffixLen) {
							result = -1;
						} else if (id1.mABSplitJobIDSuffixLen > id2.mABSplitJobIDSuffixLen) {
							result = 1;
						} else {
							assert id1.mABSplitJobIDSuffix != null && id2.mABSplitJobIDSuffix != null;
							result = id1.mABSplitJobIDSuffix.compareTo(id2.mABSplitJobIDSuffix);
						}
					}
				}
			}
		}
		return result;
	}

	static private int compareStrings(final String str1, final String str2, boolean descending) {
		int retVal = 0;
		// Null sorts before any string in ascending order and after it in descending order, since
		// the result is negated.
		if (str1 == null && str2 == null) {
			// all same
			retVal = 0;
		} else if (str1 == null) {
			retVal = -1;
		} else if (str2 == null) {
			retVal = 1;
		} else {
			retVal = str1.compareTo(str2);
		}
		return (descending ? (-1 * retVal) : retVal);
	}

}
