/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a thread pool that runs tasks under a request context.
 */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task, RequestContext rc);
}
