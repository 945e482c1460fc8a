/*
 * Tracks the wizard's path as a stack of pages. next passes the top page, or null at the start, to
 * the subclass's determineNext and pushes the result; back pops and returns the new top. Pages are
 * created through a constructor taking InstallerBase and cached by class name, so returning to a
 * page reuses the same instance. Iterating the stack yields the visited pages from the first to
 * the current one.
 */
package com.mitevik.setup.common;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

public abstract class WizardLogic
{

    private InstallerBase mInstaller;
    /**
     * Keyed by fully qualified class name. Failed creations are not stored, so they are retried on
     * the next request.
     */
    private Hashtable<String, InstallWizardPageBase> mPages = new Hashtable<>();
    protected Stack<InstallWizardPageBase> mCurrentPages;

    protected WizardLogic(InstallerBase pInstaller)
    {
        mInstaller = pInstaller;
        mCurrentPages = new Stack<>();
    }

    public abstract InstallWizardPageBase determineNext(InstallWizardPageBase pCurrentPage);

    public InstallWizardPageBase next()
    {
        // The result is pushed even when it is null.
        InstallWizardPageBase next = determineNext(!mCurrentPages.isEmpty()?mCurrentPages.peek():null);
        mCurrentPages.push(next);
        return next;
    }

    /**
     * Popping the only page leaves the stack empty, and null is returned.
     */
    public InstallWizardPageBase back()
    {
        if (!mCurrentPages.isEmpty())
        {
            mCurrentPages.pop();
        }
        return !mCurrentPages.isEmpty()?mCurrentPages.peek():null;
    }

    /**
     * Needs a constructor declared with a single InstallerBase parameter that is accessible from
     * here, because no access override is made. Any listed failure is printed, and null is
     * returned.
     */
    protected InstallWizardPageBase instantiatePage(Class<?> pPageClass)
    {
        try
        {
            Constructor<?> constructor = pPageClass.getDeclaredConstructor(InstallerBase.class);
            InstallWizardPageBase pageBase = (InstallWizardPageBase) constructor.newInstance(mInstaller);
            pageBase.instantiateGUIPage();
            return pageBase;
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException | IOException | RegistryException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public InstallWizardPageBase getPage(Class<?> pClass)
    {
        InstallWizardPageBase base = mPages.get(pClass.getName());
        if (base == null)
        {
            base = instantiatePage(pClass);
            if (base != null)
            {
                mPages.put(pClass.getName(), base);
            }
        }
        return base;
    }

    public Iterator<InstallWizardPageBase> getPagesInWizard()
    {
        return mCurrentPages.iterator();
    }

    /**
     * Throws EmptyStackException when no page has been pushed.
     */
    public InstallWizardPageBase getCurrentPage()
    {
        return mCurrentPages.peek();
    }

    /**
     * Returns the second entry from the top. For example, the stack [welcome, license, target]
     * gives license.
     */
    public InstallWizardPageBase getPreviousPage()
    {
        if (mCurrentPages.size() <= 1)
        {
            return null;
        }
        return mCurrentPages.get(mCurrentPages.size() - 2);
    }
}
