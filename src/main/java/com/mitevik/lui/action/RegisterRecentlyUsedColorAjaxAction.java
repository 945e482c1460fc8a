/*
 * Keeps a user's most recently used custom colors as one semicolon-separated string in the user's
 * preferences. The requested color is placed first, and earlier colors follow in their stored
 * order, skipping case-insensitive matches of the new color, up to 14 entries in all. The result
 * is stored back and also returned as CDATA in a recentlyUsedColors element. getRecentlyUsedColors
 * reads the same preference entry.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.io.StringAjaxResult;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class RegisterRecentlyUsedColorAjaxAction extends LUIAjaxActionBase {
  public static final String COLOR_SEPARATOR = ";";

  public static final int MAX_RECENTLY_USED_COLORS_COUNT = 14;

  public static final String COLOR_PARAM = "color";
  public static final String RECENTLY_USED_COLORS_TAG = "recentlyUsedColors";


  @Override
  public AjaxResult performAjaxRequest(
    HttpServletRequest request,
    ActionForm form,
    HttpServletResponse response) throws InvalidAjaxRequestException, InvalidUsageException {
    String newColor = LUIMain.getFromRequestSafely(request, COLOR_PARAM);
    HttpSession session = request.getSession();
    User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
    PreferencesUser prefs = PreferencesUser.getPreferences(user);
    // Starting with the new color moves it to the front even if it was already stored.
    StringBuilder recentlyUsedColors = new StringBuilder(newColor);
    String existingRecentColors = (String) prefs.getDefaultEntry(PreferencesUser.Key.RECENTLY_USED_CUSTOM_COLORS);

    // With nothing stored yet, the list holds only the new color.
    if (existingRecentColors != null) {
      int colorCount = 1; // newColor
      StringTokenizer st = new StringTokenizer(existingRecentColors, COLOR_SEPARATOR);
      // Stops once 14 colors are collected, dropping the oldest. For example, new #ff0000 with
      // stored #00ff00;#FF0000;#0000ff gives #ff0000;#00ff00;#0000ff. StringTokenizer skips empty
      // tokens between adjacent separators.
      while (st.hasMoreTokens() && colorCount < MAX_RECENTLY_USED_COLORS_COUNT) {
        String token = st.nextToken();
        if (!newColor.equalsIgnoreCase(token)) {
          recentlyUsedColors.append(COLOR_SEPARATOR).append(token);
          colorCount++;
        }
      }
    }

    prefs.putDefaultEntry(PreferencesUser.Key.RECENTLY_USED_CUSTOM_COLORS, recentlyUsedColors.toString());

    return new StringAjaxResult(
      "<" + RECENTLY_USED_COLORS_TAG + ">" +
        "<![CDATA[" + Util.sanitizeXMLCData(recentlyUsedColors.toString()) + "]]>" +
        "</" + RECENTLY_USED_COLORS_TAG + ">"
    );
  }

  /**
   * Returns the preference string as written by performAjaxRequest.
   */
  public static String getRecentlyUsedColors(User user) {
    return (String) PreferencesUser.getPreferences(user).getDefaultEntry(PreferencesUser.Key.RECENTLY_USED_CUSTOM_COLORS);
  }
}
