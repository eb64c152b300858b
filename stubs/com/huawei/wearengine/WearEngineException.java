/* Stand-in for Huawei Wear Engine's WearEngineException (see HealthHost): an error with its code. */
package com.huawei.wearengine;

public class WearEngineException extends Exception {
    private final int errorCode;

    public WearEngineException(int errorCode) {
        super("Wear Engine error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
