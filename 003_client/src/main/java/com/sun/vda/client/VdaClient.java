/*
 * Runs a desktop-login client in one Swing frame: it stores the parsed options in the shared
 * Context, builds the dialog pages, then shows the login page, lists desktops, or starts a desktop
 * directly. Calls to the server that follow a button press run in SwingWorker subclasses that
 * fetch desktops, start a desktop or change a password, and their finished callbacks switch pages.
 * Their failures go through ExceptionHandler on the event thread into handleException, which picks
 * the page and the alert. A started desktop's data is printed as key:value lines and the process
 * exits with 0; cancel, logout and unknown commands exit with 1.
 */
package com.sun.vda.client;

import com.sun.vda.client.model.ChangePassword;
import com.sun.vda.client.model.ClientException;
import com.sun.vda.client.model.Context;
import com.sun.vda.client.model.Desktop;
import com.sun.vda.client.model.GetInfo;
import com.sun.vda.client.model.Options;
import com.sun.vda.client.model.QueryDesktops;
import com.sun.vda.client.model.StartDesktop;
import com.sun.vda.client.ui.Alert;
import com.sun.vda.client.ui.DesktopSelection;
import com.sun.vda.client.ui.Dialog;
import com.sun.vda.client.ui.DialogContent;
import com.sun.vda.client.ui.Frame;
import com.sun.vda.client.ui.I18N;
import com.sun.vda.client.ui.LoginForm;
import com.sun.vda.client.ui.PwdChangeForm;
import com.sun.vda.client.ui.ThemeDefaults;
import com.sun.vda.client.ui.WaitPanel;
import com.sun.vda.client.util.SwingWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class VdaClient {

    
    /** Singleton instance */
    private static VdaClient mController;
    
    /**
     * Desktop count from the last query; getResponseString reports reload as true only when it is
     * above one.
     */
    private int mNumDesktops = 0;
    /**
     * Set when a worker is started; the cancel and logout actions interrupt whichever of these are
     * non-null, and finished clears the fetcher and starter.
     */
    private DesktopFetcher mFetcher;
    private DesktopStarter mStarter;
    private PasswordChanger mPwdChanger;
    
    /**
     * The same Context that Response reads through Context.getCurrent(), so credentials stored
     * here end up in the printed result.
     */
    private Context mCtx = Context.getCurrent();
    private Frame mFrame;
    private Dialog mDialog;
    private WaitPanel mWaitPanel;
    private LoginForm mLoginPanel;
    private PwdChangeForm mPwdChangePanel;
    private DesktopSelection mSelectorPanel;
    
    /** Creates a new instance of VdaClient */
    public VdaClient(Options options) {
        
        // Options must be in the Context and the panels must exist before init runs, because init
        // reads both.
        mCtx.setOptions(options);
        
        loadUi();
        init();
    }

    private void init() {
        try {
            // The user name from the options is used only when the Context does not already hold
            // one.
            if (mCtx.getUserName() == null) {
                String name = mCtx.getOptions().getUserName();
                if (name != null) {
                    mCtx.setUserName(name);
                }
            }
            // If the user name or the password is missing or empty, the server configuration is
            // fetched and the page is chosen from it; otherwise the desktops are fetched at once
            // in the background.
            if ((mCtx.getUserName() == null || mCtx.getUserName().length() <= 0) || 
                (mCtx.getPassword() == null || mCtx.getPassword().length <= 0)) {

                // The keys read from this map are UserName, Authentication and DomainList; any
                // that are absent leave the defaults below in place.
                Map<String, String> config = new GetInfo().execute();

                if (config.containsKey("UserName")) {
                    mCtx.setUserName(config.get("UserName"));
                }

                // The password field starts visible, so it stays shown unless the option is off
                // and the server sends Authentication as "false".
                boolean showPwd = true;
                if (mCtx.getOptions().showPasswordField()) {
                    showPwd = true;
                }
                else if (config.containsKey("Authentication")) {
                    showPwd = Boolean.parseBoolean(config.get("Authentication"));
                }
                mLoginPanel.setPasswordFieldVisible(showPwd);

                // A domain list from the options wins over the server's; both are comma-separated,
                // so "A,B" becomes two entries.
                String[] domains = null;
                if (mCtx.getOptions().getDomainList() != null) {
                    domains = mCtx.getOptions().getDomainList().split(",");
                }
                else if (config.containsKey("DomainList")) {
                    domains = config.get("DomainList").split(",");
                }

                if (domains != null && domains.length >= 1) {
                    mLoginPanel.setDomains(domains);

                    // The default domain is applied only when a domain list was set.
                    String defaultDomain = mCtx.getOptions().getDefaultDomain();
                    if (defaultDomain != null) {
                        mLoginPanel.setDefaultDomain(defaultDomain);
                    }
                }

                if (mCtx.getOptions().hideDomainField()) {
                    mLoginPanel.setDomainFieldVisible(false);
                }
                if (mCtx.getOptions().hideUsernameField()) {
                    mLoginPanel.setUsernameFieldVisible(false);
                }

                // The login page is needed when a password is asked for, or when isDtu accepts the
                // token id and the username field is not hidden; otherwise desktops are queried
                // right away on this thread.
                if (showPwd || (isDtu(mCtx.getTokenID()) && !mCtx.getOptions().hideUsernameField())) {
                    if (mCtx.getUserName() != null) {
                        mLoginPanel.setUsername(mCtx.getUserName());
                    }
                    showLoginPanel();
                }
                else {
                    List<Desktop> desktops = new QueryDesktops().execute();

                    mNumDesktops = desktops.size();

                    // Zero desktops give an info alert with Connect disabled, one is started
                    // without asking, and more are offered for selection.
                    if (desktops.size() == 0) {
                        /* Alert user that no desktops have been assigned */
                        mSelectorPanel.setAlert(
                            Alert.Level.INFO, I18N.get("error_no_desktop"));
                        mSelectorPanel.setConnectBtnEnabled(false);
                        showSelectorPanel();
                    }
                    else if (desktops.size() == 1) {
                        /* Connect automatically */
                        showWaitPanel();
                        Map<String, String> data = 
                            new StartDesktop().execute(desktops.get(0));

                        String response = getResponseString(data);
                        // The response text goes to standard output before the process ends with
                        // status 0.
                        System.out.println(response);
                        System.exit(0);
                    }
                    else {
                        /* Allow user to select from a list of desktops */
                        mSelectorPanel.setDesktops(desktops);                        
                        showSelectorPanel();
                    }
                }
            }
            else {
                /* Credentials already known: fetch desktops directly */
                showWaitPanel();
                mFetcher = new DesktopFetcher();
                mFetcher.start();
            }
        }
        catch (ClientException ce) {
            // With no message code, the default branch of handleException shows the exception's
            // own message on the selection page.
            handleException(ce, mSelectorPanel, null);
        }
    }
    
    public Frame getFrame() {
        return mFrame;
    }
    
    /**
     * The theme is initialised before any component is made; each page gets its own
     * ButtonActionListener, and all of them dispatch on the same action command strings.
     */
    private void loadUi() {
        
        ThemeDefaults.init();
        
        mFrame = new Frame();
        mDialog = mFrame.getDialog();        

        mDialog.addActionListener(new ButtonActionListener());
        
        /* Login page */
        mLoginPanel = mDialog.getLoginForm();
        mLoginPanel.addActionListener(new ButtonActionListener());
        
        /* Password change page */
        mPwdChangePanel = mDialog.getPwdChangeForm();
        mPwdChangePanel.addActionListener(new ButtonActionListener());
        
        /* Desktop selection page */
        mSelectorPanel = mDialog.getDesktopSelection();
        mSelectorPanel.addActionListener(new ButtonActionListener());
        
        /* Wait panel */
        mWaitPanel = mDialog.getWaitPanel();
        mWaitPanel.addActionListener(new ButtonActionListener());        
    }
    
    private String getResponseString(Map<String, String> data) {
        // For example, three desktops give reload:true and a serialized context line, while a
        // single desktop gives reload:false.
        return new Response(data, (mNumDesktops > 1)).toString();
    }
    
    
    /**
     * Maps a panel to its show method by equality; null, the wait panel or any other panel leaves
     * the view unchanged.
     */
    private void showPanel(DialogContent panel) {
        if (panel != null) {
            if (panel.equals(mSelectorPanel)) {
                showSelectorPanel();
            }
            else if (panel.equals(mPwdChangePanel)) {
                showPwdChangePanel();
            }
            else if (panel.equals(mLoginPanel)) {
                showLoginPanel();
            }
        }        
    }
    
    private void showSelectorPanel() {
        // Re-enables the password-change button that showPwdChangePanel disables; it is shown only
        // when a password is held.
        mDialog.setPwdChangeBtnEnabled(true);
        if (mCtx.getPassword() != null) {

            /* Password change is only allowed for password-based authentication */
            mDialog.setPwdChangeBtnVisible(true);
        }
        else {
            mDialog.setPwdChangeBtnVisible(false);
        }
        
        String username = mCtx.getUserName();
        
        if (username != null) {
            mSelectorPanel.setUsername(username);
            // The help key depends on whether a user name is known.
            mSelectorPanel.setHelpKey("selection_page_help");
        }
        else {
            mSelectorPanel.setHelpKey("selection_page_help2");
        }
        
        long timeout = mCtx.getOptions().getSessionTimeout();
        
        // A zero timeout turns the session timer off; the refresh timer below is started on every
        // call.
        if (timeout != 0 && mCtx.getPassword() != null) {

            /* Only use session timer for password-based authentication */
            mSelectorPanel.startTimeoutTimer(timeout);
        }
        
        mSelectorPanel.startRefreshTimer();
        mDialog.showSelectorPanel();
        mFrame.setVisible(true);
    }
    
    private void showLoginPanel() {
        // The desktop list is cleared and the timers stopped so that no old list or timeout
        // carries over to a new login.
        mSelectorPanel.clearDesktops();
        mSelectorPanel.stopTimers();
        mDialog.setPwdChangeBtnVisible(false);
        mDialog.showLoginPanel();
        mFrame.setVisible(true);
    }
    
    private void showWaitPanel() {
        mSelectorPanel.stopTimers();
        mDialog.setPwdChangeBtnVisible(false);
        mDialog.showWaitPanel();
        mFrame.setVisible(true);
    }
    
    private void showPwdChangePanel() {
        mSelectorPanel.stopTimers();
        
        String username = mCtx.getUserName();
        if (username != null) {
            mPwdChangePanel.setUsername(username);
        }
        // Disabled while this page is open; the button is enabled again by showSelectorPanel or
        // after a successful change.
        mDialog.setPwdChangeBtnEnabled(false);
        mDialog.setPwdChangeBtnVisible(true);
        mDialog.showPwdChangePanel();
        mFrame.setVisible(true);
    }
        
    private boolean isDtu(String tokenID) {
        boolean dtu = false;
        // For example, "pseudo.x1" gives true, while null or any other prefix gives false.
        if (tokenID != null && tokenID.startsWith("pseudo.")) {
            dtu = true;
        }
        return dtu;
    }
    
    /**
     * Builds the result as one "key:value" line per known value.
     */
    public class Response {

        private static final String RESULT_USER = "user";
        private static final String RESULT_PASSWORD = "password";
        private static final String RESULT_DOMAIN = "domain";
        private static final String RESULT_DESKTOP = "desktop";
        private static final String RESULT_ID = "id";
        private static final String RESULT_RDPCONFIG = "rdpConfig";
        private static final String RESULT_CARD_REMOVED_ACTION_TIMEOUT = "cardRemovedActionTimeout";
        private static final String RESULT_CONTEXT = "context";
        private static final String RESULT_RELOAD = "reload";
        
        private static final String SEPARATOR = ":";
        private static final String LINE_END = "\n";

        private StringBuilder mBuffer;
        
        public Response(Map<String, String> data, boolean reload) {
            
            Context ctx = Context.getCurrent();
            mBuffer = new StringBuilder();

            // The first four values come from the server's start data and the credentials come
            // from the Context; with desktop "d1", id "7", user "u1" and no password or domain,
            // the text is "desktop:d1\nid:7\nuser:u1\nreload:false\n".
            append(RESULT_DESKTOP, data.get(RESULT_DESKTOP));
            append(RESULT_ID, data.get(RESULT_ID));
            append(RESULT_RDPCONFIG, data.get(RESULT_RDPCONFIG));
            append(RESULT_CARD_REMOVED_ACTION_TIMEOUT, data.get(RESULT_CARD_REMOVED_ACTION_TIMEOUT));
            append(RESULT_USER, ctx.getUserName());
            append(RESULT_PASSWORD, ctx.getPassword());
            append(RESULT_DOMAIN, ctx.getDomain());
            append(RESULT_RELOAD, reload ? "true" : "false");

            // If serialization fails, only a message goes to standard error and the output is
            // still produced, without the context line.
            if (reload) {
                try {
                    append(RESULT_CONTEXT, ctx.serializeContext());
                }
                catch (IOException ex) {
                    System.err.println("Could not serialize context: " + ex.getMessage());
                }                
            }
        }
        
        public Response append(String var, String value) {
            // A null key or a null or empty value adds no line, so keys missing from the server
            // data are left out; returning this allows chained calls.
            if (var != null && value != null && value.length() > 0) {
                mBuffer.append(var);
                mBuffer.append(SEPARATOR);
                mBuffer.append(value);
                mBuffer.append(LINE_END);
            }
            return this;
        }
        
        public Response append(String var, char[] value) {
            // An empty array becomes an empty string, which the String overload skips.
            if (value != null) {
                return append(var, new String(value));
            }
            else {
                return this;
            }
        }
        
        public String toString() {
            return mBuffer.toString();
        }
    }
    
    class DesktopFetcher extends SwingWorker {
        
        /**
         * Does the blocking query and returns the list for finished; on failure it returns null.
         */
        public Object construct() {            
            List<Desktop> desktops = null;
            try {
                // The login button stays disabled until handleException or DesktopStarter.finished
                // enables it again.
                mLoginPanel.setLoginBtnEnabled(false);
                desktops = new QueryDesktops().execute();
                mNumDesktops = desktops.size();
            }
            catch (ClientException ce) {
                /* Handle exception on AWT thread */
                SwingUtilities.invokeLater(new ExceptionHandler(ce, mLoginPanel, "error_no_desktop"));
            }            
            return desktops;
        }
        
        public void finished() {
            // Cleared first so that a later cancel does not interrupt a worker that has already
            // completed.
            mFetcher = null;
            // get returns the value from construct; null means the query failed and was already
            // handed to the handler.
            List<Desktop> desktops = (List<Desktop>)get();
            if (desktops != null) {
                if (desktops.size() == 0) {
                    /* Alert user that no desktops have been assigned */
                    mSelectorPanel.setAlert(
                        Alert.Level.INFO, I18N.get("error_no_desktop"));
                    mSelectorPanel.setConnectBtnEnabled(false);
                    showSelectorPanel();
                }
                else if (desktops.size() > 1) {
                    mSelectorPanel.setDesktops(desktops);                
                    showSelectorPanel();
                }
                else {
                    // Exactly one desktop is started at once without showing the selection page.
                    showWaitPanel();            
                    Desktop desktop = desktops.get(0);

                    mStarter = new DesktopStarter(desktop);
                    mStarter.start();
                }
            }
        }
    }
    
    
    class DesktopStarter extends SwingWorker {

        private Desktop mDesktop;

        public DesktopStarter(Desktop desktop) {
            mDesktop = desktop;
        }

        /**
         * Returns the start data, or null after posting the failure to the event thread.
         */
        public Object construct() {
            Map<String, String> data = null;
            try {
                data = new StartDesktop().execute(mDesktop);
            }
            catch (ClientException ce) {
                /* Handle exception on AWT thread */
                SwingUtilities.invokeLater(new ExceptionHandler(ce, mSelectorPanel, I18N.get("error_empty_pool", mDesktop.getPool())));
            }
            return data;
        }

        public void finished() {
            // The buttons are enabled again whether or not the start succeeded.
            mLoginPanel.setLoginBtnEnabled(true);
            mSelectorPanel.setConnectBtnEnabled(true);
            mStarter = null;
            // Thread.interrupted also clears the interrupt status; only if it was not set is the
            // response printed and the process ended with status 0.
            if (!Thread.interrupted()) {
                Map<String, String> data = (Map<String, String>)get();
                if (data != null) {
                    String response = getResponseString(data);
                    System.out.println(response);
                    System.exit(0);
                }
            }
        }        
    }
    
    
    class PasswordChanger extends SwingWorker {

        /**
         * Compares the new and confirmed passwords by content with Arrays.equals; a mismatch shows
         * a warning, clears the form, enables Confirm again and returns null, so finished does
         * nothing.
         */
        public Object construct() {
            Map<String, String> status = null;
            try {
                
                if (!Arrays.equals(mPwdChangePanel.getNewPassword(),
                    mPwdChangePanel.getConfirmPassword())) {
                    
                    mPwdChangePanel.setAlert(Alert.Level.WARNING,
                        I18N.get("pwdchange_mismatch"));
                 
                    mPwdChangePanel.clear();
                    mPwdChangePanel.setConfirmBtnEnabled(true);
                    showPwdChangePanel();                    
                }
                else {
                    // Only sent when both entries match; the returned status map is checked in
                    // finished.
                    status = new ChangePassword().execute(
                        mPwdChangePanel.getOldPassword(), 
                        mPwdChangePanel.getNewPassword());
                }
                
            }
            catch (ClientException ce) {
                /* Handle exception on AWT thread */
                SwingUtilities.invokeLater(
                    new ExceptionHandler(ce, mPwdChangePanel, "pwdchange_notallowed"));                
            }
            return status;
        }
        
        public void finished() {
            // Success requires the pwdchangeStatus entry to equal "pwdchangeOK"; the new password
            // is then stored in the Context so that a later Response carries it.
            Map<String, String> status = (Map<String, String>)get();
            if (status != null && 
                status.get("pwdchangeStatus").equals("pwdchangeOK")) {
                
                mCtx.setPassword(mPwdChangePanel.getNewPassword());
                mSelectorPanel.setAlert(Alert.Level.INFO, 
                    I18N.get("pwdchange_success"));
                mDialog.setPwdChangeBtnEnabled(true);
                showSelectorPanel();
            }
        }
    }
    
    
    /**
     * Holds the arguments for handleException so that it can be run later through invokeLater.
     */
    public class ExceptionHandler implements Runnable {

        private ClientException mException;
        private DialogContent mDefaultPanel;
        private String mDefaultMsgCode;

        public ExceptionHandler(ClientException e, DialogContent panel, 
            String msgCode) {

            mException = e;
            mDefaultPanel = panel;
            mDefaultMsgCode = msgCode;
        }

        public void run() {
            handleException(mException, mDefaultPanel, mDefaultMsgCode);
        }
    }
    
    
    /**
     * Lets other code build the same deferred handler.
     */
    public ExceptionHandler getExceptionHandler(ClientException e, 
        DialogContent panel, String msgCode) {
        return new ExceptionHandler(e, panel, msgCode);
    }
    
    /* Shows the alert for a client exception on the matching panel */
    public void handleException(ClientException ce, DialogContent panel, 
        String msgCode) {
        
        // Every error is shown at ERROR level; the exit code chooses the page, and the supplied
        // panel and message code are used only in the default branch.
        String message = ce.getMessage();
        Alert.Level alert = Alert.Level.ERROR;
        
        /* Always reset these components first */
        mLoginPanel.clearPassword();
        mLoginPanel.setLoginBtnEnabled(true);
        
        mPwdChangePanel.clear();
        mPwdChangePanel.setConfirmBtnEnabled(true);        
                        
        switch (ce.getExitCode()) {
            case AUTHENTICATION_FAILED:
                /* Bad username or password */
                panel = mLoginPanel;
                break;
                
            case PASSWORD_EXPIRED:
                panel = mLoginPanel;
                
                /* Forget cached password and force user to log in again */
                mCtx.setPassword(null);
                break;

            case PASSWORD_CHANGE_REQUIRED:
                /* User must change their password before continuing */
                
                /* This is a special case where no alert message is required */
                message = null;
                
                mPwdChangePanel.setHelpKey("pwdchange_expired_page_help"); 
                panel = mPwdChangePanel;
                break;

            case NO_DESKTOPS_ASSIGNED:
                /* Alert user that no desktops have been assigned */
                panel = mSelectorPanel;

                break;
                
            default:
                /* Use the message code supplied as a parameter (if any) */
                if (msgCode != null) {
                    // Without a code, the exception's own message is kept.
                    message = I18N.get(msgCode);
                }
        }

        if (message != null) {
            panel.setAlert(alert, message);
        }
        // The page is shown through showPanel, so a panel it does not recognise is not shown.
        showPanel(panel);
    }
    
    /**
     * mController is set only after the constructor returns, so getInstance yields null while init
     * is still running.
     */
    public static void main(String[] args) {
        
        Options options = new Options();
        try {
            options.parseArgs(args);
            mController = new VdaClient(options);
        }
        catch (ClientException mue) {
            /* Display error message and usage syntax on command-line */
            System.out.print("Error: " + mue.getMessage());
            System.out.println(" Usage: java -jar vdaclient.jar\n");
            System.exit(1);
        }
    }
    
    public static VdaClient getInstance() {
        return mController;
    }
    
    
    class ButtonActionListener implements ActionListener {

        /**
         * Dispatches on the action command; any command not listed ends the process with status 1.
         */
        public void actionPerformed(ActionEvent evt) {

            String action = evt.getActionCommand();

            /* Reset any alert messages which may already have been displayed */
            mLoginPanel.resetAlert();
            mSelectorPanel.resetAlert();
            mPwdChangePanel.resetAlert();
            
            if (action.equals("OkAction")) {
                mLoginPanel.setLoginBtnEnabled(false);
                // The entered credentials are stored in the Context before the fetch starts, which
                // is where Response later reads them.
                mCtx.setUserName(mLoginPanel.getUsername());
                mCtx.setPassword(mLoginPanel.getPassword());
                mCtx.setDomain(mLoginPanel.getDomain());
                showWaitPanel();
                mFetcher = new DesktopFetcher();
                mFetcher.start();
            }
            else if (action.equals("CancelAction")) {
                               
                /* Forcibly stop any threads */
                if (mFetcher != null) {
                    mFetcher.interrupt();
                }
                if (mStarter != null) {
                    mStarter.interrupt();
                }
                if (mPwdChanger != null) {
                    mPwdChanger.interrupt();
                }                
                System.exit(1);
            }
            else if (action.equals("ConnectAction")) {
                /* Disable the Connect button to stop multiple clicks */
                mSelectorPanel.setConnectBtnEnabled(false);
                // The timers are stopped so that no refresh or timeout fires while the desktop
                // starts.
                mSelectorPanel.stopTimers();
                
                Desktop desktop = mSelectorPanel.getSelectedDesktop();
                if (desktop != null) {
                    showWaitPanel();
                    mStarter = new DesktopStarter(desktop);
                    mStarter.start();
                }
            }
            else if (action.equals("LogoutAction")) {
                /* Forcibly stop any threads */
                if (mStarter != null) {
                    mStarter.interrupt();
                }
                if (mPwdChanger != null) {
                    mPwdChanger.interrupt();
                }                
                System.exit(1);
            }
            else if (action.equals("PwdChangeAction")) {
                // Uses the help text for a user who is already logged in, unlike the
                // expired-password help set in handleException.
                mPwdChangePanel.setHelpKey("pwdchange_loggedin_page_help");
                showPwdChangePanel();
            }
            else if (action.equals("ConfirmPwdChangeAction")) {
                /* Disable the Confirm button to stop multiple clicks */
                mPwdChangePanel.setConfirmBtnEnabled(false);
                mPwdChanger = new PasswordChanger();
                mPwdChanger.start();
            }
            else if (action.equals("CancelPwdChangeAction")) {
                // Going back also enables the password-change button again, through
                // showSelectorPanel.
                showSelectorPanel();
            }
            else {
                System.exit(1);
            }
        }
    }
}
