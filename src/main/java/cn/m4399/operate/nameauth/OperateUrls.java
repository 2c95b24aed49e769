/*
 * Shared label-text endpoint, posted to by both the real-name and the under-age loaders.
 */
package cn.m4399.operate.nameauth;

import cn.m4399.operate.net.ApiUrls;

public interface OperateUrls {
    String labelIndexUrl = ApiUrls.BASE_URL + "openapiv2/label-index.html";
}
