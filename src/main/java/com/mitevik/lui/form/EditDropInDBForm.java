package com.mitevik.lui.form;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Drop-in whose content comes from a database query.
 */
public class EditDropInDBForm extends EditDropInBaseForm {

    public static final String NAME = "editDropInDBForm";

    private DatabaseSource mDatabaseSource;
    /**
     * Never null; "" means no connection is selected.
     */
    @NotNull
    private String mDatabaseConnectionSeqNo;

    public EditDropInDBForm() {

        super();

        mDatabaseSource = new DatabaseSourceJDBC();
        mDatabaseConnectionSeqNo = "";
    }

    public EditDropInDBForm(String name, String description, boolean containsHTML, String openingTag, String closingTag) {

        super(name, description, containsHTML, openingTag, closingTag);

        mDatabaseSource = new DatabaseSourceJDBC();
        mDatabaseConnectionSeqNo = "";
    }

    public String getFormName() {
        return NAME;
    }

    public String getForward() {
        return "database";
    }

    public DatabaseSource getmDatabaseSource() {
        return mDatabaseSource;
    }

    public void setmDatabaseSource(DatabaseSource databaseSource) {
        mDatabaseSource = databaseSource;
    }

    /**
     * Database connection sequence no
     *
     * @return database connection sequence no
     */
    @NotNull
    public String getDatabaseConnectionSeqNo() {
        return mDatabaseConnectionSeqNo;
    }

    /**
     * Database connection sequence no setter
     *
     * @param databaseConnectionSeqNo database connection sequence no
     */
    public void setDatabaseConnectionSeqNo(@NotNull String databaseConnectionSeqNo) {
        mDatabaseConnectionSeqNo = databaseConnectionSeqNo;
    }

    @Override
    public void doAfterModelToBean() {
        super.doAfterModelToBean();
        // Derived from the source after the model has been loaded. "" when there is no source.
        mDatabaseConnectionSeqNo = (mDatabaseSource == null ? "" : mDatabaseSource.getDatabaseConnectionSeqNo());
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        /* This method will be called when the user submits this form.
         * If any validation rule is violated, this method will return
         * an ActionErrors object. If an ActionErrors object is returned,
         * it will not be sent to the corresponding Action yet. Instead,
         * the form is returned to the JSP that corresponds to the
         * attribute "input" in the action mapping.
         */
        // This also depends on the pressed button:
        if (request.getParameter("OK") == null && request.getParameter("preview") == null) {

            /**
             * Neither OK nor preview pressed: nothing to validate.
             */
            return null;
        }

        // Preview skips the base checks but still requires a connection and a non-empty select
        // statement.
        ActionErrors errors = null;

        if (request.getParameter("OK") != null) {

            // NOTE: The base form checks are done in case of OK only!
            errors = super.validate(mapping, request);
        }

        if (mDatabaseConnectionSeqNo.isEmpty()) {

            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("dropIns/databaseDropIn.err.noUserDatabaseConnectionSelected"));
            errors.add("databaseConnectionSeqNo", new ActionError("dropIns/databaseDropIn.err.fieldMarker")); // this error will flag fields in red
        }

        // mDatabaseSource and its query must be non-null when OK or preview is pressed.
        String selectStatement = mDatabaseSource.getQuery().trim(); // also allow query to begin (and end) with some more blanks

        if (selectStatement.isEmpty()) {

            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("dropIns/databaseDropIn.err.noStatementSupplied"));
            errors.add("mDatabaseSource.query", new ActionError("dropIns/databaseDropIn.err.fieldMarker")); // this error will flag fields in red
        } else {
            // A non-empty statement that DBUtil rejects as a select is flagged on the query field.
            if (DBUtil.isIllegalSelectStatement(selectStatement)) {

                if (errors == null) {
                    errors = new ActionErrors();
                }
                errors.add("errors", new ActionError("dropIns/databaseDropIn.err.notASelectStatement"));
                errors.add("mDatabaseSource.query", new ActionError("dropIns/databaseDropIn.err.fieldMarker")); // this error will flag fields in red
            }
        }

        // Header and footer messages are added only when there are errors, and reuse the
        // fileDropIn keys.
        if (errors != null) {
            errors.add("header", new ActionError("dropIns/fileDropIn.err.header"));
            errors.add("footer", new ActionError("dropIns/fileDropIn.err.footer"));
        }

        return errors;
    }
}
