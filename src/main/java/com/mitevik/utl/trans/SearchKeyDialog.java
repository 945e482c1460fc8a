package com.mitevik.utl.trans;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.utl.trans.model.ResourceBundleNodeBase;
import com.mitevik.utl.trans.model.ResourceBundlePropertyNode;
import com.mitevik.utl.trans.model.ResourceBundleTreeModel;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * Dialog to enable searching for key name or to get the original text searching
 */
public class SearchKeyDialog extends TranslationFrameDialog {
    private JPanel mContentPane;
    private JTree mTree;
    private ResourceBundleNodeBase mLastInspectedNode;
    private JButton mFindButton;
    private JButton mCloseButton;
    private JTextField mSearchString;
    private JCheckBox mMatchCase;
    private JCheckBox mStartFromTop;
    private JComboBox<SearchType> mSearchType;

    public SearchKeyDialog(JFrame parentFrame, JTree treeModel) {
        super(parentFrame);

        // Generated GUI Builder code
        $$$setupUI$$$();

        setContentPane(mContentPane);
        setTitle("Find Text");
        setModal(false);
        getRootPane().setDefaultButton(mFindButton);

        // store tree model
        mTree = treeModel;

        // add search types
        mSearchType.addItem(SearchType.ORI_TEXT);
        mSearchType.addItem(SearchType.TRANSLATED_TEXT);
        mSearchType.addItem(SearchType.KEY_NAME);

        // add find button listener
        mFindButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                findOccurrence();
            }
        });
        mFindButton.setMnemonic('f');

        // add close button listener
        mCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        mCloseButton.setMnemonic('c');

        // add window close listener
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        // add escape key hook to trigger cancellation
        mContentPane.registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doCancel();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }


    //
    // getters and setters
    //
    /**
     * Returns the node that was inspected last
     *
     * @return The node that was inspected last
     */
    public ResourceBundleNodeBase getmCurrentNode() {
        return mLastInspectedNode;
    }

    /**
     * Sets the last inspected node; the next search continues after it
     *
     * @param node Last inspected node
     */
    public void setmLastInspectedNode(ResourceBundleNodeBase node) {
        mLastInspectedNode = node;

        if (mLastInspectedNode != null) {
            mStartFromTop.setEnabled(true);
        }
    }

    /**
     * Wrapper to find the currently specified text in the current tree model.  If the text (or node) was found, the found node
     * will be selected in the consuming frame.  If the search text was not found and the search did not start at the top of the
     * tree, the user is notified and the search is restarted from the top.
     */
    public void findOccurrence()
    {
        ResourceBundleNodeBase rootNode = (ResourceBundleNodeBase)mTree.getModel().getRoot();
        ResourceBundleNodeBase nodeToStartSearch = null;

        // check if the user selected to start search from top of config
        if (mStartFromTop.isSelected()) {
            mLastInspectedNode = rootNode;
            mStartFromTop.setSelected(false);
        }

        // check which node the search should be started from
        if (mLastInspectedNode != null) {
            // search should be continued with the node following the node we were on last
            nodeToStartSearch = ((ResourceBundleTreeModel)mTree.getModel()).findNextSibling(mLastInspectedNode);
        }
        else {
            // search should be started with the currently selected node
            TreePath selectionPath = mTree.getSelectionPath();    // currently selected node

            if (selectionPath != null) {
                nodeToStartSearch = (ResourceBundleNodeBase)selectionPath.getLastPathComponent();
            }
        }

        // determine if the search should be started at the top or the fetched node
        if (nodeToStartSearch == null) {
            nodeToStartSearch = rootNode;
        }

        // locate and select the search occurrence
        ResourceBundleNodeBase otherNode = findNodeWithSearchText(nodeToStartSearch);

        if (otherNode == null)
        {
            // the last search was not started from the top of the config, notify the user and restart the search from the top
            if (nodeToStartSearch != rootNode) {
                JOptionPane.showMessageDialog(this.getParent(),
                        "Reached end of resource keys/values.\r\nRestarting search at the beginning",
                        "Find",
                        JOptionPane.INFORMATION_MESSAGE);
                mStartFromTop.setSelected(true);
                findOccurrence();
                return;
            }
            else {
                JOptionPane.showMessageDialog(this.getParent(),
                        "Reached end of resource keys/values.\r\nThe specified text was not found",
                        "Find",
                        JOptionPane.INFORMATION_MESSAGE);
            }

            setmLastInspectedNode(null);
        }
        else {
            // remember the othernode in case we are searching for next
            setmLastInspectedNode(otherNode);

            // create a suitable tree path for the resource path
            Vector<ResourceBundleNodeBase> parents = new Vector<ResourceBundleNodeBase>();
            parents.add(mLastInspectedNode);
            ResourceBundleNodeBase parent = (ResourceBundleNodeBase)mLastInspectedNode.getParent();

            while (parent != null) {
                parents.insertElementAt(parent, 0);
                parent = (ResourceBundleNodeBase)parent.getParent();
            }

            // make sure the found node is visible in the configuration tree
            TreePath path = new TreePath(parents.toArray());
            mTree.setSelectionPath(path);
            mTree.scrollPathToVisible(path);

            dispose();
        }
    }

    /**
     * Closes window on cancels
     */
    private void doCancel() {
        dispose();
    }

    /**
     * Iterates through a node structure from the given node until it finds a node whose contents match
     * the search criteria.  If such a node is found, it will be returned, otherwise null will be returned
     *
     * @param currentNode Node to start searching from
     *
     * @return The node which matches the search criteria, null is returned if such a node was not found
     */
    private ResourceBundleNodeBase findNodeWithSearchText(ResourceBundleNodeBase currentNode) {
        while (true) {
            // check for occurrence in branch by iterating through the children
            if (currentNode instanceof ResourceBundlePropertyNode) {
                // assume the resource bundle nodes wont have any children so only check node if its a property node
                ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode)currentNode;
                String searchString = mSearchString.getText();
                String compareText;

                // check which search is to be performed
                if (mSearchType.getSelectedItem() == SearchType.ORI_TEXT) {
                    compareText = propertyNode.getmOriginalText();
                }
                else if (mSearchType.getSelectedItem() == SearchType.TRANSLATED_TEXT) {
                    compareText = propertyNode.getmTranslation();
                }
                else {
                    compareText = propertyNode.getmResourceKey();
                }

                // check if the search should be case insensitive
                if (!mMatchCase.isSelected()) {
                    compareText = compareText.toUpperCase();
                    searchString = searchString.toUpperCase();
                }

                // assume that we have no need for a regex search and check for substring instead
                if (compareText.contains(searchString)) {
                    // match found for current node
                    return currentNode;
                }

                // find the next node in the resourcebundle to check from the current node
                ResourceBundleNodeBase nextNodeToCheck = ((ResourceBundleTreeModel)mTree.getModel()).findNextSibling(currentNode);

                if (nextNodeToCheck != null) {
                    // found a node to iterate through
                    currentNode = nextNodeToCheck;
                    continue;
                }

                // node was not found, report that to whoever called us
                return null;
            }

            if (currentNode.getChildCount() <= 0) {
                // an empty twig has nothing to check, continue with the node following it
                currentNode = ((ResourceBundleTreeModel)mTree.getModel()).findNextSibling(currentNode);
                if (currentNode == null) {
                    return null;
                }
                continue;
            }

            // start iterating through the current nodes children
            currentNode = (ResourceBundleNodeBase)currentNode.getChildAt(0);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel rootPanel;
        rootPanel = new JPanel();
        mContentPane = rootPanel;
        rootPanel.setLayout(new GridLayoutManager(1, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel buttonPanel;
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(buttonPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JButton findButton;
        findButton = new JButton();
        mFindButton = findButton;
        findButton.setText("Find");
        buttonPanel.add(findButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), new Dimension(100, -1)));
        final JButton closeButton;
        closeButton = new JButton();
        mCloseButton = closeButton;
        closeButton.setText("Close");
        buttonPanel.add(closeButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, new Dimension(100, -1)));
        final Spacer spacer;
        spacer = new Spacer();
        buttonPanel.add(spacer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel searchPanel;
        searchPanel = new JPanel();
        searchPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(searchPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel searchLabel;
        searchLabel = new JLabel();
        searchLabel.setText("Search String:");
        searchPanel.add(searchLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JPanel optionsPanel;
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        searchPanel.add(optionsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel searchInLabel;
        searchInLabel = new JLabel();
        searchInLabel.setText("Search In:");
        optionsPanel.add(searchInLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JComboBox searchTypeBox;
        searchTypeBox = new JComboBox();
        mSearchType = searchTypeBox;
        searchTypeBox.setEditable(false);
        optionsPanel.add(searchTypeBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JCheckBox startFromTopBox;
        startFromTopBox = new JCheckBox();
        mStartFromTop = startFromTopBox;
        startFromTopBox.setEnabled(false);
        startFromTopBox.setText("Start From Top");
        optionsPanel.add(startFromTopBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JCheckBox matchCaseBox;
        matchCaseBox = new JCheckBox();
        mMatchCase = matchCaseBox;
        matchCaseBox.setText("Match Case");
        optionsPanel.add(matchCaseBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField searchField;
        searchField = new JTextField();
        mSearchString = searchField;
        searchPanel.add(searchField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, -1), new Dimension(300, -1), null));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mContentPane;
    }

    //
    // enumerations
    //

    /**
     * Possible search types
     */
    private enum SearchType {
        KEY_NAME("Keys"),
        ORI_TEXT("Original Text"),
        TRANSLATED_TEXT("Translated Text");

        private String mDisplayText;

        SearchType(String displayText) {
            mDisplayText = displayText;
        }

        public String toString() {
            return mDisplayText;
        }
    }
}
