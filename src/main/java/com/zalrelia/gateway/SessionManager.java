package com.zalrelia.gateway;

import com.zalrelia.Logger;
import com.zalrelia.core.Component;
import com.zalrelia.core.ComponentGroup;
import com.zalrelia.session.AuthenticatedSession;

import java.io.PrintWriter;

/**
 * 分组组件管理器
 * 管理分组下所有会话
 *
 */

public final class SessionManager extends ComponentGroup
{
/**
 * 构造函数
 *
 * @param pOwner	管理器所有者
 */

public SessionManager(ManagerGateway pOwner)
{
super(pOwner);
}

/**
 * 关闭会话回调
 * 删除已关闭的会话
 */

protected final boolean process()
{
AuthenticatedSession	session;

if ((session=(AuthenticatedSession)getCurrentComponent()) != null) { // get closed session
	// A session is removed when it is no longer valid or when isConnected returns true.
	if ((!session.isRunning()) || (session.isConnected())) {
		removeComponent(session);		// remove component
		Logger.log("SessionManager("+getName()+").process : session("+session.getName()+") has been removed !",4503600701112320L);

		// let registry session dispatch it
		Component closer = getOwner(); 
		// The session is handed on only when the closer is a ManagerGateway. The log line after it
		// is written in either case.
		if (closer instanceof ManagerGateway) ((ManagerGateway)closer).dispatchSessionToCloser(session);
		Logger.log("SessionManager("+getName()+").process : session("+session.getName()+") was moved to closer !",4503600701112320L);
	}
}

// The parent step runs whether or not the current session was removed.
return super.process();	// inherit from parent
}

/**
 * 关闭所有已登入会话
 */

public final void shutdown()
{
AuthenticatedSession session;

super.shutdown(); // stop the worker; the session table is kept

// close all authentic sessions
for (int i=0; i<getCount(); i++) {
// Empty slots are skipped. Each remaining session is closed before logout, and no terminate is
// sent.
if ((session=(AuthenticatedSession)getComponent(i)) != null) {
// make specified session in closing
session.shutdown();			// session is closing
session.logoutIfAuthenticated(false);	// dont send terminate
}
}
}

/**
 * 输出会话属性
 *
 * @param pWriter	输出文件
 */

public final void dumpSessions(PrintWriter pWriter)
{
AuthenticatedSession session;

// dump all sessions
for (int i=0; i<getCount(); i++) {
if ((session=(AuthenticatedSession)getComponent(i)) != null) {
session.dump(pWriter);
pWriter.println();
// A separator line follows each session, so the dump stays readable when it holds many sessions.
pWriter.println("-------------------------------------------------------------------------------");
}
}
}
}
