/*
 * Holds queued objects in memory in a PriorityLevels list. writeSlot adds an object at a given
 * priority and take polls the next one, and both count input and output flux. Nothing is
 * persisted, and size, capacity and fill state come straight from the list.
 */
package com.zalrelia.queue;

import com.zalrelia.storage.memory.PriorityLevels;

import java.io.PrintWriter;
import java.util.Properties;

public final class PriorityListQueue extends PriorityBaseQueue
{
 private PriorityLevels list; 

 public PriorityListQueue() 
 { super("queue.list.priority"); setName("PriorityListQueue");
   list=new PriorityLevels(); 
 }

 public final void finalize() 
 { super.finalize();
   list=null; 
 }

 public final synchronized int size() { return list.size(); }
 /**
  * A negative list capacity is reported as -1, and printStatus shows that value in its C column.
  */
 public final synchronized int capacity() { return(list.getCapacity()>=0 ? list.getCapacity():-1); }

 public final synchronized void setCapacity(int size) { list.setCapacity(size); }
 
 /**
  * Objects written minus objects taken, from the flux counts; e.g. 10 writes and 7 non-null takes
  * give 3.
  */
 public final synchronized long getCachedSize() { return input.getCount()-output.getCount(); }

 public final synchronized boolean isEmpty() { if (!list.isFull()) return true;
                                                return false;
                                              }
 /**
  * The teams argument is not used; the answer depends only on whether the list is full.
  */
 public final synchronized boolean isSlotFree(int teams) { if (!list.isFull()) return true;
                                                         return false; 
                                                       }                                              

 public final synchronized boolean hasFullSlot() { if (!list.isEmpty()) return true;
                                               return false;
                                             }
                                              
 /**
  * Input flux is marked on every write, before the add.
  */
 public final synchronized void writeSlot(Object obj,int priority) { input.markFlux(); list.add(priority,obj); }
 /**
  * Output flux is marked only when poll returns an object, so takes from an empty list are not
  * counted.
  */
 public final synchronized Object take() { Object obj; if ((obj=list.poll())!=null)
                                                         output.markFlux();
                                           return obj;
                                         }

 public final synchronized void printStatus(String head,PrintWriter out)
 { String name; 
   String pad=head;
   // Columns are padded on the right and never cut: head to 10, the class name without a trailing
   // Queue to 20, then S size and C capacity at 10 each.
   while (pad.length()<10)
    pad=pad+" ";
   out.print(pad);   
   name=getClass().getName();
   name=name.substring(name.lastIndexOf('.')+1); 
   if (name.endsWith("Queue"))
    name=name.substring(0,name.length()-5); 
   while (name.length()<(20))
    name=name+" "; out.print(name);
   
   String s=new StringBuffer().append("S").append(Integer.toString(size())).toString();
   
   while (s.length()<(10))
    s=s+" "; out.print(s);
    
   s=new StringBuffer().append("C").append(Integer.toString(capacity())).toString();
   
   while (s.length()<(10))
    s=s+" "; out.print(s);
    
   s=new StringBuffer().append("CUI").append(Integer.toString(list.size())).toString();
   
   while (s.length()<(10))
    s=s+" "; out.print(s);
   
   s=new StringBuffer().append("CUO").append(Integer.toString(list.size())).toString();
   
   while (s.length()<(10))
    s=s+" "; out.print(s);
   
   // The mean of the input and output flux counts, rounded down; e.g. 10 and 7 give 17>>1 = 8.
   s=Long.toString((input.getCount()+output.getCount())>>1);
   
   while (s.length()<(9))
    s=s+" "; out.print(s);
   
   out.println(); super.printStatus(head,out); 
 }
 
 public final synchronized void fillProperties(Properties prop)
 { super.fillProperties(prop); 
   // The cached size is the written-minus-taken flux difference, not the list's own size.
   prop.put("cached size",Long.toString(getCachedSize())); 
   prop.put("used input cache",Integer.toString(list.size())); 
   prop.put("used output cache",Integer.toString(list.size()));  
 }

}
