/*
 * Node content for a listserv list; the parent constructor records the list's sequence number and
 * display name.
 */
package com.mitevik.lui.hosted.model.it019;

@Deprecated
public class HostedListservListNodeContent extends HostedListNodeContent {
    static final long serialVersionUID = -5964165893792883525L;

    public HostedListservListNodeContent(com.mitevik.lui.hosted.model.it030.HostedListservList pList) {
        super(pList);
    }
}
