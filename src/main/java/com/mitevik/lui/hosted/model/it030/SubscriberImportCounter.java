/*
 * Keeps the tallies of a subscriber import in a tree of counters, where each counter may point to
 * a parent and lists the counters that registered under it. A counter built with a parent adds
 * itself to that parent's children at once. Every increase climbs the parent chain, so a parent's
 * count includes all amounts added through its descendants. The copy constructor takes the count
 * and a given parent and children but registers nowhere, so a copy feeds its parent without being
 * listed there.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.ReadOnlyIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

@SuppressWarnings("WeakerAccess")
public abstract class SubscriberImportCounter
    extends PetrifiableModelBean {

    static final private long serialVersionUID=7906827652037636600L;

    /**
     * Null for a root counter; otherwise every amount added here is also added to this parent.
     */
    final protected SubscriberImportCounter mParent;

    /**
     * Stays null until a first child registers or a copy is given children.
     */
    protected Vector<SubscriberImportCounter> mChildren;

    protected long mCount;

    /**
     * Creates a counter and registers it as a child of the given parent, if any.
     */
    protected SubscriberImportCounter (
        SubscriberImportCounter theParent
    ) {
        super ();

        mParent=theParent;
        if ( mParent != null ) {
            mParent.registerChild (
                this
            );
        }
    }

    /**
     * Copy constructor; does not register the copy with the parent.
     */
    protected SubscriberImportCounter (
        SubscriberImportCounter theSource,
        SubscriberImportCounter theParent,
        Collection<SubscriberImportCounter> theChildren
    ) {
        super ();

        mCount=theSource.mCount;
        mParent=theParent;

        if ( theChildren != null ) {
            mChildren=new Vector<>();
            mChildren.addAll ( theChildren );
        }
    }

    private void registerChild (
        SubscriberImportCounter theChild
    ) {
        if ( mChildren == null ) {
            mChildren=new Vector<>();
        }

        mChildren.add ( theChild );
    }

    public Iterator<SubscriberImportCounter> getChildren () {
        // Returns null, not an empty iterator, when no child ever registered.
        return mChildren == null ? null : new ReadOnlyIterator (
            mChildren.iterator ()
        );
    }

    /**
     * Increases this counter and all its ancestors by the given value.
     */
    public void increase (
        long theValue
    ) {
        // Checked before anything is added, so a petrified counter refuses without touching its
        // ancestors.
        if ( ismPetrified () ) {
            throw new PetrificationException ();
        }

        assert theValue > -1L : "Value must be not negative.";

        // Ancestors are raised before this count, so a petrified ancestor aborts the call before
        // any count in the chain changes. Example: a root and its child both at 0 both read 3
        // after increase(3) on the child.
        if ( mParent != null ) {
            mParent.increase (
                theValue
            );
        }

        mCount+=theValue;
    }

    public long getCount () {
        return mCount;
    }

    public void increase () {
        increase ( 1L );
    }
}
