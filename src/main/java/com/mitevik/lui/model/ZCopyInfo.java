/*
 * Holds a user, optional ID prefix, title, folder sequence number and due date together in final
 * public fields set once by the constructor.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.User;

import java.util.GregorianCalendar;

public class ZCopyInfo {
   
   public final User mUser;
   public final String mIDPrefix;
   public final String mTitle;
   public final String mFolderSeqNo;
   public final GregorianCalendar mDueDate;

   public ZCopyInfo(String IDPrefix, @NotNull String title, String folderSeqNo, GregorianCalendar dueDate, @NotNull User user) {
      // These checks run only with assertions enabled.
      assert !title.isEmpty();
      assert folderSeqNo != null : "folder seq-no must not be null";
      // An empty prefix is stored as null, so readers test only for null.
      mIDPrefix = IDPrefix != null && !IDPrefix.isEmpty() ? IDPrefix : null;
      mTitle = title;
      mFolderSeqNo = folderSeqNo;
      mDueDate = dueDate;
      mUser = user;
   }
   
}
