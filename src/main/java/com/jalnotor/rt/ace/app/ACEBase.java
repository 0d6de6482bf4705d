package com.jalnotor.rt.ace.app;

/**
 * This is the base class for all ace classes.  It contains error codes and text.
 * In order to use the ErrorMessenger class you should create your own methods
 * that set the error code and error text.
 */

public abstract class ACEBase {

	private int error_code;

	private String error_text = "";

	/**
	 * This returns a string of the latest error message.
	 * By default this will return an empty string.
	 * 
	 * @return String This is the error text.
	 */
	public String getErrorMsg() {return error_text;}
	
	protected void setErrorMsg(String text) {error_text = text;}

	/**
	 * This returns the error code of the latest event. Not setting
	 * it will return 0.
	 * 
	 * @return int This is the error code.
	 */
			
	public int getErrorCode() {return error_code;}

	protected void setErrorCode(int code) {error_code = code;}

}
