/*
 * Extends the generic formula parse tree with LUI-specific leaf nodes and answers questions about
 * a finished tree. The parser calls the add methods while it reads a code line. Most of them check
 * the field name, build a node under mCurrentNode with positions shifted by mTokenIndexOffset, and
 * hand it to the inherited addNewNodeDependingOnResultType. If the tree rejects the node, they
 * throw a ParseException. Along the way the class keeps a single constant flag, which parenthesis
 * and function nodes fold in from their subtrees. After parsing, three recursive walkers visit
 * operator, negate and child-tree nodes to collect referenced user column names, derived column
 * definitions and SecondaryValueNode instances.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.BooleanNode;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionProvider;
import com.mitevik.lib.parser.NegateNodeBase;
import com.mitevik.lib.parser.NodeWithChildTree;
import com.mitevik.lib.parser.NumberNode;
import com.mitevik.lib.parser.OperatorNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.StringLiteralNode;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class LUIFormulaTree
extends FormulaTree
{
	/**
	 * Starts true and can only turn false: the add methods clear it, and the parenthesis and
	 * function overrides AND it. Nothing in this class sets it back to true.
	 */
	private boolean mConstant = true;
	/**
	 * Placeholder detection in addStringNode runs only when both tags are non-null; if either is
	 * null, strings never affect the constant flag.
	 */
	private String mParameterPlaceholderOpeningTag;
	private String mParameterPlaceholderClosingTag;

	/**
	 * Konstruktor
	 * @param inTokenIndexOffset Offset, um den die Startindizes von Tokennodes verschoben werden
	 * @param inCodeLineLength Länge der Codezeile
	 * @param inAllowNegative wird an FormulaTree weitergereicht
	 * @param inParameterPlaceholderOpeningTag öffnendes Tag eines Parameter-Platzhalters oder null
	 * @param inParameterPlaceholderClosingTag schließendes Tag eines Parameter-Platzhalters oder null
	 */
	public LUIFormulaTree(int inTokenIndexOffset, int inCodeLineLength, boolean inAllowNegative, String inParameterPlaceholderOpeningTag, String inParameterPlaceholderClosingTag)
	{
		super(inTokenIndexOffset, inCodeLineLength, inAllowNegative);
		mParameterPlaceholderOpeningTag = inParameterPlaceholderOpeningTag;
		mParameterPlaceholderClosingTag = inParameterPlaceholderClosingTag;
	}

	/**
	 * Fügt einen String-Knoten hinzu. Ein Parameter-Platzhalter macht den Baum nicht-konstant.
	 * @param inNodeString Inhalt des Strings
	 * @param inSourceCode Quellcode
	 * @param inStartIndex für Syntaxfehlerhinweis
	 * @param inEndIndex für Syntaxfehlerhinweis
	 */
	@Override
	public void addStringNode(String inNodeString, CharSequence inSourceCode, int inStartIndex, int inEndIndex) throws ParseException
	{
		super.addStringNode(inNodeString, inSourceCode, inStartIndex, inEndIndex);
		// The superclass adds the node first, so a string that throws there leaves the flag
		// untouched. Example with opening tag "[[" and closing tag "]]": "[[x]]" clears mConstant,
		// while "[[x" or "x]]" keep it.
		if(mParameterPlaceholderOpeningTag != null && mParameterPlaceholderClosingTag != null && inNodeString.startsWith(mParameterPlaceholderOpeningTag) && inNodeString.endsWith(mParameterPlaceholderClosingTag))
			mConstant = false;
	}

	/**
	 * Adds an MergeFieldNameNode to the tree.
	 * @param inFieldName
	 * @param inStartIndex
	 * @param inEndIndex
	 * @throws ParseException
	 */
	public void addMergeFieldNameNode(
		String inFieldName,
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		// The name is checked before any node is built, so an invalid name never reaches the tree.
		// Error positions are shifted to the whole code line: with offset 10 and start index 3,
		// the exception reports 13.
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new MergeFieldNameNode(this,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset);
		// A false result means the inherited tree could not place the node at the current
		// position, for example where an operator is expected; this is reported as a
		// ParseException instead.
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_FIELD_NAME_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		// The flag is cleared only after the node was accepted, so a rejected token does not
		// change constness.
		mConstant = false;
	}


	/**
	 * Header-based field reference: same validate, build, insert and clear-constant sequence as
	 * the merge field variant, but the node carries the name and the Headers instance.
	 */
	public void addFieldNameNode(
		String inFieldName,
		Headers inHeader,
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new FieldNameNode(this,
			inFieldName,
			inHeader,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_FIELD_NAME_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}

	/**
	 * User-column variant of the field reference; inRespectCache is handed unchanged to the
	 * FieldNameNode constructor.
	 */
	public void addFieldNameNode(
		String inFieldName,
		UserColumns inUserColumns,
		int inStartIndex,
		int inEndIndex,
		boolean inRespectCache
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new FieldNameNode(this,
			inFieldName,
			inUserColumns,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset,
			inRespectCache
			);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_FIELD_NAME_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}

	/**
	 * Optional field with a default value, resolved against Headers; a rejected node is reported
	 * as UNEXPECTED_OPTIONAL_FIELD_TOKEN rather than as a field-name error.
	 */
	public void addOptionalFieldNode(
		final String inFieldName,
		final Object inDefaultValue,
		final Headers inHeader,
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new OptionalFieldNode(this,
			inFieldName,
			inDefaultValue,
			inHeader,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_OPTIONAL_FIELD_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}
	/**
	 * UserColumns counterpart of the optional field method above, with identical validation, error
	 * reasons and constant handling.
	 */
	public void addOptionalFieldNode(
		String inFieldName,
		Object inDefaultValue,
		UserColumns inUserColumns,
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new OptionalFieldNode(this,
			inFieldName,
			inDefaultValue,
			inUserColumns,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_OPTIONAL_FIELD_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}

	/**
	 * Adds a node that tests whether an optional field was supplied; a rejection is reported with
	 * the generic UNEXPECTED_FUNCTION_TOKEN reason from ParseErrorReason.
	 */
	public void addOptionalFieldIsSuppliedNode(
		String inFieldName,
		Headers inHeader,
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new OptionalFieldIsSuppliedNode(this,
			inFieldName,
			inHeader,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(ParseErrorReason.UNEXPECTED_FUNCTION_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}
	/**
	 * UserColumns counterpart of the supplied-check above, forwarding inRespectCache to the node.
	 */
	public void addOptionalFieldIsSuppliedNode(
		String inFieldName,
		UserColumns inUserColumns,
		int inStartIndex,
		int inEndIndex,
		boolean inRespectCache
	) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new OptionalFieldIsSuppliedNode(this,
			inFieldName,
			inUserColumns,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset,
			inRespectCache
			);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(ParseErrorReason.UNEXPECTED_FUNCTION_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;
	}

	/**
	 * Builds a SecondaryValueNode from the field name, the secondary column name and type, and the
	 * lookup cache. Nodes added here are what getReferencedSecondaryValueNodes later returns.
	 */
	public void addLookupValueNode(
			String inFieldName,
			String inSecondaryColumnName,
			SecondaryColumnReferenceType inSecondaryColumnType,
			SelectionListSource.LookupTableSecondaryColumnDefinitionCache inCache,
			int inStartIndex, int inEndIndex
			) throws ParseException
	{
		if(Headers.indexOfFirstInvalidMergeFieldChar(inFieldName)>-1) throw new ParseException(LUIParseErrorReason.INVALID_MERGE_FIELD_NAME, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		FormulaNodeBase lNewFieldName=new SecondaryValueNode(
			this,
			inFieldName,
			inSecondaryColumnName,
			inSecondaryColumnType,
			inCache,
			mCurrentNode,
			inStartIndex + mTokenIndexOffset,
			inEndIndex + mTokenIndexOffset
		);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(ParseErrorReason.UNEXPECTED_FUNCTION_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);

		mConstant = false;

	}

	public void addDropInHasContentNode(
			@NotNull DropInReplacer.DropInNotEmptyChecker inChecker
			, @NotNull String inParamName
			, int inStartIndex
			, int inEndIndex
			) throws ParseException
	{
		// The checker is queried now, at parse time, and its answer is stored as a fixed
		// BooleanNode. No field name is validated, and mConstant is not cleared because the node
		// holds a literal value.
		FormulaNodeBase lNewFieldName=new BooleanNode(this, inChecker.isPresentAndNotEmpty(inParamName), mCurrentNode, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);
		boolean lConsumed=addNewNodeDependingOnResultType(lNewFieldName);

		if(!lConsumed) throw new ParseException(ParseErrorReason.UNEXPECTED_FUNCTION_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);
	}

	/**
	 * Adds a TargetGroupParameterNode to the tree.
	 * @param inStartIndex
	 * @param inEndIndex
	 * @throws ParseException 
	 */
	public void addTargetGroupParameterNode(
		int inStartIndex,
		int inEndIndex
	) throws ParseException
	{
		// There is no name to validate here. Rejection uses its own LUI reason, and acceptance
		// clears the constant flag like the field methods do.
		TargetGroupParameterNode lTargetGroupParameterNode=new TargetGroupParameterNode(this, mCurrentNode, inStartIndex, inEndIndex);
		boolean lConsumed=addNewNodeDependingOnResultType(lTargetGroupParameterNode);
		if(!lConsumed) throw new ParseException(LUIParseErrorReason.UNEXPECTED_TARGET_GROUP_PARAMETER_TOKEN, inStartIndex + mTokenIndexOffset, inEndIndex + mTokenIndexOffset);
		mConstant = false;
	}

	@Override
	public void addParenthesisNode(FormulaTree innerTree, CharSequence inSourceCode, int inStartIndex, int inEndIndex) throws ParseException
	{
		super.addParenthesisNode(innerTree, inSourceCode, inStartIndex, inEndIndex);
		// The cast requires every parenthesised subtree to be an LUIFormulaTree; any other
		// FormulaTree causes a ClassCastException. Example: if the outer flag is true and the
		// inner tree holds a field, the result is false.
		mConstant &= ((LUIFormulaTree)innerTree).ismConstant();
	}

	@Override
	public void addFunctionNode(String inFunctionName, FormulaTree inRightTree, FunctionProvider inFunctionProvider, CharSequence inSourceCode, int inStartIndex, int inEndIndex) throws ParseException
	{
		super.addFunctionNode(inFunctionName, inRightTree, inFunctionProvider, inSourceCode, inStartIndex, inEndIndex);
		// This reads isConstant from mCurrentNode as the superclass call left it, so the function
		// node's own constness decides the outcome.
		mConstant &= mCurrentNode.isConstant();
	}

	/**
	 * The result is final only after the whole line has been parsed, because later add calls can
	 * still clear the flag.
	 */
	public boolean ismConstant()
	{
		return mConstant;
	}
	
	/**
	 * 
	 * @return an iterator over the names of all user columns referenced by field nodes
	 */
	
	public Iterator<String> getNamesOfReferencedUserColumns() 
	{
		// A TreeSet drops duplicate names and iterates in natural String order. For example,
		// fields "b", "a" and "b" yield the names "a" and then "b".
		TreeSet<String> lNames = new TreeSet<String>();
		findNamesOfReferencedUserColumns(mRoot, lNames);
		return lNames.iterator();
	}
	
	/**
	 * The first matching instanceof branch wins, so the order of the checks matters. Any node type
	 * not listed throws an Error, so a new node class needs a branch in each of the three walkers.
	 * A null node matches no branch and also ends in that Error.
	 */
	private void findNamesOfReferencedUserColumns(FormulaNodeBase inFormulaNode, TreeSet<String>inNames)
	{
		if(inFormulaNode instanceof OperatorNode)
		{
			OperatorNode lOperatorNode = (OperatorNode)inFormulaNode;
			findNamesOfReferencedUserColumns(lOperatorNode.getmLeft(), inNames);
			findNamesOfReferencedUserColumns(lOperatorNode.getmRight(), inNames);
		} else if (inFormulaNode instanceof FieldNodeBase) {
			// Field nodes whose column name is null add nothing.
			String lName = ((FieldNodeBase)inFormulaNode).getColumnName();
			if(null != lName)
				inNames.add(lName);
		}
		else if(inFormulaNode instanceof NodeWithChildTree)
		{
			FormulaTree lTree = ((NodeWithChildTree)inFormulaNode).getChildTree(); 
			if(lTree instanceof LUIFormulaTree)
			{
				LUIFormulaTree lSubFormulaTree = (LUIFormulaTree)lTree;
				// The recursive call goes through the subtree instance so that its own mRoot is
				// walked; the set being filled is shared across all nesting levels.
				lSubFormulaTree.findNamesOfReferencedUserColumns(lSubFormulaTree.mRoot, inNames);
			}
		}
		else if (inFormulaNode instanceof NegateNodeBase)
		{
			findNamesOfReferencedUserColumns(((NegateNodeBase)inFormulaNode).getmChild(), inNames);
		}
		else if( inFormulaNode instanceof NumberNode
				|| inFormulaNode instanceof StringLiteralNode
				|| inFormulaNode instanceof BooleanNode
				|| inFormulaNode instanceof MergeFieldNameNode
				|| inFormulaNode instanceof TargetGroupParameterNode
				)
		{
			//nothing to do
		}
		else
			throw new Error("Illegal work node");
	}
	
	/**
	 * 
	 * @return  get an iterator over all derived user columns used as refrenced FieldNodes
	 */
	public Iterator<UserColumnDefinition> getReferencedDerivedUserColumns()
	{
		// A Vector combined with the contains check keeps first-seen order and drops duplicates by
		// equals, unlike the sorted set used for names.
		Vector<UserColumnDefinition> lDerivedUserColumnsRef = new Vector<UserColumnDefinition>();
		findReferencedDerivedUserColumns(mRoot, lDerivedUserColumnsRef);
		return lDerivedUserColumnsRef.iterator();
	}
	
	private void findReferencedDerivedUserColumns(FormulaNodeBase inFormulaNode, Vector<UserColumnDefinition>inDerivedUserColumnsRef)
	{
		if(inFormulaNode instanceof OperatorNode)
		{
			OperatorNode lOperatorNode = (OperatorNode)inFormulaNode;
			findReferencedDerivedUserColumns(lOperatorNode.getmLeft(), inDerivedUserColumnsRef);
			findReferencedDerivedUserColumns(lOperatorNode.getmRight(), inDerivedUserColumnsRef);
		} else if (inFormulaNode instanceof FieldNodeBase)
		{
			UserColumnDefinition lColDef = ((FieldNodeBase)inFormulaNode).getmColDef();

			// Only definitions that report isDerivedColumn are collected. Null definitions and
			// plain columns are ignored, and a definition already present is not added again.
			if(null != lColDef && lColDef.isDerivedColumn() && !inDerivedUserColumnsRef.contains(lColDef))
				inDerivedUserColumnsRef.add(lColDef);
		}
		else if(inFormulaNode instanceof NodeWithChildTree)
		{
			FormulaTree lTree = ((NodeWithChildTree)inFormulaNode).getChildTree(); 
			if(lTree instanceof LUIFormulaTree)
			{
				LUIFormulaTree lSubFormulaTree = (LUIFormulaTree)lTree;
				// Derived columns inside parenthesised or function subtrees are gathered into the
				// same list.
				lSubFormulaTree.findReferencedDerivedUserColumns(lSubFormulaTree.mRoot, inDerivedUserColumnsRef);
			}
		}
		else if (inFormulaNode instanceof NegateNodeBase)
		{
			findReferencedDerivedUserColumns(((NegateNodeBase)inFormulaNode).getmChild(), inDerivedUserColumnsRef);
		}
		else if( inFormulaNode instanceof NumberNode
				|| inFormulaNode instanceof StringLiteralNode
				|| inFormulaNode instanceof BooleanNode
				|| inFormulaNode instanceof MergeFieldNameNode
				|| inFormulaNode instanceof TargetGroupParameterNode
				)
		{
			//nothing to do
		}
		else
			throw new Error("Illegal work node");
	}
	
	/**
	 * 
	 * @return an iterator to all SecondaryValueNodes
	 */
	public Iterator<SecondaryValueNode>getReferencedSecondaryValueNodes()
	{
		// Each SecondaryValueNode occurrence is added without deduplication, in left-then-right
		// traversal order, so one lookup that appears twice is returned twice.
		Vector<SecondaryValueNode> lReferencedSecondaryValueNodes = new Vector<SecondaryValueNode>();
		findSecondaryValueNodes(mRoot, lReferencedSecondaryValueNodes);
		return lReferencedSecondaryValueNodes.iterator();
	}
	
	private void findSecondaryValueNodes(FormulaNodeBase inFormulaNode, Vector<SecondaryValueNode>inSecondaryValueNodes)
	{
		if(inFormulaNode instanceof OperatorNode)
		{
			OperatorNode lOperatorNode = (OperatorNode)inFormulaNode;
			findSecondaryValueNodes(lOperatorNode.getmLeft(), inSecondaryValueNodes);
			findSecondaryValueNodes(lOperatorNode.getmRight(), inSecondaryValueNodes);
		} else if (inFormulaNode instanceof SecondaryValueNode )
		{
			// The node itself is collected, and the walk does not descend further below it.
			inSecondaryValueNodes.add((SecondaryValueNode)inFormulaNode);
		}
		else if(inFormulaNode instanceof NodeWithChildTree)
		{
			FormulaTree lTree = ((NodeWithChildTree)inFormulaNode).getChildTree(); 
			if(lTree instanceof LUIFormulaTree)
			{
				LUIFormulaTree lSubFormulaTree = (LUIFormulaTree)lTree;
				// SecondaryValueNodes nested in child trees are found through the subtree's own
				// root, the same way as in the other walkers.
				lSubFormulaTree.findSecondaryValueNodes(lSubFormulaTree.mRoot, inSecondaryValueNodes);
			}
		}
		else if (inFormulaNode instanceof NegateNodeBase)
		{
			// Negation nodes are transparent: the walk simply continues with their single child.
			findSecondaryValueNodes(((NegateNodeBase)inFormulaNode).getmChild(), inSecondaryValueNodes);
		}
		else if( inFormulaNode instanceof NumberNode
				|| inFormulaNode instanceof StringLiteralNode
				|| inFormulaNode instanceof BooleanNode
				|| inFormulaNode instanceof MergeFieldNameNode
				|| inFormulaNode instanceof FieldNodeBase
				|| inFormulaNode instanceof TargetGroupParameterNode
				)
		{
			//nothing to do
		}
		else
			throw new Error("Illegal work node");		
	}

}
