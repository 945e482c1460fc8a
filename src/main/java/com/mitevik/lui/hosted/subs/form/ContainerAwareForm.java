/*
 * Exposes a form's container name and its owner, the owner both as a string and as a CacheScope.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lui.model.it019.CacheScope;

public interface ContainerAwareForm
{
  public String getmContainer();
  public void setmContainer( String aContainer );

  public String getmOwner();
  public void setmOwner( String owner );
  public CacheScope getmOwnerScope();
}
