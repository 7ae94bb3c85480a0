package app.depot;

/** 下载进度回调。 */
public interface ProgressListener {
    /** 进度推送。 */
    void onProgress(DownloadProgress progress);

    /** 文本消息。 */
    void onMessage(String message);
}
