/*
 * Answers Ajax requests for the subscriber statistics report of a list container, optionally
 * narrowed to one list. Every action gets the report result through getReportResult, which takes
 * read locks on the container and the list and asks the session's result cache for the result. The
 * two read-only actions pass false for creation, while applying a new start index passes true.
 * Responses carry the visible interval data and, where the bottom pane changes, its HTML rendered
 * on the server from a JSP.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResultsSessionCache;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

public class SubscriberStatisticsReportResultAction extends LUIStruts2ActionBase {

	public static final String SUBSCRIBE_UNSUBSCRIBE_FROM_INDEX = "subscribeUnsubscribeFromIndex";
	public static final String SUBSCRIBE_UNSUBSCRIBE_INTERVAL_COUNT = "subscribeUnsubscribeIntervalCount";
	public static final String BOTTOM_INFO_PANE_INNER_HTML = "bottomInfoPaneInnerHTML";

	private String mListContainerSeqNo;
	private String mListSeqNo;
	private int mSubscribeUnsubscribeDiagramFromIndex;

	/**
	 * Writes the start index and the interval count first, then the bottom pane HTML, rendered
	 * with no extra JSP parameters.
	 */
	public String waitForReportResultToComplete() {
		return executeAjax(aResult -> {
			writeDetailsOfReportResult(aResult);

			aResult.writeString(
				BOTTOM_INFO_PANE_INNER_HTML,
				NetUtil.getResultFromJSP(
					"/JSP/reports/include/subscriberStatisticsReportBottomPane.jsp",
					null,
					this.mRequest,
					LUIMain.getContext(),
					IconTag.SVGWriter.SPRITE
				)
			);
		});
	}

	public String writeDetailsOfReportResult() {
		return executeAjax(this::writeDetailsOfReportResult);
	}

	private void writeDetailsOfReportResult(final DataAjaxResult aResult) throws InternalServerException {
		SubscriberStatisticsReportResult lReportResult = getReportResult(false);

		aResult.writeInt(SUBSCRIBE_UNSUBSCRIBE_FROM_INDEX, lReportResult.getFromIndex());
		aResult.writeInt(SUBSCRIBE_UNSUBSCRIBE_INTERVAL_COUNT, lReportResult.getVisibleIntervalCount());
	}

	/**
	 * The container comes from the cache by the current user and the container number. A null or
	 * "-1" list number keeps the list null, and that null is passed on to the cache lookup.
	 */
	private SubscriberStatisticsReportResult getReportResult(boolean pCreateIfAbsent) throws InternalServerException {
		ListContainer lContainer = LUIMain.getListContainerCache().getEntry(this.mCurrentUser, this.mListContainerSeqNo);

		@SuppressWarnings("unused") HostedListBase lHostedList = null;
		HostedListBase lHostedList4Report = null;
		if (this.mListSeqNo != null && !"-1".equals(this.mListSeqNo)) {
			lHostedList = lHostedList4Report = lContainer.getHostedList(this.mListSeqNo);
		}

		// Both read locks are held only for the cache lookup and are released in reverse order
		// when the block ends.
		try (
			final Sync.Lock lContainerLock = Sync.getReadLock(lContainer);
			final Sync.Lock lListLock = Sync.getReadLock(lHostedList4Report);
			) {

			return SubscriberStatisticsReportResultsSessionCache.get(this.mSession).getReportResult(this.mSession, lContainer, lHostedList4Report, pCreateIfAbsent);
		}

	}

	public String applySubscribeUnsubscribeDiagramFromIndex() {
		return executeAjax(aResult -> {
			// Unlike the read-only actions, this passes true as pCreateIfAbsent. The new start
			// index is not echoed back; only the interval count and the re-rendered pane are
			// written.
			SubscriberStatisticsReportResult lReportResult = getReportResult(true);
			lReportResult.setFromIndex(this.mSubscribeUnsubscribeDiagramFromIndex);
			aResult.writeInt(SUBSCRIBE_UNSUBSCRIBE_INTERVAL_COUNT, lReportResult.getVisibleIntervalCount());
			aResult.writeString(
				BOTTOM_INFO_PANE_INNER_HTML,
				NetUtil.getResultFromJSP(
					"/JSP/reports/include/subscriberStatisticsReportBottomPane.jsp",
					null,
					this.mRequest,
					LUIMain.getContext(),
					IconTag.SVGWriter.SPRITE
				)
			);

		});
	}

	public void setSubscribeUnsubscribeDiagramFromIndex(int aSubscribeUnsubscribeDiagramFromIndex) {
		this.mSubscribeUnsubscribeDiagramFromIndex = aSubscribeUnsubscribeDiagramFromIndex;
	}

	public void setListContainerSeqNo(String pListContainerSeqNo) {
		this.mListContainerSeqNo = pListContainerSeqNo;
	}

	public void setListSeqNo(String pListSeqNo) {
		this.mListSeqNo = pListSeqNo;
	}


}
