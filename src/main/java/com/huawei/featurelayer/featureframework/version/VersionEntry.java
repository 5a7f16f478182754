/*
 * Announces a newly downloaded feature by a broadcast that only the host package's receivers get,
 * and only if they hold the update permission.
 */
package com.huawei.featurelayer.featureframework.version;

import android.content.Context;
import android.content.Intent;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

/**
 * Feature版本处理入口
 *
 */
public class VersionEntry {
	private static final String TAG = "VersionEntry";
	public static void newAppFeatureDownloaded(Context context, String hostPkg) {
		FLLog.i(TAG, "newAppFeatureDownloaded hostPkg " + hostPkg);
		Intent intent = new Intent(Constant.OUT_NEW_FEATURE_DOWNLOADED);
		// 设置接收广播的包名
		intent.setPackage(hostPkg);
		// 设置发送广播要求的权限
		context.sendBroadcast(intent, Constant.PERMISSION_UPDATE_NORMAL);
	}
}
