/*
 * Splits a string of name="value" pairs into a table that maps each lower-cased name to its raw
 * value. parseAttributes reads the string once, character by character, as a state machine over
 * Phase, and adds each finished pair through the AttributeValueCollector methods of an
 * AttributeValueHashtable. Each kind of malformed input throws its own AttributeParseUtil
 * exception, carrying the input and the index range where parsing stopped. The class holds no
 * state and cannot be instantiated.
 */
package com.mitevik.utl.trans.model;

import com.mitevik.lib.util.AttributeParseUtil;

import java.util.Hashtable;

public abstract class AttributeParser {

    /**
     * Lets the parser record pairs and check for an earlier name without depending on the table
     * type behind them.
     */
    public static interface AttributeValueCollector {

        /**
         * 属性の値を登録します。
         *
         * @param attrName 属性名。
         * @param attrValue 属性値。
         */
        public void registerAttribute(String attrName, String attrValue);

        /**
         * 属性が登録済みかどうかを返します。
         *
         * @param attrName 属性名。
         *
         * @return 属性が登録されている場合は、trueを返します。
         */
        public boolean isRegistered(String attrName);
    }

    /**
     * Hashtable rejects null keys and values, so only non-null strings may be passed in; the
     * parser registers a pair only after a name and both quotes have been seen.
     */
    public static class AttributeValueHashtable extends Hashtable<String,String> implements AttributeValueCollector{

        public void registerAttribute(String attrName, String attrValue){
            this.put(attrName, attrValue);
        }

        public boolean isRegistered(String attrName){
               return this.containsKey(attrName);
           }
    }

