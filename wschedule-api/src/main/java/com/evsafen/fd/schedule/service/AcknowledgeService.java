/*
 * Remote entry point that confirms the outcome of a scheduled job run from an ACKMessage.
 */
package com.evsafen.fd.schedule.service;

import com.evsafen.api.pojo.RpcResult;
import com.evsafen.fd.schedule.ACKMessage;

public interface AcknowledgeService {

     /**
      * 定时任务调度结果确认
      *
      * @param message
      * @return
      */
     RpcResult<String> acknowledge(ACKMessage message);
}
