package com.sun.vda.service.vbox;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class for storing result/info from JCraft SSH Connections.
 *
 */
public class SshCommandResult {

	private Collection<String> mResultText;
	private Collection<String> mErrorText;
	private int mnResultCode;
	
	/**
     * Creates a new <code>SshCommandResult</code>
     * @param resultFeed standard output stream
     * @param resultCode return value
     * @param errorFeed error output stream
     */
	public SshCommandResult(final Collection<String> resultFeed,
			final int resultCode, final Collection<String> errorFeed) {
		// Collections are kept as passed, not copied. toString iterates both, so a null collection
		// throws NullPointerException there.
		this.mResultText = resultFeed;
		this.mErrorText = errorFeed;
		this.mnResultCode = resultCode;
	}
	
	/**
     * Get the contents from the standard output stream
     * @return collection of strings
     */
	public Collection<String> getOutput() {
		return this.mResultText;
	}
	
	/**
     * Get the contents from the error output stream
     * @return collection of strings
     */
	public Collection<String> getError() {
		return this.mErrorText;
	}
	
	/**
     * Get the result code for the command
     * @return the return value
     */
	public int getExitCode() {
		return this.mnResultCode;
	}
	
    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	
    	// Labelled "Error code" but holds the exit code. Each output and error line follows on its
    	// own line with its own prefix.
    	sb.append("Error code: " + this.getExitCode());
    	
    	Iterator<String> itOut = this.getOutput().iterator();
    	while(itOut.hasNext()) {
    		sb.append("\n");
    		sb.append("Output: " + itOut.next());
    	}
    	
    	Iterator<String> itError = this.getError().iterator();
    	while(itError.hasNext()) {
    		sb.append("\n");
    		sb.append("Error: " + itError.next());
    	}
    	
    	return sb.toString();
    }
}
