// Stand-in for the platform's exception helpers (com.garnolor.dqc.commons.util.ExceptionUtil).
package com.garnolor.dqc.commons.util;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

	/** The stack trace as printed by printStackTrace, causes included. */
	public static String collectStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	/** The message of t, or its class name when it has none. */
	public static String getExceptionMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}

	/**
	 * The exception inside wrappers that only carry another one (WrappingRuntimeException,
	 * InvocationTargetException, UndeclaredThrowableException, ExecutionException); null gives null.
	 */
	public static Throwable unwrapException(Throwable t) {
		while ((t instanceof WrappingRuntimeException || t instanceof InvocationTargetException
				|| t instanceof UndeclaredThrowableException || t instanceof ExecutionException) && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
