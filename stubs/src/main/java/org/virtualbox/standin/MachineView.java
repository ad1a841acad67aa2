/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a machine, or one of
 * its devices, as a client holds it; whether its settings may be changed depends on how the
 * client got it.
 */
package org.virtualbox.standin;

import org.virtualbox_3_0.SessionState;

/**
 * A machine created and not yet registered can be changed, and so can the machine of an open
 * session; a registered machine got from the host cannot.
 */
public class MachineView {

    private final Machine mMachine;
    private final boolean mCreated;
    private final Session mSession;
    private final String mKind;
    private final Object mPart;

    private MachineView(Machine machine, boolean created, Session session, String kind, Object part) {
        mMachine = machine;
        mCreated = created;
        mSession = session;
        mKind = kind;
        mPart = part;
    }

    public static MachineView created(Machine machine) {
        return new MachineView(machine, true, null, "machine", null);
    }

    public static MachineView ofSession(Session session) {
        return new MachineView(session.getMachine(), false, session, "machine", null);
    }

    public static MachineView registered(Machine machine) {
        return new MachineView(machine, false, null, "machine", null);
    }

    /** A device of the same machine, held the same way. */
    public MachineView part(String kind, Object part) {
        return new MachineView(mMachine, mCreated, mSession, kind, part);
    }

    public String getKind() {
        return mKind;
    }

    public Object getPart() {
        return mPart;
    }

    public Machine getMachine() {
        return mMachine;
    }

    /** The machine, if its settings may be changed through this view. */
    public Machine edit() {
        boolean mutable = mCreated ? !mMachine.isRegistered()
            : mSession != null && mSession.getState() == SessionState.OPEN;
        if (!mutable) {
            throw new ModelFault(ModelFault.E_FAIL, "IMachine", "The machine '" + mMachine.getName()
                                 + "' is not mutable (state is " + mMachine.getState().value() + ")");
        }
        return mMachine;
    }
}
