package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.form.ScheduleInfoBaseForm;
import com.mitevik.lui.model.ComponentReadException;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.GregorianCalendar;

import org.apache.struts.action.ActionForm;

/**
 * Information about how/when a mail job will be sent.
 * 
 * Upon deserializing, it is always replaced by the new {@link com.mitevik.lui.model.v06.ScheduleInfo}.
 * 
 */
@Deprecated
public class ScheduleInfo extends MailJobComponent
{
        private static final long serialVersionUID = -6687398486394673146L;
        
        /**
         * @uml.property  name="mScheduleDefined"
         */
        private boolean mScheduleDefined;
        
        /**
         * Send mail immediately?
         * 
         * If <code>false</code>, the mail will be send at {@link #mSendTime}.
         * 
         * @uml.property  name="mSendImmediately"
         */
        private boolean mSendImmediately;
        
        /**
         * Send mail manually?
         * 
         * In that case, {@link #mSendImmediately} should not be <code>true</code>.
         * 
         * @uml.property  name="mSendWhenTriggered"
         */
        private boolean mSendWhenTriggered;


        /**
         * Time to send the mail, only set if {@link #mSendImmediately}=<code>false</code>.
         * 
         * @uml.property  name="mSendTime"
         * @uml.associationEnd  
         */
        private GregorianCalendar mSendTime;
        
        /**
         * Auto repeat after a successful run (multiple times)?
         * 
         * @uml.property  name="mAutoRepeat"
         */
        private boolean mAutoRepeat;
        
        /**
         * The interval size (how often to repeat the mailing?)
         * 
         * @uml.property  name="mAutoRepeatIntervalSize"
         */
        private int mAutoRepeatIntervalSize = DEFAULT_AUTO_REPEAT_INTERVAL_SIZE;
        
        /**
         * The interval unit (in which time unit to repeat?)
         * 
         * @uml.property  name="mAutoRepeatIntervalUnit"
         * @uml.associationEnd  
         */
        private AutoRepeatIntervalUnitType mAutoRepeatIntervalUnit = DEFAULT_AUTO_REPEAT_INTERVAL_UNIT;
        
        /**
         * Time the job was latest send due auto-repeat. <code>null</code> until the first time it was send due auto-repeat.
         * 
         * @uml.property  name="mLatestAutoRepeatSendTime"
         * @uml.associationEnd  
         */
        private GregorianCalendar mLatestAutoRepeatSendTime;
        
        /** Modification timestamps of the job's components at the time of the revoke authorization. */
        private ZRevokeAuthorizationInfo mAutoRepeatRevokeAuthorizationInfo;
        /**
         * Immutable snapshot of four component timestamps. It is only created by
         * storeAutoRepeatRevokeAuthorizationInfo.
         */
        @Deprecated
        public static class ZRevokeAuthorizationInfo implements Serializable {

                private static final long serialVersionUID = 8345033932026938133L;
                
                /** Modification timestamp of the recipients. */
                public final long mRecipientsTimestamp;
                
                /** Modification timestamp of the content. */
                public final long mContentTimestamp;
                
                /** Modification timestamp of the tracking info. */
                public final long mTrackingTimestamp;
                
                /** Modification timestamp of the sender. */
                public final long mSenderTimestamp;
                
                private ZRevokeAuthorizationInfo(long aRecipientsTimestamp, long aContentTimestamp, long aTrackingTimestamp, long aSenderTimestamp) {
                        mRecipientsTimestamp = aRecipientsTimestamp;
                        mContentTimestamp = aContentTimestamp;
                        mTrackingTimestamp = aTrackingTimestamp;
                        mSenderTimestamp = aSenderTimestamp;
                }
        }

        public static final String STORE_KEY_PREFIX = "it.ScheduleInfo.";
        
        public static final int DEFAULT_AUTO_REPEAT_INTERVAL_SIZE = 1;


        public static final AutoRepeatIntervalUnitType DEFAULT_AUTO_REPEAT_INTERVAL_UNIT = AutoRepeatIntervalUnitType.DAYS;

        /**
         * A new instance is incomplete (mScheduleDefined false) until the first changed form is
         * saved through beanToModel.
         */
        public ScheduleInfo(MailJob aMJ, ScheduleType type) {

                super(aMJ);

                setmScheduleType(type);
        }

        public ScheduleInfo(MailJob aMJ) {
                this(aMJ, ScheduleType.IMMEDIATELY);
        }

        /**
         * Every deserialized instance is replaced by the v06 ScheduleInfo. A conversion failure is
         * rethrown as ComponentReadException.
         */
        private Object readResolve() throws ObjectStreamException {
        		try {
					return com.mitevik.lui.model.v06.ScheduleInfo.createFromOld(this);
					
				} catch (InternalServerException e) {
					throw new ComponentReadException(e);
				}
        }

