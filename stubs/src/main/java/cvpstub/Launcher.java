/*
 * Launcher: plays the Cosmic platform's part for one action per run, on a data folder (system property
 * cvp.stub.data, default ./cvp-data) that keeps the platform's database and files between runs, and prints
 * what the view received. Actions:
 *   tda EVENT ARGS [PARAMS]   TdaUtils.tdaCustomOpreat on the form cvp_tda_info
 *   ie EVENT ARGS [PARAMS]    IeUtils.customOperate on the form cvp_ie_info
 *                             PARAMS: the form's custom parameters as JSON (whole numbers become Long)
 *   task                      runs TdaScheduledTask as the scheduler does
 *   pull                      TiePullResultService.syncPullTieResult, waiting (at most two minutes) until no
 *                             extraction is running
 *   check                     TdaCheckScheduledTaskUtils.check()
 *   upload FILE               puts FILE into the attachment service and prints its path
 *   sql STATEMENT             the platform's own data entry: runs SQL on its database (a query prints its rows)
 */
package cvpstub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.task.TaskStatus;
import kd.ai.cvp.task.TdaCheckScheduledTaskUtils;
import kd.ai.cvp.task.TdaScheduledTask;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class Launcher {

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("cvp.stub.data", "cvp-data");
        System.setProperty("cvp.stub.data", data);
        if (System.getProperty("cvp.stub.db") == null) {
            System.setProperty("cvp.stub.db", "jdbc:h2:file:" + Paths.get(data, "h2", "cvp").toAbsolutePath());
        }
        String action = args.length > 0 ? args[0] : "";
        switch (action) {
            case "tda":
            case "ie":
                FormView view = view("tda".equals(action) ? "cvp_tda_info" : "cvp_ie_info", args.length > 3 ? args[3] : "{}");
                if ("tda".equals(action)) {
                    TdaUtils.tdaCustomOpreat(view, args[1], args.length > 2 ? args[2] : "");
                } else {
                    IeUtils.customOperate(view, args[1], args.length > 2 ? args[2] : "");
                }
                print(view);
                break;
            case "task":
                new TdaScheduledTask().execute(RequestContext.get(), new HashMap<>());
                break;
            case "pull":
                TiePullResultService.syncPullTieResult(RequestContext.get());
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(6000L);
                    if (!ORM.create().exists("cvp_ie_history", new QFilter[]{new QFilter("extractstatus", "=", "running")})) {
                        break;
                    }
                }
                break;
            case "check":
                TaskStatus status = TdaCheckScheduledTaskUtils.check();
                System.out.println(JSON.toJSONString(status));
                break;
            case "upload":
                String path = "/upload/" + System.currentTimeMillis() + "/" + Paths.get(args[1]).getFileName();
                System.out.println(FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(Paths.get(args[1]).getFileName().toString(), path, Files.newInputStream(Paths.get(args[1])))));
                break;
            case "sql":
                sql(args[1]);
                break;
            default:
                System.out.println("usage: tda|ie EVENT ARGS [PARAMS] | task | pull | check | upload FILE | sql STATEMENT");
        }
        System.exit(0);
    }

    private static FormView view(String formId, String params) {
        FormShowParameter parameter = new FormShowParameter();
        JSON.parseObject(params).forEach((k, v) -> parameter.setCustomParam(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        FormView view = new FormView(formId, parameter);
        view.addControl("customtda", new CustomControl());
        return view;
    }

    private static void print(FormView view) {
        view.getMessages().forEach(m -> System.out.println("message: " + m));
        for (Object sent : ((CustomControl) view.getControl("customtda")).getSent()) {
            Map<Object, Object> shown = new LinkedHashMap<>((Map<?, ?>) sent);
            shown.keySet().removeIf(k -> "flush".equals(k) || String.valueOf(k).startsWith("step"));
            System.out.println("customtda: " + JSON.toJSONString(shown));
        }
        if (view.getReturnedData() != null) {
            System.out.println("returned to parent: " + view.getReturnedData());
        }
    }

    private static void sql(String statement) throws Exception {
        try (PreparedStatement ps = DB.prepare(statement, null)) {
            if (!ps.execute()) {
                System.out.println(ps.getUpdateCount() + " row(s)");
                return;
            }
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    System.out.println(JSON.toJSONString(row));
                }
            }
        }
    }
}
