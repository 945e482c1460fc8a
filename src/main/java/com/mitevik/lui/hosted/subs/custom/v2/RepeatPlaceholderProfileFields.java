/*
 * Renders one repeated template block per profile item: first an ordered choice of user columns,
 * then one pass for each subscription-related control whose display details are in the page
 * context. writeContent copies its inputs from page-context attributes into instance fields,
 * builds the column order, and stores a RepeatInfo in the HTTP session. nextRepeatStep then
 * advances that RepeatInfo, whose getters give the block being rendered its current phase, column
 * and control details. When the dummy-content page-context attribute is set, it instead renders
 * three fake rows that cover optional and mandatory fields.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderProfileFields extends RepeatPlaceholderBase {

	/**
	 * Phases a RepeatInfo steps through. Of the three FAKE constants, FAKE_OPTIONAL is neither
	 * mandatory nor described, FAKE_MANDATORY_NO_DESC is mandatory without a description, and
	 * FAKE_MANDATORY_DESC is mandatory with one; every other constant has all three flags false.
	 * writeContent's dummy loop runs over the FAKE ordinals, so those three must stay consecutive
	 * in declaration order.
	 */
	public static enum RenderPhase {
		USER_COLUMNS,
		LISTSERV_LIST_TOPICS,
		SUBSCRIPTION_STATUS_CONTROL,
		SUBSCRIPTION_TYPE_CONTROL,
		MAIL_HEADER_STYLE_CONTROL,
		ACKNOWLEDGE_STYLE_CONTROL,
		CONCEAL_CONTROL,

		FAKE_OPTIONAL(true,false,false),
		FAKE_MANDATORY_NO_DESC(true,true,false),
		FAKE_MANDATORY_DESC(true,true,true),
		;

		public final boolean mFake;
		public final boolean mFakeMandatory;
		public final boolean mFakeHasDescription;

		RenderPhase() {
			this.mFake = false;
			this.mFakeMandatory = false;
			this.mFakeHasDescription = false;
		}

		RenderPhase(boolean pFake, boolean pFakeMandatory, boolean pFakeHasDescription) {
			this.mFake = pFake;
			this.mFakeMandatory = pFakeMandatory;
			this.mFakeHasDescription = pFakeHasDescription;
		}
	}

	/**
	 * Per-render cursor kept in the session. As a non-static inner class it reads the enclosing
	 * placeholder's fields live, so its getters show whatever the latest writeContent loaded,
	 * while its phase list is fixed when it is built.
	 */
	public class RepeatInfo {
		private final boolean mFakeCustomizationColumn;
		private final Vector<Integer> mUserColumnIndexes;
		private int mCurrentVectorPosition;
		private Iterator<RenderPhase> mRenderPhaseIterator;
		private RenderPhase mCurrentRenderPhase;

		public RepeatInfo(boolean pFake, Vector<Integer> pUserColumnIndexes) {
			this.mFakeCustomizationColumn = pFake;
			this.mCurrentVectorPosition = -1;
			this.mUserColumnIndexes = pUserColumnIndexes;
			// EnumSet iterates in enum declaration order, not insertion order, so
			// LISTSERV_LIST_TOPICS is visited before SUBSCRIPTION_STATUS_CONTROL even though it is
			// added after it.
			final EnumSet<RenderPhase> phases = EnumSet.noneOf(RenderPhase.class);

			// Real phases are included only for inputs that writeContent loaded as non-null;
			// USER_COLUMNS is added whenever the column list exists, even if no column index was
			// chosen.
			if(!this.mFakeCustomizationColumn) {
				if(mUserColumns != null) phases.add(RenderPhase.USER_COLUMNS);
				if(mSubscriptionStatusControlDisplayDetails != null) phases.add(RenderPhase.SUBSCRIPTION_STATUS_CONTROL);
				if (mListservListTopics != null) phases.add(RenderPhase.LISTSERV_LIST_TOPICS);
				if(mSubscriptionTypeControlDisplayDetails != null) phases.add(RenderPhase.SUBSCRIPTION_TYPE_CONTROL);
				if(mMailHeaderStyleControlDisplayDetails != null) phases.add(RenderPhase.MAIL_HEADER_STYLE_CONTROL);
				if(mAcknowledgeStyleControlDisplayDetails != null) phases.add(RenderPhase.ACKNOWLEDGE_STYLE_CONTROL);
				if(mConcealControlDisplayDetails != null) phases.add(RenderPhase.CONCEAL_CONTROL);
			}
			else {
				phases.add(RenderPhase.FAKE_OPTIONAL);
				phases.add(RenderPhase.FAKE_MANDATORY_NO_DESC);
				phases.add(RenderPhase.FAKE_MANDATORY_DESC);
			}

			this.mRenderPhaseIterator = phases.iterator();
			// Fake mode starts with no phase, so the first nextRepeatStep yields FAKE_OPTIONAL;
			// otherwise the first phase is current at once, or null when nothing was loaded.
			this.mCurrentRenderPhase = (this.mFakeCustomizationColumn || phases.isEmpty()) ? null : this.mRenderPhaseIterator.next();
		}

		/**
		 * In the USER_COLUMNS phase each call moves one step along the index vector, and the phase
		 * changes only when the position reaches the vector's size; any other phase, and fake
		 * mode, moves on at every call. With two indexes the position goes from -1 to 0, then to
		 * 1, and the third call sets it to 2 and switches to the next phase. Once the phases run
		 * out, Iterator.next throws NoSuchElementException.
		 */
		public void nextRepeatStep() {
			if(!this.mFakeCustomizationColumn) {
				if(this.mCurrentRenderPhase == RenderPhase.USER_COLUMNS) {
					if(++this.mCurrentVectorPosition == this.mUserColumnIndexes.size()) {
						this.mCurrentRenderPhase = this.mRenderPhaseIterator.next();
					}
				}
				else {
					this.mCurrentRenderPhase = this.mRenderPhaseIterator.next();
				}
			}
			else {
				this.mCurrentRenderPhase = this.mRenderPhaseIterator.next();
			}
		}

		public RenderPhase getRenderPhase() {
			return this.mCurrentRenderPhase;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getTopicsControlDisplayDetails() {
			return mTopicsControlDisplayDetails;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getSubscriptionStatusControlDisplayDetails() {
			return mSubscriptionStatusControlDisplayDetails;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getSubscriptionTypeControlDisplayDetails() {
			return mSubscriptionTypeControlDisplayDetails;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getMailHeaderStyleControlDisplayDetails() {
			return mMailHeaderStyleControlDisplayDetails;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getAcknowledgeStyleControlDisplayDetails() {
			return mAcknowledgeStyleControlDisplayDetails;
		}

		@NotNull
		public ZCustomizableControlDisplayDetails getConcealControlDisplayDetails() {
			return mConcealControlDisplayDetails;
		}

		public ListservListTopics getListservListTopics() {
			return mListservListTopics;
		}

		/**
		 * Maps the current vector position to a column index and fetches that column from the full
		 * list, so it is only meaningful in the USER_COLUMNS phase.
		 */
		public UserColumnDefinition getUserColumn() {
			return mUserColumns.getFromAll(this.getmCurrentColumnIndex());
		}

		/**
		 * Before the first step the position is -1, and Vector.get then throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public int getmCurrentColumnIndex() {
			return this.mUserColumnIndexes.get(this.mCurrentVectorPosition);
		}
	}

	/**
	 * Only whether this is zero matters: at zero, column 0 is rendered first; any other value
	 * leaves column 0 out, and columns from 1 up are considered either way. A missing attribute
	 * counts as 0.
	 */
	private int mUserColumnsStartIndex;

	/**
	 * True when the page-context attribute exists at all, whatever its value; a column must then
	 * be editable as well as visible for the subscriber to be included.
	 */
	private boolean mSkipReadOnlyFields;

	private ZCustomizableControlDisplayDetails mSubscriptionStatusControlDisplayDetails;

	private ListservListTopics mListservListTopics;

	/**
	 * Unlike the other control details, this one triggers no render of its own; it is only exposed
	 * through RepeatInfo.
	 */
	private ZCustomizableControlDisplayDetails mTopicsControlDisplayDetails;

	private ZCustomizableControlDisplayDetails mSubscriptionTypeControlDisplayDetails;

	private ZCustomizableControlDisplayDetails mMailHeaderStyleControlDisplayDetails;

	private ZCustomizableControlDisplayDetails mAcknowledgeStyleControlDisplayDetails;

	private ZCustomizableControlDisplayDetails mConcealControlDisplayDetails;

	/**
	 * Value of the mandatoryfieldmarker attribute, captured in defineReplacement.
	 */
	private String mMandatoryFieldMarker;

	private UserColumns mUserColumns;

	/**
	 * Indexes into the full column list of the columns rendered right after column 0, in array
	 * order, and skipped by the later pass over the rest. When set, the user column list must be
	 * set too, because they are looked up in it.
	 */
	private int[] mNameColumnIndexes;

	public RepeatPlaceholderProfileFields(String pName, boolean pRequired, String pDescriptionKey,
			PlaceholderBase pParent, boolean pDraftBlockContentResolverRequired, BlockTagBase pBlockTag) {
		super(pName, pRequired, pDescriptionKey, pDraftBlockContentResolverRequired, pBlockTag);
		mParent = pParent;
	}

	/**
	 * Class.toString adds a "class " prefix, giving "class
	 * com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields#SESSION".
	 */
	public final static String REPEAT_INFO_SESSION_KEY 				= RepeatPlaceholderProfileFields.class + "#SESSION";

	public final static String USER_COLUMNS_PAGE_CONTEXT_KEY	 	= RepeatPlaceholderProfileFields.class.getSimpleName()
			+ ".userColumns";
	public final static String NAME_INDEXES_PAGE_CONTEXT_KEY	 	= RepeatPlaceholderProfileFields.class.getSimpleName()
			+ ".nameIndexes";
	public final static String USER_COLUMNS_START_INDEX 			= RepeatPlaceholderProfileFields.class.getSimpleName()
			+ ".skipFirstColumn";
	public final static String SKIP_READONLY_COLUMNS_PAGE_CONTEXT_KEY = RepeatPlaceholderProfileFields.class.getSimpleName()
			+ ".skipReadOnlyColumns";
	public final static String SUBSCRIPTION_STATUS_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".subscriptionStatusControl";
	public final static String LISTSERV_LIST_TOPICS_PAGE_CONTEXT_KEY = RepeatPlaceholderProfileFields.class
			.getSimpleName() + ".listservListTopics";
	public final static String TOPICS_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".topicsControl";
	public final static String SUBSCRIPTION_TYPE_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".subscriptionTypeControl";
	public final static String MAIL_HEADER_STYLE_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".mailHeaderStyleControl";
	public final static String ACKNOWLEDGE_STYLE_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".acknowledgeStyleControl";
	public final static String CONCEAL_CONTROL_PAGE_CONTEXT_KEY
			= RepeatPlaceholderProfileFields.class.getSimpleName() + ".concealControl";

	public final static String CUSTOMIZATION_DUMMY_CONTENT_CONTEXT_KEY = RepeatPlaceholderProfileFields.class.getSimpleName() + ".customizationDummyContent";

	public static final String CONDITION_MANDATORY_FIELDS_PRESENT = "mandatoryFieldsPresent";

	/**
	 * Builds the validator from this placeholder's name and a set holding only the
	 * mandatoryfieldmarker attribute.
	 */
	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		return new SimpleAttributeListValidator(
				this.mName,
				EnumSet.of(
						CustomizableControlStyleAttribute.mandatoryfieldmarker
				)
		);
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase pAttributes, PageBlockContentResolverBase pBlockContentResolver,
												 PlaceholderBase pParent, String pName, boolean pRequired,
												 PlaceholderContainerTag pPlaceholderContainerTag, ListContainer pListContainer, CustomizationInfoProvider pCustomizationInfoProvider,
												 HttpServletRequest pHttpServletRequest, boolean pDraft, CustomizationId pCustomizationId)
			throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException {
		// Stored before delegating, so getMandatoryFieldMarker has the value once the replacement
		// is defined.
		this.mMandatoryFieldMarker = pAttributes.get(CustomizableControlStyleAttribute.mandatoryfieldmarker);
		return super.defineReplacement(pAttributes, pBlockContentResolver, pParent, pName, pRequired, pPlaceholderContainerTag, pListContainer, pCustomizationInfoProvider, pHttpServletRequest, pDraft, pCustomizationId);
	}

	public String getMandatoryFieldMarker() {
		return mMandatoryFieldMarker;
	}

	@Override
	public void writeContent(JspWriter pWriter, PageBlockContentResolverBase pTemplateRootResolver, ListContainer pListContainer, CustomizationId pCustomizationId,
							 PageContext pPageContext, Hashtable<String, PlaceholderBase> pPlaceholders)
			throws JspException, IOException, InternalServerException {
		HttpSession session = ((HttpServletRequest)pPageContext.getRequest()).getSession();
		BlockContent blockContent = new BlockContent(this.mRepeatContent, pPlaceholders);
		// Fake rendering reads nothing from the page context, and the mandatory-fields condition
		// is forced true to match the two mandatory fake rows.
		if(pPageContext.getAttribute(CUSTOMIZATION_DUMMY_CONTENT_CONTEXT_KEY) != null) {
			session.setAttribute(REPEAT_INFO_SESSION_KEY, new RepeatInfo(true, null));

			pPageContext.setAttribute(CONDITION_MANDATORY_FIELDS_PRESENT, true);

			// The ordinal range covers the three FAKE phases, so the block is written three times,
			// once per phase the fake RepeatInfo steps through; the loop variable only counts.
			for (int renderVector = RenderPhase.FAKE_OPTIONAL.ordinal(); renderVector < RenderPhase.FAKE_MANDATORY_DESC.ordinal() + 1; ++renderVector) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}
		}
		else {
			// Copied into fields because the RepeatInfo built below reads them, both when choosing
			// its phases and through its getters while blocks render.
			this.mUserColumns = ((UserColumns) pPageContext.getAttribute(USER_COLUMNS_PAGE_CONTEXT_KEY));
			this.mNameColumnIndexes = ((int[]) pPageContext.getAttribute(NAME_INDEXES_PAGE_CONTEXT_KEY));

			Integer start = ((Integer) pPageContext.getAttribute(USER_COLUMNS_START_INDEX));
			this.mUserColumnsStartIndex = start == null ? 0 : start;

			this.mSkipReadOnlyFields = pPageContext.getAttribute(SKIP_READONLY_COLUMNS_PAGE_CONTEXT_KEY) != null;

			this.mSubscriptionStatusControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(SUBSCRIPTION_STATUS_CONTROL_PAGE_CONTEXT_KEY));

			this.mListservListTopics = ((ListservListTopics) pPageContext.getAttribute(LISTSERV_LIST_TOPICS_PAGE_CONTEXT_KEY));

			this.mTopicsControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(TOPICS_CONTROL_PAGE_CONTEXT_KEY));

			this.mSubscriptionTypeControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(SUBSCRIPTION_TYPE_CONTROL_PAGE_CONTEXT_KEY));

			this.mMailHeaderStyleControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(MAIL_HEADER_STYLE_CONTROL_PAGE_CONTEXT_KEY));

			this.mAcknowledgeStyleControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(ACKNOWLEDGE_STYLE_CONTROL_PAGE_CONTEXT_KEY));

			this.mConcealControlDisplayDetails = ((ZCustomizableControlDisplayDetails) pPageContext
					.getAttribute(CONCEAL_CONTROL_PAGE_CONTEXT_KEY));

			// Stops at the first included column that is mandatory. A boolean column counts when
			// the validator reports it as shown with a please-select option, and any other column
			// counts when its input type is REQUIRED. The result becomes a page-context condition.
			boolean mandatoryFieldsPresent = false;
			if (mUserColumns != null) {
				for (int index = 0; index < mUserColumns.sizeOfAll(); ++index) {
					UserColumnDefinition column = mUserColumns.getFromAll(index);
					if (isColumnIncluded(column)) {
						// There are no braces, and a try-catch is a single statement, so the else
						// below pairs with this isBoolean test.
						if (column.getmType().isBoolean())
							try {
								if (mAttributeValidator.isShownWithPleaseSelectOption(column, null)) {
									mandatoryFieldsPresent = true;
									break;
								}
							} catch (AttributeValidationException e) {
								// The checked exception is rethrown as an Error, so a failure here
								// aborts rendering instead of being declared.
								throw new Error("can not happen", e);
							}
						else if (column.getmInputType() == UserColumnInputType.REQUIRED) {
							mandatoryFieldsPresent = true;
							break;
						}
					}
				}
			}

			pPageContext.setAttribute(CONDITION_MANDATORY_FIELDS_PRESENT, mandatoryFieldsPresent);

			// columnsToRender holds column 0 (when the start index is zero), then the included
			// name columns in array order, then every other included column from index 1 upward.
			// Example: four visible columns, name indexes {2} and start 0 give [0, 2, 1, 3].
			Vector columnsToRender = new Vector();
			if (this.mUserColumnsStartIndex == 0 && this.mUserColumns != null) {
				// Column 0 is added without the isColumnIncluded check that the other columns get.
				columnsToRender.add(0);
			}

			if (this.mNameColumnIndexes != null) {
				int[] nameIndexes = this.mNameColumnIndexes;
				int nameIndexCount = nameIndexes.length;

				for (int position = 0; position < nameIndexCount; ++position) {
					int i = nameIndexes[position];
					if (isColumnIncluded(mUserColumns.getFromAll(i))) {
						columnsToRender.add(i);
					}
				}
			}

			// The inner scan skips name columns already added above, so each column index appears
			// once.
			if (this.mUserColumns != null) {
				for (int rif = 1; rif < this.mUserColumns.sizeOfAll(); ++rif) {
					UserColumnDefinition column = this.mUserColumns.getFromAll(rif);
					boolean isNameColumn = false;
					if (this.mNameColumnIndexes != null) {
						int[] nameIndexes = this.mNameColumnIndexes;
						int nameIndexCount = nameIndexes.length;

						for (int position = 0; position < nameIndexCount; ++position) {
							int nameColumnIndex = nameIndexes[position];
							if (rif == nameColumnIndex) {
								isNameColumn = true;
								break;
							}
						}
					}

					if (!isNameColumn && isColumnIncluded(column)) {
						columnsToRender.add(rif);
					}
				}
			}

			// The session entry is replaced on each call, and it must be stored before any block
			// is written, since stepping reads it.
			session.setAttribute(REPEAT_INFO_SESSION_KEY, new RepeatInfo(false, columnsToRender));

			Iterator columnIterator = columnsToRender.iterator();

			while (columnIterator.hasNext()) {
				int index = (Integer) columnIterator.next();
				UserColumnDefinition mCurrentColumn = this.mUserColumns.getFromAll(index);
				// Publishes each column's index under a key made from its name; columns that share
				// a name overwrite one another's entry.
				pPageContext.setAttribute("columnIndexOnPage#" + mCurrentColumn.getmName(), index);
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			// One block per control whose details were loaded, written in this order; RepeatInfo
			// walks these phases in enum declaration order.
			if (this.mSubscriptionStatusControlDisplayDetails != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			if (this.mListservListTopics != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			if (this.mSubscriptionTypeControlDisplayDetails != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			if (this.mMailHeaderStyleControlDisplayDetails != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			if (this.mAcknowledgeStyleControlDisplayDetails != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

			if (this.mConcealControlDisplayDetails != null) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId, pPageContext);
			}

		}
	}

	/**
	 * With skip-read-only set, a column must be both editable and visible for the subscriber;
	 * otherwise visibility alone decides.
	 */
	private boolean isColumnIncluded(UserColumnDefinition column) {
		return mSkipReadOnlyFields ? column.isEditableForSubscriber() && column.isVisibleForSubscriber() : column.isVisibleForSubscriber();
	}

	/**
	 * Advances the RepeatInfo that writeContent last stored in this session; if none was stored,
	 * the lookup returns null and the call throws NullPointerException.
	 */
	@Override
	public void nextRepeatStep(PageContext pPageContext) {
		((RepeatInfo)pPageContext.getSession().getAttribute(REPEAT_INFO_SESSION_KEY)).nextRepeatStep();
	}
}
