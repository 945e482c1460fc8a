package com.mitevik.lui.targetGroups.model.it019;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter method for a target group parameter value and names the matching getter method.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TargetGroupParameterValueSetter
{
    // Name of the getter that pairs with the annotated setter. Runtime retention lets this be read
    // by reflection.
    String getterMethod();
}
