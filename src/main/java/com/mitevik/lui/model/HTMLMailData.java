/*
 * Mail data whose content is an uploaded HTML page: the HTML code, its inline binaries and their
 * content IDs are read from the wrapped HTMLPage, and no template placeholder values are supplied.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.util.Collection;

public class HTMLMailData extends SimpleMailData {
	protected HTMLPage mHTMLPage;
	
	public HTMLMailData(
			String from,
			HTMLPage htmlPage,
			String subject,
			String attachmentName,
			String altText) {
		super(from, attachmentName, subject, altText);
		mHTMLPage = htmlPage;
	}
	
	@Override
	public TemplatePlaceholderValues getContentTemplatePlaceholderValues() {
		return null;
	}

	@Override
	public boolean isContentHTML() {
		return true;
	}
	
	@Override
	public String getContentAltText() {
		// The alternative text comes from the superclass body field, not from the HTML page.
		return mBody;
	}

	@Override
	public String getContentHTMLCode() {
		return mHTMLPage.getmHTMLCode();
	}
	
	@Override
	public HTMLBinary getContentHTMLBinary(String cidWithoutPrefix) {
		return mHTMLPage.getBinary(cidWithoutPrefix);
	}

	@Override
	public Collection<String> getContentBinaryCIDs() {
		return mHTMLPage.getBinaryCIDs();
	}
}
