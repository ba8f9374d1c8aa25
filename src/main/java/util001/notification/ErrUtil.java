/*
 * Holds process-wide switches for error reporting and notifications in public static fields, plus
 * helpers that answer questions from them. setOption reads an optional CustomOption class by
 * reflection: it first checks that each declared field is a static int with a known name, copies
 * the values into a map, applies the preset chosen by optMode, then lets each present field
 * override its preset. isAppStatus and isNotification ask ActivityManager and NotificationManager
 * about the current app, and the callGet methods invoke static methods on an optional
 * ErrReportCustom class, returning an empty string on failure. setOption does nothing below API
 * 21, so the field defaults stay in force there.
 */
package util001.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ErrUtil {

    /**
     * These int switches may be overwritten by setOption; isOptionEnable counts only the value 1
     * as on.
     */
    public static int addErrLog = 0;
    public static int useCustomToast = 0;

    public static int useToast = 0;
    public static int useBackGroundNotif = 1;
    public static int useDirectNotif = 0;
    public static int useOldFinMethodsPartly = 0;

    /**
     * The three values isAppStatus can return.
     */
    public final static int APPSTATUS_DEFAULT = 0;
    public final static int APPSTATUS_FOREGROUND = 1;
    public final static int APPSTATUS_BACKGROUND = 2;

    public final static int DIRECT_NOTIFY_WAIT = 2000;
    public static final int ERRLOG_STRINGLIMIT = 100;

    public static final int MINAARSUPPORTAPI = Build.VERSION_CODES.LOLLIPOP;
    /**
     * Starts at API 21 and can be changed through setOption.
     */
    public static int minApiNotif = MINAARSUPPORTAPI;
    /**
     * A value of 0 makes isApiAtLeast return false, so these checks stay off until a preset or
     * option sets an API level.
     */
    public static int minApiNewFinMethods = 0;
    public static int minApiNewNotif = 0;

    /**
     * Class and method names resolved by reflection at run time; when they are absent, the lookups
     * fail quietly.
     */
    public static final String configClass = "util001.notification.CustomOption";
    public static final String getDataClass = "util001.notification.ErrReportCustom";
    public static final String getCustomToastMessage = "getCustomToastMessage";
    public static final String getErrLogString = "getErrLogString";
    public static final boolean NOTIFICATION_INVALID = false;
    public static final boolean NOTIFICATION_VALID = true;
    /**
     * Preset number read from CustomOption and applied by applyOptMode before the other options.
     */
    public static int optMode = 0;

    public static boolean isErrorReportInit(int errorReportInitApi)
    {
        return isApiAtLeast(errorReportInitApi);
    }

    //期待される戻り値　APPSTATUS_DEFAULT, APPSTATUS_FOREGROUND, APPSTATUS_BACKGROUND.
    public static int isAppStatus()
    {
        ActivityManager.RunningAppProcessInfo appProcess = null;
        boolean isForeGround = false;
        int status = APPSTATUS_DEFAULT;

        // Returns APPSTATUS_DEFAULT when there is no context or no matching process, so callers
        // must handle three outcomes.
        Context context = ErrReport.getApplicationContext();
        if (context != null) {
            appProcess = findAppProcess(context);    //失敗したらnullが帰る.
            if (appProcess != null){
                isForeGround = (appProcess.importance ==
                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                if (isForeGround == true) status = APPSTATUS_FOREGROUND;
                else status = APPSTATUS_BACKGROUND;
            }
        }

        return status;
    }

    /**
     * Matches a process whose name equals the package name, which is the app's default process
     * name; null if none matches.
     */
    private static ActivityManager.RunningAppProcessInfo findAppProcess(Context context)
    {
        ActivityManager am = getActivityManager(context);

        for ( ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            //pkg が packageNameに一致するかをチェック
            if(process.processName.equals(context.getPackageName())) {
                return process;
            }
        }

        return null;
    }

    private static ActivityManager getActivityManager(Context context) {
        //Contextインスタンスを指定して、SystemServiceのActivityManagerのインスタンスを取得
        return (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static boolean isNotification()
    {
        Context context;
        NotificationManager notificationManager;
        // Starts as enabled, so below API 24, or when the context or manager is missing,
        // notifications are reported as enabled.
        boolean enabled = NOTIFICATION_VALID;

        //24以上のみNotificationManager.areNotificationsEnabled()で判定する.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            context = ErrReport.getApplicationContext();
            if (context != null) {
                notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    enabled = notificationManager.areNotificationsEnabled();
                }
            }
        }

        return enabled;
    }

    // optModeに応じて各オプションの値を設定する. 未知のoptModeならfalse.
    private static boolean applyOptMode()
    {
        boolean ret = true;

        // Example: optMode 1 sets both minimum APIs to TIRAMISU, turns useBackGroundNotif off and
        // useToast on.
        switch (optMode)
        {
            case 101:
                minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
                useOldFinMethodsPartly = 2;
                break;
            case 102:
                minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
                minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
                useOldFinMethodsPartly = 1;
                useBackGroundNotif = 0;
                break;
            // Mode 0 changes nothing but still returns true, so the explicit option fields are
            // applied afterwards.
            case 0:
            return ret;
            case 1:
                minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
                minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
                useBackGroundNotif = 0;
                useToast = 1;
                break;
            case 2:
                minApiNewNotif = Build.VERSION_CODES.TIRAMISU;
                minApiNewFinMethods = Build.VERSION_CODES.TIRAMISU;
                useBackGroundNotif = 0;
                useDirectNotif = 1;
                break;
            // An unknown mode such as 5 returns false, which makes setOption skip every other
            // option while optMode keeps the value 5.
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Copies every declared field's static value into the map under its field name; an int field
     * is stored as a boxed Integer.
     */
    private static boolean collectOptionFields(HashMap tempMap)
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return false;
        }

        //準備.
        Class optionClass = null;
        try
        {
            optionClass = Class.forName(configClass);
        }
        catch (ClassNotFoundException e)
        {
        }
        if (optionClass == null)
        {
            return false;
        }
        Field[] fields = optionClass.getDeclaredFields();

        try
        {
            String name;
            for (Field field : fields)
            {
                name = field.getName();
                // field.get(null) throws NullPointerException for an instance field and
                // IllegalAccessException for an inaccessible one, and either makes the whole read
                // fail.
                tempMap.put(name, field.get(null));
            }
        }
        catch (IllegalAccessException e)
        {
            ret = false;
        }
        catch (NullPointerException e)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Checks each declared field of CustomOption against the map keys; a field the map lacks fails
     * the check, while map keys with no field are allowed and stay null.
     */
    private static boolean hasAllOptionFields(HashMap tempMap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return false;
        }

        //準備.
        Class optionClass = null;
        try {
            optionClass = Class.forName(configClass);
        } catch (ClassNotFoundException e) {
        }
        if (optionClass == null) {
            return false;
        }
        Field[] fields = optionClass.getDeclaredFields();
        for (Field field : fields) {
            Object value;
            boolean hasKey;
            try {
                //全フィールドがint型で、既知の名前かつ値を持つことを確認する.
                Class type = field.getType();
                String name = field.getName();
                value = field.get(null);
                // Only the primitive int type passes, so an Integer or long field rejects the
                // whole class.
                if (!type.getName().equals("int")) {
                    return false;
                }
                hasKey = tempMap.containsKey(name);
            } catch (IllegalAccessException e) {
                return false;
            } catch (NullPointerException e) {
                return false;
            }
            if (!hasKey) {
                return false;
            }
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNewNotification(int minApi)
    {
        return isApiAtLeast(minApi);
    }

    public static boolean isNewFinishMethods(int minApi)
    {
        return isApiAtLeast(minApi);
    }

    //引数のAPIレベル以上で動作しているか判定(0は常にfalse).
    private static boolean isApiAtLeast(int minApi)
    {
        if (minApi == 0) return false;
        // Example: minApi 33 on a device at API 34 gives true, and on API 31 gives false.
        return Build.VERSION.SDK_INT >= minApi;
    }

    //取得できなかった場合は空文字が返る.
    public static String callGetCustomToastMessage()
    {
        String toastStr = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                // Looks up a public static no-argument method and invokes it with a null receiver.
                Class reportClass = Class.forName(getDataClass);
                Method m = reportClass.getMethod(getCustomToastMessage);
                toastStr = (String) m.invoke(null);
            }
            catch (ClassNotFoundException e) {}
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
        if (toastStr == null) {
            toastStr = "";
        }
        return toastStr;
    }

    //取得できなかった場合は空文字が返る.
    public static String callGetErrLogString()
    {
        String tempStr = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Class reportClass = Class.forName(getDataClass);
                Method m = reportClass.getMethod(getErrLogString);
                tempStr = (String) m.invoke(null);
            }
            catch (ClassNotFoundException e) {}
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
        if (tempStr == null) {
            tempStr = "";
        } else {
            //ERRLOG_STRINGLIMITを超える分は切り捨てる.
            if (tempStr.length() > ERRLOG_STRINGLIMIT)
            {
                // Example: a 150-character log is cut to its first 100 characters.
                tempStr = tempStr.substring(0, ERRLOG_STRINGLIMIT);
            }
        }
        return tempStr;
    }

    public static boolean isOptionEnable(int option)
    {
        // Only the value 1 gives true; 0, 2 or any other value gives false.
        boolean ret = false;
        if (option != 0)
        {
            if (option == 1)
            {
                ret = true;
            }
        }
        return ret;
    }

    // CustomOptionクラスのフィールドから各オプションを読み込んで設定する.
    public static void setOption()
    {
        // The keys list every option name CustomOption may declare; a value stays null when the
        // class lacks that field.
        HashMap tempMap = new HashMap<>();
        tempMap.put("optMode", null);
        tempMap.put("minApiNewNotif", null);
        tempMap.put("minApiNewFinMethods", null);
        tempMap.put("useOldFinMethodsPartly", null);
        tempMap.put("useBackGroundNotif", null);
        tempMap.put("useDirectNotif", null);
        tempMap.put("useToast", null);
        tempMap.put("minApiNotif", null);
        tempMap.put("addErrLog", null);
        tempMap.put("useCustomToast", null);

        // The field check runs before the copy, so a class with any unknown or non-int field
        // changes nothing.
        boolean hasAll = hasAllOptionFields(tempMap);
        if (hasAll && collectOptionFields(tempMap))
        {
            if (tempMap.get("optMode") != null) {
                optMode = (Integer) tempMap.get("optMode");
            }
            // Preset values come first and the class's own fields override them, e.g. optMode 1
            // with useToast 0 ends with useToast 0 and the other preset values kept.
            if (applyOptMode())
            {
                if (tempMap.get("minApiNewNotif") != null) {
                    minApiNewNotif = (Integer) tempMap.get("minApiNewNotif");
                }
                if (tempMap.get("minApiNewFinMethods") != null) {
                    minApiNewFinMethods = (Integer) tempMap.get("minApiNewFinMethods");
                }
                if (tempMap.get("useOldFinMethodsPartly") != null) {
                    useOldFinMethodsPartly = (Integer) tempMap.get("useOldFinMethodsPartly");
                }
                if (tempMap.get("useBackGroundNotif") != null) {
                    useBackGroundNotif = (Integer) tempMap.get("useBackGroundNotif");
                }
                if (tempMap.get("useDirectNotif") != null) {
                    useDirectNotif = (Integer) tempMap.get("useDirectNotif");
                }
                if (tempMap.get("useToast") != null) {
                    useToast = (Integer) tempMap.get("useToast");
                }
                if (tempMap.get("minApiNotif") != null) {
                    minApiNotif = (Integer) tempMap.get("minApiNotif");
                }
                if (tempMap.get("addErrLog") != null) {
                    addErrLog = (Integer) tempMap.get("addErrLog");
                }
                if (tempMap.get("useCustomToast") != null) {
                    useCustomToast = (Integer) tempMap.get("useCustomToast");
                }
            }
        }
    }
}
