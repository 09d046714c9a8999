/*
 * Tests that the session payload stored when the UI is hidden reaches the session stop path, and
 * is then removed, through either a JobScheduler job service or a WorkManager worker. Tests run in
 * name order in one process: first against a frozen SDK before any init, then with WorkManager
 * uninitialised so a JobScheduler job is scheduled, and last after WorkManager is set up for
 * testing. The job runs as JobScheduler would, and the test waits for the shadow's finished flag;
 * the worker's doWork is called directly.
 */
package com.pelteno.insider;

import static com.pelteno.insider.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentCallbacks2;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Insider and WorkManager are one per process, and each test class runs in a process of its own:
 * the frozen SDK is seen first, then the job without WorkManager, then the worker.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionPayloadTest {
    private Application application;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(TestSupport.data());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the job as JobScheduler does and returns the service once it finished the job. */
    private SessionPayloadJobService runJob(int jobId) throws Exception {
        // The parameters carry only the job id, the one value the test varies.
        final SessionPayloadJobService service = Robolectric.setupService(SessionPayloadJobService.class);
        final JobParameters params = new JobParameters(null, null, jobId, null, null, null, 0,
                false, false, false, null, null, null);
        // onStartJob returning true means the work goes on asynchronously, so the test polls for
        // jobFinished.
        assertTrue(service.onStartJob(params));
        await(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    private ListenableWorker.Result runWorker() {
        // Calls doWork directly, with no WorkManager scheduling, so it works even before
        // WorkManager is initialised.
        return TestWorkerBuilder.from(application, SessionPayloadWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
    }

    private void tagEventAndHideUi() throws Exception {
        Insider.Instance.init(application, "partner");
        Insider.Instance.tagEvent("purchase").addParameterWithInt("items", 2).build();
        // Hiding the UI ends the session, which stores the payload and schedules its send.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    private void assertPayloadSent() throws Exception {
        // The send is asynchronous, so this polls the server's received list.
        await(() -> server.getSessions().size() == 1);
        final JSONObject payload = server.getSessions().get(0);
        assertEquals("partner", payload.getString("partner_name"));
        assertEquals("purchase", payload.getJSONArray("events").getJSONObject(0).getString("event_name"));
        assertEquals(Insider.Instance.getCurrentUser().getUDID(), payload.getJSONObject("user").getString("udid"));
        // After a successful send, the stored payload must be cleared.
        assertNull(TestSupport.storedPayload(application));
    }

    @Test
    public void frozenUnparsableOrRefusedPayloadSendsNothing() throws Exception {
        // Sorted first, this test runs before any init. Both the job and the worker must finish,
        // and the worker must report success.
        assertTrue(Insider.Instance.isSdkFrozen());
        runJob(1);
        assertEquals(ListenableWorker.Result.success(), runWorker());

        final String key = PreferenceKey.STORED_LATEST_SESSION_DATA.getValue();
        // An unparsable stored payload is discarded by the job, and, when written again, by the
        // worker.
        TestSupport.preferences(application).edit().putString(key, "{not json").commit();
        runJob(2);
        assertNull(TestSupport.storedPayload(application));
        TestSupport.preferences(application).edit().putString(key, "{not json").commit();
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(TestSupport.storedPayload(application));

        // A send that the server refuses still finishes the job.
        TestSupport.preferences(application).edit().putString(key, "{\"events\":[]}").commit();
        // The send now goes to a path ApiServer answers with 404. The job must still finish, and
        // the next setUp resets baseUrl.
        SdkConfig.baseUrl += "/missing";
        runJob(3);

        // Gives any stray send time to arrive before checking that none did.
        Thread.sleep(200);
        assertTrue(server.getSessions().isEmpty());
    }

    @Test
    public void jobSchedulerSendsStoredPayload() throws Exception {
        // With WorkManager uninitialised, the session end falls back to JobScheduler.
        assertFalse(WorkManager.isInitialized());
        tagEventAndHideUi();

        final List<JobInfo> jobs = application.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // One pending job, allowed to start after 10 seconds and due within 15 seconds.
        assertEquals(10_000, jobs.get(0).getMinLatencyMillis());
        assertEquals(15_000, jobs.get(0).getMaxExecutionDelayMillis());

        runJob(jobs.get(0).getId());
        assertPayloadSent();
    }

    @Test
    public void workManagerSendsStoredPayload() throws Exception {
        // A synchronous executor makes the worker run as soon as its delay and constraints are
        // met.
        WorkManagerTestInitHelper.initializeTestWorkManager(application,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        tagEventAndHideUi();

        final List<WorkInfo> work = WorkManager.getInstance(application)
                .getWorkInfosForUniqueWork("__session_payload_worker").get();
        assertEquals(1, work.size());
        // Still waiting on its initial delay, so nothing has been sent yet.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(server.getSessions().isEmpty());

        final TestDriver driver = WorkManagerTestInitHelper.getTestDriver(application);
        // Meeting the delay and then the constraints lets the worker run and send the payload.
        driver.setInitialDelayMet(work.get(0).getId());
        driver.setAllConstraintsMet(work.get(0).getId());
        assertPayloadSent();
    }
}
