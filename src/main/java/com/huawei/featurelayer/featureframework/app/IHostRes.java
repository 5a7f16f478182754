package com.huawei.featurelayer.featureframework.app;

/**
 * @brief 对外部资源获取的封装
 *
 */
public interface IHostRes {

    /**
     * 获取外部资源的字串
     *
     * @param name
     * @return 失败：返回输入内容，用于显示
     */
    String getString(String name);
}
