package com.mitevik.lib.util;

@FunctionalInterface
public interface ExceptionAwareFilter<E>{

	/**
	 * индитифицировано или нет
	 * необходимо для условного пропуска одних по отношению к другим
	 */
	public boolean isAllowed(E object) throws ExceptionAwareFilter.UnableToFilterElementException;
	
	/**
	 * The cause is kept, so callers can reach the original exception through getCause().
	 */
	static public class UnableToFilterElementException extends Exception {

		public UnableToFilterElementException(Exception cause) {
			super(cause);
		}
		
	}
}
