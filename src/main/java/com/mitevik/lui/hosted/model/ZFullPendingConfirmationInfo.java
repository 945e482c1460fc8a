package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.Vector;

/**
 * Wrapper for base information about pending confirmation, list container with the pending list,
 * and pending list
 */
public class ZFullPendingConfirmationInfo
{
  public final ListContainer.ZConfirmationInfo mGeneralInfo;
  public final ListContainer mContainer;
  public final Vector<String> mListSeqNos;

  public ZFullPendingConfirmationInfo(
      ListContainer.ZConfirmationInfo generalInfo,
      ListContainer container,
      Vector<String> listSeqNos)
  {
    super();
    mGeneralInfo = generalInfo;
    mContainer = container;
    mListSeqNos = listSeqNos;
  }

  /**
   * Returns the single confirmed list, or null if there is no container or not exactly one list.
   */
  public HostedListBase getSingleConfirmedList()
    throws InternalServerException
  {
    if (mContainer == null)
    {
      return null;
    } // if

    String listSeqNo = null;
    // A null list and a list with two or more sequence numbers both give null rather than the
    // first entry.
    if (mListSeqNos != null && mListSeqNos.size() == 1)
    {
      listSeqNo = mListSeqNos.get(0);
    } // if

    return listSeqNo == null ? null : mContainer.getHostedList(listSeqNo);
  }
}
