package imsdk.data.group;

import imsdk.data.IMMyself;

/**
 * <pre>
 * 群组发送回调
 * </pre>
 */
public final class IMMyselfGroupListener {

    /**
     * 发送文本或图片的结果，统一由callback返回
     */
    public static abstract class GroupSendListener implements IMMyself.OnActionListener, IMMyself.OnActionProgressListener {

        public abstract void callback(boolean issucess, int errorCode, String errorMessage);

        @Override
        public void onSuccess() {
            callback(true, 0, "");
        }

        @Override
        public void onFailure(String error) {
            callback(false, 0, error);
        }

        @Override
        public void onProgress(double progress) {
        }
    }
}
