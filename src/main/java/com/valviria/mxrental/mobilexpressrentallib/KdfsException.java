/*
 * Checked exception that KdfsHttpClient throws for setup failures and non-200 HTTP responses. It
 * carries a message, a cause, or both.
 */
package com.valviria.mxrental.mobilexpressrentallib;

public class KdfsException extends Exception {
    private static final long serialVersionUID = 1L;

    public KdfsException(String msg) {
        super(msg);
    }

    public KdfsException(Throwable t) {
        super(t);
    }

    public KdfsException(String msg, Throwable t) {
        super(msg,t);
    }
}
