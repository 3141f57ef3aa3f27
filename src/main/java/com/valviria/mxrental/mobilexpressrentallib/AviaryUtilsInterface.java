/*
 * Declares one callback that takes a single string argument.
 */
package com.valviria.mxrental.mobilexpressrentallib;

public interface AviaryUtilsInterface {
	public void updateMe (String args);
}
