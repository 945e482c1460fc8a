/*
 * Streams one SVG container element to the parent's writer. The constructor buffers an open start
 * tag, and each child-creating method calls closeStartTag first, so the ">" and any buffered text
 * are written before the child's own output. finish runs the registered actions, flushes, and then
 * writes the end tag.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.function.RunnableXA;

import java.io.IOException;
import java.util.Vector;

public abstract class SVGContainerElement extends SVGWriter
{
	protected final SVGWriter mParent;
    private boolean mStartTagClosed;
    /**
     * Created lazily on the first addBeforeFinishAction; while null, finish skips the action loop.
     */
    private Vector<RunnableXA> mBeforeFinishActions;

    protected SVGContainerElement(SVGWriter parent)
    {
	    // Sharing the parent's writer keeps child output in document order.
	    mOut = parent.mOut;
	    mParent = parent;
        mBuffer.append("<").append(getTagName());
    }

	protected abstract String getTagName();

    public SVGPath path() throws IOException
    {
        closeStartTag();
        return (super.path());
    }

    public SVGCircle circle(double radius) throws IOException
    {
        closeStartTag();
        return (super.circle(radius));
    }

	public SVGCross cross(
		double x,
		double y,
		double radius
	) throws IOException
	{
		closeStartTag();
		return (super.cross(x, y, radius));
	}

	public SVGRectangle rectangle(
		double x,
		double y,
		double width,
		double height
	) throws IOException
	{
		closeStartTag();
		return (super.rectangle(x, y, width, height));
	}

    public SVGLine line(
		double sourceX,
		double sourceY,
		double destX,
		double destY) throws IOException
    {
        closeStartTag();
        return (super.line(sourceX, sourceY, destX, destY));
    }

    public SVGGroupElement group() throws IOException
    {
        closeStartTag();
        return (super.group());
    }

    protected void closeStartTag() throws IOException
    {
        // The flag makes ">" appear only once; later calls just flush whatever was buffered since
        // then.
        if (! mStartTagClosed) mBuffer.append(">\n");
        mStartTagClosed = true;
        mOut.write(mBuffer.toString());
        // A fresh buffer keeps already flushed text from being written again.
        mBuffer = new StringBuilder();
    }

	public void addBeforeFinishAction(
		RunnableXA action)
	{
    	if(mBeforeFinishActions == null){
    		mBeforeFinishActions = new Vector<>();
	    }
    	mBeforeFinishActions.add(action);
	}

    public void finish() throws IOException
    {
    	if(mBeforeFinishActions != null){
    		try {
			    // Actions run in the order they were added, before the start tag is flushed.
			    for(RunnableXA beforeFinishAction : mBeforeFinishActions){
				    beforeFinishAction.run();
			    }
		    } catch (InternalServerException e) {
		    	// A failing action skips the remaining actions and the end tag.
		    	throw new IOException("Error finishing SVG", e);
		    }
	    }
        closeStartTag();
        // Write the end tag.
        mBuffer.append("</").append(getTagName()).append(">\n");
        mOut.write(mBuffer.toString());
    }
}
