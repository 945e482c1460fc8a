/*
 * Renders a two-pane split container as a JSP tag, with a draggable separator and a client-side
 * script handler that resizes the panes. doStartTag resets per-use state, registers this tag with
 * an enclosing split pane when nested, writes a script constructing the handler, and opens this
 * pane's div. Child tags call registerAsChild while the body is evaluated, and each child receives
 * its size from this container. doEndTag checks that there are exactly two children with the
 * configured ids, closes the div, and wires the mouse and touch listeners. A nested instance asks
 * its parent to write the separator once its own div is closed.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * A tag for a split pane with a draggable separator. It must have exactly two pane children.
 */

public class TiledPaneTag extends TiledPaneTagBase {
  /**
   * When true the panes sit left and right, the first child gets the width and the separator is
   * vertical; when false they are stacked and the first child gets the height.
   */
  private boolean mIsSideBySide;
  /**
   * Numeric size handed only to the script handler; the markup uses mFirstPaneStyleSize instead.
   */
  private int mFirstPaneSize;
  /**
   * CSS length for the first pane, for example "200px". It must be set before a child registers or
   * the separator renders, since endsWith is called on it.
   */
  private String mFirstPaneStyleSize;
  /**
   * Separator thickness in pixels, also added to a px first-pane size to offset the second pane.
   */
  private int mSeparatorSize;
  private boolean mFirstPaneVisible = true;
  /**
   * Makes renderSeparator write its markup only once per use of the tag.
   */
  private boolean mSeparatorRendered;
  private String mFirstChildId;
  private String mSecondChildId;
  /**
   * Boxed so that null can mean no minimum, in which case no minimum argument is passed to the
   * script constructor.
   */
  private Integer mMinPaneSize;
  /**
   * Panes registered during body evaluation, in document order, at most two.
   */
  private Vector<TiledPaneTagBase> mChildren = new Vector<>();

  public void setFirstChildId(String firstChildCssId) {
    mFirstChildId = firstChildCssId;
  }

