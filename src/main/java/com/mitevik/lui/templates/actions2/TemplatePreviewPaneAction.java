/*
 * Keeps in the HTTP session which kind of template preview is shown, HTML or plain text.
 * switchPreviewTab flips it, and the static getBodyType reads it, falling back to HTML when
 * nothing is stored.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.templates.model.it028.TemplateBodyType;

import javax.servlet.http.HttpSession;

/**
 * Действие, обрабатывающее запросы от области предварительного просмотра редактора пользовательских формуляров
 */
public class TemplatePreviewPaneAction extends LUIStruts2ActionBase {

    public static final String BODY_TYPE_SESSION_KEY = "bodyType";

    /**
     * Переключает вкладку области предварительного просмотра пользовательского формуляра
     *
     * @return "success"
     */
    public String switchPreviewTab() {

        return execute(
            () -> {
                TemplateBodyType bodyType = getBodyType(mSession);

                // If nothing is stored yet, the value reads as HTML_PREVIEW, so the first switch
                // stores PLAIN_PREVIEW and the second stores HTML_PREVIEW again. Any stored value
                // other than HTML_PREVIEW switches to HTML_PREVIEW.
                if (bodyType == TemplateBodyType.HTML_PREVIEW) {
                    mSession.setAttribute(BODY_TYPE_SESSION_KEY, TemplateBodyType.PLAIN_PREVIEW);
                }
                else {
                    mSession.setAttribute(BODY_TYPE_SESSION_KEY, TemplateBodyType.HTML_PREVIEW);
                }

                return "success";
            }
        );
    }

    public static TemplateBodyType getBodyType(HttpSession pSession) {
        // The stored attribute is cast directly, so the key must hold only a TemplateBodyType.
        TemplateBodyType bodyType =
            (TemplateBodyType) pSession.getAttribute(BODY_TYPE_SESSION_KEY);

        if (bodyType != null) {
            return bodyType;
        }
        else {
            // A missing attribute means the HTML preview, the same default the switch relies on.
            return TemplateBodyType.HTML_PREVIEW;
        }
    }
}
