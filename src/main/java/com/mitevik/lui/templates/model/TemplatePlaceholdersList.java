package com.mitevik.lui.templates.model;

import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.templates.actions2.TemplateUsageType;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.MultiValueProvider;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * The list of placeholders used by the template of the form that belongs to the given usage type, together with
 * the state of their values. Consecutive multi-valued placeholders are combined into repeat groups.
 */
public class TemplatePlaceholdersList {

  /**
   * Session attribute name built from the simple class name, giving
   * "TemplatePlaceholdersList.sessionKey".
   */
  public static final String SESSION_KEY = TemplatePlaceholdersList.class.getSimpleName() + ".sessionKey";

  /**
   * Common base of single placeholders and repeat groups. The constructor is private, so only the
   * classes nested in this file can extend it.
   */
  public static abstract class PlaceholderInfoBase {

    /**
     * The number of values assigned to the placeholder, or -1 if no value is available
     */
    private int mValueCount;
    // The placeholder ID; for a repeat group the ID of its first placeholder
    private String mID;
    // Abstract functions
    public abstract String getPlaceholderName();
    public abstract boolean isRequired();
    public abstract boolean isUsedInHTML();
    public abstract boolean isUsedInPlain();
    /**
     * Returns true if this object defines all required value fields, false otherwise
     */
    public abstract boolean isComplete();
    public abstract boolean isMulti();

    private PlaceholderInfoBase(int _valueCount, String id) {
      mValueCount = _valueCount;
      mID = id;
    }

    public boolean isGroupOfPlaceholders() {
      // A repeat group counts as a group only if it combines more than one multi-valued placeholder
      return (this instanceof PlaceholderRepeatGroup && ((PlaceholderRepeatGroup)this).getListOfPlaceholdersInGroup().size() > 1);
    }

    public int getValueCount() {
      return mValueCount;
    }

    /**
     * Returns the repeat count used for the initial rendering
     */
    public int getRepeatCount() {
      // A missing value (-1) renders as zero repeats: -1 gives 0, 3 gives 3.
      return (mValueCount == -1) ? 0 : mValueCount;
    }

    /**
     * Returns the unique ID of this placeholder or placeholder group
     */
    public String getID() {
      return mID;
    }
  }

  /**
   * A run of consecutive multi-valued placeholders from one structure group. mPlaceholders is
   * assigned after construction by generatePlaceholdersList and always holds at least one element
   * there. The name and flag accessors defer to the first element.
   */
  public static class PlaceholderRepeatGroup extends PlaceholderInfoBase {
    private Vector<PlaceholderInfo> mPlaceholders;

    /**
     * The first argument is stored as the group's value count.
     */
    private PlaceholderRepeatGroup(int _sortValue, String id) {
      super(_sortValue, id);
    }

    /**
     * Returns the list of multi-valued placeholders that are connected in this group.
     */
    public Vector<PlaceholderInfo> getListOfPlaceholdersInGroup() {
      return mPlaceholders;
    }

    /**
     * Returns the name of the first element
     */
    @Override
    public String getPlaceholderName() {
      return mPlaceholders.firstElement().getPlaceholderName();
    }

