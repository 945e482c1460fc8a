/*
 * Re-checks every registered field validator after each key release on a wizard page, then enables
 * or disables the frame's Next and Back buttons together by the combined result. Validators are
 * added through the constructor or addValidator and are checked in the order they were added.
 */
package com.mitevik.setup.common.validation;

import com.mitevik.setup.common.form.InstallWizardFrame;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class PageInputValidator extends KeyAdapter
{
	private Vector<FieldInputValidator> mValidators;
	private InstallWizardFrame mFrame;

	public PageInputValidator(final InstallWizardFrame frame)
	{
		mFrame = frame;
		mValidators = new Vector<FieldInputValidator>();
	}

	public PageInputValidator(final InstallWizardFrame frame, final FieldInputValidator validator)
	{
		this(frame);

		addValidator(validator);
	}

	public void keyReleased(final KeyEvent event)
	{
		boolean enableState = true;

		for (int i=0; i<mValidators.size(); ++i)
		{
			// With no validators the result stays true, and the & operator still calls every
			// validator after one has failed.
			enableState &= mValidators.elementAt(i).isValid();
		}

		mFrame.enableNext(enableState);
		mFrame.enableBack(enableState);
	}

	public void addValidator(final FieldInputValidator validator)
	{
		mValidators.add(validator);
	}
}
