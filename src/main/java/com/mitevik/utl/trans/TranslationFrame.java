package com.mitevik.utl.trans;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.AttributeParseUtil;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.TextFileBreaker;
import com.mitevik.lib.util.Util;
import com.mitevik.utl.trans.model.AttributeParser;
import com.mitevik.utl.trans.model.ResourceBundleNodeBase;
import com.mitevik.utl.trans.model.ResourceBundlePropertyNode;
import com.mitevik.utl.trans.model.ResourceBundleTreeModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

/**
 * User Interface for the Translation Tool.
 * - Depending on whether or not a property has been changed or added after importing a version, the window is divided
 *   into either a 2- or a 4-part view. The divider positions of both views are remembered separately and scaled
 *   whenever the window is resized.
 * - Undo / redo: UndoableEditListeners on the translation text component add edits to an UndoManager, and CTRL-Z
 *   and CTRL-Y are handled by a key listener.
 */
public class TranslationFrame
	extends JFrame
	{
	private JPanel mFramePanel;
	private JSplitPane mSplitPane;
	private JScrollPane mScrollPane;
	private JTree mPropertiesTree;

	private JLabel mOriginalTextLabel;
	private JTextPane mOriginalText;

	private JTextArea mTranslatedText;
	private JButton mImportButton;
	private JButton mSaveButton;
	private JButton mExitButton;
	private String mWorkFolder;
	private String mOutputFolder;

	private boolean mChanged;
	private ResourceBundleTreeModel mTreeModel;
	private Locale mTargetLocale;
	private boolean mSkipTransferOfTranslatedText;
	public static final String MAESTRO_PREFIX = "{{maestro:";
	public static final String MAESTRO_SUFFIX = "}}";
	private JButton mFindKey;
	private SearchKeyDialog mSearchDialog;
	private ImportDialog mImportDialog;
	private Vector<TranslationKit> mVersionsToImport;
	private JButton mFindNext;
	private JLabel mTranslatedTextLabel;
	private UndoManager mUndoManager;
	private TranslationKitComponent mSelectedComponent;
	private JPanel mOriginalTextPanel;

	private JSplitPane mOuterSplitPane, mInnerSplitPane;
	private JTextPane mOldOriginalText;
	private JTextPane mOldTranslation;
	private JLabel mOldOriginalTextLabel;
	private JLabel mOldTranslationLabel;
	private String mImportedFromVersion;
	private String mDefaultLabelForTranslatedText;
	private int mSpecialNodeInnermostSplitPaneDividerLocation;
	private int mSpecialNodeInnerSplitPaneDividerLocation;
	private int mSpecialNodeOuterSplitPaneDividerLocation;
	private int mNormalNodeDividerLocation;
	private int mOuterSplitPaneHeightBeforeResize;
	private JSplitPane mInnermostSplitPane;
	private JPanel mOldOriginalTextPanel;

	/**
	 * Open file and store everything in the tree model. Find other versions whose translations can be imported.
	 * @param pWorkFolder Main Translation Folder
	 * @param pLmaVersion Version of the product we are working with
	 * @param pTranslationKitComponent The component to be processed
	 * @param pTargetLocale The target locale (like fr, en, ja, ...)
	 * @throws IOException
	 */
	public TranslationFrame(
		String pWorkFolder,
		String pLmaVersion,
		TranslationKitComponent pTranslationKitComponent,
		Locale pTargetLocale)
		throws IOException
		{
		super("Acme Resource Translation Tool 1.0-4 [" + pTranslationKitComponent.getComponentName() + " " + pLmaVersion + " - " + pTargetLocale.getDisplayLanguage(Locale.US) + " Custom Texts]");
		// Must run first, because every component field stays null until this method creates it.
		$$$setupUI$$$();
		this.mUndoManager = new UndoManager();

		// Pixel divider positions for the 4-part view (innermost < inner < outer) and for the
		// 2-part view. componentResized scales them with the frame height.
		this.mSpecialNodeInnermostSplitPaneDividerLocation = 140;
		this.mSpecialNodeInnerSplitPaneDividerLocation = 288;
		this.mSpecialNodeOuterSplitPaneDividerLocation = 436;
		this.mNormalNodeDividerLocation = 436;
		// -1 means no frame height has been recorded yet.
		this.mOuterSplitPaneHeightBeforeResize = -1;

		this.setContentPane(this.mFramePanel);
		this.mWorkFolder = pWorkFolder;
		this.mOutputFolder = this.mWorkFolder + File.separator + "translationsV" + pLmaVersion;
		this.mTargetLocale = pTargetLocale;
		this.mSelectedComponent = pTranslationKitComponent;

		File resourcesFile = this.mSelectedComponent.getResourcesFile();
		// The resources file name must contain a '.', or substring throws. For example, "res.jar"
		// with locale fr_CA gives "res_fr_CA.jar".
		String outputJarName = this.mSelectedComponent.getmResourcesFileName().substring(0, this.mSelectedComponent.getmResourcesFileName().lastIndexOf('.')) + '_' + pTargetLocale.toString() + ".jar";
		File translationFile = new File(this.mOutputFolder + File.separator + outputJarName);
		// A null resource is allowed in try-with-resources and is simply not closed. The model
		// receives null when no translation jar exists yet.
		try (ZipFile translationJar = translationFile.exists() ? new ZipFile(translationFile) : null)
			{
			try (ZipFile resourcesJar = new ZipFile(resourcesFile))
				{
				this.mTreeModel = new ResourceBundleTreeModel(resourcesJar, pTranslationKitComponent, translationJar, pTargetLocale);
				}
			}

		/**
		 * Delete the resources file once the model has been loaded.
		 */
		if (resourcesFile.exists())
			{
			// Runs only after both try blocks have closed the jars. A failed delete aborts
			// construction.
			if (!resourcesFile.delete())
				{
				throw new IOException("Unable to delete " + resourcesFile);
				}
			}

		/**
		 * Find out which past versions have translations that can be imported.
		 */
		this.mVersionsToImport = new Vector<TranslationKit>();
		Hashtable<TranslationKit, Vector<TranslationKitComponent>> kits = TranslationKitAndLocaleSelector.loadAvailableTranskits(new File(this.mWorkFolder));
		Iterator<TranslationKit> iTranslationKits = kits.keySet().iterator();
		while (iTranslationKits.hasNext())
			{
			TranslationKit translationKit = iTranslationKits.next();
			String outputFolderForTranslations = this.mWorkFolder + File.separator + "translationsV" + translationKit.getmVersion();
			// A kit is offered for import only if its translationsV<version> folder holds a jar
			// with this same name.
			if (new File(outputFolderForTranslations, outputJarName).exists())
				{
				this.mVersionsToImport.add(translationKit);
				}
			}

		/**
		 * Everything but the model setup is done by prepareView()
		 */
		this.prepareView();
		}

	/**
	 * Everything that works with the UI.
	 */
	private void prepareView()
		{
		// The focusLost listener below restores this label.
		this.mDefaultLabelForTranslatedText = this.mTargetLocale.getDisplayLanguage(Locale.US) + " Custom Text:";

		if (this.mVersionsToImport.size() > 0)
			{
			this.mImportButton.setEnabled(true);
			}
		else
			{
			this.mImportButton.setEnabled(false);
			}

		/**
		 * Set up the tree view.
		 */
		this.mPropertiesTree.setModel(this.mTreeModel);
		this.mPropertiesTree.addTreeSelectionListener(new TreeSelectionListener()
			{
			public void valueChanged(TreeSelectionEvent e)
				{
				/**
				 * Save the old translation. The method will check if there is a problem in which case selection
				 * will be reverted to the old node.
				 */
				ResourceBundleNodeBase oldNode = null;
				TreePath oldPath = e.getOldLeadSelectionPath();
				// Read the field before handleNewTreeNodeSelected overwrites it with the new
				// node's text. This value is either verified for the old node or restored after a
				// rejection.
				String translation = TranslationFrame.this.mTranslatedText.getText();
				if (oldPath != null)
					{
					oldNode = (ResourceBundleNodeBase) oldPath.getLastPathComponent();
					}

				/**
				 * Show the correct translation for the new selection
				 */
				ResourceBundleNodeBase newNode = null;
				TreePath newPath = e.getNewLeadSelectionPath();
				if (newPath != null)
					{
					newNode = (ResourceBundleNodeBase) newPath.getLastPathComponent();
					}

				// False in normal use. It is true only while this listener re-selects the old node
				// after a rejected translation.
				if (!TranslationFrame.this.mSkipTransferOfTranslatedText)
					{
					/**
					* Save old translation
					 */
					if (TranslationFrame.this.verifyAndTransferTranslation(oldNode, translation))
						{
						/**
						 * Display translation for the new item
						 */
						TranslationFrame.this.handleNewTreeNodeSelected(newNode);
						}
					else
						{
						/**
						 * Do not change the selection if there is a problem with the translation.
						 * We do this by simply selecting the old node again.
						 */
						if (oldPath != null)
							{
							// setSelectionPath fires valueChanged again before it returns. The
							// flag makes that nested call skip verification, so the error is not
							// shown a second time. The nested call has already finished when the
							// flag is reset.
							TranslationFrame.this.mSkipTransferOfTranslatedText = true;
							TranslationFrame.this.mPropertiesTree.setSelectionPath(oldPath);
							TranslationFrame.this.mSkipTransferOfTranslatedText = false;
							}
						}
					}
				else
					{
					/**
					 * If the translated text is meant to be reset, we do so AFTER proper treatment of the node.
					 */
					TranslationFrame.this.handleNewTreeNodeSelected(newNode);
					// Puts back the rejected text the user typed, which handleNewTreeNodeSelected
					// has just replaced with the stored translation. This setText runs after the
					// undo history was discarded, so its edits stay undoable.
					TranslationFrame.this.mTranslatedText.setText(translation);
					}
				}
			});

		/**
		 * Jump to edit field on double-click on item
		 */
		this.mPropertiesTree.addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
				{
				if (e.getClickCount() > 1)
					{
					Object node = TranslationFrame.this.mPropertiesTree.getLastSelectedPathComponent();
					if (node instanceof ResourceBundlePropertyNode)
						{
						// Only property nodes enable mTranslatedText, so focus moves there only
						// for them.
						TranslationFrame.this.mTranslatedText.requestFocus();
						}
					}
				}
			});

		/**
		 * Jump to edit field on Return
		 */
		this.mPropertiesTree.addKeyListener(new KeyAdapter()
			{
			public void keyPressed(KeyEvent e)
				{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					{
					Object node = TranslationFrame.this.mPropertiesTree.getLastSelectedPathComponent();
					if (node instanceof ResourceBundlePropertyNode)
						{
						TranslationFrame.this.mTranslatedText.requestFocus();
						}
					}
				}
			});

		this.mPropertiesTree.setCellRenderer(new PropertiesTreeCellRenderer());

		/**
		 * Set up the buttons
		 */
		this.mExitButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				TranslationFrame.this.handleExit();
				}
			});
		this.mExitButton.setMnemonic('e');

		this.mImportButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				TranslationFrame.this.handleImport();
				}
			});

		this.mSaveButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				TranslationFrame.this.handleSave();
				}
			});
		this.mSaveButton.setMnemonic('s');

		this.mFindKey.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				TranslationFrame.this.handleFind();
				}
			});
		this.mFindKey.setMnemonic('f');

		this.mFindNext.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				TranslationFrame.this.handleFindNext();
				}
			});
		this.mFindNext.setMnemonic('n');
		// "Find Next".indexOf('N') is 5. Without this call the mnemonic 'n' would underline the
		// lowercase n at index 2 of "Find Next...".
		this.mFindNext.setDisplayedMnemonicIndex("Find Next".indexOf('N'));

		this.mTranslatedText.addFocusListener(new FocusAdapter()
			{
			public void focusGained(FocusEvent e)
				{
				TranslationFrame.this.mTranslatedTextLabel.setText(TranslationFrame.this.mTargetLocale.getDisplayLanguage(Locale.US) + " Custom Text (press CTRL+UP / CTRL+DOWN to navigate in the tree):");
				}

			public void focusLost(FocusEvent e)
				{
				TranslationFrame.this.mTranslatedTextLabel.setText(TranslationFrame.this.mDefaultLabelForTranslatedText);
				}
			});

		/**
		 * The original text is read-only; show its caret only while it has the focus.
		 */
		this.mOriginalText.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		this.mOriginalText.addFocusListener(new FocusAdapter()
			{
			public void focusGained(FocusEvent e)
				{
				TranslationFrame.this.mOriginalText.getCaret().setVisible(true);
				}

			public void focusLost(FocusEvent e)
				{
				TranslationFrame.this.mOriginalText.getCaret().setVisible(false);
				}
			});
		Font oriFont = this.mOriginalText.getFont();
		this.mOriginalText.setFont(new Font("Courier", oriFont.getStyle(), oriFont.getSize()));

		/**
		 * Same params for all the other JTextPanes
		 */
		this.mOldOriginalText.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		this.mOldOriginalText.addFocusListener(new FocusAdapter()
			{
			public void focusGained(FocusEvent e)
				{
				TranslationFrame.this.mOldOriginalText.getCaret().setVisible(true);
				}

			public void focusLost(FocusEvent e)
				{
				TranslationFrame.this.mOldOriginalText.getCaret().setVisible(false);
				}
			});
		oriFont = this.mOldOriginalText.getFont();
		this.mOldOriginalText.setFont(new Font("Courier", oriFont.getStyle(), oriFont.getSize()));

		this.mOldTranslation.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		this.mOldTranslation.addFocusListener(new FocusAdapter()
			{
			public void focusGained(FocusEvent e)
				{
				TranslationFrame.this.mOldTranslation.getCaret().setVisible(true);
				}

			public void focusLost(FocusEvent e)
				{
				TranslationFrame.this.mOldTranslation.getCaret().setVisible(false);
				}
			});
		oriFont = this.mOldTranslation.getFont();
		this.mOldTranslation.setFont(new Font("Courier", oriFont.getStyle(), oriFont.getSize()));

		/**
		 * Set up translation field
		 */
		oriFont = this.mTranslatedText.getFont();
		this.mTranslatedTextLabel.setText(this.mDefaultLabelForTranslatedText);
		this.mTranslatedText.setFont(new Font("Courier", oriFont.getStyle(), oriFont.getSize()));
		// Only mTranslatedText.write(), used by getTranslation, emits "\r\n" line ends. getText()
		// still returns "\n".
		this.mTranslatedText.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\r\n");

		/**
		 * Add keylistener for jumping up and down the tree with CTRL-UP and CTRL-DOWN
		 * and catch CTRL+Z and CTRL+Y
		 */
		this.mTranslatedText.addKeyListener(new KeyAdapter()
			{
			public void keyPressed(KeyEvent e)
				{
				ResourceBundleNodeBase nextNode = null;

				int keyCode = e.getKeyCode();
				if (e.isControlDown())
					{
					// CTRL+ENTER moves forward just like CTRL+DOWN.
					if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_ENTER)
						{
						/**
						 * CTRL+DOWN => Find next comparable sibling
						 */
						nextNode = TranslationFrame.this.mTreeModel.findNextSibling((ResourceBundleNodeBase) TranslationFrame.this.mPropertiesTree.getLastSelectedPathComponent());
						}
					else if (keyCode == KeyEvent.VK_UP)
						{
						/**
						 * CTRL+UP => Find previous comparable sibling
						 */
						nextNode = TranslationFrame.this.mTreeModel.findPreviousSibling((ResourceBundleNodeBase) TranslationFrame.this.mPropertiesTree.getLastSelectedPathComponent());
						}
					else if (keyCode == KeyEvent.VK_Z)
						{
						/**
						 * CTRL-Z => UNDO
						 */
						if (TranslationFrame.this.mUndoManager.canUndo())
							{
							TranslationFrame.this.mUndoManager.undo();
							}
						}
					else if (keyCode == KeyEvent.VK_Y)
						{
						/**
						 * CTRL-Y => REDO
						 */
						if (TranslationFrame.this.mUndoManager.canRedo())
							{
							TranslationFrame.this.mUndoManager.redo();
							}
						}
					}

				// Folders and null (no further sibling) leave the selection unchanged.
				if (nextNode instanceof ResourceBundlePropertyNode)
					{
					Vector<ResourceBundleNodeBase> parents = new Vector<ResourceBundleNodeBase>();
					parents.add(nextNode);
					ResourceBundleNodeBase parent = (ResourceBundleNodeBase) nextNode.getParent();
					while (parent != null)
						{
						// Builds the path root first. For example, a key under a bundle under the
						// root gives [root, bundle, key].
						parents.insertElementAt(parent, 0);
						parent = (ResourceBundleNodeBase) parent.getParent();
						}
					TreePath path = new TreePath(parents.toArray());
					// Fires valueChanged, which verifies the current text. If the text is
					// rejected, the old node stays selected.
					TranslationFrame.this.mPropertiesTree.setSelectionPath(path);
					TranslationFrame.this.mPropertiesTree.scrollPathToVisible(path);
					TranslationFrame.this.mTranslatedText.requestFocus();
					}
				}
			});

		this.mTranslatedText.getDocument().addUndoableEditListener(new UndoableEditListener()
			{
			public void undoableEditHappened(UndoableEditEvent e)
				{
				// Every document edit is recorded, including those from setText.
				// handleNewTreeNodeSelected discards them after it loads a node.
				TranslationFrame.this.mUndoManager.addEdit(e.getEdit());
				}
			});

		/**
		 * The default layout of the outer splitpane is without the upper two panels shown. They will be taken
		 * into the layout if a value is changed after importing.
		 */
		this.mOuterSplitPane.setTopComponent(this.mOriginalTextPanel);
		this.mOuterSplitPane.setBorder(null);
		this.mInnerSplitPane.setBorder(null);
		this.mInnermostSplitPane.setBorder(null);

		this.addComponentListener(new ComponentAdapter()
			{
			/**
			 * Whenever the window is resized, we scale the remembered divider positions to the new height and
			 * remember the current window height for future size adjustments.
			 */
			public void componentResized(ComponentEvent e)
				{
				super.componentResized(e);

				int heightAfterResize = TranslationFrame.this.getHeight();
				// The first resize only records the height. The factor uses the frame height: 768
				// to 1024 gives 1.333, so 436 becomes 581. The *= on an int truncates, so repeated
				// resizes can drift by a few pixels.
				if (TranslationFrame.this.mOuterSplitPaneHeightBeforeResize > -1)
					{
					double factor = (double) heightAfterResize / (double) TranslationFrame.this.mOuterSplitPaneHeightBeforeResize;
					TranslationFrame.this.mSpecialNodeInnermostSplitPaneDividerLocation *= factor;
					TranslationFrame.this.mSpecialNodeInnerSplitPaneDividerLocation *= factor;
					TranslationFrame.this.mSpecialNodeOuterSplitPaneDividerLocation *= factor;
					TranslationFrame.this.mNormalNodeDividerLocation *= factor;
					// Only the set for the current view is applied now. The other set is kept
					// scaled and applied when its view is shown.
					TranslationFrame.this.setDividerLocations();
					}

				TranslationFrame.this.mOuterSplitPaneHeightBeforeResize = heightAfterResize;
				}
			});
		this.mOriginalTextPanel.addComponentListener(new ComponentAdapter()
			{
			public void componentResized(ComponentEvent e)
				{
				super.componentResized(e);

				/**
				 * If the selected node has changed since the imported version, remember both the inner and
				 * the outer divider position, otherwise the one of the 2-part view.
				 */
				ResourceBundleNodeBase selectedNode = null;
				TreePath selectionPath = TranslationFrame.this.mPropertiesTree.getSelectionPath();
				if (selectionPath != null)
					{
					selectedNode = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
					}

				if (selectedNode instanceof ResourceBundlePropertyNode && ((ResourceBundlePropertyNode) selectedNode).isChangedSinceImportedVersion())
					{
					// Dragging a divider resizes this panel, so its position is remembered for the
					// current view. Any other resize of the panel also lands here.
					TranslationFrame.this.mSpecialNodeOuterSplitPaneDividerLocation = TranslationFrame.this.mOuterSplitPane.getDividerLocation();
					TranslationFrame.this.mSpecialNodeInnerSplitPaneDividerLocation = TranslationFrame.this.mInnerSplitPane.getDividerLocation();
					}
				else
					{
					TranslationFrame.this.mNormalNodeDividerLocation = TranslationFrame.this.mOuterSplitPane.getDividerLocation();
					}
				}
			});

		this.mOldOriginalTextPanel.addComponentListener(new ComponentAdapter()
			{
			public void componentResized(ComponentEvent e)
				{
				super.componentResized(e);

				/**
				 * Remember the innermost divider position.
				 */
				TranslationFrame.this.mSpecialNodeInnermostSplitPaneDividerLocation = TranslationFrame.this.mInnermostSplitPane.getDividerLocation();
				}
			});
		}


	/**
	 * @return Iterator that supplies all versions of Translations we could import into the current tool
	 */
	public Iterator<TranslationKit> getVersionsToImport()
		{
		return this.mVersionsToImport.iterator();
		}

	/**
	 * Import all compatible properties from the selected version.
	 * Here, also the member variables addressing differences to the old version are set accordingly so that the user
	 * sees the old translation and the old original text next time when selecting a node that has been altered or
	 * added since the import.
	 * @param pVersion Version to import translations from (TK version)
	 * @throws IOException
	 */
	public void importFromVersion(TranslationKit pVersion)
		throws IOException
		{
		String outPutFolderForVersion = this.mWorkFolder + File.separator + "translationsV" + pVersion.getmVersion();
		TranslationKitComponent component = pVersion.getComponent(this.mSelectedComponent.getComponentName());
		File componentFile = component.getResourcesFile();

		// Same naming as in the constructor, but under the other version's translationsV folder.
		String outputJarName = this.mSelectedComponent.getmResourcesFileName().substring(0, this.mSelectedComponent.getmResourcesFileName().lastIndexOf('.')) + '_' + this.mTargetLocale + ".jar";
		File translationFile = new File(outPutFolderForVersion + File.separator + outputJarName);

		int importCount;
		try (ZipFile translationJar = translationFile.exists() ? new ZipFile(translationFile) : null)
			{
			try (ZipFile componentJar = new ZipFile(componentFile))
				{
				// Both jars are closed before the component file is deleted below.
				importCount = this.mTreeModel.importFromZipFile(componentJar, translationJar, this.mTargetLocale.toString());
				}
			}
		if (componentFile.exists())
			{
			if (!componentFile.delete())
				{
				throw new IOException("Unable to delete " + componentFile);
				}
			}

		// When nothing was imported, mImportedFromVersion, mChanged and the view stay as they
		// were, and no message is shown.
		if (importCount > 0)
			{
			this.mImportedFromVersion = pVersion.getmVersion();
			this.mChanged = true;

			/**
			 * Repaint to show the imported state of the nodes.
			 */
			this.mPropertiesTree.repaint();

			/**
			 * Show the selected node again
			 */
			ResourceBundleNodeBase selectedNode = null;
			TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
			if (selectionPath != null)
				{
				selectedNode = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
				}
			// Shown again because the selected node may now count as changed since the import and
			// need the 4-part view.
			this.handleNewTreeNodeSelected(selectedNode);

			/**
			 * Report the import result
			 */
			StringBuffer msg = new StringBuffer();
			msg.append("The import from version ").append(this.mImportedFromVersion).append(" has affected ").append(importCount).append(" properties.\r\n\r\n");
			msg.append("Properties that have changed or have been added since version ").append(this.mImportedFromVersion).append(" are now marked with a yellow asterisk.");
			JOptionPane.showMessageDialog(this, msg, "Import Result", JOptionPane.INFORMATION_MESSAGE);
			}
		}

	/**
	 * Show selected node in the text fields. Based on whether the selected node represents a property that has been
	 * changed or added since any imported version, the layout of the window has to be adjusted accordingly,
	 * significantly changing the display of information.
	 * @param pNewNode Node to show
	 */
	private void handleNewTreeNodeSelected(ResourceBundleNodeBase pNewNode)
		{
		if (pNewNode != null)
			{
			if (pNewNode instanceof ResourceBundlePropertyNode)
				{
				ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) pNewNode;

				if (propertyNode.isChangedSinceImportedVersion())
					{
					/**
					 * Switch to the 4-part view: the original text panel moves into the inner split pane, which
					 * becomes the top component of the outer one.
					 */
					if (this.mOriginalTextPanel.getParent() != this.mInnerSplitPane)
						{
						// A Swing component has only one parent, so moving mOriginalTextPanel here
						// also takes it out of the outer pane. The parent check skips the move
						// when the 4-part view is already showing.
						this.mInnerSplitPane.setBottomComponent(this.mOriginalTextPanel);
						this.mOuterSplitPane.setTopComponent(this.mInnerSplitPane);
						}
					this.mOldOriginalTextLabel.setText("V" + this.mImportedFromVersion + " Original Text For '" + propertyNode.getmResourceKey() + "':");
					this.mOldOriginalText.setText(propertyNode.getmOldOriginalText());

					this.mOldTranslationLabel.setText("V" + this.mImportedFromVersion + " " + this.mTargetLocale.getDisplayLanguage(Locale.US) + " Custom Text For '" + propertyNode.getmResourceKey() + "':");
					this.mOldTranslation.setText(propertyNode.getmOldTranslation());
					}
				else
					{
					/**
					 * Switch back to the 2-part view.
					 */
					if (this.mOriginalTextPanel.getParent() == this.mInnerSplitPane)
						{
						// Replacing the outer top takes the panel out of mInnerSplitPane. That
						// pane then stays detached until the next switch to the 4-part view.
						this.mOuterSplitPane.setTopComponent(this.mOriginalTextPanel);
						}
					}

				/**
				 * Restore the divider positions of the current view.
				 */
				this.setDividerLocations();

				this.mOriginalTextLabel.setText("Original Text For '" + propertyNode.getmResourceKey() + "':");
				this.mOriginalText.setText(propertyNode.getmOriginalText());
				this.mTranslatedText.setText(propertyNode.getmTranslation());
				this.mTranslatedText.setEnabled(true);
				}
			else
				{
				// A folder shows no texts and disables the field, so nothing can be typed for it.
				this.mOriginalTextLabel.setText("Original Text:");
				this.mOriginalText.setText("");
				this.mTranslatedText.setText("");
				this.mTranslatedText.setEnabled(false);
				}
			}

		/**
		 * Prevent recovering old text from last node selection.
		 */
		this.mUndoManager.discardAllEdits();
		}

	private void setDividerLocations()
		{
		/**
		 * If the selected node has changed since the imported version, set the divider positions of the 4-part
		 * view, otherwise the one of the 2-part view.
		 */
		ResourceBundleNodeBase selectedNode = null;
		// Reads the current selection, so callers must update the selection before calling this.
		TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
		if (selectionPath != null)
			{
			selectedNode = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
			}

		if (selectedNode instanceof ResourceBundlePropertyNode && ((ResourceBundlePropertyNode) selectedNode).isChangedSinceImportedVersion())
			{
			this.mOuterSplitPane.setDividerLocation(this.mSpecialNodeOuterSplitPaneDividerLocation);
			this.mInnerSplitPane.setDividerLocation(this.mSpecialNodeInnerSplitPaneDividerLocation);
			this.mInnermostSplitPane.setDividerLocation(this.mSpecialNodeInnermostSplitPaneDividerLocation);
			}
		else
			{
			this.mOuterSplitPane.setDividerLocation(this.mNormalNodeDividerLocation);
			}
		}
	/**
	 * Store the edited translation permanently in the tree model.
	 * There is a validation of the translated text that compares it to the original text in several ways.
	 * @param pNode Node to store translation in
	 * @param pTranslation Text of translation (edited)
	 * @return Boolean indicating if translation has been accepted and stored
	 */
	private boolean verifyAndTransferTranslation(ResourceBundleNodeBase pNode, String pTranslation)
		{
		// Nodes that are not properties, including null, store nothing and always return true, so
		// leaving a folder is never blocked.
		if (pNode instanceof ResourceBundlePropertyNode)
			{
			ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) pNode;
			StringBuffer result = this.verifyTranslation(propertyNode, pTranslation);
			if (result != null)
				{
				// Long messages are wrapped at 100 characters for the dialog.
				result = new StringBuffer(TextFileBreaker.breakString(result.toString(), 100));
				result.append("\r\n\r\nPlease review your text and try again.");
				JOptionPane.showMessageDialog(TranslationFrame.this, result, "Validation Error", JOptionPane.ERROR_MESSAGE);

				return false;
				}

			/**
			 * Save old translation first
			 */
			propertyNode.setmTranslation(pTranslation);
			}

		/**
		 * Show results in tree model.
		 */
		this.mPropertiesTree.repaint();

		return true;
		}

	/**
	 * Find all standard and Maestro customization placeholders in a text.
	 *
	 * @param pOriText Text to search in
	 * @return Pair object with both placeholder descriptions: (1) a Vector of standard placeholders and (2) a
	 * Hashtable of customization placeholders with their parsed attributes. If at any time an error is
	 * encountered on parsing a customization placeholder's attributes, an exception will be thrown that will contain
	 * the faulty placeholder
	 * @throws PlaceholderParseException A customization placeholder has an invalid attribute list
	 */
	private Pair<Vector<String>, Hashtable<String, Hashtable<String, String>>> findPlaceholders(String pOriText)
		throws PlaceholderParseException
		{
		Vector<String> standardMergePlaceholders = null;
		Hashtable<String, Hashtable<String, String>> maestroCustomizationMergePlaceholders = null;

		/**
		 * A Maestro placeholder needs room for prefix, suffix and at least one character of name.
		 */
		int prefixLength = MAESTRO_PREFIX.length();
		// With "{{maestro:" (10 characters) and "}}" (2 characters) this is 13. The check below
		// needs at least 13 characters from i to the end of the text.
		int maestroPlaceholderMinLength = prefixLength + MAESTRO_SUFFIX.length() + 1;

		char c;
		for (int i = 0; i < pOriText.length(); i++)
			{
			c = pOriText.charAt(i);
			if (c == '{')
				{
				// Only single-digit placeholders {0} to {9} are recognised, so "{10}" is not. The
				// bound keeps i + 2 inside the text: "{0}" at i = 0 in a 3-character text passes
				// because 0 < 1.
				if (i < pOriText.length() - 2 && Character.isDigit(pOriText.charAt(i + 1)) && pOriText.charAt(i + 2) == '}')
					{
					/**
					 * Register found placeholder
					 */
					if (standardMergePlaceholders == null)
						{
						standardMergePlaceholders = new Vector<String>();
						}
					String placeholderName = pOriText.substring(i, i + 3);
					// Each name is kept once, so a placeholder used twice on one side needs to
					// appear only once on the other.
					if (!standardMergePlaceholders.contains(placeholderName))
						{
						standardMergePlaceholders.add(placeholderName);
						}

					/**
					 * Skip to next placeholder at the end of the current one..
					 */
					i += 2;
					}
				else if (i <= pOriText.length() - maestroPlaceholderMinLength)
					{
					/**
					 * Look for start of Maestro placeholder tag
					 */
					String trailingPart = pOriText.substring(i);
					// posOfSuffix is relative to i. The prefix contains no "}}", so after a prefix
					// match the first "}}" closes this tag.
					int posOfSuffix = trailingPart.indexOf(MAESTRO_SUFFIX);
					// After a match, i is advanced by posOfSuffix - 1, and the loop's i++ lands on
					// the first '}' of the suffix. For "{{maestro:x}}" at i = 0, posOfSuffix is
					// 11, so the scan resumes at 11.
					if (trailingPart.startsWith(MAESTRO_PREFIX) && posOfSuffix > -1)
						{
						if (maestroCustomizationMergePlaceholders == null)
							{
							maestroCustomizationMergePlaceholders = new Hashtable<String, Hashtable<String, String>>();
							}

						/**
						 * Find the first whitespace after the prefix.
						 */
						int posOfWhitespace = prefixLength - 1;
						// Starts at prefixLength - 1, the ':' of the prefix, which is never
						// whitespace. Without any whitespace the loop stops at
						// trailingPart.length(), which is past posOfSuffix, so the no-attributes
						// branch is taken.
						while (posOfWhitespace < trailingPart.length() && !Character.isWhitespace(trailingPart.charAt(posOfWhitespace)))
							{
							posOfWhitespace++;
							}
						if (posOfWhitespace > -1 && posOfWhitespace < posOfSuffix)
							{
							/**
							 * There is whitespace between {{maestro: and the closing
							 * }} - use everything between {{maestro: and the first whitespace
							 * as placeholder name and all the parameters as contents of the
							 * attributes hashtable.
							 */
							String placeholderName = trailingPart.substring(prefixLength, posOfWhitespace);
							// The attribute string keeps its leading whitespace and ends just
							// before "}}". For example, {{maestro:x a="1"}} gives name "x" and
							// attributes ` a="1"`.
							String attributes = trailingPart.substring(posOfWhitespace, posOfSuffix);
							try
								{
								Hashtable<String, String> parsedAttributes = AttributeParser.parseAttributes(attributes);
								// A later tag with the same name replaces the attributes stored
								// for an earlier one.
								maestroCustomizationMergePlaceholders.put(placeholderName, parsedAttributes);
								}
							catch (AttributeParseUtil.DuplicateAttributeException | AttributeParseUtil.MissingValueException | AttributeParseUtil.OpeningQuoteMissingException | AttributeParseUtil.EqualsSignMissingException | AttributeParseUtil.ClosingQuoteMissingException pE)
								{
								/**
								 * Report the faulty placeholder to the caller.
								 */
								throw new PlaceholderParseException(placeholderName, pE);
								}
							}
						else
							{
							/**
							 * There is no whitespace in the tag. In this case, we are happy with everything
							 * between {{maestro: and }} and end with an empty set of attributes.
							 */
							maestroCustomizationMergePlaceholders.put(trailingPart.substring(prefixLength, posOfSuffix), new Hashtable<String, String>());
							}
						/**
						 * Skip to the end of the Maestro placeholder tag
						 */
						i += (posOfSuffix - 1);
						}
					}
				}
			}

		// Either part is null, not empty, when the text holds no placeholder of that kind, so
		// callers test for null.
		return new Pair<Vector<String>, Hashtable<String, Hashtable<String, String>>>(standardMergePlaceholders, maestroCustomizationMergePlaceholders);
		}

	/**
	 * Signals a placeholder with an invalid attribute list.
	 * The name of the faulty placeholder is stored inside mPlaceholderName.
	 */
	private static class PlaceholderParseException extends Exception
		{
		public final String mPlaceholderName;

		public PlaceholderParseException(String pPlaceholderName, Exception pCause)
			{
			super(pCause);
			this.mPlaceholderName = pPlaceholderName;
			}
		}

	/**
	 * Verify if the custom text is consistent with the original text in terms of the
	 * merge data placeholders usage.
	 *
	 * @param pPropertyNode Node the new translation belongs to
	 * @param pTranslation Translation text to be checked
	 * @return Problems found in the translated text or null if none
	 */
	private StringBuffer verifyTranslation(ResourceBundlePropertyNode pPropertyNode, String pTranslation)
		{
		// Every returned buffer starts with this header. oriSize marks where the header ends, so
		// later checks can tell whether any problem was appended.
		StringBuffer errorMessage = new StringBuffer("The following problems were found in your text:\r\n\r\n");
		int oriSize = errorMessage.length();

		// A null text, or one equal to the stored translation, returns null without setting
		// mChanged.
		if (pTranslation != null && !pTranslation.equals(pPropertyNode.getmTranslation()))
			{
			// Set as soon as the text differs from the stored one, even if the checks below then
			// reject it.
			this.mChanged = true;
			// An empty translation skips all placeholder checks and is accepted.
			if (pTranslation.length() > 0)
				{
				/**
				 * See if field contains the same merge placeholders as the original text does.
				 */
				Pair<Vector<String>, Hashtable<String, Hashtable<String, String>>> oriPlaceholders;
				try
					{
					// A parse failure in the original text is raised as an Error rather than shown
					// in the dialog.
					oriPlaceholders = this.findPlaceholders(pPropertyNode.getmOriginalText());
					}
				catch (PlaceholderParseException pE)
					{
					/**
					 * It should never come to this, but just in case:
					 */
					throw new Error("Illegal placeholders in original text: " + Util.getStackTrace(pE.getCause()));
					}
				try
					{
					/**
					 * Find all standard and Maestro customization merge data placeholders in the to-be-checked text:
					 */
					Pair<Vector<String>, Hashtable<String, Hashtable<String, String>>> placeholders = this.findPlaceholders(pTranslation);

					/**
					 * Now compare both lists of placeholders (original text vs. translation)
					 */

					/**
					 * Check if all placeholders that have to be there are there
					 */
					if (oriPlaceholders.mFirst != null)
						{
						for (String mergePlaceholder : oriPlaceholders.mFirst)
							{
							if (placeholders.mFirst == null || !placeholders.mFirst.contains(mergePlaceholder))
								{
								// Separators go only between entries: a length above oriSize means
								// one entry is already listed.
								if (errorMessage.length() > oriSize)
									{
									errorMessage.append("\r\n");
									}
								errorMessage.append(mergePlaceholder).append(" (placeholder required but missing)");
								}
							}
						}

					/**
					 * Check if the translation contains any more placeholders than the original text does
					 */
					if (placeholders.mFirst != null)
						{
						for (String mergePlaceholder : placeholders.mFirst)
							{
							if (oriPlaceholders.mFirst == null || !oriPlaceholders.mFirst.contains(mergePlaceholder))
								{
								if (errorMessage.length() > oriSize)
									{
									errorMessage.append("\r\n");
									}
								errorMessage.append(mergePlaceholder).append(" (placeholder unknown in original text)");
								}
							}
						}

					/**
					 * Check if all Maestro customization placeholders that appear in the original text also appear in the translation.
					 * Maestro customization placeholders in the translation that do not appear in the original text are bad as well.
					 */
					if (oriPlaceholders.mSecond != null)
						{
						Iterator<String> iterator = oriPlaceholders.mSecond.keySet().iterator();
						while (iterator.hasNext())
							{
							String customizationPlaceholderName = iterator.next();
							if (placeholders.mSecond == null || !placeholders.mSecond.keySet().contains(customizationPlaceholderName))
								{
								if (errorMessage.length() > oriSize)
									{
									errorMessage.append("\r\n");
									}
								errorMessage.append(MAESTRO_PREFIX).append(customizationPlaceholderName).append(MAESTRO_SUFFIX).append(" (placeholder required but missing)");
								}
							else
								{
								/**
								 * We have both: a same-named placeholder in the translated text as well as in
								 * the original text. Now, check if both have the same attributes.
								 */
								Hashtable<String, String> parsedAttributes = placeholders.mSecond.get(customizationPlaceholderName);
								// Only attribute names are compared, so differing values under the
								// same names are accepted.
								if (!parsedAttributes.keySet().equals(oriPlaceholders.mSecond.get(customizationPlaceholderName).keySet()))
									{
									if (errorMessage.length() > oriSize)
										{
										errorMessage.append("\r\n");
										}
									errorMessage.append(MAESTRO_PREFIX).append(customizationPlaceholderName).append(MAESTRO_SUFFIX).append(" (attribute list incompatible to original placeholder)");
									}
								}
							}
						}

					if (placeholders.mSecond != null)
						{
						Iterator<String> iterator = placeholders.mSecond.keySet().iterator();
						while (iterator.hasNext())
							{
							String customMergePlaceholder = iterator.next();
							if (oriPlaceholders.mSecond == null || !oriPlaceholders.mSecond.keySet().contains(customMergePlaceholder))
								{
								if (errorMessage.length() > oriSize)
									{
									errorMessage.append("\r\n");
									}
								errorMessage.append(MAESTRO_PREFIX).append(customMergePlaceholder).append(MAESTRO_SUFFIX).append(" (placeholder unknown in original text)");
								}
							}
						}
					}
				catch (PlaceholderParseException pE)
					{
					/**
					 * A faulty placeholder has been encountered just now. Display it.
					 */
					errorMessage = new StringBuffer("Placeholder with invalid attribute list:\r\n\r\n" + MAESTRO_PREFIX + pE.mPlaceholderName + " " + ((AttributeParseUtil.ParseException) pE.getCause()).mErrorDetails.mAttributeList + MAESTRO_SUFFIX);
					}
				}

			// Only the header means no problem was found. Returning null tells callers the text is
			// accepted.
			if (errorMessage.length() == oriSize)
				{
				/**
				 * No problems found - return null
				 */
				errorMessage = null;
				}
			return errorMessage;
			}

		/**
		 * Both texts are the same - never mind
		 */
		return null;
		}

	/**
	 * Make Import Dialog visible
	 */
	private void handleImport()
		{
		boolean flag;

		/**
		 * Store the translation of the currently shown key first:
		 */
		TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
		ResourceBundleNodeBase node = null;
		if(selectionPath != null)
			{
			node = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
			}
		// If the current text fails validation, the import dialog is not opened.
		flag = this.verifyAndTransferTranslation(node, this.mTranslatedText.getText());

		if (flag)
			{
			/**
			 * Point out that existing translations are not affected by the import.
			 */
			if (this.mTranslatedText.getText().length() > 0 || this.mTreeModel.hasTranslatedProperties())
				{
				JOptionPane.showMessageDialog(this, "Note: Properties with existing translations will not be affected by the import.", "Information", JOptionPane.INFORMATION_MESSAGE);
				}

			if (this.mImportDialog == null)
				{
				// Created once and reused on later imports.
				this.mImportDialog = new ImportDialog(this);
				}
			this.mImportDialog.makeVisible();
			}
		}

	/**
	 * Store all translations permanently to the folder.
	 */
	private void handleSave()
		{
			{
			/**
			 * Verify currently shown text. If it does not verify, nothing is saved.
			 */
			boolean doSave = true;

			TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
			ResourceBundleNodeBase node = null;
			if(selectionPath != null)
				{
				node = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
				}
			if (node instanceof ResourceBundlePropertyNode)
				{
				ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) node;

				StringBuffer result = this.verifyTranslation(propertyNode, this.mTranslatedText.getText());
				if (result != null)
					{
					result = new StringBuffer(TextFileBreaker.breakString(result.toString(), 100));
					result.append("\r\n\r\nDue to the problem above, the changes have not been saved.").append("\r\nPlease review your text and try again.");
					JOptionPane.showMessageDialog(TranslationFrame.this, result, "Validation Error", JOptionPane.ERROR_MESSAGE);

					doSave = false;
					}
				else
					{
					/**
					 * Save the translated text for the current node
					 */
					propertyNode.setmTranslation(TranslationFrame.this.getTranslation());
					}
				}

			/**
			 * Now write down all the texts.
			 */
			if (doSave)
				{
				// Nothing is written when no translation has changed since the last save.
				if (this.mChanged)
					{
					try
						{
						// mChanged is cleared only after this returns. An IOException ends as an
						// Error with mChanged still set.
						this.mTreeModel.saveTranslatedKeysToFile(this.mOutputFolder, this.mTargetLocale);
						}
					catch (IOException e)
						{
						throw new Error("Unable to save: " + Util.getStackTrace(e));
						}
					this.mChanged = false;
					}
				}
			}
		}

	/**
	 * Show verification dialog and close the Translation Frame (which means to end the program)
	 */
	private void handleExit()
		{
		if (this.exitAllowed())
			{
			System.exit(0);
			}
		}

	/**
	 * Open a dialog that helps searching for a certain text or search key.
	 * The selected node is used as new starting point for the search.
	 */
	private void handleFind()
		{
		ResourceBundleNodeBase currentNode = null;
		TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
		if(selectionPath != null)
			{
			currentNode = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
			}

		if (this.mSearchDialog == null)
			{
			this.mSearchDialog = new SearchKeyDialog(this, this.mPropertiesTree);
			}
		else
			{
			// A newly created dialog does not receive currentNode. Only a reused one is pointed at
			// it.
			this.mSearchDialog.setmLastInspectedNode(currentNode);
			}

		// Find Next stays disabled until this point, so handleFindNext always finds a dialog to
		// use.
		this.mFindNext.setEnabled(true);

		this.mSearchDialog.makeVisible();
		}

	/**
	 * Continue the last search from the selected node without opening the find dialog again.
	 */
	private void handleFindNext()
		{
		ResourceBundleNodeBase currentNode = null;
		TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
		if(selectionPath != null)
			{
			currentNode = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
			}
		this.mSearchDialog.setmLastInspectedNode(currentNode);
		this.mSearchDialog.findOccurrence();
		}
	/**
	 * Display a choose-dialog if changes have to be saved. Return whether or not the action may be quit.
	 * @return Whether or not the action may proceed
	 */
	private boolean exitAllowed()
		{
		TreePath selectionPath = this.mPropertiesTree.getSelectionPath();
		// With no selection there is no text to verify, so mChanged alone decides.
		if (selectionPath == null && !this.mChanged)
			{
			return true;
			}
		if (selectionPath != null)
			{
			ResourceBundleNodeBase node = (ResourceBundleNodeBase) selectionPath.getLastPathComponent();
			if (node instanceof ResourceBundlePropertyNode)
				{
				ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) node;
				String translation = this.getTranslation();

				/**
				 * Check if there are obvious errors...
				 */
				StringBuffer result = this.verifyTranslation(propertyNode, translation);
				if (result != null)
					{
					result = new StringBuffer(TextFileBreaker.breakString(result.toString(), 100));
					result.append("\r\n\r\nDue to the problems above, the changes can not be saved.").append("\r\nDo you want to exit without saving?");
					int choice = JOptionPane.showConfirmDialog(TranslationFrame.this, result, "Validation Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
					// YES exits without saving. NO, or closing the dialog, keeps the frame open.
					return choice == JOptionPane.YES_OPTION;
					}
				else
					{
					/**
					 * Save old translation
					 */
					propertyNode.setmTranslation(translation);
					}
				}
			}
		if (!this.mChanged)
			{
			return true;
			}
		int choice = JOptionPane.showConfirmDialog(TranslationFrame.this, "Do you want to save your changes before exiting?", "Confirmation", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// OK_OPTION and YES_OPTION are both 0, so this is the "Yes" button. handleSave re-verifies
		// text that has already passed above.
		if (choice == JOptionPane.OK_OPTION)
			{
			this.handleSave();
			return true;
			}
		else if (choice == JOptionPane.NO_OPTION)
			{
			return true;
			}
		else
			{
			// Cancel, or closing the dialog, aborts the exit.
			return false;
			}
		}

	/**
	 * Convert the text shown in the Translated Text Field to
	 * a "\r\n" line-ended String.
	 */
	private String getTranslation()
		{
		StringWriter writer = new StringWriter();
		try
			{
			// write() uses the document's EndOfLineStringProperty, set to "\r\n" in prepareView,
			// so multi-line text comes out with CRLF line ends.
			this.mTranslatedText.write(writer);
			}
		catch (IOException e)
			{
			throw new Error();
			}
		return writer.toString();
		}

	/**
	 * Ask before exiting if the window is closed
	 */
	protected void processWindowEvent(WindowEvent e)
		{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			{
			if (!this.exitAllowed())
				{
				// Returning before super swallows WINDOW_CLOSING, so the frame's default close
				// operation never runs and the window stays open.
				return;
				}
			System.exit(0);
			}
		super.processWindowEvent(e);
		}

	/**
	 * Show frame on screen
	 */
	public void makeVisible()
		{
		this.mFramePanel.setVisible(true);
		this.mSplitPane.setVisible(true);
		this.mScrollPane.setVisible(true);
		this.mPropertiesTree.setVisible(true);
		this.pack();

		Rectangle screen = this.getGraphicsConfiguration().getBounds();
		// Centres the frame on the screen bounds. For example, a 1920x1080 screen and a 1024x800
		// frame give (448, 140).
		this.setLocation(screen.x + (screen.width - this.getWidth()) / 2, screen.y + (screen.height - this.getHeight()) / 2);
		this.setVisible(true);
		}

	/**
	 * Builds the UI components (IntelliJ IDEA GUI Designer layout).
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mFramePanel = new JPanel();
		mFramePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel1.setFocusable(false);
		mFramePanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		mExitButton = new JButton();
		mExitButton.setText("Exit");
		mExitButton.setActionCommand("Exit");
		panel1.add(mExitButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(70, -1), new Dimension(70, -1), null));
		mSaveButton = new JButton();
		mSaveButton.setInheritsPopupMenu(false);
		mSaveButton.setText("Save");
		mSaveButton.setLabel("Save");
		mSaveButton.setActionCommand("Save");
		panel1.add(mSaveButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(70, -1), new Dimension(70, -1), null));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		mFindKey = new JButton();
		mFindKey.setText("Find...");
		mFindKey.setEnabled(true);
		panel1.add(mFindKey, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		mFindNext = new JButton();
		mFindNext.setText("Find Next...");
		mFindNext.setEnabled(false);
		panel1.add(mFindNext, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		mImportButton = new JButton();
		mImportButton.setInheritsPopupMenu(false);
		mImportButton.setText("Import...");
		panel1.add(mImportButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		mSplitPane = new JSplitPane();
		mSplitPane.setDividerLocation(337);
		mSplitPane.setContinuousLayout(true);
		mSplitPane.setDividerSize(8);
		mSplitPane.setDoubleBuffered(false);
		mFramePanel.add(mSplitPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(1024, 768), null));
		mScrollPane = new JScrollPane();
		mScrollPane.setEnabled(true);
		mScrollPane.setAutoscrolls(true);
		mSplitPane.setLeftComponent(mScrollPane);
		mScrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		mPropertiesTree = new JTree();
		mPropertiesTree.setOpaque(true);
		mPropertiesTree.setEditable(false);
		mPropertiesTree.setShowsRootHandles(true);
		mScrollPane.setViewportView(mPropertiesTree);
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mSplitPane.setRightComponent(panel2);
		mOuterSplitPane = new JSplitPane();
		mOuterSplitPane.setDividerLocation(245);
		mOuterSplitPane.setContinuousLayout(true);
		mOuterSplitPane.setOrientation(0);
		mOuterSplitPane.setDividerSize(8);
		panel2.add(mOuterSplitPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mOuterSplitPane.setRightComponent(panel3);
		final Spacer spacer2 = new Spacer();
		panel3.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(5, -1), new Dimension(5, -1), new Dimension(5, -1)));
		mTranslatedTextLabel = new JLabel();
		mTranslatedTextLabel.setOpaque(true);
		mTranslatedTextLabel.setText("Your Custom Text:");
		mTranslatedTextLabel.setFocusable(false);
		panel3.add(mTranslatedTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JScrollPane scrollPane1 = new JScrollPane();
		panel3.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		mTranslatedText = new JTextArea();
		mTranslatedText.setLineWrap(true);
		mTranslatedText.setDoubleBuffered(true);
		mTranslatedText.setWrapStyleWord(true);
		mTranslatedText.setEnabled(false);
		scrollPane1.setViewportView(mTranslatedText);
		mInnerSplitPane = new JSplitPane();
		mInnerSplitPane.setContinuousLayout(true);
		mInnerSplitPane.setFocusTraversalPolicyProvider(true);
		mInnerSplitPane.setOrientation(0);
		mInnerSplitPane.setDividerSize(8);
		mOuterSplitPane.setLeftComponent(mInnerSplitPane);
		mOriginalTextPanel = new JPanel();
		mOriginalTextPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mInnerSplitPane.setRightComponent(mOriginalTextPanel);
		mOriginalTextLabel = new JLabel();
		mOriginalTextLabel.setText("Original Text:");
		mOriginalTextLabel.setFocusable(false);
		mOriginalTextPanel.add(mOriginalTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer3 = new Spacer();
		mOriginalTextPanel.add(spacer3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(5, -1), new Dimension(5, -1), new Dimension(5, -1)));
		final JScrollPane scrollPane2 = new JScrollPane();
		mOriginalTextPanel.add(scrollPane2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		mOriginalText = new JTextPane();
		mOriginalText.setEnabled(true);
		mOriginalText.setOpaque(false);
		mOriginalText.setFocusable(true);
		mOriginalText.setEditable(false);
		scrollPane2.setViewportView(mOriginalText);
		mInnermostSplitPane = new JSplitPane();
		mInnermostSplitPane.setContinuousLayout(true);
		mInnermostSplitPane.setOrientation(0);
		mInnermostSplitPane.setDividerSize(8);
		mInnermostSplitPane.setDoubleBuffered(true);
		mInnerSplitPane.setLeftComponent(mInnermostSplitPane);
		final JPanel panel4 = new JPanel();
		panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mInnermostSplitPane.setRightComponent(panel4);
		mOldTranslationLabel = new JLabel();
		mOldTranslationLabel.setText("Imported Custom Text:");
		panel4.add(mOldTranslationLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer4 = new Spacer();
		panel4.add(spacer4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(5, -1), new Dimension(5, -1), new Dimension(5, -1)));
		final JScrollPane scrollPane3 = new JScrollPane();
		panel4.add(scrollPane3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		mOldTranslation = new JTextPane();
		mOldTranslation.setOpaque(false);
		mOldTranslation.setEditable(false);
		scrollPane3.setViewportView(mOldTranslation);
		mOldOriginalTextPanel = new JPanel();
		mOldOriginalTextPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		mInnermostSplitPane.setLeftComponent(mOldOriginalTextPanel);
		mOldOriginalTextLabel = new JLabel();
		mOldOriginalTextLabel.setText("Old Original Text:");
		mOldOriginalTextPanel.add(mOldOriginalTextLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer5 = new Spacer();
		mOldOriginalTextPanel.add(spacer5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(5, -1), new Dimension(5, -1), new Dimension(5, -1)));
		final JScrollPane scrollPane4 = new JScrollPane();
		mOldOriginalTextPanel.add(scrollPane4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		mOldOriginalText = new JTextPane();
		mOldOriginalText.setEnabled(true);
		mOldOriginalText.setOpaque(false);
		mOldOriginalText.setEditable(false);
		scrollPane4.setViewportView(mOldOriginalText);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mFramePanel;
	}

	/**
	 * Tree cell renderer that uses different text colors and icons depending on whether a node is translated
	 * and whether it has been changed by an import.
	 */
	private static class PropertiesTreeCellRenderer
		extends DefaultTreeCellRenderer
		{
		/**
		 * Green marks translated nodes, black untranslated ones.
		 */
		private static Color sGreen = new Color(0, 128, 0);

		private ImageIcon mFolder;
		private ImageIcon mImportedFolder;
		private ImageIcon mImportedOpenFolder;
		private ImageIcon mImportedProperty;
		private ImageIcon mOpenFolder;
		private ImageIcon mTranslatedFolder;
		private ImageIcon mTranslatedImportedFolder;
		private ImageIcon mTranslatedImportedOpenFolder;
		private ImageIcon mTranslatedImportedProperty;
		private ImageIcon mTranslatedOpenFolder;
		private ImageIcon mTranslatedProperty;
		private static Icon sOldLeafIcon;

		public PropertiesTreeCellRenderer()
			{
			this.mFolder = new ImageIcon(this.getClass().getResource("images/closedFolder.gif"));
			this.mImportedFolder = new ImageIcon(this.getClass().getResource("images/importedFolder.gif"));
			this.mImportedOpenFolder = new ImageIcon(this.getClass().getResource("images/importedOpenFolder.gif"));
			this.mImportedProperty = new ImageIcon(this.getClass().getResource("images/importedProperty.gif"));
			this.mOpenFolder = new ImageIcon(this.getClass().getResource("images/openFolder.gif"));
			this.mTranslatedFolder = new ImageIcon(this.getClass().getResource("images/translatedFolder.gif"));
			this.mTranslatedImportedFolder = new ImageIcon(this.getClass().getResource("images/translatedImportedFolder.gif"));
			this.mTranslatedImportedOpenFolder = new ImageIcon(this.getClass().getResource("images/translatedImportedOpenFolder.gif"));
			this.mTranslatedImportedProperty = new ImageIcon(this.getClass().getResource("images/translatedImportedProperty.gif"));
			this.mTranslatedOpenFolder = new ImageIcon(this.getClass().getResource("images/translatedOpenFolder.gif"));
			this.mTranslatedProperty = new ImageIcon(this.getClass().getResource("images/translatedProperty.gif"));
			}

		/**
		 * Determine which text color and icons have to be shown for the node.
		 */
		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean focus)
			{
			/* Get the default leaf icon. */
			if (leaf && sOldLeafIcon == null)
				{
				// Captured from the first leaf, before any setLeafIcon call replaces it. The field
				// is static, so all renderers share it.
				PropertiesTreeCellRenderer.sOldLeafIcon = this.getLeafIcon();
				}

			ResourceBundleNodeBase node = (ResourceBundleNodeBase) value;
			if (node.isNotTranslated())
				{
				// Selected and unselected rows get the same colour, so a row's translation state
				// stays visible when it is selected.
				this.setTextNonSelectionColor(Color.black);
				this.setTextSelectionColor(Color.black);

				if (leaf)
					{
					if (node.isChangedByImport())
						{
						this.setLeafIcon(this.mImportedProperty);
						}
					else
						{
						this.setLeafIcon(PropertiesTreeCellRenderer.sOldLeafIcon);
						}
					}
				else
					{
					/**
					 * This is a folder level.
					 */
					if (node.isChangedByImport())
						{
						this.setOpenIcon(this.mImportedOpenFolder);
						this.setClosedIcon(this.mImportedFolder);
						}
					else
						{
						this.setOpenIcon(this.mOpenFolder);
						this.setClosedIcon(this.mFolder);
						}
					}
				}
			else
				{
				this.setTextNonSelectionColor(sGreen);
				this.setTextSelectionColor(sGreen);

				if (leaf)
					{
					if (node.isChangedByImport())
						{
						this.setLeafIcon(this.mTranslatedImportedProperty);
						}
					else
						{
						this.setLeafIcon(this.mTranslatedProperty);
						}
					}
				else
					{
					/**
					 * This is a folder level.
					 */
					if (node.isChangedByImport())
						{
						this.setOpenIcon(this.mTranslatedImportedOpenFolder);
						this.setClosedIcon(this.mTranslatedImportedFolder);
						}
					else
						{
						this.setOpenIcon(this.mTranslatedOpenFolder);
						this.setClosedIcon(this.mTranslatedFolder);
						}
					}
				}

			// Icons and colours must be set before this call, which reads them to build the row.
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
			}
		}
	}
