package com.mitevik.lib.util;

/**
 * Exception thrown when creating instance of Singleton class but it's instance
 * already exists.
 */
public class SingletonException extends Exception {
	
	/**
	 * The message is left null.
	 */
	public SingletonException() {
		super();
	}
	public SingletonException(String msg) {
		super(msg);
	}
}
