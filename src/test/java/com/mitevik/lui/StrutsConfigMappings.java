package com.mitevik.lui;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The action mappings of /lui's struts-config.xml as Struts hands them to the actions: input and local forwards.
 */
public class StrutsConfigMappings {

	/** The mapping of the action path (without ".do") */
	public static ActionMapping mapping(String pPath) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// the DTD is not read
		builder.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new StringReader("")));
		NodeList actions = builder.parse(new File("src/main/webapp/lui/WEB-INF/struts-config.xml")).getElementsByTagName("action");
		ActionMapping mapping = new ActionMapping();
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			if (!action.getAttribute("path").equals(pPath))
				continue;
			mapping.setInput(action.getAttribute("input"));
			NodeList forwards = action.getElementsByTagName("forward");
			for (int j = 0; j < forwards.getLength(); j++) {
				ActionForward forward = new ActionForward(((Element) forwards.item(j)).getAttribute("path"));
				forward.setName(((Element) forwards.item(j)).getAttribute("name"));
				mapping.addForward(forward);
			}
		}
		return mapping;
	}
}
