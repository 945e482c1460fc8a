/*
 * Chooses and builds the control info for an exposed list option, based on the layout version and
 * which kind of option the field is. Version V2 produces the v2 ListOptionControlInfo and accepts
 * topics plus five other kinds. Every other version produces the v1 type, which has no topics
 * branch and no index flag. Whether the list has an index available is read once, when the wrapper
 * is constructed, and reused for every call.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.form.CustomizableObjectFormWithListOptions;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.ResourceBundle;

/**
 * Wraps a CustomizableObjectFormWithListOptions to help create the base default customizable attr info.
 * Optimizes by determining whether indices are available once
 */
public class ListservListOptionsControlsDefaultAttributesWrapper
{
	private CustomizableObjectFormWithListOptions mList;
	private boolean mIndexAvailable;

	public ListservListOptionsControlsDefaultAttributesWrapper(CustomizableObjectFormWithListOptions list)
	{
		mList = list;
		// Read once here, so later changes to the list's index availability are not seen by this
		// wrapper.
		mIndexAvailable = list.isIndexAvailable();
	}

	/**
	 * Create a suitable list option control info for the passed in field base
	 */
	public ListOptionControlInfoBase getListOptionControlInfo(ExposedListOptionBase field, ResourceBundle guiRes,
			ResourceBundle uiRes,
			DefaultLayoutVersion version)
	{
		// The display details are fetched before any branch runs, including for a field that ends
		// in the Error below.
		ZCustomizableControlDisplayDetails details = mList.getDisplayDetails(field);
		// Any version other than V2, including null, takes the v1 path.
		if (version == DefaultLayoutVersion.V2)
		{
			// The first predicate that returns true decides the control name. A field that matches
			// several predicates gets the name of the earliest one.
			if (field.isTopics())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg.topicsControlName"),
						details, uiRes, mIndexAvailable);
			}
			else if (field.isSubscriptionStatus())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".subscriptionStatusControlName"),
						details, uiRes, mIndexAvailable);
			}
			else if (field.isSubscriptionType())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".subscriptionTypeControlName"),
						details, uiRes, mIndexAvailable);
			}
			else if (field.isAcknowledgeStyle())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".acknowledgeStyleControlName"),
						details, uiRes, mIndexAvailable);
			}
			else if (field.isMailHeaderLayout())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".mailHeaderStyleControlName"),
						details, uiRes, mIndexAvailable);
			}
			else if (field.isConceal())
			{
				return new com.mitevik.lui.hosted.subs.custom.v2.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".concealControlName"),
						details, uiRes, mIndexAvailable);
			}
		}
		else
		{
			// The v1 path has no topics case. A field that is only a topics field reaches the
			// Error below.
			if (field.isSubscriptionStatus())
			{
				return new com.mitevik.lui.hosted.subs.custom.v1.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".subscriptionStatusControlName"),
						details, uiRes);
			}
			else if (field.isSubscriptionType())
			{
				return new com.mitevik.lui.hosted.subs.custom.v1.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".subscriptionTypeControlName"),
						details, uiRes);
			}
			else if (field.isAcknowledgeStyle())
			{
				return new com.mitevik.lui.hosted.subs.custom.v1.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".acknowledgeStyleControlName"),
						details, uiRes);
			}
			else if (field.isMailHeaderLayout())
			{
				return new com.mitevik.lui.hosted.subs.custom.v1.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".mailHeaderStyleControlName"),
						details, uiRes);
			}
			else if (field.isConceal())
			{
				return new com.mitevik.lui.hosted.subs.custom.v1.ListOptionControlInfo(
						field,
						guiRes.getString("hosted/editCustomizableControlDisplayDetails.msg" +
								".concealControlName"),
						details, uiRes);
			}
		}

		// Reached when the field matches none of the predicates for the chosen version.
		throw new Error("Invalid field type");

	}
}
