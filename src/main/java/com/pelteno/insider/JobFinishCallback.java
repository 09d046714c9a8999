package com.pelteno.insider;

import android.app.job.JobParameters;

/**
 * Connects a session send to the job's lifecycle. The job finishes when the send completes,
 * fails or is cancelled.
 */
class JobFinishCallback implements SessionCallback {
    final SessionPayloadJobService service;
    final JobParameters params;

    JobFinishCallback(SessionPayloadJobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void onStart() {
        // Do nothing.
    }

    @Override
    public void onComplete() {
        service.finishJob(params);
    }

    @Override
    public void onError() {
        service.finishJob(params);
    }

    @Override
    public void onCancel() {
        service.finishJob(params);
    }
}
