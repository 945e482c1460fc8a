/*
 * Lists the sources a demographics report can be created from and carries the choice in a
 * createType request parameter, written by toURLSuffix and read back by getFromRequest.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpServletRequest;

public enum DemographicsReportCreateType {
    TARGET_GROUP,
    MAIL_JOB,
    ABSPLIT_JOB,
    EDIT_SIMPLE_HOSTED_RECIPIENTS;

    private static final String REQUEST_PARAM = "createType";

    public String toURLSuffix() {
        return REQUEST_PARAM + "=" + this;
    }

    public static DemographicsReportCreateType getFromRequest(HttpServletRequest pRequest) {
        return Util.safeValueOf(DemographicsReportCreateType.class, pRequest.getParameter(REQUEST_PARAM));
    }
}
