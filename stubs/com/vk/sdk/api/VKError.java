// Stand-in for the VK Android SDK: an error of a sign-in or a request; apiError holds the error that
// the API answered.
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public final int errorCode;
    public String errorMessage;
    public String errorReason;
    public VKError apiError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + ") " + errorMessage;
    }
}
