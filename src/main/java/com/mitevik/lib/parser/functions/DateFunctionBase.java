/*
 * Provides shared locale handling for date functions: a base constructor that passes straight to
 * FunctionNode, a case-insensitive mapping from predefined country names to Locale objects, the
 * reverse mapping from a Locale back to a name, and a helper that builds a locale from an optional
 * run of trailing arguments. Subclasses call getLocaleFromArgs with the index where locale
 * arguments begin, and it falls back to the JVM default locale when none are given.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ResultType;

import java.util.Locale;
import java.util.Vector;

public abstract class DateFunctionBase 
extends FunctionNode 
{
	/**
	 * Adds no checks of its own, so argument validation is left to each subclass constructor.
	 */
	protected 						DateFunctionBase(FormulaTree 	   inFunctionSubtree,
												 	 FormulaTree	   inArgumentsTree,
												 	 FormulaNodeBase   inParent,
												 	 int               inStartIndexOfToken,
												 	 int 	           inEndIndexOfToken)
	{
		super(inFunctionSubtree,
			  inArgumentsTree,
			  inParent,
			  inStartIndexOfToken,
			  inEndIndexOfToken);
	}
	
	protected Locale 			getPredefinedLocale(FunctionArgumentNodeResult localeParam) 
	{
        // A non-string value, such as a number, gives the JVM default locale instead of an error.
        if (!ResultType.isString(localeParam.mResult)) {
            return Locale.getDefault();
        }
        if ("GERMANY".equalsIgnoreCase((String)localeParam.mResult)) {
            return Locale.GERMANY;
        }
        else if("FRANCE".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.FRANCE;
        }
        else if("SWEDEN".equalsIgnoreCase((String)localeParam.mResult)){
            // Sweden and Spain have no Locale constant, so they are built from language and
            // country codes.
            return new Locale("sv", "SE");
        }
        else if("SPAIN".equalsIgnoreCase((String)localeParam.mResult)){
            return new Locale("es", "ES");
        }
        else if("ITALY".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.ITALY;
        }
        else if("UK".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.UK;
        }
        else if("US".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.US;
        }
        else if("CANADA".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.CANADA;
        }
        else if("CANADA_FRENCH".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.CANADA_FRENCH;
        }
        else if("CHINA".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.CHINA;
        }
        else if("JAPAN".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.JAPAN;
        }
        else if("KOREA".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.KOREA;
        }
        else if("TAIWAN".equalsIgnoreCase((String)localeParam.mResult)){
            return Locale.TAIWAN;
        }        
        else {
        	// Unknown names also fall back to the default locale rather than failing.
        	return Locale.getDefault();
        }
    }
	
    /**
     * Reverse of getPredefinedLocale. Most branches match on the language code alone, so the earliest
     * branch that shares a language decides the name; locales sharing a language are told apart first.
     */
    public static String getStringForLocale(Locale locale) {
    	// Traced examples: de_AT gives GERMANY, fr_CA skips FRANCE and reaches CANADA_FRENCH,
    	// en_CA skips UK and US and reaches CANADA, en_AU gives UK, zh_TW skips CHINA and reaches
    	// TAIWAN, and pt_BR matches nothing and returns "pt_BR".
    	if(Locale.GERMANY.getLanguage().equals(locale.getLanguage()))
    	{
    		return "GERMANY";
    	}
    	else if(Locale.FRANCE.getLanguage().equals(locale.getLanguage()) && !locale.equals(Locale.CANADA_FRENCH))
    	{
    		return "FRANCE";
    	}
    	else if("sv".equals(locale.getLanguage()))
    	{
    		return "SWEDEN";
    	}
    	else if("es".equals(locale.getLanguage()))
    	{
    		return "SPAIN";
    	}
    	else if(Locale.ITALY.getLanguage().equals(locale.getLanguage()))
    	{
    		return "ITALY";
    	}
    	else if(Locale.UK.getLanguage().equals(locale.getLanguage()) && !locale.equals(Locale.US) && !locale.equals(Locale.CANADA))
    	{
    		return "UK";
    	}
    	else if(locale.equals(Locale.US))
    	{
    		return "US";
    	}
    	// Canada_French before Canada!
    	else if(locale.equals(Locale.CANADA_FRENCH))
    	{
    		return "CANADA_FRENCH";
    	}
    	else if(Locale.CANADA.getLanguage().equals(locale.getLanguage()))
    	{
    		return "CANADA";
    	}
    	else if(Locale.CHINA.getLanguage().equals(locale.getLanguage()) && !locale.equals(Locale.TAIWAN))
    	{
    		return "CHINA";
    	}
    	else if(Locale.JAPAN.getLanguage().equals(locale.getLanguage()))
    	{
    		return "JAPAN";
    	}
    	else if(Locale.KOREA.getLanguage().equals(locale.getLanguage()))
    	{
    		return "KOREA";
    	}
    	else if(Locale.TAIWAN.getLanguage().equals(locale.getLanguage()))
    	{
    		return "TAIWAN";
    	}
    	else
    	{
    		return locale.toString();
    	}
    }
    
    protected Locale 			getLocaleFromArgs(Vector<FunctionArgumentNodeResult> inArguments,
    										      int 				 inStartIndex)
    {
    	Locale locale;
        // Example with inStartIndex 1: exactly two arguments use argument 1 as a predefined name,
        // three or more use arguments 1 and 2 as language and country and ignore any beyond, and
        // one or none give the default locale.
        if (inArguments.size() <= inStartIndex) {
            locale = Locale.getDefault();
        }
        else if (inArguments.size() == inStartIndex + 1) {
            locale = getPredefinedLocale(inArguments.elementAt(inStartIndex));
        }
        else {
            // Language and country given as two separate arguments
            locale = new Locale(inArguments
            		.elementAt(inStartIndex).mResult.toString(), 
            		inArguments.elementAt(inStartIndex+1)
            		.mResult.toString());
        }
        
        return locale;
    }
}
