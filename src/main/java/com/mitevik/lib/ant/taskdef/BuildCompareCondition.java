/*
 * Ant condition that compares two build numbers of the form N or N-S, using the operator set
 * through setCompare. N is parsed as a double and S as an int. Numbers are ordered by N first and
 * then by S, and a missing suffix counts as 1, so "12" equals "12-1".
 */
package com.mitevik.lib.ant.taskdef;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * An ant condition for svn build number comparisions.
 */
public class BuildCompareCondition implements Condition
{
	private String mBuildNumber1;

	private String mBuildNumber2;

	private String mOperator;

	@Override
	public boolean eval() throws BuildException
	{
        double build1;
        double build2;

        // A build number without a dash keeps suffix 1, so "7" and "7-1" compare equal and "7" is
        // less than "7-2".
        int buildSuffix1 = 1;
        int buildSuffix2 = 1;

        try
        {
        	int k;
            // Splits at the first dash: "3.5-12" gives build 3.5 and suffix 12. With a second
            // dash, as in "3-1-2", the suffix "1-2" fails Integer.parseInt, and the
            // NumberFormatException is rethrown as a BuildException.
            if ((k = mBuildNumber1.indexOf('-')) > -1)
            {
            	build1 = Double.parseDouble(mBuildNumber1.substring(0, k));
            	buildSuffix1 = Integer.parseInt(mBuildNumber1.substring(k + 1));
            }
            else
            {
            	build1 = Double.parseDouble(mBuildNumber1);
            }

            if ((k = mBuildNumber2.indexOf('-')) > -1)
            {
            	build2 = Double.parseDouble(mBuildNumber2.substring(0, k));
            	buildSuffix2 = Integer.parseInt(mBuildNumber2.substring(k + 1));
            }
            else
            {
            	build2 = Double.parseDouble(mBuildNumber2);
            }
        }
        catch (NumberFormatException nfe)
        {
        	throw new BuildException(nfe);
        }

        if ("=".equals(mOperator))
        {
            return build1 == build2 && buildSuffix1 == buildSuffix2;
        }
        else if ("<>".equals(mOperator))
        {
            return build1 != build2 || buildSuffix1 != buildSuffix2;
        }
        else if (">".equals(mOperator))
        {
            // Example: "4-2" > "4-1" is true because the builds are equal and 2 > 1, while "3.9-9"
            // > "4" is false because 3.9 < 4.
            return build1 > build2 || (build1 == build2 && buildSuffix1 > buildSuffix2);
        }
        else if ("<".equals(mOperator))
        {
            return build1 < build2 || (build1 == build2 && buildSuffix1 < buildSuffix2);
        }
        else if (">=".equals(mOperator))
        {
            return build1 > build2 || (build1 == build2 && buildSuffix1 >= buildSuffix2);
        }
        else if ("<=".equals(mOperator))
        {
            return build1 < build2 || (build1 == build2 && buildSuffix1 <= buildSuffix2);
        }
        else
        {
        	throw new BuildException("Unknown comparision " + mOperator);
        }
	}

	/**
	 * Sets the first build number.
	 */
	public void setBuild1(String buildNumber1)
	{
		mBuildNumber1 = buildNumber1;
	}

	/**
	 * Sets the second build number.
	 */
	public void setBuild2(String buildNumber2)
	{
		mBuildNumber2 = buildNumber2;
	}

	/**
	 * Sets the operator for comparision: =, &lt;&gt;, &gt;, &lt;, &gt;=, &lt;=
	 */
	public void setCompare(String operator)
	{
		mOperator = operator;
	}
}
