/*
 * Extends a submit request with a ShortCode value that is carried through the config round trip
 * and the diagnostic dump; each method runs the parent's step first and then handles ShortCode.
 */
package com.zalrelia.a.c.mm7;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;
import com.zalrelia.protocol.mm7.SubmitReq;

import java.io.PrintWriter;

public final class ShortCodeRequest extends SubmitReq
{
  
  public final Config toConfig()
  {
    Config configBase;
    
    configBase = super.toConfig();
    configBase.addElement("ShortCode",getShortCode());
    
    return configBase;    
  }
  
  public final boolean fromConfig(Config configBase)
  {
    if (!super.fromConfig(configBase))
    {
        return false;
    }
    // A missing ShortCode element sets the value to null; when the parent fails, false is returned
    // before the short code is touched.
    setShortCode(configBase.getString("\\ShortCode",null));
    return true;
  }
  
  public final void dump(PrintWriter out)
  {
    super.dump(out);
    StringBuffer str = new StringBuffer();
    str.append("\tShortCode = \"").append(getShortCode()).append("\"").append(Constants.NEWLINE);
    out.print(str.toString());
  }
}
