/*
 * Holds one member-area layout customization: layout parts keyed by template, message page, error
 * group and error type, each kept per customization version (EDIT, PRODUCTION and
 * PRODUCTION_BACKUP are the ones used here), plus per-version notification mail and error display
 * templates, page and mail styles, and a table of hosted image objects. Editing methods write the
 * EDIT version and keep transient per-group dirty caches in step, while deploy methods compare
 * EDIT with PRODUCTION, copy across and drop backups. Changes in the owning container's structure
 * mark affected layouts incompatible, and reset methods later remove them and schedule an
 * asynchronous store of the container. Static helpers pick templates and content placeholders for
 * subscriber pages and merge page content into them, while createFromOld and convertToV47 migrate
 * older stored models.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.model.ContentPlaceholder;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.hosted.model.HostedObjectChangeType;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.CustomizableLayoutParts;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.SubscriberMessageGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.HostedImagePlaceholderOccurrenceIterator;
import com.mitevik.lui.model.HostedImagePlaceholderOccurrenceIterator.ZImagePlaceholderOccurrence;
import com.mitevik.lui.model.HostedImagesView;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * Member Area layout customization - IT030 version.
 */
public class MemberAreaLayoutCustomization extends LayoutCustomization<PageLayout>
{
	/**
	 * Fixed stream identifier for Java serialization; changing it makes previously stored
	 * customizations unreadable by readObject.
	 */
	private static final long serialVersionUID = -8675018724076624561L;

	/**
	 * Error header and footer HTML elements are converted to a single error group title
	 * during conversion to v4.7.
	 * 
	 * @deprecated Use {@link #mErrorGroupTitles} instead.
	 */
	@Deprecated
	private final CustomizableLayoutParts<SubscriberInputErrorGroup> mErrorHeadersAndFooters =
		new CustomizableLayoutParts<>();

	/**
	 * Customized templates per TemplateKey and customization version; the CONTAINER_TEMPLATE entry
	 * is paired with the page styles held in mStyles, so methods that set, copy or remove it also
	 * touch those styles.
	 */
	private CustomizableLayoutParts<TemplateKey> mTemplates = new CustomizableLayoutParts<TemplateKey>();
	/**
	 * Customized message pages per SubscriberMessagePageType and version; convertToV47 moves
	 * deprecated keys onto their replacements here.
	 */
	private CustomizableLayoutParts<SubscriberMessagePageType> mMessages =
		new CustomizableLayoutParts<SubscriberMessagePageType>();
	/**
	 * Customized error group titles per error group and version; after conversion these replace
	 * the deprecated header/footer parts.
	 */
	private CustomizableLayoutParts<SubscriberInputErrorGroup> mErrorGroupTitles =
		new CustomizableLayoutParts<SubscriberInputErrorGroup>();
	/**
	 * Customized error texts per error type and version; each type belongs to one error group
	 * through its mErrorGroup field, which the setters use to update the group cache.
	 */
	private CustomizableLayoutParts<SubscriberInputErrorType> mErrorTexts =
		new CustomizableLayoutParts<SubscriberInputErrorType>();

	/**
	 * Cached per-group dirty state for error groups; transient, so readObject and
	 * copyDraftFromOther create a fresh, empty cache and the state is recomputed on demand by
	 * isErrorGroupDirty.
	 */
	private transient StateCache<SubscriberInputErrorGroup> mErrorGroupStateCache =
		new StateCache<SubscriberInputErrorGroup>();

	/**
	 * Cached per-group state for message groups, maintained by the message setters and deploy
	 * code; like the error cache it is rebuilt empty after deserialization.
	 */
	private transient StateCache<SubscriberMessageGroup> mMessageGroupStateCache =
		new StateCache<SubscriberMessageGroup>();

	/**
	 * Notification mail header/footer template per customization version; a missing key means the
	 * version is not customized, and objects stored before this field existed get an empty map in
	 * readObject.
	 */
	private EnumMap<CustomizationVersion, NotificationMailTemplate> mNotificationMailTemplates =
		new EnumMap<>(CustomizationVersion.class);

	/**
	 * Error display template per customization version; convertToV47 discards all entries, and
	 * isErrorDisplayTemplateCustomized tests key presence rather than a non-null value.
	 */
	private EnumMap<CustomizationVersion, ErrorDisplayTemplate> mErrorDisplayTemplates =
		new EnumMap<>(CustomizationVersion.class);

	/**
	 * Owning list container, used for logging, for the default layout version and for scheduled
	 * stores; it is transient, so it is null after deserialization or createFromOld until
	 * initAfterContainerLoad sets it.
	 */
	private transient ListContainer mMyListContainer;

	/**
	 * Image id to persistent image object; volatile so unsynchronized readers see the latest table
	 * reference, and the table is always a private copy made in setmImages.
	 */
	private volatile Hashtable<String, PersistentLargeObject> mImages; // May be null
	
	/**
	 * Fonts, web fonts and colors for pages and notification mails, per version; readObject
	 * derives it from older data when deserialization leaves it null.
	 */
	@NotNull
	private CustomizationStyles mStyles = new CustomizationStyles();

	/**
	 * Leaves every customized part empty through the field initializers; createFromOld passes null
	 * here and the container is set later.
	 */
	public MemberAreaLayoutCustomization(ListContainer pOwnerContainer)
	{
		this.mMyListContainer = pOwnerContainer;
	}

	/**
	 * Copy constructor - clones all customized parts of the other customization.
	 */
	public MemberAreaLayoutCustomization(
		@NotNull ListContainer pOwnerContainer,
		@NotNull MemberAreaLayoutCustomization pOther)
		throws InternalServerException
	{
		// Shared parts are copied by the base class; the parts below are cloned so edits to either
		// customization do not affect the other.
		super(pOther);
		this.mMyListContainer = pOwnerContainer;
		this.mTemplates = pOther.mTemplates.clone();
		this.mMessages = pOther.mMessages.clone();
		this.mErrorGroupTitles = pOther.mErrorGroupTitles.clone();
		this.mErrorTexts = pOther.mErrorTexts.clone();
		// Dirty caches are not copied: fresh caches recompute their state from the cloned parts on
		// first use.
		this.mErrorGroupStateCache = new StateCache<SubscriberInputErrorGroup>();
		this.mMessageGroupStateCache = new StateCache<SubscriberMessageGroup>();
		this.mNotificationMailTemplates = new EnumMap<>(CustomizationVersion.class);
		this.mErrorDisplayTemplates = new EnumMap<>(CustomizationVersion.class);
		// Copies each version present in the other customization, cloning template objects so the
		// two customizations never share a mutable template.
		for (CustomizationVersion cv : CustomizationVersion.values())
		{
			NotificationMailTemplate nmt = pOther.mNotificationMailTemplates.get(cv);
			if (nmt != null)
			{
				this.mNotificationMailTemplates.put(cv, (NotificationMailTemplate)nmt.clone());
			}
			ErrorDisplayTemplate edt = pOther.mErrorDisplayTemplates.get(cv);
			if (edt != null)
			{
				this.mErrorDisplayTemplates.put(cv, (ErrorDisplayTemplate)edt.clone());
			}
		}
		this.mStyles = pOther.mStyles.clone();
		// Goes through setmImages so this copy locks its own persistent reference on every shared
		// image object; the table itself is also copied rather than shared.
		this.setmImages(pOther.mImages);
	}

	/**
	 * Collects every object that may hold hosted image references: the base class's parts first,
	 * then each customized template, message, error group title and error text, plus the mail and
	 * error display templates of all three versions.
	 */
	@Override
	public void addHostedImageReferenceHolders(@NotNull HostedImageReferenceHolder.VectorBase pVector)
	{
		super.addHostedImageReferenceHolders(pVector);
		
		// Each layout part entry is cast to CustomizableLayoutObject and asked to add its own
		// holders, so nested content contributes its references too.
		for (Map.Entry<?, ?> e : this.mTemplates.entrySet())
		{
			((CustomizableLayoutObject)e.getValue()).addHostedImageReferenceHolders(pVector);
		}
		for (Map.Entry<?, ?> e : this.mMessages.entrySet())
		{
			((CustomizableLayoutObject)e.getValue()).addHostedImageReferenceHolders(pVector);
		}
		// The mail and error display templates are added as holders themselves, one per version,
		// straight from their maps.
		pVector.add(this.mNotificationMailTemplates.get(CustomizationVersion.EDIT));
		pVector.add(this.mNotificationMailTemplates.get(CustomizationVersion.PRODUCTION));
		pVector.add(this.mNotificationMailTemplates.get(CustomizationVersion.PRODUCTION_BACKUP));
		pVector.add(this.mErrorDisplayTemplates.get(CustomizationVersion.EDIT));
		pVector.add(this.mErrorDisplayTemplates.get(CustomizationVersion.PRODUCTION));
		pVector.add(this.mErrorDisplayTemplates.get(CustomizationVersion.PRODUCTION_BACKUP));
		for (Map.Entry<?, ?> e : this.mErrorGroupTitles.entrySet())
		{
			((CustomizableLayoutObject)e.getValue()).addHostedImageReferenceHolders(pVector);
		}
		for (Map.Entry<?, ?> e : this.mErrorTexts.entrySet())
		{
			((CustomizableLayoutObject)e.getValue()).addHostedImageReferenceHolders(pVector);
		}
	}
	
	/**
	 * Returns null both when this customization has no image table and when the id is not in it.
	 */
	@SuppressWarnings("null")
	public PersistentLargeObject getImage(String pImageID)
	{
		return (this.mImages == null) ? null : this.mImages.get(pImageID);
	}
	
	/**
	 * Returns the live table, not a copy; callers changing it bypass the reference locking that
	 * setmImages performs.
	 */
	public Hashtable<String, PersistentLargeObject> getmImages()
	{
		return this.mImages;
	}
	
	/**
	 * Lets the image view release references to images no longer needed by the given holder, then
	 * drops the table when nothing remains so later calls take the no-images fast path.
	 */
	public void releasePersistentRefsToUnnecessaryImagePLOs(@NotNull HostedImageReferenceHolder pMustNotBeNull)
		throws InternalServerException
	{
		if (this.mImages != null)
		{
			HostedImagesView.releaseRefsToUnnecessaryImagePLOs(
				this.mImages,
				false,
				pMustNotBeNull,
				null,
				HostedImageServlet.ImageType.SUBSCRIBER_PAGE_EDIT_IMAGE,
				null);
			// An empty table is replaced by null because the other methods test only for null to
			// detect a context without images.
			if (this.mImages.isEmpty())
			{
				this.mImages = null;
			}
		}
	}
	
	/**
	 * Replaces the image table, keeping persistent reference counts balanced: every new image is
	 * locked once and every old image released once.
	 */
	public synchronized void setmImages(Hashtable<String, PersistentLargeObject> pNewImages)
		throws InternalServerException
	{
		// Locking the new images before releasing the old ones means an image present in both sets
		// never has its reference released before it is locked again, which matters when the other
		// customization shares image objects with this one.
		try
		{
			if (pNewImages != null)
			{
				for (PersistentLargeObject p : pNewImages.values())
				{
					p.lockPersistentRef();
				}
			}
			if (this.mImages != null)
			{
				for (PersistentLargeObject p : this.mImages.values())
				{
					p.releasePersistentRef(LUIMain.sLogger);
				}
			}
			if (pNewImages == null)
			{
				this.mImages = null;
			}
			else
			{
				// Copies the entries into a fresh table so later changes to the caller's table do
				// not alter this customization's images or its locked references.
				this.mImages = new Hashtable<>();
				this.mImages.putAll(pNewImages);
			}
		}
		catch (ZXObjectStoreException e)
		{
			// A lock or release failure part way through leaves the old table in place with some
			// references already changed; the store exception is wrapped for the caller.
			throw new InternalServerException("Unable to lock/release persistent image refs", e);
		}
	}
	
	/**
	 * Releases the persistent refs of this customization to its linked in images.
	 */
	public void releaseImageRefs()
		throws InternalServerException
	{
		try
		{
			if (this.mImages != null)
			{
				for (PersistentLargeObject p : this.mImages.values())
				{
					p.releasePersistentRef(LUIMain.sLogger);
				}
			}
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to release persistent image refs", e);
		}
	}
	
	/**
	 * Releases the persistent refs of all customized notification mails to their linked in attachments.
	 */
	public void releaseNotificationMailAttachmentRefs()
		throws InternalServerException
	{
		try
		{
			if (this.mMailContents != null)
			{
				for (Iterator<NotificationMailType> ite = this.mMailContents.getKeys(); ite.hasNext();)
				{
					NotificationMailType t = ite.next();
					for (CustomizationVersion cv : CustomizationVersion.values())
					{
						NotificationMailContent mc =
							(NotificationMailContent)this.mMailContents.getLayoutVersion(t, cv);
						if (mc != null)
						{
							mc.releasePersistentAttachmentRefs();
						}
					} // For each customization version
				} // For each mail type
			} // If we have any mail customization
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to release persistent hosted attachment refs", e);
		}
	}

	/**
	 * Prepares HTML code for view, i.e. displaying in a user's browser.
	 * 
	 * @param pHostedImagesURLPrefix Base URL to create actual URLs to stream image data to browser
	 * @param pHTML String builder in which hosted image placeholders are contained, which will be replaced
	 *              by actual URLs referencing the hosted image servlet / PLO images.
	 * @param pImageServletURLTrailer Tail for image servlet URL
	 */
	public void prepareHTMLWithImagePlaceholdersForView(
		String pHostedImagesURLPrefix,
		StringBuilder pHTML,
		String pImageServletURLTrailer,
		@Nullable String pTicket)
	{
		// Without an image table placeholders are left untouched in the builder.
		if (this.mImages == null)
		{
			// No images in this context
			return;
		}
		
		// Running difference between edited and original length, needed because the iterator scans
		// a snapshot string taken before any replacement.
		int offset = 0;
		
		// The iterator gets a copy of the HTML, so its start and end positions always refer to the
		// unedited text.
		HostedImagePlaceholderOccurrenceIterator ite = new HostedImagePlaceholderOccurrenceIterator(pHTML.toString());
		
		while (ite.hasNext())
		{
			ZImagePlaceholderOccurrence o = ite.next();
		
			PersistentLargeObject imgPLO = this.mImages.get(o.mImageId);

			String s;
			if (imgPLO == null)
			{
				// No PLO -> broken image link
				s = pHostedImagesURLPrefix;
			}
			else
			{
				s = HostedImageServlet.getImageUrlForPreview(
					pHostedImagesURLPrefix,
					o.mImageId,
					HostedImageServlet.getFileNameFromImagePLO(imgPLO),
					HostedImageServlet.ImageType.SUBSCRIBER_PAGE_IMAGE,
					pTicket);
				// The caller's trailer is appended as one more query parameter after the servlet's
				// own URL.
				s += ('&' + pImageServletURLTrailer);
			}
			
			// Example: if an earlier placeholder spanning 24 characters became a 60-character URL,
			// offset is 36 and an occurrence found at original position 100 is replaced starting
			// at 136.
			pHTML.replace(
				o.mStartPosition + offset,
				o.mEndPosition + offset,
				s);
				
			// Positions from the iterator refer to the original HTML, so track the length difference
			offset +=
				(s.length() - ("L-Soft.Hosted.Image:".length() + o.mImageId.length()));
		}
	}
	
