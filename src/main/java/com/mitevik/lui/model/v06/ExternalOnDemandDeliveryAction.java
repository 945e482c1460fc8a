/*
 * Handles an external HTTP trigger that sends an on-demand copy of an already handled mail job to
 * one or more recipients described as JSON, optionally adding or updating them as subscribers
 * first. perform parses the "recip" and "content" request parameters into recipient objects,
 * drop-in values and a variant title, recording every problem as a DeliveryResult in
 * mDeliveryResults. Only when that phase recorded nothing does it call handleRecipient once per
 * recipient, adding SENT or the failure to the same vector. handleRecipient runs under a static
 * monitor and the gatekeeper: it checks the job, calls prepareSubscriberValuesBeforeSending, which
 * validates the profile through getValidatedSubscriberValues and writes and commits the
 * subscriber, and then sends through MailJobSender. getResultForLogging and getResultForResponse
 * read mDeliveryResults, so they give meaningful output only after perform has run.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZFullPendingConfirmationInfo;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PlainContent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.OnDemandRecipientList;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements a TriggeredAction that sends the mail job to recipient addresses
 * and fills in drop-in values from the request.
 * The request parameters are "recip" (recipient data) and "content" (mail content).
 * They are URL decoded for GET requests and form-encoded requests.
 * The "recipient data" value must be a JSON object or an array of JSON objects containing following keys:
 * <ul>
 * <li>"email": the email address of the subscriber to which the mail job must be sent.</li>
 * <li>"profile" (optional): a JSON object containing update values in the form {"field1":"field1 value", "field2":"field2 value, ...}</li>
 * <li>"ifExistsDoUpdate" (optional): if a recipient with that address exists in the database, its attributes are updated to the values in "profile".</li>
 * <li>"ifNotExistsAddAndSend" (optional): if a recipient with that address does not exist, is not confirmed or is not on the list,
 * then it is added and the mail job sent to that address.
 *  Otherwise, "No subscriber with specified address found" is returned.</li>
 * <li>"ifExistsForceSending" (optional): the force delivery flag passed on with the recipient.</li>
 * </ul>
 * The "content" value must be a JSON object containing the following keys:
 * <ul>
 * <li>"dropInValues": a JSON object or an array of JSON objects in the form {"dropInName":"drop-in name", "dropInValue":"drop-in value"}
 * for the registered custom drop-ins.</li>
 * <li>"variantTitle" (optional): string value with the wanted variant of the send subject line</li>
 * </ul>
 */
public class ExternalOnDemandDeliveryAction extends TriggerableAction {
	/**
	 * Only the job ID is kept; handleRecipient looks the job up in the job cache on every
	 * delivery, and a missing job gives MAIL_JOB_NOT_FOUND.
	 */
	private final String mJobID;

	/**
	 * Replaced by each call to perform and null before the first one. After perform it holds
	 * either the request-level errors or exactly one entry per recipient, in input order, so it is
	 * never empty.
	 */
	private Vector<DeliveryResult> mDeliveryResults;

	/**
	 * Carries a finished DeliveryResult so that perform can add e.mResult directly to the results
	 * vector without inspecting the exception.
	 */
	public static class DeliveryException extends Exception {

		private final DeliveryResult mResult;

		/**
		 * Private, so only this class wraps a cause; the exception's own message is then derived
		 * from the cause, while the result keeps the cause for the log text and the "message" JSON
		 * field.
		 */
		private DeliveryException(Result pResult, Throwable pError) {
			super(pError);
			mResult = new DeliveryResult(pResult, pError);
		}

		/**
		 * The exception message is the Result's log text, and the optional messages become the
		 * detail list, for example the drop-in token that was not found in the content.
		 */
		public DeliveryException(Result pResult, String... pMessages) {
			super(pResult.mLogMessage);
			mResult = new DeliveryResult(pResult, pMessages);
		}
	}
	/**
	 * Static, so every handleRecipient call in the process, across all instances and threads, runs
	 * one at a time, including member lookup, database writes and the blocking send.
	 */
	private static final Object RECIPIENT_SYNC = new Object();

	/**
	 * Collects every field error of one profile so the client sees all of them at once instead of
	 * only the first.
	 */
	public static class ProfileValidationException extends Exception {
		public final String [] mProfileErrors;

		private ProfileValidationException(@NotNull Vector<String> pProfileErrors) {
			mProfileErrors = pProfileErrors.toArray(new String[0]);
		}
	}
	/**
	 * Outcome for one recipient or for one request-level error. The constructors set either a
	 * cause or a message list, never both, and SENT carries neither.
	 */
	private static class DeliveryResult {
		private final Result mResult;
		private final Throwable mErrorCause;
		private final String [] mErrorMessages;

		/**
		 * Used only to build the shared SENT instance below.
		 */
		private DeliveryResult() {
			mResult = Result.SENT;
			mErrorCause = null;
			mErrorMessages = null;
		}

		private DeliveryResult(Result pResult, String... pMessages) {
			mResult = pResult;
			mErrorCause = null;
			// An empty varargs array is turned into null so that getLogMessage and toJSON have one
			// "no details" case to test.
			mErrorMessages = (pMessages == null || pMessages.length == 0) ? null : pMessages;
		}

		private DeliveryResult(Result pResult, Throwable pError) {
			assert pError != null;
			mResult = pResult;
			mErrorCause = pError;
			mErrorMessages = null;
		}

		/**
		 * For a cause the text is the result message, the cause message and its stack trace, each
		 * on its own line; for messages, for example UNKNOWN_DROP_IN with "city", it is "Unknown
		 * drop-in\r\ncity".
		 */
		private String getLogMessage() {
			if (mResult == Result.SENT) {
				return mResult.mLogMessage;
			} else if (mErrorCause != null) {
				return mResult.mLogMessage + "\r\n" + mErrorCause.getMessage() + "\r\n" + Util.getStackTrace(mErrorCause);
			} else if (mErrorMessages == null) {
				return mResult.mLogMessage;
			} else {
				return mResult.mLogMessage + "\r\n" + Util.arrayToSeparatedList(mErrorMessages, "\r\n");
			}
		}

		/**
		 * Holds no per-call state, so this one instance is added for every successfully sent
		 * recipient.
		 */
		private static final DeliveryResult SENT = new DeliveryResult();

