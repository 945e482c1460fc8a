package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * The action form for the Listserv.
 */
public class ListservSettingsForm extends SettingsBaseForm {
	
	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19ListservSettingsForm";

	  /**
	   * Sets up the section forms with the appropriate namespace and sequence numbers.
	   * See SettingsForm's documentation for details on namespaces and sequence
	   * numbers and their significance.
	   * 
	   * @param namespace The namespace of the plugin instance that this form is working with.
	   */
	  public ListservSettingsForm(String namespace) {
	    mListservConnection.initialize(namespace);
	    mBounceConnection.initialize(namespace);
	  }

	  /**
	   * Sets up the section forms with the appropriate namespace and sequence numbers.
	   * See SettingsForm's documentation for details on namespaces and sequence
	   * numbers and their significance.
	   * 
	   * @param namespace The namespace of the plugin instance that this form is working with.
	   * @param user The user instance that these settings are for.
	   */
	  public ListservSettingsForm(String namespace, String user) {
	    mListservConnection.initialize(namespace, user);
	    mBounceConnection.initialize(namespace, user);
	  }

	  /**
	   * Sets up the section forms with the appropriate namespace and sequence numbers.
	   * See SettingsForm's documenation for details on namespaces and sequence
	   * numbers and their significance.
	   * 
	   * @param namespace The namespace of the plugin instance that this form is working with.
	   * @param seqNo The seqNo of the user such that these settings are for. If the seqNo
	   * is for a member of a group, the bounce connection form takes that fact into
	   * account.
	   */
	  public ListservSettingsForm(String namespace, int seqNo) {
	    User user = RegistryHub.getUserList().getUser(seqNo);
	    if (user == null) {
	      throw new IllegalArgumentException("Illegal user seqNo");
	    }

	    mListservConnection.initialize(namespace, seqNo);
	    // A group member's bounce connection is bound to the group rather than to the member. The
	    // Listserv connection always stays bound to the user's own sequence number.
	    if (user.getmGroup() != null) { // Member of a group, so initialize with the group
	      mBounceConnection.initialize(namespace, user.getmGroup());
	    } else {
	      mBounceConnection.initialize(namespace, seqNo);
	    }
	  }

	  /**
	   * Issues the readFromRegistry() call for the child section forms.
	   */
	  @Override
	  public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
	    mListservConnection.readFromRegistry();
	    mBounceConnection.readFromRegistry();
	  }

	  /**
	   * Issues the storeInRegistry() call for the child section forms.
	   */
	  @Override
	  public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
	    mListservConnection.storeInRegistry();
	    mBounceConnection.storeInRegistry();
	  }

	  /**
	   * Aggregates the validation calls for the child section forms.
	   */
	  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
	    ActionErrors errors = new ActionErrors();

	    // If the Listserv section throws, the bounce section is not validated. The handler
	    // receives the exception, and any errors gathered so far are returned.
	    try {
	      mListservConnection.validate(errors, mapping, request);
	      mBounceConnection.validate(errors, mapping, request);
	    } catch (InternalServerException e) {
	      ExceptionAwareAction.handleInternalServerException(request, e);
	    } catch (ActionException e) {
	      ExceptionAwareAction.handleActionException(mapping, request, e);
	    }

	    // Header and footer are added only when a section reported an error.
	    if (! errors.empty()) {
	      errors.add("header", new ActionError("plugin/LUI19/listservConnection.err.header"));
	      errors.add("footer", new ActionError("plugin/LUI19/listservConnection.err.footer"));
	    }

	    return errors;
	  }

	  /**
	   * Provides access to the underlying section form for controlling the Listserv connection.
	   * 
	   * @return The section form for controlling the Listserv connection.
	   */
	  public SectionListservConnectionForm getmListservConnection() {
	    return mListservConnection;
	  }

	  /**
	   * Provides access to the underlying section form for controlling the bounce processor connection.
	   * 
	   * @return The section form for controlling the bounce processor connection.
	   */
	  public SectionBounceConnectionForm getmBounceConnection() {
	    return mBounceConnection;
	  }

	  /**
	   * The Listserv connection settings.
	   */
	  private SectionListservConnectionForm mListservConnection = new SectionListservConnectionForm();

	  /**
	   * The bounce processor connection settings.
	   */
	  private SectionBounceConnectionForm mBounceConnection = new SectionBounceConnectionForm();
}
