<%@ page contentType="text/html; charset=UTF-8" %><%-- the system default template of the notification mails (HTML); the mail's text goes in for the body placeholder --%>
<html>
<body>
<% if ("true".equals(request.getParameter("logo"))) { %><img src="{{maestro:logoURL}}">
<% } %>{{maestro:body}}
</body>
</html>
