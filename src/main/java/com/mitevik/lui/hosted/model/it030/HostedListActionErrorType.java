/*
 * Lists the failure cases of hosted list actions (closed, invalid or deleted lists, segments and
 * containers), each carrying the message key that mErrorKey exposes for the error shown.
 */
package com.mitevik.lui.hosted.model.it030;

/**
 * Error message keys for hosted list-based actions.
 */
public enum HostedListActionErrorType
{
 LIST_CLOSED_FOR_ADMIN("hosted.err.listNowClosedForAdmin"),
 LIST_INVALID("hosted.err.listInvalid"),
 LIST_DELETED("hosted.err.listHasBeenDeleted"),
 SEGMENT_DELETED("hosted.err.segmentHasBeenDeleted"),
 CONTAINER_CLOSED_FOR_ADMIN("hosted.err.containerNowClosedForAdmin"),
 CONTAINER_DELETED("hosted.err.containerHasBeenDeleted");
 
 public final String mErrorKey;
 
 private HostedListActionErrorType(String amessagekey)
 {
  mErrorKey=amessagekey;
 }
}
