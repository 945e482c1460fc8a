package com.mitevik.hub.adminui;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.Pair;

import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Holds one primary notification address plus any number of additional ones. In string form,
 * addresses are joined with ADDRESS_SEPARATOR.
 */
public class NotificationAddressList
{
   /**
    * StringTokenizer treats each character here as its own delimiter. So a lone "\r" or "\n" also
    * splits, and runs of separators never yield empty tokens. Joining always writes the full
    * "\r\n".
    */
   public static final String ADDRESS_SEPARATOR = "\r\n";

   private String mPrimaryNotificationAddress;

   private Vector<String> mAdditionalNotificationAddresses;

   public NotificationAddressList( String primaryNotificationAddress, String additionalNotificationAddresses )
   {
      setPrimaryNotificationAddress( primaryNotificationAddress );
      setAdditionalNotificationAddresses( additionalNotificationAddresses );
   }

   /**
    * The first token becomes the primary address and the rest become additional addresses, all
    * lowercased. Input with no tokens leaves the primary null and the additional list empty.
    * addresses must not be null.
    */
   public NotificationAddressList( String addresses )
   {
      boolean isFirst = true;
      mAdditionalNotificationAddresses = new Vector<String>();

      StringTokenizer tokenizer = new StringTokenizer( addresses.toLowerCase(), ADDRESS_SEPARATOR );
      while ( tokenizer.hasMoreTokens() )
      {
         String address = tokenizer.nextToken();
         if ( isFirst )
         {
            mPrimaryNotificationAddress = address;
         }
         else
         {
            mAdditionalNotificationAddresses.add( address );
         }

         isFirst = false;
      }
   }

   /*
    * Performs validation on a list of address strings. Addresses are trimmed and checked for uniqueness. Empty addresses and duplicates are skipped; all other addresses are added to
    * the returned string, including invalid ones. The "invalidAddresses" set contains addresses that failed validation.
    */
   public static Pair<String, TreeSet<String>> trimAndValidateAddresses( String addresses, TreeSet<String> addressSet )
   {
      TreeSet<String> invalidAddresses = new TreeSet<String>();
      // The caller's set is filled in place, so addresses seen in an earlier call sharing the set
      // are dropped as duplicates. Matching is exact and case-sensitive because nothing is
      // lowercased here.
      if ( null == addressSet )
         addressSet = new TreeSet<String>();

      StringBuilder addressBuilder = new StringBuilder();
      StringTokenizer tokenizer = new StringTokenizer( addresses, ADDRESS_SEPARATOR );
      while ( tokenizer.hasMoreTokens() )
      {
         String address = tokenizer.nextToken().trim();

         if ( address.isEmpty() || addressSet.contains( address ) )
            continue; // Skip empty addresses and duplicates

         addressSet.add( address );
         if ( addressBuilder.length() > 0 )
            addressBuilder.append( ADDRESS_SEPARATOR );
         addressBuilder.append( address );

         if ( !isValidMailAddress( address ) )
         {
            invalidAddresses.add( address );
         }
      }

      return new Pair<String, TreeSet<String>>( addressBuilder.toString(), invalidAddresses );
   }

   /**
    * Checks if an e-mail address is valid
    * 
    * @param address
    *           The e-mail address to check.
    * @return true if address is deemed valid, otherwise false.
    */
   public static boolean isValidMailAddress( String address )
   {
      // Both checks must pass. The InternetAddress constructor signals a parse failure by throwing
      // AddressException.
      if ( !MailUtil.isValidMailAddress( address ) )
         return false;

      try
      {
         // Additional check using the JavaMail address parser
         new InternetAddress( address );
         return true;
      }
      catch ( AddressException e )
      {
         return false;
      }
   }

   public String getPrimaryNotificationAddress()
   {
      return mPrimaryNotificationAddress;
   }

   public void setPrimaryNotificationAddress( String primaryNotificationAddress )
   {
      mPrimaryNotificationAddress = primaryNotificationAddress;
   }

   /**
    * sets the list of additional Notification Addresses from a string.
    * 
    * @param additionalNotificationAddresses
    *           A String containing a list of addresses seperated by ADDRESS_SEPARATOR.
    */
   public void setAdditionalNotificationAddresses( String additionalNotificationAddresses )
   {
      // Replaces any previous list. A null argument gives an empty list. Additional addresses are
      // stored lowercased.
      mAdditionalNotificationAddresses = new Vector<String>();
      if ( additionalNotificationAddresses != null )
      {
         StringTokenizer tokenizer = new StringTokenizer( additionalNotificationAddresses.toLowerCase(), ADDRESS_SEPARATOR );
         while ( tokenizer.hasMoreTokens() )
         {
            String address = tokenizer.nextToken();
            mAdditionalNotificationAddresses.add( address );
         }
      }
   }

   /**
    * returns the list of additional Notification Addresses as a single String.
    * 
    * @return see desc.
    */
   public String getAdditionalNotificationAddresses()
   {
      // An empty list yields "", with no trailing separator.
      StringBuilder tmp = new StringBuilder();
      if ( mAdditionalNotificationAddresses != null )
      {
         boolean first = true;
         for ( String additionalNotificationAddress : mAdditionalNotificationAddresses )
         {
            if ( !first )
            {
               tmp.append( ADDRESS_SEPARATOR );
            }

            tmp.append( additionalNotificationAddress );
            first = false;
         }
      }

      return tmp.toString();
   }

   @Override
   public String toString()
   {
      // Produces the format the single-string constructor parses. On re-parsing, a null primary
      // lets the first additional address become the primary.
      boolean first = true;
      StringBuilder tmp = new StringBuilder();

      if ( mPrimaryNotificationAddress != null )
      {
         tmp.append( mPrimaryNotificationAddress );
         first = false;
      }

      if ( mAdditionalNotificationAddresses != null )
      {
         for ( String additionalNotificationAddress : mAdditionalNotificationAddresses )
         {
            if ( !first )
            {
               tmp.append( ADDRESS_SEPARATOR );
            }

            tmp.append( additionalNotificationAddress );
            first = false;
         }
      }

      return tmp.toString();
   }
}
