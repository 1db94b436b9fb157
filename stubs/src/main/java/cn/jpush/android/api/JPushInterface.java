// Stand-in for the JPush push service client: no push server here; it keeps the alias, the push
// on/off state and the push hours it is given, which the host can read.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static boolean initialized;
    public static boolean stopped;
    public static String alias;
    public static Set<Integer> pushDays;
    public static int pushStartHour;
    public static int pushEndHour;

    public static void init(Context context) {
        initialized = true;
    }

    public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
        pushDays = days;
        pushStartHour = startHour;
        pushEndHour = endHour;
    }

    /**
     * newTags is ignored in this stub, while JPush registers tags alongside the alias.
     */
    public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
        alias = newAlias;
    }

    public static void activityStarted(Activity activity) {
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }
}
