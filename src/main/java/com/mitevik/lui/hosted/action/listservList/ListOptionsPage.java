/*
 * Provides the listserv list wizard's options page, which holds eleven settings tabs. The page is
 * enabled once the list type page is complete. It counts as complete only when every tab is
 * complete, and tabs that depend on the list type are judged against that type. Two enabled checks
 * exist: one uses the session and form, and one uses the typed form and list type, but both defer
 * to the list type page.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ListOptionsPage extends TabbedWizardPage implements ListservListWizardAction.TypeDependentWizardPage {
  public static final String LOCAL_FORWARD_NAME = "listOptions";
  /**
   * Equals the number of tabs that initTabs adds.
   */
  public static final int TAB_COUNT = 11;

  public ListOptionsPage() {
    super(LOCAL_FORWARD_NAME);
  }

  public String getLocalForwardName() {
    return LOCAL_FORWARD_NAME;
  }

  protected Vector<TabPageOnTabbedWizardPage> initTabs() {
    // The order of addition fixes the tab order. The general tab comes first, and the archives and
    // admin messages tabs land at positions 3 and 4, matching their TAB_ID values.
    Vector vTabs = new Vector();

    vTabs.add(new ListOptionsPageGeneralTab(this));
    vTabs.add(new ListOptionsPageRepliesTab(this));
    vTabs.add(new ListOptionsPageBouncesTab(this));
    vTabs.add(new ListOptionsPageArchivesTab(this));
    vTabs.add(new ListOptionsPageAdminMessagesTab(this));
    vTabs.add(new ListOptionsPageSubscriptionNotificationsTab(this));
    vTabs.add(new ListOptionsPageListVisibilityTab(this));
    vTabs.add(new ListOptionsPageSubscriptionOptionsTab(this));
    vTabs.add(new ListOptionsPageSubscriptionOptionsDefaultsTab(this));
    vTabs.add(new ListOptionsPageChangeLogsTab(this));
    vTabs.add(new ListOptionsPageDeliveryOptionsTab(this));

    return vTabs;
  }

  protected boolean isWizardPageEnabled(HttpSession inSession, WizardForm inWizardForm, WizardPage inPreviousPage)
      throws InternalServerException {
    // Session-based check: the page opens only when the list type page passes
    // checkIfPageIsComplete.
    return ListservListWizardAction.LIST_TYPE_PAGE.checkIfPageIsComplete(inSession, inWizardForm, inPreviousPage);
  }

  /**
   * Walks the tabs in order and stops at the first incomplete one. Returns true only if no tab
   * fails, which includes the case of no tabs at all.
   */
  public boolean isPageComplete(HostedListservListForm inWizardForm, ListservListType inListType) {
    Iterator itTabs = getTabs();

    while (itTabs.hasNext()) {
      TabPageOnTabbedWizardPage tabPage = (TabPageOnTabbedWizardPage) itTabs.next();
      // Tabs that implement TypeDependentWizardPage are checked with the list type through that
      // interface instead of through isTabPageComplete, so their generic check is not used here.
      if (tabPage instanceof ListservListWizardAction.TypeDependentWizardPage) {
        if (!((ListservListWizardAction.TypeDependentWizardPage) tabPage).isPageComplete(inWizardForm, inListType)) {
          return false;
        }
      } else {
        if (!tabPage.isTabPageComplete(inWizardForm)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Typed variant of the enabled check: it depends only on the list type page being complete for
   * this form and type.
   */
  public boolean isPageEnabled(HostedListservListForm inWizardForm, ListservListType inListType) {
    return ListservListWizardAction.LIST_TYPE_PAGE.isPageComplete(inWizardForm, inListType);
  }
}
