package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.menu.MainMenu;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

/**
 * JSP tag for rendering a pulldown menu structure. The menu object to be rendered is held as a session attribute.
 * The tag renders the menu container elements with table elements for each menu, menu item and separator, followed
 * by the JavaScript code that initialises the menu and defines the targets for selections of the menu items.
 */
public final class PulldownMenuTag
    extends EnableAwareTag
{
//------------------------------------------------------------------------------------------------------------------
// Nested Types
//------------------------------------------------------------------------------------------------------------------

    /**
     * Rendering modes.
     * <table>
     * <thead><tr><th>Mode</th><th>Rendered</th></tr></thead>
     * <tbody>
     * <tr><td>{@code DYNAMIC_RELOAD }<td>code with new menu tree, to be returned with dynamic content pushed back to client</td>
     * <tr><td>{@code INITIAL }<td>code with initialisation of script object and menu tree (for full page reload)</td>
     * <tbody>
     * </table>
     */
    public enum RenderMode {
        /**
         * INITIAL also loads the script page and creates the script object. DYNAMIC_RELOAD only
         * calls init on the variable that an earlier INITIAL render created, so both renders must
         * use the same variable name.
         */
        INITIAL, DYNAMIC_RELOAD
    }

//------------------------------------------------------------------------------------------------------------------
// Fields
//------------------------------------------------------------------------------------------------------------------

    /** Name of the JavaScript variable holding the menu script object */
    private String mVariableName;

    /** The script page to be dynamically loaded that declares the "createPulldownMenu" function */
    private String mScriptPage;

    /** Name of the session attribute holding the menu */
    private String mProperty;

    /** Whether submenus open towards the left screen border */
    private boolean mOpenAtLeftScreenBorder;

    /** The CSS class for menu items */
    private String mItemClass;

    /** The CSS class for highlighted menu items */
    private String mItemHighlightClass;

    /** The CSS class for disabled menu items */
    private String mItemDisabledClass;

    /** The CSS class for the padding of menu item cells */
    private String mItemPaddingClass;

    /** The CSS class wrapping the top level menu */
    private String mTopLevelMenuClass;

    /** The CSS class for submenus */
    private String mInnerMenuClass;

    /** The CSS class for separators */
    private String mSeparatorClass;

    /** The icon to render on the right hand side of menu items that have submenus */
    private String mMenuArrowIcon;

    /** The CSS class for highlighted toolbar buttons */
    private String mToolbarHighlightClass;

    /** The color value for the top border of the tool bar */
    private String mToolbarSeparatorLineColor;

    /** Mode in which the rendering result should serve */
    private RenderMode mRenderMode;

//------------------------------------------------------------------------------------------------------------------
// Public Constants
//------------------------------------------------------------------------------------------------------------------

    /** Prefix for names of page context parameters. */
    public static final String PAGE_CONTEXT_PARAMETERS_NAME_PREFIX = "pageContext.";

//------------------------------------------------------------------------------------------------------------------
// Initialisation
//------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public PulldownMenuTag()
    {
        // These defaults apply until the JSP sets the attribute. The toolbar highlight class
        // defaults to the empty string, so createPulldownMenu receives "" rather than the text
        // null. The menu arrow icon has no default. It must be set whenever a submenu holds a
        // nested submenu, because its prefix is tested there without a null check.
        mVariableName = "pulldownMenu";
        mScriptPage = "/lib-js/menu.js";
        mToolbarHighlightClass = "";
        mToolbarSeparatorLineColor = "#bbb";
        mRenderMode = RenderMode.INITIAL;
    }

//------------------------------------------------------------------------------------------------------------------
// Tag
//------------------------------------------------------------------------------------------------------------------

    @Override
    public int doStartTag()
        throws JspException
    {
        // get menu from session scope
        PulldownMenu menu = (PulldownMenu)pageContext.getSession().getAttribute(mProperty);

        // A missing attribute fails the tag instead of rendering an empty menu.
        if(menu == null) {
            throw new JspException("Menu object with attribute name " + mProperty + " not found in session");
        }

        try {
            JspWriter writer = pageContext.getOut();

            // synchronise on menu object while preparing and rendering it
            synchronized(menu) {
                // The lock covers preparation and both render passes, so another request of the
                // same session cannot change the menu between preparing it and writing it out. The
                // render mode is stored before preparing so that it is already in the page context
                // when prepareForDisplay runs.
                pageContext.setAttribute(MainMenu.RENDER_MODE_PAGE_CONTEXT_KEY, mRenderMode);
                menu.prepareForDisplay(pageContext);

                // The base class starts as the inner menu class plus "-col", and each submenu
                // appends its entry index. For example, with inner class "sub", the submenu of the
                // top level entry at index 2 gets "sub-col-2".
                renderMenu(writer, menu, 0, "", mInnerMenuClass + "-col");
                // The script follows the markup, so the elements it names are already in the
                // document when it runs.
                renderJavascript(writer, menu);
            }
            return SKIP_BODY;
        }
        catch(IOException | InternalServerException ex) {
            // Both failure kinds are wrapped so the container sees only JspException.
            throw new JspException(ex);
        }
    }

    /**
     * Renders the menu, recursively for submenus, into the response's writer. Menus with parent level 0 yield the
     * top level menu. All other menu levels are rendered as submenus.
     * @param writer the writer
     * @param menu the menu structure
     * @param level the level for which to render an (sub)menu (0 for top level menu)
     * @param parentClass the CSS classes of any parent menu and the wrapping div
     * @param baseClass the CSS classes that identifies the root of this menu subtree
     * @throws JspException in case of any JspExceptions
     * @throws IOException in case of any IOExceptions
     * @throws InternalServerException in case of any configuration problems
     */
    private void renderMenu(JspWriter writer, PulldownMenu menu, int level,
        String parentClass, String baseClass)
        throws IOException, JspException, InternalServerException
    {
        // a submenu
        if(level != 0) {
            // This first pass counts the column-start separators that come before every visible
            // item, and it detects a column-start separator that follows a visible item. For
            // [colSep, colSep, item, colSep, item] it yields currentColumnNumber 2 and
            // hasMoreThanOneColumn true, and the scan stops there.
            int currentColumnNumber = 0;
            boolean hasMoreThanOneColumn = false;
            boolean isLeadingSeparator = true;
            for(Iterator<?> iter = menu.getItems(); iter.hasNext(); /**/) {
                PulldownMenuItemBase menuItem = (PulldownMenuItemBase)iter.next();
                if(!menuItem.isVisible()) {
                    continue;
                }
                if(menuItem instanceof PulldownMenuSeparator &&
                    ((PulldownMenuSeparator)menuItem).isStartNewColumn()) {
                    if(!isLeadingSeparator) {
                        hasMoreThanOneColumn = true;
                        break;
                    }
                    else {
                        currentColumnNumber++;
                    }
                }
                else {
                    isLeadingSeparator = false;
                }
            }

            // The first submenu level hangs below its top level cell (top:100%). Deeper levels
            // open beside the row whose arrow cell contains them (top:0). Enabled top level cells
            // and arrow cells set position:relative, which anchors the absolute div.
            if(level == 1) {
                writer.println("<div id='" + menu.getID() +
                    "' style='position: absolute; top:100%' class='" + mInnerMenuClass + "'>");
            }
            else {
                writer.println("<div id='" + menu.getID() + "' style='position: absolute; top:0' class='" +
                    mInnerMenuClass + "'>");
            }
            // The table class joins the classes of all ancestors with this menu's base class and
            // its starting column number.
            writer.println("<table id='" + menu.getID() + "-table' class='" + parentClass + " " +
                baseClass + "-" + currentColumnNumber + "'>");
            // Only a menu with a real second column gets the outer row of column cells. Otherwise
            // items go straight into this table.
            if(hasMoreThanOneColumn) {
                writer.println("<tr>");
                writer.println("<td style='vertical-align:top;' class='" + mInnerMenuClass + "-column" +
                    currentColumnNumber + "'>");
                writer.println("<table>");
            }

            ResourceBundle resources = StrutsUtil.getBundle(pageContext);

            // any number of separators starting on a new column or none at all
            String newSeparatorGroupId = null;
            boolean newSeparatorGroupStartsNewColumn = false;

            // beforeFirstNonSeparatorItem suppresses a separator line above the first visible
            // item.
            int index = 0;
            boolean beforeFirstNonSeparatorItem = true;

            // render each item on this level
            for(Iterator<?> iter = menu.getItems(); iter.hasNext(); /**/) {
                PulldownMenuItemBase menuItem = (PulldownMenuItemBase)iter.next();
                if(!menuItem.isVisible()) {
                    continue;
                }

                // separators are remembered and rendered before the next item
                if(menuItem instanceof PulldownMenuSeparator) {
                    // A run of separators collapses to one: the last id wins, and the column flag
                    // is ORed over the whole run. Separators after the last visible item are never
                    // emitted.
                    newSeparatorGroupId = menuItem.getIdInParentMenu();
                    newSeparatorGroupStartsNewColumn |= ((PulldownMenuSeparator)menuItem).isStartNewColumn();
                }
                else {
                    // do we have a new separator from previous items before now?
                    if(newSeparatorGroupId != null) {
                        // A column break takes the place of the separator line, so no line is
                        // drawn at the top of a new column.
                        if(newSeparatorGroupStartsNewColumn && !beforeFirstNonSeparatorItem) {
                            // close table and column
                            currentColumnNumber++;
                            if(hasMoreThanOneColumn) {
                                writer.println("</table>");
                                writer.println("</td>");
                                writer.println("<td class='" + mInnerMenuClass + "-columnSeparator'></td>");
                                writer.println("<td style='vertical-align:top;' class='" + mInnerMenuClass +
                                    "-column" + currentColumnNumber + "'>");
                                writer.println("<table>");
                            }
                        }
                        else if(!beforeFirstNonSeparatorItem) {
                            writer.println("<tr id='" + newSeparatorGroupId + "'>");
                            writer.println("<td colspan='3'><div class='" + mSeparatorClass +
                                "'><!-- empty comment for IE --></div></td>");
                            writer.println("</tr>");
                        }
                        newSeparatorGroupId = null;
                        newSeparatorGroupStartsNewColumn = false;
                    }

                    String itemClass = menuItem.isEnabled() ? mItemClass : mItemDisabledClass;
                    // postfix holds the icon reference here and is reused below for the arrow
                    // style.
                    String postfix = menuItem.getIconURL(pageContext);

                    // Plain items use their id in the parent menu, and submenus use their full id.
                    // renderMenuItemTargets keys the script object the same way, so the two must
                    // change together.
                    String itemId = menuItem instanceof PulldownMenuItem ?
                        menuItem.getIdInParentMenu() : menuItem.getID();

                    writer.println("<tbody id='" + itemId + "-cell'>");
                    writer.println("<tr class='" + itemClass + "'>");

                    writer.println("<td class='" + mItemPaddingClass + "'>");
                    // Without an icon, an empty box of icon size keeps the text column aligned
                    // with items that have one.
                    if(postfix == null) {
                        // empty placeholder with the size of a menu icon
                        writer.print("<div style='");
                        writer.print(IconTag.getSizeForContext("pulldownMenu", (k -> resources.getString(k))).mStyle);
                        writer.println("'></div>");
                    }
                    else if(postfix.startsWith("svg:")) {
                        // An "svg:" prefix names an inline SVG icon, and the 4 prefix characters
                        // are stripped. Any other value is used as an image URL.
                        IconTag.writeIconSvgTag(postfix.substring(4),
                            "pulldownMenu", null, "display:block", null, null, pageContext);
                    }
                    else {
                        writer.print("<img src='" + postfix + "' style='display:block'>");
                    }
                    writer.println("</td>");

                    // The resolved message text is HTML-encoded before it goes into the cell.
                    writer.println("<td style='white-space:nowrap' class='" + mItemPaddingClass + "'>" +
                        Util.encodeHTMLString(RequestUtils.message(pageContext, null, null, menuItem.getTextKey(),
                        menuItem.getTextMergeValues())) +
                        "</td>");

                    // Plain items get an empty third cell, so every row has the three columns that
                    // the separator's colspan assumes.
                    if(menuItem instanceof PulldownMenuItem) {
                        writer.println("<td class='" + mItemPaddingClass + "'>&nbsp;</td>");
                    }
                    else {
                        // Any other non-separator item is cast to PulldownMenu. It gets an arrow,
                        // dimmed to opacity 0.25 when disabled, and its submenu is nested inside
                        // this relative cell.
                        writer.print("<td style='position:relative' class='" + mItemPaddingClass + "'>");
                        postfix = menuItem.isEnabled() ? "display:block;" : "display:block; opacity:0.25";
                        if(mMenuArrowIcon.startsWith("svg:")) {
                            IconTag.writeIconSvgTag(mMenuArrowIcon.substring(4),
                                "pulldownMenu", null, postfix, null, null, pageContext);
                        }
                        else {
                            writer.print("<img src='" + mMenuArrowIcon + "' style='" + postfix + "'/>");
                        }
                        if(menuItem.isVisible()) {
                            String classSuffix = baseClass + "-" + index;
                            renderMenu(writer, (PulldownMenu)menuItem, level + 1,
                                parentClass + " " + classSuffix, classSuffix);
                        }
                        writer.println("</td>");
                    }

                    writer.println("</tr>");
                    writer.println("</tbody>");

                    beforeFirstNonSeparatorItem = false;
                }
                index++;
            }

            // Closes the column cell and the outer row opened before the loop.
            if(hasMoreThanOneColumn) {
                writer.println("</table>");
                writer.println("</td>");
                writer.println("</tr>");
            }

            writer.println("</table>");
            writer.println("</div>");

            return;
        }

        // The top level is a single row with one cell per visible entry.
        if(mTopLevelMenuClass != null) {
            writer.println("<div class='" + mTopLevelMenuClass + "'>");
        }

        writer.println("<table style='width:100%'>");

        writer.println("<tr>");

        int index = 0;
        for(Iterator<?> iter = menu.getItems(); iter.hasNext(); /**/) {

            PulldownMenuItemBase container = (PulldownMenuItemBase)iter.next();
            if(!container.isVisible()) {
                continue;
            }

            // A top level separator becomes a full-width spacer that pushes the following entries
            // to the right. It still consumes an index, so class suffixes follow visible
            // positions.
            if(container instanceof PulldownMenuSeparator) {
                writer.println("<td style='width:100%'></td>");
                index++;
                continue;
            }

            // Only enabled cells get an id and relative positioning, so a disabled entry has no
            // cell id for the script to address.
            if(container.isEnabled()) {
                writer.println("<td id='" + container.getIdInParentMenu() + "-cell' " +
                    "style='white-space:nowrap; position:relative' " + "class='" + mItemClass
                    + " " + mItemPaddingClass + "'>");
            }
            else {
                writer.println("<td style='white-space:nowrap' " + "class='" + mItemDisabledClass
                    + " " + mItemPaddingClass + "'>");
            }

            // The submenu div is written inside the cell, ahead of the label.
            if(container instanceof PulldownMenu && container.isVisible()) {
                String classSuffix = baseClass + "-" + index;
                renderMenu(writer, (PulldownMenu)container, level + 1, parentClass + " " + classSuffix,
                    classSuffix);
            }

            String iconURL = container.getIconURL(pageContext);
            // When an entry has both text and icon, both are emitted: the icon in a
            // showWhenMenuNarrow cell and the text in a showWhenMenuWide cell. Which one shows is
            // left to the style sheet.
            if(container.getTextKey() != null) {
                if(iconURL != null) {
                    writer.print("<table><tr><td style='margin:0; padding:0' class='showWhenMenuNarrow'>");
                    if(iconURL.startsWith("svg:")) {
                        IconTag.writeIconSvgTag(iconURL.substring(4),
                            "pulldownMenu", container.isEnabled() ? mItemClass : mItemDisabledClass,
                            "display:block", null, null, pageContext);
                    }
                    else {
                        writer.print("<img src='" + container.getIconURL(pageContext) + "' class='" +
                            (container.isEnabled() ? mItemClass : mItemDisabledClass) + "'>");
                    }
                    writer.println("</td>");

                    writer.print("<td style='white-space:nowrap;' " +
                        "class='showWhenMenuWide " + (container.isEnabled() ? mItemClass : mItemDisabledClass) + "'>");
                }

                writer.print(Util.encodeHTMLString(RequestUtils.message(pageContext, null, null, container.getTextKey(),
                    container.getTextMergeValues())));

                // The wrapping table is closed on hasIconURL(), so that must be true exactly when
                // getIconURL returned non-null above.
                if(container.hasIconURL()) {
                    writer.print("</td></tr></table>");
                }
                writer.println();
            }
            else {
                // An entry without a text key must have an icon, and only the icon is shown.
                if(iconURL.startsWith("svg:")) {
                    IconTag.writeIconSvgTag(iconURL.substring(4),
                        "pulldownMenu", container.isEnabled() ? mItemClass : mItemDisabledClass, "display:block",
                        null, null, pageContext);
                }
                else {
                    writer.println("<img src='" + container.getIconURL(pageContext) + "' class='" +
                        (container.isEnabled() ? mItemClass : mItemDisabledClass) + "'>");
                }
            }

            writer.println("</td>");

            index++;
        }
        writer.println("</tr>");

        writer.println("</table>");

        IconToolbar toolbar = menu.getToolbar();
        if(toolbar != null) {

            // The toolbar is a second full-width table under the menu row, set apart by a 1px top
            // border.
            writer.println("<table style='width:100%; border-top: " + mToolbarSeparatorLineColor + " 1px solid'>");
            writer.println("<tr>");

            // A separator after a button is drawn as the left border of the next visible button's
            // cell, with 4px padding on both sides. A separator after the last visible button is
            // dropped.
            boolean prependSeparator = false;

            for(Iterator<?> iter = toolbar.getButtons(); iter.hasNext(); /**/) {

                IconToolbarButton button = (IconToolbarButton) iter.next();
                if(!button.isVisible()) {
                    continue;
                }

                String buttonId = button.getID();
                String rightPadding = button.hasSeparatorAfter() ? "4px" : "0";
                if(prependSeparator) {
                    writer.print("<td style='padding:0 " + rightPadding + " 0 4px; " +
                        "border-left: " + mToolbarSeparatorLineColor + " 1px solid;'>");
                    prependSeparator = false;
                }
                else {
                    writer.print("<td style='padding:0 " + rightPadding + " 0 4px;'>");
                }
                writer.print("<div style='padding:2px 4px 3px 4px; cursor: pointer;' title='");
                writer.print(Util.encodeHTMLString(RequestUtils.message(pageContext, null, null,
                    button.getTextKey(), button.getTextMergeValues())));
                writer.print("'");
                writer.print(" id='" + buttonId + "-button'>");
                writer.print("<img src='" + button.getIconURL(pageContext) + "' class='toolbarIcon'>");
                writer.println("</div>");
                writer.println("</td>");

                if(button.hasSeparatorAfter()) {
                    prependSeparator = true;
                }
            }
            // The trailing spacer keeps the buttons left-aligned.
            writer.println("<td style='width:100%'></td>");

            writer.println("</tr>");
            writer.println("</table>");
        }

        if(mTopLevelMenuClass != null) {
            writer.println("</div>");
        }
    }

    /**
     * Renders the targets of the menu items and the states of the submenus as a JavaScript object.
     * @param writer the writer
     * @param menu the menu structure
     * @param level the level for which to render an (sub)menu
     * @throws IOException in case of IO exception
     * @throws JspException in case of expression errors
     */
    private void renderMenuItemTargets(JspWriter writer, PulldownMenu menu, int level)
        throws IOException, JspException
    {
        // The top level opens one flat object. Entries of nested menus are added to it with their
        // level rather than nested, so ids must be unique across the whole tree.
        if(level == 0) {
            writer.print("{");
        }

        for(Iterator<?> iter = menu.getItems(); iter.hasNext(); /**/) {
            PulldownMenuItemBase container = (PulldownMenuItemBase)iter.next();
            if(!container.isVisible()) {
                continue;
            }

            if(container instanceof PulldownMenuItem) {
                PulldownMenuItem menuItem = (PulldownMenuItem)container;
                writer.print("\"" + container.getIdInParentMenu() + "\":{");
                writer.print("level:" + level + ",");
                writer.print("enabled:" + container.isEnabled() + ",");
                writer.print("action:function(){");

                // onClick runs as a function body. Navigation follows only if it returns null,
                // undefined or a truthy value, so returning false cancels it. The if applies to
                // the single statement written next.
                String onClick = menuItem.getOnClick();
                if(onClick != null) {
                    writer.print("var r=function(){");
                    writer.print(onClick);
                    writer.print("}();");
                    writer.print("if(r==null||r)");
                }

                boolean subWindow = false;
                String target = menuItem.getTarget();
                // _self, _top and _parent assign location.href of that frame. Every other target
                // opens a window through openNewWindow, which receives the popup blocker message
                // first.
                if("_self".equals(target)) {
                    writer.print("self.location.href='");
                    subWindow = true;
                }
                else if("_top".equals(target)) {
                    writer.print("top.location.href='");
                    subWindow = true;
                }
                else if("_parent".equals(target)) {
                    writer.print("parent.location.href='");
                    subWindow = true;
                }
                else {
                    // open in a new window; for "_blank" no window name is passed
                    writer.print("openNewWindow('" +
                        Util.encodeStringForJavaScript(RequestUtils.message(pageContext, null, null,
                        menuItem.getPopupBlockerMessageKey())) + "','");
                }

                writer.print(menuItem.getAction(pageContext));

                if(subWindow) {
                    writer.print("';");
                }
                else {
                    // For "_blank" no window name is passed. Any other target is passed as the
                    // window name.
                    if("_blank".equals(target)) {
                        writer.print("');");
                    }
                    else {
                        // the target is a window name but not "_blank", pass in the target value
                        writer.print("','" + target + "');");
                    }
                }

                writer.print("}},");
            }
            else if(container instanceof PulldownMenu) {
                // Submenus are keyed by their full id and carry only level and enabled state.
                // Their own entries follow at level + 1.
                writer.print("\"" + container.getID() + "\":{");
                writer.print("level:" + level + ",");
                writer.print("enabled:" + container.isEnabled());
                writer.print("},");

                renderMenuItemTargets(writer, (PulldownMenu) container, level + 1);
            }
        }

        if(level == 0) {
            // This closing entry absorbs the comma left after the last real entry, as in
            // {"m1":{level:0,enabled:true},dummy:null}.
            writer.print("dummy:null}");
        }
    }

    /**
     * Renders the structures for the menu itself with the paths to the top level items.
     * @param writer the writer
     * @param menu the menu structure
     * @param level the level for which to render an (sub)menu
     * @throws IOException in case of IO exceptions
     */
    private void renderMenuStructure(JspWriter writer, PulldownMenu menu, int level)
        throws IOException
    {
        // Without items, nothing at all is written for a nested level.
        Iterator<?> iter = menu.getItems();
        if(!iter.hasNext() && level > 0) {
            return;
        }

        if(level == 0) {
            writer.print("[");
        }

        // This writes one entry per visible submenu, depth first, into one flat array. Nested
        // levels always prefix a comma, because the parent's entry was written just before the
        // recursion; at level 0 only later entries need one. For menu M with submenus A (holding
        // A1) and B the result is
        // [{menuID:'M',itemID:'A',level:0},{menuID:'A',itemID:'A1',level:1},{menuID:'M',itemID:'B',level:0}].
        boolean separatorNeeded = false;
        while(iter.hasNext()) {
            PulldownMenuItemBase container = (PulldownMenuItemBase)iter.next();
            if(container instanceof PulldownMenu && container.isVisible()) {
                if(separatorNeeded || (level > 0)) {
                    writer.print(",");
                }
                separatorNeeded = false;

                writer.print("{");
                writer.print("menuID:'" + menu.getID() + "',");
                writer.print("itemID:'" + container.getID() + "',");
                writer.print("level:" + level);
                writer.print("}");

                renderMenuStructure(writer, (PulldownMenu) container, level + 1);
                separatorNeeded = true;
            }
        }

        if(level == 0) {
            writer.print("]");
        }
    }

    /**
     * Renders the required javascript code fragment and the structural components of the menu.
     * @param writer the writer
     * @param menu the menu
     * @throws JspException in case of JspExceptions
     * @throws IOException in case of IOExceptions
     */
    private void renderJavascript(JspWriter writer, PulldownMenu menu)
        throws IOException, JspException
    {
        // INITIAL pulls in the script page and creates the script object. DYNAMIC_RELOAD reuses
        // the object already on the page.
        if(mRenderMode == RenderMode.INITIAL) {
            JavascriptTag.render(pageContext, mScriptPage);
        }
        writer.println("<script type='text/javascript'>");

        if(mRenderMode == RenderMode.INITIAL) {
            writer.print("var " + mVariableName + "=" + "createPulldownMenu(");
            writer.print(mOpenAtLeftScreenBorder + ",");
            writer.print("\"" + mItemClass + "\",");
            writer.print("\"" + mItemHighlightClass + "\",");
            writer.print("\"" + mItemPaddingClass + "\",");
            writer.print("\"" + mToolbarHighlightClass + "\"");
            writer.println(");");
        }

        // init takes the structure array first and the target object second.
        writer.print(mVariableName + ".init(");
        renderMenuStructure(writer, menu, 0);
        writer.print(",");
        renderMenuItemTargets(writer, menu, 0);
        writer.println(");");

        writer.println("</script>");
    }

//------------------------------------------------------------------------------------------------------------------
// Accessors
//------------------------------------------------------------------------------------------------------------------

    /**
     * The name of the JavaScript variable to define that can later on be used to change menu and item states.
     * @param variableName the name of the variable
     */
    public void setVariableName(String variableName)
    {
        mVariableName = variableName;
    }

    /**
     * @param scriptPage file address of the JavaScript library page to add to the document.
     */
    public void setScriptPage(String scriptPage)
    {
        mScriptPage = scriptPage;
    }

    /**
     * The name of the session attribute where the menu object resides.
     * @param property the name of the property
     */
    public void setProperty(String property)
    {
        mProperty = property;
    }

    /**
     * @param openAtLeftScreenBorder whether submenus open towards the left screen border
     */
    public void setOpenAtLeftScreenBorder(boolean openAtLeftScreenBorder)
    {
        mOpenAtLeftScreenBorder = openAtLeftScreenBorder;
    }

    /**
     * The CSS class for menu items.
     * @param itemClass the code of the pulldown menu item class
     */
    public void setItemClass(String itemClass)
    {
        mItemClass = itemClass;
    }

    /**
     * The CSS class for highlighted menu items.
     * @param itemHighlightClass the code of the pulldown menu highlight class
     */
    public void setItemHighlightClass(String itemHighlightClass)
    {
        mItemHighlightClass = itemHighlightClass;
    }

    /**
     * The CSS class for disabled menu items.
     * @param itemDisabledClass the code of the pulldown menu disabled class
     */
    public void setItemDisabledClass(String itemDisabledClass)
    {
        mItemDisabledClass = itemDisabledClass;
    }

    /**
     * The CSS class for the padding of menu item cells.
     * @param itemPaddingClass the code of the pulldown menu padding class
     */
    public void setItemPaddingClass(String itemPaddingClass)
    {
        mItemPaddingClass = itemPaddingClass;
    }

    /**
     * @param topLevelMenuClass the css class used to wrap the top level menu
     */
    public void setTopLevelMenuClass(String topLevelMenuClass)
    {
        mTopLevelMenuClass = topLevelMenuClass;
    }

    /**
     * @param innerMenuClass the CSS class used to style the menu wrapper
     */
    public void setInnerMenuClass(String innerMenuClass)
    {
        mInnerMenuClass = innerMenuClass;
    }

    /**
     * @param separatorClass the CSS class for separator entries
     */
    public void setSeparatorClass(String separatorClass)
    {
        mSeparatorClass = separatorClass;
    }

    /**
     * @param menuArrowIcon the menu arrow icon URL, or an SVG icon name prefixed with "svg:"
     */
    public void setMenuArrowIcon(String menuArrowIcon)
    {
        mMenuArrowIcon = menuArrowIcon;
    }

    /**
     * The CSS class for highlighted toolbar buttons.
     * @param toolbarHighlightClass the code of the pulldown menu toolbar highlight class
     */
    public void setToolbarHighlightClass(String toolbarHighlightClass)
    {
        mToolbarHighlightClass = toolbarHighlightClass;
    }

    /**
     * Defines the line color to separate the menu structure from the toolbar.
     * @param toolbarSeparatorLineColor the color value for the line above the toolbar
     */
    public void setToolbarSeparatorLineColor(String toolbarSeparatorLineColor)
    {
        mToolbarSeparatorLineColor = toolbarSeparatorLineColor;
    }

    /**
     * Sets the value indicating the initial or dynamic mode of rendering. Default if not set is {@code INITIAL }.
     * @see RenderMode
     * @param renderMode the string value for the enumeration value
     */
    public void setRenderMode(String renderMode)
    {
        mRenderMode = Util.safeValueOf(RenderMode.class, renderMode);
    }
}
