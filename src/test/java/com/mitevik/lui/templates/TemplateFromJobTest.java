package com.mitevik.lui.templates;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.DesignStationeryAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.templates.action.EditTemplateAction;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.model.it019.User;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * L32: a template made from a selected job (jobList_createTemplatesBasedOnSelectedJobs) is design stationery named
 * after the job; converted (designStationeryContent_convert) it is a user template, whose subject the template
 * editor (/templates/edit.do: SELECT_FOR_EDIT, SAVE) stores.
 */
class TemplateFromJobTest {

	@Test
	void templateFromJobIsConvertedAndEdited() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Tilda");
		s.logIn("Tilda");
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(s.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel().setTitle("Spring letter");
		create.createJob();
		String id = ((MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		((JobList) s.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(id), false);

		JobListAction jobList = new JobListAction();
		jobList.setServletRequest(s.request());
		assertEquals("explorer", jobList.createTemplatesBasedOnSelectedJobs());
		UserDesignStationery stationery = (UserDesignStationery) s.mSessionAttrs.get(DesignStationery.SESSION_KEY);
		assertEquals("Template based on Spring letter", stationery.getmName());

		DesignStationeryAction convert = new DesignStationeryAction();
		convert.setServletRequest(s.request());
		convert.setServletResponse(s.response());
		convert.getModel();
		assertEquals("explorer", convert.convert());
		UserTemplate template = (UserTemplate) s.mSessionAttrs.get(Template.SESSION_KEY);
		assertEquals("Template based on Spring letter", template.getmName());

		s.mParams.put(EditTemplateAction.USER_ACTION, EditTemplateAction.UserAction.SELECT_FOR_EDIT.name());
		s.mParams.put(EditTemplateAction.SEQ_NO, template.getmSeqNo());
		assertEquals("/edit", new EditTemplateAction().perform(LUITestSession.mapping("edit", "explorer", "home", "error"), null, s.request(), null).getPath());
		EditTemplateForm form = (EditTemplateForm) s.mSessionAttrs.get(EditTemplateForm.NAME);
		form.setmSubject("Spring sale");
		s.mParams.put(EditTemplateAction.USER_ACTION, EditTemplateAction.UserAction.SAVE.name());
		assertEquals("/explorer", new EditTemplateAction().perform(LUITestSession.mapping("edit", "explorer", "home", "error"), form, s.request(), null).getPath());
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		assertEquals("Spring sale", TemplateCache.getInstance().getEntry(user, template.getmSeqNo()).getmSubject());
	}
}
