/*
 * Keeps a persistent queue of serialized objects in a HashFileStore, each stored under the key
 * Hex.toHex gives for a write counter. put stores the bytes under the current write counter and
 * then advances it. take fetches the bytes under the current read counter, advances it and
 * deserializes them. Both counters live at index 0 of the store, and equal values mean nothing is
 * pending. The input and output flux counts are restored from the store's reserved values at
 * construction and written back at shutdown.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.hash.HashFileStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class HashFileQueue extends AbstractQueue 
{
  private HashFileStore store;
  private boolean       synced;

  /**
   * The public form fixes the type to queue.file.hash; the protected constructor lets a subclass
   * pass its own type string.
   */
  public HashFileQueue(File file,int pages) throws IOException
  { this("queue.file.hash",file,pages);
  }

  protected HashFileQueue(String type,File file,int pages) throws IOException 
  { super(type); setName("HashFileQueue");
    synced=true;
    store=new HashFileStore(file,pages);
    // Restores the flux counts that shutdown saved in the reserved slots, narrowed to int.
    input.setCount((int) store.getReserved1()); 
    output.setCount((int) store.getReserved2());
  }

  public void finalize() 
  { super.finalize();
    store=null;
  }

  public synchronized int size() { return(store.getSize()); }
  public final synchronized int capacity() { return(store.getCount()); }

  /**
   * Elements are already in the store file once put returns, so this override only logs and
   * reports 0 objects saved.
   */
  protected int saveObjects() // override
  { Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                 .append(").saveObjects : ").append("objects have already been saved !")
                                 .toString(),4507997673881600L);
    return 0;
  }

  /**
   * Flushes the store before asking the superclass; if the flush throws, the failure is logged and
   * false is returned.
   */
  protected final synchronized boolean canIdle()
  { boolean rc;
    try
    { store.flush(); rc=super.canIdle();
    }
    catch (Exception e)
    { Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").idle : ").append(e.getMessage())
                                   .toString(),36033195065475072L);
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").idle : ").append("unexpected exit !")
                                   .toString(),36033195065475072L);
      rc=false;
    }
    return rc;
  }

  public final void shutdown()
  { super.shutdown();
    try
    { store.setReserved1(input.getCount());
      store.setReserved2(output.getCount());
      store.close();
    }
    catch (Exception e)
    { Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").shutdown : ").append(e.getMessage())
                                   .toString(),36033195065475072L);
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").shutdown : ").append("unexpected exit !")
                                   .toString(),36033195065475072L);
    }
    // For a temporary queue only the store file is removed; a failed delete is logged.
    if (isTemporary())
    { File file;
      if ((file=store.getFile())!=null)
      { if (file.exists()&&(!file.delete()))
         Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                      .append(").shutdown : ").append("file(").append(file.getName())
                                      .append(") CANNOT be removed !").toString(),4507997673881600L);
      }
    }
  }

// check space	 for write object 
  public synchronized boolean isEmpty() 
  { boolean rc; HashFileStore local;
    // Every call in this class addresses index 0, and the result is the store's canAdvance for it.
    local=store; rc=local.canAdvance(0);
    local=null; // free
    return rc;
  }
	 
  public synchronized boolean hasFullSlot() 
  { boolean rc; HashFileStore local;
    local=store; rc=local.hasData(0);
    local=null; // free
    return rc;
  }
	 
  public synchronized void put(Object obj) 
  { HashFileStore local;  
    int count;
    try
    { local=store; // local copy
      count=local.getWriteCount(0); // get properly key
      // The bytes are stored before the counter moves, so if serializing or storing throws, the
      // counter stays and the next put reuses the same key.
      store.put(Hex.toHex(count),ObjectSerializer.serialize(obj),null);
      // The wrap keeps keys below Integer.MAX_VALUE and skips 0; e.g. MAX_VALUE-1 steps to
      // MAX_VALUE and is reset to 1.
      if (++count>=Integer.MAX_VALUE) // roll over
       count=1;
      if (synced) 
       input.markFlux();
      local.setWriteCount(0,count); local=null;
    }
    catch (Exception e) 
    { Logger.log(e,36033195065475072L);
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").write : ").append(e.getMessage())
                                   .toString(),36033195065475072L); 
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").write : ").append("unexpected exit !")
                                   .toString(),36033195065475072L);
    }
  }

