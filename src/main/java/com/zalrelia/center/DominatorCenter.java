/*
 * Extends Center with a properties cache, a servlet adapter and a URL read from the authentication
 * info. prepare finds or builds the properties config, makes a webpages directory under the work
 * path, loads the cache, reads the URL, then defers to Center. prepared starts the cache and
 * adapter, preprocess refuses to go on while the cache is stopped, and preclosed and shutdown stop
 * the adapter and cache. prepare must succeed before prepared and preprocess, since those use
 * cache without a null check.
 */
package com.zalrelia.center;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.servlet.adapter.CenterServletAdapter;
import com.zalrelia.servlet.adapter.Node;

import java.io.File;

public class DominatorCenter extends Center {

    /**
     * Set by prepare; getUrl returns a fixed local address while it is null or empty.
     */
    private String              url    ;
    /**
     * Built lazily by getServlet, and rebuilt whenever it reports a center other than this one.
     */
    private Node           servlet;
    /**
     * Loaded by prepare; null before that and after finalize.
     */
    private SessionProperties cache  ;

    public DominatorCenter() {
        super("center.dominator", "this");
    }

    protected DominatorCenter(String name, String type) {
        super(name, type);
    }

    /**
     * Runs Center's finalize first, then drops url and cache; servlet stays set.
     */
    public void finalize() {
        super.finalize();

        url   = null;
        cache = null;
    }

    /**
     * Builds a new EncoderCodec from props on each call.
     */
    public final Authenticator createAuthentication(Config props) {
        return new EncoderCodec(props);
    }

    public final String getUrl() {
        if (url != null && url.length() > 0) {
            return url;
        } else {
            return "http://localhost:8081";
        }
    }

    /**
     * Reuses the stored adapter only when it reports this center; otherwise a new
     * CenterServletAdapter is created and stored.
     */
    public final Node getServlet() {
        if (servlet != null && servlet.getCenter() == this) {
            return servlet;
        } else {
            return servlet = new CenterServletAdapter(this);
        }
    }

    /**
     * Hook run by prepare after the cache loads; returning false fails prepare, and the default
     * accepts any cache.
     */
    protected boolean loadProperties(SessionProperties cache) {
        return true;
    }

    /**
     * Hook called from preclosed with the loaded cache; by default it does nothing.
     */
    protected void onPropertiesReady(SessionProperties cache) {}

    protected boolean prepare(Config props, File workpath) {
        Config               propList;
        File                 webpath;
        EncoderCodec authInfo;

        // 加载配置信息
        if ((propList = props.getChild("properties")) == null) {
            propList = new Config("properties");
            propList.setAttribute("type"     , "properties.mixed");
            propList.setAttribute("cache"    , "32")             ;
            propList.setAttribute("removable", "false")          ;
            props.addChild(propList);
        }

        // 建立物理访问路径
        webpath = new File(workpath, "webpages");
        // mkdir runs only for a missing directory, and it does not create missing parents.
        if (!webpath.exists() && !webpath.mkdir()) {
            Logger.log("DominatorCenter(" + getName() + ").prepare : "
                       + "fail to create work directory !", 36028798092705792L);

            return false;
        }

        // 加载运行属性
        if ((cache = SessionProperties.load(propList, webpath)) == null) {
            Logger.log("DominatorCenter(" + getName() + ").prepare : "
                       + "fail to load propertis !", 36028798092705792L);

            return false;
        }

        if (!loadProperties(cache)) {
            Logger.log("DominatorCenter(" + getName() + ").prepare : "
                       + "fail to load properties !", 36028798092705792L);

            return false;
        }

        try {
            // A non-EncoderCodec authenticator throws on this cast, ends in the catch below, and
            // makes prepare return false.
            if ((authInfo = (EncoderCodec)getAuthentication()) == null) {
                Logger.log("DominatorCenter(" + getName() + ").prepare : "
                           + "fail to get authenticate !", 36028798092705792L);

                return false;
            } else {
                EncoderCodec authCopy = authInfo;
            }

            // 地址的获取
            this.url = authInfo.getValue("\\url", null);
            // An empty URL fails prepare, so getUrl's fallback only applies before a successful
            // prepare.
            if (url == null || url.length() <= 0) {
                Logger.log("DominatorCenter(" + getName() + ").prepare : "
                           + "url is null or empty !", 36028798092705792L);

                return false;
            }

            // Center's own preparation runs only once the cache and URL are in place.
            return super.prepare(props, workpath);
        } catch (Exception ex) {
            Logger.log("DominatorCenter(" + getName() + ").prepare : "
                       + ex.getMessage(), 36028798092705792L);
            Logger.log("DominatorCenter(" + getName() + ").prepare : "
                       + "unexpected exit !", 36028798092705792L);

            return false;
        }
    }

    protected boolean prepared() {
        // The cache is named after this center before it starts.
        cache.setName(getName() + ".properties");
        if (!cache.startup()) {
            Logger.log("DominatorCenter(" + getName() + ").prepared : "
                       + "fail to startup properties cache !", 36028798092705792L);

            return false;
        }
        // The adapter must start before Center's prepared runs; a failure returns false without
        // logging.
        if (!((CenterServletAdapter) getServlet()).startup())
            return false;

        return super.prepared();
    }

    protected boolean preprocess() {
        if (!cache.isRunning()) {
            Logger.log("DominatorCenter(" + getName() + ").preprocess : "
                       + "properties cache is not running !", 36028798092705792L);

            return false;
        }

        return super.preprocess();
    }

    /**
     * super.preclosed runs first; the hook then gets the cache only if prepare loaded one.
     */
    protected void preclosed() {
        super.preclosed();
        // The cast holds because servlet is only ever assigned a CenterServletAdapter, in
        // getServlet.
        if (servlet != null)
            ((CenterServletAdapter) servlet).shutdown();

        if (cache != null)
            onPropertiesReady(cache);
    }

    /**
     * Stops Center first, then the cache if prepare loaded one, logging that it stopped.
     */
    public final void shutdown() {
        super.shutdown();

        if (cache != null) {
            cache.shutdown();

            Logger.log("DominatorCenter(" + getName() + ").shutdown : "
                       + "properties cache was shutdown !",
                       4503600701112320L);
        }
    }

}
