package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.form.SenderProfileDetailsProvider;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.v06.SenderProfileFolderNodeContent;
import com.mitevik.lui.model.v06.SenderProfileFolderTree;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.struts.action.ActionForm;

/**
 * The class represents a sender profile in LUI's data model
 * layer. A profile in this sense is a collection of values that
 * can be used for populating the header values of e-mails sent through LUI.
 */
public class SenderProfile extends LUIActionFormModelBase implements SenderProfileDetailsProvider, CacheBase.CachedEntry, LoggingAwareObject
{
	private static final long serialVersionUID = -1879224904593592913L;

	/** Timestamp of last modification of the object. */
	private volatile long mModificationTimestamp;

	/** see {@link SenderProfileDetailsProvider#getmTitle()}. */
	private volatile String mTitle;

	/** see {@link SenderProfileDetailsProvider#getmAddress()}. */
	private volatile String mAddress;

	/**
	 * Indicates whether DKIM signing with default configuration is explicitly enabled or
	 * disabled for the given sender profile.
	 */
	private volatile boolean mUseCustomDKIMSetting;

	/**
	 * If {@link #mUseCustomDKIMSetting} is set to true, a true value here indicates
	 * that DKIM signing will be performed on all e-mails sent via this profile.
	 * If {@link #mUseCustomDKIMSetting} is set to false, the attribute is ignored.
	 */
	private volatile boolean mSignForDKIM;

	/** See {@link SenderProfileDetailsProvider#getmName()}. */
	private volatile String mName;

	/** See {@link SenderProfileDetailsProvider#getmReplyToAddress()}. */
	private volatile String mReplyToAddress;

	/** See {@link SenderProfileDetailsProvider#getmBounceAddress()}. */
	private volatile String mBounceAddress;

	/**
	 * See {@link SenderProfileDetailsProvider#getmToHeaderOverride()}. Note that
	 * in difference to the former five m-attributes, this value may be null, and
	 * null values here carry "Override functionality not used" semantics.
	 */
	private volatile String mToHeaderOverride;

	/** See {@link SenderProfileDetailsProvider#getmListUnsubscribeHeader()}. */
	private volatile String mListUnsubscribeHeader;

	/** See {@link SenderProfileDetailsProvider#getmXHeaders()}. */
	private volatile PetrifiableVector<XHeaderField> mXHeaders;

	/** See {@link #getSeqNo()}. */
	private volatile String mSeqNo;

	/**
	* the date when the sender profile was saved last time
	*/
	private volatile Date mSaveDate;

	/** The profile's sync variable. */
	transient private volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

	/**
	 * The key is the class's toString(), i.e. "class com.mitevik.lui.model.it019.SenderProfile".
	 */
	public static final String SESSION_KEY = SenderProfile.class.toString();

	/** This method is for de-serializing sessions */
	private void readObject( java.io.ObjectInputStream os ) throws IOException, ClassNotFoundException
		{
		os.defaultReadObject();
		// mAccessLock is transient, so defaultReadObject leaves it null; a new, unheld lock is
		// created so the Sync lock calls work on a restored session copy.
		mAccessLock = new ReentrantReadWriteLock();
		}

	/**
	 * Constructor.
	 * @param title The title for the profile.
	 */
	public SenderProfile(String title)
		{
		// Address, name, reply-to and bounce start as empty strings, never null; the to-header
		// override, List-Unsubscribe header and X-headers stay null until set.
		mTitle = title;
		mAddress = "";
		mName = "";
		mReplyToAddress = "";
		mBounceAddress = "";
		}

	/**
	 * See {@link LoggingAwareObject#appendLogMessagePart(StringBuilder)}.
	 */
	@Override
	public StringBuilder appendLogMessagePart(StringBuilder buffy)
	{
	// Produces e.g. "Sender Profile 'Newsletter'"; a null title is appended as 'null'.
	buffy.append("Sender Profile ");

	buffy.append('\'');
	buffy.append(mTitle);
	buffy.append('\'');

	return buffy;
	}

	/** Access lock that can be obtained by calling Sync.getReadLock(...) and Sync.getWriteLock(...). */
	public ReentrantReadWriteLock getAccessLock()
		{
		return mAccessLock;
		}

	/** See {@link SenderProfileDetailsProvider#getmTitle()}. */
	@Override
	public String getmTitle()
		{
		return mTitle;
		}

