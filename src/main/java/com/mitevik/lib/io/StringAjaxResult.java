package com.mitevik.lib.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Kann zurückgeliefert werden, wenn <code>AjaxRequestHandler</code>-Funktionalität
 * direkt in einem Servlet unterstützt werden soll. Ist jede andere
 * Implementation von <code>toXML()</code> denkbar und mit dieser Klasse
 * unterstützt.
 *
 */
public class StringAjaxResult
    implements AjaxResult {

  /**
   * Returned and written exactly as given. No escaping or XML check happens here, so the string
   * must already be the complete output.
   */
  private String mString;

  /**
   * @param pString den zurückzuliefernden String, welches den gewünschten XML-Output
   * erzeugt.
   */
  public StringAjaxResult(String pString) {
    mString = pString;
  }

  @Override
  public String toXML()
      throws AjaxXMLResultException {
    return mString;
  }

  @Override
  public void writeXML(Writer out)
      throws AjaxXMLResultException, IOException {
    out.write(mString);
  }
  
}
