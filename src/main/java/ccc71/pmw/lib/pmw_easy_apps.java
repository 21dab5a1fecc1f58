/*
 * Scans the installed apps and the backup folder to count which apps need a backup, a settings
 * backup or a restore, shows those counts, and runs batch backup or restore requests behind a
 * modal progress dialog. A background task in updateAllSourceInformation fills the instance lists
 * and then calls updateBackupInfo and updateRestoreInfo on the UI thread, which fill the counters
 * and enable the buttons. The click listeners copy those lists into requests for pmw_app_manager
 * or pmw_command_runner, whose replies arrive as messages on the Handler fields; the last reply
 * closes the dialog, shows a summary and triggers a rescan. prepareView must run before the info
 * methods, because it sets the layout they look up and disables the buttons they later enable.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.control.pmw_am_msg;
import ccc71.pmw.control.pmw_app_manager;
import ccc71.pmw.control.pmw_cache_cleaner;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.ccc71_app_version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class pmw_easy_apps extends pmw_activity {
    /**
     * Static, so it outlives the instance; onCreate sets it and onResume clears it after starting
     * a rescan.
     */
    static boolean needRefresh = false;
    private View b_backup_sel;
    private View b_restore_sel;
    private View b_update_backup;
    private pmw_package_cache ppc;
    /**
     * Newest last-modified time, in milliseconds, among the backup folders accepted by the scan; 0
     * when none qualified.
     */
    private static long lastBackup;
    /**
     * Text colours read once in onCreate: user_color for user-app counters, system_color for
     * system-app counters.
     */
    private int system_color;
    private int user_color;
    /**
     * Built during field initialisation, so it posts to the thread that created the activity;
     * worker threads use it to reach the progress dialog.
     */
    private Handler msgHandler = new Handler();

    /**
     * Every installed app, split by pmw_app_manager.isSystem into allAIs (user) and allSysAIs
     * (system).
     */
    private final ArrayList<ApplicationInfo> allAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> allSysAIs = new ArrayList<ApplicationInfo>();
    /**
     * User apps with no backup or an older backup; this is what the "backup selected" button
     * sends.
     */
    private final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
    /**
     * Apps whose backed-up version is current but whose shared_prefs compare as newer; filled
     * later by CommandSettingsCheckHandler, not during the scan loop.
     */
    private final ArrayList<ApplicationInfo> settingsAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> settingsSysAIs = new ArrayList<ApplicationInfo>();
    /**
     * Apps whose backup version is lower than the installed one; user apps here are also in
     * selectedAIs.
     */
    private final ArrayList<ApplicationInfo> needUpdateAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> needUpdateSysAIs = new ArrayList<ApplicationInfo>();
    /**
     * Backup folder names, split by the destination read from each folder's info.txt.
     */
    private final ArrayList<String> allAPKs = new ArrayList<String>();
    private final ArrayList<String> allSysAPKs = new ArrayList<String>();
    /**
     * selectedAPKs and selectedDestinations are parallel: index i of both belongs to the same
     * backup, and the restore loop reads them by the same index.
     */
    private final ArrayList<String> selectedAPKs = new ArrayList<String>();
    private final ArrayList<String> selectedDestinations = new ArrayList<String>();
    private final ArrayList<String> selectedSysAPKs = new ArrayList<String>();
    /**
     * Set by the backup worker thread and read by CommandBackupHandler; the three processed lists
     * get one entry per reply, so index i in each refers to the same reply.
     */
    private static ArrayList<ApplicationInfo> selectedAppList = null;
    private static ArrayList<ApplicationInfo> processedAppList = null;
    private static ArrayList<Boolean> processedResultList = null;
    private static ArrayList<String> processedMessageList = null;

    /**
     * Static; while it exists and is showing, a batch is running, and onResume and
     * onConfigurationChanged leave the view untouched.
     */
    private static ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only warns with a toast; the screen still opens when debugging is off.
        if (!pmw_app_manager.isDebugEnabled(this)) {
            Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging), Toast.LENGTH_SHORT);
            toast.show();
        }

        system_color = pmw_settings.getSystemColor(this);
        user_color = pmw_settings.getUserColor(this);
        // Forces the first onResume to build the view and scan.
        needRefresh = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a batch dialog is up, because prepareView would replace the layout under
        // it and a rescan would clear the lists the running batch depends on.
        if ((mProgressDialog == null || !mProgressDialog.isShowing()) && needRefresh) {
            prepareView();
            updateAllSourceInformation();
            needRefresh = false;
        }
    }

    /**
     * Collects the package names of failed restores, one per line; reset at the start of each
     * restore batch.
     */
    private static String errorMsg = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ppc = null;
        selectedAppList = null;
        processedAppList = null;
        processedResultList = null;
        mProgressDialog = null;
        allAIs.clear();
        allSysAIs.clear();
        allAPKs.clear();
        allSysAPKs.clear();
        selectedAPKs.clear();
        selectedDestinations.clear();
        selectedSysAPKs.clear();

        // Only asks the runtime for a collection after the lists and references above are
        // released.
        Runtime r = Runtime.getRuntime();
        r.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout for the new configuration but reuses the lists already computed, so
        // no rescan happens here.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            prepareView();

            updateBackupInfo();
            updateRestoreInfo();
        }
    }

    /**
     * setContentView replaces every view, so the button fields must be fetched again each time.
     * Without root, the cache and dalvik buttons and the restore button are hidden. All three
     * batch buttons start disabled; only updateBackupInfo, updateRestoreInfo or
     * CommandSettingsCheckHandler enable them.
     */
    private void prepareView() {
        // set main layout
        setContentView(R.layout.pmw_easy_apps);

        // catch button clicks
        b_update_backup = findViewById(R.id.button_update_backup);
        b_update_backup.setOnClickListener(backupOnClickListener);

        b_backup_sel = findViewById(R.id.button_backup_selected);
        b_backup_sel.setOnClickListener(backupOnClickListener);

        b_restore_sel = findViewById(R.id.button_restore_selected);
        b_restore_sel.setOnClickListener(restoreOnClickListener);

        if (pmw_command_runner.root_available) {
            findViewById(R.id.button_clear_cache).setOnClickListener(clearOnClickListener);
            findViewById(R.id.button_clear_dalvik).setOnClickListener(wipeOnClickListener);
        } else {
            findViewById(R.id.button_clear_cache).setVisibility(View.GONE);
            findViewById(R.id.button_clear_dalvik).setVisibility(View.GONE);
            b_restore_sel.setVisibility(View.GONE);
        }

        findViewById(R.id.button_backup_schedule).setOnClickListener(scheduleOnClickListener);

        // disable button until needed
        b_update_backup.setEnabled(false);
        b_backup_sel.setEnabled(false);
        b_restore_sel.setEnabled(false);

    }

    /**
     * Fills the backup counters from the scan lists. The user line shows the selected count, plus
     * the settings count in parentheses when it is nonzero: 3 selected and 2 settings gives "3
     * (2)", 3 and 0 gives "3". The system line always shows the parentheses, e.g. "1 (0)". This
     * method only enables buttons and never disables them.
     */
    private void updateBackupInfo() {
        TextView tv;

        // update number of apps
        tv = (TextView) findViewById(R.id.text_app_count);
        tv.setTextColor(user_color);
        tv.setText(String.valueOf(allAIs.size()));

        // check how many apps needs backup
        tv = (TextView) findViewById(R.id.text_app_to_backup_count);
        tv.setTextColor(user_color);
        if (settingsAIs.size() != 0)
            tv.setText(String.valueOf(selectedAIs.size()) + " ("
                    + String.valueOf(settingsAIs.size()) + ")");
        else
            tv.setText(String.valueOf(selectedAIs.size()));

        if (pmw_command_runner.root_available) {
            // update number of system apps
            tv = (TextView) findViewById(R.id.text_sys_app_count);
            tv.setTextColor(system_color);
            tv.setText(String.valueOf(allSysAIs.size()));

            // check how many system apps needs backup
            tv = (TextView) findViewById(R.id.text_sys_app_to_backup_count);
            tv.setTextColor(system_color);
            tv.setText(String.valueOf(needUpdateSysAIs.size()) + " ("
                    + String.valueOf(settingsSysAIs.size()) + ")");
        }

        // if there is at least one app to backup, enable backup button
        if (selectedAIs.size() != 0 || settingsAIs.size() != 0 || needUpdateSysAIs.size() != 0 || settingsSysAIs.size() != 0)
            b_backup_sel.setEnabled(true);

        // if there is at least one app to update, enable backup button
        if (needUpdateAIs.size() != 0 || settingsAIs.size() != 0 || needUpdateSysAIs.size() != 0 || settingsSysAIs.size() != 0)
            b_update_backup.setEnabled(true);
    }

    /**
     * Fills the restore counters and the last-backup time, then the next scheduled backup; the
     * restore button is enabled only when at least one backup is marked for restore.
     */
    private void updateRestoreInfo() {
        TextView tv;

        // update number of backups
        tv = (TextView) findViewById(R.id.text_app_backup_count);
        tv.setTextColor(user_color);
        tv.setText(String.valueOf(allAPKs.size()));

        // update number of backups
        if (pmw_command_runner.root_available) {
            tv = (TextView) findViewById(R.id.text_sys_app_backup_count);
            tv.setTextColor(system_color);
            tv.setText(String.valueOf(allSysAPKs.size()));

            // update number of backups to restore
            tv = (TextView) findViewById(R.id.text_sys_app_to_restore_count);
            tv.setTextColor(system_color);
            tv.setText(String.valueOf(selectedSysAPKs.size()));
        }

        // update number of backups to restore
        tv = (TextView) findViewById(R.id.text_app_to_restore_count);
        tv.setTextColor(user_color);
        tv.setText(String.valueOf(selectedAPKs.size()));

        // get last backup date
        tv = (TextView) findViewById(R.id.text_last_backup);
        // With lastBackup at 0, this shows the start of the epoch in local time.
        tv.setText(new Date(lastBackup).toLocaleString());

        updateScheduleInfo();

        // if there is at least one backup to restore, enable restore button
        if (selectedAPKs.size() != 0 || selectedSysAPKs.size() != 0)
            b_restore_sel.setEnabled(true);
    }

    /**
     * Also called when the scheduler dialog closes, so the next-backup text follows the new
     * schedule.
     */
    private void updateScheduleInfo() {
        TextView tv;

        tv = (TextView) findViewById(R.id.text_next_backup);
        pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(this);
        // A disabled schedule shows "n/a" instead of a time.
        if (pbs.isDisabled()) {
            tv.setText("n/a");
        } else {
            tv.setText(pbs.nextScheduleString());
        }
    }

    /**
     * Starts one restore request per marked backup. The dialog maximum is the number of requests,
     * and CommandRestoreHandler adds one step per reply, closing the dialog when the count reaches
     * the maximum. It also sets the refresh flags of pmw_applist and pmw_backuplist.
     */
    protected View.OnClickListener restoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show progress dialog
            pmw_applist.needSystemRefresh = true;
            pmw_applist.needUserRefresh = true;
            pmw_backuplist.needRefresh = true;

            mProgressDialog = new ProgressDialog(pmw_easy_apps.this);
            mProgressDialog.setOwnerActivity(pmw_easy_apps.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.title_restore_apps);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIcon(R.drawable.restore);
            mProgressDialog.setMessage(getString(R.string.text_preparing));
            mProgressDialog.setProgress(0);

            // show modal dialog
            mProgressDialog.show();

            // Sizes are taken before the thread starts; the thread then reads the same lists by
            // index.
            final int N = selectedAPKs.size();
            final int M = selectedSysAPKs.size();
            mProgressDialog.setMax(N + M);

            // The message view is looked up after show(); the null check skips the styling if it
            // is absent. Middle ellipsis on two lines keeps long package names readable.
            TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
            if (mTV != null) {
                mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                mTV.setLines(2);
            }

            // send messages to restore apps
            errorMsg = "";
            // The requests are sent from a worker thread so the UI thread stays free to process
            // the replies as they arrive.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();

                    String selected_apk, selected_destination;
                    int i;

                    // request restore apps
                    for (i = 0; i < N; i++) {
                        selected_apk = selectedAPKs.get(i);
                        // Same index as selected_apk, relying on the two lists being filled
                        // together.
                        selected_destination = selectedDestinations.get(i);

                        pmw_app_manager.restoreApp(pmw_easy_apps.this, selected_apk, selected_destination,
                                pmw_app_manager.AppLocation.Unknown, true,
                                CommandRestoreHandler);
                    }

                    // request restore system apps
                    for (i = 0; i < M; i++) {
                        selected_apk = selectedSysAPKs.get(i);

                        // System backups always go to SYSTEM_APP_FOLDER with the System location,
                        // so no destination list is needed for them.
                        pmw_app_manager.restoreApp(pmw_easy_apps.this, selected_apk, pmw_app_manager.SYSTEM_APP_FOLDER,
                                pmw_app_manager.AppLocation.System, true,
                                CommandRestoreHandler);
                    }

                    // The dialog may only be touched on the UI thread, so the first name is posted
                    // through msgHandler; later replies replace it.
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setMessage(N != 0 ? selectedAPKs.get(0) : selectedSysAPKs.get(0));
                        }
                    });
                }
            };

            // Low priority keeps the request loop from competing with the UI thread.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    };

    protected View.OnClickListener clearOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // clear all caches through the cache cleaner, then remove the cache folders with root
            final pmw_cache_cleaner pcc = new pmw_cache_cleaner();
            // Both steps run on a worker thread, so neither call blocks the UI thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Results from the cache cleaner arrive at enableCacheCleanerCompleted. The shell
                    // command then removes the contents of every app's cache folder.
                    pcc.enable(enableCacheCleanerCompleted);
                    new pmw_command_runner("rm -r /data/data/*/cache/*", null, true, null, false, true);
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

        }
    };

    /**
     * Created on the UI thread, so the toasts run there. A what of 0 counts as success; any other
     * value shows the failure toast.
     */
    Handler enableCacheCleanerCompleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what!=0) {
                Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_failed), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_cleared_caches), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    protected View.OnClickListener scheduleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The lite build gets only a toast; the scheduler dialog opens in other builds.
            if (ccc71_app_version.isLiteVersion(pmw_easy_apps.this)) {
                Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                pmw_dialog_scheduler schedule = new pmw_dialog_scheduler(pmw_easy_apps.this);
                // After the dialog closes, the next-backup text is refreshed and
                // pmw_booter_service.updateServiceEnableState is called, so schedule changes take
                // effect without a rescan.
                schedule.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateScheduleInfo();
                        pmw_booter_service.updateServiceEnableState(pmw_easy_apps.this, false);
                    }
                });
                schedule.show();
            }
        }
    };

    /**
     * The shell command runs in doInBackground; publishProgress is used only to reach the UI
     * thread for the toast, which is shown whatever the command returns.
     */
    protected View.OnClickListener wipeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new pmw_command_runner("rm /data/dalvik-cache/*", null, true, null, false, true);
                    publishProgress();
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);
                    Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_wiped_dalvik), Toast.LENGTH_LONG);
                    toast.show();
                }
            }.execute();
        }
    };

    /**
     * One reply per restore request. Each reply advances the bar by one and shows its package;
     * when progress equals the maximum, the dialog closes, a summary appears, and the owner
     * activity rebuilds and rescans. Replies that arrive while the activity is finishing are
     * ignored.
     */
    private Handler CommandRestoreHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (! isFinishing()) {
                pmw_am_msg msg = (pmw_am_msg) message.obj;

                // Failed packages are only recorded here; the summary is built from errorMsg once
                // all replies are in.
                if (msg.success == false) {
                    errorMsg += msg.pkg_name + "\r\n";
                }

                // update progress bar
                mProgressDialog.incrementProgressBy(1);
                mProgressDialog.setMessage(msg.pkg_name);

                // check if done with all packages
                int N = mProgressDialog.getMax();
                int progress = mProgressDialog.getProgress();
                if (N == progress) {
                    try {
                        // The summary dialogs use the progress dialog's context, and the rescan
                        // goes through its owner activity; any exception in this block is
                        // swallowed, so the batch still ends quietly.
                        mProgressDialog.dismiss();
                        if (errorMsg.length() == 0) {
                            // no errors!
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setMessage(R.string.text_all_succeeded)
                                    .setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null)
                                    .show();
                        } else {
                            // we have errors
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setTitle(R.string.text_partially_failed)
                                    .setMessage(errorMsg)
                                    .setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null)
                                    .show();
                        }

                        // recompute data
                        ((pmw_easy_apps) mProgressDialog.getOwnerActivity()).prepareView();
                        ((pmw_easy_apps) mProgressDialog.getOwnerActivity()).updateAllSourceInformation();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    };

    /**
     * Shared by two buttons: "backup selected" sends selectedAIs, and "update backup" sends
     * needUpdateAIs. Either way, system apps needing an update and both settings lists are
     * appended. Example: 4 selected, 1 system update, 2 settings and 0 system settings give a
     * maximum of 7.
     */
    protected View.OnClickListener backupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // show progress dialog
            pmw_applist.needSystemRefresh = true;
            pmw_applist.needUserRefresh = true;
            pmw_backuplist.needRefresh = true;

            mProgressDialog = new ProgressDialog(pmw_easy_apps.this);
            mProgressDialog.setOwnerActivity(pmw_easy_apps.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.title_backup_apps);
            mProgressDialog.setMessage(getString(R.string.text_preparing));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIcon(R.drawable.backup);
            mProgressDialog.setProgress(0);

            // show modal dialog
            mProgressDialog.show();

            // Only the selected button compares equal; the update button falls through to
            // needUpdateAIs.
            final boolean selected = view == b_backup_sel;

            // build app list to backup
            final ArrayList<ApplicationInfo> backupAIs = new ArrayList<ApplicationInfo>();
            int N;
            if (selected)
                N = selectedAIs.size();
            else
                N = needUpdateAIs.size();
            for (int i = 0; i < N; i++)
                backupAIs.add(selected ? selectedAIs.get(i) : needUpdateAIs.get(i));
            final int M, Msys;
            final int Nsys = needUpdateSysAIs.size();
            for (int i = 0; i < Nsys; i++)
                backupAIs.add(needUpdateSysAIs.get(i));

            // Kept apart from backupAIs because these requests pass true as backupApp's last
            // argument, while the app requests pass false.
            final ArrayList<ApplicationInfo> settingsBackupAIs = new ArrayList<ApplicationInfo>();
            M = settingsAIs.size();
            for (int i = 0; i < M; i++)
                settingsBackupAIs.add(settingsAIs.get(i));
            Msys = settingsSysAIs.size();
            for (int i = 0; i < Msys; i++)
                settingsBackupAIs.add(settingsSysAIs.get(i));

            // max progress bar to the number of apps
            mProgressDialog.setMax(N + M + Nsys + Msys);

            // Final copy of N so the anonymous thread can read it.
            final int Nuser = N;
            TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
            if (mTV != null) {
                mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                mTV.setLines(2);
            }

            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Apps first, settings second: the same order in which the requests below are
                    // sent, so the list index matches the submission order.
                    final ArrayList<ApplicationInfo> tmpApplist = new ArrayList<ApplicationInfo>(backupAIs);
                    tmpApplist.addAll(settingsBackupAIs);
                    // Published whole, in submission order, before any request is sent, since a
                    // reply may come back before the next request; the handler reads the next
                    // expected package at index processed count.
                    selectedAppList = tmpApplist;
                    processedAppList = new ArrayList<ApplicationInfo>();
                    processedResultList = new ArrayList<Boolean>();
                    processedMessageList = new ArrayList<String>();

                    // Covers the user apps and then the system apps in backupAIs, Nuser + Nsys
                    // entries in all.
                    for (int i = 0; i < Nuser + Nsys; i++) {
                        ApplicationInfo ai = backupAIs.get(i);
                        pmw_app_manager.backupApp(pmw_easy_apps.this, ai, CommandBackupHandler, false);
                    }
                    for (int i = 0; i < M + Msys; i++) {
                        ApplicationInfo ai = settingsBackupAIs.get(i);
                        pmw_app_manager.backupApp(pmw_easy_apps.this, ai, CommandBackupHandler, true);
                    }

                    // Shows the first package on the UI thread; skipped when the list is empty or
                    // the activity is finishing.
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && tmpApplist.size() != 0)
                                mProgressDialog.setMessage(tmpApplist.get(0).packageName);
                        }
                    });
                }
            };

            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    };

    /**
     * Handles one reply per backup request. Results, packages and messages are appended to the
     * three parallel lists, and a success records the new backup in ppc. Progress is the number of
     * replies. When that number reaches selectedAppList's size, the failure messages are shown and
     * the activity rescans; until then, the dialog names the next package expected.
     */
    private Handler CommandBackupHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (!isFinishing()) {
                pmw_am_msg msg = (pmw_am_msg) message.obj;

                // update result list
                if (msg.success) {
                    processedResultList.add(true);
                    // Updates the package cache, so backup data read from it reflects this backup.
                    ppc.updateBackupData(msg.appInfo);
                } else
                    processedResultList.add(false);

                // update app list
                processedAppList.add(msg.appInfo);
                processedMessageList.add(msg.message);

                // update progress bar
                mProgressDialog.setMessage(msg.appInfo.packageName);
                mProgressDialog.setProgress(processedAppList.size());

                // check if done with all packages
                if (selectedAppList.size() == processedAppList.size()) {
                    // build msg
                    StringBuilder results = new StringBuilder();
                    // Only failed replies add a line, so an empty builder means every backup
                    // succeeded.
                    for (int i = 0, N = processedAppList.size(); i < N; i++) {
                        if (!processedResultList.get(i))
                            results.append(processedMessageList.get(i) + "\r\n");
                    }
                    try {
                        mProgressDialog.dismiss();

                        if (results.length() == 0) {
                            // no errors!
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setMessage(R.string.text_all_succeeded)
                                    .setIcon(R.drawable.clear)
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show();
                        } else {
                            // we have errors
                            new AlertDialog.Builder(mProgressDialog.getContext())
                                    .setTitle(R.string.text_partially_failed)
                                    .setMessage(results)
                                    .setIcon(R.drawable.clear)
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show();
                        }

                        // recompute data
                        ((pmw_easy_apps) mProgressDialog.getOwnerActivity()).prepareView();

                        ((pmw_easy_apps) mProgressDialog.getOwnerActivity()).updateAllSourceInformation();
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        // The next expected package is the entry at index equal to the processed
                        // count: with 5 requests and 2 replies, index 2, the third request. The
                        // title follows the type of the reply just received; the try ignores any
                        // failure of the lookup.
                        mProgressDialog.setMessage(selectedAppList.get(processedAppList.size()).packageName);
                        if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP_SETTINGS)
                            mProgressDialog.setTitle(R.string.title_backup_settings);
                        else
                            mProgressDialog.setTitle(R.string.title_backup_apps);
                    } catch (Exception ex2) {
                    }
                }
            }
        }
    };

    /**
     * Receives the output of the shared_prefs comparison started during the scan, with the
     * ApplicationInfo in message.obj. It needs exactly two lines that parse as longs; when the
     * first exceeds the second (for example 5 against 3), the app joins a settings list and its
     * counter and buttons are updated at once. Any other output, or a parse failure, leaves
     * everything unchanged.
     */
    private Handler CommandSettingsCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (!isFinishing()) {
                Bundle data = message.getData();
                ArrayList<String> output = data.getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
                ApplicationInfo ai = (ApplicationInfo) message.obj;

                if (output != null && output.size() == 2 && ai != null) {
                    try {
                        long max = Long.parseLong(output.get(0));
                        long backup = Long.parseLong(output.get(1));
                        if (max > backup) {
                            TextView tv;
                            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                // System apps count only with root and are not added twice when
                                // they already need a full update.
                                if (!pmw_command_runner.root_available || needUpdateSysAIs.contains(ai)) return;
                                settingsSysAIs.add(ai);
                                tv = (TextView) findViewById(R.id.text_sys_app_to_backup_count);
                                tv.setText(String.valueOf(needUpdateSysAIs.size()) + " ("
                                        + String.valueOf(settingsSysAIs.size()) + ")");
                                b_update_backup.setEnabled(true);
                            } else {
                                // A user app already selected for a full backup is not listed
                                // again for settings; both backup buttons are enabled because both
                                // send the settings lists.
                                if (selectedAIs.contains(ai)) return;
                                settingsAIs.add(ai);
                                tv = (TextView) findViewById(R.id.text_app_to_backup_count);
                                tv.setText(String.valueOf(selectedAIs.size()) + " ("
                                        + String.valueOf(settingsAIs.size()) + ")");
                                b_backup_sel.setEnabled(true);
                                b_update_backup.setEnabled(true);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    };

    /**
     * Wraps the argument in single quotes and turns each inner quote into '\'' (close, escaped
     * quote, reopen), so a.b'c becomes 'a.b'\''c' and reaches the shell as one word.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Returns as soon as the task is queued; the scan runs in doInBackground. publishProgress(1)
     * follows the installed-apps pass and triggers updateBackupInfo, and publishProgress(2)
     * follows the backup-folder pass and triggers updateRestoreInfo. The settings checks started
     * in the first pass may still reply after both.
     */
    private synchronized void updateAllSourceInformation() {
        // reset variables
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Every list is emptied first, so a rescan rebuilds them from scratch instead of
                // adding to old results.
                allSysAIs.clear();
                allSysAPKs.clear();
                allAIs.clear();
                allAPKs.clear();
                needUpdateSysAIs.clear();
                needUpdateAIs.clear();
                settingsSysAIs.clear();
                settingsAIs.clear();
                selectedAIs.clear();
                selectedSysAPKs.clear();
                selectedAPKs.clear();
                selectedDestinations.clear();

                PackageManager pm = getPackageManager();
                // A fresh cache per scan; CommandBackupHandler later writes completed backups into
                // this instance.
                ppc = new pmw_package_cache(pmw_easy_apps.this, pm);

                // load current apks
                List<ApplicationInfo> ais = pm.getInstalledApplications(0);
                int N = ais.size();
                final String backup_path = pmw_settings.getBackupLocation(pmw_easy_apps.this);

                for (int i = 0; i < N; i++) {
                    ApplicationInfo ai = ais.get(i);
                    PackageInfo pi, curPI;
                    int backup_version;

                    // The same isSystem test decides both the list an app is counted in and how it
                    // is classified below.
                    boolean isSystem = pmw_app_manager.isSystem(ai);

                    // add to list
                    if (isSystem)
                        allSysAIs.add(ai);
                    else
                        allAIs.add(ai);

                    // check if there is a backup for the apk
                    try {
                        // Throws if the package is no longer installed; the catch below then skips
                        // its classification, although the app was already counted.
                        curPI = pm.getPackageInfo(ai.packageName, 0);
                        pi = null;
                        backup_version = 0;
                        // The cached version code comes first; a missing entry or a code of -1
                        // leaves backup_version at 0.
                        pmw_backup_data pbd = ppc.getBackupData(ai.packageName);
                        if (pbd != null && pbd.code != -1) {
                            backup_version = pbd.code;
                        }
                        // Without a cached code, the version is read from the archive at
                        // <backup>/<pkg>/<pkg>.apk, for example
                        // <backup>/com.example/com.example.apk.
                        if (backup_version == 0) {
                            // see if there is a backup
                            String apk_path = backup_path + "/" + ai.packageName + "/" + ai.packageName
                                    + ".apk";
                            if (new File(apk_path).exists())
                                pi = pm.getPackageArchiveInfo(apk_path, 0);
                            if (pi != null && pi.applicationInfo != null)
                                backup_version = pi.versionCode;
                        }
                        // A backup of version 10 against installed 12 needs an update; a backup of
                        // 12 or higher only gets a settings check. With no backup found, user apps
                        // are selected and system apps are left out.
                        if (backup_version != 0) {
                            if (backup_version < curPI.versionCode) {
                                // add to packages that need update
                                if (isSystem)
                                    needUpdateSysAIs.add(ai);
                                else {
                                    needUpdateAIs.add(ai);
                                    selectedAIs.add(ai);
                                }
                            } else {

                                // This app's own package is excluded from the settings check.
                                if (!ai.packageName.equals(getPackageName())) {
                                    // check if app settings were modified since last backup
                                    String lastModCmd = pmw_command_runner.installCmdFile(pmw_easy_apps.this, "lastmod");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(lastModCmd + " ");
                                    sb.append(shellQuote("/data/data/" + ai.packageName + "/shared_prefs") + " ");
                                    sb.append(shellQuote(backup_path + "/" + ai.packageName
                                            + "/" + ai.packageName + "/shared_prefs"));
                                    // Runs asynchronously; the reply goes to
                                    // CommandSettingsCheckHandler with ai attached, which is how
                                    // that handler knows which app the output belongs to.
                                    new pmw_command_runner(sb.toString(), CommandSettingsCheckHandler, true, ai, true, true);
                                }
                            }
                        } else if (!isSystem) {
                            // package needs backup
                            selectedAIs.add(ai);
                        }
                    } catch (Exception ex) {
                    }
                }

                // The installed-app lists are complete here, so the backup counters can be shown
                // before the slower folder pass.
                publishProgress(1);

                long newestBackupDate = 0;
                // find all backups in default folder
                String[] apks = new File(backup_path).list();
                if (apks != null) {
                    for (String apk_name : apks) {
                        // check if apk exists
                        PackageInfo pi = pm.getPackageArchiveInfo(backup_path + "/" + apk_name + "/" + apk_name + ".apk", 0);
                        // Only folders holding a readable <name>/<name>.apk whose package name
                        // equals the folder name count as backups.
                        if (pi == null || pi.applicationInfo == null || !apk_name.equals(pi.packageName))
                            continue;
                        // The folder's own modification time is what feeds the last-backup date.
                        long lastModified = new File(backup_path + "/" + apk_name).lastModified();
                        if (lastModified > newestBackupDate)
                            newestBackupDate = lastModified;

                        // get destination from info.txt
                        boolean isSystem;
                        String destination = null;
                        try {
                            // The second line of info.txt is taken as the restore destination; if
                            // the read fails, destination stays null and the backup counts as a
                            // user app.
                            BufferedReader br = new BufferedReader(new FileReader(backup_path + "/" + apk_name + "/"
                                    + "info.txt"), 128);
                            br.readLine(); // skip first line
                            destination = br.readLine();
                            br.close();
                        } catch (Exception ex) {
                            Log.e("process_monitor_widget", "Failed to read package label!");
                        }
                        // Only a destination starting with SYSTEM_APP_FOLDER marks a system
                        // backup.
                        isSystem = destination != null && destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER);

                        // add to list
                        if (isSystem)
                            allSysAPKs.add(apk_name);
                        else
                            allAPKs.add(apk_name);

                        // check if we have version info
                        try {
                            PackageInfo current_pi = pm.getPackageInfo(apk_name, 0);
                            // Installed version 8 against backup 9 marks the backup for restore;
                            // an equal or newer install is left alone.
                            if (current_pi.versionCode < pi.versionCode) {
                                // add to packages that need restore
                                if (isSystem)
                                    selectedSysAPKs.add(apk_name);
                                else {
                                    selectedAPKs.add(apk_name);
                                    // Added together with the name, even when null, so the two
                                    // lists stay index-aligned.
                                    selectedDestinations.add(destination);
                                }
                            }
                        } catch (Exception ex) {
                            // package needs restore
                            if (isSystem)
                                selectedSysAPKs.add(apk_name);
                            else {
                                selectedAPKs.add(apk_name);
                                selectedDestinations.add(destination);
                            }
                        }
                    }
                }
                // Written only after the whole folder pass; updateRestoreInfo reads it at step 2.
                lastBackup = newestBackupDate;

                publishProgress(2);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The value tells which phase has finished: 1 for installed apps, 2 for backups.
                switch (values[0]) {
                    case 1:
                        updateBackupInfo();
                        break;

                    case 2:
                        updateRestoreInfo();
                        break;
                }
            }
        }.execute();
    }
}