	/**
	 * See {@link SenderProfileDetailsProvider#getmTitle()}.
	 * @param title The new setting.
	 */
	public void setmTitle(String title)
		{
		// Unlike the private setters, this takes the write lock itself; the lock is reentrant, so
		// callers already holding it, such as moveToNewScope and renameCompareAttribute, may call
		// it.
		try ( Sync.Lock writeLock = Sync.getWriteLock(this) )
			{
			mTitle = title;
			}
		}

	/** See {@link SenderProfileDetailsProvider#getmAddress()}. */
	@Override
	public String getmAddress()
		{
		return mAddress;
		}

	/** See {@link SenderProfileDetailsProvider#getmAddress()}. */
	private void setmAddress(String address)
		{
		// The private setters do not lock; callers must already hold the write lock. The assert
		// checks this only when assertions are enabled.
		assert Sync.hasWriteLock(this);

		mAddress = address;
		}

	@Override
	public boolean ismSignForDKIM() {
		return mSignForDKIM;
	}

	private void setmSignForDKIM(boolean signForDKIM) {
		assert Sync.hasWriteLock(this);
		mSignForDKIM = signForDKIM;
	}

	@Override
	public boolean ismUseCustomDKIMSetting() {
		return mUseCustomDKIMSetting;
	}

	private void setmUseCustomDKIMSetting(boolean useCustomDKIMSetting) {
		assert Sync.hasWriteLock(this);
		mUseCustomDKIMSetting = useCustomDKIMSetting;
	}

	/** See {@link SenderProfileDetailsProvider#getmName()}. */
	@Override
	public String getmName()
		{
		return mName;
		}

	/** See {@link SenderProfileDetailsProvider#getmName()}. */
	private void setmName(String name)
		{
		assert Sync.hasWriteLock(this);

		mName = name;
		}

	/** See {@link SenderProfileDetailsProvider#getmReplyToAddress()}. */
	@Override
	public String getmReplyToAddress()
		{
		return mReplyToAddress;
		}

	/** See {@link SenderProfileDetailsProvider#getmReplyToAddress()}. */
	private void setmReplyToAddress(String replyTo)
		{
		assert Sync.hasWriteLock(this);

		mReplyToAddress = replyTo;
		}

	/** See {@link SenderProfileDetailsProvider#getmBounceAddress()}. */
	@Override
	public String getmBounceAddress()
		{
		return mBounceAddress;
		}

	/** See {@link SenderProfileDetailsProvider#getmBounceAddress()}. */
	private void setmBounceAddress(String bounceTo)
		{
		assert Sync.hasWriteLock(this);

		mBounceAddress = bounceTo;
		}

	/** See {@link SenderProfileDetailsProvider#getmToHeaderOverride()}. */
	@Override
	public String getmToHeaderOverride()
		{
		return mToHeaderOverride;
		}

	/** See {@link SenderProfileDetailsProvider#getmToHeaderOverride()}. */
	private void setmToHeaderOverride(String toHeaderOverride)
		{
		assert Sync.hasWriteLock(this);

		mToHeaderOverride = toHeaderOverride;
		}

	/** See {@link SenderProfileDetailsProvider#getmListUnsubscribeHeader()}. */
	@Override
	public String getmListUnsubscribeHeader()
		{
		return mListUnsubscribeHeader;
		}

	/** See {@link SenderProfileDetailsProvider#getmListUnsubscribeHeader()}. */
	private void setmListUnsubscribeHeader(String listUnsubscribeHeader)
		{
		assert Sync.hasWriteLock(this);

		mListUnsubscribeHeader = listUnsubscribeHeader;
		}

	/**
	 * See {@link SenderProfileDetailsProvider#getmXHeaders()}.
	 * Note that for the underlying memory structure is petrified; this
	 * means that any call attempting to modify the PetrifiableVector, e.g. by
	 * calling {@link java.util.Vector#add(Object)}, {@link java.util.Vector#clear()} or {@link java.util.Vector#removeElementAt(int)}
	 * will result in an unchecked exception.
	 */
	@Override
	public PetrifiableVector<XHeaderField> getmXHeaders()
		{
		return mXHeaders;
		}

