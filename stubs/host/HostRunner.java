/*
 * The host runner: a stand-in for the platform's part in starting this service. It loads a fixture, starts one entry
 * point the way the platform does, prints what comes back, then prints the entity rows or table rows asked for.
 *
 *   HostRunner FIXTURE[,FIXTURE...] COMMAND ARGS... [--then COMMAND ARGS...]... [--show entity:NAME|table:NAME|cache:REGION]...
 *   call SERVICE METHOD [ARG...]   dispatch a service call; each ARG is the JSON of one parameter; MQ
 *                                  messages published meanwhile go to their consumers on another thread
 *   schedule TASK [PARAMS]         run a registered scheduled task with its parameters as a JSON object
 *   event EVENT VARIABLES          raise an event with its variables (JSON) to the registered plug-in
 *   mq                             deliver queued MQ messages to the registered consumers until none is left
 *   form CLASS CTOR METHOD [ARG...] what a form does: build CLASS with the JSON array CTOR of constructor
 *                                  arguments ("static" for a static method), call METHOD with JSON arguments
 *   preview ENTITY AMOUNTEXPR [SETTINGS]  what the rule form's preview does: BizDataService(param, model) previews
 *                                  ENTITY with the amount formula; SETTINGS {"param": BizDataParam, "model":
 *                                  ReconciliationParamModel, "filter": QFilter (serialised or for QFilter.of), "top": N};
 *                                  returns the handler's columns and rows
 */
package host;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDException;
import kd.bos.mq.MQHost;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler;