  public void setSecondChildId(String secondChildCssId) {
    mSecondChildId = secondChildCssId;
  }

  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  @Override
  public int doStartTag() throws JspException {
    // Reset here because the container may reuse this handler instance for several tags.
    mSeparatorRendered = false;
    mChildren.clear();

    JspWriter out = pageContext.getOut();

    // Default script class used when none was configured.
    if (mPaneHandlerClass == null) {
      mPaneHandlerClass = "SplitPaneHandler";
    }

    try {
      // register with the enclosing split pane, if nested (outer-most tag has no pane parent)
      Tag parent = getParent();

      // A pane-type parent that is not a split pane is a nesting error; any other parent means
      // this is the outermost tag and nothing is registered.
      if (parent instanceof TiledPaneTagBase) {
        if (!(parent instanceof TiledPaneTag)) {
          throw new JspException("Wrong nesting: outer tag must be split pane tag here");
        }
        ((TiledPaneTag) parent).registerAsChild(this);
      }

      // add script tag to handle panes
      if (mPaneHandlerName != null && mPaneHandlerClass != null) {
        // For a stacked pane with no minimum this emits, for example, h= new
        // SplitPaneHandler('main','a','main_separator','b',true); with a minimum of 50 it ends
        // with true, 50. The boolean is the negation of mIsSideBySide.
        out.println("<script>");
        out.print(mPaneHandlerName + "= new " + mPaneHandlerClass + "(");
        out.print("'" + mCssId + "',");
        out.print("'" + mFirstChildId + "',");
        out.print("'" + getSeparatorId() + "',");
        out.print("'" + mSecondChildId + "',");
        if (mMinPaneSize == null) {
          out.print(!mIsSideBySide);
        } else {
          out.print(!mIsSideBySide + ", ");
          out.print(mMinPaneSize);
        }
        out.println(");");
        out.println(mPaneHandlerName + ".mFirstPaneSize = " + mFirstPaneSize + ";");
        out.println(mPaneHandlerName + ".mFirstBoxVisible = " + mFirstPaneVisible + ";");
        out.println(mPaneHandlerName + ".mSeparatorSize = " + mSeparatorSize + ";");
        out.println("</script>");
      }

      // write starting div tag
      boolean styleSideBySide = false;
      // The div's style follows the parent's orientation, because the parent decides how its panes
      // are laid out; the outermost tag uses false.
      if (parent instanceof TiledPaneTag) {
        styleSideBySide = ((TiledPaneTag) parent).isSideBySide();
      }
      // The class attribute is left out when mCssClass is null.
      out.println("<div id='" + mCssId + "'" + getStyle(styleSideBySide) + (mCssClass == null ? "" : " class='" + mCssClass + "'") + ">");
    } catch (IOException e) {
      throw new JspException("Unable to write tag start", e);
    }

    return EVAL_BODY_INCLUDE;
  }

  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  @Override
  public int doEndTag() throws JspException {
    JspWriter out = pageContext.getOut();
    try {
      // validate child count
      if (mChildren.size() != 2) {
        // Counted only at the end, since children register while the body runs.
        throw new JspException("Split pane container tag must have two children");
      }

      // The div closes first so that the separator written next becomes a sibling that follows
      // this pane inside the parent's div.
      out.println("</div>");

      Tag parent = getParent();
      // After the first nested pane ends this writes the parent's separator; the call from the
      // second pane does nothing because mSeparatorRendered is already set.
      if (parent instanceof TiledPaneTag) {
        ((TiledPaneTag) parent).renderSeparator();
      }

      TiledPaneTagBase firstChild = mChildren.elementAt(0);
      TiledPaneTagBase secondChild = mChildren.elementAt(1);

      // Order matters: the first registered child must carry mFirstChildId and the second
      // mSecondChildId.
      if (!Util.areObjectsEqual(mFirstChildId, firstChild.getCssId()) || !Util.areObjectsEqual(mSecondChildId, secondChild.getCssId())) {
        throw new JspException("Invalid or unknown children, must have children with ids '" + mFirstChildId + "' and '" + mSecondChildId + "'");
      }

      if (mPaneHandlerName != null && mPaneHandlerClass != null) {
        out.println("<script>");
        // wrap in a function to keep the variables local
        out.println("(function(){");

        // set child handlers
        if (firstChild.getPaneHandlerName() != null) {
          // Child handlers are linked only for children that named one.
          out.println(mPaneHandlerName + ".setFirstBoxPaneHandler(" + firstChild.getPaneHandlerName() + ")");
        }
        if (secondChild.getPaneHandlerName() != null) {
          out.println(mPaneHandlerName + ".setSecondBoxPaneHandler(" + secondChild.getPaneHandlerName() + ", null)");
        }

        out.println("var myElem = document.getElementById('" + mCssId + "');");

        // callback for the mouse move event
        out.println("addMouseEventListener(window, MouseEventID.MOUSE_MOVE, function(event) {" + mPaneHandlerName + ".dragSeparator(event);}, {preventDefault:false});");

        // callback for the mouse down event
        out.println("addMouseEventListener(window, MouseEventID.MOUSE_DOWN, function(event) {" + mPaneHandlerName + ".handleMouseDown(event);}, {preventDefault:false});");

        // callback for the mouse up events
        out.println("addMouseEventListener(window, MouseEventID.MOUSE_UP, function() {" + mPaneHandlerName + ".handleMouseUp();}, {preventDefault:false});");

        // register touch events listener for touch events
        out.println("var separatorElem = document.getElementById('" + getSeparatorId() + "');");
        out.println("var handleElem = document.getElementById('" + getSeparatorId() + "InnerHandle');");

        // Touch dragging starts on the inner handle, while the mouse listeners sit on window, so a
        // mouse drag keeps tracking outside the separator.
        out.println("addTouchEventListener(handleElem, TouchEventID.TOUCH_MOVE, function(event, touchDetails) {" + mPaneHandlerName + ".dragSeparator(event, touchDetails);});");

        // add touch handler that highlights the handle, too
        out.println("addTouchEventListener(handleElem, TouchEventID.TOUCH_START, function(event, touchDetails) { separatorElem.classList.add('touchHighlightOn'); " + mPaneHandlerName + ".handleMouseDown(event, touchDetails);}, {area:'tiledPaneSeparator'});");
        out.println("addTouchEventListener(handleElem, TouchEventID.TOUCH_END, function() { separatorElem.classList.remove('touchHighlightOn'); " + mPaneHandlerName + ".handleMouseUp();});");

        // On the jump buttons, a touch end or mouse down clears the touch highlight.
        out.println("addComboEventListener(document.getElementById('" + getSeparatorId() + "JumpUpOrLeft'), TouchEventID.TOUCH_END, MouseEventID.MOUSE_DOWN, function() { separatorElem.classList.remove('touchHighlightOn');}, {area:'tiledPaneSeparator'});");
        out.println("addComboEventListener(document.getElementById('" + getSeparatorId() + "JumpDownOrRight'), TouchEventID.TOUCH_END, MouseEventID.MOUSE_DOWN, function() { separatorElem.classList.remove('touchHighlightOn');}, {area:'tiledPaneSeparator'});");

        // Closes and invokes the wrapper function.
        out.println("})();");
        
        out.println("</script>");
      }

    } catch (IOException e) {
      throw new JspException("Unable to write tag end", e);
    }
    return EVAL_PAGE;
  }

  public boolean isSideBySide() {
    return mIsSideBySide;
  }

  /**
   * For css id "main" this yields "main_separator"; the separator's inner elements add suffixes
   * such as InnerHandle, which the script in doEndTag looks up.
   */
  private String getSeparatorId() {
    return mCssId + "_separator";
  }

