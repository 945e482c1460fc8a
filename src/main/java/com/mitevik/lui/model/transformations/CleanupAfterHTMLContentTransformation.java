package com.mitevik.lui.model.transformations;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.LineIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.sender.MessageHTML;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * This {@link CodeTransformationStep} prepares HTML content that has not been processed by the FCKEditor for writing to packages.
 */
public class CleanupAfterHTMLContentTransformation extends CleanupAfterContentTransformation
{
	
	/**
	 * These are the entity and character pairs undone in a BB condition before it is shown. They
	 * are undone in this order, with the ampersand last.
	 */
	private static final Set<Pair<String, String>> ENCODED_CHARS_IN_BB_CONDITIONS = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
		new Pair<>(ContentTransformationUtil.GT.htmlText(), ContentTransformationUtil.GT.oriChar()),
		new Pair<>(ContentTransformationUtil.LT.htmlText(), ContentTransformationUtil.LT.oriChar()),
		new Pair<>("&#34;", "\""),
		new Pair<>("&#39;", "'"),
		new Pair<>(ContentTransformationUtil.AMP.htmlText(), ContentTransformationUtil.AMP.oriChar()))));

	/**
	 * PDF landing pages are returned unchanged. Other landing pages get widget condition
	 * highlighting instead of BB line escaping and placeholder decoration.
	 */
	@Override
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer) throws InternalServerException
	{
		final ContentViewHTMLReplacementConfig replacementConfig = (ContentViewHTMLReplacementConfig)configuration;
		
		final boolean mIsLandingPages = replacementConfig.getmBinarySource() == HTMLPageServlet.BinarySource.LANDING_PAGE;
		if (mIsLandingPages && replacementConfig.getmLandingPagesSupplier().get().isPagePdfFormat())
		{
			// widget conditions will not be escaped in any way and therefore need to be true HTML afterwards, so stop here for PDF Landing Pages.
			return;
		}
		
		// Head and html tags are kept when DropIns failed.
		if (errorsContainer.getmDropInsError() == null)
		{
			ContentTransformationUtil.removeHeadAndHtmlTags(source);
		}
		
		if (mIsLandingPages)
		{
			escapeWidgetConditionsOnLandingPage(source, replacementConfig.getmBundle());
		}
		else
		{
			escapeHTMLInBBLinesAndCalcDropIns(source, replacementConfig.getmOpeningTag(), replacementConfig.getmClosingTag(), replacementConfig.ismWithBBLineHighlighting(), replacementConfig.getmBundle());
			decorateUnreplacedPlaceholders(configuration, source, errorsContainer);
		}

		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
			TemplateSource.addHighlightingJavaScript(source, GUIUtil.getHTMLColor(replacementConfig.getmTemplateSource().getmHighlightingColor().mColor));
		
		final HttpServletRequest request = replacementConfig.getmRequest();
		EditTemplateForm.replaceCIDsWithHTMLPageServletAccessURLs(replacementConfig.getmBinarySource(), replacementConfig.getTemplatePlaceholderValues(), replacementConfig.getmResponse(), request.getContextPath(), source);
		
		Util.replaceStringBuilder(source, "data-mitevik-click-replacement", "onclick");
		
		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
		{
			final String bodyTag = "<body";
			final int bodyTagIndex = Util.indexIn(source, bodyTag, 0, true);
			// Unlike the content view, only an opening body tag is prefixed here. No closing tag
			// is appended.
			if (bodyTagIndex > -1)
				source.insert(bodyTagIndex + bodyTag.length(), " onload='handleOnLoad();' onunload='handleOnUnload();'");
			else
				source.insert(0, bodyTag + " onload=handleOnLoad() onunload=handleOnUnload()>");
		}
		
		
		source.append("\r\n");
		
		// Runs after the line break, so the pin script starts on its own line.
		prepareForClickRateDisplay(replacementConfig, source);
	}
	
	/**
	 * escape the "BB line" characters on each line, and then calculate the DropIn replacements for all unescaped lines (since the deletion of lines will then not change 
	 * the if-conditions for the .bb lines)
	 * 
	 * @param source
	 * @param mOpeningTag
	 * @param mClosingTag
	 */
	public static void escapeHTMLInBBLinesAndCalcDropIns(final StringBuilder source, final String mOpeningTag, final String mClosingTag, final boolean withBBLineHighlighting, @NotNull final ResourceBundle aResourceBundle) 
	{
		ContentTransformationUtil.escapeTextBBLineAndCalcDropInAware(
			source, 
			mOpeningTag, 
			mClosingTag, 
			(StringBuilder aSource_, LineIterator.ZLine aLine_, ContentTransformationUtil.BBLineInfo aInfoBean_) -> {
				escapeBBLine(aSource_, aLine_, aInfoBean_, mClosingTag, withBBLineHighlighting, aResourceBundle);
			},
			aSource_ -> aSource_.append("\r\n"), 
			StringBuilder::append, 
			(aSource_, aLine_) -> {
				
				final StringBuilder temp = new StringBuilder(aLine_);
				ContentTransformationUtil.unescapeNBSPs(temp);
				// escape HTML codes, since writers may have forgotten to escape them in the DropIn. (HTML_POST is not harmful on inline elements.)
				EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.POST, temp);
				aSource_.append(temp);
			});
	}

	/**
	 * Writes one line of output. An info line, a ".bb" line of type NONE, and an ".else" or ".eb"
	 * line without an open condition produce no output. An info line only sets the type of the
	 * next ".bb" line. After every ".bb" line the type falls back to LISTSERV.
	 */
	public static void escapeBBLine(final StringBuilder aSource, final LineIterator.ZLine aLine, final ContentTransformationUtil.BBLineInfo aInfoBean, final String aClosingTag, final boolean withBBLineHighlighting, @NotNull final ResourceBundle aResourceBundle)
	{
		String escapedLine = null;
		String divAttr = "<div class='L-SoftConditionHighlight'><div><span>";
		// Keywords are matched case-insensitively on the lowercased copy, but the condition text
		// is taken from mText, so its case is kept.
		final String lowerLine = aLine.mText.toLowerCase();
		// if it is a ".BB " line that immediately follows a widget BB line, do not display the condition line, or do a different thing for that line 
		if (lowerLine.startsWith(".* L-Soft-LMA-Condition:".toLowerCase()))
		{
			// this is the info line
			final String afterHead = lowerLine.substring(".* L-Soft-LMA-Condition:".length());
			
			if (afterHead.startsWith(".bb "))
				aInfoBean.mNextConditionType = ContentTransformationUtil.BBConditionType.LISTSERV;
			else if (afterHead.startsWith("true:none" + aClosingTag.toLowerCase()))
			{
				aInfoBean.mNextConditionType = ContentTransformationUtil.BBConditionType.NONE;
			}
			else
				aInfoBean.mNextConditionType = ContentTransformationUtil.BBConditionType.WIDGET;
			
		}
		else if (lowerLine.startsWith(".bb "))
		{
			String condition = null;
			// For type NONE, null is pushed, so the matching ".eb" pops it and prints nothing.
			if (aInfoBean.mNextConditionType != ContentTransformationUtil.BBConditionType.NONE)
			{
				// the condition may have been encoded or changed during editing -- so unescape all potentially encoded characters first
				
				final StringBuilder temp = new StringBuilder(aLine.mText);
				for (final Pair<String,String> encode: ENCODED_CHARS_IN_BB_CONDITIONS)
					Util.replaceStringBuilder(temp, encode.mFirst, encode.mSecond, true);
				
				condition = temp.toString();
				
				// for a widget condition, replace all ".BB {{*Calc " and the final "}}=true" thing
				if (aInfoBean.mNextConditionType == ContentTransformationUtil.BBConditionType.WIDGET)
				{
					// The constant conditions are compared ignoring case and shown as the
					// localised true or false text.
					if (condition.equalsIgnoreCase(".BB {{*Calc CurrentMillis>0}}=true")) // lower/upper case of .bb is not guaranteed
					{
						condition = aResourceBundle.getString("content/viewContent.msg.bbConditionConstantTrue");
					}
					else if (condition.equalsIgnoreCase(".BB {{*Calc CurrentMillis<0}}=true"))
					{
						condition = aResourceBundle.getString("content/viewContent.msg.bbConditionConstantFalse");
					}
					else
					{
						// Only the prefix and suffix lengths are used. ".BB {{*Calc X>1}}=true"
						// becomes "X>1".
						condition = condition.substring(".BB {{*Calc ".length(), condition.length() - "}}=true".length());
					}
				}
				else if (condition.startsWith(".BB {{*Calc ") && condition.endsWith("}}=true")) //remove original pattern for condition
				{
					condition = condition.substring(".BB {{*Calc ".length(), condition.length() - "}}=true".length());
				}
				escapedLine = Util.format(aResourceBundle, "content/viewContent.msg.bbCondition", new Object[]{Util.encodeHTMLString(condition)});
			}
			
			// Pushed even when null, so that every ".bb" stays paired with its ".eb".
			aInfoBean.mConditions.push(condition);
			aInfoBean.mNextConditionType = ContentTransformationUtil.BBConditionType.LISTSERV;
		}
		else if (lowerLine.startsWith(".else"))
		{
			// ".else" only peeks, so the condition stays open for the closing ".eb".
			if (!aInfoBean.mConditions.isEmpty() && aInfoBean.mConditions.peek() != null)
			{
				final String condition = aInfoBean.mConditions.peek();
				escapedLine = Util.format(aResourceBundle, "content/viewContent.msg.bbConditionElse", new Object[]{Util.encodeHTMLString(condition)});
				divAttr = "<div class='L-SoftConditionHighlight L-SoftConditionHighlightElse'><div><span>";
			}
		}
		else if (lowerLine.startsWith(".eb"))
		{
			if (!aInfoBean.mConditions.isEmpty())
			{
				// for a ".EB" - line, escape the condition at usual:
				
				final String condition = aInfoBean.mConditions.pop();
				
				if (condition != null)
				{
					escapedLine = Util.format(aResourceBundle, "content/viewContent.msg.bbConditionEnd", new Object[]{Util.encodeHTMLString(condition)});
					divAttr = "<div class='L-SoftConditionHighlight L-SoftConditionHighlightEnd'><div><span>";
				}
			}
		}
		else
		{
			escapedLine = Util.encodeHTMLString(aLine.mText);
		}
		
		if (escapedLine != null)
		{
			if (withBBLineHighlighting)
			{
				aSource.append(divAttr).append(escapedLine).append("</span></div></div>");
			}
			else
			{
				aSource.append(escapedLine);
			}
			// A line break is added only when the line produced output and the input line had one.
			if (aLine.mHasLinebreakAfter)
			{
				aSource.append("\r\n"); 
			}
		}
	}
	
	/**
	 * Since the widget condition handling does not rely on ".bb <condition>" and ".eb" - lines, the widget condition 
	 * start, else and end markers are located with the widget condition patterns. 
	 * 
	 * For each marker, the insertion offset is stored together with the decoded condition or keyword. 
	 * Then, from top to bottom, the LUI highlighting is inserted as needed. 
	 * 
	 * @param html
	 * @param aResourceBundle
	 */
	public static void escapeWidgetConditionsOnLandingPage(@NotNull final StringBuilder html, @NotNull final ResourceBundle aResourceBundle)
	{
		// The TreeMap keeps markers in document order. Start and else markers are keyed at the
		// match start, so the label goes before them. End markers are keyed at the match end, so
		// the label goes after them. A later marker at the same offset replaces an earlier one.
		final TreeMap<Integer /* insertion offset */, String /* condition or "end" or "else" */> startOffsetsAndDecodedConditionOrKeyword = new TreeMap<>();

		// first pass: retrieve all three types of conditions	
		Matcher m = MessageHTML.WIDGET_CONDITION_START_PATTERN.matcher(html);
		int pos = 0;
		while (m.find(pos))
		{
			pos = m.end();
			String condition = m.group("formula1"); // only one of both formula groups is set
			if (condition == null)
				condition = m.group("formula2");

			// A start marker without a formula is stored as "none". It still pairs with its end
			// marker but gets no label.
			startOffsetsAndDecodedConditionOrKeyword.put(m.start(), condition != null ? Util.decodeURLString(condition) : "none");
		}
		m = MessageHTML.WIDGET_CONDITION_ELSE_PATTERN.matcher(html);
		pos = 0;
		while (m.find(pos))
		{
			pos = m.end();
			startOffsetsAndDecodedConditionOrKeyword.put(m.start(), "else");
		}
		m = MessageHTML.WIDGET_CONDITION_END_PATTERN.matcher(html);
		pos = 0;
		while (m.find(pos))
		{
			pos = m.end();
			startOffsetsAndDecodedConditionOrKeyword.put(pos, "end");
		}
		
		// second pass: write down the code to insert for each marker:
		int insertOffset = 0;
		
		final Stack<String> decodedConditions = new Stack<>();
		
		for (final Map.Entry<Integer,String> startAndCondition: startOffsetsAndDecodedConditionOrKeyword.entrySet())
		{		
			final String decodedOrKeyword = startAndCondition.getValue();

			String stringToInsert = null;
			String divAttr = "<div class='L-SoftConditionHighlight'><div><span>";
			
			if ("end".equals(decodedOrKeyword))
			{
				if (!decodedConditions.isEmpty())
				{
					String c = decodedConditions.pop();
					// An end closes an else together with the condition below it.
					if ("else".equals(c))
					{
						if (!decodedConditions.isEmpty())
						{
							// go one deeper in the stack to find the positive condition
							c = decodedConditions.pop();
						}
					}
					if (!"none".equals(c))
					{
						stringToInsert = Util.format(aResourceBundle, "content/viewContent.msg.bbConditionEnd", new Object[]{Util.encodeHTMLString(c)});
						divAttr = "<div class='L-SoftConditionHighlight L-SoftConditionHighlightEnd'><div><span>";
					}
				}
			}
			else 
			{
				// otherwise it is a new widget or else keyword
				decodedConditions.push(decodedOrKeyword);
				if ("else".equals(decodedOrKeyword))
				{
					// The else is already on top, so the condition it belongs to sits at size - 2.
					// With a stack [A, else], A is used.
					final int idx = decodedConditions.size();
					if (idx >= 2)
					{
						final String beforeElseIdx = decodedConditions.get(idx - 2);
						stringToInsert = Util.format(aResourceBundle, "content/viewContent.msg.bbConditionElse", new Object[]{Util.encodeHTMLString(beforeElseIdx)});
						divAttr = "<div class='L-SoftConditionHighlight L-SoftConditionHighlightElse'><div><span>";
					}
				}
				else if (!"none".equals(decodedOrKeyword))
				{
					stringToInsert = Util.format(aResourceBundle, "content/viewContent.msg.bbCondition", new Object[]{Util.encodeHTMLString(decodedOrKeyword)});
				}
			}
			
			if (stringToInsert != null)
			{
				final String outerDiv = divAttr + stringToInsert + "</span></div></div>";
				
				// Every insertion shifts later offsets. After a 40-character insertion at offset
				// 10, a marker stored at 100 is inserted at 140.
				final int insertPos = startAndCondition.getKey() + insertOffset;
				html.insert(insertPos, outerDiv);
				
				insertOffset += outerDiv.length();
			}
		}
	
	}
	
	
}
