package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;

import org.apache.struts.action.ActionForm;

/**
 * A drop-in already resolved to its final content. It has no editable state.
 */
public class DropInElementReplacementResult extends DropInElementBase {

  /*
   * The serialVersionUID identifies valid persistent representations of
   * instances of this class: DropInElementReplacementResult instances which have been
   * written by serialization methods may only be deserialized if the
   * serialization methods provide code whose version matches the current
   * class version or for which code is available that can convert the
   * written representation into the current version.
   */
  static final long serialVersionUID  = -3393381330318722102L;

  private final ContentInfo mReplacementResult;

  private final boolean mReplacedDropInContainedHTML;

  /**
   * Used for already resolved Drop-Ins (merge field, configurable block, ...)
   *
   * @param pOwnerUserID
   * @param pName
   */
  public DropInElementReplacementResult(String pOwnerUserID, String pName, boolean pReplacedDropInContainedHTML,
                                        ContentInfo pReplacementResult, String pDropInPath, String pDropInLoopParameter) {
    super(pOwnerUserID, pName, pDropInPath, pDropInLoopParameter);
    this.mReplacementResult = pReplacementResult;
    this.mReplacedDropInContainedHTML = pReplacedDropInContainedHTML;
  }

  /** Constructor for cloning */
  private DropInElementReplacementResult(DropInElementReplacementResult that) {
    super(that);
    // Builds a new content holder from the same content and URL, so the clone does not share the
    // ContentInfo instance.
    this.mReplacementResult = new ContentInfo(that.mReplacementResult.mContent, that.mReplacementResult.mURL);
    this.mReplacedDropInContainedHTML = that.mReplacedDropInContainedHTML;
  }

  /** Create a deep copy of the model. The returned object is the same sub-class of DropInElementBase as this. */
  @Override
  public DropInElementReplacementResult clone() {
    return new DropInElementReplacementResult(this);
  }

  @Override
  public boolean ismContainsHTML() {
    return mReplacedDropInContainedHTML;
  }

  /**
   * The scope is ignored. Every call returns the same stored instance.
   */
  @Override
  public ContentInfo getContent(CacheScope scope) {
    return mReplacementResult;
  }

  @Override
  public DropInElementBase beanToModel(ActionForm pForm, User user) throws ActionFormModelBase.ModelExternallyModifiedException,
                                                                           InternalServerException {
    // A resolved result is not edited through a form, so transferring form data is rejected.
    throw new UnsupportedOperationException();
  }
}
