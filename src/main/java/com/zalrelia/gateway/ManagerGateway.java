/*
 * Adds three managers to the gateway base, one each for closers, sessions and assistants. The
 * constructor creates them, and the base lifecycle hooks drive them. prepare checks the assistant
 * entries in the configuration and loads assistants, and prepared starts closers, sessions and
 * assistants in that order. process replaces any manager that has stopped running and refreshes
 * the reader and writer flags, and preclosed shuts the managers down in reverse order. Sessions
 * arrive through addSession and go to the least loaded closer through dispatchSessionToCloser,
 * while the lookup helpers scan a manager by position and return the first match.
 */
package com.zalrelia.gateway;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionCloser;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.assistant.AssistantManager;
import com.zalrelia.assistant.AssistantType;
import com.zalrelia.assistant.SimpleAssistant;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Gateway that owns the closer, session and assistant managers.
 */
public abstract class ManagerGateway extends GatewayBase {
    /**
     * process reassigns all three manager fields when a manager stops running, so a reference
     * fetched earlier through a getter may point to a shut-down instance.
     */
    private CloserManager       closerManager;

    private SessionManager      sessionManager;
    private AssistantManager    assistantManager;

    public ManagerGateway(String name, String type) {
        super(name, type);

        // Each manager is named from the type argument plus a suffix, so type "web" gives
        // "web.closers", "web.sessions" and "web.assistants".
        closerManager = new CloserManager(this);
        closerManager.setName(type + "." + "closers");

        sessionManager = new SessionManager(this);
        sessionManager.setName(type + "." + "sessions");

        assistantManager = new AssistantManager(this);
        assistantManager.setName(type + "." + "assistants");
    }

    /**
     * The manager references are cleared after the base cleanup, which is why getSessionCount,
     * preclosed and the dump helpers check for null before using them.
     */
    public void finalize() {
        super.finalize();

        closerManager = null;

        sessionManager = null;
        assistantManager = null;
    }

    public final CloserManager getCloserManager() {
        return closerManager;
    }

    public final SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Returns 0 once finalize has cleared the session manager.
     */
    public final int getSessionCount() {
        if (sessionManager != null) {
            return sessionManager.size();
        }

        return 0;
    }

    /**
     * Returns true when no assistant has this id. For a matching assistant the result starts as
     * false and changes only when its configured count for name is zero or more; it then becomes
     * whether the live count by name has reached that value. For example, a limit of 2 with 2
     * sessions gives true, a limit of 2 with 1 session gives false, and a negative limit leaves it
     * false.
     */
    public final boolean hasSessionWithinLimit(int id, String name) {
        boolean bAccept = true;

        SimpleAssistant assistant;
        if ((assistant = findAssistant(id, null, null)) != null) {
            bAccept = false;

            int limit;
            if ((limit = assistant.getSessionCount(name)) >= 0) {
                bAccept = (assistant.countSessionsByName(name) >= limit);
            }
        }

        return bAccept;
    }

    public final AuthenticatedSession getSession(int id) {
        return (AuthenticatedSession) sessionManager.get(id);
    }

    /**
     * Builds a bitmask of the criteria actually supplied (bit 1 for id, bit 2 for user, bit 4 for
     * type) and returns the first session in list order that matches every supplied one. For
     * example, id 5 with user "bob" and a null type gives mask 3, so type is ignored.
     */
    public final AuthenticatedSession findSession(int id, String user, String type) {
        SessionManager list = sessionManager;

        int options = 0;

        // Only a positive id counts as a criterion, so 0 or a negative id leaves it out of the
        // match.
        if (id > 0) {
            options |= 1;
        }

        if ((user != null) && (user.length() > 0)) {
            options |= 2;
        }

        if ((type != null) && (type.length() > 0)) {
            options |= 4;
        }

        AuthenticatedSession session;
        // When no criterion is supplied the mask stays 0, the loop never runs and the result is
        // null rather than an arbitrary session.
        for (int n = 0; options > 0 && n < list.size(); n++) {
            if ((session = (AuthenticatedSession) list.get(n)) != null) {
                // Each nested test rejects a session only when its bit is set and the field
                // differs, so an unset criterion always passes.
                if (!(((options & 1) > 0) && (session.getId() != id))) {
                    if (!(((options & 2) > 0) && !user.equals(session.getUser()))) {
                        if (!(((options & 4) > 0) && !type.equals(session.getType()))) {
                            return session;
                        }
                    }
                }
            }
        }

        return null;
    }

