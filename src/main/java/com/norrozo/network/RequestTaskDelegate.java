/*
 * Callbacks for a request task: response with request type, download percentage, timeout, error
 * code.
 */
package com.norrozo.network;

import com.norrozo.data.AppConstant;

public interface  RequestTaskDelegate {
    void backgroundActivityComp(String response, AppConstant.HttpRequestType type);
    void percentageDownloadCompleted(int percentage, Object obj);
    void timeOut();
    void codeError(int code);
}
