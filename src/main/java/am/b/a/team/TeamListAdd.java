/*
 * Adds a user to the friends list or the blacklist on the server, and on reply mirrors the change
 * in both local lists. ListType maps each list to the number sent as type: Friends is 1 and
 * BlackList is 2. TeamDelMemberFromList uses the same enum for removals.
 */
package am.b.a.team;

import app.net.socket.NetworkCodes;
import app.social.BlacklistData;
import app.social.FriendsListData;
import sdkcore.im.protocol.CommandId;
import app.emoji.panel.EmoticonText;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamListAdd extends NetworkCodes
{
  public TeamListAdd.ListType listType = TeamListAdd.ListType.Friends;
  public long userId;

  public TeamListAdd() { this.commandCode = CommandId.IM_CMD_TEAM_ADD_MEMBER_2_WB.getValue(); }

  @Override
  public final void onResponse(JSONObject input) {
    // adding a user to one list takes the user off the other
    switch (this.listType) {
    case Friends:
      // Each list is saved only when its add or remove reports a change, so adding a user who is
      // already a friend and not blacklisted writes nothing.
      if (FriendsListData.getInstance().addId(this.userId)) {
        FriendsListData.getInstance().saveFile();
      }
      if (BlacklistData.getInstance().removeId(this.userId)) {
        BlacklistData.getInstance().saveFile();
      }

      break;
    case BlackList:
      if (BlacklistData.getInstance().addId(this.userId)) {
        BlacklistData.getInstance().saveFile();
      }
      if (FriendsListData.getInstance().removeId(this.userId)) {
        FriendsListData.getInstance().saveFile();
      }
      break;
    }
  }

  @Override
  public final void buildParams() throws JSONException {
    // A zero userId stops buildParams before uid or type is added.
    if (this.userId == 0L) {
      EmoticonText.logError();
      return;
    }
    this.params.put("uid", this.userId);
    this.params.put("type", this.listType.getValue());
  }

  /**
   * getValue supplies the type number in both TeamListAdd and TeamDelMemberFromList requests.
   */
  public static enum ListType
  {
    Friends(1), BlackList(2);

    private final int value;

    private ListType(int value) {
      this.value = value;
    }
    public final int getValue() {
      return this.value;
    }
  }
}
