/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a task the scheduler runs.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }
}
