/*
 * Mutable holder pairing an int job reference with a base instance ID string, exposed through a
 * getter and a setter for each.
 */
package com.mitevik.trk.store;

public class JobRefInfo{

    private int mJobRef;
    private String mBaseInstanceID;
    public JobRefInfo(int nJobRef,String baseInstanceID){
        this.mJobRef=nJobRef;
        this.mBaseInstanceID=baseInstanceID;
    }

    public int getmJobRef() {
        return mJobRef;
    }

    public void setmJobRef(int mJobRef) {
        this.mJobRef = mJobRef;
    }

    public String getmBaseInstanceID() {
        return mBaseInstanceID;
    }

    public void setmBaseInstanceID(String mBaseInstanceID) {
        this.mBaseInstanceID = mBaseInstanceID;
    }
}