		/**
		 * SENT gives only {"result":"SENT"}; a failure adds "error" with the log text and
		 * "message", which is a single string for a cause but an array for the message list, e.g.
		 * {"result":"UNKNOWN_DROP_IN","error":"Unknown drop-in","message":["city"]}.
		 */
		private JSONObject toJSON() {
			try {
				JSONObject obj = new JSONObject();
				obj.put("result", mResult.toString());
				if (mResult != Result.SENT) {
					obj.put("error", mResult.mLogMessage);
					if (mErrorCause != null) {
						obj.put("message", mErrorCause.getMessage());
					} else if (mErrorMessages != null) {
						JSONArray error = new JSONArray();
						for (String current : mErrorMessages) {
							error.put(current);
						}
						obj.put("message", error);
					}
				}
				return obj;
			} catch (JSONException e) {
				// The keys are constant non-null strings and the values are strings or arrays, so
				// JSONObject.put has no input here that it rejects.
				throw new Error("Should not happen");
			}
		}
	}

	/**
	 * The constant name is what clients receive as "result"; mLogMessage is the human-readable
	 * text sent as "error" and written to the log.
	 */
	public enum Result {
		SENT("Sent"),
		PARSE_ERROR("Parse error in JSON data"),
		NO_RECIPIENTS("No recipients specified"),
		MAIL_JOB_NOT_FOUND("Mail job not found"),
		ILLEGAL_JOB_STATE("Illegal mail job state"),
		TRIGGER_CLOSED("Trigger closed"),
		DATASET_NOT_FOUND("Dataset not found"),
		HOSTED_LIST_NOT_FOUND("Subscriber list not found"),
		PROFILE_VALIDATION_ERROR("Profile validation error"),
		/**
		 * The message text is built from the Property key names, so renaming a JSON key also
		 * changes the texts clients see.
		 */
		ADDRESS_NOT_FOUND("No subscriber with specified address found and property "+Property.FORCE_ADD_IF_NOT_EXISTS.mName+" not set"),
		ADDRESS_REJECTED_BY_SUPPRESSION_LIST("Address on suppression list"),
		ADDRESS_REJECTED_BY_LIST_PROTECTION("List protection is enabled and address was previously unsubscribed or bounced too often"),
		SEND_ERROR("Sending failed"),
		INTERNAL_ERROR("Internal execution error"),
		INVALID_EMAIL("Invalid email address"),
		MISSING_EMAIL("Missing email address"),
		INVALID_DO_UPDATE_FLAG("Invalid "+Property.DO_UPDATE_IF_EXISTS.mName+" property"),
		INVALID_FORCE_ADD_FLAG("Invalid "+Property.FORCE_ADD_IF_NOT_EXISTS.mName+" property"),
		INVALID_FORCE_DELIVERY_FLAG("Invalid "+Property.FORCE_DELIVERY_IF_EXISTS.mName+" property"),
		INVALID_PROFILE("Invalid "+Property.SUBSCRIBER_PROFILE.mName+" property"),
		MISSING_DROP_IN_NAME("Missing drop-in name"),
		MISSING_DROP_IN_VALUE("Missing drop-in value"),
		UNKNOWN_DROP_IN("Unknown drop-in"),
		DROP_IN_NOT_IN_MESSAGE("Drop-in not appearing in content"),
		MISSING_CUSTOM_DROP_IN_VALUES("Missing custom drop-in values");

		public final String mLogMessage;

		Result(String pLogMessage) {
			mLogMessage = pLogMessage;
		}
	}

	/**
	 * Names of the two request parameters read by perform.
	 */
	private enum Parameter {
		RECIPIENT_DATA("recip"),
		CONTENT("content");

		private final String mName;

		Parameter(String pName) {
			mName = pName;
		}
	}

	/**
	 * JSON keys expected in the recipient objects, in the content object and in each drop-in
	 * entry.
	 */
	public enum Property {
		EMAIL("email"),
		SUBSCRIBER_PROFILE("profile"),
		DROP_IN_VALUES("dropInValues"),
		VARIANT_TITLE("variantTitle"),
		DROP_IN_NAME("dropInName"),
		DROP_IN_VALUE("dropInValue"),
		DO_UPDATE_IF_EXISTS("ifExistsDoUpdate"),
		FORCE_DELIVERY_IF_EXISTS("ifExistsForceSending"),
		FORCE_ADD_IF_NOT_EXISTS("ifNotExistsAddAndSend");

		public final String mName;

		Property(String pName) {
			mName = pName;
		}
	}

	private static final long serialVersionUID = 3585331042728041273L;

	/**
	 * Stores the job owner as the action's scope and the job ID; the MailJob object itself is not
	 * retained.
	 */
	public ExternalOnDemandDeliveryAction(MailJob pMailJob) {
		super(pMailJob.getmOwner());
		mJobID = pMailJob.getmID();
	}

