package com.mitevik.lui.targetGroups.form;

import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

/**
 * Declares method to provide parameter settings.  
 */
public interface ParameterSettingsProvider {
   /**
    * Gets the parameter settings, if any.
    * 
    * @return an instance of TargetGroupParameterSettings.
    */ 
   public TargetGroupParameterSettings getmParameterSettings();
}
