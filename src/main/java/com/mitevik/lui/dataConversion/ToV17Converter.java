/*
 * Fixes duplicate persistent object IDs first, then turns the registry's pending WA link records
 * into flags on list containers. Each id under the toLink entries is looked up, and its container
 * is flagged, stored under its owner and logged. Finally the toLink key is removed.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Converter of data from anything to V17 data format
 */
public class ToV17Converter
  extends ConverterBase
{
  @Override
  public void performConversion() throws ZXObjectStoreException, InternalServerException
  {
    // fix duplicate IDs first
    PersistentLargeObject.fixDuplicateIDs(LUIMain.sLogger);

    ListContainerCache cache = LUIMain.getListContainerCache();
    LUIReg registry = LUIMain.getRegistry();
    LUIReg.Key toLinkKey = LUIReg.Key.WA_LINK.subkey("toLink");
    for (Iterator i = registry.getEntries(toLinkKey).iterator(); i.hasNext();)
    {
      LUIReg.Entry entry = (LUIReg.Entry) i.next();
      // Each entry holds a set of container ids; an id whose container the cache cannot find is
      // skipped without logging.
      TreeSet<String> ids = (TreeSet<String>) registry.get(toLinkKey, entry);
      for (Iterator idsi = ids.iterator(); idsi.hasNext();)
      {
        String id = (String) idsi.next();
        ListContainer container = cache.getEntry(null, id);
        if (container != null)
        {
          container.setLinkedToWA(true);
          container.store(container.getmOwner());
          LUIMain.sLogger.log(container, "WA-interface-link flag set");
        }
      }
    }
    // The key is deleted only after every entry is processed, so if a store fails earlier the
    // records remain for another run.
    registry.delete(toLinkKey);
  }
}
