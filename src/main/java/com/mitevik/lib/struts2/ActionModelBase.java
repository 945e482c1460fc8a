/*
 * Copies marked properties between a model and a bean by reflection: writeTo pushes this model's
 * values into the bean, and readFrom pulls the bean's values into this model. Both go through
 * sourceToTarget. It scans the source's public getters that carry IsGetterWithRequiredSetter,
 * derives each setter name, then looks the setter up on the target class and its superclasses. A
 * marked getter whose setter name cannot be derived, or whose setter is not found, aborts the copy
 * with InternalServerException. Properties copied before that point stay written.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

@SuppressWarnings("WeakerAccess")
public abstract class ActionModelBase {
    /**
     * May return null, in which case IllegalAccessException traces are not logged.
     */
    protected abstract Logger getLogger();

    /**
     * Synchronized on this model, so writeTo and readFrom calls on one instance never overlap.
     */
    public synchronized void writeTo(Object bean) throws InternalServerException {
        sourceToTarget(this, bean, getLogger());
    }
    /**
     * Here the bean is the source, so the annotations are read from the bean's getters rather than
     * from this model's.
     */
    public synchronized void readFrom(Object bean) throws InternalServerException {
        sourceToTarget(bean, this, getLogger());
    }

    @SuppressWarnings("unchecked")
    private static void sourceToTarget(Object source, Object target, Logger logger) throws InternalServerException {
        // getMethods returns only public methods, inherited ones included, so an annotated
        // non-public getter is ignored.
        Class modelClass = source.getClass();
        for (Method getterMethod : modelClass.getMethods()) {
            IsGetterWithRequiredSetter annotation = getterMethod.getAnnotation(IsGetterWithRequiredSetter.class);
            if (annotation != null) {
                Method setterMethod;
                String getterMethodName = getterMethod.getName();
                String setterMethodName;
                String annotationMethodName = annotation.methodName();
                // An explicit methodName wins; otherwise the prefix is swapped, e.g. getName gives
                // setName and isActive gives setActive.
                if (!annotationMethodName.isEmpty()) {
                    setterMethodName = annotationMethodName;
                }
                else if (getterMethodName.startsWith("get")) {
                    setterMethodName = "set" + getterMethodName.substring(3);
                }
                else if (getterMethodName.startsWith("is")) {
                    setterMethodName = "set" + getterMethodName.substring(2);
                }
                else {
                    throw new InternalServerException("Unable to determine setter method name for "
                            + getterMethodName + " in " + modelClass);
                }
                Class propertyClass = getterMethod.getReturnType();
                boolean required = false;
                Class javaBeanClass = target.getClass();
                while (true) {
                    try {
                        // getDeclaredMethod needs the parameter type to equal the getter's return
                        // type exactly, so a setter taking int for an Integer getter is not found.
                        setterMethod = javaBeanClass.getDeclaredMethod(setterMethodName, propertyClass);
                        setterMethod.setAccessible(true);
                        Object propertyValue = getterMethod.invoke(source);
                        setterMethod.invoke(target, propertyValue);
                        required = true;
                        break;
                    }
                    catch (NoSuchMethodException e) {
                    }
                    catch (IllegalAccessException e) {
                        if (logger != null) {
                            logger.severe(Util.getStackTrace(e));
                        }
                    }
                    catch (InvocationTargetException e) {
                        // An InternalServerException thrown by the getter or setter is rethrown
                        // unchanged; any other exception is wrapped with the getter name.
                        if (e.getTargetException() instanceof InternalServerException) {
                            throw (InternalServerException) e.getTargetException();
                        }
                        throw new InternalServerException("Exception in beanToModel/modelToBean call '" + getterMethodName,
                                e.getTargetException());
                    }
                    // A missing or inaccessible setter moves the search up one class; the check
                    // below is true only when the superclass is Object, so Object itself is never
                    // searched.
                    Class parent = javaBeanClass.getSuperclass();
                    if (parent.isInstance(ActionModelBase.class)) {
                        break;
                    }
                    javaBeanClass = parent;
                }
                if (!required) {
                    throw new InternalServerException("Required setter method " + setterMethodName + " not found in " + target.getClass());
                }
            }
        }
    }

    /**
     * If present on getter, signals that corresponding setter must exist and copying of this property is required
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IsGetterWithRequiredSetter {
        String methodName() default "";
    }
}