// read object 
  public synchronized Object take()
  { HashFileStore local;
    int count, key; Object obj; byte[] res;

    try // long run
    { local=store; // local copy   
      count=local.getReadCount(0); // get properly key
      // Equal counters mean nothing is pending, so null is returned before any lookup.
      if (count==local.getWriteCount(0)) // nothing written yet at this key
       return null;
      key=count;
      // The entry is read before the read counter advances, and the counter advances even when no
      // bytes come back, so a missing entry is skipped, not retried.
      res=(byte[])store.get(Hex.toHex(count));
      if (++count>=Integer.MAX_VALUE)
       count=1; // roll over
      local.setReadCount(0,count); local=null;
      // Null or empty bytes lower the store size by one and give null; the log shows key, the
      // counter value before the increment.
      if (res==null||(res.length<=0))
      { store.setSize(store.getSize()-1);
        Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                     .append(").read : ").append("fail to get file bytes(")
                                     .append(key).append(") !").toString(),36033195065475072L);
        obj=null;
      }
      else 
      { if (synced)
         output.markFlux();
        // Output flux is marked only for bytes that were found, before deserializing them.
        obj=Deserializer.deserialize(res); res=null; // deserialize object from bytes 
      }
    }
    catch (Exception e) 
    { Logger.log(e,36033195065475072L);
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").read : ").append(e.getMessage())
                                   .toString(),36033195065475072L);
      Logger.log(new StringBuffer().append("HashFileQueue(").append(getName())
                                   .append(").read : ").append("unexpected exit !")
                                   .toString(),36033195065475072L); 
      obj=null;
    }
    return obj;
  }    
 
  public final synchronized void printStatus(String head,PrintWriter out)
  { String name;
    String pad=head;
  
    while (pad.length()<10) pad=pad+" ";
      out.print(pad);
    
    name=getClass().getName();
    
    name=name.substring(name.lastIndexOf('.')+1);
    
    if (name.endsWith("Queue")) 
     name=name.substring(0,name.length()-5);
    
    while (name.length()<(20)) name=name+" ";
    
    out.print(name);
    
    String s=new StringBuffer().append("S").append(Integer.toString(store.getSize()))
                                           .toString();
                                           
    while (s.length()<(10)) s=s+" ";
    
    out.print(s);
   
    s=new StringBuffer().append("C").append(Integer.toString(store.getCount()))
                                           .toString();
    
    while (s.length()<(10)) s=s+" ";
    
    out.print(s);
    
    s=new StringBuffer().append("#").append(Long.toString(store.getTotalCount()))
                                           .toString();
    
    while (s.length()<(10)) s=s+" ";
    
    out.print(s);
   
    s=new StringBuffer().append("*").append(Integer.toString(store.getFreedCount()))
                                           .toString();
    
    while (s.length()<(10)) s=s+" ";
    
    out.print(s);
    
    // The mean of the input and output flux counts, rounded down; e.g. 9 and 6 give 15>>1 = 7.
    s=Long.toString((input.getCount()+output.getCount())>>1);
   
    while (s.length()<(9)) s=s+" ";
   
    out.print(s);
   
    out.println(); super.printStatus(head,out);
  }
 
  public synchronized void fillProperties(Properties prop)
  { super.fillProperties(prop);
    // Adds the store's total and freed counts to the superclass entries.
    prop.put("total count",Integer.toString(store.getTotalCount())); 
    prop.put("free count",Integer.toString(store.getFreedCount())); 
  }

}
