/*
 * Finds and calls methods by name through reflection. The singleton keeps one instance per class
 * name and reuses it on later calls. getClass looks up a declared activity class by a
 * case-insensitive partial name. For web-native interfaces, invoke also hands the first two
 * constructor arguments, the activity and the web view, to the instance on each call.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import k4.Logger;

import m.client.android.library.core.control.WebNativeInterface;

public class ClassManager {
    private static volatile ClassManager instance = null;
    /**
     * A plain HashMap from fully qualified class name to the instance created for it, filled by
     * invoke.
     */
    private Map<String, Object> instances = null;

    private ClassManager() {
        instances = new HashMap<String, Object>();
    }

    /**
     * 문자열을 "."으로 구분지어 배열로 반환한다
     * @param value split할 문자열
     * @return split된 문자열
     */
    private String[] splitByDot(String value) {
        // Splitting by hand keeps empty segments: "a..b." gives ["a", "", "b", ""]. The Stack is
        // iterated from the bottom, so the segments stay in their original order.
        Stack<String> splitSt = new Stack<String>();
        String subValue = "";
        for (int splitIdx = 0 ; splitIdx < value.length() ; splitIdx++) {
            if (value.charAt(splitIdx) == '.') {
                splitSt.push(subValue);
                subValue = "";
            } else {
                subValue += value.charAt(splitIdx);
            }
        }

        splitSt.push(subValue.toString());

        int idx = 0;
        String[] splitPhrases = new String[splitSt.size()];

        for (String srcDiv : splitSt) {
           splitPhrases[idx++] = srcDiv;
        }

        splitSt.clear();

        return splitPhrases;
    }

    /**
     * Makes two passes over the activities declared in the package. The first pass matches the
     * name against the simple class name only; the second matches it against the full name. The
     * first activity that matches and loads is returned, otherwise null. For example, "main"
     * matches com.x.MainActivity in the first pass.
     */
    public static Class getClass(Context context, String name) {
        PackageInfo packageInfo = null;
        ActivityInfo[] activityInfoList = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName().toString(), PackageManager.GET_ACTIVITIES);
            activityInfoList = packageInfo.activities;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Class finded =  null;

        for(ActivityInfo info : activityInfoList) {
            String[] classPathTree = info.name.split("\\.");
            if (classPathTree[classPathTree.length - 1].toUpperCase().contains(name.toUpperCase())) {
                try {
                    finded = Class.forName(info.name);
                    break;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if(finded == null) {
            // The second pass also lets package segments match, for example a name that only
            // appears in the package path.
            for(ActivityInfo info : activityInfoList) {
                if (info.name.toUpperCase().contains(name.toUpperCase())) {
                    try {
                        finded = Class.forName(info.name);
                        break;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return finded;
    }

    public static ClassManager getInstance() {
        if (instance == null) {
            synchronized (ClassManager.class) {
                if (instance == null) {
                    instance = new ClassManager();
                }
            }
        }

        return instance;
    }

    public Object invoke(String fullClassName, String methodName, Class[] paramTypes, Object[] param ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        return this.invoke(fullClassName, methodName, paramTypes, param, null, null);
    }

    /**
     * A dotted method name needs at least four segments. Segments 1 and 2 must appear in the
     * lowercased class name, otherwise null is returned, and segment 3 becomes the method name.
     * For example, "x.ab.cd.run" with com.ab.cd.Plugin calls run.
     */
    public Object invoke(String fullClassName, String methodName, Class[] paramTypes, Object[] param, Class[] initParamTypes, Object[] initParam ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        if (methodName.contains(".")) {
            String[] phraseOfValue = this.splitByDot(methodName);
            if (!fullClassName.toLowerCase().contains(phraseOfValue[1] + "." + phraseOfValue[2])) {
                return null;
            }
            methodName = phraseOfValue[3];
        }

        Class c = Class.forName( fullClassName );
        Method[] methodList = c.getMethods();
        boolean isInvoking = false;
        // Any public method with that name, including inherited ones, allows the call. The exact
        // signature is only checked later by getMethod.
        for(int methodIdx = 0, methodSize = methodList.length ; methodIdx < methodSize ; methodIdx++) {
            if (methodList[methodIdx].getName().equals(methodName)) {
                Logger.i(methodName);
                isInvoking = true;
                break;
            }
        }

        // Returns null before any instance is created when the class has no such method.
        if (!isInvoking) return null;

        // The constructor arguments are used only when the instance is first created. Later calls
        // reuse the cached object, whatever initParam they pass.
        Object instance = instances.get(fullClassName);
        if (instance == null) {
            if (initParamTypes != null && initParamTypes.length != 0) {
                instance = c.getConstructor( initParamTypes ).newInstance( initParam );
            }
            else {
                instance = c.getConstructor().newInstance();
            }

            instances.put(fullClassName, instance);
        }

        // On every call with init parameters, initParam[0] must be an Activity and initParam[1] a
        // WebView. This rebinds the cached interface to the current screen.
        if (instance instanceof WebNativeInterface && initParamTypes != null && initParamTypes.length != 0) {
            ((WebNativeInterface)instance).setActivity((Activity)initParam[0]);
            ((WebNativeInterface)instance).setWebview((WebView)initParam[1]);
        }

        Class targetClass = c;

        // Without parameter types, only a public no-argument overload can be called.
        if (paramTypes == null || paramTypes.length == 0) {
            return targetClass.getMethod( methodName ).invoke(instance);
        }

        return targetClass.getMethod( methodName , paramTypes ).invoke( instance , param );
    }
}
