<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it030.ReusableListImporterSettings,com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm" %><%
	// what RefreshListImportSettingsInfoAction answers for the importer chosen on the source details page of the
	// hosted recipients wizard: the importer's file, as that page shows it
	ResourceBundle res = LUIMain.getBundle(session);
	SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	ReusableListImporterSettings settings = form == null ? null : form.getReusableListImporterSettings();
	String p = "recipients/simpleHosted/sourceDetails.";
%><%= settings == null || settings.getmCSVFile() == null || settings.getmCSVFile().getmFilename() == null ? res.getString(p + "msg.noImportFile")
	: MessageFormat.format(res.getString(p + "msg.importFile"), Util.encodeHTMLString(settings.getmCSVFile().getmFilename())) %>
