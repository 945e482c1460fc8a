/*
 * RESOURCE_TAG is the script element template, with {0} marking where the path goes, used both by
 * the tag through getResourceTag and by direct calls to render.
 */
package com.mitevik.lib.struts;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public final class JavascriptTag
    extends ExternalResourceTagBase
{
  private static final String RESOURCE_TAG = "<script type='text/javascript' src='{0}'></script>\r\n";

  @Override
  protected String getResourceTag()
  {
    return RESOURCE_TAG;
  }

  public static void render(PageContext pageContext, String path)
    throws JspException
  {
    renderResource(RESOURCE_TAG, pageContext, path);
  }
}
