/*
 * Abstract base for Windows sysprep answer files, created through SysprepFactory from file
 * content, an encryption flag and a target platform. Subclasses supply the content in encrypted,
 * decrypted and extended forms; this base keeps the shared flags and builds the guest command that
 * reports sysprep completion.
 */
package com.sun.vda.service.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public abstract class Sysprep {
	
	protected static final String VB_CONTROL_EXE       = "VBoxControl.exe";
	protected static final String VB_TOOLS_PATH_20     = "%PROGRAMFILES%\\Sun\\xVM VirtualBox Guest Additions\\";
	protected static final String VB_TOOLS_PATH_30     = "%PROGRAMFILES%\\Sun\\VirtualBox Guest Additions\\";
	protected static final String VB_TOOLS_SYSPREP_DONE_ARGS = "guestproperty set /VDA/sysprepFinished true";
	protected static final String SHUTDOWN_COMMAND     = "shutdown -s -f -t 45";
	
	public enum SysprepPlatform {
		VBox_20, VBox_30, HyperV
	}
	
	private SysprepPlatform mTargetPlatform = null;
	
	/**
	 * Stays true until a subclass calls setEncrypted.
	 */
	private boolean mIsEncrypted = true;

	protected void setEncrypted(boolean flag) { mIsEncrypted = flag; }
	
	protected boolean isEncrypted() { return mIsEncrypted; }
	
	protected void setTargetPlatform(SysprepPlatform targetPlatform) {
		mTargetPlatform = targetPlatform;
	}
	
	protected SysprepPlatform getTargetPlatform() {
		return mTargetPlatform;
	}
	
	/**
	 * The target platform must be set first. VBox_30 yields %PROGRAMFILES%\Sun\VirtualBox Guest
	 * Additions\VBoxControl.exe guestproperty set /VDA/sysprepFinished true; HyperV adds no path
	 * prefix, leaving the bare executable name.
	 */
	protected String getVBoxControlCommand() {
		StringBuilder command = new StringBuilder();
		
		if (getTargetPlatform().equals(SysprepPlatform.VBox_20)) {
			command.append(VB_TOOLS_PATH_20);
		} else if (getTargetPlatform().equals(SysprepPlatform.VBox_30)) {
			command.append(VB_TOOLS_PATH_30);
		}
		command.append(VB_CONTROL_EXE);
		command.append(" ");
		command.append(VB_TOOLS_SYSPREP_DONE_ARGS);
		
		return command.toString();
	}
	
	public abstract boolean isWindowsXP();
	
	public abstract String getDomainName();
	
	public abstract void setComputerName(String name);
	
	public abstract String getSysprepFileName();
	
	public abstract String getEncryptedContent() throws ServiceException;
	
	public abstract String getDecryptedContent() throws ServiceException;
	
	public abstract String getDecryptedContentWithExtras() throws ServiceException;
	
	/**
	 * Manual check: loads /tmp/sysprep.inf as encrypted VBox_20 content, sets a computer name,
	 * then prints the expanded content and the domain.
	 */
	public static void main(String[] args) {
		try {
			Sysprep sprep = SysprepFactory.loadSysprep(
						getFileContent("/tmp/sysprep.inf"), true, SysprepPlatform.VBox_20);
			sprep.setComputerName("pool-00");
			System.out.println(sprep.getDecryptedContentWithExtras());
			System.out.println("Domain: " + sprep.getDomainName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the file line by line and ends every line with \n, whatever the original line endings
	 * were.
	 */
	private static String getFileContent(String fileName) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
		StringBuilder builder = new StringBuilder();
		String line = null;
		
		while ((line = reader.readLine()) != null) {
			builder.append(line);
			builder.append("\n");
		}
		
		return builder.toString();
	}
}
