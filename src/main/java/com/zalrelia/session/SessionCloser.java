/*
 * A worker that tears down sessions queued with addSession(). Each process() call removes the
 * oldest queued session, shuts it down if it is still running, then logs it out with flag true,
 * logging each step. The queue is a Vector guarded by this object's lock for adding, polling and
 * sizing, and a session already queued is not added again. close() shuts down and logs out every
 * session still queued, passing false instead. print() and describe() report the closer id in hex
 * with a "c" prefix, together with the queue size.
 */
package com.zalrelia.session;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Worker;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

public final class SessionCloser extends Worker {
    /**
     * Used only to label this closer in print() and describe().
     */
    private int closerId;

    private Vector sessions;

    public SessionCloser() {
        this.sessions = new Vector();
    }
    public final void finalize() {
        super.finalize();
        if (sessions != null) {
            sessions.removeAllElements();
            sessions = null;
        }
    }

    public final int getCloserId() {return this.closerId;}
    public final void setCloserId(int cid) {this.closerId = cid;}

    public final synchronized int getSessionCount() {
        return sessions.size();
    }
    public final synchronized void addSession(AuthenticatedSession ps) {
        // indexOf compares with equals, so a session is queued at most once until it is polled.
        if (sessions.indexOf(ps) < 0)
            sessions.addElement(ps);
    }
    /**
     * FIFO: removes and returns the oldest entry, or null when the queue is empty.
     */
    private synchronized AuthenticatedSession pollSession() {
        if (sessions.size() <= 0) return null;
        AuthenticatedSession ps = (AuthenticatedSession) sessions.elementAt(0);
        sessions.removeElementAt(0);
        return ps;
    }

    /**
     * Handles at most one session per call, then returns the Worker's own process() result. Logout
     * runs even for a session that is no longer running.
     */
    public final boolean process() {
        AuthenticatedSession ps = pollSession();
        if (ps != null) {
            if (ps.isRunning()) {
                ps.shutdown();
                Logger.log(new StringBuffer().append(
                                        new StringBuffer().append(
                                        new StringBuffer(new StringBuffer().append(
                                        new StringBuffer()).append("SessionCloser").append("(").append(
                                        getName())
                                    .append(")")).append(".")).append(
                                "process").append(
                            " : ")).append(
                        "session").append("(").append(
                        ps.getName())
                    .append(") has been shutdown !")
                    .toString(), 4503599895805952L);
            }
            ps.logoutIfAuthenticated(true);
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer()).append("SessionCloser").append("(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "process").append(
                        " : ")).append(
                    "session").append("(").append(
                    ps.getName())
                .append(") has been destroyed !")
                .toString(), 4503599895805952L);
        }
        return super.process();
    }

    /**
     * Runs after the worker's own close. Entries stay in the Vector, and each non-null one is shut
     * down without the isRunning() check that process() makes.
     */
    public final void close() {
        super.close();
        for (int i = 0; i < sessions.size(); i++) {
            AuthenticatedSession ps =
                (AuthenticatedSession) sessions.elementAt(i);
            if (ps != null) {
                ps.shutdown();
                Logger.log(new StringBuffer().append(
                                        new StringBuffer().append(
                                        new StringBuffer(new StringBuffer().append(
                                        new StringBuffer()).append("SessionCloser").append("(").append(
                                        getName())
                                    .append(")")).append(".")).append(
                                "close").append(
                            " : ")).append(
                        "session").append("(").append(
                        ps.getName())
                    .append(") has been shutdown !")
                    .toString(), 4503599895805952L);
                ps.logoutIfAuthenticated(false);
                Logger.log(new StringBuffer().append(
                                        new StringBuffer().append(
                                        new StringBuffer(new StringBuffer().append(
                                        new StringBuffer()).append("SessionCloser").append("(").append(
                                        getName())
                                    .append(")")).append(".")).append(
                                "close").append(
                            " : ")).append(
                        "session").append("(").append(
                        ps.getName())
                    .append(") has been destroyed !")
                    .toString(), 4503599895805952L);
            }
        }
    }

    /**
     * Prints one row: the "c"-prefixed hex id padded to 10 columns, the type to 30 and the queue
     * size to 10. Longer values are not cut.
     */
    public final void print(final PrintWriter pw) {
        StringBuffer id =
            new StringBuffer().append("c").append(
                    Hex.toHexString(
                        this.closerId));
        while (id.length() < 10)
            id = id.append(' ');
        pw.print(id.toString());

        StringBuffer type = new StringBuffer("session.closer");
        while (type.length() < 30)
            type = type.append(' ');
        pw.print(type.toString());

        StringBuffer val = new StringBuffer(
                Integer.toString(
                    this.getSessionCount()));
        while (val.length() < 10)
            val = val.append(' ');
        pw.print(val.toString());
    }

    public final void describe(final Properties properties) {
        properties.put("id",
            new StringBuffer().append("c").append(
                    Hex.toHexString(
                        this.closerId))
                .toString());
        properties.put("size",
            Integer.toString(this.getSessionCount()));
    }
}
