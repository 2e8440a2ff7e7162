/*
 * Handles scheduled jobs. Job id 380 only records in shared preferences that the job fired. Any
 * other id asks the card database to update the state of the card whose confName came in the job
 * extras. Both paths finish on the calling thread.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import app.auth.AppSettings;
import app.auth.VcardDatabase;

public class VisitorHandlerJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParams) {
        if (jobParams.getJobId() == 380) {
            SharedPreferences.Editor editor = getSharedPreferences(AppSettings.PREFS_NAME, 0).edit();
            editor.putBoolean(AppSettings.KEY_JOB_TRIGGERED, true);
            editor.apply();
        } else {
            String string = jobParams.getExtras().getString("confName");
            VcardDatabase database = VcardDatabase.getInstance(this);
            if (database != null) {
                database.markCardState(string);
            }
        }
        // Returning false tells the system the work is already done, so no jobFinished call
        // follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
