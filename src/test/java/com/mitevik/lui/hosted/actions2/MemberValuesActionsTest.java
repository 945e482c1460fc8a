package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.AddMemberToContainerAction;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.form.AddContainerMemberForm;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L41: a member added to the dataset is selected on the members page; its list subscriptions
 * (/hosted/listContainer/memberListSubscriptions_*.action) subscribe it to the list and unsubscribe it again; the
 * bulk modification of values (/hosted/modifyColumnValues_*.action) sets its field, a value longer than the field
 * allows is refused.
 */
class MemberValuesActionsTest {

	@Test
	void selectedMemberIsSubscribedUnsubscribedAndModified() throws Exception {
		LUITestSession.addUser("Mads");
		LUITestSession s = new LUITestSession();
		s.logIn("Mads");
		HostedListBase list = HostedTestLists.newList(s, "CITY");
		ListContainer dataset = list.getListContainer();
		// the dataset selected in the explorer, as the members page is reached
		ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		tree.selectNode(tree.getmTree().getParentSeqNo(tree.getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list))));
		s.mSessionAttrs.remove(HostedListBase.SESSION_KEY);
		AddContainerMemberForm add = new AddContainerMemberForm(dataset.getmUserColumns(), dataset.getmUserColumnsTimeStamp());
		add.setmUserColumnValue_String(0, "ola@example.org");
		s.mServletPath = "/addMemberToContainer.do";
		assertEquals("success", new AddMemberToContainerAction().perform(LUITestSession.mapping("success", "explorer"), add, s.request(), null).getName());
		long member;
		try (Connection c = LUIMain.getMainDBConnection()) {
			member = dataset.getMemberInfo("ola@example.org", c).getSeqNo();
		}
		SubscribersOrMembersListSelectionState.get(s.session()).setSubscriberSelected(member);

		action(s, new MemberListSubscriptionsAction()).getModel().setListSeqNo(list.getmSeqNo());
		action(s, new MemberListSubscriptionsAction()).prepareForAddMembersToList();
		assertTrue(subscribed(list, member));
		action(s, new MemberListSubscriptionsAction()).removeMembersFromList();
		assertFalse(subscribed(list, member));

		ModifyColumnValuesAction modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().setModifySelectedValues(true);
		assertEquals("input", modify.prepareForModify());
		modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().setProfileField(1);
		modify.getModel().setModificationMethod(0);
		modify.getModel().getSubscriberValueInputControls().get(1).setStringValue("x".repeat(5000));
		assertEquals("input", modify.modify());
		modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().getSubscriberValueInputControls().get(1).setStringValue("Bergen");
		assertEquals("explorer", modify.modify());
		try (Connection c = LUIMain.getMainDBConnection()) {
			assertEquals("Bergen", dataset.getSubscriberValues(member, SubscriberValuesType.USER_ALL, c)[1]);
		}
	}

	/** The action of one request, its model read from the session */
	private static <T extends Struts2ModelDrivenActionBase<?>> T action(LUITestSession pSession, T pAction) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		pAction.getModel();
		return pAction;
	}

	private static boolean subscribed(HostedListBase pList, long pMember) throws Exception {
		try (Connection c = LUIMain.getMainDBConnection()) {
			return pList.isSubscribed(pMember, c);
		}
	}
}
