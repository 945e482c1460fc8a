package com.mitevik.lib.struts;

import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.RunnableXA;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/*
 * Base class for model objects which not only match a Struts ActionForm's bean
 * values but are separate from them.
 */
public abstract class ActionFormModelBase {
    // Subclasses must be able to provide the logger for the object.
    protected abstract Logger getLogger();

    // Copies the form's values into the model while holding the model's lock.
    //
    // The lock used depends on the model:
    // 1) Sync.ExclusiveTarget instances use their exclusive lock.
    // 2) Sync.ReadWriteTarget instances use their write lock.
    // 3) Any other object is synchronized on itself.
    public void beanToModelStrict(ActionForm inForm) throws InternalServerException {
        executeSynchronized(() -> {
            // Process objects that support having their own BuddyFormCollection objects.
            if (inForm instanceof BuddyFormContainer)
                processBuddyFormContainerBeanToModel((BuddyFormContainer) inForm, getLogger());

            // Process simple beans.
            beanToModel(inForm, ActionFormModelBase.this, getLogger());
        }, true);
    }

    // Provide a means for copying data from one bean to another bean without processing it
    // through a model object.
    public static void beanToBean(
        ActionForm inSourceBean,
        ActionForm inDestinationBean,
        Logger inLogger) throws InternalServerException {
        // Process objects that support having their own BuddyFormCollection objects.
        if (inSourceBean instanceof BuddyFormContainer)
            processBuddyFormContainerBeanToModel((BuddyFormContainer) inSourceBean, inLogger);

        beanToModel(inSourceBean, inDestinationBean, inLogger);
    }

    // Copy the values of the "getm"/"ism" getters to the matching "setm" setters of the other object.
    public static void beanToModel(
        Object inObjWithGetters,
        Object inObjWithSetters,
        Logger inLogger) throws InternalServerException {
        // For each function in the bean...
        Method[] methods = inObjWithGetters.getClass().getMethods();
        for (Method bMeth : methods) {
            String modelMethodName = bMeth.getName();
            boolean foundFlag = false;

            // ...if the function returns a melded value then...
            if (modelMethodName.startsWith("getm")) {
                // ... the model method name has an 's' instead of the 'g'.
                foundFlag = true;
                modelMethodName = 's' + modelMethodName.substring(1);
            } else if (modelMethodName.startsWith("ism")) {
                // ...the model method name has a 'set' instead of the 'is'.
                foundFlag = true;
                modelMethodName = "set" + modelMethodName.substring(2);
            }

            // If a melded getter was found then look for its setter...
            if (foundFlag) {
                Class<?> bGetReturnType = bMeth.getReturnType();

                // Go through the class hierarchy to look for a model method that matches this bean method.
                boolean continueFlag = true;
                Class<?> useBeanClass = inObjWithSetters.getClass();
                do {
                    try {
                        // If found and no exception occurs then invoke the requested method.
                        Method mMeth =
                            useBeanClass.getDeclaredMethod(modelMethodName, bGetReturnType);
                        mMeth.setAccessible(true);
                        mMeth.invoke(inObjWithSetters, bMeth.invoke(inObjWithGetters));

                        // If we got here without an exception then we can stop looking.
                        continueFlag = false;
                    } catch (NoSuchMethodException nsme) {
                        // Do nothing...
                    } catch (IllegalAccessException obe) {
                        if (inLogger != null)
                            inLogger.severe("IllegalAccessException in beanToModel: " + obe);
                    } catch (InvocationTargetException ite) {
                        if (ite.getTargetException() instanceof InternalServerException)
                            throw (InternalServerException) ite.getTargetException();

                        throw new InternalServerException(
                            "Exception in beanToModel call '" + modelMethodName,
                            ite.getTargetException());
                    }

                    if (continueFlag) {
                        useBeanClass = useBeanClass.getSuperclass();
                        continueFlag = !useBeanClass.isInstance(ActionFormModelBase.class);
                    }
                } while (continueFlag);
            }
        }
    }

