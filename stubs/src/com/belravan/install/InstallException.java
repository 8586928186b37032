// Stand-in for the pen's runtime: an install that failed.
package com.belravan.install;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
