/*
 * Holds up to two social media refs, a sharing ref and a publishing ref, and returns them as an
 * array, as collection elements or as the application type they resolve to. Either ref may be
 * null. Wherever one ref has to be chosen, the sharing ref is preferred.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;

import java.io.Serializable;
import java.util.Collection;

public class ZSocialMediaRefs implements Serializable
{
	private static final long serialVersionUID = -360129816076115433L;
	private final Integer mSharingMediaRef;
	private final Integer mPublishingMediaRef;
	
	/**
	 * Takes the sharing ref from the given object and the publishing ref from its type's mRef. The
	 * publishing ref stays null when the object has no type.
	 */
	public ZSocialMediaRefs(SocialSharingBase social)
	{
		mSharingMediaRef = social.getRef();
		SocialMediaApplicationType type = social.getType();
		if (type != null)
			mPublishingMediaRef = type.mRef;
		else 
			mPublishingMediaRef = null;
	}
	
	public ZSocialMediaRefs(Integer sharingMediaRef, Integer publishingMediaRef)
	{
		mSharingMediaRef = sharingMediaRef;
		mPublishingMediaRef = publishingMediaRef;
		assert mPublishingMediaRef != null || mSharingMediaRef != null;
	}

	public int[] getRefs()
	{
		// The array has 2 slots only when both refs are set, otherwise 1. For example, sharing 5
		// with publishing null gives [5], and sharing 5 with publishing 9 gives [5, 9].
		int [] arr = new int[(mSharingMediaRef != null && mPublishingMediaRef != null) ? 2 : 1];
		int index = 0;
		if (mSharingMediaRef != null)
			arr[index++] = mSharingMediaRef.intValue();
		if (mPublishingMediaRef != null)
			arr[index] = mPublishingMediaRef.intValue();
		return arr;
	}

	public Integer getSharingMediaRef()
	{
		return mSharingMediaRef;
	}

	public Integer getPublishingMediaRef()
	{
		return mPublishingMediaRef;
	}

	public void addToCollection(Collection<Integer> refs)
	{
		if (mSharingMediaRef != null)
			refs.add(mSharingMediaRef);
		if (mPublishingMediaRef != null)
			refs.add(mPublishingMediaRef);
	}
	
	/** This will look up the SocialMediaApplicationType using the refs
	 * within this object.  Preference will be given to the sharing media ref.
	 * 
	 * @return The SocialMediaApplicationType. */
	public SocialMediaApplicationType getSocialMediaApplicationType()
	{
		if (mSharingMediaRef != null)
		{
			// The sharing ref is resolved through the settings cache first. Only when it is null,
			// or the cache has no entry for it, is the type looked up by the publishing ref.
			SocialSharingBase sm = SocialMediaSharingSettingsCache.getSocialMediaSharingApplication(mSharingMediaRef);
			if (sm != null)
				return sm.getType();
		}
		return SocialMediaApplicationType.getByRef(mPublishingMediaRef);
	}

	/** This will return the first non-null ref from this object.  Preference
	 * will be given to the sharing ref.  */
	public int getFirstKnownRef()
	{
		return mSharingMediaRef != null
				? mSharingMediaRef.intValue() 
				: mPublishingMediaRef.intValue();
	}
	
	public boolean containsRef(int ref)
	{
		return ((mPublishingMediaRef != null) && (mPublishingMediaRef.intValue() == ref))
				|| ((mSharingMediaRef != null) && (mSharingMediaRef.intValue() == ref));
	}

}
