package com.mitevik.hub.adminui;

/**
 * A kind of virtual UserAccount for an Administrator.
 * 
 * Throws UnsupportedOperationException when setmGroup() is called.
 */
public class AdministratorAccount extends UserAccount {
	private static final long serialVersionUID = 6968643226479342297L;
	
	public AdministratorAccount(Administrator pAdmin) {
		// The digest is taken once at construction, so later password changes on the Administrator
		// do not show up here.
		super(pAdmin.getmSeqNo(), pAdmin.getmUserName(), null, null, pAdmin.getmPasswordDigest());
	}
	
	@Override
	public void setmGroup(String pGroup) {
		throw new UnsupportedOperationException("Group not editable for administrator accounts");
	}
	
	@Override
	public String toString() {
		return "Administrator '" + getmUserName() + "'/" + getmSeqNo();
	}
}
