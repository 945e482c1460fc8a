package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * Named constants for how a list contributes; only STANDARD and DISTRIBUTE exist, because the
 * constructor is private.
 */
public class ListContributionType extends BaseType
{
  static final long serialVersionUID = 1711915847764076932L;

  /**
   * The class's toString value, so the key includes the "class " prefix and the full class name.
   */
  public static final String SESSION_KEY = ListContributionType.class.toString();

  public static final ListContributionType STANDARD = new ListContributionType("standard");
  public static final ListContributionType DISTRIBUTE = new ListContributionType("distribute");

  /**
   * @param name is the name of this type.
   */
  private ListContributionType(final String name)
  {
    super(name);
  }

  /**
   * @param name is the name to lookup.
   * @return the object instance associated with the given name.
   */
  public static ListContributionType getTypeByName(final String name)
  {
    // Resolves a name through the BaseType registry and casts the result to this type.
    return (ListContributionType)getTypeByName(ListContributionType.class, name);
  }
}
