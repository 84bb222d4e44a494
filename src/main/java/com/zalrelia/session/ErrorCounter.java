/*
 * Timer that also keeps separate, synchronized running counts of operation errors and message
 * errors, each only ever incremented here.
 */
package com.zalrelia.session;

import com.zalrelia.Timer;

/**
 *   错误计数计时器, 分别记录操作错误和报文错误
 */
public final class ErrorCounter extends Timer
{
    private int messageErrors;            // 报文错误次数
    private int operationErrors;          // 操作错误次数

    /**
     *   构造函数
     */
    public ErrorCounter()
    {}

    /** 递增操作错误次数 */
    public final synchronized void countOperationError()
    {
        operationErrors++;
    }
    
    /** 递增报文错误次数 */
    public final synchronized void countMessageError()
    {
        messageErrors++;
    }
}
