/*
 * Runs one BrowserMonitor per phone profile, driven by the sheet list that ApiClient returns and
 * that is stored in managerSheetMap by sheet id. startBrowser splits a sheet's comma-separated
 * phones into QueueProfile entries on openProfileQueue. The scheduled openProfile() takes at most
 * one entry per run and claims its profile in blockingKey. It then hands the profile to a worker
 * thread that reuses or creates the monitor, registers it and calls execute. blockingKey acts both
 * as a per-profile lock and as the count of opens in progress, capped at OPEN_PROFILE_MAXIMUM.
 * Cron jobs reload sheets and prune monitors, clear search limits and re-queue sheets.
 */
package com.zalratro.service;

import com.zalratro.config.BrowserConfig;
import com.zalratro.model.ManagerSheet;
import com.zalratro.model.QueueProfile;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class BrowserMonitorManager {
    private static final Logger log = Logger.getLogger(BrowserMonitorManager.class.getName());
    final ApiClient apiClient;
    final JobHandler jobHandler;
    final BrowserConfig browserConfig;
    public final Map<String, BrowserMonitor> browserMonitorMapByProfile;
    public final Map<String, BrowserMonitor> browserMonitorMapByChromeId;
    /**
     * Profiles whose open is in progress; its size is what the scheduler compares with
     * OPEN_PROFILE_MAXIMUM, and an entry is removed when that open ends or is rejected.
     */
    private final ConcurrentHashMap<String,AtomicBoolean> blockingKey;
    /**
     * Reassigned as a whole by loadManagerSheet rather than updated in place, so readers see
     * either the old or the new map.
     */
    public Map<String, ManagerSheet> managerSheetMap;
    /**
     * Pending opens in arrival order; duplicates are allowed, because every scan job re-queues all
     * phones of a sheet.
     */
    private final Queue<QueueProfile> openProfileQueue;
    private static final int OPEN_PROFILE_MAXIMUM = 8;

    public BrowserMonitorManager(BrowserConfig browserConfig, JobHandler jobHandler) {
        this.browserConfig = browserConfig;
        this.jobHandler = jobHandler;
        this.apiClient = new ApiClient();
        this.browserMonitorMapByProfile = new ConcurrentHashMap<>();
        this.browserMonitorMapByChromeId = new ConcurrentHashMap<>();
        this.blockingKey = new ConcurrentHashMap<>();
        this.managerSheetMap = new HashMap<>();
        this.openProfileQueue = new ConcurrentLinkedQueue<>();
        // Filling the sheet map here lets the first scheduled runs work; if the call fails it only
        // logs, the map stays empty and startBrowser returns early until a later reload succeeds.
        this.loadManagerSheet();
    }

    /**
     * Only queues the sheet's phones; nothing opens here. It returns without queuing when no
     * sheets are loaded or sheetId is empty, and any exception is logged rather than thrown to the
     * scheduled or Firebase caller.
     */
    void startBrowser(String sheetId, boolean isOpenLoginProfile) {
        try {
            if (managerSheetMap.isEmpty()) {
                log.log(Level.INFO, "startBrowser >> Notification: Không có data license");
                return;
            }
            if (StringUtils.isEmpty(sheetId)) {
                log.log(Level.INFO, "startBrowser >> Notification: sheetId rỗng");
                return;
            }

            ManagerSheet managerSheet = managerSheetMap.get(sheetId);
            if (managerSheet == null) {
                log.log(Level.INFO, "startBrowser >> Notification: License đã hết hạn hoặc chưa đăng ký sử dụng");
                // An unknown sheet id turns off and unregisters every monitor, not only that
                // sheet's; the chrome-id entry is removed first because its key is read through
                // the profile map entry.
                for (BrowserMonitor browserMonitor : browserMonitorMapByProfile.values()) {
                    browserMonitor.turnOffDriver();
                    browserMonitorMapByChromeId.remove(browserMonitorMapByProfile.get(browserMonitor.getProfile()).getChromeId());
                    browserMonitorMapByProfile.remove(browserMonitor.getProfile());
                }
                return;
            }

            // Example: phone "1111111111,2222222222" queues two entries with the same flag and
            // sheet id; pieces are not trimmed, so a space after a comma stays in the profile and
            // fails the ten-digit check later.
            ArrayList<String> phoneList = new ArrayList<>(Arrays.stream(managerSheet.getPhone().split(",")).toList());

            for (String phone : phoneList) {
                openProfileQueue.add(new QueueProfile(phone, isOpenLoginProfile, managerSheet.getId()));
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, " startBrowser >> Exception:", ex);
        }
    }

    /**
     * The caller has already claimed profile in blockingKey, so every path must release it: an
     * invalid number is released at once, otherwise the worker's finally does it. The work runs on
     * its own executor, so this returns before the browser work ends.
     */
    private void openProfile(String profile, boolean isOpenLoginProfile, String sheetId) {
        if (!validatePhoneNumber(profile)) {
            log.log(Level.INFO, "openProfile >> Notification: Số điện thoại: " + profile + "Không hợp lệ");
            this.blockingKey.remove(profile);
            return;
        }
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(() -> {
                try {
                    // Reuses the profile's existing monitor, or else a new one bound to sheetId;
                    // the put makes it visible to the scan, clear and Firebase handlers.
                    BrowserMonitor browserMonitor = browserMonitorMapByProfile.getOrDefault(profile, createBrowserMonitor(profile, sheetId));
                    browserMonitorMapByProfile.put(profile, browserMonitor);
                    browserMonitor.execute(isOpenLoginProfile);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "openProfile >> ExecuteThread >> Exception: ", ex);
                } finally {
                    // Releasing here, whatever the outcome, frees a slot under
                    // OPEN_PROFILE_MAXIMUM and lets this profile be claimed again.
                    this.blockingKey.remove(profile);
                    log.log(Level.INFO, "openProfile >> finally >> Kết thúc profile: " + profile);
                }
            });
            // shutdown still lets the submitted task run; the executor's thread then ends instead
            // of lingering.
            executorService.shutdown();
        } catch (Exception ex) {
            log.log(Level.WARNING, " openProfile >> CreateThread >> Exception:", ex);
        }
    }

    /**
     * Second 0 of minute 0 (a minute step of 60 only matches 0), hours 5 to 23, every day; also
     * called from the constructor and on START_PROFILE.
     */
    @Scheduled(cron = "0 */60 5-23 * * MON-SUN")
    void loadManagerSheet() {
        try {
            List<ManagerSheet> managerSheetList = apiClient.getManagerSheet();
            // toMap throws on a duplicate sheet id; the catch below then leaves the previous map
            // in place and skips pruning for that run.
            this.managerSheetMap = managerSheetList.stream().collect(Collectors.toMap(ManagerSheet::getId, Function.identity()));

            HashSet<String> phoneList = new HashSet<>();

            for (ManagerSheet managerSheet : this.managerSheetMap.values()) {
                String managerSheetPhone = managerSheet.getPhone();
                if (StringUtils.isEmpty(managerSheetPhone)) {
                    continue;
                }
                // Union of every sheet's phones; a monitor survives only if its profile appears
                // here.
                phoneList.addAll(Arrays.asList(managerSheetPhone.split(",")));
            }

            // Profiles no longer listed on any sheet are dropped from both maps.
            Set<String> phoneKeyList = this.browserMonitorMapByProfile.keySet();
            // The keySet is a live view of a ConcurrentHashMap, so removing entries during this
            // forEach does not throw.
            phoneKeyList.forEach(phone -> {
                if (!phoneList.contains(phone)) {
                    browserMonitorMapByProfile.get(phone).turnOffDriver();
                    browserMonitorMapByChromeId.remove(browserMonitorMapByProfile.get(phone).getChromeId());
                    browserMonitorMapByProfile.remove(phone);
                    System.out.println("Remove " + phone);
                }
            });
        } catch (Exception ex) {
            log.log(Level.WARNING, "loadManagerSheet >> Exception:", ex);
        }
    }

    /**
     * Runs three seconds after the previous run ends; when the limit is reached the queue is left
     * untouched for the next run.
     */
    @Scheduled(fixedDelay = 3000)
    void openProfile() {
        if (blockingKey.size() >= OPEN_PROFILE_MAXIMUM) return;
        try {
            // Peek and the later poll keep an entry queued if an exception occurs before it is
            // handed off.
            QueueProfile queueProfile = openProfileQueue.peek();
            if (queueProfile == null) return;

            // False when the profile is already being opened; that entry is still polled below, so
            // a duplicate request for a profile in progress is dropped rather than retried.
            if (blockActionByKey(this.blockingKey, queueProfile.getProfile())) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(() -> {
                    openProfile(queueProfile.getProfile(), queueProfile.isOpenLoginProfile(), queueProfile.getSheetId());
                });
                executorService.shutdown();
            }

            openProfileQueue.poll();
        } catch (Exception ex) {
            log.log(Level.WARNING, "openProfile >> Exception:", ex);
        }
    }

    /**
     * Same hourly schedule as loadManagerSheet; only monitors with a non-empty
     * blockTaskSearchLimitList are reset and get a new task.
     */
    @Scheduled(cron = "0 */60 5-23 * * MON-SUN")
    void clearListSearchLimit() {
        try {
            log.log(Level.INFO, "clearListSearchLimit >> Notification: CLear nè");
            for (BrowserMonitor browserMonitor : browserMonitorMapByProfile.values()) {
                if (browserMonitor.blockTaskSearchLimitList.size() > 0) {
                    browserMonitor.blockTaskSearchLimitList.clear();
                    browserMonitor.addTask();
                    // Queues every phone of the monitor's sheet again, once for each monitor of
                    // that sheet that passed the check.
                    this.startBrowser(browserMonitor.getSheetId(), false);
                }
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "clearListSearchLimit >> Exception:", ex);
        }
    }

    /**
     * Second 0 of every fifth minute, hours 5 to 23; each registered monitor gets addTask and its
     * whole sheet is queued without the login flag.
     */
    @Scheduled(cron = "0 */5 5-23 * * MON-SUN")
    void scanTask() {
        try {
            log.log(Level.INFO, "scanTask >> Notification: Scan task");
            for (BrowserMonitor browserMonitor : browserMonitorMapByProfile.values()) {
                browserMonitor.addTask();
                this.startBrowser(browserMonitor.getSheetId(), false);
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "scanTask >> Exception:", ex);
        }
    }

    private boolean validatePhoneNumber(String phone) {
        // Must be exactly ten ASCII digits: "1234567890" passes, while "123456789" or
        // "123-4567890" fails.
        Pattern pattern = Pattern.compile("^\\d{10}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * One-shot claim. putIfAbsent stores a fresh true flag or returns the one already there, and
     * compareAndSet(true, false) succeeds only once per stored flag. Example: the first call for
     * "X" stores and flips the flag and gets true; later calls find false and get false until "X"
     * is removed.
     */
    public boolean blockActionByKey(Map<String, AtomicBoolean> trackingMap, String trackingKey) {
        AtomicBoolean newBlock = new AtomicBoolean(true);
        Optional<AtomicBoolean> existingBlock = Optional.ofNullable(trackingMap.putIfAbsent(trackingKey, newBlock));
        if (existingBlock.isPresent()) {
            newBlock = existingBlock.get();
        }
        return newBlock.compareAndSet(true, false);
    }

    /**
     * Pretty-prints with jobHandler's ObjectMapper; a serialization failure is logged and yields
     * "" instead of an exception.
     */
    public String parseObjectToJson(Object object) {
        try {
            return jobHandler.objectMapper.writer().withDefaultPrettyPrinter().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            log.log(Level.WARNING, "parseObjectToJson >> Exception:", e);
            return "";
        }
    }

    /**
     * The new monitor also receives this manager itself.
     */
    public BrowserMonitor createBrowserMonitor(String profile, String sheetId) {
        return new BrowserMonitor(browserConfig, jobHandler, profile, this, sheetId);
    }
}
