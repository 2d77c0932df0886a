/*
 * Checked exception for a failed decryption that keeps its cause in its own field. getMessage adds
 * that cause's class and message, and printStackTrace prints the cause's trace.
 */
package com.bellevex.ibox.lock;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 解密失败抛出的异常
 */
public class DecryptFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructors and never passed to Throwable, so getCause and the printing
	 * methods read this field instead.
	 */
	protected Throwable cause;

	public DecryptFailureException(String message) {
		super(message);
	}

	public DecryptFailureException(String message, Throwable ex) {
		super(message);
		cause = ex;

	}

	public DecryptFailureException(Throwable ex) {
		cause = ex;
	}

	public Throwable getCause() {
		return cause == this ? null : cause;
	}

	public String getMessage() {
		if (cause == null || cause == this) {
			return super.getMessage();
		} else {
			return super.getMessage()
					+ "\r\n origin  is:\r\n " + cause.getClass().getName()
					+ ":" + cause.getMessage();
		}
	}

	public void printStackTrace(PrintStream ps) {
		if (cause == null || cause == this) {
			super.printStackTrace(ps);
		} else {
			// Prints this exception's line, built from getMessage, then the cause's full trace in
			// place of this exception's own frames.
			ps.println(this);
			cause.printStackTrace(ps);
		}
	}

	public void printStackTrace(PrintWriter pw) {
		if (cause == null || cause == this) {
			super.printStackTrace(pw);
		} else {
			pw.println(this);
			cause.printStackTrace(pw);
		}
	}
}
