<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lib.struts.VectorBean,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.CSVFile,com.mitevik.lui.hosted.form.UploadSubscribersForm,com.mitevik.lui.hosted.model.ImportType,com.mitevik.lui.hosted.model.SubscriberUploadResults,com.mitevik.lui.hosted.model.it030.*,com.mitevik.lui.hosted.action.upload.UploadWizardAction,com.mitevik.lui.hosted.action.upload.ImportWizardAction" %><%
	// subscriber upload wizard, page "source"
	String wizPage = "source";
%><%@ include file="wizard.jspf" %>
