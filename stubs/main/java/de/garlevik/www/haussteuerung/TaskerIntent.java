package de.garlevik.www.haussteuerung;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for Tasker's TaskerIntent (outside code, from the Tasker app's helper class), written
 * from its caller in SocketServerThread only, not taken from Tasker. It builds the broadcast that
 * asks Tasker to run a task by name, and testStatus tells from the package manager whether Tasker
 * can be asked. The action, extra and permission names are this stand-in's own choice; the Tasker
 * app is not here, so a run answers NotInstalled unless a test installs a package named
 * TASKER_PACKAGE (with a receiver for ACTION_RUN_TASK when Tasker is to accept the call).
 */
public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";
    public static final String ACTION_RUN_TASK = TASKER_PACKAGE + ".action.RUN_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String PERMISSION_RUN_TASKS = TASKER_PACKAGE + ".permission.RUN_TASKS";

    public enum Status {
        NotInstalled,
        NoPermission,
        AccessBlocked,
        OK
    }

    public TaskerIntent(String taskName) {
        super(ACTION_RUN_TASK);
        setPackage(TASKER_PACKAGE);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    /**
     * NotInstalled without the Tasker package, NoPermission when this app does not hold
     * PERMISSION_RUN_TASKS, AccessBlocked when Tasker has no receiver for ACTION_RUN_TASK (that is
     * how the stand-in learns that Tasker does not accept external calls), otherwise OK.
     */
    public static Status testStatus(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(TASKER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Status.NotInstalled;
        }

        if (packageManager.checkPermission(PERMISSION_RUN_TASKS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return Status.NoPermission;
        }

        Intent intent = new Intent(ACTION_RUN_TASK);
        intent.setPackage(TASKER_PACKAGE);
        if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
            return Status.AccessBlocked;
        }

        return Status.OK;
    }
}
