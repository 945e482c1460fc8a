package com.mitevik.lib.util;

/**
 * This interface makes objects petrifiable, which means to freeze them so they can not be modified any more.
 */
public interface Petrifiable extends Cloneable
{
  /**
   * Use this method to petrify this object.
   */
  void petrify();

  /**
   * This is the counterpart of clone, to have a facility to get something which is NOT another reference to the same
   * object.
   */
  Object clone();

  /**
   * Reports whether petrify has been called on this object.
   */
  boolean ismPetrified();
}
