/*
 * Builds a formula parser that recognises merge-field references, optional fields with defaults
 * and IsSupplied calls, resolving field names against either recipient headers or user columns.
 * Each constructor registers its sequence handlers on the base parser and gives them the base
 * parser's string processor, so they all read quoted strings the same way. The drop-in handler is
 * added only when a checker is given. Parsed trees are created as LUIFormulaTree, which the
 * handlers cast to when they add nodes.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaParser;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.StandardQuoteStringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.recipients.model.it019.Headers;

public class MergeFieldAwareFormulaParser extends FormulaParser
   {
   public MergeFieldAwareFormulaParser(
      @NotNull final Headers aHeaders
      ,final boolean aUseUUIDAsRecipientId
      ,@Nullable final DropInReplacer.DropInNotEmptyChecker aIsDropInEmpty
      )
      {
      // mStringProcessor, read just below, is the base parser's field, so the handlers can only be
      // added after this super call.
      super(new LUIFunctionProvider(aUseUUIDAsRecipientId), new StandardQuoteStringProcessor());
      addSequenceHandler(new FieldNameHandler(aHeaders));
      addSequenceHandler(new OptionalFieldHandler(aHeaders, mStringProcessor));
      addSequenceHandler(new OptionalFieldIsSuppliedHandler(aHeaders, mStringProcessor));
      if (aIsDropInEmpty != null)
         addSequenceHandler(new DropInHasContentHandler(aIsDropInEmpty, mStringProcessor));
      }

   public MergeFieldAwareFormulaParser(
      @NotNull final UserColumns aUserColumns
      ,final boolean aUseRecipientUUID
      ,final boolean aAllowMultiSelectFields
      ,@Nullable final DropInReplacer.DropInNotEmptyChecker aIsDropInEmpty
      )
      {
      super(new LUIFunctionProvider(aUseRecipientUUID), new StandardQuoteStringProcessor());
      // Only this user-column variant lets the caller decide whether multi-select fields are
      // accepted; the header-based constructor takes no such flag.
      addSequenceHandler(new FieldNameHandler(aUserColumns, aAllowMultiSelectFields));
      addSequenceHandler(new OptionalFieldHandler(aUserColumns, mStringProcessor));
      addSequenceHandler(new OptionalFieldIsSuppliedHandler(aUserColumns, mStringProcessor, aAllowMultiSelectFields));
      if (aIsDropInEmpty != null)
         addSequenceHandler(new DropInHasContentHandler(aIsDropInEmpty, mStringProcessor));
      }

   public MergeFieldAwareFormulaParser(
      @NotNull final SelectionListSource.LookupTableSecondaryColumnDefinitionCache aCache
      ,final boolean aUseRecipientUUID
      ,@NotNull final SecondaryColumnReferenceType aColumnReferenceType
      ,@Nullable final DropInReplacer.DropInNotEmptyChecker aIsDropInEmpty
      )
      {
      // Delegates with multi-select fields always allowed, then adds the secondary-value handler
      // after every handler that the delegate registered.
      this(
         aCache.mUserColumns
         ,aUseRecipientUUID
         ,true
         ,aIsDropInEmpty
         );
      addSequenceHandler(new SecondaryValueHandler(aCache, mStringProcessor, aColumnReferenceType));
      }

   @Override
   protected FormulaTree createTree(
      final int aTokenIndexOffset
      , final int aNumberOfTokens
      , final boolean aHasSyntaxError
      )
      {
      // Every handler casts the tree to LUIFormulaTree, so this override must keep returning that
      // type.
      return new LUIFormulaTree(aTokenIndexOffset, aNumberOfTokens, aHasSyntaxError, null, null);
      }
   }
