package com.mitevik.lui.model.transformations;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.LineIterator;
import com.mitevik.lib.util.MutablePair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * This {@link CodeTransformationStep} prepares the BBLines for the FCKEditor AFTER it has replaced the HTML code 
 * of earlier transformation steps.
 */
public class CleanupAfterContentTransformation extends CleanupAfterCodeTransformation implements CodeTransformationStep
{

	/**
	 * Order matters. BB lines are escaped before the tag escaping pass. Placeholders are decorated
	 * before whitespace is made viewable. The body prefix is inserted after that pass, so the pass
	 * never sees it. The closing body and html tags come last.
	 */
	@Override
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer) throws InternalServerException
	{
		final ContentViewReplacementConfig replacementConfig = (ContentViewReplacementConfig) configuration;

		final String oT = replacementConfig.getmOpeningTag();
		final String cT = replacementConfig.getmClosingTag();
		final LUIResources r = replacementConfig.getmBundle();
			
		escapeBBLines(source, oT, cT, r);
		
		// escape the HTML tags here again (inline elements could have been added only, so a second escaping pass is fine):
		EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.POST, source);
		
		decorateUnreplacedPlaceholders(configuration, source, errorsContainer);
		
		// show extra blanks in browser (other white space characters, e.g. CRLF, are irrelevant in source code...)
		Util.makeWhitespaceViewable(source);
		
		String bodyAttributes = null;
		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
		{
			TemplateSource.addHighlightingJavaScript(source, GUIUtil.getHTMLColor(replacementConfig.getmTemplateSource().getmHighlightingColor().mColor));
			bodyAttributes = "onload=\"handleOnLoad();\" onunload=\"handleOnUnload();\"";
		}
		// A null bodyAttributes leaves only the bgcolor and style attributes.
		source.insert(0, "<body " + (bodyAttributes != null ? bodyAttributes : "") + " bgcolor=\"#FFFFFF\" style=\"margin:10; font-family: 'Courier New', Courier, mono; font-size:10pt;\">\r\n");
		
		// add final linebreak here, regardless of whether the source already ends with a line break
		source.append("\r\n");
		
		// Must run before the closing tags are appended, because the pin script goes at the end.
		// Its style block is inserted at position 0, so it ends up ahead of the body tag inserted
		// above.
		prepareForClickRateDisplay(replacementConfig, source);
		
		source.append("</body>\r\n");
		source.append("</html>");
	}
	
	/**
	 * prepares all BBLines in the source for editing with the FCKEditor
	 * 
	 * @param source StringBuilder to process
	 * @param op Opening tag (could be empty)
	 * @param cl Closing tag
	 * @param br Resources for nls messages
	 */
	private static void escapeBBLines(final StringBuilder source, final String op, final String cl, final LUIResources br)
	{
		ContentTransformationUtil.escapeTextBBLineAndCalcDropInAware(
			source, 
			op, 
			cl, 
			(StringBuilder aSource_, LineIterator.ZLine aLine_, ContentTransformationUtil.BBLineInfo aInfoBean_) -> {
				
				final LineIterator.ZLine dropInAwareZLine = new LineIterator.ZLine(aLine_.mText, false);
				CleanupAfterHTMLContentTransformation.escapeBBLine(aSource_, dropInAwareZLine, aInfoBean_, cl, true, br);
			}, 
			aSource_ -> aSource_.append("\r\n"), 
			StringBuilder::append, 
			StringBuilder::append);
	}
	
	/**
	 * Prepares click rates for display on mouse over in the template editor. 
	 * 
	 * The display is implemented via a mouse over style on the anchor selected by the mouse.
	 * 
	 * @param replacementConfig
	 * @param source
	 */
	protected void prepareForClickRateDisplay(final ContentViewReplacementConfig replacementConfig, final StringBuilder source)
	{
		// Does nothing when no click rates are set. Otherwise it builds a CSS rule per formatted
		// rate and a pin script for the current link location.
		final ClickRates mClickRates = replacementConfig.getmClickRates();
		if (mClickRates != null)
		{
			final Iterator<ZLinkInfo> trackedLinks = replacementConfig.getTrackedLinks();
			final Vector<MutablePair<ZLinkInfo, Integer /* multiplicity */>> rates = new Vector<MutablePair<ZLinkInfo, Integer>>();
			while (trackedLinks.hasNext())
			{
				final ZLinkInfo zLinkInfo = trackedLinks.next();
				String iAlias = zLinkInfo.mAlias;
				// An empty alias and a null alias count as the same alias when links are compared.
				if (iAlias != null && iAlias.isEmpty())
				{
					iAlias = null;
				}
				// Every earlier identical link is incremented as well, so all copies end with the
				// total count. With three identical links, the first goes 1→2→3, the second 2→3,
				// and the third is added with 3.
				int multiplicity = 1;
				for (final MutablePair<ZLinkInfo, Integer> matchingInfo : rates)
				{
					String mAlias = matchingInfo.mFirst.mAlias;
					if (mAlias != null && mAlias.isEmpty())
						mAlias = null;
					if (zLinkInfo.mUrl.equals(matchingInfo.mFirst.mUrl) &&
						Util.areObjectsEqual(iAlias, mAlias) &&
						zLinkInfo.mLinkLocation == matchingInfo.mFirst.mLinkLocation)
					{
						matchingInfo.mSecond++;
						multiplicity++;
					}
				}
				rates.add(new MutablePair<ZLinkInfo, Integer>(zLinkInfo, multiplicity));
			}
			
			final StringBuilder pinsOnContent = new StringBuilder();
			pinsOnContent.append("<!--\"'-->\r\n");
			pinsOnContent.append("<script>\r\n");
			pinsOnContent.append("top.initClickRatePins({");
			final Hashtable<String, Vector<ZLinkInfo>> formattedRateToLinks = new Hashtable<String, Vector<ZLinkInfo>>();
			for (final MutablePair<ZLinkInfo, Integer> rate: rates)
			{
				// Each pin entry has the form "position:count,", for example "3:2,". The last
				// entry also keeps its trailing comma.
				if (rate.mFirst.mLinkLocation == replacementConfig.getmLinkLocation())
				{
					// only show rates on the same link location.
					pinsOnContent.append(rate.mFirst.mListPositionInLocation).append(':').append(rate.mSecond).append(',');
					
					double value = mClickRates.getClickRateForLink(rate.mFirst);
					// For a link that occurs more than once with a positive rate, -1.0 is
					// formatted instead of that link's own rate.
					if (rate.mSecond > 1 && value > 0.0)
						value = -1.0;
					final String formattedClickRate = ClickRates.getFormattedClickRate(value);
					Vector<ZLinkInfo> vector = formattedRateToLinks.computeIfAbsent(formattedClickRate, aKey_ -> new Vector<ZLinkInfo>());
					vector.add(rate.mFirst);
				}
			}
			pinsOnContent.append("});\r\n");
			pinsOnContent.append("</script>\r\n");
			
			final HttpSession session = replacementConfig.getmRequest().getSession();
		
			// now add the CSS class in the head of the document
			final StringBuilder addToHead = new StringBuilder();
			addToHead.append("<style type=\"text/css\">\r\n");

			// Writes one rule per formatted rate, listing a selector per link position plus the
			// bare class, for example ".L-SoftClickRatePie4, .L-SoftClickRatePie7,
			// .L-SoftClickRatePie {". Hashtable key order is unspecified, so rule order may vary.
			for (String formattedClickRate: formattedRateToLinks.keySet())
			{
				for (final ZLinkInfo linkInfo: formattedRateToLinks.get(formattedClickRate))
				{
					final int i = linkInfo.mListPositionInLocation;
					
					addToHead.append('.');
					addToHead.append("L-SoftClickRatePie");
					addToHead.append(i);
					addToHead.append(", ");
				}
				addToHead.append('.');
				addToHead.append("L-SoftClickRatePie");
				addToHead.append(" {\r\n");
				addToHead.append("visibility: hidden;\r\n");
				addToHead.append("position: absolute;\r\n");
				addToHead.append("width: ").append(48).append("px;\r\n");
				addToHead.append("height: ").append(66).append("px;\r\n");
				addToHead.append("font-size: 1pt;\r\n");
				addToHead.append("z-index: 31000;\r\n");
				// The session id is added to the image path with ";jsessionid=", so the image
				// request is tied to the current session.
				addToHead.append("background: url(\"/lui/images/pieSlice/pie").append(formattedClickRate).append(".png;jsessionid=").append(session.getId()).append("\");\r\n");
				addToHead.append("}\r\n");
			}
			
			addToHead.append("</style>\r\n");
			// Inserted at position 0, ahead of everything already in the source, including any
			// body tag added earlier.
			source.insert(0, addToHead);
			source.append(pinsOnContent);
		}
	}

}