	/**
	 * @param xHeaders The new xHeaders that will become petrified.
	 * @see #getmXHeaders().
	 */
	private void setmXHeaders(PetrifiableVector<XHeaderField> xHeaders)
		{
		assert Sync.hasWriteLock(this);

		// Null is stored as is. Otherwise the caller's own vector is petrified, so the caller can
		// no longer modify it either.
		if( xHeaders != null )
			{
			/*
			 * The only place between storing and presenting data to the client (e.g. via a Struts action forwards)... so
			 * in the scope of the current transaction is the moment when the data is received from the client; thus
			 * we'll use this place as the point when to petrify the PetrifiableVector and keep it that way.
			 */
			xHeaders.petrify();
			}

		mXHeaders = xHeaders;
		}

	/** See {@link #getSeqNo()}. */
	public String getmSeqNo()
		{
		return mSeqNo;
		}

	/** Transfers the form's values into this profile and stores it if anything changed. */
	public void beanToModel(final ActionForm form, User forUser)
		throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
		{
		try ( Sync.Lock writeLock = Sync.getWriteLock(this) )
			{
			SenderProfileForm sForm = (SenderProfileForm)form;

			// A form filled before the last save carries an older timestamp. The form is given the
			// current timestamp and marked changed, so submitting the same form again passes this
			// check.
			if ( sForm.getmModificationTimestamp() < getmModificationTimestamp() )
				{
				sForm.setmModificationTimestamp(getmModificationTimestamp());
				sForm.setmChanged(true);

				final String message = "senderProfiles/editProfile.err.externallyModified";
				throw new ActionFormModelBase.ModelExternallyModifiedException(message);
				}

			/* remove xHeaders that are completely empty */
			((SenderProfileForm) form).removeEmptyXHeaders();

			// Without changes nothing is stored, and the modification timestamp and save date stay
			// as they were.
			if ( !sForm.ismChanged() )
				{/* no changes detected, no storing necessary */
				return;
				}

			// Set before copying and storing, so the stored profile and later stale-form checks
			// see the new timestamp.
			mModificationTimestamp = System.currentTimeMillis();

			super.beanToModelStrict(form);

			store(forUser);
			}
		}

	/**
	 * Transfers this profile's values into the given form.
	 */
	@Override
	public void modelToBean(ActionForm form) throws InternalServerException
		{
		// Read lock, so no writer can change fields midway through the copy.
		try ( Sync.Lock lock = Sync.getReadLock(this) )
			{
			super.modelToBean(form);

			SenderProfileForm sForm = (SenderProfileForm)form;
			/* List-Unsubscribe header is always available */
			sForm.setListUnsubscribeHeaderAvailable(true);

			sForm.initAdvancedSettingsVisibility();

			// Cleared last, so a freshly filled form counts as unchanged and beanToModel skips
			// storing until the user changes something.
			sForm.setmChanged(false);
			}
		}

	public Date getmSaveDate() {
		return this.mSaveDate;
	}

	public long getmModificationTimestamp() {
		return mModificationTimestamp;
	}

