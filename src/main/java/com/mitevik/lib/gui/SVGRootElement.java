/*
 * Writes the outermost svg element with the SVG namespace, and adds inline-block display when the
 * output is a JspWriter. It can open a style block preloaded with hover and sum-report bar rules.
 */
package com.mitevik.lib.gui;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class SVGRootElement extends SVGContainerElement
{
    public SVGRootElement(SVGWriter parent)
    {
    	super(parent);
        set("xmlns", "http://www.w3.org/2000/svg");
        if(mOut instanceof JspWriter)
        {
        	set("style", "display:inline-block");
        }
    }

    public SVGStyleContainer style() throws IOException
    {
        closeStartTag();
        SVGStyleContainer style = new SVGStyleContainer(this);
        // .hoverBar elements stay hidden until the .hoverHelper element directly before them is
        // hovered.
        style.addRule(".hoverBar", "display:none");
        style.addRule(".hoverHelper:hover + .hoverBar", "display:block");
        style.addRule("path.sumReportBar", "stroke-width: 0; fill-opacity: 0.9;");
	    style.addRule("path.sumReportBar:hover", "stroke-width: 2; fill-opacity: 0.7;");
        mCurrent = style;
        return (SVGStyleContainer) mCurrent;
    }

	@Override
	protected String getTagName()
	{
		return "svg";
	}
}
