/*
 * A form bean for a container's team collaboration, whose index-based getters and setters delegate
 * to a ContainerTeamCollaboration for each page row. prepareCollaboration must run first, since
 * reset and every delegate use that object. It builds one entry per group member of the container
 * user, excluding that user, with entries ordered by name. getListContainerCollaboration hands the
 * edited rights back, stamped with the modification timestamp captured at preparation.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.model.it019.User;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ContainerCollaborationForm extends ModelFormBase
{
	/**
	 * Built only by prepareCollaboration; every method below dereferences it.
	 */
	private ContainerTeamCollaboration mCollaboration;
	private String mSourceContainerSeqNo;
	/**
	 * A form-level change flag; ismChanged reports a change if either this or the collaboration's
	 * own flag is set.
	 */
	private boolean mChanged;
	
	public final static String NAME = "containerCollaborationForm";

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// Delegates the Struts reset to the collaboration with an empty prefix.
		mCollaboration.reset(request, "");
	}
	
	public boolean ismChanged()
	{
		return mChanged || mCollaboration.ismChanged();
	}

	public void setmChanged(boolean mChanged)
	{
		this.mChanged = mChanged;
		// Also pushes the flag into the collaboration, so clearing it here clears both.
		mCollaboration.setmChanged(mChanged);
	}

	public int getCount()
	{
		return mCollaboration.getCount();
	}
	
	public String getName(int i)
	{
		return mCollaboration.getName(i);
	}

	public boolean isDataAdmin(int i)
	{
		return mCollaboration.isDataAdmin(i);
	}
	
	public boolean getAddRemove(int i)
	{
		return mCollaboration.getAddRemove(i);
	}

	public void setAddRemove(int i, boolean b)
	{
		mCollaboration.setAddRemove(i, b);
	}

	public boolean getCustomize(int i)
	{
		return mCollaboration.getCustomize(i);
	}

	public void setCustomize(int i, boolean b)
	{
		mCollaboration.setCustomize(i, b);
	}

	public boolean getModify(int i)
	{
		return mCollaboration.getModify(i);
	}

	public void setModify(int i, boolean b)
	{
		mCollaboration.setModify(i, b);
	}

	public boolean getBrowse(int i)
	{
		return mCollaboration.getBrowse(i);
	}
	
	public void setBrowse(int i, boolean browse)
	{
		mCollaboration.setBrowse(i, browse);
	}

	public boolean isViewAllInScopeAllowed(int i)
	{
		return mCollaboration.isViewAllInScopeAllowed(i);
	}
	
	public ContainerTeamCollaboration getmCollaboration()
	{
		return mCollaboration;
	}

	@NotNull
	public ListContainerCollaboration getListContainerCollaboration()
	{
		ListContainerCollaboration listContainerCollaboration = mCollaboration.getCollaboration();
		// Stamps the timestamp recorded when the collaboration was prepared, so a save carries the
		// version the page was built from.
		listContainerCollaboration.setmModificationTimestamp(getmModificationTimestamp());
		return listContainerCollaboration;
	}
	
	public void prepareCollaboration(User container, @Nullable ListContainerCollaboration listContainerCollaboration)
		throws ZXObjectStoreException, ZXRemoteException
	{
		// Only group-scope users are expected here.
		assert(container.isGroupScope());

		// A null collaboration becomes an empty one, so rights for non-admin members are computed
		// from empty settings and the timestamp comes from that new object.
		if(listContainerCollaboration == null)
		{
			listContainerCollaboration = new ListContainerCollaboration();
		}

		// The TreeSet orders rows by compareTo, that is by user name; two users whose names
		// compare equal keep only the first one added.
		SortedSet<ContainerCollaborationMember> collaboration = new TreeSet<ContainerCollaborationMember>();

		// add all users in the group that are found in the user cache
		Vector <UserAccount> activeMembers = LUIMain.getGroupMembers(container);
		// The container's mRef is compared with each account's sequence number so that the
		// container's own user is skipped.
		int userSeqNo = container.getmRef();
		for(int i = 0; i < activeMembers.size(); i++)
		{
			UserAccount ua = activeMembers.elementAt(i);

			// except the given user itself
			if(ua.getmSeqNo() != userSeqNo)
			{
				// Accounts not found in the user cache get no row.
				User user = LUIMain.getUserCache().getUser(ua.getmSeqNo());

				if(user!=null)
				{
					// Dataset administrators get -1 instead of rights computed from the stored
					// collaboration.
					if(HostedUtil.isDatasetAdmin(user))
					{
						// Dataset administrators get all rights.
						collaboration.add(new ContainerCollaborationMember(user, -1));
					}
					else
					{
						int cRights = listContainerCollaboration.getCombinedRights(user);
						collaboration.add(new ContainerCollaborationMember(user, cRights));
					}
				}
			}
		}

		mCollaboration = new ContainerTeamCollaboration();
		mCollaboration.addAll(collaboration);
		this.setmModificationTimestamp(listContainerCollaboration.getmModificationTimestamp());
	}

	public String getmSourceContainerSeqNo()
	{
		return mSourceContainerSeqNo;
	}

	public void setmSourceContainerSeqNo(String mSourceContainerSeqNo)
	{
		if(this.mSourceContainerSeqNo == null || !this.mSourceContainerSeqNo.equals(mSourceContainerSeqNo))
		{
			this.mSourceContainerSeqNo = mSourceContainerSeqNo;
		}
	}
}
