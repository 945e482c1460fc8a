/*
 * Represents the email forward-to-a-friend sharing option: it passes name, icon and enabled flag
 * to SocialSharingBase and always reports the EMAIL type and its reference number.
 */
package com.mitevik.lui.hubplugin.it019.model;

public class ForwardToFriend
  extends SocialSharingBase
{
  private static final long serialVersionUID = -5058184592157551488L;

  public ForwardToFriend(String aName, SocialSharingIcon aIcon, boolean aEnabled)
  {
    super(aName, aIcon, aEnabled);
  }

  @Override
  public SocialMediaApplicationType getType()
  {
    return SocialMediaApplicationType.EMAIL;
  }

  @Override
  public int getRef()
  {
    return SocialMediaApplicationType.EMAIL.mRef;
  }
}
