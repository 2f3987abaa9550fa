package kd.ai.cvp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试辅助：数据目录、打开表单视图、读取视图收到的数据
 */
public final class CvpTestSupport {

    static {
        if (System.getProperty("cvp.stub.data") == null) {
            try {
                System.setProperty("cvp.stub.data", Files.createTempDirectory("cvp-test").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private CvpTestSupport() {
    }

    /** A view of the form with the custom controls the module's pages have. */
    public static FormView view(String entityId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getCustomParams().putAll(params);
        FormView view = new FormView(entityId, parameter);
        for (String key : new String[]{"customtda", "customdistinguish", "customrenfence", "customcomlete", "customtexttable"}) {
            view.addControl(key, new CustomControl());
        }
        return view;
    }

    /** The last value the code sent to a custom control under key, or null. */
    @SuppressWarnings("unchecked")
    public static Object sent(FormView view, String control, String key) {
        List<Object> sent = ((CustomControl) view.getControl(control)).getSent();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Map<Object, Object> data = (Map<Object, Object>) sent.get(i);
            if (data != null && data.containsKey(key)) {
                return data.get(key);
            }
        }
        return null;
    }

    /** Saves a new row with the given field values; returns its key where it is a number. */
    public static long save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getPkValue() instanceof Long ? (Long) row.getPkValue() : 0L;
    }
}
