/*
 * Holds a team's collaboration members for a web form and maps four per-member rights (customize,
 * add/remove, modify, browse) onto bits of each member's combined-rights integer. Form code reads
 * and writes those rights by member index, and reset clears any right whose request parameter is
 * missing for that index before the submitted values are applied. A combined right equal to
 * DATA_ADMIN_MARKER marks a data admin, whom reset skips and getCollaboration leaves out. Every
 * right setter that really changes a bit raises the shared mChanged flag, and getCollaboration
 * turns the list into a ListContainerCollaboration.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration.Right;
import com.mitevik.lui.model.it019.User;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ContainerTeamCollaboration
    implements
    Collection<ContainerCollaborationMember>
{
    /**
     * Positions in this Vector are the indexes used in the request parameter names and by every
     * index-based getter and setter, so reordering it shifts which member a submitted field refers
     * to.
     */
    private Vector<ContainerCollaborationMember> mTeamCollaboration = new Vector<ContainerCollaborationMember>();
    /**
     * Set to true by any right setter that changes a bit; only setmChanged sets it back to false.
     */
    private boolean mChanged;

    /**
     * Compared with equality against the whole combined-rights value, not tested as a bit.
     */
    public static final int DATA_ADMIN_MARKER = -1;

    /**
     * An HTML checkbox that is left unchecked sends no parameter, so getParameter returns null and
     * the matching right is cleared here; parameters that are present leave the right as it is.
     * For example, with prefix "team." and i = 0 the names checked are "team.customize[0]",
     * "team.addRemove[0]" and so on.
     */
    public void reset(HttpServletRequest request, String prefix)
    {
        for (int i = 0; i < mTeamCollaboration.size(); i++)
        {
            // Skipping data admins keeps their marker intact, since clearing bits of -1 through
            // the setters would turn it into an ordinary rights value.
            if (isDataAdmin(i))
            {
                // never reset data admin
                continue;
            }

            if (request.getParameter(prefix + "customize[" + i + "]") == null)
            {
                this.setCustomize(i, false);
            }

            if (request.getParameter(prefix + "addRemove[" + i + "]") == null)
            {
                this.setAddRemove(i, false);
            }

            if (request.getParameter(prefix + "modify[" + i + "]") == null)
            {
                this.setModify(i, false);
            }

            if (request.getParameter(prefix + "browse[" + i + "]") == null)
            {
                this.setBrowse(i, false);
            }
        }
    }

    public boolean ismChanged()
    {
        return mChanged;
    }

    public void setmChanged(boolean pChanged)
    {
        mChanged = pChanged;
    }

    public int getCount()
    {
        return mTeamCollaboration.size();
    }

    public String getName(int index)
    {
        // Like the other index-based accessors, this throws ArrayIndexOutOfBoundsException when
        // the index is outside 0 to size-1.
        return mTeamCollaboration.elementAt(index).mUser.getmName();
    }

    public boolean isDataAdmin(int index)
    {
        return mTeamCollaboration.elementAt(index).getmCombinedRight() == DATA_ADMIN_MARKER;
    }

    public boolean getAddRemove(int index)
    {
        ContainerCollaborationMember m = mTeamCollaboration.elementAt(index);
        return Right.ADD_REMOVE.isContainedIn(m.getmCombinedRight());
    }

    public void setAddRemove(int index, boolean value)
    {
        ContainerCollaborationMember member = mTeamCollaboration.elementAt(index);
        int rights = member.getmCombinedRight();

        // Only a real change updates the value and raises mChanged, so setting a right to the
        // value it already has is not counted as a change.
        if (value != Right.ADD_REMOVE.isContainedIn(rights))
        {
            mChanged = true;

            // OR sets the right's bit and AND with its complement clears it, leaving the other
            // bits alone; for a right value of 4, rights 5 set to false gives 5 & ~4 = 1.
            rights = value ? rights | Right.ADD_REMOVE.mValue : rights & (~Right.ADD_REMOVE.mValue);

            member.setmCombinedRight(rights);
        }
    }

    public boolean getCustomize(int index)
    {
        ContainerCollaborationMember m = mTeamCollaboration.elementAt(index);
        return Right.CUSTOMIZE.isContainedIn(m.getmCombinedRight());
    }

    public void setCustomize(int index, boolean value)
    {
        ContainerCollaborationMember member = mTeamCollaboration.elementAt(index);
        int rights = member.getmCombinedRight();

        if (value != Right.CUSTOMIZE.isContainedIn(rights))
        {
            mChanged = true;

            rights = value ? rights | Right.CUSTOMIZE.mValue : rights & (~Right.CUSTOMIZE.mValue);

            member.setmCombinedRight(rights);
        }
    }

    public boolean getModify(int index)
    {
        ContainerCollaborationMember m = mTeamCollaboration.elementAt(index);
        return Right.MODIFY.isContainedIn(m.getmCombinedRight());
    }

    public void setModify(int index, boolean value)
    {
        ContainerCollaborationMember member = mTeamCollaboration.elementAt(index);
        int rights = member.getmCombinedRight();

        if (value != Right.MODIFY.isContainedIn(rights))
        {
            mChanged = true;

            rights = value ? rights | Right.MODIFY.mValue : rights & (~Right.MODIFY.mValue);

            member.setmCombinedRight(rights);
        }
    }

    public boolean getBrowse(int index)
    {
        ContainerCollaborationMember m = mTeamCollaboration.elementAt(index);
        return Right.BROWSE.isContainedIn(m.getmCombinedRight());
    }

    public void setBrowse(int index, boolean value)
    {
        ContainerCollaborationMember member = mTeamCollaboration.elementAt(index);
        int rights = member.getmCombinedRight();

        if (value != Right.BROWSE.isContainedIn(rights))
        {
            mChanged = true;

            rights = value ? rights | Right.BROWSE.mValue : rights & (~Right.BROWSE.mValue);

            member.setmCombinedRight(rights);
        }
    }

    public boolean isViewAllInScopeAllowed(int index)
    {
        ContainerCollaborationMember member = mTeamCollaboration.elementAt(index);
        return member.isViewAllInScopeAllowed();
    }

    /**
     * Returns the ContainerCollaborationMember for the given user, or null if there is none.
     */
    public ContainerCollaborationMember get(User user)
    {
        ContainerCollaborationMember result = null;

        // Linear scan that compares references with equals and stops at the first match, so if the
        // same reference appears twice only the earlier member is returned.
        for (ContainerCollaborationMember i : mTeamCollaboration)
        {
            if (!i.mUser.getmRef().equals(user.getmRef()))
            {
                continue;
            }

            result = i;
            break;
        }

        return result;
    }

    public ListContainerCollaboration getCollaboration()
    {
        ListContainerCollaboration retval = new ListContainerCollaboration();

        for (ContainerCollaborationMember i : mTeamCollaboration)
        {
            // Data admins are recognised by the exact marker value and are kept out of the
            // returned collaboration.
            if (i.getmCombinedRight() == DATA_ADMIN_MARKER)
            {
                // data admins are left out
            }
            else
            {
                // Each remaining member's combined bits are passed as they are, together with its
                // user.
                retval.setCombinedRights(i.mUser, i.getmCombinedRight());
            }
        }

        return retval;
    }

    /**
     * The Collection methods below delegate to the Vector without touching mChanged, so adding or
     * removing members is not recorded as a change.
     */
    @Override
    public int size()
    {
        return mTeamCollaboration.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mTeamCollaboration.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return mTeamCollaboration.contains(o);
    }

    @Override
    public Iterator<ContainerCollaborationMember> iterator()
    {
        return mTeamCollaboration.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return mTeamCollaboration.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array)
    {
        return mTeamCollaboration.toArray(array);
    }

    @Override
    public boolean remove(Object o)
    {
        return mTeamCollaboration.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return mTeamCollaboration.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends ContainerCollaborationMember> c)
    {
        return mTeamCollaboration.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        return mTeamCollaboration.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return mTeamCollaboration.retainAll(c);
    }

    @Override
    public void clear()
    {
        mTeamCollaboration.clear();
    }

    @Override
    public boolean add(ContainerCollaborationMember e)
    {
        return mTeamCollaboration.add(e);
    }
}
