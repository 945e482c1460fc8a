/*
 * Upgrades stored data from schema 34 to 35 by queuing one conversion step per job ID that the
 * version 34 job summaries query returns. For each job whose content placeholder values are marked
 * complete, it builds the placeholder list from the selected template and checks each entry in a
 * nested step list. If the job is still in the new list and its test send has not completed, the
 * first incomplete placeholder clears the content's complete flag. Otherwise missing values are
 * filled in as empty ones, and multi-values inside repeat groups are padded up to the group's
 * repeat count. A flag shared by the placeholder steps decides afterwards whether the job is
 * stored.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.templates.model.TemplatePlaceholderStructure;
import com.mitevik.lui.templates.model.TemplatePlaceholdersList;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Converter : 34 => 35
 *
 */
public class ToV35Converter extends ConverterBase
{
    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException
    {
        // Set before any job is fetched, because getJobIfPossible below loads jobs.
        JobCache.sDatabaseReady = true;     // Will need to preload jobs so we have to do this here

        try (Connection conn = LUIMain.getMainDBConnection())
        {
            // Passing null instead of a job list type, unlike the handled-only query used for
            // version 33.
            try (PreparedStatement fetchJobIDStmt = JobSummariesTable.getStatementForJobIds(conn, 34, null))
            {
                try (ResultSet rs = fetchJobIDStmt.executeQuery())
                {
                    ConversionStepList steps = new ConversionStepList("Scanning all mail jobs to convert content template placeholder length");
                    while (rs.next())
                    {
                        final String jobID = rs.getString(1);

                        // Each job is converted in its own step. The lambda loads the job only
                        // when steps.execute() runs it.
                        steps.addStep("Working on job with ID " + jobID, () ->
                        {
                            MailJob mailJob = getJobIfPossible(jobID);
                            if (mailJob != null)        // could have been purged
                            {
                                try
                                {
                                    User jobOwner = mailJob.getmOwner();
                                    // The step label names the owner when there is one, otherwise
                                    // it says "(no owner)".
                                    String stepString = "Working on mail job " + mailJob.getmID() + (jobOwner == null ? " (no owner)" : " (" + jobOwner.getUserInfoTextForLogging() + ")");
                                    ConversionStepList jobSteps = new ConversionStepList(stepString);

                                    Content c = mailJob.getmContent();

                                    TemplatePlaceholderValues pvs = c.getmPlaceholderValues();

                                    // Jobs with no placeholder values, or with values not marked
                                    // complete, are skipped and never stored.
                                    if (pvs != null && c.ismPlaceholderValuesComplete())        // only placeholder values marked as complete are checked
                                    {
                                        TemplateSource ts = c.getmSelectedTemplate().getmTemplateSource();

                                        // need to parse and add whatever is missing
                                        Vector<TemplatePlaceholdersList.PlaceholderInfoBase> placeholderList = TemplatePlaceholdersList.generatePlaceholdersList(
                                            ts,
                                            pvs,
                                            new TemplatePlaceholderStructure(ts, mailJob.getContentDropInOpeningTag(), mailJob.getContentDropInClosingTag())
                                        );

                                        // set once any placeholder is found to be incomplete
                                        boolean[] inComplete = new boolean[1];
                                        // An array is used because the step lambdas cannot assign
                                        // a captured local, but can set its element. It is read
                                        // after jobSteps.execute() to decide whether to store.
                                        inComplete[0] = false;

                                        // new jobs not yet test sent are only marked as incomplete;
                                        // all other jobs get the missing empty values added
                                        if (mailJob.getmState().mMatchingJobList == JobListType.NEW && mailJob.getWorkflowStepState(WorkflowStepType.TEST_SEND) != WorkflowStateType.COMPLETE)
                                        {
                                            for (TemplatePlaceholdersList.PlaceholderInfoBase placeholderBase : placeholderList)
                                            {
                                                // Only the complete flag on the content is changed
                                                // here; no placeholder values are added.
                                                jobSteps.addStep("Checking completeness for placeholder " + placeholderBase.getID(), () ->
                                                {
                                                    if (placeholderBase.isComplete() == false)
                                                    {
                                                        inComplete[0] = true;

                                                        c.setmPlaceholderValuesComplete(false);
                                                        LUIMain.sLogger.log(mailJob, "Placeholder values marked as 'incomplete'");

                                                        // Returns OK_STOP instead of OK_CONTINUE, since one
                                                        // incomplete placeholder is enough to mark the whole
                                                        // job.
                                                        return ConversionStep.Result.OK_STOP;
                                                    }

                                                    return ConversionStep.Result.OK_CONTINUE;
                                                });
                                            }
                                        }
                                        else
                                        {
                                            for (TemplatePlaceholdersList.PlaceholderInfoBase placeholderBase : placeholderList)
                                            {
                                                // The steps in this branch fill in values for every
                                                // incomplete placeholder; complete ones pass through
                                                // unchanged.
                                                jobSteps.addStep("Adjusting length for placeholder " + placeholderBase.getID(), () ->
                                                {
                                                    if (placeholderBase.isComplete() == false)
                                                    {
                                                        inComplete[0] = true;

                                                        // For a repeat group, each placeholder inside it is
                                                        // handled separately; a single placeholder goes to
                                                        // the else branch.
                                                        if (placeholderBase.isGroupOfPlaceholders())
                                                        {
                                                            TemplatePlaceholdersList.PlaceholderRepeatGroup group = (TemplatePlaceholdersList.PlaceholderRepeatGroup)placeholderBase;

                                                            for (TemplatePlaceholdersList.PlaceholderInfo info : group.getListOfPlaceholdersInGroup())
                                                            {
                                                                // Only placeholders with fewer values than the group
                                                                // repeats are padded. For example, a repeat count of
                                                                // 3 and a value count of 1 gets two empty values.
                                                                if (info.getValueCount() < group.getRepeatCount())
                                                                {
                                                                    TemplatePlaceholder tph = ts.getPlaceholder(info.getID());
                                                                    TemplatePlaceholderValueKey key = new TemplatePlaceholderValueKey(tph.getmID(), tph.getmValueType());

                                                                    // Inside a group only multi-value types are
                                                                    // expected; any other type hits the default case.
                                                                    switch (key.getmValueType())
                                                                    {
                                                                    case HTML_MULTI:
                                                                    case PLAIN_MULTI:
                                                                    {
                                                                        // The stored value is cast to the multi-value type
                                                                        // that matches the key. If there is none, an empty
                                                                        // multi-value is created and stored under the key
                                                                        // first.
                                                                        TemplatePlaceholderMultiValue tpmv = (TemplatePlaceholderMultiValue) pvs.get(key);
                                                                        if (tpmv == null)
                                                                        {
                                                                            tpmv = new TemplatePlaceholderMultiValue("");
                                                                            pvs.put(key, tpmv);
                                                                        }

                                                                        // Each pass appends one value and sets its last
                                                                        // index to an empty string. For example, with 1
                                                                        // value and a repeat count of 3, indexes 1 and 2 are
                                                                        // added and the loop stops at a count of 3.
                                                                        while (tpmv.getValueCount() < group.getRepeatCount())
                                                                        {
                                                                            tpmv.addEmptyValue();
                                                                            tpmv.setValue(tpmv.getValueCount() - 1, "");
                                                                        }

                                                                        break;
                                                                    }
                                                                    case BINARY_LINKED_MULTI:
                                                                    case BINARY_INLINE_MULTI:
                                                                    case BINARY_MULTI:
                                                                    {
                                                                        // Binary multi-values get the same treatment, but
                                                                        // each appended entry gets an empty URL instead of
                                                                        // an empty text value.
                                                                        TemplateHTMLBinaryPlaceholderMultiValue thbpmv = (TemplateHTMLBinaryPlaceholderMultiValue) pvs.get(key);
                                                                        if (thbpmv == null)
                                                                        {
                                                                            thbpmv = new TemplateHTMLBinaryPlaceholderMultiValue("", null, "");
                                                                            pvs.put(key, thbpmv);
                                                                        }

                                                                        while (thbpmv.getValueCount() < group.getRepeatCount())
                                                                        {
                                                                            thbpmv.addEmptyValue();
                                                                            thbpmv.setURL(thbpmv.getValueCount() - 1, "");
                                                                        }

                                                                        break;
                                                                    }
                                                                    default:
                                                                        // Throws Error, which the ZXObjectStoreException
                                                                        // catch below does not handle.
                                                                        throw new Error();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // An incomplete single placeholder gets a fresh
                                                            // empty value of the class that matches its value
                                                            // type. put replaces any value already stored under
                                                            // that key.
                                                            TemplatePlaceholder tph = ts.getPlaceholder(placeholderBase.getID());
                                                            TemplatePlaceholderValueKey key = new TemplatePlaceholderValueKey(tph.getmID(), tph.getmValueType());
                                                            switch (key.getmValueType())
                                                            {
                                                            case BINARY:
                                                            case BINARY_INLINE:
                                                            case BINARY_LINKED:
                                                                pvs.put(key, new TemplateHTMLBinaryPlaceholderValue("", null, ""));
                                                                break;
                                                            case BINARY_INLINE_MULTI:
                                                            case BINARY_LINKED_MULTI:
                                                            case BINARY_MULTI:
                                                                pvs.put(key, new TemplateHTMLBinaryPlaceholderMultiValue("", null, ""));
                                                                break;
                                                            case HTML:
                                                            case PLAIN:
                                                                pvs.put(key, new TemplatePlaceholderValue(""));
                                                                break;
                                                            case HTML_MULTI:
                                                            case PLAIN_MULTI:
                                                                pvs.put(key, new TemplatePlaceholderMultiValue(""));
                                                                break;
                                                            default:
                                                                // Any value type not listed above throws Error, as
                                                                // in the group case.
                                                                throw new Error();
                                                            }
                                                        }
                                                    }

                                                    return ConversionStep.Result.OK_CONTINUE;
                                                });
                                            }

                                            // Queued after all placeholder steps, so it sees the
                                            // flag once they have run. It only logs when something
                                            // was added.
                                            jobSteps.addStep("Logging added placeholder values", () ->
                                            {
                                                if (inComplete[0] == true)
                                                {
                                                    LUIMain.sLogger.log(mailJob, "Missing empty placeholder values added");
                                                }

                                                return ConversionStep.Result.OK_CONTINUE;
                                            });
                                        }

                                        // Runs the queued placeholder steps in order; inComplete
                                        // holds the result afterwards.
                                        jobSteps.execute();

                                        // In both branches the job is only stored when some
                                        // placeholder was incomplete. Jobs whose placeholders were
                                        // all complete are left untouched.
                                        if (inComplete[0] == true)
                                        {
                                            // have to persist
                                            c.setModified();
                                            // The content is flagged as modified first so that
                                            // store() saves the new values or the cleared complete
                                            // flag.
                                            mailJob.store();
                                        }
                                    }
                                }
                                catch (ZXObjectStoreException e)
                                {
                                    // A store failure fails only this job's step, wrapped for the
                                    // step list.
                                    throw new ConversionStep.ConversionStepException(e);
                                }
                            }

                            // Jobs that could not be loaded still return OK_CONTINUE, so the scan
                            // goes on to the next job.
                            return ConversionStep.Result.OK_CONTINUE;
                        });
                    }

                    // Runs every queued job step while the connection, statement and result set
                    // are still open.
                    steps.execute();
                }
            }
        }
    }
}
