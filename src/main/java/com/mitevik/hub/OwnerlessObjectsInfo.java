/*
 * Keeps a serializable map from names to OwnerlessObjects, which callers fill by name and later
 * read back by name.
 */
package com.mitevik.hub;

import java.io.Serializable;
import java.util.HashMap;

public class OwnerlessObjectsInfo implements Serializable
{
  private static final long serialVersionUID = 7182721436598007377L;

  private HashMap<String, OwnerlessObjects> mOwnerlessObjects;
  
  
  public OwnerlessObjectsInfo()
  {
    mOwnerlessObjects = new HashMap<String, OwnerlessObjects>();
  }
  
  
  public boolean isEmpty()
  {
    return mOwnerlessObjects.isEmpty();
  }


  public void registerOwnerlessObjects(
    String ownerlessObjectsName,
    OwnerlessObjects ownerlessObjects
    )
  {
    // Registering a name that is already present replaces its earlier entry.
    mOwnerlessObjects.put(ownerlessObjectsName, ownerlessObjects);
  }


  public OwnerlessObjects getOwnerlessObjects(
    String ownerlessObjectsName
    )
  {
    // Returns null when nothing is registered under this name.
    return mOwnerlessObjects.get(ownerlessObjectsName);
  }
}
