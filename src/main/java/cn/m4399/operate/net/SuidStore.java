/*
 * Keeps a small Properties file under the app's files directory. It holds an "suid" value and a
 * used flag keyed by the app's package name. The constructor loads the file into memory, then
 * resolves the same file again as the write target. Each setter updates the in-memory Properties
 * and rewrites the whole file. When the file cannot be found or created, props stays null, reads
 * fall back to "-1" or false, and writes are skipped.
 */
package cn.m4399.operate.net;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.PackageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 用于在本地存储操作用的suid
 */
public class SuidStore {

    /**
     * In-memory copy of the file; null when no file could be obtained.
     */
    private Properties props;
    private File file;
    /**
     * The app's package name, used as the property key of the used flag.
     */
    private String packageKey;

    public SuidStore() {
        // 先加载已经有的suid
        loadProperties();

        file = getStoreFile();
        packageKey = PackageUtil.getPackageInfo(OperateCenter.getInstance().getConfig().getAppContext()).packageName;
    }

    /**
     * 返回配置文件
     *
     * @return 配置文件
     */
    private File getStoreFile() {
        // Returns null if the files directory is unavailable, or if the file is still absent after
        // trying to create it. mkdir creates only the m4399SDK folder inside that directory.
        File dir = OperateCenter.getInstance().getConfig().getAppContext().getFilesDir();
        if (dir != null) {
            // data/data/packname/files/m4399SDK/.hadUsedSuid
            String fullDirPath = dir.getAbsolutePath() + File.separator + "m4399SDK";
            File storeDir = new File(fullDirPath);
            if (!storeDir.exists()) {
                storeDir.mkdir();
            }
            File cfgFile = new File(fullDirPath + File.separator + ".hadUsedSuid");
            if (!cfgFile.exists()) {
                try {
                    cfgFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cfgFile.exists()) {
                return cfgFile;
            }
        }
        return null;
    }

    /**
     * 加载属性
     */
    private void loadProperties() {
        File propertyFile = getStoreFile();
        if (propertyFile != null) {
            // props is created before loading, so a failed read leaves an empty set rather than
            // null, and later writes still rewrite the file.
            props = new Properties();
            try (FileInputStream in = new FileInputStream(propertyFile)) {
                props.load(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存操作使用过的记录
     *
     * @param hasUsed 是否使用
     */
    public void setUsed(boolean hasUsed) {
        String usingTag = "false";
        if (hasUsed) {
            usingTag = "true";
        }
        saveProperty(packageKey, usingTag);
    }

    /**
     * 是否使用过
     *
     * @return 使用过的标记
     */
    public boolean hasUsed() {

        boolean used = false;
        if (props != null) {
            // Only the exact text "true" counts; any other stored value reads as false.
            used = "true".equals(props.getProperty(packageKey, "false"));
        }

        return used;
    }

    /**
     * 获取suid
     *
     * @return suid,不存在时为"-1"
     */
    public String getSuid() {
        if (props == null) {
            return "-1";
        }
        return props.getProperty("suid", "-1");
    }

    public void setSuid(String suid) {
        saveProperty("suid", suid);
    }

    /**
     * 保存属性
     *
     * @param propName  属性名
     * @param propValue 属性值
     */
    private void saveProperty(String propName, String propValue) {
        // Writes every loaded property, not just the changed one, because store overwrites the
        // file.
        if (props != null) {
            props.setProperty(propName, propValue);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                props.store(fos, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }
}
