/*
 * Callbacks the host implements to receive toasts, connection state, configuration text and
 * communication-task progress.
 */
package com.torlatix.luna2.customCallbacks;

import com.torlatix.luna2.communicationTask.CommunicationTask;

public interface CustomCallbacks {
    void cbShowToast(String message);

    void cbIsDeviceConnected(boolean connected);

    void cbGetConfig(String configAsString);

    void cbShowExecutionProgress(CommunicationTask commTask);
}
