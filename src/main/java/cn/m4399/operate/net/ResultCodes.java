package cn.m4399.operate.net;

import android.util.SparseArray;

/**
 * The texts of the result codes the SDK hands to the game's listeners (OperateCenter.getResultMsg).
 */
public final class ResultCodes {

    /**
     * Keys are the result codes handed to the game; SparseArray.get gives null for a code not
     * listed here.
     */
    public static final SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(-153, "SDK未初始化或进程被杀");
        messages.put(-4, "SDK进程被杀");
        messages.put(-2, "应用包校验失败");
        messages.put(16, "登录成功");
        messages.put(19, "登录被取消");
        messages.put(21, "未获取到配置信息");
        messages.put(25, "登录失败");
    }

    private ResultCodes() {
    }
}