	/**
	 * Prepares HTML code for view, i.e. displaying in a user's browser, for usage within a JSP page which
	 * writes directly to a JspWriter stream.
	 * 
	 * @param pHostedImagesURLPrefix Base URL to create actual URLs to stream image data to browser
	 * @param pHTML HTML in which hosted image placeholders are contained, which will be replaced
	 *              by actual URLs referencing the hosted image servlet / PLO images.
	 * @param pImageServletURLTrailer Tail for image servlet URL
	 * @param pJW Writer into which we will stream output HTML (with all image placeholders replaced
	 *            by actual image references)
	 */
	public void prepareHTMLWithImagePlaceholdersForJspStream(
		String pHostedImagesURLPrefix,
		String pHTML,
		String pImageServletURLTrailer,
		JspWriter pJW,
		@Nullable String pTicket)
		throws IOException
	{
		// With no image table the HTML is written unchanged, including any placeholders.
		if (this.mImages == null)
		{
			// No images in this context
			// Simply write out HTML as-it-is
			pJW.write(pHTML);
			return;
		}
		
		// prevO marks where the previous placeholder ended; null means copying starts at position
		// zero.
		ZImagePlaceholderOccurrence prevO = null;
		HostedImagePlaceholderOccurrenceIterator ite = new HostedImagePlaceholderOccurrenceIterator(pHTML);
		while (ite.hasNext())
		{
			ZImagePlaceholderOccurrence o = ite.next();
			int from = prevO == null ? 0 : prevO.mEndPosition; 
			// Writes the unchanged text from the end of the previous placeholder up to the start
			// of this one; the third argument is a length, not an end index.
			pJW.write(pHTML, from, o.mStartPosition - from);

			String s;

			PersistentLargeObject imgPLO = this.mImages.get(o.mImageId);
			if (imgPLO == null)
			{
				// No PLO -> broken image link
				s = pHostedImagesURLPrefix;
			}
			else
			{
				s = HostedImageServlet.getImageUrlForPreview(
					pHostedImagesURLPrefix,
					o.mImageId,
					HostedImageServlet.getFileNameFromImagePLO(imgPLO),
					HostedImageServlet.ImageType.SUBSCRIBER_PAGE_IMAGE,
					pTicket);
				s += ('&' + pImageServletURLTrailer);
			}
			
			pJW.write(s);
			
			prevO = o;
		}

		// After the loop the text after the last placeholder, or the whole HTML when none was
		// found, still has to be written.
		int htmlLength = pHTML.length();
		int from = prevO == null ? 0 : prevO.mEndPosition; 
		if (from < htmlLength)
		{
			// Write out remainder
			pJW.write(pHTML, from, htmlLength - from);
		}
	}
	
	/**
	 * Replaces image placeholders by CIDs of attached image files.
	 * 
	 * @param pHTML Original HTML source code with image placeholders
	 * @param pCIDsData To be filled with CID --> image data structures, one per found image placeholder 
	 * @return Actual HTML with image placeholders replaced by CIDs
	 * @throws InternalServerException On exceptions trying to retrieve image data
	 */
	public String getHTMLForMailDelivery(
		String pHTML,
		@NotNull Hashtable<String, HTMLBinary> pCIDsData)
		throws InternalServerException
	{
		// Returns the input as is and adds nothing to pCIDsData when there are no images.
		if (this.mImages == null)
		{
			// No images in this context
			// Well, the HTML doesn't need any CIDization in that case...
			return pHTML;
		}

		StringBuilder newHTML = new StringBuilder();
		ZImagePlaceholderOccurrence prevO = null;
		HostedImagePlaceholderOccurrenceIterator ite = new HostedImagePlaceholderOccurrenceIterator(pHTML);
		while (ite.hasNext())
		{
			ZImagePlaceholderOccurrence o = ite.next();
			int from = prevO == null ? 0 : prevO.mEndPosition; 
			
			// Unlike the JSP writer variant, StringBuilder.append takes start and end indices
			// here, so the end is the placeholder start.
			newHTML.append(pHTML, from, o.mStartPosition);
			
			// Now, get PLO for image -> this will then lead to Content-Type and filename
			// Remember those and then use them as Content-Type and Content-filename-metadata for an
			// HTMLBinary structure
			PersistentLargeObject imgPLO = this.mImages.get(o.mImageId);
			if (imgPLO != null)
			{
				// The servlet returns content type at index 0 and file name at index 1; HTMLBinary
				// receives them in the order file name, content type, data.
				String[] metaInfo = HostedImageServlet.getContentTypeAndFileNameFromImagePLO(imgPLO);
				assert metaInfo != null;
				// Each occurrence gets a newly generated content id, so the same image used twice
				// is attached twice under different ids.
				String cid = HTMLBinaryUtil.generateCID();
				try
				{
					pCIDsData.put(
						cid,
						new HTMLBinary(metaInfo[1], metaInfo[0], imgPLO.getData()));
				}
				catch (IOException | ZXObjectStoreException e)
				{
					throw new InternalServerException("Error reading image PLO data", e);
				}
				// If we've got a PLO -> replace image placeholder by CID
				newHTML.append("cid:" + cid);
			} // If there is image PLO data
			
			prevO = o;
		}

		int htmlLength = pHTML.length();
		int from = prevO == null ? 0 : prevO.mEndPosition; 
		if (from < htmlLength)
		{
			// Write out remainder
			newHTML.append(pHTML, from, htmlLength);
		}

		return newHTML.toString();
	}
	
	/**
	 * Creates a new IT030 model object from an IT019 model object.
	 * 
	 * @param pOldLayoutCustomization Old IT019 model object
	 * @return Converted IT030 model object, null if no old object was passed
	 */
	@SuppressWarnings("unchecked")
	public static MemberAreaLayoutCustomization createFromOld(
		com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization pOldLayoutCustomization)
	{
		if (pOldLayoutCustomization == null)
		{
			return null;
		}

		MemberAreaLayoutCustomization newLayoutCustomization =
			new MemberAreaLayoutCustomization((ListContainer)null); // Set list container later ...
		
		// Shared parts
		initFromOld(newLayoutCustomization, pOldLayoutCustomization);
		
		try
		{
			// Both old and new CustomizableLayoutParts keep their entries in a private Hashtable
			// field named mLayoutParts, which is read directly and filled without going through
			// setters.
			Hashtable<com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.TemplateKey, Object> oldLayoutParts =
				(Hashtable<com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.TemplateKey, Object>)
					ReflectionUtil.getPrivateField(
						ReflectionUtil.getPrivateField(
							pOldLayoutCustomization,
							"mTemplates"),
						"mLayoutParts");
			
			Hashtable<TemplateKey, Object> newLayoutParts =
				(Hashtable<TemplateKey, Object>)
					ReflectionUtil.getPrivateField(
						newLayoutCustomization.mTemplates,
						"mLayoutParts");
			
			for (com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.TemplateKey oldTemplateKey :
				 oldLayoutParts.keySet())
			{
				// Template keys differ between the models and are mapped one by one; the other key
				// types are enums shared by both models and are reused unchanged.
				TemplateKey newTemplateKey = TemplateKey.createFromOld(oldTemplateKey);
				com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject oldCLO =
					(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)oldLayoutParts.get(oldTemplateKey);
				CustomizableLayoutObject newCLO = CustomizableLayoutObject.createFromOld(oldCLO);
				newLayoutParts.put(newTemplateKey, newCLO);
			}

			Hashtable<Object, Object> oldMessagesLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						ReflectionUtil.getPrivateField(
							pOldLayoutCustomization,
							"mMessages"),
						"mLayoutParts");

			Hashtable<Object, Object> newMessagesLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						newLayoutCustomization.mMessages,
						"mLayoutParts");
			
			for (Object oldMessagePageType : oldMessagesLayoutParts.keySet())
			{
				// Message page type enum is the same for old and new model
				com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject oldCLO =
					(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)oldMessagesLayoutParts.get(oldMessagePageType);
				CustomizableLayoutObject newCLO = CustomizableLayoutObject.createFromOld(oldCLO);
				newMessagesLayoutParts.put(oldMessagePageType, newCLO);
			}
			
