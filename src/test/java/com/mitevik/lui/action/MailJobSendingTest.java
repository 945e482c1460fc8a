package com.mitevik.lui.action;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.StrutsConfigMappings;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.actions2.StaggeredSendingSettingsAction;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.action.DemographicsReportCreateType;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportAction;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData;
import com.mitevik.lui.hosted.model.HostedRecipientListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobDeliveryRelated;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionJobRecipient;
import com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage;
import com.mitevik.lui.hosted.subs.action.ForwardToFriendAction;
import com.mitevik.lui.hosted.subs.form.ForwardToFriendForm;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.tracking.action.TrackingWizardAction;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A job whose recipients come from a CSV file, sent through the list server stand-in: its test send, its
 * schedule, authorization and delivery, the dashboard's daily quota, its bounces and the outbox's stop,
 * resume, revoke, reopen, retry and close; a job to a list forwarded by a recipient to friends; its
 * recipients on the subscribers page, filtered by the list of the dataset they got it through; the view in
 * browser link of a delivered mail; a job's read-only content view after another job's content step, a delivered
 * job's current landing page edited, as its mail's link shows it, and the click on a link added there; a
 * follow-up job to the responders of a tracked job; a job to the subscribers of a list with a value ticked in its
 * demographics, chosen in the recipients wizard; the actions as
 * Struts calls them, as the pages post to them. These begin behind the licence check (LUITestSession.licensed), but
 * the test send in demo mode, which goes by mail to the stand-in's mail interface.
 */
class MailJobSendingTest {

	private final LUITestSession mSession = new LUITestSession();
	private User mUser;
	private boolean mStaggered;
	private boolean mTracked;
	private String mOnDemandFields;
	private String mTickedValue;

