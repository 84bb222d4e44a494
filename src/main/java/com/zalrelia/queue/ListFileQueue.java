/*
 * Keeps a persistent queue of serialized objects in a PriorityIndexFile, adding bytes with put(0,
 * ...) and reading them with get(0), so the store decides which element comes back. A read and a
 * write counter at index 0 track how many elements went in and out; when they are equal, take
 * returns null without reading. The input and output flux counts are restored from the store's
 * reserved values at construction and saved back at shutdown. Only subclasses can construct it,
 * and they may turn flux marking off with setSynced.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * ListFileQueue<br>
 */
public class ListFileQueue extends AbstractQueue 
{
 private PriorityIndexFile store; 
 private boolean           synced;
 
 protected ListFileQueue(String type,File file,int pages) throws IOException 
 { super(type); 
   setName("ListFileQueue"); synced=true; 
   store=new PriorityIndexFile(file,pages);
   // Restores the flux counts that shutdown saved in the reserved slots, narrowed to int.
   input.setCount((int) store.getReserved1());
   output.setCount((int) store.getReserved2());
 }

 public void finalize() 
 { super.finalize();
   store=null; 
 }
 
 /**
  * When false, put and take stop marking input and output flux; data and counters are still
  * updated.
  */
 protected final void setSynced(boolean state) { synced=state; }
 
 public synchronized int size() { return store.getSize(); } 
 public final synchronized int capacity() { return store.getCount(); }


 /**
  * Elements are written to the store file by put, so this override only logs and reports 0 objects
  * saved.
  */
 protected int saveObjects() // override
 { Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                .append(").saveObjects : ").append("objects have already been saved !")
                                .toString(),4507997673881600L); 
   return 0;
 }

 /**
  * Flushes the store before asking the superclass; a failed flush is logged and gives false.
  */
 protected final synchronized boolean canIdle()
 { boolean rc;   
   try
   { store.flush(); rc=super.canIdle();
   }
   catch (Exception e)
   { Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").idle : ").append(e.getMessage())
                                  .toString(),36033195065475072L);
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").idle : ").append("unexpected exit !")
                                  .toString(),36033195065475072L);
     rc=false;
   }  
   return rc; 
 }

 public final void shutdown() // override
 { super.shutdown();
   try 
   { store.setReserved1(input.getCount());
     store.setReserved2(output.getCount());
     store.close();
   }
   catch (Exception e)
   { Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").shutdown : ").append(e.getMessage())
                                  .toString(),36033195065475072L); 
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").shutdown : ").append("unexpected exit !")
                                  .toString(),36033195065475072L);
   } 
   // For a temporary queue only the store file is removed; a failed delete is logged.
   if (isTemporary())
   { File file; 
     if ((file=store.getFile())!=null)
     { if (file.exists()&&(!file.delete()))
        Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                     .append(").shutdown : ").append("file(").append(file.getName())
                                     .append(") CANNOT be removed !").toString(),4507997673881600L);
     }
   }
 }
 
 public synchronized boolean isEmpty() 
 { PriorityIndexFile pif; 
   boolean rc; pif=store; // local copy 
   // Every call in this class addresses index 0, and the result is the store's canAdvance for it.
   rc=pif.canAdvance(0);
   pif=null; // free copy
   return rc;
 }
 
 public synchronized boolean hasFullSlot() 
 { PriorityIndexFile pif; 
   boolean rc; pif=store; // local copy 
   rc=pif.hasData(0);
   pif=null; // free copy
   return rc; 
 }
 
 public synchronized void put(Object obj) 
 { PriorityIndexFile pif;  
   int count;
   try // long run
   { pif=store; // local copy   
     count=pif.getWriteCount(0); // store count
     // The bytes are stored before anything else, so if serializing or storing throws, neither the
     // counter nor the flux mark changes.
     store.put(0,ObjectSerializer.serialize(obj));
     // The wrap skips 0 and never reaches Integer.MAX_VALUE; e.g. MAX_VALUE-1 steps to MAX_VALUE
     // and is reset to 1.
     if (++count>=Integer.MAX_VALUE)
      count=1;
     if (synced)
      input.markFlux();
     pif.setWriteCount(0,count); pif=null;
   }
   catch (Exception e) 
   { Logger.log(e,36033195065475072L); 
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").write : ").append(e.getMessage())
                                  .toString(),36033195065475072L);
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").write : ").append("unexpected exit !")
                                  .toString(),36033195065475072L); 
   }
 }