	/**
	 * See {@link CacheBase.CachedEntry#moveToNewScope(CacheScope, CacheScope)}.
	 *
	 * As per contract of the method, the following locks are assumed:
	 * <ul>
	 * <li>For the {@link ProfileCache#MULTI_PROFILE_LOCK}, the lock is in place (but we still can't be sure whether it is a read or a write lock)
	 * <li>For this, a write lock is in place.
	 * </ul>
	 */
	@Override
	public void moveToNewScope(
			@NotNull final CacheScope fromScope,
			@NotNull final CacheScope toScope
			)
		throws InternalServerException
		{
		// The caller holds MULTI_PROFILE_LOCK, read or write, and this profile's write lock.
		assert Sync.hasLock(ProfileCache.MULTI_PROFILE_LOCK);

		assert Sync.hasWriteLock(this);

		final SenderProfileFolderTree fromTree =(SenderProfileFolderTree)ScopeSharedTreeType.SENDER_PROFILES.get(fromScope);
		// Null when the profile has no node in the source tree; the folder path is then skipped
		// and the node goes directly below the target root.
		final String nodeSeqNo = fromTree.getNodeSeqNoByContent(
				new SenderProfileTreeNodeContent(this));

		LinkedList<TreeViewNode.BackupInfo> parentPath = null;

		if( nodeSeqNo != null )
			{
			parentPath = fromTree.getPathForNode(nodeSeqNo);
			}

		final SenderProfileFolderTree toTree =(SenderProfileFolderTree)ScopeSharedTreeType.SENDER_PROFILES.get(toScope);
		String matchingParentSeqNo = toTree.getmRootSeqNo();

		try
			{
			/*
			 * From the path of the node in the source scope, build up an
			 * equal folder structure in the target scope
			 */
			if( parentPath != null )
				{
				// Walks the source path from its last entry to its first, each step going one
				// folder deeper in the target tree, starting at its root. Entries that are not
				// folders are skipped.
				for( int i = parentPath.size() - 1 ; i >= 0 ; i-- )
					{
					final TreeViewNode.BackupInfo parentNodeBI = parentPath.get(i);

					final TreeViewNodeContent currentParentNodeContent = parentNodeBI.mContent;

					if( !(currentParentNodeContent instanceof SenderProfileFolderNodeContent) )
						{
						continue;
						}

					String matchingParentSubnodeSeqNo = null;

					for( Iterator<String> subNodeIter = toTree.getChildSeqNos(matchingParentSeqNo) ;
							subNodeIter.hasNext() ; )
						{
						final String subnodeSeqNo = subNodeIter.next();
						final TreeViewNodeContent subnodeContent = toTree.getNodeContent(subnodeSeqNo);

						if( !(subnodeContent instanceof SenderProfileFolderNodeContent) )
							{
							continue;
							}

						// Folders match by exact, case-sensitive name and the first match wins; a
						// missing folder is created below, so existing target folders are reused
						// rather than duplicated.
						if( ((SenderProfileFolderNodeContent)subnodeContent).getFolderName().equals(
								((SenderProfileFolderNodeContent)currentParentNodeContent).getFolderName()
								) )
							{/* bingo: this is a subnode with the same name; use it */
							matchingParentSubnodeSeqNo = subnodeSeqNo;
							break;
							}
						}

					if( matchingParentSubnodeSeqNo != null )
						{
						/* OK, use the matching sub-node (we walked through the for loop above) */
						matchingParentSeqNo = matchingParentSubnodeSeqNo;
						}
					else
						{
						/*
						 * We couldn't find a matching sub-node; create such as a new sub-node with
						 * an equivalent content.
						 */
						matchingParentSeqNo = toTree.createNode(
								matchingParentSeqNo,
								currentParentNodeContent);
						}

					}
				}

			/* Append the node */
			int nn = 1;

			/* Keep for later usage */
			final ProfileCache profileCache = LUIMain.getProfileCache();
			// Picks the first title not taken in the target scope: the title itself, then title_2,
			// title_3 and so on. Example: with "Promo" and "Promo_2" taken, the profile is renamed
			// "Promo_3". The loop ends only when a free title is found.
			for( ; ; nn++ )
				{
				String toCompareAttribute = getmTitle();

				if( nn > 1 )
					{
					toCompareAttribute += "_" + String.valueOf(nn);
					}

				if( !profileCache.existsEntryWithCompareAttribute(toScope, toCompareAttribute) )
					{
					if( nn > 1 )
						{
						/* collision detected; generate a new suffix for the title */
						setmTitle(toCompareAttribute);
						}
					break;
					}
				}

			/* Since there is no collision possible in the destination context, we can move the node now */
			toTree.createNode(
					matchingParentSeqNo,
					new SenderProfileTreeNodeContent(this));

			/* OK, everything up to here should have worked; make the tree in the destination context persistent */
			toTree.getTreeType().saveForUser(toScope, toTree);


			/* Remove the profile from the source context */
            fromTree.deleteNode(nodeSeqNo, null);

			// The target tree is saved before the node is removed from the source tree and that
			// tree is saved, so a failure in between leaves the profile in both trees rather than
			// in neither.
			fromTree.getTreeType().saveForUser(fromScope, fromTree);
			}
		catch(TreeViewTree.NodeNotFoundException e)
			{
			// Tree exceptions are treated as impossible under the held locks and rethrown as
			// Error, which callers catching InternalServerException do not catch.
			throw new Error("Not supposed to happen", e);
			}
		catch(TreeViewNode.ChildInvalidInParentException e)
			{
			throw new Error("Not supposed to happen", e);
			}
		catch(TreeViewNode.AddChildNotSupportedException e)
			{
			throw new Error("Not supposed to happen", e);
			}
		catch(TreeViewNode.NodeCannotBeDeletedException e)
			{
			throw new Error("Not supposed to happen", e);
			}
		catch(TreeViewNode.InnerContentException e)
			{
			throw new Error("Not supposed to happen", e);
			}
		}

