/*
 * Carries a numeric error code with the technical message of a failed download step, and turns
 * that code into Chinese guidance text for the user.
 */
package app.depot;

import errors.ErrorMapper;

/** 下载步骤抛出的可读错误（错误码→中文指引）。 */
public final class DepotException extends Exception {
    /**
     * Not shown to the user directly; getUserMessage passes it through ErrorMapper.ordinal to pick
     * the text.
     */
    public final int code;

    public DepotException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DepotException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** 把错误码翻成给用户看的中文提示。 */
    public final String getUserMessage() {
        // Cases 0 to 10 each return fixed guidance, and cases 8 to 10 also append the technical
        // message. Any other value falls to a generic text that carries only that message.
        switch (ErrorMapper.ordinal(code)) {
            case 0:
                return "连接不上 Steam 服务器。请检查网络后重试（Wi-Fi / 移动数据都可以，不需要加速器）。";
            case 1:
                return "Steam 拒绝了匿名登录。可能是 Valve 关闭了匿名下载，暂时无法在手机上获取游戏资源。";
            case 2:
                return "Steam 不再允许匿名账号下载 CS:GO 资源（depot 731）。这是 Valve 的策略变化，重试无效。";
            case 3:
                return "Steam 不再提供 2019-10-09 这个历史版本的资源清单。这是 Valve 的策略变化，重试无效。";
            case 4:
                return "Steam 内容服务器拒绝提供资源清单。请稍后重试；若持续出现，说明 Valve 已下架该版本。";
            case 5:
                return "当前网络连不上任何 Steam 内容服务器。请换一个网络（例如切换 Wi-Fi / 移动数据）后重试。";
            case 6:
                return "网络不稳定，下载暂停。已下载的部分会保留，点「重试」继续。";
            case 7:
                return "内存压力过高，下载已暂停。已下载的部分保留，关闭其他占用内存的应用后点重试。";
            case 8:
                return "手机存储空间不足。" + (getMessage() != null ? getMessage() : "");
            case 9:
                return "写入手机存储失败，请确认存储空间充足后重试。(" + getMessage() + ")";
            case 10:
                return "有文件校验失败，已自动重下仍不对。点「重试」再试一次。(" + getMessage() + ")";
            default:
                return "出错了：" + getMessage();
        }
    }
}
