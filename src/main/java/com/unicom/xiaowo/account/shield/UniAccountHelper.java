/*
 * Connects the app to a login SDK that is reached only by reflection, through classes loaded by a
 * DexClassLoader held in SdkLoader. init must succeed first: it checks its arguments, chooses
 * either the bundled or the stored SDK bytes, saves and loads them, and then calls the SDK's own
 * init. The other calls fetch the SDK's UniAuthHelper instance by name and invoke the method with
 * the same name. Each wraps the caller's ResultListener in a dynamic proxy that implements the
 * SDK's own listener interface. The loader is shared state: while it is null every call reports
 * "sdk load fail", and a reflection failure in init or setTimeout sets it back to null.
 */
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

public class UniAccountHelper {
    /**
     * volatile makes the instance written inside the lock visible to threads that take the
     * unlocked fast path in getInstance.
     */
    private static volatile UniAccountHelper instance;

    private UniAccountHelper() {
    }

    /**
     * Returns 1 when bytes 5 through 9 of the two strings' default-charset encodings are equal,
     * and 0 otherwise. For example, "abcdeVWXYZ" and "qrstuVWXYZ" give 1. A null string, or one
     * shorter than 10 bytes, throws inside the loop, and the catch turns that into 0.
     */
    private static int matchTailBytes(String str1, String str2) {
        try {
            byte[] bytes1 = str1.getBytes();
            byte[] bytes2 = str2.getBytes();
            for (int i = 0; i < 5; i++) {
                if (bytes1[i + 5] != bytes2[i + 5]) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public static UniAccountHelper getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the inner
        // check stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (UniAccountHelper.class) {
                if (instance == null) {
                    instance = new UniAccountHelper();
                }
            }
        }
        return instance;
    }

    /**
     * With no loader, the callback gets "sdk load fail" at once; a reflection error after that
     * gets "login error:" and its message.
     */
    public void getAccessCode(Context context, ResultListener callback) {
        if (SdkLoader.getLoader() == null) {
            UniLog.logError("sdk load fail");
            callback.onResult("sdk load fail");
            return;
        }
        // The invocation handler is given the caller's callback so that the SDK's listener calls
        // can reach it.
        AccessCodeProxy accessCodeProxy = new AccessCodeProxy(this, callback);
        try {
            Class helperClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.UniAuthHelper");
            Class listenerClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.ResultListener");
            // The Class object is passed as the receiver; Method.invoke ignores the receiver when
            // the method is static.
            Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
            // The proxy must be defined in the SDK's own loader and implement the listenerClass
            // loaded from it. Otherwise invoke rejects it as an argument for the getAccessCode
            // parameter of that type.
            Object wrapped = Proxy.newProxyInstance(SdkLoader.getLoader(), new Class[]{listenerClass}, accessCodeProxy);
            helperClass.getMethod("getAccessCode", new Class[]{Context.class, listenerClass}).invoke(helper, new Object[]{context, wrapped});
        } catch (Exception e) {
            // The exception text is appended as is, so a null message gives "login error:null".
            UniLog.logError("login error:" + e.getMessage());
            callback.onResult("login error:" + e.getMessage());
        }
    }

    public void getLoginPhone(Context context, ResultListener callback) {
        if (SdkLoader.getLoader() == null) {
            UniLog.logError("sdk load fail");
            callback.onResult("sdk load fail");
            return;
        }
        try {
            Class helperClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.UniAuthHelper");
            Class listenerClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.ResultListener");
            LoginPhoneProxy loginPhoneProxy = new LoginPhoneProxy(this, callback);
            Object wrapped = Proxy.newProxyInstance(SdkLoader.getLoader(), new Class[]{listenerClass}, loginPhoneProxy);
            Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
            // Works the same way as getAccessCode and differs only in the SDK method name and the
            // handler type.
            helperClass.getMethod("getLoginPhone", new Class[]{Context.class, listenerClass}).invoke(helper, new Object[]{context, wrapped});
        } catch (Exception e) {
            UniLog.logError("login error:" + e.getMessage());
            callback.onResult("login error:" + e.getMessage());
        }
    }

    public void getLoginToken(Context context, String accessCode, ResultListener callback) {
        if (SdkLoader.getLoader() == null) {
            UniLog.logError("sdk load fail");
            callback.onResult("sdk load fail");
            return;
        }
        try {
            Class listenerClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.ResultListener");
            Class helperClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.UniAuthHelper");
            Object wrapped = Proxy.newProxyInstance(SdkLoader.getLoader(), new Class[]{listenerClass}, new LoginTokenProxy(this, callback));
            Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
            // accessCode is passed unchanged between the context and the listener, null included.
            helperClass.getMethod("getLoginToken", new Class[]{Context.class, String.class, listenerClass}).invoke(helper, new Object[]{context, accessCode, wrapped});
        } catch (Exception e) {
            UniLog.logError("login error:" + e.getMessage());
            callback.onResult("login error:" + e.getMessage());
        }
    }

