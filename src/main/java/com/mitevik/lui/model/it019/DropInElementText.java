package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.form.EditDropInTextForm;

import java.io.Reader;
import java.io.StringReader;

import org.apache.struts.action.ActionForm;

/**
 * A drop-in whose content is the stored text itself.
 */
public class DropInElementText extends DropInElementBase {

  /*
   * The serialVersionUID identifies valid persistent representations of
   * instances of this class: DropInElementText instances which have been written by
   * serialization methods may only be deserialized if the serialization methods
   * provide code whose version matches the current class version or for which
   * code is available that can convert the written representation into the
   * current version.
   */
  static final long serialVersionUID  = 8963020998430575856L;

  private volatile String mText;

  /**
   * Used by the Drop-Ins module to create a new simple text drop-in
   *
   * @param pOwnerUserID
   * @param pName
   */
  public DropInElementText(String pOwnerUserID, String pName) {
    super(pOwnerUserID, pName);
    this.mText = "";
  }

  /** Constructor for cloning */
  private DropInElementText(DropInElementText that) {
    super(that);
    this.mText = that.mText;
  }

  /** Create a deep copy of the model. The returned object is the same sub-class of DropInElementBase as this. */
  @Override
  public DropInElementBase clone() {
    return new DropInElementText(this);
  }

  @Override
  public DropInElementBase beanToModel(ActionForm pForm, User user)
          throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException, InvalidUsageException {
    // The write lock covers the whole form transfer. The flag tells the base class whether the
    // form is the text drop-in form.
    try (Sync.Lock write = Sync.getWriteLock(this)) {
      return super.beanToModel(pForm, user, pForm instanceof EditDropInTextForm);
    }
  }
  @Override
  public ContentInfo getContent(CacheScope scope) {
    // Reads the single volatile field without taking a lock. Text content has no source URL, so
    // null is passed.
    return new ContentInfo(mText, null);
  }
  /**
   * Wraps the given text, not this instance's field.
   */
  public static Reader getReader(String mText) {
    return new StringReader(mText);
  }

  public String getmText() {
    return mText;
  }

  @SuppressWarnings("unused")
  private void setmText(String pText) {
    // Callers must hold the write lock on this instance.
    assert Sync.hasWriteLock(this);
    this.mText = pText;
  }
}
