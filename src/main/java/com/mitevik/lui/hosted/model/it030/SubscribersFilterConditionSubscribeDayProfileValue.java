/*
 * Filter condition on a recipient's subscribe time. It compares that time against day, week or
 * month offsets, or against dates typed verbatim, and turns the comparison into display text and
 * into nodes of a recipient condition tree. getReadOnlyInfo picks localized wording from the
 * filtering unit, the operator and three "relative to before now" flags, then appends a time zone
 * description. addConditionNodesToTree splits BETWEEN into an AND of both bounds, and its private
 * overload maps each operator onto epoch-millisecond start-of-unit boundaries: "<= N" becomes "<
 * start of unit after N", "> N" becomes ">= start of unit after N", and "=" becomes a pair of
 * bounds. Operators not handled here are passed to the superclass. The unit, the flags and the day
 * input format are shared by the text and tree paths, and clone copies them.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.DayOrTimeCalendarValueRangeComparisonCondition;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSubscribeTimeOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Subscribe-time condition whose operands are day, week or month offsets or verbatim date strings,
 * depending on the filtering unit type.
 */
public class SubscribersFilterConditionSubscribeDayProfileValue extends SubscribersFilterConditionProfileValue
    implements DayOrTimeCalendarValueRangeComparisonCondition
    {
	private static final long serialVersionUID = 664084286920379753L;
	
	@Override
    public SubscribersFilterConditionSubscribeDayProfileValue clone()
    {
        // The private copy constructor copies the five fields declared in this class and leaves
        // everything inherited to the superclass copy constructor.
        return new SubscribersFilterConditionSubscribeDayProfileValue(this);
    }

    public SubscribersFilterConditionSubscribeDayProfileValue(long pDayOrTimeInMinutes)
        {
        // Fixes the compared column to the subscribe time and the value type to
        // DAY_OR_TIME_IN_MINUTES, so callers supply only the value.
        super(ColumnValueComparisonConditionBase.Type.DAY_OR_TIME_IN_MINUTES, pDayOrTimeInMinutes, -1, LeafThroughListSystemColumn.SUBSCRIBE_TIME);
        // All three operand roles start out as "before now". Only the copy constructor takes other
        // values, from the copied condition.
        mComparisonOperandRelativeToBeforeNow = true;
        mLowerBoundaryOperandRelativeToBeforeNow = true;
        mUpperBoundaryOperandRelativeToBeforeNow = true;
        }

    private SubscribersFilterConditionSubscribeDayProfileValue(SubscribersFilterConditionSubscribeDayProfileValue pValue)
    	{
    	super(pValue);
    	
        // Copies the input format, the three direction flags and the unit, so a clone renders the
        // same text and builds the same tree nodes as the original.
        mDayInputFormat = pValue.mDayInputFormat;
        mComparisonOperandRelativeToBeforeNow = pValue.mComparisonOperandRelativeToBeforeNow;
        mLowerBoundaryOperandRelativeToBeforeNow = pValue.mLowerBoundaryOperandRelativeToBeforeNow;
        mUpperBoundaryOperandRelativeToBeforeNow = pValue.mUpperBoundaryOperandRelativeToBeforeNow;
        mFilteringUnitType = pValue.mFilteringUnitType;
    	}

    @Override
    public boolean isTimeZoneRelevant()
        {
        // Always true, because every boundary this condition produces is an instant computed in a
        // time zone, and the read-only text appends that zone's description.
        return true;
        }

    /**
     * Determines the "external" input format for the
     * timestamps entered in the GUI (*NOT* day numbers, but
     * textual date representations such as "yyyy/MM/dd").
     */
    protected String mDayInputFormat;

    /**
     * The format is used only by getCalendarForFixedComparisonValue, when the unit is
     * PICKED_VERBATIM. The public constructor does not set the field, so it stays null until this
     * setter is called.
     */
    public void setDayInputFormat(String pDayInputFormat)
        {
        mDayInputFormat = pDayInputFormat;
        }

    /**
     * Defaults to PICKED_VERBATIM. With that unit the read-only text carries no unit wording, and
     * tree building parses the operands as dates instead of treating them as offsets.
     */
    private HostedRecipientDayOrTimeFilteringUnitType mFilteringUnitType = 
        HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM;
    
    /**
     * Sets the type of filtering to apply.
     */
    @Override
    public void setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType pFilteringUnitType)
    	{
        mFilteringUnitType = pFilteringUnitType;
    	}
    
    /**
     * Gets the type of filtering to apply.
     */
    @Override
    public HostedRecipientDayOrTimeFilteringUnitType getFilteringUnitType()
    	{
    	return mFilteringUnitType;
    	}
    
    /**
     * Direction of the single operand used by EQUAL and NOT_EQUAL. It selects the
     * "...Before"/"...After" resource key and is handed to getZonedDateTime together with the two
     * boundary flags.
     */
    private boolean mComparisonOperandRelativeToBeforeNow;
    
    /**
     * See the corresponding specification in DayOrTimeFilterCondition.
     * Only relevant if the filtering unit type is set to something else than PICKED_VERBATIM.
     */
    @Override
    public boolean isComparisonOperandRelativeToBeforeNow()
    	{
    	return mComparisonOperandRelativeToBeforeNow;
    	}
    
    /** 
     * Specifies whether the comparison operand has to be interpreted as before
     * the current rand time (true) or after the current day and time.
     * 
     * @param pComparisonOperandRelativeToBeforeNow
     */
    @Override
    public void setComparisonOperandRelativeToBeforeNow(boolean pComparisonOperandRelativeToBeforeNow)
    	{
    	mComparisonOperandRelativeToBeforeNow = pComparisonOperandRelativeToBeforeNow;
    	}
    
    /**
     * Direction of the lower boundary, used by GREATER, GREATER_OR_EQUAL and the lower half of
     * BETWEEN.
     */
    private boolean mLowerBoundaryOperandRelativeToBeforeNow;

    /**
     * See the corresponding specification in DayOrTimeFilterCondition.
     * Only relevant if the filtering unit type is set to something else than PICKED_VERBATIM.
     */
    @Override
    public boolean isLowerBoundaryOperandRelativeToBeforeNow()
    	{
    	return mLowerBoundaryOperandRelativeToBeforeNow;
    	}
    
    /** 
     * Specifies whether the lower boundary operand for the BETWEEN comparison 
     * has to be interpreted as before the current rand time (true) or after the current day and time.
     * 
     * @param pLowerBoundaryOperandRelativeToBeforeNow
     */
    @Override
    public void setLowerBoundaryOperandRelativeToBeforeNow(boolean pLowerBoundaryOperandRelativeToBeforeNow)
    	{
    	mLowerBoundaryOperandRelativeToBeforeNow = pLowerBoundaryOperandRelativeToBeforeNow;
    	}
    
    /**
     * Direction of the upper boundary, used by LESS, LESS_OR_EQUAL and the upper half of BETWEEN.
     */
    private boolean mUpperBoundaryOperandRelativeToBeforeNow;
    
    /**
     * See the corresponding specification in DayOrTimeFilterCondition.
     * Only relevant if the filtering unit type is set to something else than PICKED_VERBATIM.
     */
    @Override
    public boolean isUpperBoundaryOperandRelativeToBeforeNow()
    	{
    	return mUpperBoundaryOperandRelativeToBeforeNow;
    	}
    
    /** 
     * Specifies whether the upper boundary operand for a BETWEEN comparison has to be 
     * interpreted as before the current rand time (true) or after the current day and time.
     * 
     * @param pUpperBoundaryOperandRelativeToBeforeNow
     */
    @Override
    public void setUpperBoundaryOperandRelativeToBeforeNow(boolean pUpperBoundaryOperandRelativeToBeforeNow)
    	{
    	mUpperBoundaryOperandRelativeToBeforeNow = pUpperBoundaryOperandRelativeToBeforeNow;
    	}
    
    @Override
    public boolean isParameterSupported()
    	{
    	return true;
    	}
    
    /**
     * Generates a read-only representation of the contents of the condition.
     * 
     * @param pResources Bundle to use for retrieving localized string resources
     * @param pResourceKeyPrefix Prefix to use when retrieving string resources from pResources.
     * @param pCreateType Overall create type of the filter; selects the "relative to delivery" or
     * "relative to now" wording.
     * @param pTimeZoneName Name of time zone to "inject" in the generated strings where relevant.
     * @param pHighlightTimeZone If true and a time zone description is available, the generated text is
     * wrapped in a red <code>span</code>. Also passed on to the base implementation.
     * @param pMarkOperands If true, operands inside the condition are replaced with text "placeholders" (such
     * as question mark symbols). This is useful in cases where the condition is being edited, and the
     * operands aren't defined yet.
     */
    @Override
    protected String getReadOnlyInfo(
        ResourceBundle pResources, 
        String pResourceKeyPrefix, 
        SubscribersFilterCreateType pCreateType, 
        String pTimeZoneName,
        boolean pHighlightTimeZone,
        boolean pMarkOperands)
    	{
    	// These four unit strings become format arguments. The short lower form is used only in
    	// the BETWEEN text.
    	String lDayOperandString;
    	String lLowerBoundaryDayOperandString;
    	String lLowerBoundaryDayOperandStringShort;
    	String lUpperBoundaryDayOperandString;
    	
    	// Reused scratch variable that holds each resource key suffix before it is appended to
    	// lBaseString.
    	String lDayCalendarUnit = null;
    	
        // The unit wording is looked up under a fixed key stem, not under pResourceKeyPrefix. Only
        // EDIT_SIMPLE_HOSTED_RECIPIENTS uses the "relativeToDelivery" stem; every other create
        // type uses "relativeToNow".
        String lBaseString = 
            (pCreateType == SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS) ? 
                "filteredResultSetList.msg.relativeToDelivery." : 
                "filteredResultSetList.msg.relativeToNow.";
        
        // For offset-based units each operand role gets its own wording. Each role's flag chooses
        // "Before" or "After", so a lower bound in the past and an upper bound in the future read
        // differently.
        if(mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
        	{
            if(mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.MONTHS)
        		{
                // Example: with MONTHS and the comparison flag true, the key is the chosen stem
                // followed by "monthsBefore".
                lDayCalendarUnit = 
                    mComparisonOperandRelativeToBeforeNow ? "monthsBefore" : "monthsAfter";
                lDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);
                
                lDayCalendarUnit = 
                    mLowerBoundaryOperandRelativeToBeforeNow ? "monthsBefore" : "monthsAfter";
                lLowerBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);

                // The short form is built only for the lower boundary. The BETWEEN text uses it
                // before the upper boundary, where a shorter phrase is needed.
                lDayCalendarUnit = 
                    mLowerBoundaryOperandRelativeToBeforeNow ? "monthsBeforeShort" : "monthsAfterShort";
                lLowerBoundaryDayOperandStringShort = pResources.getString(lBaseString + lDayCalendarUnit);

                lDayCalendarUnit = 
                    mUpperBoundaryOperandRelativeToBeforeNow ? "monthsBefore" : "monthsAfter";
                lUpperBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);
        		}
        	else if(mFilteringUnitType == HostedRecipientDayOrTimeFilteringUnitType.WEEKS)
	    		{
	            lDayCalendarUnit = 
	            	mComparisonOperandRelativeToBeforeNow ? "weeksBefore" : "weeksAfter";
	        	lDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);

	            lDayCalendarUnit = 
	            	mLowerBoundaryOperandRelativeToBeforeNow ? "weeksBefore" : "weeksAfter";
	            lLowerBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);

	            lDayCalendarUnit = 
	            	mLowerBoundaryOperandRelativeToBeforeNow ? "weeksBeforeShort" : "weeksAfterShort";
	            lLowerBoundaryDayOperandStringShort = pResources.getString(lBaseString + lDayCalendarUnit);

	            lDayCalendarUnit = 
	            	mUpperBoundaryOperandRelativeToBeforeNow ? "weeksBefore" : "weeksAfter";
	        	lUpperBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);
	    		}
	        else
	        	{
	            // DAYS, and any other unit that is neither PICKED_VERBATIM, MONTHS nor WEEKS, uses
	            // the day wording.
	            lDayCalendarUnit = 
	                mComparisonOperandRelativeToBeforeNow ? "daysBefore" : "daysAfter";
	            lDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);
	            
	            lDayCalendarUnit = 
	                mLowerBoundaryOperandRelativeToBeforeNow ? "daysBefore" : "daysAfter";
	            lLowerBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);

	            lDayCalendarUnit = 
	                mLowerBoundaryOperandRelativeToBeforeNow ? "daysBeforeShort" : "daysAfterShort";
	            lLowerBoundaryDayOperandStringShort = pResources.getString(lBaseString + lDayCalendarUnit);
	            
	            lDayCalendarUnit = 
	                mUpperBoundaryOperandRelativeToBeforeNow ? "daysBefore" : "daysAfter";
	            lUpperBoundaryDayOperandString = pResources.getString(lBaseString + lDayCalendarUnit);
	        	}
            }
        else
        	{
        	// Verbatim operands are dates, so no unit or direction wording applies. Empty strings
        	// keep the later concatenation and format arguments non-null.
        	lDayOperandString = "";
        	lLowerBoundaryDayOperandString = "";
        	lLowerBoundaryDayOperandStringShort = "";
        	lUpperBoundaryDayOperandString = "";
        	}
        
    	String lFinalString = "";
    	// When the zone has no description, lTimeZone becomes empty and both formatting strings
    	// stay empty, so pHighlightTimeZone then has no effect.
    	String lTimeZone = CalendarUtil.getTimeZoneDescription(pTimeZoneName);
    	String lUpperFormatting = "";
    	String lLowerFormatting = "";
    	if(lTimeZone == null)
    		{
    		lTimeZone = "";
    		}
    	else
    		{
    		if(pHighlightTimeZone)
	    		{
	    		// The span wraps the whole generated sentence, not only the time zone part. It is
	    		// added only when a zone description exists and highlighting is requested.
	    		lUpperFormatting = "<span style='color:red'>";
	    		lLowerFormatting = "</span>";
	    		}
    		// Example: a description "X" becomes " [X]", appended directly after the unit wording.
    		lTimeZone = " [" + lTimeZone + "]";
    		}
    	
    	// The single comparison operand always carries the time zone suffix, for both EQUAL and
    	// NOT_EQUAL.
    	lDayOperandString += lTimeZone;
    	
    	if(mUpperBoundaryOperand == null || mUpperBoundaryOperand.isEmpty())
    		{
    		// No upper boundary: the time zone information follows the lower boundary text
    		lLowerBoundaryDayOperandString += lTimeZone;
    		lLowerBoundaryDayOperandStringShort += lTimeZone;
    		}
    	
        // The upper boundary always gets the zone. With both bounds present (BETWEEN), the zone
        // therefore appears once, at the end of the sentence.
        lUpperBoundaryDayOperandString += lTimeZone;
        
    	// Local copies let pMarkOperands replace the display values without changing the
    	// condition's own fields.
    	String lComparisonOperandForDisplay = mComparisonOperandForDisplay;
        String lLowerBoundaryOperandForDisplay = mLowerBoundaryOperandForDisplay;
        String lUpperBoundaryOperandForDisplay = mUpperBoundaryOperandForDisplay;
        if(pMarkOperands == true)
        	{
        	// Only operands that exist are replaced with the "?" marker. A null operand stays
        	// null, so an undefined operand is still shown as undefined.
        	lComparisonOperandForDisplay = 
        		(mComparisonOperandForDisplay == null) ? 
        			null : "<span class='textmarker'>?</span>";
        	lLowerBoundaryOperandForDisplay = 
            	(mLowerBoundaryOperandForDisplay == null) ? 
            		null : "<span class='textmarker'>?</span>";
            lUpperBoundaryOperandForDisplay = 
                (mUpperBoundaryOperandForDisplay == null) ? 
                    null : "<span class='textmarker'>?</span>";
        	}
        
        if(mFilteringUnitType != HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM)
        	{
        	// GREATER_OR_EQUAL shows the lower boundary and LESS_OR_EQUAL the upper boundary, each
        	// with its own unit wording. EQUAL and NOT_EQUAL show the single comparison operand.
        	if(mComparisonOperator == ComparisonOperator.EQUAL)
        		{
                lFinalString = lUpperFormatting + Util.format(
                    pResources, 
                    pResourceKeyPrefix + "valuesAtThisDayOrMonth", 
                    new Object[] { lComparisonOperandForDisplay, lDayOperandString }) + lLowerFormatting;
        		}
        	else if(mComparisonOperator == ComparisonOperator.NOT_EQUAL)
        		{
                lFinalString = lUpperFormatting + Util.format(
                    pResources, 
                    pResourceKeyPrefix + "valuesNotAtThisDayOrMonth", 
                    new Object[] { lComparisonOperandForDisplay, lDayOperandString }) + lLowerFormatting;
        		}
        	else if(mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
        		{
                lFinalString = lUpperFormatting + Util.format(
                    pResources, 
                    pResourceKeyPrefix + "valuesAtOrAfterThisDayOrMonth", 
                    new Object[] { lLowerBoundaryOperandForDisplay, lLowerBoundaryDayOperandString }) + lLowerFormatting;
        		}
        	else if(mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
        		{
                lFinalString = lUpperFormatting + Util.format(
                    pResources, 
                    pResourceKeyPrefix + "valuesAtOrBeforeThisDayOrMonth", 
                    new Object[] { lUpperBoundaryOperandForDisplay, lUpperBoundaryDayOperandString }) + lLowerFormatting;
        		}
        	else if(mComparisonOperator == ComparisonOperator.BETWEEN)
        		{
        		String lBaseKey = pResourceKeyPrefix + "valuesBetweenDays";
        		// When both boundaries point the same way, the unit wording is shown only once,
        		// after the upper bound. Example: lower 7 and upper 2, both "before", gives
        		// arguments {7, 2, "", days-before wording plus zone}. With mixed directions the
        		// short lower wording stays, so each bound names its own direction.
        		if(mLowerBoundaryOperandRelativeToBeforeNow == mUpperBoundaryOperandRelativeToBeforeNow)
        			{
        			lLowerBoundaryDayOperandStringShort = "";
        			}
                lFinalString = lUpperFormatting + Util.format(
                    pResources, 
                    lBaseKey, 
                    new Object[] { lLowerBoundaryOperandForDisplay, lUpperBoundaryOperandForDisplay, lLowerBoundaryDayOperandStringShort, lUpperBoundaryDayOperandString }) + lLowerFormatting;
        		}
        	else
        		{
                // LESS, GREATER and any other operator fall back to the superclass text, wrapped
                // in the same formatting as the cases above.
                lFinalString = lUpperFormatting + super.getReadOnlyInfo(
                    pResources, 
                    pResourceKeyPrefix,
                    pCreateType,
                    pTimeZoneName,
                    pHighlightTimeZone,
                    pMarkOperands) + lLowerFormatting;
        		}
        	}
        else if(mComparisonOperator == ComparisonOperator.EQUAL)
    		{
    		// Verbatim case: lDayOperandString holds only the zone suffix, so the text shows the
    		// date followed by the zone.
    		lFinalString = lUpperFormatting + Util.format(
    			pResources, 
    			pResourceKeyPrefix + "valuesAtThisDayOrMonth", 
    			new Object[] {lComparisonOperandForDisplay, lDayOperandString}) + lLowerFormatting;
    		}
    	else if(mComparisonOperator == ComparisonOperator.NOT_EQUAL)
    		{
    	    lFinalString = lUpperFormatting + Util.format(
                pResources, 
                pResourceKeyPrefix + "valuesNotAtThisDayOrMonth", 
                new Object[] {lComparisonOperandForDisplay, lDayOperandString}) + lLowerFormatting;
    		}
    	else if(mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
    		{
            lFinalString = lUpperFormatting + Util.format(
    			pResources, 
    			pResourceKeyPrefix + "valuesAtOrAfterThisDayOrMonth", 
    			new Object[] {lLowerBoundaryOperandForDisplay, lLowerBoundaryDayOperandString}) + lLowerFormatting;
    		}
    	else if(mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
    		{
    	    lFinalString = lUpperFormatting + Util.format(
                pResources, 
                pResourceKeyPrefix + "valuesAtOrBeforeThisDayOrMonth", 
                new Object[] {lUpperBoundaryOperandForDisplay, lUpperBoundaryDayOperandString}) + lLowerFormatting;
    		}
    	else if(mComparisonOperator == ComparisonOperator.BETWEEN)
    		{
    	    // Verbatim BETWEEN never has unit wording between the bounds, so the third argument is
    	    // always empty. The zone comes from the upper boundary string.
    	    lFinalString = lUpperFormatting + Util.format(
                pResources, 
                pResourceKeyPrefix + "valuesBetweenDays", 
                new Object[] {lLowerBoundaryOperandForDisplay, lUpperBoundaryOperandForDisplay, "", lUpperBoundaryDayOperandString}) + lLowerFormatting;
    		}
    	else
    		{
            // Other operators in verbatim mode are also rendered by the superclass.
            lFinalString = lUpperFormatting + super.getReadOnlyInfo(
                pResources, 
                pResourceKeyPrefix, 
                pCreateType,
                pTimeZoneName,
                pHighlightTimeZone,
                pMarkOperands) + lLowerFormatting;
    		}
    	
    	return lFinalString;
    	}

    @Override 
    public HostedRecipientConditionNode getHostedRecipientConditionNode(UserColumns pUserColumns, int pProfileFieldIDToIgnore, String pTimeZoneId) 
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException
        {
        // The node is created with only its left operand, the subscribe time. Callers in this
        // class then set the operator and the right-hand epoch-millisecond operand.
        // pProfileFieldIDToIgnore and pTimeZoneId are not used here.
        HostedRecipientConditionNode lNode = new HostedRecipientConditionNode(pUserColumns);
        lNode.setmLeftHandOperand(new HostedRecipientConditionSubscribeTimeOperand());
        return lNode;
        }

    private HostedRecipientConditionNumberValueOperand getOperandForCalendar(ZonedDateTime pCalendar) 
        {
        // Boundaries are stored as epoch milliseconds. The time zone only decides where a day,
        // week or month starts; after that the comparison is between absolute instants.
        HostedRecipientConditionNumberValueOperand lOperand = new HostedRecipientConditionNumberValueOperand();
        lOperand.setmLong(pCalendar.toInstant().toEpochMilli());
        return lOperand;
        }    

    @Override
    public void addConditionNodesToTree(
        HostedRecipientConditionTree pTree, 
        String pAddNodesToThisParentNode, 
        ZUserColumnsInfo pIGFields,
        String pTimeZoneId,
        boolean pMondayFirst,
        Connection pConnection,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> pCallbacksToCleanupAfterProcessing, 
        long pJoinOrder) 
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
        {
        // The six equality and single-sided operators are built by the private overload, which
        // needs only the user columns from pIGFields. The connection, callbacks and join order are
        // not passed on in these branches.
        if(mComparisonOperator == ComparisonOperator.EQUAL ||
           mComparisonOperator == ComparisonOperator.NOT_EQUAL ||
           mComparisonOperator == ComparisonOperator.LESS ||
           mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL ||
           mComparisonOperator == ComparisonOperator.GREATER ||
           mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL)
            {
            addConditionNodesToTree(
                pTree, 
                pAddNodesToThisParentNode, 
                mComparisonOperator, 
                pTimeZoneId, 
                pMondayFirst,
                pIGFields.mUserColumns);
            }
        else if(mComparisonOperator == ComparisonOperator.BETWEEN)
            {
            // BETWEEN becomes an AND group holding two inclusive bounds. The upper bound is turned
            // into "< start of unit after the upper operand" and the lower bound into ">= start of
            // the lower operand's unit". Both become children of the new group instead of
            // pAddNodesToThisParentNode.
            HostedRecipientConditionGroup lGroup = new HostedRecipientConditionGroup();
            lGroup.setmType(HostedRecipientConditionGroup.GroupType.AND);
            String lNodeIdForParentNode = pTree.createNode(pAddNodesToThisParentNode, lGroup);
            addConditionNodesToTree(
                pTree, 
                lNodeIdForParentNode, 
                ComparisonOperator.LESS_OR_EQUAL, 
                pTimeZoneId, 
                pMondayFirst,
                pIGFields.mUserColumns);
            addConditionNodesToTree(
                pTree, 
                lNodeIdForParentNode, 
                ComparisonOperator.GREATER_OR_EQUAL, 
                pTimeZoneId, 
                pMondayFirst,
                pIGFields.mUserColumns);
            }
        else
            {
            // Operators other than the seven above, such as null, are handled by the superclass
            // tree logic with all original arguments.
            super.addConditionNodesToTree(
                pTree, 
                pAddNodesToThisParentNode, 
                pIGFields, 
                pTimeZoneId,
                pMondayFirst,
                pConnection,
                pCallbacksToCleanupAfterProcessing, 
                pJoinOrder);
            }
        }
    
    /**
     * Adds a condition based on this condition to the passed-in tree, under the node specified by pAddNodesToThisParentNode.
     * 
     * @param pTree The tree to add nodes to
     * @param pAddNodesToThisParentNode ID of the parent node that the added nodes should become children of.
     * @param pComparisonOperator
     * @throws TreeViewTree.NodeNotFoundException 
     * @throws TreeViewNode.ChildInvalidInParentException 
     * @throws TreeViewNode.AddChildNotSupportedException 
     */
    private void addConditionNodesToTree(
        HostedRecipientConditionTree pTree, 
        String pAddNodesToThisParentNode,
        ComparisonOperator pComparisonOperator,
        String pTimeZoneId,
        boolean pMondayFirst,
        UserColumns pUserColumns) 
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
        {
        // Set only in the LESS and GREATER branches of the offset-based units. The verbatim case
        // chooses its node operators directly.
        HostedRecipientConditionNode.OperatorType lOperatorType;

        // DAYS, MONTHS and WEEKS have the same structure and differ only in the start-of-unit
        // helper; WEEKS also passes pMondayFirst. A null unit throws NullPointerException at this
        // switch, before the default case is reached.
        switch(mFilteringUnitType)
        	{
        	case DAYS:
                // For EQUAL the lower argument gets no extra unit and the upper gets one, giving
                // an AND of ">= start of unit N" and "< start of unit after N". NOT_EQUAL swaps
                // which argument gets the extra unit. Because the boundary helper always pairs
                // LESS with its upper argument, the OR then reads "< start of N" or ">= start of
                // unit after N".
                if(pComparisonOperator == ComparisonOperator.EQUAL || pComparisonOperator == ComparisonOperator.NOT_EQUAL)
            		{
                    createNodesForLowerAndUpperBoundary(
                        getOperandForCalendar(getCalendarForBeginOfDayInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.NOT_EQUAL, false, false, pTimeZoneId)), 
                        getOperandForCalendar(getCalendarForBeginOfDayInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.EQUAL, false, false, pTimeZoneId)), 
                        pComparisonOperator == ComparisonOperator.EQUAL ? HostedRecipientConditionGroup.GroupType.AND : HostedRecipientConditionGroup.GroupType.OR, 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);    
            		}
                else if(pComparisonOperator == ComparisonOperator.LESS || pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
                	{
                	// Both branches pick LESS. The inclusive form differs only in the operand:
                	// pPlusOneUnit is true for LESS_OR_EQUAL, so "<= day N" becomes "< start of
                	// the day after N", while LESS uses the start of day N itself.
                	if(pComparisonOperator == ComparisonOperator.LESS)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                	else
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                    // Uses the upper boundary operand. Of the two boolean flags after
                    // pPlusOneUnit, only the second is true here, the one for an upper boundary.
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfDayInThePast(mUpperBoundaryOperand, pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL, false, true, pTimeZoneId)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
                else
                	{
                	// Mirror of the LESS case: GREATER gets one extra unit, so "> day N" becomes
                	// ">= start of the day after N", and GREATER_OR_EQUAL keeps the start of day
                	// N.
                	if(pComparisonOperator == ComparisonOperator.GREATER)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                	else 
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                    // Uses the lower boundary operand, with the lower-boundary flag true and the
                    // upper-boundary flag false.
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfDayInThePast(mLowerBoundaryOperand, pComparisonOperator == ComparisonOperator.GREATER, true, false, pTimeZoneId)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
        		break;
        	// Same operator mapping as DAYS, but the boundaries fall on month starts. For example,
        	// "<= month N" becomes "< start of the month after N".
        	case MONTHS:
                if(pComparisonOperator == ComparisonOperator.EQUAL || pComparisonOperator == ComparisonOperator.NOT_EQUAL)
            		{
                    createNodesForLowerAndUpperBoundary(
                        getOperandForCalendar(getCalendarForBeginOfMonthInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.NOT_EQUAL, false, false, pTimeZoneId)), 
                        getOperandForCalendar(getCalendarForBeginOfMonthInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.EQUAL, false, false, pTimeZoneId)), 
                        pComparisonOperator == ComparisonOperator.EQUAL ? HostedRecipientConditionGroup.GroupType.AND : HostedRecipientConditionGroup.GroupType.OR, 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);    
            		}
                else if(pComparisonOperator == ComparisonOperator.LESS || pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
                	{
                	if(pComparisonOperator == ComparisonOperator.LESS)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                	else
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfMonthInThePast(mUpperBoundaryOperand, pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL, false, true, pTimeZoneId)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
                else
                	{
                	if(pComparisonOperator == ComparisonOperator.GREATER)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                	else 
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfMonthInThePast(mLowerBoundaryOperand, pComparisonOperator == ComparisonOperator.GREATER, true, false, pTimeZoneId)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
        		break;
        	// Same mapping again with week starts. pMondayFirst decides which weekday a week
        	// begins on, and therefore where each boundary falls.
        	case WEEKS:
                if(pComparisonOperator == ComparisonOperator.EQUAL || pComparisonOperator == ComparisonOperator.NOT_EQUAL)
            		{
                    createNodesForLowerAndUpperBoundary(
                        getOperandForCalendar(getCalendarForBeginOfWeekInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.NOT_EQUAL, false, false, pTimeZoneId, pMondayFirst)), 
                        getOperandForCalendar(getCalendarForBeginOfWeekInThePast(mComparisonOperand, pComparisonOperator == ComparisonOperator.EQUAL, false, false, pTimeZoneId, pMondayFirst)), 
                        pComparisonOperator == ComparisonOperator.EQUAL ? HostedRecipientConditionGroup.GroupType.AND : HostedRecipientConditionGroup.GroupType.OR, 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);    
            		}
                else if(pComparisonOperator == ComparisonOperator.LESS || pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
                	{
                	if(pComparisonOperator == ComparisonOperator.LESS)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                	else
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.LESS;
                		}
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfWeekInThePast(mUpperBoundaryOperand, pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL, false, true, pTimeZoneId, pMondayFirst)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
                else
                	{
                	if(pComparisonOperator == ComparisonOperator.GREATER)
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                	else 
                		{
                        lOperatorType = HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL;
                		}
                    createNodeForBoundary(
                        lOperatorType, 
                        getOperandForCalendar(getCalendarForBeginOfWeekInThePast(mLowerBoundaryOperand, pComparisonOperator == ComparisonOperator.GREATER, true, false, pTimeZoneId, pMondayFirst)), 
                        pTree, 
                        pAddNodesToThisParentNode, 
                        pUserColumns, 
                        -1, 
                        pTimeZoneId);  
                	}
        		break;
        	// Operands here are date strings parsed with mDayInputFormat, not offsets. The unit is
        	// always one day, whatever the operand.
        	case PICKED_VERBATIM:
        		try
					{
					if(pComparisonOperator == ComparisonOperator.EQUAL || pComparisonOperator == ComparisonOperator.NOT_EQUAL)
						{
						// For an input date D these are the start of D and the start of the next
						// day, both in the requested time zone.
						HostedRecipientConditionNumberValueOperand lBeginOfDayOperand = getOperandForCalendar(getCalendarForFixedComparisonValue(mComparisonOperand, false, pTimeZoneId));
						HostedRecipientConditionNumberValueOperand lBeginOfNextDayOperand = getOperandForCalendar(getCalendarForFixedComparisonValue(mComparisonOperand, true, pTimeZoneId));
						
						// EQUAL uses an AND node, while NOT_EQUAL uses an OR node with swapped boundaries
						if(pComparisonOperator == ComparisonOperator.EQUAL)
                            {
                            createNodesForLowerAndUpperBoundary(
                        		lBeginOfDayOperand, 
                                lBeginOfNextDayOperand, 
                                HostedRecipientConditionGroup.GroupType.AND, 
                                pTree, 
                                pAddNodesToThisParentNode, 
                                pUserColumns, 
                                -1, 
                                pTimeZoneId);    
                            }
	                    else
	                        {
	                        createNodesForLowerAndUpperBoundary(
	                    		lBeginOfNextDayOperand, 
	                    		lBeginOfDayOperand, 
	                            HostedRecipientConditionGroup.GroupType.OR, 
	                            pTree, 
	                            pAddNodesToThisParentNode, 
	                            pUserColumns, 
	                            -1, 
	                            pTimeZoneId);    
	                        }
						}
	        		else
	                	{
	                	// GREATER becomes ">= start of the next day" and LESS_OR_EQUAL becomes "<
	                	// start of the next day", the same one-day shift as in the offset cases.
	                	if(pComparisonOperator == ComparisonOperator.GREATER)
	                		{
	                        createNodeForBoundary(
		            			HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL, 
		            			getOperandForCalendar(getCalendarForFixedComparisonValue(mLowerBoundaryOperand, true, pTimeZoneId)), 
		                        pTree, 
		                        pAddNodesToThisParentNode, 
		                        pUserColumns, 
		                        -1, 
		                        pTimeZoneId);  
	                		}
	                	else if(pComparisonOperator == ComparisonOperator.LESS_OR_EQUAL)
	                		{
	                        createNodeForBoundary(
		            			HostedRecipientConditionNode.OperatorType.LESS, 
		            			getOperandForCalendar(getCalendarForFixedComparisonValue(mUpperBoundaryOperand, true, pTimeZoneId)), 
		                        pTree, 
		                        pAddNodesToThisParentNode, 
		                        pUserColumns, 
		                        -1, 
		                        pTimeZoneId);  
	                		}
	                	else 
	                		{
	                        // Other operators map directly onto their own node operator. The
	                        // operand is the start of the day parsed from the upper boundary
	                        // operand for LESS and the lower boundary operand otherwise, with no day added.
	                        createNodeForBoundary(
		                    	pComparisonOperator.mOperatorType, 
		                    	getOperandForCalendar(getCalendarForFixedComparisonValue(pComparisonOperator == ComparisonOperator.LESS ? mUpperBoundaryOperand : mLowerBoundaryOperand, false, pTimeZoneId)), 
		                        pTree, 
		                        pAddNodesToThisParentNode, 
		                        pUserColumns, 
		                        -1, 
		                        pTimeZoneId);  
	                		}
	                	}
						}
					catch(ParseException lException)
						{
						// A malformed date string becomes an Error carrying the ParseException as
						// its cause. Because Error is unchecked and not an Exception, handlers
						// that catch Exception do not stop it.
						throw new Error("Not supposed to happen", lException);
						}
        		break;
			default:
	            // Reached by any filtering unit other than DAYS, MONTHS, WEEKS and
	            // PICKED_VERBATIM.
	            throw new Error("Invalid/unsupported filtering type: " + mFilteringUnitType);
        	}
        }

    /**
     * Adds a group of pGroupType under the parent with two children: first "subscribe time <
     * pUpperBoundary", then "subscribe time >= pLowerBoundary". With AND this is the half-open
     * range [lower, upper); with OR and swapped arguments it is everything outside such a range.
     */
    private void createNodesForLowerAndUpperBoundary(
        HostedRecipientConditionNumberValueOperand pLowerBoundary,
        HostedRecipientConditionNumberValueOperand pUpperBoundary,
        HostedRecipientConditionGroup.GroupType pGroupType,
        HostedRecipientConditionTree pTree, 
        String pAddNodesToThisParentNode, 
        UserColumns pIGFields, 
        int pProfileFieldIDToIgnore, 
        String pTimeZoneId) 
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException 
        {
        HostedRecipientConditionGroup lLessGroup = new HostedRecipientConditionGroup();
        lLessGroup.setmType(pGroupType);
        // The group must exist in the tree first, because both comparison nodes are attached to
        // the ID it returns.
        String lNodeIdForLessGroup = pTree.createNode(pAddNodesToThisParentNode, lLessGroup);
        
        // Each child is a new node from getHostedRecipientConditionNode, so both compare the
        // subscribe time and neither shares an instance with the other.
        HostedRecipientConditionNode lLessNode = getHostedRecipientConditionNode(pIGFields, pProfileFieldIDToIgnore, pTimeZoneId);
        lLessNode.setmOperator(HostedRecipientConditionNode.OperatorType.LESS);
        lLessNode.setmRightHandOperand(pUpperBoundary);

        pTree.createNode(lNodeIdForLessGroup, lLessNode);

        HostedRecipientConditionNode lGreaterOrEqualNode = getHostedRecipientConditionNode(pIGFields, pProfileFieldIDToIgnore, pTimeZoneId);
        lGreaterOrEqualNode.setmOperator(HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL);
        lGreaterOrEqualNode.setmRightHandOperand(pLowerBoundary);

        pTree.createNode(lNodeIdForLessGroup, lGreaterOrEqualNode);
        }
    
    private void createNodeForBoundary(
    	HostedRecipientConditionNode.OperatorType pOperatorType,
    	HostedRecipientConditionNumberValueOperand pOperator,
        HostedRecipientConditionTree pTree, 
        String pAddNodesToThisParentNode, 
        UserColumns pIGFields, 
        int pProfileFieldIDToIgnore, 
        String pTimeZoneId) 
            throws TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException 
        {
        // Unlike the pair helper, this adds a single comparison directly under the given parent,
        // with no group around it.
        HostedRecipientConditionNode lNode = getHostedRecipientConditionNode(pIGFields, pProfileFieldIDToIgnore, pTimeZoneId);
        lNode.setmOperator(pOperatorType);
        lNode.setmRightHandOperand(pOperator);
        pTree.createNode(pAddNodesToThisParentNode, lNode);
        }

    /**
     * Calculates a calendar value for the beginning of a time unit, depending on
     * the specified time unit, using the "relative to before now" settings of this condition.
     * 
     * @param pTimeZoneId
     * @param pPlusOneUnit If true, the time unit is increased by one.
     * @param pLowerBoundary If true, the current computation is for a lower boundary.
     * @param pBelowUpperBoundary If true, the current computation is for an upper boundary.
     * @param pDate
     * @param pUnit
     */
    @Override
    public ZonedDateTime getCalendarForBeginOfUnitInThePast(
    	String pTimeZoneId, 
    	boolean pPlusOneUnit,
    	boolean pLowerBoundary,
    	boolean pBelowUpperBoundary,
    	ZonedDateTime pDate,
		ChronoUnit pUnit) 
    		{
        // Passes all three direction flags, so the helper can apply whichever one matches the
        // operand role named by pLowerBoundary and pBelowUpperBoundary.
        return 
        	getZonedDateTime(
                pTimeZoneId, 
                pPlusOneUnit, 
                pLowerBoundary, 
                pBelowUpperBoundary, 
                pDate, 
                pUnit, 
                mLowerBoundaryOperandRelativeToBeforeNow,
                mUpperBoundaryOperandRelativeToBeforeNow, 
                mComparisonOperandRelativeToBeforeNow);
   		}

    /**
     * Returns a calendar object representing pValue,
     * interpreted as a fixed calendar day value in the provided time zone. 
     *  
     * @param pValue
     * @param pAddOneDay
     * @param pTimeZoneId
     * @return
     * @throws ParseException
     */
	public ZonedDateTime getCalendarForFixedComparisonValue(
		String pValue, 
		boolean pAddOneDay,
		String pTimeZoneId) 
			throws ParseException
		{
		// The parse and the resulting ZonedDateTime use the same zone, so the date string is read
		// as a calendar day in that zone.
		TimeZone lTimeZone = getTimeZone(pTimeZoneId);
		// The strict parse rejects values that do not match mDayInputFormat exactly, throwing
		// ParseException instead of rolling over, for example, an out-of-range day.
		ZonedDateTime lCalendar = CalendarUtil.createZonedDateTime(
			DateUtil.parseNonLenient(mDayInputFormat, lTimeZone, pValue).getTime(), lTimeZone);
		if(pAddOneDay == true)
			{
			// plusDays keeps the local time of day. Across a daylight-saving change the next
			// boundary is therefore the next local start of day, 23 or 25 hours later instead of a
			// fixed 24.
			lCalendar = lCalendar.plusDays(1);
			}
		return lCalendar;
		}
    }
