/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the event before an operation.
 */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
