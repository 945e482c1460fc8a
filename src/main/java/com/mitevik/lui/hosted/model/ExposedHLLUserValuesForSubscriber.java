/*
 * Holds the list options a subscriber can change (no-mail flag, subscription type, mail header
 * layout, acknowledge type, conceal flag), on top of the topics value kept by the admin
 * superclass. Values come either from explicit arguments or are copied out of a
 * ListservListSubscriberOptions. applyToListservOptions writes them back into such an object, and
 * valuesChanged compares against one so a caller can tell whether anything differs. reset is meant
 * to run before request parameters are bound, so that an unchecked conceal box ends up false.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.ListservListAcknowledgeType;
import com.mitevik.lui.hosted.model.it019.ListservListMailHeaderLayout;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;

import javax.servlet.http.HttpServletRequest;

public class ExposedHLLUserValuesForSubscriber extends ExposedHLLUserValuesForAdmin {

	//---------------------------------------------------------------------------
	public ExposedHLLUserValuesForSubscriber() {
		// Delegates to the full constructor with mail on, NORMAL subscription type and header
		// layout, no acknowledgement and conceal off.
		this(0xffffff, false, ListservListSubscriptionType.NORMAL, ListservListMailHeaderLayout.NORMAL, ListservListAcknowledgeType.NONE, false);
	}

	//  ---------------------------------------------------------------------------
	public ExposedHLLUserValuesForSubscriber(
		int								pTopics,
		boolean							pNoMail,
		ListservListSubscriptionType	pSubscriptionType,
		ListservListMailHeaderLayout	pMailHeaderLayout,
		ListservListAcknowledgeType		pAcknowledgeType,
		boolean							pConceal)
	{
		// The topics value is handed to the superclass, which owns it; only the
		// subscriber-specific fields are set here.
		super(pTopics);

		mNOMAIL = pNoMail;
		mSubscriptionType = pSubscriptionType;
		mMailHeaderLayout = pMailHeaderLayout;
		mAcknowledgeType = pAcknowledgeType;
		mConceal = pConceal;
	}

	//  ---------------------------------------------------------------------------
	public ExposedHLLUserValuesForSubscriber(
		ListservListSubscriberOptions	pListservSubscriberOptions)
	{
		// The superclass starts from its own defaults, and mTopics is then assigned from the
		// options at the end, replacing whatever the superclass set.
		super();

		// pListservSubscriberOptions must not be null, since every field is read from it.
		mNOMAIL = pListservSubscriberOptions.ismNoMail();
		mSubscriptionType = pListservSubscriberOptions.getmSubscriptionType();
		mMailHeaderLayout = pListservSubscriberOptions.getmMailHeaderLayout();
		mAcknowledgeType = pListservSubscriberOptions.getmAcknowledgeType();
		mConceal = pListservSubscriberOptions.ismConceal();
		mTopics = pListservSubscriberOptions.getmTopics();
	}

	//---------------------------------------------------------------------------
	public boolean mNOMAIL;

	//---------------------------------------------------------------------------
	public ListservListSubscriptionType mSubscriptionType;

	//---------------------------------------------------------------------------
	public ListservListMailHeaderLayout getmMailHeaderLayout() {
		return mMailHeaderLayout;
	}

	//---------------------------------------------------------------------------
	public void setmMailHeaderLayout(ListservListMailHeaderLayout pMailHeaderLayout) {
		mMailHeaderLayout = pMailHeaderLayout;
	}

	//---------------------------------------------------------------------------
	public ListservListMailHeaderLayout mMailHeaderLayout;

	//---------------------------------------------------------------------------
	public ListservListAcknowledgeType getmAcknowledgeType() {
		return mAcknowledgeType;
	}

	//---------------------------------------------------------------------------
	public void setmAcknowledgeType(ListservListAcknowledgeType pAcknowledgeType) {
		mAcknowledgeType = pAcknowledgeType;
	}

	//---------------------------------------------------------------------------
	public ListservListAcknowledgeType mAcknowledgeType;

	//---------------------------------------------------------------------------
	public boolean ismConceal() {
		return mConceal;
	}

	//---------------------------------------------------------------------------
	public void setmConceal(boolean pConceal) {
		mConceal = pConceal;
	}

	//---------------------------------------------------------------------------
	public boolean mConceal;

	// ---------------------------------------------------------------------------
	// an unchecked checkbox is not submitted, so a missing parameter means false
	public void reset(HttpServletRequest	pRequest) {
		// Only mConceal is cleared here; every other field keeps its value when its parameter is
		// absent.
		if( pRequest.getParameter("mConceal") == null )
			mConceal = false;
	}

	// ---------------------------------------------------------------------------
	@Override
	public void applyToListservOptions(ListservListSubscriberOptions	pDest) {
		// The superclass writes the values it owns, such as topics, into pDest first, then the
		// subscriber fields are copied over.
		super.applyToListservOptions(pDest);

		pDest.setmNoMail(mNOMAIL);
		pDest.setmSubscriptionType(mSubscriptionType);
		pDest.setmMailHeaderLayout(mMailHeaderLayout);
		pDest.setmAcknowledgeType(mAcknowledgeType);
		pDest.setmConceal(mConceal);
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean valuesChanged(ListservListSubscriberOptions	pSrc) {
		// Object-typed options are compared with != (identity), so equal but distinct instances
		// count as changed. The superclass check comes last and runs only when every subscriber
		// field matches.
		return
			pSrc.ismNoMail() != mNOMAIL ||
				pSrc.getmSubscriptionType() != mSubscriptionType ||
				pSrc.getmMailHeaderLayout() != mMailHeaderLayout ||
				pSrc.getmAcknowledgeType() != mAcknowledgeType ||
				pSrc.ismConceal() != mConceal ||
				super.valuesChanged(pSrc);
	}
}
