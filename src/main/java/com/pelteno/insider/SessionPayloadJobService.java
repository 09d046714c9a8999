/*
 * A JobService that sends a session payload stored in the SDK preferences. scheduleJob builds a
 * one-off job with a random id and a delay window and hands it to JobScheduler. When the job runs,
 * onStartJob reads the payload on a new thread, deletes the stored copy, and either passes the
 * parsed JSON to SessionSender with a JobFinishCallback or finishes the job at once. Returning
 * true keeps the job open until finishJob calls jobFinished.
 */
package com.pelteno.insider;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Random;

import org.json.JSONObject;

public class SessionPayloadJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // JobService callbacks run on the main thread, so the preference commit, parsing and
            // send start are moved to a separate thread.
            new Thread(() -> {
                try {
                    Context context = getApplicationContext();
                    SharedPreferences pref = PreferenceProvider.getInstance()
                            .getPreferences(context, PreferenceName.INSIDER.getValue());
                    // Restores the stored debug flag so logging in this run follows the saved
                    // setting.
                    SdkConfig.debugMode = pref.getBoolean(PreferenceKey.DEBUG_MODE.getValue(), false);
                    String prefKey = PreferenceKey.STORED_LATEST_SESSION_DATA.getValue();
                    String storedSessionPayload = pref.getString(prefKey, null);

                    // A frozen SDK stops the job only when nothing is stored; a stored payload is
                    // still sent while frozen.
                    if ((storedSessionPayload == null || storedSessionPayload.isEmpty())
                        && Insider.Instance.isSdkFrozen()) {
                        EventLogger.log(
                                LogEvent.sessionPayloadServiceIsStopped,
                                Log.INFO,
                                "SDK is disabled and no stored data"
                        );
                        finishJob(params);
                        return;
                    }

                    // The payload is removed with a synchronous commit before parsing and sending,
                    // so a later run cannot send it again; this code does not write it back if
                    // parsing or sending fails.
                    pref.edit().remove(prefKey).commit();

                    JSONObject storedSessionData = null;
                    if (storedSessionPayload != null && !storedSessionPayload.isEmpty()) {
                        try {
                            storedSessionData = new JSONObject(storedSessionPayload);
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                    }

                    // Unparseable or empty JSON is treated as nothing to send, and the job
                    // finishes at once.
                    if (storedSessionData != null && storedSessionData.length() > 0) {
                        EventLogger.log(
                                LogEvent.sessionPayloadServiceIsRunning,
                                Log.INFO
                        );

                        EventLogger.logJson(
                                LogEvent.sessionStopRequest,
                                Log.INFO,
                                storedSessionData
                        );

                        // JobFinishCallback finishes the job once the send completes, fails or
                        // is cancelled.
                        new SessionSender(context).send(
                                storedSessionData,
                                new JobFinishCallback(this, params)
                        );
                    } else {
                        EventLogger.log(
                                LogEvent.sessionPayloadServiceIsRunningButNotFoundStoredData,
                                Log.INFO
                        );
                        finishJob(params);
                    }
                } catch (Exception e) {
                    finishJob(params);
                    Insider.Instance.putException(e);
                }
            }).start();
        } catch (Exception e) {
            finishJob(params);
            Insider.Instance.putException(e);
        }
        // True tells the system work continues on the background thread, which must end with
        // finishJob on every path.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule the job when it is stopped early.
        return false;
    }

    /**
     * Creates a JobInfo builder with default settings.
     */
    private static JobInfo.Builder createJobBuilder(Context context, long delaySeconds) {
        try {
            // nextInt(9000000) returns 0 to 8,999,999, so ids fall in 1,000,000 to 9,999,999. A
            // fresh id for each call means JobScheduler adds a job rather than replacing a pending
            // one.
            int jobId = new Random().nextInt(9000000) + 1000000;

            ComponentName componentName = new ComponentName(
                    context,
                    SessionPayloadJobService.class
            );

            // For example, delaySeconds 10 gives a minimum latency of 10,000 ms and a deadline of
            // 15,000 ms, after which the job runs even if no network is available.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                    .setMinimumLatency(delaySeconds * 1000)
                    .setOverrideDeadline((delaySeconds + 5) * 1000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            // setRequiresBatteryNotLow exists only from API 26, so it is guarded by the SDK check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(false);
            }

            return builder;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // Null signals a builder failure, which scheduleJob checks before scheduling.
        return null;
    }

    /**
     * Called from the job thread and by JobFinishCallback; false means the finished job is not
     * rescheduled.
     */
    final void finishJob(JobParameters params) {
        try {
            jobFinished(params, false);
            EventLogger.log(LogEvent.sessionPayloadServiceIsStopped, Log.INFO);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Schedules the session payload JobService.
     */
    static void scheduleJob(Context context, long delaySeconds) {
        try {
            JobInfo.Builder builder = createJobBuilder(context, delaySeconds);
            if (builder != null) {
                JobScheduler scheduler = (JobScheduler) context
                        .getSystemService(JOB_SCHEDULER_SERVICE);
                scheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
