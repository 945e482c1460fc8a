package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.AttributeParseUtil;

/**
 * Turns an attribute list such as a="1" b="2" into a ParsedAttributesBase, using the resolver to
 * map each name to a known attribute.
 */
public class AttributeParser {
	private final AttributeResolverBase mResolver;
	private final boolean mAllowDeprecatedAttributes;
	public AttributeParser(AttributeResolverBase resolver, boolean allowDeprecatedAttributes) {
		mResolver = resolver;
		mAllowDeprecatedAttributes = allowDeprecatedAttributes;
	}
	/**
	 * Names the resolver cannot map are recorded as unknown instead of dropped, so they can be
	 * reported later as not allowed.
	 */
	private void registerAttribute(ParsedAttributesBase parsedAttributes, String name, String value){
		CustomizableControlStyleAttributeBase attribute = mResolver.resolveAttribute(name,mAllowDeprecatedAttributes);
		if(attribute == null){
			parsedAttributes.registerAsUnknown(name);
		}else{
			parsedAttributes.put(attribute, value);
		}
	}
	/**
	 * Returns <code>true</code> if an attribute with the given name has already been added
	 * to the parsed attributes.
	 * Otherwise <code>false</code> is returned.
	 * 
	 * @param parsedAttributes
	 * 		container where to look for the current attribute
	 * @param name
	 * 		name of the attribute
	 * @return
	 */
	private boolean isRegistered(ParsedAttributesBase parsedAttributes, String name){
		CustomizableControlStyleAttributeBase attribute = mResolver.resolveAttribute(name,mAllowDeprecatedAttributes);
		if(attribute == null){
			return parsedAttributes.isUnknown(name);
		}else{
			return parsedAttributes.get(attribute) != null;
		}
	}

	/**
	 * This is the state machine that parses the attributes of the control style element passed to
	 * this method.
	 *
	 * @param line
	 * @throws com.mitevik.lib.util.AttributeParseUtil.EqualsSignMissingException
	 * @throws AttributeParseUtil.OpeningQuoteMissingException
	 * @throws AttributeParseUtil.DuplicateAttributeException
	 * @throws AttributeParseUtil.MissingValueException
	 * @throws AttributeParseUtil.ClosingQuoteMissingException
	 */
	public ParsedAttributesBase parseAttributes(String line) throws AttributeParseUtil.EqualsSignMissingException, AttributeParseUtil.OpeningQuoteMissingException, AttributeParseUtil.DuplicateAttributeException, AttributeParseUtil.MissingValueException, AttributeParseUtil.ClosingQuoteMissingException {
		// A null line and an empty line both give an empty attribute set, not an exception.
		int len = line == null? 0 : line.length();
		if (len == 0) return mResolver.initializeAttributes(null);
		ParsedAttributesBase parsedAttributes = mResolver.initializeAttributes(null);
		Phase phase = Phase.LOOK_FOR_NAME;
		// Holds the start index of the current name, and later the index of its opening quote;
		// error details report it as the start index.
		int value = 0;
		String attributeName = null;
		// No whitespace is needed between a closing quote and the next name, so a="1"b="2" parses
		// as two attributes.
		for(int i=0;i<len;i++){
			char c = line.charAt(i);
			switch (phase) {
			case LOOK_FOR_END:
				// The value has no escape, so the first double quote ends it. For a="x y" the
				// value is substring(2, 5), which is x y.
				if(c == '"'){
					// The duplicate check already ran when the name ended, so the name cannot be
					// registered yet.
					assert !isRegistered(parsedAttributes,attributeName);
					registerAttribute(parsedAttributes,attributeName, line.substring(value + 1, i));
					phase = Phase.LOOK_FOR_NAME;
				}
				break;
			case LOOK_FOR_STRING:
				// after the name of the attribute and the equals sign the string value of the
				// attribute has to follow enclosed in double quotes: "
				// Anything else causes  an OpeningQuoteMissingException because
				// the string value is mandatory for attributes that may be set by the user.
				if(!Character.isWhitespace(c)){
					if(c=='"'){
						value = i;
						phase = Phase.LOOK_FOR_END;
					}else{
						throw new AttributeParseUtil.OpeningQuoteMissingException(new AttributeParseUtil.ParseErrorDetails(line,value,i));
					}
				}
				break;
			case LOOK_FOR_EQUALS:
				// LOOK_FOR_EQUALS: a =-sign to separate the attribute name from the attribute value
				// has not yet occured. So look for it. It may only be separated from the attribute
				// name by white space.Everything else is a parsing error causing  EqualsSignMissingException
				if(!Character.isWhitespace(c)){
					if(c == '='){
						phase = Phase.LOOK_FOR_STRING;
					}else{
						throw new AttributeParseUtil.EqualsSignMissingException(new AttributeParseUtil.ParseErrorDetails(line,value,i));
					}
				}
				break;
			case LOOK_FOR_NAME_END:
				// LOOK_FOR_NAME_END: right now the start of the name of the attribute has been found.
				// Look for its end. It is registered as soon as whitespace or an equals sign has been found.
				// A double quote inside the name means that the equals sign is missing.
				if(Character.isWhitespace(c) || c == '='){
					// Names are lowercased, so Width and width count as duplicates and the
					// resolver only sees lowercase names.
					attributeName = line.substring(value,i).toLowerCase();
					// if the parser already knows an attribute with the same name a 'DuplicateAttributeException' is thrown
					// because this is an error
					if(isRegistered(parsedAttributes,attributeName)){
						throw new AttributeParseUtil.DuplicateAttributeException(new AttributeParseUtil.ParseErrorDetails(line,value,i));
					}else{
						if(c == '='){
							phase = Phase.LOOK_FOR_STRING;
						}else{
							phase = Phase.LOOK_FOR_EQUALS;
						}
					}
				}else if(c == '"'){
					throw new AttributeParseUtil.EqualsSignMissingException(new AttributeParseUtil.ParseErrorDetails(line,value,i));
				}
				break;
			default:
				// LOOK_FOR_NAME: it is searched for the beginning of the attribute name.
				// Every character that is no white space may be the first character of an attribute name.
				if(!Character.isWhitespace(c)){
					value = i;
					phase = Phase.LOOK_FOR_NAME_END;
				}
				break;
			}
		}
		// Input may only end between attributes; ending in any other phase throws with the current
		// index set to the line length.
		switch (phase) {
		case LOOK_FOR_NAME_END:
		case LOOK_FOR_EQUALS:
			throw new AttributeParseUtil.EqualsSignMissingException(new AttributeParseUtil.ParseErrorDetails(line,value,len));
		case LOOK_FOR_STRING:
			throw new AttributeParseUtil.MissingValueException(new AttributeParseUtil.ParseErrorDetails(line,value,len));
		case LOOK_FOR_END:
			throw new AttributeParseUtil.ClosingQuoteMissingException(new AttributeParseUtil.ParseErrorDetails(line,value,len));
		default :
			return parsedAttributes;
		}
	}
	/**
	 * While processing the attributes of a control style the following enumeration is used
	 * to keep track of the progress being made in the string representing the attribute list.
	 */
	public enum Phase {
		LOOK_FOR_NAME,
		LOOK_FOR_NAME_END,
		LOOK_FOR_EQUALS,
		LOOK_FOR_STRING,
		LOOK_FOR_END
	}
}