	/**
	 * See {@link CacheBase.CachedEntry#delete(boolean)}.
	 *
	 * As per contract of the method, there is a write lock in place.
	 * Nothing else needs to be done here.
	 */
	@Override
	public void delete(boolean recurse) throws InternalServerException
		{
		assert Sync.hasWriteLock(this);
		}

	/** See {@link CacheBase.CachedEntry#getCompareAttribute()}. */
	@Override
	@NotNull
	public String getCompareAttribute()
		{
		// The title serves as the compare attribute, so titles are what must be unique per scope,
		// as moveToNewScope enforces.
		return mTitle;
		}

	/** See {@link CacheBase.CachedEntry#makeUniqueCompareAttribute(String, String)}. */
	@Override
	public void makeUniqueCompareAttribute(
			@NotNull final String fieldToSearchName,
			@NotNull final String collisionSuffix)
		{
		try ( Sync.Lock writeLock = Sync.getWriteLock(this) )
			{
			// Plain concatenation, e.g. "Promo" and "_2" give "Promo_2". Unlike
			// renameCompareAttribute, this neither updates the timestamp nor stores the profile.
			mTitle = fieldToSearchName + collisionSuffix;
			}
		}

	/**
	 * See {@link com.mitevik.lui.model.CacheBase.CachedEntry#renameCompareAttribute(String, CacheScope)}
	 * for contracts.
	 *
	 * <p><b>Note</b>: We immediately need to store the new compare-attribute,
	 * otherwise at the next entry reload, we would lose it.
	 */
	@Override
	public void renameCompareAttribute(@NotNull final String newName,
			@NotNull final CacheScope scope)
			throws InternalServerException
		{
		try ( Sync.Lock writeLock = Sync.getWriteLock(this) )
			{
			setmTitle(newName);

			/* Update the modification timestamp */
			mModificationTimestamp = System.currentTimeMillis();

			/* Store locally */

			store(scope);
			}
		}

	/** See {@link CacheBase.CachedEntry#getSeqNo()}. */
	@Override
	@Nullable
	public String getSeqNo()
		{
		return getmSeqNo();
		}

	/** See {@link CacheBase.CachedEntry#store(CacheScope)}. */
	@Override
	public CacheBase.CachedEntry store(@NotNull final CacheScope scope)
		throws InternalServerException
		{

		try
			{
			try ( Sync.Lock writeLock = Sync.getWriteLock(this) )
				{
				// A sequence number is allocated only on the first store and then kept; together
				// with the scope it forms the registry key, so later stores overwrite the same
				// entry.
				if( mSeqNo == null )
					{
					/* allocate a new sequence number */
					mSeqNo = LUIMain.getProfileCache().mSeqNoSynchronizer.getNextSeqNo();
					}
				
				// Set on every store, before the registry put; if the put fails, the save date has
				// already been updated.
				mSaveDate = new Date();

				LUIMain.getRegistry().put(
						LUIReg.Key.SENDER_PROFILE.subkeyForScope(scope),
						LUIReg.Entry.make(mSeqNo),
						this
					);

				return this;
				}
			}
		catch (ZXObjectStoreException e)
			{
			// Registry failures reach callers only as InternalServerException.
			throw new InternalServerException("Could not store profile", e);
			}

		}

	/**
	 * Throws an assertion error if there appears to one or more possible dead locks.
	 */
	public void detectPossibleDeadlock(final Sync.LockedObjectList objectsLockedInMethodContext, final boolean objectLockExpected)
		{
		// The non-short-circuit & makes both checks always run, so both can log their warnings.
		boolean noDeadlockDetected = Sync.checkNoLowerLevelLockWarnings("SenderProfile", objectsLockedInMethodContext, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger)
								   & Sync.checkNoSameLevelLockWarnings(objectsLockedInMethodContext, SenderProfile.class, ProfileCache.MULTI_PROFILE_LOCK, LUIMain.sLogger);

		/* We don't throw real exceptions here because it would be a severe exception that we can hardly handle properly... */
		assert noDeadlockDetected;
		}

	/** The classes tolerated as being on a lower level in the semaphore hierarchy than objects of this class. */
	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Collections.emptySet();
}
