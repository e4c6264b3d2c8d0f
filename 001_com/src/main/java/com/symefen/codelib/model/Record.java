/*
 * Plain holder pairing a numeric code with a message text.
 */
package com.symefen.codelib.model;

public class Record {
	public int code;
	public String message;
}
