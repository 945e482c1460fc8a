/*
 * Maps a function name found in a formula to a newly built function node, as the FunctionProvider
 * for the built-in function set. The single method tests the name against a fixed list of exact,
 * case-sensitive spellings and builds the matching node. Each node receives the owning tree, the
 * parameter tree, the parent node and the token's start and end indexes. A name that matches none
 * of the spellings ends in a ParseException with UNKNOWN_FUNCTION that covers the same token span.
 */
package com.mitevik.lib.parser;

import com.mitevik.lib.parser.functions.Abs;
import com.mitevik.lib.parser.functions.Age;
import com.mitevik.lib.parser.functions.CalendarAdd;
import com.mitevik.lib.parser.functions.Contains;
import com.mitevik.lib.parser.functions.Count;
import com.mitevik.lib.parser.functions.CurrentTime;
import com.mitevik.lib.parser.functions.EndsWith;
import com.mitevik.lib.parser.functions.HTMLEncode;
import com.mitevik.lib.parser.functions.If;
import com.mitevik.lib.parser.functions.In;
import com.mitevik.lib.parser.functions.IndexOf;
import com.mitevik.lib.parser.functions.IsDate;
import com.mitevik.lib.parser.functions.IsNum;
import com.mitevik.lib.parser.functions.LastIndexOf;
import com.mitevik.lib.parser.functions.LastMidnight;
import com.mitevik.lib.parser.functions.Length;
import com.mitevik.lib.parser.functions.Matches;
import com.mitevik.lib.parser.functions.Max;
import com.mitevik.lib.parser.functions.Min;
import com.mitevik.lib.parser.functions.NextAnniversary;
import com.mitevik.lib.parser.functions.Pow;
import com.mitevik.lib.parser.functions.Random;
import com.mitevik.lib.parser.functions.ReplaceText;
import com.mitevik.lib.parser.functions.SetOf;
import com.mitevik.lib.parser.functions.SetToString;
import com.mitevik.lib.parser.functions.SetToStringWithMaxLen;
import com.mitevik.lib.parser.functions.StartsWith;
import com.mitevik.lib.parser.functions.Substring;
import com.mitevik.lib.parser.functions.ThisMonthStart;
import com.mitevik.lib.parser.functions.ThisWeekStart;
import com.mitevik.lib.parser.functions.ToBool;
import com.mitevik.lib.parser.functions.ToDate;
import com.mitevik.lib.parser.functions.ToDateText;
import com.mitevik.lib.parser.functions.ToDateValue;
import com.mitevik.lib.parser.functions.ToLower;
import com.mitevik.lib.parser.functions.ToNum;
import com.mitevik.lib.parser.functions.ToString;
import com.mitevik.lib.parser.functions.ToUpper;
import com.mitevik.lib.parser.functions.Trim;
import com.mitevik.lib.parser.functions.URLEncode;

/**
 * Holds no fields, so one instance can be shared by any number of parse calls.
 */
public class BasicFunctionProvider implements FunctionProvider  {

    @Override
    public FunctionNode createNodeForFunction(FormulaTree myTree, String functionName, FormulaTree params, FormulaNodeBase parent, int startIndexOfToken, int endIndexOfToken) throws ParseException{
        if ("Age".equals(functionName)) {
            return new Age(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("CurrentMillis".equals(functionName)) {
            return new CurrentTime(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("LastMidnightMillis".equals(functionName)) {
            return new LastMidnight(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("NextAnniversary".equals(functionName)) {
            return new NextAnniversary(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ThisWeekStartMillis".equals(functionName)) {
            return new ThisWeekStart(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ThisMonthStartMillis".equals(functionName)) {
            return new ThisMonthStart(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("CalendarAdd".equals(functionName)) {
            return new CalendarAdd(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Abs".equals(functionName)) {
            return new Abs(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("If".equals(functionName)) {
            return new If(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("IndexOf".equals(functionName)) {
            return new IndexOf(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("LastIndexOf".equals(functionName)) {
            return new LastIndexOf(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Length".equals(functionName)) {
            return new Length(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Trim".equals(functionName)) {
            return new Trim(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Contains".equals(functionName)) {
            return new Contains(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("StartsWith".equals(functionName)) {
            return new StartsWith(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("EndsWith".equals(functionName)) {
            return new EndsWith(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Matches".equals(functionName)) {
            return new Matches(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Min".equals(functionName)) {
            return new Min(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Max".equals(functionName)) {
            return new Max(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Pow".equals(functionName)) {
            return new Pow(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Random".equals(functionName)) {
            return new Random(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Substring".equals(functionName)) {
            return new Substring(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ReplaceText".equals(functionName)) {
            return new ReplaceText(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToUpper".equals(functionName)) {
            return new ToUpper(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToLower".equals(functionName)) {
            return new ToLower(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToDateText".equals(functionName)) {
            return new ToDateText(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToMillis".equals(functionName)) {
            return new ToDateValue(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToNum".equals(functionName)) {
            return new ToNum(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToBool".equals(functionName)) {
            return new ToBool(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("ToString".equals(functionName)) {
            return new ToString(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("IsDate".equals(functionName)) {
            return new IsDate(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("IsNum".equals(functionName)) {
            return new IsNum(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("SetOf".equals(functionName)) {
            return new SetOf(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("Count".equals(functionName)) {
            return new Count(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("In".equals(functionName)) {
            return new In(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("SetToString".equals(functionName)) {
            return new SetToString(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("SetToStringWithMaxLen".equals(functionName)) {
            return new SetToStringWithMaxLen(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("URLEncode".equals(functionName)) {
            return new URLEncode(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        } else if ("HTMLEncode".equals(functionName)) {
            return new HTMLEncode(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        }
        else if ("ToDate".equals(functionName)) {
            return new ToDate(myTree, params, parent, startIndexOfToken, endIndexOfToken);
        }
        // Reached only when no spelling matched. To add a function, add a branch above this line
        // with a spelling not already used, since an earlier branch with the same spelling would
        // always win.
        throw new ParseException(ParseErrorReason.UNKNOWN_FUNCTION, startIndexOfToken, endIndexOfToken);
    }

}
