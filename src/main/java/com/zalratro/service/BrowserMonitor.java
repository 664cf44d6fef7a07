package com.zalratro.service;

import com.zalratro.config.BrowserConfig;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;

/**
 * One phone profile: its Chrome and the numbers it still has to search.
 */
public class BrowserMonitor {
    private static final Logger log = Logger.getLogger(BrowserMonitor.class.getName());
    final BrowserConfig browserConfig;
    final JobHandler jobHandler;
    final BrowserMonitorManager browserMonitorManager;
    final String profile;
    final String sheetId;
    /**
     * Random per monitor and fixed for its lifetime. A replacement driver keeps it, so the
     * chromeId map entry is just overwritten.
     */
    final String chromeId = UUID.randomUUID().toString();
    volatile WebDriver driver;
    /**
     * Tasks the page refused with its search-limit notice. While this holds any, execute runs no
     * task.
     */
    public final List<String> blockTaskSearchLimitList = new CopyOnWriteArrayList<>();
    /**
     * addAllAbsent keeps this free of duplicates; tasks are taken from the front.
     */
    final CopyOnWriteArrayList<String> taskList = new CopyOnWriteArrayList<>();

    public BrowserMonitor(BrowserConfig browserConfig, JobHandler jobHandler, String profile,
                          BrowserMonitorManager browserMonitorManager, String sheetId) {
        this.browserConfig = browserConfig;
        this.jobHandler = jobHandler;
        this.profile = profile;
        this.browserMonitorManager = browserMonitorManager;
        this.sheetId = sheetId;
    }

    /**
     * Opens the profile's Chrome when it has none. A login profile stops there, so a person can log
     * in; otherwise the pending tasks run until none is left or one hits the search limit.
     */
    public void execute(boolean isOpenLoginProfile) {
        // turnOffDriver runs first, so a driver that stopped answering is quit before the field is
        // overwritten.
        if (driverIsDeath()) {
            turnOffDriver();
            driver = browserConfig.createDriver(profile);
            browserMonitorManager.browserMonitorMapByChromeId.put(chromeId, this);
            driver.get(browserConfig.getUrl());
        }
        if (isOpenLoginProfile) return;
        while (blockTaskSearchLimitList.isEmpty() && !taskList.isEmpty()) {
            // Removed before the search. A refused task is then kept only in
            // blockTaskSearchLimitList, and an exception from search propagates with the task
            // already gone.
            String task = taskList.remove(0);
            if (!jobHandler.search(driver, task)) {
                blockTaskSearchLimitList.add(task);
            }
        }
    }

    public void addTask() {
        try {
            // Adds only tasks not already queued and keeps the rest. An API failure is logged and
            // leaves the list unchanged.
            taskList.addAllAbsent(browserMonitorManager.apiClient.getTask(sheetId, profile));
        } catch (Exception ex) {
            log.log(Level.WARNING, "addTask >> Exception:", ex);
        }
    }

    public void reloadData() {
        try {
            // The API is called before clear, so a failed call leaves the old tasks in place.
            List<String> tasks = browserMonitorManager.apiClient.getTask(sheetId, profile);
            taskList.clear();
            taskList.addAllAbsent(tasks);
        } catch (Exception ex) {
            log.log(Level.WARNING, "reloadData >> Exception:", ex);
        }
    }

    public void turnOffDriver() {
        try {
            if (driver != null) driver.quit();
        } catch (Exception ex) {
            log.log(Level.WARNING, "turnOffDriver >> Exception:", ex);
        }
        // Set to null even when quit throws, so driverIsDeath reports true afterwards.
        driver = null;
    }

    /**
     * True when there is no driver or its browser no longer answers, say because it was closed by
     * hand.
     */
    public boolean driverIsDeath() {
        if (driver == null) return true;
        try {
            // A cheap call whose only job is to reach the browser; an exception of any kind counts
            // as dead.
            driver.getWindowHandle();
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    public String getProfile() {
        return profile;
    }

    public String getSheetId() {
        return sheetId;
    }

    public String getChromeId() {
        return chromeId;
    }
}
