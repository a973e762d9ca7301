package app.im.request.location;

import app.net.socket.NetworkCodes;
import sdkcore.im.protocol.CommandId;

import org.json.JSONException;

/**
 * Sends the own position and asks for the users around it, nearest first, 28 a page; the reply's
 * "userlocations" is read by the receive callback.
 */
public final class LocationQuery extends NetworkCodes
{
  public double longitude;
  public double latitude;
  public int type;
  public int page;

  public LocationQuery() { this.commandCode = CommandId.IM_CMD_LOCATION_QUERY.getValue(); }

  @Override
  public final void buildParams() throws JSONException {
    // Longitude is sent as xpos and latitude as ypos.
    this.params.put("xpos", this.longitude);
    this.params.put("ypos", this.latitude);
    this.params.put("type", this.type);
    // type and page go as set, with page defaulting to 0.
    this.params.put("page", this.page);
  }
}
