/*
 * Streams a download of subscribers: those of one hosted list, or all members of a list container
 * when no list seq-no is set. The response-taking perform looks the container up in the cache,
 * picks a leaf-through list by list type and resolves the owning user. It then writes either a zip
 * holding a single .txt entry or plain text, using the container's charset and the platform line
 * separator. Errors are logged, and a plain-text download gets an abort banner appended. Every
 * path that does not finish writing returns FAILED.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedListservListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.HostedRecipientListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.ListContainerMembersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TriggerableSubscriberDownload extends TriggerableHostedObjectBaseAction
{
	//
	// Static members.
	//

	private static final long serialVersionUID = -4187290641614359860L;
	
	/** Marker for zip download */
	private static final String		ZIP_DOWNLOAD = "zip";


	//
	// Constructors.
	//
	
	public TriggerableSubscriberDownload(HostedObjectBase	list)
	{
		super(list);
	}
	
	public TriggerableSubscriberDownload(String owner, String cacheScope, CacheScope scope)
	{
		super(owner, cacheScope, scope);
	}

    
	//
	// Methods.
	//

	@Override
	public String getLogMessage()
	{
		// The message depends on whether a single list or the whole container is being downloaded.
		if (this.mListSeqNo != null)
		{
			return "Triggerable subscriber download of hosted list with seq-no '" + this.mListSeqNo + "' in container with seq-no '" + this.mContainerSeqNo + "'";
		}
		else
		{
			return "Triggerable member download of container with seq-no '" + this.mContainerSeqNo + "'";
		}
	}

    
	/**
	 * @return true since the download of subscribers supports 'real' responses (with an output stream)
	 */
	@Override
	public boolean isResponseNeededToPerformAction()
	{
		return true;
	}


	/**
	 * Only the response-taking variant writes a download; this one always throws.
	 */
	@Override
	public TriggeredActionResult perform(HttpServletRequest request, String actionParam)
	throws InternalServerException, InvalidActionStateException, ActionNotExecutableException
	{
		// This call is not supported
		throw new UnsupportedOperationException();
	}

	
	@Override
	public TriggeredActionResult perform(HttpServletRequest request, HttpServletResponse response, String actionParam)
	{
		// Declared outside the try so the catch block can log against the list, or against the
		// container when no list was resolved.
		ListContainer	container = null;
		HostedListBase	list = null;

		try
		{
	
    	    // Access cached list item
    	    container = LUIMain.getListContainerCache().getEntry(this.mOwner, this.mContainerSeqNo);
    	    // A container missing from the cache leads to FAILED without writing any output or
    	    // headers.
    	    if (container != null)
    	    {
        	    // Populate a leaf-through list and prepare mime response
        	    SubscribersLeafThroughList	ltl = null;
        	    String						objectName;
        	    // Without a list seq-no, all members of the container are exported.
        	    if (this.mListSeqNo == null)
        	    {
        	        ltl = new ListContainerMembersLeafThroughList(container);
        	        objectName = "members";
        	    }
        	    else
        	    {
        	        list = container.getHostedList(this.mListSeqNo);
        	        // Other list types, or a missing list, leave ltl null, so the method returns
        	        // FAILED and nothing is written.
        	        if (list instanceof HostedRecipientList)
        	        {
            	        ltl = new HostedRecipientListSubscribersLeafThroughList((HostedRecipientList)list);
        	        }
        	        else if (list instanceof HostedListservList)
        	        {
        	            ltl = new HostedListservListSubscribersLeafThroughList((HostedListservList)list);
        	        }
        	        objectName = "subscribers";
        	    }

				// Output text always comes from the US bundle, whatever the request's locale.
				LUIResources	rb = LUIMain.getBundle(Locale.US);
        	    
        	    // Retrieve user data object
        	    User	user;
        	    // The owner may already be a User; otherwise it is resolved through the user
        	    // cache, and a null result leads to FAILED.
        	    if (this.mOwner instanceof User)
        	    {
        		   	user = (User)this.mOwner;
        	    }
        	    else
        	    {
        		   	user = LUIMain.getUserCache().getUserForScope(this.mOwner);
        	    }
        	    
        		if (ltl != null && user != null)
        	    {
        			// Assemble result object
        		    if (request.getParameter(ZIP_DOWNLOAD) != null)
        			{
        			    // The zip parameter with any value selects this branch. For example,
        			    // objectName "subscribers" gives subscribers.zip holding subscribers.txt.
        			    response.setHeader("content-type", "application/x-zip-compressed");
        			    response.setHeader("content-encoding", "binary");
        			    response.setHeader("content-disposition", "attachment; filename=" + objectName + ".zip");
        			    
        			    ltl.writeDownloadableResult(
        			    		new ZipOutputStream(response.getOutputStream()),
        			    		objectName + ".txt",
        						container.getCommonCharset(),
        			    		System.getProperty("line.separator"),
								rb,
        			    		null,
       			    			user,
        						null
							);
        			}
        			else
        			{
        			    // The plain-text download is named after the object, such as members.txt.
        			    response.setHeader("content-type", "text/plain");
        			    response.setHeader("content-disposition", "attachment; filename=" + objectName + ".txt");
        			    
        				ltl.writeDownloadableResult(
									response.getOutputStream(),
									container.getCommonCharset(),
									System.getProperty("line.separator"),
									rb,
									null,
									user,
									null
							);
        			}
        			return TriggeredActionResult.OK;
        	    }
    	    }
		}
		catch (InternalServerException | IOException | ZXObjectStoreException e)
		{
			// Log the error and, for plain text downloads, mark the aborted output in the response
			LUIMain.sLogger.log(list != null ? list : container, "Error during external download of members/subscribers: " + Util.getStackTrace(e));
			// The banner is added only to plain-text output, after whatever was already written;
			// failures while writing it are ignored.
			if (request.getParameter(ZIP_DOWNLOAD) == null)
			{
				try
				{
					ServletOutputStream		outputStream = response.getOutputStream();
					outputStream.println();
					outputStream.println("#####################################################");
					outputStream.println("CSV writing aborted after error");
		        	outputStream.println("#####################################################");
				}
				catch (IOException ex) {}
			}
		}
		
		// Reached when the container, leaf-through list or user is missing, or after an error.
		return TriggeredActionResult.FAILED;
	}

}
