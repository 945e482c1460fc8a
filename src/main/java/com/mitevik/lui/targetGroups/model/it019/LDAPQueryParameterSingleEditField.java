package com.mitevik.lui.targetGroups.model.it019;

import java.io.UnsupportedEncodingException;

/**
 * Parameter edit field whose value is escaped for use inside an LDAP search filter.
 */
public class LDAPQueryParameterSingleEditField
  extends
    ExpressionParameterSingleEditField
  {

    private static final long serialVersionUID = 2330597019434437538L;



    public LDAPQueryParameterSingleEditField(
      final ExpressionParameterList   movedParameterList,
      final String                    fieldName,
      final UserParameterInputValidationType                  validationLevel,
      final UserParameterValueType                  valueType
    )
      {
        super( movedParameterList, fieldName, validationLevel, valueType );
      }



    public LDAPQueryParameterSingleEditField(
      final ExpressionParameterList   movedParameterList,
      final String                    fieldName,
      final String                    label,
      final String                    hint,
      final String                    defaultFieldText,
      final double fieldVisibility,
      final UserParameterInputValidationType                  validationLevel,
      final UserParameterValueType                  valueType
    )
      {
        super( movedParameterList, fieldName, label, hint, defaultFieldText, fieldVisibility, validationLevel, valueType );
      }



    public LDAPQueryParameterSingleEditField(
      final ExpressionParameterList  movedParameterList,
      final LDAPQueryParameterSingleEditField source
    )
      {
        super( movedParameterList, source );
      }

    public LDAPQueryParameterSingleEditField(
      final ExpressionParameterList  movedParameterList,
      final ExpressionParameter source
    )
      {
        super( movedParameterList, source );
      }



    public LDAPQueryParameterSingleEditField(
      final LDAPQueryParameterSingleEditField  source
    )
      {
        super( source );
      }



    /**
     * Returns the representation of this param if it is to be inserted as replacement for a parameter in a query expression
     */
    @Override
    public String getmValueForReplacement()
      {
        final StringBuilder stringBuilder = new StringBuilder();

        // ASCII letters and digits are kept as they are. Every other character, including space
        // and non-ASCII, becomes one hex escape per UTF-8 byte. Example: "a*b" gives "a\2ab" and
        // "é" gives "\c3\a9".
        for(int ch : mValue.codePoints().toArray())
          {
            if(
                (   ch >= '0' && ch <= '9')
                ||
                (ch >= 'a' && ch <= 'z')
                ||
                (ch >= 'A' && ch <= 'Z')
              )
              {
                stringBuilder.appendCodePoint(ch);
              }
            else
              {
                byte[] byteArray;

                try
                  {
                    // Java platforms always support UTF-8, so the catch below cannot be reached.
                    byteArray = new String(Character.toChars(ch)).getBytes("UTF-8");
                  }
                catch (
                  final UnsupportedEncodingException e
                )
                  {
                    throw new Error("not supposed to happen", e);
                  }

                /* Every character other than an ASCII letter or digit is escaped as a
                 * backslash followed by the two-digit hex representation of each of its
                 * UTF-8 bytes, following RFC-4515 "String Representation of Search Filters":
                      The <valueencoding> rule ensures that the LPAREN, RPAREN,
                      ASTERISK, and NUL are escaped.  While the <valueencoding>
                      rule requires that other characters be escaped, only the four
                      required characters MUST be escaped.

                      Other characters in a valueencoding SHOULD be escaped using the
                      Hexescaped rule.  This includes, for example, any non-printable
                      characters.
                 */
                for(byte byteOfACharacter:byteArray)
                  {
                    stringBuilder.append('\\');
                    // "& 0xff" maps a negative byte to 0..255. toHexString drops leading zeros, so
                    // small values are padded to keep every escape two digits; for example, a
                    // newline gives "\0a", not "\a".
                    if ((byteOfACharacter & 0xff) < 0x10)
                      {
                        stringBuilder.append('0');
                      }
                    stringBuilder.append(Integer.toHexString(byteOfACharacter & 0xff));
                  }
              }
          }
        return stringBuilder.toString();
      }

  }
