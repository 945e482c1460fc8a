/*
 * Holds a formula typed by the user and compiles it into a LUIFormulaTree, which is evaluated for
 * each recipient. validateAndPopulate parses the text using the parameter list's placeholder tags
 * and label references and caches the tree in a transient field. It also evaluates constant
 * formulas once, so calculation errors appear while the condition is being defined; parse and
 * calculation failures become ActionErrors attached to mFormulaText. The compatibility checks,
 * isConstantValue and verifyCompatibilityWith read the cached tree, so validateAndPopulate or
 * getResult must have run first. If no tree is cached, getResult parses the text itself before
 * evaluating it against the recipient's merge data.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldCalculationInfo;
import com.mitevik.lui.parser.TargetGroupParameterAwareFormulaParser;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionFormulaOperand extends HostedRecipientConditionOperandBase {

    static final long serialVersionUID = 3418678155548812826L;

    /**
     * The formula source; it is the only state copied and serialized, and the tree is rebuilt from
     * it.
     */
    private String mFormulaText;

    /**
     * Not serialized; set through its setter and reset to false by a successful parse in
     * validateAndPopulate.
     */
    private transient boolean mFormulaInvalid;

    /**
     * Null until validateAndPopulate or getResult parses the text, and null again after
     * deserialization because the field is transient.
     */
    private transient LUIFormulaTree mFormulaTree;

    public HostedRecipientConditionFormulaOperand(
        HostedRecipientConditionFormulaOperand pInstanceToCopy
    ) {
        // Only the text is copied, so the copy has no tree until it is validated or evaluated; a
        // null source throws NullPointerException.
        this.mFormulaText = pInstanceToCopy.mFormulaText;
    }

    public HostedRecipientConditionFormulaOperand() {
        super();
    }

    @Override
    public boolean isCompatibleWithNumbers(UserColumns pColumns)
    {
        // Depends on the cached tree, so calling this before any parse throws
        // NullPointerException; the same holds for the two checks below and isConstantValue.
        return
            ResultType
            .isNumberType(
                (ResultType) this.mFormulaTree
                .getResultType()
            );
    }

    @Override
    public boolean isCompatibleWithStrings(UserColumns pColumns)
    {
        return
            ResultType
            .isStringType(
                (ResultType) this.mFormulaTree
                .getResultType()
            );
    }

    @Override
    public boolean isCompatibleWithBooleans(UserColumns pColumns)
    {
        return
            ResultType
            .isBooleanType(
                (ResultType) this.mFormulaTree
                .getResultType()
            );
    }

    @Override
    public boolean isConstantValue() {
        return this.mFormulaTree.ismConstant();
    }

    @Override
    public boolean hasParameters(String pPlaceholderOpeningTag,
            String pPlaceholderClosingTag) {

        // Checks only whether a closing tag appears at or after the first opening tag: with "{{"
        // and "}}", "a {{x}} b" gives true and "a {{x" gives false.
        if (this.mFormulaText != null && ! this.mFormulaText.isEmpty())
        {
            int searchStartPos = 0;
            int idx1, idx2;

            // The body either returns or breaks, so it runs at most once and searchStartPos never
            // advances.
            while ((idx1 = this.mFormulaText.indexOf(pPlaceholderOpeningTag, searchStartPos)) > -1)
            {
                if ((idx2 = this.mFormulaText.indexOf(pPlaceholderClosingTag, idx1)) > -1)
                {
                    return true;
                }

                // no closing tag follows, so no later placeholder can be closed either
                break;
            }
        }

        return false;
    }


    @Override
    public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList parameterList) {

        if (this.mFormulaText != null && ! this.mFormulaText.isEmpty())
        {
            int searchStartPos = 0;
            int idx1, idx2;

            // Walks through the placeholders from left to right and returns true as soon as one
            // names a parameter whose definition is incomplete.
            while ((idx1 = this.mFormulaText.indexOf(parameterList.getmPlaceholderOpeningTag(), searchStartPos)) > -1)
            {
                if ((idx2 = this.mFormulaText.indexOf(parameterList.getmPlaceholderClosingTag(), idx1)) > -1)
                {
                    // The name lies between the two tags: in "{{a}}", with idx1 = 0, a tag length
                    // of 2 and idx2 = 3, the substring (2, 3) is "a".
                    String parameterName =
                        this.mFormulaText.substring(
                            idx1 + parameterList.getmPlaceholderOpeningTag().length()
                            , idx2
                        );

                    // getmParameter is expected to return a parameter for every placeholder name
                    // found in the formula, because the result is dereferenced right away.
                    UserParameter parameter =
                        parameterList
                        .getmParameter(
                            parameterName
                        );

                    if (!parameter.isDefinitionComplete())
                    {
                        return true;
                    }
                }
                else
                {
                    // unclosed placeholder, nothing more to check
                    break;
                }

                // The next search starts just after this closing tag: idx2 = 3 plus a tag length
                // of 2 gives 5, so in "{{a}}+{{b}}" the search moves on to "{{b}}".
                searchStartPos = idx2 + parameterList.getmPlaceholderClosingTag().length();
            }
        }

        return false;
    }



    public boolean ismFormulaInvalid() {
        return mFormulaInvalid;
    }

    public void setmFormulaInvalid(boolean pFormulaInvalid) {
        mFormulaInvalid = pFormulaInvalid;
    }

    /**
     * Checks the formula's result type against the operator first and then against the other
     * operand, so at most one reason is reported. Each failure pairs a field marker on
     * mFormulaText with a message under "errors", and null means the combination is accepted. This
     * reads the cached tree, so the formula must already be parsed.
     */
    public ActionErrors verifyCompatibilityWith(
            HostedRecipientConditionOperandBase pOtherOperand
        ,   HostedRecipientConditionNode.OperatorType pOperator
        , String pErrorPropertyPrefix
        , UserColumns pColumns
    )
    {
        ResultType formulaResultType = (ResultType) this.mFormulaTree.getResultType();
        ActionErrors ret = null;
        // A result type with no case below leaves ret null and is accepted.
        switch (formulaResultType)
        {
        case NUMBER:
            if (!pOperator.isCompatibleToNumbers())
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidNumberFormulaValueForNumberIncompatibleOperator")
                );
            }
            else if (!pOtherOperand.isCompatibleWithNumbers(pColumns))
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidNumberFormulaValueForNumberIncompatibleOperand")
                );
            }
            break;
        case STRING:
            if (!pOperator.isCompatibleToStrings())
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidStringFormulaValueForStringIncompatibleOperator")
                );
            }
            else if (!pOtherOperand.isCompatibleWithStrings(pColumns))
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidStringFormulaValueForStringIncompatibleOperand")
                );
            }
            break;
        case BOOLEAN:
            if (!pOperator.isCompatibleToBooleans())
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidBooleanFormulaValueForBooleanIncompatibleOperator")
                );
            }
            else if (!pOtherOperand.isCompatibleWithBooleans(pColumns))
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidBooleanFormulaValueForBooleanIncompatibleOperand")
                );
            }
            break;
        case RUNTIME_NUMBER_OR_STRING:
            // The real type is known only at evaluation time, so it is enough that the operator
            // handles numbers or strings; an operator that handles only strings passes.
            if (!(pOperator.isCompatibleToNumbers() || pOperator.isCompatibleToStrings()))
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidRuntimeFormulaValueForNumberAndStringIncompatibleOperator")
                );
            }
            else if (!(pOtherOperand.isCompatibleWithNumbers(pColumns) || pOtherOperand.isCompatibleWithStrings(pColumns)))
            {
                ret = new ActionErrors();
                ret.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                ret.add(
                    "errors"
                    , new ActionError("targetGroups.err.invalidRuntimeFormulaValueForNumberAndStringIncompatibleOperand")
                );
            }
            break;
        case SET_NUMBER:
        case SET_STRING:
        case RUNTIME_SET_NUMBER_OR_SET_STRING:
            // Set-valued results are rejected whatever the operator or the other operand.
            ret = new ActionErrors();
            ret.add(
                pErrorPropertyPrefix +  ".mFormulaText"
                , new ActionError("targetGroups.err.fieldMarker")
            );
            ret.add(
                "errors"
                , new ActionError("targetGroups.err.invalidSetFormulaValue")
            );
            break;
        }

        return ret;
    }

    @Override
    public ActionErrors validateAndPopulate(
            CacheScope pCacheScope
        , UserColumns pColumns
        , DatasetMembersSource pNewMemberSource
        , boolean pEditQueryMode
        , String pErrorPropertyPrefix
        , ParameterList pParameterList
    ) throws InternalServerException {

        // Outside edit query mode a null or empty formula is an error. In edit mode, null text
        // skips parsing and returns null, but empty text still goes to the parser.
        if (!pEditQueryMode && (this.mFormulaText == null || this.mFormulaText.isEmpty()))
        {
            ActionErrors errors = new ActionErrors();
            errors.add(
                pErrorPropertyPrefix +  ".mFormulaText"
                , new ActionError("targetGroups.err.fieldMarker")
            );
            errors.add(
                "errors"
                , new ActionError("targetGroups.err.invalidEmptyFormula")
            );
            return errors;
        }

        if (this.mFormulaText != null)
        {
            try
            {
                // Parses with the parameter list's tags and label-only references to lookup-table
                // columns. If parsing throws, the previously cached tree and flag stay as they
                // were.
                this.mFormulaTree =
                    (LUIFormulaTree)
                    new TargetGroupParameterAwareFormulaParser(
                        new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(
                            pCacheScope
                            , pColumns
                        )
                        , pParameterList.getmPlaceholderOpeningTag()
                        , pParameterList.getmPlaceholderClosingTag()
                        , SecondaryColumnReferenceType.LABEL
                    )
                    .parse(
                        this.mFormulaText
                    );

                this.mFormulaInvalid = false;

                // Constant formulas are computed once, with no recipient data, so calculation
                // failures come out here as CalculateException; the value itself is discarded.
                if (this.mFormulaTree.ismConstant())
                {
                    this.mFormulaTree.getResult(null);
                }
            }
            catch (ParseException e)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                errors.add(
                    "errors"
                    , (ActionError) new FormulaParseErrorHandler(
                        this.mFormulaText
                    )
                    .handleError(e)
                );
                return errors;
            }
            catch (CalculateException e)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(
                    pErrorPropertyPrefix +  ".mFormulaText"
                    , new ActionError("targetGroups.err.fieldMarker")
                );
                errors.add(
                    "errors"
                    , (ActionError) new FormulaCalculationErrorHandlerDuringTargetGroupDefinition(
                        this.mFormulaText
                    )
                    .handleError(e)
                );
                return errors;
            }
        }

        return null;
    }

    @Override
    public Object getResult(
            CacheScope pCacheScope
        , UserColumns pColumns
        , SendableHostedRecipient pRecipient
        , int[] pSystemIndexes
        , ListSubscriptionStateCache pCache
        , Connection pConn
        , ListservListTopics pTopics
    )
        throws
        InternalServerException, MessageForUserException
    {
        try
        {
            // Reuses the tree from validation when there is one. Otherwise it parses with fixed
            // "{{"/"}}" tags and label-or-database-name references, which differ from the settings
            // used during validation.
            if (this.mFormulaTree == null)
            {
                this.mFormulaTree =
                    (LUIFormulaTree)
                    new TargetGroupParameterAwareFormulaParser(
                        new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(
                            pCacheScope
                            , pColumns
                        )
                        , "{{"
                        , "}}"
                        , SecondaryColumnReferenceType.LABEL_OR_DBNAME
                    )
                    .parse(
                        this.mFormulaText
                    );
            }

            // A fresh calculation context wraps the recipient on every evaluation, so no merge
            // data carries over between recipients.
            MergeFieldCalculationInfo mdi = new MergeFieldCalculationInfo(pRecipient);
            return this.mFormulaTree.getResult(mdi);
        }
        catch (ParseException e)
        {
            // A formula that cannot be parsed at send time is reported to the user with its text.
            throw new MessageForUserException(
                    "targetGroups.err.unableToParseFormulaAtRuntime"
                    , new String[] {this.mFormulaText}
            );
        }
        catch (CalculateException e)
        {
            // The handler builds the user message from the recipient's address and the formula
            // text.
            throw
                (MessageForUserException) new FormulaCalculationErrorHandlerDuringSending(
                    pRecipient.getAddress()
                    , this.mFormulaText
                )
                .handleError(e);
        }
    }


    @Override
    public String getCompareAttribute(UserColumns pColumns)
    {
        return this.mFormulaText;
    }

    @Override
    public String getDisplayText(
            UserColumns pColumns
        , ParameterList pParameterList
        , ResourceBundle pResources
    ) {
        return this.mFormulaText;
    }

    @Override
    public String getLogicMergeValue(
        UserColumns pColumns
        , ParameterList pParameterList
    )
    {
        // Wrapped in parentheses so the formula stays one grouped term when merged with other
        // text; for example, a+b becomes (a+b).
        return "(" + mFormulaText + ")";
    }


    /**
     * @return the mFormulaText
     */
    public String getmFormulaText() {
        return mFormulaText;
    }

    /**
     * @param pFormulaText the pFormulaText to set
     */
    public void setmFormulaText(String pFormulaText) {
        if (this.ismPetrified() == true)
        {
            throw new PetrificationException();
        }
        // Compares with null handled on both sides, so only a real change updates the text and
        // marks the operand as changed; the cached tree is not cleared here.
        if (!Util.areObjectsEqual(this.mFormulaText, pFormulaText))
        {
            this.mFormulaText = pFormulaText;
            super.setChanged(true);
        }
    }


    /**
     * @return the mFormulaTree
     */
    public LUIFormulaTree getmFormulaTree() {
        // Null until the text has been parsed by validateAndPopulate or getResult.
        return mFormulaTree;
    }


}
