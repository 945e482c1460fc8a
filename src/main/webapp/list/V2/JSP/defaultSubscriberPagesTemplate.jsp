<%@ page contentType="text/html; charset=UTF-8" %><%-- the system default template of the subscriber pages (CustomizationActionBase.DEFAULT_SUBSCRIBER_PAGES_TEMPLATE, the page templates' default in their customization); the page's content goes in for the body placeholder --%>
<html>
<head><title>{{maestro:listOrGroupName}}</title></head>
<body>
<% if ("true".equals(request.getParameter("logo"))) { %><img src="{{maestro:logoURL}}">
<% } %>{{maestro:body}}
</body>
</html>
