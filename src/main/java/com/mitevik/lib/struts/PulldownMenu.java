package com.mitevik.lib.struts;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

/**
 * A Menu is a <code>PulldownMenuItemBase</code> which contains other items (menus, separators, items ...).
 * Visible inline menus are flattened into their parent when the items are listed.
 */
public abstract class PulldownMenu extends PulldownMenuItemBase {

    protected boolean mItemsEnabledDynamically;
    private Vector<PulldownMenuItemBase> mItems;
    private IconToolbar mToolbar;

    /** Counter used to give each separator added to this menu a unique ID.
      */
    private int mSeparatorCount;

    protected MenuLocation mMenuLocation; //Precomputed by prepareForDisplay() and treated as an internal read-only attribute
    protected boolean mInlineMenu;

    protected PulldownMenu(String textKey, String iconURL, String parentMenuID, boolean inlineMenu){
        super(textKey, iconURL, parentMenuID);
        mInlineMenu = inlineMenu;
        mItems = new Vector<PulldownMenuItemBase>();
    }

    @Override
    public String getIdInParentMenu(){
        // A menu's ID in its parent is its bare ID, unlike the base form "parent_ID".
        return getID();
    }

    public boolean ismItemsEnabledDynamically() {
        return mItemsEnabledDynamically;
    }

    public synchronized void addItem(PulldownMenuItemBase item){
        // Separators are numbered "separator.0", "separator.1", ... in order of addition to this
        // menu. Any earlier ID is overwritten, and numbers are not reused after removal.
        if(item instanceof PulldownMenuSeparator){
            ((PulldownMenuSeparator)item).setId("separator." + mSeparatorCount++);
        }
        mItems.add(item);
    }

    public synchronized void addItemAfter(PulldownMenuItemBase item, String id){
        // A null ID inserts the item at the front. Separators added here keep their current ID,
        // because this method does not number them.
        if(null == id){
            mItems.add(0,item);
        }else {

            for(int i=0; i<mItems.size(); i++){
                // Inserts after the first direct child with that ID. If there is none,
                // IllegalArgumentException is thrown and the item is not added.
                if(mItems.elementAt(i).getID().equals(id)) {
                    mItems.add(i+1,item);
                    return;
                }
            }
            throw new IllegalArgumentException("Item with ID " + id + " not found");
        }
    }

    public synchronized Iterator<PulldownMenuItemBase> getItems(){
        // Returns an iterator over a fresh copy, so later changes to mItems do not affect it.
        // Inline menus are flattened recursively, with visibility taken from the last
        // prepareForDisplay(). Hidden inline menus are listed as themselves.
        Vector<PulldownMenuItemBase> items = new Vector<PulldownMenuItemBase>();

        for(PulldownMenuItemBase item : mItems){
            if(item instanceof PulldownMenu && ((PulldownMenu)item).isInlineMenu() && item.isVisible()) {
                // For each visible inline menu we add all its items
                Iterator<PulldownMenuItemBase> contentIt = ((PulldownMenu)item).getItems();
                while(contentIt.hasNext()) {
                    items.add(contentIt.next());
                }
            }else{
            	items.add(item);
            }
        }
        return items.iterator();
    }

    private boolean isInlineMenu() {
        return mInlineMenu;
    }

    public synchronized PulldownMenuItemBase getItem(String id){
        for(PulldownMenuItemBase item : mItems){
            // Searches direct children only, not items reachable through inline menus.
            if(item.getID().equals(id)) return item;
        }
        return null;
    }

    public synchronized PulldownMenu getMenuById(String id){
        // Depth-first search that checks this menu before its submenus. Returns null if no menu in
        // the tree has the ID.
        if(this.getID().equals(id)) return this;
        for(PulldownMenuItemBase item : mItems){
            if(item instanceof PulldownMenu){
            	PulldownMenu menu = ((PulldownMenu) item).getMenuById(id);
            	if(menu != null) return menu;
            }
        }
        return null;
    }

    public synchronized PulldownMenu getSubMenu(String id){
        // Returns null if no child has the ID. Throws ClassCastException if the child is not a
        // menu.
        return (PulldownMenu)getItem(id);
    }

    public synchronized void removeItem(String id){
        for(Iterator<PulldownMenuItemBase> it=mItems.iterator(); it.hasNext(); ){
            PulldownMenuItemBase item = it.next();
            // Removes only the first direct child with that ID.
            if(item.getID().equals(id)){
                it.remove();
                break;
            }
        }
    }

    public synchronized void removeAllItems(){
        mItems.clear();
    }

    /**
     * Updates the menu so that it can be rendered easily. This method calls
     * <code>prepareForDisplay</code> for each of its items and also
     * computes whether this menu should be visible or not. The menu is visible
     * if it contains at least one non-separator item (menu or command) which
     * is visible.
     */
    @Override
    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
        super.prepareForDisplay(pageContext);

        MenuLocation location;
		try {
			// A missing attribute gives NullPointerException and an unknown name gives
			// IllegalArgumentException. Both fall back to MAIN_MENU_BAR below.
			location = Enum.valueOf(MenuLocation.class, (String)pageContext.getAttribute(MenuLocation.PAGE_CONTEXT_KEY));
		} catch (NullPointerException | IllegalArgumentException ex) {
			location = null;
		}
    	
        mMenuLocation = location;
        if(mMenuLocation == null) mMenuLocation = MenuLocation.MAIN_MENU_BAR;

        //Compute own visibility. Menu is visible if it has at least 1
        // non-separator visible item
        mVisible = false;
        // Every item is prepared, but separators do not count toward visibility, so a menu with no
        // items, or only separators, is hidden.
        for(PulldownMenuItemBase item : mItems){
            item.prepareForDisplay(pageContext);
            if(!(item instanceof PulldownMenuSeparator)){
                mVisible |= item.isVisible();
            }
        }
    }
    
    public IconToolbar getToolbar(){
    	return mToolbar;
    }
    
    public void addToolbarButton(String id, String iconURL){
    	// The toolbar is created on first use, so getToolbar() returns null until a button or
    	// separator is added.
    	if(mToolbar==null)mToolbar=new IconToolbar(this);
    	mToolbar.addIconButton(id, iconURL);
    	}    

    public void addToolbarButton(String id, String iconURL, String tooltipResourceKey){
    	if(mToolbar==null)mToolbar=new IconToolbar(this);
    	mToolbar.addIconButton(id, iconURL, tooltipResourceKey);
    	}
    
    public void addToolbarButton(String id, String iconURL, String tooltipResourceKey, String ratio){
    	if(mToolbar==null)mToolbar=new IconToolbar(this);
    	mToolbar.addIconButton(id, iconURL, tooltipResourceKey, ratio);
    	}    
    
    public void addToolbarSeparator(){
    	if(mToolbar==null)mToolbar=new IconToolbar(this);
    	mToolbar.addButtonSeparator();
    	}    
}
