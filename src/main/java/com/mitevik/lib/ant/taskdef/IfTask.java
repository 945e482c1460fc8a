package com.mitevik.lib.ant.taskdef;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * An ant task for executing nested tasks depending on properties.
 * <p>
 * It has <code>if</code> and <code>unless</code> attributes and a list of tasks nested in it.<br>
 * The nested tasks are only executed if the property named by <code>if</code>
 * is set (when given) and the property named by <code>unless</code> is not set
 * (when given). Otherwise execute will do nothing and return.
 * </p>
 * <pre>
 *  EXAMPLE
 *  BUILD.XML --------------------------------
 *  &lt;!-- taskdef: --&gt;
 *  &lt;taskdef name=&quot;iftask&quot;
 *      classname=&quot;com.mitevik.lib.ant.taskdef.IfTask&quot;/&gt;
 *
 *  &lt;!-- set something: --&gt;
 *      &lt;property name=&quot;allowdeploy&quot; value=&quot;true&quot;/&gt;
 *      &lt;property name=&quot;deploydir&quot; location=&quot;.\dist&quot;/&gt;
 *
 *  &lt;!-- target: --&gt;
 *  &lt;target name=&quot;deploy&quot;&gt;
 *     &lt;iftask if=&quot;allowdeploy&quot;&gt;
 *        &lt;copy todir=&quot;${deploydir}&quot;&gt;
 *           &lt;fileset dir=&quot;.&quot;&gt;
 *              &lt;include name=&quot;*.cfg&quot;/&gt;
 *           &lt;/fileset&gt;
 *        &lt;/copy&gt;
 *     &lt;/iftask&gt;
 *  &lt;/target&gt;
 * </pre>
 */
public class IfTask extends Task implements TaskContainer {

    /**
     * list of nested tasks to execute
     */
    private Vector<Task> mNestedTasks = new Vector<Task>();

    /**
     * the boolean-expression: set or not set (value is not important)
     */
    private String mIf;

    /**
     * the boolean-expression: unset or not unset (value is not important)
     */
    private String mUnless;

    /**
     * The main entry point method.
     *
     * @exception BuildException if an error occurs.
     */
    public void execute() throws BuildException {
        Project project = getProject();
        // unless is checked first, so when both are given the tasks run only if the if property is
        // set and the unless property is not. Only presence counts, so a value of "false" still
        // counts as set.
        if (mUnless != null && project.getProperty(mUnless) != null) {
            return;
        } else if (mIf != null && project.getProperty(mIf) == null) {
            return;
        }

        // execute all nested tasks
        for (Task nestedTask : mNestedTasks) {
            Task task = nestedTask;
            // Uses perform rather than execute so each nested task is configured and reported
            // through build events. A failing task stops the ones after it.
            task.perform();
        }
    }

    /**
     * adds a task to this nested tasks list.
     *
     * @param task adds a task to mNestedTasks.
     */
    public void addTask(Task task) {
        mNestedTasks.addElement(task);
    }

    /**
     * Set the name of the property which is checked.
     *
     * @param property the name of the property which is checked.
     */
    public void setIf(String property) {
        this.mIf = property;
    }

    /**
     * Set the name of the property which must not exist.
     *
     * @param property the name of the property which must not exist.
     */
    public void setUnless(String property) {
        this.mUnless = property;
    }

}
