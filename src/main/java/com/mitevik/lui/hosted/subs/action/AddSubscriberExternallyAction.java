/*
 * Answers an external request to add a subscriber to a hosted list with a JSON result. doPerform
 * first checks that the service is running, then calls handleSubscribe. SubscriptionException
 * subtypes become a FAILED result with a reason object, and InternalServerException becomes HTTP
 * 500 with no body. handleSubscribe resolves the owner, list group and list from four mandatory
 * request parameters and checks the JSON subscriber data. Under the gatekeeper, the locks and a
 * database connection, it checks again that the group and list still exist and are open, adds the
 * new address and commits. getActionBaseURL builds the URL prefix that callers complete with the
 * subscriber data.
 */
package com.mitevik.lui.hosted.subs.action;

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
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.actions2.QuickAccessAction;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
    AddSubscriberExternallyAction provides the action behind the URL
    <context>/action/addSubscriberExternally.do<br>
    which adds a subscriber to a hosted list from outside and answers
    with a JSON result.
*/
public class AddSubscriberExternallyAction extends SubscriberBaseAction
{
// Constants
	public static final String		RESULT_KEY = "result";
	/**
	 * Under this key the result carries the JSON object produced by
	 * SubscriptionException.getReasonAsJSON, and only on failure.
	 */
	public static final String		FAILURE_REASON_KEY = "reason";
	
	public static final String		RESULT_VALUE_SUCCESS = "SUCCESS";
	public static final String		RESULT_VALUE_FAILURE = "FAILED";
	
	/**
		These properties are the request parameters, i.e. the list of key-value pairs.
	*/
	public enum Parameter
	{	// all parameters are mandatory
		/**
		 * values() order decides both the lookup order in handleSubscribe and the order of the
		 * "missing" details reported to the caller.
		 */
		OWNER_SCOPE("mOwner", "List Owner Scope"),
		CONTAINER_SEQNO("mContainer", "List Group SeqNo"),
		LIST_ID("mListId", "Full List ID"),
		SUBSCRIBER_DATA("mSubscriber", "Subscriber Profile Data");
				
		/**
			The never-null name of the request parameter
		*/
		public final String		mName;

		/**
			Human-readable description used in log and error messages
		*/
		public final String		mDescription;
		
		private Parameter(@NotNull final String name, @NotNull final String description)
		{	mName = name;
			mDescription = description;
		}
				
		/**
		 * Produces text such as 'mOwner' (List Owner Scope) for validation messages.
		 */
		@NotNull
		private String getLogInfo()
		{ return "'" + mName + "' (" + mDescription + ")"; }
	}
	
	/**
		The properties that may appear inside the JSON subscriber data.
	*/
	public enum ProfileProperty
	{	EMAIL("email", "Subscriber Email Address"),
		/**
		 * Every key of the subscriber JSON must be one of these five; any other key rejects the
		 * request.
		 */
		PASSWORD("password", "Subscriber Login Password"),
		PROFILE("profile", "Subscriber Profile Field Values"),
		REMOTE_ADDRESS("remoteAddress", "IP-address of the Subscriber's Device"),
		USER_AGENT("userAgent", "User-agent of the Subscriber's Browser");
		
		/**
			Is never-null and is transmitted as the name of this property inside the JSON data
		*/
		@NotNull
		public final String		mKey;

		/**
			Human-readable description used in log and error messages
		*/
		@NotNull
		public final String		mDescription;
		
		private ProfileProperty(@NotNull final String key, @NotNull final String description)
		{	mKey = key;
			mDescription = description;
		}
				
		@NotNull
		private String getLogInfo()
		{ return "'" + mKey + "' (" + mDescription + ")"; }
		
		/**
		 * Linear, case-sensitive scan over the constants, so "Email" is not accepted as "email".
		 */
		private static boolean isValidKey(@NotNull final String key)
		{	for(final ProfileProperty property : values())
			{ if(property.mKey.equals(key)) return true; }
			
			return false;
		}
		
