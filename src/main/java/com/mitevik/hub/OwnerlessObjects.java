/*
 * Contract for a serializable set of objects that reports emptiness and deletes itself.
 */
package com.mitevik.hub;

import com.mitevik.lib.struts.InternalServerException;

import java.io.Serializable;

public interface OwnerlessObjects extends Serializable
{
  public boolean isEmpty();

  
  public void delete(
    boolean keyMasterOperational
    )
    throws
      InternalServerException;
}