    public final void addSession(AuthenticatedSession session) {
        sessionManager.add(session);
    }

    /**
     * Hands the session to the closer that currently holds the fewest sessions.
     */
    public final void dispatchSessionToCloser(AuthenticatedSession session) {
        CloserManager list = closerManager;

        // Starting at Integer.MAX_VALUE lets the first closer always win the first comparison.
        int count = Integer.MAX_VALUE;

        SessionCloser target = null;
        SessionCloser Closer;
        for (int n = 0; n < list.getCloserCount(); n++) {
            Closer = (SessionCloser) list.getCloser(n);

            // The strict comparison gives ties to the earlier closer, so counts 3, 1, 1 select the
            // closer at index 1.
            if (count > Closer.getSessionCount()) {
                target  = Closer;
                count   = Closer.getSessionCount();
            }
        }

        // The session is marked connected before the closer receives it.
        session.setConnected(true);
        target.addSession(session);
    }

    /**
     * Sets the reader flag if any active session has a reader type and the writer flag if any has
     * a writer type; with no active sessions both become false.
     */
    protected void updateSessionFlags() {
        boolean bReader = false, bWriter = false;

        AuthenticatedSession session;
        // getSessionCount is read on every pass, so the loop bound follows the current session
        // manager.
        for (int n = 0; n < getSessionCount(); n++) {
            if ((session = getSession(n)) != null) {
                if (session.isActive()) {
                    if (SessionRoles.isReaderType(session.getType())) {
                        bReader = true;
                    }
                    if (SessionRoles.isWriterType(session.getType())) {
                        bWriter = true;
                    }
                }
            }
        }

        setSessionReader(bReader);
        setSessionWriter(bWriter);
    }

    /**
     * The default only logs and returns null, so subclasses that support session creation must
     * override it.
     */
    public AuthenticatedSession createSession(int id, String type) {
        Logger.log("ManagerGateway(" + getName() + ").createSession : " + "function not supported !", 4503600701112320L);
        return null;
    }

    //
    // SimpleAssistant
    //

    public final AssistantManager getAssistantManager() {
        return assistantManager;
    }

    /**
     * Adds up each assistant's configured session count for the type, not its live sessions,
     * skipping null entries; it gives 0 when there are no assistants.
     */
    public final int countAssistants(String type) {
        AssistantManager list = assistantManager;

        int isize = 0;

        SimpleAssistant assistant;
        for (int n = 0; n < list.size(); n++) {
            if ((assistant = (SimpleAssistant) list.get(n)) != null) {
                isize += assistant.getSessionCount(type);
            }
        }

        return isize;
    }

    /** Sessions of a type the assistants are set to keep. */
    protected final int countSessions(String type) { return countAssistants(type); }

    // Only the id is matched; the user and type arguments are not used.
    public final SimpleAssistant findAssistant(int id, String user, String type) {
        AssistantManager list = assistantManager;

        int options = 0;

        // A non-positive id leaves the mask at 0, so the method returns null without scanning.
        if (id > 0) {
            options |= 1;
        }

        SimpleAssistant assistant;
        for (int n = 0; options > 0 && n < list.size(); n++) {
            if ((assistant = (SimpleAssistant) list.get(n)) != null) {
                if (!(((options & 1) > 0) && (assistant.getId() != id))) {
                    return assistant;
                }
            }
        }

        return null;
    }

    /**
     * Every assistant child must have a non-empty type. Primary and secondary types also need a
     * non-empty authenticate user that getAuthenticator can resolve, and the first entry that
     * fails logs a message and aborts preparation.
     */
    protected boolean prepare(Config config, File root) {
        // The closer count is read before anything else and defaults to 2 when the key is absent.
        closerManager.setCloserCount(config.getInt("\\.closer", 2));

        Config assistant;
        Enumeration children = config.getChildren("assistant");

        String type;
        String user;
        Authenticator authenticator;
        while (children.hasMoreElements()) {
            assistant = (Config) children.nextElement();

            if ((type = assistant.getString("\\.type", null)) != null) {
                if (type.length() > 0) {
                    // Types that are neither primary nor secondary pass without any authenticate
                    // check.
                    if (AssistantType.isPrimaryType(type) || AssistantType.isSecondaryType(type)) {
                        if ((user = assistant.getString("\\.authenticate", null)) != null) {
                            if (user.length() > 0) {
                                if ((authenticator = getAuthenticator(user)) == null) {
                                    Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to get authenticate of assistant(" + user + ") !", 36028798092705792L);

                                    return false;
                                }
                            } else {
                                Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to get user of assistant(" + type + ") !", 36028798092705792L);

                                return false;
                            }
                        } else {
                            Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to get user of assistant(" + type + ") !", 36028798092705792L);

                            return false;
                        }
                    }
                } else {
                    Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to get type of assistant !", 36028798092705792L);

                    return false;
                }
            } else {
                Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to get type of assistant !", 36028798092705792L);

                return false;
            }
        }

        // Assistants are loaded only after every entry has passed, so a bad entry means nothing is
        // loaded.
        if (!assistantManager.loadAssistants()) {
            Logger.log("ManagerGateway(" + getName() + ").prepare : " + "fail to load assistants !", 36028798092705792L);

            return false;
        }

        // The base preparation runs only when all the steps above succeeded.
        return super.prepare(config, root);
    }

