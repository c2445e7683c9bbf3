package ai.alredor.capture.sdk.utils;

/**
 * The ways a host app lets its users open the SDK.
 */
public enum AlredorInvocationEvent {
    DEVICE_SHAKE
}
