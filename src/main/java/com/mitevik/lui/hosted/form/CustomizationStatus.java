package com.mitevik.lui.hosted.form;

import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This class allows multiple threads to synchronize in order to pass something
 * (a BlockTag here) safely from one thread to others.
 */
public class CustomizationStatus implements HttpSessionBindingListener {
    public enum MembershipState { NEW_MEMBER_STANDARD_SUBSCRIBE, NEW_MEMBER_MINI_SUBSCRIBE, EXISTING_MEMBER }
    /**
     * The full class name is the session attribute key, so a session holds at most one instance
     * under this key.
     */
    public static final String SESSION_KEY = CustomizationStatus.class.getName();
    private BlockTagBase mBlockTagForEditPage;
    private String mTicket;
    private final Object mSYNC = new Object();
    private boolean mNewSubscription;
    private boolean mOutsideQuickSubscribe;
    private boolean mAdvancedSubscriptionOptionsVisible;
    /**
     * A new instance counts as an existing member until setMembershipState says otherwise.
     */
    private MembershipState mMembershipState = MembershipState.EXISTING_MEMBER;

    public CustomizationStatus(final HttpSession session) {
        super();

        // Registers this instance at construction and keeps the returned mTicket; valueUnbound
        // uses it to remove the registration.
        mTicket = DisplayPageAction.registerMemberAreaState(session, CustomizationStatus.this);
    }

    @Override
    public void valueBound(final HttpSessionBindingEvent event) {

    }

    @Override
    public void valueUnbound(final HttpSessionBindingEvent event) {
        // While a user switch is active the registration is kept, so the state stays reachable
        // through mTicket after unbinding.
        if (LoginAction.isUserSwitchActive(event.getSession())) {
            //do nothing
            return;
        }

        DisplayPageAction.removeMemberAreaState(mTicket);
    }


    public String getmTicket() {
        return mTicket;
    }

    /**
     * Returns the block tag, waiting for it to be set if it is not available yet.
     */
    public BlockTagBase waitForAndGetBlockTag() {
        synchronized (mSYNC) {
            BlockTagBase blockTagForEditPage = mBlockTagForEditPage;
            if (blockTagForEditPage == null) {

                boolean interrupted = false;
                while (mBlockTagForEditPage == null) {
                    try {
                        // Waits until the field has been set; an interrupt is remembered and
                        // restored once the wait is over.
                        mSYNC.wait();
                    }
                    catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }

                // try to get mBlockTagForEditPage again, setmBlockTag() may have been called meanwhile
                blockTagForEditPage = mBlockTagForEditPage;
            }
            assert blockTagForEditPage != null;
            return blockTagForEditPage;
        }
    }

    /**
     * Sets the block tag and wakes up all waiting threads.
     */
    public void setmBlockTag(final BlockTagBase blockTagForEditPage) {
        synchronized (mSYNC) {
            // The assignment happens inside the lock that readers wait on, so every woken reader
            // sees the new value.
            mBlockTagForEditPage = blockTagForEditPage;

            mSYNC.notifyAll();
        }
    }

    /**
     * @return Returns the mNewSubscription.
     */
    public boolean ismNewSubscription() {
        return mNewSubscription;
    }

    /**
     * @param newSubscription The mNewSubscription to set.
     */
    public void setmNewSubscription(final boolean newSubscription) {
        mNewSubscription = newSubscription;
    }

    public boolean isOutsideQuickSubscribe() {
        // A new member on the mini subscribe path counts as outside quick subscribe whatever the
        // flag says.
        return mOutsideQuickSubscribe || mMembershipState == MembershipState.NEW_MEMBER_MINI_SUBSCRIBE;
    }

    public void setOutsideQuickSubscribe(final boolean outsideQuickSubscribe) {
        mOutsideQuickSubscribe = outsideQuickSubscribe;
    }

    /**
     * @return Returns the mAdvancedSubscriptionOptionsVisible.
     */
    public boolean ismAdvancedSubscriptionOptionsVisible() {
        return mAdvancedSubscriptionOptionsVisible;
    }

    /**
     * @param advancedSubscriptionOptionsVisible The
     * mAdvancedSubscriptionOptionsVisible to set.
     */
    public void setmAdvancedSubscriptionOptionsVisible(
        final boolean advancedSubscriptionOptionsVisible) {
        mAdvancedSubscriptionOptionsVisible = advancedSubscriptionOptionsVisible;
    }

    public boolean isNewMembership() {
        // Both NEW_MEMBER states count as a new membership.
        return mMembershipState != MembershipState.EXISTING_MEMBER;
    }

    public MembershipState getMembershipState() {
        return mMembershipState;
    }

    public void setMembershipState(final MembershipState membership) {
        mMembershipState = membership;
    }
}