  public void renderSeparator() throws IOException {
    JspWriter out = pageContext.getOut();
    if (!mSeparatorRendered) {
      if (isSideBySide()) {    // side by side
        // render outer divs for separator
        if (mFirstPaneStyleSize.endsWith("px")) {
          out.println("<div id='" + getSeparatorId() + "' style='position:absolute; height:100%; width:" + mSeparatorSize + "px; left:" + mFirstPaneStyleSize + (mFirstPaneVisible ? "" : "; display:none") + "' class='tiledPaneVerticalSeparator'>");
        } else {
          out.println("<div id='" + getSeparatorId() + "' style='position:absolute; height:100%; width:" + mSeparatorSize + "px; " + (mFirstPaneVisible ? "" : "; display:none") + "' class='tiledPaneVerticalSeparator'>");
        }
        // render grab overlay
        out.println("<div id='" + getSeparatorId() + "GrabOverlay' style='position:absolute; left:-3px; height:100%; width:" + (mSeparatorSize + 6) + "px;'></div>");
        // The grab overlay above spans 3px past each edge, so a 6px separator gets a 12px wide
        // grab area.
        out.println("<div id='" + getSeparatorId() + "OuterHandle' style='position:absolute" + (mFirstPaneVisible ? "" : "; display:none") + "' class='tiledPaneSeparatorOuterHandleDefault'>");
      } else {  // stacked vertically
        // render outer divs for separator
        out.println("<div id='" + getSeparatorId() + "' style='position:relative; width:100%; height:" + mSeparatorSize + "px;" + (mFirstPaneVisible ? "" : "; display:none") + "' class='tiledPaneHorizontalSeparator'>");
        // render grab overlay
        out.println("<div id='" + getSeparatorId() + "GrabOverlay' style='position:absolute; top:-3px; width:100%; height:" + (mSeparatorSize + 6) + "px;'></div>");
        out.println("<div id='" + getSeparatorId() + "OuterHandle' style='position:absolute" + (mFirstPaneVisible ? "" : "; display:none") + "' class='tiledPaneSeparatorOuterHandleDefault'>");
      }
      // The inner handle holds the two jump buttons; the three closing tags below end the inner
      // handle, the outer handle and the separator in turn.
      out.println("<div id='" + getSeparatorId() + "InnerHandle' style='position:relative' class='tiledPaneSeparatorInnerHandleSmall'>");
      out.println("<div id='" + getSeparatorId() + "JumpUpOrLeft' class='tiledPaneSeparatorJumpUpOrLeft'><div></div></div>");
      out.println("<div id='" + getSeparatorId() + "JumpDownOrRight' class='tiledPaneSeparatorJumpDownOrRight'><div></div></div>");
      out.println("</div>");
      out.println("</div>");
      out.println("</div>");
      mSeparatorRendered = true;
    }
  }

  /**
   * Called from child-tag during its rendering.
   */
  public void registerAsChild(TiledPaneTagBase child) throws JspException {
    // A third pane is rejected before it is added, so the list never holds more than two.
    if (mChildren.size() == 2) {
      throw new JspException("Illegally trying to add third child, only two children allowed");
    }
    mChildren.add(child);
    // The first pane gets the first-pane size along the split axis and, if set, the container's
    // size on the other axis.
    if (mChildren.size() == 1) { // first child
      if (isSideBySide()) {
        // apply sizes to children
        if (mHeight != null) {
          child.setHeight(mHeight);
        }
        // set first pane size
        child.setWidth(mFirstPaneStyleSize);
      } else {    // stacked vertically
        child.setHeight(mFirstPaneStyleSize);
        if (mWidth != null) {
          child.setWidth(mWidth);
        }
      }
    } else { // second child
      // The second pane is offset by the first size plus the separator: "200px" with a 6px
      // separator gives 206. A non-px size sets no offset, and a px value that does not parse as
      // an integer throws NumberFormatException.
      if (mFirstPaneStyleSize.endsWith("px")) {
        child.setPositioningOffset(Integer.parseInt(mFirstPaneStyleSize.substring(0, mFirstPaneStyleSize.length() - 2)) + mSeparatorSize);
      }
    }
  }

  public void setSideBySide(boolean sideBySide) {
    mIsSideBySide = sideBySide;
  }

  public void setFirstPaneStyleSize(String size) {
    mFirstPaneStyleSize = size;
  }

  public void setFirstPaneSize(int size) {
    mFirstPaneSize = size;
  }

  public void setFirstPaneVisible(boolean firstPaneVisible) {
    mFirstPaneVisible = firstPaneVisible;
  }

  public void setSeparatorSize(int separatorSize) {
    mSeparatorSize = separatorSize;
  }

  /**
   * Setting any value, zero included, makes mMinPaneSize non-null, so the constructor then
   * receives the minimum argument.
   */
  public void setMinPaneSize(int minPaneSize) {
    mMinPaneSize = minPaneSize;
  }
}
