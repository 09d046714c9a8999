/*
 * A WorkManager worker that sends the stored session payload. enqueue submits one shared request
 * under a fixed unique name with KEEP. When it runs, doWork reads the payload from preferences,
 * clears it, parses it and hands it to SessionSender. Each return in doWork reports success, so
 * WorkManager does not retry it.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionPayloadWorker extends Worker {

    /**
     * The worker runs only while a network connection is available.
     */
    private static final Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

    /**
     * Built once and reused by every enqueue. With KEEP, enqueuing while work under this name is
     * still pending or running leaves that work in place.
     */
    private static final OneTimeWorkRequest sessionWork =
            new OneTimeWorkRequest.Builder(SessionPayloadWorker.class)
                    .setConstraints(constraints)
                    .setInitialDelay(12, TimeUnit.SECONDS)
                    .build();

    public SessionPayloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        EventLogger.log(LogEvent.sessionPayloadWorkerStarted, Log.INFO);

        Context context = getApplicationContext();
        SharedPreferences pref = PreferenceProvider.getInstance()
                .getPreferences(context, PreferenceName.INSIDER.getValue());
        SdkConfig.debugMode = pref.getBoolean(PreferenceKey.DEBUG_MODE.getValue(), false);
        String prefKey = PreferenceKey.STORED_LATEST_SESSION_DATA.getValue();
        String storedSessionPayload = pref.getString(prefKey, null);

        // The frozen check applies only when nothing is stored; a stored payload is sent even if
        // the SDK is frozen. An exception from the check is recorded and the run continues.
        if (storedSessionPayload == null || storedSessionPayload.isEmpty()) {
            try {
                if (Insider.Instance.isSdkFrozen()) {
                    EventLogger.log(
                            LogEvent.sessionPayloadWorkerStopped, Log.INFO,
                            "SDK is disabled and no stored data"
                    );
                    return ListenableWorker.Result.success();
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        }

        // The payload is cleared with a synchronous commit before parsing, so it is never sent
        // twice and is not restored after a failure.
        pref.edit().remove(prefKey).commit();

        JSONObject storedSessionData = null;
        if (storedSessionPayload != null && !storedSessionPayload.isEmpty()) {
            try {
                storedSessionData = new JSONObject(storedSessionPayload);
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
        }

        // A missing, unparseable or empty payload ends the run as success with nothing sent.
        if (storedSessionData == null || storedSessionData.length() == 0) {
            EventLogger.log(LogEvent.sessionPayloadWorkerNothingToSend, Log.INFO);
            EventLogger.log(LogEvent.sessionPayloadWorkerStopped, Log.INFO);
            return ListenableWorker.Result.success();
        }

        EventLogger.log(LogEvent.sessionPayloadWorkerSendingData, Log.INFO);

        EventLogger.logJson(
                LogEvent.sessionStopRequest,
                Log.INFO,
                storedSessionData
        );

        // Called without a callback; the worker reports success as soon as send returns, not when
        // the send finishes.
        new SessionSender(context).send(storedSessionData);

        EventLogger.log(LogEvent.sessionPayloadWorkerStopped, Log.INFO);
        return ListenableWorker.Result.success();
    }

    static void reset() {
    }

    static void enqueue(@Nullable Context context) {
        // A null context makes enqueue do nothing.
        if (context == null) {
            return;
        }
        try {
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                            "__session_payload_worker",
                            ExistingWorkPolicy.KEEP,
                            sessionWork
                    );
            EventLogger.log(LogEvent.sessionPayloadWorkerScheduled, Log.INFO);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
