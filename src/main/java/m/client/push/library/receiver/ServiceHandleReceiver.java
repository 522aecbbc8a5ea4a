/*
 * Reacts to broadcasts that start, reconnect, stop or reallocate the push connection run by
 * UPNSJobService, and keeps a recurring "UPNS" job scheduled through Firebase JobDispatcher so
 * that service is woken periodically. The stored UPNS_STOP flag is the shared state between
 * broadcasts: stop paths set it to true, start paths set it to false, and the boot, screen and
 * reconnect paths return early while it is true. The dispatcher lives in a static field so a later
 * broadcast can cancel jobs scheduled by an earlier one. Every stop nulls that field, and the
 * reconnect path does nothing while it is null.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.PushSettings;

import mqtt.ServiceStopException;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import m.client.push.library.service.UPNSJobService;

import app.push3.PushManager;

import app.common.DebugLog;
import app.common.PushConfig;
import app.common.PushConstants;
import app.common.PushLog;

public class ServiceHandleReceiver extends BroadcastReceiver {

    /**
     * Static so that a dispatcher created while handling one broadcast is still seen by later
     * ones; it is null until a start or stop path creates it, and it is reset to null after every
     * stop.
     */
    private static FirebaseJobDispatcher jobDispatcher;

    public ServiceHandleReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushConfig info = PushManager.getInstance().getPushConfigInfo(context);
        // Read once before any branch runs, so the write to UPNS_STOP in the fallback branch below
        // does not change the early returns taken later in this same call.
        boolean isUpnsStop = PushSettings.getBoolFromStorage("UPNS_STOP", context, false);
        PushLog.v(intent.getStringExtra("LOCAL_BROADCAST"));
        try {
            PushLog.i(intent.getAction());
        } catch(Exception e) {}
        // Taken when there is no config, no push type, or the type is "GCM". UPNS_STOP is set to
        // true here and only a stop action is handled inside; every other action falls through to
        // the checks below.
        if(info == null || TextUtils.isEmpty(info.getPushType()) || info.getPushType().equals("GCM")) {
            try {
                PushLog.i((info == null)? "info null" : "info : not null");
                PushSettings.setBoolToStorage("UPNS_STOP", true, context);
                PushLog.i(info.getPushType());
            } catch(Exception e) {}
            if(intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
                PushLog.i("[ServiceHandleReceiver] Stop Intent received!");

                try { UPNSJobService.stop(); } catch(ServiceStopException e) { e.printStackTrace(); }

                if(jobDispatcher == null) {
                    PushLog.e("stop");
                    // A dispatcher is built when the static field is empty, so the cancel below
                    // still runs even if nothing set the field earlier.
                    jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                }
                // Cancels every job known to this dispatcher, not only the "UPNS" tag.
                jobDispatcher.cancelAll();
                jobDispatcher = null;
                PushSettings.setBoolToStorage("UPNS_STOP", true, context);
                return;
            }
        }

        String version = PushConstants.PUSH_LIBRARY_RELEASE_VERSION;

        // Restart interval in seconds, taken from the config; a null config or a non-numeric value
        // falls back to PushConstants.KEEP_ALIVE_INTERVAL.
        int interval_time;
        try {
            interval_time = Integer.parseInt(info.getUpnsRestartInterval());
        } catch(Exception e) {
            interval_time = PushConstants.KEEP_ALIVE_INTERVAL;
        }

        // The job may run at any point between interval_time and interval_time + 60 seconds; for
        // example, an interval of 300 gives a window of 300 to 360 seconds.
        int intExecutionWindow = 60;
        int maxWindow = interval_time + intExecutionWindow;
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            DebugLog.i("ServiceHandleReceiver", "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");
            // After a boot or an app update, nothing restarts if the service had been stopped.
            if(isUpnsStop) return;
            UPNSJobService.getInstance().actionStart(context, intent);


            // Earlier jobs are cancelled before the new one is scheduled. The job recurs, survives
            // reboots, backs off exponentially on retry, and runs only while the device is both on
            // a network and charging.
            if(jobDispatcher != null) jobDispatcher.cancelAll();
            else jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

            Bundle bundle = new Bundle();
            // The boot path attaches this extra for UPNSJobService; the start path below schedules
            // the same job without extras.
            bundle.putString("ACTION", ".START_PUSHSERVICE");
            Job job = jobDispatcher
                    .newJobBuilder()
                    .setTag("UPNS")
                    .setRecurring(true)
                    .setService(UPNSJobService.class)
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(interval_time, maxWindow))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK, Constraint.DEVICE_CHARGING)
                    .setExtras(bundle)
                    .build();
            // mustSchedule throws if scheduling fails, and that happens before UPNS_STOP is
            // cleared.
            jobDispatcher.mustSchedule(job);
            PushSettings.setBoolToStorage("UPNS_STOP", false, context);
            PushLog.i("restart interval : " + interval_time);
            PushLog.i("max restart interval : " + maxWindow);

        }
        else if(intent.getAction().equals(context.getPackageName() + ".START_PUSHSERVICE")) {
            // Unlike the boot path, a start action ignores UPNS_STOP; it reconnects at once,
            // reschedules the job, and then clears the flag.
            UPNSJobService.getInstance().actionReconnect(context);

            if(jobDispatcher != null) jobDispatcher.cancelAll();
            else jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

            Job.Builder jobBuilder = jobDispatcher
                    .newJobBuilder()
                    .setTag("UPNS")
                    .setRecurring(true)
                    .setLifetime(Lifetime.FOREVER)
                    .setService(UPNSJobService.class)
                    .setTrigger(Trigger.executionWindow(interval_time, maxWindow))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK, Constraint.DEVICE_CHARGING);
            jobDispatcher.mustSchedule(jobBuilder.build());
            PushLog.i("restart interval : " + interval_time);
            PushLog.i("max restart interval : " + maxWindow);

            PushSettings.setBoolToStorage("UPNS_STOP", false, context);

        }
        else if(intent.getAction().equals("android.intent.action.SCREEN_ON") || intent.getAction().equals("android.intent.action.SCREEN_OFF") || intent.getAction().equals("android.intent.action.USER_PRESENT")) {

            // Screen and unlock events only reconnect; they never reschedule the job.
            if(isUpnsStop) {
                PushLog.e("service stop");
                return;
            }
            Bundle extras = new Bundle();
            extras.putString("ACTION", ".RESTART_PUSHSERVICE");
            UPNSJobService.getInstance().actionReconnect(context);
            return;
        }
        else if(intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
            PushLog.i("[ServiceHandleReceiver] Stop Intent received!");

            try { UPNSJobService.stop(); PushLog.i("UPNSJobSerive stop");} catch(ServiceStopException e) { e.printStackTrace(); }

            // Same stop sequence as in the fallback branch above: stop the service, cancel all
            // jobs, drop the dispatcher and set UPNS_STOP.
            if(jobDispatcher == null) {
                PushLog.e("stop");
                jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            }
            jobDispatcher.cancelAll();
            jobDispatcher = null;
            PushLog.i(".STOP_PUSHSERVICE");
            PushSettings.setBoolToStorage("UPNS_STOP", true, context);
            PushLog.i("UPNSJobSerive stop");
            return;
        }
        else if(intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {
            PushLog.i("[ServiceHandleReceiver] Reconnect Intent received!");
            // A null dispatcher means nothing has been scheduled since the last stop or since the
            // process started, so reconnect requests are ignored.
            if(jobDispatcher == null) return;

            if(isUpnsStop) {
                PushLog.v("upns_stop");
                return;
            }
            Bundle extras = intent.getExtras();
            String type = extras.getString("ACTION");
            if(TextUtils.isEmpty(type)) return;
            DebugLog.i("ServiceHandleReceiver", "[extra] " + type);
            // ".RESTART_PUSHSERVICE" reconnects and ".REALLOCATE_PUSHSERVICE" reallocates;
            // ".KEEPALIVE_PUSHSERVICE" and any other value do nothing.
            if(type.equals(".RESTART_PUSHSERVICE")) {
                UPNSJobService.getInstance().actionReconnect(context);
            }
            else if(type.equals(".KEEPALIVE_PUSHSERVICE")) {
                return;
            }
            else if(type.equals(".REALLOCATE_PUSHSERVICE")) {
                UPNSJobService.getInstance().actionReallocate(context);
                return;
            }
        }
    }
}
