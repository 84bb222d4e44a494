/*
 * Computes an MD5 digest over a string joined from the call arguments and the configured
 * enterprise code and password, and reports the configured source device id as a property. Parts
 * are appended in this order: messageExtern, queueCount, deviceGroup, the configured enterprise
 * code, sessionId, the enterpriseCode argument, parameters, then the password. Null or empty
 * strings are skipped, and the two ints are always appended. On any exception the method prints
 * the message and returns null.
 */
package com.zalrelia.core.auth;

import com.zalrelia.config.Config;

import java.security.MessageDigest;
import java.util.Properties;

public final class Md5Authenticator extends Authenticator
{
    public Md5Authenticator(Config config)
    {
        super(config);
    }

    public final byte[] computeAuthDigest(String messageExtern, int queueCount, String deviceGroup, int sessionId,
            String enterpriseCode, String parameters)
    {

        try
        {
            StringBuffer sb = new StringBuffer();

            if ((messageExtern != null) && (messageExtern.length() > 0))
            {
                sb.append(messageExtern);
            }
            // Numbers are appended as decimal text with no separator. For example, messageExtern
            // "A" with queueCount 3 gives "A3".
            sb.append(queueCount);
            if ((deviceGroup != null) && (deviceGroup.length() > 0))
            {
                sb.append(deviceGroup);
            }
            String mobile;
            // The local named mobile holds the configured enterprise code parameter, not the
            // enterpriseCode argument.
            if (((mobile = getParameter("\\enterprise_code", null)) != null) && (mobile.length() > 0))
            {
                sb.append(mobile);
            }
            sb.append(sessionId);
            if ((enterpriseCode != null) && (enterpriseCode.length() > 0))
            {
                sb.append(enterpriseCode);
            }
            if ((parameters != null) && (parameters.length() > 0))
            {
                sb.append(parameters);
            }

            String authenticate;
            if (((authenticate = getParameter("\\password", null)) != null) && (authenticate.length() > 0))
            {
                sb.append(authenticate);
            }

            String str = sb.toString();
            // The digest input holds the password, so only a mask is printed
            System.out.println("CSAPIAuthenticate.getAuthenticate : \"***\"");

            MessageDigest md5;
            (md5 = MessageDigest.getInstance("MD5")).update(str.getBytes());

            return md5.digest();

        }
        catch (Exception e)
        {
            System.out.println("CSAPIAuthenticate.getAuthenticate : " + e.getMessage());
        }
        System.out.println("CSAPIAuthenticate.getAuthenticate : unexpected exit !");

        return null;
    }

    public final void collectProperties(Properties properties)
    {
        super.collectProperties(properties);

        String str;
        // The property is added only when the parameter is present and non-empty.
        if (((str = getParameter("\\src_device_id", null)) != null) && (str.length() > 0))
        {
            properties.put("source device id", str);
        }
    }
}
