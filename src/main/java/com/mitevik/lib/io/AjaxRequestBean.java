package com.mitevik.lib.io;

import javax.servlet.http.HttpServletRequest;

/**
 * Бин, который может распарсить себя из HttpPostRequest`а.
 */
public interface AjaxRequestBean {

    /**
     * Распарсить себя из входящего запроса.
     * @param aRequest
     * @throws InvalidAjaxRequestException
     */
    public void parseSelfFromRequest(HttpServletRequest aRequest) throws InvalidAjaxRequestException;

}
