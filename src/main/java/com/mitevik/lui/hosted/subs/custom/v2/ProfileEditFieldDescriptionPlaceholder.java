/*
 * Writes the description text for the current profile-field row, taking its source from the render
 * phase in the repeat info. A fake phase writes a fixed localized placeholder, a user column
 * writes its own description, and every other phase writes the description of the matching
 * built-in control.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RenderPhase;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RepeatInfo;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ProfileEditFieldDescriptionPlaceholder extends ProfileEditFieldPlaceholderBase {

	/**
	 * Fixes the base constructor's two boolean flags to false and true; only the attribute, form
	 * name, fake flag and parent placeholder vary.
	 */
	public ProfileEditFieldDescriptionPlaceholder(String attr, String formName, boolean faked, BlockTagBase placeholder) {
		super(attr, false, true, formName, faked, placeholder);
	}

	@Override
	public void writeContent(
		JspWriter out,
		PageBlockContentResolverBase blockContentResolver,
		ListContainer contentDefinition, //we can get list definition from here
		CustomizationId customizationId,
		PageContext pg
	) throws JspException, IOException {
        RepeatInfo ri = getRepeatInfo(pg);
        RenderPhase rp = ri.getRenderPhase();

        // The bundle text is written as it stands, without the HTML encoding used in the other
        // branches.
        if(rp.mFake) {
        	ExPropertyResourceBundle mSubscriberPageBundle = HostedUtil.getSubscriberPageBundle(contentDefinition);
            String content = mSubscriberPageBundle.getString("hosted/customization.msg.fakeCustomizationFieldDescription");
            out.write(content);
        }

        else if(rp == RenderPhase.USER_COLUMNS) {
        	UserColumnDefinition column = ri.getUserColumn();

        	// The column description goes through encodeHTMLString, like the built-in control
        	// descriptions below.
        	out.write(Util.encodeHTMLString(column.getmDescription()));
        }

        else {
        	// Any phase not matched below, including the list topics phase, falls through to the
        	// topics control's description.
        	String desc = null;
            if(rp == RenderPhase.SUBSCRIPTION_STATUS_CONTROL) {
            	desc = ri.getSubscriptionStatusControlDisplayDetails().mDescription;
            }
            else if(rp == RenderPhase.SUBSCRIPTION_TYPE_CONTROL) {
            	desc = ri.getSubscriptionTypeControlDisplayDetails().mDescription;
            }
            else if(rp == RenderPhase.MAIL_HEADER_STYLE_CONTROL) {
            	desc = ri.getMailHeaderStyleControlDisplayDetails().mDescription;
            }
            else if(rp == RenderPhase.ACKNOWLEDGE_STYLE_CONTROL) {
            	desc = ri.getAcknowledgeStyleControlDisplayDetails().mDescription;
            }
            else if(rp == RenderPhase.CONCEAL_CONTROL) {
            	desc = ri.getConcealControlDisplayDetails().mDescription;
            }
            else {
            	// list topics
            	desc = ri.getTopicsControlDisplayDetails().mDescription;
            }
            out.write(Util.encodeHTMLString(desc));
        }

	}

}
