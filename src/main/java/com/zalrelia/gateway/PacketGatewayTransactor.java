package com.zalrelia.gateway;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.packet.Packet;
import com.zalrelia.core.PacketQueue;
import com.zalrelia.core.Session;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public abstract class PacketGatewayTransactor extends GatewayTransactor
{
/**
 * 申请导入消息队列
 */
private PacketQueue 	requestQueue;

/**
 * 已应答导出消息队列
 */
private PacketQueue 	responseQueue;

/**
 * 网关超时时间
 */
private long 		expiration;

/**
 * 构造函数
 *
 * @param pName		事务处理器名称
 * @param pType		事务处理器类型
 */

public PacketGatewayTransactor(String pName, String pType)
{
super(pName,pType);

// create packet gateway queue
requestQueue = new PacketQueue(pType+".requestQueue");
// Both queues are owned by this transactor. finalize clears the owner before it drops each
// reference.
requestQueue.setOwner(this);
responseQueue = new PacketQueue(pType+".responseQueue");
responseQueue.setOwner(this);
}

public void finalize()
{
super.finalize();

// destory requestQueue and responseQueue
if (requestQueue != null) {
	requestQueue.setOwner((Session)null);
	requestQueue = null;
}
if (responseQueue != null) {
	responseQueue.setOwner((Session)null);
	responseQueue = null;
}
}


final public long getExpiration() 		{ return expiration; }

/**
 * 提供定制访问队列
 */

final public PacketQueue getRequestQueue()	{ return requestQueue; }
final public PacketQueue getResponseQueue()	{ return responseQueue; }

/**
 * 特定通讯接口-
 * 初始化探测申请导入是否可读
 *
 * @return 申请导入队列可读
 */

final boolean isRequestReadable()
{
// A stopped queue reports that it cannot be read instead of being queried.
if (requestQueue.isRunning()) return requestQueue.hasPackets();
return false;
}

/**
 * 特定通讯接口-
 * 从申请导入队列中获取消息
 *
 * @return 队列消息
 */

final Packet pollRequest()
{
// The queue's started state is not checked here, so callers test isRequestReadable first.
return requestQueue.take();
}

/**
 * 特定通讯接口-
 * 初始化探测申请导入是否可输入
 *
 * @param pIndex	优先级索引
 * @return 申请导入可写
 */

final boolean canWriteRequest(int pIndex)
{
if (requestQueue.isRunning()) return requestQueue.canWrite(pIndex);
return false;
}

/**
 * 特定通讯接口-
 * 向申请导入队列写入消息
 *
 * @param pPacket	输入消息
 * @param pIndex	优先级索引
 */

final void enqueueRequest(Packet pPacket, int pIndex)
{
// The queue's started state is not checked here, so callers test canWriteRequest with the same
// index first.
requestQueue.add(pPacket, pIndex);
}

/**
 * 特定通讯接口-
 * 初始化探测申请导出是否可读
 *
 * @return 申请导出队列可读
 */

final boolean isResponseReadable()
{
if (responseQueue.isRunning()) return responseQueue.hasPackets();
return false;
}

/**
 * 特定通讯接口-
 * 从申请导出队列中获取消息
 *
 * @return 队列消息
 */

final Packet pollResponse()
{
return responseQueue.take();
}

/**
 * 特定通讯接口-
 * 初始化探测申请导出是否可输入
 *
 * @param pIndex	优先级索引
 * @return 申请导出可写
 */

final boolean canWriteResponse(int pIndex)
{
if (responseQueue.isRunning()) return responseQueue.canWrite(pIndex);
return false;
}

/**
 * 特定通讯接口-
 * 向申请导出队列写入消息
 *
 * @param pPacket	输入消息
 * @param pIndex	优先级索引
 */

final void enqueueResponse(Packet pPacket, int pIndex)
{
responseQueue.add(pPacket, pIndex);
}

// 属性操作

/**
 * 定制队列属性实现
 *
 * @param pConfig	属性参数
 * @param pDirectory	目录
 * @return 定制成功/失败标志
 */

protected final boolean prepare(Config pConfig, File pDirectory)
{
Config config; File request,response;

/***************************** request & response *******************************/

// prepare for request directory
if ((!(request=new File(pDirectory,"request")).exists())&&(!request.mkdir())) {
Logger.log("PacketGatewayTransactor("+getName()+").prepare : fail to create request directory !",36028799166447616L);
return false;
}
// The directory is set before configure, so the queue is configured with its storage already
// known.
requestQueue.setDirectory(request);

// parse request configuration
if ((config=pConfig.getChild("\\request")) == null) {
// When no request section exists, a default one is built: a direct priority queue with cache 32
// and size 8192. It is added back to pConfig.
config = new Config("request");
config.setValue("type","queue.direct.priority");
config.setValue("cache","32");
config.setValue("size","8192");
config.setValue("removable","true");
pConfig.addChild(config);
}
requestQueue.setConfig(config);

// prepare for response directory
if ((!(response=new File(pDirectory,"response")).exists())&&(!response.mkdir())) {
Logger.log("PacketGatewayTransactor("+getName()+").prepare : fail to create response directory !",36028799166447616L);
return false;
}
responseQueue.setDirectory(response);

// parse response configuration
if ((config=pConfig.getChild("\\response")) == null) {
// These are the same defaults as for the request queue, kept separately for the response queue.
config = new Config("response");
config.setValue("type","queue.direct.priority");
config.setValue("cache","32");
config.setValue("size","8192");
config.setValue("removable","true");
pConfig.addChild(config);
}
responseQueue.setConfig(config);

/******************************* gateway.packet *******************************/

// parse gateway expiration
expiration = (long)1000L * pConfig.getLong("\\index.timeout",0L);

// The parent is prepared only when both directories were created; each directory failure returns
// early.
return super.prepare(pConfig, pDirectory);
}

/**
 * 重载启动队列-
 * 打开命令同时打开网关消息队列
 *
 * @return 启动成功状态标志
 */

protected boolean prepared()
{
// startup requestQueue
if (!requestQueue.startup()) {
Logger.log("PacketGatewayTransactor("+getName()+").prepared : fail to startup request queue !",36028799166447616L);
return false;
}

// startup responseQueue
if (!responseQueue.startup()) {
Logger.log("PacketGatewayTransactor("+getName()+").prepared : fail to startup response queue !",36028799166447616L);
return false;
}

// inherit from parent class
return super.prepared();
}

/**
 * 重载检测队列状态-
 * 检测命令队列持续运行状态
 *
 * @return 有效状态标志
 */

protected boolean preprocess()
{
// checking packet queue
if (!requestQueue.isRunning()) {
Logger.log("PacketGatewayTransactor("+getName()+").preprocess : request queue stopped unexpectedly !",36028799166447616L);
return false;
}

// checking packet queue
if (!responseQueue.isRunning()) {
Logger.log("PacketGatewayTransactor("+getName()+").preprocess : response queue stopped unexpectedly !",36028799166447616L);
return false;
}

return super.preprocess();
}

/**
 * 重载停止队列-
 * 停止命令处理队列和消息操作队列
 */

protected void preclosed()
{
super.preclosed();
// The null checks let stop run after finalize has dropped the queues.
if (requestQueue!=null) requestQueue.shutdown();
if (responseQueue!=null) responseQueue.shutdown();
}

/**
 * 导出配置参数
 *
 * @param pProperties	会话参数
 */

public void fillProperties(Properties pProperties)
{
super.fillProperties(pProperties);

// get queue expire time
if (expiration < 0L) pProperties.put("expiration", "no limitation");
else pProperties.put("expiration", Long.toString(expiration/1000L)+"s");
}

// exports

/**
 * 导出队列标准dump文件
 *
 * @param pPrefix	文件名前缀
 * @param pWriter	输出文件
 */

public final void print(String pPrefix, PrintWriter pWriter)
{
super.print(pPrefix,pWriter);
if (requestQueue!=null) {
pWriter.println();
requestQueue.printStatus("reqQueue", pWriter);
}
if (responseQueue!=null) {
pWriter.println();
responseQueue.printStatus("repQueue", pWriter);
}
}
// end of class
}
