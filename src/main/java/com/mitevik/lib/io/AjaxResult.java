package com.mitevik.lib.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Данные ответа на AJAX-запрос.
 * 
 */
public interface AjaxResult {

    /**
     * Exception class.
     *
     */
    public static class AjaxXMLResultException
            extends Exception {

        /**
         * Thrown when a result cannot be rendered as XML. AjaxActionBase.writeResultToResponse
         * wraps it in an InternalServerException, which the action then reports as an internal
         * server error.
         */
        public AjaxXMLResultException(String aMessage) {
            super(aMessage);
        }

        public AjaxXMLResultException(Throwable aCause) {
            super(aCause);
        }

        public AjaxXMLResultException(String aMessage, Throwable aCause) {
            super(aMessage, aCause);
        }
    }

    /**
     * Сформировать и вернуть XML, описывающий результат выполнения AJAX-запроса.
     * 
     * @return
     * @throws AjaxXMLResultException
     */
    public String toXML()
            throws AjaxXMLResultException;

    /**
     * Сформировать XML, описывающий результат выполнения AJAX-запроса, и записать его в выходной поток.
     * 
     * @param aWriter
     * @throws AjaxXMLResultException
     * @throws IOException
     */
    public void writeXML(Writer aWriter)
            throws AjaxXMLResultException, IOException;

}
