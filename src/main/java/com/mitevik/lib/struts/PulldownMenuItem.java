package com.mitevik.lib.struts;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;

/**
 * A menu item with an action. Clicking the item goes to the page given by getPageParamForActionURL(), with the full ID
 * of the item passed in the menu ID parameter; the resolved URL of the item's own action is then available through
 * getURLForSelectedItem().
 */
public abstract class PulldownMenuItem extends PulldownMenuItemBase {
    protected String mAction;
    protected URLType mActionType;
    protected String mOnClick;
    protected String mTarget;
    protected String mPopupBlockerMessageKey;
    protected String mActionURL;
    protected String mMenuIDParamName;
    private String mURL;

    protected PulldownMenuItem(String textKey, String action, URLType actionType,
            String onClick, String target, String popupBlockerMessageKey,
            String iconURL, String parentMenuID, String menuIDParamName) {
    	super(textKey, iconURL, parentMenuID);

        mAction = action;
        mActionType = actionType;
        mOnClick = onClick;
        // A null target defaults to "_self", so getTarget() never returns null.
        mTarget = (target == null)?"_self":target;
        mPopupBlockerMessageKey = popupBlockerMessageKey;
        mMenuIDParamName = menuIDParamName;
    }

    protected abstract String getPageParamForActionURL();
    
    public synchronized String getAction(PageContext pageContext) throws MalformedURLException {
        // The URL of the item's action is computed once and cached; the URL returned here is built
        // for each request, as it may carry that request's session. getURLForSelectedItem() returns
        // null until this has run once.
        if(mURL == null){
            mURL = getURL(pageContext, mAction, mActionType);
        }
        Map<String, String> params = new HashMap<String, String>();
        // Full ID example: parent "file" and ID "open" give "file_open", which is sent as the
        // menu ID parameter.
        params.put(mMenuIDParamName, getFullID());

        //Build the URL of the page handling menu clicks, passing the full ID of this item.
        mActionURL = RequestUtils.computeURL(pageContext, null, null, getPageParamForActionURL(), params, null, false);
        mActionURL = mActionURL.replace("&amp;", "&"); //Undo the HTML escaping of parameter separators.
        return mActionURL;
    }

    public synchronized String getOnClick(){
        return mOnClick;
    }

    public synchronized String getTarget(){
        return mTarget;
    }

    public synchronized String getPopupBlockerMessageKey() {
        return mPopupBlockerMessageKey;
    }

    public synchronized String getFullID(){
        // Same "parent_ID" form as getIdInParentMenu() in the base class.
        return mParentMenuID + '_' + getID();
    }

    /**
     * The arguments are not used; the result is the URL cached by getAction().
     */
    public synchronized String getURLForSelectedItem(ActionMapping mapping,
        HttpServletRequest request, HttpServletResponse response){
        return mURL;
    }
}
