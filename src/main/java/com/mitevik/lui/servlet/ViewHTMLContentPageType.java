/*
 * Defines a fixed set of named view types for HTML content pages. Each one is a constant built
 * once in a static field, and any of them can be looked up by name through BaseType.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.util.BaseType;

public class ViewHTMLContentPageType extends BaseType{

    static final long serialVersionUID = 743839364057487567L;

	/**
	 * Comes from Class.toString, so the key is "class " followed by the fully qualified class
	 * name.
	 */
	public static final String SESSION_KEY = ViewHTMLContentPageType.class.toString();
    
	public static final ViewHTMLContentPageType HTML = new ViewHTMLContentPageType("html");
	public static final ViewHTMLContentPageType ALT_TEXT_PREVIEW = new ViewHTMLContentPageType("altTextPreview");
	public static final ViewHTMLContentPageType ALT_OR_HTML = new ViewHTMLContentPageType("altOrHTML");
	@Deprecated
	public static final ViewHTMLContentPageType SOURCE = new ViewHTMLContentPageType("source");
	@Deprecated
	public static final ViewHTMLContentPageType ALT_OR_SOURCE = new ViewHTMLContentPageType("altOrSource");

    /**
     * Private, so the constants declared here are the only instances.
     */
    private ViewHTMLContentPageType(String name) {
        super(name);
    }

    public static ViewHTMLContentPageType getDefaultViewType() {
        return HTML;
    }

    /**
     * Delegates to BaseType, passing this class, and casts the result back to this type.
     */
    public static ViewHTMLContentPageType getTypeByName(String name) {
        return (ViewHTMLContentPageType) BaseType.getTypeByName(ViewHTMLContentPageType.class, name);
    }
}
