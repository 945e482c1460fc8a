package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Fixed defaults for the base form are used when no cache scope is given. The base class defines
 * what they mean.
 */
public class ChangeCategoryOwnerForm extends CachedElementAdminBaseForm {

	public final static String NAME = "changeCategoryOwnerForm";	//NON-NLS

	public ChangeCategoryOwnerForm() {
		super("", null, false, false);
	}
	/**
	 * Constructor
	 *
	 * @param pageScope           whether the form instance belongs to this page only
	 */
	public ChangeCategoryOwnerForm(final CacheScope pageScope) {
		super(pageScope);
	}

}
