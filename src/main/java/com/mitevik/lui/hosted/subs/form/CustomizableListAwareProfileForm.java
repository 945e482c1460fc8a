package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;

public interface CustomizableListAwareProfileForm
extends CustomizableListAwareForm
{
  /**
   * Calculates whether the structure of the form was changed and doesn't describe the list anymore.
   *
   * @param aList the updated structure of the custom list (group)
   *
   * @return whether the structure of the form was changed and doesn't describe the list anymore
   *
   * @exception InternalServerException the structure of the list cannot be processed
   */
  public boolean isStructureChanged( HostedListBase aList ) throws InternalServerException;

  /**
   * Calculates whether this form is for a new subscription.
   *
   * @return whether this form is for a new subscription
   */
  public boolean ismNewSubscription();

  /**
   * @return whether the check box for receiving the digest should be displayed.
   */
  public boolean ismDigestAvailable();

  /**
   * @return whether the check box for receiving the index should be displayed.
   */
  public boolean ismIndexAvailable();

  /**
   * Returns name of topic to associate with property at the specified index.
   */
  public String getTopicName( int aIndex );

  /**
   * Returns number of topics in list.
   */
  public int getTopicsCount();
}
