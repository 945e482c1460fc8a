package com.mitevik.lui.actions2;

import com.mitevik.lib.io.IOUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CustomerSystemInfoAction extends LUIStruts2ActionBase
{
    /**
     * Receives client requests.
     * The JSONObject read from the request body is passed to CustomerSystemsInfoTable.handleClientRequest()
     * and its result is sent back as response.
     *
     * In case of internal error the response is a JSONObject with key "error" and value
     * "err.internalServerError". It also contains the key "errorParams" corresponding to another
     * JSONObject with key "message" and value some sort of error message.
     */
    public String perform()
    {
        // Runs without login; callers need no session.
        return execute(Struts2Action.SessionMode.ACCEPT_WITHOUT_LOGIN,
                       () ->
                       {
                           JSONObject lResponse;
                           try
                           {
                               // The request body is read as UTF-8, and the response is encoded as
                               // UTF-8 too.
                               final JSONObject lRequest =
                                       new JSONObject(IOUtil.readStringData(mRequest.getInputStream(), "UTF-8"));
                               lResponse = CustomerSystemsInfoTable.get().handleClientRequest(lRequest);
                           }
                           catch (IOException | RuntimeException | Error pE)
                           {
                               // RuntimeExceptions and Errors are caught as well, so every failure
                               // still yields a JSON error response.
                               JSONObject lErrorObject = null;
                               try
                               {
                                   // Assigned before the put, so if put fails the error params are
                                   // an empty object rather than null.
                                   lErrorObject = new JSONObject();
                                   lErrorObject.put("message", pE.getMessage());
                               }
                               catch (JSONException pJE)
                               {
                                   // -- ignore
                               }
                               lResponse = handleError("err.internalServerError", lErrorObject, pE);
                           }

                           writeResponseForClientRequest(lResponse);
                           return "success";
                       });
    }

    private void writeResponseForClientRequest(@NotNull JSONObject pJSONObject)
    {
        // -- allow cross domain access from e.g. browser
        mResponse.setHeader("Access-Control-Allow-Origin", "*");

        // getStream exposes this body; it stays null until a response is written.
        mStream = new ByteArrayInputStream(pJSONObject.toString().getBytes(StandardCharsets.UTF_8));
    }

    private InputStream mStream;

    public InputStream getStream()
    {
        return mStream;
    }

    /**
     * Builds the error JSONObject to be responded to the calling client and logs the given throwable.
     * @param pErrorCode              see Labels.properties, typically "err.internalServerError"
     * @param pErrorParams            (nullable)
     * @param pThrowableToBeLogged    (nullable)
     * @return the error JSONObject with key "error" set to pErrorCode and key "errorParams" set to pErrorParams
     */
    protected JSONObject handleError(String pErrorCode, JSONObject pErrorParams, Throwable pThrowableToBeLogged)
    {
        // Logging is skipped for a null throwable; errorParams is left out when null.
        if (pThrowableToBeLogged != null)
        {
            LUIMain.sLogger.logAndNotify("Customer system client call error: " + Util.getStackTrace(pThrowableToBeLogged));
        }

        try
        {
            final JSONObject lObject = new JSONObject();

            lObject.put("error", pErrorCode);

            if (pErrorParams != null)
            {
                lObject.put("errorParams", pErrorParams);
            }

            return lObject;
        }
        catch (JSONException pE)
        {
            // A JSONException while building the object is rethrown as an Error.
            throw new Error(pE);
        }
    }
}
