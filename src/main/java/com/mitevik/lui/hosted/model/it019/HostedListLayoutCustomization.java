package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ContentPlaceholder;
import com.mitevik.lui.model.it019.User;

import java.util.TreeSet;

/**
 * Layout customization for all templates of a hosted list.
 */
@Deprecated
public class HostedListLayoutCustomization extends SubscriberPagesLayoutCustomization<HostedListLayoutCustomization.PageLayout>
{
	static final long serialVersionUID = -6980072371337260427L;

	/**
	 * Not serialized, so it is null after loading until initAfterListLoad() runs;
	 * getParentForLogging() returns it.
	 */
	private transient HostedListBase mMyList;

	public HostedListLayoutCustomization(HostedListBase pList)
	{
		this.mMyList = pList;
	}

	/**
	 * Since this class is not persistent by itself,
	 * it doesn't have a <code>readResolve()</code> method.
	 * So instead, this method is called by the hosted list upon being loaded,
	 * providing this object with a link to the list object.
	 * @param pList The new list object.
	 */
	public void initAfterListLoad(HostedListBase pList)
	{
		this.mMyList = pList;
	}


	public static class ZLayoutPlaceholderInfo
	{
		/**
		 * To be used if no system Layout is found.
		 */
		public final String mJspForSystemDefaultLayout;

		public final ContentPlaceholder mContentPlaceholder;

		/**
		 * True if and only if the JSP of the system Layout contains
		 * placeholder delimiters.
		 */
		public final boolean mLayoutContainsDelimiters;

		public ZLayoutPlaceholderInfo(String pJspForSystemDefaultLayout,
									  ContentPlaceholder pContentPlaceholder,
									  boolean pLayoutContainsDelimiters)
		{
			this.mJspForSystemDefaultLayout = pJspForSystemDefaultLayout;
			this.mContentPlaceholder = pContentPlaceholder;
			this.mLayoutContainsDelimiters = pLayoutContainsDelimiters;
		}
	}


	/**
	 * Customized layouts for a single page at the subscriber interface,
	 * e.g., "Manage Subscriptions".
	 *
	 */
	public static class PageLayout extends SubscriberPagesLayoutCustomization.PageLayoutBase
	{
		static final long serialVersionUID = -4566102425989270560L;

		public PageLayout(String pInnerBody)
		{
			// Both custom templates start as null, so only the inner body is set.
			this(pInnerBody, null, null);
		}

		public PageLayout(String pInnerBody,
						  String pCustomBodyTemplate,
						  String pCustomOuterTemplate)
		{
			super(pInnerBody, pCustomOuterTemplate);

			this.mCustomBodyTemplate = pCustomBodyTemplate;
		}


		/**
		 * Layout/HTML to be used for the body instead of both the system default
		 * and the customized inner body.
		 */
		public String mCustomBodyTemplate;


		/**
		 * Clone constructor. DO NOT USE except as the
		 * {@link #clone()} method.
		 */
		private PageLayout(String pInnerBody,
						   String pCustomBodyTemplate,
						   String pCustomOuterTemplate,
						   boolean pIncompatibleToHostedObject,
						   TreeSet<HostedObjectResetType> pResetTypes)
		{
			super(pInnerBody, pCustomOuterTemplate, pIncompatibleToHostedObject, pResetTypes);

			this.mCustomBodyTemplate = pCustomBodyTemplate;
		}

		/**
		 * Copy built from the current values, not petrified.
		 * @see Object#clone()
		 */
		@Override
		public PageLayout clone()
		{
			// Built through the private constructor instead of super.clone(), so the copy starts
			// unpetrified and its setters can be used.
			PageLayout lNewLayout = // NOT super.clone() !!
				new PageLayout(getmInnerBody(),
							   this.mCustomBodyTemplate,
							   getmCustomOuterTemplate(),
							   ismIncompatibleToHostedObject(),
							   getmResetTypes());

			return lNewLayout;
		}

		public String getmCustomBodyTemplate()
		{
			return mCustomBodyTemplate;
		}

		public void setmCustomBodyTemplate(String pValue)
		{
			// A petrified layout is read-only; every setter must make this check before writing.
			if (ismPetrified()) { throw new PetrificationException(); }
			mCustomBodyTemplate = pValue;
		}

		public boolean equals(Object pOther)
		{
			// Only another PageLayout can be equal; the base fields and the custom body template
			// must both match.
			if (pOther instanceof PageLayout == false) { return false; }
			PageLayout lOtherPageLayout = (PageLayout)pOther;

			if (super.equals(pOther) == false) { return false; }

			if (Util.areObjectsEqual(lOtherPageLayout.mCustomBodyTemplate, this.mCustomBodyTemplate) == false) { return false; }

			return true;
		}
	}


	@Override
	public LoggingAwareObject getParentForLogging()
	{
		return mMyList;
	}

	/**
	 * Synchronized on this customization, so two full deployments never run at the same time.
	 */
	@Override
	public synchronized void deployAll(User dummyUserNeededForHostedListForm)
	{
		deployAllPages(dummyUserNeededForHostedListForm);
	}

	@Override
	public boolean isPageAffectedByChange(PageKey pPageKey, HostedObjectChangeType pChangeType)
	{
		// When only container fields change, just the two subscribe steps are reported as
		// affected; any other change type follows the base rule.
		if (pChangeType == HostedObjectChangeType.CONTAINER_FIELDS_CHANGED)
		{
			return ((pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1) ||
					(pPageKey == PageKey.SUBSCRIBE_PAGE_STEP2));
		}
		return super.isPageAffectedByChange(pPageKey, pChangeType);
	}
}
