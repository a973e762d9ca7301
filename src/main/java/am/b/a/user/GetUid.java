/*
 * Resolves a list of cids to user ids for the current app key and binds each cid to its uid in
 * UserInfoManager. addCid fills the list in order. The reply's uidlist is matched to it by
 * position, so the i-th uid belongs to the i-th cid.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.user.UserInfoManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;
import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUid extends NetworkCodes
{
  /**
   * Order matters and duplicates are kept, because the reply is paired with this list by index.
   */
  private ArrayList<String> cidList = new ArrayList();

  public GetUid() { this.commandCode = CommandId.IM_CMD_USER_GET_UID.getValue(); }

  public final void addCid(String cid) {
    this.cidList.add(cid);
  }

  @Override
  public final void onResponse(JSONObject input) throws JSONException {
    JSONArray uidArray = input.getJSONArray("uidlist");
    // A count mismatch, e.g. three cids and two uids, stops before any binding.
    if (uidArray.length() != this.cidList.size()) {
      EmoticonText.logError();
      return;
    }
    // Each pair is bound and saved before the next is read, so a failure at index 2 keeps the
    // bindings for indexes 0 and 1.
    for (int i = 0; i < uidArray.length(); i++) {
      long userId;
      try {
        userId = uidArray.getLong(i);
      } catch (JSONException e) {
        e.printStackTrace();
        EmoticonText.logError();
        EmoticonText.writeLogFile(e.toString());
        return;
      }
      // A zero uid or an empty cid ends the loop at that index.
      if (userId == 0L) {
        EmoticonText.logError();
        return;
      }
      String userCid = this.cidList.get(i);
      if (!(userCid instanceof String)) {
        EmoticonText.logError();
        return;
      }
      if (userCid.length() == 0) {
        EmoticonText.logError();
        return;
      }
      UserInfoManager.getInstance().bindNameToId(userCid, userId);

      UserInfoManager.getInstance().saveFile();
    }
  }

  @Override
  public final void buildParams() throws JSONException {
    // An empty list leaves params empty; appkey and cidlist are added together.
    if (this.cidList.size() == 0) {
      EmoticonText.logError();
      return;
    }
    this.params.put("appkey", IMMyself.getAppKey());
    this.params.put("cidlist", new JSONArray(this.cidList));
  }

  @Override
  public final void onError() {
    EmoticonText.logError();
  }

  @Override
  public final void onPrepare()
  {
  }

  @Override
  public final void onFinish()
  {
  }
}
