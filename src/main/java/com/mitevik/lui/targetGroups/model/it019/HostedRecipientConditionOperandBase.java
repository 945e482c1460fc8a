package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.LUICalculateErrorReason;
import com.mitevik.lui.parser.LUIParseErrorReason;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Base functionality for condition operands (formula and constant)
 */
public abstract class HostedRecipientConditionOperandBase extends PetrifiableModelBean
{
	/**
	 * Keep this value fixed. Changing it makes previously serialized instances of this class fail
	 * to deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = -3785695507227875915L;
	
	/**
	 * This flag starts false and only changes through setChanged. Nothing in this class resets it
	 * or sets it automatically when the operand is populated.
	 */
	private boolean mChanged;

	/**
	 * Validates the operand and creates structures necessary for calculation.
	 * 
	 * @param cacheScope Cache scope for temporarily storing values
	 * @param userColumns User columns
	 * @param datasetMembersSource Source of datasets members. Used for validation purposes.
	 * @param previewMode Whether the validation takes place during target group definition or sending (previewing)
	 * @param loggedOperatorAPIUserName API user name of the logged operator
	 * @param paramsToSet Parameter list to set relationship parameters on
	 * @return Errors
	 */
	public abstract ActionErrors validateAndPopulate(CacheScope cacheScope, UserColumns userColumns, DatasetMembersSource datasetMembersSource, boolean previewMode, 
		String loggedOperatorAPIUserName, ParameterList paramsToSet) 
		throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException;
		
	/**
	 * Returns attribute which will be compared in the condition (which is either directly its operand or is the primary column of a field within an operand)
	 * @param userColumns User columns, for which the attribute is a part
	 * @return Compare attribute
	 */
	public abstract String getCompareAttribute(UserColumns userColumns);

	/**
	 * Returns text provided to the user which is meaningful for him (but not necessarily used for the final rendering in the web page)
	 * @param userColumns User columns, for which the display text is generated
	 * @param params Parameters for embedding their entered values
	 * @param resources Resource bundle
	 * @return Displayed text of the operand
	 */
	public abstract String getDisplayText(UserColumns userColumns, ParameterList params, java.util.ResourceBundle resources);
	
	/**
	 * Returns text which can be used for merging from logic analytics
	 * @param userColumns User columns, for which the display text is generated
	 * @param params Parameter list
	 * @return Merge value
	 */
	public abstract String getLogicMergeValue(UserColumns userColumns, ParameterList params);
	
	/**
	 * Returns whether operand is compatible with (certain) numbers, by nature of its value type
	 * The result may not be applicable with certain operators!
	 * @param userColumns User columns, for which, operand is a part (and where fields are examined)
	 * @return True if compatible
	 */
	public abstract boolean isCompatibleWithNumbers(UserColumns userColumns);
	
	/**
	 * Returns whether operand is compatible with strings, by nature of its value type
	 * The result may not be applicable with certain operators!
	 * @param userColumns User columns, for which, operand is a part (and where fields are examined)
	 * @return True if compatible
	 */
	public abstract boolean isCompatibleWithStrings(UserColumns userColumns);

	/**
	 * Returns whether operand is compatible with boolean, by nature of its value type
	 * The result may not be applicable with certain operators!
	 * @param userColumns User columns, for which, operand is a part (and where fields are examined)
	 * @return True if compatible
	 */
	public abstract boolean isCompatibleWithBooleans(UserColumns userColumns);

	/**
	 * Returns whether operand is constant value
	 * @return True if constant
	 */
	public abstract boolean isConstantValue();
	
