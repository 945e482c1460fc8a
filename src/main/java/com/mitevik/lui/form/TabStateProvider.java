/*
 * Gives callers a TabStateForm holding each page's selected tab and pending tab refreshes.
 */
package com.mitevik.lui.form;

public interface TabStateProvider
{
	TabStateForm getTabState();
}
