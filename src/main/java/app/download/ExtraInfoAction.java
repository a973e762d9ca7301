/*
 * Fetches the exinfo property for the user named by cacheKey in two steps. Step 1 resolves the
 * name to a uid, either from the cache or with a GetUid request. Step 2 reads that uid back from
 * UserInfoManager and sends a GetUserInfo request for exinfo. start rejects an invalid cacheKey
 * before any step runs.
 */
package app.download;

import am.b.a.user.GetUserInfo;
import app.user.UserInfoManager;
import app.im.bridge.RecordSendHandler;

public final class ExtraInfoAction extends BaseAction {

    public String cacheKey;
    private long extraUid;

    public ExtraInfoAction() {
        maxRetryCount = 2;
    }

    @Override
    public final void runStep(int tryCount) {
        switch (tryCount) {
            case 1: {
                resolveName(cacheKey);
                break;
            }
            case 2: {
                extraUid = UserInfoManager.getInstance().getIdByName(cacheKey);
                // If no uid is bound to the name, the action fails with IMSDK Error.
                if (extraUid == 0) {
                    failWithSdkError();
                    return;
                }
                GetUserInfo getExtraInfo = new GetUserInfo();
                getExtraInfo.addUid(extraUid);
                getExtraInfo.addProperty("exinfo");
                getExtraInfo.resultCallback = new ExtraInfoFailHandler(this);
                getExtraInfo.jsonRecvCallback = new ExtraInfoRecvHandler(this);
                getExtraInfo.send();
                break;
            }
        }
    }

    @Override
    public final void start() {
        if (!RecordSendHandler.checkUserId(cacheKey)) {
            failWithSdkError();
        }
    }
}
