package com.zalrelia.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.cache.properties.SessionProperties;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * 包网关请求后台
 *
 */

public final class PacketGatewayReceiver extends PacketGatewayTransactor
{
/**
 * 包网关处理器
 */
private PacketGateway		transactor;

/**
 * 当前接收到的申请包消息
 */
private Packet			pendingRequest;

/**
 * 当前等待处理的应答包消息
 */
private Packet			pendingResponse;

/**
 * 构造函数
 *
 * @param pName		名称
 */

public PacketGatewayReceiver(String pName)
{
// The type is fixed. pName is passed as the parent's type, so the queues are named
// pName+".requestQueue" and pName+".responseQueue".
super("gateway.receiver",pName);
}

public final void finalize()
{
super.finalize();

// do base disposition
transactor = null;
pendingRequest = null;
pendingResponse = null;
}

/**
 * 加载会话属性
 *
 * @param pProperties	会话参数
 * @return 成功/失败标志
 */

protected final boolean loadProperties(SessionProperties pProperties)
{
return loadCounters("receiver",pProperties);
}

/**
 * 保存会话属性
 *
 * @param pProperties	会话参数
 */

protected final void saveProperties(SessionProperties pProperties)
{
saveCounters("receiver",pProperties);
}


/**
 * 接口操作-
 * 响应过程
 * 是否允许提交申请消息
 *
 * @param pRequest	申请消息
 * @return True/非True
 */

public final boolean canSubmitRequest(Packet pRequest)
{
// check if we want to receive specific request
return canWriteRequest(pRequest.index);
}

/**
 * 接口操作-
 * 响应过程
 * 提交申请消息
 *
 * @param pRequest	申请消息
 * @return 是否继续
 */

public final boolean submitRequest(Packet pRequest)
{
// transactor is assigned only in prepared, so requests must not arrive before the queues start.
transactor.fillReportAddress(pRequest);

// here request must be correct
enqueueRequest(pRequest,pRequest.index);
return true;
}

/**
 * 接口操作-
 * 转发过程
 * 是否应答消息可读
 *
 * @return True/非True
 */

public final boolean hasResponse()
{
return isResponseReadable();
}

/**
 * 接口操作-
 * 转发过程
 * 获取应答消息
 *
 * @return 应答消息
 */

public final Packet takeResponse()
{
Packet response;

// get response packet from forwarder
if ((response=pollResponse()) != null) transactor.fillDeliverAddress(response);
return response;
}


/**
 * 重载打开队列-
 * 打开命令消息队列
 *
 * @return 启动成功状态标志
 */

protected final boolean prepared()
{
// check for owner
if (!(getOwner() instanceof PacketGateway)) {
Logger.log("PacketGatewayReceiver("+getName()+").prepared : invalid owner of gateway transactor !",36028798092705792L);
return false;
}
// The owner must be a PacketGateway; any other owner stops the start.
transactor = (PacketGateway)getOwner();

// inherit from parent class
return super.prepared();
}

/**
 * 重载检测队列-
 * 检测命令队列持续运行状态
 *
 * @return 有效状态标志
 */

protected final boolean preprocess()
{
// update max flux from transactor
setFluxWindow(transactor.getWindow());
// At most one request is held. The next one is polled only after process has cleared it.
if ((pendingRequest==null)&&(isRequestReadable())) {
pendingRequest = pollRequest();
// The flux window starts only when a request was actually taken.
if (pendingRequest != null) startFluxWindow();
}
// read request/response - no pending response and has accepted pending request
setIdleTime((pendingRequest!=null)&&(pendingResponse==null)?-1:0);
return super.preprocess();
}

/**
 * 读取申请消息并查询应答
 * 获取到消息后放到导出消息队列
 *
 * @return	True/非True
 */

protected final boolean process()
{
// A request is handled only when one of the queue indexes 0, 1, 5 or 4 is writable.
if ((pendingRequest!=null)&&(pendingResponse==null)&&(isQueueWritable(0)||isQueueWritable(1)||isQueueWritable(5)||isQueueWritable(4))) {

// record the forward time
recordTransmitted();

// query response from transactor
pendingResponse = transactor.getResponse(pendingRequest);
// A missing response is counted as waiting and logged.
if (pendingResponse==null) { // logging error !
recordWaiting();
Logger.log("PacketGatewayReceiver("+getName()+").process : fail to get response packet("+Hex.encode(pendingRequest.sequence)+") !",36028798092705792L);
}
else recordSuccess();

// The request is dropped even when no response came back, so a failed lookup is never retried.
pendingRequest  = null;
}
return super.process();
}

/**
 * 传送应答包到应答队列
 *
 * @return 成功/失败标志
 */

protected final boolean postprocess()
{
// The response stays pending until its index in the response queue accepts it. Until then no new
// request is processed.
if ((pendingResponse!=null)&&(canWriteResponse(pendingResponse.index))) {
enqueueResponse(pendingResponse,pendingResponse.index);
pendingResponse = null;
}
return super.postprocess();
}

/**
 * 导出配置参数
 *
 * @param pProperties	会话参数
 */

public final void fillProperties(Properties pProperties)
{
super.fillProperties(pProperties);

pProperties.put("request readable",isRequestReadable()?"true":"false");
// Writability is reported for response indexes 0 to 15.
for (int i=0; i<16; i++)
pProperties.put("response["+i+"] writable",canWriteResponse(i)?"true":"false");
}

/**
 * 导出会话dump文件
 *
 * @param pWriter	输出文件
 */

public final void print(PrintWriter pWriter)
{
super.print("receive",pWriter);
}
// end of class
}
