package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Represents application database connections buffer size settings.
 * Set by administrators.
 */
public class ApplicationDatabaseConnectionBufferSizeForm extends ApplicationSettingsBaseForm {

	/**
	 * Form name.
	 */
	public static final String NAME = "lui19AppDatabaseConnectionBufferSizeForm";

	/**
	 * Maximum number of opened connections to application database, including main connection.
	 */
	private int mMaxBufferedConnections;

	/**
	 * True if any value in the form has changed from its registry-based value.
	 */
	private boolean mChanged;

	/**
	 * ApplicationDatabaseConnectionBufferSizeForm constructor.
	 * @param regDomain        hub registry domain.
	 */
	public ApplicationDatabaseConnectionBufferSizeForm(String regDomain) {
		super(regDomain);
	}

	@Override
	public ActionErrors validate(
		ActionMapping mapping,
		HttpServletRequest request
	) {
		ActionErrors errors = new ActionErrors();
		// Any value below 1 fails: a general message goes under "errors" and a marker goes under
		// the field's property name so the input can be highlighted.
		if (mMaxBufferedConnections < 1) {
			errors.add(
				"errors",
				new ActionError("plugin/LUI19/editDatabaseConnectionBufferSize.err.wrongMaxBufferedConnections")
			);
			errors.add(
				"mMaxBufferedConnections",
				new ActionError("plugin/LUI19/app.err.fieldMarker")
			);
		}
		// The header and footer are added only when there is at least one error, so an empty
		// result still means the form is valid.
		if (!errors.empty()) {
			errors.add(
				"header",
				new ActionError("plugin/LUI19/editDatabaseConnectionBufferSize.err.header")
			);
			errors.add(
				"footer",
				new ActionError("plugin/LUI19/editDatabaseConnectionBufferSize.err.footer")
			);
		}
		return errors;
	}

	/**
	 * Returns maximum number of opened connections to application database, including main connection.
	 * @return maximum number of opened connections to application database, including main connection
	 */
	public int getmMaxBufferedConnections() {
		return mMaxBufferedConnections;
	}

	/**
	 * Sets maximum number of opened connections to application database, including main connection.
	 * @param mMaxBufferedConnections maximum number of opened connections to application database, including main connection
	 */
	public void setmMaxBufferedConnections(int mMaxBufferedConnections) {
		// Setting the value it already holds leaves mChanged untouched. Only storeInRegistry
		// clears the flag.
		if (mMaxBufferedConnections != this.mMaxBufferedConnections) {
			this.mMaxBufferedConnections = mMaxBufferedConnections;
			mChanged = true;
		}
	}

	public boolean isChanged() {
		return mChanged;
	}

	@Override
	public void readFromRegistry()
		throws ZXObjectStoreException, ZXRemoteException
	{
		// The registry value is read directly into the field, not through the setter, so loading
		// never marks the form as changed.
		Integer storedMaxBufferedConnections = (Integer) new HUBReg(RegistryHub.getMainRegistry()).get(
			HUBReg.Key.APPLICATION,
			HUBReg.Entry.MAX_BUFFERED_CONNECTIONS
		);
		// A missing registry entry falls back to 100 connections.
		mMaxBufferedConnections = (
			storedMaxBufferedConnections != null
		?	storedMaxBufferedConnections
		:	100
		);
	}

	@Override
	public void storeInRegistry()
		throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg regProxy = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg writeThroughRegProxy = new HUBReg(RegistryHub.getRegistryProxy(
			mRegDomain,
			"application",
			"HubRegProxy"
		));
		Integer newMaxBufferedConnections = mMaxBufferedConnections;
		Integer oldMaxBufferedConnections = (Integer) regProxy.get(
			HUBReg.Key.APPLICATION,
			HUBReg.Entry.MAX_BUFFERED_CONNECTIONS
		);
		// The comparison reads from the main registry, but the write goes through the domain's
		// proxy. Nothing is written when the stored value already matches.
		if (
			oldMaxBufferedConnections == null
			||
			!oldMaxBufferedConnections.equals(newMaxBufferedConnections)
		)
			writeThroughRegProxy.put(
				HUBReg.Key.APPLICATION,
				HUBReg.Entry.MAX_BUFFERED_CONNECTIONS,
				newMaxBufferedConnections
			);
		// The flag is cleared even when no write was needed.
		mChanged = false;
	}
}
