package com.mitevik.lui.model;

import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.EnumMap;

/**
 * Lists are ordered and matched by name only; no other field takes part in compareTo or equals.
 */
public class ListservListInfo implements Comparable<ListservListInfo>, Serializable
{
    static final long serialVersionUID = -3172806296016168887L;

    /**
     * This map and mHeader are null when the hosted-list constructor is used; only the
     * header-parsing constructor fills them.
     */
    private final EnumMap<ListservListHeaderKeyword, CaseIgnoringStringList> mKeywordValues;

    private final String mHeader;
    private final String mName;
    private final String mTitle;
    /**
     * Stays null when the header has no TOPICS keyword. The getter returns this array itself, so
     * caller changes show here.
     */
    private String[] mTopics;
    private final boolean mMailMerge;
    private final boolean mNoAutoDelete;
    private final boolean mDisabled;

    /**
     * This is set to true if the list is owned by any Maestro instance.
     * When deserializing an older instance, it is taken over from its mHostedByAnyMaestro in readObject.
     */
    private boolean mHosted;

    /**
     * This field is set to true if parsing the list header for import succeeded.
     * isSuitableForImport additionally requires that the list is not hosted.
     */
    private boolean mSuitableForImport;

    /**
     * Deprecated field replaced by mHosted.
     * It is required for deserialization of persisted ListservListInfo instances.
     */
    @Deprecated
    private boolean mHostedByAnyMaestro;

    /**
     * Creates the info from already known values of a hosted list.
     */
    public ListservListInfo(String name, String title, String [] topics, boolean isMM, boolean isNoAutoDelete)
    {
        assert null != name;
        assert null != title;

        mKeywordValues = null;
        mHeader = null;

        mName = name;
        mTitle = title;
        mTopics = topics;
        mMailMerge = isMM;
        mHosted = true;
        mDisabled = false;
        mNoAutoDelete = isNoAutoDelete;
    }

    /**
     * Creates the info by parsing the given list header.
     */
    public ListservListInfo(String name, String header)
    {
        mHeader = header;
        mName = name;
        ListservListHeaderParser parser = new ListservListHeaderParser(mName, mHeader, null);
        // A parse failure only clears mSuitableForImport. Keyword values and the title are still
        // read from the parser afterwards.
        try
        {
            parser.parseKeywordSemanticsForImport();
            mSuitableForImport = true;
        }
        catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e)
        {
            mSuitableForImport = false;
        }

        mKeywordValues = parser.getmKeywordValues();
        mTitle = parser.getmTitle();
        CaseIgnoringStringList topicList = mKeywordValues.get(ListservListHeaderKeyword.TOPICS);
        if (null != topicList)
        {
            // The array is presized so toArray fills it in place.
            mTopics = new String[topicList.size()];
            mTopics = topicList.toArray(mTopics);
        }
        mMailMerge = ListservListHeaderParser.isMailMergeYes(mKeywordValues.get(ListservListHeaderKeyword.MAIL_MERGE));
        // Hosted status comes from the marker text appearing anywhere in the raw header.
        mHosted = mHeader.contains("Maestro-List-ID: ");
        mDisabled = ListservListHeaderWrapper.isDisabledHeader(mHeader);
        CaseIgnoringStringList autoDelete = mKeywordValues.get(ListservListHeaderKeyword.AUTO_DELETE);
        // A missing AUTO_DELETE keyword counts as no auto-delete. Only the first value is checked,
        // and it must equal "Yes" ignoring case.
        mNoAutoDelete = null == autoDelete || !"Yes".equalsIgnoreCase(autoDelete.elementAt(0));
    }

    public CaseIgnoringStringList getValuesForKeyword(ListservListHeaderKeyword key)
    {
        CaseIgnoringStringList l = mKeywordValues.get(key);
        // Returns null for an absent keyword, otherwise a clone rather than the stored list.
        return null == l ? null : (CaseIgnoringStringList)l.clone();
    }

    private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        // An older instance has only mHostedByAnyMaestro; a newer one keeps its own mHosted.
        mHosted = mHosted || mHostedByAnyMaestro;
    }


    public String getmHeader()
    {
        return mHeader;
    }

    public String getmName()
    {
        return mName;
    }

    public boolean ismDisabled()
    {
        return mDisabled;
    }

    public boolean ismMailMerge()
    {
        return mMailMerge;
    }

    public boolean isHosted()
    {
        return mHosted;
    }

    public boolean isSuitableForImport()
    {
        // A hosted list is never offered for import, even if its header parsed.
        return !isHosted() && mSuitableForImport;
    }

    public boolean isNoAutoDelete()
    {
        return mNoAutoDelete;
    }

    public String[] getmTopics()
    {
        return mTopics;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDisplayText()
    {
        return mName + " (" + mTitle + ")";
    }

    @Override
    public int compareTo(@NotNull ListservListInfo another)
    {
        String name = another.mName;
        assert null != name : "The names are required by LISTSERV, so they may not be null here";
        return mName.compareTo(name);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ListservListInfo && mName.equals(((ListservListInfo)o).mName);
    }

    @Override
    public int hashCode()
    {
        return mName.hashCode();
    }
}
