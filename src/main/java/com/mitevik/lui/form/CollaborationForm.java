/*
 * Lets forms and actions expose and replace a collaboration as a Vector of one CollaborationMember
 * subtype.
 */
package com.mitevik.lui.form;

import com.mitevik.lui.model.CollaborationMember;

import java.util.Vector;

/**
 * collaboration form/action interface
 */
public interface CollaborationForm<M extends CollaborationMember> {

    Vector<M> getmCollaboration();
    void setmCollaboration(Vector<M> collaboration);
}
