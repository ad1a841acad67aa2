package com.sun.vda.client.ui;

/**
 * Controller defines constants for named user actions. The names are used as
 * action commands for buttons and as keys for key bindings.
 */
public class Controller {
    /**
     * These values must stay unique. BTN_ACTION_CONNECT is both a button command and a key-binding
     * key for the desktop list.
     */
    public static final String BTN_ACTION_OK = "OkAction";
    public static final String BTN_ACTION_CANCEL = "CancelAction";
    public static final String BTN_ACTION_CONNECT = "ConnectAction";
    public static final String BTN_ACTION_LOGOUT = "LogoutAction";
    public static final String BTN_ACTION_PWD_CHANGE = "PwdChangeAction";
    public static final String BTN_ACTION_PWD_CHANGE_CONFIRM = "ConfirmPwdChangeAction";
    public static final String BTN_ACTION_PWD_CHANGE_CANCEL = "CancelPwdChangeAction";
}
