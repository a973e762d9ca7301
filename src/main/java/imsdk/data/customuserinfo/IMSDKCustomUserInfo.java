/*
 * Reads and refreshes another user's custom info. getCustomUserInfo answers synchronously from
 * UserInfoManager's cache by mapping the user id string to a numeric id. requestCustomUserInfo
 * starts an ExtraInfoAction keyed by that user id and reports only completion through an optional
 * listener. Because onSuccess carries no data, the value itself is read afterwards with
 * getCustomUserInfo.
 */
package imsdk.data.customuserinfo;

import app.download.BaseAction;
import app.download.ExtraInfoAction;
import app.im.bridge.RecordSendHandler;
import app.user.UserInfo;
import app.user.UserInfoManager;

import imsdk.data.IMMyself;

/**
 * <pre>
 * 自定义用户信息管理类
 * </pre>
 * 
 */
public final class IMSDKCustomUserInfo {
    
    /**
     * 获取用户自定义的用户信息
     * 
     * @param userId 要获取用户自定义信息的用户ID
     * @return 用户自定义信息，如果没有则返回""
     */
    public static String getCustomUserInfo(String userId){
        
        // The empty string is the result for an invalid id or an unknown name.
        String customInfo = "";
        
        if (!RecordSendHandler.checkUserId(userId)) {
            return customInfo;
        }
        
        long userIdNumeric = UserInfoManager.getInstance().getIdByName(userId);
        
        // Zero from getIdByName marks a name with no numeric id mapping, so the empty string is
        // returned.
        if (userIdNumeric == 0) {
            return customInfo;
        }
        
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(userIdNumeric);
        
        // No request is made here; the value is whatever the cache currently holds as extraInfo.
        customInfo = userInfo.extraInfo;
        
        return customInfo;
    }
    
    /**
     * 请求用户自定义的用户信息
     * 
     * @param userId 要获取用户自定义信息的用户ID
     * @param listener 异步回调，用于获取用户信息
     *          <ul>
     *          <li>onSuccess() 获取用户自定义信息成功</li>
     *          <li>onFailure(String error) 获取用户自定义信息失败</li>
     *          </ul>
     * @return 动作时间戳
     */
    public static long requestCustomUserInfo(String userId, final IMMyself.OnActionListener listener){
        
        long timeStamp = System.currentTimeMillis() / 1000;
        
        // 合法性检查
        if (!RecordSendHandler.checkUserId(userId)) {
            // An invalid id returns without calling the listener at all.
            return timeStamp;
        }
        
        ExtraInfoAction extraInfoAction = new ExtraInfoAction();
        
        // The user id string is the only input given to the action.
        extraInfoAction.cacheKey = userId;
        
        extraInfoAction.failedListener = new BaseAction.ActionFailedListener() {
            
            @Override
            public void onActionFailed(String error) {
                
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        
        extraInfoAction.doneEndListener = new BaseAction.ActionDoneEndListener() {
            
            @Override
            public void onActionDoneEnd() {
                
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        
        extraInfoAction.begin();
        
        return timeStamp;
    }
    
}
