package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.UnsubscribeBaseForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Sequence number and address of a subscriber, kept in the session under {@link #SESSION_KEY}
 * so that a later unregister can still use them.
 * <p>
 * The data components are final so they cannot be changed once the information has been gathered.
 */
public class SubscriberInfo {

    /** session key under which this information is stored */
    public static final String SESSION_KEY = SubscriberInfo.class.getSimpleName();
    
    /**
     * Neither value is checked here, so a null address is stored as given.
     */
    public final String mAddress;
    public final long mSeqNo;
    
    /**
     * @param pSeqNo sequence number of subscriber that should be unsubscribed
     * @param pAddress address the subscriber had at the time of its subscriptions
     */
    public SubscriberInfo(long pSeqNo, String pAddress) {
        super();
        mAddress = pAddress;
        mSeqNo = pSeqNo;
    }

    /**
     * Creates new subscriber info for deletion of current subscriber from the
     * specified container. The subscriber must be logged in.
     */
    public SubscriberInfo(HttpServletRequest pRequest, ListContainer pContainer) {
        this(
            LoginAction.getSubscriberSeqNoForContainer(pRequest.getSession(), pContainer),
            LoginAction.getSubscriberAddressForContainer(pRequest, pContainer)
        );
    }

    
    /**
     * Takes the seq no and address from the form, so this info describes the subscriber the form
     * names, not necessarily the logged-in one.
     */
    public SubscriberInfo(UnsubscribeBaseForm pUnsubscribeBaseForm) {
        this(
                pUnsubscribeBaseForm.getmSubscriberSeqNo(),
            pUnsubscribeBaseForm.getmAddress()
        );
    }

}
