/*
 * Holds, per user, a list of sharing application view data copied from the cached social media
 * sharing settings. modelToView builds the list, reorderApplicationSettings swaps adjacent
 * entries, and viewToModel writes every entry back by its index and updates the cache entry. The
 * position of an entry in the vector is therefore the order that gets stored.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;

import java.util.ResourceBundle;
import java.util.Vector;

public class SocialMediaSysDropInContentsViewData extends Struts2ViewData {

    /**
     * Built from the simple class name, giving "SocialMediaSysDropInContentsViewData.sessionKey".
     */
    public static final String SESSION_KEY = SocialMediaSysDropInContentsViewData.class.getSimpleName() + ".sessionKey";

    /**
     * Null until modelToView runs; getSocialMedia, viewToModel, isSocialMediaListEmpty and
     * reorderApplicationSettings all read this field.
     */
    private Vector<SocialMediaSharingApplicationViewData> mSharingApplications;

    public SocialMediaSysDropInContentsViewData(ResourceBundle bundle) {
        super(bundle);
    }

    public void modelToView(User user) throws InternalServerException, ZXObjectStoreException {
        SocialMediaSharingSettingsCache socialMediaSharingSettingsCache = LUIMain.getSocialMediaSettingsCache();

        SocialMediaSharingSettings socialMediaSharingSettings = socialMediaSharingSettingsCache.getEntry(user);

        // A fresh vector replaces any earlier one, so reorders not yet saved are dropped when the
        // page is prepared again.
        mSharingApplications = new Vector<SocialMediaSharingApplicationViewData>();

        for (SocialMediaSharingApplicationSettings settings : socialMediaSharingSettings.getSocialMediaSysDropInContents()) {
            SocialMediaSharingApplicationViewData viewData = new SocialMediaSharingApplicationViewData(settings, settings.isForwardToFriend(), true);

            mSharingApplications.add(viewData);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public Vector<SocialMediaSharingApplicationViewData> getSocialMedia() {
        return mSharingApplications;
    }

    public void viewToModel(User user) throws InternalServerException, ZXObjectStoreException {
        SocialMediaSharingSettingsCache socialMediaSharingSettingsCache = LUIMain.getSocialMediaSettingsCache();
        SocialMediaSharingSettings socialMediaSharingSettings = socialMediaSharingSettingsCache.getEntry(user);

        // Entry i of the vector is stored into slot i of the settings, which is how a swapped
        // order becomes persistent.
        for (int i = 0; i < mSharingApplications.size(); i++) {
            socialMediaSharingSettings.setSettingsForSysDropInContents(i, mSharingApplications.elementAt(i).getApplicationSettings());
        }

        // A store failure on update is rethrown as InternalServerException.
        try {
            socialMediaSharingSettingsCache.updateEntry(user, socialMediaSharingSettings);
        } catch (ZXObjectStoreException e) {
            throw new InternalServerException(e);
        }
    }

    public boolean isSocialMediaListEmpty() {
        return mSharingApplications.isEmpty();
    }

    /**
     * Swaps the row with its lower or upper neighbour; for example list [A,B,C,D] with rowToMove 2
     * and moveDown true becomes [A,B,D,C]. The asserts run only when assertions are enabled;
     * without them an index outside the vector makes elementAt throw.
     */
    public void reorderApplicationSettings(int rowToMove, boolean moveDown) {
        assert rowToMove > -1;
        assert rowToMove < mSharingApplications.size();

        if (moveDown) {
            assert rowToMove < mSharingApplications.size() - 1 : "Unable to move last element down";

            int newRow = rowToMove + 1;
            // The neighbour is saved first so the two set calls perform a swap rather than losing
            // an entry.
            SocialMediaSharingApplicationViewData helper = mSharingApplications.elementAt(newRow);
            mSharingApplications.set(newRow, mSharingApplications.elementAt(rowToMove));
            mSharingApplications.set(rowToMove, helper);
        } else {
            assert rowToMove > 0 : "Unable to move first element up";

            int newRow = rowToMove - 1;
            SocialMediaSharingApplicationViewData helper = mSharingApplications.elementAt(newRow);
            mSharingApplications.set(newRow, mSharingApplications.elementAt(rowToMove));
            mSharingApplications.set(rowToMove, helper);
        }
    }
}
