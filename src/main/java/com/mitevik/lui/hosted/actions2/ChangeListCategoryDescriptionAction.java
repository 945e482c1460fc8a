/*
 * Handles an Ajax request that sets a new description on the category node currently selected in
 * the session's explorer tree, then stores the session's list container and reports success. The
 * description arrives through the setter before execute runs, and all work happens between
 * entering and leaving the global gatekeeper.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;

import javax.servlet.http.HttpSession;

public class ChangeListCategoryDescriptionAction extends LUIStruts2ActionBase
{
	private String mNewDescription;

	// parameter
	public void setNewDescription(
		String pNewDescription)
	{
		mNewDescription = pNewDescription;
	}

	public String execute()
	{
		return executeAjax(row ->
		{
            try
            {
                LUIMain.GATEKEEPER.enter();
                HttpSession session = mRequest.getSession();
                var tree = ExplorerTreeUtil.getTreeViewFromSession(session);

                // Only category node content can take a new description; any other selected
                // content becomes null here and the request is rejected as invalid usage.
                HostedObjectCategoryNodeContent content = tree.getmSelectedNode().getmNodeContent() instanceof HostedObjectCategoryNodeContent ? (HostedObjectCategoryNodeContent)tree.getmSelectedNode().getmNodeContent() : null;
                if(content == null)
                {
                    throw new InvalidUsageException();
                }

                content.setmDescription(mNewDescription);

                // The new description lives in the tree node content, so the session's list
                // container is stored for its own owner to persist it, and the ok reply is written
                // only after the store returns.
                ListContainer clc = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
                clc.store(clc.getmOwner());
                row.writeOk();
            }
            finally
            {
                // Leaving in finally balances the enter on every path, including the invalid-usage
                // throw.
                LUIMain.GATEKEEPER.exit();
            }
        });
	}
}
