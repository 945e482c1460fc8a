<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.HostedObjectBaseForm,com.mitevik.lui.hosted.form.HostedListForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition" %><%
	// the wizard of a hosted list of the mailing list server, page "general"
	String wizFormName = "hostedListservListForm", wizAction = "/hosted/listservList/navigate.do", wizPage = "general";
%><%@ include file="../wizard.jspf" %>
