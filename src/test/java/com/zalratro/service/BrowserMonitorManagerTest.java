/*
 * Runs the whole Spring context with a headless Chrome and drives BrowserMonitorManager through
 * its real entry points: direct calls, orders pushed to the SEVER and MANAGER_TASK tables, and the
 * queue. Messages from the manager's and FirebaseListener's loggers are captured into one shared
 * list, which tests search for exact strings. Each test seeds managerSheetMap and its monitors
 * itself, and cleanUp afterwards quits every browser and empties the maps, so no test sees
 * another's profiles. Results produced by the scheduler or the listener are checked through await,
 * which polls.
 */
package com.zalratro.service;

import com.zalratro.config.BrowserConfig;
import com.zalratro.model.ManagerSheet;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs as the program runs them: orders go into the Firebase stand-in, and the licence API's
 * stand-in licenses no sheet, so each test puts its sheets into managerSheetMap itself.
 */
@SpringBootTest(properties = "browser.headless=true")
class BrowserMonitorManagerTest {
    /**
     * This list is static, so messages from every test collect here; a test that needs only its
     * own messages records logs.size() first and skips past that point.
     */
    static final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Holding the loggers here keeps them strongly referenced, since java.util.logging may
     * otherwise drop an unreferenced Logger together with the handler added to it.
     */
    static final List<Logger> loggers = List.of(Logger.getLogger(BrowserMonitorManager.class.getName()),
            Logger.getLogger(FirebaseListener.class.getName()));
    /**
     * Gives increasing seqNo values to pushed orders, shared by all tests because pushed children
     * are never removed here.
     */
    static final AtomicLong seqNo = new AtomicLong();
    /**
     * The supplier in settings reads this directory only when the property is resolved, by which
     * time JUnit has created it.
     */
    @TempDir
    static Path profiles;

