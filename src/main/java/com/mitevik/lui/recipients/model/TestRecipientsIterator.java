package com.mitevik.lui.recipients.model;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Iterates over the test recipients and skips rows whose email column is empty or not a valid mail
 * address. It yields hosted recipients when hosted object user columns were given, otherwise
 * normal ones.
 */
public class TestRecipientsIterator implements SendableRecipientIterator<SendableRecipient> {
	//
	//	inner classes ===========================================================	
	//

	private class NormalTestRecipient 
	implements SendableRecipient {									// inner class
		//
		//	construction ========================================================
		//
		/**
		 * Creates a test recipient
		 */
		private NormalTestRecipient(int index) {
			mIndex = index;
		}

		//
		//	implementation of interface SendableRecipient =======================
		//
		/**
		 * Returns the address for the recipient
		 */			
		public String getAddress() {
			// Reads the shared test recipient vector each time it is called, using the row index
			// fixed at construction and the email column index of the iterator.
			return mTestRecipients.elementAt(mIndex).elementAt(mEMailHeaderID).toString();

		}
		
		/**
		 * Returns an iterator over merge fields for the recipient
		 */			
		public Iterator<Object> getMergeValues() {
			return mTestRecipients.elementAt(mIndex).iterator();
		}

		/**
		 * Returns a specific merge field
		 */			
		public Object getMergeValue(int index) {
			return mTestRecipients.elementAt(mIndex).elementAt(index);
		}

		
		//
		// member variables =====================================================
		//
		private int mIndex;								// index in vector of test recipients
	} // NormalTestRecipient
	
	private class HostedTestRecipient 
	extends SendableHostedRecipient {									// inner class
		//
		//	construction ========================================================
		//
		/**
		 * Creates a test recipient
		 */
		private HostedTestRecipient(int index, boolean hasOnDemandMergeValues) {
			// The fourth argument is the number of single user columns only when on-demand merge
			// values are enabled, otherwise -1. The system merge values are built fresh for this
			// row index.
			super(mTestRecipients.elementAt(index), createSystemMergeValues(index),
					-1,
					hasOnDemandMergeValues ? mHostedObjectUserColumns.sizeOfSingle() : -1);		
			mIndex = index;
		}

		
		//
		//	overrides from protected superclass ================================
		//
		@NotNull
		protected MultiValueSelectionListSource.ZSelectedValuesInfo getMultiValues(UserColumns singleUserColumns, UserColumnDefinition multiColumn,
				CacheScope c, Connection conn, TestSendInfo.MultiValueAwareVectorBean multiValueVector) 
		throws SQLException, InternalServerException {
			// The entry at the column's position among the multi columns holds the selected
			// sequence numbers as strings; each one must parse as a long.
			String[] valueConcatenated = 
				multiValueVector.elementAt(singleUserColumns.indexOfMulti(multiColumn));
			
			// One placeholder per selected value, e.g. three values give "?,?,?".
			StringBuilder seqNoStr = new StringBuilder();
			for (int i = 0; i < valueConcatenated.length; i++) {
	            if(!seqNoStr.isEmpty()) {
	            	seqNoStr.append(',');
	            }
	            seqNoStr.append('?');
	                
	        }
			
	        Vector<String> values = new Vector<String>();
	        TreeSet<Long> seqNos = new TreeSet<Long>();
	        boolean isDefaultSeqNo = false;
			
			MultiValueSelectionListSource source = 
				(MultiValueSelectionListSource)multiColumn.getmSelectionListSource();

			// Without a cached selection list, the result has no values, no sequence numbers and
			// the default flag unset.
			DBSelectionList dbSelectionList = LUIMain.getSelectionListCache().getEntry(c, source.getmSelectionListSeqNo());
			if(dbSelectionList != null) {
				// The -1 entry is always in the IN list, next to the bound sequence numbers; rows
				// come back ordered by ORDER_SEQ_NO.
				try(	ConnectionGetter connGetter = new ConnectionGetter(conn);
						PreparedStatement s = connGetter.mConn.prepareStatement(
							"select DISPLAY_VALUE, SEQ_NO " + 
									"from " + dbSelectionList.getmTable().getName() +
									   " where SEQ_NO in (-1" + (seqNoStr.length() > 0 ? "," : "") + seqNoStr + ") " +
									" order by ORDER_SEQ_NO");) {
					
					// the sequence numbers are bound as parameters, not concatenated into the SQL
					for (int i = 0; i < valueConcatenated.length; i++) {
						String seqNo = String.valueOf(valueConcatenated[i]).trim();
						try {
							s.setLong(i + 1, Long.parseLong(seqNo));
						} catch (NumberFormatException e) {
							// A non-numeric entry fails the whole lookup as an SQLException that
							// keeps the parse error as cause.
							throw new SQLException("Invalid sequence number: " + seqNo, e);
						}
					}

					ResultSet rs = s.executeQuery();

					// The first row is taken as the default value; only the rows after it count as
					// selected values.
					rs.next();
					String defaultValue = DBUtil.getStringCharsetSafe(rs, 1, dbSelectionList.getmCharset());
	                while (rs.next()) {
	                	values.add(DBUtil.getStringCharsetSafe(rs, 1, dbSelectionList.getmCharset()));
	                	seqNos.add(rs.getLong(2));
	                    
	                }
	                
	                // If nothing beyond the first row came back, the result holds just the default
	                // value with sequence number -1 and the default flag set.
	                if (values.isEmpty()) {
	                    // no entries returned, return the default value instead
	                    values.add(defaultValue);
	                    seqNos.add((long)-1);
	                    isDefaultSeqNo = true;
	                }
				}
			}
			MultiValueSelectionListSource.ZSelectedValuesInfo info =
				new MultiValueSelectionListSource.ZSelectedValuesInfo(values, seqNos, isDefaultSeqNo);
			
			return info;
		}
		//
		//	implementation of interface HostedRecipient =========================
		//		
		/**
		 * This method should retrieve the related multi single user column 
		 * @param singleUserColumns the hosted object user columns ordered
		 * @param multiColumn the user columns to retrieve the values for
		 * @return a ZSelectedValuesInfo object if one exists for this combination of hosted object
		 * 			and multi column value.
		 */
		@NotNull
		public MultiValueSelectionListSource.ZSelectedValuesInfo getSelectedMultiValues(UserColumns singleUserColumns, UserColumnDefinition multiColumn,
				CacheScope c, Connection conn)
		throws InternalServerException, SQLException  {

			return getMultiValues(singleUserColumns, multiColumn, c, conn, 
					mTestRecipientsMultiValues.elementAt(mIndex));
		}
		//
		// member variables =====================================================
		//
		private int mIndex;								// index in vector of test recipients
	} // HostedTestRecipient

	
	
	
	//
	// construction ============================================================
	//
	/*
	 * @param testRecipients a Vector of all test recipients
	 * @param emailHeaderIndex index for the email header in the field array
	 */
	public TestRecipientsIterator(Vector<TestSendInfo.HostedRecipientAwareVectorBean> testRecipients,
			int emailHeaderIndex, UserColumns hostedObjectUserColumns, 
			Vector<TestSendInfo.MultiValueAwareVectorBean> testRecipientsMultiValues,
			boolean onDemandMergeValues) {
		super();
		assert testRecipients != null : "test recipients vector may not be null";
		assert emailHeaderIndex > -1 : "email header id must be > -1";

		mTestRecipients = testRecipients;
		mEMailHeaderID = emailHeaderIndex;
		mHostedObjectUserColumns = hostedObjectUserColumns;
		mTestRecipientsMultiValues = testRecipientsMultiValues;
		mHasOnDemandMergeValues = onDemandMergeValues;
	} //TestRecipientsIterator
	
	
	//
	//	implementation of interface Iterator ====================================
	//
	/**
	 * Returns the next test recipient
	 */
	public SendableRecipient next() {
		// hasNext prefetches into mNext; clearing it here makes the following hasNext advance to a
		// new row.
		if (hasNext()) {
			SendableRecipient next = mNext;
			mNext = null;
			return next;	
		} else
			throw new NoSuchElementException();
	} // next