	/**
	 * Always returns OK, even when every recipient failed; the actual outcome is only available
	 * afterwards through the result getters.
	 */
	@Override
	public TriggeredActionResult perform(HttpServletRequest pRequest, String pActionKey) {
		mDeliveryResults = new Vector<DeliveryResult>();
		Vector<JSONObject> recipients = new Vector<JSONObject>();
		HashMap<String, String> dropInValues = null;
		String variantTitle = null;
		LUIResources res = LUIMain.getBundle(pRequest.getSession());

		try {
			String contentType = pRequest.getContentType();
			// Values are decoded again for GET, for a missing content type and for form-encoded
			// bodies. Only the media type before any ';' is tested, so
			// "application/x-www-form-urlencoded; charset=UTF-8" still matches; other types such
			// as JSON or multipart bodies are used as read.
			boolean needToDecode = "GET".equalsIgnoreCase(pRequest.getMethod()) ||
			                       contentType == null ||
			                       contentType.split(";")[0].trim().endsWith("x-www-form-urlencoded");

			String data;
			Object obj;
			if ((data = getParameterValue(pRequest, Parameter.RECIPIENT_DATA, needToDecode)) != null) {
				// The recipient data may be one object or an array of objects; any other JSON
				// value adds nothing and ends in NO_RECIPIENTS, while a non-object array element
				// throws JSONException and ends in PARSE_ERROR.
				obj = new JSONTokener(data.trim()).nextValue();
				if (obj instanceof JSONObject) {
					recipients.add((JSONObject) obj);
				} else if (obj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) obj).length(); i++) {
						recipients.add(((JSONArray) obj).getJSONObject(i));
					}
				}
			}
			// Content is only parsed when there are recipients. A missing "content" parameter
			// leaves the drop-in map and variant title null, and delivery proceeds without them.
			if (recipients.isEmpty()) {
				mDeliveryResults.add(new DeliveryResult(Result.NO_RECIPIENTS));
			} else {
				if ((data = getParameterValue(pRequest, Parameter.CONTENT, needToDecode)) != null) {
					// The content must be a JSON object; anything else throws JSONException and is
					// reported as PARSE_ERROR.
					JSONObject obj2 = new JSONObject(data);
					if (!obj2.has(Property.DROP_IN_VALUES.mName)) {
						mDeliveryResults.add(new DeliveryResult(Result.MISSING_CUSTOM_DROP_IN_VALUES));
					} else {
						try {
							// Registered drop-ins for the owner scope; any supplied name not found
							// here is reported as UNKNOWN_DROP_IN.
							HashMap<String, DropInElementBase> dropInMap = LUIMain.getDropInCache().getDropInsForScope(mOwner);
							// The drop-in value is an object or an array of objects, or a string
							// holding one, which is tokenized again.
							obj = obj2.get(Property.DROP_IN_VALUES.mName);
							if (obj instanceof String) {
								obj = new JSONTokener((String) obj).nextValue();
							}
							// readDropInValue writes its errors straight into mDeliveryResults, so
							// any faulty entry stops delivery to every recipient further down.
							dropInValues = new HashMap<String, String>();
							if (obj instanceof JSONObject) {
								readDropInValue(dropInValues, dropInMap, (JSONObject) obj);
							} else if (obj instanceof JSONArray) {
								for (int i = 0; i < ((JSONArray) obj).length(); i++) {
									readDropInValue(dropInValues, dropInMap, ((JSONArray) obj).getJSONObject(i));
								}
							}
						} catch (InternalServerException e) {
							mDeliveryResults.add(new DeliveryResult(Result.INTERNAL_ERROR, e));
						}
					}
					// The variant title is read even if drop-in errors were recorded; it is simply
					// unused then, because delivery is skipped.
					if (obj2.has(Property.VARIANT_TITLE.mName)) {
						variantTitle = obj2.getString(Property.VARIANT_TITLE.mName);
					}
				}
			}
		} catch (JSONException e) {
			// A parse failure becomes a result instead of propagating, so the request still
			// completes and reports the error to the client.
			mDeliveryResults.add(new DeliveryResult(Result.PARSE_ERROR, e));
		} catch (RuntimeException|Error e) {
			// Unexpected runtime failures and errors in the parsing phase are likewise captured as
			// INTERNAL_ERROR results.
			mDeliveryResults.add(new DeliveryResult(Result.INTERNAL_ERROR, e));
		}
		// Only error results can exist at this point, because SENT is added solely below. Example:
		// two recipients and one unknown drop-in give a single UNKNOWN_DROP_IN result and no mail
		// at all.
		if (mDeliveryResults.isEmpty()) {
			for (JSONObject currentRecipient : recipients) {
				try {
					// Recipients are handled independently: a DeliveryException for one records
					// its result and the loop continues with the next. No customization provider
					// is passed from this trigger.
					handleRecipient(currentRecipient, res, mOwner, mJobID, null, dropInValues, variantTitle);
					mDeliveryResults.add(DeliveryResult.SENT);
				} catch (DeliveryException e) {
					mDeliveryResults.add(e.mResult);
				}
			}
		}
		return TriggeredActionResult.OK;
	}

	/**
	 * Checks one drop-in entry, recording MISSING_DROP_IN_NAME, UNKNOWN_DROP_IN or
	 * MISSING_DROP_IN_VALUE and moving on. Valid entries go into the map, and a repeated name
	 * keeps the value seen last.
	 */
	private void readDropInValue(HashMap<String, String> pDropInValues,
	                             HashMap<String, DropInElementBase> pDropInMap,
	                             JSONObject pRawDropInValueObject) throws JSONException {
		String dropInName;

		if (!pRawDropInValueObject.has(Property.DROP_IN_NAME.mName)) {
			mDeliveryResults.add(new DeliveryResult(Result.MISSING_DROP_IN_NAME));
		} else {
			dropInName = pRawDropInValueObject.getString(Property.DROP_IN_NAME.mName);
			if (!pDropInMap.containsKey(dropInName)) {
				mDeliveryResults.add(new DeliveryResult(Result.UNKNOWN_DROP_IN, dropInName));
			} else if (!pRawDropInValueObject.has(Property.DROP_IN_VALUE.mName)) {
				mDeliveryResults.add(new DeliveryResult(Result.MISSING_DROP_IN_VALUE, dropInName));
			} else {
				pDropInValues.put(dropInName, pRawDropInValueObject.getString(Property.DROP_IN_VALUE.mName));
			}
		}
	}

	@Nullable
	private static String getParameterValue(HttpServletRequest pRequest, Parameter pParameter, boolean pDecode) {
		String data = pRequest.getParameter(pParameter.mName);
		return pDecode ? (data == null ? null : Util.decodeURLString(data)) : data;
	}

	/**
	 * @param pRecipient the JSON data for the recipient
	 * @param pRes the resource bundle used for formatting error messages and validating input
	 * @param pOwner the owner scope whose context is required
	 * @param pMailJobID the mail job ID
	 * @param pCustomizationInfoProvider the customization info provider that can provide additional custom information entries for the sending request (optional)
	 * @param pDropInValues A map with all registered DropIn names and the according value for that single sending, its client-side name is "dropInValues" (optional)
	 * @param pVariantTitle The wanted variant title for that single sending (optional)
	 * @throws DeliveryException if anything goes wrong
	 */
	public static void handleRecipient(JSONObject pRecipient,
	                                   ResourceBundle pRes,
	                                   CacheScope pOwner,
	                                   String pMailJobID,
	                                   CustomizationInfoProvider pCustomizationInfoProvider,
	                                   HashMap<String, String> pDropInValues,
	                                   String pVariantTitle) throws DeliveryException {
		// need to have run mode around
		try {
			// The run mode is settled before any lock is taken; failing here gives INTERNAL_ERROR.
			User.determineRunModeIfNecessary(pOwner);
		} catch (InternalServerException e) {
			throw new DeliveryException(Result.INTERNAL_ERROR, e);
		}

		OnDemandRecipientList recipientList;
		// Locks are taken in a fixed order: this monitor, the gatekeeper, the job write lock, then
		// inside preparation the container read and database write locks and the list read lock.
		synchronized (RECIPIENT_SYNC) {
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				// get the mail job and change it as needed
				MailJob mailJob = LUIMain.getJobCache().getJob(pMailJobID);
				// The job may have been removed since the trigger was registered.
				if (mailJob == null) {
					throw new DeliveryException(Result.MAIL_JOB_NOT_FOUND);
				}

				// The job write lock covers the checks and the subscriber preparation, but is
				// released before sending.
				try (Sync.Lock mailJobSync = Sync.getWriteLock(mailJob)) {
					// Each supplied drop-in must occur wrapped in the content's tags within the
					// HTML code plus alt text, or the plain text. For example, with tags "[[" and
					// "]]" the key "city" is searched as "[[city]]"; if it is absent the whole
					// recipient fails with DROP_IN_NOT_IN_MESSAGE and that token.
					if (pDropInValues != null && !pDropInValues.isEmpty()) {
						Content content = mailJob.getmContent();
						StringBuilder tempContent = new StringBuilder();
						if (content instanceof HTMLContent) {
							tempContent.append(((HTMLContent) content).getHTMLCode()).append(((HTMLContent) content).getmAltText());
						} else {
							// Content that is neither HTML nor plain fails this cast with
							// ClassCastException, which the outer catch reports as INTERNAL_ERROR.
							tempContent.append(((PlainContent) content).getmText());
						}
						String openTag = content.getmDropInOpeningTag();
						String closeTag = content.getmDropInClosingTag();
						for (String key : pDropInValues.keySet()) {
							if (tempContent.indexOf(openTag + key + closeTag) < 0) {
								throw new DeliveryException(Result.DROP_IN_NOT_IN_MESSAGE, openTag + key + closeTag);
							}
						}
					}

					RecipientsBase recipientsBase = mailJob.getmRecipients();
					ZOnDemandDeliverySettings onDemandDeliverySettings = recipientsBase.getmOnDemandDeliverySettings();
					// On-demand delivery needs on-demand settings and a job in HANDLED_OK; the
					// next checks require the caller's scope to match the job owner and be
					// enabled, and the recipients to be hosted.
					if (onDemandDeliverySettings == null || mailJob.getJobState() != StateType.HANDLED_OK) {
						// only allowed when "handled"
						throw new DeliveryException(Result.ILLEGAL_JOB_STATE);
					}
					if (!pOwner.isSameScope(mailJob.getmOwner()) || pOwner.isScopeDisabled()) {
						throw new DeliveryException(Result.ILLEGAL_JOB_STATE);
					}
					if (!(recipientsBase instanceof SimpleHostedRecipients)) {
						throw new DeliveryException(Result.ILLEGAL_JOB_STATE);
					}
					// A missing trigger token or suspended delivery closes the trigger even when
					// the job itself is valid.
					if (onDemandDeliverySettings.mExternalTriggerToken == null || onDemandDeliverySettings.mDeliverySuspended) {
						throw new DeliveryException(Result.TRIGGER_CLOSED);
					}

					// get recipient source
					SimpleHostedRecipientsSource recipientSource = ((SimpleHostedRecipients) recipientsBase).getSource();
					// The dataset is looked up in the owner's scope by the container sequence
					// number stored in the job's recipient source.
					ListContainer container = LUIMain.getListContainerCache().getEntry(pOwner, recipientSource.getmContainerSeqNo());
					if (container == null) {
						throw new DeliveryException(Result.DATASET_NOT_FOUND);
					}

					// This step may add or update the subscriber and commits its own connection,
					// so database changes persist even if the later send fails.
					recipientList = prepareSubscriberValuesBeforeSending(pRecipient, container, recipientSource, pRes);
				}

				// Mail is sent as the job owner; a missing server status triggers run-mode
				// determination, where any non-null return is treated as failure.
				User sender = mailJob.getmOwner();
				LoginStatusProcessor.ZStandardServerStatus status = sender.getStandardServerStatus();
				if (status == null) {
					if (sender.determineRunMode() != null) {
						LUIMain.sLogger.log("Cannot execute external delivery action because runmode of job owner could not be determined.");
						throw new DeliveryException(Result.INTERNAL_ERROR);
					}
					// Re-read after a successful determination, which is expected to have filled
					// in the status.
					status = sender.getStandardServerStatus();
				}

				// Combines the job's configured recipients with the single prepared recipient
				// list, so only this address is sent to.
				OnDemandRecipients effectiveRecipients = new OnDemandRecipients((SimpleHostedRecipients) mailJob.getmRecipients(), recipientList, false);
				// Background distribution is used only when the server supports it and foreground
				// distribution is not forced globally.
				boolean isBackground = status.mBackgroundDistributeSupported && !LUIMain.isForceForegroundDistribute();
				MailJobSender mailSender = new MailJobSender(mailJob, effectiveRecipients, sender, mailJob.getmTrackerJobRef(), status.mAntiVirusSupported, isBackground, null, null, null, pDropInValues, pVariantTitle);
				try {
					// Blocks until sending finishes, still inside RECIPIENT_SYNC, so concurrent
					// triggers wait for each other's sends.
					mailSender.startSendingAndWait(pCustomizationInfoProvider);
				} catch (Exception e) {
					// The job's stored failure description is formatted through the resource
					// bundle and appended, then cleared and stored so a later failure does not
					// report this stale text.
					String error = "Sending failed";
					ZErrorInfo errorInfo = mailJob.getmSendFailureDescription();
					if (errorInfo != null) {
						error += ": " + Util.format(pRes, errorInfo.mErrorKey, (Object []) errorInfo.mMergeValues);
						mailJob.setmSendFailureDescription(null);
						mailJob.store();
					}
					throw new DeliveryException(Result.SEND_ERROR, error);
				}
			} catch (SQLException|ZXObjectStoreException|InternalServerException|RuntimeException|Error e) {
				// Database, object store, internal and unchecked failures become INTERNAL_ERROR; a
				// DeliveryException is not in this list and passes through unchanged.
				throw new DeliveryException(Result.INTERNAL_ERROR, e);
			}
		}
	}

	@Override
	public String getLogMessage() {
		// Names the job only; per-recipient outcomes come from getResultForLogging.
		return "External on-demand delivery of mail job \"" + mJobID + "\"";
	}

	/**
	 * One result is logged plainly; several are numbered from 0, each preceded by a line break,
	 * e.g. "\r\nRecipient #0: Sent\r\nRecipient #1: Invalid email address".
	 */
	public String getResultForLogging() {
		if (mDeliveryResults.size() == 1) {
			return mDeliveryResults.firstElement().getLogMessage();
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < mDeliveryResults.size(); i++) {
			result.append("\r\nRecipient #").append(i).append(": ").append(mDeliveryResults.get(i).getLogMessage());
		}
		return result.toString();
	}

	/**
	 * A single result is returned as one JSON object and several as an array, so clients must
	 * accept both shapes; a request-level error always yields a single object.
	 */
	public String getResultForResponse() {
		if (mDeliveryResults.size() == 1) {
			return mDeliveryResults.firstElement().toJSON().toString();
		}
		JSONArray result = new JSONArray();
		for (DeliveryResult current : mDeliveryResults) {
			result.put(current.toJSON());
		}
		return result.toString();
	}

	/**
	 * Only the request-only overload is implemented for this action.
	 */
	@Override
	public TriggeredActionResult perform(HttpServletRequest pRequest, HttpServletResponse pResponse, String pActionKey) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isResponseNeededToPerformAction() {
		// No response object is needed, matching the overload that takes only the request.
		return false;
	}

	//
	//
	// recipient handling
	//
	//

	/**
	 * Validates and adds the subscriber values before sending a mail job
	 * @param pRecipient the recipient the mail job must be sent to
	 * @param pContainer the {@link ListContainer} of the recipient source
	 * @param pRecipientSource the {@link SimpleHostedRecipientsSource}
	 * @param pRes the resource bundle used for validating input
	 * @return the recipient list to send to
	 * @throws DeliveryException in case of any error.
	 * @throws InternalServerException in case of any internal problem
	 */
	private static OnDemandRecipientList prepareSubscriberValuesBeforeSending(JSONObject pRecipient,
	                                                                          ListContainer pContainer,
	                                                                          SimpleHostedRecipientsSource pRecipientSource,
	                                                                          ResourceBundle pRes) throws DeliveryException, InternalServerException, ZXObjectStoreException, SQLException {
		OnDemandRecipientList res;
		// Both container locks are held for the whole preparation so the member state checked
		// below cannot change before it is written.
		try (Sync.Lock containerReadLock = Sync.getReadLock(pContainer); Sync.Lock containerWriteLock = pContainer.getDatabaseWriteLock()) {
			HostedListBase hostedList = null;
			// Only list sources resolve a hosted list; for other sources hostedList stays null and
			// only the container is used.
			if (pRecipientSource instanceof HostedRecipientListSource) {
				hostedList = pContainer.getHostedList(pRecipientSource.getmListSeqNo());
				if (hostedList == null) {
					throw new DeliveryException(Result.HOSTED_LIST_NOT_FOUND);
				}
			}
			try (Sync.Lock hostedListReadLock = Sync.getReadLock(hostedList)) {
				/*
				now we have all necessary resources (given runmode is determined)
				1) Read data from the recipient object
				*/

				// read email address
				String email;

				// A missing key gives MISSING_EMAIL, a value that getString rejects gives
				// INVALID_EMAIL with the parser message, and a syntactically invalid address gives
				// INVALID_EMAIL alone.
				if (!pRecipient.has(Property.EMAIL.mName)) {
					throw new DeliveryException(Result.MISSING_EMAIL);
				}
				try {
					email = pRecipient.getString(Property.EMAIL.mName);
				} catch (JSONException e) {
					throw new DeliveryException(Result.INVALID_EMAIL, e.getMessage());
				}
				if (!MailUtil.isValidMailAddress(email)) {
					throw new DeliveryException(Result.INVALID_EMAIL);
				}

				// Flags default to false, and an explicit JSON null counts as absent. A
				// non-boolean value gives the matching INVALID_* result; the profile has no null
				// check, so "profile": null gives INVALID_PROFILE.
				boolean flagDoUpdateIfExists = false;
				boolean flagForceAddIfNotExists = false;
				boolean flagForceDeliveryIfExists = false;
				JSONObject profile = null;

				if (pRecipient.has(Property.DO_UPDATE_IF_EXISTS.mName) && !pRecipient.isNull(Property.DO_UPDATE_IF_EXISTS.mName)) {
					try {
						flagDoUpdateIfExists = pRecipient.getBoolean(Property.DO_UPDATE_IF_EXISTS.mName);
					} catch (JSONException e) {
						throw new DeliveryException(Result.INVALID_DO_UPDATE_FLAG, e.getMessage());
					}
				}
				if (pRecipient.has(Property.FORCE_ADD_IF_NOT_EXISTS.mName) && !pRecipient.isNull(Property.FORCE_ADD_IF_NOT_EXISTS.mName)) {
					try {
						flagForceAddIfNotExists = pRecipient.getBoolean(Property.FORCE_ADD_IF_NOT_EXISTS.mName);
					} catch (JSONException e) {
						throw new DeliveryException(Result.INVALID_FORCE_ADD_FLAG, e.getMessage());
					}
				}
				if (pRecipient.has(Property.FORCE_DELIVERY_IF_EXISTS.mName) && !pRecipient.isNull(Property.FORCE_DELIVERY_IF_EXISTS.mName)) {
					try {
						flagForceDeliveryIfExists = pRecipient.getBoolean(Property.FORCE_DELIVERY_IF_EXISTS.mName);
					} catch (JSONException e) {
						throw new DeliveryException(Result.INVALID_FORCE_DELIVERY_FLAG, e.getMessage());
					}
				}
				if (pRecipient.has(Property.SUBSCRIBER_PROFILE.mName)) {
					try {
						profile = pRecipient.getJSONObject(Property.SUBSCRIBER_PROFILE.mName);
					} catch (JSONException e) {
						throw new DeliveryException(Result.INVALID_PROFILE, e.getMessage());
					}
				}

				Long newContainerAndListSeqNo;
				Vector<String> onDemandMergeValues = null;
				// All reads and writes for this recipient share one connection, and changes are
				// committed only at the end of this block.
				try (Connection con = LUIMain.getMainDBConnection()) {
					ListContainer.ZMemberInfo memberInfo;
					long containerAndListSeqNo;
					UserColumns userColumns;

					// With a list, validation runs against container columns joined with list
					// columns; without one, only the container columns are used.
					userColumns = hostedList == null ? pContainer.getmUserColumns() : HostedUtil.joinUserColumns(hostedList);
					memberInfo = pContainer.getMemberInfo(email, con);
					containerAndListSeqNo = memberInfo.getSeqNo();
					// Without the force-add flag the address must belong to an existing, confirmed
					// member and, with a list, to a subscriber of that list. A pending unconfirmed
					// member therefore fails with ADDRESS_NOT_FOUND unless the flag is set.
					if (!flagForceAddIfNotExists && (memberInfo.getSeqNo() < 0L || !memberInfo.mConfirmed || (hostedList != null && !hostedList.isSubscribed(memberInfo.getSeqNo(), con)))) {
						throw new DeliveryException(Result.ADDRESS_NOT_FOUND);
					}

					CacheScope owner = pContainer.getmOwner();
					PetrifiableVector<String> onDemandMergeFields = pRecipientSource.getmOnDemandMergeFields();
					SubscriberValues subscriberValues;
					try {
						// The profile is validated before any write, so profile errors leave the
						// data untouched. One merge value is collected per configured on-demand
						// merge field, in field order, with "" for absent values.
						subscriberValues = getValidatedSubscriberValues(email, profile, memberInfo, pContainer, hostedList, userColumns, onDemandMergeFields, pRes, con);
						if (onDemandMergeFields != null) {
							onDemandMergeValues = new Vector<String>();
							for (String currentField : onDemandMergeFields) {
								onDemandMergeValues.add(getOnDemandMergeValue(profile, currentField));
							}
						}
					} catch (ProfileValidationException e) {
						throw new DeliveryException(Result.PROFILE_VALIDATION_ERROR, e.mProfileErrors);
					}
					// if the member is pending, delete its list guard unsubscribe and bounce entries and use the pending address
					if (!memberInfo.mConfirmed && memberInfo.getSeqNo() > -1L) {
						ListContainer.ZConfirmationInfo confirmationInfo = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(memberInfo.getSeqNo(), pContainer.getmSeqNo(), con);
						ZFullPendingConfirmationInfo fullConfirmationInfo = PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForID(confirmationInfo.mConfirmationID, con);
						if (fullConfirmationInfo != null && !fullConfirmationInfo.mListSeqNos.isEmpty()) {
							for (String currentListSeqNo : fullConfirmationInfo.mListSeqNos) {
								HostedListBase recipientList = fullConfirmationInfo.mContainer.getHostedList(currentListSeqNo);
								if (recipientList != null) {
									ListGuardTable.deleteUnsubscribedEmailAddress(recipientList, fullConfirmationInfo.mGeneralInfo.mEMailAddress, con);
								}
							}
							ListGuardTable.deleteBouncedEmailAddress(fullConfirmationInfo.mContainer.getmOwner(), fullConfirmationInfo.mGeneralInfo.mEMailAddress, con);
						}
						subscriberValues.setValue(0, confirmationInfo.mEMailAddress);
					}
					// Not yet a list subscriber, because the member is new, there is no list, or
					// it is not on the list: take the add path. Otherwise the member is an
					// existing subscriber and is only updated on request.
					if (memberInfo.getSeqNo() < 0L || hostedList == null || !hostedList.isSubscribed(memberInfo.getSeqNo(), con)) {
						// The list guard is consulted only when there is a list; any recorded
						// reason for the address rejects it with
						// ADDRESS_REJECTED_BY_LIST_PROTECTION.
						if (hostedList == null || ListGuardTable.getReasonForAddress(owner, hostedList, email, con) == null) {
							if (memberInfo.getSeqNo() > -1L) {
								// Container values of an existing member are changed only when the
								// update flag is set and a profile was given.
								if (flagDoUpdateIfExists && profile != null) {
									pContainer.updateMember(memberInfo, subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_MARKED, System.currentTimeMillis(), con), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, false, con);
								}
								if (hostedList != null) {
									pContainer.addExistingMemberOrCandidateToList(hostedList, memberInfo, subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.LIST_ALL, System.currentTimeMillis(), con), new ExposedHRLUserValues(), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, ZSubscriptionChangeSourceDetails.ADMIN_ADD, con, null);
								}
							} else {
								if (hostedList == null) {
									containerAndListSeqNo = pContainer.addMember(subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_ALL, System.currentTimeMillis(), con), memberInfo, HostedUtil.createRandomToken(), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, con, System.currentTimeMillis()).getSeqNo();
									// A member newly added to a list-less container is always sent
									// to, whatever the client's force flag said.
									flagForceDeliveryIfExists = true;
								} else {
									// The sequence number returned by the add call becomes the
									// recipient used for sending.
									containerAndListSeqNo = pContainer.addMemberAndAddToList(hostedList, subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.ALL, System.currentTimeMillis(), con), memberInfo, new ExposedHRLUserValues(), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, ZSubscriptionChangeSourceDetails.ADMIN_ADD, con);
								}
							}
						} else {
							throw new DeliveryException(Result.ADDRESS_REJECTED_BY_LIST_PROTECTION);
						}
					} else if (flagDoUpdateIfExists && profile != null) {
						// The old system values are read only to keep the subscriber's
						// send-text-only setting, taken from index 4, while the container and list
						// columns are rewritten.
						Object [] oldValues = hostedList.getSubscriberValues(memberInfo.getSeqNo(), SubscriberValuesType.SYSTEM, pContainer.getmUserColumns(), pContainer.getmCharset(), pContainer.getmOwner(), con);
						assert oldValues != null : "Values of subscriber always exist";
						boolean oldSendTextOnly = Boolean.parseBoolean((String) oldValues[4]);
						pContainer.updateMember(memberInfo, subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_MARKED, System.currentTimeMillis(), con), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, false, con);
						pContainer.updateSubscriber(hostedList, memberInfo, subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.LIST_MARKED, System.currentTimeMillis(), con), new ExposedHRLUserValues(oldSendTextOnly), ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, con, null);
					}
					// Existing members keep their looked-up sequence number; new members get the
					// one returned by the add calls.
					newContainerAndListSeqNo = containerAndListSeqNo;
					con.commit();
				} catch (HostedUtil.ZXAddressAlreadyInContainer | HostedUtil.ZXAddressAlreadyPendingForConfirmation | HostedUtil.ZXAlreadySubscribedToList | HostedUtil.ZXNotSubscribedToList | HostedUtil.ZXSeqNoNotInContainer | HostedUtil.ZXSubscriberSeqNoChanged e) {
					// The checks above ran under the same locks, so these states are treated as
					// impossible; the Error becomes INTERNAL_ERROR in handleRecipient.
					throw new Error("Should not happen, state has been validated in same sync block", e);
				} catch (HostedUtil.ZXAddressOnSuppressionListException e) {
					throw new DeliveryException(Result.ADDRESS_REJECTED_BY_SUPPRESSION_LIST);
				} catch (HostedListBase.ZXCreateHostedListException e) {
					throw new InternalServerException("Unable to create hosted list", e);
				}

				// Carries the recipient's sequence number, the merge values (null when no merge
				// fields are configured) and the force-delivery flag into the send.
				res = new OnDemandRecipientList(newContainerAndListSeqNo, onDemandMergeValues, flagForceDeliveryIfExists);
			}
		}

		return res;
	}

	@NotNull
	private static String getOnDemandMergeValue(JSONObject pRecipientProfile, String pMergeFieldName) {
		if (pRecipientProfile != null && !pRecipientProfile.isNull(pMergeFieldName)) {
			try {
				return pRecipientProfile.getString(pMergeFieldName);
			} catch (JSONException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Parse the subscriber values to be added or updated
	 * @param pRecipientEmail the recipient address
	 * @param pRecipientProfile the recipient profile or null if none defined for the add/update request
	 * @param pMemberInfo info on member
	 * @param pContainer the container
	 * @param pList the hosted list to add the subscriber to, may be null if the data set contains no list
	 * @param pUserColumns the user columns of the container, joined with those of the list if there is one
	 * @param pOnDemandMergeFields the on-demand merge fields to ignore for profile validation
	 * @param pRes the resource bundle used for validating input
	 * @param pCon the SQL connection
	 * @return the validated and parsed subscriber values for the list
	 * @throws SQLException in case of any db problem
	 * @throws ProfileValidationException if in any case a field fails the tests
	 * @throws InternalServerException if something with the selection lists fails
	 */
	@NotNull
	public static SubscriberValues getValidatedSubscriberValues(@NotNull String pRecipientEmail,
	                                                            @Nullable JSONObject pRecipientProfile,
	                                                            @NotNull ListContainer.ZMemberInfo pMemberInfo,
	                                                            @NotNull ListContainer pContainer,
	                                                            @Nullable HostedListBase pList,
	                                                            @NotNull UserColumns pUserColumns,
	                                                            @Nullable PetrifiableVector<String> pOnDemandMergeFields,
	                                                            @NotNull ResourceBundle pRes,
	                                                            @NotNull Connection pCon) throws InternalServerException, SQLException, ProfileValidationException {
		SubscriberValues oldSubscriberValues;
		// A new address starts from empty values with only the email at index 0.
		if (pMemberInfo.getSeqNo() < 0L) {
			oldSubscriberValues = new SubscriberValues(pUserColumns, pContainer.getUserColumnCount());
			oldSubscriberValues.setValue(0, pRecipientEmail);
		} else {
			// With a list, an array sized for all columns is filled with container values first
			// and list values after them; e.g. 3 container and 2 list columns give 5 slots, with
			// list values at 3 and 4, left null when not subscribed.
			Object [] unjoinedSubscriberValues = pContainer.getSubscriberValues(pMemberInfo.getSeqNo(), SubscriberValuesType.USER_ALL, pCon);
			if (pList == null) {
				oldSubscriberValues = new SubscriberValues(pMemberInfo.getSeqNo(), unjoinedSubscriberValues, pUserColumns, unjoinedSubscriberValues.length);
			} else {
				Object [] combinedValues = new Object[pUserColumns.sizeOfAll()];
				System.arraycopy(unjoinedSubscriberValues, 0, combinedValues, 0, unjoinedSubscriberValues.length);
				if (pList.isSubscribed(pMemberInfo.getSeqNo(), pCon)) {
					Object [] listUserValues = pList.getSubscriberValues(pMemberInfo.getSeqNo(), SubscriberValuesType.USER_ALL, pContainer.getmUserColumns(), pContainer.getmCharset(), pContainer.getmOwner(), pCon);
					assert listUserValues != null : "User values are always not null for subscribed members";
					System.arraycopy(listUserValues, 0, combinedValues, unjoinedSubscriberValues.length, listUserValues.length);
				}
				oldSubscriberValues = new SubscriberValues(pMemberInfo.getSeqNo(), combinedValues, pUserColumns, unjoinedSubscriberValues.length);
			}
		}
		Vector<String> profileErrors = new Vector<String>();
		// Without a profile nothing is changed; every required column must already hold a stored
		// value.
		if (pRecipientProfile == null) {
			// without a profile, all required fields must already have values
			for (int i = 0; i < oldSubscriberValues.getSizeOfAll(); i++) {
				UserColumnDefinition currentDefinition = pUserColumns.getFromAll(i);
				if (currentDefinition.getmInputType() == UserColumnInputType.REQUIRED && oldSubscriberValues.getValue(i) == null) {
					profileErrors.add("Missing required field '" + currentDefinition.getmName() + "'");
				}
			}
		} else {
			// cannot simply say 'skip it if not in profile', rather must ensure that it does contain all non-optional of the user columns
			// unknown fields must be treated as an error
			String fieldName;
			for (Iterator I = pRecipientProfile.keys(); I.hasNext();) {
				fieldName = (String) I.next();
				// A key is accepted if it names a column or a configured on-demand merge field;
				// merge fields may appear in the profile without being columns.
				if (pUserColumns.getByName(fieldName) == null && (pOnDemandMergeFields == null || !pOnDemandMergeFields.contains(fieldName))) {
					profileErrors.add("Unknown field name '" + fieldName + "'");
				}
			}

			SelectionListCache cache = LUIMain.getSelectionListCache();
			// JSON keys are unique, so this set only detects joined container and list columns
			// that share a name.
			TreeSet<String> seenFieldNames = new TreeSet<String>();
			// locate mandatory fields in set profile field names
			for (int i = 0; i < oldSubscriberValues.getSizeOfAll(); i++) {
				try {
					UserColumnDefinition currentColumn = pUserColumns.getFromAll(i);
					fieldName = currentColumn.getmName();
					// An absent, null or empty value leaves the stored value unchanged, so a
					// profile cannot clear a field; it is an error only for a required column with
					// no stored value.
					if (!pRecipientProfile.has(fieldName) || pRecipientProfile.isNull(fieldName) || pRecipientProfile.getString(fieldName).isEmpty()) {
						if (currentColumn.getmInputType() == UserColumnInputType.REQUIRED && oldSubscriberValues.getValue(i) == null) {
							profileErrors.add("Missing required field '" + fieldName + "'");
						}
						continue;
					} else if (seenFieldNames.contains(fieldName)) {
						profileErrors.add("Duplicate field name '" + fieldName + "'");
						continue;
					} else if (i == 0) {
						profileErrors.add("Value of field '" + fieldName + "' is not editable '");
						seenFieldNames.add(fieldName);
						continue;
					}

					UserColumnInputValidator iv = currentColumn.getmInputValidator();
					PredefinedProfileFieldType pft = currentColumn.getmPredefinedType();
					try {
						CacheScope s = pContainer.getmOwner();
						if (pft == null) {
							// Columns with a derivation rule get their value computed, so a
							// supplied value is reported as an error.
							if (currentColumn.getmDerivationRule() != null) {
								// derived values cannot be set
								profileErrors.add("Value of field '" + fieldName + "' is not editable '");
								seenFieldNames.add(fieldName);
								continue;
							}

							UserColumnDataType currentType = currentColumn.getmType();
							// Booleans are stored as "T" or "F", longs as their decimal text after
							// validation, and selection lists as internal entry values.
							if (currentType.isBoolean()) {
								oldSubscriberValues.setValue(i, getValueForBoolean(pRecipientProfile, fieldName));
							} else if (currentType == UserColumnDataType.LONG) {
								oldSubscriberValues.setValue(i, getValueForLong(pRecipientProfile, fieldName, iv, pRes));
							} else if (currentType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
								DBSelectionList suggestionList = cache.getEntry(s, currentColumn.getmSelectionListSource().getmSelectionListSeqNo());
								// If the selection list is not in the cache the field is left
								// unchanged, without any error.
								if (suggestionList != null) {
									oldSubscriberValues.setValue(i, getValueForSingleSelect(pRecipientProfile, fieldName, suggestionList, pCon));
								} // else not correctly detectable
							} else if (currentType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
								DBSelectionList suggestionList = cache.getEntry(s, currentColumn.getmSelectionListSource().getmSelectionListSeqNo());
								if (suggestionList != null) {
									oldSubscriberValues.setValue(i, getValueForMultiSelect(pRecipientProfile, fieldName, suggestionList, pCon));
								} // else not correctly detectable
							} else {
								oldSubscriberValues.setValue(i, getValueForString(pRecipientProfile, fieldName, iv, pRes));
							}
						} else {
							// Predefined fields: text-only is a boolean, US state and gender use
							// their selection list, and every other predefined type is validated
							// as a string.
							if (pft == PredefinedProfileFieldType.TEXT_ONLY) {
								oldSubscriberValues.setValue(i, getValueForBoolean(pRecipientProfile, fieldName));
							} else {
								if (pft == PredefinedProfileFieldType.US_STATE || pft == PredefinedProfileFieldType.GENDER) {
									DBSelectionList suggestionList = cache.getEntry(s, currentColumn.getmSelectionListSource().getmSelectionListSeqNo());
									if (suggestionList != null) {
										oldSubscriberValues.setValue(i, getValueForSingleSelect(pRecipientProfile, fieldName, suggestionList, pCon));
									} // else not correctly detectable
								} else {
									oldSubscriberValues.setValue(i, getValueForString(pRecipientProfile, fieldName, iv, pRes));
								}
							}
						}
					} catch (ZXUserColumnInputValidationException e) {
						// Validation failures and wrong JSON types are collected, not thrown, so
						// processing continues and all field errors are reported together.
						profileErrors.add("Value of field '" + fieldName + "' is invalid");
					}
					seenFieldNames.add(fieldName);
				} catch (JSONException e) {
					profileErrors.add(e.getMessage());
				}
			}

		}
		if (!profileErrors.isEmpty()) {
			// One exception carries every collected message, which handleRecipient reports as
			// PROFILE_VALIDATION_ERROR.
			throw new ProfileValidationException(profileErrors);
		}
		return oldSubscriberValues;
	}

	private static String getValueForString(JSONObject pRecipientProfile, String pFieldName, UserColumnInputValidator pValidator, ResourceBundle pDatePatternProvider) throws JSONException, ZXUserColumnInputValidationException {
		String inputValue = pRecipientProfile.getString(pFieldName);
		if (pValidator != null) {
			// The validator may transform the input as well as check it; date patterns are looked
			// up in the bundle under keys starting with "hosted.msg.dateFormat.".
			inputValue = pValidator.transformAndValidateValueInput(pFieldName, inputValue, "hosted.msg.dateFormat.", pDatePatternProvider);
		}
		return inputValue;
	}

	private static String getValueForLong(JSONObject pRecipientProfile, String pFieldName, UserColumnInputValidator pValidator, ResourceBundle pDatePatternProvider) throws JSONException, ZXUserColumnInputValidationException {
		// The JSON number is turned into text before validation, e.g. 42 becomes "42".
		String inputValue = String.valueOf(pRecipientProfile.getLong(pFieldName));
		if (pValidator != null) {
			inputValue = pValidator.transformAndValidateValueInput(pFieldName, inputValue, "hosted.msg.dateFormat.", pDatePatternProvider);
		}
		return inputValue;
	}

	private static String getValueForBoolean(JSONObject pRecipientProfile, String pFieldName) throws JSONException {
		// getBoolean accepts JSON booleans and the strings "true" and "false"; anything else
		// throws JSONException, which the caller records as an error.
		return pRecipientProfile.getBoolean(pFieldName) ? "T" : "F";
	}

	private static long [] getValueForMultiSelect(JSONObject pRecipientProfile, String pFieldName, DBSelectionList pSelectionList, Connection pCon) throws JSONException, SQLException, InternalServerException, ZXUserColumnInputValidationException {
		// The value must be a JSON array of external entry values; a single unknown entry fails
		// the whole field, and each internal value is parsed as a long.
		JSONArray listItems = pRecipientProfile.getJSONArray(pFieldName);
		long [] values = new long[listItems.length()];
		for (int ii = 0; ii < listItems.length(); ii++) {
			DBSelectionList.SelectionListEntryForUpdate currentListEntry = pSelectionList.getListEntry(listItems.getString(ii), pCon);
			if (currentListEntry == null) {
				throw new ZXUserColumnInputValidationException(new SubscriberInputError(SubscriberInputErrorType.OPTIONAL_FIELD_LIST_ENTRY_MISSING, pFieldName));
			}
			values [ii] = Long.parseLong(currentListEntry.getmInternalValue());
		}
		return values;
	}

	private static String getValueForSingleSelect(JSONObject pRecipientProfile, String pFieldName, DBSelectionList pSelectionList, Connection pCon) throws SQLException, InternalServerException, JSONException, ZXUserColumnInputValidationException {
		String externalSuggestionValue = pRecipientProfile.getString(pFieldName);
		// The external value is mapped to the entry's internal value; an unknown value fails with
		// OPTIONAL_FIELD_LIST_ENTRY_MISSING for this field.
		DBSelectionList.SelectionListEntryForUpdate suggestionListEntry = pSelectionList.getListEntry(externalSuggestionValue, pCon);
		if (suggestionListEntry == null) {
			throw new ZXUserColumnInputValidationException(new SubscriberInputError(SubscriberInputErrorType.OPTIONAL_FIELD_LIST_ENTRY_MISSING, pFieldName));
		}
		return suggestionListEntry.getmInternalValue();
	}
}
