package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LUIAjaxActionBase;
import com.mitevik.lui.hosted.form.CustomizableControlDisplayDetailsForm;
import com.mitevik.lui.hosted.form.CustomizableObjectFormWithListOptions;
import com.mitevik.lui.hosted.form.CustomizableObjectFormWithProfileFields;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.ListOptionControlInfoBase;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;
import com.mitevik.lui.hosted.subs.model.UserColumnControlInfoBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

/**
 * A common AJAX-Action for the customizable control display details dialogs
 * (profile fields, user columns and list options).
 */
public class CustomizableControlsDisplayDetailsAction extends LUIAjaxActionBase {
    public static final String OK_BUTTON = "OK";
    public static final String TOGGLE_TYPE = "toggleType";
    public static final String TOGGLE_ATTRIBUTE_GROUP = "toggleAttributeGroup";
    public static final String TOGGLE_OVERRIDE_CHECKBOX = "toggleOverrideCheckbox";
    public static final String TOGGLE_SHOW_ADVANCED = "toggleShowAdvancedTab";

    public static final String DIALOG_BODY_HTML = "dialogBodyHTML";

    /**
     * performs the request
     * @param aRequest a <code>HttpServletRequest</code>
     * @param aForm a <code>ActionForm</code>
     * @param aResponse  a <code>HttpServletResponse</code>
     * @return a <code>AjaxResult</code>
     */
    protected AjaxResult performAjaxRequest(HttpServletRequest aRequest, ActionForm aForm, HttpServletResponse aResponse) throws InternalServerException {
        DataAjaxResult result = new DataAjaxResult();

        try {
            CustomizableControlDisplayDetailsForm form = (CustomizableControlDisplayDetailsForm)aForm;
            HttpSession session = aRequest.getSession();

            // The toggle parameters are checked in this fixed order and only the first one present
            // is handled. A request with none of them returns an empty result.
            if (aRequest.getParameter(TOGGLE_TYPE) != null) {
                //We change the default styling type on form. That will update the form, so we only redraw the dialog center part.
                form.applyChangedType();
                // The type is applied before rendering, so the redrawn part reflects the new type.
                result.writeString(DIALOG_BODY_HTML, getPopupDialogInnerContentForRefresh(aRequest));
            } else if (aRequest.getParameter(TOGGLE_SHOW_ADVANCED) != null) {
                try {
                    // Validation must pass before the tab flips, so the user cannot leave a tab
                    // that still holds invalid values.
                    form.validateCustomDefaultStyleAttributeValues(null);
                    form.setmAdvancedAttributesShown(!form.ismAdvancedAttributesShown());
                } catch (AttributeValidationException aException) {
                    //Some attribute has an invalid value. We cannot now change the tab, so displaying an error
                    //message.
                    //Figuring out whether the invalid attribute parameters reside on the tab that should be displayed
                    //after this check occurs. If yes - we just need to return to our tab.
                    ActionErrors errors = aException.getErrors();
                    // These flags record which tabs hold invalid attributes, so the tab choice
                    // below can steer the user to them. Example: on the advanced tab with only a
                    // basic attribute invalid, the dialog switches to the basic tab. With errors
                    // on both tabs, it stays where it is.
                    boolean advancedTabErrorsFound = false;
                    boolean basicTabErrorFound = false;

                    //Adding specific field errors
                    if (aException.mAttributesWithErrors != null) {
                        for (CustomizableControlStyleAttributeBase attributeWithError : aException.mAttributesWithErrors) {
                            if (!attributeWithError.isAdvanced()) {
                                basicTabErrorFound = true;
                            }else {
                                advancedTabErrorsFound = true;
                            }

                            // The attribute's toString() is the error property key, so the marker
                            // lands on the matching field.
                            errors.add(attributeWithError.toString(), new ActionError("app.err.fieldMarker"));
                        }
                    }

                    //Adding regular header and footer
                    errors.add("header", new ActionError("app.err.header"));
                    errors.add("footer", new ActionError("app.err.footer"));

                    // The errors are stored under the Struts error key in the session, so the
                    // dialog body rendered below can show them.
                    session.setAttribute(Globals.ERROR_KEY, errors);

                    //Checking if we're on the same tab that has errors
                    if (!advancedTabErrorsFound && form.ismAdvancedAttributesShown()){
                        //We're on advanced tab, and there are no errors on it. It is correct to move to the
                        //basic tab
                        form.setmAdvancedAttributesShown(false);
                    }else if (!basicTabErrorFound && !form.ismAdvancedAttributesShown()) {
                        //Vice versa, we're on basic tab but there are no errors here. Show the advanced tab
                        form.setmAdvancedAttributesShown(true);
                    }//In any other case the same tab as before still has erroneous attributes. So staying on it.
                }

                // The body is redrawn on both paths: with the toggled tab after success, or with
                // the errors and the chosen tab after failure.
                result.writeString(DIALOG_BODY_HTML, getPopupDialogInnerContentForRefresh(aRequest));
            } else if (aRequest.getParameter(TOGGLE_ATTRIBUTE_GROUP) != null) {
                form.prepareSelectedAttributeGroups();
                result.writeString(DIALOG_BODY_HTML, getPopupDialogInnerContentForRefresh(aRequest));
            } else if (aRequest.getParameter(TOGGLE_OVERRIDE_CHECKBOX) != null) {
                form.doAfterToggleOverrideCheckbox();
                result.writeString(DIALOG_BODY_HTML, getPopupDialogInnerContentForRefresh(aRequest));
            } else if (aRequest.getParameter(OK_BUTTON) != null) {
                // A successful save writes nothing to the result. Only a failed validation returns
                // a dialog body.
                handleSaveDisplayDetails(form, session, result, aRequest);
            }
        } catch (NetUtil.UnableToGetResponseFromURLException e) {
            // A failure to render the dialog body becomes an InternalServerException on every
            // path, including the save.
            throw new InternalServerException("Unable to prepare profile field default styles popup dialog body", e);
        }

        return result;
    }

