/*
 * Abstract session that carries a connection id, a connected flag, a user name and an
 * authentication flag. From the owner gateway it derives the user's directory, the assistant for
 * its slot, the authenticator and an access check. Subclasses supply login and accept, which are
 * expected to set the authentication flag; enquire and logoutIfAuthenticated then read it.
 * Owner-based lookups log and return null or false when no owner is set. dump and fillProperties
 * render the same fields, as a fixed-width row and as key/value pairs.
 */
package com.zalrelia.session;

import com.zalrelia.Dumpable;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.access.AuthorityInfo;
import com.zalrelia.access.Property;
import com.zalrelia.assistant.SimpleAssistant;
import com.zalrelia.core.Session;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.gateway.ManagerGateway;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

/**
 *   具有授权认证信息的Session虚基类型
 *   --定义了Session的用户信息属性及用户认证状态;
 */
public abstract class AuthenticatedSession extends Session implements Dumpable
{
    /** 增加计数 */
    private static int createdCount = 0;
    
    /** 减少计数 */
    private static int finalizedCount = 0;

    /**
     * The upper 16 bits hold the slot number that getSlot reads and getAssistant uses to find the
     * assistant.
     */
    private int id;                             // 连接ID号
    private boolean connected;                  // 连接标志
    private String user;                        // 连接的用户ID
    private boolean authenticated;              // 是否认证通过标志

    /**
     *   构造函数
     */
    public AuthenticatedSession(String type, String focate)
    {
        super(type, focate);
        // finalize bumps finalizedCount, so the difference between the two counters is the number
        // of instances built but not yet finalized.
        createdCount++;
    }

    /**
     *   析构函数
     */
    public void finalize()
    {
        super.finalize();
        user = null;
        finalizedCount++;
    }

    /** 返回Session的标识码 */
    public final int getId()
    {
        return id;
    }

    /** 设置Session标识码 */
    public final void setId(int id)
    {
        this.id = id;
    }

    /** 是否处于活动状态(工作线程运行中) */
    public final boolean isActive()
    {
        return isRunning();
    }

    /** 返回连接标志 */
    public final boolean isConnected()
    {
        return connected;
    }
    
    /** 设置连接标志 */
    public final void setConnected(boolean b)
    {
        this.connected = b;
    }
    
    /** 返回Session的用户名 */
    public final String getUser()
    {
        return user;
    }
    
    /** 设置Session的用户名 */
    public final void setUser(String user)
    {
        this.user = user;
    }

    /** 返回对应用户名的用户目录 */
    public final File getUserDirectory()
    {
        // The owner must be a ManagerGateway or null; any other owner type makes this cast throw
        // ClassCastException.
        ManagerGateway manager = (ManagerGateway) getOwner();
        if (manager != null)
        {
            File dir = new File(manager.getHome(), user);
            // mkdir creates only the last level, so the manager's home must already exist;
            // otherwise the failure is logged and null is returned.
            if (dir.exists() || dir.mkdir())
            {
                return dir;
            }
            Logger.log("ManagerGateway(" + manager.getName() +
            ").getUserDirectory : " + "fail to create directory !",
            36028798092705792L);          
        }
        return null;
    }
    
    /** 返回是否通过认证 */
    public final boolean isAuthenticated()
    {
        return authenticated;
    }
    
    /** 记录认证是否通过 */
    public final void setAuthenticated(boolean b)
    {
        authenticated = b;
    }

    /** 返回Session的槽位号(标识码的高16位) */
    public final int getSlot()
    {
        // Shift binds tighter than the mask, so this is (id >> 16) & 0xffff; for id 0x00030005 the
        // slot is 3, and the mask drops the sign bits of a negative id.
        return id >> 16 & 0xffff;
    }

    /**
     *   返回Session所属的助手(槽位号即助手编号)
     */
    public final SimpleAssistant getAssistant()
    {
        ManagerGateway manager = (ManagerGateway) getOwner();
        // The slot number is passed as the assistant index, and both remaining lookup arguments
        // are null.
        return manager != null ? manager.findAssistant(getSlot(), null, null) : null;
    }