    /**
     * 属性文字列を解析します。
     *
     * @param attrStr 属性を表す文字列。
     *
     * @return 属性名・属性値の組を保持しているハッシュテーブル。
     *
     *  @throws AttributeParseUtil.EqualsSignMissingException
     *  @throws AttributeParseUtil.OpeningQuoteMissingException
     *  @throws AttributeParseUtil.DuplicateAttributeException
     *  @throws AttributeParseUtil.MissingValueException
     *  @throws AttributeParseUtil.ClosingQuoteMissingException
     */
    public static Hashtable<String,String> parseAttributes(String attrStr)
        throws AttributeParseUtil.EqualsSignMissingException,
               AttributeParseUtil.OpeningQuoteMissingException,
               AttributeParseUtil.DuplicateAttributeException,
               AttributeParseUtil.MissingValueException,
               AttributeParseUtil.ClosingQuoteMissingException{

        // A null or empty input skips the loop and returns this empty table.
        final AttributeValueHashtable attributes = new AttributeValueHashtable();
        final int len = (attrStr == null) ? 0: attrStr.length();
        if ( len != 0 ){
            // ind is declared outside the loop so the final error reports can use it, where it
            // equals len; ind0 marks the start of the current name, and later the value's opening
            // quote.
            int ind = 0;
            int ind0 = 0;
            String attrName = null;

            Phase phs = Phase.LOOK_FOR_NAME;
            for( ; ind < len; ind++){
                char ch = attrStr.charAt(ind);
                switch( phs ){
                case LOOK_FOR_NAME_END:
                    /* 属性名の終わりか、"="記号を探しています。*/
                    if ( Character.isWhitespace(ch) || ch == '=' ){	/*属性名の終わりだ。*/
                        // Names are lower-cased, so NAME and name count as the same attribute in
                        // the duplicate check and in the result, while values keep their case.
                        attrName = attrStr.substring(ind0, ind).toLowerCase();
                        // Duplicates are caught when the name ends, before its value is read; for
                        // a="1" A="2" the error range covers the second name.
                        if ( attributes.isRegistered(attrName) ){	/* ERROR: That attribute has already been registered. */
                            throw new AttributeParseUtil.DuplicateAttributeException(
                                new AttributeParseUtil.ParseErrorDetails(
                                    attrStr, ind0, ind));
                        }
                        // An '=' straight after the name skips LOOK_FOR_EQUALS, so both a="1" and
                        // a = "1" are accepted.
                        phs = ch == '=' ? Phase.LOOK_FOR_STRING : Phase.LOOK_FOR_EQUALS;
                    }else if ( ch == '"' ){
                        // A quote inside a name, as in a"1", means the '=' was left out.
                        throw new AttributeParseUtil.EqualsSignMissingException(
                            new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
                    }
                    break;

                case LOOK_FOR_EQUALS:
                    /* '='記号を探しています。*/
                    if ( ! Character.isWhitespace(ch) ){
                        if ( ch == '=' ){
                            phs = Phase.LOOK_FOR_STRING; /* 次は値の開始をチェックします。*/
                        }
                        else{ /* ERROR : Missing '=' sign. */
                            throw new AttributeParseUtil.EqualsSignMissingException(
                                    new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
                        }
                    }
                    break;

                case LOOK_FOR_STRING:
                    /* 属性値の最初の"を探しています。*/
                    if ( ! Character.isWhitespace(ch) ){
                        if ( ch == '"' ){
                            // ind0 now points at the opening quote, so the value starts one
                            // character later and later error ranges start at the quote.
                            ind0 = ind;
                            phs = Phase.LOOK_FOR_END;
                            break;
                        }
                        else{ /* ERROR : Opening '"' missing. */
                            throw new AttributeParseUtil.OpeningQuoteMissingException(
                                    new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
                        }
                    }
                    break;

                case LOOK_FOR_END:
                    /* 閉じ括弧" を探しています。*/
                    if ( ch == '"' ){
                        // Holds because a repeated name was already rejected when it ended.
                        assert( ! attributes.isRegistered( attrName ) );
                        // The value is everything between the quotes, with no escape handling, so
                        // it cannot contain a quote; for x="a b" the quotes sit at 2 and 6, and
                        // substring(3, 6) gives a b.
                        attributes.registerAttribute(
                            attrName,
                            attrStr.substring(ind0+1, ind));
                        // Returning to LOOK_FOR_NAME right after the quote lets the next pair
                        // follow with no whitespace, as in a="1"b="2".
                        phs = Phase.LOOK_FOR_NAME;
                    }
                    break;

                default:
                    /* 属性名の開始を探しています。*/
                    if ( ! Character.isWhitespace(ch) ){
                        ind0 = ind;
                        phs = Phase.LOOK_FOR_NAME_END;
                    }
                    break;
                }
            }

            // Once the input is used up, any state but LOOK_FOR_NAME means the last pair was cut
            // off.
            switch( phs ){
            case LOOK_FOR_NAME_END:
            case LOOK_FOR_EQUALS:
                /* 属性文字列の終わりが到達し、保留中の属性の区切り文字'=' を解析に成功しませんでした。*/
                throw new AttributeParseUtil.EqualsSignMissingException(
                    new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
            // The input ended after '=' with no opening quote, as in a=.
            case LOOK_FOR_STRING:
                throw new AttributeParseUtil.MissingValueException(
                    new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
            // The input ended inside a value, so the range runs from its opening quote to the end.
            case LOOK_FOR_END:
                throw new AttributeParseUtil.ClosingQuoteMissingException(
                    new AttributeParseUtil.ParseErrorDetails(attrStr, ind0, ind));
            // Ending in LOOK_FOR_NAME, on whitespace or just after a closing quote, is success.
            default:;
            }
        }
        return attributes;
    }

    /* You cannot instantiate this class. */
    private AttributeParser(){};

    /* 属性解析のフェーズ*/
    private enum Phase {
        LOOK_FOR_NAME,		/* 属性名の開始を探しています。*/
        LOOK_FOR_NAME_END, /* 属性名の最後をチェック。*/
        LOOK_FOR_EQUALS,	/* '=' 記号を探しています。*/
        LOOK_FOR_STRING, 	/* 属性値の最初の"を探しています。*/
        LOOK_FOR_END;		/* 属性値の最後の"を探しています。*/
    }
}
