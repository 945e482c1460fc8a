package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizableControlDisplayDetailsForm;
import com.mitevik.lui.hosted.form.CustomizableObjectForm;
import com.mitevik.lui.hosted.form.CustomizableObjectFormWithListOptions;
import com.mitevik.lui.hosted.form.CustomizableObjectFormWithProfileFields;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Action base for supporting the selection of fields and list options
 * on customizable hosted object forms by displaying a popup and letting the
 * user configure the display details of the selected control.
 */
public interface CustomizableControlDisplayDetailsSelectorPage {
	/**
	 * Parameter names of the display details request. Of col, opt and fld, the first one present
	 * names the control.
	 */
	final String SELECT_FIELD_FOR_DISPLAY_DETAILS = "selectForDisplayDetails";
	final String PARAM_USER_COLUMN = "col";
	final String PARAM_LIST_OPTION = "opt";
	final String PARAM_FIELD_TYPE = "fld";
	final String OK_BUTTON = "OK";
	final String PARAM_FORM_NAME = "formName";
	
	/**
	 * Handle user field selection action and ajax response.
	 */
	default boolean checkAndProcessRequestForSelectDisplayDetails(
		HttpServletRequest request, 
		HttpServletResponse response)
	throws 
		InvalidUsageException, 
		InternalServerException {
		
		// Returns false without touching the response when the select parameter is absent, so the
		// caller can carry on with normal processing. True means the ajax response has been
		// written.
		if (
			request.getParameter(SELECT_FIELD_FOR_DISPLAY_DETAILS) != null) {
			
			//this is an ajax-only based request
			request.setAttribute("doAjax", "true");
		
			HttpSession session = request.getSession();
			// The form is read from the session under the attribute named by formName. It must be
			// a CustomizableObjectForm, and also the subtype matching the col, opt or fld
			// parameter that is used.
			DataAjaxResult ajaxResult = new DataAjaxResult();
			
			//get the subscriber form
			CustomizableObjectForm mappingForm = (CustomizableObjectForm) session.getAttribute(
				request.getParameter(PARAM_FORM_NAME));
			
			//get the bundle
			LUIResources bundle = LUIMain.getBundle(session);
			
			//get the subscriber locale
			Locale subscriberLocale = (Locale) PreferencesUser.getFromSession(session).getDefaultEntry(
				PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);

			// Without a subscriber language preference, the default customization locale is used.
			if (subscriberLocale == null) {
				subscriberLocale = HostedUtil.getDefaultCustomizationLocale();
			}
			
			//get the subscriber page bundle
			ExPropertyResourceBundle subscriberPageBundle = HostedUtil.getSubscriberPageBundle(subscriberLocale);
			
			//information about the selected control
			CustomizableControlInfo ci;
			
			//a single parameter must be present
			if (request.getParameter(PARAM_USER_COLUMN) != null) {
				// col is checked first, then opt, then fld. Only the first one present is used,
				// and having none is invalid usage.
				int userColumnOrdinal;
				try {
					userColumnOrdinal = Integer.parseInt(request.getParameter(PARAM_USER_COLUMN));
				} catch (NumberFormatException e) {
					throw new InvalidUsageException();
				}
				
				//get profile field data corresponding to user column
				ci = ((HostedObjectBaseForm)mappingForm).getControlInfo(userColumnOrdinal, subscriberPageBundle);
			} else {
				// Only V2 uses the v2 enums; any other value, including null, falls back to the v1
				// enums.
				DefaultLayoutVersion defaultLayoutVersion = mappingForm.getmDefaultLayoutVersion();
				if (request.getParameter(PARAM_LIST_OPTION) != null) {
					
					ExposedListOptionBase op;
					
					if (defaultLayoutVersion == DefaultLayoutVersion.V2) {
						op = Util.safeValueOf(ExposedListOption.class, request.getParameter(PARAM_LIST_OPTION));
					} else {
						op = Util.safeValueOf(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.class, request.getParameter(PARAM_LIST_OPTION));
					}
					// A null lookup result is rejected as invalid usage; the same applies to
					// profile fields below.
					if (op == null) {
						throw new InvalidUsageException();
					}
					
					//get profile list option data
					ci =
						((CustomizableObjectFormWithListOptions)mappingForm).getControlInfo(
							op, 
							bundle, 
							subscriberPageBundle);
						
				} else if (request.getParameter(PARAM_FIELD_TYPE) != null) {

					ExposedProfileFieldBase pf;
					
					if (defaultLayoutVersion == DefaultLayoutVersion.V2) {
						pf = Util.safeValueOf(ExposedProfileField.class, request.getParameter(PARAM_FIELD_TYPE));
					} else {
						pf = Util.safeValueOf(com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.class, request.getParameter(PARAM_FIELD_TYPE));
					}
					
					if (pf == null) {
						throw new InvalidUsageException();
					}
					
					//get profile field data
					ci =
						((CustomizableObjectFormWithProfileFields)mappingForm).getControlInfo(
							pf, 
							bundle, 
							subscriberPageBundle);
					
				} else {
					throw new InvalidUsageException();
				}
			}
			
			//store the initial dialog data in the session in the form of a form bean
			session.setAttribute(
				"customizableControlDisplayDetailsForm",
				new CustomizableControlDisplayDetailsForm(
					ci, 
					mappingForm,
					LUIMain.getBundle(session), 
					subscriberPageBundle));
			
			//request the subscriber dialog field html 
			ajaxResult.writeString(
				"dialogBodyHTML", 
				NetUtil.getResultFromJSP(
					"/JSP/explorer/hosted/editProfileFieldDisplayDetailsPopupDialogInner.jsp", 
					null, 
					request, 
					LUIMain.getContext(), 
					IconTag.SVGWriter.SPRITE));
			
			// The dialog form bean was stored in the session before the JSP was rendered. The
			// result is marked ok and then written to the response.
			ajaxResult.writeOk();
			AjaxActionBase.writeResultToResponse(response, ajaxResult);
			return true;
		}
		return false;
	}
}
