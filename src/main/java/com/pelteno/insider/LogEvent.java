/*
 * Names of logged SDK steps; EventLogger prints each constant's name exactly as written, so
 * renaming one changes the log text.
 */
package com.pelteno.insider;

enum LogEvent {
    sessionStopRequest,
    sessionPayloadWorkerScheduled,
    sessionPayloadWorkerStarted,
    sessionPayloadWorkerSendingData,
    sessionPayloadWorkerNothingToSend,
    sessionPayloadWorkerStopped,
    sessionPayloadServiceIsRunning,
    sessionPayloadServiceIsRunningButNotFoundStoredData,
    sessionPayloadServiceIsStopped,
    appCardsGetCampaigns,
    appCardsGetCampaignsResponse,
    appCardsMarkAsRead,
    appCardsMarkAsReadResponse,
    appCardsMarkAsUnRead,
    appCardsMarkAsUnReadResponse,
    appCardsDelete,
    appCardsDeleteResponse
}