    /**
     * Handles the action after user presses "OK" button
     * @param aDisplayDetailsForm the display details form being saved
     * @param aSession the current <code>HttpSession</code>
     * @param aResult the result to write the refreshed dialog body to on validation errors
     * @param aRequest the current <code>HttpServletRequest</code>
     */
    private void handleSaveDisplayDetails(
            CustomizableControlDisplayDetailsForm aDisplayDetailsForm
            , HttpSession aSession
            , DataAjaxResult aResult
            , HttpServletRequest aRequest
    )
    throws
            NetUtil.UnableToGetResponseFromURLException
            , InternalServerException
    {
        // This starts true, so the form leaves the session on every path except a failed
        // validation. That includes an unchanged form and any other exception that escapes.
        boolean clearForm = true;

        //Now filling the profile field with the values from the current style form
        try {
            // An unchanged form saves nothing, but the finally block still removes it from the
            // session.
            if(aDisplayDetailsForm.ismChanged()) {
                try {
                    // Validation runs first, so no display details reach the model form while any
                    // attribute is invalid.
                    aDisplayDetailsForm.validateCustomDefaultStyleAttributeValues(null);

                    //Update our list and indicate changed:
                    //-----------------------------------------
                    ZCustomizableControlDisplayDetails displayDetails =
                            new ZCustomizableControlDisplayDetails(
                                    aDisplayDetailsForm.getFieldLabel()
                                    , aDisplayDetailsForm.getFieldDescription()
                                    , aDisplayDetailsForm.getmDefaultAttributes()
                            );

                    //Attaching display details to its carrier
                    if (aDisplayDetailsForm.getmFieldInfo() instanceof ProfileFieldControlInfoBase) {
                        ((CustomizableObjectFormWithProfileFields)aDisplayDetailsForm.getModelForm()).setDisplayDetails(
                                ((ProfileFieldControlInfoBase)aDisplayDetailsForm.getmFieldInfo()).mExposedProfileField
                                , displayDetails
                        );
                    }else if (aDisplayDetailsForm.getmFieldInfo() instanceof UserColumnControlInfoBase) {
                        ((HostedObjectBaseForm)aDisplayDetailsForm.getModelForm()).setDisplayDetails(
                                ((UserColumnControlInfoBase)aDisplayDetailsForm.getmFieldInfo()).mColumnIndex
                                , displayDetails
                        );
                    }else if (aDisplayDetailsForm.getmFieldInfo() instanceof ListOptionControlInfoBase) {
                        ((CustomizableObjectFormWithListOptions)aDisplayDetailsForm.getModelForm()).setDisplayDetails(
                                ((ListOptionControlInfoBase)aDisplayDetailsForm.getmFieldInfo()).mExposedListOption
                                , displayDetails
                        );
                    }

                    // This is reached only after validation passed. A failed validation leaves the
                    // model form's changed flag untouched.
                    aDisplayDetailsForm.getModelForm().setChanged(true);
                } catch (AttributeValidationException aException) {
                    //Some attribute has an invalid value. We cannot now save the profile field,
                    //so displaying an error message
                    clearForm = false;
                    ActionErrors errors = aException.getErrors();

                    errors.add("header", new ActionError("app.err.header"));
                    errors.add("footer", new ActionError("app.err.footer"));
                    if (aException.mAttributesWithErrors != null) {
                        for (CustomizableControlStyleAttributeBase attributeWithError : aException.mAttributesWithErrors) {
                            errors.add(attributeWithError.toString(), new ActionError("app.err.fieldMarker"));
                        }
                    }

                    aSession.setAttribute(Globals.ERROR_KEY, errors);

                    // On a failed save, this refreshed body is the only thing written to the
                    // result.
                    aResult.writeString(DIALOG_BODY_HTML, getPopupDialogInnerContentForRefresh(aRequest));
                }
            }
        } finally {
            //The form is kept in session only when validation failed, so the dialog can be redisplayed
            if (clearForm) {
                aSession.removeAttribute("customizableControlDisplayDetailsForm");
            }
        }
    }

    /**
     * gets content of a certain dialog as a string suitable sent as an AJAX response
     * @param aRequest a <code>HttpServletRequest</code>
     * @return a <code>String</code> with dialog content
     * @throws InternalServerException if the content could not be retrieved
     */
    private String getPopupDialogInnerContentForRefresh(final HttpServletRequest aRequest) throws InternalServerException {
        //Converting result to string and ignoring redirects if found.
        return NetUtil.getResultFromJSP(
                "/JSP/explorer/hosted/editProfileFieldDisplayDetailsPopupDialogInner.jsp"
                , null
                , aRequest
                ,LUIMain.getContext()
                , IconTag.SVGWriter.SPRITE
        );
    }
}