		/**
			@return null if the property is not present
		*/		
		@Nullable
		private <T> T getValue(@NotNull final JSONObject profile, @NotNull final Class<T> type)
		throws ParameterValidationException
		{	if(!profile.has(mKey)) return null;
		
			//noinspection OverlyBroadCatchBlock
			try
			{ return type.cast(profile.get(mKey)); }
			catch(final JSONException jsone)
			{ throw new Error("Should not happen"); }
			catch(final ClassCastException cce)
			{ throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The value of the property " + getLogInfo() + " has the wrong data type [" + cce.getMessage() + "]."); }
		}
	}

// Manage it
	@Override
	public ActionForward doPerform(final ActionMapping mapping, final ContainerAwareForm form,
	                               final HttpServletRequest request, final HttpServletResponse response)
	throws InternalServerException
	{
		//noinspection OverlyBroadCatchBlock
		try
		{	if(!LUIMain.isRunning())
			{	// the service is not available
				// Answers 503 without writing JSON; returning null tells Struts not to forward,
				// because the response is already handled.
				response.sendError(503);
				
				return null;
			}
			
			// handle the request, without throwing further exceptions
			final JSONObject result = new JSONObject();

			// Success is reported only when handleSubscribe returns without throwing; each failure
			// path below either fills the result or ends the request.
			try
			{	handleSubscribe(request);
				result.put(RESULT_KEY, RESULT_VALUE_SUCCESS);
			}
			// Report certain exceptions as failures
			catch(final AlreadySubscribedException | AuthenticationRequiredException asee)
			{	result.put(RESULT_KEY, RESULT_VALUE_FAILURE);
				// These two outcomes are expected replies for addresses already known in the list
				// group, so they are returned to the caller without logging; Java needs this
				// clause before the broader SubscriptionException one.
				result.put(FAILURE_REASON_KEY, asee.getReasonAsJSON());
			}
			catch(final SubscriptionException se)
			{	LUIMain.sLogger.log(getLogMessage(request, se));

				// Every other subscription failure (parameters, profile, list state) is logged
				// with the caller's IP address and stack trace and then reported as FAILED.
				result.put(RESULT_KEY, RESULT_VALUE_FAILURE);
				result.put(FAILURE_REASON_KEY, se.getReasonAsJSON());
			}
			// Let these exceptions throw an internal server error
			catch(final InternalServerException ise)
			{	LUIMain.sLogger.logAndNotify(getLogMessage(request, ise));
				
				// Server-side failures are logged with notification and answered with a bare 500,
				// so the caller gets no JSON reason.
				response.sendError(500);
				return null;
			}
			
			// write the JSON result to the response
			response.setContentType("application/json; charset=UTF-8");
			final ServletOutputStream out = response.getOutputStream();
			// The JSON text is encoded as UTF-8.
			out.write(result.toString().getBytes(StandardCharsets.UTF_8));
			// The whole JSON text is written as UTF-8 bytes, matching the declared charset, and
			// flushed before returning.
			out.flush();
		}
		catch(final JSONException jsone)
		{ throw new Error("Should not happen"); }
		//noinspection OverlyBroadCatchBlock
		catch(final IOException ioe)
		{ throw new InternalServerException(Util.getStackTrace(ioe)); }
		
		// The JSON is written straight to the response, so no Struts forward follows.
		return null;
	}

	/**
	 * Used for both logged failure kinds; the message carries the request's remote address, not
	 * the subscriber's remoteAddress property.
	 */
	private static String getLogMessage(@NotNull final HttpServletRequest request, @NotNull final Exception e)
	{ return "Adding subscriber externally from IP address [" + request.getRemoteAddr() + "] has failed: \r\n" + Util.getStackTrace(e); }

