package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

/**
 * Base class for form used to display and collect parameters from a target group setup page.
 * This class also declares an interface for configuring the parameters.
 */
public abstract class ParameterSettingsForm {
	/**
	 * Settings are fetched from the provider on every call, not cached, so a replaced settings
	 * object is seen at once.
	 */
	protected ParameterSettingsProvider mParameterSettingsProvider;
   private boolean mChanged;

   /**
    * Constructor
    * <p/>
    * Creates a new instance with the provided settings provider (typically a reference to the
    * attendant action form).
    *
    * @param aParameterSettingsProvider the provider. Must not be null.
    */
   protected ParameterSettingsForm(final ParameterSettingsProvider aParameterSettingsProvider) {
      // This is checked only with assertions enabled. Otherwise a null provider fails on first
      // use.
      assert aParameterSettingsProvider != null : "Non-null settings provider expected";
      mParameterSettingsProvider = aParameterSettingsProvider;
   }

   /**
    * Returns whether the parameter settings have been completely defined. This includes whether the
    * parameter list layout is fully defined.
    *
    * @return whether settings are complete
    */
   public boolean ismParameterSettingsComplete() {
      // The null check comes first so the two later calls cannot throw on missing settings.
      return mParameterSettingsProvider.getmParameterSettings() != null &&
         mParameterSettingsProvider.getmParameterSettings().isParameterDefinitionComplete() &&
         mParameterSettingsProvider.getmParameterSettings().areParameterValuesSupplied();
   }

   /**
    * Gets the parameter settings.
    * <p/>
    * It is important that calling this method indeed return actual settings and does not trigger
    * an exception. This method is used by auxiliary methods (e.g., ismParameterSettingsComplete)
    * whose calls cannot be bundled in try/catch blocks.
    *
    * @return the parameter settings. Must not be null.
    */
   public TargetGroupParameterSettings getmParameterSettings() {
      return mParameterSettingsProvider.getmParameterSettings();
   }

   /**
    * Returns the currently selected parameter.
    * <p/>
    * It is important that calling this method indeed return an actual parameter and does not trigger
    * an exception. This method is used by auxiliary methods (e.g., validation for the parameter page)
    * whose calls cannot be bundled in try/catch blocks.
    *
    * @return the currently selected parameter if a parameter is selected; null otherwise.
    */
   public abstract UserParameter getmSelectedParameter();
   
   /**
    * Returns the form used to configure the selection list for the currently selected parameter.
    * <p/>
    * It is important that calling this method indeed return an actual form and not trigger
    * an exception. This method is used by auxiliary methods (e.g., validation for the parameter page)
    * whose calls cannot be bundled in try/catch blocks.
    *
    * @return the selection list form. Must not be null.
    */
   public abstract SelectionListForm getmSelectionListForm();

   /**
    * Returns the changed toggle
    */
   public boolean isChanged() {
      // Counts as changed if either this form's flag or the settings' flag is set. Requires
      // non-null settings.
      return mChanged || mParameterSettingsProvider.getmParameterSettings().isChanged();
   }

   public void setChanged(boolean changed) {
      // Writes both flags, so passing false also clears changes recorded by the settings.
      mChanged = changed;
      mParameterSettingsProvider.getmParameterSettings().setChanged(changed);
   }
}
