/*
 * An immutable holder of a profile name, its sheet id and whether the profile is opened only for
 * login.
 */
package com.zalratro.model;

/**
 * One phone profile waiting in BrowserMonitorManager's open queue.
 */
public class QueueProfile {
    private final String profile;
    /**
     * Mirrors the flag BrowserMonitor.execute takes: when true, execute returns after opening
     * Chrome and runs no task.
     */
    private final boolean openLoginProfile;
    private final String sheetId;

    public QueueProfile(String profile, boolean isOpenLoginProfile, String sheetId) {
        this.profile = profile;
        this.openLoginProfile = isOpenLoginProfile;
        this.sheetId = sheetId;
    }

    public String getProfile() {
        return profile;
    }

    public boolean isOpenLoginProfile() {
        return openLoginProfile;
    }

    public String getSheetId() {
        return sheetId;
    }
}
