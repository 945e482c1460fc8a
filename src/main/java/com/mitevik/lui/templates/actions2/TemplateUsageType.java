package com.mitevik.lui.templates.actions2;

/**
 * Способ использования шаблона
 */
public enum TemplateUsageType {
    /**
     * Пользователь редактирует содержимое шаблона
     */
    EDIT_TEMPLATE,
    /**
     * Пользователь редактирует содержимое поля формуляра, содержащее код разметки HTML
     */
    EDIT_HTML_CONTENT,
    /**
     * Пользователь редактирует содержимое поля формуляра, содержащее обычный текст
     */
    EDIT_PLAIN_CONTENT
}
