<%@ page contentType="text/html; charset=UTF-8" %><%-- the system default template of the input errors on the subscriber pages: the group title, then each error --%><b>{{maestro:groupTitle}}</b>
<ul>{{maestro:error}}<li>{{maestro:errorMessage}}</li>{{/maestro:error}}</ul>