    // Process objects that support having their own BuddyFormCollection objects.
    private static void processBuddyFormContainerBeanToModel(
        BuddyFormContainer inFormWithCollections,
        Logger inLogger) throws InternalServerException {
        // For each of the class level variables...
        Class<?> BuddyFormContainerClass = inFormWithCollections.getClass();
        do {
            Field[] BuddyFormContainerFields = BuddyFormContainerClass.getDeclaredFields();
            for (Field memberField : BuddyFormContainerFields) {
                // If it's not related to a parent (this$x) variable...
                if (!memberField.getName().startsWith("this$")) {
                    // ...pass it off to processBuddyFormContainerMemberBeanToModel for
                    // a more detailed look into the object.
                    memberField.setAccessible(true);

                    try {
                        processBuddyFormContainerMemberBeanToModel(
                            memberField.get(inFormWithCollections),
                            inLogger);
                    } catch (IllegalArgumentException iae) {
                        if (inLogger != null)
                            inLogger.severe("IllegalArgumentException in modelToBean: " + iae);
                    } catch (IllegalAccessException iae) {
                        if (inLogger != null)
                            inLogger.severe("IllegalAccessException in modelToBean: " + iae);
                    }
                }
            }

            // Set the container class to the inherited class if there is one.
            BuddyFormContainerClass = BuddyFormContainerClass.getSuperclass();
        } while (!BuddyFormContainerClass.isInstance(Object.class));
    }

    private static void processBuddyFormContainerMemberBeanToModel(
        Object inContainerMember,
        Logger inLogger) throws InternalServerException {
        // Process collection objects.
        if (inContainerMember instanceof BuddyFormCollection) {
            BuddyFormCollection formCollection = (BuddyFormCollection) inContainerMember;

            for (int formNum = 0; formNum < formCollection.getFormCount(); formNum++) {
                BuddyForm objNestedInCollection = formCollection.getBuddyForm(formNum);
                processBuddyFormContainerMemberBeanToModel(objNestedInCollection, inLogger);
            }
        }

        // Process BuddyForm objects.
        if (inContainerMember instanceof BuddyForm) {
            BuddyForm buddyForm = (BuddyForm) inContainerMember;

            Object modelObject = buddyForm.getBuddy();
            if (modelObject != null)
                beanToModel(buddyForm, modelObject, inLogger);
        }

        // Process objects with BuddyFormCollection objects.
        if (inContainerMember instanceof BuddyFormContainer)
            processBuddyFormContainerBeanToModel((BuddyFormContainer) inContainerMember, inLogger);
    }

    // Copies the model's values into the form while holding the model's lock
    // (the read lock for Sync.ReadWriteTarget instances).
    public void modelToBean(ActionForm inForm) throws InternalServerException {
        executeSynchronized(() -> {
            modelToBean(ActionFormModelBase.this, inForm, getLogger());

            // Process objects that support having their own BuddyFormCollection objects.
            if (inForm instanceof BuddyFormContainer)
                processBuddyFormContainerModelToBean((BuddyFormContainer) inForm, getLogger());
        }, false);
    }

    private static void modelToBean(
        Object inObjWithGetters,
        Object inObjWithSetters,
        Logger inLogger) throws InternalServerException {
        // For each of the functions...
        Method[] MFFbdModelMethods = inObjWithSetters.getClass().getMethods();
        for (Method aMFFbdModelMethod : MFFbdModelMethods) {
            String bMethodName = aMFFbdModelMethod.getName();

            // If it sets a melded value...
            if (bMethodName.startsWith("setm")) {
                bMethodName = bMethodName.substring(3);
                boolean continueFlag = true;

                Class<?>[] bMethodParameters = aMFFbdModelMethod.getParameterTypes();

                Class<?> useGetClass = inObjWithGetters.getClass();
                do {
                    // Match it with it's bean complement.
                    try {
                        Method mMeth;
                        try {
                            mMeth = useGetClass.getDeclaredMethod("get" + bMethodName);
                        }

                        // Fall back to an "is" getter.
                        catch (NoSuchMethodException nsme) {
                            mMeth = useGetClass.getDeclaredMethod("is" + bMethodName);
                        }

                        // Call the bean's "set" method with the return value from the model's complementary "get" method
                        // as long as both are of the same type.
                        if (mMeth.getReturnType().equals(bMethodParameters[0])) {
                            mMeth.setAccessible(true);
                            aMFFbdModelMethod.invoke(
                                inObjWithSetters,
                                mMeth.invoke(inObjWithGetters));
                        }

                        // If we got here without an exception then stop looking for getters...
                        continueFlag = false;
                    } catch (NoSuchMethodException nsme) {
                        // do nothing...
                    } catch (IllegalAccessException obe) {
                        if (inLogger != null)
                            inLogger.severe("IllegalAccessException in modelToBean: " + obe);
                    } catch (InvocationTargetException ite) {
                        if (ite.getTargetException() instanceof InternalServerException)
                            throw (InternalServerException) ite.getTargetException();

                        throw new InternalServerException(
                            "Exception in modelToBean call '" + bMethodName + "'", ite.getTargetException());
                    }

                    if (continueFlag) {
                        useGetClass = useGetClass.getSuperclass();
                        continueFlag = !useGetClass.isInstance(ActionFormModelBase.class);
                    }
                } while (continueFlag);
            }
        }
    }

