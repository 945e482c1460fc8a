package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Repeat placeholder used to generate all externally edited profile fields.
 */
public class RepeatPlaceholderExternallyEditedProfileFields
    extends RepeatPlaceholderBase {

    /**
     * Page context attribute holding a Boolean: true if at least one mandatory field exists.
     */
    public static final String CONDITION_MANDATORY_FIELDS_PRESENT = "mandatoryFieldsPresent";

    public RepeatPlaceholderExternallyEditedProfileFields(
        String aName,
        boolean aPlaceholderRequired,
        String aDescriptionKey,
        PlaceholderBase aParent,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase aBlockTag
    ) {
        super(
            aName,
            aPlaceholderRequired,
            aDescriptionKey,
            draftBlockContentResolverNeeded,
            aBlockTag
        );
        // Assigned after super() returns, so mParent is not yet set while the superclass
        // constructor runs.
        mParent = aParent;
    }

    /**
     * Repeat information stored in session.
     */
    public static final String REPEAT_INFO_SESSION_KEY = RepeatPlaceholderExternallyEditedProfileFields.class + "#SESSION";

    /**
     * User columns stored in page context
     */
    public static final String USER_COLUMNS_PAGE_CONTEXT_KEY =
        RepeatPlaceholderExternallyEditedProfileFields.class.getSimpleName() + ".userColumns";

    /**
     * USER_COLUMNS_PAGE_CONTEXT_KEY must be populated beforehand; if it is missing, sizeOfAll
     * throws NullPointerException. The session holds one RepeatInfo under a fixed key, so all
     * pages in a session share it.
     */
    @Override
    public void writeContent(
        JspWriter aJspWriter,
        PageBlockContentResolverBase aPageBlockContentResolver,
        ListContainer container,
        CustomizationId aCustomizationId,
        PageContext aPageContext,
        Hashtable<String, PlaceholderBase> placeholders
    ) throws JspException, IOException, InternalServerException {
        HttpSession httpSession = ((HttpServletRequest)aPageContext.getRequest( )).getSession( );

        UserColumns userColumns = (UserColumns)aPageContext.getAttribute(
            USER_COLUMNS_PAGE_CONTEXT_KEY
        );
        // A fresh RepeatInfo starts at index -1, so the first nextRepeatStep moves it to column 0.
        httpSession.setAttribute(
            REPEAT_INFO_SESSION_KEY,
            new RepeatInfo( userColumns )
        );

        // impl: if at least one mandatory field is present this is true. Otherwise false.
        boolean fieldsPresent = false;

        BlockContent content = new BlockContent(
            mRepeatContent,
            placeholders
        );

        // Every column gets its "columnIndexOnPage#" attribute, also those after the first
        // mandatory one.
        for( int i = 0; i < userColumns.sizeOfAll( ); i++ ) {
            UserColumnDefinition column = userColumns.getFromAll( i );

            // Place index to current repeat pointer starting from zero.
            aPageContext.setAttribute( "columnIndexOnPage#" + column.getmName( ), i );

            // A boolean column counts as mandatory when it is shown with a please-select option.
            // Any other column counts when its input type is REQUIRED.
            if( column.getmType( ).isBoolean( ) ) {
                try {
                    if( mAttributeValidator.isShownWithPleaseSelectOption(
                        column,
                        null
                    ) ) {
                        fieldsPresent = true;
                    }
                }
                catch( AttributeValidationException exception ) {
                    // can never happen
                    throw new Error( "can not happen", exception );
                }
            }
            else {
                if( column.getmInputType() == UserColumnInputType.REQUIRED ) {
                    fieldsPresent = true;
                }
            }

        }


        // place result of "mandatory fields present" check into aPageContext to implement "mandatoryFieldsPresent" meta condition
        aPageContext.setAttribute( CONDITION_MANDATORY_FIELDS_PRESENT, fieldsPresent );

        // repeat this
        for( int i = 0; i < userColumns.sizeOfAll( ); i++ ) {
            // The same content is written once per column. The differences between steps come only
            // from RepeatInfo as nextRepeatStep advances it.
            mBlockTag.writeContent(
                aPageBlockContentResolver,
                content,
                container,
                aCustomizationId,
                aPageContext
            );
        }
    }

    @Override
    public void nextRepeatStep(
        PageContext aPageContext
    ) {

        // Requires writeContent to have stored RepeatInfo in this session. Otherwise this throws
        // NullPointerException.
        RepeatInfo repeatInfo = (RepeatInfo)aPageContext.getSession().getAttribute(
            REPEAT_INFO_SESSION_KEY
        );
        repeatInfo.nextRepeatStep();
    }

    /**
     * Information maintained during GUI content generation process to select
     * properly "iteration" value during repitition generation process.
     */
    public static class RepeatInfo {

        // impl: this is index in crossreferenced userColumns list
        private int mCurrentColumnIndex = -1;
        /**
         * Indexed by mCurrentColumnIndex through getFromAll, the same all-columns order that
         * writeContent iterates.
         */
        private UserColumns mUserColumns;

        /**
         * Creates new repetitor instance.
         *
         * @param userColumns crossreferenced user columns list which is used by the
         * placeholder instance from to get value for current iteration
         * column
         */
        public RepeatInfo(
            UserColumns userColumns
        ) {
            mUserColumns = userColumns;
        }

        /**
         * Moves forward current iteration.
         */
        public void nextRepeatStep() {
            // Starts at -1, so after n calls the index is n - 1. For example, 3 calls point at the
            // third column.
            mCurrentColumnIndex++;
        }

        /**
         * Returns <i>currently produced value</i>.
         *
         * @return current repeat step value to be used during text generation
         */
        public UserColumnDefinition getmCurrentRepeatValue() {
            // Valid only after at least one nextRepeatStep. Before that the index is -1.
            return mUserColumns.getFromAll( mCurrentColumnIndex
            );
        }


        /**
         * Returns current column index in the user columns list.
         *
         * @return current column index
         */
        public int getmCurrentColumnIndex() {
            return mCurrentColumnIndex;
        }
    }
}
