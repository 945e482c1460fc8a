/*
 * Holds the sender, subject, plain-text body and optional HTML page of a notification mail. The
 * file-based constructor reads both bodies as UTF-8. When an HTML file is given, it resolves that
 * file's embedded resources from the file's folder and stores each one on the page.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Customizable notification mail.
 */
public class CustomizableNotificationMail {
	private String mFromAddress;
	private String mSubject;
	private String mPlainText;
	private HTMLPage mHTMLPage;
	
	public CustomizableNotificationMail(
		String fromAddress,
		String subject, 
		String plainTextFileName, 
		String htmlCodeFileName)
		throws IOException
	{
		// The plain-text file is required; only the HTML file name may be null, in which case
		// mHTMLPage stays null.
		this(fromAddress, subject, IOUtil.readStringData(new File(plainTextFileName), "UTF-8"));
		if(htmlCodeFileName != null) {
			File htmlFile = new File(htmlCodeFileName);
			String htmlCode = IOUtil.readStringData(htmlFile, "UTF-8");
			
			// The absolute parent folder, ending in a slash, becomes the base of the file: URL
			// given to the loader.
			String binariesLocation = htmlFile.getAbsoluteFile().getParent() + "/";
			mHTMLPage = new HTMLPage();
			Hashtable binaries = new Hashtable();
			// Returns the HTML that becomes the page code and fills the binaries table, keyed by
			// location, which the loop below copies onto the page.
			String src = HTMLBinaryUtil.findHTMLBinaries(
				htmlCode,
				new InlineHTMLBinaryLoader("file:" + binariesLocation, null),
				binaries
			);
			mHTMLPage.setmHTMLCode(src);
			
			Enumeration keys = binaries.keys();
			while(keys.hasMoreElements()) {
				String loc = (String) keys.nextElement();
				HTMLBinary binary = (HTMLBinary) binaries.get(loc);
				mHTMLPage.setBinary(loc, binary);
			}
		}
	}
	
	public CustomizableNotificationMail(
		String emailFromAddress, 
		String emailSubject, 
		String emailPlainText)
	{
		mFromAddress = emailFromAddress;
		mSubject = emailSubject;
		mPlainText = emailPlainText;
	}
	
	public CustomizableNotificationMail(
		String fromEmailAddress,
		String emailSubject,
		String emailPlainText,
		HTMLPage emailHTMLPage)
	{
		mFromAddress = fromEmailAddress;
		mSubject = emailSubject;
		mPlainText = emailPlainText;
		mHTMLPage = emailHTMLPage;
	}
}
