/*
 * Public entry to the anti-addiction timer; create returns the AntiManagerImpl implementation.
 */
package cn.m4399.operate.control.anti;

import android.app.Dialog;

import java.util.Map;

/**
 * 防沉迷管理工具。实现计时器和防沉迷弹窗的管理，此类不能实例化，需要时，请使用 {@link AntiManager#create()} 获取实例。
 */
public abstract class AntiManager {

    AntiManager() {
        // 当前会话无记录时，清空原有数据
        String sessionKey = AntiUtils.sessionKey();
        // A count of 0 for the current session key means the session has no record, so data from
        // earlier sessions is wiped and the session is marked with 1; later managers in the same
        // session keep the stored data.
        if (AntiStorage.get(sessionKey) == 0) {
            AntiStorage.clear();
            AntiStorage.put(sessionKey, 1);
        }
    }

    /**
     * 获取 {@link AntiManager} 实例。
     */
    public static AntiManager create() {
        return new AntiManagerImpl();
    }

    /**
     * 开始计时。
     */
    public abstract void startWatch();

    /**
     * 注册防沉迷弹窗。
     */
    public abstract void registerDialog(String key, Dialog dialog);

    /**
     * 获取已经注册的防沉迷弹窗。
     */
    public abstract Map<String, Dialog> getDialogs();

    /**
     * 重新计时。
     */
    public abstract void restart();

    /**
     * 停止计时，移除未触发的弹窗任务。
     */
    public abstract void destroy();

    /**
     * 删除所有防沉迷弹窗。
     */
    public abstract void dismissAll();
}
