/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the result of a directory operation.
 */
package com.sun.directoryservices.service;

import com.sun.directoryservices.control.DirectoryControls;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A result code (an LDAP result code, 0 for success), result data by key ("result.AUTH_DN",
 * "result.USERSEARCH_DN", "result.LOOKUP", "response.HOST", "response.EXCEPTION"), nested
 * responses by key ("response.CONNCHECK") and a list of part responses (one per host).
 */
public class DirectoryResponse {

    /** Result code of a login search that found no user. */
    public static final int USER_NOT_FOUND = 110;

    private int mCode;
    private DirectoryControls mControls;
    private Hashtable<String, Object> mResultData = new Hashtable<String, Object>();
    private Hashtable<String, DirectoryResponse> mResponses = new Hashtable<String, DirectoryResponse>();
    private List<DirectoryResponse> mAllResponses = new ArrayList<DirectoryResponse>();

    public DirectoryResponse(int code, DirectoryControls controls) throws DirectoryServiceException {
        mCode = code;
        mControls = controls;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isSuccess() {
        return mCode == 0;
    }

    public DirectoryControls getControls() {
        return mControls;
    }

    public Object getResultData(String key) {
        return mResultData.get(key);
    }

    public void setResultData(String key, Object value) {
        mResultData.put(key, value);
    }

    public DirectoryResponse getResponse(String key) {
        return mResponses.get(key);
    }

    public void setResponse(String key, DirectoryResponse response) {
        mResponses.put(key, response);
    }

    public List<DirectoryResponse> getAllResponses() {
        return mAllResponses;
    }

    public void addResponse(DirectoryResponse response) {
        mAllResponses.add(response);
    }
}
