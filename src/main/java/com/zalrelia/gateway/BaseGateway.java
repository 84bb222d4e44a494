/*
 * Reads an export mask once when the gateway becomes ready and offers bit tests on it: 0x01 for
 * submit, 0x02 for deliver. The default query returns 0, so both tests stay false unless a
 * subclass overrides it.
 */
package com.zalrelia.gateway;

import com.zalrelia.Logger;

public abstract class BaseGateway extends PacketGateway
{
/**
 * 可导出掩码
 */
private int 		exportMask;

/**
 * 网关构造函数
 *
 * @param pName		名称
 * @param pType		类型
 */

public BaseGateway(String pName, String pType)
{
super(pName,pType);
}

/**
 * 查询可导出消息掩码
 *
 * @return  掩码
 */

protected int queryExportableMask()
{
System.out.println("SMPacketGateway("+getName()+").getExportableMask : function not supported !");
return 0;
}

protected final boolean isSubmitMaskSet()
{
// For example, a mask of 3 sets both bits, so this and the deliver test each return true.
if ((exportMask&0x01)!=0) return true;
return false;
}

protected final boolean isDeliverMaskSet()
{
if ((exportMask&0x02)!=0) return true;
return false;
}

/**
 * 准备就绪处理
 *
 * @return 成功/失败标志
 */

protected boolean prepared()
{
// query exportable packets
exportMask = queryExportableMask();
if (exportMask != 0) {
Logger.log("SMPacketGateway("+getName()+").prepared : submit mask has "+(isSubmitMaskSet()?"been":"not been")+" set !",4503600701112320L);
Logger.log("SMPacketGateway("+getName()+").prepared : deliver mask has "+(isDeliverMaskSet()?"been":"not been")+" set !",4503600701112320L);
} else Logger.log("SMPacketGateway("+getName()+").prepared : packet is not exportable !",9007200328482816L);

// The mask only affects logging; success depends solely on the parent's result.
return super.prepared();
}
}
