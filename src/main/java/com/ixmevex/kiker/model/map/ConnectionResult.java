/*
 * Holds only a public integer error code and nothing else.
 */
package com.ixmevex.kiker.model.map;

public class ConnectionResult {
	    public int errorCode;
}
