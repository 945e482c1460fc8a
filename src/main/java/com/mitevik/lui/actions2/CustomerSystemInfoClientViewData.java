/*
 * Holds the state behind the customer system info client view: a properties object and a reporting
 * flag, both read when the bean is constructed. The setter changes only the in-memory flag, and
 * applyChanges writes it to the default registry entry under the application gatekeeper. SQL or
 * object-store failures during construction become InternalServerException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable.CustomerSystemProperties;

import java.sql.SQLException;

/**
 * View data bean for the customer system info client view.
 */
public class CustomerSystemInfoClientViewData {
	/**
	 * Built from the class's simple name, so the key is
	 * "CustomerSystemInfoClientViewData.sessionKey".
	 */
	public static final String SESSION_KEY = CustomerSystemInfoClientViewData.class.getSimpleName() + ".sessionKey";

	private final CustomerSystemProperties mProperties;
	private boolean mCustomerSystemInfoClientReportingEnabled;

	public CustomerSystemInfoClientViewData() throws InternalServerException {
		try {
			mProperties = new CustomerSystemProperties();
			// The initial flag value comes from the action's own check, so the form starts from
			// the stored setting.
			mCustomerSystemInfoClientReportingEnabled = CustomerSystemInfoClientAction.isCustomerSystemInfoReportingEnabled();
		}
		catch (SQLException | ZXObjectStoreException e) {
			throw new InternalServerException("Unable to determine local system properties", e);
		}
	}

	public CustomerSystemProperties getProperties() {
		return mProperties;
	}

	public boolean isCustomerSystemInfoReportingEnabled() {
		return mCustomerSystemInfoClientReportingEnabled;
	}

	public void setCustomerSystemInfoClientReportingEnabled(boolean value) {
		mCustomerSystemInfoClientReportingEnabled = value;
	}

	public void applyChanges() throws ZXObjectStoreException {
		// try-with-resources releases the gatekeeper even when registry.put throws
		// ZXObjectStoreException.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
			LUIReg registry = LUIMain.getRegistry();
			registry.put(LUIReg.Key.DEFAULT, LUIReg.Entry.CUSTOMER_SYSTEM_INFO_REPORTING_ENABLED, mCustomerSystemInfoClientReportingEnabled);
		}
	}

}
