package com.briledex.a07073sy.callback;

/**
 * 类注释：SDK操作回调接口
 */
public interface SDKCallBack{
}
