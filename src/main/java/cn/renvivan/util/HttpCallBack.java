package cn.renvivan.util;

/**
 * HttpSyncClient 的回调：onStartRequest 在调用线程，onSuccess 与 onFailure 在主线程
 */
public interface HttpCallBack<T> {
    void onStartRequest();

    void onSuccess(T result);

    void onFailure(Exception e);
}
