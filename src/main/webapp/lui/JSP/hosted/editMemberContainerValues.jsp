<%@ page contentType="text/html; charset=UTF-8" %><%
	// forward "editMemberContainerValues" of SelectSubscriberAction: the member's dataset values (editMemberValues.jsp)
	request.setAttribute("editMemberValuesForContainer", Boolean.TRUE);
%><jsp:include page="editMemberValues.jsp"/>
