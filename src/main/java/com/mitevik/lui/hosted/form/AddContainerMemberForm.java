/*
 * A form bean for adding a member to a list container: it keeps one value slot per user column and
 * resets checkbox and suggestion-list values before population. It also rejects submissions when
 * the container's column definitions changed after the form was built.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * A form bean for adding a subscriber to a container.
 *
 */
@SuppressWarnings("serial")
public class AddContainerMemberForm extends SubscriberBaseForm
{
	public static final String NAME = "addContainerMemberForm";

	/**
	 * Timestamp of the container's user-column definitions when the form was built;
	 * verifyExternalContainerChanges compares it against the current one.
	 */
	private long mUserColumnsTimeStamp;	

	public AddContainerMemberForm(UserColumns fields, long userColumnsTimeStamp)
	{
		// Sizes the values to fields.sizeOfAll(), so every column has a slot.
		super(new SubscriberValues(fields, fields.sizeOfAll()));
		mUserColumnsTimeStamp = userColumnsTimeStamp;
	}

	@Override
	public Object[] getCalculatedSubscriberValues() throws InternalServerException
	{
		// Calculates over all container columns, using the internal dummy connection instead of a
		// live database connection.
		return ((SubscriberValues)mSubscriberValues).getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_ALL, null, DummyConnection.GET_INTERNAL_CONNECTION);
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// Set default checkbox values.
		for(int i = 0; i < mSubscriberValues.getSizeOfAll(); i++)
		{
			UserColumnDefinition field = mSubscriberValues.getUserColumn(i);

			if(field.getmType().isBoolean())
			{
				// Booleans default to "F" so that an unchecked box, which the browser does not
				// submit, reads as false; checked boxes overwrite this during population.
				mSubscriberValues.setValue(i, "F");
			}
			else if(field.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				String defaultValue = null;
				// Multi-value suggestion lists start as null, so a submission with no choices
				// leaves them empty.
				mSubscriberValues.setValue(i, defaultValue);
			}
		}
	}

	public void verifyExternalContainerChanges(ListContainer container, String action, ActionMapping mapping) throws ActionException
	{
		// Any mismatch, for example 1000 stored against 1005 now, aborts with the
		// profileFieldsChanged error and forwards to "explorer".
		if(container.getmUserColumnsTimeStamp() != mUserColumnsTimeStamp)
		{
			throw new ActionException(action, new ActionError("hosted/addMemberToContainer.err.profileFieldsChanged"),
				mapping.findForward("explorer"));
		}
	}
}
