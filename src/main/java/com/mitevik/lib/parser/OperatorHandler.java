package com.mitevik.lib.parser;

public class OperatorHandler implements SequenceHandler {

	@Override
	public int handle(CharSequence input, int index, FormulaTree tree) throws ParseException {
		char character=input.charAt(index);
		Operator op=Operator.getByText(character);
		if(op!=null){
			switch(op){
				case MINUS: {
					tree.addMinusSignNode(index, index+1);
					return index+1;
				}
				case SEPARATOR: {
					 //separation sign is allowed only in argument tree, because it is run-time separator 
					if(character != ',' || !tree.ismFunctionArgumentTree()){
						break;
					}
					//when in argument - treat as special case to separate tree nodes 
					tree.addOperatorNode(op, index, index+1);
					return index+1;
				}
				case LESS: { //for cases <> and <=
					Operator compoundOperator;
					// The length check keeps subSequence(index, index+2) inside the input. "<>"
					// becomes NOT_EQUAL and "<=" becomes LESS_EQUAL, while "<5" yields null and
					// falls back to LESS.
					if (index != input.length() - 1 && (compoundOperator = Operator.getByText(input.subSequence(index, index + 2))) != null) { // check two-character operators
						tree.addOperatorNode(compoundOperator, index, index + 2);
						return index+2;
					}
					tree.addOperatorNode(op, index, index+1);
					return index+1;
				}
				case GREATER: { // for case >=
					Operator compoundOperator1;
					// Only ">=" combines; '>' followed by any other character stays GREATER and
					// consumes one character.
					if (index != input.length() - 1 && (compoundOperator1 = Operator.getByText(input.subSequence(index, index + 2))) != null) { // check two-character operators
						tree.addOperatorNode(compoundOperator1, index, index + 2);
						return index+2;
					}
					tree.addOperatorNode(op, index, index+1);
					return index+1;
				}
				default: {
					tree.addOperatorNode(op, index, index+1);
					return index+1;
				}
			}
		} else {
			//check for word operators and ^=, case-insensitive
			char charLowered=Character.toLowerCase(character);
			// Each word check first requires enough characters left so charAt stays in range. A
			// trailing "no" is therefore not consumed.
			if(charLowered=='n' && input.length()>index+2){ //check for "not"
				char char2=Character.toLowerCase(input.charAt(index+1));
				char char3=Character.toLowerCase(input.charAt(index+2));
				if(char2=='o' && char3=='t'){
					tree.addNotNode(index, index+3);
					return index+3;
				}
			} else if(charLowered=='a' && input.length()>index+2){ //check for "and"				
				char char2=Character.toLowerCase(input.charAt(index+1));
				char char3=Character.toLowerCase(input.charAt(index+2));
				if(char2=='n' && char3=='d'){
					tree.addOperatorNode(Operator.AND, index, index+3);
					return index+3;
				}
			} else if(charLowered=='o' && input.length()>index+1){ //check for "or"				
				char char2=Character.toLowerCase(input.charAt(index+1));
				if(char2=='r'){
					tree.addOperatorNode(Operator.OR, index, index+2);
					return index+2;
				}
			} else if(charLowered=='^' && input.length()>index+1){ //check for ^=
				char char2=Character.toLowerCase(input.charAt(index+1));
				if(char2=='='){
					tree.addOperatorNode(Operator.NOT_EQUAL, index, index+2);
					return index+2;
				}
			} 
		}
		return index;
	}

}
