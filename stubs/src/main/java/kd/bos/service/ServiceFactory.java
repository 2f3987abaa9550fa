/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): platform services by interface.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new ICodeRuleService.SequenceCodeRule());
        SERVICES.put(ScheduleManager.class, new ScheduleManager.LogScheduleManager());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
