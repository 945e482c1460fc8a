package com.mitevik.lib.util;

/**
 * Исключение на случай, когда отлавливаемое исключение завёрнуто во время исполнения.
 */
public class ZXRuntimeWrapperException extends RuntimeException {

	/**
	 * Ссылка на исключение "обёртываемое"
	 */
	public final Throwable mThrowable;

	/** Конструктор */
	public ZXRuntimeWrapperException(Throwable th) {
		// The wrapped throwable is kept only in mThrowable and is not passed on as the cause.
		mThrowable = th;
	}

	/** Конструктор */
	public ZXRuntimeWrapperException(String message, Throwable th) {

		super(message);

		mThrowable = th;
	}
}