	/**
	 * Returns calculated value, to be used in the condition (or formula subresult)
	 * @param cacheScope Cache scope for temporarily storing values
	 * @param userColumns User columns, for which the calculated condition is generated
	 * @param sendable Object to provide SendableHostedRecipient interface for the current recipient
	 * @param recipientIndexParams Recipient index parameters
	 * @param listSubscriptionsState Cache of recipient's list subscription state
	 * @param connection Connection for checking various database-related statuses
	 * @param listservListTopics Listserv lists and topics
	 * @return Result of the calculation
	 */
	public abstract Object getResult(CacheScope cacheScope, UserColumns userColumns, SendableHostedRecipient sendable, int[] recipientIndexParams,
		ListSubscriptionStateCache listSubscriptionsState, 
		Connection connection, ListservListTopics listservListTopics) 
		throws SQLException, InternalServerException, ZXObjectStoreException, MessageForUserException;

	/**
	 * Returns data type of the entire condition (i.e. the type of value resulting from right side of the condition)
	 * @return Data type of the entire condition or null if there's no data type to be determined
	 */
	public UserColumnDataType getColumnDataType(UserColumns userColumns)
	{
		// Null here means no data type can be determined for the operand. Subclasses that know
		// their type override this. Callers must handle null, because this default returns it for
		// every operand that does not override it.
		return null;
	}

	/**
	 * Returns whether this (formula) operand contains any parameters and thus its calculation can be ambiguous
	 * @param formulaAPIText Formula text as embedded in TG XML file
	 * @param encodedParams Parameters encoded in TG XML file
	 * @return Whether the formula contains any parameters
	 */
	public abstract boolean hasParameters(String formulaAPIText, String encodedParams);

