/*
 * A JSP tag that renders a clickable tree of template placeholders from a provider object kept in
 * the HTTP session, and records the placeholder names in a per-editor session vector used for
 * CodeMirror highlighting. The provider is found under a configurable session key and receives the
 * session's HostedListBase, or the ListContainer when no list is stored. prepareSession fills the
 * name vector and returns a fresh placeholder iterator. doStartTag writes one nested div block per
 * visible entry, and skips prepareSession when the page has already prepared the session.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization.ZPlaceholderTreeInfo;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class PlaceholdersTreeTag extends LUITagBase
    {
	private String mTreeProviderSessionKey;
	private String mTreeName;
	private String mTreeIdPrefix;
	private boolean mReadOnly;
	private boolean mSessionAlreadyPrepared;
	private String mPlaceholderInsertTargetCodeMirror;
	private String mPlaceholderInsertTextResourceKey;

	/**
	 * Prefix only: the real attribute key appends the CodeMirror target, so target "body" uses
	 * "PlaceholdersTreeTag#placeholderNames#body" and each editor gets its own vector.
	 */
	public static final String PLACEHOLDER_NAMES_SESSION_KEY=PlaceholdersTreeTag.class.getSimpleName()+"#placeholderNames#";

	/**
	 * Returns false when no provider is stored under the key or its iterator is empty; only the
	 * first element is probed, nothing is rendered or recorded.
	 */
	public static boolean hasPlaceholders(HttpSession session,String treeProviderSessionKey,String treeName) throws InternalServerException
		{
		PlaceholdersTreeProvider treeProvider=(PlaceholdersTreeProvider) session.getAttribute(treeProviderSessionKey);
		HostedListBase list=(HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
		ListContainer listContainer=(ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
		Iterator<ZPlaceholderTreeInfo> placeholders=(treeProvider==null) ? null : treeProvider.getPlaceholders(treeName,(list!=null) ? list : listContainer,(CustomizationStatus) session.getAttribute(CustomizationStatus.SESSION_KEY));
		return (placeholders!=null && placeholders.hasNext());
		}

	/**
	 * Requires a provider under treeProviderSessionKey, since it is dereferenced without a null
	 * check. Names are appended, never cleared, so each call for the same target adds the same
	 * names again.
	 */
	public static Iterator<ZPlaceholderTreeInfo> prepareSession(HttpSession session,String placeholderInsertTargetCodeMirror,String treeProviderSessionKey,String treeName) throws InternalServerException
		{
		PlaceholdersTreeProvider treeProvider=(PlaceholdersTreeProvider) session.getAttribute(treeProviderSessionKey);
		HostedListBase list=(HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
		ListContainer listContainer=(ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
		HostedObjectBase listOrListContainer=(list!=null) ? list : listContainer;
		// The vector is created and stored on first use, so later calls and other tags for the
		// same target share that one object.
		Vector<String> placeholderNames=(Vector<String>) session.getAttribute(PLACEHOLDER_NAMES_SESSION_KEY+placeholderInsertTargetCodeMirror);
		if(placeholderNames==null)
			{
			placeholderNames=new Vector<String>();
			session.setAttribute(PLACEHOLDER_NAMES_SESSION_KEY+placeholderInsertTargetCodeMirror,placeholderNames);
			}
		//
		// add to names vector for highlighting in CodeMirror:
		//
		Iterator<Pair<String,Boolean>> placeholdersForCodemirrorIterator=treeProvider.getPlaceholdersForCodemirror(treeName,listOrListContainer,(CustomizationStatus) session.getAttribute(CustomizationStatus.SESSION_KEY));
		while(placeholdersForCodemirrorIterator.hasNext())
			{
			Pair<String,Boolean> placeholderAndClosingTagFlag=placeholdersForCodemirrorIterator.next();
			// For name "xyz" with the closing flag set, this adds "maestro:xyz" and then
			// "/maestro:xyz".
			placeholderNames.add("maestro:"+placeholderAndClosingTagFlag.mFirst);
			if(placeholderAndClosingTagFlag.mSecond)
				{
				placeholderNames.add("/maestro:"+placeholderAndClosingTagFlag.mFirst);
				}
			}
		// A second getPlaceholders call is needed because the default getPlaceholdersForCodemirror
		// wraps and exhausts its own iterator.
		return treeProvider.getPlaceholders(treeName,listOrListContainer,(CustomizationStatus) session.getAttribute(CustomizationStatus.SESSION_KEY));
		}

	@Override
	public int doStartTag() throws JspException
		{
		try
			{
			// Normalised to "" so element ids get no literal "null" when no prefix is set.
			if(mTreeIdPrefix==null) mTreeIdPrefix="";
			HttpSession session=pageContext.getSession();
			JspWriter writer=pageContext.getOut();
			ResourceBundle bundle=LUIMain.getBundle(session);
			Iterator<ZPlaceholderTreeInfo> placeholders;
			// When the page already ran prepareSession, the same lookup is repeated here but the
			// name vector is left untouched.
			if(!mSessionAlreadyPrepared)
				{
				placeholders=prepareSession(session,mPlaceholderInsertTargetCodeMirror,mTreeProviderSessionKey,mTreeName);
				}
			else
				{
				PlaceholdersTreeProvider treeProvider=(PlaceholdersTreeProvider) session.getAttribute(mTreeProviderSessionKey);
				HostedListBase list=(HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
				ListContainer listContainer=(ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
				HostedObjectBase listOrListContainer=(list!=null) ? list : listContainer;
				placeholders=treeProvider.getPlaceholders(mTreeName,listOrListContainer,(CustomizationStatus) session.getAttribute(CustomizationStatus.SESSION_KEY));
				}
			while(placeholders.hasNext())
				{
				ZPlaceholderTreeInfo placeholderInfo=placeholders.next();
				// Hidden entries still reach the name vector via prepareSession, because the
				// default Codemirror mapping does not filter them; they are only left out of the
				// rendered tree.
				if(!placeholderInfo.mHiddenInTree)
					{
					// This is the text handed to insertPlaceholder in a JavaScript string, so the
					// name is escaped, while the visible label below writes the raw name.
					String placeholder="{{maestro:"+Util.encodeStringForJavaScript(placeholderInfo.mName)+"}}";
					//
					// check if there is a closing tag, like /maestro:xyz:
					//
					int cursorPos=0;
					if(placeholderInfo.mHasClosingCounterpart)
						{
						String closingPart="{{/maestro:"+placeholderInfo.mName+"}}";
						placeholder+="{{/maestro:"+Util.encodeStringForJavaScript(placeholderInfo.mName)+"}}";
						// A negative offset tells insertPlaceholder to move the cursor back over
						// the closing tag: for "xyz", "{{/maestro:xyz}}" has 16 characters, giving
						// -16 and a cursor between the two tags.
						cursorPos=-closingPart.length();
						}
					// Indent grows with depth: a distance of 2 gives "2.5rem".
					String inverseLevelPadding=(placeholderInfo.mDistanceToRoot+0.5)+"rem";
					String description=bundle.getString(placeholderInfo.mDescriptionKey);
					// Plain text replacement of the literal "{0}" and "{1}" tokens, not
					// MessageFormat, so other braces in the bundle text stay as they are.
					if(placeholderInfo.mDescriptionArg0!=null) description=description.replace("{0}",placeholderInfo.mDescriptionArg0);
					if(placeholderInfo.mDescriptionArg1!=null) description=description.replace("{1}",placeholderInfo.mDescriptionArg1);
					// The tree id prefix keeps element ids distinct when several trees share one
					// page.
					writer.write("<div class='optionChoice small ' style='padding-left:"+inverseLevelPadding+"; white-space:nowrap; cursor:pointer; padding-right:1rem' id='placeholderAndDescription"+mTreeIdPrefix+placeholderInfo.mElementId+"'>");
					writer.write("\t\t<div style='position:relative' class='placeholderInfoBox' onclick='showPlaceholderDescription(this)'>");
					writer.write("\t\t\t<div style='display:inline-block; padding:0.3rem; text-align:left;' id='placeholderCell"+mTreeIdPrefix+placeholderInfo.mElementId+"'");
					// Required placeholders get the emphasis class on their cell.
					if(placeholderInfo.mRequired) writer.write(" \tclass='emphasis'");
					writer.write("\t\t\t>");
					writer.write("{{maestro:");
					writer.write(placeholderInfo.mName);
					writer.write("}}");
					writer.write("\t\t\t</div>");
					// The description popup starts hidden and is shown by
					// showPlaceholderDescription on the outer box; clicking it inserts the
					// placeholder and hides it again.
					writer.write("\t\t\t<div class='hiddenPlaceholderDescriptionBox popupMenu' style='position:absolute; z-index:2; display:none; left:0; padding:0.3rem; margin-right:0.5rem; text-align:left;' id='placeholderCell"+mTreeIdPrefix+placeholderInfo.mElementId+"'");
					writer.write(" \t\t\tonclick='insertPlaceholder(\""+placeholder+"\", "+cursorPos+"); hidePlaceholderDescription()'>");
					writer.write("\t\t\t\t<div class='popupMenuItemBackground'>");
					writer.write("\t\t\t\t\t<div class='popupMenuItemForeground'>");
					writer.write(description);
					writer.write("\t\t\t\t\t</div>");
					writer.write("\t\t\t\t\t<div class='popupMenuItemForeground'>");
					// The insert hint comes from the configured resource key, with "{0}" replaced
					// by the opening placeholder only.
					writer.write(bundle.getString(mPlaceholderInsertTextResourceKey).replace("{0}","{{maestro:"+placeholderInfo.mName+"}}"));
					writer.write("\t\t\t\t\t</div>");
					writer.write("\t\t\t\t</div>");
					writer.write("\t\t\t</div>");
					writer.write("\t\t</div>");
					writer.write("</div>");
					}
				}
			return super.doStartTag();
			}
		catch(IOException ioe)
			{
			// IOException and InternalServerException are both wrapped in JspException with the
			// same message, so callers see one failure type.
			throw new JspException("Unable to write placeholders tree",ioe);
			}
		catch(InternalServerException isce)
			{
			throw new JspException("Unable to write placeholders tree",isce);
			}
		}

	public void setTreeProviderSessionKey(String treeProviderSessionKey)
		{
		mTreeProviderSessionKey=treeProviderSessionKey;
		}

	public void setTreeName(String treeName)
		{
		mTreeName=treeName;
		}

	public void setTreeIdPrefix(String treeIdPrefix)
		{
		mTreeIdPrefix=treeIdPrefix;
		}

	public boolean isReadOnly()
		{
		return mReadOnly;
		}

	public void setReadOnly(boolean readOnly)
		{
		mReadOnly=readOnly;
		}

	/**
	 * Set to true when prepareSession has already been called for this target, so the names are
	 * not appended to the vector a second time.
	 */
	public void setSessionAlreadyPrepared(boolean sessionAlreadyPrepared)
		{
		mSessionAlreadyPrepared=sessionAlreadyPrepared;
		}

	public void setPlaceholderInsertTargetCodeMirror(String placeholderInsertTargetCodeMirror)
		{
		mPlaceholderInsertTargetCodeMirror=placeholderInsertTargetCodeMirror;
		}

	public void setPlaceholderInsertTextResourceKey(String placeholderInsertTextResourceKey)
		{
		mPlaceholderInsertTextResourceKey=placeholderInsertTextResourceKey;
		}

	/**
	 * Implementations are stored in the session; getPlaceholders must return a new iterator on
	 * each call, because the tag and prepareSession call it more than once per render.
	 */
	public static interface PlaceholdersTreeProvider
	    {
		/**
		 * Returns the placeholders of the given tree. NOTE: if a name has a counterpart, like /maestro:xyz, use only "xyz" in placeholder name, like "maestro:xyz" - and tell handler how it should handle
		 * closing placeholder in the ZPlaceholderTreeInfo object, returned by supplied iterator.
		 */
		public Iterator<ZPlaceholderTreeInfo> getPlaceholders(String treeName,HostedObjectBase listOrListContainer,CustomizationStatus customizationStatus) throws InternalServerException;
		/**
		 * Maps each entry lazily to its name and closing-counterpart flag, with no filtering of
		 * hidden entries.
		 */
		public default Iterator<Pair<String,Boolean>> getPlaceholdersForCodemirror(String treeName,HostedObjectBase listOrListContainer,CustomizationStatus customizationStatus) throws InternalServerException
			{
			return new ProcessingIterator<ZPlaceholderTreeInfo,Pair<String,Boolean>>(getPlaceholders(treeName,listOrListContainer,customizationStatus),(ZPlaceholderTreeInfo placeholderTreeInfo) -> {return new Pair<String,Boolean>(placeholderTreeInfo.mName,placeholderTreeInfo.mHasClosingCounterpart);});
			}
	    }
    }