public final class HostRunner {
    private static final Pattern RELATIVE_DATE = Pattern.compile("now([+-]\\d+)([dM])");
    private static final Pattern NAME = Pattern.compile("\\w+");

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostRunner FIXTURE[,FIXTURE...] call SERVICE METHOD [ARG...] | schedule TASK [PARAMS]"
                    + " | event EVENT VARIABLES | mq | form CLASS CTOR METHOD [ARG...] | preview ENTITY AMOUNTEXPR [SETTINGS] [--then COMMAND...] [--show entity:NAME|table:NAME|cache:REGION]...");
            System.exit(2);
        }
        for (String fixture : args[0].split(",")) {
            load(new String(Files.readAllBytes(new File(fixture).toPath()), StandardCharsets.UTF_8));
        }
        List<List<String>> commands = new ArrayList<>();
        commands.add(new ArrayList<>());
        List<String> shows = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("--show".equals(args[i]) && i + 1 < args.length) {
                shows.add(args[++i]);
            } else if ("--then".equals(args[i])) {
                commands.add(new ArrayList<>());
            } else {
                commands.get(commands.size() - 1).add(args[i]);
            }
        }
        boolean failed = false;
        try {
            for (List<String> command : commands) {
                System.out.println(format(run(command.get(0), command.subList(1, command.size()))));
            }
        } catch (Exception e) {
            failed = true;
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println(t instanceof KDException
                    ? "ERROR " + ((KDException) t).getErrorCode().getCode() + ": " + ((KDException) t).getErrorCode().getMessage()
                    : "ERROR " + t.getClass().getName() + ": " + t.getMessage());
        }
        for (String show : shows) {
            System.out.println("--- " + show);
            System.out.println(show(show));
        }
        System.exit(failed ? 1 : 0);
    }

    /** Loads a fixture: context, other apps' metadata, entity rows, SQL tables and rows, registrations. */
    public static void load(String fixtureJson) {
        JSONObject fixture = JSON.parseObject(fixtureJson, Feature.OrderedField);
        JSONObject ctx = fixture.getJSONObject("context");
        if (ctx != null) {
            RequestContext.set(RequestContext.create(ctx.getLongValue("userId"), ctx.getString("userName")));
        }
        JSONObject registration = fixture.getJSONObject("registration");
        if (registration != null) {
            for (String kind : registration.keySet()) {
                JSONObject names = registration.getJSONObject(kind);
                names.keySet().forEach(name -> Registration.register(kind, name, names.getString(name)));
            }
        }
        if (fixture.containsKey("metadata")) {
            Store.get().defineEntities(fixture.getJSONArray("metadata"));
        }
        JSONObject entities = fixture.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object row : entities.getJSONArray(entity)) {
                    Store.get().insert(entity, (JSONObject) row);
                }
            }
        }
        // What a form does when it starts a task: the task, running, goes into the cache under its batch number.
        JSONArray running = fixture.getJSONArray("runningTasks");
        if (running != null) {
            for (Object id : running) {
                TaskInfo task = TaskDao.getTaskInfo(((Number) id).longValue());
                task.setTaskStatus(TaskStatusEnum.DOING);
                AppCacheHelper.putTaskCache(task.getBatchNo(), String.valueOf(id), SerializationUtils.serializeToBase64(task));
            }
        }
        JSONArray sqls = fixture.getJSONArray("sql");
        if (sqls != null) {
            sqls.forEach(sql -> DB.execute(DBRoute.of("fi"), (String) sql));
        }
        JSONObject tables = fixture.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object row : tables.getJSONArray(table)) {
                    insertRow(checkName(table), (JSONObject) row);
                }
            }
        }
    }

    private static void insertRow(String table, JSONObject row) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> column : row.entrySet()) {
            columns.add(checkName(column.getKey()));
            values.add(column.getValue() instanceof String ? relativeDate((String) column.getValue()) : column.getValue());
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        DB.execute(DBRoute.of("fi"), "insert into " + table + " (" + String.join(",", columns) + ") values (" + marks + ")",
                values.toArray());
    }

    /** "now-4M" or "now+2d" in a table row stands for that moment relative to the run. */
    private static Object relativeDate(String value) {
        Matcher m = RELATIVE_DATE.matcher(value);
        if (!m.matches()) {
            return value;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add("M".equals(m.group(2)) ? Calendar.MONTH : Calendar.DATE, Integer.parseInt(m.group(1)));
        return new Timestamp(calendar.getTimeInMillis());
    }

    private static String checkName(String name) {
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a table or column name: " + name);
        }
        return name;
    }

    /** Starts one entry point the way the platform does and returns what came back. */
    public static Object run(String command, List<String> args) throws Exception {
        switch (command) {
            case "call":
                return callWithMq(args);
            case "mq":
                return MQHost.deliverAll(Registration.all("mq"));
            case "form":
                return form(args);
            case "preview":
                return preview(args);
            case "schedule": {
                AbstractTask task = (AbstractTask) instance("schedules", args.get(0));
                Map<String, Object> params = args.size() > 1 ? JSON.parseObject(args.get(1)) : new LinkedHashMap<>();
                task.execute(RequestContext.get(), params);
                return "done";
            }
            case "event": {
                AbstractOrgChangeEventServicePlugin plugin = (AbstractOrgChangeEventServicePlugin) instance("events", args.get(0));
                return plugin.handleEvent(new KDBizEvent(args.get(1)));
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static Object callWithMq(List<String> args) throws ReflectiveOperationException {
        Thread broker = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    MQHost.deliverAll(Registration.all("mq"));
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "host-mq");
        broker.setDaemon(true);
        broker.start();
        try {
            return DispatchServiceHelper.invokeBizService("fi", "frm", args.get(0), args.get(1),
                    args.subList(2, args.size()).toArray());
        } finally {
            broker.interrupt();
        }
    }

    private static Object form(List<String> args) throws ReflectiveOperationException {
        Class<?> clazz = Class.forName(args.get(0));
        Object target = null;
        if (!"static".equals(args.get(1))) {
            JSONArray ctorArgs = JSON.parseArray(args.get(1));
            for (Constructor<?> ctor : clazz.getConstructors()) {
                if (ctor.getParameterCount() == ctorArgs.size()) {
                    target = ctor.newInstance(convert(ctor.getGenericParameterTypes(), ctorArgs.toArray()));
                    break;
                }
            }
        }
        List<String> methodArgs = args.subList(3, args.size());
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(args.get(2)) && method.getParameterCount() == methodArgs.size()) {
                Object result = method.invoke(target, convert(method.getGenericParameterTypes(), methodArgs.toArray()));
                return method.getReturnType() == void.class ? "done" : result;
            }
        }
        throw new IllegalArgumentException("no method " + args.get(2) + " with " + methodArgs.size() + " arguments");
    }

    private static Object preview(List<String> args) throws Exception {
        JSONObject settings = args.size() > 2 ? JSON.parseObject(args.get(2)) : new JSONObject();
        BizDataParam param = settings.containsKey("param") ? settings.getObject("param", BizDataParam.class) : new BizDataParam();
        ReconciliationParamModel model = settings.containsKey("model")
                ? settings.getObject("model", ReconciliationParamModel.class) : new ReconciliationParamModel();
        param.setEntityKey(args.get(0));
        if (param.getSourceConfig() == null) {
            param.setSourceConfig(new BizDataSourceConfig());
        }
        param.getSourceConfig().setAmountExp(args.get(1));
        if (param.getBizAssistIdSetMapList() == null) {
            param.setBizAssistIdSetMapList(new ArrayList<>());
        }
        model.setPreviewMode(true);
        BizDataServicePreviewHandler handler = new BizDataServicePreviewHandler(args.get(0), args.get(1));
        String filter = settings.getString("filter");
        if (filter != null) {
            handler.setDiffFilter(filter.startsWith("{") ? QFilter.fromSerializedString(filter) : QFilter.of(filter));
        }
        if (settings.containsKey("top")) {
            handler.setQueryTop(settings.getIntValue("top"));
        }
        new BizDataService(param, model).preview(handler);
        JSONArray columns = new JSONArray();
        handler.getColumns().forEach(c -> columns.add(new JSONObject(true).fluentPut("name", c.name)
                .fluentPut("displayName", c.displayName.getLocaleValue())));
        return new JSONObject(true).fluentPut("columns", columns).fluentPut("rows", handler.getDataLst());
    }

    /** Each argument (a JSON text or an already parsed JSON value) becomes its parameter's type. */
    private static Object[] convert(Type[] types, Object[] values) {
        Object[] args = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            String json = values[i] instanceof String ? (String) values[i] : JSON.toJSONString(values[i]);
            args[i] = types[i] == String.class && values[i] instanceof String && !json.startsWith("\"")
                    ? json : JSON.parseObject(json, types[i]);
        }
        return args;
    }

    private static Object instance(String kind, String name) throws ReflectiveOperationException {
        String className = Registration.classOf(kind, name);
        if (className == null) {
            throw new IllegalArgumentException("nothing registered in " + kind + " as " + name);
        }
        return Class.forName(className).newInstance();
    }

    public static String format(Object result) {
        if (result instanceof DataSet) {
            DataSet dataSet = (DataSet) result;
            StringBuilder sb = new StringBuilder(String.join("\t", dataSet.getRowMeta().getFieldNames()));
            for (Row row : dataSet) {
                sb.append('\n');
                for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                    sb.append(i == 0 ? "" : "\t").append(row.get(i));
                }
            }
            return sb.toString();
        }
        return result instanceof String ? (String) result : JSON.toJSONString(result);
    }

    /** Entity rows ("entity:NAME") or SQL table rows ("table:NAME") after the run. */
    public static String show(String what) {
        String name = what.substring(what.indexOf(':') + 1);
        if (what.startsWith("cache:")) {
            return JSON.toJSONString(AppCache.get(name).getAll(), true);
        }
        if (what.startsWith("table:")) {
            return format(DB.queryDataSet("host_show", DBRoute.of("fi"), "select * from " + checkName(name)));
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : Store.get().rows(name)) {
            sb.append(sb.length() == 0 ? "" : "\n").append(Store.get().toJson(row).toJSONString());
        }
        return sb.toString();
    }
}
