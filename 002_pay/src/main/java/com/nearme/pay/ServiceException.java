/*
 * Checked exception raised when the payment API fails, optionally carrying a cause and a numeric
 * status code.
 */
package com.nearme.pay;

/**
 * NearMePay Exceptions are thrown whenever the NearMePay 
 * API failure. 
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = -2623309261327598087L;
	
	/**
	 * Stays -1 unless a constructor that takes statusCode is used.
	 */
	private int statusCode = -1;
	
	public ServiceException(String s){
		super(s);
	}
	
	public ServiceException(Exception e){
		super(e);
	}
	
	public ServiceException(String s,int statusCode){
		super(s);
		this.statusCode=statusCode;
	}
	
	public ServiceException(String s,Exception e){
		super(s,e);
	}
	
	public ServiceException(String s,Exception e,int statusCode){
		super(s,e);
		this.statusCode=statusCode;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
}
