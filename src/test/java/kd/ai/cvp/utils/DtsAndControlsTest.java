/*
 * Tests four areas: data sync setup for a plan, the template designer controls, API call logging,
 * and the licence check on a form. Each test uses stored rows and views built with CvpTestSupport.
 * dataSyncSetUp saves the sync configuration twice and checks that the second call adds no rows.
 * templateDesignControls stores images and a template, checks what each designer control receives,
 * and checks that base64 and JSON uploads read back unchanged.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.CvpTestSupport.save;
import static kd.ai.cvp.CvpTestSupport.sent;
import static kd.ai.cvp.CvpTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.entity.OcrImage;
import kd.ai.cvp.entity.OcrTempReferenVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据同步配置、模板设计控件、接口调用记录、表单许可校验
 */
class DtsAndControlsTest {

    /**
     * Collects the entitynumber of every matching row into a TreeSet. The result is sorted and
     * free of duplicates, so its toString compares against a fixed string.
     */
    private static Set<String> entityNumbers(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "entitynumber", new QFilter[]{filter}).stream()
                .map(o -> o.getString("entitynumber")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void dataSyncSetUp() {
        // For plan 3001 with business object demo_contract, the plan table gets four entity
        // numbers. The cvpsearch sync config gets only three, without bd_currency.
        DtsManage.saveDtsCfg(3001L, "demo_contract");
        assertEquals("[bd_currency, bd_customer, bd_material, demo_contract]",
                entityNumbers("cvp_plan_syn_business", new QFilter("plannumber", "=", 3001L)).toString());
        QFilter cvpsearch = new QFilter("region", "=", "cvpsearch");
        assertEquals("[bd_customer, bd_material, demo_contract]", entityNumbers("data_sync_config", cvpsearch).toString());
        DynamicObject cfg = QueryServiceHelper.queryOne("data_sync_config", "entityfields,enable,destinationtype",
                new QFilter[]{new QFilter("entitynumber", "=", "bd_customer")});
        // The fields are stored as a comma-wrapped list, with both a leading and a trailing comma.
        assertEquals(",id,number,name,", cfg.getString("entityfields"));
        assertTrue(cfg.getBoolean("enable"));
        // Repeats the call with the same arguments. The counts below, 3 and 4, equal those of the
        // first call, so a repeat adds no rows.
        DtsManage.saveDtsCfg(3001L, "demo_contract");
        assertEquals(3, QueryServiceHelper.query("data_sync_config", "id", new QFilter[]{cvpsearch}).size());
        assertEquals(4, QueryServiceHelper.query("cvp_plan_syn_business", "id", new QFilter[]{new QFilter("plannumber", "=", 3001L)}).size());
    }

    /**
     * A short fixed byte array used as image content. The test only compares it byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    @Test
    void templateDesignControls() throws Exception {
        String refImg = "/cvp/tpl/ref_card.png";
        String tplImg = "/cvp/tpl/tpl_card.jpg";
        // Uploads the same bytes under both paths, so either image can be read back.
        for (String path : new String[]{refImg, tplImg}) {
            FileServiceFactory.getImageFileService().upload(new FileItem("x", path, new ByteArrayInputStream(PNG)));
        }
        // The saved row TPL-1 holds both info JSON strings. The unsaved form object below sets
        // only temprenfenceinfo.
        save("cvp_template", "number", "TPL-1", "name", "名片", "bindingdata", "0", "referenceimg", refImg, "templateimg", tplImg,
                "temptageinfo", "{\"distinguishData\":{\"k\":1},\"distinguishPos\":{\"table\":[]}}",
                "temprenfenceinfo", "{\"referenceData\":{\"anchor\":2},\"anchor\":[]}");
        // The expected data URI: the png prefix, then the standard Base64 of the bytes.
        String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);

        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        form.set("number", "TPL-1");
        form.set("name", "名片");
        form.set("referenceimg", refImg);
        form.set("templateimg", tplImg);
        form.set("temprenfenceinfo", "{\"referenceData\":{\"anchor\":2},\"anchor\":[]}");
        FormView view = view("cvp_template", Collections.emptyMap());
        // Builds the model over the unsaved form object, so the controls read field values from
        // that object.
        DataModel model = new DataModel(form);

        // Sends dataFromSql to the customdistinguish control. The map carries the reference image
        // as base64, named by the last path segment, and has no distinguishPos key.
        OcrControlUtils.setCustDistData(view, model);
        Map<?, ?> dist = (Map<?, ?>) sent(view, "customdistinguish", "dataFromSql");
        assertFalse(dist.containsKey("distinguishPos"));
        assertEquals(base64, ((OcrImage) dist.get("image")).getImageDataBase64());
        assertEquals("ref_card.png", ((OcrImage) dist.get("image")).getImageName());

        // The reference control receives referenceData exactly as stored, {"anchor":2}, without
        // the top-level anchor array.
        OcrControlUtils.setCustRenfData(view, model);
        Map<?, ?> renf = (Map<?, ?>) sent(view, "customrenfence", "dataFromSql");
        assertFalse(renf.containsKey("anchor"));
        assertEquals("{\"anchor\":2}", JSON.toJSONString(renf.get("referenceData")));

        // The completion control's data carries the template number and the creator's display
        // name, which is 管理员 in this test context.
        OcrControlUtils.setRenfDistData(view, model);
        Map<?, ?> complete = (Map<?, ?>) sent(view, "customcomlete", "dataFromSql");
        assertEquals("TPL-1", complete.get("tempCode"));
        assertEquals("管理员", complete.get("createName"));

        // With no reference image set, the reference control's init data names the template image
        // instead, tpl_card.jpg.
        form.set("referenceimg", null);
        OcrControlUtils.setCustRenfData(view, model);
        OcrTempReferenVO init = (OcrTempReferenVO) sent(view, "customrenfence", "init");
        assertEquals("tpl_card.jpg", JSON.parseObject(JSON.toJSONString(init)).getJSONObject("image").getString("imageName"));

        // Round trip: the data URI is decoded and uploaded, and the stored bytes must equal the
        // original array.
        String uploaded = OcrControlUtils.base64ToImage(view, base64);
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(uploaded)) {
            assertEquals(Base64.getEncoder().encodeToString(PNG), Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
        // Writes the map to an attachment as JSON. Read back as UTF-8, it must equal the compact
        // JSON text with the Chinese key intact.
        String json = OcrControlUtils.jsonToFile(Collections.singletonMap("名称", "值"), "cvp_template", "json");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(json)) {
            assertEquals("{\"名称\":\"值\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void apiCallLog() {
        // The current request context supplies the trace id used to find the logged row.
        RequestContext rc = RequestContext.get();
        // The row found afterwards holds 合同 as the call object name, not the passed 合同比对. The
        // template id reads back as the string 11, and the call time as 35.
        OcrControlUtils.saveApiInfo("D", 0, 11L, "合同比对", 35L, rc, "demo_contract", "task-77");
        DynamicObject row = QueryServiceHelper.queryOne("cvp_api_invoke_info", "callobjectname,templateid,username,status,calltime",
                new QFilter[]{new QFilter("traceid", "=", rc.getTraceId())});
        assertEquals("合同", row.getString("callobjectname"));
        assertEquals("11", row.getString("templateid"));
        assertEquals("D", row.getString("status"));
        assertEquals(35L, row.getLong("calltime"));
    }

    @Test
    void licenceOnForm() {
        FormView view = view("cvp_plan", Collections.emptyMap());
        // Without a licence the check returns false and shows the tip message once. The view is
        // left with no returned data.
        assertFalse(LicenseUtils.checkLicenseAndDosage(view));
        assertEquals("[tip: 未获得视觉识别服务许可，请先购买。]", view.getMessages().toString());
        assertNull(view.getReturnedData());
    }
}
