package com.mitevik.hub.adminui;

/**
 * Interface definining the registry paths where password expiration data is stored.
 * 
 */
public interface PasswordExpirationAwareUser
{
   /**
    * @return the registry root for password expiration information
    */
   public String getRegistryRoot();

   /**
    * @return the registry key for password expiration information
    */
   public String getRegistryKey();

   /**
    * @return the time expressed in milliseconds when the password expires
    */
   public long getPasswordExpirationDate();

   /**
    * @param passwordExpirationDate
    *           the time when the password expires (in milliseconds)
    */
   public void setPasswordExpirationDate( long passwordExpirationDate );
}