    // Process objects that support having their own BuddyFormCollection objects.
    private static void processBuddyFormContainerModelToBean(
        BuddyFormContainer inFormWithCollections,
        Logger inLogger) throws InternalServerException {
        // For each of the class level variables...
        Class<?> BuddyFormContainerClass = inFormWithCollections.getClass();
        do {
            Field[] BuddyFormContainerFields = BuddyFormContainerClass.getDeclaredFields();
            for (Field memberField : BuddyFormContainerFields) {
                // If it's not related to a parent (this$x) variable...
                if (!memberField.getName().startsWith("this$")) {
                    // ...pass it off to processBuddyFormContainerMemberModelToBean for
                    // a more detailed look into the object.
                    memberField.setAccessible(true);

                    try {
                        processBuddyFormContainerMemberModelToBean(
                            memberField.get(inFormWithCollections),
                            inLogger);
                    } catch (IllegalArgumentException iae) {
                        if (inLogger != null)
                            inLogger.severe("IllegalArgumentException in modelToBean: " + iae);
                    } catch (IllegalAccessException iae) {
                        if (inLogger != null)
                            inLogger.severe("IllegalAccessException in modelToBean: " + iae);
                    }
                }
            }

            // Set the container class to the inherited class if there is one.
            BuddyFormContainerClass = BuddyFormContainerClass.getSuperclass();
        } while (!BuddyFormContainerClass.isInstance(Object.class));
    }

    private static void processBuddyFormContainerMemberModelToBean(
        Object inContainerMember,
        Logger inLogger) throws InternalServerException {
        // Process collection objects.
        if (inContainerMember instanceof BuddyFormCollection) {
            BuddyFormCollection formCollection = (BuddyFormCollection) inContainerMember;

            // Make the collection hold as many forms as it reports.
            formCollection.prepareForms();

            for (int formNum = 0; formNum < formCollection.getFormCount(); formNum++) {
                // If a member of this array is in itself a BuddyFormContainer then call the
                // necessary function recursively.
                BuddyForm objNestedInCollection = formCollection.getBuddyForm(formNum);
                processBuddyFormContainerMemberModelToBean(objNestedInCollection, inLogger);
            }
        }

        // Process BuddyForm objects.
        if (inContainerMember instanceof BuddyForm) {
            BuddyForm buddyForm = (BuddyForm) inContainerMember;

            Object modelObject = buddyForm.getBuddy();
            if (modelObject != null)
                modelToBean(modelObject, buddyForm, inLogger);
        }

        // Process objects with BuddyFormCollection objects.
        if (inContainerMember instanceof BuddyFormContainer)
            processBuddyFormContainerModelToBean((BuddyFormContainer) inContainerMember, inLogger);
    }

    // ----------------------------------------------------------------------------------------------
    // Exception thrown when a modification to the model indicates that another session has already
    // modified the model. The Message code is in the ModelExternallyModifiedException message and
    // can be retrieved using the getMessageKey method.
    public static class ModelExternallyModifiedException extends Exception {
        public ModelExternallyModifiedException(String inException) {
            super(inException);
        }

        public String getMessageKey() {
            return super.getMessage();
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Utility for synchronization.
    private void executeSynchronized(
        RunnableXA inRunnable,
        boolean inIsWrite) throws InternalServerException {
        if (this instanceof Sync.ExclusiveTarget) {
            try (Sync.Lock lock = Sync.getLock((Sync.ExclusiveTarget)ActionFormModelBase.this)) {
                inRunnable.run();
            }
        } else if (this instanceof Sync.ReadWriteTarget) {
            if (inIsWrite) {
                try (Sync.Lock lock = Sync.getWriteLock((Sync.ReadWriteTarget)ActionFormModelBase.this)) {
                    inRunnable.run();
                }
            } else {
                try (Sync.Lock lock = Sync.getReadLock((Sync.ReadWriteTarget)ActionFormModelBase.this)) {
                    inRunnable.run();
                }
            }
        } else {
            assert !(ActionFormModelBase.this instanceof Sync.MultiTarget);

            // Synch on the object itself...
            synchronized (ActionFormModelBase.this) {
                inRunnable.run();
            }
        }
    }
}
