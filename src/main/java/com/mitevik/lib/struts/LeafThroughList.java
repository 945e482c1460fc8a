package com.mitevik.lib.struts;

/**
 * This class provides common methods that are required to facilitate leaf through logic.
 */
public abstract class LeafThroughList
{
  /**
   * Maximum number of rows to leaf through
   */
  public static final int MAX_ROWS = 1000;

  // true if there are more rows to show and display the next and last buttons
  protected boolean mHasMoreRows;

  /**
   * Subclasses map a leafing failure to the page that should be shown.
   */
  public abstract String getErrorPageForException(LeafThroughList.LeafingException e);

  public abstract int getNumberOfRowsInSelectedBlock();

  /**
   * By default there is no error code; subclasses override this to supply one.
   */
  public String getErrorCodeForException(LeafThroughList.LeafingException e)
  {
    return null;
  }

  public boolean hasMoreRows()
  {
    return mHasMoreRows;
  }

  /**
   * Carries the underlying failure as its cause.
   */
  public static class LeafingException extends Exception
  {

    public LeafingException(Throwable cause)
    {
      super(cause);
    }
  }
}
