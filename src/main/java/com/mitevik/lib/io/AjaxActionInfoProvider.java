package com.mitevik.lib.io;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.LoggingAwareObject;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the application-specific parts of an AJAX action: the logger, the object that
 * identifies the user in logs, and the two resource keys sent to the client on errors.
 */
public interface AjaxActionInfoProvider {

    /**
     * Получить объект логгера, через который будет идти все логгирование класса.
     * @return
     */
    public EMailNotifyLogger getLogger();

    /**
     * Получить объект, через который можно идентифицировать пользователя.
     * @param aRequest
     * @return
     */
    public LoggingAwareObject getLoggingObject(HttpServletRequest aRequest);

    /**
     * Получить строку ключа ошибки внутри сервера в bundif`ах.
     * @return
     */
    public String getInternalServerErrorKey();

    /**
     * Получить строку ключа ошибки, относящейся к не валидным входным параметрам, в bundif`ах.
     * @return
     */
    public String getInvalidUsageErrorKey();

    /**
     * Получить Сервлет Контекст веб-приложения, в котором запущено приложение.
     * @return
     */
    public ServletContext getServletContext();
}
