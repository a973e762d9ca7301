/*
 * Each constant carries a fixed int, read through getValue(). Because it is stored apart from
 * ordinal(), reordering the constants does not change the numbers.
 */
package sdkcore.im.protocol;

/**
 * Command ids of the chat protocol: requests the client sends and pushes the server sends.
 */
public enum CommandId {
    /**
     * Values are grouped: user commands from 1, team commands from 20, message commands from 40,
     * location at 50, and server pushes from 100. The gaps between the groups hold no constant.
     */
    IM_CMD_USER_REGISTER(1),
    IM_CMD_USER_PURE(2),
    IM_CMD_USER_LOGIN(3),
    IM_CMD_USER_GET_UID(4),
    IM_CMD_USER_GET_INFO(5),
    IM_CMD_USER_SET_INFO(6),
    IM_CMD_USER_GET_APP_INFO(7),
    IM_CMD_USER_GET_SETUP_ID(8),
    IM_CMD_USER_UPDATE_REQUEST(9),
    IM_CMD_USER_HEARTBEAT(10),
    IM_CMD_TEAM_CREATE(20),
    IM_CMD_TEAM_DELETE(21),
    IM_CMD_TEAM_GET_INFO(22),
    IM_CMD_TEAM_GET_MEMBERS(23),
    IM_CMD_TEAM_ADD_MEMBER(24),
    IM_CMD_TEAM_REMOVE_MEMBER(25),
    IM_CMD_TEAM_SET_INFO(26),
    IM_CMD_TEAM_ADD_MEMBER_2_WB(27),
    IM_CMD_TEAM_DEL_MEMBER_FROM_WB(28),
    IM_CMD_TEAM_GET_WB_LIST(29),
    IM_CMD_TEAM_GET_TEAM_IDS(30),
    IM_CMD_IM_SEND_USER_MSG(40),
    IM_CMD_IM_SEND_TEAM_MSG(41),
    IM_CMD_IM_USER_MSG_RECEIVED(42),
    IM_CMD_IM_TEAM_MSG_RECEIVED(43),
    IM_CMD_IM_SYSTEM_MSG_RECEIVED(44),
    IM_CMD_LOCATION_QUERY(50),
    IM_PUSH_CMD_IM_USER_MSG(100),
    IM_PUSH_CMD_IM_TEAM_MSG(101),
    IM_PUSH_CMD_IM_SYSTEM_MSG(102),
    IM_PUSH_CMD_USER_LOGIN_CONFLICT(103);

    private final int value;

    CommandId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
