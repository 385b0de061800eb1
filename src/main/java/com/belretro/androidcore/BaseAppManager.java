/*
 * Tracks the app's live activities on a static stack and finishes them on request. Every public
 * operation passes an opcode to the synchronized handleActivity, which adds, finishes, removes or
 * returns entries. BaseActivity pushes itself in onCreate and asks for its removal in onDestroy.
 * AppExit finishes everything, then ends the process.
 */
package com.belretro.androidcore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BaseAppManager {
    private static final int HANDLE_TYPE_ADD = 1;
    private static final int HANDLE_TYPE_FINISH_CURRENT = 2;
    private static final int HANDLE_TYPE_FINISH_ACTIVITY = 3;
    private static final int HANDLE_TYPE_FINISH_ACTIVITYCLASS = 4;
    private static final int HANDLE_TYPE_GET_CURRENT = 5;
    private static final int HANDLE_TYPE_FINISH_ALL = 6;

    /**
     * Static, so it is shared by all callers; the last element is the most recently added
     * activity, which currentActivity and finishActivity() treat as current.
     */
    private static Stack<Activity> activityStack = new Stack<Activity>();
    private static BaseAppManager instance = null;

    /**
     * 单一实例
     */
    public static BaseAppManager getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new BaseAppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {//将一个activity加入到Stack<Activity>中
        handleActivity(HANDLE_TYPE_ADD, activity, null);
    }

    /**
     * 获取当前Activity（堆栈中最后一个压入的）
     */
    public Activity currentActivity() {
        return handleActivity(HANDLE_TYPE_GET_CURRENT, null, null);
    }

    /**
     * 结束当前Activity（堆栈中最后一个压入的）
     */
    public void finishActivity() {
        handleActivity(HANDLE_TYPE_FINISH_CURRENT, null, null);
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        handleActivity(HANDLE_TYPE_FINISH_ACTIVITY, activity, null);
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivity(Class<?> cls) {
        handleActivity(HANDLE_TYPE_FINISH_ACTIVITYCLASS, null, cls);
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        handleActivity(HANDLE_TYPE_FINISH_ALL, null, null);
    }

    /**
     * Synchronizing on the single instance serializes every stack change; only
     * HANDLE_TYPE_GET_CURRENT returns an activity, and all other operations return null.
     */
    private synchronized Activity handleActivity(int handleType, Activity activity, Class<?> cls) {
        switch (handleType) {
            case HANDLE_TYPE_ADD:
                if (activityStack == null) {
                    activityStack = new Stack<Activity>();
                }
                activityStack.add(activity);
                break;
            case HANDLE_TYPE_FINISH_CURRENT:
                // There is no break here, so it falls through and the top activity, if any, is
                // finished and removed by the shared code below.
                activity = activityStack.isEmpty() ? null : activityStack.lastElement();
            case HANDLE_TYPE_FINISH_ACTIVITY:
                // An activity that is not on the stack is still finished, and the remove then does
                // nothing; a null activity, as when the stack is empty, is skipped.
                if (activity != null) {
                    activity.finish();
                    activityStack.remove(activity);
                }
                break;
            case HANDLE_TYPE_FINISH_ACTIVITYCLASS:
                // Matches are collected first and removed in a second loop, because removing from
                // the Stack while its fail-fast iterator runs would throw
                // ConcurrentModificationException. Only the exact runtime class matches, not
                // subclasses.
                List<Activity> activityRemoved = new ArrayList<Activity>();
                for (Activity activityTmp : activityStack) {
                    if (activityTmp.getClass().equals(cls)) {
                        activityTmp.finish();
                        activityRemoved.add(activityTmp);
                    }
                }
                for (Activity activityTmp : activityRemoved) {
                    activityStack.remove(activityTmp);
                }
                break;
            case HANDLE_TYPE_GET_CURRENT:
                // An empty stack yields null rather than an exception from lastElement.
                if (activityStack != null && activityStack.size() > 0) {
                    return activityStack.lastElement();
                }
                break;
            case HANDLE_TYPE_FINISH_ALL:
                // Null entries are skipped when finishing, and the stack is emptied afterwards in
                // one step.
                for (Activity activityTmp : activityStack) {
                    if (activityTmp != null) {
                        activityTmp.finish();
                    }
                }
                activityStack.clear();
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 退出应用程序
     */
    public void AppExit(Context context) {
        try {
            finishAllActivity();
            // Kills processes of this package and then exits the VM; any exception along the way
            // is caught and ignored.
            ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.restartPackage(context.getPackageName());
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
