/*
 * Buffers the customized error title and the per-error-type messages for editing. The group counts
 * as changed when any single text bean is changed, and change resets and hosted-image processing
 * are pushed to every bean. The title bean is built from a default and a customized text, while
 * the message beans are taken as given. Submitted form values reach the messages through a
 * read-only string-keyed view that maps each key to the enum constant of the same name.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.ReadOnlyMapProperty;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.model.HostedImagesView;

import java.util.EnumMap;

/**
 * Encapsulates buffered objects for error messages...
 */
public class CustomizationEditBufferErrorGroup
    extends CustomizationEditBufferBase
{
    private CustomizedErrorTextBean mErrorTitle;
    private EnumMap<SubscriberInputErrorType, CustomizedErrorTextBean> mErrorMessages;

    // the next guy presents the error messages in the form of a map<String, CustomizedErrorTextBean>...
    private WrapperMap mWrapperMap;

    public CustomizationEditBufferErrorGroup(
        String pErrorTitle,
        EnumMap<SubscriberInputErrorType, CustomizedErrorTextBean> pErrorMessages,
        String pDefaultTitle,
        boolean pDefaultMessagesEditable)
    {
        // Only the title bean is built here; its third argument is the negation of
        // pDefaultMessagesEditable.
        mErrorTitle = new CustomizedErrorTextBean(
            pDefaultTitle,// default title
            pErrorTitle,// customized title
            !pDefaultMessagesEditable);

        // The reference is kept, so the caller's map and this buffer share the same beans.
        mErrorMessages = pErrorMessages;
        mWrapperMap = new WrapperMap();
    }

    @Override
    public boolean isChanged()
    {
        // Returns on the first changed bean; with an empty message map only the title decides.
        if(mErrorTitle.mChanged)
        {
            return true;
        }
        for(CustomizedErrorTextBean ctb : mErrorMessages.values())
        {
            if(ctb.mChanged)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setChanged(
        boolean pChanged)
    {
        mErrorTitle.mChanged = pChanged;
        for(CustomizedErrorTextBean ctb : mErrorMessages.values())
        {
            ctb.mChanged = pChanged;
        }
    }

    @Override
    public void postProcessHTMLForHostedImagesAfterGetFromModel(
        String pSource,
        HostedImagesView pCidMap)
    {
        // The title is processed first, then each message bean in the enum's declaration order, as
        // EnumMap iterates.
        mErrorTitle.postProcessHTMLForHostedImagesAfterGetFromModel(pCidMap, pSource);
        for(CustomizedErrorTextBean ctb : mErrorMessages.values())
        {
            ctb.postProcessHTMLForHostedImagesAfterGetFromModel(pCidMap, pSource);
        }
    }

    public CustomizedErrorTextBean getErrorTitle()
    {
        return mErrorTitle;
    }

    public EnumMap<SubscriberInputErrorType, CustomizedErrorTextBean> getErrorMessages()
    {
        return mErrorMessages;
    }

    public WrapperMap getErrorMessagesForSubmit()
    {
        return mWrapperMap;
    }

    // mini wrapper class for error message map:
    private class WrapperMap
        implements ReadOnlyMapProperty<String, CustomizedErrorTextBean>
    {
        @Override
        public CustomizedErrorTextBean get(
            Object key)
        {
            // The key's string form must equal an enum constant's name: a known name returns that
            // constant's bean or null if it has no entry, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            return mErrorMessages.get(SubscriberInputErrorType.valueOf(key.toString()));
        }
    }
}
