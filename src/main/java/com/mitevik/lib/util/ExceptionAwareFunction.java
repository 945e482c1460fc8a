/*
 * A Function-style interface whose apply may throw InternalServerException. compose and andThen
 * chain two such functions, and an exception from either step reaches the caller unchanged.
 */
package com.mitevik.lib.util;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Objects;

@FunctionalInterface
public interface ExceptionAwareFunction<T, R> {

	R apply(T t) throws InternalServerException;
	
	default <V> ExceptionAwareFunction<V, R> compose(ExceptionAwareFunction<? super V, ? extends T> before) {
		Objects.requireNonNull(before);
		// before runs first, and its result feeds this function's apply.
		return (V v) -> apply(before.apply(v));
	}

	default <V> ExceptionAwareFunction<T, V> andThen(ExceptionAwareFunction<? super R, ? extends V> after) {
		Objects.requireNonNull(after);
		return (T t) -> after.apply(apply(t));
	}

	static <T> ExceptionAwareFunction<T, T> identity() {
        return t -> t;
    }
	
}