	/**
	 * Returns whether this (formula) operand contains any incomplete parameters
	 * @param params Parameter list
	 * @return Whether the formula contains any incomplete parameters
	 */
	public abstract boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList params);
	
	public boolean isChanged() {
		return mChanged;
	}

	/**
	 * This is a plain setter with no side effects; the caller controls both marking and clearing
	 * the flag.
	 */
	public void setChanged(boolean changed) {
		mChanged = changed;
	}

	/**
	 * Returns HTML code representing the formula text, with wrapping in span; the error section within the formula is wrapped in another span with CSS class "textmarker"
	 * @param formulaAPIText Formula API text
	 * @param errorOffset Zero-based index of the starting character of the error section
	 * @param errorEndOffset Ending character (non-inclusive) of the error section. If -1, the error section extends to the end of the text.
	 * @return HTML representation of the formula
	 */
	protected String getFormulaTextWithErrorHighlighted(String formulaAPIText, int errorOffset, int errorEndOffset)
	{
		// Offsets index the raw formula text, not the HTML-encoded one. Each slice is encoded on
		// its own, so only the two span wrappers are emitted as literal markup. The value -1 is
		// the only negative end offset handled here. An end offset below errorOffset, or either
		// offset past the text length, makes substring throw StringIndexOutOfBoundsException
		// instead of producing markup, and a null formula text throws NullPointerException.
		// Example: for "A+B*C" with errorOffset 2 and errorEndOffset 3, the output holds "A+",
		// then "B" inside the textmarker span, then "*C". With errorEndOffset -1, the marker
		// covers "B*C". With errorOffset 0 and -1, the whole text is marked and the leading slice
		// is empty.
		if (errorEndOffset == -1)
			return "<span class=\"preformattedPlaintext\">" +
					com.mitevik.lib.util.Util.encodeHTMLString(formulaAPIText.substring(0, errorOffset)) +
					"<span class=\"textmarker\">" +
					com.mitevik.lib.util.Util.encodeHTMLString(formulaAPIText.substring(errorOffset)) +
					"</span>" +
					"</span>";
		else
			return "<span class=\"preformattedPlaintext\">" +
					com.mitevik.lib.util.Util.encodeHTMLString(formulaAPIText.substring(0, errorOffset)) +
					"<span class=\"textmarker\">" +
					com.mitevik.lib.util.Util.encodeHTMLString(formulaAPIText.substring(errorOffset, errorEndOffset)) +
					"</span>" +
					com.mitevik.lib.util.Util.encodeHTMLString(formulaAPIText.substring(errorEndOffset)) +
					"</span>";
	}
	
	/**
	 * A component which enables handling various types of parse errors related to parsing recipient-related formula
	 * Includes error markers
	 */
	protected class FormulaParseErrorHandler implements LUIParseErrorReason
	{
		/**
		 * Every position passed to the handlers below is cut out of this string. It must therefore
		 * be exactly the text the parser read; otherwise the marker lands on the wrong characters
		 * or substring throws. The text is captured once per handler, so a handler built for one
		 * formula cannot be reused for another.
		 */
		private String mFormulaText;
		
		/**
		 * Constructor
		 * @param formulaText Formula text
		 */
		protected FormulaParseErrorHandler(String formulaText)
		{
			// This is a non-static inner class, so it can only be created with an enclosing
			// operand instance. It calls that operand's getFormulaTextWithErrorHighlighted, and a
			// subclass overriding that method changes the highlighting for every handler in this
			// file.
			mFormulaText = formulaText;
		}

		/**
		 * Each handler builds an ActionError and returns it; nothing is added to an ActionErrors
		 * list and nothing is thrown here. The caller of the parse decides what to do with the
		 * returned object. The handlers differ only in message key, and each passes the
		 * highlighted HTML as the single message argument.
		 */
		public Object handleInvalidMergeFieldName(int startPos, int endPos) {
			return new ActionError("targetGroups.err.invalidFieldNameTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		/**
		 * Handles error of function used, which is not supported by hosted recipient classes
		 * <br>Not supported by this handler.
		 * @param startPos Starting position of error area
		 * @param endPos Ending position (non-inclusive) of error area
		 * @return Never returns
		 */
		public Object handleFormulaWithFieldsNotSupportedByRecipientType(int startPos, int endPos) {
			// Unlike the other parse handlers, this one throws rather than returning an error
			// object. If the parser calls it, the call ends with an unchecked
			// UnsupportedOperationException instead of a message for the user.
			throw new UnsupportedOperationException();
		}

		/**
		 * Handles error of SUBSTIME function used, which is not supported by functionality used (e.g. derivation rules)
		 * <br>Not supported by this handler.
		 * @param startPos Starting position of error area
		 * @param endPos Ending position (non-inclusive) of error area
		 * @return Never returns
		 */
		public Object handleSubstimeFunctionNotSupportedInDerivationRule(int startPos, int endPos) {
			// This also throws UnsupportedOperationException instead of returning an ActionError,
			// so no highlighted message is produced for this case.
			throw new UnsupportedOperationException();
		}

		public Object handleUnexpectedFieldNameToken(int startPos, int endPos) {
			return new ActionError("targetGroups.err.unexpectedFieldNameTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleUnexpectedTargetGroupParameterToken(int startPos, int endPos) {
			return new ActionError("targetGroups.err.unexpectedTargetGroupParameterTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleFieldMustBeSingleSelectOrMultipleSelect(int startPos, int endPos) {
			return new ActionError("targetGroups.err.fieldMustBeSingleOrMultipleSelectInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleSecondaryColumnDoesNotExist(int startPos, int endPos) {
			return new ActionError("targetGroups.err.secondaryColumnDoesNotExistInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleFieldDoesNotExist(int startPos, int endPos) {
			return new ActionError("targetGroups.err.fieldDoesNotExistInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnsupportedFieldType(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unsupportedFieldTypeInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleTargetGroupParameterNotProperlyClosed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.parameterNotProperlyClosedInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleOptionalTextFieldNotAllowed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.optionalTextFieldNotAllowedHere",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleOptionalNumberFieldNotAllowed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.optionalNumberFieldNotAllowedHere",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleUnexpectedChar(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedCharInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleUnexpectedNumberToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedNumberInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleUnexpectedBooleanToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedBooleanInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedStringToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedStringTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedFunctionToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedFunctionTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedOperatorToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedOperatorTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedParenthesisToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedParenthesisTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleStringNotProperlyClosed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.stringNotProperlyClosedInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleParenthesisNotProperlyClosed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.parenthesisNotProperlyClosedInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalOperatorForStrings(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalOperatorForStringsInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalOperatorForNumbers(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalOperatorForNumbersInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleIllegalOperatorForBooleans(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalOperatorForBooleansInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleMissingRightOperand(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.missingRightOperandInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalLiteralArgument(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalLiteralArgumentInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleArgumentsMissing(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.argumentMissingInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalNumberOfArguments(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalNumberOfArgumentsInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}		

		public Object handleIllegalArgumentType(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.illegalArgumentTypeInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
	

		public Object handleUnknownFunction(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unknownFunctionInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedOptionalFieldToken(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.unexpectedOptionalFieldTokenInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleFieldNameNotProperlyClosed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.fieldNameNotProperlyClosedInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleDefaultMissingInOptionalContext(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.defaultMissingInOptionalContextInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleMandatoryFieldNotAllowedInOptionalContext(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.mandatoryNotAllowedInOptionalContextInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleWrongDefaultTypeInOptionalContext(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.wrongDefaultTypeInOptionalContextInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleOptionalFieldTokenNotProperlyClosed(int startPos, int endPos)
		{
			return new ActionError("targetGroups.err.optionalFieldTokenNotProperlyClosedInFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
	}

	/**
	 * A component which enables handling various types of calculation errors related to recipient-related formula that has to be calculated for each recipient
	 * Includes error markers
	 * <br>Generates errors valid in the context of a particular subscriber
	 */
	protected class FormulaCalculationErrorHandlerDuringSending implements LUICalculateErrorReason
	{
		private String mAddressOfSubscriber;
		private String mFormulaText;
		
		/**
		 * Constructor
		 * @param addressOfSubscriber Address of recipient, for whom calculation takes place
		 * @param formulaText Formula text
		 */
		protected FormulaCalculationErrorHandlerDuringSending(String addressOfSubscriber, String formulaText)
		{
			// Both values are kept as given and not checked. The address is only used as the
			// second message argument, while the formula text feeds the highlighting and must
			// match the positions reported by the calculation.
			mAddressOfSubscriber = addressOfSubscriber;
			mFormulaText = formulaText;
		}
		
		public Object handleUnexpectedStringToken(int startPos, int endPos) {
			// The MessageForUserException is created and returned, not thrown. It only interrupts
			// sending if the caller throws it. The arguments are always in this order: highlighted
			// formula first, subscriber address second. Swapping them changes which message
			// argument receives which value, and every handler in this class must keep the same
			// order.
			return new MessageForUserException("targetGroups.err.unexpectedStringTokenInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleUnexpectedBooleanToken(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.unexpectedBooleanTokenInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleUnexpectedNumberToken(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.unexpectedNumberTokenInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleUnexpectedSetToken(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.unexpectedSetTokenInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleIllegalArgumentType(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalArgumentTypeInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}
		
		public Object handleIllegalOperatorForStrings(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalOperatorForStringsInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}
		
		public Object handleIllegalOperatorForBooleans(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalOperatorForBooleansInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleIllegalOperatorForNumbers(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalOperatorForNumbersInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}
		
		public Object handleIllegalOperatorForSets(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalOperatorForSetsInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}
		
		public Object handleDivisionByZero(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.divisionByZeroInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleIllegalArgument(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.illegalArgumentInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleStringIndexOutOfRange(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.stringIndexOutOfRangeInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleDateParseError(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.dateParseErrorInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		public Object handleNumberParseError(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.numberParseErrorInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}
				
		public Object handleSystemError(int startPos, int endPos) {
			return new MessageForUserException("targetGroups.err.systemErrorInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		@Override
		public Object handleSubsTimeFunctionNotSupportedByRecipientType(int startPos, int endPos) {
			// This handler throws UnsupportedOperationException at once. Reaching it during
			// sending therefore aborts with an unchecked exception rather than a per-subscriber
			// message.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object handleResultOfTypeSetNotSupported(int startPos, int endPos) {
			// Both the set-token handler and this set-result handler report through the same
			// two-argument pattern, so a set result is reported per subscriber like any other
			// calculation error.
			return new MessageForUserException("targetGroups.err.resultOfTypeSetNotSupportedInFormulaCalculationForSubscriber",
					new String[] {getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos), mAddressOfSubscriber});
		}

		@Override
		public Object handleResultTooLong(int startPos, int endPos) {
			// A result that is too long is not turned into a user message here; both calculation
			// handlers throw UnsupportedOperationException for it.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A component which enables handling various types of calculation errors related to recipient-related formula
	 * Includes error markers
	 * <br>Generate errors without context (such as subscriber address)
	 */
	protected class FormulaCalculationErrorHandlerDuringTargetGroupDefinition implements LUICalculateErrorReason
	{
		/**
		 * No subscriber address is held. The errors from this handler carry only the highlighted
		 * formula, matching the single-argument ActionError used by the parse handler.
		 */
		private String mFormulaText;
		
		/**
		 * Constructor
		 * @param formulaText Formula text
		 */
		protected FormulaCalculationErrorHandlerDuringTargetGroupDefinition(String formulaText)
		{
			mFormulaText = formulaText;
		}
		
		public Object handleUnexpectedStringToken(int startPos, int endPos) {
			// These handlers return ActionError objects, like the parse handler, rather than
			// MessageForUserException, so their results go into validation output instead of
			// interrupting a send. The keys end in "InConstantFormula", which keeps them apart
			// from the parse keys and the per-subscriber keys for the same kind of failure.
			return new ActionError("targetGroups.err.unexpectedStringTokenInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedBooleanToken(int startPos, int endPos) {
			return new ActionError("targetGroups.err.unexpectedBooleanTokenInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleUnexpectedSetToken(int startPos, int endPos) {
			return new ActionError("targetGroups.err.unexpectedSetTokenInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleUnexpectedNumberToken(int startPos, int endPos) {
			return new ActionError("targetGroups.err.unexpectedNumberTokenInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalArgumentType(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalArgumentTypeInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleIllegalOperatorForStrings(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalOperatorForStringsInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleIllegalOperatorForBooleans(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalOperatorForBooleansInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalOperatorForNumbers(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalOperatorForNumbersInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleIllegalOperatorForSets(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalOperatorForSetsInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
		
		public Object handleDivisionByZero(int startPos, int endPos) {
			return new ActionError("targetGroups.err.divisionByZeroInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleIllegalArgument(int startPos, int endPos) {
			return new ActionError("targetGroups.err.illegalArgumentInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleStringIndexOutOfRange(int startPos, int endPos) {
			return new ActionError("targetGroups.err.stringIndexOutOfRangeInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleDateParseError(int startPos, int endPos) {
			return new ActionError("targetGroups.err.dateParseErrorInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		public Object handleNumberParseError(int startPos, int endPos) {
			return new ActionError("targetGroups.err.numberParseErrorInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}
				
		public Object handleSystemError(int startPos, int endPos) {
			return new ActionError("targetGroups.err.systemErrorInConstantFormula",
				getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos));
		}

		@Override
			public Object handleSubsTimeFunctionNotSupportedByRecipientType(int startPos, int endPos) {
				// As in the sending handler, this case is not converted to an ActionError; the
				// call ends with UnsupportedOperationException.
				throw new UnsupportedOperationException();
		}

		@Override
		public Object handleResultOfTypeSetNotSupported(int startPos, int endPos) {
			// A set-typed result is reported as a validation error here, with the same highlighted
			// formula as the only argument.
			return new ActionError("targetGroups.err.resultOfTypeSetNotSupportedInConstantFormula",
									getFormulaTextWithErrorHighlighted(mFormulaText, startPos, endPos) );
		}

		@Override
		public Object handleResultTooLong(int startPos, int endPos) {
			// This throws UnsupportedOperationException instead of returning an error object, so a
			// result that is too long is never shown as a highlighted validation message.
			throw new UnsupportedOperationException();
		}
	}
}
