/*
 * Registers a build listener that waits for the whole Ant build to end, then shows an OK dialog if
 * the build succeeded or an error dialog if it failed. The dialog goes through
 * SetupDialogTask.showDialog, in console or GUI form depending on the "headless" project property.
 * execute only checks that at least one title/message pair was given and hands the four attribute
 * values to the listener, so nothing is shown when the task itself runs.
 */
package com.mitevik.lib.ant.setup;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class SetupShowDialogOnBuildFinishTask
    extends Task {

  private String mOKTitle;
  private String mOKMessage;
  private String mErrorTitle;
  private String mErrorMessage;

  @Override
  public void execute() throws BuildException {
    // A pair counts only when both its title and message are set; either pair alone satisfies the
    // check below.
    boolean ok = (mOKTitle != null && mOKMessage != null);
    boolean error = (mErrorTitle != null && mErrorMessage != null);
    if (!ok && !error) {
      throw new BuildException("must supply attribute pair oktitle and okmessage "
          + "or pair errortitle and errormesage (or both pairs)");
    }

    // The dialog is deferred to buildFinished so it reflects the final build outcome; each
    // execution of this task adds one more listener.
    getProject().addBuildListener(
      new DialogOnBuildFinishBuildListener(
        mOKTitle,
        mOKMessage,
        mErrorTitle,
        mErrorMessage
      )
    );
  }

  public void setOktitle(String title) {
    mOKTitle = title;
  }

  public void setOkmessage(String message) {
    mOKMessage = message;
  }

  public void setErrortitle(String title) {
    mErrorTitle = title;
  }

  public void setErrormessage(String message) {
    mErrorMessage = message;
  }

  private static class DialogOnBuildFinishBuildListener
      implements BuildListener {

    private String mOKTitle;
    private String mOKMessage;
    private String mErrorTitle;
    private String mErrorMessage;

    private DialogOnBuildFinishBuildListener(String okTitle, String okMessage, String errorTitle, String errorMessage) {
      mOKTitle = okTitle;
      mOKMessage = okMessage;
      mErrorTitle = errorTitle;
      mErrorMessage = errorMessage;
    }

    @Override
    public void buildStarted(BuildEvent event) {
    }

    @Override
    public void buildFinished(BuildEvent event) {
      // Ok or error dialog
      String dialogTitle = null;
      String dialogMessage = null;
      String dialogType = null;

      // Check for error
      Throwable t = event.getException();
      if (mOKTitle != null && t == null) {
        // OK case
        dialogTitle = mOKTitle;
        dialogMessage = mOKMessage;
        dialogType = SetupDialogTask.TYPE_OK_INFO;
      } else if (mErrorTitle != null && t != null) {
        // Error case
        dialogTitle = mErrorTitle;
        dialogMessage = mErrorMessage;
        dialogType = SetupDialogTask.TYPE_OK_ERROR;
        // The failure's message is written to the setup log before the dialog, so the detail is
        // kept even though the dialog text is fixed.
        SetupLogger.getOutputStream().println(t.getMessage());
      }
      // The title stays null when the outcome has no configured pair, e.g. a failed build with
      // only OK attributes, and then nothing is shown.
      if (dialogTitle != null) {
        // Show the dialog
        boolean headless = false;
        // A missing property means GUI mode.
        String tmpHeadless = event.getProject().getProperty("headless");
        if (tmpHeadless != null) {
          headless = Project.toBoolean(tmpHeadless);
        }
        try {
          // A dialog failure, such as a console read error in headless mode, is dropped because
          // the build has already finished.
          SetupDialogTask.showDialog(dialogType, dialogTitle, dialogMessage, headless);
        } catch (BuildException e) {
          // IGNORE, don't care
        }
      }
    }

    @Override
    public void targetStarted(BuildEvent event) {
    }

    @Override
    public void targetFinished(BuildEvent event) {
    }

    @Override
    public void taskStarted(BuildEvent event) {
    }

    @Override
    public void taskFinished(BuildEvent event) {
    }

    @Override
    public void messageLogged(BuildEvent event) {
    }
  }
}
