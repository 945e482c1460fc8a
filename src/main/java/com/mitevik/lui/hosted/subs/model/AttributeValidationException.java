/*
 * Carries one or more replacement problems from attribute validation, together with the validation
 * context and, optionally, the set of attributes that failed. Callers turn it into Struts
 * ActionErrors through getErrors. The text-range constructor first builds an HTML-encoded copy of
 * the offending text with the bad range wrapped in a marker span, then turns that copy into a
 * single problem.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.Util;

import java.util.HashSet;
import java.util.Vector;

import org.apache.struts.action.ActionErrors;

public class AttributeValidationException extends Exception {
	private final AttributeValidationContext mValidationContext;
	public final Vector<PageBlockContentResolverBase.ReplacementProblem> mValidationErrors;
	/**
	 * Null unless the three-argument constructor received a set; the single-error and two-argument
	 * constructors leave it null.
	 */
	public final HashSet<CustomizableControlStyleAttributeBase> mAttributesWithErrors;
	/**
	 * Use this constructor if only one validation error has to be processed.
	 * This method does not fill <code>mAttributesWithErrors</code>.
	 */
	public AttributeValidationException(AttributeValidationContext validationContext, PageBlockContentResolverBase.ReplacementProblem validationError){
		mValidationContext = validationContext;
		mValidationErrors = new Vector<PageBlockContentResolverBase.ReplacementProblem>();
		mValidationErrors.add(validationError);
		mAttributesWithErrors = null;
	}
	public AttributeValidationException(AttributeValidationContext validationContext, Vector<PageBlockContentResolverBase.ReplacementProblem> validationErrors){
		this(validationContext,validationErrors,null);
	}
	public AttributeValidationException(AttributeValidationContext validationContext, Vector<PageBlockContentResolverBase.ReplacementProblem> validationErrors, HashSet<CustomizableControlStyleAttributeBase> attributesWithErrors){
			mValidationContext = validationContext;
			mValidationErrors = validationErrors;
			mAttributesWithErrors = attributesWithErrors;
	}
	public AttributeValidationException(AttributeValidationContext validationContext, AttributeValidationError validationError, String fieldName, String marked, int start, int end){
		this(validationContext,new Vector<PageBlockContentResolverBase.ReplacementProblem>(),null);
		// the erroneous part of the text is highlighted with a marker span
		StringBuilder contextInfo = Util.encodeHTMLString(new StringBuilder(marked.substring(0,start)));
		// Each slice is encoded on its own so that only this inserted span stays markup; start and
		// end must lie within marked, or substring throws.
		contextInfo.append("<span class=\"textmarker\">");
		// An end of -1 runs the marker to the end of the text: for marked "abc", start 1 and end
		// -1, the result is a followed by a span holding bc.
		if(end == -1){
			contextInfo.append(Util.encodeHTMLString(marked.substring(start)));
			contextInfo.append("</span>");
		}else{
			contextInfo.append(Util.encodeHTMLString(marked.substring(start,end)));
			contextInfo.append("</span>");
			contextInfo.append(Util.encodeHTMLString(marked.substring(end)));
		}
		mValidationErrors.add(validationError.getReplacementProblem(mValidationContext,fieldName, contextInfo.toString()));
	}
	public ActionErrors getErrors(){
		ActionErrors errors = new ActionErrors();
		for(int i=0;i<mValidationErrors.size();i++){
			// Every problem goes under the single property key "errors", in the order it was
			// added.
			errors.add("errors", mValidationErrors.elementAt(i).getActionError());
		}
		return errors;
	}
}
