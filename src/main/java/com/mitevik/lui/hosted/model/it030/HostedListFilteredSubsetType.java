package com.mitevik.lui.hosted.model.it030;

/**
 * Indicates the source and method of creation for a hosted modification
 */
public enum HostedListFilteredSubsetType
{
 /**
  * @deprecated use SUBSCRIBERS_FILTER_SUBSET
  */
 @Deprecated
 ALL,

 SUBSCRIBERS_FILTER_SUBSET,

 CUSTOM,

 /**
  * @deprecated -- REPLACE WITH ON_DEMAND
  */
 @Deprecated
 SUBSCRIBE_DATE,

 /**
  * @deprecated -- REPLACE WITH ON_DEMAND
  */
 @Deprecated
 BY_FIELD_VALUE,

 /**
  * Replacement for the deprecated SUBSCRIBE_DATE and BY_FIELD_VALUE values.
  */
 ON_DEMAND
}
