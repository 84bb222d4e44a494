/*
 * Abstract session worker that owns a flux controller. Its limit comes from configuration in
 * prepare; it is registered with Lifecycle in prepared and unregistered in preclosed and again in
 * finalize. Subclasses charge it with consumeFlux and test it with isFluxExhausted. The worker
 * also creates its home directory in prepare and deletes it in shutdown.
 */
package com.zalrelia.session;

import com.zalrelia.FileUtils;
import com.zalrelia.FluxController;
import com.zalrelia.Lifecycle;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;

import java.io.File;

/**
 *   Session的事务调度器(Transactor)抽象基类, 带有数据流量控制;
 */
public abstract class SessionTransactor extends Session
{
    private FluxController flux;                    // 事件流量控制器

    /**
     *   构造函数
     */
    public SessionTransactor(String type, String focate)
    {
        super(type, focate);
        flux = new FluxController();
    }
    
    /**
     *   析构函数
     */
    public void finalize()
    {
        super.finalize();
        if (flux != null)
        {
            Lifecycle.unregister(flux);
            flux = null;
        }
    }

    /** 返回当前接收的流量 */
    public int getFluxCount()
    {
        return flux.getCount();
    }

    /** 返回流量上限 */
    public final int getFluxLimit()
    {
        return flux.getLimit();
    }
    
    /** 判断是否数据流量是否已经耗尽 */
    protected final boolean isFluxExhausted()
    {
        return flux.isExhausted();
    }
    
    /** 递增已经消耗的数据流量 */
    protected final void consumeFlux()
    {
        flux.consume();
    }

    /**
     *   解析配置信息
     */
    protected boolean prepare(Config config, File home)
    {
        // A missing "\\.flux" key sets the limit to -1.
        flux.setLimit(config.getInt("\\.flux", -1));
        // The working directory is made here and deleted at shutdown.
        if (home != null && !home.exists() && !home.mkdir())
        {
            // mkdir creates only one level, so a missing parent makes prepare fail here, before
            // the base prepare runs.
            Logger.log("SessionTransactor(" + getName() + ").prepare" +
            " : fail to create directory !", 9007199523176448L);
            return false;
        }
        return super.prepare(config, home);
    }
    
    /**
     *   准备数据段启动
     */
    protected boolean prepared()
    {
        // Registration happens before the base prepared runs, so it is already in place even if
        // that step fails.
        Lifecycle.register(flux);
        return super.prepared();
    }

    /**
     *   关闭前处理函数
     */
    protected void preclosed()
    {
        super.preclosed();        
        Lifecycle.unregister(flux);
    }

    /** 关闭时删除工作目录 */
    public final void shutdown()
    {
        // The directory is removed only after the base shutdown finishes, and a failed delete is
        // only logged.
        super.shutdown();
        File home = getHome();
        if (home != null && home.exists() && !FileUtils.deleteDirectory(home))
        {
            Logger.log("SessionTransactor(" + getName() + ").shutdown" +
            " : fail to delete directory !", 9007199523176448L);
        }
    }
}