    /**
     *   Session登录事务(客户端): 向对端登录, 成功时置认证标志; 无缺省实现
     */
    public abstract boolean login();
    
    /**
     *   Session受理事务(服务端): 检验对端的登录, 成功时置认证标志; 无缺省实现
     */
    public abstract boolean accept();

    /**
     *   Session登出事务,检验是否允许登出
     */
    public boolean logout()
    {
        return true;
    }
    
    /** 侦测链路(enquire), 基类返回认证状态 */
    public boolean enquire()
    {
        return authenticated;
    }
    
    /** 检验用户当前是否已经登录,如果已登陆则进行登出操作 */
    public void logoutIfAuthenticated(boolean b)
    {
        // logout runs only when the session is authenticated and the caller asks for it; the
        // authentication flag is left unchanged either way.
        if (authenticated && b)
        {
            logout();
        }
    }
    
    /**
     *   返回用户认证信息
     */
    public final Authenticator getAuthenticator()
    {
        Session session = getOwner();
        // With an owner, the lookup goes to the owner for this user; without one, this session's
        // own inherited lookup is used.
        return session != null ? session.getAuthenticator(user) : getAuthenticator(user);
    }

    /**
     *   检验当前用户的访问权限
     */
    public final boolean checkAccess(String s)
    {
        // Each failing step logs and returns false: no owner, no authority record for the user, or
        // a record that is not valid. Only a valid record gives true.
        Session owner = getOwner();
        if (owner == null)
        {
            Logger.log(Property.SESSION_CHECK_ACCESS + "(" + getName() + ") : " +
            Property.SESSION_ERROR_OWNER, 36028797287399424L);
            return false;
        }
        
        String pathname = owner.getType()+owner.getName();
        AuthorityInfo authoInfo = owner.findAuthority(user);

        if (authoInfo == null)
        {
            Logger.log(Property.SESSION_CHECK_ACCESS + "(" + getName() + ") : " +
            Property.SESSION_UNKNOWN_USER, 36028797287399424L);
            return false;
        }

        if (!authoInfo.isValid())
        {
            Logger.log(Property.SESSION_CHECK_ACCESS + "(" + getName() + ") : " +
            Property.SESSION_NO_PRIVILEGE, 36028797287399424L); 
            return false;
        }

        return true;
    }

    /** 记录Session表述信息内容 */
    public void dump(PrintWriter leopard)
    {
        String text;
        
        // Each column is padded with spaces to a minimum width but never cut, so a longer value
        // shifts every column after it.
        text = "s"+Hex.toHex(this.id);
        while (text.length() < 10)
        {
            text += " ";
        }
        leopard.print(text);
        text = getType();
        if (text.startsWith("session."))
        {
            // Drops the 8-character prefix "session.", so "session.client.receiver" prints as
            // "client.receiver" padded to 30.
            text = text.substring(8);
        }
        while (text.length() < 30)
        {
            text += " ";
        }
        leopard.print(text);
        text = this.user==null ? "" : this.user;
        // For an authenticated user "u1" this gives "u1[Y]" padded to ten characters; a null user
        // prints as just "[Y]" or "[N]".
        text += ("["+(this.authenticated?"Y":"N") + "]");
        while (text.length() < 10)
        {
            text += " ";
        }
        leopard.print(text);
        text = "C";
        text += ("["+(this.connected?"Y":"N") + "]");
        while (text.length() < 5)
        {
            text += " ";
        }
        leopard.print(text);
    }

    /** 返回描述信息 */
    public void fillProperties(Properties descrip)
    {
        descrip.put("id", Hex.toHex(this.id));
        descrip.put("type", getType());
        // The user entry is omitted for a null or empty name, while id, type and the yes/no flag
        // are always written.
        if ((this.user != null) && (this.user.length() > 0))
        {
            descrip.put("user", this.user);
        }
        descrip.put("authenticated", this.authenticated ? "yes":"no");
    }
}
