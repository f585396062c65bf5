package kd.fi.frm.common.constant;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 对账表单与实体常量
 */
public interface ReconciliationFormConstant {

    /** 差异明细取业务数据的线程池（未启用平台线程池时） */
    ThreadPool DETAIL_THREAD_POOL = ThreadPools.newFixedThreadPool("frm-recondetailservice", 3);
}
