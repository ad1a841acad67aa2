/*
 * Answers JSch's callbacks for one SSH connection from stored settings: it offers the password,
 * declines passphrase prompts and ignores messages. Host-key questions go through promptYesNo,
 * which pins the fingerprint in the held certificate on first sight and refuses later mismatches.
 * Callers read that possibly new or filled certificate back through getSshCertificate.
 */
package com.sun.vda.service.vbox;

import com.jcraft.jsch.UserInfo;
import com.sun.vda.service.api.SshCertificate;

/**
 * Represents authorization data used with JCraft JSch
 */
public class SshAuthData implements UserInfo {
	
	private boolean mbAcceptHost;
	private String msPassword;
	private SshCertificate mSshCertificate;
		
	public SshAuthData(final String password,
			final SshCertificate rsaCertificate, final boolean bAccept) {
		this.mbAcceptHost = bAccept;
		this.msPassword = password;
		this.mSshCertificate = rsaCertificate;
	}

	public SshCertificate getSshCertificate() {
		return this.mSshCertificate;
	}
	
	public boolean promptPassword(String message) {
		return true;
	}

	public String getPassword() {
		return this.msPassword;
	}

	public boolean promptPassphrase(String message) {
		return false;
	}

	public String getPassphrase() {
		return null;
	}

	public void showMessage(String message) {
	}

	public boolean promptYesNo(String message) {
		/* Check if the host key has changed */
		if (message.contains("REMOTE HOST IDENTIFICATION HAS CHANGED")) {
			// A changed host key is always refused, whatever the accept flag says.
			return false;
		}
		
		/* Check if host authenticity can't be established */
		if (message.contains("fingerprint is ")) {
			String sFP = "fingerprint is ";
			int nStart = (message.indexOf(sFP) + sFP.length());
			int nEnd = message.indexOf(".", nStart);
			
			// The fingerprint runs from just after "fingerprint is " up to the next period.
			String sFingerPrint = message.substring(nStart, nEnd);
			
			/* Retrieve IP */
			String sHost = "host '";
			int nHostStart = (message.indexOf(sHost) + sHost.length());
			int nHostEnd = message.indexOf("'", nHostStart);
			
			String sIP = message.substring(nHostStart, nHostEnd);
			
			/* If authenticity hasn't been established */
			if (this.mSshCertificate == null) {
				this.mSshCertificate = new SshCertificate();
			}
			// An absent or empty fingerprint counts as unknown, so this host's values are
			// recorded.
			if (this.mSshCertificate.sFingerprint == null || this.mSshCertificate.sFingerprint.length() == 0) { 
					this.mSshCertificate.sHost = sIP;
					this.mSshCertificate.sFingerprint = sFingerPrint;
			}
			/* Otherwise, make sure authenticity is maintained */
			else {
				if (!this.mSshCertificate.sFingerprint.equals(sFingerPrint)) {
					return false;
				}
			}
		}
		
		
		// Reached only without a fingerprint mismatch; messages lacking a fingerprint depend on
		// this flag alone.
		return this.mbAcceptHost;
	}

}
