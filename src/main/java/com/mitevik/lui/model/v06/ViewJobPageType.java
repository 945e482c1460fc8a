package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

/**
 * This class stores possible job view types and contains ones for default cases.
 */
public class ViewJobPageType extends BaseType
{
    private static final long serialVersionUID = -3981109274634340659L;

    /**
     * Class.toString() gives "class " followed by the fully qualified name, which is used as the
     * key.
     */
    public static final String SESSION_KEY = ViewJobPageType.class.toString();

    /**
     * Each string given here is the type's name, the key getTypeByName takes to find the constant.
     */
    public static final ViewJobPageType SUMMARY = new ViewJobPageType("summary");
    public static final ViewJobPageType PREVIEW = new ViewJobPageType("preview");
    public static final ViewJobPageType REPORT = new ViewJobPageType("report");
    public static final ViewJobPageType DETAILS_REPORT = new ViewJobPageType("detailsReport");
    public static final ViewJobPageType PUBLISHING_REPORT = new ViewJobPageType("publishingReport");
    public static final ViewJobPageType SHARING_REPORT = new ViewJobPageType("sharingReport");
    public static final ViewJobPageType SEQUENCE_INFO = new ViewJobPageType("sequenceInfo");

    /**
     * @param name type name
     */
    private ViewJobPageType(@NotNull String name)
    {
        super(name);
    }

    /**
     * Returns default application view for job page: preview mode if requested, summary mode otherwise.
     *
     * @param preferPreview <code>true</code> to default to preview mode.
     * @return default view type
     */
    @NotNull
    public static ViewJobPageType getDefaultViewType(boolean preferPreview)
    {
        if (preferPreview)
        {
            return PREVIEW;
        } else
        {
            return SUMMARY;
        }
    }

    /**
     * Get instance of {@link ViewJobPageType} by it's name.
     *
     * @param name type name
     * @return instance
     */
    @Nullable
    public static ViewJobPageType getTypeByName(@NotNull String name)
    {
        // An unknown name yields null, so callers must check the result.
        return (ViewJobPageType) BaseType.getTypeByName(ViewJobPageType.class, name);
    }
}
