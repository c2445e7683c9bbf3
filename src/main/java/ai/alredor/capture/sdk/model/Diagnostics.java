/*
 * Holds the device and app facts for an issue's diagnostics attachment. Each field is public and
 * also has a setter that only assigns it, with no checks, so callers may fill it either way and
 * null or any int passes through unchanged.
 */
package ai.alredor.capture.sdk.model;

import java.util.Map;

/**
 * The device and app facts sent as the diagnostics attachment of an issue.
 */
public class Diagnostics {
    public String appName;
    public String userAgent;
    public String browser;
    public String os;
    public String osVersion;
    public String timestamp;
    public int screenWidth;
    public int screenHeight;
    /**
     * An int, so a fractional display density has to be rounded or cut by the caller before it is
     * stored here.
     */
    public int pixelRatio;
    public Map<String, String> details;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setPixelRatio(int pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes to that map show
     * up here.
     */
    public void setDetails(Map<String, String> details) {
        this.details = details;
    }
}
