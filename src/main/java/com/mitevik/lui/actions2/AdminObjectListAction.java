/*
 * Admin-only actions on an object list kept in the HTTP session: changing the selection, deleting
 * the selected objects, opening an owner-change form, and re-sorting the list. setServletRequest
 * loads the list from the session under the key given to the constructor. The setters take request
 * parameters that the action methods later use. Each action first requires an admin user and a
 * list present in the session, and otherwise throws InvalidUsageException. The two sort actions
 * update the session's order-by state, render the table through a JSP, and return its HTML as
 * CDATA in the Ajax result.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.AdminObjectListOrderBy;

import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Action for admin object list pages.
 */
public abstract class AdminObjectListAction<L extends AdminObjectList> extends LUIStruts2ActionBase
{
    /**
     * Parameter name for the selection string that setSelectedObjectSeqNos splits on the separator
     * below.
     */
    public static final String SELECTED_OBJECT_SEQNOS = "selectedObjectSeqNos";
    public static final char SELECTED_OBJECT_SEQNO_SEPARATOR = ';';

	private static final String CHANGE_OWNER_PAGE = "redirectToChangeOwnerPage";

	/**
	 * Session attribute key under which setServletRequest finds the list.
	 */
	private final String mObjectListSessionKey;
	private final String mOwnerChangeFormName; // will also be the attribute name
	private TreeSet<String> mSelectedObjectSeqNos;
	private L mObjectList;
	private AdminObjectListOrderBy.AdminObjectListColumn mOrderBy;
	private String mPageName;
    private boolean mAddOrderByAsFirstEntry;

	protected AdminObjectListAction(final String objectListSessionKey, final String ownerChangeFormName)
	{
		mObjectListSessionKey = objectListSessionKey;
		mOwnerChangeFormName = ownerChangeFormName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setServletRequest(final HttpServletRequest httpRequest)
	{

		super.setServletRequest(httpRequest);
		// Unchecked cast from the session attribute; if nothing is stored under the key,
		// mObjectList stays null and every action throws InvalidUsageException.
		mObjectList = (L)mSession.getAttribute(mObjectListSessionKey);
	}

	public String changeObjectSelection() {

		return executeAjax((DataAjaxResult aResult) -> {

			if (mCurrentUser.isAdmin() && mObjectList != null)
            {
            	// Passes the set built by setSelectedObjectSeqNos; if that setter was not called
            	// for this request, the field is still null here.
            	mObjectList.setSelectedObjects(mSelectedObjectSeqNos);
            }
            else
            {
                throw new InvalidUsageException();
            }
		});
	}

	public String showOwnerChangePage()
	{
		return execute(() -> {

			if (mCurrentUser.isAdmin() && mObjectList != null)
            {
				// Stores a fresh form under the same name each time, replacing any earlier one,
				// before redirecting to the owner-change page.
				mSession.setAttribute(mOwnerChangeFormName, new CachedElementAdminBaseForm(null));
				return CHANGE_OWNER_PAGE;
            }
            else
            {
                throw new InvalidUsageException();
            }
		});
	}

	public String deleteSelectedObjects()
	{
		return execute(() -> {

			if (mCurrentUser.isAdmin() && mObjectList != null)
            {
				// The deletion runs inside a gatekeeper entry, and try-with-resources closes it
				// even when the deletion throws.
				try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
				{
					mObjectList.deleteSelectedObjects(mSession);
				}

				return "success";
            }
            else
            {
                throw new InvalidUsageException();
            }
		});
	}

    /**
     * Sets the selected object sequence numbers from a separated list.
     */
	public void setSelectedObjectSeqNos(final String selectedObjectSeqNos)
	{
		// Empty tokens are skipped, so "3;;5;" yields {"3", "5"} and an empty string yields an
		// empty set.
		final StringTokenizer tokenizer = new StringTokenizer(selectedObjectSeqNos, String.valueOf(SELECTED_OBJECT_SEQNO_SEPARATOR));

		// The TreeSet drops duplicate entries and orders them as strings, so "10" sorts before
		// "9".
		mSelectedObjectSeqNos = new TreeSet<String>();
		while (tokenizer.hasMoreTokens())
		{
			final String seqNo = tokenizer.nextToken();
			mSelectedObjectSeqNos.add(seqNo);
		}
	}

	public String applyNewSortOrder()
	{
		return executeAjax((DataAjaxResult aResult) -> {

			if (!mCurrentUser.isAdmin() || mObjectList == null)
			{
				throw new InvalidUsageException();
			}

			/*
			 * Change order by state for this list.
			 */
			AdminObjectListOrderBy.get(mSession).setOrToggleOrderByForColumn(mOrderBy, mAddOrderByAsFirstEntry);

			/*
			 * Build table.
			 */
			final InternalJSPRequest.Parameters prms = new InternalJSPRequest.Parameters();
			// The JSP reads the list back from the session by this key, so the rendered table
			// shows the order-by state just changed.
			prms.put("listSessionKey", mObjectList.getSessionKey());
			prms.put("pageName", mPageName);

			final String listTable = NetUtil.getResultFromJSP(
					"/JSP/adminObjectListTable.jsp",
					prms,
					IconTag.SVGWriter.SPRITE,
					LoginAction.getLocale(mSession),
					mRequest,
					LUIMain.getContext()
			);

			// The client receives the rendered table HTML under this CDATA name.
			aResult.writeCData(CDATA_OBJECT_LIST_TABLE, listTable);
		});
	}

	public String resetOrderBy() {

		return executeAjax((DataAjaxResult aResult) -> {

			if (!mCurrentUser.isAdmin() || mObjectList == null)
			{
				// Mirrors applyNewSortOrder except that the order-by state is reset instead of set
				// or toggled.
				throw new InvalidUsageException();
			}

			/*
             * Reset sort order.
             */
			AdminObjectListOrderBy.get(mSession).reset();

			/*
			 * Build table.
			 */
			final InternalJSPRequest.Parameters prms = new InternalJSPRequest.Parameters();
			prms.put("listSessionKey", mObjectList.getSessionKey());
			prms.put("pageName", mPageName);

			final String listTable = NetUtil.getResultFromJSP(
					"/JSP/adminObjectListTable.jsp",
					prms,
					IconTag.SVGWriter.SPRITE,
					LoginAction.getLocale(mSession),
					mRequest,
					LUIMain.getContext()
			);

			aResult.writeCData(CDATA_OBJECT_LIST_TABLE, listTable);
		});
    }

	public static final String ORDER_BY = "orderBy";
	public void setOrderBy(final String orderBy)
    {
		mOrderBy = Util.safeValueOf(AdminObjectListOrderBy.AdminObjectListColumn.class, orderBy);
    }

	public static final String ADD_ORDER_BY_AS_FIRST_ENTRY = "addOrderByAsFirstEntry";
	/**
	 * Read by applyNewSortOrder to decide whether the chosen column becomes the first sort entry.
	 */
	public void setAddOrderByAsFirstEntry(final boolean addOrderByAsFirstEntry)
	{
	    mAddOrderByAsFirstEntry = addOrderByAsFirstEntry;
	}

	public void setPageName(final String pageName)
	{
		mPageName = pageName;
	}

    public static final String CDATA_OBJECT_LIST_TABLE = "objectListTable";

}
