/*
 * Evaluates a parsed formula for one recipient and hands back the result as recipient-specific
 * string data. The merge-field context passed to the formula tree depends on whether the recipient
 * is hosted. Set-typed results and results over 900 characters count as calculation errors. Any
 * calculation error is turned into a MessageForUserException that carries the formula text and the
 * recipient's address where one is known.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.parser.HostedMergeFieldCalculationInfo;
import com.mitevik.lui.parser.LUICalculateErrorReason;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldCalculationInfo;
import com.mitevik.lui.recipients.model.it019.HostedMergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.Connection;

public class FormulaRecipientSpecificDataProvider extends RecipientSpecificDataProviderBase
{

	private LUIFormulaTree mFormulaTree;
	private String mFormula;

	public FormulaRecipientSpecificDataProvider(String pFormula, LUIFormulaTree pFormulaTree)
	{
		// The provider key is the fixed prefix followed by the full formula text, so two providers
		// with the same formula get equal keys.
		super("FormulaAdditionalDataProvider:"+pFormula);
		this.mFormulaTree = pFormulaTree;
		this.mFormula = pFormula;
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData pMail, int pReferenceArrayIndex, MergeDataSupplier pRecipient, String pSelectedVersion, Connection connection) throws MessageForUserException
	{
		MergeFieldCalculationInfo mergeFieldCalcInfo;

		try
		{
			//the supplied recipient is not always a hosted one, hence the instanceof check
			if(pRecipient instanceof HostedMergeDataSupplier )
			{
				// Hosted recipients get the hosted calculation info; any other MergeDataSupplier
				// gets the plain variant, so the formula can run against both kinds.
				mergeFieldCalcInfo = new HostedMergeFieldCalculationInfo((HostedMergeDataSupplier)pRecipient);
			}
			else
			{
				mergeFieldCalcInfo = new MergeFieldCalculationInfo(pRecipient);
			}
			Object lCalculatedFormulaResult = mFormulaTree.getResult(mergeFieldCalcInfo);

			// Set results are thrown as CalculateException inside the same try, so they reach the
			// catch below like any evaluation error.
			if (ResultType.isSet(lCalculatedFormulaResult))
			{
				throw new CalculateException(LUICalculateErrorReason.RESULT_OF_TYPE_SET_NOT_SUPPORTED,0,-1);
			}

			if (lCalculatedFormulaResult == null)
			{
				// A null result is not an error: it yields a string data object that wraps null.
				return new RecipientSpecificDataString(null);
			}
			else if (lCalculatedFormulaResult.toString().length() > 900)
			{
				// The limit is on the toString() length, so a 900-character result passes and a
				// 901-character result fails.
				throw new CalculateException(LUICalculateErrorReason.RESULT_TOO_LONG,0,-1);
			}

			return new RecipientSpecificDataString(lCalculatedFormulaResult.toString());
		}
		catch (CalculateException e)
		{
			// The address falls back to "UNKNOWN" whenever the recipient is not a
			// SendableRecipient, so the error message always has an address value.
			String lRecipientAddress = "UNKNOWN";
			if (pRecipient instanceof SendableRecipient)
			{
				SendableRecipient lRecipientObject = (SendableRecipient)pRecipient;
				lRecipientAddress = lRecipientObject.getAddress();
			}

			CalculateErrorHandlerDuringSending lErrorHandler = new CalculateErrorHandlerDuringSending(mFormula, lRecipientAddress);

			// The handler's result is cast to MessageForUserException, so the caller only ever
			// sees that checked type from this method.
			throw (MessageForUserException)lErrorHandler.handleError(e);
		}
	}
}
