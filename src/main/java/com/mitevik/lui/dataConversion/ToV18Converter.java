/*
 * Stores every list container again, walking the list container cache one entry at a time, and
 * then stores each hosted list the container holds. Any exception from loading or storing
 * propagates and stops the conversion.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;

import java.util.Iterator;

/**
 * Converter of data from anything to V18 data format
 */
public class ToV18Converter
  extends ConverterBase
{
  @Override
  public void performConversion() throws ZXObjectStoreException, InternalServerException, ExceptionAwareIterator.IteratorException
  {
    // go through all list containers
    ExceptionAwareIterator i = LUIMain.getListContainerCache().getEntryList();
    while (i.hasNext())
    {
      CacheBase.EntryInfo entryInfo = (CacheBase.EntryInfo) i.next();
      ListContainer container = (ListContainer) entryInfo.mEntry;
      // try to store list
      container.store(container.getmOwner());
      // try to store hosted lists
      for (Iterator listi = container.getHostedLists(); listi.hasNext();)
      {
        HostedListBase list = (HostedListBase) listi.next();
        // Hosted lists are stored with their container's sequence number and user columns, so the
        // container must be loaded before its lists.
        list.store(list.getmOwner(), container.getmSeqNo(), container.getmUserColumns());
      }
    }
  }
}
