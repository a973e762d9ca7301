/*
 * Static facade over the shared AroundUsersCache singleton for nearby users. update starts a
 * NearbyLocationTask and nextPage starts a NearbyUserTask; when either finishes, it hands the
 * optional listener the cache's last page. The cache's state field is shared by every method:
 * update sets it to Normal, and nextPage refuses when it is ReachEnd and otherwise sets Paging
 * before starting its task. getAllUsers and getAllUserLocations read whatever the cache holds when
 * they are called, so they reflect only pages already loaded.
 */
package imsdk.data.around;

import app.download.BaseAction;
import app.nearby.task.NearbyLocationTask;
import app.nearby.task.NearbyUserTask;
import app.im.bridge.AroundUsersCache;
import app.user.UserInfo;
import app.user.UserInfoManager;

import app.emoji.panel.EmoticonText;

import imsdk.data.IMUserLocation;

import java.util.ArrayList;

/**
 * <pre>
 * 周边用户管理类
 * </pre>
 * 
 */
public final class IMMyselfAround {

    /**
     * 返回周边用户的状态
     * 
     * @return 返回周边用户的状态
     */
    public static State getState(){
        
        // Reads the cache's shared field directly, with no copy or lock, so the value is the last
        // one written by update, nextPage or the cache itself.
        return AroundUsersCache.getInstance().state;
    }
    
    /**
     * 更新当前用户的位置信息，成功后可以进行用户周边列表分页查询/取出
     * 
     * @param listener 更新周边位置信息动作监听器，可为null
     *          <ul>
     *          <li>onSuccess(ArrayList<String> userList)更新成功</li>
     *          <li>onFailure(String error)更新位置信息失败</li>
     *          </ul>
     */
    public static void update(final OnIMSDKAroundActionListener listener){
        
        // Resetting to Normal clears an earlier ReachEnd, so nextPage can run again after a new
        // update; the reset happens before the task starts, whether or not the task later
        // succeeds.
        AroundUsersCache.getInstance().state = State.Normal;
        
        NearbyLocationTask task = new NearbyLocationTask();
        
        // Errors reach onFailure only when a listener was given; with a null listener a failure is
        // silent.
        task.errorListener = new BaseAction.ActionErrorListener() {
            
            @Override
            public void onError(String error) {
                
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        
        task.doneEndListener = new BaseAction.ActionDoneEndListener() {
            
            @Override
            public void onActionDoneEnd() {
                
                if (listener != null) {
                    // Success hands back the cache's last page rather than a value from the task,
                    // so the list is whatever the cache holds when the task ends.
                    listener.onSuccess(AroundUsersCache.getInstance().getLastPage());
                }
            }
        };
        
        // Only the location update sets a timeout; the task started by nextPage keeps its default.
        task.timeoutSeconds = 200;
        
        // Listeners and timeout are assigned before begin so they are in place when the task
        // reports.
        task.begin();
    }
    
    /**
     * 请求下一页数据
     * 
     * @param listener 请求下一页数据动作监听器，可为null
     *          <ul>
     *          <li>onSuccess(ArrayList<String> userList)请求成功</li>
     *          <li>onFailure(String error)请求失败</li>
     *          </ul>
     */
    public static void nextPage(final OnIMSDKAroundActionListener listener){
        
        // 如果没有下一页
        if (AroundUsersCache.getInstance().state == State.ReachEnd) {
            
            // A reached end is reported through onFailure with a fixed message, and no task is
            // started.
            if (listener != null) {
                listener.onFailure("Already Reach The End.");
            }
            return;
        }
        
        // NearbyUserTask keeps its results only while the state is Paging.
        AroundUsersCache.getInstance().state = State.Paging;
        
        // 请求数据
        NearbyUserTask task = new NearbyUserTask();
        
        task.errorListener = new BaseAction.ActionErrorListener() {
            
            @Override
            public void onError(String error) {
                
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        
        task.doneEndListener = new BaseAction.ActionDoneEndListener() {
            
            @Override
            public void onActionDoneEnd() {
                
                if (listener != null) {
                    // As in update, the result is the cache's last page, read when the task ends.
                    listener.onSuccess(AroundUsersCache.getInstance().getLastPage());
                }
            }
        };
        
        task.begin();
    }
    
    /**
     * 获取当前已缓存的所有数据
     * 
     * @return 当前已缓存的所有用户
     */
    public static ArrayList<String> getAllUsers(){

        // The strings are the cached users across all pages loaded so far; getAllUserLocations
        // looks each one up as a user name.
        return AroundUsersCache.getInstance().getPaths();
    }
    
    /**
     * 获取当前已缓存的所有数据的位置
     * 
     * @return 当前已缓存的所有用户的位置，没有用户信息的用户被跳过
     */
    public static ArrayList<IMUserLocation> getAllUserLocations(){
        
        ArrayList<String> users = AroundUsersCache.getInstance().getPaths();
        
        ArrayList<IMUserLocation> locations = new ArrayList<IMUserLocation>();
        // Each cached user is resolved through UserInfoManager, and users with no stored info are
        // logged and skipped; the result can therefore be shorter than getAllUsers, and positions
        // need not line up between the two lists.
        for (String user : users) {
            
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfoByName(user);
            
            if (userInfo == null) {
                EmoticonText.logError();
                continue;
            }
            
            locations.add(userInfo.getUserLocation());
        }
        
        return locations;
    }
    
    /**
     * 周边用户动作监听器
     */
    public interface OnIMSDKAroundActionListener {
        /**
         * 请求数据的动作成功的回调
         * 
         * @param cachedUsers 当前成功获取的用户列表
         */
        void onSuccess(ArrayList<String> cachedUsers);
        
        /**
         * 请求数据的动作失败的回调
         * 
         * @param error 动作错误信息
         */
        void onFailure(String error);
    }
    
    /**
     * 周边用户状态
     *
     */
    public enum State {
        /**
         * 正常
         */
        Normal(0),
        
        /**
         * 更新周边用户
         */
        Updating(1),
        
        /**
         * 加载周边用户的下一页
         */
        Paging(2),
        
        /**
         * 周边用户已经到达最后一页
         */
        ReachEnd(3);
        
        /**
         * Numeric code of each state, 0 to 3 in declaration order, returned by getValue.
         */
        private final int value;
        
        private State(int value) {
            
            this.value = value;
        }
        
        public final int getValue() {
            
            return this.value;
        }
    }
}
