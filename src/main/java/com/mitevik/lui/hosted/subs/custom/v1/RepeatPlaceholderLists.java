/*
 * Writes a repeat block once for each list that the current subscriber may see in the selected
 * category of the container tree. writeContent takes the category from the session, or the tree
 * root when none is stored, and walks the seq numbers returned for it. It keeps only nodes holding
 * hosted lists that pass the visibility checks. It then stores an iterator over the kept lists in
 * the session and writes the step content once per kept list. nextRepeatStep moves the session's
 * RepeatInfo to the next list, which step placeholders read through getmCurrentRepeatValue.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.AreaAction;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Repeat placeholder to display all lists accessible to current user in the currently
 * selected category of current container.
 */
public class RepeatPlaceholderLists
    extends RepeatPlaceholderBase {


    public RepeatPlaceholderLists(
        String aName,
        boolean aPlaceholderRequired,
        String aDescriptionKey,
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
    }

    /**
     * Session key of the repeat information holding the current list.
     */
    public static final String SESSION_KEY =
        RepeatPlaceholderLists.class + "#SESSION";

    @Override
    public void writeContent(
        JspWriter aJspWriter,
        PageBlockContentResolverBase aPageBlockContentResolver,
        ListContainer container,
        CustomizationId aCustomizationId,
        PageContext aPageContext,
        Hashtable<String, PlaceholderBase> placeholders
    ) throws JspException, IOException, InternalServerException {
        HttpSession aSession = aPageContext.getSession( );


        LinkedList<HostedListBase> list = new LinkedList<HostedListBase>( );
        try {
            TreeViewTree treeOfContainer = container.getmTree( );

            // A missing selection falls back to the tree root, so the top level is listed when
            // nothing has been chosen.
            String parentCategorySeqNo = (
                String
            )aSession.getAttribute( AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY );
            if( parentCategorySeqNo == null ) {
                parentCategorySeqNo = treeOfContainer.getmRootSeqNo( );
            }

            // Used only on the path without a customization status, to ask the list about the
            // subscription state.
            long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(
                aSession,
                container
            );

            Iterator childNodeSeqNos = treeOfContainer.getChildSeqNos( parentCategorySeqNo
            );

            // Decides which set of visibility rules applies below: the list's own data when null,
            // or the status object's answers otherwise.
            MemberAreaCustomizationStatus cs =
                (MemberAreaCustomizationStatus)DisplayPageAction.
                    getCustomizationStatus( aPageContext.getRequest( ) );

            for( ; childNodeSeqNos.hasNext( );
                ) {
                String childNodeSeqNo = (String)childNodeSeqNos.next( );
                TreeViewNodeContent nodeContent = treeOfContainer.getNodeContent( childNodeSeqNo
                );
                // Any node content of another type is skipped silently and adds no repeat step.
                if( nodeContent instanceof HostedListWarehouseTreeNodeContent ) {
                    HostedListWarehouseTreeNodeContent treeNodeContent = (
                        HostedListWarehouseTreeNodeContent
                    )nodeContent;

                    HostedListBase hostedList = container.
                        getHostedList( treeNodeContent.getListSeqNo( ) );

                    if( cs == null ) {

                        // Drops lists absent from the container or closed to subscribers before
                        // the restriction check runs.
                        if( hostedList == null || !hostedList.ismOpenForSubscribers( )
                        ) {
                            // impl: the list is present in tree but not in container
                            // or it is not open for subscribers. If so,
                            // skip it.
                            continue;
                        }

                        // impl: list is restricted to subscribed users and current user is not subscribed. If so, do not show it
                        if( hostedList.ismRestrictedToSubscribedUsers( ) &&
                            !hostedList.isSubscribed(
                                subscriberSeqNo,
                                DummyConnection.GET_INTERNAL_CONNECTION
                            )
                        ) {
                            // The subscription lookup uses the internal connection; a SQLException
                            // from it ends the whole loop and is reported as a JspException below.
                            continue;
                        }

                        // ok, put this list to the iteration list
                        list.add( hostedList );
                    }
                    else {

                        // With a status object, the open-for-subscribers check is not applied;
                        // only presence and restriction decide.
                        if( hostedList == null ) {
                            // impl: the list is present in tree but not in container.
                            // If so,
                            // skip it.
                            continue;
                        }

                        // impl: list is restricted to subscribed users and current user is not subscribed. If so, do not show it
                        if( cs.isRestrictedToSubscribedUsers( hostedList ) &&
                            !cs.isSubscribedToList( hostedList )
                        ) {
                            continue;
                        }

                        // ok, put this list to the iteration list
                        list.add( hostedList );
                    }
                }
            }
        }
        catch( TreeViewTree.NodeNotFoundException exception ) {
            // Each of the three failures becomes a JspException whose message also embeds the full
            // stack trace of the cause.
            throw new JspException(
                "Unable to find node in container tree: " +
                Util.getStackTrace( exception ),
                exception
            );
        }
        catch( InternalServerException exception ) {
            throw new JspException(
                "Unable to get linked LISTSERV list from container: " +
                Util.getStackTrace( exception ),
                exception
            );
        }
        catch( SQLException exception ) {
            throw new JspException(
                "Unable to determine actual subscribe state: " +
                Util.getStackTrace( exception ),
                exception
            );
        }


        // now remember this list iterator to the session
        aSession.setAttribute(
            SESSION_KEY,
            new RepeatInfo( list.iterator( ) )
        );

        // create step content
        BlockContent content = new BlockContent(
            mRepeatContent,
            placeholders
        );

        // repeat this
        for( int i = 0; i < list.size( ); i++ ) {
            // Called once per kept list, so nextRepeatStep is expected once per step. With three
            // lists the content is written three times, and a fourth advance would get
            // NoSuchElementException from the iterator.
            mBlockTag.writeContent(
                aPageBlockContentResolver,
                content,
                container,
                aCustomizationId,
                aPageContext
            );
        }
    }

    /**
     * Reads the RepeatInfo left by writeContent; if none is in the session yet, the cast yields
     * null and the call throws NullPointerException.
     */
    @Override
    public void nextRepeatStep(
        PageContext aPageContext
    ) {
        RepeatInfo ri = (RepeatInfo)aPageContext.getSession().getAttribute(
            SESSION_KEY
        );
        ri.nextRepeatStep( );
    }

    /**
     * Information related to repeat holding current iteration data
     */
    public static class RepeatInfo {
        /**
         * Walks the list built in writeContent, in tree child order.
         */
        private Iterator<HostedListBase> mListIterator;

        /**
         * Null until the first nextRepeatStep, so placeholders reading it before any advance get
         * null.
         */
        private HostedListBase mCurrentRepeatValue;

        public RepeatInfo(
            Iterator<HostedListBase> aListIterator
        ) {
            mListIterator = aListIterator;
        }

        public void nextRepeatStep(
        ) {
            // Throws NoSuchElementException once every list has been consumed.
            mCurrentRepeatValue = mListIterator.next( );
        }

        public HostedListBase getmCurrentRepeatValue(
        ) {
            return mCurrentRepeatValue;
        }
    }
}
