/*
 * A deprecated task with delay -1 whose run and cancel do nothing.
 */
package com.fenrelio.smart;

@Deprecated
final class NoOpSubscriber extends TimedTask {

    @Override
    public long getDelay() {
        return -1;
    }

    @Override
    public void cancel() {
    }

    public NoOpSubscriber(MapOverlay overlay) {
        super(overlay);
    }

    @Override
    public void run(Object tags) {
    }
}
