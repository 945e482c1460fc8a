/*
 * Ant task that shows a Swing input dialog with a message and preset text, then stores the entered
 * text in a named project property.
 */
package com.mitevik.lib.ant.taskdef;

import javax.swing.JOptionPane;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class InputTask extends Task {
	
	private String mMessage;
	private String mDefault;
	private String mProperty;

	@Override
	public void execute() throws BuildException {
		String userInput = JOptionPane.showInputDialog(mMessage, mDefault);
		// Cancelling the dialog yields null, so the property stays unset; without a property name
		// the input is dropped.
		if ( mProperty != null && userInput != null ) {
			getProject().setProperty(mProperty, userInput);
		}
	}
	
	public void setMessage( String message ) {
		mMessage = message;
	}

	public void setDefault( String defaultValue ) {
		mDefault = defaultValue;
	}

	public void setProperty( String property ) {
		mProperty = property;
	}

}
