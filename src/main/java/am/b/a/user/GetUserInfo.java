/*
 * Fetches chosen properties for a set of users and merges them into the local UserInfo records.
 * addUid and addProperty build two lists without duplicates, which buildParams sends as uidlist
 * and propertylist. onResponse expects one infolist entry per requested uid and applies only the
 * requested properties. cid is checked against, or bound to, the uid. baseinfo and exinfo are
 * Base64-decoded into the record, which is then saved.
 */
package am.b.a.user;

import app.net.socket.NetworkCodes;
import app.storage.CodecUtils;
import app.user.UserInfo;
import app.user.UserInfoManager;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUserInfo extends NetworkCodes
{
  private ArrayList<Long> uidList = new ArrayList();
  /**
   * onResponse acts on cid, baseinfo and exinfo; any other name is sent, but its reply value is
   * not read.
   */
  private ArrayList<String> propertyList = new ArrayList();

  public GetUserInfo() { this.commandCode = CommandId.IM_CMD_USER_GET_INFO.getValue(); }

  /**
   * Duplicate names are dropped by a linear scan, so adding baseinfo twice sends it once.
   */
  public final void addProperty(String property) {
    for (Object existing : this.propertyList) {
      if (!(existing instanceof String)) {
        EmoticonText.logError();
        return;
      }
      if (((String)existing).equals(property)) {
        return;
      }
    }

    this.propertyList.add(property);
  }

  @Override
  public final void onResponse(JSONObject input)
    throws JSONException
  {
    JSONArray jsonInfoList;
    Object objectInfoList;
    objectInfoList = input.getJSONArray("infolist");
    if (!(objectInfoList instanceof JSONArray)) {
      EmoticonText.logError();
      return;
    }

    jsonInfoList = (JSONArray)objectInfoList;

    // Entries are not matched to uidList by position; each entry carries its own uid, and only the
    // counts must agree.
    if (jsonInfoList.length() != this.uidList.size()) {
      EmoticonText.logError();
      return;
    }
    // Any failure ends the loop, but records saved for earlier entries stay saved.
    for (int i = 0; i < jsonInfoList.length(); i++) {
      long userId;
      JSONObject jsonInfo;
      Object objectInfo;
      UserInfo userInfo;
      boolean infoUpdated;
      try
      {
        objectInfo = jsonInfoList.getJSONObject(i);
      } catch (JSONException e) {
        e.printStackTrace();
        EmoticonText.logError();
        EmoticonText.writeLogFile(e.toString());
        return;
      }
      if (!(objectInfo instanceof JSONObject)) {
        EmoticonText.logError();
        return;
      }
      jsonInfo = (JSONObject)objectInfo;
      try {
        userId = jsonInfo.getLong("uid");
      } catch (JSONException e) {
        e.printStackTrace();
        EmoticonText.logError();
        EmoticonText.writeLogFile(e.toString());
        return;
      }
      // The record is fetched for every entry before any property is read.
      userInfo = UserInfoManager.getInstance().getUserInfo(userId);

      if (this.propertyList.contains("cid")) {
        String userCid;
        try {
          userCid = jsonInfo.getString("cid");
        } catch (JSONException e) {
          e.printStackTrace();
          EmoticonText.logError();
          EmoticonText.writeLogFile(e.toString());
          return;
        }
        if (userCid.length() == 0){
          EmoticonText.logError();
          return;
        }

        // If a name is already bound to this uid it must equal the reply's cid, so bound u1
        // against reply u2 logs an error and ends processing; if none is bound, the reply's cid is
        // bound and saved.
        String nameById = UserInfoManager.getInstance().getNameById(userId);
        if (nameById.length() > 0) {
          if (!userCid.equals(nameById)) {
            EmoticonText.logError();
            return;
          }
        } else {
          UserInfoManager.getInstance().bindNameToId(userCid, userId);
          UserInfoManager.getInstance().saveFile();
        }
      }

      // Set only when baseinfo is applied, so the save at the end of the loop runs just then;
      // exinfo saves the record on its own.
      infoUpdated = false;

      if (this.propertyList.contains("baseinfo")) {
        String baseInfo;
        try {
          baseInfo = jsonInfo.getString("baseinfo");
        } catch (JSONException e) {
          e.printStackTrace();
          EmoticonText.logError();
          EmoticonText.writeLogFile(e.toString());
          return;
        }
        // The decoded baseinfo becomes the record's data through setJsonData.
        if (baseInfo != null) {
          userInfo.setJsonData(CodecUtils.base64Decode(baseInfo));
          infoUpdated = true;
        }
      }

      String extInfo;
      if (this.propertyList.contains("exinfo")) {
        // A missing exinfo key counts as empty and does not end processing, whereas a missing cid
        // or baseinfo does.
        try {
          extInfo = jsonInfo.getString("exinfo");
        } catch (JSONException e) {
          extInfo = null;
        }

        if (extInfo == null) {
          extInfo = "";
        }
        // Only a non-empty value is decoded, so a missing or empty exinfo sets extraInfo to an
        // empty string.
        if (extInfo.length() > 0) {
          extInfo = CodecUtils.base64Decode(extInfo);
        }
        userInfo.extraInfo = extInfo;
        userInfo.saveFile();
      }

      if (!infoUpdated) continue;
      userInfo.saveFile();
    }
  }

  public final void addUid(long userId)
  {
    // A zero uid is rejected; a duplicate is dropped by comparing long values.
    if (0L == userId) {
      EmoticonText.logError();
      return;
    }

    for (Object existing : this.uidList) {
      if (!(existing instanceof Long)) {
        EmoticonText.logError();
        return;
      }
      if (((Long)existing).longValue() == userId) {
        return;
      }
    }

    this.uidList.add(userId);
  }

  @Override
  public final void buildParams() throws JSONException {
    // Both lists must be non-empty before either one is put into params.
    if (this.uidList.size() == 0) {
      EmoticonText.logError();
      return;
    }
    if (this.propertyList.size() == 0) {
      EmoticonText.logError();
      return;
    }
    this.params.put("uidlist", new JSONArray(this.uidList));
    this.params.put("propertylist", new JSONArray(this.propertyList));
  }
}
