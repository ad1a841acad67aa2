/*
 * Holds an SSH host certificate as three strings, round-tripped through a host|fingerprint|key
 * line.
 */
package com.sun.vda.service.api;

import java.io.Serializable;
import java.util.StringTokenizer;

public class SshCertificate implements Serializable
{
	
	public String sHost = "";
	public String sFingerprint = "";
	public String sKey = "";
	
	public SshCertificate()
	{
	}	
	
	public SshCertificate(String certBundle)
	{
		StringTokenizer st = new StringTokenizer(certBundle, "|");
		sHost = st.nextToken();
		sFingerprint = st.nextToken();
		sKey = st.nextToken();
		
		// toString writes an empty key as the word empty, because StringTokenizer would drop an
		// empty field; h|fp|empty therefore parses to a key of "".
		if (sKey.equals("empty"))
			sKey = "";		
	}
	
	@Override
	public String toString()
	{
		return sHost + "|" + sFingerprint + "|" + 
				((sKey == null || sKey.length() == 0 ) ? "empty" : sKey);
	}
}
