package com.mitevik.lui.servlet;

import com.mitevik.lui.hosted.form.ListSubscriberForm;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.jsp.PageContext;

/**
 * Tag that reads subscriber column values and errors from a form kept in the session.
 */
public class SubscriberColumnValueControlTag extends
  SubscriberColumnValueControlTagBase
{
  private boolean mContainerValues;

  private boolean mAddSubscriber;

  private boolean mAddToContainerOnly;

  private SubscriberBaseForm mSubscriberForm;

  private SubscriberBaseForm getSubscriberForm()
  {
    // The form is looked up only once for each use of the tag, so the flags that choose the session
    // key must be set before the first lookup.
    if (mSubscriberForm == null)
    {
      mSubscriberForm = (SubscriberBaseForm) pageContext.getSession().
        getAttribute(getBeanSessionKey());
    }
    return mSubscriberForm;
  }

  @Override
  public void setPageContext(PageContext context)
  {
    // A pooled handler is handed the page context of each new use, so the form of an earlier
    // request or session is dropped here.
    super.setPageContext(context);
    mSubscriberForm = null;
  }

  @Override
  protected Object getUserColumnValue(int activeUserColumnIndex)
  {
    return getSubscriberForm().getmUserColumnValue(activeUserColumnIndex);
  }

  @Override
  public boolean isColumnMarkedForError(int activeColIndex)
  {
    SubscriberBaseForm form = getSubscriberForm();
    return form.isColumnMarkedForInputError(form.getmUserColumns().getFromAll(
      activeColIndex));
  }

  @Override
  protected UserColumns getUserColumns()
  {
    return getSubscriberForm().getmUserColumns();
  }

  @Override
  protected String getBeanSessionKey()
  {
    // Add to container only takes precedence over add subscriber, which takes precedence over
    // container values.
    if (mAddToContainerOnly)
      return "addContainerMemberForm";
    if (mAddSubscriber)
      return "addSubscriberForm";
    return mContainerValues ? "editSubscriberContainerValuesForm" :
      "editSubscriberListValuesForm";
  }

  @Override
  protected CustomizationId getCustomizationId()
  {
    SubscriberBaseForm subscriberBaseForm = getSubscriberForm();
    if (subscriberBaseForm instanceof ListSubscriberForm)
    {
      return ((ListSubscriberForm) subscriberBaseForm).getmListCustomizationId();
    }
    // Forms other than list forms take their customization from the list container in the session,
    // which must be present.
    return new CustomizationId(CustomizationId.ObjectType.CONTAINER,
      ((ListContainer) pageContext.getSession().getAttribute(ListContainer.SESSION_KEY)).
      getmSeqNo());
  }

  public void setContainerValues(boolean containerValues)
  {
    mContainerValues = containerValues;
  }

  public void setAddSubscriber(boolean addSubscriber)
  {
    mAddSubscriber = addSubscriber;
  }

  public void setAddToContainerOnly(boolean addToContainerOnly)
  {
    mAddToContainerOnly = addToContainerOnly;
  }
}