    /**
     * The group is complete only when every member placeholder is complete.
     */
    @Override
    public boolean isComplete() {
      // Return false if any of the values are false
      for (PlaceholderInfo pi : mPlaceholders) {
        if (pi.isComplete() == false) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean isMulti() {
      return mPlaceholders.firstElement().isMulti();
    }

    @Override
    public boolean isRequired() {
      return mPlaceholders.firstElement().isRequired();
    }

    @Override
    public boolean isUsedInHTML() {
      return mPlaceholders.firstElement().isUsedInHTML();
    }

    @Override
    public boolean isUsedInPlain() {
      return mPlaceholders.firstElement().isUsedInPlain();
    }

  }


  /**
   * A single placeholder with its display name, flags and value state, captured when the list is
   * generated.
   */
  public static class PlaceholderInfo extends PlaceholderInfoBase {

    private String mPlaceholderName;
    private boolean mRequired;
    private boolean mUsedInHTML;
    private boolean mUsedInPlain;
    private boolean mMulti;
    private boolean mComplete;

    private PlaceholderInfo(String _placeholderName, String id, boolean _required, boolean _usedInHTML, boolean _usedInPlain, int _valueCount, boolean _multi, boolean _complete) {
      super(_valueCount, id);
      mPlaceholderName = _placeholderName;
      mRequired = _required;
      mUsedInHTML = _usedInHTML;
      mUsedInPlain = _usedInPlain;
      mMulti = _multi;
      mComplete = _complete;
    }

    @Override
    public String getPlaceholderName() {
      return mPlaceholderName;
    }

    @Override
    public boolean isComplete() {
      return mComplete;
    }

    @Override
    public boolean isMulti() {
      return mMulti;
    }

    @Override
    public boolean isRequired() {
      return mRequired;
    }
    @Override
    public boolean isUsedInHTML() {
      return mUsedInHTML;
    }
    @Override
    public boolean isUsedInPlain() {
      return mUsedInPlain;
    }

  }

  private Vector<PlaceholderInfoBase> mPlaceholdersList;
  private TemplateUsageType mTemplateType;
  /**
   * Constructor. Obtains the placeholders referenced from the template of the form for the given usage type.
   */
  public TemplatePlaceholdersList(HttpSession session, TemplateUsageType _mTemplate) {
    mTemplateType = _mTemplate;
    refresh(session);
  }

  /**
   * Obtains the placeholders referenced from the template of the form for the current usage type.
   */
  public void refresh(HttpSession session) {

    // Obtain the template source, the placeholder values and the placeholder structure from
    // the appropriate source indicated by mTemplateType
    TemplateSource templateSource;
    TemplatePlaceholderValues placeholderValues;
    TemplatePlaceholderStructure placeholderStructure;

    // EDIT_HTML_CONTENT reads "htmlContentForm" and EDIT_TEMPLATE reads "templateForm". Every
    // other usage type falls to "plainContentForm"; the default label sitting in the middle does
    // not change which case matches. A missing session attribute ends in a NullPointerException.
    switch(mTemplateType) {
      case EDIT_HTML_CONTENT:
        HTMLContentForm htmlForm = (HTMLContentForm)session.getAttribute("htmlContentForm");
        templateSource = htmlForm.getmSelectedTemplate().getmTemplateSource();
        placeholderValues = htmlForm.getmPlaceholderValues();
        placeholderStructure = new TemplatePlaceholderStructure(templateSource, htmlForm.getPlaceholderOpeningTag(), htmlForm.getPlaceholderClosingTag());
        break;
      default:
        PlainContentForm plainForm = (PlainContentForm)session.getAttribute("plainContentForm");
        templateSource = plainForm.getmSelectedTemplate().getmTemplateSource();
        placeholderValues = plainForm.getmPlaceholderValues();
        placeholderStructure = new TemplatePlaceholderStructure(templateSource, plainForm.getPlaceholderOpeningTag(), plainForm.getPlaceholderClosingTag());
        break;
      case EDIT_TEMPLATE:
        EditTemplateForm editTemplateForm=(EditTemplateForm)session.getAttribute("templateForm");
        templateSource= editTemplateForm.getmTemplateSource();
        placeholderValues = editTemplateForm.getmPlaceholderValues();
        // The template editor takes the page tag pair instead of the content form's tags.
        placeholderStructure = new TemplatePlaceholderStructure(templateSource, editTemplateForm.getmOpeningTag_Page(), editTemplateForm.getmClosingTag_Page());
        break;
    }

    // Replaces the previous list entirely; nothing from it is kept.
    mPlaceholdersList = generatePlaceholdersList(templateSource, placeholderValues, placeholderStructure);
  }

  /**
   * Within each structure group, every unbroken run of multi-valued placeholders becomes one
   * PlaceholderRepeatGroup, appended at the end of the list. Single placeholders are inserted
   * before the first repeat group. For example, keys A(multi), B(multi), C, D(multi) give [C,
   * group(A,B), group(D)].
   */
  public static Vector<PlaceholderInfoBase> generatePlaceholdersList(TemplateSource templateSource, TemplatePlaceholderValues placeholderValues, TemplatePlaceholderStructure placeholderStructure) {
    Vector<PlaceholderInfoBase> placeholdersList = new Vector<PlaceholderInfoBase>();

    Iterator<TemplatePlaceholderStructure.TemplatePlaceholderGroup> templatePlaceholderGroupIter = placeholderStructure.getPlaceholderGroups();

    // If no placeholder groups exist, then return an empty list
    // Iterate through the set of template placeholder groups
    while (templatePlaceholderGroupIter != null && templatePlaceholderGroupIter.hasNext()) {
      TemplatePlaceholderStructure.TemplatePlaceholderGroup placeholderGroup = templatePlaceholderGroupIter.next();
      // Iterate through the placeholders in the group
      Iterator<TemplatePlaceholderValueKey> placeholderInGroupIter = placeholderGroup.getPlaceholdersInGroup();
      // This variable contains the list of placeholders that are of multi type
      Vector<PlaceholderInfo> multiPlaceholderGroup = null;
      while (placeholderInGroupIter.hasNext()) {

        TemplatePlaceholderValueKey key = placeholderInGroupIter.next();

        // Every key must resolve in the template source, because the result is dereferenced below
        // without a check.
        TemplatePlaceholder templatePlaceholder = templateSource.getPlaceholder(key.getmPlaceholderName());

        int valueCount = -1;// Represents no values assigned / not available
        boolean complete = false;

        if (placeholderValues != null) {
          // Determine the repeat count
          TemplatePlaceholderValue value = placeholderValues.get(key);
          if (value != null) {
            // Determine if it is complete
            complete = value.isComplete(templatePlaceholder.ismRequired() == false);
            // Multi-valued values report their own count, which may be 0; any other value counts
            // as 1.
            if (value instanceof MultiValueProvider) {
              MultiValueProvider mvp = (MultiValueProvider)(value);
              valueCount = mvp.getValueCount();
            } else {
              valueCount = 1; // We have one value
            }
          }
        }

        boolean usedInHTML = templateSource.isPlaceholderUsedInHTML(templatePlaceholder.getmID());
        boolean usedInPlainText = templateSource.isPlaceholderUsedInPlainText(templatePlaceholder.getmID());

        // Only placeholders used in the HTML or the plain text part are listed
        if (usedInHTML || usedInPlainText) {
          if (key.getmValueType().mMulti) {
            if (multiPlaceholderGroup == null) {
              multiPlaceholderGroup = new Vector<PlaceholderInfo>();
            }
            multiPlaceholderGroup.add(new PlaceholderInfo(templatePlaceholder.getmDisplayName(), templatePlaceholder.getmID(), templatePlaceholder.ismRequired(), usedInHTML, usedInPlainText, valueCount, true, complete));
          } else {
            if (multiPlaceholderGroup != null) {
              // Add the group to the main list and create a new empty list
              // We use the firstElement().getValueCount()
              PlaceholderRepeatGroup multiPlaceholderInfos = new PlaceholderRepeatGroup(multiPlaceholderGroup.firstElement().getValueCount(), multiPlaceholderGroup.firstElement().getID());
              multiPlaceholderInfos.mPlaceholders = multiPlaceholderGroup;
              addPlaceholderInfoToList(placeholdersList, multiPlaceholderInfos);
              // Clear out the previous group
              multiPlaceholderGroup = null;
            }
            addPlaceholderInfoToList(placeholdersList, new PlaceholderInfo(templatePlaceholder.getmDisplayName(), templatePlaceholder.getmID(), templatePlaceholder.ismRequired(), usedInHTML, usedInPlainText, valueCount, false, complete));
          }
        }

      }

      // A run that reaches the end of the structure group is flushed here; without this, trailing
      // multi-valued placeholders would be dropped.
      if (multiPlaceholderGroup != null) {
        // Add the remaining group to the main list
        // We use the firstElement().getValueCount()
        PlaceholderRepeatGroup multiPlaceholderInfos = new PlaceholderRepeatGroup(multiPlaceholderGroup.firstElement().getValueCount(), multiPlaceholderGroup.firstElement().getID());
        multiPlaceholderInfos.mPlaceholders = multiPlaceholderGroup;
        addPlaceholderInfoToList(placeholdersList, multiPlaceholderInfos);
      }

    }


    return placeholdersList;
  }

  /**
   * The rules in this function determine where a placeholder info object is to be added into the list.<br>
   * <ul><li>1. If the object being added into the list is a repeat group, then it shall be added to the end of the list.</li>
   * <li>2. If the object being added into the list is an individual placeholder, then it shall be inserted 'before' the next repeat group (if one exists)
   * or added at the end of the list.</li></ul>
   */
  private static void addPlaceholderInfoToList(Vector<PlaceholderInfoBase> list, PlaceholderInfoBase placeholderInfo) {
    // Determine where a placeholder info needs to be added into the list
    boolean added = false;
    // Repeat groups are always appended, and single placeholders go before the first repeat group.
    // All singles therefore precede all groups: [X, G1] plus a new Y gives [X, Y, G1].
    if (placeholderInfo instanceof PlaceholderRepeatGroup == false) {
      // Add it before the first PlaceholderRepeatGroup
      for (int i = 0; i < list.size(); i++) {
        PlaceholderInfoBase pib = list.elementAt(i);
        if (pib instanceof PlaceholderRepeatGroup) {
          list.insertElementAt(placeholderInfo, i);
          added = true;
          break;
        }
      }
    } else {
      // Just add it into the sequence
      list.add(placeholderInfo);
      added = true;
    }

    // Reached when the list holds no repeat group yet, so the single placeholder is appended.
    if (added == false) {
      list.add(placeholderInfo);
    }
  }

  public Collection<PlaceholderInfoBase> getPlaceholdersList() {
    // Vector.clone is shallow: callers get their own list order but share the info objects.
    return (Collection) mPlaceholdersList.clone();
  }

  /**
   * Returns the comma-separated JSON members (without enclosing braces) that map each placeholder ID to the ID of the
   * row it is shown in; the placeholders of a group of placeholders map to the ID of the group.<br>
   * The string has the following form:<ul><li>"placeholderID1":"rowID1","placeholderID2":"rowID2"</li></ul>
   */
  public String getPlaceholderNameToRowIDMapping() {
    StringBuilder json = new StringBuilder();
    boolean firstItem = true;
    for (PlaceholderInfoBase pib : mPlaceholdersList) {
      // A group with one member is written like a single row. Its ID equals that member's ID, so
      // the output is the same. For group(A,B) with ID "a", the output is "a":"a","b":"a".
      if (pib.isGroupOfPlaceholders()) {
        // Add each placeholder separately
        PlaceholderRepeatGroup rg = (PlaceholderRepeatGroup)pib;
        for (PlaceholderInfo pi : rg.getListOfPlaceholdersInGroup()) {
          if (firstItem == false) {
            json.append(',');
          }
          json.append('\"').append(pi.getID()).append("\":\"").append(pib.getID()).append('\"');
          firstItem = false;
        }
      } else {
        if (firstItem == false) {
          json.append(',');
        }
        json.append('\"').append(pib.getID()).append("\":\"").append(pib.getID()).append('\"');
        firstItem = false;
      }
    }

    return json.toString();
  }

}
