/*
 * A checked exception whose message is "Mandatory field missing: " followed by the field, for
 * example "Mandatory field missing: title".
 */
package com.calralia.groupware;

/**
 * Thrown when a mandatory field of an object is missing.
 */
public class ComfireMandatoryException extends Exception {

	public ComfireMandatoryException(String field) {
		super(new StringBuffer("Mandatory field missing: ").append(field).toString());
	}
}
