/*
 * Concrete schedule form registered under NAME; it adds nothing to the base form's behavior.
 */
package com.mitevik.lui.form;

import javax.servlet.http.HttpSession;

public class ScheduleInfoForm extends ScheduleInfoBaseForm
{

    /**
     * The name of the form
     */
    public final static String NAME = "scheduleInfoForm";

    public ScheduleInfoForm(HttpSession aSession)
    {
        super(aSession);
    }

}
