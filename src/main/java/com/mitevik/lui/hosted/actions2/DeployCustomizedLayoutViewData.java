/*
 * Collects which parts of a customized layout to deploy: three template flags, four enum sets of
 * error groups, message pages, dataset pages and dataset mails, and a flag that deploys everything
 * with the current default layout. prepareForDeploy sets the starting choice, setToDeploy parses
 * the submitted semicolon list into flags and sets, and the is... and get... methods report the
 * choice to the deploying code. When the default-layout flag is set, every query answers yes and
 * the getters return full constant sets.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.PageKey;

import java.util.EnumSet;
import java.util.ResourceBundle;

public class DeployCustomizedLayoutViewData extends Struts2ViewData
{
	/**
	 * Overrides every other choice in the is... and get... methods.
	 */
	private boolean mDeployWithCurrentDefaultLayout;
	private boolean mDeployOuterPageTemplate;
	private boolean mDeployMailTemplate;
	private boolean mDeployErrorDisplayTemplate;
	/**
	 * An empty set means every group to isErrorGroupToDeploy but is returned as-is by
	 * getErrorGroupsToDeploy; the other three sets behave the same way.
	 */
	private EnumSet<SubscriberInputErrorGroup> mErrorGroupsToDeploy;
	private EnumSet<SubscriberMessagePageType> mMessagePagesToDeploy;
	private EnumSet<PageKey> mDatasetPagesToDeploy;
	private EnumSet<ListContainerNotificationMailType> mDatasetMailsToDeploy;

	public DeployCustomizedLayoutViewData(ResourceBundle pBundle)
	{
		super(pBundle);
		mErrorGroupsToDeploy = EnumSet.noneOf(SubscriberInputErrorGroup.class);
		mMessagePagesToDeploy = EnumSet.noneOf(SubscriberMessagePageType.class);
		mDatasetPagesToDeploy = EnumSet.noneOf(PageKey.class);
		mDatasetMailsToDeploy = EnumSet.noneOf(ListContainerNotificationMailType.class);
	}

	public boolean isDeployWithCurrentDefaultLayout()
	{
		return mDeployWithCurrentDefaultLayout;
	}

	public void setDeployWithCurrentDefaultLayout(boolean pDeployWithCurrentDefaultLayout)
	{
		mDeployWithCurrentDefaultLayout = pDeployWithCurrentDefaultLayout;
	}

	public boolean isDeployOuterPageTemplate()
	{
		return mDeployWithCurrentDefaultLayout || mDeployOuterPageTemplate;
	}

	public boolean isDeployMailTemplate()
	{
		return mDeployWithCurrentDefaultLayout || mDeployMailTemplate;
	}

	public boolean isDeployErrorDisplayTemplate()
	{
		return mDeployWithCurrentDefaultLayout || mDeployErrorDisplayTemplate;
	}

	public boolean isErrorGroupToDeploy(SubscriberInputErrorGroup pErrorGroup)
	{
		// Example: with the flag off and an empty set, any group is accepted; once setToDeploy
		// adds one group, only that group is.
		return mDeployWithCurrentDefaultLayout || mErrorGroupsToDeploy.isEmpty() || mErrorGroupsToDeploy.contains(pErrorGroup);
	}

	public boolean isMessagePageToDeploy(SubscriberMessagePageType pMessagePageType)
	{
		return mDeployWithCurrentDefaultLayout || mMessagePagesToDeploy.isEmpty() || mMessagePagesToDeploy.contains(pMessagePageType);
	}

	public boolean isDatasetPageToDeploy(PageKey pPageKey)
	{
		return mDeployWithCurrentDefaultLayout || mDatasetPagesToDeploy.isEmpty() || mDatasetPagesToDeploy.contains(pPageKey);
	}

	public boolean isDatasetMailToDeploy(ListContainerNotificationMailType pListContainerNotificationMailType)
	{
		return mDeployWithCurrentDefaultLayout || mDatasetMailsToDeploy.isEmpty() || mDatasetMailsToDeploy.contains(pListContainerNotificationMailType);
	}

	public EnumSet<SubscriberInputErrorGroup> getErrorGroupsToDeploy()
	{
		// With the flag on, passes every constant through Util.nonDeprecatedConstants; otherwise
		// returns the field's set itself.
		return mDeployWithCurrentDefaultLayout ? Util.nonDeprecatedConstants(EnumSet.allOf(SubscriberInputErrorGroup.class)) : mErrorGroupsToDeploy;
	}

	public EnumSet<SubscriberMessagePageType> getMessagePagesToDeploy()
	{
		return mDeployWithCurrentDefaultLayout ? Util.nonDeprecatedConstants(EnumSet.allOf(SubscriberMessagePageType.class)) : mMessagePagesToDeploy;
	}

	public EnumSet<PageKey> getDatasetPagesToDeploy()
	{
		return mDeployWithCurrentDefaultLayout ? Util.nonDeprecatedConstants(EnumSet.allOf(PageKey.class)) : mDatasetPagesToDeploy;
	}

	public EnumSet<ListContainerNotificationMailType> getDatasetMailsToDeploy()
	{
		return mDeployWithCurrentDefaultLayout ? Util.nonDeprecatedConstants(EnumSet.allOf(ListContainerNotificationMailType.class)) : mDatasetMailsToDeploy;
	}

	/**
	 * Starting state: all three templates selected and all four sets empty, which the is...
	 * methods read as every item.
	 */
	public void prepareForDeploy()
	{
		mDeployWithCurrentDefaultLayout = false;
		mDeployOuterPageTemplate = true;
		mDeployMailTemplate = true;
		mDeployErrorDisplayTemplate = true;
		mDatasetPagesToDeploy = EnumSet.noneOf(PageKey.class);
		mDatasetMailsToDeploy = EnumSet.noneOf(ListContainerNotificationMailType.class);
		mErrorGroupsToDeploy = EnumSet.noneOf(SubscriberInputErrorGroup.class);
		mMessagePagesToDeploy = EnumSet.noneOf(SubscriberMessagePageType.class);
	}

	public void setToDeploy(String pToDeploy)
	{
		// String.split drops trailing empty entries, so "mailTemplate;" yields one element; an
		// empty string still yields one empty element, which matches no token, so fromToken throws
		// Error.
		String[] deployElements = pToDeploy.split(";");
		// Only the template flags are reset before parsing; the sets are not cleared, so entries
		// add to whatever prepareForDeploy or an earlier call left.
		mDeployOuterPageTemplate = false;
		mDeployMailTemplate = false;
		mDeployErrorDisplayTemplate = false;
		for (String deployElementEncoded : deployElements)
		{
			// Example: "mailTemplate;errorGroup:NAME;7:KEY" sets mDeployMailTemplate, adds group
			// NAME and adds dataset page KEY, where NAME and KEY are constant names.
			ZDeployInfo deployInfo = new ZDeployInfo(deployElementEncoded);
			switch (deployInfo.mElementType)
			{
				case OUTER_PAGE_TEMPLATE:
					mDeployOuterPageTemplate = true;
					break;
				case MAIL_TEMPLATE:
					mDeployMailTemplate = true;
					break;
				case ERROR_DISPLAY_TEMPLATE:
					mDeployErrorDisplayTemplate = true;
					break;
				case ERROR_GROUP:
					// A set-type token without ':' leaves its key null, and EnumSet.add rejects
					// null with a NullPointerException.
					mErrorGroupsToDeploy.add(deployInfo.mErrorGroup);
					break;
				case MESSAGE_PAGE:
					mMessagePagesToDeploy.add(deployInfo.mMessagePage);
					break;
				case DATASET_PAGE:
					mDatasetPagesToDeploy.add(deployInfo.mPageKey);
					break;
				case DATASET_MAIL:
					mDatasetMailsToDeploy.add(deployInfo.mMailType);
					break;
			}
		}
	}

	public enum DeployElementType
	{
		OUTER_PAGE_TEMPLATE("outerPageTemplate"),
		MAIL_TEMPLATE("mailTemplate"),
		ERROR_DISPLAY_TEMPLATE("errorDisplayTemplate"),
		ERROR_GROUP("errorGroup"),
		MESSAGE_PAGE("messagePage"),
		DATASET_PAGE("page"),
		DATASET_MAIL("mail"),
		;

		/**
		 * Text form of the type as it appears alone or before ':' in an encoded element.
		 */
		public final String mToken;

		private DeployElementType(String pToken)
		{
			mToken = pToken;
		}

		@NotNull
		private static DeployElementType fromToken(String pToken)
		{
			// Linear scan over the constants; an unknown token raises Error, which catch blocks
			// for Exception do not intercept.
			for (DeployElementType deployElementType : DeployElementType.values())
			{
				if (Util.areObjectsEqual(deployElementType.mToken, pToken))
				{
					return deployElementType;
				}
			}
			throw new Error("Not supposed to happen: Unable to resolve type for token " + pToken);
		}
	}

	public static class ZDeployInfo
	{
		@NotNull public final DeployElementType mElementType;
		public final SubscriberInputErrorGroup mErrorGroup;
		public final SubscriberMessagePageType mMessagePage;
		public final PageKey mPageKey;
		public final ListContainerNotificationMailType mMailType;

		public ZDeployInfo(String pDeployElementEncoded)
		{
			// indexOf finds the first ':', so the key part may itself contain further colons.
			int separatorIndex = pDeployElementEncoded.indexOf(':');
			// A bare token such as "outerPageTemplate" names a type with no key.
			if (separatorIndex < 0)
			{
				mElementType = DeployElementType.fromToken(pDeployElementEncoded);
				mPageKey = null;
				mMailType = null;
				mErrorGroup = null;
				mMessagePage = null;
			}
			else
			{
				String typeToken = pDeployElementEncoded.substring(0, separatorIndex);
				String keyToken = pDeployElementEncoded.substring(separatorIndex + 1);
				try
				{
					// Used only as a test: a numeric prefix such as "12" falls through to the
					// dataset-page case below, and anything else lands in the catch.
					Integer.parseInt(typeToken);
				}
				catch (NumberFormatException e)
				{
					// not numeric: the prefix is a type token
					mElementType = DeployElementType.fromToken(typeToken);
					if (mElementType == DeployElementType.DATASET_MAIL)
					{
						mPageKey = null;
						mErrorGroup = null;
						mMessagePage = null;
						// Enum.valueOf throws IllegalArgumentException for an unknown name; only
						// the dataset-page branch uses Util.safeValueOf instead.
						mMailType = ListContainerNotificationMailType.valueOf(keyToken);
					}
					else if (mElementType == DeployElementType.ERROR_GROUP)
					{
						mPageKey = null;
						mMailType = null;
						mMessagePage = null;
						mErrorGroup = SubscriberInputErrorGroup.valueOf(keyToken);
					}
					else if (mElementType == DeployElementType.MESSAGE_PAGE)
					{
						mPageKey = null;
						mMailType = null;
						mErrorGroup = null;
						mMessagePage = SubscriberMessagePageType.valueOf(keyToken);
					}
					else
					{
						if (mElementType == DeployElementType.DATASET_PAGE)
						{
							mPageKey = Util.safeValueOf(PageKey.class, keyToken);
						}
						else
						{
							// Template types given with a key, such as "mailTemplate:x", ignore
							// the key.
							mPageKey = null;
						}
						mMailType = null;
						mErrorGroup = null;
						mMessagePage = null;
					}
					// Returning here keeps the final fields from being assigned a second time by
					// the numeric-prefix path below.
					return;
				}
				// a numeric prefix denotes a dataset page
				mElementType = DeployElementType.DATASET_PAGE;
				// The numeric prefix itself is not kept; only the key names the page, and an
				// unknown name throws IllegalArgumentException.
				mPageKey = PageKey.valueOf(keyToken);
				mMailType = null;
				mErrorGroup = null;
				mMessagePage = null;
			}
		}
	}
}
