/*
 * Backs the page where a target group's recipients come from an SQL statement, wrapping a
 * TargetGroupListservSelect and its SQLSourceListservSelect. Change tracking spans the form, its
 * parameter subform and the SQL source, and the headers are ListservSelectHeaders.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservSelectHeaders;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;

import javax.servlet.http.HttpSession;

public class TargetGroupListservSelectForm
	extends TargetGroupWithParameterListForm {

	public static final String NAME = "targetGroupListservSelectForm";

	public TargetGroupListservSelectForm(User aCurrentUser) throws InternalServerException {
		super(aCurrentUser);

		setmTargetGroup(new TargetGroupListservSelect());
	}

	public ListHeaders getmListHeaders() {
		throw new UnsupportedOperationException();
	}

	public boolean isChanged() {
		// The SQL source keeps its own change flag, so an edit to the statement counts even when
		// the form's own flags are clear.
		return super.isChanged() || getmSQLSource().isChanged();
	}

	public void setChanged(boolean aChanged) {
		// Unlike the base class, both true and false reach the SQL source; false also reaches the
		// parameter subform through super.
		getmSQLSource().setChanged(aChanged);
		super.setChanged(aChanged);
	}

	public String getFormName() {
		return NAME;
	}

	public void setmTargetGroup(TargetGroup aTargetGroup) throws InternalServerException {
		super.setmTargetGroup(aTargetGroup);

		ParameterListForm f = getmParameterListForm();
		// Copies the source's LDAP-used flag into the parameter list form, and skips this while
		// that subform does not yet exist.
		if (f != null) {
			f.setmLDAPUsed(((SQLSourceListservSelect) getmTargetGroup().getSource()).ismLDAPUsed());
		}
	}

	/**
	 * Unlike the list form, this never resets headers or settings.
	 */
	public void verifySource(HttpSession aHttpSession) {
		//do nothing
	}

	public boolean ismHeadersComplete() {
		// Headers are complete when the e-mail header is non-empty; a null header would throw
		// here.
		return getmTargetGroup().getmHeaders().getmEMailHeader().length() > 0;
	}

	@Override
	public void resetHeaders() {
		getmTargetGroup().setmHeaders(new ListservSelectHeaders());
	}

	public boolean isSourceComplete() {
		// The source is complete when a non-null, non-empty SQL statement is stored.
		return getmSQLSource().getmSQLStatement() != null
			&& getmSQLSource().getmSQLStatement().length() > 0;
	}

	public String prepareSQLWithSelectionLinks() {
		return getmParameterListForm().prepareExpressionWithSelectionLinks(
			getmSQLSource().getmSQLStatement(),
			NAME);
	}

	public SQLSourceListservSelect getmSQLSource() {
		return ((TargetGroupListservSelect) getmTargetGroup()).getmSQLSource();
	}

	public ListservSelectHeaders getmListservSelectHeaders() {
		return (ListservSelectHeaders) getmHeaders();
	}

}