    /**
     * Scans every known session type and sets the reader or writer flag when assistants are
     * configured to keep sessions of a type with that role.
     */
    protected void updateAssistantFlags() {
        boolean bReader = false, bWriter = false;

        String type;
        for (int n = 0; n < SessionTypes.sessionTypes.length; n++) {
            type = SessionTypes.sessionTypes[n];

            if (countAssistants(type) > 0) {
                if (SessionRoles.isReaderType(type)) {
                    bReader = true;
                }
                if (SessionRoles.isWriterType(type)) {
                    bWriter = true;
                }
            }
        }

        setAssistantReader(bReader);
        setAssistantWriter(bWriter);
    }

    protected boolean prepared() {
        // The assistant flags are computed from the loaded configuration before any manager
        // starts.
        updateAssistantFlags();

        // Closers start before sessions and sessions before assistants, and the first failure
        // returns false without starting the rest or calling the base hook.
        if (!closerManager.startupClosers()) {
            Logger.log("ManagerGateway(" + getName() + ").prepared : " + "fail to startup closer manager !", 36028798092705792L);

            return false;
        }

        if (!sessionManager.startup()) {
            Logger.log("ManagerGateway(" + getName() + ").prepared : " + "fail to startup session manager !", 36028798092705792L);

            return false;
        }

        if (!assistantManager.startupAssistants()) {
            Logger.log("ManagerGateway(" + getName() + ").prepared : " + "fail to startup assistant manager !", 36028798092705792L);

            return false;
        }

        return super.prepared();
    }

    /**
     * Runs on each processing pass. Any manager that is not running is shut down and replaced with
     * a fresh instance, which must start successfully or the pass returns false before the base
     * process runs.
     */
    protected final boolean process() {
        boolean status;
        if (!closerManager.isRunning()) {
            Logger.log("ManagerGateway(" + getName() + ").restartCloserManager : " + "beging to restart closer manager !", 9007200328482816L);

            closerManager.shutdownClosers();
            Logger.log("ManagerGateway(" + getName() + ").restartCloserManager : " + "closer manager was shutdown !", 18014399583223808L);

            closerManager = new CloserManager(this);
            // The replacement re-reads the closer count from the current configuration with the
            // same default of 2 used in prepare.
            closerManager.setCloserCount(getConfig().getInt("\\.closer", 2));
            closerManager.setName(getName() + "." + "closers");

            if (!closerManager.startupClosers()) {
                status = false;

                Logger.log("ManagerGateway(" + getName() + ").restartCloserManager : " + "fail to startup closer manager !", 36028798092705792L);
            } else {
                status = true;

                Logger.log("ManagerGateway(" + getName() + ").restartCloserManager : " + "closer manager startup !", 4503600701112320L);
            }

            if (!status) {
                Logger.log("ManagerGateway(" + getName() + ").process : " + "fail to restart closer manager !", 36028798092705792L);

                return false;
            }
        }

        if (!sessionManager.isRunning()) {
            Logger.log("ManagerGateway(" + getName() + ").restartSessionManager : " + "begin to restart session manager !", 9007200328482816L);

            sessionManager.shutdown();
            Logger.log("ManagerGateway(" + getName() + ").restartSessionManager : " + "session manager was shutdown !", 18014399583223808L);

            sessionManager = new SessionManager(this);
            sessionManager.setName(getName() + "." + "sessions");

            if (!sessionManager.startup()) {
                status = false;

                Logger.log("ManagerGateway(" + getName() + ").restartSessionManager : " + "fail to startup session manager !", 36028798092705792L);
            } else {
                status = true;

                Logger.log("ManagerGateway(" + getName() + ").restartSessionManager : " + "session manager startup !", 4503600701112320L);
            }

            if (!status) {
                Logger.log("ManagerGateway(" + getName() + ").process : " + "fail to restart session manager !", 36028798092705792L);

                return false;
            }
        }

        // The session flags are refreshed after the session manager check, so they are computed
        // from a running manager.
        updateSessionFlags();

        if (!assistantManager.isRunning()) {
            Logger.log("ManagerGateway(" + getName() + ").restartAssistantManager : " + "begin to restart assistant manager !", 9007200328482816L);

            assistantManager.shutdownAssistants();
            Logger.log("ManagerGateway(" + getName() + ").restartAssistantManager : " + "assistant manager was shutdown !", 18014399583223808L);

            assistantManager = new AssistantManager(this);
            assistantManager.setName(getName() + "." + "assistants");

            // A new assistant manager needs both loading and startup, mirroring what prepare and
            // prepared do on first start, and a failed load skips the startup.
            if (!assistantManager.loadAssistants()) {
                status = false;

                Logger.log("ManagerGateway(" + getName() + ").restartAssistantManager : " + "fail to load assistants !", 36028798092705792L);
            } else if (!assistantManager.startupAssistants()) {
                status = false;

                Logger.log("ManagerGateway(" + getName() + ").restartAssistantManager : " + "fail to startup assistant manager !", 36028798092705792L);
            } else {
                status = true;

                Logger.log("ManagerGateway(" + getName() + ").restart : " + "assistant manager startup !", 4503600701112320L);
            }

            if (!status) {
                Logger.log("ManagerGateway(" + getName() + ").process : " + "fail to restart assistant manager !", 36028798092705792L);

                return false;
            }
        }

        return super.process();
    }

