package com.mitevik.lib.struts;

import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that renders a named icon as an inline SVG element pointing at one symbol in the shared
 * sprite file. Color and size come from the icon's context entry in the resource bundle.
 */
public class IconTag
    extends TagSupport
{
  /**
   * images path, from web context
   */
  public static final String ICONS_FOLDER = "images";
  /**
   * concatenated SVG file name
   */
  private static final String ALL_ICONS_FILE = "icons.svg";
  /**
   * icon name to SVG element id prefix in resource bundle
   */
  private static final String ICON_TO_SVG_MAPPING_PREFIX = "icon.svg.";
  /**
   * context to color/size mapping prefix in resource bundle
   */
  private static final String ICON_CONTEXT_PREFIX = "icon.context.";
  /**
   * name of the icon in resource bundle. This is used to build the resource bundle key and
   * doesn't represent the literal name of the icon. A full list of icons can be determined
   * from the "icon.svg.*" keys
   */
  private String mName;
  /**
   * icon context type, represents icon color and size
   */
  private String mContext;
  /**
   * css class to apply to the SVG element
   */
  private String mCssClass;
  /**
   * style to apply to the SVG element, in addition to size
   */
  private String mStyle;
  /**
   * id to apply to the SVG element
   */
  private String mIconID;
  /**
   * arbitrary Javascript to be executed when clicking the icon
   */
  private String mOnclick;
  /**
   * custom web context name to apply to resource urls (if present,
   * overrides web context from the request)
   */
  private String mCustomWebContextName;
  
  /**
   * icon sizes
   */
  public enum Size
  {
    /**
     * Each constant's width and height become the inline size style, e.g. SMALL gives
     * "width:18px;height:18px;". Context entries name a constant in any letter case, e.g. "large".
     */
    SMALL(18, 18),
    NORMAL(24, 24),
    LARGE(36, 36),
    XLARGE(48, 48),
    XXLARGE(72, 72),
    XXXLARGE(96, 96);
    
    public final int mWidthPixels;
    public final int mHeightPixels;
    // CSS attributes to render size
    public final String mStyle;
    
    /**
     * The style string is built once per constant, so rendering only has to append it.
     */
    Size(int width, int height)
    {
      mWidthPixels = width;
      mHeightPixels = height;
      mStyle = "width:" + mWidthPixels + "px;height:" + mHeightPixels + "px;";
    }
  }
  
  /**
   * implements the TagSupport doEndTag method
   * The icon SVG tag will be generated, with color and size taken from the icon context
   *
   * @throws JspException
   */
  @Override
  public int doEndTag()
    throws JspException
  {
    try
    {
      // Goes through the private overload so the custom web context name reaches URL building. The
      // null writer strategy lets the request decide how the SVG is written.
      writeIconSvgTag(mName, mContext, mCssClass, mStyle, mIconID, mOnclick,
                      (HttpServletRequest) pageContext.getRequest(), mCustomWebContextName, pageContext.getOut(),
                      StrutsUtil.getBundle(pageContext)::getString, null);
    }
    catch (InternalServerException e)
    {
      // JSP callers only handle JspException, so the rendering failure is wrapped and kept as the
      // cause.
      throw new JspException(e);
    }
    return EVAL_PAGE;
  }
  
  /**
   * writes out a SVG element equivalent to the JSP icon tag described by given parameters
   *
   * @param iconId  icon name, resolved through {@link #getResolvedIconName(String, FunctionXA)}
   * @param context context type - contains color and size information
   * @param cssClass optional CSS class attribute
   * @param style   optional CSS style to be applies to an instance of this icon (in addition to default size)
   * @param onclick optional Javascript to be executed when clicking the icon
   * @param request servlet request, used to derive paths
   * @param bundle  resource bundle containing context definitions
   * @return rendering of icon SVG element
   */
  public static String getIconSvgTag(@NotNull String iconId,
                                     @NotNull String context,
                                     @Nullable String cssClass,
                                     @Nullable String style,
                                     @Nullable String onclick,
                                     @NotNull HttpServletRequest request,
                                     @NotNull ResourceBundle bundle)
      throws InternalServerException
  {
    // Renders into memory so the caller gets the markup as a string instead of page output.
    StringWriter sw = new StringWriter();
    // calling style of maps to functional interface, using the :: syntax or this is ambiguous
    writeIconSvgTag(iconId, context, cssClass, style, null, onclick, request, sw, bundle::getString);
    return sw.toString();

  }

  /**
   * write out a SVG element equivalent to the JSP icon tag described by given parameters
   *
   * @see #getIconSvgTag(String, String, String, String, String, HttpServletRequest, ResourceBundle)
   */
  public static void writeIconSvgTag(@NotNull String iconId,
                                     @NotNull String context,
                                     @Nullable String cssClass,
                                     @Nullable String style,
                                     @Nullable String popupId,
                                     @Nullable String onclick,
                                     @NotNull PageContext pageContext)
    throws InternalServerException
  {
    // No custom web context is passed, so icon URLs use the request's context path.
    writeIconSvgTag(iconId, context, cssClass, style, popupId, onclick, (HttpServletRequest) pageContext.getRequest(),
                    null, pageContext.getOut(), StrutsUtil.getBundle(pageContext)::getString, null);
  }

  /**
   * write out a SVG element equivalent to the JSP icon tag described by given parameters
   * @see #getIconSvgTag(String, String, String, String, String, HttpServletRequest, ResourceBundle) 
   */
  public static void writeIconSvgTag(@NotNull String iconId,
                                     @NotNull String context,
                                     @Nullable String cssClass,
                                     @Nullable String style,
                                     @Nullable String popupId,
                                     @Nullable String onclick,
                                     @NotNull HttpServletRequest request,
                                     @NotNull Writer writer,
                                     @NotNull FunctionXA<String, String> resourceResolver)
      throws InternalServerException
  {
    writeIconSvgTag(iconId, context, cssClass, style, popupId, onclick, request, null, writer, resourceResolver, null);
  }

  private static void writeIconSvgTag(@NotNull String iconId,
                          @NotNull String context,
                          @Nullable String cssClass,
                          @Nullable String style,
                          @Nullable String popupId,
                          @Nullable String onclick,
                          @NotNull HttpServletRequest request,
                          @Nullable String customWebContextName,
                          @NotNull Writer writer,
                          @NotNull FunctionXA<String, String> resourceResolver,
                          @Nullable SVGWriter svgWriter)
      throws InternalServerException
  {
    // The context entry has the form "<color> <size>", e.g. "red large" gives color "red" and
    // Size.LARGE. Without a space, substring(0, -1) throws StringIndexOutOfBoundsException. An
    // unknown size name makes Size.valueOf throw IllegalArgumentException.
    String contextStyle = resourceResolver.apply(ICON_CONTEXT_PREFIX + context);

    // Only the first space splits the entry; everything after it, trimmed, is the size name.
    int colorIndex = contextStyle.indexOf(' ');
    String color = contextStyle.substring(0, colorIndex).trim();
    Size size = Size.valueOf(contextStyle.substring(colorIndex + 1).trim().toUpperCase());

    String iconSVGID = getResolvedIconName(iconId, resourceResolver);

    // A writer passed in takes precedence; otherwise the underlying request chooses the strategy.
    if (svgWriter == null)
    {

      // Filters may wrap the request, so unwrap to the innermost request before checking its type.
      ServletRequest servletRequest = request;
      while (servletRequest instanceof HttpServletRequestWrapper)
      {
        servletRequest = ((HttpServletRequestWrapper) servletRequest).getRequest();
      }

      if (servletRequest instanceof InternalJSPRequest)
      {
        svgWriter = ((InternalJSPRequest) servletRequest).getSVGWriter();
      }
      else
      {
        // The default strategy is an svg element with a use reference into the sprite file.
        svgWriter = SVGWriter.SPRITE;
      }
    }
    try
    {
      svgWriter.write(writer, iconSVGID, color, size, style, cssClass, popupId, onclick, customWebContextName, request);
    }
    catch (IOException e)
    {
      // IOException from the writer is converted so callers deal with a single checked exception
      // type.
      throw new InternalServerException("Error writing SVG", e);
    }
  }

  /**
   * write all attributes after the root svg tag
   */
  private static void writeAttributes(@NotNull Size size,
                                      @Nullable String style,
                                      @Nullable String cssClass,
                                      @Nullable String popupId,
                                      @Nullable String onclick,
                                      @NotNull Writer sb)
      throws IOException
  {
    // Opens the style attribute and leaves it open. Each later attribute first closes the previous
    // quote, and the final write closes the last one, e.g. "style='width:24px;height:24px;'
    // class='x'".
    sb.write(" style='");
    // output the size attributes
    sb.write(size.mStyle);
    // The caller's style follows the size, so it can override width or height.
    if (style != null)
    {
      // output any user override style
      sb.write(style);
    }
    if (cssClass != null)
    {
      sb.write("' class='");
      sb.write(cssClass);
    }
    if (popupId != null)
    {
      sb.write("' id='");
      // id and onclick go through HTML encoding, while style and class are written as given.
      sb.write(Util.encodeHTMLString(popupId));
    }
    if (onclick != null)
    {
      sb.write("' onclick='");
      sb.write(Util.encodeHTMLString(onclick));
    }
    sb.write("'");
  }

  /**
   * Returns icon svg identifier from resource bundle by icon name id. Icon names are used 
   * in {@link IconTag} and other places. All icon names reside in the resource bundle of 
   * {@link #ICON_TO_SVG_MAPPING_PREFIX} prefix. 
   * 
   * @param name icon name
   * @param bundle resource bundle to look in
   * @return icon svg identifier, to be used in {@link #computeURL(String, String, HttpServletRequest)} to form the
   * url of the icon
   */
  public static @NotNull String getResolvedIconName(@NotNull ResourceBundle bundle,
                                                    @NotNull String name)
  {
    // ResourceBundle.getString throws MissingResourceException when there is no entry for the
    // name.
    return bundle.getString(ICON_TO_SVG_MAPPING_PREFIX + name);
  }

  /**
   * Return icon svg identifier from resource bundle by icon name id.
   * 
   * @param name name icon name
   * @param resourceResolver resource resolver in which to look for value
   * @return icon svg identifier, to be used in {@link #computeURL(String, String, HttpServletRequest)} to form the
   * url of the icon
   */
  public static @NotNull String getResolvedIconName(@NotNull String name,
                                                    @NotNull FunctionXA<String, String> resourceResolver)
    throws InternalServerException
  {
    // Same key format as the bundle variant, but looked up through the resolver.
    return resourceResolver.apply(ICON_TO_SVG_MAPPING_PREFIX + name);
  }
  
  /**
   * get color for icon context from the resource bundle
   * @param context context for which to retrieve color definition
   * @param resourceResolver resource resolver in which to look for value
   * @return color for context
   */
  public static @NotNull String getColorForContext(@NotNull String context,
                                                   @NotNull FunctionXA<String, String> resourceResolver)
      throws InternalServerException
  {
    String contextStyle = resourceResolver.apply(ICON_CONTEXT_PREFIX + context);

    // A value without a space makes the substring call throw.
    int colorIndex = contextStyle.indexOf(' ');
    return contextStyle.substring(0, colorIndex).trim();
  }

  /**
   * get size for icon context from the resource bundle
   * @param context context for which to retrieve size definition
   * @param resourceResolver resource resolver in which to look for value
   * @return size for context
   */
  public static @NotNull Size getSizeForContext(@NotNull String context,
                                                @NotNull FunctionXA<String, String> resourceResolver)
      throws InternalServerException
  {
    String contextStyle = resourceResolver.apply(ICON_CONTEXT_PREFIX + context);

    // Unlike the color lookup, a value without a space is accepted here. indexOf returns -1, so
    // the whole value is taken as the size name.
    int colorIndex = contextStyle.indexOf(' ');
    return Size.valueOf(contextStyle.substring(colorIndex + 1).trim().toUpperCase());
  }
  
  /**
   * computes the URL to the icons file, using combination of custom web context and
   * request-extracted context values
   * @param iconId icon id for which to compute url, from resource bundle
   * {@link #getResolvedIconName(String, FunctionXA)}
   * @param customWebContextName custom web context name to apply instead of the
   * request's context path
   * @param request servlet request, for context extraction if custom name not passed in
   * @return an URL that is usable in browser that points to definition of the icon's SVG
   * element, within the consolidated svg file
   */
  public static String computeURL(@NotNull String iconId,
                                  @Nullable String customWebContextName,
                                  @NotNull HttpServletRequest request)
  {
    // A non-null custom name, even an empty one, replaces the request's context path.
    String contextPrefix = customWebContextName != null ? customWebContextName : request.getContextPath();
    // E.g. context path "/app" and id "home" give "/app/images/icons.svg?uniqvp=...#home". The
    // fragment selects the symbol inside the sprite file, and the query value is the same for
    // every icon.
    return contextPrefix + '/' + ICONS_FOLDER + '/' + ALL_ICONS_FILE + "?uniqvp=" + Util.encodeURLString("11.0-19")
                                                                       + '#' + Util.encodeURLString(iconId);
  }

  /**
   * Set the name of the icon in resource bundle 
   */
  public void setName(String name)
  {
    mName = name;
  }

  /**
   * Set the icon context type 
   */
  public void setContext(String context)
  {
    mContext = context;
  }

  /**
   * Set the css class of icon 
   */
  public void setCssClass(String cssClass)
  {
    mCssClass = cssClass;
  }

  /**
   * Set the style of icon 
   */
  public void setStyle(String style)
  {
    mStyle = style;
  }

  /**
   * Set the id of icon 
   */
  public void setIconId(String iconId)
  {
    mIconID = iconId;
  }

  /**
   * Set the onclick Javascript associated with this icon 
   */
  public void setOnclick(String onclick)
  {
    mOnclick = onclick;
  }
  
  /**
   * set custom web context to be used when computing URLs of icons, instead of the
   * context path of the current request.
   */
  public void setCustomWebContextName(String webContextName)
  {
    mCustomWebContextName = webContextName;
  }

  /**
   * Strategy for emitting the icon markup. SPRITE is the default, and an InternalJSPRequest may
   * supply another.
   */
  public interface SVGWriter
  {

    /**
     * Produces "<svg fill='color' style='...'><use href='url'></use></svg>". writeAttributes ends
     * with the last quote closed, so the tag can be closed right after it.
     */
    SVGWriter SPRITE = (writer, svgID, color, size, style, cssClass, popupID, onclick, customWebContextName, request) -> {
      writer.write("<svg fill='");
      writer.write(color);
      writer.write("'");
      writeAttributes(size, style, cssClass, popupID, onclick, writer);
      writer.write("><use href='");
      writer.write(computeURL(svgID, customWebContextName, request));
      writer.write("'></use></svg>");
    };

    /**
     * The third argument receives the color resolved from the context, not the context name.
     */
    void write(@NotNull Writer writer,
               String iconSVGID,
               String context,
               Size size,
               String style,
               String cssClass,
               String popupID,
               String onclick,
               String customWebContextName,
               HttpServletRequest request) throws IOException, InternalServerException;
  }
}
