<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.HostedObjectBaseForm,com.mitevik.lui.hosted.form.HostedListForm,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition" %><%
	// listContainer wizard, page "profileFields"
	String wizFormName = "listContainerForm", wizAction = "/hosted/listContainer/navigate.do", wizPage = "profileFields";
%><%@ include file="../wizard.jspf" %>
