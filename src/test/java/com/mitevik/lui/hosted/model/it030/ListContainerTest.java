package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.User;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A dataset (list container) with a subscriber list, made and stored as the new-list wizard
 * (recipientList.FinishPage) does it in a running LUI: the dataset, loaded back from the store,
 * finds the list, and no other list of the dataset may take its name. A multi-value field that
 * the dataset wizard moves into a list after the dataset's fields joins the list's multi-value fields. A default
 * dataset, which has no collaboration settings, is copied.
 */
class ListContainerTest {

    /** The texts ListContainer.createDefault asks for */
    private static final ResourceBundle BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][] {
                {"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
                {"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
                {"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
                {"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
        }
    };

    @Test
    void datasetFindsItsListAndListNamesAreUnique() throws Exception {
        LUITestStarter.start();
        User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("DatasetOwner"));

        // a request works inside the gate
        ListContainer container;
        HostedRecipientList list;
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            container = ListContainer.createDefault(owner, BUNDLE).store(owner);
            try (Sync.Lock lock = Sync.getWriteLock(container)) {
                list = new HostedRecipientList(container);
                try (Sync.Lock listLock = Sync.getWriteLock(list)) {
                    list.setmName("Newsletter");
                    list.setmUserColumns(new UserColumns());  // no list-only profile fields
                    list.store(owner, container.getSeqNo(), container.getmUserColumns());
                }
                container.addHostedList(list);
                container.store(owner);
            }
        }

        // the dataset as the cache loads it from the store finds its list by seq no
        ListContainer stored = LUIMain.getListContainerCache().getEntry(owner, container.getSeqNo());
        HostedListBase found = stored.getHostedList(list.getmSeqNo());
        assertEquals("Newsletter", found.getmName());
        assertSame(stored, found.getListContainer());
        // and a second list may not take its name, in any case
        assertThrows(ListContainer.HostedListNameAlreadyExistsInThisContainerException.class,
                () -> stored.validateHostedListName("NEWSLETTER", null));
        assertDoesNotThrow(() -> stored.validateHostedListName("Newsletter", found));
        assertDoesNotThrow(() -> stored.validateHostedListName("Offers", null));
    }

    @Test
    void datasetWithoutCollaborationSettingsIsCopied() throws Exception {
        LUITestStarter.start();
        User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("CopyOwner"));
        // a default dataset as the conversion of classic lists makes it: it has no collaboration settings
        ListContainer container;
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            container = ListContainer.createDefault(owner, BUNDLE).store(owner);
        }
        // the explorer's copy of the dataset, named with the copy texts
        ListContainer copy = ListContainer.copy(container.getSeqNo(), null, owner, new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {
                    {"app.msg.copyOfForFirstCopy", "Copy of {0}"},
                    {"app.msg.copyOfForSubsequentCopies", "Copy {1} of {0}"}};
            }
        });
        assertEquals("Copy of " + container.getmName(), copy.getmName());
    }

    @Test
    void multiValueFieldMovedIntoAListAfterTheDatasetFieldsJoinsItsMultiValueFields() {
        // the dataset wizard's finish (listContainer.FinishPage) inserts a field moved out of the
        // dataset into its lists after the dataset's fields (here email and name)
        UserColumns columns = new UserColumns();
        columns.addElementForEdit(new UserColumnDefinition("EMAIL", "Email", UserColumnDataType.STRING, UserColumnInputType.REQUIRED));
        columns.addElementForEdit(new UserColumnDefinition("NAME", "Name", UserColumnDataType.STRING, UserColumnInputType.OPTIONAL));
        columns.insertElementForEdit(new UserColumnDefinition("HOBBIES", "Hobbies", UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST, UserColumnInputType.OPTIONAL), 2);
        columns.applyEditBuffer();
        assertEquals("HOBBIES", columns.getFromAll(2).getmName());
        assertEquals("HOBBIES", columns.getFromMulti(0).getmName());
        assertEquals(2, columns.sizeOfSingle());
    }
}
