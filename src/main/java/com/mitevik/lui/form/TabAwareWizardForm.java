package com.mitevik.lui.form;

/** A wizard form that is tab-aware and can remember user's tab selection.
*/
public abstract class TabAwareWizardForm extends WizardForm implements TabStateProvider
{
	protected TabStateForm mTabState = new TabStateForm();
	
	protected TabAwareWizardForm()
	{
		super();
	}

	protected TabAwareWizardForm(final TabAwareWizardForm form)
	{
		super(form);
		// Cloned so that the copy and the source form do not share one tab state.
		this.mTabState = (TabStateForm)form.mTabState.clone();
	}

	@Override
	public TabStateForm getTabState()
	{
		return mTabState;
	}

	/** Returns the tab state */
	public TabStateForm getmTabState()
	{
		return mTabState;
	}

	/** Sets the tab state to a copy of the one supplied */
	private void setmTabState(final TabStateForm tabState)
	{
		// Keeps a clone, so later changes to the argument do not affect this form.
		this.mTabState = (TabStateForm)tabState.clone();
	}
}