// read object 
 public synchronized Object take() 
 { PriorityIndexFile  pif; int count; Object obj; byte[] buf;  
   try // long run
   { pif=store; // local copy   
     count=pif.getReadCount(0); // store count
     // Equal counters mean nothing is pending, so the store is not read.
     if (count==pif.getWriteCount(0)) // nothing written yet at this count
      return null;
     // The bytes come from the store's own position for index 0, not from a key made from count;
     // count only moves the read side.
     buf=(byte[])store.get(0);
     if (++count>=Integer.MAX_VALUE)
      count=1; // roll over
     pif.setReadCount(0,count); pif=null;
     // Missing or empty bytes still advance the read counter, lower the store size by one and give
     // null; the number in the log is count after the increment.
     if (buf==null||(buf.length<=0))
     { store.setSize(store.getSize()-1); 
       Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                    .append(").read : ").append("fail to get file bytes(")
                                    .append(count).append(") !").toString(),36033195065475072L);
       obj=null;
     }
     else 
     { if (synced)
        output.markFlux();
       obj=Deserializer.deserialize(buf); buf=null; // deserialize object from bytes 
     }
   }
   catch (Exception e) 
   { Logger.log(e,36033195065475072L);
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").read : ").append(e.getMessage())
                                  .toString(),36033195065475072L);
     Logger.log(new StringBuffer().append("ListFileQueue(").append(getName())
                                  .append(").read : ").append("unexpected exit !")
                                  .toString(),36033195065475072L); 
     obj=null;
   }
   return obj;
 } 
 
 public final synchronized void printStatus(String head,PrintWriter out)
 { String name;
   String pad=head;
   // Columns are padded on the right and never cut: head to 10, the class name without a trailing
   // Queue to 20, then S size, C capacity, # total and * freed at 10 each.
   while (pad.length()<10)
    pad=pad+" ";
   out.print(pad);
   name=getClass().getName();
   name=name.substring(name.lastIndexOf('.')+1); 
   if (name.endsWith("Queue"))
    name=name.substring(0,name.length()-5); 
   while (name.length()<(20))
    name=name+" "; out.print(name);
   String s=new StringBuffer().append("S").append(Integer.toString(store.getSize())).toString();
   while (s.length()<(10))
    s=s+" "; out.print(s);
   s=new StringBuffer().append("C").append(Integer.toString(store.getCount())).toString();
   while (s.length()<(10))
    s=s+" "; out.print(s);
   s=new StringBuffer().append("#").append(Long.toString(store.getTotalCount())).toString();
   while (s.length()<(10))
    s=s+" "; out.print(s);    
   s=new StringBuffer().append("*").append(Integer.toString(store.getFreedCount())).toString();
   while (s.length()<(10))
    s=s+" "; out.print(s);
   // The mean of the input and output flux counts, rounded down; e.g. 5 and 2 give 7>>1 = 3.
   s=Long.toString((input.getCount()+output.getCount())>>1);
   while (s.length()<(9))
    s=s+" "; out.print(s);
   out.println(); super.printStatus(head,out);
 }
 
 public synchronized void fillProperties(Properties prop) 
 { super.fillProperties(prop); 
   // Adds the store's total and freed counts to the superclass entries.
   prop.put("total count",Integer.toString(store.getTotalCount())); 
   prop.put("free count",Integer.toString(store.getFreedCount())); 
 }

}
