/*
 * Removes a user from the friends list or the blacklist on the server, and on reply drops the same
 * id from the matching local list. listType picks the list, and its numeric value is sent as type.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.social.BlacklistData;
import app.social.FriendsListData;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDelMemberFromList extends NetworkCodes
{
  public TeamListAdd.ListType listType = TeamListAdd.ListType.Friends;
  public long userId;

  public TeamDelMemberFromList() { this.commandCode = CommandId.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    switch (this.listType) {
    case Friends:
      // saveFile runs only when removeId returns true, so a reply for an id that was not in the
      // list writes nothing.
      if (FriendsListData.getInstance().removeId(this.userId)) {
        FriendsListData.getInstance().saveFile();
      }

      break;
    case BlackList:
      if (BlacklistData.getInstance().removeId(this.userId)) {
        BlacklistData.getInstance().saveFile();
      }
      break;
    }
  }

  @Override
  public final void buildParams() throws JSONException {
    // A zero userId is logged, and type and uid are still put into params.
    if (this.userId == 0L) {
      EmoticonText.logError();
    }
    this.params.put("type", this.listType.getValue());
    this.params.put("uid", this.userId);
  }
}
