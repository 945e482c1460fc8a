/*
 * Minimal contract: a field completeness check and setting subscriber access scope.
 */
package com.mitevik.lui.hosted.form;

public interface HostedListProfileFieldsFormBase {

    public boolean areFieldsComplete();

    public void setmOpenForSubscribers(boolean accessScope);
}
