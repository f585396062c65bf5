/*
 * Runnable that runs one BizDataService query unless the task is already over. Any exception is
 * stringified and recorded as an error task status in the cache and the database.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.concurrent.CountDownLatch;

import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.BizDataService;

/**
 * 查询业务对象数据的线程
 *
 */
public class DetailBizQueryTask implements Runnable {
	
	private TaskInfo taskInfo;

	private BizDataService queryService;

	private CountDownLatch countDownLatch;
	
	public DetailBizQueryTask(TaskInfo taskInfo, BizDataService service, CountDownLatch countDownLatch) {
		this.taskInfo = taskInfo;
		this.queryService = service;
		this.countDownLatch = countDownLatch;
	}

	@Override
	public void run() {
		try {
			if (TaskDao.isTaskOver(taskInfo)) {		//任务已结束
				return;
			}
			queryService.execute();
		} catch (Exception e) {
			String errorMsg = ThrowableHelper.toString(e);
			String[] errorInfo = { errorMsg, errorMsg };
			AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), ReconcilationResultEnum.error, "3", TaskStatusEnum.ERROR, null, errorInfo);
		} finally {
			// Counting down in finally lets the latch reach zero even after an early return or a
			// failure, so the waiting thread is never blocked.
			countDownLatch.countDown();
		}
	}
	
	

}
