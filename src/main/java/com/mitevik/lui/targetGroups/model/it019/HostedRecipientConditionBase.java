/*
 * Supplies the state shared by condition-tree elements: a transient link to the parameter list,
 * plus petrified, changed and fixed flags. Once petrify is called, setters that check the
 * petrified flag throw instead of changing anything. clone builds a copy by reflectively calling
 * the concrete class's copy constructor, so each subclass needs one. getRowClass chooses a row
 * style by searching the node's subtree, first for incomplete parameters when the parameter list
 * enables that decoration, then for invalid formulas, and otherwise falls back to NodeContent.
 * Subclasses supply the logic text, whether they have parameters, and their job base requirements.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.NodeContent;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Abstract base class for condition tree elements.
 *
 */
public abstract class HostedRecipientConditionBase extends NodeContent implements Petrifiable, ChangeAware {

	static final long serialVersionUID = -662009907536892240L;

	/**
	 * Being transient, this link is null after deserialization until setmParameterList is called;
	 * getRowClass then skips the incomplete-parameter check.
	 */
	private transient HostedRecipientConditionTreeParameterList mParameterList;
	private boolean mPetrified;
	private boolean mChanged;

	private boolean mFixed;

	protected HostedRecipientConditionBase(HostedRecipientConditionBase pSourceToClone) {
		// A null source leaves the defaults. Petrified and changed flags are never copied, so a
		// clone starts editable and unchanged while sharing the same parameter list.
		if (pSourceToClone != null) {
			this.mParameterList = pSourceToClone.mParameterList;
			this.mFixed = pSourceToClone.mFixed;
		}
	}

	// clones via the copy constructor of the concrete class
	public Object clone() {
		try {
			Class<?> clazz = getClass();
			// Requires a constructor declared with exactly the concrete class as its only
			// parameter, like the clone constructors of the parameter classes.
			return clazz.getDeclaredConstructor(clazz).newInstance(this);
		} catch (InvocationTargetException e) {
			// Rethrows the exception raised inside the copy constructor itself, rather than the
			// reflection wrapper.
			throw (RuntimeException) e.getCause();
		} catch (Exception e) {
			// Reflection failures, such as a missing copy constructor, are wrapped together with
			// the stack trace text.
			throw new RuntimeException("Error during clone: " + Util.getStackTrace(e));
		}
	}

	public abstract String getLogicAsString(HostedRecipientConditionTree pConditionTree, String pSeqNo,
			UserColumns pUserColumns, ResourceBundle pResourceBundle);

	public abstract boolean hasParameters();

	public abstract SourceJobRequirementsType getJobBaseRequirements(HostedRecipientConditionTree pConditionTree,
			String pSeqNo);

	public boolean ismFixed() {
		return mFixed;
	}

	public void setmFixed(boolean pFixed) {
		// Throws on a petrified object even when the value would not change.
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		if (this.mFixed != pFixed) {
			mFixed = pFixed;
			setChanged(true);
		}
	}

	public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean pChanged) {
        mChanged = pChanged;
    }

    public boolean ismPetrified() {
		return mPetrified;
	}

	public void petrify() {
		// This class offers no way to clear the flag again.
		mPetrified = true;
	}

	@Override
	public String getRowClass(TreeViewState pView, String pSeqNo) {
	    // The incomplete-parameter test runs first, so a subtree with both problems gets the
	    // incomplete style. In each case a selected row gets the Selected variant.
	    if (mParameterList != null && mParameterList.ismParameterStyleDecorationEnabled()
	            && hasIncompleteParameterInSubtree(pView.getmTree(), pSeqNo)) {
	        if (pView.isNodeSelected(pSeqNo)) {
	            return "treeViewHasIncompleteParameterSelected";
	        } else {
	            return "treeViewHasIncompleteParameter";
	        }
	    } else if (hasInvalidFormulasInSubtree(pView.getmTree(), pSeqNo)) {
            if (pView.isNodeSelected(pSeqNo)) {
                return "treeViewHasInvalidFormulaSelected";
            } else {
                return "treeViewHasInvalidFormula";
            }
	    } else {
	        return super.getRowClass(pView, pSeqNo);
	    }
	}

    public boolean hasInvalidFormulasInSubtree(TreeViewTree pViewTree, String pSeqNo) {
        try {
            // get the nodecontent
            TreeViewNodeContent aCandidate = pViewTree.getNodeContent(pSeqNo);

            // Recursion stops at a condition node, whose own answer is returned without looking at
            // its children. Any other node searches its children and returns true on the first
            // hit.
            if (aCandidate instanceof HostedRecipientConditionNode) {
                // if we have a node, test it
                return ((HostedRecipientConditionNode) aCandidate).hasInvalidFormulas();
            } else {
                // iterate over the children of other types
                Iterator<String> aChildren = pViewTree.getChildSeqNos(pSeqNo);
                while (aChildren.hasNext()) {
                    if (this.hasInvalidFormulasInSubtree(pViewTree, aChildren.next())) {
                        return true;
                    }
                }
            }
        } catch (TreeViewTree.NodeNotFoundException e) {
            // The assertion fires only when assertions are enabled; otherwise the method falls
            // through and returns false.
            assert (false) : "This can not happen here because the condition tree is always maintained as session-local clone";
        }

        return false;
    }

	protected boolean hasIncompleteParameterInSubtree(TreeViewTree pViewTree, String pSeqNo) {
	    try {
            // get the nodecontent
            TreeViewNodeContent aCandidate = pViewTree.getNodeContent(pSeqNo);

            // Both condition nodes and job-based condition nodes end the descent with their own
            // answer.
            if (aCandidate instanceof HostedRecipientConditionNode) {
                // if we have a node, test it
                return ((HostedRecipientConditionNode)aCandidate).hasIncompleteParameters();
            } else if (aCandidate instanceof HostedRecipientJobBasedConditionNode) {
                // if we have a node, test it
                return ((HostedRecipientJobBasedConditionNode)aCandidate).hasIncompleteParameters();
            } else {
                // iterate over the children of other types
                Iterator<String> aChildren = pViewTree.getChildSeqNos(pSeqNo);
                while (aChildren.hasNext()) {
                    if (hasIncompleteParameterInSubtree(pViewTree, aChildren.next())) {
                        return true;
                    }
                }
            }
        } catch (TreeViewTree.NodeNotFoundException e) {
            assert (false) : "This can not happen here because the condition tree is always maintained as session-local clone";
        }

	    return false;
	}

	public HostedRecipientConditionTreeParameterList getmParameterList() {
		return mParameterList;
	}

	public void setmParameterList(HostedRecipientConditionTreeParameterList pParameterList) {
		mParameterList = pParameterList;
	}
}
