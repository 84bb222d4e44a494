/*
 * Persists a queue of serialized objects as one .obj file per element in a directory. A
 * PriorityIndexFile named description.dat in the same directory keeps the read and write counters
 * at index 0. put names a file from the write counter with Hex.toHex, advances the counter and
 * writes the bytes; take does the same with the read counter, then reads, deletes and deserializes
 * the file. Equal counters mean nothing is pending. The constructor restores the input and output
 * flux counts from the store's two reserved values, and shutdown writes them back, so they survive
 * a restart.
 */
package com.zalrelia.queue;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.FileUtils;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Properties;

/*
 * DirectoryQueue
 */
public final class DirectoryQueue extends AbstractQueue
{
 private File               directory;
 private PriorityIndexFile  store;
 /**
  * Set true in the constructor and never changed in this class, so every successful put and take
  * marks flux.
  */
 private boolean            synced;

 public DirectoryQueue(File dir) throws IOException
 { super("queue.directory");
   this.directory=dir; setName("DirectoryQueue"); synced=true;
   File file=new File(directory,"description.dat"); 
   store=new PriorityIndexFile(file,64);
   // Restores the flux counts that shutdown saved in the reserved slots, narrowed to int.
   input.setCount((int) store.getReserved1());
   output.setCount((int) store.getReserved2());
 }

 public final void finalize()
 { super.finalize();
   directory=null; store=null;
 }
 
 public final synchronized int size() { return store.getSize(); }
 public final synchronized int capacity() { return store.getCount(); }

 public final void shutdown()
 { super.shutdown();
   try
   { store.setReserved1(input.getCount());
     store.setReserved2(output.getCount());
     store.close();
   }
   catch (Exception e)
   { Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                  .append(").shutdown : ").append(e.getMessage())
                                  .toString(),36033195065475072L); 
     Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                  .append(").shutdown : ").append("unexpected exit !")
                                  .toString(),36033195065475072L);
   }
   // A temporary queue removes the index file first, logging if it cannot, and then the directory
   // with FileUtils.delete.
   if (isTemporary())
   { File file; 
     if ((file=store.getFile())!=null)
     { if (file.exists()&&(!file.delete()))
        Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                     .append(").shutdown : ").append("file(")
                                     .append(file.getName()).append(") CANNOT be removed !")
                                     .toString(),4507997673881600L);
     }  
     FileUtils.delete(directory); // delete directory
   }
 }

 public final synchronized boolean isEmpty() 
 { PriorityIndexFile pif; 
   boolean rc; pif=store; // local copy
   // Every call in this class addresses index 0 of the store, and the result is the store's
   // canAdvance for it.
   rc=pif.canAdvance(0);
   pif=null; // free copy
   return rc;
 }
 
 public final synchronized boolean hasFullSlot() 
 { PriorityIndexFile pif; 
   boolean rc; pif=store; // local copy
   rc=pif.hasData(0);
   pif=null; // free copy
   return rc; 
 }

 public final synchronized void put(Object obj) // fixed length key -> max(int)
 { PriorityIndexFile pif; int count; String key; File file; 
          FileOutputStream fos=null;
   try
   { pif=store; // local copy 
   
     // The current write counter names the element's file; e.g. counter 5 gives the key
     // Hex.toHex(5) and the file with that key plus .obj.
     count=pif.getWriteCount(0); 
   
     key=Hex.toHex(count); // fixed length key -> max(int)
   
     file=new File(directory,new StringBuffer().append(key).append(".obj").toString());
     // The wrap skips 0 and never issues Integer.MAX_VALUE: from MAX_VALUE-1 the increment reaches
     // MAX_VALUE and is reset to 1.
     if (++count>=Integer.MAX_VALUE)
      count=1; // roll over
     // The counter is saved before the file is written, so a key is used up even if serializing or
     // writing then throws; take later reaches it, finds no file, logs and returns null for that
     // step.
     pif.setWriteCount(0,count); pif=null;
     if (synced)
      input.markFlux();

     // An existing file under this key is only logged; FileOutputStream then overwrites it.
     if (file.exists())
     { Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                    .append(").write : ").append("key(").append(key)
                                    .append(") already exists !").toString(),9011597301252096L);
     }

     fos=new FileOutputStream(file);
     fos.write(ObjectSerializer.serialize(obj)); fos.close();
   }
   catch (Exception e)
   { if (fos!=null) try { fos.close(); } catch (IOException x) {}
     Logger.log(e,36033195065475072L);
     Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                  .append(").write : ").append(e.getMessage())
                                  .toString(),36033195065475072L); 
     Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                  .append(").write : ").append("unexpected exit !")
                                  .toString(),36033195065475072L);
   }
 }
 
 public final synchronized Object take()
 { PriorityIndexFile pif; int count; String key; File file; 
   int len; byte[] buf; RandomAccessFile raf; Object obj; 
      
   try 
   { pif=store; // local copy   
   
     // Equal read and write counters mean nothing is pending, so null is returned before any file
     // is touched.
     count=pif.getReadCount(0); // properly key
     if (count==pif.getWriteCount(0)) // nothing written yet at this key
      return null;
   
     key=Hex.toHex(count);
   
     if (++count>=Integer.MAX_VALUE)
      count=1; // roll over
     // The read counter moves before the file is checked, so a missing or empty file is skipped
     // rather than retried; both cases lower the store size by one and return null.
     pif.setReadCount(0,count); pif=null;
   
     file=new File(directory,new StringBuffer().append(key).append(".obj").toString());
   
     if (!file.exists())
     { store.setSize(store.getSize()-1);
       Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                    .append(").read : ").append("key(").append(key)
                                    .append(") not exists !").toString(),9011597301252096L);
       obj=null;
     }
     else
     {  // read object  
       if ((len=(int)file.length())<=0) 
       { store.setSize(store.getSize()-1);          
         Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                      .append(").read : ").append("invalid length(")
                                      .append(len).append(") !").toString(),9011597301252096L);
         obj=null;
       }
       else
       { buf=new byte[len]; // bytes of object 
         raf=new RandomAccessFile(file,"r"); 
         // The file is deleted once its bytes are in memory and before deserializing, so if
         // deserializing throws, the catch returns null and the element is gone.
         try { raf.readFully(buf); } finally { raf.close(); } file.delete(); // remove file
         if (synced)
          output.markFlux();
         obj=Deserializer.deserialize(buf); buf=null; // deserialize object from bytes 
       }
     }
   }
   catch (Exception e) 
   { Logger.log(e,36033195065475072L);
     Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
                                  .append(").read : ").append(e.getMessage())
                                  .toString(),36033195065475072L);
     Logger.log(new StringBuffer().append("DirectoryQueue(").append(getName())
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
   // Queue to 20 (DirectoryQueue prints as Directory), then S size, C capacity, # total and *
   // freed at 10 each.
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
    
   // The last column is the mean of the input and output flux counts, rounded down by the shift;
   // e.g. 7 and 4 give 11>>1 = 5.
   s=Long.toString((input.getCount()+output.getCount())>>1);
   
   while (s.length()<(9))
    s=s+" "; out.print(s);
   
   out.println(); super.printStatus(head,out);
 }
 
 public final synchronized void fillProperties(Properties prop)
 { super.fillProperties(prop); 
   // Adds the store's total and freed counts to the entries the superclass puts in.
   prop.put("total count",Integer.toString(store.getTotalCount())); 
   prop.put("free count",Integer.toString(store.getFreedCount())); 
 }

}
