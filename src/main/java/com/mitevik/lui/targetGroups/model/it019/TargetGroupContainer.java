package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.struts.action.ActionForm;

/**
 * Container for <code>TargetGroup</code> entities.
 */
public class TargetGroupContainer extends LUIActionFormModelBase
  implements LoggingAwareObject, CacheBase.CachedEntry
{
  
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -7283367229581794884L;

  /**
   * Provides information when this object was last modified.
   */
  private volatile long mModificationTimestamp;
  
  /**
   * Sequence number for this object.
   * <br>
   * Null after explicit instantiation.<br>
   * Must be set before an object is saved in <code>ObjectStore</code>.
   * <br>
   * Must not be modified after it has been saved the first time.
   */
  private volatile String mSeqNo;
  
  /**
   * Actual instantiation of a target group.
   */
  private volatile TargetGroup mTargetGroup;
  
  /**
   * Locks for reading / writing.
   */
  private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

  /**
   * @serial
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    // Field initializers do not run on deserialization and transient fields are not restored.
    // mAccessLock would stay null without the line below.
    ois.defaultReadObject();
    
    // Replace transient fields with new instances.
    this.mAccessLock = new ReentrantReadWriteLock();
  }
  
  public ReentrantReadWriteLock getAccessLock() {return this.mAccessLock;}
  
  /**
   * Key in session to contain a <code>TargetGroupContainer</code>.
   */
  public static final String SESSION_KEY = TargetGroupContainer.class.toString();
  
  public TargetGroupContainer()
  {
    super();
  }
  
  /**
   * Copies form data to this container. Rather than simply calling super last modification
   * timestamps are compared in order to determine if the data has been changed in
   * the meantime. Copying will only happen if no modification has happened.<br>
   * Must happen with write lock on this container.
   */
  public void beanToModel(ActionForm aForm)
  throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // Compare timestamp of form submitted beforehand.
      long formModTsp = ((ModelFormBase) aForm).getmModificationTimestamp();
      long thisModTsp = this.getmModificationTimestamp();
      
      // Only a strictly older form is rejected. Example: form 1000, model 1500 throws; form 1500,
      // model 1500 copies.
      if (formModTsp < thisModTsp)
      {
      
        // Target group in form older than target group in model ---> throw exception
        // saying model was externally modified.
        // --> update the timestamp in the form, so I won't be trapped by the same error
        // message again.
        ((ModelFormBase) aForm).setmModificationTimestamp(thisModTsp);
        // The form already carries the model's timestamp, so submitting the same form again passes
        // the check above.
        throw new ActionFormModelBase.ModelExternallyModifiedException(
          "targetGroups.err.externallyModified");
        
      } else
      {
      
        // Form timestamp NOT older than model timestamp ---> copy values to model and see
        // if they are valid.
        
        // Set timestamp in form to current timestamp (= right now);
        ((ModelFormBase) aForm).setmModificationTimestamp(System.currentTimeMillis());
        
        super.beanToModelStrict(aForm);
        
      }
    }
  }

  public String getmSeqNo() {return this.mSeqNo;}

  public TargetGroup getmTargetGroup() {return this.mTargetGroup;}
  /**
   * Receive instantiated target group.
   */
  public void setmTargetGroup(TargetGroup aTargetGroup)
  throws InternalServerException
  {
    // Check if we could be at risk of having persistent resources dereferenced by mistake 
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // The new group's persistent reference is taken before the old one's is released. If both
      // share the same CSV file or list source, its count never drops to zero in between. A null
      // old group matches neither branch, so nothing is released.
      TargetGroup lOldTargetGroup = this.mTargetGroup;
      
      if (aTargetGroup instanceof TargetGroupCSV)
      {
        // Make sure persistent CSV file cannot be deleted.
        ((TargetGroupCSV) aTargetGroup).lockPersistentRef();
      } else if (aTargetGroup instanceof TargetGroupHostedRecipientList)
      {
        // Protect list summaries from being thrown away.
        HostedRecipientListSource lSource = (HostedRecipientListSource) aTargetGroup.getSource();
        lSource.lockPersistentRef();
      }
      // The group is petrified before it is published, so readers never see a mutable instance.
      // The unconditional call also means aTargetGroup must not be null.
      aTargetGroup.petrify();
      
      this.mTargetGroup = aTargetGroup;
      
      if (lOldTargetGroup instanceof TargetGroupCSV)
      {
        // Allow persistent CSV file to be deleted.
        ((TargetGroupCSV) lOldTargetGroup).releasePersistentRef();
      } else if (lOldTargetGroup instanceof TargetGroupHostedRecipientList)
      {
        // Allow list summaries to be thrown away.
        HostedRecipientListSource lSource = (HostedRecipientListSource) lOldTargetGroup.getSource();
        lSource.releasePersistentRef();
      }
      
    }
    
  }
  
  /**
   * Provides information about when this container was last modified in any fashion.
   */
  public long getmModificationTimestamp() {return this.mModificationTimestamp;}
  private void setmModificationTimestamp(long aNewValue) 
  {
    assert Sync.hasWriteLock(this);
    this.mModificationTimestamp = aNewValue;
  }
  
  /**
   * Enables or disables the target group for recipients, stores it and updates the
   * selected tree node.
   */
  public void enableTargetGroupForRecipients(boolean aAllowed, CacheScope aScope,
    ExplorerTreeViewState aState)
  throws InternalServerException
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // The held group is petrified by setmTargetGroup and store, so the change is made on a
      // clone.
      TargetGroup lTargetGroup = (TargetGroup) this.mTargetGroup.clone();
      lTargetGroup.setmAllowedForRecipients(aAllowed);
      this.setmTargetGroup(lTargetGroup);
      this.setmModificationTimestamp(System.currentTimeMillis());
      this.store(aScope);
      // This runs only after setmTargetGroup has locked the clone's persistent reference and store
      // has run, so the CSV file stays referenced throughout.
      if (lTargetGroup instanceof TargetGroupCSV)
      {
        ((TargetGroupCSV) lTargetGroup).releaseTransientRef();
      }
      
      TreeViewState.SelectedNode lNode = aState.getmSelectedNode();
      ((TargetGroupNodeContent) lNode.getmNodeContent()).update(lTargetGroup, aScope);
      ((ExplorerTree) aState.getmTree()).saveForUser(aScope, lNode.getmNodeSeqNo());
    }
  }
  
  /**
   * Moves this target group into a new scope: recreates its folder path in the new tree,
   * makes its name unique there and removes it from the old tree.
   */
  @Override
  public void moveToNewScope(@NotNull CacheScope oldScope, @NotNull CacheScope newScope) 
  throws InternalServerException
  {
    // Callers must hold both MULTI_TARGET_GROUP_LOCK and this container's write lock. These
    // asserts only check that when assertions are enabled.
    assert Sync.hasLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK);
    assert Sync.hasWriteLock(this);

    TargetGroupFolderTree lOldTree =
      (TargetGroupFolderTree) ScopeSharedTreeType.TARGET_GROUPS.get(oldScope);
    String lOldNodeSeqNo = lOldTree.getNodeSeqNoByContent(
      new TargetGroupNodeContent(this, oldScope));
    LinkedList lOldPath = null;
    if (lOldNodeSeqNo != null)
    {
      lOldPath = lOldTree.getPathForNode(lOldNodeSeqNo);
    }
    
    // Matching path in new scope (create missing folders on the fly).
    TargetGroupFolderTree lNewTree =
      (TargetGroupFolderTree) ScopeSharedTreeType.TARGET_GROUPS.get(newScope);
    String lNewParentSeqNo = lNewTree.getmRootSeqNo();
    try
    {
      if (lOldPath != null)
      {
        // The loop walks from the last index down to 0 and builds the folder chain downward from
        // the root. Entries that are not folders are skipped. The post-decrement inside get is the
        // only loop step.
        for (int i = lOldPath.size() - 1; 0 <= i;)
        {
          TreeViewNodeContent lContent = ((TreeViewNode.BackupInfo) lOldPath.get(i--)).mContent;
          if (lContent instanceof TargetGroupFolderNodeContent)
          {
            TargetGroupFolderNodeContent lFolderContent = (TargetGroupFolderNodeContent) lContent;
            
            // Try finding a matching sub folder in the new tree.
            String lMatchSeqNo = null;
            Iterator<String> lChildSeqNosIt = lNewTree.getChildSeqNos(lNewParentSeqNo);
            while (lChildSeqNosIt.hasNext())
            {
              String lChildSeqNo = lChildSeqNosIt.next();
              TreeViewNodeContent lChildContent = lNewTree.getNodeContent(lChildSeqNo);
              if (lChildContent instanceof TargetGroupFolderNodeContent)
              {
                TargetGroupFolderNodeContent lChildFolderContent = 
                  (TargetGroupFolderNodeContent) lChildContent;
                // Folders match by exact, case-sensitive name, and the first match wins.
                if (lChildFolderContent.getFolderName().equals(lFolderContent.getFolderName()))
                {
                  lMatchSeqNo = lChildSeqNo;
                  break;
                }
              }
            }
            
            if (lMatchSeqNo != null)
            {
              // Match for this folder has been found, continue with this folder as next parent.
              lNewParentSeqNo = lMatchSeqNo;
            } else
            {
              // No match has been found, create a similar child folder in the new tree.
              lNewParentSeqNo = lNewTree.createNode(lNewParentSeqNo, lContent);
            }
          }
        }
      }
    } catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException
      | TreeViewNode.AddChildNotSupportedException lExc)
    {
      // Tree errors here are treated as impossible and surface as an Error, not as an
      // InternalServerException.
      throw new Error("Not supposed to happen", lExc);
    }
    
    // Make sure my name is unique in the new tree
    int aSuffixNo = 1;
    TargetGroupCache lTgCache = LUIMain.getTargetGroupCache();
    TargetGroup lTargetGroup = this.getmTargetGroup();
    try
    {
      for (;;)
      {
        String lNewName = lTargetGroup.getmGeneralInfo().getmName();
        if (aSuffixNo > 1) {lNewName = lNewName + '_' + aSuffixNo;}
        if (!lTgCache.existsEntryWithCompareAttribute(newScope, lNewName, this))
        {
          if (aSuffixNo > 1)
          {
            // Transplant new name in form object.
            // Reflection is necessary because name is private.
            Field lField = GeneralInfo.class.getDeclaredField("mName");
            lField.setAccessible(true);
            lField.set(this.mTargetGroup.getmGeneralInfo(), lNewName);
          }
          break;
        }
        aSuffixNo++;
        continue;
      }
    } catch (NoSuchFieldException|IllegalAccessException lExc)
    {
      throw new InternalServerException("Unable to move target group to new scope", lExc);
    }
    
    try
    {
      // The new node is created and the new tree saved before the old node is deleted. A failure
      // in between leaves the group in both trees rather than in neither.
      lNewTree.createNode(lNewParentSeqNo, new TargetGroupNodeContent(this, newScope));
      lNewTree.getTreeType().saveForUser(newScope, lNewTree);
      
      lOldTree.deleteNode(lOldNodeSeqNo, null);
      lOldTree.getTreeType().saveForUser(oldScope, lOldTree);
      
    } catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException |
      TreeViewNode.AddChildNotSupportedException | TreeViewNode.NodeCannotBeDeletedException
    | TreeViewNode.InnerContentException lXc)
    {
      throw new Error("Not supposed to happen", lXc);
    }
    
    RecipientsSource lSrc = this.getmTargetGroup().getSource();
    if (lSrc instanceof DatabaseSource)
    {
      DatabaseSource lDBSrc = (DatabaseSource) lSrc;
      lDBSrc.convertAfterMoveToNewScope(oldScope, newScope);
    }
  }
  
  /**
   * Nothing is deleted here; the caller is responsible for deletion.
   */
  public void delete(boolean aDeleteUpwards) throws InternalServerException
  {
    // This method deliberately deletes nothing. The caller must hold the write lock and delete
    // from disk.
    assert Sync.hasWriteLock(this);
    // Deletion on disk must happen from the caller.
  }
  
  /**
   * The compare attribute is the target group's name. It requires a target group to be set.
   */
  @NotNull public String getCompareAttribute()
  {
    return this.mTargetGroup.getmGeneralInfo().getmName();
  }

  /**
   * Sets the target group name to the concatenation of prefix and postfix.
   */
  public void makeUniqueCompareAttribute(@NotNull String aPrefix, @NotNull String aPostfix)
  {
    // A reflection failure is swallowed and the name stays unchanged. No timestamp is updated and
    // nothing is stored.
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // The name field is private, so it is accessed reflectively.
      Field lField = GeneralInfo.class.getDeclaredField("mName");
      lField.setAccessible(true);
      lField.set(this.mTargetGroup.getmGeneralInfo(), aPrefix + aPostfix);
    } catch (IllegalAccessException|NoSuchFieldException lExc) { /* Ignore */ }
  }
  
  public void renameCompareAttribute(@NotNull String aNewCompAttrib, @NotNull CacheScope aScope)
  throws InternalServerException
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      // Clone the target group and store the new name in the clone.
      
      TargetGroup lTgO = this.getmTargetGroup();
      assert lTgO != null : "Target group group may not be null";
      TargetGroup lTgN = (TargetGroup) lTgO.clone();
      lTgN.getmGeneralInfo().setmName(aNewCompAttrib);
      
      this.setmTargetGroup(lTgN);
      // Raising the timestamp makes beanToModel reject any form still holding the older timestamp.
      this.setmModificationTimestamp(System.currentTimeMillis());
      
      this.store(aScope);
    }
  }

  @Nullable
  public String getSeqNo() {return this.getmSeqNo();}
  
  /**
   * Stores this object to persistent memory.
   */
  public CacheBase.CachedEntry store(@NotNull CacheScope aScope) throws InternalServerException
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {

      // Save object in ObjectStore, create new entry.
      String lSeqNo = this.mSeqNo;
      // The sequence number is assigned only on the first store. Later stores reuse it and
      // overwrite the same registry entry.
      if (lSeqNo == null)
      {
        // This object is newly created, it needs a unique sequence number.
        this.mSeqNo = lSeqNo = LUIMain.getTargetGroupCache().mSeqNoSynchronizer.getNextSeqNo();
      }
      
      // Persistently safe target group make sure it may not be overwritten after now.
      this.mTargetGroup.petrify();
      
      // The registry key includes the scope, so the same sequence number in another scope is a
      // separate entry.
      LUIMain.getRegistry().put(LUIReg.Key.TARGET_GROUP.subkeyForScope(aScope), 
        LUIReg.Entry.make(lSeqNo), this);

      return this;
    } catch (ZXObjectStoreException aStoreEx)
    {
      throw new InternalServerException("Could not store target group " + this.mSeqNo, aStoreEx);
    }
  }
  
  /**
   * @return <b>aString</b>
   */
  public StringBuilder appendLogMessagePart(StringBuilder aString)
  {
    TargetGroup lTG = this.getmTargetGroup();
    // Nothing is appended while no target group is set. The same builder is returned for chaining.
    if (lTG != null)
    {
      aString.append(lTG.getClass().getSimpleName()).append(' ');
      aString.append('\'').append(lTG.getmGeneralInfo().getmName()).append('\'');
      aString.append(" (").append(this.mSeqNo).append(')');
    }
    
    return aString;
  }
  
  /**
   * Detects potential deadlocks by situations encountered.
   * 
   * @param aLockStack
   *          the locks held on an access request.
   */
  public void detectPossibleDeadlock(Sync.LockedObjectList aLockStack, boolean aForReading)
  {
    // The non-short-circuit & runs both checks, so both log their warnings even when the first one
    // already failed.
    boolean lInputOK =
      Sync.checkNoLowerLevelLockWarnings("TargetGroupContainer", aLockStack, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger) &
      Sync.checkNoSameLevelLockWarnings(aLockStack, TargetGroupContainer.class,
        TargetGroupCache.MULTI_TARGET_GROUP_LOCK, LUIMain.sLogger);
    
    assert lInputOK;
  }

  /**
   * Classes on a lower lock level one should not be using in combination with a target group
   * container locked.
   */
  public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;
  
  /**
   * Static construction of lock classes.
   */
  static
  {
    // The set is TargetGroup plus everything TargetGroup itself ranks as lower level, so the
    // ordering carries over.
    LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(TargetGroup.class);
    LOWER_LEVEL_LOCK_CLASSES.addAll(TargetGroup.LOWER_LEVEL_LOCK_CLASSES);
  }
  
}
