/*
 * Computes the MD5 of a file's contents and returns it as lowercase hex. It returns null when the
 * file is missing, is not a regular file or cannot be read. The file is streamed through a
 * DigestInputStream so the digest updates as bytes are read, then digestToHex formats the result.
 */
package cn.m4399.operate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 对文件的操作类
 */
public class Md5Util {

    /**
     * 获取文件的md5
     *
     * @param file 文件
     * @return 文件的md5,出错时为null
     */
    public static String fileMd5(File file) {
        MessageDigest messageDigest = null;
        // 先判断文件是否存在
        if (file != null && file.exists() && file.isFile()) {
            DigestInputStream is = null;
            try {
                // If MD5 is unavailable, this throws before messageDigest is assigned, so the
                // result is null as well.
                messageDigest = MessageDigest.getInstance("MD5");
                is = new DigestInputStream(new FileInputStream(file), messageDigest);
                // 读取文件数据,摘要随读取更新
                byte[] buffer = new byte[1024];
                // Reading to the end is what feeds the digest; the buffer contents are discarded.
                while (is.read(buffer) != -1) {
                    // do nothing
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // 读取失败时不返回部分摘要
                messageDigest = null;
                e.printStackTrace();
            } catch (Exception ex) {
                messageDigest = null;
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return digestToHex(messageDigest);
    }


    /**
     * 把 MessageDigest 转换成string
     *
     * @param messageDigest MessageDigest
     * @return 字符串的签名
     */
    private static String digestToHex(MessageDigest messageDigest) {
        if (messageDigest == null) return null;
        byte[] bytes = messageDigest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, and single-digit values get a
            // leading zero. For example, 0x0A becomes "0a" and 0xF3 becomes "f3", so the 16 MD5
            // bytes give 32 characters.
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                hexString.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                hexString.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return hexString.toString();
    }
}
