/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a client's session
 * object, through which a machine is locked, changed and controlled.
 */
package org.virtualbox.standin;

import org.virtualbox_3_0.SessionState;

/**
 * A direct session locks the machine for changes; a shared session joins the session of a
 * running machine; a remote session starts the machine in a new process, which then holds the
 * machine's session until it ends.
 */
public class Session {

    public enum Type { DIRECT, SHARED, REMOTE }

    /** The console of the session's machine. */
    public final class Console {
        /**
         * The console offers only getMachine here, where VirtualBox's console also powers, pauses
         * and saves the machine.
         */
        public Machine getMachine() {
            return Session.this.getMachine();
        }
    }

    private SessionState mState = SessionState.CLOSED;
    private Type mType;
    private Machine mMachine;

    Session() {
    }

    public SessionState getState() {
        return mState;
    }

    public Machine getMachine() {
        if (mState != SessionState.OPEN) {
            throw notOpen();
        }
        return mMachine;
    }

    public Console getConsole() {
        getMachine();
        return new Console();
    }

    void checkClosed() {
        if (mState != SessionState.CLOSED) {
            throw new ModelFault(ModelFault.E_FAIL, "ISession",
                    "The session is not closed (state " + mState.value() + ")");
        }
    }

    void open(Machine machine, Type type) {
        mMachine = machine;
        mType = type;
        mState = SessionState.OPEN;
    }

    void spawning(Machine machine) {
        mMachine = machine;
        mType = Type.REMOTE;
        mState = SessionState.SPAWNING;
    }

    /** The machine's process has ended, so a shared or remote session ends with it. */
    void ended() {
        mState = SessionState.CLOSED;
    }

    public void close() {
        if (mState == SessionState.CLOSED) {
            throw notOpen();
        }
        if (mType == Type.DIRECT) {
            mMachine.directSessionClosed(this);
        } else {
            mMachine.sessionClosed(this);
        }
        mState = SessionState.CLOSED;
    }

    void closeOnLogoff() {
        if (mState != SessionState.CLOSED) {
            close();
        }
    }

    private ModelFault notOpen() {
        return new ModelFault(ModelFault.E_FAIL, "ISession", "The session is not open (state " + mState.value() + ")");
    }
}