        @Override
        protected synchronized MailJobComponentType getComponentType() {
                return MailJobComponentType.SCHEDULE;
        }
        

        @Override
        public synchronized boolean ismComplete() {
                return mScheduleDefined;
        }

        public synchronized void setIncomplete() {
                // setModified is called before the schedule is flagged undefined.
                setModified();
                mScheduleDefined = false;
        }

        @Override
		public synchronized StringBuilder appendLogMessagePart(StringBuilder aSb) {
                super.appendLogMessagePart(aSb);

                if(mSendWhenTriggered){
                        aSb.append(", send when triggered manually");
                }
                else{
                        aSb.append(", send ");
                        // When neither immediate nor triggered, mSendTime must be set, because it
                        // is dereferenced here.
                        aSb.append(mSendImmediately ? "immediate" : ("at " + mSendTime.getTime()));
                }
                
                aSb.append(", autoRepeat(").append((mAutoRepeat ? "yes" : "no")).append(')');
                
                return aSb;
        }

        @Override
        public synchronized void beanToModel(ActionForm aForm, @Nullable CacheScope aLazyCache, boolean aMarkAsSavedImmediately) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
                // Form version check: if the form's timestamp is older, e.g. form 100 and model
                // 120, the form gets 120 and is marked changed before the exception. A
                // resubmission of that form then passes this check.
                assert (aForm instanceof ScheduleInfoBaseForm) : "Trying to store illegal bean in sender info";

                // check whether the form has the correct (current) version of the model:
                if (((ScheduleInfoBaseForm) aForm).getmModificationTimestamp() < getmModificationTimestamp()) {

                        // set the form to the current timestamp
                        ((ScheduleInfoBaseForm) aForm).setmModificationTimestamp(getmModificationTimestamp());

                        // mark the form as "modified"
                        ((ScheduleInfoBaseForm) aForm).setmChanged(true);

                        throw new ActionFormModelBase.ModelExternallyModifiedException("scheduleSending.err.externallyModified");
                }

                // An unchanged form leaves the model and mScheduleDefined untouched.
                if (!((ScheduleInfoBaseForm) aForm).ismChanged()) {

                        // if there is no "Save" update, exit here
                        return;
                }
                
                // if advanced options are switched off, reset the repeat settings to default:
                if (!((ScheduleInfoBaseForm) aForm).ismAdvancedOptionsEnabled_Page()) {
                	
                        ((ScheduleInfoBaseForm) aForm).setmRepeatType(DeliveryRepeatType.NORMAL);
                	((ScheduleInfoBaseForm) aForm).setmAutoRepeatIntervalSize(ScheduleInfo.DEFAULT_AUTO_REPEAT_INTERVAL_SIZE);
                	((ScheduleInfoBaseForm) aForm).setmAutoRepeatIntervalUnit(ScheduleInfo.DEFAULT_AUTO_REPEAT_INTERVAL_UNIT);
                	((ScheduleInfoBaseForm) aForm).setmRepeatUntil(null);
                }
                
