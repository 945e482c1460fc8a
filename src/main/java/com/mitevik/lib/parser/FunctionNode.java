package com.mitevik.lib.parser;

import java.util.TimeZone;
import java.util.Vector;

/**
 * Base class for all nodes that represent functions. It can optionally have a child tree with argument expressions. 
 * For functions without arguments the child tree is null.
 */
public abstract class FunctionNode 
	extends OperandNode 
	implements NodeWithChildTree
{
	private FormulaTree mArgs;
	/**
	 * Caches the results of {@link #isConstant()}. 
	 */
	private Boolean mArgsAreConstant;
	
	protected FunctionNode(FormulaTree pTree, FormulaTree pArgs, FormulaNodeBase pParentNode, int pStartIndexOfToken, int pEndIndexOfToken) 
	{
		super(pTree, pParentNode, pStartIndexOfToken, pEndIndexOfToken);
		mArgs = pArgs;
	}
	
	protected Object calculateResult(FormulaCalculationInfo pCalculateInfo) throws CalculateException 
	{
		// No argument list gives null, "F()" gives an empty Vector. Each element carries its own
		// token span for error reporting.
		Vector<FunctionArgumentNodeResult> args = (Vector<FunctionArgumentNodeResult>) (mArgs != null ? mArgs.getResult(pCalculateInfo) : null);
		return calculateFunction(args, pCalculateInfo);
	}
	
	@Override
	public Object getResultType()
	{
		return getResultType(mArgs);
	}
		
	/**
	 * Every function implements its own calculation method.
	 * 
	 * @param pArgs   calculated arguments, null if the function has no argument list
	 */
	protected abstract Object calculateFunction(Vector<FunctionArgumentNodeResult> pArgs, FormulaCalculationInfo pCalculateInfo) throws CalculateException;

	/**
	 * Checks the types of the arguments and returns the result type for a complete function call.
	 *  
	 * @param pArgs  the {@link FormulaTree} that contains the arguments of the function, may be null
	 * @return       the result type of the node
	 */
	protected abstract Object getResultType(FormulaTree pArgs);
	
	/**
	 * Nodes that aren't obvious constants can overwrite this function to implement 
	 * their own method that checks if they produce the same result all the time.
	 */
	public boolean isConstant()
	{
		// Without arguments the node counts as constant. A subclass whose result changes between
		// calls has to override this.
		if (mArgs == null)
		{
			return true;
		}
		else
		{
			// Only calculate this once and then cache the result
			if (mArgsAreConstant == null)
			{
				mArgsAreConstant = mArgs.isConstant();
			}
			return mArgsAreConstant;
		}
	}

	public FormulaTree getChildTree()
	{
		return mArgs;
	}
	
	/**
	 * Gets the argument at pIndex from pArgs and converts it into a {@link TimeZone}. If the argument 
	 * is null the time zone "GMT" is returned.
	 * 
	 * @param pArgs   argument list
	 * @param pIndex  0-based position of the argument
	 * @return        time zone, never null
	 * @throws CalculateException   if the argument isn't a string or doesn't name a known time zone
	 */
	protected TimeZone getTimeZoneFromArgs(Vector<FunctionArgumentNodeResult> pArgs, int pIndex) 
		throws CalculateException
	{
		String adjustTo = null;
		// A pIndex past the last argument throws ArrayIndexOutOfBoundsException. A null element
		// selects GMT.
		FunctionArgumentNodeResult timeZoneResult = pArgs.elementAt(pIndex);
		if (timeZoneResult != null)
		{
			if (!ResultType.isStringCompatible(timeZoneResult.mResult))
			{
				throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE, timeZoneResult.mStartIndexOfToken, timeZoneResult.mEndIndexOfToken);
			}
			else
			{
				adjustTo = timeZoneResult.mResult.toString();
			}
		}
		// An explicit "GMT" argument passes the check below because it is excluded before the
		// lookup result is compared.
		TimeZone tz = TimeZone.getTimeZone(null != adjustTo ? adjustTo : "GMT");
		// Unknown time zone IDs fall back to "GMT", so that indicates an invalid argument
		if (timeZoneResult != null && !"GMT".equals(adjustTo) && "GMT".equals(tz.getID()))
		{
			throw new CalculateException(CalculateErrorReason.ILLEGAL_ARGUMENT, timeZoneResult.mStartIndexOfToken, timeZoneResult.mEndIndexOfToken);
		}
		return tz;
	}
}
