/*
 * Immutable serializable authentication request carrying a key, signed data with its signature,
 * and a checkPro flag.
 */
package com.zallevia.mpclient;

import java.io.Serializable;

public class AuthReqPkg implements Serializable{
	private static final long serialVersionUID = 3510295196753533044L;
	
	public final String authKey;
	public final String signedData;
	public final String signature;
	public final boolean checkPro;
	
	/**
	 * The parameter order (authKey, checkPro, signedData, signature) differs from the field order.
	 */
	public AuthReqPkg(String authKey, boolean checkPro, String signedData, String signature) {
		this.authKey = authKey;
		this.signedData = signedData;
		this.signature = signature;
		this.checkPro = checkPro;
	}
}
