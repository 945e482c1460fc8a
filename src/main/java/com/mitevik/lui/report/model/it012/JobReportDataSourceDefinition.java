package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

@SuppressWarnings("synthetic-access")
public class JobReportDataSourceDefinition
	implements
		Serializable
{
    /**
     * Fixed so stored definitions stay readable. Changing it makes every earlier serialized
     * instance fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = -1597285499619852950L;
    
    /**
     * Enum constants are serialized by name and also round-trip through the String accessors.
     * Renaming or removing one breaks reading stored definitions and stored strings.
     */
    public static enum VariantCombination
    {
        /**
         * Put all the data into one data source.
         */
        JOBS_AND_VARIANTS_COMBINED,
        
        /**
         * Put all the data into the data sources for jobs separately.
         */
        JOBS_SEPARATELY_VARIANTS_COMBINED,

        /**
         * Put all the data into the data sources for jobs and the data sources for variants separately.
         */
        JOBS_AND_VARIANTS_SEPARATELY,
        
        /**
         * Use data from the selected variant only.
         */
        SELECTED_VARIANT_ONLY;
    }
    
    /**
     * Held in ZClickDataSourceSettings, so these constants are serialized by name as well.
     * Renaming one breaks stored click settings.
     */
    public static enum ClickLocationAwareBundling
    {
        /**
         * Bundle all click location sources else.  
         */
        BUNDLED,
        
        /**
         * Create seperate click location sources for all click locations.  
         */
        SEPARATE,
        
        /**
         * Create seperate click location sources for alias only.  
         */
        ALIAS_ONLY,
        
        /**
         * Create seperate click location sources for alias and url.  
         */
        ALIAS_AND_URL,
    }

    /**
     * The way how data for variants are combiined.
     */
    private VariantCombination mVariantCombination;
    
    /**
     * The reference to the content variant.
     */
    private int mContentVariantRef;
    
    /**
     * TRUE if the data source should be separate for every mobile device type, FALSE else.
     */
    private boolean mSeparatePerDeviceType;
    
    /**
     * TRUE if all forward levels are included, FALSE else.
     */
    private boolean mIncludeAllForwardLevels;

    
    /**
     * Has no fields, so any two instances carry the same settings. The no-argument constructor
     * gives one to open rate and one to click rate.
     */
    public static class ZDataSourceSettingsBase
    	implements
    		Serializable
    {
		private static final long serialVersionUID = 5767054003330523708L;

		public ZDataSourceSettingsBase(
		)
		{
		}
    }
    
    public static class ZSocialMediaDataSourceSettings
    	extends
    		ZDataSourceSettingsBase
    {
		private static final long serialVersionUID = -4449989346456999438L;
		
		/**
		 * Final and set only in the constructor, so an instance cannot change afterwards. The
		 * click and action tracking settings follow the same pattern. This means the reference
		 * sharing in the copy constructor cannot carry later changes from one copy to another.
		 */
		public final boolean mSeparatePerSocialMediaRef;

		public ZSocialMediaDataSourceSettings(
			boolean separatePerSocialMediaRef
		)
		{
			super();
			this.mSeparatePerSocialMediaRef = separatePerSocialMediaRef;
		}
    }
    
    
    public static class ZClickDataSourceSettings
    	extends
    		ZDataSourceSettingsBase
    {
    	private static final long serialVersionUID = 2281817681336595967L;
    	
    	public final ClickLocationAwareBundling mBodyPartBundling;
			
		public ZClickDataSourceSettings(
			ClickLocationAwareBundling bodyPartBundling
		)
		{
			super();
			this.mBodyPartBundling = bodyPartBundling;
		}
    }
    
    /**
     * The setting for the data source, which represent the open rate (open count, open-ups count).
     */
    public ZDataSourceSettingsBase mOpenRateDataSourcesSettings;

    /**
     * The setting for the data source, which represent the click rate (clicks count, share clicks count).
     */
    public  ZDataSourceSettingsBase mClickRateDataSourcesSettings;

    /**
     * The setting for the data source, which represent the amount of open-ups.
     */
    public ZSocialMediaDataSourceSettings mOpenUpsDataSourcesSettings;
    
    /**
     * The setting for the data source, which represent the amount of clicks.
     */
    public ZClickDataSourceSettings mClicksDataSourcesSettings;

    /**
     * The setting for the data source, which represent the amount of share icon clicks.
     */
    public ZClickDataSourceSettings mShareIconClicksDataSourcesSettings;

    /**
     * The setting for the data source, which represent the amount of forwards to friend.
     */
    public ZDataSourceSettingsBase mForwardToFriendDataSourcesSettings;

    /**
     * The setting for the data source, which represent the amount of subscribes after interact with open-up's.
     */
    public ZSocialMediaDataSourceSettings mSubscribesDataSourcesSettings;
    
    public static class ZActionTrackingDataSourceSettings
    	extends
    		ZDataSourceSettingsBase
    {
		private static final long serialVersionUID = 5660694473836641942L;
		
		public final boolean mSeparatePerActionId;
		
		public ZActionTrackingDataSourceSettings(
			boolean separatePerActionId
		)
		{
			super();
			this.mSeparatePerActionId = separatePerActionId;
		}
    }
    
    /**
     * The setting for the data source, which represent the tracked actions count.
     */
    public ZActionTrackingDataSourceSettings mActionTrackingDataSourcesSettings;
    
    /**
     * The setting for the data source, which represent the amount of unsubscribes.
     */
    public ZDataSourceSettingsBase mUnsubscribesDataSourcesSettings;

    /**
     * Assigned only by the copy constructor, so new definitions leave it false. It stays a field
     * because serialized data that predates mVariantCombination still fills it, and readObject
     * derives the combination from it. Without the field, default deserialization would drop the
     * stored value.
     */
    @Deprecated
    private boolean mSeparatePerJob;

    public JobReportDataSourceDefinition(
    )
    {
        // Only open rate and click rate get settings objects. Every other settings field starts
        // null, so code reading them must handle null.
        this(
            VariantCombination.JOBS_AND_VARIANTS_SEPARATELY,
            -1,
            true,
            false,
            new ZDataSourceSettingsBase(),
            new ZDataSourceSettingsBase(),
            null,
            null,
            null,
            null,
            null,
            null,
            null
        );
    }

    /**
     * Copies field by field. The settings objects are shared by reference, not copied, so
     * replacing one through a setter affects only this copy. The deprecated flag is carried over
     * too, so readObject sees the same value on both copies.
     */
    public JobReportDataSourceDefinition(
        JobReportDataSourceDefinition original
    )
    {
        super();
        this.mSeparatePerJob = original.mSeparatePerJob;

        this.mContentVariantRef = original.mContentVariantRef;
        this.mVariantCombination = original.mVariantCombination;
        this.mSeparatePerDeviceType = original.mSeparatePerDeviceType;
        this.mIncludeAllForwardLevels = original.mIncludeAllForwardLevels;
        
        this.mOpenRateDataSourcesSettings = original.mOpenRateDataSourcesSettings;
        this.mClickRateDataSourcesSettings = original.mClickRateDataSourcesSettings;
        this.mOpenUpsDataSourcesSettings = original.mOpenUpsDataSourcesSettings;
        this.mClicksDataSourcesSettings = original.mClicksDataSourcesSettings;
        this.mShareIconClicksDataSourcesSettings = original.mShareIconClicksDataSourcesSettings;
        this.mForwardToFriendDataSourcesSettings = original.mForwardToFriendDataSourcesSettings;
        this.mSubscribesDataSourcesSettings = original.mSubscribesDataSourcesSettings;
        this.mActionTrackingDataSourcesSettings = original.mActionTrackingDataSourcesSettings;
        this.mUnsubscribesDataSourcesSettings = original.mUnsubscribesDataSourcesSettings;
    }
    
    /**
     * Parameter order differs from field order: action tracking comes before forward-to-friend,
     * and share icon clicks follows it. Several parameters share a type, so swapped arguments
     * still compile. The no-argument constructor passes its values positionally in this order. A
     * null variantCombination is accepted.
     */
    public JobReportDataSourceDefinition(
        VariantCombination variantCombination, 
        int contentVariantRef,
        boolean separatePerDeviceType, 
        boolean includeAllForwardLevels,
        ZDataSourceSettingsBase openRateDataSourcesSettings, 
        ZDataSourceSettingsBase clickRateDataSourcesSettings, 
        ZSocialMediaDataSourceSettings openUpsDataSourcesSettings, 
        ZClickDataSourceSettings clicksDataSourcesSettings,
        ZActionTrackingDataSourceSettings actionTrackingDataSourcesSettings,
        ZDataSourceSettingsBase forwardToFriendDataSourcesSettings,
        ZClickDataSourceSettings shareIconClicksDataSourcesSettings,
        ZSocialMediaDataSourceSettings subscribesDataSourcesSettings,
        ZDataSourceSettingsBase unsubscribesDataSourcesSettings
    )
    {
        super();
        this.mVariantCombination = variantCombination;
        this.mContentVariantRef = contentVariantRef;
        this.mSeparatePerDeviceType = separatePerDeviceType;
        this.mOpenRateDataSourcesSettings = openRateDataSourcesSettings;
        this.mClickRateDataSourcesSettings = clickRateDataSourcesSettings;
        this.mIncludeAllForwardLevels = includeAllForwardLevels;
        this.mOpenUpsDataSourcesSettings = openUpsDataSourcesSettings;
        this.mClicksDataSourcesSettings = clicksDataSourcesSettings;
        this.mShareIconClicksDataSourcesSettings = shareIconClicksDataSourcesSettings;
        this.mForwardToFriendDataSourcesSettings = forwardToFriendDataSourcesSettings;
        this.mSubscribesDataSourcesSettings = subscribesDataSourcesSettings;
        this.mActionTrackingDataSourcesSettings = actionTrackingDataSourcesSettings;
        this.mUnsubscribesDataSourcesSettings = unsubscribesDataSourcesSettings;
    }

    /**
     * Derives the variant combination from the deprecated mSeparatePerJob flag
     * when reading older serialized data.
     */
    private void readObject(
        ObjectInputStream inputStream
    ) 
        throws 
        	IOException, 
        	ClassNotFoundException 
    {
        // Must run first. It fills every field from the stream, and the null check below only has
        // meaning once that is done.
        inputStream.defaultReadObject();
        
        // Null after reading when the stream held no value for the field, as with data written
        // before it existed. A current instance built with a null combination also ends up here.
        // It becomes JOBS_AND_VARIANTS_COMBINED, because its mSeparatePerJob is false unless the
        // copy constructor carried a true over.
        if(this.mVariantCombination == null)
        {
        	this.mVariantCombination = 
                this.mSeparatePerJob
                ? VariantCombination.JOBS_AND_VARIANTS_SEPARATELY
                : VariantCombination.JOBS_AND_VARIANTS_COMBINED;
        }
    }
    
    
    /**
     * JOBS_AND_VARIANTS_SEPARATELY is the same value the no-argument constructor starts with, so
     * both paths share one default.
     */
    public void setVariantCombination_String(
    	String variantCombination
    )
    {
    	this.mVariantCombination = 
    		Util.safeValueOf(VariantCombination.class, variantCombination, VariantCombination.JOBS_AND_VARIANTS_SEPARATELY);
	}
    
    /**
     * Returns the constant name, since the enum does not override toString, which is the form
     * setVariantCombination_String receives. Throws NullPointerException when the combination is
     * null, which the full constructor allows.
     */
    public String getVariantCombination_String(
    )
    {
    	return this.mVariantCombination.toString();
    }
    
    public VariantCombination getVariantCombination(
    )
    {
        return this.mVariantCombination;
    }
    
    public boolean isSeparatePerJob(
    )
    {
        // True for every value except JOBS_AND_VARIANTS_COMBINED, including SELECTED_VARIANT_ONLY
        // and a null combination. This is consistent with readObject, which maps false to
        // JOBS_AND_VARIANTS_COMBINED and true to JOBS_AND_VARIANTS_SEPARATELY.
        return (this.mVariantCombination != VariantCombination.JOBS_AND_VARIANTS_COMBINED);
    }
    
    /**
     * @return the contentVariantRef
     */
    public int getContentVariantRef()
    {
        return this.mContentVariantRef;
    }

    /**
     * @param contentVariantRef the contentVariantRef to set
     */
    public void setContentVariantRef(int contentVariantRef)
    {
        this.mContentVariantRef = contentVariantRef;
    }

    /**
     * @return the separatePerDeviceType
     */
    public boolean isSeparatePerDeviceType()
    {
        return this.mSeparatePerDeviceType;
    }

    /**
     * @param separatePerDeviceType the separatePerDeviceType to set
     */
    public void setSeparatePerDeviceType(boolean separatePerDeviceType)
    {
        this.mSeparatePerDeviceType = separatePerDeviceType;
    }

    public boolean isIncludeAllForwardLevels()
    {
        return this.mIncludeAllForwardLevels;
    }

    public void setIncludeAllForwardLevels(boolean includeAllForwardLevels)
    {
        this.mIncludeAllForwardLevels = includeAllForwardLevels;
    }

	public ZDataSourceSettingsBase getOpenRateDataSourcesSettings() {
		return mOpenRateDataSourcesSettings;
	}

	public void setOpenRateDataSourcesSettings(
		ZDataSourceSettingsBase openRateDataSourcesSettings) {
		this.mOpenRateDataSourcesSettings = openRateDataSourcesSettings;
	}

	public ZDataSourceSettingsBase getClickRateDataSourcesSettings() {
		return mClickRateDataSourcesSettings;
	}

	public void setClickRateDataSourcesSettings(
		ZDataSourceSettingsBase clickRateDataSourcesSettings) {
		this.mClickRateDataSourcesSettings = clickRateDataSourcesSettings;
	}

	public ZSocialMediaDataSourceSettings getOpenUpsDataSourcesSettings() {
		return mOpenUpsDataSourcesSettings;
	}

	public void setOpenUpsDataSourcesSettings(
		ZSocialMediaDataSourceSettings openUpsDataSourcesSettings) {
		this.mOpenUpsDataSourcesSettings = openUpsDataSourcesSettings;
	}

	public ZClickDataSourceSettings getClicksDataSourcesSettings() {
		return mClicksDataSourcesSettings;
	}

	public void setClicksDataSourcesSettings(
		ZClickDataSourceSettings clicksDataSourcesSettings) {
		this.mClicksDataSourcesSettings = clicksDataSourcesSettings;
	}

	public ZClickDataSourceSettings getShareIconClicksDataSourcesSettings() {
		return mShareIconClicksDataSourcesSettings;
	}

	public void setShareIconClicksDataSourcesSettings(
		ZClickDataSourceSettings shareIconClicksDataSourcesSettings) {
		this.mShareIconClicksDataSourcesSettings = shareIconClicksDataSourcesSettings;
	}

	public ZDataSourceSettingsBase getForwardToFriendDataSourcesSettings() {
		return mForwardToFriendDataSourcesSettings;
	}

	public void setForwardToFriendDataSourcesSettings(
		ZDataSourceSettingsBase forwardToFriendDataSourcesSettings) {
		this.mForwardToFriendDataSourcesSettings = forwardToFriendDataSourcesSettings;
	}

	public ZSocialMediaDataSourceSettings getSubscribesDataSourcesSettings() {
		return mSubscribesDataSourcesSettings;
	}

	public void setSubscribesDataSourcesSettings(
		ZSocialMediaDataSourceSettings subscribesDataSourcesSettings) {
		this.mSubscribesDataSourcesSettings = subscribesDataSourcesSettings;
	}

	public ZDataSourceSettingsBase getUnsubscribesDataSourcesSettings() {
		return mUnsubscribesDataSourcesSettings;
	}

	public void setUnsubscribesDataSourcesSettings(
		ZDataSourceSettingsBase unsubscribesDataSourcesSettings) {
		this.mUnsubscribesDataSourcesSettings = unsubscribesDataSourcesSettings;
	}

	public ZActionTrackingDataSourceSettings getActionTrackingDataSourcesSettings() {
		return mActionTrackingDataSourcesSettings;
	}

	public void setActionTrackingDataSourcesSettings(
		ZActionTrackingDataSourceSettings actionTrackingDataSourcesSettings) {
		this.mActionTrackingDataSourcesSettings = actionTrackingDataSourcesSettings;
	}
}