                // Flags are set before super copies the form. super always receives true for
                // aMarkAsSavedImmediately.
                mIsModified = true;
                mScheduleDefined = true;
                super.beanToModel(aForm, aLazyCache, true);             
        }

    @Override
        public synchronized void modelToBean(ActionForm aForm) throws InternalServerException {
                // always reset the page timezone to null
                ((ScheduleInfoBaseForm) aForm).setmTimeZone_Page(null);

                // filled in even if advanced options are disabled:
                ((ScheduleInfoBaseForm) aForm).setmAdvancedOptionsEnabled_Page(ismAutoRepeat());

                super.modelToBean(aForm);

                // Runs after super.modelToBean so it overrides the copied flag. An undefined
                // schedule shows as changed, so saving it is not skipped by the check in
                // beanToModel.
                if (mScheduleDefined) {
                        ((ScheduleInfoBaseForm) aForm).setmChanged(false);
                } else {
                        ((ScheduleInfoBaseForm) aForm).setmChanged(true);
                }
        }

        
        public synchronized void storeAutoRepeatRevokeAuthorizationInfo() {
                // Requires auto-repeat. The assert only runs when assertions are enabled.
                assert(ismAutoRepeat());
                mIsModified = true;
                mAutoRepeatRevokeAuthorizationInfo = new ZRevokeAuthorizationInfo(mMyJob.getmRecipients().getmModificationTimestamp(),
                                mMyJob.getmContent().getmModificationTimestamp(), 
                                mMyJob.getmTrackingInfo().getmModificationTimestamp(), 
                                mMyJob.getmSender().getmModificationTimestamp());
        }
        
        public synchronized boolean isAutoRepeatChangedSinceRevokeAuthorization() {
                assert(ismAutoRepeat());
                // No snapshot counts as changed. Any differing timestamp among the four components
                // also counts.
                return mAutoRepeatRevokeAuthorizationInfo == null
                        || mAutoRepeatRevokeAuthorizationInfo.mRecipientsTimestamp != mMyJob.getmRecipients().getmModificationTimestamp()
                        || mAutoRepeatRevokeAuthorizationInfo.mContentTimestamp != mMyJob.getmContent().getmModificationTimestamp()
                        || mAutoRepeatRevokeAuthorizationInfo.mTrackingTimestamp != mMyJob.getmTrackingInfo().getmModificationTimestamp()
                        || mAutoRepeatRevokeAuthorizationInfo.mSenderTimestamp != mMyJob.getmSender().getmModificationTimestamp();
        }


        public synchronized ScheduleType getmScheduleType() {
                // If both flags are set, immediate wins over triggered.
                if (mSendImmediately) return ScheduleType.IMMEDIATELY;
                if (mSendWhenTriggered) return ScheduleType.TRIGGERED;
                else return ScheduleType.TIMED;
        }

        private synchronized void setmScheduleType(ScheduleType aScheduleType) {
                // Keeps the two flags mutually exclusive. A null type throws NullPointerException
                // from the switch.
                switch (aScheduleType) {
                case IMMEDIATELY:
                        mSendImmediately = true;
                        mSendWhenTriggered = false;
                        break;
                case TRIGGERED:
                        mSendImmediately = false;
                        mSendWhenTriggered = true;
                        break;
                case TIMED:
                        mSendImmediately = false;
                        mSendWhenTriggered = false;
                        break;
                default:
                        throw new Error("Illegal ScheduleType");
                }
        }


		/**
         * @return  the mSendTime
         * @uml.property  name="mSendTime"
         */
        public synchronized GregorianCalendar getmSendTime() {
                return mSendTime;
        }

        /**
         * @param aSendTime  the mSendTime to set
         * @uml.property  name="mSendTime"
         */
        private synchronized void setmSendTime(GregorianCalendar aSendTime) {
                mSendTime = aSendTime;
        }


        /**
         * @return  the mAutoRepeat
         * @uml.property  name="mAutoRepeat"
         */
        public synchronized boolean ismAutoRepeat() {
                return mAutoRepeat;
        }

        /**
         * @param aAutoRepeat  the mAutoRepeat to set
         * @uml.property  name="mAutoRepeat"
         */
        private synchronized void setmAutoRepeat(boolean aAutoRepeat) {
                mAutoRepeat = aAutoRepeat;
        }

        /**
         * @return  the mAutoRepeatIntervalSize
         * @uml.property  name="mAutoRepeatIntervalSize"
         */
        public synchronized int getmAutoRepeatIntervalSize() {
                return mAutoRepeatIntervalSize;
        }

        /**
         * @param aAutoRepeatIntervalSize  the mAutoRepeatIntervalSize to set
         * @uml.property  name="mAutoRepeatIntervalSize"
         */
        private synchronized void setmAutoRepeatIntervalSize(int aAutoRepeatIntervalSize) {
                mAutoRepeatIntervalSize = aAutoRepeatIntervalSize;
        }

        /**
         * @return  the mAutoRepeatIntervalUnit
         * @uml.property  name="mAutoRepeatIntervalUnit"
         */
        public synchronized AutoRepeatIntervalUnitType getmAutoRepeatIntervalUnit() {
                return mAutoRepeatIntervalUnit;
        }

        /**
         * @param aAutoRepeatIntervalUnit  the mAutoRepeatIntervalUnit to set
         * @uml.property  name="mAutoRepeatIntervalUnit"
         */
        private synchronized void setmAutoRepeatIntervalUnit(AutoRepeatIntervalUnitType aAutoRepeatIntervalUnit) {
                mAutoRepeatIntervalUnit = aAutoRepeatIntervalUnit;
        }

        /**
         * @return  the mLatestAutoRepeatSendTime
         * @uml.property  name="mLatestAutoRepeatSendTime"
         */
        public synchronized GregorianCalendar getmLatestAutoRepeatSendTime() {
                return mLatestAutoRepeatSendTime;
        }

        @SuppressWarnings("unused")
        private synchronized void setmLatestAutoRepeatSendTime(GregorianCalendar aLatestAutoRepeatSendTime) {
                mLatestAutoRepeatSendTime = aLatestAutoRepeatSendTime;
        }
}
