/*
 * Callback type that receives a loading progress value as an int.
 */
package com.prisalio.rn;

public interface LoadingNotifier {
    void onLoad(int progress);
}