			// Old error headers and footers land in the deprecated field; convertToV47 later turns
			// them into error group titles.
			Hashtable<Object, Object> oldHeaderFootersLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						ReflectionUtil.getPrivateField(
							pOldLayoutCustomization,
							"mErrorHeadersAndFooters"),
						"mLayoutParts");

			Hashtable<Object, Object> newHeaderFootersLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						newLayoutCustomization.mErrorHeadersAndFooters,
						"mLayoutParts");

			for (Object oldErrorGroup : oldHeaderFootersLayoutParts.keySet())
			{
				// Error group enum is the same for old and new model
				com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject oldCLO =
					(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)oldHeaderFootersLayoutParts.get(oldErrorGroup);
				CustomizableLayoutObject newCLO = CustomizableLayoutObject.createFromOld(oldCLO);
				newHeaderFootersLayoutParts.put(oldErrorGroup, newCLO);
			}
			
			Hashtable<Object, Object> oldErrorTextsLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						ReflectionUtil.getPrivateField(
							pOldLayoutCustomization,
							"mErrorTexts"),
						"mLayoutParts");

			Hashtable<Object, Object> newErrorTextsLayoutParts =
				(Hashtable<Object, Object>)
					ReflectionUtil.getPrivateField(
						newLayoutCustomization.mErrorTexts,
						"mLayoutParts");
			
			for (Object oldErrorText : oldErrorTextsLayoutParts.keySet())
			{
				// Error text enum is the same for old and new model
				com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject oldCLO =
					(com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject)oldErrorTextsLayoutParts.get(oldErrorText);
				CustomizableLayoutObject newCLO = CustomizableLayoutObject.createFromOld(oldCLO);
				newErrorTextsLayoutParts.put(oldErrorText, newCLO);
			}
		}
		catch (Exception e)
		{
			throw new Error(e);
		}

		return newLayoutCustomization;
	}
	
	/**
	 * Replaces this customization's draft (EDIT) versions with the other's, marks templates hit by
	 * the given structural changes as incompatible, and takes over the matching EDIT styles;
	 * production versions are left alone.
	 */
	public synchronized void copyDraftFromOther(
		MemberAreaLayoutCustomization pOther,
		Vector<HostedObjectChangeType> pChanges)
		throws InternalServerException
	{
		// Shared parts
		super.copyDraftFromOther(pOther, pChanges);
		
		// Reset everything in state caches, memorize dirty state on demand when needed in the future.
		this.mErrorGroupStateCache = new StateCache<SubscriberInputErrorGroup>();
		this.mMessageGroupStateCache = new StateCache<SubscriberMessageGroup>();
		
		// Copies the EDIT version of every template key from the other customization; keys absent
		// there lose their EDIT version here, which the else branch below mirrors for the
		// container styles.
		this.mTemplates.copyDraftFromOther(pOther.mTemplates, TemplateKey.values());
		
		// Template-specific logic: mark templates affected by the given changes as incompatible
		// and take over the page styles for the container template
		for (Iterator<TemplateKey> ite = this.mTemplates.getKeys(); ite.hasNext();)
		{
			TemplateKey tk = ite.next();
			// Read after the copy, so these are the draft layouts just taken from the other
			// customization.
			PageLayout editLayout =
				(PageLayout)this.mTemplates.getLayoutVersion(tk, CustomizationVersion.EDIT);
			if (editLayout != null)
			{
				// Check templates which we might need to mark as incompatible...
				for (HostedObjectChangeType hoct : pChanges)
				{
					if (isTemplateAffectedByChange(tk, hoct))
					{
						// Clones before marking so the layout object still held by the other
						// customization is not changed; with several matching changes each one
						// produces a new clone of the previous result.
						editLayout = (PageLayout)editLayout.clone();
						// This layout is incompatible due to some changes in list structure - mark as such
						editLayout.setIncompatibleToHostedObject(hoct);
						this.mTemplates.setLayoutVersion(tk, CustomizationVersion.EDIT, editLayout);
					}
				}
				
				switch (tk)
				{
					case CONTAINER_TEMPLATE:
						// The container template carries the page styles, so the other
						// customization's EDIT page styles are copied with it.
						this.mStyles.setPagesStyles(
							pOther.mStyles.getPagesBaseFont(CustomizationVersion.EDIT),
							pOther.mStyles.getPagesWebFonts(CustomizationVersion.EDIT),
							pOther.mStyles.getPagesColors(CustomizationVersion.EDIT));
						break;
					default:
						break;
				}
			}
			else
			{
				switch (tk)
				{
					case CONTAINER_TEMPLATE:
						// No draft container template means no draft page styles either.
						this.mStyles.removePagesStyles(CustomizationVersion.EDIT);
						break;
					default:
						break;
				}
			}
		}

		this.mMessages.copyDraftFromOther(
			pOther.mMessages,
			SubscriberMessagePageType.values());
		this.mErrorGroupTitles.copyDraftFromOther(
			pOther.mErrorGroupTitles,
			SubscriberInputErrorGroup.values());
		this.mErrorTexts.copyDraftFromOther(
			pOther.mErrorTexts,
			SubscriberInputErrorType.values());
		
		// Mail template and mail styles are copied or removed together so the draft template and
		// its styles never disagree.
		NotificationMailTemplate nmt =
			pOther.getNotificationMailTemplate(CustomizationVersion.EDIT);
		if (nmt == null)
		{
			// No edit mail template for other customization - remove any we might have for ourselves
			this.removeMailTemplate(CustomizationVersion.EDIT);
			this.mStyles.removeNotificationMailsStyles(CustomizationVersion.EDIT);
		}
		else
		{
			// Clone other edit version
			this.mNotificationMailTemplates.put(CustomizationVersion.EDIT, (NotificationMailTemplate)nmt.clone());
			this.mStyles.setNotificationMailsStyles(
				pOther.mStyles.getNotificationMailsBaseFont(CustomizationVersion.EDIT),
				pOther.mStyles.getNotificationMailsWebFonts(CustomizationVersion.EDIT),
				pOther.mStyles.getNotificationMailsColors(CustomizationVersion.EDIT));
		}
		
		// Takes over the other customization's images, locking their references and releasing this
		// customization's old ones.
		this.setmImages(pOther.mImages);
	}
	
	/**
	 * Must be called after loading or migration, since the transient container reference is null
	 * until then and container-dependent methods rely on it.
	 */
	public synchronized void initAfterContainerLoad(ListContainer pOwnerContainer)
	{
		this.mMyListContainer = pOwnerContainer;
	}

	/**
	 * Default Java deserialization method.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private synchronized void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		this.mErrorGroupStateCache = new StateCache<SubscriberInputErrorGroup>();
		this.mMessageGroupStateCache = new StateCache<SubscriberMessageGroup>();
		
		// Fields missing in objects serialized by older versions of this class are null after
		// default deserialization - initialize them here.
		if (this.mNotificationMailTemplates == null)
		{
			this.mNotificationMailTemplates = new EnumMap<>(CustomizationVersion.class);
		}
		if (this.mErrorGroupTitles == null)
		{
			this.mErrorGroupTitles = new CustomizableLayoutParts<SubscriberInputErrorGroup>();
		}
		if (this.mStyles == null)
		{
			// convertFromOld receives this partly restored object, so the other fields are already
			// read when the styles are derived.
			this.mStyles = CustomizationStyles.convertFromOld(this);
		}
	}

	/**
	 * Converting this LayoutCustomization from v4.6 to v4.7. This essentially comprises
	 * the following steps:
	 * <ol>
	 * <li>Remove now obsolete messages and pages from customization, moving deprecated messages
	 *     to their replacements</li>
	 * <li>Replace list and dataset name placeholders in messages and error texts by the
	 *     list-or-group name / list group name placeholders.</li>
	 * <li>Remove empty {maestro:userMessageAllowed} blocks from the forward-to-friend pages.</li>
	 * <li>Convert notification mail contents and templates.</li>
	 * <li>Convert error headers and footers to error group titles and only keep the content of the
	 *     <li> tag per error text.</li>
	 * </ol>
	 * 
	 * @throws InternalServerException On errors trying to access (PLO) data 
	 */
	@SuppressWarnings("unchecked")
	public void convertToV47()
		throws InternalServerException
	{
		// Cancelled-login messages have no replacement and are dropped from edit and production
		// only.
		if (this.mMessages != null)
		{
			// Remove old deprecated messages from existing customizations
			this.mMessages.removeLayoutVersion(
				SubscriberMessagePageType.LIST_LOGIN_CANCELLED,
				CustomizationVersion.EDIT);
			this.mMessages.removeLayoutVersion(
				SubscriberMessagePageType.LIST_LOGIN_CANCELLED,
				CustomizationVersion.PRODUCTION);
			this.mMessages.removeLayoutVersion(
				SubscriberMessagePageType.LOGIN_CANCELLED,
				CustomizationVersion.EDIT);
			this.mMessages.removeLayoutVersion(
				SubscriberMessagePageType.LOGIN_CANCELLED,
				CustomizationVersion.PRODUCTION);

			// In the EnumMap, the source/key message will be moved to the target/value message page type
			// after conversion ...
			// A null value (only used for the pre-fill case below) means that source message = target message.
			EnumMap<SubscriberMessagePageType, SubscriberMessagePageType> deprecatedMessagePageTypesMap =
				new EnumMap<SubscriberMessagePageType, SubscriberMessagePageType>(
					SubscriberMessagePageType.class);
			
			// First, pre-fill with non-deprecated messages for which we do not need to move them around
			// (but for which we need to adjust content by replacing list and dataset name placeholders)
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.PASSWORD_CHANGED,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.REALLY_LOGOUT,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.LOGOUT_SUCCESSFULL,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.CONFIRMATION_SUBSCRIBER_NOT_FOUND,
				null);
			deprecatedMessagePageTypesMap.put(
				SubscriberMessagePageType.CONFIRMATION_ADDRESS_CHANGE_OK,
				null);

			this.convertMessagesToListOrGroupNamePlaceholder(deprecatedMessagePageTypesMap);
			
			// The map is cleared only once; entries from earlier iterations stay, but their
			// sources were removed at the end of their own iteration, so running them again finds
			// no content.
			deprecatedMessagePageTypesMap.clear();
			// Each deprecated type is mapped to its replacement, converted and moved at once, and
			// then removed in every version.
			for (SubscriberMessagePageType deprecatedMessagePageType : SubscriberMessagePageType.ALL_DEPRECATED)
			{
				if (deprecatedMessagePageType == SubscriberMessagePageType.SUCCESSFULLY_SENT_LIST_CONFIRM_EMAIL)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.SUCCESSFULLY_SENT_CONFIRM_EMAIL);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.LIST_PASSWORD_CHANGED)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.PASSWORD_CHANGED);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.NO_LONGER_LIST_MEMBER) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.NO_LONGER_SINGLE_LIST_SUBSCRIBER) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.NO_LONGER_CONTAINER_MEMBER))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.NO_LONGER_SUBSCRIBED);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_LIST_PROFILE_CHANGES_CONFIRM_EMAIL)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.LIST_LOGOUT_SUCCESSFULL)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.LOGOUT_SUCCESSFULL);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.UNABLE_TO_PROCESS_EXTERNAL_LIST_PROFILE_CHANGES)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_LIST_PROFILE_CHANGES_OK) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_DATASET_PROFILE_CHANGES_OK))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.EXTERNAL_PROFILE_CHANGES_OK);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_LIST_PROFILE_CHANGES_CANCELLED) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_DATASET_PROFILE_CHANGES_CANCELLED))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.EXTERNAL_PROFILE_CHANGES_CANCELLED);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.NO_EXTERNAL_LIST_PROFILE_CHANGES_COLUMNS_AVAILABLE) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.NO_EXTERNAL_DATASET_PROFILE_CHANGES_COLUMNS_AVAILABLE))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.NO_EXTERNAL_PROFILE_CHANGES_COLUMNS_AVAILABLE);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.UNSUBSCRIBE_SINGLE_LIST_CANCELLED)
				{
					// We still keep the maestro:listName placeholder text!
					this.convertMessageKeepPlaceholders(
						deprecatedMessagePageType,
						SubscriberMessagePageType.UNSUBSCRIBE_LIST_CANCELLED);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.CONTAINER_CLOSED_FOR_MAINTENANCE_WITH_LIST)
				{
					// We still keep the maestro:listName placeholder text!
					this.convertMessageKeepPlaceholders(
						deprecatedMessagePageType,
						SubscriberMessagePageType.LIST_CLOSED_FOR_MAINTENANCE);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_SINGLE_LIST_PROFILE_CHANGES_OK) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_OK))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_OK)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_S_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_NOT_ALL_APPLIED) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_NOT_ALL_APPLIED);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_DATASET_PASSWORD_CHANGE_OK) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.PASSWORD_CHANGE_OK);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_DATASET_PASSWORD_CHANGE_CONFIRM_EMAIL) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_CONFIRM_EMAIL))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL);
					
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_DATASET_PASSWORD_CHANGE_OK) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_PASSWORD_CHANGE_OK);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.REALLY_LOGOUT_FROM_LIST)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.REALLY_LOGOUT);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_LIST_ADDRESS_CHANGE_OK)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_ADDRESS_CHANGE_OK);
				}
				else if (deprecatedMessagePageType == SubscriberMessagePageType.CONFIRMATION_LIST_SUBSCRIBER_NOT_FOUND)
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CONFIRMATION_SUBSCRIBER_NOT_FOUND);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.CONTAINER_CLOSED_FOR_MAINTENANCE) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.SINGLE_LIST_CLOSED_FOR_MAINTENANCE))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.CLOSED_FOR_MAINTENANCE);
				}
				else if ((deprecatedMessagePageType == SubscriberMessagePageType.UNREGISTER_SUCCESSFULL) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.UNSUBSCRIBE_SINGLE_LIST_SUCCESSFULL) ||
					(deprecatedMessagePageType == SubscriberMessagePageType.UNSUBSCRIBE_SUCCEEDED))
				{
					deprecatedMessagePageTypesMap.put(
						deprecatedMessagePageType,
						SubscriberMessagePageType.UNSUBSCRIBE_SUCCESS);
				}
				
				// Runs for every deprecated type, so a type that received no mapping above is
				// still removed below without being moved.
				this.convertMessagesToListOrGroupNamePlaceholder(deprecatedMessagePageTypesMap);

				for (CustomizationVersion v : CustomizationVersion.values())
				{
					this.mMessages.removeLayoutVersion(deprecatedMessagePageType, v);
				}
			}
			
			// Runs after all moves so merged messages are covered as well.
			this.convertMessagesToListGroupNamePlaceholder();
		}
		
		// Deprecated page keys lose every version; other pages are untouched here.
		if (this.mPages != null)
		{
			for (PageKey pk : PageKey.values())
			{
				if (PageKey.ALL_DEPRECATED.contains(pk))
				{
					for (CustomizationVersion v : CustomizationVersion.values())
					{
						this.mPages.removeLayoutVersion(pk, v);
					}
				}
			}
		}
		
		// The linked-list subscribe template is removed in every version, including the production
		// backup.
		if (this.mTemplates != null)
		{
			// Remove "Subscribe Linked List Page" template from all templates layout versions
			for (CustomizationVersion v : CustomizationVersion.values())
			{
				this.mTemplates.removeLayoutVersion(
					TemplateKey.LINKED_LIST_SUBSCRIBE_TEMPLATE,
					v);
			}
		}
		
		// Remove {maestro:userMessageAllowed} blocks from the forward-to-friend pages, if the opening
		// tag carries nothing but whitespace besides its name
		String userMsgAllowedPrefix = "{{maestro:userMessageAllowed";
		String pageBlockTagEnd = "{{/maestro:userMessageAllowed}}";
		// Both forward-to-friend page variants in every version get the same cleanup.
		for (PageKey pk : EnumSet.of(PageKey.FORWARD_TO_FRIEND_PAGE, PageKey.FORWARD_TO_FRIEND_PAGE_SINGLE_LIST))
		{
			for (CustomizationVersion cv : CustomizationVersion.values())
			{
				PageLayout pl = this.getPageLayout(pk, cv);
				if (pl != null)
				{
					StringBuilder sb = new StringBuilder(pl.getmInnerBody());
					int startPos = sb.indexOf(userMsgAllowedPrefix);
					if (startPos > -1)
					{
						// Here we do have such a tag somewhere ...
						int searchPos = startPos + userMsgAllowedPrefix.length();
						// The search starts after the prefix, so the first closing braces found
						// belong to the opening tag.
						int endPos = sb.indexOf("}}", searchPos);
						if (endPos > -1)
						{
							// Here we do also have it properly closed.
							String pageBlockTagEndFound = sb.substring(searchPos, endPos);
							// The tag counts as empty only when all characters between its name
							// and the closing braces are whitespace; zero characters also
							// qualifies, since the loop leaves the flag true.
							boolean considerPageBlockTagValid = true;
							char[] pageBlockTagEndFoundChars = pageBlockTagEndFound.toCharArray();
							for (char idx : pageBlockTagEndFoundChars)
							{
								considerPageBlockTagValid &= Character.isWhitespace(idx);
							}
							if (considerPageBlockTagValid)
							{
								// Removes the exact opening tag text found, then every closing
								// tag; the block content between them is kept and only the
								// wrapping tags go.
								Util.replaceStringBuilder(
									sb,
									userMsgAllowedPrefix + pageBlockTagEndFound + "}}",
									"");
								Util.replaceStringBuilder(
									sb,
									pageBlockTagEnd,
									"");
								// The modified body goes into a clone that is stored back, so the
								// original layout object is not edited.
								PageLayout pageLayoutTranslated = (PageLayout)pl.clone();
								pageLayoutTranslated.setmInnerBody(sb.toString());
								this.mPages.setLayoutVersion(pk, cv, pageLayoutTranslated);
							}
						}
					} // Tag opening found?
				} // Any layout for this page and customization version?
			} // For each customization version
		} // for each supported page which may use this tag
		
		// The keys are copied into a vector first because convertToV47 on a mail content may
		// change the mail contents while they are iterated.
		Vector<NotificationMailType> mailTypes =
			(Vector<NotificationMailType>)(Vector<?>)Util.iteratorToVector(this.mMailContents.getKeys());
		for (NotificationMailType nmt : mailTypes)
		{
			for (CustomizationVersion cv : CustomizationVersion.values())
			{
				NotificationMailContent nmc =
					(NotificationMailContent)this.mMailContents.getLayoutVersion(nmt, cv);
				if (nmc != null)
				{
					nmc.convertToV47(this, nmt);
				}
			}
		}

		// And templates
		for (NotificationMailTemplate t : this.mNotificationMailTemplates.values())
		{
			if (t != null)
			{
				t.convertHTMLBinariesToHostedImagePlaceholders(this);
			}
		}

		// Drop customized error display templates and convert error headers/footers to error group titles
		this.mErrorDisplayTemplates = new EnumMap<>(CustomizationVersion.class);
		
		// The titles are rebuilt from scratch so only converted headers and footers remain; any
		// titles already present are dropped.
		this.mErrorGroupTitles = new CustomizableLayoutParts<>();
		Vector<SubscriberInputErrorGroup> errorGroups =
			(Vector<SubscriberInputErrorGroup>)(Vector<?>)Util.iteratorToVector(this.mErrorHeadersAndFooters.getKeys());
		for (SubscriberInputErrorGroup oldIEG : errorGroups)
		{
			for (CustomizationVersion cv : CustomizationVersion.values())
			{
				ErrorHeaderAndFooter ehaf =
					(ErrorHeaderAndFooter)this.mErrorHeadersAndFooters.getLayoutVersion(oldIEG, cv);
				if (ehaf != null)
				{
					this.mErrorGroupTitles.setLayoutVersion(
						oldIEG,
						cv,
						ErrorGroupTitle.createFromOld(ehaf));
				}
			}
		}
		
		Vector<SubscriberInputErrorType> userErrors =
			(Vector<SubscriberInputErrorType>)(Vector<?>)Util.iteratorToVector(this.mErrorTexts.getKeys());
		
		String listNameTag = "maestro:" + PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.mName;
		String datasetNameTag = "maestro:" + PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.mName;
		String listOrGroupNameTag =
			"maestro:" + com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME.mName;
		for (SubscriberInputErrorType oldIET : userErrors)
		{
			for (CustomizationVersion cv : CustomizationVersion.values())
			{
				// For this pair the list-specific text wins when both exist: it replaces the
				// general one with its list name tag rewritten, and the list-specific key is then
				// removed.
				if ((oldIET == SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS) ||
					(oldIET == SubscriberInputErrorType.LOGIN_UNKNOWN_LIST_SUBSCRIBER_ADDRESS))
				{
					ErrorText et1 =
						(ErrorText)this.mErrorTexts.getLayoutVersion(
							SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
							cv);
					ErrorText et2 =
						(ErrorText)this.mErrorTexts.getLayoutVersion(
							SubscriberInputErrorType.LOGIN_UNKNOWN_LIST_SUBSCRIBER_ADDRESS,
							cv);
					if (et2 != null)
					{
						// Map from old single list error to the container error
						et2 = (ErrorText)et2.clone();
						et2.setmText(
							this.getReplacedText(
								listNameTag,
								null,
								listOrGroupNameTag,
								et2.getmText()));
						this.mErrorTexts.setLayoutVersion(
							SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
							cv,
							et2);
						this.mErrorTexts.removeLayoutVersion(
							SubscriberInputErrorType.LOGIN_UNKNOWN_LIST_SUBSCRIBER_ADDRESS,
							cv);
					}
					else if (et1 != null)
					{
						et1 = (ErrorText)et1.clone();
						et1.setmText(
							this.getReplacedText(
								null,
								datasetNameTag,
								listOrGroupNameTag,
								et1.getmText()));
						this.mErrorTexts.setLayoutVersion(
							SubscriberInputErrorType.LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS,
							cv,
							et1);
					}
				}
				else if ((oldIET == SubscriberInputErrorType.MEMBER_HAS_BEEN_DELETED) ||
					(oldIET == SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED))
				{
					// Same again
					ErrorText et1 =
						(ErrorText)this.mErrorTexts.getLayoutVersion(
							SubscriberInputErrorType.MEMBER_HAS_BEEN_DELETED,
							cv);
					ErrorText et2 =
						(ErrorText)this.mErrorTexts.getLayoutVersion(
							SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED,
							cv);
					if (et2 != null)
					{
						et2 = (ErrorText)et2.clone();
						et2.setmText(
							this.getReplacedText(
								listNameTag,
								null,
								listOrGroupNameTag,
								et2.getmText()));
						this.mErrorTexts.setLayoutVersion(
							SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED,
							cv,
							et2);
						this.mErrorTexts.removeLayoutVersion(
							SubscriberInputErrorType.MEMBER_HAS_BEEN_DELETED,
							cv);
					}
					else if (et1 != null)
					{
						et1 = (ErrorText)et1.clone();
						et1.setmText(
							this.getReplacedText(
								null,
								datasetNameTag,
								listOrGroupNameTag,
								et1.getmText()));
						this.mErrorTexts.setLayoutVersion(
							SubscriberInputErrorType.SUBSCRIBER_HAS_BEEN_DELETED,
							cv,
							et1);
					}
				}
				else if (SubscriberInputErrorType.ALL_DEPRECATED.contains(oldIET))
				{
					// Remove deprecated error texts
					this.mErrorTexts.removeLayoutVersion(oldIET, cv);
				}
				else
				{
					ErrorText et =
						(ErrorText)this.mErrorTexts.getLayoutVersion(oldIET, cv);
					if (et != null)
					{
						String text = et.getmText();
						// Only keep the content within the <li> tag
						String[] startAndEnd = Util.splitAtTagBoundaries(text, "li");
						String newText = startAndEnd[1];
						// An unchanged text keeps its stored object, so nothing is rewritten
						// needlessly.
						if (newText.equals(text))
						{
							// Do not need to touch
							continue;
						}
						ErrorText newET =
							new ErrorText(newText);
						this.mErrorTexts.setLayoutVersion(oldIET, cv, newET);
					}
				}
			}
		} // For each supported client error
	}
	
	/**
	 * Rewrites either or both old placeholder tags into the replacement, ignoring case; a null tag
	 * argument skips that rewrite, and the text is returned unchanged when both are null.
	 */
	private String getReplacedText(
		@Nullable String pListNameTagOrNull,
		@Nullable String pDatasetNameTagOrNull,
		String pReplacementText,
		String pTextToReplaceIn)
	{
		if (pListNameTagOrNull != null)
		{
			pTextToReplaceIn =
				Util.replaceStringIgnoreCase(
					pTextToReplaceIn,
					pListNameTagOrNull,
					pReplacementText);
		}
		if (pDatasetNameTagOrNull != null)
		{
			pTextToReplaceIn =
				Util.replaceStringIgnoreCase(
					pTextToReplaceIn,
					pDatasetNameTagOrNull,
					pReplacementText);
		}
		return pTextToReplaceIn;
	}

	/**
	 * For each key-value pair, moves every version of the key's message to the value's type,
	 * rewriting list and dataset name tags to the list-or-group tag; a null value means the
	 * message stays under its own type.
	 */
	private void convertMessagesToListOrGroupNamePlaceholder(
		EnumMap<SubscriberMessagePageType,
		SubscriberMessagePageType> pDeprecatedMessagePageTypesMap)
	{
		String listNameTag = "maestro:" + PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.mName;
		String datasetNameTag = "maestro:" + PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.mName;
		String listOrGroupNameTag =
			"maestro:" + com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME.mName;

		for (Map.Entry<SubscriberMessagePageType, SubscriberMessagePageType> e :
			pDeprecatedMessagePageTypesMap.entrySet())
		{
			SubscriberMessagePageType deprecatedMessagePageType = e.getKey();
			SubscriberMessagePageType nonDeprecatedMessagePageType = e.getValue();
			if (nonDeprecatedMessagePageType == null)
			{
				nonDeprecatedMessagePageType = deprecatedMessagePageType;
			}
			for (CustomizationVersion v : CustomizationVersion.values())
			{
				MessagePageContent mpc =
					(MessagePageContent)this.mMessages.getLayoutVersion(
						deprecatedMessagePageType,
						v);
				if (mpc != null)
				{
					// The rewrite is triggered by the text only, but then applies to both title
					// and text; a title-only tag is left in place.
					if (mpc.getmText().contains(listNameTag) ||
						mpc.getmText().contains(datasetNameTag))
					{
						mpc = (MessagePageContent)mpc.clone();
						mpc.setmTitle(
							this.getReplacedText(
								listNameTag,
								datasetNameTag,
								listOrGroupNameTag,
								mpc.getmTitle()));
						mpc.setmText(
							this.getReplacedText(
								listNameTag,
								datasetNameTag,
								listOrGroupNameTag,
								mpc.getmText()));
					}
					// Regardless of whether we have changed the text, we must move this to the target message.
					this.mMessages.setLayoutVersion(
						nonDeprecatedMessagePageType,
						v,
						mpc);
				}
			} // For each customization version
		} // For each from-to pair
	}

	/**
	 * Only message types that declare the list group name merge key are touched; for them the
	 * dataset name tag in title or text becomes the list group name tag.
	 */
	private void convertMessagesToListGroupNamePlaceholder()
	{
		// Move all messages supporting the list group name placeholder from the dataset name placeholder
		// to the list group name placeholder
		String datasetNameTag = "maestro:" + PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.mName;
		String listGroupNameTag =
			"maestro:" + com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME.mName;
		
		for (SubscriberMessagePageType mpt : SubscriberMessagePageType.values())
		{
			if (!mpt.containsMergeKey(com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME))
			{
				continue;
			}
			
			for (CustomizationVersion cv : CustomizationVersion.values())
			{
				MessagePageContent mpc =
					(MessagePageContent)this.mMessages.getLayoutVersion(mpt, cv);
				if (mpc == null)
				{
					continue;
				}
				if (mpc.getmText().contains(datasetNameTag) ||
					mpc.getmTitle().contains(datasetNameTag))
				{
					mpc = (MessagePageContent)mpc.clone();
					mpc.setmTitle(
						Util.replaceStringIgnoreCase(
							mpc.getmTitle(),
							datasetNameTag,
							listGroupNameTag));
					mpc.setmText(
						Util.replaceStringIgnoreCase(
							mpc.getmText(),
							datasetNameTag,
							listGroupNameTag));
				}
				// Put it back
				this.mMessages.setLayoutVersion(mpt, cv, mpc);
			}
		}
	}

	/**
	 * Copies each existing version from one message type to another without any placeholder
	 * rewrite; the source versions stay in place here and are removed by the caller.
	 */
	private void convertMessageKeepPlaceholders(
		SubscriberMessagePageType pFrom,
		SubscriberMessagePageType pTo)
	{
		for (CustomizationVersion cv : CustomizationVersion.values())
		{
			MessagePageContent mpc =
				(MessagePageContent)this.mMessages.getLayoutVersion(pFrom, cv);
			if (mpc != null)
			{
				this.mMessages.setLayoutVersion(pTo, cv, mpc);
			}
		}
	}

	/**
	 * @return List container notification mail types
	 */
	@Override
	protected synchronized ListContainerNotificationMailType[] getNotificationMailTypes()
	{
		return ListContainerNotificationMailType.values();
	}
	


	@Override
	public synchronized LoggingAwareObject getParentForLogging() 
	{
		return this.mMyListContainer;
	}

	@Override
	public synchronized boolean isEmpty()
	{
		return
			super.isEmpty() &&
			this.mTemplates.isEmpty() &&
			this.mMessages.isEmpty() &&
			this.mErrorGroupTitles.isEmpty() &&
			this.mErrorTexts.isEmpty() &&
			this.mNotificationMailTemplates.isEmpty();
	}

	/**
	 * Check if any of the contained objects which should be empty for a single list
	 * (customized mails, messages, error texts, templates other than the container templates) are filled.
	 * Always returns false if the container's default layout version is not V1.
	 */
	public synchronized boolean isCustomizationCompatibleWithSingleListMode()
	{
		if (this.mMyListContainer.getDefaultLayoutVersion(false) != DefaultLayoutVersion.V1)
		{
			return false;
		}
		
		if (!super.isEmpty() ||
			!this.mMessages.isEmpty() ||
			!this.mErrorGroupTitles.isEmpty() ||
			!this.mErrorTexts.isEmpty() ||
			!this.mNotificationMailTemplates.isEmpty())
		{
			return true;
		}
		
		// Reaching this loop means only templates may be customized; the two container templates
		// do not count.
		for (Iterator<TemplateKey> ite = this.mTemplates.getKeys(); ite.hasNext();)
		{
			TemplateKey tk = ite.next();
			if ((tk != TemplateKey.SINGLE_LIST_CONTAINER_TEMPLATE) &&
				(tk != TemplateKey.CONTAINER_TEMPLATE))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public synchronized boolean hasIncompatibleElementsInDraft()
	{
		boolean bCompanyDraftHasIncompatibleElements =
			super.hasIncompatibleElementsInDraft();
	
		if (!bCompanyDraftHasIncompatibleElements)
		{
			for (Iterator<TemplateKey> ite = this.mTemplates.getKeys(); ite.hasNext();)
			{
				TemplateKey tk = ite.next();
				if ((tk != TemplateKey.SINGLE_LIST_CONTAINER_TEMPLATE) &&
					(tk != TemplateKey.EDIT_LIST_PROFILE_TEMPLATE) &&
					(isTemplateIncompatible(tk, CustomizationVersion.EDIT)))
				{
					return true;
				}
			}
		}

		return bCompanyDraftHasIncompatibleElements;
	}

	@Override
	public synchronized boolean hasLayoutToDeploy()
		throws InternalServerException
	{
		if (super.hasLayoutToDeploy())
		{
			return true;
		}
		
		// Check everything not yet handled in the shared model
		if (this.mTemplates.hasLayoutToDeploy() ||
			this.mMessages.hasLayoutToDeploy() ||
			this.mErrorGroupTitles.hasLayoutToDeploy() ||
			this.mErrorTexts.hasLayoutToDeploy() ||
			this.mMailContents.hasLayoutToDeploy() ||
			!Util.areObjectsEqual(
				this.mNotificationMailTemplates.get(CustomizationVersion.EDIT),
				this.mNotificationMailTemplates.get(CustomizationVersion.PRODUCTION)) ||
			!Util.areObjectsEqual(
				this.mErrorDisplayTemplates.get(CustomizationVersion.EDIT),
				this.mErrorDisplayTemplates.get(CustomizationVersion.PRODUCTION)))
		{
			return true;
		}
		// A deleted welcome mail job makes deploying worthwhile even when nothing else differs.
		if (this.mMailContents.getLayoutVersion(
				ListContainerNotificationMailType.WELCOME_MAIL,
				CustomizationVersion.PRODUCTION) != null)
		{
			return this.isWelcomeMailJobDeleted();
		}
		else
		{
			return false;
		}
	}

	@Override
	public synchronized boolean isPageAffectedByChange(
		PageKey pPageKey,
		HostedObjectChangeType pChangeType,
		CustomizationVersion pCustomizationVersion,
		DefaultLayoutVersion pEditDefaultLayoutVersion,
		DefaultLayoutVersion pProductionDefaultLayoutVersion)
	{
		// Whether the given customization version uses the V2 default layout
		boolean bIsListFieldChange =
			((pCustomizationVersion == CustomizationVersion.EDIT) && (pEditDefaultLayoutVersion == DefaultLayoutVersion.V2)) ||
			((pCustomizationVersion == CustomizationVersion.PRODUCTION) && (pProductionDefaultLayoutVersion == DefaultLayoutVersion.V2));
		
		// For V1 layouts category changes and linked-WA changes affect only the member area page,
		// and quick-login changes only the login page.
		switch (pChangeType)
		{
			case LAST_CATEGORY_DELETED:
			case FIRST_CATEGORY_ADDED:
				return
					!bIsListFieldChange &&
					(pPageKey == PageKey.MEMBER_AREA_PAGE);
			case LINKED_TO_WA_CHANGED:
				return
					!bIsListFieldChange &&
					(pPageKey == PageKey.MEMBER_AREA_PAGE);
			case QUICK_LOGIN_ALLOWANCE_CHANGED:
				return
					!bIsListFieldChange &&
					(pPageKey == PageKey.LOGIN_PAGE);
			default:
				// Delegate to shared method here
				return
					super.isPageAffectedByChange(
						pPageKey,
						pChangeType,
						pCustomizationVersion,
						pEditDefaultLayoutVersion,
						pProductionDefaultLayoutVersion);
		}
	}

	/**
	 * Removes production and edit versions for each group and reports whether any existed; the
	 * non-short-circuit | ensures both removals run even after an earlier one returned true.
	 */
	public synchronized boolean removeCustomizedErrorGroupHeaderAndFooters(SubscriberInputErrorGroup... pSubscriberInputErrorGroups)
	{
		boolean bAnyRemoved = false;
		for (SubscriberInputErrorGroup eg : pSubscriberInputErrorGroups)
		{
			bAnyRemoved =
				bAnyRemoved |
					this.mErrorHeadersAndFooters.removeLayoutVersion(
						eg,
						CustomizationVersion.PRODUCTION) |
					this.mErrorHeadersAndFooters.removeLayoutVersion(
						eg,
						CustomizationVersion.EDIT);
		}
		return bAnyRemoved;
	}
	
	/**
	 * Same pattern as the header/footer removal, applied to error texts; the group dirty cache is
	 * not updated here.
	 */
	public synchronized boolean removeCustomizedErrorTexts(SubscriberInputErrorType... pSubscriberInputErrorTypes)
	{
		boolean bAnyRemoved = false;
		for (SubscriberInputErrorType et : pSubscriberInputErrorTypes)
		{
			bAnyRemoved =
				bAnyRemoved |
					this.mErrorTexts.removeLayoutVersion(
						et,
						CustomizationVersion.PRODUCTION) |
					this.mErrorTexts.removeLayoutVersion(
						et,
						CustomizationVersion.EDIT);
		}
		return bAnyRemoved;
	}

	/**
	 * Same pattern for message pages; the message group cache is not updated here.
	 */
	public synchronized boolean removeCustomizedMessagePages(SubscriberMessagePageType... pSubscriberMessagePageTypes)
	{
		boolean bAnyRemoved = false;
		for (SubscriberMessagePageType mpt : pSubscriberMessagePageTypes)
		{
			bAnyRemoved =
				bAnyRemoved |
					this.mMessages.removeLayoutVersion(
						mpt,
						CustomizationVersion.PRODUCTION) |
					this.mMessages.removeLayoutVersion(
						mpt,
						CustomizationVersion.EDIT);
		}
		return bAnyRemoved;
	}

	/**
	 * Only existing contents are removed, so the result is true exactly when something was removed
	 * in production or edit; backups stay.
	 */
	public synchronized boolean removeCustomizationsOfMails(ListContainerNotificationMailType... pNotificationMailTypes)
	{
		boolean bAnyRemoved = false;
		
		// Only production and edit versions, not the production backup version
		for (CustomizationVersion cv :
			 new CustomizationVersion[] {CustomizationVersion.PRODUCTION, CustomizationVersion.EDIT})
		{
			for (ListContainerNotificationMailType nmt : pNotificationMailTypes)
			{
				NotificationMailContent nmc = (NotificationMailContent)this.mMailContents.getLayoutVersion(nmt, cv);
				if (nmc != null)
				{
					bAnyRemoved |= this.mMailContents.removeLayoutVersion(nmt, cv);
				}
			}
		}
		
		return bAnyRemoved;
	}
	
	/**
	 * PRODUCTION is handled before EDIT, so a page's production version is moved to the backup
	 * slot and removed, and its edit version is replaced by a clone flagged incompatible with
	 * LIST_FIELDS_CHANGED.
	 */
	public synchronized boolean resetCustomizedPages(PageKey... pPageKeys)
	{
		// Removes the production version (keeping it as production backup) and marks the
		// edit version as incompatible.

		boolean bAnyReset = false;
		
		for (CustomizationVersion cv :
			 new CustomizationVersion[] {CustomizationVersion.PRODUCTION, CustomizationVersion.EDIT})
		{			
			for (PageKey pk : pPageKeys)
			{
				PageLayout pl = (PageLayout)this.mPages.getLayoutVersion(pk, cv);
				if (pl != null)
				{
					bAnyReset = true;

					// In the PRODUCTION pass this flagged clone is not stored; only the backup
					// copy and removal apply there.
					pl = (PageLayout)pl.clone();
					pl.setIncompatibleToHostedObject(HostedObjectChangeType.LIST_FIELDS_CHANGED);
					
					if (cv == CustomizationVersion.PRODUCTION)
					{
						// First copy the current production version to the backup store
						this.mPages.copyLayoutVersion(
							pk,
							CustomizationVersion.PRODUCTION,
							CustomizationVersion.PRODUCTION_BACKUP);
						this.mPages.removeLayoutVersion(
							pk,
							CustomizationVersion.PRODUCTION);
					}
					else
					{
						this.mPages.setLayoutVersion(
							pk,
							CustomizationVersion.EDIT,
							pl);
					}
				}
			}
		}
		
		return bAnyReset;
	}
	

	@Override
	public synchronized void validatePageAndResetIfIncompatible(
		PageKey pPageKey,
		CustomizationVersion pCustomizationVersion,
		HttpServletRequest pRequest)
		throws InternalServerException
	{
		PageLayout pl = (PageLayout)this.mPages.getLayoutVersion(pPageKey, pCustomizationVersion);
		if ((pl != null) && pl.ismIncompatibleToHostedObject())
		{
			this.resetIncompatiblePage(
				pPageKey,
				pl,
				pCustomizationVersion,
				this.mMyListContainer,
				null,
				pRequest);

			// Just check...
			if (pl.ismIncompatibleToHostedObject())
			{
				throw new InternalServerException("Error while trying to reset incompatible container page: Page still incompatbile after reset");
			}
			
			// Taken now because the store runs later on another thread, after this request may
			// have ended.
			final HttpSession session = pRequest.getSession();
			
			// We know we have successfully reset an incompatible page here, schedule store op
			TaskPerformerThread.addTaskForImmediateExecution(() ->
			{
				try (
					Gatekeeper p = LUIMain.GATEKEEPER.enter();
					Sync.Lock l = Sync.getWriteLock(mMyListContainer))
				{
					try
					{
						mMyListContainer.store(mMyListContainer.getmOwner());
						LUIMain.sLogger.logSessionActivity(
							session,
							mMyListContainer,
							pPageKey +
							": customized layout for " + pCustomizationVersion +
							" has been reset and is now compatible with the dataset again");
					}
					catch (InternalServerException e)
					{
						LUIMain.sLogger.logAndNotify("Error while trying to reset incompatible list page: " + Util.getStackTrace(e));
					}
				} // Lock / gatekeeper passes
				return -1L;
			});
		} // Only when there is any layout for this page ...
	}
	
	/**
	 * The container template also counts as dirty when only the page styles differ between edit
	 * and production.
	 */
	public synchronized boolean isTemplateDirty(TemplateKey pTemplateKey)
	{
		return
			this.mTemplates.isLayoutPartDirty(pTemplateKey) ||
			(
				(pTemplateKey == TemplateKey.CONTAINER_TEMPLATE) &&
				(this.mStyles.isPagesStylesDirty())
			);
	}
	
	/**
	 * Uses the group cache when a value is known; otherwise the group is dirty when its title or
	 * any error text in it is dirty, and that answer is cached until a setter or deploy resets it.
	 */
	public synchronized boolean isErrorGroupDirty(SubscriberInputErrorGroup pSubscriberInputErrorGroup)
	{
		if (this.mErrorGroupStateCache.isDirtyKnown(pSubscriberInputErrorGroup))
		{
			return
				this.mErrorGroupStateCache.isDirty(pSubscriberInputErrorGroup);
		}

		boolean isDirty =
			this.isErrorGroupTitleDirty(pSubscriberInputErrorGroup);
		if (!isDirty)
		{
			for (SubscriberInputErrorType sit : pSubscriberInputErrorGroup.getErrorsInGroup())
			{
				if (this.isErrorTextDirty(sit))
				{
					isDirty = true;
					break;
				}
			}
		}
		
		this.mErrorGroupStateCache.setDirty(pSubscriberInputErrorGroup, isDirty);
		
		return isDirty;
	}
	
	public synchronized boolean isErrorGroupTitleDirty(SubscriberInputErrorGroup pSubscriberInputErrorGroup)
	{
		return this.mErrorGroupTitles.isLayoutPartDirty(pSubscriberInputErrorGroup);
	}
	
	public synchronized boolean isErrorTextDirty(SubscriberInputErrorType pSubscriberInputErrorType)
	{
		return this.mErrorTexts.isLayoutPartDirty(pSubscriberInputErrorType);
	}
	
	/**
	 * Checks each message page in the group, including deprecated ones only when asked; no cache
	 * is used.
	 */
	public synchronized boolean isAnyMessageInGroupDirty(
		SubscriberMessageGroup pSubscriberMessageGroup,
		boolean pIncludeDeprecatedMessages)
	{
		for (SubscriberMessagePageType mpt : pSubscriberMessageGroup.getMessagePagesInGroup(pIncludeDeprecatedMessages))
		{
			if (this.isMessagePageDirty(mpt))
			{
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isMessagePageDirty(SubscriberMessagePageType pSubscriberMessagePageType)
	{
		return this.mMessages.isLayoutPartDirty(pSubscriberMessagePageType);
	}

	@Nullable
	public synchronized PageLayout getTemplate(TemplateKey pTemplateKey, CustomizationVersion pCustomizationVersion)
	{
		return (PageLayout)this.mTemplates.getLayoutVersion(pTemplateKey, pCustomizationVersion);
	}
	
	@Override
	public void markTemplateAsIncompatibleUnexpectedly(
		TemplateKey pTemplateKey,
		CustomizationVersion pCustomizationVersion)
	{
		PageLayout pl = pTemplateKey == null ? null : this.getTemplate(pTemplateKey, pCustomizationVersion);
		if (pl != null)
		{
			// Set a modified clone instead of changing the stored layout in place
			pl = (PageLayout)pl.clone();
			pl.setIncompatibleToHostedObject(HostedObjectChangeType.UNEXPECTED_CHANGE);
			this.mTemplates.setLayoutVersion(pTemplateKey, pCustomizationVersion, pl);
		}
	}
	
	/**
	 * Always writes the EDIT container template, together with its page styles.
	 */
	public synchronized void setTemplate(PageLayout pTemplate, ZFontInfo pFont, FontList pWebFonts, PageStyleColors pColors)
	{
		this.mTemplates.setLayoutVersion(
			TemplateKey.CONTAINER_TEMPLATE,
			CustomizationVersion.EDIT,
			pTemplate);
		
		this.mStyles.setPagesStyles(pFont, pWebFonts, pColors);
	}

	/**
	 * Removing the container template also removes that version's page styles; returns whether
	 * anything was there.
	 */
	public synchronized boolean removeTemplate(TemplateKey pTemplateKey, CustomizationVersion pCustomizationVersion)
	{
		if (this.mTemplates.getLayoutVersion(pTemplateKey, pCustomizationVersion) != null)
		{
			this.mTemplates.removeLayoutVersion(pTemplateKey, pCustomizationVersion);
			
			switch (pTemplateKey)
			{
				case CONTAINER_TEMPLATE:
					this.mStyles.removePagesStyles(pCustomizationVersion);
					break;
				default:
					break;
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Mail styles are removed only when a template exists for that version.
	 */
	public synchronized void removeMailTemplate(CustomizationVersion pCustomizationVersion)
	{
		if (this.mNotificationMailTemplates.get(pCustomizationVersion) != null)
		{
			this.mNotificationMailTemplates.remove(pCustomizationVersion);
			this.mStyles.removeNotificationMailsStyles(pCustomizationVersion);
		}
	}

	/**
	 * Copying a missing EDIT version presumably leaves PRODUCTION empty as well; the flag passed
	 * on tells the style copy whether no production container template remains.
	 */
	public synchronized void copyTemplateEditToProd(TemplateKey pTemplateKey)
	{
		this.mTemplates.copyLayoutVersion(
			pTemplateKey,
			CustomizationVersion.EDIT,
			CustomizationVersion.PRODUCTION);
		
		switch (pTemplateKey)
		{
			case CONTAINER_TEMPLATE:
				CustomizableLayoutPart clp =
					this.mTemplates.getLayoutVersion(
						TemplateKey.CONTAINER_TEMPLATE,
						CustomizationVersion.PRODUCTION);

				this.mStyles.copyPagesStylesEditToProd(clp == null);
				break;
			default:
				break;
		}
	}

	public synchronized MessagePageContent getMessagePageContent(SubscriberMessagePageType pMessagePageType, CustomizationVersion pCustomizationVersion)
	{
		return (MessagePageContent)this.mMessages.getLayoutVersion(pMessagePageType, pCustomizationVersion);
	}

	/**
	 * Always writes EDIT, then refreshes the group cache: a dirty page makes the group dirty, but
	 * a clean page only makes it unknown, since other pages in the group may still be dirty.
	 */
	public synchronized void setMessagePageContent(SubscriberMessagePageType pMessagePageType, MessagePageContent pMessagePageContent)
	{
		this.mMessages.setLayoutVersion(
			pMessagePageType,
			CustomizationVersion.EDIT,
			pMessagePageContent);
		
		if (this.isMessagePageDirty(pMessagePageType))
		{
			this.mMessageGroupStateCache.setDirty(pMessagePageType.getmGroup(), true);
		}
		else
		{
			this.mMessageGroupStateCache.setDirtyUnknown(pMessagePageType.getmGroup());
		}
		this.mMessageGroupStateCache.setCustomized(pMessagePageType.getmGroup(), CustomizationVersion.EDIT, true);
	}
	
	/**
	 * Only acts on an existing version; the group's customized state for that version becomes
	 * unknown because other pages may still be customized.
	 */
	public synchronized void removeMessagePageContent(SubscriberMessagePageType pMessagePageType, CustomizationVersion pCustomizationVersion)
	{
		if (this.mMessages.getLayoutVersion(pMessagePageType, pCustomizationVersion) != null)
		{
			this.mMessages.removeLayoutVersion(pMessagePageType, pCustomizationVersion);

			if (this.isMessagePageDirty(pMessagePageType))
			{
				this.mMessageGroupStateCache.setDirty(pMessagePageType.getmGroup(), true);
			}
			else
			{
				this.mMessageGroupStateCache.setDirtyUnknown(pMessagePageType.getmGroup());
			}
			this.mMessageGroupStateCache.setCustomizedUnknown(pMessagePageType.getmGroup(), pCustomizationVersion);
		}
	}
	
	@Nullable
	public synchronized NotificationMailTemplate getNotificationMailTemplate(CustomizationVersion pCustomizationVersion)
	{
		return this.mNotificationMailTemplates.get(pCustomizationVersion);
	}
	
	/**
	 * Deploys only when template or mail styles differ, then drops any production backup so only
	 * the new production version remains.
	 */
	public synchronized void deployNotificationMailTemplate(User pUser)
	{
		if (this.isMailTemplateDirty())
		{
			this.copyNotificationMailTemplateEditToProd();
			this.removeMailTemplate(CustomizationVersion.PRODUCTION_BACKUP);
			LUIMain.sLogger.log(
				this.getParentForLogging(),
				pUser,
				"Notification mail header/footer: deployed new production version");
		}
	}
	
	@NotNull
	public synchronized CustomizationStyles getStyles()
	{
		return this.mStyles;
	}
	
	/**
	 * False when the version has no template.
	 */
	public synchronized boolean isTemplateIncompatible(TemplateKey pTemplateKey, CustomizationVersion pCustomizationVersion)
	{
		PageLayout pl =
			(PageLayout)this.mTemplates.getLayoutVersion(pTemplateKey, pCustomizationVersion);
		return
			(pl != null) &&
			pl.ismIncompatibleToHostedObject();
	}

	/**
	 * If the container template is incompatible, the page is incompatible.
	 */
	@Override
	public synchronized boolean isPageIncompatible(PageKey pPageKey, CustomizationVersion pCustomizationVersion)
	{
		if (this.isTemplateIncompatible(
				TemplateKey.CONTAINER_TEMPLATE,
				pCustomizationVersion))
		{
			return true;
		}
		
		return super.isPageIncompatible(pPageKey, pCustomizationVersion);
	}

	public synchronized boolean isMailTemplateIncompatible(CustomizationVersion pCustomizationVersion)
	{
		NotificationMailTemplate nmt =
			this.mNotificationMailTemplates.get(pCustomizationVersion);
		return
			(nmt != null) &&
			nmt.isIncompatible();
	}
	
	/**
	 * Dirty when the edit and production templates differ, or when only the mail styles differ.
	 */
	public synchronized boolean isMailTemplateDirty()
	{
		return (
			!Util.areObjectsEqual(
				this.mNotificationMailTemplates.get(CustomizationVersion.EDIT),
				this.mNotificationMailTemplates.get(CustomizationVersion.PRODUCTION))) ||
			this.mStyles.isNotificationMailsStylesDirty();
	}

	public synchronized void setNotificationMailTemplate(
		NotificationMailTemplate pNotificationMailTemplate,
		ZFontInfo pFont,
		FontList pWebFonts,
		PageStyleColors pColors)
	{
		this.mNotificationMailTemplates.put(
			CustomizationVersion.EDIT,
			pNotificationMailTemplate);
		this.mStyles.setNotificationMailsStyles(pFont, pWebFonts, pColors);
	}

	/**
	 * Production receives a clone of the edit template or is removed when there is none; the
	 * styles follow with a flag saying whether production is now empty.
	 */
	public synchronized void copyNotificationMailTemplateEditToProd()
	{
		NotificationMailTemplate editTemplate =
			this.mNotificationMailTemplates.get(CustomizationVersion.EDIT);
		if (editTemplate != null)
		{
			editTemplate = (NotificationMailTemplate)editTemplate.clone();
		}
		if (editTemplate != null)
		{
			this.mNotificationMailTemplates.put(
				CustomizationVersion.PRODUCTION,
				editTemplate);
		}
		else
		{
			this.mNotificationMailTemplates.remove(CustomizationVersion.PRODUCTION);
		}
		
		this.mStyles.copyNotificationMailsStylesEditToProd(editTemplate == null);
	}
	
	public synchronized NotificationMailContent getWelcomeMailProductionContent()
		throws InternalServerException
	{
		return super.getMailContent(ListContainerNotificationMailType.WELCOME_MAIL, CustomizationVersion.PRODUCTION);
	}

	/**
	 * Hides a production welcome mail whose job was deleted, so callers behave as if it were not
	 * customized; other types and versions pass through unchanged.
	 */
	@Override
	public synchronized NotificationMailContent getMailContent(
		NotificationMailType pNotificationMailType,
		CustomizationVersion pCustomizationVersion)
		throws InternalServerException
	{
		NotificationMailContent nmc =
			super.getMailContent(pNotificationMailType, pCustomizationVersion);
		
		if (pNotificationMailType == ListContainerNotificationMailType.WELCOME_MAIL &&
			pCustomizationVersion == CustomizationVersion.PRODUCTION &&
			nmc != null &&
			this.isWelcomeMailJobDeleted())
		{
			// Job deleted, behave as if the welcome mail content did not exist
			nmc = null;
		}
		
		return nmc;
	}
	
	/**
	 * Besides the base check, a production welcome mail with a deleted job counts as dirty,
	 * matching hasLayoutToDeploy.
	 */
	@Override
	public synchronized boolean isMailContentDirty(ListContainerNotificationMailType pType)
		throws InternalServerException
	{
		if (super.isMailContentDirty(pType))
		{
			return true;
		}
		else if (
			(pType == ListContainerNotificationMailType.WELCOME_MAIL) &&
			(this.mMailContents.getLayoutVersion(
				pType,
				CustomizationVersion.PRODUCTION) != null))
		{
			// A customized welcome mail whose job has been deleted is considered dirty
			return this.isWelcomeMailJobDeleted();
		}
		return false;
	}
	
	/**
	 * A null job id means no welcome mail job is tracked and gives false; an empty id counts as
	 * deleted; otherwise the job cache decides.
	 */
	private boolean isWelcomeMailJobDeleted()
	{
		String weclomeMailJobID = this.mMyListContainer.getWelcomeMailJobId();
		if (weclomeMailJobID == null)
		{
			return false;
		}
		else if (weclomeMailJobID.isEmpty())
		{
			return true;
		}
		else
		{
			return !LUIMain.getJobCache().existsJob(weclomeMailJobID);
		}
	}

	public synchronized ErrorDisplayTemplate getErrorDisplayTemplate(CustomizationVersion pVersion)
	{
		return this.mErrorDisplayTemplates.get(pVersion);
	}
	
	/**
	 * Copies the edit error display template to production only when the two differ, then drops
	 * the backup version.
	 */
	public synchronized void deployErrorDisplayTemplate(User pUser)
	{
		if (this.isErrorDisplayTemplateDirty())
		{
			this.copyErrorDisplayTemplateEditToProd();
			this.removeErrorDisplayTemplate(CustomizationVersion.PRODUCTION_BACKUP);
			LUIMain.sLogger.log(
				this.getParentForLogging(),
				pUser,
				"Errors display template: deployed new production version");
		}
	}
	
	public synchronized boolean isErrorDisplayTemplateDirty()
	{
		return !Util.areObjectsEqual(
			this.mErrorDisplayTemplates.get(CustomizationVersion.EDIT),
			this.mErrorDisplayTemplates.get(CustomizationVersion.PRODUCTION));
	}
	
	/**
	 * Scans every error group title and every error type, without using the cache.
	 */
	public synchronized boolean isAnyErrorElementDirty()
	{
		for (SubscriberInputErrorGroup errorGroup : SubscriberInputErrorGroup.values())
		{
			if (this.isErrorGroupTitleDirty(errorGroup))
			{
				return true;
			}
		}
		for (SubscriberInputErrorType errorType : SubscriberInputErrorType.values())
		{
			if (this.isErrorTextDirty(errorType))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isAnyErrorElementInGroupDirty(
		SubscriberInputErrorGroup pSubscriberInputErrorGroup)
	{
		if (this.isErrorGroupTitleDirty(pSubscriberInputErrorGroup))
		{
			return true;
		}
		for (SubscriberInputErrorType errorType : pSubscriberInputErrorGroup.getErrorsInGroup())
		{
			if (this.isErrorTextDirty(errorType))
			{
				return true;
			}
		}
		return false;
	}

	
	public synchronized boolean isAnyMessageContentDirty()
	{
		for (SubscriberMessagePageType messagePage : SubscriberMessagePageType.values())
		{
			if (this.isMessagePageDirty(messagePage))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True as soon as any message type has content in the given version.
	 */
	public synchronized boolean isAnyMessageElementCustomized(CustomizationVersion pCustomizationVersion)
	{
		for (SubscriberMessagePageType mpt : SubscriberMessagePageType.values())
		{
			MessagePageContent mpc =
				this.getMessagePageContent(mpt, pCustomizationVersion);
			if (mpc != null)
			{
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isErrorDisplayTemplateCustomized(CustomizationVersion pVersion)
	{
		return this.mErrorDisplayTemplates.containsKey(pVersion);
	}
	
	/**
	 * True when any group title or any error text exists in the version.
	 */
	public synchronized boolean isAnyErrorElementCustomized(CustomizationVersion pCustomizationVersion)
	{
		for (SubscriberInputErrorGroup errorGroup : SubscriberInputErrorGroup.values())
		{
			ErrorGroupTitle egt =
				this.getErrorGroupTitle(errorGroup, pCustomizationVersion);
			if (egt != null)
			{
				return true;
			}
		}
		for (SubscriberInputErrorType errorType : SubscriberInputErrorType.values())
		{
			if (this.mErrorTexts.getLayoutVersion(errorType, pCustomizationVersion) != null)
			{
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean isAnyErrorElementInGroupCustomized(
		SubscriberInputErrorGroup pErrorGroup,
		CustomizationVersion pCustomizationVersion)
	{
		ErrorGroupTitle egt =
			this.getErrorGroupTitle(pErrorGroup, pCustomizationVersion);
		if (egt != null)
		{
			return true;
		}
		for (SubscriberInputErrorType errorType : pErrorGroup.getErrorsInGroup())
		{
			if (this.mErrorTexts.getLayoutVersion(errorType, pCustomizationVersion) != null)
			{
				return true;
			}
		}
		return false;
	}
	
	public synchronized void setErrorDisplayTemplate(ErrorDisplayTemplate pDisplayTemplate)
	{
		this.mErrorDisplayTemplates.put(
			CustomizationVersion.EDIT,
			pDisplayTemplate);
	}
	
	/**
	 * Puts the EDIT entry under PRODUCTION as the same object, without cloning.
	 */
	public synchronized void copyErrorDisplayTemplateEditToProd()
	{
		this.mErrorDisplayTemplates.put(
			CustomizationVersion.PRODUCTION,
			this.mErrorDisplayTemplates.get(CustomizationVersion.EDIT));
	}
	
	public synchronized void removeErrorDisplayTemplate(CustomizationVersion pVersion)
	{
		if (this.mErrorDisplayTemplates.get(pVersion) != null)
		{
			this.mErrorDisplayTemplates.remove(pVersion);
		}
	}

	/**
	 * After copying, the group cache entries become unknown rather than computed, so they are
	 * recalculated on the next request.
	 */
	public synchronized void copyMessagePageEditToProd(SubscriberMessagePageType pMessagePageType)
	{
		this.mMessages.copyLayoutVersion(
			pMessagePageType,
			CustomizationVersion.EDIT,
			CustomizationVersion.PRODUCTION);

		// The cached states for the message group are recalculated when actually requested
		this.mMessageGroupStateCache.setDirtyUnknown(pMessagePageType.getmGroup());
		this.mMessageGroupStateCache.setCustomizedUnknown(pMessagePageType.getmGroup(), CustomizationVersion.PRODUCTION);
	}

	public synchronized String getErrorText(SubscriberInputErrorType pSubscriberInputErrorType, CustomizationVersion pCustomizationVersion)
	{
		ErrorText et = (ErrorText)this.mErrorTexts.getLayoutVersion(pSubscriberInputErrorType, pCustomizationVersion);
		if (et != null)
		{
			return et.getmText();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Wraps the text in a new ErrorText for EDIT and refreshes the group cache in the same way as
	 * setMessagePageContent.
	 */
	public synchronized void setErrorText(SubscriberInputErrorType pSubscriberInputErrorType, String pErrorText)
	{
		this.mErrorTexts.setLayoutVersion(
			pSubscriberInputErrorType,
			CustomizationVersion.EDIT,
			new ErrorText(pErrorText));
		
		if (this.isErrorTextDirty(pSubscriberInputErrorType))
		{
			// We have seen the dirty flag around, set it for group ...
			this.mErrorGroupStateCache.setDirty(pSubscriberInputErrorType.mErrorGroup, true);
		}
		else
		{
			// We have not seen anything, set it to unknown state on group (to be computed later if needed ...)
			this.mErrorGroupStateCache.setDirtyUnknown(pSubscriberInputErrorType.mErrorGroup);
		}
		this.mErrorGroupStateCache.setCustomized(pSubscriberInputErrorType.mErrorGroup, CustomizationVersion.EDIT, true);
	}
	
	/**
	 * Only acts when the version exists; the group's customized state for that version becomes
	 * unknown because other texts in the group may still be customized.
	 */
	public synchronized void removeErrorText(SubscriberInputErrorType pSubscriberInputErrorType, CustomizationVersion pCustomizationVersion)
	{
		if (this.mErrorTexts.getLayoutVersion(pSubscriberInputErrorType, pCustomizationVersion) != null)
		{
			this.mErrorTexts.removeLayoutVersion(pSubscriberInputErrorType, pCustomizationVersion);
			
			if (this.isErrorTextDirty(pSubscriberInputErrorType))
			{
				// We have seen the dirty flag around, set it for group ...
				this.mErrorGroupStateCache.setDirty(pSubscriberInputErrorType.mErrorGroup, true);
			}
			else
			{
				// We have not seen anything, set it to unknown state on group (to be computed later if needed ...)
				this.mErrorGroupStateCache.setDirtyUnknown(pSubscriberInputErrorType.mErrorGroup);
			}
			this.mErrorGroupStateCache.setCustomizedUnknown(pSubscriberInputErrorType.mErrorGroup, pCustomizationVersion);
		}
	}
	
	/**
	 * Lets callers that changed error parts another way force the group's dirty state to be
	 * recomputed.
	 */
	public synchronized void setErrorGroupIsDirtyToUnknown(SubscriberInputErrorGroup pErrorGroup)
	{
		this.mErrorGroupStateCache.setDirtyUnknown(pErrorGroup);
	}

	public synchronized void copyErrorEditToProd(SubscriberInputErrorType pSubscriberInputErrorType)
	{
		this.mErrorTexts.copyLayoutVersion(
			pSubscriberInputErrorType,
			CustomizationVersion.EDIT,
			CustomizationVersion.PRODUCTION);
		
		// The cached states for the error group are recalculated when actually requested
		this.mErrorGroupStateCache.setDirtyUnknown(pSubscriberInputErrorType.mErrorGroup);
		this.mErrorGroupStateCache.setCustomizedUnknown(pSubscriberInputErrorType.mErrorGroup, CustomizationVersion.PRODUCTION);
	}
	
	/**
	 * Returns null when the group title is not customized in that version.
	 */
	public synchronized ErrorGroupTitle getErrorGroupTitle(
		SubscriberInputErrorGroup pErrorGroup,
		CustomizationVersion pCustomizationVersion)
	{
		return (ErrorGroupTitle)this.mErrorGroupTitles.getLayoutVersion(pErrorGroup, pCustomizationVersion);
	}
	
	/**
	 * Writes EDIT only and updates the group cache like the other error setters.
	 */
	public synchronized void setErrorGroupTitle(
		SubscriberInputErrorGroup pErrorGroup, ErrorGroupTitle pErrorGroupTitle)
	{
		this.mErrorGroupTitles.setLayoutVersion(
			pErrorGroup,
			CustomizationVersion.EDIT,
			pErrorGroupTitle);
		
		if (this.isErrorGroupTitleDirty(pErrorGroup))
		{
			// We have seen the dirty flag around, set it for group ...
			this.mErrorGroupStateCache.setDirty(pErrorGroup, true);
		}
		else
		{
			// We have not seen anything, set it to unknown state on group (to be computed later if needed ...)
			this.mErrorGroupStateCache.setDirtyUnknown(pErrorGroup);
		}
		this.mErrorGroupStateCache.setCustomized(pErrorGroup, CustomizationVersion.EDIT, true);
	}
	
	public synchronized void removeErrorGroupTitle(SubscriberInputErrorGroup pErrorGroup, CustomizationVersion pCustomizationVersion)
	{
		if (this.mErrorGroupTitles.getLayoutVersion(pErrorGroup, pCustomizationVersion) != null)
		{
			this.mErrorGroupTitles.removeLayoutVersion(pErrorGroup, pCustomizationVersion);
			
			if (this.isErrorGroupTitleDirty(pErrorGroup))
			{
				// We have seen the dirty flag around, set it for group ...
				this.mErrorGroupStateCache.setDirty(pErrorGroup, true);
			}
			else
			{
				// We have not seen anything, set it to unknown state on group (to be computed later if needed ...)
				this.mErrorGroupStateCache.setDirtyUnknown(pErrorGroup);
			}
			this.mErrorGroupStateCache.setCustomizedUnknown(pErrorGroup, pCustomizationVersion);
		}
	}
	
	public synchronized void copyErrorGroupTileEditToProd(SubscriberInputErrorGroup pErrorGroup)
	{
		this.mErrorGroupTitles.copyLayoutVersion(pErrorGroup, CustomizationVersion.EDIT, CustomizationVersion.PRODUCTION);
		
		// The cached states for the error group are recalculated when actually requested
		this.mErrorGroupStateCache.setDirtyUnknown(pErrorGroup);
		this.mErrorGroupStateCache.setCustomizedUnknown(pErrorGroup, CustomizationVersion.PRODUCTION);
	}
	
	/**
	 * getPageTemplatePart: gets template part of a page from the page layout or, if there is none,
	 * from the applicable template.
	 * 
	 * @param pPageKey Page key of template layout to retrieve template part for
	 * @param pCustomizationVersion Customization version of layout to retrieve
	 * @param pTemplatePart Template part to retrieve (HEADER or FOOTER)
	 * @param pIsListPage Whether requested page is a list page
	 * @param pIsMaster Whether requested page is to be considered the master page
	 * @param pContainerDefaultLayoutVersion Default layout version of container
	 * @return Requested HTML content of header or footer, null if neither a page layout nor an
	 *         applicable template with content is found
	 */
	@SuppressWarnings("null")
	public synchronized String getPageTemplatePart(
		PageKey pPageKey,
		CustomizationVersion pCustomizationVersion,
		TemplatePart pTemplatePart,
		boolean pIsListPage,
		boolean pIsMaster,
		DefaultLayoutVersion pContainerDefaultLayoutVersion)
	{
		// For master page and non-list pages, delegate to parent method first
		if (pIsMaster || !pIsListPage)
		{
			String pageContent = super.getPageTemplatePart(
				pPageKey,
				pCustomizationVersion,
				pTemplatePart);
			
			if (pageContent != null)
			{
				// If we have a page-based template, return this
				return pageContent;
			}
		}
		
		// From this point on we handle templates.

		TemplateKey masterPageTemplateKey =
			ListContainer.getMasterPageTemplateKey(pContainerDefaultLayoutVersion, pIsMaster);
		@Nullable
		TemplateKey templateKey = !pIsMaster && pIsListPage ? PageKey.getTemplateKeyForListPage(pPageKey) : masterPageTemplateKey;
		if (templateKey == null)
		{
			// Do nothing - no applicable template found
		}
		else
		{
			PageLayout pageLayoutTemplate = (PageLayout)this.mTemplates.getLayoutVersion(
				templateKey,
				pCustomizationVersion);
			if (pageLayoutTemplate != null)
			{
				String txt;
				// The master template uses its inner body, list templates their custom outer
				// template; either may be null, giving a null result.
				if (templateKey == masterPageTemplateKey)
				{
					txt = pageLayoutTemplate.getmInnerBody();
				}
				else
				{
					// List page templates use their custom outer template
					txt = pageLayoutTemplate.getmCustomOuterTemplate();
				}
				
				if (txt != null)
				{
					String[] parts = null;
					try
					{
						// Templates are validated before storing to contain the body placeholder,
						// so the split is expected to give the text before it at index 0 and after
						// it at index 1.
						parts = Util.splitAtDelim(txt, "{{maestro:body}}");
					}
					catch (Util.MissingOrMisplacedDelimitersException e)
					{
						assert false : "Can not happen here due to pre-validation";
					}
					
					if (pTemplatePart == TemplatePart.HEADER)
					{
						return parts[0];
					}
					else
					{
						return parts[1];
					}
				}
			}
		}

		// No template found, or no content in template found - return null in any case
		return null;
	}
	
	/**
	 * Deploys customized template layout for the given key, unless the draft version is incompatible
	 */
	public synchronized void deployTemplate(final TemplateKey pTemplateKey, User pUser)
	{
		if (this.isTemplateReset(pTemplateKey, CustomizationVersion.EDIT))
		{
			// Template is reset - refuse to deploy, but log it
			LUIMain.sLogger.log(
				this.getParentForLogging(),
				pUser,
				"Template " + pTemplateKey + ": deployment skipped because draft version is incompatible");
		}
		else
		{
			this.copyTemplateEditToProd(pTemplateKey);

			// A successful deploy drops the production backup, which also ends the reset state
			// isTemplateReset reports for production.
			this.removeTemplate(pTemplateKey, CustomizationVersion.PRODUCTION_BACKUP);

			LUIMain.sLogger.log(this.getParentForLogging(), pUser, "Template " + pTemplateKey + ": deployed new production version");
		}
	}


	/**
	 * Deploys customized message page layout for the given key if it is dirty
	 */
	public synchronized void deployMessagePage(final SubscriberMessagePageType pMessagePageType, User pUser)
	{
		if (this.isMessagePageDirty(pMessagePageType))
		{
			this.copyMessagePageEditToProd(pMessagePageType);
			LUIMain.sLogger.log(this.getParentForLogging(), pUser, "Message " + pMessagePageType + ": deployed new production version");
		}
	}

	/**
	 * Deploys customized error message text for the given key if it is dirty
	 */
	public synchronized void deployErrorMessage(final SubscriberInputErrorType pErrorType, User pUser)
	{
		if (this.isErrorTextDirty(pErrorType))
		{
			this.copyErrorEditToProd(pErrorType);
			LUIMain.sLogger.log(this.getParentForLogging(), pUser, "Error message " + pErrorType + ": deployed new production version");
		}
	}

	/**
	 * Deploys customized error group title text for the given group,
	 * and does so also for all customized error messages in the group as well
	 */
	public synchronized void deployErrorGroup(final SubscriberInputErrorGroup pErrorGroup, User pUser)
	{
		if (this.isErrorGroupTitleDirty(pErrorGroup))
		{
			this.copyErrorGroupTileEditToProd(pErrorGroup);
			LUIMain.sLogger.log(this.getParentForLogging(), pUser, "Error group " + pErrorGroup + ": deployed new production version");
		}
		// Deploys all messages in group - will check for dirtyness anyway
		for (SubscriberInputErrorType et : pErrorGroup.getErrorsInGroup())
		{
			this.deployErrorMessage(et, pUser);
		}
	}

	/**
	 * A version is reset when it is flagged incompatible; production is also reset while a backup
	 * exists. PRODUCTION_BACKUP itself must not be asked.
	 */
	public synchronized boolean isTemplateReset(TemplateKey pTemplateKey, CustomizationVersion pCustomizationVersion)
	{
		assert pCustomizationVersion != CustomizationVersion.PRODUCTION_BACKUP;
		
		PageLayout edit =
			(PageLayout)this.mTemplates.getLayoutVersion(pTemplateKey, pCustomizationVersion);
		
		return
			((edit != null) && edit.ismIncompatibleToHostedObject()) ||
			(
				(pCustomizationVersion == CustomizationVersion.PRODUCTION) &&
				(this.mTemplates.getLayoutVersion(pTemplateKey, CustomizationVersion.PRODUCTION_BACKUP) != null)
			);
	}
	
	/**
	 * Returns how many template versions newly became incompatible across all customized templates
	 * and all given changes.
	 */
	public synchronized int prepareTemplatesToAdaptStructureChanges(Vector<HostedObjectChangeType> pChanges)
	{
		int countDirtied = 0;
		for (Iterator<TemplateKey> ite = this.mTemplates.getKeys(); ite.hasNext();)
		{
			TemplateKey tk = ite.next();
			for (HostedObjectChangeType hoct : pChanges)
			{
				countDirtied +=
					this.prepareTemplateToAdaptStructureChange(tk, hoct);
			}
		}
		return countDirtied;
	}
	
	/**
	 * prepareTemplateToAdaptStructureChange: check if a template is affected by a structural change and if yes,
	 * mark the template in edit and production version as incompatible.
	 * 
	 * @param pTemplateKey Template to check
	 * @param pStructuralChangeType Type of change to check for
	 * @return Number of template versions that have become incompatible as result of the operation
	 */
	private synchronized int prepareTemplateToAdaptStructureChange(TemplateKey pTemplateKey, HostedObjectChangeType pStructuralChangeType)
	{
		int countDirtied = 0;
		
		if (this.isTemplateAffectedByChange(pTemplateKey, pStructuralChangeType))
		{
			// Check each customization version
			for (int vIndex = 0; vIndex < 2; vIndex++)
			{
				CustomizationVersion cv =
					vIndex == 0 ? CustomizationVersion.EDIT : CustomizationVersion.PRODUCTION;
				PageLayout pl =
					(PageLayout)this.mTemplates.getLayoutVersion(pTemplateKey, cv);
				if (pl != null)
				{
					pl = (PageLayout)pl.clone();
					// Counted only when the version was compatible before. Example: two changes
					// both hitting a template with edit and production versions give 2 from the
					// first change and 0 from the second, 2 in total.
					boolean wasIncompatible = pl.ismIncompatibleToHostedObject(); 
					pl.setIncompatibleToHostedObject(pStructuralChangeType);
					if (!wasIncompatible)
					{
						countDirtied++;
					}
					this.mTemplates.setLayoutVersion(
						pTemplateKey,
						cv,
						pl);
				} // Template exists for this version?
			} // For each customization version
		} // Should we check this template?

		return countDirtied;
	}
	
	/**
	 * Only a change to whether the join password is compulsory affects templates, and only the
	 * three list subscribe templates.
	 */
	private boolean isTemplateAffectedByChange(
		TemplateKey pTemplateKey,
		HostedObjectChangeType pStructuralChangeType)
	{
		boolean affectedPage = false;
		
		switch (pStructuralChangeType)
		{
			case JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED:
				affectedPage =
					(pTemplateKey == TemplateKey.LIST_SUBSCRIBE_TEMPLATE) ||
					(pTemplateKey == TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE) ||
					(pTemplateKey == TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE);
				break;
			default:
				affectedPage = false;
		}
		
		return affectedPage;
	}

	/**
	 * Checks if the template of the given version has been marked as incompatible.
	 * If yes, removes it from the model (keeping a production version as backup) and schedules
	 * storing the list container.
	 * 
	 * @param pTemplateKey Template key to check and maybe reset
	 * @param pCustomizationVersion Customization version to check and maybe reset
	 * @param pListContainer List container to store after the reset
	 */
	public synchronized void resetTemplateIfIncompatible(final TemplateKey pTemplateKey, final CustomizationVersion pCustomizationVersion, final ListContainer pListContainer)
	{
		PageLayout pl =
			(PageLayout)this.mTemplates.getLayoutVersion(pTemplateKey, pCustomizationVersion);
		// Compatible or missing versions are left alone.
		if ((pl != null) && pl.ismIncompatibleToHostedObject())
		{
			if (pCustomizationVersion == CustomizationVersion.PRODUCTION)
			{
				// Back up incompatible production version in separate store
				this.mTemplates.setLayoutVersion(
					pTemplateKey,
					CustomizationVersion.PRODUCTION_BACKUP,
					pl.clone());
			}
			this.mTemplates.removeLayoutVersion(pTemplateKey, pCustomizationVersion);
			
			// Layout has been incompatible and is reset now - which we need to persist
			TaskPerformerThread.addTaskForImmediateExecution(() ->
			{
				try (
					Gatekeeper p = LUIMain.GATEKEEPER.enter();
					Sync.Lock l = Sync.getWriteLock(mMyListContainer))
				{
					try
					{
						pListContainer.store(pListContainer.getmOwner());
						LUIMain.sLogger.log(
							pListContainer,
							pTemplateKey +
							": customized template layout for " + pCustomizationVersion +
							" has been reset and is now compatible with the dataset again");
					}
					catch (InternalServerException e)
					{
						LUIMain.sLogger.logAndNotify("Error while trying to reset incompatible list page: " + Util.getStackTrace(e));
					}
				} // Lock / gatekeeper passes
				return -1L;
			});
		}
	}
	
	/**
	 * @param pVersionSpec Spec of version to search string in
	 * @param pSearchString String to search for
	 * @return Whether the specified string can be found in the HTML of the templates, page layouts,
	 *         notification mail template or notification mail contents of this customization.
	 * @throws InternalServerException On error looking up mail content
	 */
	public synchronized boolean checkIfCustomizationContainsTextInHTML(
		CustomizationVersion pVersionSpec,
		String pSearchString)
		throws InternalServerException
	{
		for (TemplateKey tk : TemplateKey.values())
		{
			PageLayout pl =
				this.getTemplate(tk, pVersionSpec);
			if ((pl != null) && (pl.getmInnerBody().contains(pSearchString)))
			{
				return true;
			}
		}
		for (PageKey pk : PageKey.values())
		{
			PageLayout pl =
				this.getPageLayout(pk, pVersionSpec);
			if ((pl != null) && (pl.getmInnerBody().contains(pSearchString)))
			{
				return true;
			}
		}
		NotificationMailTemplate nmt =
			this.getNotificationMailTemplate(pVersionSpec);
		if ((nmt != null) && (nmt.getmHTMLTemplate().contains(pSearchString)))
		{
			return true;
		}
		ListContainerNotificationMailType[] cmts =
			ListContainerNotificationMailType.values();
		for (ListContainerNotificationMailType cmt : cmts)
		{
			NotificationMailContent nmc =
				this.getMailContent(cmt, pVersionSpec);
			if ((nmc != null) && (nmc.getmHTMLBody().contains(pSearchString)))
			{
				return true;
			}
		}
		return false;
	}
	
	// ----------
	// Overrides
	// ---------
	@Override
	public synchronized boolean isCustomized()
		throws InternalServerException
	{
		if (super.isCustomized())
		{
			return true;
		}

		// Check everything not yet handled in the shared model
		
		if (!this.mTemplates.isEmpty())
		{
			for (TemplateKey tk : TemplateKey.values())
			{
				for (CustomizationVersion cv : CustomizationVersion.values())
				{
					if (this.getTemplate(tk, cv) != null)
					{
						return true;
					}
				}
			}
		}

		if (!this.mMessages.isEmpty())
		{
			for (SubscriberMessagePageType mpct : SubscriberMessagePageType.values())
			{
				for (CustomizationVersion cv : CustomizationVersion.values())
				{
					if (this.getMessagePageContent(mpct, cv) != null)
					{
						return true;
					}
				}
			}
		}

		if (!this.mErrorGroupTitles.isEmpty())
		{
			for (SubscriberInputErrorGroup sieg : SubscriberInputErrorGroup.values())
			{
				for (CustomizationVersion cv : CustomizationVersion.values())
				{
					if (this.getErrorGroupTitle(sieg, cv) != null)
					{
						return true;
					}
				}
			}
		}

		if (!this.mErrorTexts.isEmpty())
		{
			for (SubscriberInputErrorType siet : SubscriberInputErrorType.values())
			{
				for (CustomizationVersion cv : CustomizationVersion.values())
				{
					if (this.getErrorText(siet, cv) != null)
					{
						return true;
					}
				}
			}
		}
		
		for (CustomizationVersion cv : CustomizationVersion.values())
		{
			if (this.getNotificationMailTemplate(cv) != null)
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Maps the five list templates to their pages; any other key fails the assertion when
	 * assertions are enabled and otherwise gives null.
	 */
	public static PageKey getPageForTemplateKey(TemplateKey pTemplateKey)
	{
		PageKey pk = null;
		
		switch (pTemplateKey)
		{
			case EDIT_LIST_PROFILE_TEMPLATE:
				pk = PageKey.EDIT_PROFILE_PAGE;
				break;
			case LIST_SUBSCRIBE_TEMPLATE:
				pk = PageKey.SUBSCRIBE_PAGE;
				break;
			case UNSUBSCRIBE_LIST_TEMPLATE:
				pk = PageKey.UNSUBSCRIBE_LIST_PAGE;
				break;
			case LIST_SUBSCRIBE_STEP1_TEMPLATE:
				pk = PageKey.SUBSCRIBE_PAGE_STEP1;
				break;
			case LIST_SUBSCRIBE_STEP2_TEMPLATE:
				pk = PageKey.SUBSCRIBE_PAGE_STEP2;
				break;
			default:
				assert false : "Illegal template key";
			break;
		}
		
		return pk;
	}

	/**
	 * Evaluates the given JSP source with a registered session ticket and returns the post-processed result.
	 */
	public static String getWhitespaceStrippedResultFromJSP(
		StringBuilder pJSPSource,
		HttpServletRequest pRequest,
		InternalJSPRequest.Parameters pParameters)
		throws InternalServerException
	{
		pParameters.put("ticket", PageBlockContentResolverBase.registerSession(pRequest.getSession()));
		CustomizationActionBase.appendCustomizationTicketIfPresentInSession(pRequest, pParameters);
		String result = NetUtil.getResultFromJSP(
			pJSPSource.toString(),
			pParameters,
			pRequest,
			LUIMain.getListContext(),
			IconTag.SVGWriter.SPRITE);
		StringBuilder sb = new StringBuilder(result);
		postProcessSourceCode(sb);
		return sb.toString();
	}

	/**
	 * Pages without content placeholders, in a non-V1 layout or single-list variants, get plain
	 * page content; others have their placeholder parts merged into the template.
	 */
	public static String getContentMergedWithTemplate(
		PageKey pPageKey,
		String pPageContent,
		String pTemplateContent,
		HttpServletRequest pRequest,
		ListContainer pListContainer,
		CustomizationId pCustomizationId,
		CustomizationVersion pVersion,
		CustomizationVersion pTemplateVersion,
		CustomizationVersion pDefaultVersion)
		throws InternalServerException
	{
		EnumMap<ContentPlaceholder, HostedListLayoutCustomization.ZLayoutPlaceholderInfo> placeholderInfo =
			getPlaceholderInfo(pPageKey, pPageContent, pListContainer.getDefaultLayoutVersion(pTemplateVersion));
		if (placeholderInfo.isEmpty())
		{
			return getNonTemplatePageContent(
				pPageKey,
				pPageContent,
				pRequest,
				pListContainer,
				pCustomizationId,
				pVersion,
				pTemplateVersion,
				pDefaultVersion);
		}
		return mergeLocalPlaceholdersWithTemplate(
			pPageContent,
			pTemplateContent,
			placeholderInfo,
			pRequest,
			pListContainer,
			pCustomizationId,
			pPageKey.mJspPage,
			PageKey.getTemplateKeyForListPage(pPageKey),
			pVersion,
			pTemplateVersion,
			pDefaultVersion);
	}

	/**
	 * @return The content placeholders used by the template of the given page, empty if the page does not
	 *         use a template or the default layout version is not V1
	 */
	public static EnumMap<ContentPlaceholder, HostedListLayoutCustomization.ZLayoutPlaceholderInfo> getPlaceholderInfo(
		PageKey pPageKey,
		String pPageContent,
		DefaultLayoutVersion pDefaultLayoutVersion)
	{
		EnumMap<ContentPlaceholder, HostedListLayoutCustomization.ZLayoutPlaceholderInfo> map =
			new EnumMap<>(ContentPlaceholder.class);
		if (pDefaultLayoutVersion == DefaultLayoutVersion.V1)
		{
			switch (pPageKey)
			{
				case EDIT_PROFILE_PAGE:
					map.put(
						ContentPlaceholder.PROFILE_FIELDS,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"listProfileFields.jsp",
							ContentPlaceholder.PROFILE_FIELDS,
							pPageContent != null && pPageContent.contains(ContentPlaceholder.PROFILE_FIELDS.mOpeningTag)));
					break;
				case SUBSCRIBE_LINKED_LIST_PAGE:
					map.put(
						ContentPlaceholder.SUBSCRIBE_LINKED_LIST,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"subscribeLinkedListControls.jsp",
							ContentPlaceholder.SUBSCRIBE_LINKED_LIST,
							pPageContent != null && pPageContent.contains(ContentPlaceholder.SUBSCRIBE_LINKED_LIST.mOpeningTag)));
					break;
				case UNSUBSCRIBE_LIST_PAGE:
					map.put(
						ContentPlaceholder.UNSUBSCRIBE_LIST,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"unsubscribeListControls.jsp",
							ContentPlaceholder.UNSUBSCRIBE_LIST,
							pPageContent != null && pPageContent.contains(ContentPlaceholder.UNSUBSCRIBE_LIST.mOpeningTag)));
					break;
				case SUBSCRIBE_PAGE:
					map.put(
						ContentPlaceholder.SUBSCRIBE,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"subscribeControls.jsp",
							ContentPlaceholder.SUBSCRIBE,
							pPageContent != null && pPageContent.contains(ContentPlaceholder.SUBSCRIBE.mOpeningTag)));
					break;
				case SUBSCRIBE_PAGE_STEP1:
					map.put(
						ContentPlaceholder.SUBSCRIBE,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"subscribeControls.jsp",
							ContentPlaceholder.SUBSCRIBE,
							true));
					map.put(
						ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"disabledSubscribeStep2Controls.jsp",
							ContentPlaceholder.DISABLED_SUBSCRIBE_STEP2,
							true));
					break;
				case SUBSCRIBE_PAGE_STEP2:
					map.put(
						ContentPlaceholder.DISABLED_SUBSCRIBE,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"disabledSubscribeStep1Controls.jsp",
							ContentPlaceholder.DISABLED_SUBSCRIBE,
							true));
					map.put(
						ContentPlaceholder.SUBSCRIBE_STEP2,
						new HostedListLayoutCustomization.ZLayoutPlaceholderInfo(
							"subscribeStep2Controls.jsp",
							ContentPlaceholder.SUBSCRIBE_STEP2,
							true));
					break;
				case SUBSCRIBE_PAGE_SINGLE_LIST:
				case SUBSCRIBE_PAGE_STEP1_SINGLE_LIST:
				case SUBSCRIBE_PAGE_STEP2_SINGLE_LIST:
				case EDIT_PROFILE_PAGE_SINGLE_LIST:
				case SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST:
				case EXTERNAL_EDIT_PROFILE_PAGE_SINGLE_LIST:
				case MESSAGE_PAGE:
					break;
				default:
					throw new Error("Unsupported page key: " + pPageKey);
			}
		}
		return map;
	}

	/**
	 * Returns the inner body of the matching customized template for list pages, null when there
	 * is none or no customization, and plain page content for single-list pages.
	 */
	public static String getTemplateForPageKey(
		PageKey pPageKey,
		String pPageContent,
		HttpServletRequest pRequest,
		ListContainer pListContainer,
		CustomizationId pCustomizationId,
		CustomizationVersion pVersion,
		CustomizationVersion pTemplateVersion,
		CustomizationVersion pDefaultVersion)
		throws InternalServerException
	{
		MemberAreaLayoutCustomization mac = pListContainer.getmMemberAreaCustomization();
		switch (pPageKey)
		{
			case EDIT_PROFILE_PAGE:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.EDIT_LIST_PROFILE_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case SUBSCRIBE_LINKED_LIST_PAGE:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.LINKED_LIST_SUBSCRIBE_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case UNSUBSCRIBE_LIST_PAGE:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.UNSUBSCRIBE_LIST_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case SUBSCRIBE_PAGE:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.LIST_SUBSCRIBE_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case SUBSCRIBE_PAGE_STEP1:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.LIST_SUBSCRIBE_STEP1_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case SUBSCRIBE_PAGE_STEP2:
			{
				PageLayout pl = mac != null
					? mac.getTemplate(TemplateKey.LIST_SUBSCRIBE_STEP2_TEMPLATE, pVersion) : null;
				return pl != null ? pl.getmInnerBody() : null;
			}
			case SUBSCRIBE_PAGE_SINGLE_LIST:
			case SUBSCRIBE_PAGE_STEP1_SINGLE_LIST:
			case SUBSCRIBE_PAGE_STEP2_SINGLE_LIST:
			case EDIT_PROFILE_PAGE_SINGLE_LIST:
			case SUBSCRIPTION_DETAILS_PAGE_SINGLE_LIST:
			case EXTERNAL_EDIT_PROFILE_PAGE_SINGLE_LIST:
				return getNonTemplatePageContent(
					pPageKey,
					pPageContent,
					pRequest,
					pListContainer,
					pCustomizationId,
					pVersion,
					pTemplateVersion,
					pDefaultVersion);
			default:
				throw new Error("Unsupported page key: " + pPageKey);
		}
	}

	/**
	 * @return The given page content, or the default layout for the page if no content is given
	 */
	private static String getNonTemplatePageContent(
		PageKey pPageKey,
		String pPageContent,
		HttpServletRequest pRequest,
		ListContainer pListContainer,
		CustomizationId pCustomizationId,
		CustomizationVersion pVersion,
		CustomizationVersion pTemplateVersion,
		CustomizationVersion pDefaultVersion)
		throws InternalServerException
	{
		// Only missing content falls back to the default layout; the system password flag is
		// looked up only for step 1 subscribe pages.
		if (pPageContent == null)
		{
			Boolean passwordDefinedBySystem = null;
			if (pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST || pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1)
			{
				passwordDefinedBySystem = pListContainer.ismPasswordDefinedBySystem();
			}
			return getDefaultLayoutForPage(
				pPageKey,
				pCustomizationId,
				pRequest,
				true,
				HostedUtil.getSubscriberPageLocale(pListContainer),
				passwordDefinedBySystem,
				pVersion,
				pTemplateVersion,
				pDefaultVersion,
				pListContainer.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(pRequest)));
		}
		return pPageContent;
	}

	/**
	 * Replaces the content placeholders in the given (or customized / default) template by the
	 * placeholder layouts taken from the page content.
	 */
	public static String mergeLocalPlaceholdersWithTemplate(
		String pPageContent,
		String pTemplateContent,
		EnumMap<ContentPlaceholder, HostedListLayoutCustomization.ZLayoutPlaceholderInfo> pPlaceholderInfo,
		HttpServletRequest pRequest,
		ListContainer pListContainer,
		CustomizationId pCustomizationId,
		String pJspPage,
		TemplateKey pTemplateKey,
		CustomizationVersion pVersion,
		CustomizationVersion pTemplateVersion,
		CustomizationVersion pDefaultVersion)
		throws InternalServerException
	{
		StringBuilder sb;
		if (pPageContent != null && pTemplateContent != null)
		{
			sb = new StringBuilder(pTemplateContent);
		}
		else
		{
			MemberAreaLayoutCustomization mac = pListContainer.getmMemberAreaCustomization();
			if (mac != null)
			{
				mac.resetTemplateIfIncompatible(pTemplateKey, pTemplateVersion, pListContainer);
			}
			PageLayout template;
			if (mac != null && (template = mac.getTemplate(pTemplateKey, pTemplateVersion)) != null)
			{
				sb = new StringBuilder(template.getmInnerBody());
			}
			else
			{
				PageKey pk = PageBlockContentResolverBase.getPageKey(pListContainer, pCustomizationId, pJspPage, pRequest);
				Boolean passwordDefinedBySystem = null;
				if (pk == PageKey.SUBSCRIBE_PAGE_STEP1 || pk == PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST)
				{
					passwordDefinedBySystem = pListContainer.ismPasswordDefinedBySystem();
				}
				String defaultLayout = getDefaultLayoutForPage(
					pk,
					pCustomizationId,
					pRequest,
					true,
					HostedUtil.getSubscriberPageLocale(pListContainer),
					passwordDefinedBySystem,
					pVersion,
					pTemplateVersion,
					pDefaultVersion,
					pListContainer.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(pRequest)));
				sb = new StringBuilder(defaultLayout);
			}
		}
		// Each placeholder's opening tag in the template is replaced by its layout; placeholders
		// with no layout entry are left in the text.
		for (Map.Entry<ContentPlaceholder, String> e :
			getPlaceholderLayouts(
				pPageContent,
				pPlaceholderInfo,
				pRequest,
				pListContainer,
				pCustomizationId,
				pVersion,
				pTemplateVersion,
				pDefaultVersion).entrySet())
		{
			Util.replaceStringBuilder(sb, e.getKey().mOpeningTag, e.getValue());
		}
		return sb.toString();
	}

	/**
	 * @return For each content placeholder the layout to put in: the default layout if there is no page
	 *         content, else the part within the placeholder tags or the whole page content wrapped in them
	 */
	private static EnumMap<ContentPlaceholder, String> getPlaceholderLayouts(
		String pPageContent,
		EnumMap<ContentPlaceholder, HostedListLayoutCustomization.ZLayoutPlaceholderInfo> pPlaceholderInfo,
		HttpServletRequest pRequest,
		ListContainer pListContainer,
		CustomizationId pCustomizationId,
		CustomizationVersion pVersion,
		CustomizationVersion pTemplateVersion,
		CustomizationVersion pDefaultVersion)
		throws InternalServerException
	{
		EnumMap<ContentPlaceholder, String> layouts = new EnumMap<>(ContentPlaceholder.class);
		Iterator<ContentPlaceholder> ite = pPlaceholderInfo.keySet().iterator();
		if (pPageContent == null)
		{
			while (ite.hasNext())
			{
				ContentPlaceholder cp = ite.next();
				layouts.put(
					cp,
					getDefaultLayoutForJSP(
						pPlaceholderInfo.get(cp).mJspForSystemDefaultLayout,
						pCustomizationId,
						pRequest,
						false,
						HostedUtil.getSubscriberPageLocale(pListContainer),
						null,
						pVersion,
						pTemplateVersion,
						pDefaultVersion,
						pListContainer.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(pRequest))));
			}
		}
		else
		{
			while (ite.hasNext())
			{
				ContentPlaceholder cp = ite.next();
				HostedListLayoutCustomization.ZLayoutPlaceholderInfo info = pPlaceholderInfo.get(cp);
				// When the page already contains the tags, the part between them is taken; if the
				// opening tag is absent no entry is made and the placeholder stays in the
				// template.
				if (info.mLayoutContainsDelimiters)
				{
					try
					{
						if (pPageContent.contains(info.mContentPlaceholder.mOpeningTag))
						{
							layouts.put(
								cp,
								Util.getPartWithin(
									pPageContent,
									info.mContentPlaceholder.mOpeningTag,
									info.mContentPlaceholder.mClosingTag,
									true));
						}
						continue;
					}
					catch (Util.MissingOrMisplacedDelimitersException e)
					{
						assert false : "Can not happen here due to pre-validation";
						continue;
					}
				}
				// Otherwise the whole page content is wrapped in the placeholder's opening and
				// closing tags.
				layouts.put(cp, info.mContentPlaceholder.mOpeningTag + pPageContent + info.mContentPlaceholder.mClosingTag);
			}
		}
		return layouts;
	}
	
	/**
	 * Caches per-key dirty and per-version customized flags; a missing key means unknown, and not
	 * shared across threads beyond the owner's synchronized methods.
	 */
	private static class StateCache<T extends Enum<T>>
	{
		private final HashMap<T, Boolean> mDirtyMap = new HashMap<T, Boolean>();
		private final EnumMap<CustomizationVersion, HashMap<T, Boolean>> mCustomizedMap =
			new EnumMap<CustomizationVersion, HashMap<T, Boolean>>(CustomizationVersion.class);
		
		public boolean isDirtyKnown(T pEnumKey)
		{
			return this.mDirtyMap.containsKey(pEnumKey);
		}
		
		public void setDirtyUnknown(T pEnumKey)
		{
			this.mDirtyMap.remove(pEnumKey);
		}
		
		/**
		 * Callers must check isDirtyKnown first; an unknown key yields null, which fails on
		 * unboxing.
		 */
		public boolean isDirty(T pEnumKey)
		{
			return this.mDirtyMap.get(pEnumKey);
		}
		
		public void setDirty(T pEnumKey, boolean pValue)
		{
			this.mDirtyMap.put(pEnumKey, pValue);
		}

		public void setCustomizedUnknown(T pEnumKey, CustomizationVersion pCustomizationVersion)
		{
			this.getCustomizedMapForVersion(pCustomizationVersion).remove(pEnumKey);
		}
		
		public void setCustomized(T pEnumKey, CustomizationVersion pCustomizationVersion, boolean pValue)
		{
			this.getCustomizedMapForVersion(pCustomizationVersion).put(pEnumKey, pValue);
		}

		// Privates
		private HashMap<T, Boolean> getCustomizedMapForVersion(
			CustomizationVersion pCustomizationVersion)
		{
			// Creates the per-version map on first use, so setters and removals never see a
			// missing version.
			return this.mCustomizedMap.computeIfAbsent(pCustomizationVersion, e -> new HashMap<T, Boolean>());
		}
	}

}
