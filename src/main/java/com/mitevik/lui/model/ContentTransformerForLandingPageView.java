/*
 * Prepares a mail job's HTML for display as a landing page in a recipient's browser. The URL
 * processor chain uses "_ID" as the recipient ID merge field. Tracking links are set up only when
 * a database connection is given. In that case the tracker job reference comes from the test-send
 * info while the job is NEW and from the job itself otherwise, and the tracking base URL is read
 * from the hub registry for the job's owner. getContent strips the original-URL attributes from a
 * clone and unescapes the serialized result.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.lui.model.sender.URLProcessorEditProfileExternallyURL;
import com.mitevik.lui.model.sender.URLProcessorHostedAttachmentURL;
import com.mitevik.lui.model.sender.URLProcessorLandingPageURL;
import com.mitevik.lui.model.sender.URLProcessorSubscribeURL;
import com.mitevik.lui.model.sender.URLProcessorSubscriberWebsiteURL;
import com.mitevik.lui.model.sender.URLProcessorTrackingURLForRecipients;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.trk.TrackingReferenceIDs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Supplier;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class ContentTransformerForLandingPageView extends ContentTransformer<ContentTransformerResultInfo>
{
	
	public ContentTransformerForLandingPageView(
		@NotNull final String pAliasPrefix,
		@NotNull final String pContent, 
		@NotNull final MailJob pJob,
		final int pContentVariantRef,
		@Nullable final Connection pLUIDBConnection,
		@NotNull Supplier<Collection<String>> pIllegallyEncodedMergeFieldsSupplier) throws ZXRemoteException, SQLException
	{
		super(TrackedLinkLocationType.HTML, TrackingReferenceIDs.BodyType.HTML, pIllegallyEncodedMergeFieldsSupplier);
		mURLProcessor = new URLProcessorPrepareInContent(
				pAliasPrefix, 
				false,
				pJob);
		
		
		mURLProcessor.appendProcessor(new URLProcessorSubscribeURL("_ID", pJob, pContentVariantRef, com.mitevik.trk.TrackingReferenceIDs.BodyType.HTML, mResultInfo));
		
		mURLProcessor.appendProcessor(new URLProcessorSubscriberWebsiteURL(pJob));
	
		mURLProcessor.appendProcessor(new URLProcessorHostedAttachmentURL(pJob, false));
 
		mURLProcessor.appendProcessor(new URLProcessorLandingPageURL("_ID", pJob, pContentVariantRef, true));

		mURLProcessor.appendProcessor(new URLProcessorEditProfileExternallyURL(pJob));
		
		
		// With a null connection no tracking processor is appended.
		if (pLUIDBConnection!=null)
		{
			final int trackerJobRef;
			// A job still in state NEW takes its tracker job reference from its test-send info;
			// jobs in any other state use their own.
			if (pJob.getmState()==StateType.NEW)
			{
				trackerJobRef=pJob.getmTestSendInfo().getmTrackerJobRef();
			}
			else
			{
				trackerJobRef=pJob.getmTrackerJobRef();
			}
						
			mURLProcessor.appendProcessor(
				new URLProcessorTrackingURLForRecipients(
					TrackedLinkLocationType.HTML, 
					pJob,
					trackerJobRef, 
					pContentVariantRef, 
					CacheScopeHubSettings.readEntry(
						LUIMain.getHubRegistry(), LUIMain.getHubRegKey(pJob.getmOwner()), 
						HUBReg.Entry.TRACKING_URL, 
						null), 
					LUIMain.getTrackerWrapper().getInstanceID(),
					TrackingReferenceIDs.BodyType.HTML, 
					"_ID", 
					pLUIDBConnection));
		}
		
		mPlainSource = null;
		
		mJSoupDocument = ContentTransformationUtil.parseHtmlAsJSoup(pContent);
		// Turning pretty printing off keeps the source whitespace in the serialized output.
		mJSoupDocument.outputSettings().prettyPrint(false);
		
	}


	@Override
	@NotNull
	protected ContentTransformerResultInfo createResultInfo()
	{
		return new ContentTransformerResultInfo();
	}

	
	/**
	 * Generate html for Landing Page view on the recipient's browser  
	 */
	public String getContent()
	{
		// Cloning leaves the parsed document unchanged, so repeated calls give the same output.
		final Document toWorkWith = mJSoupDocument.clone();
		
		NodeTraversor.traverse(new NodeVisitor() 
		{   
			@Override
			public void head(@NotNull Node node, int depth) 
			{
				if (node.hasAttr("data-mitevik-aliased-original-url"))
				{
					node.removeAttr("data-mitevik-aliased-original-url");
				}
			}
			@Override
			public void tail(@NotNull Node node, int depth) 
			{
			}
		}, toWorkWith);


		// Unescaping restores the illegally encoded merge-field drop-ins supplied to the
		// constructor.
		return this.getUnescapedHtml(toWorkWith.outerHtml());
	}

}