    public boolean init(Context context, String appId, String appSecret) {
        boolean parametersValid;
        // A null context returns false without logging anything.
        if (context == null) {
            parametersValid = false;
        } else if (TextUtils.isEmpty(appId)) {
            Log.e("uniaccount", "uniaccount:appId不能为空");
            parametersValid = false;
        } else if (TextUtils.isEmpty(appSecret)) {
            Log.e("uniaccount", "uniaccount:appSecret不能为空");
            parametersValid = false;
        } else {
            // Valid only while no loader exists, so calling init again after a successful load
            // returns false without reloading.
            parametersValid = SdkLoader.getLoader() == null;
        }
        if (!parametersValid) {
            return false;
        }
        InputStream assetInput = null;
        InputStream fileInput = null;
        try {
            // The debug file is checked first, so the UniLog calls later in init are already
            // switched on when that file is present.
            UniLog.checkDebugFile();
            assetInput = SdkLoader.openAssetSdk(context);
            fileInput = SdkLoader.openStoredSdk(context);
            // This check comes after both streams are opened, so the finally block closes
            // whichever of them did open.
            if (assetInput == null) {
                UniLog.logError("assets sdk null");
                return false;
            }
            byte[] assetBytes = SdkLoader.readBytes(assetInput);
            byte[] fileBytes = SdkLoader.readBytes(fileInput);
            String assetVersion = SdkLoader.getVersion(assetBytes);
            String fileVersion = SdkLoader.getVersion(fileBytes);
            // 1 when the stored SDK is compatible with and not older than the bundled one
            int rsf = 0;
            // compareTo compares characters one by one, not as numbers. With equal tails, asset
            // "abcdeVWXYZ" and file "abcdfVWXYZ" give rsf 1 because 'e' sorts before 'f'. A null
            // or empty file version keeps rsf at 0.
            if (!TextUtils.isEmpty(fileVersion) && matchTailBytes(assetVersion, fileVersion) == 1 && assetVersion.compareTo(fileVersion) <= 0) {
                rsf = 1;
            }
            UniLog.logInfo("rsf:" + rsf);
            // rsf 0 saves the bundled bytes and rsf 1 saves the stored bytes again; createLoader
            // then builds the loader from what extractSdk returns.
            if (rsf == 0) {
                SdkLoader.saveSdk(context, assetBytes);
            } else {
                SdkLoader.saveSdk(context, fileBytes);
            }
            SdkLoader.createLoader(context, SdkLoader.extractSdk(context));

            // The result of createLoader is only visible through getLoader, and a null loader here
            // ends init with false.
            if (SdkLoader.getLoader() == null) {
                UniLog.logError("sdk load fail");
                return false;
            }
            UniLog.logError("sdk load success");
            SdkLoader.loadSdk(context);
            // cleanOldSdk runs only when the bundled copy was chosen, and only after the loader
            // was created.
            if (rsf == 0) {
                SdkLoader.cleanOldSdk(context);
            }
            try {
                // The loader is read and checked again before the SDK's init is invoked.
                DexClassLoader loader = SdkLoader.getLoader();
                if (loader == null) {
                    UniLog.logError("sdk load fail");
                    return false;
                }
                Class helperClass = loader.loadClass("com.unicom.xiaowo.login.UniAuthHelper");
                Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
                // rsf is boxed and passed as the fourth argument, matching the primitive int
                // parameter that getMethod looked up.
                helperClass.getMethod("init", new Class[]{Context.class, String.class, String.class, Integer.TYPE}).invoke(helper, new Object[]{context, appId, appSecret, Integer.valueOf(rsf)});
            } catch (Exception e) {
                UniLog.logError("initsdk error:" + e.getMessage());
                // If the SDK's own init fails, the loader is cleared so later calls report "sdk
                // load fail", and this method returns false.
                SdkLoader.setLoader(null);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Unlike the inner catch, this path does not clear the loader; it prints the error and
            // returns false.
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns above, so both streams are closed
            // whenever they were opened.
            if (assetInput != null) {
                try {
                    assetInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void login(Context context, ResultListener callback) {
        if (SdkLoader.getLoader() == null) {
            UniLog.logError("sdk load fail");
            callback.onResult("sdk load fail");
            return;
        }
        // Works the same way as getAccessCode: a handler is built around the callback, and
        // reflection errors go to that callback as "login error:".
        LoginProxy loginProxy = new LoginProxy(this, callback);
        try {
            Class<?> helperClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.UniAuthHelper");
            Class<?> listenerClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.ResultListener");
            Object wrapped = Proxy.newProxyInstance(SdkLoader.getLoader(), new Class[]{listenerClass}, loginProxy);
            Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
            helperClass.getMethod("login", new Class[]{Context.class, listenerClass}).invoke(helper, new Object[]{context, wrapped});
        } catch (Exception e) {
            UniLog.logError("login error:" + e.getMessage());
            callback.onResult("login error:" + e.getMessage());
        }
    }

    public void setTimeout(int arg1, int arg2, int arg3) {
        try {
            if (SdkLoader.getLoader() == null) {
                UniLog.logError("sdk load fail");
                return;
            }
            Class<?> helperClass = SdkLoader.getLoader().loadClass("com.unicom.xiaowo.login.UniAuthHelper");
            Object helper = helperClass.getMethod("getInstance", new Class[0]).invoke(helperClass, new Object[0]);
            helperClass.getMethod("setTimeout", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE}).invoke(helper, new Object[]{Integer.valueOf(arg1), Integer.valueOf(arg2), Integer.valueOf(arg3)});
        } catch (Exception e) {
            UniLog.logError("initsdk error:" + e.getMessage());
            // Clearing the loader makes every later call report "sdk load fail" until init loads
            // the SDK again.
            SdkLoader.setLoader(null);
        }
    }
}
