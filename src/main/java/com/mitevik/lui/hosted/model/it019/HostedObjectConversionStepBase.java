/*
 * Runs a chain of list conversion steps linked through mNext, where each public operation does
 * this step's own work and then forwards the same call to the next step. Operations that act on
 * the model, database or subscriber values go through every step from the front, in chain order,
 * so each step sees what earlier steps left behind. The query methods stop at the first step that
 * answers: a step that reports true, or a non-null old object. prepareProgressReporters makes
 * three separate passes over the whole chain: before the alter-table, the alter-table itself, and
 * after it. ZParameters carries fixed settings for one row conversion, and ZValues is the mutable
 * row that the steps rewrite in place.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

/**
 * Base class of every step; concrete steps fill in apply, convertSubscriberValues, alterTable and
 * the two abstract checks, and can override the protected hooks.
 */
@Deprecated
public abstract class HostedObjectConversionStepBase implements Serializable
{
    /**
     * The class is Serializable, so changing this value stops previously serialized step chains
     * from deserializing; Java rejects them with InvalidClassException.
     */
    static final long serialVersionUID = -4786786415862819511L;
    // next step of the conversion chain; every chained operation is passed on to it
    protected HostedObjectConversionStepBase mNext;
    /**
     * This step modifies the model before forwarding, so later steps work on the already converted
     * model; an exception stops the steps that follow from running.
     */
    public void applyToModel(HostedObjectBase modelToWorkWith, HttpSession session) throws InternalServerException
    {
        this.apply(modelToWorkWith, session);
        if (this.mNext != null)
        {
            this.mNext.applyToModel(modelToWorkWith, session);
        }
    }
    /**
     * Returns the first non-null result from the front of the chain. With A(null) -> B(listB) ->
     * C(listC) the result is listB, and C is never asked. If no step holds an original object, the
     * result is null.
     */
    public HostedObjectBase getOldHostedObject()
    {
        HostedObjectBase result = this.getOldHostedObjectInternal();
        if (result != null)
        {
            return result;
        }
        if (this.mNext != null)
        {
            return this.mNext.getOldHostedObject();
        }
        return null;
    }
    /**
     * Short-circuits on the first step that needs an alter-table, so later steps are not asked; an
     * empty answer from every step gives false.
     */
    public boolean isAlterTableRequired()
    {
        if (!this.checkIfAlterTableRequired())
        {
            if (this.mNext != null)
            {
                return this.mNext.isAlterTableRequired();
            }
            return false;
        }
        return true;
    }
    /**
     * Same short-circuit walk as isAlterTableRequired, driven by the overridable
     * checkIfAlterTablePending.
     */
    public boolean isAlterTablePending()
    {
        if (!this.checkIfAlterTablePending())
        {
            if (this.mNext != null)
            {
                return this.mNext.isAlterTablePending();
            }
            return false;
        }
        return true;
    }
    /**
     * Defaults to false, so only steps that override it can make the chain report a pending
     * alter-table.
     */
    protected boolean checkIfAlterTablePending()
    {
        return false;
    }
    /**
     * True as soon as any step answers true to checkIfConvertSubscriberValuesAfterAlterTable.
     */
    public boolean isConvertSubscriberValuesAfterAlterTableRequired()
    {
        if (!this.checkIfConvertSubscriberValuesAfterAlterTable())
        {
            if (this.mNext != null)
            {
                return this.mNext.isConvertSubscriberValuesAfterAlterTableRequired();
            }
            return false;
        }
        return true;
    }
    protected boolean checkIfConvertSubscriberValuesAfterAlterTable()
    {
        return false;
    }
    /**
     * True as soon as any step answers true to checkIfPrepareSubscriberValuesBeforeAlterTable.
     */
    public boolean isPrepareSubscriberValuesBeforeAlterTableRequired()
    {
        if (!this.checkIfPrepareSubscriberValuesBeforeAlterTable())
        {
            if (this.mNext != null)
            {
                return this.mNext.isPrepareSubscriberValuesBeforeAlterTableRequired();
            }
            return false;
        }
        return true;
    }
    protected boolean checkIfPrepareSubscriberValuesBeforeAlterTable()
    {
        return false;
    }
    /**
     * Null means this step keeps no original object, and getOldHostedObject moves on to the next
     * step.
     */
    protected HostedObjectBase getOldHostedObjectInternal()
    {
        return null;
    }
    protected abstract void apply(HostedObjectBase modelToWorkWith, HttpSession session) throws InternalServerException;
    /**
     * The three phases are passes over the full chain, not per step. For A -> B the hooks run in
     * the order A-before, B-before, A-alter, B-alter, A-after, B-after, so all before-phase
     * reporters are registered ahead of any alter-table reporter.
     */
    public void prepareProgressReporters(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith, Connection mainDBConn)
        throws InternalServerException
    {
        this.prepareProgressReportersForBeforeAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
        this.prepareProgressReportersForAlterTable(globalCompletionReporter, modelToWorkWith);
        this.prepareProgressReportersForAfterAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
    }
    private void prepareProgressReportersForBeforeAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith, Connection mainDBConn)
        throws InternalServerException
    {
        this.prepareProgressReporterForBeforeAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
        if (this.mNext != null)
        {
            this.mNext.prepareProgressReportersForBeforeAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
        }
    }
    /**
     * Empty hook; a step that has no before-phase work adds no reporter.
     */
    protected void prepareProgressReporterForBeforeAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith, Connection mainDBConn)
        throws InternalServerException
    {
    }
    /**
     * Each step prepares its data in chain order on the same connection before the next step runs.
     */
    public void prepareSubscriberDataForAlterTable(Connection dbToWorkWith, HostedObjectBase modelToWorkWith)
        throws InternalServerException
    {
        this.prepareSubscriberDataForAlterTableInternal(dbToWorkWith, modelToWorkWith);
        if (this.mNext != null)
        {
            this.mNext.prepareSubscriberDataForAlterTable(dbToWorkWith, modelToWorkWith);
        }
    }
    protected void prepareSubscriberDataForAlterTableInternal(Connection dbToWorkWith, HostedObjectBase modelToWorkWith) throws InternalServerException
    {
    }
    private void prepareProgressReportersForAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith)
    {
        this.prepareProgressReporterForAlterTable(globalCompletionReporter, modelToWorkWith);
        if (this.mNext != null)
        {
            this.mNext.prepareProgressReportersForAlterTable(globalCompletionReporter, modelToWorkWith);
        }
    }
    protected void prepareProgressReporterForAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith)
    {
    }
    /**
     * Not forwarded by the base class: each step's implementation alone decides whether and how to
     * alter the table.
     */
    public abstract void alterTable(HostedObjectBase modelToWorkWith, String columnNamePrefix, String columnDataPrefix, ZTableConversionInfo conversionInfo)
        throws InternalServerException;
    /**
     * Runs the after-alter conversion of each step in chain order on the same connection.
     */
    public void convertSubscriberDataAfterAlterTable(Connection dbToWorkWith, HostedObjectBase modelToWorkWith) throws InternalServerException
    {
        this.convertSubscriberValuesAfterAlterTableInternal(dbToWorkWith, modelToWorkWith);
        if (this.mNext != null)
        {
            this.mNext.convertSubscriberDataAfterAlterTable(dbToWorkWith, modelToWorkWith);
        }
    }
    protected void convertSubscriberValuesAfterAlterTableInternal(Connection dbToWorkWith, HostedObjectBase modelToWorkWith) throws InternalServerException
    {
    }
    private void prepareProgressReportersForAfterAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith, Connection mainDBConn)
        throws InternalServerException
    {
        this.prepareProgressReporterForAfterAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
        if (this.mNext != null)
        {
            this.mNext.prepareProgressReportersForAfterAlterTable(globalCompletionReporter, modelToWorkWith, mainDBConn);
        }
    }
    protected void prepareProgressReporterForAfterAlterTable(MultiCompletionReporter globalCompletionReporter, HostedObjectBase modelToWorkWith, Connection mainDBConn)
        throws InternalServerException
    {
    }
    /**
     * Called once for each subscriber row. Each step may replace the arrays inside
     * tobeConvertedDbValues, so the next step receives the row in the layout the previous step
     * produced; this makes the chain order part of the data format.
     */
    public void convertValuesForSubscriberDuringMoveData(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
        throws SQLException, InternalServerException
    {
        this.convertSubscriberValues(seqNo, tobeConvertedDbValues, conversionParameters, dbToWorkWith);
        if (this.mNext != null)
        {
            this.mNext.convertValuesForSubscriberDuringMoveData(seqNo, tobeConvertedDbValues, conversionParameters, dbToWorkWith);
        }
    }
    protected abstract void convertSubscriberValues(long seqNo, ZValues tobeConvertedDbValues, ZParameters conversionParameters, Connection dbToWorkWith)
        throws SQLException, InternalServerException;
    /**
     * Because && binds tighter than ||, this step's own check is asked first, and the next step is
     * asked only when this one says false.
     */
    public boolean isTableAndSubscriberValueConversionRequired()
    {
        return this.checkRequireTableAndSubscriberValueConversion() || this.mNext != null
            && this.mNext.isTableAndSubscriberValueConversionRequired();
    }
    protected abstract boolean checkRequireTableAndSubscriberValueConversion();
    protected abstract boolean checkIfAlterTableRequired();
    /**
     * Immutable: the add methods return a new instance instead of changing this one, so callers
     * must keep the returned value.
     */
    public static class ZParameters
    {
        public final boolean mIsContainerConversion;
        public final int mNewContainerColumnCount;
        /**
         * Stays null until the matching add method is called; a step that unboxes it then throws
         * NullPointerException, so it must be set before such steps run.
         */
        public final Integer mOldListUserColumnsOffset;
        public final Integer mOldListSystemColumnsOffset;
        private ZParameters(
            boolean isContainerConversion,
            int newContainerColumnCount,
            Integer oldListUserColumnsOffset,
            Integer oldListSystemColumnsOffset)
        {
            this.mIsContainerConversion = isContainerConversion;
            this.mNewContainerColumnCount = newContainerColumnCount;
            this.mOldListUserColumnsOffset = oldListUserColumnsOffset;
            this.mOldListSystemColumnsOffset = oldListSystemColumnsOffset;
        }
        /**
         * Public entry point, starting with both offsets null.
         */
        public ZParameters(boolean isContainerConversion, int newContainerColumnCount)
        {
            this(isContainerConversion, newContainerColumnCount, null, null);
        }
        public ZParameters addOldListUserColumnsOffset(Integer oldListUserColumnsOffset)
        {
            return new ZParameters(this.mIsContainerConversion, this.mNewContainerColumnCount, oldListUserColumnsOffset, this.mOldListSystemColumnsOffset);
        }
        public ZParameters addOldListSystemColumnsOffset(Integer oldListSystemColumnsOffset)
        {
            return new ZParameters(this.mIsContainerConversion, this.mNewContainerColumnCount, this.mOldListUserColumnsOffset, oldListSystemColumnsOffset);
        }
    }
    /**
     * The row being converted, split into user and system columns; steps may assign new arrays to
     * either field.
     */
    public static class ZValues
    {
        public Object[] mUserValues;
        public Object[] mSystemValues;
    }
}
