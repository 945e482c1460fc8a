<%@ page contentType="text/plain; charset=UTF-8" %><%-- the system default template of the notification mails (plain text) --%>{{maestro:body}}