    /**
     * Shuts down in the reverse of startup order: assistants first, then sessions, then closers,
     * each only if finalize has not cleared it.
     */
    protected void preclosed() {
        super.preclosed();

        if (assistantManager != null) {
            assistantManager.shutdownAssistants();

            Logger.log("ManagerGateway(" + getName() + ").preclosed : " + "assistant manager was shutdown !", 4503600701112320L);
        }

        if (sessionManager != null) {
            sessionManager.shutdown();

            Logger.log("ManagerGateway(" + getName() + ").preclosed : " + "session manager was shutdown !", 4503600701112320L);
        }

        if (closerManager != null) {
            closerManager.shutdownClosers();

            Logger.log("ManagerGateway(" + getName() + ").preclosed : " + "closer manager was shutdown !", 4503600701112320L);
        }
    }

    /**
     * Adds the session and assistant totals, plus active and inactive assistant counts reported
     * under the keys "accepter count" and "connecter count".
     */
    public void putStatistics(Properties props) {
        super.putStatistics(props);

        props.put("session count", Integer.toString(getSessionCount()));

        ManagerGateway Gateway = this;
        props.put("assistant count", Integer.toString(Gateway.assistantManager.size()));

        if ((Gateway.assistantManager != null)) {
            props.put("accepter count", Integer.toString(Gateway.assistantManager.countActive()));

            props.put("connecter count", Integer.toString(Gateway.assistantManager.countInactive()));
        }
    }

    /**
     * Prints the assistant manager and then the session manager, following each with a blank line
     * and a separator rule, and skips any manager that has been cleared.
     */
    protected final void dumpAssistantsAndSessions(PrintWriter writer) {
        if (assistantManager != null) {
            assistantManager.print(writer);

            writer.println();
            writer.println("-------------------------------------------------------------------------------");
        }

        if (sessionManager != null) {
            sessionManager.print(writer);

            writer.println();
            writer.println("-------------------------------------------------------------------------------");
        }
    }

    protected final void dumpSessions(PrintWriter writer) {
        if (sessionManager != null) {
            sessionManager.dumpSessions(writer);
        }
    }

    /**
     * Writes the base dump first, then the manager summaries, then the detailed assistant list,
     * and finally the per-session dump.
     */
    public void dump(PrintWriter writer) {
        super.dump(writer);

        ManagerGateway Gateway = this;
        Gateway.dumpAssistantsAndSessions(writer);

        if (Gateway.assistantManager != null) {
            Gateway.assistantManager.dumpAssistants(writer);
        }

        Gateway.dumpSessions(writer);
    }
}
