/*
 * Prepares and performs the copy of a system template, either an expert template or a design
 * stationery, into the user's own templates in the explorer tree. prepareForCopy reads the tree
 * state from the session and the logo and language defaults from the user's preferences. It then
 * works out the source node and the target folder and wraps the source in one of two
 * SourceTemplate subclasses. refreshPreview rebuilds that source when the relevant option changed,
 * and getViewablePreviewHTML renders it. copy creates the user copy, inserts and saves its tree
 * node and records its typed number for getEditNewTemplateURL, so prepareForCopy must run before
 * the other calls and copy before getEditNewTemplateURL.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.menu.UserTemplateEditMenu;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.CustomTemplateStyles;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentViewHTMLReplacementConfig;
import com.mitevik.lui.model.transformations.ContentViewReplacementConfig;
import com.mitevik.lui.model.transformations.HTMLContentTransformerChain;
import com.mitevik.lui.model.transformations.TransformationErrorsContainer;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.SystemDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.SystemExpertTemplateNodeContent;
import com.mitevik.lui.templates.model.SystemTemplateNodeContent;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.UserContentTemplate;
import com.mitevik.lui.templates.model.ZSystemTemplateID;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;

import java.io.IOException;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CopySystemTemplateViewData extends Struts2ViewData {

	/**
	 * Evaluates to "CopySystemTemplateViewData.sessionKey", built from the simple class name.
	 */
	public static final String SESSION_KEY = CopySystemTemplateViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * Placeholder tokens that design stationery previews wrap in HTML comments, so the preview
	 * shows them as inert markup instead of link markers.
	 */
	private static final String MY_WEBSITE_URL_A_TAG_OPEN           = "{{*MyWebsiteURL aTagOpen}}";
	private static final String MY_WEBSITE_URL_A_TAG_OPEN_NOT_TRACKED = "{{*MyWebsiteURL aTagOpenNotTracked}}";
	private static final String MY_WEBSITE_URL_A_TAG_CLOSE          = "{{*MyWebsiteURL aTagClose}}";

	/** relevant for design stationeries */
	private boolean mWithLogo;
	/** relevant for expert templates */
	private String mLanguage;

	/**
	 * Chosen in prepareForCopy; if this folder is gone by the time copy runs, the copy lands in
	 * the user templates root instead.
	 */
	private String mTargetFolderNodeSeqNo;

	/**
	 * Stays null until prepareForCopy succeeds; refreshPreview, copy, getSourceTemplate and
	 * getTemplateStyles depend on it.
	 */
	private SourceTemplate mSourceTemplate;

	/**
	 * Set by copy and read by getEditNewTemplateURL, so it is null before a copy has been made.
	 */
	private TemplateCacheUtil.ZTypeAndSeqNo mTypeAndSeqNo;

	public CopySystemTemplateViewData(
			ResourceBundle pBundle
			) {
		super(pBundle);
	}

	public void prepareForCopy(
			String targetFolderNodeSeqNo,
			String templateNodeSeqNo,
			User currentUser,
			HttpSession session) throws InvalidUsageException, InternalServerException {

		// The explorer tree state kept in the session supplies the selected node, the marked node
		// and the tree itself.
		ExplorerTreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);

		//initialize "with logo" setting
		PreferencesUser preferences = PreferencesUser.getPreferences(currentUser, session);
		// false and "en" are passed to the preference lookups as the values to fall back on; the
		// cast unboxes the logo setting.
		mWithLogo = (boolean) preferences.getDefaultEntry(PreferencesUser.Key.DISPLAY__SHOW_LOGO, false);
		//expert templates language
		mLanguage = preferences.getDefaultEntry(PreferencesUser.Key.DISPLAY__EXPERT_TEMPLATE_LANGUAGE, "en");

		SystemTemplateNodeContent sourceTemplateNodeContent;
		//fix node content, just for case
		TreeViewNodeContent nodeContent = state.getmSelectedNode().getmNodeContent();
		// Three cases: with no target folder the selected node is copied into the user templates
		// root; with both numbers the given template goes into the given folder; with only a
		// folder the marked node is the source. A non-system-template node fails the cast, and a
		// missing node throws NodeNotFoundException; both become InvalidUsageException.
		try {
			if (targetFolderNodeSeqNo == null) {
				//source template is taken from selected node, target folder is the user templates root
				targetFolderNodeSeqNo = ((ExplorerTree) state.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES);
				sourceTemplateNodeContent = (SystemTemplateNodeContent) nodeContent;
			} else if (templateNodeSeqNo != null) {
				//both source template and target folder are explicitly given
				sourceTemplateNodeContent = (SystemTemplateNodeContent) state.getmTree().getNodeContent(templateNodeSeqNo);
			} else {
				//source template is taken from marked node, target folder is given explicitly
				sourceTemplateNodeContent = (SystemTemplateNodeContent) state.getmTree().getNodeContent(state.getmMarkedNode().mNodeSeqNo);
			}
		} catch (ClassCastException | TreeViewTree.NodeNotFoundException e) {
			//system templates must be selected for copy
			throw new InvalidUsageException();
		}

		// Stored only after the source node resolved, but mWithLogo and mLanguage were already
		// updated above even if this method then throws.
		mTargetFolderNodeSeqNo = targetFolderNodeSeqNo;

		// Expert templates are tested first; any other kind of system template node content is
		// rejected as invalid usage.
		if (sourceTemplateNodeContent instanceof SystemExpertTemplateNodeContent) {
			SystemExpertTemplateNodeContent expertNodeContent = (SystemExpertTemplateNodeContent) sourceTemplateNodeContent;
			mSourceTemplate = new SourceExpertTemplate(expertNodeContent.getSystemTemplateID(), currentUser, mLanguage);
		} else if (sourceTemplateNodeContent instanceof SystemDesignStationeryNodeContent) {
			SystemDesignStationeryNodeContent stationeryNodeContent = (SystemDesignStationeryNodeContent) sourceTemplateNodeContent;
			mSourceTemplate = new SourceDesignTemplate(stationeryNodeContent.getmStationeryID(), currentUser, mWithLogo);
		} else {
			throw new InvalidUsageException();
		}
	}

	/**
	 * Immediately after the copy was created, we should initiate editing of the new template.
	 */
	public String getEditNewTemplateURL() {
		// Needs mTypeAndSeqNo, which copy sets, so call this only after copy.
		return UserTemplateEditMenu.getSelectForEditAction(mTypeAndSeqNo);
	}

	public void copy(User currentUser, HttpSession session) throws InvalidUsageException, InternalServerException {

		// try-with-resources leaves the gatekeeper again when the block ends, including when an
		// exception is thrown.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {

			TreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);

			PreferencesUser preferences = PreferencesUser.getPreferences(currentUser, session);

			// Each subclass also writes its current option (language or logo) back to the
			// preferences as the new default here.
			UserContentTemplate templateCopy = mSourceTemplate.createCopy(currentUser, preferences, mBundle);

			// Recorded before the node is placed, so it is set even if the tree steps below fail.
			mTypeAndSeqNo = templateCopy.getTypedSeqNo();

			try {
				ExplorerTree tree = (ExplorerTree)state.getmTree();
				TreeViewNodeContent nodeContent = templateCopy.createTreeViewNodeContent();
				String copyNodeSeqNo;
				// Tries the folder the user chose first and falls back to the user templates root
				// only on NodeNotFoundException.
				try {
					//first try to place copy into the directory chosen by a user
					copyNodeSeqNo = tree.createNode(mTargetFolderNodeSeqNo, nodeContent);
				} catch (TreeViewTree.NodeNotFoundException nnfe) {
					//the chosen folder does not exist anymore
					//thus we place copy into the user templates root folder instead
					copyNodeSeqNo = tree.createNode(tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES), nodeContent);
				}
				// The new node is selected and prepared for display before the tree is saved for
				// the user.
				state.selectNode(copyNodeSeqNo);
				((ExplorerTree.ExplorerTreeViewNodeContent)nodeContent).prepareNodeForView(session);
				tree.saveForUser(currentUser, copyNodeSeqNo);
			} catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException shouldNotHappenException) {
				// Tree exceptions from these steps are turned into an unchecked Error instead of
				// being declared by copy.
				throw new Error("Should not happen");
			}

			// Logs the new template against the session once the tree has been updated.
			LUIMain.sLogger.logSessionActivity(session, templateCopy, "Copy of system template created");

		}

	}

	public SourceTemplate getSourceTemplate() {
		return mSourceTemplate;
	}

	/**
	 * Passes both current settings; an expert source rebuilds only on a language change and a
	 * design source only on a logo change.
	 */
	public void refreshPreview(User currentUser) throws InternalServerException, InvalidUsageException {

		mSourceTemplate.refreshPreviewHTMLCode(currentUser, mWithLogo, mLanguage);

	}

	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * A new language takes effect in the preview only on the next refreshPreview call.
	 */
	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}

	public boolean isWithLogo() {
		return mWithLogo;
	}

	/**
	 * A new logo option takes effect in the preview only on the next refreshPreview call.
	 */
	public void setWithLogo(boolean mWithLogo) {
		this.mWithLogo = mWithLogo;
	}

	/**
	 * The source holds AdvancedTemplateStyles, which is returned here under the
	 * CustomTemplateStyles type.
	 */
	public CustomTemplateStyles getTemplateStyles() {
		return mSourceTemplate.getTemplateStyles();
	}

	/**
	 * Shared preview state for both kinds of source; the subclass init methods fill these fields
	 * and refill them when an option changes.
	 */
	public static abstract class SourceTemplate {

		protected HTMLContentEditMode mEditMode;

		protected AdvancedTemplateStyles mTemplateStyles;

		protected String mName;
		/** HTML code shown in the preview pane */
		protected String mPreviewHTMLCode;
		/**
		 * The master HTML Page object. It contains the HTML Code, as well as all binary content, available
		 * for the user
		 */
		protected HTMLPage mHTMLPage;
		/**
		 * The drop-in flag and tags are passed into the replacement config when the preview is
		 * rendered.
		 */
		protected boolean mUseDropIns;
		protected String mDropInOpeningTag;
		protected String mDropInClosingTag;
		/** null for design stationeries */
		protected TemplateSource mTemplateSource;
		/** charset of the HTML code */
		protected String mCharset;

		protected SourceTemplate(HTMLContentEditMode pEditMode) {
			mEditMode = pEditMode;
		}

		public abstract void refreshPreviewHTMLCode(User currentUser, boolean withLogo, String language) throws InternalServerException, InvalidUsageException;

		public abstract UserContentTemplate createCopy(User currentUser, PreferencesUser preferences, ResourceBundle bundle) throws InternalServerException;

		/**
		 * Gets the preview HTML code transformed for display, with contenteditable attributes removed.
		 */
		public String getViewablePreviewHTML(
				HttpServletRequest pRequest,
				HttpServletResponse pResponse) throws InvalidUsageException, InternalServerException {

			// The editing-template flag and web fonts come from mTemplateSource, so they are set
			// only for expert templates; design stationeries pass false and null.
			ContentViewHTMLReplacementConfig cHTMLRC = new ContentViewHTMLReplacementConfig(
					mUseDropIns,
					mDropInOpeningTag,
					mDropInClosingTag,
					false,
					pRequest,
					pResponse,
					ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION,
					null,
					HTMLPageServlet.BinarySource.COPY_SYSTEM_TEMPLATE_PREVIEW,
					mTemplateSource,
					mTemplateSource != null, //editing template
					false,
					null,
					TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
					null,
					false,
					false,
					null,
					mHTMLPage,
					null,
					null,
					mCharset,
					null,
					mEditMode,
					true,
					true,
					(mTemplateSource != null)
							? mTemplateSource.getmWebFonts()
							: null,
					null);

			// The lambda ignores its argument and always supplies mPreviewHTMLCode, so the chain
			// transforms the prepared preview text, not the page's raw HTML.
			String viewableHTML = new HTMLContentTransformerChain(pBin -> mPreviewHTMLCode).transform(
					cHTMLRC,
					new TransformationErrorsContainer(),
					false);

			// Both quote styles are removed; for example <div contenteditable="true"> becomes <div
			// >. Other spellings, such as an unquoted value, are left in place.
			StringBuilder builder = new StringBuilder(viewableHTML);

			//remove contenteditable attributes from the preview
			Util.replaceStringBuilder(
					builder,
					"contenteditable=\"true\"",
					"");

			Util.replaceStringBuilder(
					builder,
					"contenteditable='true'",
					"");

			return builder.toString();
		}

		public HTMLContentEditMode getEditMode() {
			return mEditMode;
		}

		public String getName() {
			return mName;
		}

		public AdvancedTemplateStyles getTemplateStyles() {
			return mTemplateStyles;
		}

		/**
		 * True when the styles report any colour the user can customise.
		 */
		public boolean isAdvancedColorsUsed() {
			return mTemplateStyles.hasAnyCustomizableColors();
		}

		/**
		 * A border type is in use whenever the styles hold a non-null main area border type.
		 */
		public boolean isBorderTypeUsed() {
			return (mTemplateStyles.getMainAreaBorderType() != null);
		}

		/**
		 * Binaries such as images are looked up by media ID in the master page of the current
		 * language or logo variant.
		 */
		public HTMLBinary getBinary(String mediaID) {
			return mHTMLPage.getBinary(mediaID);
		}

	}

	/**
	 * Source backed by a cached system template; its HTML page, template source and styles depend
	 * on the selected language.
	 */
	public static class SourceExpertTemplate extends SourceTemplate {

		private SystemTemplate mSystemTemplate;

		private String mLanguage;

		/**
		 * Name, drop-in settings and charset are the same in every language and are set once; the
		 * language-dependent fields follow.
		 */
		private SourceExpertTemplate(ZSystemTemplateID systemTemplateID, User currentUser, String language) throws InternalServerException {
			super(HTMLContentEditMode.TEMPLATE);

			mSystemTemplate = TemplateCache.getSystemTemplate(systemTemplateID);

			mName = mSystemTemplate.getmName();
			mUseDropIns = mSystemTemplate.ismUseDropIns();
			mDropInOpeningTag = mSystemTemplate.getmOpeningTag();
			mDropInClosingTag = mSystemTemplate.getmClosingTag();
			mCharset = mSystemTemplate.getmTemplateCharset();

			initForSelectedLanguage(language, currentUser);
		}

		/**
		 * The preview is the page's HTML code unchanged. The styles get the user's font list with
		 * the template's web fonts added where they are not already present.
		 */
		private void initForSelectedLanguage(String language, User currentUser) {
			mLanguage = language;

			mTemplateSource = mSystemTemplate.getTemplateSource(mLanguage);
			mHTMLPage = mSystemTemplate.getHTMLPage(mLanguage);
			mPreviewHTMLCode = mHTMLPage.getmHTMLCode();

			mTemplateStyles = new AdvancedTemplateStyles(mHTMLPage.getmHTMLCode(), FontList.get(currentUser).addAllNotPresent(mTemplateSource.getmWebFonts()));
		}

		@Override
		public void refreshPreviewHTMLCode(User currentUser, boolean withLogo, String language) {

			// A different language rebuilds everything language-dependent; the withLogo argument
			// is ignored for expert templates.
			if (!mLanguage.equals(language)) {
				initForSelectedLanguage(language, currentUser);
			}

		}

		@Override
		public UserTemplate createCopy(User currentUser, PreferencesUser preferences, ResourceBundle bundle) throws InternalServerException {

			// Saves the chosen language as the default, so the next prepareForCopy starts with it.
			preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__EXPERT_TEMPLATE_LANGUAGE, mLanguage);

			return TemplateCacheUtil.copySystemTemplate(
					mSystemTemplate,
					mLanguage,
					mTemplateStyles,
					currentUser,
					bundle);
		}

		/**
		 * Languages the system template offers, for choosing before refreshPreview.
		 */
		public Collection<String> getAvailableLanguages() {
			return mSystemTemplate.getAvailableLanguages();
		}

	}

	/**
	 * Source backed by a system design stationery, which exists with and without a logo.
	 */
	public static class SourceDesignTemplate extends SourceTemplate {

		/**
		 * Kept so the stationery can be fetched again when the logo option changes.
		 */
		private final String mID;

		private DesignStationery mDesignStationery;

		private boolean mWithLogo;

		private SourceDesignTemplate(String designStationeryID, User currentUser, boolean withLogo) throws InternalServerException {
			super(HTMLContentEditMode.DESIGN_STATIONERY);

			mID = designStationeryID;
			mTemplateSource = null; //no template sources for design stationeries

			initForSelectedLogoOption(currentUser, withLogo);
		}

		/**
		 * Fetches the variant matching the logo option and reloads every field that depends on it.
		 */
		private void initForSelectedLogoOption(User currentUser, boolean withLogo) throws InternalServerException {
			mWithLogo = withLogo;
			mDesignStationery = DesignStationeryCache.getSystemDesignStationery(mID, mWithLogo);

			mName = mDesignStationery.getmName();
			mHTMLPage = mDesignStationery.getmHTMLPage();
			mUseDropIns = mDesignStationery.ismUseDropIns();
			mDropInOpeningTag = mDesignStationery.getmDropInOpeningTag();
			mDropInClosingTag = mDesignStationery.getmDropInClosingTag();
			mCharset = mDesignStationery.getmCharset();

			try {
				// An IOException while resolving the logo becomes an InternalServerException.
				mDesignStationery.resolveLogo(currentUser);
			} catch (IOException e) {
				throw new InternalServerException("Error reading template source");
			}

			// Works on a copy for the preview only; for example {{*MyWebsiteURL aTagClose}}
			// becomes <!--{{*MyWebsiteURL aTagClose}}-->, while the page's own code stays as it
			// was.
			StringBuilder htmlCode = new StringBuilder(mHTMLPage.getmHTMLCode());

			//comment out the website link placeholders in the preview
			Util.replaceStringBuilder(
					htmlCode,
					MY_WEBSITE_URL_A_TAG_OPEN,
					"<!--" + MY_WEBSITE_URL_A_TAG_OPEN + "-->"
					);

			Util.replaceStringBuilder(
					htmlCode,
					MY_WEBSITE_URL_A_TAG_OPEN_NOT_TRACKED,
					"<!--" + MY_WEBSITE_URL_A_TAG_OPEN_NOT_TRACKED + "-->"
					);

			Util.replaceStringBuilder(
					htmlCode,
					MY_WEBSITE_URL_A_TAG_CLOSE,
					"<!--" + MY_WEBSITE_URL_A_TAG_CLOSE + "-->"
					);

			//for the preview we replace tips with Lorem Ipsum texts
			UserTemplateToSystemTemplateViewData.replaceTipsWithLoremIpsum(htmlCode);

			// Holds the commented-out placeholders and the lorem ipsum texts in place of tips; the
			// page itself is not changed.
			mPreviewHTMLCode = htmlCode.toString();

			// Styles come from the page's original HTML code, not from the altered preview text.
			mTemplateStyles = new AdvancedTemplateStyles(mHTMLPage.getmHTMLCode(), FontList.get(currentUser).addAllNotPresent(mDesignStationery.getmWebFonts()));
		}

		@Override
		public void refreshPreviewHTMLCode(User currentUser, boolean withLogo, String language) throws InternalServerException {

			// Rebuilds only when the logo option changed; the language argument does not apply to
			// stationeries.
			if (mWithLogo != withLogo) {
				initForSelectedLogoOption(currentUser, withLogo);
			}

		}

		@Override
		public UserDesignStationery createCopy(User currentUser, PreferencesUser preferences, ResourceBundle bundle) throws InternalServerException {

			// Saves the logo choice as the default for the next prepareForCopy.
			preferences.putDefaultEntry(PreferencesUser.Key.DISPLAY__SHOW_LOGO, mWithLogo);

			return TemplateCacheUtil.copySystemStationery(
					mDesignStationery,
					mTemplateStyles,
					currentUser,
					bundle);
		}

	}

}
