/*
 * Listens to two Firebase Realtime Database nodes, SEVER and MANAGER_TASK, and turns changes there
 * into actions on the shared BrowserMonitorManager. Each listener ignores the first snapshot it
 * receives, using its own flag. After that, each change picks the child with the highest seqNo and
 * dispatches on its actionType. SEVER handles RELOAD_BROWSER on the callback thread. MANAGER_TASK
 * work moves to a new single-thread executor, where it adds tasks, reloads sheets and queues
 * profiles, or turns off or reloads monitors. Listeners are registered once from init after
 * construction, and @DependsOn makes the FirebaseInitialization bean come first.
 */
package com.zalratro.service;

import com.zalratro.model.ManagerSheet;
import com.google.api.client.util.Lists;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.JavascriptExecutor;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("FirebaseInitialization")
public class FirebaseListener {
    private static final Logger log = Logger.getLogger(FirebaseListener.class.getName());
    private final BrowserMonitorManager browserMonitorManager;
    /**
     * True until the first SEVER callback; only read and written inside that listener.
     */
    private boolean onchangeDataFirstTableServer = true;
    /**
     * Same one-time skip flag, for the MANAGER_TASK listener.
     */
    private boolean onchangeDataFirstTableManagerTask = true;

    public FirebaseListener(BrowserMonitorManager browserMonitorManager) {
        this.browserMonitorManager = browserMonitorManager;
    }

