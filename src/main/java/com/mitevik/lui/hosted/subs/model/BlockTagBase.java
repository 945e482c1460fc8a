/*
 * Renders a page body as a JSP custom tag. On the end tag it finds the list container named by the
 * enclosing page tag and asks that container's resolver for the block content. It then streams the
 * content's template to the page. Text between "<<...>>" markers goes out through
 * writeBoilerplateContentHostedImageAware, and each marker's prefix picks its handler: handled
 * here, passed to the BlockContentBase callbacks, or passed to the abstract writers that
 * subclasses supply. The static create methods build the marker syntax that writeContent parses,
 * and getBeanValue splits "bean:property" pairs for a Struts lookup.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public abstract class BlockTagBase
extends PlaceholderContainerTag {

	/**
	 * Returned by getTextReadOnlyContent for null or empty text.
	 */
	public static final String EMPTY_READ_ONLY_VALUE = "---";

	/**
	 * A marker is START, a prefix with its arguments, then END, with SEPARATOR between the
	 * arguments, for example "<<#bean:form:email>>".
	 */
	public static final String START = "<<";
	public static final String END = ">>";
	public static final String SEPARATOR = ":";

	public static final String PAGE = "#page:";
	public static final String REQUEST = "#request:";

	/**
	 * All prefixes but BACK_URL end in a colon, so none starts another. "#repeatStep:" does not
	 * begin with "#repeat:", and "#conditionAwareButton:" does not begin with "#condition:", so
	 * the branch order in writeContent never hides a case.
	 */
	public static final String REPEAT = "#repeat:";
	public static final String REPEAT_STEP = "#repeatStep:";
	public static final String REPEAT_INSTANCE = "#repeatInstance:";
	public static final String CONDITION = "#condition:";
	public static final String CONDITION_AWARE_BUTTON = "#conditionAwareButton:";
	public static final String MESSGAGE = "#message:";
	public static final String ERRORS = "#errors:";
	/**
	 * Takes no argument; any tag that merely starts with this text yields the back URL.
	 */
	public static final String BACK_URL = "#backURL";
	public static final String PROFILE_FIELDS_BODY = "#profileFieldsBody:";

	public static final String TEXT_READ_ONLY_VALUE = "#textReadOnlyValue:";

	public static final String CHECKED = "#checked:";
	public static final String CHECKED_RADIOBUTTON = "#checkedRadioButton:";
	public static final String CHECKED_SINGLE_SELECTED_OPTION = "#checkedSingleSelectedOption:";
	public static final String MULTI_SELECT_TAG = "#multiSelect:";
	public static final String CHECKBOX_GRID = "#checkboxGrid:";
	public static final String SINGLE_SELECT_TAG = "#singleSelect:";
	public static final String RADIO_GRID = "#radioGrid:";
	public static final String SINGLE_READ_ONLY_VALUE = "#singleReadOnlyValue:";
	public static final String PASSWORD_BEAN_VALUE = "#passwordBean:";
	public static final String BEAN_VALUE = "#bean:";
	public static final String BEAN_VALUE_WITH_DEFAULT = "#beanWithDefault:";

	public static final String DYNAMICALLY_DISABLED_PROFILE_SUBMIT_BUTTON = "#dynbuttondisable:";

	@Override
	public String getName() {
		return "body";
	}

	public boolean isRequired() {
		return true;
	}

	@Override
	public boolean isPlaceholderRequired() {
		return true;
	}

	/**
	 * Resolves the container, resolver and content for this body and writes the populated
	 * template. An IOException or InternalServerException is rethrown as a JspException whose
	 * message holds the stack trace; unchecked exceptions pass through unchanged.
	 */
	@Override
	@SuppressWarnings("null")
	public int doEndTag()
	throws JspException {
		try {
			PageTag pageTag = getPageTag();

			String containerName = pageTag.getContainer();	

			// -1 marks a non-numeric name, so a container literally named "-1" also takes the
			// default branch.
			int containerSeqNo = -1;
			try {
				containerSeqNo = Integer.parseInt(containerName);
			} catch (NumberFormatException e) {
			    // not a sequence number
			}
			HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();

            ListContainer container;
            if(containerSeqNo != -1){
                // a numeric container name is looked up in the cache
                CacheScope cacheScope = CacheScope.decodeCacheScope(
                    this.mPageTag.getOwner()
                );

                // The cache key is the name string, not the parsed number, scoped by the decoded
                // owner of the page tag.
                container = 
                    LUIMain.
                    getListContainerCache().
                    getEntry(
                        cacheScope, 
                        containerName
                    );
            }else{
                // otherwise the default container is used
                container = ListContainerBaseAction.DEFAULT_CONTAINER;
            }

			// Checked only when the JVM runs with assertions enabled.
			assert container != null;

			CustomizationStatus status = DisplayPageAction.getCustomizationStatus(request);
			CustomizationId customizationUniqueId = pageTag.getList();

			// The tag registers itself in the status only when a status exists and the body
			// customization version is EDIT.
			if (status != null && LayoutCustomization.getPageBodyCustomizationVersion(request) == CustomizationVersion.EDIT) {
				status.setmBlockTag(this);
			}

			// The page tag decides whether the draft resolver or the regular one is used; that
			// resolver then supplies the content for this tag, container and customization id.
			PageBlockContentResolverBase resolver = container.getPageBlockContentResolver(pageTag.isDraftBlockContentResolverNeeded());

			BlockContentBase content = resolver.getContent(container, customizationUniqueId, this, request);

			if (content != null) {
				JspWriter out = this.pageContext.getOut();

				boolean identifierRequested = false;

				// The parameter counts when present with any value. Markers are still replaced;
				// the whole output is only wrapped in an opening and a closing body identifier.
				if ((request.getParameter(PageBlockContentResolverBase.SKIP_PLACEHOLDER_REPLACEMENT) != null)) {
					// we are in preview mode - mark this content not to be processed
					out.write("{{maestro:body}}");

					identifierRequested = true;
				}

				writeContent(resolver, content, container, customizationUniqueId, this.pageContext);

				if (identifierRequested) {
					out.write("{{/maestro:body}}");
				}
			} else {
				// Missing content is an error; the message lists the owner, container,
				// customization id (or "---") and tag name.
				throw new JspException(
					"BlockTag content not found ("
					+ pageTag.getOwner() + ", "
					+ pageTag.getContainer() + ", "
					+ (customizationUniqueId != null ? customizationUniqueId.mID : "---") + ", "
					+ this.mName
					);
			}

			return (EVAL_PAGE);
		} catch (IOException | InternalServerException e) {
			throw new JspException("Exception in BlockTag: " + Util.getStackTrace(e), e);
		}
	}

	/**
	 * Writes the slice content[start, start + length) to out. When the container has a member-area
	 * customization and the slice holds a hosted image marker, the slice goes through that
	 * customization. It then uses the owner's preview base URL, a query suffix and the CST value;
	 * otherwise the slice is written as it is.
	 */
	public static void writeBoilerplateContentHostedImageAware(
		JspWriter out,
		String content,
		int start,
		int length,
		ListContainer container,
		PageContext pageContext,
		String cst
	) throws IOException
	{
		String imageAwareContent = content.substring(start, start + length);

		MemberAreaLayoutCustomization memberAreaLayoutCustomization =
			container.getmMemberAreaCustomization();

		// Hosted image placeholders are resolved to preview URLs when a customization exists
		if (memberAreaLayoutCustomization != null && imageAwareContent.contains("L-Soft.Hosted.Image:")) {
			String previewBaseURL = HostedImageServlet.getPreviewBaseUrl(
				container.getmOwner(),
				(HttpServletResponse)pageContext.getResponse()
			);

			// Suffix example: a container with sequence number 7 gives "&s=" plus its encoded
			// cache scope, followed by "&ds=7".
			memberAreaLayoutCustomization.prepareHTMLWithImagePlaceholdersForJspStream(
				previewBaseURL,
				imageAwareContent,
				"&s=" + CacheScope.encodeCacheScope(container.getmOwner()) + "&ds="  + container.getSeqNo(),
				out,
				cst
			);
		} else {
			out.write(imageAwareContent);
		}
	}

	/**
	 * Copies the block template to the page, replacing each recognized marker with generated
	 * output. start is the first character not yet written and stop is the search position; after
	 * a handled marker both move past its END. CST is read once per render and passed to every
	 * static-text write.
	 */
	public void writeContent(
		PageBlockContentResolverBase resolver,
		BlockContentBase content,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
	throws IOException, JspException, InternalServerException {
		JspWriter out = pageContext.getOut();

		// copy content, replacing placeholders with actual content
		int start = 0;
		int stop = 0;
		String populatedContent = content.getmContent();
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		String cst = request.getParameter("CST");
		// Example with template "Hi <<#request:n>>!": stop finds START at 3 and END at 15. "Hi "
		// is written and the tag "#request:n" writes the encoded parameter n. start and stop then
		// become 17, and the trailing "!" is written after the loop.
		while ((stop = populatedContent.indexOf(START, stop)) > -1) {
			int end;
			// indexOf from stop can never return stop itself, because START sits there, so this
			// test fails only when no END follows.
			if ((end = populatedContent.indexOf(END, stop)) > stop) {
				// Two markers in a row pass an empty slice here, since start then equals stop.
				if (stop > 0) {
					// output static content up to this tag
					writeBoilerplateContentHostedImageAware(
						out,
						populatedContent,
						start,
						stop - start,
						container,
						pageContext,
						cst
					);
				}

				String tag = populatedContent.substring(stop + START.length(), end);

				// The parameter value is HTML-encoded; a missing parameter writes nothing.
				if (tag.startsWith(REQUEST)) {
					String requestParameterName = tag.substring(REQUEST.length());
					String requestParameterValue = request.getParameter(requestParameterName);
					if (requestParameterValue != null) {
						out.write(Util.encodeHTMLStringNotNull(requestParameterValue));
					}

				} else if (tag.startsWith(PAGE)) {
					String pageScopedAttributeName = tag.substring(PAGE.length());
					// The page-scope attribute is written through toString(); a missing attribute
					// writes nothing.
					Object pageScopedAttributeValue = pageContext.getAttribute(pageScopedAttributeName);
					if (pageScopedAttributeValue != null) {
						out.write(pageScopedAttributeValue.toString());
					}

				} else if (tag.startsWith(BACK_URL)) {
					
					String backURL = ListContainerBaseAction.getSubscriberAreaBackURL(request, container, customizationUniqueId);
					out.write(backURL);					

				} else if (tag.startsWith(REPEAT)) {
					// The placeholder name is all text after the prefix up to END.
					String repeatPlaceholderName = tag.substring(REPEAT.length());
					content.writeRepeatPlaceholderContent(out, repeatPlaceholderName, resolver, container, customizationUniqueId, pageContext);

				} else if (tag.startsWith(REPEAT_STEP)) {
					String repeatPlaceholderName = tag.substring(REPEAT_STEP.length());
					content.nextRepeatPlaceholderStep(repeatPlaceholderName, pageContext);

				} else if (tag.startsWith(REPEAT_INSTANCE)) {
					String repeatPlaceholderInstanceName = tag.substring(REPEAT_INSTANCE.length());
					content.writeRepeatInstancePlaceholderContent(out, resolver, repeatPlaceholderInstanceName, container, customizationUniqueId, pageContext);

				} else if (tag.startsWith(CONDITION_AWARE_BUTTON)) {
					String conditionPlaceholderName = tag.substring(CONDITION_AWARE_BUTTON.length());
					content.writeConditionSubmitButtonPlaceholderContent(conditionPlaceholderName, resolver, container, customizationUniqueId, pageContext);
				} else if (tag.startsWith(PROFILE_FIELDS_BODY)) {
					String placeholderName = tag.substring(PROFILE_FIELDS_BODY.length());
					content.writeProfileFieldsBodyPlaceholderContent(
						container,
						resolver,
						customizationUniqueId,
						placeholderName,
						pageContext
					);
				} else if (tag.startsWith(CONDITION)) {
					String conditionPlaceholderName = tag.substring(CONDITION.length());
					content.writeConditionPlaceholderContent(conditionPlaceholderName, container, resolver, customizationUniqueId, pageContext);

				} else if (tag.startsWith(MESSGAGE)) {
					// The reset exception is handled only for this marker. The customized message
					// pages of the exception's type are removed, the page is told to reload, and
					// the container is stored in the background. Without a customization, or when
					// removal fails, rendering stops with a JspException that keeps the original
					// cause.
					try {
						String messagePlaceholderName = tag.substring(MESSGAGE.length());
						content.writeMessagePlaceholderContent(out, messagePlaceholderName, container, pageContext);
					} catch (PageBlockContentResolverBase.ResetCustomizedMessageException e) {
						MemberAreaLayoutCustomization mal = container.getmMemberAreaCustomization();
						if (mal == null || !mal.removeCustomizedMessagePages(e.mType)) {
							throw new JspException("Unable to get message text", e.getCause());
						}
						// Перезапишем страницу.
						LUIMain.sLogger.log(container, "Reset of customized message " + e.mType + " to system default. Reason: " + e.getCause());
						if (DisplayPageAction.getCustomizationStatus(request) != null) {
							// Сброс произошел в окне превью. Окно контейнера лежит в top и для его обновления нужно применить javascript.
							out.write("<script>window.top.location.reload();</script>");
						} else {
							// Outside the preview, a zero-delay meta refresh reloads the page
							// itself.
							out.write("<meta http-equiv='refresh' content='0'>");
						}
						// В фоновой таске сохраним контейнер после сброса.
						TaskPerformerThread.addTaskForImmediateExecution(() -> {
							// The store runs while holding the gatekeeper entry, which
							// try-with-resources releases even when storing fails.
							try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
								container.store(container.getmOwner());
							} catch (InternalServerException ise) {
								// Не сумели - ничего страшного.
							}
							return -1L;
						});
					}
				} else if (tag.startsWith(ERRORS)) {
					writeErrorsContent(pageContext, out, tag);

				} else if (tag.startsWith(TEXT_READ_ONLY_VALUE)) {
					out.write(getTextReadOnlyContent(pageContext, tag.substring(TEXT_READ_ONLY_VALUE.length())));

				} else if (tag.startsWith(SINGLE_READ_ONLY_VALUE)) {
					writeSingleSelectReadOnlyContent(pageContext, out, tag);

				} else if (tag.startsWith(CHECKED)) {
					// Writes "checked" only for the String "T" or "true" or for Boolean true; any
					// other value, including null or "TRUE", writes nothing.
					Object value = getBeanValue(tag.substring(CHECKED.length()), pageContext);
					if (((value instanceof String) && ("T".equals(value) || "true".equals(value)))
						|| ((value instanceof Boolean) && (Boolean) value)) {
						out.write("checked");
					}

				}  else if (tag.startsWith(CHECKED_RADIOBUTTON)) {
					writeCheckedRadioButtonContent(pageContext, out, tag);

				}  else if (tag.startsWith(CHECKED_SINGLE_SELECTED_OPTION)) {
					// Format "#checkedSingleSelectedOption:value:bean:property". The option value
					// ends at the first colon after the prefix, so it cannot hold a colon, and the
					// tag must contain that colon. Example: "...Option:2:form:level" writes
					// "selected" when form.level prints as "2".
					int nameEnd = tag.indexOf(SEPARATOR, CHECKED_SINGLE_SELECTED_OPTION.length());
					String checkValue = tag.substring(CHECKED_SINGLE_SELECTED_OPTION.length(), nameEnd);
					Object value = getBeanValue(tag.substring(nameEnd + 1), pageContext);
					if (value != null) {
						// Comparing string forms lets a number or other non-String bean value
						// match the option text; a null value never matches.
						value = value.toString();
					}
					if (checkValue.equals(value)) {
						out.write("selected");
					}

				} else if (tag.startsWith(MULTI_SELECT_TAG)) {
					writeMultiSelectContent(container, customizationUniqueId, pageContext, out, tag);

				} else if (tag.startsWith(SINGLE_SELECT_TAG)) {
					writeSingleSelectContent(container, customizationUniqueId, pageContext, out, tag);

				} else if (tag.startsWith(CHECKBOX_GRID)) {
					writeCheckBoxGridContent(container, customizationUniqueId, pageContext, out, tag);

				} else if (tag.startsWith(RADIO_GRID)) {
					writeRadioGridContent(container, customizationUniqueId, pageContext, out, tag);

				} else if (tag.startsWith(DYNAMICALLY_DISABLED_PROFILE_SUBMIT_BUTTON)) {
					String formName = tag.substring(DYNAMICALLY_DISABLED_PROFILE_SUBMIT_BUTTON.length());
					// The form is looked up in the session only; "disabled" is written just for a
					// SubscriberBaseForm with a last-level field disabled.
					Object form = pageContext.getSession().getAttribute(formName);
					if (form instanceof SubscriberBaseForm && ((SubscriberBaseForm)form).isAnyLastLevelFieldDisabled()) {
						out.write("disabled");
					} else {
						out.write("");
					}
				} else if (tag.startsWith(PASSWORD_BEAN_VALUE)) {
					// The looked-up value must be a String, since it is cast before encoding.
					String value = (String)getBeanValue(tag.substring(PASSWORD_BEAN_VALUE.length()), pageContext);
					if (value != null) {
						out.write(Util.encodeHTMLStringNotNull(value));
					}

				} else if (tag.startsWith(BEAN_VALUE)) {
					Object value = getBeanValue(tag.substring(BEAN_VALUE.length()), pageContext);
					if (value != null) {
						out.write(Util.encodeHTMLStringNotNull(value.toString()));
					}

				} else if (tag.startsWith(BEAN_VALUE_WITH_DEFAULT)) {
					// Format "#beanWithDefault:bean:property:default", as the four-argument create
					// builds it. The default may hold further colons; it is URL-decoded, then
					// HTML-encoded, and written only when the bean value is null. With fewer than
					// two colons after the prefix nothing is written.
					String beanAndDefaultConstants = tag.substring(BEAN_VALUE_WITH_DEFAULT.length());
					int separatorIndex;
					if ((separatorIndex = beanAndDefaultConstants.indexOf(SEPARATOR)) > -1) {
						String name = beanAndDefaultConstants.substring(0, separatorIndex);
						String value = beanAndDefaultConstants.substring(separatorIndex + 1);
						if ((separatorIndex = value.indexOf(SEPARATOR)) > -1) {
							String property = value.substring(0, separatorIndex);
							String defaultValue = value.substring(separatorIndex + 1);
							Object beanValue = getBeanValue(name, property, pageContext);
							if (beanValue != null) {
								out.write(Util.encodeHTMLStringNotNull(beanValue.toString()));
							} else {
								out.write(Util.encodeHTMLStringNotNull(Util.decodeURLString(defaultValue)));
							}
						}
					}
				} else {
					// assume start tag is meant to be static content
					// - copy '<<' to output stream and proceed
					out.write(populatedContent, stop, 2);
					// Setting end to stop puts stop and start just past START, so the scan resumes
					// there and the tag text with its END later goes out as static text; "a<<x>>b"
					// writes "a", "<<", then "x>>b".
					end = stop;
				}
				// Moves past the two characters of END, or of START for an unknown tag.
				stop = end + 2;
				start = stop;
			} else {
				// no closing marker follows: the rest stays static content
				stop = stop + START.length();
			}
		}

		// start still points just past the last handled marker, so a START without an END is
		// written here with the rest of the text.
		int length = populatedContent.length();
		if (start < length) {
			writeBoilerplateContentHostedImageAware(
				out,
				populatedContent,
				start,
				length - start,
				container,
				pageContext,
				cst
			);
		}
	}

	/**
	 * Subclass hooks for the field widgets; each receives the whole tag text, prefix included, and
	 * must parse its own arguments from it.
	 */
	protected abstract void writeRadioGridContent(ListContainer container, CustomizationId customizationUniqueId, PageContext pageContext, JspWriter out, String tag) throws InternalServerException;
	protected abstract void writeCheckBoxGridContent(ListContainer container, CustomizationId customizationUniqueId, PageContext pageContext, JspWriter out, String tag) throws InternalServerException;
	protected abstract void writeSingleSelectContent(ListContainer container, CustomizationId customizationUniqueId, PageContext pageContext, JspWriter out, String tag) throws InternalServerException;
	protected abstract void writeMultiSelectContent(ListContainer container, CustomizationId customizationUniqueId, PageContext pageContext, JspWriter out, String tag) throws InternalServerException;
	protected abstract void writeCheckedRadioButtonContent(PageContext pageContext, JspWriter out, String tag) throws JspException, IOException, InternalServerException;
	protected abstract void writeSingleSelectReadOnlyContent(PageContext pageContext, JspWriter out, String tag) throws InternalServerException;
	protected abstract void writeErrorsContent(PageContext pageContext, JspWriter out, String tag) throws InternalServerException;

	/**
	 * Joins the parts with no space between them: create("#bean:", "form", "email") gives
	 * "<<#bean:form:email>>", which the BEAN_VALUE branch splits back at the first colon.
	 */
	public static String create(String tagName, String attributeName, String attributeValue) {
		return (START + tagName + createAttributes(attributeName, attributeValue) + END);
	}

	/**
	 * Appends the URL-encoded parameter after another SEPARATOR, which matches the default that
	 * the BEAN_VALUE_WITH_DEFAULT branch URL-decodes.
	 */
	public static String create(String tagName, String attributeName, String attributeValue, String parameter) {
		return (START + tagName + createAttributes(attributeName, attributeValue) + SEPARATOR + Util.encodeURLString(parameter) + END);
	}

	/**
	 * tagAttributes is appended as given, with no separator added.
	 */
	public static String create(String tagName, String tagAttributes) {
		return (START + tagName + tagAttributes + END);
	}

	public static String create(String tagName) {
		return (START + tagName + END);
	}

	public static String createAttributes(String attributeName, String attributeValue) {
		return (attributeName + SEPARATOR + attributeValue);
	}

	/**
	 * The null scope makes the Struts lookup search every scope for the bean.
	 */
	public static Object getBeanValue(String beanName, String propertyName, PageContext pageContext) throws JspException {
		return (RequestUtils.lookup(pageContext, beanName, propertyName, null));
	}

	/**
	 * Splits at the first colon only, so the property part may itself hold colons; with no colon
	 * the result is null and no lookup is made.
	 */
	public static Object getBeanValue(String beanAndPropertyNames, PageContext pageContext) throws JspException {
		int separatorIndex = -1;
		if ((separatorIndex = beanAndPropertyNames.indexOf(SEPARATOR)) > -1) {
			String beanName = beanAndPropertyNames.substring(0, separatorIndex);
			String propertyName = beanAndPropertyNames.substring(separatorIndex + 1);
			return (RequestUtils.lookup(pageContext, beanName, propertyName, null));
		}
		return (null);
	}

	/**
	 * parameters is a "bean:property" pair whose value must be a String; non-empty text is
	 * HTML-encoded before it is returned.
	 */
	public static String getTextReadOnlyContent(PageContext pageContext, String parameters) throws JspException {
		String text = (String)BlockTagBase.getBeanValue(parameters, pageContext);
		if (text == null || text.isEmpty()) {
			// prepare some non-empty data if the widget is empty, otherwise
			// the element to be written is invisible on the screen
				text = BlockTagBase.EMPTY_READ_ONLY_VALUE;
		} else {
				text = Util.encodeHTMLStringNotNull(text);
		}
		return text;
	}
}
