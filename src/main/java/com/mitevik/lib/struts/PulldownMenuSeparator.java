package com.mitevik.lib.struts;

/**
 *  A separator is a menu item that represents a line separator in a menu.
 *  It can optionally mark the start of a new column.
 */
public class PulldownMenuSeparator extends PulldownMenuItemBase {
    /**
     * Stays "" until PulldownMenu.addItem() assigns "separator.N", so unnumbered separators all
     * share the ID "".
     */
    private String mID = "";
    private boolean mStartNewColumn;

    public PulldownMenuSeparator(String parentMenuID){
        this(parentMenuID, false);
    }

    public PulldownMenuSeparator(String parentMenuID, boolean startNewColumn){
        // A separator has no text key and no icon, so hasIconURL() is false.
        super(null, null, parentMenuID);
        mStartNewColumn = startNewColumn;
    }

    public void setId(String id){
        mID = id;
    }

    @Override
    public synchronized String getID(){
        return mID;
    }

    public boolean isStartNewColumn() {
        return mStartNewColumn;
    }
}
