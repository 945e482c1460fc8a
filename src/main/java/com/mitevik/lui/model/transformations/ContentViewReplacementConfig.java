/*
 * Supplies the settings that transformation steps read while rendering stored content for viewing.
 * It also answers the two questions CodeTransformerChain asks before running its steps: whether
 * the result may be cached, and under which key. The constructor reads the request's context path
 * and the session's resource bundle immediately, so a request with a session is required. The
 * job-related accessors dereference the stored job and need a non-null distribution, while the
 * tracked-link helpers accept a null link list.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.report.model.ClickRates;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ContentViewReplacementConfig implements CodeTransformationConfiguration {
    
    /**
     * Stage of the content workflow the view is rendered for. mJobRelated is true for the three
     * content steps and false only for TEMPLATE_DEFINITION.
     */
    public enum WorkflowStep {
        CONTENT_PREVIEW(true),
        CONTENT_EDIT_PREVIEW(true),
        CONTENT_EDIT_BASED_ON_TEMPLATE(true),
        TEMPLATE_DEFINITION(false);
        
        public final boolean mJobRelated;

        WorkflowStep(boolean relatedToJOb) {
            mJobRelated = relatedToJOb;
        }
    }

    private final HttpServletRequest mRequest;
    private final String mContextPath;

    private final boolean mUseDropIns;
    private final String mOpeningTag;
    private final String mClosingTag;
    
    private final boolean mWithTemplatePlaceholderHighlighting;

    private final WorkflowStep mWorkflowStep;
    
    private final TemplateSource mTemplateSource;
    private final boolean mIsSystemTemplate;
    private final TemplatePlaceholderValues mPlaceholderValues;
    
    private final Vector<ZLinkInfo> mTrackedLinks;
    private final boolean mWithLinkHighlighting;
    
    private final TemplateSource.EmptyValueHandlingType mEmptyValueHandling;
    
    private final ClickRates mClickRates;
    
    private final TrackedLinkLocationType mLinkLocation;
    
    private final boolean mAltText;
    private final LUIResources mBundle;
    
    private final boolean mIsBufferable;
    
    private final String mCharset;
    
    private final ContentBaseForm mContentForm;

    protected final MailJob mJob;

    public ContentViewReplacementConfig(boolean useDropIns, String openingTag,
        String closingTag, boolean withTemplatePlaceholderHighlighting,
        HttpServletRequest request, WorkflowStep workflowStep, TemplatePlaceholderValues values,
        TemplateSource templateSource, boolean isSystemTemplate, boolean altText,
        TemplateSource.EmptyValueHandlingType emptyValueHandling, TrackedLinkLocationType linkLocation, 
        Vector<ZLinkInfo> trackedLinks, ClickRates clickRates, boolean withLinkHighlighting,
        MailJob distribution, String charset, ContentBaseForm contentForm) {
        super();

        mUseDropIns = useDropIns;
        mOpeningTag = openingTag;
        mClosingTag = closingTag;
        
        mWithTemplatePlaceholderHighlighting = withTemplatePlaceholderHighlighting;

        mRequest = request;
        mContextPath = request.getContextPath();
        
        mWorkflowStep = workflowStep;
        mTemplateSource = templateSource;
        mIsSystemTemplate = isSystemTemplate;
        mPlaceholderValues = values;
        
        mAltText = altText;
        
        mEmptyValueHandling = emptyValueHandling;
        
        mLinkLocation = linkLocation;
        mTrackedLinks = trackedLinks;
        mClickRates = clickRates;
        mWithLinkHighlighting = withLinkHighlighting;
            
        mBundle = LUIMain.getBundle(request.getSession());
        
        // Caching is allowed only for a plain content preview with no click rates. For example,
        // CONTENT_EDIT_PREVIEW, or CONTENT_PREVIEW with click rates present, makes the chain rerun
        // every step on each call and store nothing.
        mIsBufferable = (workflowStep==WorkflowStep.CONTENT_PREVIEW && clickRates==null);
        
        mCharset = charset;
        mContentForm = contentForm;
        mJob = distribution;
    }
    
    @Override
    public int getBufferKey() {
         // Packs the three flags into bits, giving a distinct key from 0 to 7 for each
         // combination: link highlighting is 1, drop-ins 2 and placeholder highlighting 4.
         // Drop-ins plus placeholder highlighting without link highlighting gives 0+2+4 = 6. No
         // other setting changes the key.
         return (mWithLinkHighlighting ? 1 : 0) + (ismUseDropIns() ? 2 : 0) + (mWithTemplatePlaceholderHighlighting ? 4 : 0);
    }
    
    /**
     * Throws NullPointerException if the config was built without a distribution; isTrackingOn has
     * the same requirement.
     */
    public String getJobId() {
        return mJob.getmID();
    }
    
    public boolean isTrackingOn() {
        return mJob.isTrackingOn();
    }
    


    @Override
    public boolean isBufferable() {
        return mIsBufferable;
    }

    

    public ContentBaseForm getmContentForm() {
        return mContentForm;
    }



    /**
     * Linear search that returns the first tracked link whose location is the identical value
     * (compared with ==) and whose URL and alias match per isSameUrlAndAlias. It returns null when
     * nothing matches, when the list is empty or when no list was given.
     */
    public ZLinkInfo findLinkInfo(ZLinkInfo link) {
        if (mTrackedLinks!=null) {
            for (Iterator<ZLinkInfo> iter = mTrackedLinks.iterator(); iter.hasNext();) {
                ZLinkInfo handledLink = iter.next();
                if (handledLink.mLinkLocation==link.mLinkLocation) {
                    if (handledLink.isSameUrlAndAlias(link)) {
                        return handledLink;
                    }
                }
            }
        }
        return null;
    }



    /**
     * Returns null rather than an empty iterator when no tracked links were given, so callers must
     * check before iterating.
     */
    public Iterator<ZLinkInfo> getTrackedLinks() {
        return (mTrackedLinks==null ? null : mTrackedLinks.iterator());
    }



    public TemplateSource.EmptyValueHandlingType getmEmptyValueHandling() {
        return mEmptyValueHandling;
    }



    public ClickRates getmClickRates() {
        return mClickRates;
    }



    public boolean ismWithLinkHighlighting() {
        return mWithLinkHighlighting;
    }



    public TrackedLinkLocationType getmLinkLocation() {
        return mLinkLocation;
    }



    public boolean ismAltText() {
        return mAltText;
    }



    public LUIResources getmBundle() {
        return mBundle;
    }

    /** 
     * Checks if the job is not a handled job or was sent out before upgrade 51
     * 
     * @return false only for handled jobs sent after upgrade 51
     */
    public boolean isHandledJobFromBeforeV11() {
        // Returns false only when both conditions hold. Short-circuit evaluation means the send
        // date is read only for jobs in the HANDLED list, so other jobs never reach getmSendDate.
        // For instance, a handled job whose send time DataConverter.isAfterUpgrade(51, ...)
        // accepts yields false, while any job outside HANDLED yields true.
        if (mJob.getmState().mMatchingJobList==JobListType.HANDLED && DataConverter.isAfterUpgrade(51, mJob.getmSendDate().getTime())) {
            return false;
        } else {
            return true;
        }
    }



    public boolean ismUseDropIns() {
        return mUseDropIns;
    }                



    public String getmOpeningTag() {
        return mOpeningTag;
    }



    public String getmClosingTag() {
        return mClosingTag;
    }



    public HttpServletRequest getmRequest() {
        return mRequest;
    }



    public String getmContextPath() {
        return mContextPath;
    }



    public WorkflowStep getmWorkflowStep() {
        return mWorkflowStep;
    }



    public boolean ismWithTemplatePlaceholderHighlighting() {
        return mWithTemplatePlaceholderHighlighting;
    }



    public TemplateSource getmTemplateSource() {
        return mTemplateSource;
    }



    public boolean ismSystemTemplate() {
        return mIsSystemTemplate;
    }



    public TemplatePlaceholderValues getTemplatePlaceholderValues() {
        return mPlaceholderValues;
    }



    public String getmCharset() {
        return mCharset;
    }
}