	MailJobSendingTest() throws Exception {
		ListServerTestSetup.connectToLUI();
		// as the content restrictions page of the HUB stores it: the texts need no unsubscribe link
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL, Boolean.TRUE);
		// the tracker's address, as its URL settings page stores it
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.TRACKING_URL, "http://localhost");
		// and as its recipients restrictions page stores it: recipients from files
		java.util.Hashtable<RecipientsType, RecipientsRestriction> restrictions = HUBReg.Entry.createDefaultRecipientsRestrictions();
		restrictions.put(RecipientsType.CSV, RecipientsRestriction.AVAILABLE);
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
	}

	@Test
	void testSendThenDeliveryMergesEachRecipientsFieldsAndFilesTheRefusedOne() throws Exception {
		String id = newJob("Ada", "News for &NAME;", "Hi &NAME; in &CITY;", immediately(),
			"EMAIL,NAME,CITY\nann@example.org,Ann,Paris\nbob@example.org,Bob,Rome\ncid@example.org,Cid,Oslo\ndan@nowhere.invalid,Dan,Nowhere\n");
		testSend("tess@example.org", "Tess", "Lyon");
		MimeMessage test = ListServerTestSetup.mailsTo("tess@example.org", 1)[0];
		assertEquals("News for Tess", test.getSubject());
		assertTrue(test.getContent().toString().contains("Hi Tess in Lyon"));
		assertEquals("OK", job(id).getmTestSendInfo().getmTestSendResult());

		long quota = com.mitevik.lui.action.DashboardAction.getQuota(mUser);
		assertEquals("message", authorize());
		waitForState(id, StateType.HANDLED_OK);
		for (String[] recipient : new String[][] {{"ann", "Ann", "Paris"}, {"bob", "Bob", "Rome"}, {"cid", "Cid", "Oslo"}}) {
			MimeMessage mail = ListServerTestSetup.mailsTo(recipient[0] + "@example.org", 1)[0];
			assertEquals("News for " + recipient[1], mail.getSubject());
			assertTrue(mail.getContent().toString().contains("Hi " + recipient[1] + " in " + recipient[2]));
		}
		assertEquals(4, job(id).getmSentRecipientsCount());
		// the owner's delivery notification (at the notification address of the account)
		MimeMessage notification = mailTo("ada@example.org", "Job " + id + " has been delivered");
		assertTrue(ListServerTestSetup.text(notification).contains("has been delivered to 4 recipients"), ListServerTestSetup.text(notification));
		// the dashboard's quota (MAESTRO-DAYLIM()) counts the four mails and the notification (counted once it is delivered)
		for (int i = 0; i < 50 && com.mitevik.lui.action.DashboardAction.getQuota(mUser) != quota - 5; i++)
			Thread.sleep(100);
		assertEquals(quota - 5, com.mitevik.lui.action.DashboardAction.getQuota(mUser));

		// the bounce of the refused address, as the job's bounces link reads it
		assertEquals("jobBounces", perform(new UpdateBounceInfoAction(), null, "job", id, "forward", "jobBounces"));
		BounceInfo bounces = job(id).getmBounceStatistics();
		assertEquals(1, bounces.getTotalCount());
		assertEquals(1, bounces.getCount(BounceInfo.BounceReason.REASON_ADDRESS));
	}

	@Test
	void testSendInDemoModeGoesByMailToTheListServerAndCarriesTheDemoLine() throws Exception {
		logIn("Demi", false);
		// with a conditional block, whose condition comment line is longer than a quoted-printable line
		newJob(null, "News for &NAME;", "Hi &NAME; in &CITY;\r\n.BB {{*Calc &CITY;=\"Turin\" OR &CITY;=\"Torino\" OR &CITY;=\"Torino (TO)\"}}\r\nCiao!\r\n.ELSE\r\nHallo!\r\n.EB",
			immediately(), "EMAIL,NAME,CITY\nann@example.org,Ann,Paris\n");
		assertEquals("testSend", perform(new SelectJobDetailAction(), null, "detail", "testSend"));
		TestRecipientsForm form = (TestRecipientsForm) mSession.mSessionAttrs.get(TestRecipientsForm.NAME);
		String[][] rows = {{"tia@example.org", "Tia", "Turin"}, {"udo@example.org", "Udo", "Ulm"}};
		for (int i = 0; i < 6; i++)
			form.getmTestRecipient(i / 3).setElements(i % 3, rows[i / 3][i % 3]);
		assertEquals("success", perform(new TestSendAction(), form, TestSendAction.USER_ACTION, "SEND_TEST_MAILS"));
		for (String[] row : rows) {
			MimeMessage mail = ListServerTestSetup.mailsTo(row[0], 1)[0];
			assertEquals("News for " + row[1], mail.getSubject());
			assertEquals(row[0], ((javax.mail.internet.InternetAddress) mail.getRecipients(javax.mail.Message.RecipientType.TO)[0]).getAddress());
			String text = ListServerTestSetup.text(mail);
			assertTrue(text.contains(LUIMain.getDefaultBundle().getString("runmode.msg.demoLinePlain")), text);
			assertTrue(text.trim().endsWith("Hi " + row[1] + " in " + row[2] + "\r\n" + (row[2].equals("Turin") ? "Ciao!" : "Hallo!")), text);
		}
	}

	@Test
	void spamCheckOfATestMailShowsSpamAssassinsReportForSpamAndForAPlainMail() throws Exception {
		// the stand-in's spam filter is Debian's SpamAssassin (which .ci/run installs)
		org.junit.jupiter.api.Assumptions.assumeTrue(new File("/usr/bin/spamassassin").canExecute(), "SpamAssassin is not installed");
		newJob("Sam", "FREE MONEY!!! Cheap Viagra $$$", "Dear friend, CONGRATULATIONS! You have WON $1,000,000 in our lottery!\r\n"
			+ "Buy cheap Viagra and Cialis now, no prescription needed. Risk free! Lose weight fast.", immediately(), "EMAIL\nann@example.org\n");
		assertTrue(spamCheck(true).mPlainTextReport.contains("DRUGS_ERECTILE"));
		// the job's content made plain
		perform(new SelectJobDetailAction(), null, "detail", "editContent");
		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(mSession.session());
		content.setmSubject("Minutes of the meeting");
		content.setmContentEditBuffer("Hello all,\r\nhere are the minutes of Tuesday's meeting. We meet again next month.");
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		assertFalse(spamCheck(false).mPlainTextReport.contains("DRUGS_ERECTILE"));
	}

	/** The test send page's spam check of the session's job, offered as the list server has a spam filter: its one tab, spam or not */
	private com.mitevik.lui.model.it019.ZSpamFilterCheckResult spamCheck(boolean pSpam) throws Exception {
		assertEquals("testSend", perform(new SelectJobDetailAction(), null, "detail", "testSend"));
		assertTrue(((com.mitevik.lui.form.TestSendFormWrapper) mSession.mSessionAttrs.get("testSendFormWrapper")).ismSpamFilterEnabled());
		TestRecipientsForm form = (TestRecipientsForm) mSession.mSessionAttrs.get(TestRecipientsForm.NAME);
		form.getmTestRecipient(0).setElements(0, "tess@example.org");
		assertEquals("checkSpam", perform(new TestSendAction(), form, TestSendAction.USER_ACTION, "CHECK_SPAM"));
		// the report's tab, chosen while the check runs, shows the check
		assertEquals("checkSpam", perform(new TestSendAction(), form, TestSendAction.USER_ACTION, "SELECT_SPAM_REPORT_TAB", TestSendAction.TAB_INDEX, "0"));
		TestSendInfo info = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmTestSendInfo();
		for (int i = 0; i < 600 && info.getmSpamCheckResults() == null && info.getmSpamCheckError() == null; i++)
			Thread.sleep(100);
		assertNull(info.getmSpamCheckError());
		com.mitevik.lui.model.it019.MultiSpamFilterCheckResults results = info.getmSpamCheckResults();
		assertEquals(pSpam, results.ismSpamFound());
		assertEquals(1, results.getTabCount());
		assertTrue(results.getTabLabel(0).startsWith("SpamAssassin "), results.getTabLabel(0));
		com.mitevik.lui.model.it019.ZSpamFilterCheckResult tab = results.getResultsForTab(results.getTabLabel(0));
		assertEquals(pSpam, tab.mFlaggedAsSpam);
		assertTrue(tab.mPlainTextReport.contains("points, 5.0 required"), tab.mPlainTextReport);
		return tab;
	}

	@Test
	void scheduleRefusesIllegalAndTooDistantTimes() throws Exception {
		newJob("Bea", "Plans", "Soon", null, "EMAIL\nann@example.org\n");
		assertEquals("schedule", perform(new SelectJobDetailAction(), null, "detail", "editSchedule"));
		ScheduleInfoForm form = (ScheduleInfoForm) mSession.mSessionAttrs.get(ScheduleInfoForm.NAME);
		form.setmScheduleType_Page("TIMED");
		assertEquals("scheduleSending.err.dateOrTimeIllegal", validate(form, "13/45/2030", "10:00"));
		assertEquals("scheduleSending.err.dateOrTimeIllegal", validate(form, "01/05/2020", "10:00"));
		assertEquals("scheduleSending.err.scheduleTooFarIntoTheFuture", validate(form, "01/05/2099", "10:00"));
		assertNull(validate(form, inDays(2), "10:00"));
		// the settings page of a repeating job (autoRepeat_save) makes the same checks with texts of its own
		form.setmAdvancedOptionsEnabled_Page(true);
		form.setmRepeatType_Page("REPEATED");
		form.setmAutoRepeatIntervalUnit_Page("days");
		form.setmAutoRepeatIntervalSize(0);
		ActionErrors repeatErrors = form.validateSettings("editAutoRepeatSettings");
		java.util.ResourceBundle texts = LUIMain.getBundle(mSession.session());
		for (java.util.Iterator<?> errors = repeatErrors.get("errors"); errors.hasNext();) {
			assertFalse(texts.getString(((org.apache.struts.action.ActionError) errors.next()).getKey()).isEmpty());
		}
		assertEquals("The interval must be at least 1.", texts.getString("editAutoRepeatSettings.err.repeatDelayNotPositive"));
		form.setmRepeatType_Page("NORMAL");
		form.setmAdvancedOptionsEnabled_Page(false);
		perform(new ScheduleSendingAction(), form, ScheduleSendingAction.OK_BUTTON, "OK");
		assertTrue(LUIMain.getJobCache().getJob(((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID()).getmScheduleInfo().getmSendTime().after(new java.util.GregorianCalendar()));
	}

	@Test
	void triggeredJobFromAFileWaitsForItsUndeliveredPredecessorInTheSequence() throws Exception {
		String first = newJob("Tilo", "First", "First", null, "EMAIL\nann@example.org\n");
		String next = newJob(null, "Next", "Next", java.util.Map.of("mScheduleType_Page", "TRIGGERED"), "EMAIL\nbob@example.org\n");
		// the job list's sequence link of the two (jobList_applyAddSequenceLinksPopupDialog), the second authorized
		((com.mitevik.lui.model.JobList) mSession.mSessionAttrs.get(com.mitevik.lui.model.JobList.SESSION_KEY)).addMessageSequenceLinks(new java.util.Vector<>(java.util.List.of(first, next)), mUser);
		testSend("tess@example.org");
		authorize();
		// its trigger (/triggerJobDelivery?standardJob) is refused while the first job is not delivered
		com.mitevik.lib.struts.ActionException refused = org.junit.jupiter.api.Assertions.assertThrows(com.mitevik.lib.struts.ActionException.class,
			() -> TriggerJobDeliveryAction.triggerAction(job(next), mSession.request(), null));
		assertEquals("newJobs/authorizeSending.err.triggered.conflictingYetUndeliveredSourceJob", ((org.apache.struts.action.ActionError) refused.getmErrorList().get("errors").next()).getKey());
		assertSame(StateType.AUTHORIZED, job(next).getmState());
	}

	@Test
	void outboxActionsChangeTheJobsState() throws Exception {
		// revoke: a job authorized for later goes back to the new jobs
		String revoked = newJob("Cleo", "Later", "Later", java.util.Map.of("mScheduleType_Page", "TIMED", "mDate_Page", inDays(2), "mTime_Page", "10:00"), "EMAIL\nann@example.org\n");
		testSend("tess@example.org");
		authorize();
		assertSame(StateType.AUTHORIZED, job(revoked).getmState());
		assertEquals("explorerFrameReselectSessionJob", perform(new RevokeJobAction(), null, "useJobInSession", "true"));
		assertSame(StateType.NEW, job(revoked).getmState());

		// stop: a job sent in blocks is paused after its first block, stopped, then resumed for the rest
		StringBuilder many = new StringBuilder("EMAIL\n");
		for (int i = 0; i < 1001; i++)
			many.append("r").append(i).append("@many.example.org\n");
		mStaggered = true;
		String staggered = newJob(null, "Many", "Many", immediately(), many.toString());
		mStaggered = false;
		testSend("tess@example.org");
		authorize();
		waitForState(staggered, StateType.SENDING_PAUSED);
		// the next block 120 minutes after the first (the settings page's minutes)
		long wait = job(staggered).getmAuthorizeSendData().mSendTime - System.currentTimeMillis();
		assertTrue(wait > 115 * 60000L && wait <= 120 * 60000L, String.valueOf(wait));
		// the job list opens it on its summary (DoubleClickJobAction), which shows its progress, and once stopped why it failed
		assertEquals("jobSummaryMaximized", perform(new DoubleClickJobAction(), null));
		assertTrue(summary().contains("1 of 1,001 recipients remain"), this::summary);
		assertEquals("explorer", perform(new StopSendingAction(), null, "useJobInSession", "true"));
		assertSame(StateType.FAILED, job(staggered).getmState());
		assertTrue(summary().contains("The delivery was stopped by cleo."), this::summary);
		assertEquals("explorerFrameReselectSessionJob", perform(new RetrySendingAction(), null, "useJobInSession", "true"));
		waitForState(staggered, StateType.HANDLED_OK);
		assertEquals(1001, job(staggered).getmSentRecipientsCount());

		// a job over the user's daily limit fails; it is reopened, fails again and is closed; a failed job is retried
		// once the limit is raised
		ListServerTestSetup.put(HUBReg.Key.USER.subkey(mUser.getmRef().intValue()).mName, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT, Integer.valueOf(1002));
		String failing = newJob(null, "Two", "Two", immediately(), "EMAIL\nann@example.org\nbob@example.org\n");
		testSend("tess@example.org");
		authorize();
		waitForState(failing, StateType.FAILED);
		assertNotNull(mailTo("cleo@example.org", "Job " + failing + " could not be delivered"));
		assertEquals("explorerFrameReselectSessionJob", perform(new ReopenJobAction(), null, "useJobInSession", "true"));
		assertSame(StateType.NEW, job(failing).getmState());
		testSend("tess@example.org");
		authorize();
		waitForState(failing, StateType.FAILED);
		assertEquals("explorer", perform(new CloseJobAction(), null, "useJobInSession", "true"));
		assertSame(StateType.HANDLED_FAILED, job(failing).getmState());

		String retried = newJob(null, "Three", "Three", immediately(), "EMAIL\ncid@example.org\ndan@example.org\n");
		testSend("tess@example.org");
		authorize();
		waitForState(retried, StateType.FAILED);
		perform(new RetrySendingAction(), null, "useJobInSession", "true");
		waitForState(retried, StateType.FAILED);
		ListServerTestSetup.put(HUBReg.Key.USER.subkey(mUser.getmRef().intValue()).mName, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT, Integer.valueOf(10000));
		perform(new RetrySendingAction(), null, "useJobInSession", "true");
		waitForState(retried, StateType.HANDLED_OK);
		assertEquals(1, ListServerTestSetup.mailsTo("dan@example.org", 1).length);
	}

	@Test
	void forwardToAFriendSendsTheReceivedJobToTheFriends() throws Exception {
		logIn("Fritz", true);
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "kim@example.org");
		String id = newJob(null, "Tell your friends", "Forward it: {{*ForwardToFriendURL}}\r\nThanks.", immediately(), null);
		testSend("fay@example.org");
		// the link of the test mail, whose job is not authorized yet: the page posts its test mark, nothing to forward
		assertEquals(0, forward(ListServerTestSetup.mailsTo("fay@example.org", 1)[0], "fay@example.org", "ned@example.org"));
		assertSame(com.mitevik.lui.hosted.subs.action.MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE_DETAILS,
			mSession.mSessionAttrs.get(com.mitevik.lui.hosted.subs.action.MessageDetails.SESSION_KEY));
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		assertEquals(2, forward(ListServerTestSetup.mailsTo("kim@example.org", 1)[0], "kim@example.org", "lea@example.org, max@example.org"));
	}

	@Test
	void recipientsOfAJobThroughAnotherListOfTheDatasetAreNoneOfItsSubscribers() throws Exception {
		logIn("Rosa", true);
		HostedListBase news = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, news, "rob@example.org");
		HostedListBase offers = HostedTestLists.newListInDataset(mSession, "Offers");
		String id = newJob(null, "Hello", "Hello", immediately(), null);
		testSend("tess@example.org");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		HostedListBase sent = job(id).getRecipientsHostedList();
		// the subscribers page of the list the job went to, filtered by its recipients through each list of the dataset
		assertEquals(1, recipientsThrough(sent, sent, id));
		assertEquals(0, recipientsThrough(sent, sent == news ? offers : news, id));
	}

	/** The number of pList's subscribers who got the job through pThrough, as the subscribers page filters them */
	private int recipientsThrough(HostedListBase pList, HostedListBase pThrough, String pID) throws Exception {
		HostedRecipientListSubscribersLeafThroughList subscribers = new HostedRecipientListSubscribersLeafThroughList((HostedRecipientList) pList);
		SubscribersFilterConditionGroup filter = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, subscribers.getUserColumnsInfo());
		filter.add(new SubscribersFilterConditionJobRecipient(Integer.parseInt(pList.getListContainer().getSeqNo()), Integer.parseInt(pThrough.getmSeqNo()),
			pID, null, "Hello", 1, -1, SubscribersFilterConditionJobDeliveryRelated.Activity.RECIPIENT));
		subscribers.applyCustomSearchCondition(filter);
		subscribers.populateResultSetMemoryBuffer(mUser, LUIMain.getBundle(java.util.Locale.US), SubscribersFilterCreateType.NONE);
		return subscribers.getmFilteredResultRowCount();
	}

	/**
	 * The forward link of the received mail: the forward to a friend page of /list, its form posted twice (the
	 * confirmation's yes); the number of friends who got the mail with the message
	 */
	private int forward(MimeMessage pReceived, String pSender, String pFriends) throws Exception {
		String received = ListServerTestSetup.text(pReceived);
		Matcher link = Pattern.compile("forwardToFriend\\.html\\?mContainer=(\\d+)&mOwner=(\\w+)(&test)?&d=(\\w+)").matcher(received);
		assertTrue(link.find(), received);
		ForwardToFriendForm form = new ForwardToFriendForm();
		form.setmContainer(link.group(1));
		form.setmOwner(link.group(2));
		form.setmData(link.group(4));
		form.setmSenderAddress(pSender);
		form.setmAddresses(pFriends);
		form.setmMessage("Look at this");
		ActionMapping mapping = LUITestSession.mapping("message", "forwardToFriend");
		mSession.mParams.clear();
		if (link.group(3) != null)
			mSession.mParams.put(ForwardToFriendAction.TEST_DELIVERY_PARAM, "");
		assertTrue(new ForwardToFriendAction().perform(mapping, form, mSession.request(), null).getPath().startsWith("/message"));
		String[] friends = pFriends.split(", ");
		assertEquals(0, ListServerTestSetup.mailsTo(friends[0], 0).length);
		if (link.group(3) != null)
			return 0;
		form.setmForwardNow(true);
		new ForwardToFriendAction().perform(mapping, form, mSession.request(), null);
		for (String friend : friends) {
			MimeMessage mail = ListServerTestSetup.mailsTo(friend, 1)[0];
			assertEquals("Tell your friends", mail.getSubject());
			assertTrue(ListServerTestSetup.text(mail).contains("Look at this"));
		}
		return friends.length;
	}

	/** An on-demand job (recipients chosen at delivery), test sent and authorized, once its delivery is handled. */
	private String newOnDemandJob(String pSubject, String pText) throws Exception {
		mOnDemandFields = "CODE";
		String id = newJob(null, pSubject, pText, immediately(), null);
		mOnDemandFields = null;
		testSend("tess@example.org", "T-1");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		return id;
	}

	@Test
	void onDemandJobIsDeliveredToTheSubscriberThatItsTokensRequestNames() throws Exception {
		logIn("Olga", true);
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "uma@example.org");
		HostedTestLists.addSubscriber(mSession, list, "vic@example.org");
		String id = newOnDemandJob("Your code", "Code &CODE;");

		// the delivery address of the workflow page: the token with the recipient (recip), URL-encoded as a form posts it
		com.mitevik.lui.form.ExternallyTriggeredActionForm trigger = new com.mitevik.lui.form.ExternallyTriggeredActionForm();
		trigger.setToken(job(id).getmRecipients().getmOnDemandDeliverySettings().mExternalTriggerToken);
		mSession.mParams.clear();
		mSession.mParams.put("recip", java.net.URLEncoder.encode("{\"email\":\"uma@example.org\",\"profile\":{\"CODE\":\"U-7\"}}", "UTF-8"));
		mSession.mBody.reset();
		new ExternallyTriggeredAction().perform(LUITestSession.mapping(), trigger, mSession.request(), mSession.response());
		assertEquals("{\"result\":\"SENT\"}", mSession.mBody.toString());
		assertTrue(ListServerTestSetup.text(ListServerTestSetup.mailsTo("uma@example.org", 1)[0]).contains("Code U-7"));
		assertEquals(0, ListServerTestSetup.mailsTo("vic@example.org", 0).length);

		// the workflow page's "new address" (/onDemandDelivery_createNewToken.action?result=workflow): the old token no
		// longer delivers, the new one does
		com.mitevik.lui.actions2.OnDemandDeliverySettingsAction newAddress = new com.mitevik.lui.actions2.OnDemandDeliverySettingsAction();
		mSession.mParams.clear();
		mSession.mParams.put(com.mitevik.lui.actions2.OnDemandDeliverySettingsAction.RESULT_NAME, "workflow");
		newAddress.setServletRequest(mSession.request());
		assertEquals("workflow", newAddress.createNewToken());
		String oldToken = trigger.getToken();
		assertNotEquals(oldToken, job(id).getmRecipients().getmOnDemandDeliverySettings().mExternalTriggerToken);
		mSession.mParams.put("recip", java.net.URLEncoder.encode("{\"email\":\"vic@example.org\",\"profile\":{\"CODE\":\"V-8\"}}", "UTF-8"));
		for (String token : new String[] {oldToken, job(id).getmRecipients().getmOnDemandDeliverySettings().mExternalTriggerToken}) {
			trigger.setToken(token);
			mSession.mBody.reset();
			new ExternallyTriggeredAction().perform(LUITestSession.mapping(), trigger, mSession.request(), mSession.response());
			assertEquals(token.equals(oldToken) ? "" : "{\"result\":\"SENT\"}", mSession.mBody.toString());
		}
		assertEquals(1, ListServerTestSetup.mailsTo("vic@example.org", 1).length);
	}

	@Test
	void onDemandJobTakesTheCustomDropInValuesOfItsContentAsAnObjectOrAnArray() throws Exception {
		logIn("Otto", true);
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "una@example.org");
		// the user's text drop-in (/dropIns/selectDropIn.do, its form posted with OK)
		ActionMapping mapping = LUITestSession.mapping("explorer", "home", "text", "error");
		assertEquals("text", new SelectDropInAction().perform(mapping, null, mSession.request(), mSession.response()).getName());
		com.mitevik.lui.form.EditDropInTextForm dropIn = (com.mitevik.lui.form.EditDropInTextForm) mSession.mSessionAttrs.get(com.mitevik.lui.form.EditDropInTextForm.NAME);
		dropIn.setmName("Offer");
		dropIn.setmText("none");
		mSession.mParams.clear();
		mSession.mParams.put(EditDropInAction.OK_BUTTON, "OK");
		assertEquals("explorer", new EditDropInAction().perform(mapping, dropIn, mSession.request(), mSession.response()).getName());
		String id = newOnDemandJob("Your offer", "Offer {{Offer}}");

		// the delivery address with the content's drop-in values as a JSON object, then as an array of objects
		com.mitevik.lui.form.ExternallyTriggeredActionForm trigger = new com.mitevik.lui.form.ExternallyTriggeredActionForm();
		trigger.setToken(job(id).getmRecipients().getmOnDemandDeliverySettings().mExternalTriggerToken);
		String[] values = {"{\"dropInName\":\"Offer\",\"dropInValue\":\"O-1\"}", "[{\"dropInName\":\"Offer\",\"dropInValue\":\"A-2\"}]"};
		for (int i = 0; i < values.length; i++) {
			mSession.mParams.clear();
			mSession.mParams.put("recip", java.net.URLEncoder.encode("{\"email\":\"una@example.org\"}", "UTF-8"));
			mSession.mParams.put("content", java.net.URLEncoder.encode("{\"dropInValues\":" + values[i] + "}", "UTF-8"));
			mSession.mBody.reset();
			new ExternallyTriggeredAction().perform(LUITestSession.mapping(), trigger, mSession.request(), mSession.response());
			assertEquals("{\"result\":\"SENT\"}", mSession.mBody.toString());
			String text = ListServerTestSetup.text(ListServerTestSetup.mailsTo("una@example.org", i + 1)[i]);
			assertTrue(text.contains("Offer " + (i == 0 ? "O-1" : "A-2")), text);
		}
	}

	@Test
	void subsetOfAListByAValueTickedInItsDemographicsGetsTheJob() throws Exception {
		logIn("Paula", true);
		HostedListBase list = HostedTestLists.newList(mSession, "CITY");
		HostedTestLists.addSubscriber(mSession, list, "pia@example.org", "Paris");
		HostedTestLists.addSubscriber(mSession, list, "ben@example.org", "Berlin");
		HostedTestLists.addSubscriber(mSession, list, "pat@example.org", "Paris");
		mTickedValue = "Paris";
		String id = newJob(null, "Paris news", "Hello Paris", immediately(), null);
		mTickedValue = null;
		// the job's recipients edited again show the kind and the values chosen
		perform(new SelectJobDetailAction(), null, "detail", "editRecipients");
		SimpleHostedRecipientsForm again = (SimpleHostedRecipientsForm) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		assertSame(HostedListFilteredSubsetType.CUSTOM, again.getSubsetType());
		assertTrue(again.getAdditionalSubsetDescription(again.getSubsetType(), false, false, null).contains("CITY is \"Paris\""));
		testSend("tess@example.org");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		assertEquals("Paris news", ListServerTestSetup.mailsTo("pia@example.org", 1)[0].getSubject());
		assertEquals("Paris news", ListServerTestSetup.mailsTo("pat@example.org", 1)[0].getSubject());
		assertEquals(0, ListServerTestSetup.mailsTo("ben@example.org", 0).length);
	}

	@Test
	void jobFromTheValuesCheckedInTheDemographicsByOneFieldReachesTheirSubscribers() throws Exception {
		logIn("Lena", true);
		HostedListBase list = HostedTestLists.newList(mSession, "CITY");
		for (String[] subscriber : new String[][] {{"bert", "Berlin"}, {"bea", "Berlin"}, {"paul", "Paris"}, {"rita", "Rome"}})
			HostedTestLists.addSubscriber(mSession, list, subscriber[0] + "@example.org", subscriber[1]);
		// the list's demographics by one field (their entry shows the breakdown), Berlin and Paris checked, a mail job
		SingleFieldDemographicsReportAction report = demographics();
		assertEquals("input", report.dispatchToInput());
		report = demographics();
		assertEquals("pieChart", report.reloadPieChart());
		java.util.List<String> values = report.getModel().getColumnValueDistribution().stream().map(group -> group.mProfileValue).toList();
		report = demographics();
		report.getModel().setSelectedResultValueIndexes(new int[] {values.indexOf("Berlin"), values.indexOf("Paris")});
		report.getModel().setCreateType(DemographicsReportCreateType.MAIL_JOB.name());
		assertEquals("redirectToCreateMailJobPage", report.execute());
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobFromSubscriberDemographicsReport();
		create.createJob();
		String id = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		details("City news", "News of &CITY;", immediately());
		testSend("tess@example.org", "Lyon");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		for (String checked : new String[] {"bert", "bea", "paul"})
			assertEquals(1, ListServerTestSetup.mailsTo(checked + "@example.org", 1).length);
		assertEquals(0, ListServerTestSetup.mailsTo("rita@example.org", 0).length);
	}

	/** A request to the demographics by one field (SingleFieldDemographicsReportAction, its view data in the session) */
	private SingleFieldDemographicsReportAction demographics() {
		SingleFieldDemographicsReportAction action = new SingleFieldDemographicsReportAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	@Test
	void followUpOfAJobNotSentYetTakesTheRespondersOfItsMail() throws Exception {
		LUITestSession.addUser("Pia");
		mSession.logIn("Pia");
		mUser = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);
		HostedTestLists.newList(mSession);
		String source = newJob(null, "First", "First", null, null);
		// the create menu's follow-up item keeps the session's job as the source, its create dialog makes the job
		mSession.mSessionAttrs.put(MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY, job(source));
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewFollowUpJob();
		create.getModel().setTitle("Second");
		create.createJob();
		MailJob followUp = (MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY);
		assertEquals(RecipientsType.JOB_RESPONSE, followUp.getRecipientsType());
		assertTrue(followUp.getmOuterRecipients().ismComplete());
	}

	@Test
	void viewInBrowserLinkOfADeliveredMailShowsItWithTheRecipientsValues() throws Exception {
		// a tracked job (the tracker beside the HUB), whose view in the browser counts as an open
		com.mitevik.trk.TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), com.mitevik.hub.RegistryHub.getMainRegistry());
		mTracked = true;
		String id = newJob("Vera", "Today", "Hi &NAME; in &CITY;\r\nOnline: {{*ViewInBrowserURL}}\r\n", immediately(),
			"EMAIL,NAME,CITY\nval@example.org,Val,Paris\nwes@example.org,Wes,Rome\n");
		mTracked = false;
		testSend("tess@example.org", "Tess", "Lyon");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		String mail = ListServerTestSetup.text(ListServerTestSetup.mailsTo("val@example.org", 1)[0]);
		// the tracked link, through the tracker to the page
		Matcher click = Pattern.compile("/trk/clickp\\?(\\S+)").matcher(mail);
		assertTrue(click.find() && !mail.contains(":::"), mail);
		com.mitevik.trk.servlet.ClickThroughServlet tracker = new com.mitevik.trk.servlet.ClickThroughServlet();
		tracker.init(com.mitevik.trk.TRKTestStarter.config("enhancedParameterPassing", "true"));
		com.mitevik.trk.TRKTestStarter.Response redirect = new com.mitevik.trk.TRKTestStarter.Response();
		tracker.doGet(com.mitevik.trk.TRKTestStarter.request(click.group(1)), redirect.proxy());
		Matcher link = Pattern.compile("(/[^/?\\s]+/[^/?\\s]+\\.vib)\\?(\\S+)").matcher(String.valueOf(redirect.mLocation));
		assertTrue(link.find(), redirect.mLocation);
		// the link's page, as /list hands *.vib to the servlet
		mSession.mServletPath = link.group(1);
		mSession.mQueryString = link.group(2);
		mSession.mParams.clear();
		new com.mitevik.lui.servlet.ViewInBrowserServlet().doGet(mSession.request(), mSession.response());
		assertTrue(mSession.mBody.toString().contains("Hi Val in Paris<br/>"), mSession.mBody.toString());
		try (java.sql.Connection c = LUIMain.getMainDBConnection();
				java.sql.PreparedStatement opens = c.prepareStatement("select count(*) from " + com.mitevik.lui.db.tables.EventsTable.name() + " where job_ref=? and event_type=?")) {
			opens.setInt(1, job(id).getmTrackerJobRef());
			opens.setByte(2, com.mitevik.trk.store.EventType.OPEN_UP.mCode);
			int n = 0;
			for (int i = 0; i < 100 && n == 0; i++, Thread.sleep(100)) {
				c.commit();
				try (java.sql.ResultSet rs = opens.executeQuery()) {
					n = rs.next() ? rs.getInt(1) : 0;
				}
			}
			assertEquals(1, n);
		}
	}

	@Test
	void contentViewOfAJobShowsItsOwnContentAfterAnotherJobsContentStep() throws Exception {
		String b = newJob("Xena", "Beta", "Beta text", null, "EMAIL\nann@example.org\n");
		String a = newJob(null, "Alpha", "Alpha text", null, "EMAIL\nann@example.org\n");
		// A's content open in a second window of the same user: A's content step here shows that lock
		LUITestSession other = new LUITestSession();
		other.logIn("Xena");
		open(other, a);
		other.mParams.put("detail", "editContent");
		assertEquals("editContent", new SelectJobDetailAction().perform(LUITestSession.mapping("editContent"), null, other.request(), other.response()).getName());
		// that window's content step again: its own lock, so the editor again
		assertEquals("editContent", new SelectJobDetailAction().perform(LUITestSession.mapping("editContent", "viewContent"), null, other.request(), other.response()).getName());
		perform(new SelectJobDetailAction(), null, "detail", "editContent");
		assertTrue(SetContentAction.getContentForm(mSession.session()).isContentEditLockActiveInOtherBrowserSession());
		// B opened and its content viewed: B's subject and text, and no lock of A
		open(mSession, b);
		assertEquals("viewContent", perform(new SelectJobDetailAction(), null, "detail", "viewContent"));
		com.mitevik.lui.form.ContentBaseForm view = SetContentAction.getContentForm(mSession.session());
		assertEquals("Beta text", ((PlainContentForm) view).getmText());
		assertEquals("Beta", view.getmSubject());
		assertFalse(view.isContentEditLockActiveInOtherBrowserSession());
	}

	@Test
	void deliveredJobsCurrentLandingPageEditedShowsThroughTheMailsLinkAndItsNewLinkCountsAClick() throws Exception {
		com.mitevik.trk.TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), com.mitevik.hub.RegistryHub.getMainRegistry());
		mTracked = true;
		String id = newJob("Lara", "Garden", "Garden", immediately(), "EMAIL\nlia@example.org\n");
		mTracked = false;
		// HTML from the template gallery, linking the second of two landing pages
		perform(new SelectJobDetailAction(), null, "detail", "editContent");
		perform(new SetPlainContentAction(), SetContentAction.getContentForm(mSession.session()), SetContentAction.TEMPLATE_GALLERY, "");
		com.mitevik.lui.actions2.TemplateGalleryAction gallery = new com.mitevik.lui.actions2.TemplateGalleryAction();
		gallery.setServletRequest(mSession.request());
		gallery.setServletResponse(mSession.response());
		gallery.getModel();
		assertEquals("input", gallery.prepareForEdit());
		gallery.getModel().setGalleryType_String("EMPTY");
		assertEquals("success", gallery.saveContent());
		com.mitevik.lui.form.HTMLContentForm html = (com.mitevik.lui.form.HTMLContentForm) SetContentAction.getContentForm(mSession.session());
		html.setmSubject("Garden");
		html.setmContentEditBuffer("<p><a href=\"http://download/?L-Soft.Landing.Page:1/\">Read more</a></p>");
		html.setmHTMLInWidgetFormat(html.getmContentEditBuffer());
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.SHOW_LANDING_PAGES, "true");
		html.setmContentEditBuffer("<p>Spring</p>");
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.SET_LANDING_PAGE, "new");
		html.setmContentEditBuffer("<p>Roses</p>");
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		testSend("tess@example.org", "Tess");
		authorize();
		waitForState(id, StateType.HANDLED_OK);

		// its content (the overview's link), its landing pages' tab, the current page's edit (selectlp): that page only
		assertEquals("viewContent", perform(new SelectJobDetailAction(), null, "detail", "viewContent"));
		perform(new SwitchContentViewAction(), SetContentAction.getContentForm(mSession.session()), SetContentAction.SHOW_LANDING_PAGES, "true");
		assertEquals("editContent", perform(new SelectJobDetailAction(), null, "detail", "editContent", SelectJobDetailAction.SELECT_CURRENT_LANDING_PAGE, ""));
		html = (com.mitevik.lui.form.HTMLContentForm) SetContentAction.getContentForm(mSession.session());
		assertTrue(html.isLandingPageEditOfDeliveredJob() && html.getmLandingPages().getCurrentPageID() == 1);
		html.setmContentEditBuffer("<p>Roses and lilies: <a href=\"http://www.example.com/lilies\">see them</a></p>");
		perform(new SetHTMLContentAction(), html, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		assertEquals("<p>Spring</p>", job(id).getmContent().getmLandingPages().getPage(0).htmlCode());
		// the page's edit in a second window, while this one holds it: the view of that page with the lock, then taken over
		LUITestSession other = new LUITestSession();
		other.logIn("Lara");
		open(other, id);
		other.mParams.put("detail", "viewContent");
		new SelectJobDetailAction().perform(LUITestSession.mapping("viewContent"), null, other.request(), other.response());
		other.mParams.put("detail", "editContent");
		other.mParams.put(SelectJobDetailAction.SELECT_CURRENT_LANDING_PAGE, "");
		for (String forward : new String[] {"viewContent", "editContent"}) {
			assertEquals(forward, new SelectJobDetailAction().perform(LUITestSession.mapping("viewContent", "editContent"), null, other.request(), other.response()).getName());
			assertEquals(1, SetContentAction.getContentForm(other.session()).getmLandingPages().getCurrentPageID());
			other.mParams.put(SelectJobDetailAction.STEAL_EDIT_LOCK, "true");
		}

		// the mail's link (through the tracker) shows the new text, whose link is tracked and counts a click
		com.mitevik.trk.servlet.ClickThroughServlet tracker = new com.mitevik.trk.servlet.ClickThroughServlet();
		tracker.init(com.mitevik.trk.TRKTestStarter.config("enhancedParameterPassing", "true"));
		Matcher link = Pattern.compile("/trk/clickp\\?([^\"\\s>]+)").matcher(ListServerTestSetup.text(ListServerTestSetup.mailsTo("lia@example.org", 1)[0]));
		assertTrue(link.find());
		com.mitevik.trk.TRKTestStarter.Response redirect = new com.mitevik.trk.TRKTestStarter.Response();
		tracker.doGet(com.mitevik.trk.TRKTestStarter.request(link.group(1).replace("&amp;", "&")), redirect.proxy());
		String page = landingPage(redirect.mLocation);
		assertTrue(page.contains("Roses and lilies"), page);
		Matcher lilies = Pattern.compile("/trk/click\\?([^\"]+)\">see them").matcher(page);
		assertTrue(lilies.find(), page);
		redirect = new com.mitevik.trk.TRKTestStarter.Response();
		tracker.doGet(com.mitevik.trk.TRKTestStarter.request(lilies.group(1)), redirect.proxy());
		assertEquals("http://www.example.com/lilies", redirect.mLocation);
		Thread importer = new Thread(() -> new com.mitevik.lui.report.TrackingDataImporter(-1, (short) -1).importEvents());
		importer.setDaemon(true);
		importer.start();
		com.mitevik.lui.report.model.ZLinkInfo added = job(id).getContentVariants().getTrackedLinks(0).stream().filter(l -> l.mUrl.equals("http://www.example.com/lilies")).findFirst().get();
		int clicks = 0;
		for (int i = 0; i < 300 && clicks == 0; i++, Thread.sleep(100))
			clicks = new com.mitevik.lui.report.model.ClickRates(job(id), mSession.session()).getUniqueClicksForLink(added);
		assertEquals(1, clicks);
	}

	/** The job list's open link of a job (jobList_selectMailJobAndRedirectToWorkflow) in the session */
	private static void open(LUITestSession pSession, String pID) throws Exception {
		com.mitevik.lui.actions2.JobListAction open = new com.mitevik.lui.actions2.JobListAction();
		pSession.mParams.clear();
		open.setServletRequest(pSession.request());
		open.setSelectedJobID(pID);
		assertEquals("workflow", open.selectMailJobAndRedirectToWorkflow());
	}

	/** The landing page at the URL, as /list hands /lp/ to LandingPageServlet */
	private String landingPage(String pURL) throws Exception {
		mSession.mParams.clear();
		mSession.mQueryString = pURL.substring(pURL.indexOf('?') + 1);
		for (String pair : mSession.mQueryString.split("&"))
			mSession.mParams.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		javax.servlet.http.HttpServletRequest request = mSession.request();
		mSession.mBody.reset();
		new com.mitevik.lui.servlet.LandingPageServlet().doGet((javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
				case "getPathInfo" -> pURL.substring(pURL.indexOf("/lp/") + 3, pURL.indexOf('?'));
				case "getRequestURL" -> new StringBuffer(pURL.substring(0, pURL.indexOf('?')));
				default -> m.invoke(request, a);
			}), mSession.response());
		return mSession.mBody.toString();
	}

	@Test
	void clicksTabOfADeliveredJobCountsEachLinkAlsoInTheCSV() throws Exception {
		// a tracked job with three links to a list of two; Gus follows the first two links of his mail, Hal the first
		com.mitevik.trk.TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), com.mitevik.hub.RegistryHub.getMainRegistry());
		logIn("Clio", true);
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "gus@example.org");
		HostedTestLists.addSubscriber(mSession, list, "hal@example.org");
		mTracked = true;
		String id = newJob(null, "Links", "A http://www.example.com/a\r\nB http://www.example.com/b\r\nC http://www.example.com/c\r\n", immediately(), null);
		mTracked = false;
		testSend("tom@example.org");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		com.mitevik.trk.servlet.ClickThroughServlet click = new com.mitevik.trk.servlet.ClickThroughServlet();
		click.init(com.mitevik.trk.TRKTestStarter.config());
		for (String[] reader : new String[][] {{"gus", "2"}, {"hal", "1"}}) {
			Matcher link = Pattern.compile("/trk/click\\?(ref=\\S+)").matcher(ListServerTestSetup.text(ListServerTestSetup.mailsTo(reader[0] + "@example.org", 1)[0]));
			for (int i = 0; i < Integer.parseInt(reader[1]); i++) {
				assertTrue(link.find());
				click.doGet(com.mitevik.trk.TRKTestStarter.request(link.group(1)), new com.mitevik.trk.TRKTestStarter.Response().proxy());
			}
		}
		imported(id, 3);
		// the clicks tab of the job's pane (as the notifications' links select it, the pane includes it), its CSV and the
		// subscribers behind a link
		mSession.mParams.clear();
		mSession.mParams.put(com.mitevik.lui.actions2.ExplorerNavigationAction.JOB_ID_PARAM, id);
		mSession.mParams.put(com.mitevik.lui.actions2.ExplorerNavigationAction.JOB_TAB_PARAM, "detailsReport");
		com.mitevik.lui.actions2.ExplorerNavigationAction select = new com.mitevik.lui.actions2.ExplorerNavigationAction();
		select.setServletRequest(mSession.request());
		select.setServletResponse(mSession.response());
		select.selectJob();
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String pane = NetUtil.getResultFromJSP("/JSP/explorer/jobs/jobClicksReport.jsp", null, mSession.request(), LUIMain.getContext(), null);
		for (String row : new String[] {"/a&#34;</td><td>2</td><td>2</td><td>100.0 %", "/b&#34;</td><td>1</td><td>1</td><td>50.0 %", "/c&#34;</td><td>0</td><td>0</td><td>0.0 %"})
			assertTrue(pane.contains(row), pane);
		mSession.mParams.clear();
		mSession.mParams.put(com.mitevik.lui.servlet.DownloadServlet.PARAM_DOWNLOAD_TYPE, "REPORT_RESULT");
		mSession.mParams.put(com.mitevik.lui.servlet.DownloadServlet.PARAM_DOWNLOAD_FORMAT, "csv");
		// also after a report's details were shown (the report pane's active tab 2)
		com.mitevik.lui.preferences.PreferencesUser.getFromSession(mSession.session()).putDefaultEntry(com.mitevik.lui.preferences.PreferencesUser.Key.REPORT__ACTIVE_TAB, 2);
		mSession.mBody.reset();
		new com.mitevik.lui.servlet.DownloadServlet().doGet(mSession.request(), mSession.response());
		java.util.zip.ZipInputStream csv = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(mSession.mBody.toByteArray()));
		csv.getNextEntry();
		String rows = new String(csv.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(rows.contains("/a\"\",\"100.0 %\",\"2\",\"2\",\"2\"") && rows.contains("/b\"\",\"50.0 %\",\"2\",\"1\",\"1\""), rows);
		Matcher source = Pattern.compile("dataSourceId=([^\"]+)\">").matcher(pane);
		assertTrue(source.find());
		com.mitevik.lui.actions2.JobOverviewReportAction subscribers = new com.mitevik.lui.actions2.JobOverviewReportAction();
		subscribers.setServletRequest(mSession.request());
		subscribers.setServletResponse(mSession.response());
		subscribers.setDataSourceId(java.net.URLDecoder.decode(source.group(1), "UTF-8"));
		assertEquals("redirectToView", subscribers.showSubscribersForClicksReportDataSource());
	}

	@Test
	void publicViewInBrowserAddressOfADeliveredJobCountsItsViewsInThePublishingReport() throws Exception {
		// a delivered tracked job with its view in the browser; its pane switches the public address on
		com.mitevik.trk.TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), com.mitevik.hub.RegistryHub.getMainRegistry());
		mTracked = true;
		String id = newJob("Publius", "Public", "Hi &NAME;!\r\nOnline: {{*ViewInBrowserURL}}\r\n", immediately(), "EMAIL,NAME\nquin@example.org,Quin\n");
		mTracked = false;
		testSend("tyra@example.org", "Tyra");
		authorize();
		waitForState(id, StateType.HANDLED_OK);
		mSession.mSessionAttrs.put(MailJob.SESSION_KEY, job(id));
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		Matcher address = Pattern.compile("(/[^/?\\s]+/[^/?\\s]+\\.vib)\\?id=([^\"&]+)").matcher(publicView("true"));
		assertTrue(address.find(), mSession.mBody.toString());
		// two views through it, in no session: the mail without a recipient's values
		for (int i = 0; i < 2; i++) {
			LUITestSession visitor = new LUITestSession();
			visitor.mServletPath = address.group(1);
			visitor.mParams.put(com.mitevik.lui.servlet.ViewInBrowserServlet.ID_PARAM, java.net.URLDecoder.decode(address.group(2), "UTF-8"));
			new com.mitevik.lui.servlet.ViewInBrowserServlet().doGet(visitor.request(), visitor.response());
			assertTrue(visitor.mBody.toString().contains("Hi ...!"), visitor.mBody.toString());
		}
		// its publishing tab and PDF count them; then the address is switched off
		String tab = NetUtil.getResultFromJSP("/JSP/explorer/jobs/downloadSocialMediaPublishingReportPDFRenderer.jsp", null, mSession.request(), LUIMain.getContext(), null);
		assertTrue(tab.contains("Public view</td><td>2</td>"), tab);
		mSession.mParams.clear();
		mSession.mParams.put(com.mitevik.lui.servlet.DownloadServlet.PARAM_DOWNLOAD_TYPE, "SOCIAL_MEDIA_PUBLISHING_REPORT");
		mSession.mBody.reset();
		new com.mitevik.lui.servlet.DownloadServlet().doGet(mSession.request(), mSession.response());
		try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(mSession.mBody.toByteArray())) {
			String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Public view 2"), text);
		}
		assertTrue(publicView("false").contains("Switch it on"), mSession.mBody.toString());
		assertFalse(job(id).isAtLeastOnePublicViewInBrowserUrlEnabled());
	}

	/** The pane's switch of the public view-in-browser address (/publicViewInBrowserURL.do); its answer */
	private String publicView(String pEnable) throws Exception {
		mSession.mParams.clear();
		mSession.mParams.put(PublicViewInBrowserURLAjaxAction.PARAM_PUBLISH_MEDIA_REF, "499");
		mSession.mParams.put(PublicViewInBrowserURLAjaxAction.PARAM_ENABLE, pEnable);
		mSession.mServletPath = "/publicViewInBrowserURL.do";
		mSession.mBody.reset();
		javax.servlet.http.HttpServletResponse answer = mSession.response();
		new PublicViewInBrowserURLAjaxAction().perform(new ActionMapping(), null, mSession.request(), answer);
		answer.getWriter().flush();
		return mSession.mBody.toString();
	}

	/** Until LUI has taken the job's events from the tracker (its importer, as TrackingEventManager starts it every minute) */
	private static void imported(String pID, int pCount) throws Exception {
		Thread importer = new Thread(() -> new com.mitevik.lui.report.TrackingDataImporter(-1, (short) -1).importEvents());
		importer.setDaemon(true);
		importer.start();
		try (java.sql.Connection c = LUIMain.getMainDBConnection();
				java.sql.PreparedStatement count = c.prepareStatement("select count(*) from " + com.mitevik.lui.db.tables.EventsTable.name() + " where job_ref=?")) {
			count.setInt(1, job(pID).getmTrackerJobRef());
			for (int i = 0, n = 0; i < 300 && n < pCount; i++, Thread.sleep(100)) {
				c.commit();
				try (java.sql.ResultSet rs = count.executeQuery()) {
					n = rs.next() ? rs.getInt(1) : 0;
				}
			}
		}
	}

	@Test
	void testRecipientsSavedAsAFileHaveTheHeaderInLineWithTheRowsWhenTheFirstHostedColumnIsDerived() throws Exception {
		logIn("Dora", false);
		// hosted columns DOMAIN (derived), EMAIL and NAME
		com.mitevik.lui.hosted.model.it019.UserColumns columns = new com.mitevik.lui.hosted.model.it019.UserColumns();
		com.mitevik.lui.hosted.model.it019.UserColumnDefinition domain = column("DOMAIN", com.mitevik.lui.hosted.model.it019.UserColumnDataType.STRING);
		domain.setmDerivationRule(new com.mitevik.lui.hosted.model.it030.DerivationRuleFormulaBased());
		columns.addElementForEdit(domain);
		columns.addElementForEdit(column("EMAIL", com.mitevik.lui.hosted.model.it019.UserColumnDataType.STRING));
		columns.addElementForEdit(column("NAME", com.mitevik.lui.hosted.model.it019.UserColumnDataType.STRING));
		assertEquals(java.util.List.of("\"EMAIL\",\"NAME\"", "\"tess@example.org\",\"Tess\""), downloadedTestRecipients(columns, "example.org", "tess@example.org", "Tess"));
	}

	@Test
	void testRecipientsSavedAsAFileKeepTheNumberOfANumberColumn() throws Exception {
		logIn("Nora", false);
		com.mitevik.lui.hosted.model.it019.UserColumns columns = new com.mitevik.lui.hosted.model.it019.UserColumns();
		columns.addElementForEdit(column("EMAIL", com.mitevik.lui.hosted.model.it019.UserColumnDataType.STRING));
		columns.addElementForEdit(column("SCORE", com.mitevik.lui.hosted.model.it019.UserColumnDataType.LONG));
		// the number as the page's check (TestRecipientsForm.validateForm) leaves it before the download
		assertEquals(java.util.List.of("\"EMAIL\",\"SCORE\"", "\"tess@example.org\",\"5\""), downloadedTestRecipients(columns, "tess@example.org", 5L));
	}

	private static com.mitevik.lui.hosted.model.it019.UserColumnDefinition column(String pName, com.mitevik.lui.hosted.model.it019.UserColumnDataType pType) {
		return new com.mitevik.lui.hosted.model.it019.UserColumnDefinition(pName, pName, pType, com.mitevik.lui.hosted.model.it019.UserColumnInputType.OPTIONAL);
	}

	/** The lines of the test send page's "Save as a file" (the download its redirect goes to) for one test recipient of the hosted columns */
	private java.util.List<String> downloadedTestRecipients(com.mitevik.lui.hosted.model.it019.UserColumns pColumns, Object... pValues) throws Exception {
		TestRecipientsForm form = new TestRecipientsForm();
		form.setmHostedObjectUserColumns(pColumns);
		TestSendInfo.HostedRecipientAwareVectorBean row = new TestSendInfo.HostedRecipientAwareVectorBean(pValues.length);
		row.addAll(java.util.List.of(pValues));
		form.getmTestRecipients().add(row);
		form.setmDownloadEncoding("UTF-8");
		mSession.mSessionAttrs.put(TestRecipientsForm.NAME, form);
		mSession.mParams.clear();
		mSession.mParams.put(com.mitevik.lui.servlet.DownloadServlet.PARAM_DOWNLOAD_TYPE, "TEST_RECIPIENTS");
		javax.servlet.http.HttpServletRequest request = mSession.request();
		mSession.mBody.reset();
		new com.mitevik.lui.servlet.DownloadServlet().doGet((javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getPathInfo") ? "/testRecipients.zip" : m.invoke(request, a)), mSession.response());
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(mSession.mBody.toByteArray()));
		zip.getNextEntry();
		return new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).lines().toList();
	}

	@Test
	void followUpToTheRespondersGoesToThoseWhoReactedToTheMail() throws Exception {
		// the tracker beside the HUB, where the tracked job is registered and its clicks are counted
		com.mitevik.trk.TRKTestStarter.startBesideHub(LUIMain.determineTrackerRMIPort(), com.mitevik.hub.RegistryHub.getMainRegistry());
		mTracked = true;
		String source = newJob("Rita", "Shoes", "Size &SHOE; for &NAME;\r\nShop: http://www.example.com/shoes\r\n", immediately(),
			"EMAIL,NAME,SHOE\nrex@example.org,Rex,42\nrod@example.org,Rod,44\nroy@example.org,Roy,40\n");
		mTracked = false;
		testSend("tess@example.org", "Tess", "38");
		authorize();
		waitForState(source, StateType.HANDLED_OK);
		// Rex and Roy follow the tracked link of their mail
		com.mitevik.trk.servlet.ClickThroughServlet click = new com.mitevik.trk.servlet.ClickThroughServlet();
		click.init(com.mitevik.trk.TRKTestStarter.config());
		for (String reader : new String[] {"rex", "roy"}) {
			Matcher link = Pattern.compile("/trk/click\\?(ref=\\S+)").matcher(ListServerTestSetup.text(ListServerTestSetup.mailsTo(reader + "@example.org", 1)[0]));
			assertTrue(link.find());
			click.doGet(com.mitevik.trk.TRKTestStarter.request(link.group(1)), new com.mitevik.trk.TRKTestStarter.Response().proxy());
		}
		// until LUI has taken the two events from the tracker
		imported(source, 2);

		// the job menu's follow-up to "those who viewed the message", which their events make responders (SHOE, an
		// additional field of the file, is in no recipient profile)
		mSession.mSessionAttrs.put(MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY, job(source));
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewFollowUpJob();
		create.getModel().setTitle("Thanks");
		create.getModel().setActivityOnMessage_String("VIEW");
		create.createJob();
		String followUp = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		perform(new SelectJobDetailAction(), null, "detail", "editContent");
		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(mSession.session());
		content.setmSubject("Thanks");
		content.setmContentEditBuffer("Thanks, &NAME;");
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		perform(new SelectJobDetailAction(), null, "detail", "editSchedule");
		ScheduleInfoForm schedule = (ScheduleInfoForm) mSession.mSessionAttrs.get(ScheduleInfoForm.NAME);
		schedule.setmScheduleType_Page("IMMEDIATELY");
		perform(new ScheduleSendingAction(), schedule, ScheduleSendingAction.OK_BUTTON, "OK");
		testSend("tess@example.org", "Tess");
		authorize();
		waitForState(followUp, StateType.HANDLED_OK);
		assertEquals("Thanks, Rex", ListServerTestSetup.text(ListServerTestSetup.mailsTo("rex@example.org", 2)[1]).trim());
		assertEquals("Thanks, Roy", ListServerTestSetup.text(ListServerTestSetup.mailsTo("roy@example.org", 2)[1]).trim());
		assertEquals(1, ListServerTestSetup.mailsTo("rod@example.org", 0).length);

		// an A/B split job to them: its recipients page switched to the responders of an earlier job, the job's ID
		// (the page's reload) and "those who viewed the message", on to the finish
		com.mitevik.lui.actions2.CreateABSplitJobAction createAB = new com.mitevik.lui.actions2.CreateABSplitJobAction();
		createAB.setServletRequest(mSession.request());
		createAB.setServletResponse(mSession.response());
		createAB.getModel();
		createAB.prepareForNewJobWithDefaultRecipients();
		createAB.createJob();
		com.mitevik.lui.model.it019.ABSplitJob ab = (com.mitevik.lui.model.it019.ABSplitJob) mSession.mSessionAttrs.get(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
		mSession.mSessionAttrs.remove(MailJob.SESSION_KEY);
		perform(new SelectABSplitJobDetailAction(), null, SelectABSplitJobDetailAction.DETAIL, SelectABSplitJobDetailAction.Detail.EDIT_RECIPIENTS.name());
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("jobResponse");
		assertEquals("recipientsJobResponse", perform(new SimpleHostedRecipientsRecipientsWizardAction(), hosted, "currentPage", "source", "switchRecipientsType", ""));
		com.mitevik.lui.recipients.form.JobResponseRecipientsForm responders = (com.mitevik.lui.recipients.form.JobResponseRecipientsForm) mSession.mSessionAttrs.get(com.mitevik.lui.recipients.form.JobResponseRecipientsForm.NAME);
		responders.getSourceJobEventConditions().setJobID(source);
		com.mitevik.lui.recipients.action.jobResponse.JobResponseRecipientsWizardAction wizard = new com.mitevik.lui.recipients.action.jobResponse.JobResponseRecipientsWizardAction();
		perform(wizard, responders, "currentPage", "source", com.mitevik.lui.recipients.action.jobResponse.SourcePage.RELOAD_SOURCE_PAGE, "");
		mSession.mRequestAttrs.remove("doAjax");
		responders.getSourceJobEventConditions().setActivityOnMessage_String("VIEW");
		for (String page : new String[] {"source", "sourceDetails", "advancedSettings", "summary"})
			perform(wizard, responders, "currentPage", page, "next", "");
		// its recipients split among the variants, as the sending of a variant does once they are all authorized
		try (com.mitevik.lib.util.Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			ab.initFinalRecipients(mUser);
		}
		assertEquals(2, ((com.mitevik.lui.recipients.model.it019.ABSplitRecipients) ab.getmRecipients()).getFinalRecipientsCount());
	}

	/**
	 * A new job of the session's user (a new user logged in first if a name is given) with its recipients from the CSV
	 * file, its plain text content, its sender and, unless null, its schedule (the schedule page's fields)
	 */
	private String newJob(String pUser, String pSubject, String pText, java.util.Map<String, String> pSchedule, String pCSV) throws Exception {
		if (pUser != null)
			logIn(pUser, true);
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle(pSubject);
		create.createJob();
		String id = ((MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();

		perform(new SelectJobDetailAction(), null, "detail", "editRecipients");
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		if (pCSV == null) {
			// recipients: the user's list, chosen in the hosted recipients wizard
			com.mitevik.lib.gui.TreeViewTree tree = ((SimpleHostedRecipientsForm) hosted).getTreeViewState(null).getmTree();
			String node = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
			SimpleHostedRecipientsRecipientsWizardAction wizard = new SimpleHostedRecipientsRecipientsWizardAction();
			perform(wizard, hosted, "currentPage", "source", "action", "select", "node", node);
			if (mTickedValue != null) {
				// a subset of the subscribers (source page), those of demographic values (source details page, whose submit
				// opens the demographics by one field as /lui's struts-config maps it), the value ticked there applied
				((SimpleHostedRecipientsForm) hosted).getSubsetSelection().setSubsetSelectionType_Page("ADVANCED_SEARCH");
				assertEquals("sourceDetails", perform(wizard, hosted, "currentPage", "source", "next", ""));
				((SimpleHostedRecipientsForm) hosted).setmSelectedSubscriberSubsetKey("CUSTOM");
				mSession.mParams.clear();
				mSession.mParams.put("currentPage", "sourceDetails");
				mSession.mParams.put(SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP, "");
				assertEquals("editDemographicsCondition", wizard.perform(StrutsConfigMappings.mapping("/recipients/simpleHosted/navigate"), hosted,
					mSession.request(), mSession.response()).getName());
				SingleFieldDemographicsReportAction report = demographics();
				SingleFieldDemographicsReportViewData values = report.getModel();
				assertEquals("pieChart", report.reloadPieChart());
				for (int i = 0; i < values.getColumnValueDistribution().size(); i++)
					if (mTickedValue.equals(values.getColumnValueDistribution().get(i).mProfileValue))
						values.setSelectedResultValueIndexes(new int[] {i});
				assertEquals("redirectToSimpleHostedRecipientsSourceDetailsPage", report.execute());
				assertEquals("advancedSettings", perform(wizard, hosted, "currentPage", "sourceDetails", "next", ""));
				perform(wizard, hosted, "currentPage", "advancedSettings", "next", "");
			} else if (mOnDemandFields == null) {
				perform(wizard, hosted, "currentPage", "source", "next", "");
				perform(wizard, hosted, "currentPage", "advancedSettings", "next", "");
			} else {
				// a subset of the subscribers (source page), those chosen at delivery (source details page) with further
				// merge fields (recipient details page)
				((SimpleHostedRecipientsForm) hosted).getSubsetSelection().setSubsetSelectionType_Page("ADVANCED_SEARCH");
				assertEquals("sourceDetails", perform(wizard, hosted, "currentPage", "source", "next", ""));
				((SimpleHostedRecipientsForm) hosted).setmSelectedSubscriberSubsetKey("ON_DEMAND");
				assertEquals("recipientDetails", perform(wizard, hosted, "currentPage", "sourceDetails", "next", ""));
				((SimpleHostedRecipientsForm) hosted).setmOnDemandMergeFields_String(mOnDemandFields);
				assertEquals("summary", perform(wizard, hosted, "currentPage", "recipientDetails", "next", ""));
			}
			perform(wizard, hosted, "currentPage", "summary", "next", "");
		} else {
		// recipients: the type switch to a CSV file, the file's upload, its columns, the wizard's finish
		hosted.setmRecipientsType_Page("csv");
		perform(new SimpleHostedRecipientsRecipientsWizardAction(), hosted, "currentPage", "source", "switchRecipientsType", "");
		CSVListRecipientsForm csv = (CSVListRecipientsForm) mSession.mSessionAttrs.get(CSVListRecipientsForm.NAME);
		CSVListRecipientsWizardAction wizard = new CSVListRecipientsWizardAction();
		perform(wizard, csv, "currentPage", "source", "selectCSVFile", "");
		File upload = File.createTempFile("recipients", ".csv");
		Files.writeString(upload.toPath(), pCSV);
		SelectCSVFileAction select = new SelectCSVFileAction();
		select.setServletRequest(mSession.request());
		select.getModel();
		select.prepareForRecipients();
		select.getModel().setUploadedFile(upload);
		select.getModel().setUploadedFileFileName("recipients.csv");
		select.selectFile();
		waitForProgress();
		perform(wizard, csv, "currentPage", "sourceDetails", "next", "");
		perform(wizard, csv, "currentPage", "recipientDetails", "next", "");
		waitForProgress();
		if (mStaggered) {
			// the advanced settings page's staggered sending: blocks of 1000, two hours apart
			StaggeredSendingSettingsAction blocks = new StaggeredSendingSettingsAction();
			blocks.setServletRequest(mSession.request());
			blocks.getModel();
			blocks.prepareForCSVListRecipients();
			blocks.getModel().setStaggeringEnabled(true);
			blocks.getModel().setBlockSize("1000");
			blocks.getModel().setWaitingTime("120");
			assertEquals("success", blocks.save());
		}
		perform(wizard, csv, "currentPage", "advancedSettings", "next", "");
		perform(wizard, csv, "currentPage", "summary", "next", "");
		}
		details(pSubject, pText, pSchedule);
		return id;
	}

	/** The job's plain text content, tracking, sender and, unless null, its schedule (the schedule page's fields) */
	private void details(String pSubject, String pText, java.util.Map<String, String> pSchedule) throws Exception {
		perform(new SelectJobDetailAction(), null, "detail", "editContent");
		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(mSession.session());
		content.setmSubject(pSubject);
		content.setmContentEditBuffer(pText);
		perform(new SetPlainContentAction(), content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		// no tracking (the tests run no tracker), or personal tracking where a test starts the tracker
		perform(new SelectJobDetailAction(), null, "detail", "editTrackingDefinition");
		TrackingInfoForm tracking = (TrackingInfoForm) mSession.mSessionAttrs.get("trackingInfoForm");
		tracking.setTrackingMode_Page(mTracked ? "ON_AUTOMATIC_LINKS" : "OFF");
		if (mTracked) {
			assertEquals("type", perform(new TrackingWizardAction(), tracking, "currentPage", "trackingMode", "next", ""));
			tracking.setmTypeText("personal");
			tracking.setmOpenUpTracking(true);
		}
		assertEquals("summary", perform(new TrackingWizardAction(), tracking, "currentPage", mTracked ? "type" : "trackingMode", "next", ""));
		perform(new TrackingWizardAction(), tracking, "currentPage", "summary", "next", "");
		perform(new SelectJobDetailAction(), null, "detail", "editSender");
		SenderInfoForm sender = (SenderInfoForm) mSession.mSessionAttrs.get("senderInfoForm");
		sender.setmName("Sender");
		sender.setmAddress("sender@example.org");
		perform(new EditSenderAction(), sender, EditSenderAction.OK_BUTTON, "OK");
		if (pSchedule != null) {
			perform(new SelectJobDetailAction(), null, "detail", "editSchedule");
			ScheduleInfoForm schedule = (ScheduleInfoForm) mSession.mSessionAttrs.get(ScheduleInfoForm.NAME);
			schedule.setmScheduleType_Page(pSchedule.get("mScheduleType_Page"));
			if (pSchedule.containsKey("mDate_Page")) {
				schedule.setmDate_Page(pSchedule.get("mDate_Page"));
				schedule.setmTime_Page(pSchedule.get("mTime_Page"));
			}
			perform(new ScheduleSendingAction(), schedule, ScheduleSendingAction.OK_BUTTON, "OK");
		}
	}

	/** A new account logged in, with the suppression list that the HUB's new account gets; behind the licence check if licensed */
	private void logIn(String pUser, boolean pLicensed) throws Exception {
		LUITestSession.addUser(pUser);
		mSession.logIn(pUser);
		if (pLicensed)
			mSession.licensed(null);
		mUser = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);
		try (com.mitevik.lib.util.Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(mUser);
		}
	}

	/** The test send page: one test recipient (its fields in order), sent, and the received mails verified as OK */
	private void testSend(String... pFields) throws Exception {
		assertEquals("testSend", perform(new SelectJobDetailAction(), null, "detail", "testSend"));
		TestRecipientsForm form = (TestRecipientsForm) mSession.mSessionAttrs.get(TestRecipientsForm.NAME);
		for (int i = 0; i < pFields.length; i++)
			form.getmTestRecipient(0).setElements(i, pFields[i]);
		assertEquals("success", perform(new TestSendAction(), form, TestSendAction.USER_ACTION, "SEND_TEST_MAILS"));
		MailJob job = (MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY);
		for (int i = 0; i < 200 && job.getmTestSendInfo().getmTestSendingThreadTimestamp() != -1; i++)
			Thread.sleep(100);
		assertTrue(job.getmTestSendInfo().ismWasSentSuccessfully(), () -> job.getmTestSendInfo().getmSendResultMessage().mErrorKey + java.util.Arrays.toString(job.getmTestSendInfo().getmSendResultMessage().mMergeValues));
		assertEquals("verifyTestResults", perform(new SelectJobDetailAction(), null, "detail", "verifyTestResults"));
		form.setmTestSendResult(TestSendInfo.TEST_SEND_OK);
		perform(new TestSendAction(), form, TestSendAction.USER_ACTION, "VERIFY_TEST_RESULT");
	}

	/** The authorize page's button; the forward it chose */
	private String authorize() throws Exception {
		assertEquals("authorizeSending", perform(new SelectJobDetailAction(), null, "detail", "authorizeSending"));
		return mSession.licensed(() -> perform(new AuthorizeSendingAction(), null, AuthorizeSendingAction.AUTHORIZE_SENDING, ""));
	}

	private static java.util.Map<String, String> immediately() {
		return java.util.Map.of("mScheduleType_Page", "IMMEDIATELY");
	}

	/** The schedule form's check of an OK submit (the page's date and time) as Struts makes it; its first error's key */
	private String validate(ScheduleInfoForm pForm, String pDate, String pTime) throws Exception {
		pForm.setmDate_Page(pDate);
		pForm.setmTime_Page(pTime);
		mSession.mParams.clear();
		mSession.mParams.put(ScheduleSendingAction.OK_BUTTON, "OK");
		ActionErrors errors = pForm.validate(LUITestSession.mapping(), mSession.request());
		return errors == null ? null : ((org.apache.struts.action.ActionError) errors.get("errors").next()).getKey();
	}

	private static String inDays(int pDays) {
		return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() + pDays * 86400000L));
	}

	/** The mail of the subject that the address got, waiting for it up to 20 seconds; null if none came */
	private static MimeMessage mailTo(String pAddress, String pSubject) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (MimeMessage mail : ListServerTestSetup.mailsTo(pAddress, 0))
				if (pSubject.equals(mail.getSubject()))
					return mail;
			Thread.sleep(100);
		}
		return null;
	}

	private static MailJob job(String pID) throws Exception {
		return LUIMain.getJobCache().getJob(pID);
	}

	private static void waitForState(String pID, StateType pState) throws Exception {
		for (int i = 0; i < 300 && job(pID).getmState() != pState; i++)
			Thread.sleep(100);
		assertSame(pState, job(pID).getmState());
	}

	private void waitForProgress() throws InterruptedException {
		ProgressReporter reporter = (ProgressReporter) mSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	/** The summary of the session's job as its page and the explorer's job pane show it */
	private String summary() {
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		try {
			return NetUtil.getResultFromJSP("/JSP/explorer/jobs/jobSummaryTable.jsp", null, mSession.request(), LUIMain.getContext(), null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** One request to a Struts 1 action with the given parameters (name, value, ...); the name of the forward it chose */
	private String perform(Action pAction, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(LUITestSession.mapping("error", "message", "explorer", "explorerFrameReselectSessionJob",
			"listservConnectionError", "workflow", "testSend", "verifyTestResults", "schedule", "authorizeSending", "success", "jobBounces",
			"sender", "editContent", "recipientsSimpleHosted", "recipientsCSV", "select", "source", "sourceDetails", "recipientDetails",
			"advancedSettings", "summary", "progress", "trackingMode", "type", "warehouseObjectSelectionTree", "abSplitJobSummary", "recipientsJobResponse", "checkSpam", "viewContent", "jobSummaryMaximized"), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