    static {
        // Each handler records only the message text, without level or parameters, so assertions
        // compare exact message strings.
        loggers.forEach(logger -> logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logs.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        }));
    }

    @Autowired
    BrowserMonitorManager manager;
    @Autowired
    BrowserConfig browserConfig;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("browser.profile-dir", () -> profiles.toString());
    }

    /**
     * Sets the scheduler's clock to tomorrow 01:00, so no cron schedule fires within a test; the
     * 3-second queue runs as usual.
     */
    @TestConfiguration
    static class FixedCronClock {
        @Bean
        ThreadPoolTaskScheduler taskScheduler() {
            ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
            Clock clock = Clock.systemDefaultZone();
            // The offset is the gap from now to 01:00 tomorrow, e.g. 10h30m at 14:30, so the
            // scheduler's clock starts at 01:00 tomorrow and then advances in real time.
            scheduler.setClock(Clock.offset(clock, Duration.between(LocalDateTime.now(clock), LocalDate.now(clock).plusDays(1).atTime(1, 0))));
            return scheduler;
        }
    }

    @AfterEach
    void cleanUp() {
        // The browsers have to be quit before the maps are cleared, because once the maps are
        // cleared nothing refers to these drivers any more.
        manager.browserMonitorMapByProfile.values().forEach(BrowserMonitor::turnOffDriver);
        manager.browserMonitorMapByProfile.clear();
        manager.browserMonitorMapByChromeId.clear();
        manager.managerSheetMap.clear();
    }

    static void await(Callable<Boolean> condition) {
        // Because of ignoreExceptions, a condition that throws, such as a Selenium call while a
        // page is loading, counts as not met yet; after 60 seconds the test fails.
        Awaitility.await().atMost(Duration.ofSeconds(60)).ignoreExceptions().until(condition);
    }

    void sheet(String id, String phones) {
        // Stands in for a licence entry, keyed by sheet id, with the phones as one comma-separated
        // string.
        manager.managerSheetMap.put(id, new ManagerSheet(id, phones));
    }

    BrowserMonitor monitor(String phone, String sheetId) {
        // Putting the monitor into browserMonitorMapByProfile is what lets the manager's jobs and
        // cleanUp reach it.
        BrowserMonitor monitor = manager.createBrowserMonitor(phone, sheetId);
        manager.browserMonitorMapByProfile.put(phone, monitor);
        return monitor;
    }

    BrowserMonitor open(String phone, String sheetId) {
        BrowserMonitor monitor = monitor(phone, sheetId);
        // With the true flag, execute opens Chrome at the configured URL and registers the
        // chromeId, then returns before any task runs.
        monitor.execute(true);
        return monitor;
    }

    static List<String> searched(BrowserMonitor monitor) {
        // Reads the numbers the page lists under #searched, in page order, from the monitor's live
        // driver.
        return monitor.driver.findElements(By.cssSelector("#searched li")).stream().map(WebElement::getText).toList();
    }

    static void order(String table, String actionType, String phone, String sheetId) throws Exception {
        order(table, seqNo.incrementAndGet(), actionType, phone, sheetId);
    }

    /** Waits until the table's stored data has reached this process, so the listener has skipped it. */
    static void order(String table, long seq, String actionType, String phone, String sheetId) throws Exception {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(table);
        CompletableFuture<DataSnapshot> loaded = new CompletableFuture<>();
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                loaded.complete(snapshot);
            }

            public void onCancelled(DatabaseError error) {
                loaded.completeExceptionally(error.toException());
            }
        });
        // Waits at most 30 seconds for the one-time read; an onCancelled error comes back here as
        // an ExecutionException.
        loaded.get(30, TimeUnit.SECONDS);
        // The new child carries seqNo, actionType, phone and sheetId, and get() blocks until the
        // write completes.
        reference.push().setValueAsync(Map.of("seqNo", seq, "actionType", actionType, "phone", phone, "sheetId", sheetId)).get();
    }

    @Test
    void startListensToBothTablesAndSkipsTheirStoredData() {
        // Both tables are listened to from startup, so each first-snapshot message is present
        // whichever test runs first.
        await(() -> logs.contains("startListening >> SEVER >> onDataChange: Run lần đâu không change data")
                && logs.contains("startListening >> MANAGER_TASK >> onDataChange: Run lần đâu không change data"));
    }

    @Test
    void licenceLoadDropsAndClosesProfilesThatNoSheetLists() {
        sheet("old", "0900000006");
        BrowserMonitor monitor = open("0900000006", "old");

        // No listed sheet includes 0900000006, so the load has to quit its Chrome and remove it
        // from both monitor maps.
        manager.loadManagerSheet();

        assertTrue(manager.managerSheetMap.isEmpty());
        assertTrue(manager.browserMonitorMapByProfile.isEmpty());
        assertTrue(manager.browserMonitorMapByChromeId.isEmpty());
        assertTrue(monitor.driverIsDeath());
    }

    @Test
    void startProfileReloadsTheLicenceWhichRefusesTheSheet() throws Exception {
        sheet("start", "0900000009");
        // Only messages logged after this point count, so a refusal logged by an earlier test
        // can't satisfy the wait.
        int from = logs.size();

        // The order names only the sheet; its phone is empty.
        order("MANAGER_TASK", "START_PROFILE", "", "start");

        await(() -> logs.stream().skip(from).anyMatch("startBrowser >> Notification: Không có data license"::equals));
        assertTrue(manager.managerSheetMap.isEmpty());
        assertTrue(manager.browserMonitorMapByProfile.isEmpty());
    }

    @Test
    void queueOpensTenDigitPhonesAtTheWebAppAndSkipsOthers() {
        // Of the two phones, only 0900000008 has ten digits; 12345 should be logged as invalid and
        // get no monitor.
        sheet("queue", "12345,0900000008");

        manager.startBrowser("queue", true);

        // The queue works on its own schedule, so the test waits for the profile's closing message
        // before checking anything.
        await(() -> logs.contains("openProfile >> finally >> Kết thúc profile: 0900000008"));
        BrowserMonitor monitor = manager.browserMonitorMapByProfile.get("0900000008");
        assertEquals(browserConfig.getUrl(), monitor.driver.getCurrentUrl());
        // The opened monitor must be reachable both by its phone and by its chromeId.
        assertSame(monitor, manager.browserMonitorMapByChromeId.get(monitor.getChromeId()));
        assertTrue(logs.contains("openProfile >> Notification: Số điện thoại: 12345Không hợp lệ"));
        assertFalse(manager.browserMonitorMapByProfile.containsKey("12345"));

        // The skipped phone has freed its slot, so queueing the sheet again reaches it again.
        manager.startBrowser("queue", true);
        // A count of exactly 2 shows that 12345 was processed a second time.
        await(() -> logs.stream().filter("openProfile >> Notification: Số điện thoại: 12345Không hợp lệ"::equals).count() == 2);
    }

    @Test
    void addTaskRunsThePhonesSearches() throws Exception {
        sheet("add", "0900000001");
        BrowserMonitor monitor = open("0900000001", "add");

        // The awaited numbers are the task list for 0900000001 on sheet "add", searched in list
        // order.
        order("MANAGER_TASK", "ADD_TASK", "0900000001", "add");

        await(() -> searched(monitor).equals(List.of("0911000001", "0911000002")));
    }

    @Test
    void scanTaskRunsEveryMonitorsSearches() {
        sheet("scan", "0900000003");
        BrowserMonitor monitor = open("0900000003", "scan");

        // No order is pushed here; scanTask alone has to reach the monitor opened above.
        manager.scanTask();

        await(() -> searched(monitor).equals(List.of("0933000001", "0933000002")));
    }

    @Test
    void searchLimitStopsTheRunUntilClearListSearchLimit() {
        sheet("limit", "0900000002");
        BrowserMonitor monitor = open("0900000002", "limit");
        // Loads the phone's four numbers into taskList before the run.
        monitor.addTask();
        manager.startBrowser("limit", false);
        // The fourth search meets the limit notice, so 0922000004 leaves taskList and stays in the
        // block list.
        await(() -> monitor.blockTaskSearchLimitList.equals(List.of("0922000004")));
        // The page lists only the three numbers that were searched before the limit.
        assertEquals(List.of("0922000001", "0922000002", "0922000003"), searched(monitor));

        // While the list holds a task, a run takes none.
        monitor.addTask();
        monitor.execute(false);
        // A size of 4 shows that addTask refilled all four numbers and that the run removed none.
        assertEquals(4, monitor.taskList.size());

        manager.clearListSearchLimit();
        // The web app still refuses within the hour, so the run stops at its first task.
        await(() -> monitor.blockTaskSearchLimitList.equals(List.of("0922000001")));
    }

    @Test
    void turnOffOneProfileThenTurnOffProfileCloseBrowsersAndKeepMonitors() throws Exception {
        sheet("off", "0900000004,0900000005");
        BrowserMonitor first = open("0900000004", "off");
        BrowserMonitor second = open("0900000005", "off");

        // Only the named phone's browser should close; the other must stay alive.
        order("MANAGER_TASK", "TURN_OFF_ONE_PROFILE", "0900000004", "off");
        await(first::driverIsDeath);
        assertFalse(second.driverIsDeath());

        order("MANAGER_TASK", "TURN_OFF_PROFILE", "", "off");
        await(second::driverIsDeath);
        // Both monitors stay registered after their browsers close, unlike in the licence-load and
        // expired-sheet tests, where they are dropped.
        assertEquals(2, manager.browserMonitorMapByProfile.size());
    }

    @Test
    void reloadDataProfileReplacesTasksAndActsOnTheHighestSeqNo() throws Exception {
        // Neither monitor opens Chrome, and sheet "reload" is never put into managerSheetMap; this
        // test looks only at task lists.
        BrowserMonitor reloaded = monitor("0900000001", "reload");
        BrowserMonitor other = monitor("0900000003", "reload");
        reloaded.taskList.add("stale");
        other.taskList.add("stale");

        // A jump of 10 stays above every earlier order's number while leaving room for the lower
        // seqNo used below, e.g. 7 becomes 17 and the later child gets 12.
        long seq = seqNo.addAndGet(10);
        order("MANAGER_TASK", seq, "RELOAD_DATA_PROFILE", "0900000001", "reload");
        // reloadData clears the list before adding, so "stale" is gone and only the two fetched
        // numbers remain.
        await(() -> reloaded.taskList.equals(List.of("0911000001", "0911000002")));

        // A child with a lower seqNo makes the listener act on the highest one again.
        reloaded.taskList.add(0, "stale");
        order("MANAGER_TASK", seq - 5, "RELOAD_DATA_PROFILE", "0900000003", "reload");
        // Although this child names 0900000003, 0900000001's list is reloaded again and loses its
        // re-added "stale" entry.
        await(() -> reloaded.taskList.equals(List.of("0911000001", "0911000002")));
        // 0900000003 keeps its stale entry, so the lower child's own phone was not reloaded.
        assertEquals(List.of("stale"), other.taskList);
    }

    @Test
    void reloadBrowserReloadsLivePagesAndSkipsDeadBrowsers() throws Exception {
        BrowserMonitor live = open("0900000010", "reload");
        BrowserMonitor closedByHand = open("0900000011", "reload");
        // Quitting outside the monitor leaves it holding a dead driver, which RELOAD_BROWSER has
        // to step over.
        closedByHand.driver.quit();
        assertTrue(closedByHand.driverIsDeath());
        ((JavascriptExecutor) live.driver).executeScript("window.mark = 1;");

        // SEVER orders carry no phone and no sheet.
        order("SEVER", "RELOAD_BROWSER", "", "");

        // Reloading a page discards its window globals, so mark reads back as null once the live
        // page has been reloaded.
        await(() -> ((JavascriptExecutor) live.driver).executeScript("return window.mark") == null);
        // No exception message from the manager's loop shows that the dead browser was skipped
        // without failing the others.
        assertTrue(logs.stream().noneMatch(log -> log.contains("loop for >> Exception")));
    }

    @Test
    void expiredSheetClosesAndDropsEveryMonitor() {
        sheet("other", "0900000012");
        BrowserMonitor monitor = open("0900000007", "gone");

        // Sheet "gone" is not in managerSheetMap; only "other" is, so starting "gone" finds no
        // licence for it.
        manager.startBrowser("gone", false);

        assertTrue(manager.browserMonitorMapByProfile.isEmpty());
        assertTrue(manager.browserMonitorMapByChromeId.isEmpty());
        assertTrue(monitor.driverIsDeath());
    }

    @Test
    void blockActionByKeyLetsOnlyTheFirstCallerThroughUntilRemoved() {
        Map<String, AtomicBoolean> keys = new ConcurrentHashMap<>();
        // The first call for a key returns true; repeats return false until the key is removed,
        // and each key is independent.
        assertTrue(manager.blockActionByKey(keys, "a"));
        assertFalse(manager.blockActionByKey(keys, "a"));
        assertTrue(manager.blockActionByKey(keys, "b"));
        keys.remove("a");
        assertTrue(manager.blockActionByKey(keys, "a"));
    }

    @Test
    void parseObjectToJsonPrintsPrettyOrEmptyOnFailure() {
        // Jackson's default pretty printer puts each field on its own line with a two-space indent
        // and " : " between name and value; %n matches its system line separator.
        assertEquals(String.format("{%n  \"id\" : \"s\",%n  \"phone\" : \"p\"%n}"), manager.parseObjectToJson(new ManagerSheet("s", "p")));
        // A bare Object has no properties, which Jackson by default rejects as an empty bean, so
        // the result falls back to an empty string.
        assertEquals("", manager.parseObjectToJson(new Object()));
    }
}
