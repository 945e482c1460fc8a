package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.model.it019.User;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A dataset (list container) with a subscriber list, made and stored as the new-list wizard does it
 * in a running LUI: the dataset finds the list, and the list's name is taken in the dataset.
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

        ListContainer container = ListContainer.createDefault(owner, BUNDLE).store(owner);
        HostedRecipientList list;
        try (Sync.Lock lock = Sync.getWriteLock(container)) {
            list = new HostedRecipientList(container);
            list.setmName("Newsletter");
            list.store(owner, container.getSeqNo(), container.getmUserColumns());
            container.addHostedList(list);
            container.store(owner);
        }

        assertSame(container, LUIMain.getListContainerCache().getEntry(owner, container.getSeqNo()));
        assertSame(list, container.getHostedList(list.getmSeqNo()));
        assertThrows(ListContainer.HostedListNameAlreadyExistsInThisContainerException.class,
                () -> container.validateHostedListName("NEWSLETTER", null));
        assertDoesNotThrow(() -> container.validateHostedListName("Newsletter", list));
        assertDoesNotThrow(() -> container.validateHostedListName("Offers", null));
    }
}
