/*
 * Resolves the PDF paper size for a session: it reads the user's stored default and, when none is
 * stored, derives one from the session locale and stores it so later calls return that value.
 */
package com.mitevik.lui.model.pdf;

import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.preferences.PreferencesUser;

import javax.servlet.http.HttpSession;

public interface PDFUtil
{
    
    public static PaperSize getDefaultPaperSize(HttpSession session)
    {
        PreferencesUser preferences = PreferencesUser.getFromSession(session); 
        PaperSize defValue = (PaperSize)preferences.getDefaultEntry(PreferencesUser.Key.DISPLAY__PDF_PAPER_SIZE);
        if (defValue == null)
        {
            defValue = PaperSize.getDefault(LoginAction.getLocale(session));
            preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__PDF_PAPER_SIZE, defValue);
        }
        return defValue;
    }
    
}
