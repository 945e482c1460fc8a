package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.templates.model.TemplateCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Fields are volatile, so the unlocked getters see the latest value. Setters change state only
 * under the Sync write lock.
 */
public abstract class Template
    extends LUIActionFormModelBase
    implements LoggingAwareObject, Serializable, Sync.ReadWriteTarget
{

    /**
     * Key used to store the session Template reference in the session.
     */
    public static final String SESSION_KEY = Template.class.toString();

    /**
     * Unique template name in System Folder.
     */
    private volatile String mName;

    /**
     * Default subject.
     */
    private volatile String mSubject;

    /**
     * Boolean indicator used to indicate if the template uses drop-ins.
     */
    private volatile boolean mUseDropIns;

    /**
     * Indicator used to indicate if the template contains the alt text.
     */
    private volatile boolean mHasAltText;

    /**
     * Template content type. See {@link TemplateContentType}.
     */
    private volatile TemplateContentType mContentType;

    /**
     * Opening tag of the template
     */
    private volatile String mOpeningTag;

    /**
     * Closing tag of the template
     */
    private volatile String mClosingTag;

    /**
     * String holding the character set.
     */
    private volatile String mTemplateCharset;

    /**
     * Template source consisting of one or more text parts and/or placeholders.
     */
    private volatile TemplateSource mTemplateSource;

    /**
     * Access lock
     */
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 4912950825427082045L;

    /**
     * Deserialization.
     */
    private void readObject(
        ObjectInputStream in
    ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // The lock field is transient and is not restored by default deserialization, so it is
        // rebuilt here. Without this, getAccessLock would return null after deserialization and
        // every Sync lock on the template would fail.
        mAccessLock = new ReentrantReadWriteLock();
    }

    /**
     * Creates a new template with the same content type etc.
     *
     * @param pName
     *          the name of the new template
     * @param pTemplateToCloneFrom
     *          the template to clone settings of.
     * @param pSource
     *          the source of the new template
     */
    protected Template(
        String pName,
        Template pTemplateToCloneFrom,
        TemplateSource pSource
    )
    {
        // Copies every setting except the name and the source. The new template gets its own
        // access lock from the field initializer.
        this(
            pName,
            pTemplateToCloneFrom.mSubject,
            pTemplateToCloneFrom.mUseDropIns,
            pTemplateToCloneFrom.mHasAltText,
            pTemplateToCloneFrom.mContentType,
            pTemplateToCloneFrom.mOpeningTag,
            pTemplateToCloneFrom.mClosingTag,
            pTemplateToCloneFrom.mTemplateCharset,
            pSource
        );
    }

    /**
     * Creates a template with the given settings.
     */
    protected Template(
        String pName,
        String pSubject,
        boolean pUseDropIns,
        boolean pHasAltText,
        TemplateContentType pContentType,
        String pOpeningTag,
        String pClosingTag,
        String pTemplateCharset,
        TemplateSource pTemplateSource
    )
    {
        mName = pName;
        mSubject = pSubject;
        mUseDropIns = pUseDropIns;
        mHasAltText = pHasAltText;
        mContentType = pContentType;
        mOpeningTag = pOpeningTag;
        mClosingTag = pClosingTag;
        mTemplateCharset = pTemplateCharset;
        mTemplateSource = pTemplateSource;
    }

    /**
     * No-args constructor for subclasses.
     */
    protected Template()
    {
    }

    /* (non-Javadoc)
     * @see com.mitevik.lib.util.Sync.ReadWriteTarget#getAccessLock()
     */
    @Override
    public ReentrantReadWriteLock getAccessLock()
    {
        return mAccessLock;
    }
    /**
     * Getter for property 'mName'.
     *
     * @return Value for property 'mName'.
     */
    public String getmName()
    {
        return mName;
    }

    /**
     * Setter for property 'mName'.
     */
    public void setmName(String pName)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mName = pName;
        }
    }

    public TemplateSource getmTemplateSource()
    {
        return mTemplateSource;
    }

    /**
     * Sets the template source.
     */
    public void setmTemplateSource(TemplateSource pTemplateSource)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // The source is petrified before it is stored, so the template never exposes a source
            // in its unpetrified state.
            pTemplateSource.petrify();
            mTemplateSource = pTemplateSource;
        }
    }

    public String getmSubject()
    {
        return mSubject;
    }

    protected void setmSubject(String pSubject)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mSubject = pSubject;
        }
    }

    public String getmOpeningTag()
    {
        return mOpeningTag;
    }

    public void setmOpeningTag(String pOpeningTag)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mOpeningTag = pOpeningTag;
        }
    }

    public boolean ismUseDropIns()
    {
        return mUseDropIns;
    }

    public void setmUseDropIns(boolean pUseDropIns)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mUseDropIns = pUseDropIns;
        }
    }

    public TemplateContentType getmContentType()
    {
        return mContentType;
    }

    public void setmContentType(TemplateContentType pContentType)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mContentType = pContentType;
        }
    }

    public boolean ismHasAltText()
    {
        return mHasAltText;
    }

    public void setmHasAltText(boolean pHasAltText)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mHasAltText = pHasAltText;
        }
    }

    public String getmClosingTag()
    {
        return mClosingTag;
    }

    public void setmClosingTag(String pClosingTag)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mClosingTag = pClosingTag;
        }
    }

    public String getmTemplateCharset()
    {
        return mTemplateCharset;
    }

    public void setmTemplateCharset(String pTemplateCharset)
    {
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            mTemplateCharset = pTemplateCharset;
        }
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.LUIActionFormModelBase#getCompareAttribute()
     */
    @NotNull
    public String getCompareAttribute()
    {
        // The name doubles as the compare attribute, so setmName and makeUniqueCompareAttribute
        // both change how templates compare.
        return mName;
    }

    public void makeUniqueCompareAttribute(
        @NotNull String pSessionID,
        @NotNull String pUniqueID
        )
    {
        // mName is also the compare attribute, so this changes comparison. For example, session
        // "S1" with unique ID "42" gives "S142".
        try (Sync.Lock writeLock = Sync.getWriteLock(this))
        {
            // make prefix including session ID
            mName = pSessionID + pUniqueID;
        }
    }

    @Override
    public void detectPossibleDeadlock(
        Sync.LockedObjectList pLockedObjectList,
        boolean pIsInheritor
        )
    {
        // This starts as true and is ANDed with each check. The non-short-circuit &= runs both
        // checks even when the first one reports a problem.
        boolean anyErrors = true;

        anyErrors &= Sync.checkNoLowerLevelLockWarnings(
            Template.class.getSimpleName(),
            pLockedObjectList,
            LOWER_LEVEL_LOCK_CLASSES,
            LUIMain.sLogger
        );

        // Another Template must not already be held unless TemplateCache.MULTI_TEMPLATE_LOCK
        // covers it.
        anyErrors &= Sync.checkNoSameLevelLockWarnings(
            pLockedObjectList,
            Template.class,
            TemplateCache.MULTI_TEMPLATE_LOCK,
            LUIMain.sLogger
        );

        // This fails only when assertions are enabled and at least one check returned false. With
        // assertions off, the warnings are only logged.
        assert anyErrors;
    }

    /**
     * The set is empty, so no lock class is treated as lower level than Template.
     */
    public static final Set<Class<? extends Sync.LockTargetBase>>
        LOWER_LEVEL_LOCK_CLASSES
    =
        Collections.emptySet();

}