	/**
	 * We also check for entries that are not valid email addresses and skip them.
	 */
	public boolean hasNext() {
		// Repeated hasNext calls without next keep the same prefetched recipient and do not
		// advance.
		if (mNext == null) {
			while (mCurrentIndex < mTestRecipients.size()) {
				String emailAddr = mTestRecipients.elementAt(mCurrentIndex).elementAt(mEMailHeaderID).toString();
				// Advancing before the check means rejected rows are never read again; the
				// accepted row is therefore at mCurrentIndex - 1.
				mCurrentIndex++;				// really set next BEFORE!
				if (emailAddr != null && !emailAddr.isEmpty()
					&& MailUtil.isValidMailAddress(emailAddr.trim())) {

					if(mHostedObjectUserColumns != null) {
						mNext = new HostedTestRecipient(mCurrentIndex - 1, mHasOnDemandMergeValues);
					} else {
						mNext = new NormalTestRecipient(mCurrentIndex - 1);
					}
					break;
				}
			}
		}
		return (mNext != null);
	} // hasNext

	
	/**
	 * Removing test recipients is not supported.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	} // remove

	
	//
	//	implementation of interface SendableRecipientIterator ===================
	//
	/**
	 * Free up used resources
	 */
	public void close() {
	} // close

	
	//
	// member variables ========================================================
	//
	protected Vector<TestSendInfo.HostedRecipientAwareVectorBean> mTestRecipients;			// a vector of (the rest) of the test recipients
	protected int mEMailHeaderID;						// index for email header in the field array
	private SendableRecipient mNext;						// the next recipient or null if finished
	private int mCurrentIndex;							// current index for object access
	private UserColumns mHostedObjectUserColumns;
	private Vector<TestSendInfo.MultiValueAwareVectorBean> mTestRecipientsMultiValues;
	private boolean mHasOnDemandMergeValues;

	/**
	 * Creates the system merge values: index, pseudo password and current time
	 */
	private static Vector<Object> createSystemMergeValues(int index) {
		// The order is fixed: row index, pseudo password, then the time in milliseconds at which
		// the recipient object was created.
		Vector<Object> result = new Vector<Object>(3);
		result.add(Long.valueOf(index));
		result.add(PSEUDO_SYS_PASSWORD);
		result.add(Long.valueOf(System.currentTimeMillis()));
		return result;
	}

	/**
	 * Put into the password slot of the system merge values for every test recipient.
	 */
	public static final String PSEUDO_SYS_PASSWORD = "SYS_PASSWD";

} // TestRecipientsIterator
