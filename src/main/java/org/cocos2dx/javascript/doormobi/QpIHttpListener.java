package org.cocos2dx.javascript.doormobi;

public interface QpIHttpListener {
    /**
     * HTTP连接成功
     *
     */
    public void onHttpSuccess();

    /**
     * HTTP连接失败
     *
     * @param code
     *            错误码
     */
    public void onHttpError(int code);

    /**
     * HTTP接收数据
     *
     * @param data
     *            数据
     */
    public void onHttpReceive(byte[] data);

}