	private void handleSubscribe(@NotNull final HttpServletRequest request)
	throws InternalServerException, SubscriptionException
	{	// determine the request parameters
		// Holds the raw string of each parameter that is present; an empty string counts as
		// present here and fails later in decoding or lookup.
		final EnumMap<Parameter, String>	ourParameters = new EnumMap<>(Parameter.class);
		final Vector<Parameter>					missingParameters = new Vector<>();
		
		// All parameters are checked before throwing, so one reply lists every missing parameter
		// instead of only the first.
		for(final Parameter parameter : Parameter.values())
		{	final String value = request.getParameter(parameter.mName);
			if(value == null) missingParameters.add(parameter);
			else ourParameters.put(parameter, value);
		}
		
		if(!missingParameters.isEmpty()) throw new ParameterValidationException(missingParameters);
		
		// A scope that does not decode is reported as a nonexistent owner.
		final CacheScope listContainerOwner = CacheScope.decodeCacheScope(ourParameters.get(Parameter.OWNER_SCOPE));
		if(listContainerOwner == null) throw new ParameterValidationException(Parameter.OWNER_SCOPE, "The list owner does not exist.");
		// The group is looked up in the cache by owner and the raw sequence-number string from the
		// request.
		final ListContainer listContainer = LUIMain.getListContainerCache().getEntry(listContainerOwner, ourParameters.get(Parameter.CONTAINER_SEQNO));
		if(listContainer == null) throw new ParameterValidationException(Parameter.CONTAINER_SEQNO, "The list group does not exist.");
		
		final HostedListBase list;
		// CustomizationId parses the full list id and only its mID part selects the list within
		// the group; a malformed id and an unknown one give different reasons.
		try
		{ list = listContainer.getHostedList(new CustomizationId(ourParameters.get(Parameter.LIST_ID)).mID); }
		catch(final CustomizationId.InvalidFullListIdException ilide)
		{ throw new ParameterValidationException(Parameter.LIST_ID, "Invalid full list id."); }
		if(list == null) throw new ParameterValidationException(Parameter.LIST_ID, "The list does not exist.");
		
		// Parse the profile data JSON data
		final JSONObject subscriberData;
		//noinspection OverlyBroadCatchBlock
		try
		{	subscriberData = (JSONObject) new JSONTokener(ourParameters.get(Parameter.SUBSCRIBER_DATA).trim()).nextValue();
		}
		catch(final ClassCastException|JSONException cce)
		{ throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The subscriber profile is not a valid JSON format."); }
		
		// validate the profile data and complain about unknown properties, collected in sorted order
		final Iterator<String> propertyNames = subscriberData.keys();
		// A TreeSet sorts the unknown names and removes duplicates, so the error message lists
		// them in a fixed order.
		final TreeSet<String> unknownProperties = new TreeSet<>();
		
		while(propertyNames.hasNext())
		{	final String propertyName = propertyNames.next();
		
			if(!ProfileProperty.isValidKey(propertyName)) unknownProperties.add(propertyName);
		}
		
		// One unknown key gives a singular message and several give a plural list, for example
		// keys "foo" and "bar" are reported together in sorted order.
		if(unknownProperties.size() == 1)
		{ throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The property '" + unknownProperties.first() + "' is unknown."); }
		if(unknownProperties.size() > 1)
		{ throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The properties " + Util.collectionToSeparatedList(unknownProperties, ',', '\'') + " are unknown."); }
		
		// getValue returns null for an absent key and throws a validation error when the value has
		// another JSON type, for example a number for email or a string for profile; a JSON null
		// value also fails the String cast.
		final String email = ProfileProperty.EMAIL.getValue(subscriberData, String.class);
		final JSONObject profile = ProfileProperty.PROFILE.getValue(subscriberData, JSONObject.class);
		final String unencryptedPassword = ProfileProperty.PASSWORD.getValue(subscriberData, String.class);

		final String remoteIP = ProfileProperty.REMOTE_ADDRESS.getValue(subscriberData, String.class);
		final String userAgent = ProfileProperty.USER_AGENT.getValue(subscriberData, String.class);
		
		// Presence is checked before format, so a missing email and a malformed one give different
		// messages.
		if(email == null) throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The property " + ProfileProperty.EMAIL.getLogInfo() + " is mandatory, but missing.");
		if(!MailUtil.isValidMailAddress(email)) throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The value of the property " + ProfileProperty.EMAIL.getLogInfo() + " is not a valid Internet email address.");
		
		final String remoteAddress = remoteIP != null ? remoteIP :
										// This is the "This" address as in RFC-5735 and RFC-3330
										"0.0.0.0";
		
		// Determine the run mode for the listContainerOwner
		User.determineRunModeIfNecessary(listContainerOwner);
		
		// Resources are taken in this order: gatekeeper, group read lock, group database write
		// lock, list read lock, connection; they close in reverse order when the block ends. The
		// deletion checks, the 6-character password minimum and the open/restricted/guard checks
		// all run while these are held, so what they confirm still holds when the add runs.
		try(final Gatekeeper sure = LUIMain.GATEKEEPER.enter();
			final Sync.Lock containerLock = Sync.getReadLock(listContainer);
			final Sync.Lock containerDatabaseLock = listContainer.getDatabaseWriteLock();
			final Sync.Lock listLock = Sync.getReadLock(list);
			final Connection conn = LUIMain.getMainDBConnection())
		{	final CacheScope containerOwner = listContainer.getmOwner();

			//1. the locks are entered
			// a) determine whether the list container was deleted while we requested the list container lock
			if(LUIMain.getListContainerCache().isEntryDeleted(containerOwner, listContainer))
			{ throw new ParameterValidationException(Parameter.CONTAINER_SEQNO, "The list group does not exist."); }

			// b) determine whether the list was deleted while we requested the list lock
			if(listContainer.getHostedList(list.getmSeqNo()) == null)
			{ throw new ParameterValidationException(Parameter.LIST_ID, "The list does not exist."); }

			//X. Verify that the password is long enough.
			if(unencryptedPassword != null && unencryptedPassword.length() < 6)
			{ throw new ParameterValidationException(Parameter.SUBSCRIBER_DATA, "The value of the property " + ProfileProperty.PASSWORD.getLogInfo() + " is too short [min. 6 characters]."); }
			
			//XX. the list must be completely defined
			if(!list.isCompletelyDefined())
			{ throw new SubscribeNotPossibleException(list, "The list definition is incomplete."); }
			
			//XXX. Both the list group and the list must be open for subscribers
			if(!listContainer.ismOpenForSubscribers() || !list.ismOpenForSubscribers())
			{ throw new SubscribeNotPossibleException(list, "The access is for unsubscribes only."); }
			
			//XXXX. Neither the list group nor the list may be restricted to subscribed users
			if(listContainer.ismRestrictedToSubscribedUsers() || list.ismRestrictedToSubscribedUsers())
			{ throw new SubscribeNotPossibleException(list, "External subscribes are not allowed."); }
		
			//XXXXX. The list protection must not block the address
			if(ListGuardTable.getReasonForAddress(containerOwner, list, email, conn) != null)
			{ throw new SubscribeNotPossibleException(list, "The list protection is enabled and address '" + email + "' was previously unsubscribed or bounced too often."); }
			
			// 2. an address that is already registered in the list group cannot be added this way
			ListContainer.ZMemberInfo profileIDInfo = listContainer.getMemberInfo(email, conn);
			// A sequence number above -1 means the address already has a profile in the list
			// group. Such an address is never added here: it is either reported as already
			// subscribed or sent to the authenticated subscribe URL.
			if(profileIDInfo.getSeqNo() > -1)
			{	if(list.isSubscribed(profileIDInfo.getSeqNo(), conn)) throw new AlreadySubscribedException(email, list);
				else throw new AuthenticationRequiredException(email, list);
			}
			
			// 3. add to the list
			listContainer.addOrUpdateCandidateAndAddToList(list,
			                                               // This method provides all the missing stuff and validates it
														   ExternalOnDemandDeliveryAction.getValidatedSubscriberValues(email, profile, profileIDInfo, listContainer, list, HostedUtil.joinUserColumns(list), null, LUIMain.getBundle(request.getSession()), conn)
															                                 .getCalculatedValues(SubscriberValues.CalculationType.ALL, System.currentTimeMillis(), conn),
														   profileIDInfo, new ExposedHRLUserValues(), unencryptedPassword != null ? unencryptedPassword : HostedUtil.createRandomPassword(), null,
														   conn,
														   new ZProfileChangeSourceDetails(remoteAddress, userAgent),
														   new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD, remoteAddress, userAgent));
			// The commit is reached only if the add succeeds; any exception skips it, and the
			// catch clauses below turn profile, zero-recipient and suppression-list errors into
			// subscriber-facing failures and store or SQL errors into InternalServerException,
			// which doPerform answers with 500.
			conn.commit();
		}
		catch(final ExternalOnDemandDeliveryAction.ProfileValidationException vve)
		{ throw new ProfileValidationException(list, vve.mProfileErrors); }
		catch(final ListRecipients.InvalidZeroRecipientsException irze)
		{ throw new SubscribeNotPossibleException(list, "The system could not send the double-opt-in confirmation email for address '" + email + "'."); }
		catch(final HostedUtil.ZXAddressOnSuppressionListException aosle)
		{ throw new SubscribeNotPossibleException(list, "The address '" + email + "' is on the suppression list."); }
		catch(final HostedUtil.ZXAddressAlreadyInContainer | HostedUtil.ZXAlreadySubscribedToList e)
		{ throw new Error("Should not happen, state has been validated in same sync block.", e); }
		catch(final HostedListBase.ZXCreateHostedListException zxchle)
		{ throw new InternalServerException("Unable to add new subscriber.", zxchle); }
		catch(final ZXObjectStoreException | SQLException ose)
		{ throw new InternalServerException("Unable to add new subscriber.", ose); }
	}
	
	/**
		Returns the base URL of this action for the given list; the subscriber data is to be appended to it.
	*/
	public static String getActionBaseURL(@NotNull final HostedListBase list)
	{	final ListContainer listContainer = list.getListContainer();
		final CacheScope listContainerOwner = listContainer.getmOwner();
		
		// Yields …/action/addSubscriberExternally.do?mContainer=<seqNo>&mOwner=<encoded
		// scope>&mListId=<encoded id>&mSubscriber= with the mSubscriber value still empty; the
		// JSON the caller appends has to be URL-encoded as a query value.
		return	LUIMain.getServerProtocolAndHost(listContainerOwner) + LUIMain.getListContext().getContextPath() +
				"/action/addSubscriberExternally.do?" +
				Parameter.CONTAINER_SEQNO.mName + "=" + listContainer.getmSeqNo() + "&" +
				Parameter.OWNER_SCOPE.mName + "=" + CacheScope.encodeCacheScope(listContainerOwner) + "&" +
				Parameter.LIST_ID.mName + "=" + list.getCustomizationId().getURLEncodedListId() + "&" +
				Parameter.SUBSCRIBER_DATA.mName + "=";
	}
	
	/**
	 * Thrown for bad request parameters and bad subscriber JSON; both constructors use the
	 * PARAMETER_VALIDATION_ERROR type.
	 */
	private static class ParameterValidationException extends SubscriptionException
	{ private ParameterValidationException(@NotNull final Parameter parameter, @NotNull final String reason)
	  { super(Type.PARAMETER_VALIDATION_ERROR, "The value of the request parameter " + parameter.getLogInfo() + " is invalid.", reason); } 

	  /**
	   * Used only when parameters are absent; each missing one becomes its own detail line.
	   */
	  private ParameterValidationException(@NotNull final Vector<Parameter> parameters)
	  { super(Type.PARAMETER_VALIDATION_ERROR, "Not all required request parameters are supplied.", getErrorDetails(parameters)); }

	  @NotNull
	  private static String[] getErrorDetails(@NotNull final Vector<Parameter> errors)
	  {	final String[] errorDescriptions = new String[errors.size()];

		// One detail per missing parameter, in the vector's order; for example, missing mListId
		// and mSubscriber give two "Parameter … is missing." entries.
		for(int i = 0; i < errors.size(); i++)
		{ errorDescriptions[i] = "Parameter " + errors.elementAt(i).getLogInfo() + " is missing."; }
		
		return errorDescriptions;
	  }
	}
	
	/**
	 * Passes no details, so its JSON reason has only type and message.
	 */
	private static class AlreadySubscribedException extends SubscriptionException
	{ private AlreadySubscribedException(@NotNull final String email, @NotNull final HostedListBase list)
	  { super(Type.ALREADY_SUBSCRIBED, "The address '" + email + "' is already subscribed to the list " + getLogInfo(list) + "."); } // This is reported as failure to the user
	}

	private static class AuthenticationRequiredException extends SubscriptionException
	{	@NotNull
		private final String	mExternalSubscribeURL;

		/**
		 * The stored URL points to the authenticated subscribe page for this list with the address
		 * URL-encoded in mAddress and ok=Subscribe, so the caller can send the subscriber there.
		 */
		private AuthenticationRequiredException(@NotNull final String email, @NotNull final HostedListBase list)
		{
			// This is reported as failure to the user.
			super(Type.AUTHENTICATION_REQUIRED,
				  "Subscribe to the list " + getLogInfo(list) + " without login is not allowed for the address '" + email + "'.",
				  "The address '" + email + "' is already registered in the list group " + getLogInfo(list.getListContainer()) + ". " +
				  "Therefore an authentication is required to subscribe the list " + getLogInfo(list) + ". " +
				  "Please use the external subscribe URL instead.");

			final ListContainer container = list.getListContainer();
			mExternalSubscribeURL = ListContainerBaseAction.addListIdToURL(LUIMain.getServerProtocolAndHost(container.getmOwner()) + LUIMain.getListContext().getContextPath()
																				+ QuickAccessAction.getSubscriberBaseURL(container) + "&mAddress=" + Util.encodeURLString(email) + "&ok=Subscribe",
																			container, list.getCustomizationId(), null);
		}
		
		/**
		 * Adds the subscribe URL under externalSubscribeURL to the base reason object; the key is
		 * always present for this type.
		 */
		@Override
		@NotNull
		protected JSONObject getReasonAsJSON()
		throws JSONException
		{ return super.getReasonAsJSON().put(URL_KEY, mExternalSubscribeURL); }
	}

	/**
	 * Covers list-state failures: incomplete definition, closed for subscribes, restricted to
	 * subscribed users, list guard, suppression list and confirmation mail failure.
	 */
	private static class SubscribeNotPossibleException extends SubscriptionException
	{ private SubscribeNotPossibleException(@NotNull final HostedListBase list, @NotNull final String reason)
	  { super(Type.SUBSCRIBE_NOT_POSSIBLE, "Subscription to the list " + getLogInfo(list) + " is not possible.", reason); }
	}

	/**
	 * Carries the per-field messages from the profile validation as detail lines.
	 */
	private static class ProfileValidationException extends SubscriptionException
	{ private ProfileValidationException(@NotNull final HostedListBase list, @NotNull final String[] errors)
	  { super(Type.PROFILE_VALIDATION_ERROR, "Profile validation error during subscription to the list " + getLogInfo(list) + ".", errors); }
	}

	/**
	 * The constructor is private, so only the nested classes of this action can extend it;
	 * doPerform relies on that closed set when mapping failures to replies.
	 */
	public static abstract class SubscriptionException extends Exception
	{	public static final String		TYPE_KEY = "type";
		public static final String		MESSAGE_KEY = "message";
		public static final String		DETAILS_KEY = "details";
		public static final String		URL_KEY = "externalSubscribeURL";
		
		public enum Type
		{	PARAMETER_VALIDATION_ERROR,
			SUBSCRIBE_NOT_POSSIBLE,
			ALREADY_SUBSCRIBED,
			AUTHENTICATION_REQUIRED,
			PROFILE_VALIDATION_ERROR
		}

		// exception data
		@NotNull
		private final Type		mType;

		@NotNull
		private final String[] mDetails;
		
		/**
		 * The details are varargs; a call with none stores an empty array, never null.
		 */
		private SubscriptionException(@NotNull final Type type, @NotNull final String message, @NotNull final String... details)
		{	super(message);

			mType = type;
			mDetails = details;
		}
		
		// log helpers
		@NotNull
		protected static String getLogInfo(@NotNull final HostedObjectBase meta)
		{ return "'" + meta.getmName() + "' (" + meta.getmSeqNo() + ")"; }

		// data methods
		@NotNull
		protected JSONObject getReasonAsJSON()
		throws JSONException
		{	final JSONObject errorInfo = new JSONObject();
			
			// The enum constant name is sent as the type, for example "SUBSCRIBE_NOT_POSSIBLE".
			errorInfo.put(TYPE_KEY, mType.toString());
			errorInfo.put(MESSAGE_KEY, getMessage());
			
			// The details key is left out when there are no details, so a reason can be as small
			// as {"type":…,"message":…}; otherwise it holds each detail string in order.
			if(mDetails.length > 0)
			{	final JSONArray typeInfo = new JSONArray();
			
				for(final String detail : mDetails)
				{ typeInfo.put(detail); }
			
				errorInfo.put(DETAILS_KEY, typeInfo);
			}
			
			return errorInfo;
		}
	}
}
