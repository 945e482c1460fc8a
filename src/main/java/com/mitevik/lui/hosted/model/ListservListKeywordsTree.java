/*
 * Builds a read-only GUI tree of list header keywords: a root node labelled by the caller, seven
 * group nodes under it, and one leaf per keyword under its group. The constructor builds the whole
 * structure, so the tree is complete as soon as it is created. Each leaf is a KeywordNode that
 * starts with no value; callers find it with getNodeForKeyword and set its display value and flags
 * afterwards. The leaf's label, icon and row style are then worked out from those flags each time
 * they are asked for.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.model.SimpleReadOnlyTreeNodeContent;

import java.util.Iterator;
import java.util.ResourceBundle;

public class ListservListKeywordsTree extends TreeViewTree
{
	static final long serialVersionUID = 7248029531982903755l;

	public ListservListKeywordsTree(String keywordsRootNode)
	{
		super();

		// The root uses an anonymous subclass so that its icon key stays fixed whatever the open
		// or selected state. Its label comes from the caller and its index is 0.
		SimpleReadOnlyTreeNodeContent rootNodeContent = new SimpleReadOnlyTreeNodeContent(keywordsRootNode, 0)
		{
			@Override
			public String getImageKey(TreeViewState ignored, String nodeSeqNo)
			{
				return "svg:hosted.listservList";
			}
		};

		// The root must exist before addNodes runs, because every group node is attached under
		// getmRootSeqNo().
		createRoot(rootNodeContent);
		addNodes();
	}

	private void addNodes()
	{
		try
		{
			// The post-increments give the first six groups the indexes 0 to 5. The last group
			// takes the current value, 6, without incrementing.
			int index = 0;
			// createNode returns the sequence number of the new group. The keyword leaves that
			// follow use that number as their parent, until curNode is reassigned to the next
			// group.
			String curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.accessControlKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.ATTACHMENTS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.FILTER));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.REVIEW));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SEND));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.distributionKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.ACK));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.DAILY_THRESHOLD));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.DIGEST));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.MAIL_VIA));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.NEWSGROUPS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.PRIME));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.REPLY_TO));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.RSS_ABSTRACT_WORDS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SENDER));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SUB_LISTS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.TOPICS));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.errorHandlingKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.AUTO_DELETE));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.ERRORS_TO));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.LOOPCHECK));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.listMaintenanceAndModerationKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.CONFIGURATION_OWNER));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.EDITOR));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.EDITOR_HEADER));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.MODERATOR));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.NEW_LIST));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.NOTEBOOK));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.NOTIFY));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.OWNER));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.PEERS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.RENEWAL));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SIZELIM));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SUBJECT_TAG));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.X_TAGS));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.securityKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.CHANGE_LOG));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.CONFIDENTIAL));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.EXIT));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.LOCAL));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SERVICE));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.VALIDATE));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.subscriptionKeywords", index++));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.CONFIRM_DELAY));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.DEFAULT_OPTIONS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.DEFAULT_TOPICS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.SUBSCRIPTION));

			curNode = createNode(this.getmRootSeqNo(), new KeywordClassificationNodeContent("hosted/listservList.msg.otherKeywords", index));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.CATEGORIES));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.LANGUAGE));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.LIMITS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.MAIL_MERGE));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.MISC_OPTIONS));
			createNode(curNode, new KeywordNode(ListservListHeaderKeyword.TRANSLATE));
		}
		catch (NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
		{
			// The program is broken
			throw new Error(e);
		}
	}

	/**
	 * Group node whose icon follows the tree state. It shows the open-group image while the node
	 * is expanded and the closed-group image otherwise.
	 */
	public static class KeywordClassificationNodeContent extends SimpleReadOnlyTreeNodeContent
	{
		protected KeywordClassificationNodeContent(String mLabelKey, int mIndex)
		{
			super(mLabelKey, mIndex);
		}

		@Override
		public String getImageKey(TreeViewState state, String nodeSeqNo)
		{
			return state.isNodeOpen(nodeSeqNo)
					? "svg:hosted.listservListKeywordGroupOpen"
					: "svg:hosted.listservListKeywordGroup";
		}
	}

	public static class KeywordNode extends SimpleReadOnlyTreeNodeContent
	{
		/**
		 * The keyword this leaf stands for. getNodeForKeyword matches on it and
		 * getCompareAttribute sorts on its name.
		 */
		private ListservListHeaderKeyword mKeyword;
		/**
		 * The value shown after '=' in the label. Null and empty are both treated as having no
		 * value.
		 */
		private String mValueForDisplay;
		/**
		 * Set when a custom value is in use. It changes the icon and row style, and it adds the
		 * empty-custom text to the label when there is no display value.
		 */
		private boolean mCustomValueUsed;
		private boolean mValueInvalid;
		private boolean mValueMissing;

		protected KeywordNode(ListservListHeaderKeyword keyword)
		{
			// The label key is null because getmLabel is overridden to build the text from the
			// keyword name instead.
			super(null, -1);
			// This check runs only when assertions are enabled. It stops a node from being created
			// for a keyword whose edit type is INTERNAL_OR_STRIP.
			assert keyword.mEditType != ListservListHeaderKeyword.EditType.INTERNAL_OR_STRIP :
					"Illegally trying to create a tree node for an internal keyword";
			this.mKeyword = keyword;
		}

		/**
		 * Sort these alphabetically by keyword legal name; some stability is important;
		 */
		@Override
		public String getCompareAttribute()
		{
			return mKeyword.mName;
		}

		@Override
		public String getmLabel(ResourceBundle resources)
		{
			// The checks run in a fixed order. For a keyword named N, a missing value gives "N="
			// plus the localized missing text, even when a display value is set. A value v gives
			// "N=v". A custom value with no display value gives "N " plus the localized
			// empty-custom text. Otherwise the label is just "N". The invalid flag has no effect
			// on the label.
			StringBuilder label = new StringBuilder(this.mKeyword.mName);

			if (this.mValueMissing)
			{
				label.append('=').append(resources.getString("hosted/listservList" +
						".msg.missingValue"));
			}
			else if (this.mValueForDisplay != null && !this.mValueForDisplay.isEmpty())
			{
				label.append('=').append(this.mValueForDisplay);
			}
			else if (mCustomValueUsed)
			{
				label.append(' ').append(resources.getString("hosted/listservList.msg.emptyCustomValue"));
			}

			return label.toString();
		}

		public ListservListHeaderKeyword getmKeyword()
		{
			return mKeyword;
		}

		public String getmValueForDisplay()
		{
			return mValueForDisplay;
		}

		public void setmValueForDisplay(String mValueForDisplay)
		{
			this.mValueForDisplay = mValueForDisplay;
		}

		public boolean ismCustomValueUsed()
		{
			return mCustomValueUsed;
		}

		public void setmCustomValueUsed(boolean mCustomValueUsed)
		{
			this.mCustomValueUsed = mCustomValueUsed;
		}

		public boolean ismValueInvalid()
		{
			return mValueInvalid;
		}

		public void setmValueInvalid(boolean mValueInvalid)
		{
			this.mValueInvalid = mValueInvalid;
		}

		public boolean ismValueMissing()
		{
			return mValueMissing;
		}

		public void setmValueMissing(boolean mValueMissing)
		{
			this.mValueMissing = mValueMissing;
		}

		@Override
		public String getImageKey(TreeViewState state, String nodeSeqNo)
		{
			// The first matching case wins: invalid, then custom, then a non-empty value that is
			// not flagged missing, then the no-value image. So a node that is both invalid and
			// missing shows the error icon.
			if (mValueInvalid)
			{
				return "svg:hosted.listservKeywordError";
			}
			else if (mCustomValueUsed)
			{
				return "svg:hosted.listservKeywordCustomized";
			}
			else if (mValueForDisplay != null && !mValueForDisplay.isEmpty() && !mValueMissing)
			{
				return "svg:hosted.listservKeyword";
			}
			else
			{
				return "svg:hosted.listservKeywordNoValue";
			}
		}

		@Override
		public String getRowClass(TreeViewState state, String nodeSeqNo)
		{
			// The precedence differs from getImageKey: the missing flag wins here and the invalid
			// flag is ignored. A non-empty, non-custom value falls back to the superclass row
			// class. Every other branch picks a selected or unselected CSS class, and the missing
			// and custom cases add "emphasis".
			if (this.mValueMissing)
			{
				if (state.isNodeSelected(nodeSeqNo))
				{
					return "treeViewHasIncompleteParameterSelected" + " " +
							"emphasis";
				}
				else
				{
					return "treeViewHasIncompleteParameter" + " " +
							"emphasis";
				}
			}
			else if (mCustomValueUsed)
			{
				if (state.isNodeSelected(nodeSeqNo))
				{
					return "treeViewSelected" + " " +
							"emphasis";
				}
				else
				{
					return "treeView" + " " +
							"emphasis";
				}
			}
			else if (mValueForDisplay != null && !mValueForDisplay.isEmpty())
			{
				return super.getRowClass(state, nodeSeqNo);
			}
			else
			{
				if (state.isNodeSelected(nodeSeqNo))
				{
					return "treeViewHasNoValueSelected";
				}
				else
				{
					return "treeViewHasNoValue";
				}
			}
		}
	}

	/**
	 * Scans every node in the tree in linear time and returns the first leaf whose keyword is the
	 * same reference as the argument. It returns null when no leaf matches, for example for a
	 * keyword not placed in addNodes. The method is synchronized on the tree.
	 */
	public synchronized KeywordNode getNodeForKeyword(ListservListHeaderKeyword keyword)
	{
		Iterator<String> nodeSeqNos = this.getNodeSeqNos();

		while (nodeSeqNos.hasNext())
		{
			TreeViewNodeContent nodeContent = null;
			try
			{
				// If the lookup fails while assertions are disabled, nodeContent stays null. The
				// instanceof test below then rejects it, so the node is skipped.
				nodeContent = this.getNodeContent(nodeSeqNos.next());
			}
			catch (NodeNotFoundException e)
			{
				// Won't really happen
				assert false: "won't happen";
			}
			if (nodeContent instanceof KeywordNode)
			{
				if (((KeywordNode)nodeContent).getmKeyword() == keyword)
				{
					return (KeywordNode)nodeContent;
				}
			}
		}

		return null;
	}
}
