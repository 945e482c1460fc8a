<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.CacheScope,com.mitevik.lui.hosted.form.RecipientRepositoryForm,com.mitevik.lui.hosted.model.it019.DBSelectionList,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.HostedListBase" %><%
	// warehouse administration, page "hostedList"
	String adminPage = "hostedList";
%><%@ include file="admin.jspf" %>