    /**
     * Runs once after construction; a checked failure is wrapped in RuntimeException, so the bean
     * fails to start instead of running without listeners.
     */
    @PostConstruct
    public void init()  {
        try {
            startListening();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void startListening() throws ExecutionException, InterruptedException {

        // Needs the default Firebase app to exist already, which is why the class depends on
        // FirebaseInitialization.
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

        String referenceTableSever = "SEVER";
        String referenceTableManagerTask = "MANAGER_TASK";

        DatabaseReference databaseReferenceTableSever = firebaseDatabase.getReference(referenceTableSever);
        DatabaseReference databaseReferenceTableManagerTask = firebaseDatabase.getReference(referenceTableManagerTask);

        //Bảng SEVER
        databaseReferenceTableSever.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Firebase delivers the node's current value right after a listener is attached;
                // skipping it means commands already stored are not replayed when the application
                // starts.
                if (onchangeDataFirstTableServer) {
                    onchangeDataFirstTableServer = false;
                    log.log(Level.INFO, "startListening >> " + referenceTableSever + " >> onDataChange: Run lần đâu không change data");
                    return;
                }
                try {
                    // The newest command is the child with the largest seqNo: children with seqNo
                    // 3, 7 and 5 give the one with 7. An empty node gives null.
                    DataSnapshot dataMapping = Lists.newArrayList(dataSnapshot.getChildren()).stream().max(Comparator.comparing(snap -> snap.child("seqNo").getValue(Long.class))).orElse(null);

                    // Dữ liệu bị xoá
                    if (dataMapping == null) {
                        log.log(Level.INFO, "startListening >> " + referenceTableSever + " >> onDataChange: Chưa có data");
                        return;
                    }

                    // The chosen child must be a map holding an actionType string; a null action
                    // makes the switch throw, and the catch below logs it.
                    HashMap<String, Object> object = (HashMap<String, Object>) dataMapping.getValue(Object.class);
                    String action = (String) object.get("actionType");
                    switch (action) {
                        case "RELOAD_BROWSER":
                            // Every registered monitor whose driver is still alive gets a
                            // sessionStorage 'restart' flag; the per-monitor catch keeps one
                            // failing driver from stopping the rest.
                            browserMonitorManager.browserMonitorMapByProfile.values().forEach(browserMonitor -> {
                                try {
                                    log.log(Level.INFO, "startListening >> " + referenceTableSever + " >> onDataChange: Restart profile: " + browserMonitor.profile);
                                    if (browserMonitor.driverIsDeath()) return;
                                    JavascriptExecutor js = (JavascriptExecutor) browserMonitor.driver;
                                    js.executeScript("sessionStorage.setItem('restart', 'restart');");
                                } catch (Exception ex) {
                                    log.log(Level.WARNING, "startListening >> " + referenceTableSever + " >> onDataChange >> loop for >> Exception: ", ex);
                                }
                            });
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    log.log(Level.WARNING, "startListening >> " + referenceTableSever + " >> onDataChange >> Exception: ", ex);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Unlike SEVER, each change here is processed on a thread of its own, so the callback
        // returns at once.
        databaseReferenceTableManagerTask.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (onchangeDataFirstTableManagerTask) {
                    onchangeDataFirstTableManagerTask = false;
                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: Run lần đâu không change data");
                    return;
                }
                try {
                    // Runs off the Firebase callback thread, because loadManagerSheet makes an API
                    // call. Exceptions inside this task are logged by its own catch.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(() -> {
                        try {
                            // Same newest-by-seqNo choice as for SEVER.
                            DataSnapshot dataMapping = Lists.newArrayList(dataSnapshot.getChildren()).stream().max(Comparator.comparing(snap -> snap.child("seqNo").getValue(Long.class))).orElse(null);

                            // Dữ liệu bị xoá
                            if (dataMapping == null) {
                                log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: Chưa có data");
                                return;
                            }

                            HashMap<String, Object> object = (HashMap<String, Object>) dataMapping.getValue(Object.class);
                            String action = (String) object.get("actionType");
                            // phone and sheetId are read for every action; ADD_TASK uses both,
                            // START_PROFILE and TURN_OFF_PROFILE only sheetId, the other two only
                            // phone.
                            String profile = (String) object.get("phone");
                            String sheetId = (String) object.get("sheetId");
                            switch (action) {
                                case "ADD_TASK":
                                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange:  ADD_TASK");
                                    // Only a profile that already has a monitor gets the task;
                                    // then its whole sheet is queued without the login flag.
                                    BrowserMonitor browserMonitor = browserMonitorManager.browserMonitorMapByProfile.get(profile);
                                    if (browserMonitor != null) {
                                        browserMonitor.addTask();
                                        browserMonitorManager.startBrowser(sheetId, false);
                                    }
                                    break;
                                case "START_PROFILE":
                                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: START_PROFILE");
                                    // Reloading first puts a newly registered sheet into
                                    // managerSheetMap; otherwise startBrowser would treat the id
                                    // as unknown and turn off every monitor.
                                    browserMonitorManager.loadManagerSheet();
                                    browserMonitorManager.startBrowser(sheetId, true);
                                    break;
                                case "TURN_OFF_PROFILE":
                                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: TURN_OFF_PROFILE");
                                    // Turns off the monitors of the sheet's phones that exist, but
                                    // leaves them in both manager maps.
                                    ManagerSheet managerSheet = browserMonitorManager.managerSheetMap.get(sheetId);
                                    if (managerSheet == null) {
                                        log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: TURN_OFF_PROFILE >> managerSheet chưa đăng ký");
                                        return;
                                    }
                                    ArrayList<String> phoneList = new ArrayList<>(Arrays.stream(managerSheet.getPhone().split(",")).toList());

                                    phoneList.forEach(phone -> {
                                        BrowserMonitor browserMonitor2 = browserMonitorManager.browserMonitorMapByProfile.get(phone);
                                        if (browserMonitor2 == null) return;
                                        browserMonitor2.turnOffDriver();
                                    });
                                    break;
                                case "TURN_OFF_ONE_PROFILE":
                                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: TURN_OFF_ONE_PROFILE");
                                    // A return inside the task only ends this task, so a missing
                                    // monitor is silently ignored.
                                    BrowserMonitor browserMonitor2 = browserMonitorManager.browserMonitorMapByProfile.get(profile);
                                    if (browserMonitor2 == null) return;
                                    browserMonitor2.turnOffDriver();
                                    break;
                                case "RELOAD_DATA_PROFILE":
                                    log.log(Level.INFO, "startListening >> " + referenceTableManagerTask + " >> onDataChange: RELOAD_DATA_PROFILE");
                                    BrowserMonitor browserMonitor3 = browserMonitorManager.browserMonitorMapByProfile.get(profile);
                                    if (browserMonitor3 == null) return;
                                    // Only the monitor of the given phone is reloaded; no queueing
                                    // or sheet reload happens for this action.
                                    browserMonitor3.reloadData();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            log.log(Level.WARNING, "startListening >> " + referenceTableManagerTask + " >> onDataChange >> Exception: ", ex);
                        }
                    });
                    // The thread ends once its single task is done.
                    executorService.shutdown();
                } catch (Exception ex) {
                    // Only covers creating and submitting the task; errors inside the task are
                    // logged by the inner catch.
                    log.log(Level.WARNING, "startListening >> " + referenceTableManagerTask + " >> onDataChange >> Exception: ", ex);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
