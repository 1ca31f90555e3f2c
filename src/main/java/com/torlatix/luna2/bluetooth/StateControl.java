/*
 * A timer task whose run does nothing, so scheduling it has no effect.
 */
package com.torlatix.luna2.bluetooth;

import java.util.TimerTask;

public class StateControl extends TimerTask {
    @Override
    public void run() {}
}
