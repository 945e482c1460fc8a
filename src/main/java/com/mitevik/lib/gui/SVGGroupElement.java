/*
 * Container that writes an SVG g group, reusing all child and tag handling from
 * SVGContainerElement.
 */
package com.mitevik.lib.gui;

public class SVGGroupElement extends SVGContainerElement
{
    public SVGGroupElement(SVGWriter parent)
    {
        super(parent);
    }

	@Override
	protected String getTagName()
	{
		return "g";
	}
}
