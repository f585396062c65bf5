/*
 * Runs a reconciliation requested through an API call. The JSON parameter is parsed, a task row is
 * saved and cached, and one accounting book type is resolved for the app and organization. Then an
 * init or period-close reconciliation service runs and the outcome is mapped to a return value or
 * a KDBizException carrying a result code. The public execute wraps innerExecute and afterwards
 * writes the cached task status to the database. The task cache, keyed by batch number and task
 * id, is the state shared by buildTask, setErrorResult, getResult, the catch in innerExecute and
 * the finally block in execute.
 */
package kd.fi.frm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AppBookConfig;
import kd.fi.frm.common.util.DapCache;
import kd.fi.frm.common.util.DapUtil;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.api.ReconciliationService;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.ReconciliationInitService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

/**
 * API entry point for reconciliation; it also implements the form-constant interface, so those
 * constants are in scope.
 */
public class ReconciliationServiceImpl implements ReconciliationService, ReconciliationFormConstant {

    private final static Log logger = LogFactory.getLog(ReconciliationServiceImpl.class);

    /**
     * Returns the JSON of the parameter model built by innerExecute, or null when a book lookup
     * ends the task early without original codes. Failures always surface as KDBizException.
     */
    @Override
    public String execute(String param) {
        logger.info("frm_api_param:" + param);
        String result = null;
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setApi(true);
        TaskInfo taskInfo = null;
        // innerExecute runs inside a notSupported transaction scope; the task row is saved
        // separately inside buildTask's own requiresNew scope.
        try (TXHandle h = TX.notSupported()) {
            result = innerExecute(paramModel, param);
            taskInfo = paramModel.getTaskInfo();
        } catch (KDBizException e) {
            logger.error("接口对账异常", e);
            throw e;
        } catch (Throwable e) {
            logger.error("接口对账异常", e);
            throw new KDBizException(e, new ErrorCode(ReconcilationResultEnum.error.getIndexString(),
                    StringUtils.isEmpty(e.getMessage()) ? ThrowableHelper.toString(e) : e.getMessage() + "_"), ThrowableHelper.toString(e));
        } finally {
            // Runs on success and on failure, but only once a task has been built and stored in
            // the model.
            if (paramModel.getTaskInfo() != null) {
                // The cached copy wins when present. With no cache entry, taskInfo is the
                // in-memory one from the success path, or null after an exception, in which case
                // nothing is written.
                String taskCache = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), String.valueOf(paramModel.getTaskInfo().getId()));
                if (StringUtils.isNotEmpty(taskCache)) {
                    taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
                }
                boolean consumed = paramModel.getTaskInfo().isConsumed();
                if (taskInfo != null && consumed) {
                    // FINISHED is always persisted, and DOING is persisted only without MQ. ERROR
                    // fails the task in the database. Example: MQ enabled and status still DOING,
                    // so nothing is written here.
                    if ((!paramModel.isEnableMq() && taskInfo.getTaskStatus() == TaskStatusEnum.DOING) || TaskStatusEnum.FINISHED == taskInfo.getTaskStatus()) {
                        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                                taskInfo.getCode(), taskInfo.getStatus(), taskInfo.getTaskStatus(), null, taskInfo.getError());
                    } else if (taskInfo.getTaskStatus() == TaskStatusEnum.ERROR) {
                        TaskDao.failTask(taskInfo.getBatchNo(), taskInfo.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 接口对账
     */
    @Override
    public String innerExecute(ReconciliationParamModel paramModel, String param) {
        // apiResult stays empty until the model is serialized. Every exception raised inside the
        // try, including the ones thrown below on purpose, passes through the catch that finishes
        // the task.
        String apiResult = "";
        TaskInfo taskInfo = null;
        ReconciliationResult result = new ReconciliationResult();
        try {
            logger.info(String.format("调用对账API：param=%s", param));
            // A null parse result is rejected here; a malformed string that makes the parser throw
            // lands in the catch with no task built.
            ReconciliationParam reconPararm = SerializationUtils.fromJsonString(param, ReconciliationParam.class);
            if (reconPararm == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("对账参数不正确,param=%s", "ReconciliationServiceImpl_1", "fi-frm-mservice", new Object[0]), param));
            }
            // Flags are copied onto the model before the task exists so that later steps and the
            // chosen service read them from the model.
            paramModel.setInit(reconPararm.isInit());
            paramModel.setEnableMq(reconPararm.isEnableRuleMq());
            // 返回原始的对账结果code
            paramModel.setOriResult(reconPararm.isOriResult());
            // 1.构建任务
            try (TXHandle h = TX.requiresNew()) {
                // The task is saved in a new transaction; on any failure it is marked for rollback
                // and rethrown, leaving paramModel without a task.
                try {
                    taskInfo = buildTask(reconPararm, param);
                    // Marks the task as owned by this call; the finally block in execute only
                    // writes status for consumed tasks.
                    taskInfo.setConsumed(true);
                    paramModel.setTaskInfo(taskInfo);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            // Fills the model with app, book type, period and organizations, or marks result
            // unsuccessful and records the error in the task cache.
            setAcctBooksTypeId(paramModel, reconPararm, taskInfo, result);
            // Serialized before reconciliation runs, so the returned JSON shows the resolved
            // inputs, not the outcome.
            apiResult = JSONObject.toJSONString(paramModel);
            if (!result.isSuccess()) {
                ErrorCode code = null;
                if (result.getCode() != null) {
                    // Without original codes, moreBook, noBook and notonly are not errors here:
                    // the task is finished with that code and null is returned with no exception.
                    if (!reconPararm.isOriResult() && (ReconcilationResultEnum.moreBook == result.getCode()
                            || ReconcilationResultEnum.noBook == result.getCode() || ReconcilationResultEnum.notonly == result.getCode())) {
                        TaskDao.finishTask(taskInfo.getId(), result.getCode());
                        return null;
                    }
                    code = new ErrorCode(result.getCode().getIndexString(), result.getCode().getName() + "");
                } else {
                    // A missing code means no enum applies, so the generic error code carries the
                    // stored message.
                    code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), result.getErrorMsg() + "");
                }
                throw new KDBizException(code, "");
            }
            // 2.执行对账逻辑
            paramModel.setOriResult(reconPararm.isOriResult());
            // Calls the private overload that picks the init or period-close service, not the
            // public execute(String).
            execute(paramModel);
        } catch (Throwable e) {
            // Reloads the task from cache so an error or code set by the reconciliation service or
            // setErrorResult is kept.
            if (paramModel.getTaskInfo() != null) {
                String taskCache = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), String.valueOf(paramModel.getTaskInfo().getId()));
                if (StringUtils.isNotEmpty(taskCache)) {
                    taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
                }
            }
            if (taskInfo != null) {
                // Error pairs hold a short text first and the full text second. Example: a
                // 250-character trace gives a first entry of its first 99 characters and the whole
                // trace as the second.
                if (taskInfo.getError() == null) {
                    String msg = ThrowableHelper.toString(e);
                    if (msg.length() > 100) {
                        msg = msg.substring(0, 99);
                    }
                    String[] error = {msg, ThrowableHelper.toString(e)};
                    taskInfo.setError(error);
                }
                ErrorCode code;
                // With original codes the task's own code is reported; otherwise the task code is
                // overwritten with error before it is stored.
                if (paramModel.isOriResult()) {
                    code = new ErrorCode(taskInfo.getCode().getIndexString(), taskInfo.getError()[1]);
                } else {
                    code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), taskInfo.getError()[1]);
                    taskInfo.setCode(ReconcilationResultEnum.error);
                }
                // The task is closed as FINISHED in cache and database before the exception
                // leaves, so callers never see a failed call with a task left in DOING.
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), taskInfo.getCode(),
                        null, TaskStatusEnum.FINISHED, 100, taskInfo.getError());
                throw new KDBizException(code, ThrowableHelper.toString(e));
            } else {
                // No task exists, for example when parsing or buildTask failed, so only a generic
                // error code can be returned.
                ErrorCode code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), e.getMessage() + "");
                throw new KDBizException(code, ThrowableHelper.toString(e));
            }
        }
        // Waits for the reconciliation outcome; without MQ this is one cache read.
        taskInfo = getResult(paramModel, taskInfo);
        String[] error = taskInfo.getError();
        // A non-empty second error entry, such as a timeout or interrupt message from getResult,
        // ends the call with the error code and that text.
        if (error != null) {
            String errorMsg = error[1];
            if (StringUtils.isNotEmpty(errorMsg)) {
                ErrorCode code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), errorMsg + "");
                throw new KDBizException(code, errorMsg);
            }
        }
        ReconcilationResultEnum reconcilationResult = taskInfo.getCode();
        // Without original codes only Pass and closeParamOff count as success and both are
        // reported as Pass. Example: a task code of noBook becomes fail, with the API JSON as the
        // exception message.
        if (!paramModel.isOriResult()) {
            if (reconcilationResult != ReconcilationResultEnum.closeParamOff && reconcilationResult != ReconcilationResultEnum.Pass) {
                result.setCode(ReconcilationResultEnum.fail);
                ErrorCode code = new ErrorCode(result.getCode().getIndex() + "", result.getCode().getName() + "");
                throw new KDBizException(code, apiResult);
            } else {
                result.setCode(ReconcilationResultEnum.Pass);
            }
        } else {
            // With original codes the task code is passed through, and anything other than Pass,
            // including closeParamOff, is thrown.
            result.setCode(reconcilationResult);
            if (reconcilationResult != ReconcilationResultEnum.Pass) {
                ErrorCode code = new ErrorCode(result.getCode().getIndex() + "", result.getCode().getName() + "");
                logger.info("接口对账获取异常结果,任务ID={}，code={}", taskInfo.getId(), result.getCode());
                throw new KDBizException(code, apiResult);
            }
        }
        return apiResult;
    }

    /**
     * Reads the cached task, keyed by the model's task, until it is final or time runs out.
     */
    private TaskInfo getResult(ReconciliationParamModel paramModel, TaskInfo taskInfo) {
        // Timeout seconds times 1000 gives milliseconds. Example: a timeout of 60 sets the
        // deadline 60 000 ms ahead, about 300 polls at 200 ms.
        long deadline = System.currentTimeMillis() + AbstractReconciliationService.getMAX_THREDTOMEOUT() * 1000L;
        String taskCacheStr = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId().toString());
        // A null cache string means the entry is gone; the loop is skipped and the cache-lost
        // error is added to the passed taskInfo.
        while (taskCacheStr != null) {
            TaskInfo taskCache = SerializationUtils.deSerializeFromBase64(taskCacheStr);
            logger.info("接口对账获取结果,任务ID={}，code={}", taskInfo.getId(), taskCache.getCode());
            if (paramModel.isEnableMq()) {
                if (TaskStatusEnum.FINISHED != taskCache.getTaskStatus() && TaskStatusEnum.ERROR != taskCache.getTaskStatus()
                        && TaskStatusEnum.STOPPED != taskCache.getTaskStatus()) {
                    // Polls every 200 ms until the cached status is FINISHED, ERROR or STOPPED, for
                    // at most the reconciliation timeout. A timeout or an interrupt ends the wait
                    // with an error. Without MQ the cached state is returned at once.
                    if (System.currentTimeMillis() >= deadline) {
                        taskCache.addError(ResManager.loadKDString("等待对账结果超时，请稍后查看对账任务！", "ReconciliationServiceImpl_3", "fi-frm-mservice", new Object[0]));
                        return taskCache;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        logger.error("reconimpl wait error", e);
                        // Restores the interrupt flag so code further up the call stack can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                        taskCache.addError(ResManager.loadKDString("等待对账结果被中断，请稍后查看对账任务！", "ReconciliationServiceImpl_4", "fi-frm-mservice", new Object[0]));
                        return taskCache;
                    }
                    // Refreshes the cache string for the next pass; if the entry vanished
                    // meanwhile, the loop exits to the cache-lost branch.
                    taskCacheStr = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId().toString());
                    continue;
                }
            }
            return taskCache;
        }
        taskInfo.addError(ResManager.loadKDString("对账缓存丢失，请重新发起对账！", "ReconciliationServiceImpl_2", "fi-frm-mservice", new Object[0]));
        return taskInfo;
    }

    /**
     * Saves a new task row in DOING state for the caller's organization, period and instance, then
     * reloads it as a TaskInfo and puts it in the task cache.
     */
    private TaskInfo buildTask(ReconciliationParam param, String apiParam) {
        // 1.保存任务单
        long orgId = param.getOrgId();
        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();
        DynamicObject task = (DynamicObject) taskMetaType.createInstance();
        task.set("org_id", orgId);
        task.set("createorg_id", orgId);
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        boolean init = param.isInit();
        task.set("init", init);
        task.set("taskstatus", TaskStatusEnum.DOING.getValue());
        task.set("reconresulttype", 4);
        task.set("suppinst", instanceNumber);
        // 只为了提前获取任务id
        Long id = DB.genLongId("t_frm_task");
        // The batch number is the current time to the millisecond in 17 digits; the cache key
        // pairs it with the task id, so two tasks sharing a batch number still get separate
        // entries.
        String batchno = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        task.set("batchno", batchno);
        task.set("id", id);

        task.set("consinst", instanceNumber);
        task.set("begintime", now);
        task.set("period", param.getPeriodId());
        task.set("apiparam_tag", apiParam);
        // The full parameter goes to apiparam_tag, while apiparam keeps at most its first 99
        // characters when the text is longer than 100.
        String shortParam = apiParam;
        if (apiParam.length() > 100) {
            shortParam = apiParam.substring(0, 99);
        }
        task.set("apiparam", shortParam);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // Reloaded through TaskDao so the returned TaskInfo reflects the saved row; its Base64
        // serialization seeds the cache that later steps update.
        TaskInfo info = TaskDao.getTaskInfo(Long.parseLong(task.getPkValue().toString()));
        AppCacheHelper.putTaskCache(batchno, String.valueOf(task.get("id")), SerializationUtils.serializeToBase64(info));
        return info;
    }

    private void execute(ReconciliationParamModel paramModel) {
        // 3.按初始化或期末选择对账服务执行对账
        paramModel.setApi(true);
        IReconciliationService service = null;
        // The init flag was copied from the request in innerExecute, so it decides between the
        // init and the period-close service.
        if (paramModel.isInit()) {
            service = new ReconciliationInitService(paramModel);
        } else {
            service = new ReconciliationPeriodCloseService(paramModel);
        }
        service.execute();
    }

    /**
     * Resolves exactly one accounting book type for the request. It tries the configured book
     * source first, either a registered app in new-book mode or the app or org config in old mode.
     * It falls back to scanning accounting organizations. It ends in the model being filled or in
     * an error recorded through setErrorResult.
     */
    private void setAcctBooksTypeId(ReconciliationParamModel paramModel, ReconciliationParam reconPararm,
                                    TaskInfo taskInfo, ReconciliationResult reconResult) {
        String appNumber = reconPararm.getAppNumber();
        // 获取应用和账簿
        Map<Object, DynamicObject> appObj = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)});
        // A missing app ends resolution with the error code before any book lookup.
        if (appObj == null || appObj.size() == 0) {
            String errorMsg = ResManager.loadKDString("应用不存在，不支持对账", "ReconciliationServiceImpl_0", "fi-frm-mservice", new Object[0]);
            setErrorResult(taskInfo, reconResult, ReconcilationResultEnum.error,
                    appNumber, false, String.format(errorMsg, appNumber));
            return;
        }
        // Uses the first key of the loaded map as the app id.
        String appId = appObj.keySet().toArray(new String[0])[0];
        Long bizBookId = reconPararm.getBizBookId();
        Long bizOrgId = reconPararm.getOrgId();

        // Collects book type ids from the organization lookups; its size decides the outcome at
        // the end of the method.
        Set<Long> acctBookTypeIds = new HashSet<>(16);
        boolean glAccountBookConfig = false;
        RecAccountBookResult acctBook = null;
        boolean newAccountBook = RecAccountBookUtil.isNewAccountBook();
        if (newAccountBook) {
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
            if (bookRegisterInfo != null) {
                glAccountBookConfig = true;
                acctBook = RecAccountBookUtil.checkNewAcctBooksTypeId(reconPararm, appId);
            }
        } else if (RecAccountBookUtil.getAppConfig().containsKey(appNumber) || RecAccountBookUtil.getOrgConfig().containsKey(appNumber)) {
            glAccountBookConfig = true;
            Long bizId;
            AppBookConfig abCfg;
            if (RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                bizId = reconPararm.getBizBookId();
                abCfg = DapCache.getAppConfig().get(reconPararm.getAppNumber());
            } else {
                // Org-configured apps look up the book by the organization id instead of the
                // business book id.
                bizId = bizOrgId;
                abCfg = DapCache.getOrgConfig().get(reconPararm.getAppNumber());
            }
            acctBook = RecAccountBookUtil.getAcctBookFromBiz(abCfg.acctBookEnryTableName, bizId);
        }
        // No book configuration, or a configured lookup that found nothing, falls back to the
        // business organization and its accounting organizations, keeping only enabled books.
        if (!glAccountBookConfig || acctBook == null) {
            Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
            QFilter orgFilter = new QFilter("org", "in", acctOrgs);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            RecAccountBookResult result = RecAccountBookUtil.getAcctBook4Org(null, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
            // Any non-Pass code from the fallback lookup ends resolution with that code.
            if (ReconcilationResultEnum.Pass != result.getCode()) {
                setErrorResult(taskInfo, reconResult, result.getCode(),
                        appNumber, false, result.getCode().getName());
                return;
            }
        } else {
            ReconcilationResultEnum code = acctBook.getCode();
            if (ReconcilationResultEnum.Pass == code) {
                //  补充所需数据
                paramModel.addAppId(appId);
                paramModel.setBookTypeId(acctBook.getAcctBookTypeId());
                paramModel.setInit(reconPararm.isInit());
                paramModel.setPeriodId(reconPararm.getPeriodId());
                paramModel.addOrg(acctBook.getAcctOrgId());
                paramModel.addBizOrgIds(bizBookId);
                paramModel.addBizOrgIds(bizOrgId);
                taskInfo.setAppId(appId);
                taskInfo.setBookTypeId(paramModel.getBookTypeId());
                TaskDao.updateTaskHeader(taskInfo);
                paramModel.setTaskInfo(taskInfo);
                return;
            }
            // noBook from a configured lookup retries against the legacy configuration to take the
            // book type of any matching book.
            if (ReconcilationResultEnum.noBook == code) {
                Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
                QFilter orgFilter = new QFilter("org", "in", acctOrgs);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                taskInfo.setAppId(appId);
                // 兼容老配置取任意账簿的账簿类型
                if (RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                    // The book type found is stored on the task even when the lookup reports a
                    // code.
                    RecAccountBookResult result = RecAccountBookUtil.getAcctBookByBizBook(appNumber, reconPararm.getOrgId(), orgFilter, enableFilter, acctBookTypeIds);
                    taskInfo.setBookTypeId(result.getAcctBookTypeId());
                    if (result.getCode() != null) {
                        setErrorResult(taskInfo, reconResult, result.getCode(),
                                appNumber, false, result.getCode().getName());
                        TaskDao.updateTaskHeader(taskInfo);
                        return;
                    }
                } else {
                    AppBookConfig config = DapCache.getOrgConfig().get(reconPararm.getAppNumber());
                    // A missing org config leaves code as noBook, so the next check records noBook
                    // and stops.
                    String tableName = config == null ? null : config.acctBookEnryTableName;
                    if (tableName != null) {
                        RecAccountBookResult result = RecAccountBookUtil.getAcctBook4Org(tableName, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
                        code = result.getCode();
                        taskInfo.setBookTypeId(result.getAcctBookTypeId());
                    }
                    if (code != null) {
                        setErrorResult(taskInfo, reconResult, code, appNumber, false, code.getName());
                        TaskDao.updateTaskHeader(taskInfo);
                        return;
                    }
                }
                // Saves the app id and book type on the task header, then falls through to the
                // size check below.
                TaskDao.updateTaskHeader(taskInfo);
            } else {
                // Any other code from the configured lookup ends resolution with that code.
                setErrorResult(taskInfo, reconResult, code, appNumber, false, code.getName());
                return;
            }
        }
        // One collected type proceeds; several give moreBook; none give noBook, for example when
        // no enabled book exists in any accounting organization.
        if (acctBookTypeIds.size() == 1) {
            //  补充所需数据
            paramModel.addAppId(appId);
            paramModel.setBookTypeId(acctBookTypeIds.iterator().next());
            paramModel.setInit(reconPararm.isInit());
            paramModel.setPeriodId(reconPararm.getPeriodId());
            paramModel.addOrg(bizOrgId);
            paramModel.addBizOrgIds(bizBookId);
            paramModel.addBizOrgIds(bizOrgId);
            taskInfo.setAppId(appId);
            taskInfo.setBookTypeId(paramModel.getBookTypeId());
            TaskDao.updateTaskHeader(taskInfo);
            paramModel.setTaskInfo(taskInfo);
        } else if (acctBookTypeIds.size() > 1) {
            setErrorResult(taskInfo, reconResult, ReconcilationResultEnum.moreBook, appNumber, false, ReconcilationResultEnum.moreBook.getName());
        } else {
            setErrorResult(taskInfo, reconResult, ReconcilationResultEnum.noBook, appNumber, false, ReconcilationResultEnum.noBook.getName());
        }
    }

    /**
     * Marks the result unsuccessful in every shown call and writes the code and message to the
     * task cache only, using the same message as both the short and the full error text.
     */
    private void setErrorResult(TaskInfo taskInfo, ReconciliationResult result, ReconcilationResultEnum code,
                                String appNumber, boolean success, String errorMsg) {
        result.setCode(code);
        result.setAppNumber(appNumber);
        result.setSuccess(success);
        result.setErrorMsg(errorMsg);
        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                code, null, null, null, new String[]{errorMsg, errorMsg});
    }
}
