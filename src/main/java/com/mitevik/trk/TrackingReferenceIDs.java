package com.mitevik.trk;

/**
 * Defines IDs and names used in tracking requests
 */
public interface TrackingReferenceIDs
{
   /**
    * Tracking reference ID prefix for job reference IDs
    */
   public static final char JOB_REF_PREFIX = 'z';
   
   /**
    * Evaluates to "3Dz". In quoted-printable text an '=' is written as "=3D", so this is how the
    * prefix looks when it directly follows an encoded '='.
    */
   public static final String JOB_REF_PREFIX_WITH_QP = "3D"+JOB_REF_PREFIX;
   
   /**
    * Separator character for fields of an ID
    */
   public static final char ID_SEPARATOR = 'x';
   
   public static final char REFERENCE_ID_SEPARATOR = '-';
   
   public static final char INSTANCE_ID_SUFFIX_SEPARATOR = '_';
   
   /**
    * Body types of the Tracking Reference IDs
    */
   public static final int TRACKING_BODY_TYPE_PLAIN = 1;
   public static final int TRACKING_BODY_TYPE_ALT = 2;
   public static final int TRACKING_BODY_TYPE_HTML = 3;
   
   /**
    * Special pre-defined recipient ID for recipients not in recipient DB that were used in a mailing job
    */
   public static final String DEFAULT_RECIPIENT_ID = "DEF";
   
   /**
    * Prefix indicating dummy recipient, loaders will use this prefix to generate dummy recipient for custom CAI only files
    * SYT will use this prefix to detect dummy recipients
    */
   public static final String DUMMY_RECIPIENT_ID_PREFIX = "0";
   
   /**
    * The Tracking server context URL, substitute for the "real" subscriber pages server for repatriated inbound subscription messages.
    */
   public static final char SUBSCRIBER_PAGES_SERVER_CONTEXT_PSEUDO_URL = '#';

   /**
    * Each constant carries one of the TRACKING_BODY_TYPE_* codes; byTypeCode depends on these
    * pairs staying in step.
    */
   public static enum BodyType
   {
      PLAIN(TRACKING_BODY_TYPE_PLAIN),
      HTML(TRACKING_BODY_TYPE_HTML),
      TEXT_ALT(TRACKING_BODY_TYPE_ALT);
      
      /**
       * Only codes 1 and 2 are checked. Every other value, including unknown ones such as 0 or 99,
       * yields HTML.
       */
      public static BodyType byTypeCode(int typeCode)
      {
         if(typeCode == PLAIN.mTypeCode)
            return PLAIN;
         
         if(typeCode == TEXT_ALT.mTypeCode)
            return TEXT_ALT;

         return HTML;
      }
      
      public final int mTypeCode;
      
      private BodyType(int typeCode)
      {
         mTypeCode = typeCode;
      }
   }   
}
