/*
 * Submits a custom user-info string through a UserSetInfo request and reports the outcome to an
 * optional listener, returning the action time in seconds.
 */
package imsdk.data.customuserinfo;

import app.net.socket.NetworkCodes;
import app.im.bridge.RecordSendHandler;
import am.b.a.user.UserSetInfo;

import imsdk.data.IMMyself;

import org.json.JSONObject;

/**
 * <pre>
 * 自定义用户信息管理类
 * </pre>
 * 
 */
public final class IMMyselfCustomUserInfo {
    
    /**
     * 设置自定义用户信息
     * 
     * @param userInfo 要设置的用户信息
     * @param listener 异步回调，用于返回是否提交用户自定义信息成功
     *          <ul>
     *          <li>onSuccess()用户自定义信息提交成功</li>
     *          <li>onFailure(String error)提交自定义信息失败</li>
     *          </ul>
     * @return 动作时间戳
     */
    public static long commit(String userInfo, final IMMyself.OnActionListener listener){
        
        // Returned both on the early validation failure and after the request is sent.
        long timeStamp = System.currentTimeMillis() / 1000;
        
        // 合法性检查
        if (!RecordSendHandler.checkUserInfo(userInfo)) {
            
            // Invalid input fails synchronously, before any request, with the validator's last
            // error text.
            if (listener != null) {
                listener.onFailure(RecordSendHandler.getError());
            }
            return timeStamp;
        }
        
        UserSetInfo setInfoAction = new UserSetInfo();
        
        setInfoAction.exInfo = userInfo;
        
        // The reply reports success; a failure of the request reports the network error.
        setInfoAction.jsonRecvCallback = new NetworkCodes.JsonRecvCallback() {
            
            @Override
            public void onRecvEnd(JSONObject json) {
                
                // Any received reply counts as success; the JSON content is not inspected.
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };

        setInfoAction.resultCallback = new NetworkCodes.ResultCallback() {
            
            @Override
            public void onCommonFailed(NetworkCodes.ErrorType type, long errorCode, JSONObject errorData) {
                if (listener != null) {
                    // A RecvError becomes "Error Code: " plus the code, so code 5 gives "Error
                    // Code: 5"; any other error type is reported as "Network Error.".
                    listener.onFailure(type == NetworkCodes.ErrorType.RecvError ? "Error Code: " + errorCode : "Network Error.");
                }
            }
        };
        
        // 发起请求
        setInfoAction.send();
        
        return timeStamp;
    }
}
