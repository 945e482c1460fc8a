/*
 * SAX handler that turns a struts-config file into live Struts registrations on the given action
 * servlet. startElement builds a form bean, action mapping or forward from the tag's attributes
 * and keeps it in a field. endElement for the same tag adds it to the servlet and fails on any
 * name or path already registered. A forward closed while an action is open belongs to that
 * action; otherwise it becomes a global forward. Parser errors are rethrown, so the first problem
 * stops parsing.
 */
package com.mitevik.hub.plugin;

import org.apache.struts.action.ActionFormBean;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class StrutsConfigHandler
extends DefaultHandler
{
	private static final String FORM_BEAN_TAG = "form-bean";
	private static final String FORWARD_TAG = "forward";
	private static final String ACTION_TAG = "action";

	private ActionServlet mActionServlet;
	private ActionMapping mAction;
	private ActionForward mForward;
	private ActionFormBean mFormBean;

	public StrutsConfigHandler(
		final ActionServlet actionServlet )
	{
		mActionServlet = actionServlet;
	}

	@Override
	public void processingInstruction(
		String target,
		String data )
	throws SAXException
	{
	}
	@Override
	@SuppressWarnings("synthetic-access")
	public void endElement(
		String uri,
		String localName,
		String qName )
	throws SAXException
	{
		// Checked on every end tag, so a null servlet fails at the first closing element,
		// including elements the handler otherwise ignores.
		if( mActionServlet == null ) {
			throw new SAXException( "Action servlet may not be null." );
		}
		if( qName.equals( FORM_BEAN_TAG ) ) {
			if( mActionServlet.findFormBean( mFormBean.getName() ) != null ) {
				throw new SAXException( "Form bean " + mFormBean.getName() + " already exists." );
			}
			mActionServlet.addFormBean( mFormBean );
		} else if( qName.equals( ACTION_TAG ) ) {
			if( mActionServlet.findMapping( mAction.getPath() ) != null ) {
				throw new SAXException( "Action mapping " + mAction.getPath() + " already exists." );
			}
			mActionServlet.addMapping( mAction );
			// Cleared so that forwards after this action are treated as global.
			mAction = null;
		} else if( qName.equals( FORWARD_TAG ) && mAction != null ) {
			mAction.addForward( mForward );
		} else if( qName.equals( FORWARD_TAG ) && mAction == null ) {
			if( mActionServlet.findForward( mForward.getName() ) != null ) {
				throw new SAXException( "Global forward " + mForward.getName() + " already exists." );
			}
			mActionServlet.addForward( mForward );
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void startElement(
		String uri,
		String localName,
		String qName,
		Attributes attrs )
	throws SAXException
	{
		if( qName.equals( FORM_BEAN_TAG ) ) {
			mFormBean = new ActionFormBean();
			mFormBean.setName( attrs.getValue( "name" ) );
			mFormBean.setType( attrs.getValue( "type" ) );
		} else if( qName.equals( ACTION_TAG ) ) {
			mAction = new ActionMapping();
			mAction.setPath( attrs.getValue( "path" ) );
			if( attrs.getValue( "name" ) != null ) {
				mAction.setName( attrs.getValue( "name" ) );
			}
			if( attrs.getValue( "type" ) != null ) {
				mAction.setType( attrs.getValue( "type" ) );
			}
			if( attrs.getValue( "scope" ) != null ) {
				mAction.setScope( attrs.getValue( "scope" ) );
			}
			if( attrs.getValue( "input" ) != null ) {
				mAction.setInput( attrs.getValue( "input" ) );
			}
		} else if( qName.equals( FORWARD_TAG ) ) {
			mForward = new ActionForward();
			mForward.setName( attrs.getValue( "name" ) );
			mForward.setPath( attrs.getValue( "path" ) );
			// Only the exact value "true" sets redirect; a missing attribute means false.
			mForward.setRedirect(
				"true".equals( attrs.getValue( "redirect" ) ) );
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void characters(
		char[] ch,
		int start,
		int length )
	{
	}

	@SuppressWarnings("unused")
	@Override
	public void error( SAXParseException e )
	throws SAXParseException
	{
		// Validation errors are raised instead of ignored, as DefaultHandler would do, so an
		// invalid file aborts parsing.
		throw( e );
	}

	@SuppressWarnings("unused")
	@Override
	public void fatalError( SAXParseException e )
	throws SAXParseException
	{
		throw( e );
	}
}
