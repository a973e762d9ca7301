/*
 * Runs a volume-driven background animation for a ChatViewCallback panel, chosen by message code.
 * Code 1 shows the drawable for the current volume level and queues itself again on
 * panel.animationHandler. Code 2 calls startAnimation and then starts that loop, code 3 removes
 * pending code-1 messages to stop it, and code 4 dismisses the panel.
 */
package app.emoji.animation;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AnimationHandler extends Handler{
	private ChatViewCallback panel;
	
	AnimationHandler(ChatViewCallback panel){
		super();
		this.panel=panel;
	}
	@Override
	public final void handleMessage(Message message){
		switch(message.what){
			case 1:
				// show the background for the current level and repeat every 150 ms
				int level=ChatViewCallback.levelOf(panel.volume);
				// levelOf must return 1 to levelIds.length, since the array is read at level-1.
				int id=panel.levelIds[level-1];
				Log.i("test", "level : "+level+" id: "+id);
				if(id>0){
					panel.backgroundView.setBackground(panel.context.getResources().getDrawable(id));
				}
				panel.animationHandler.sendEmptyMessageDelayed(1, 150);
				break;
			case 2:
				try {
	                panel.startAnimation();
	                panel.animationHandler.sendEmptyMessage(1);
                }
                catch (Exception e) {
                	if(panel.errorListener!=null){
                		panel.errorListener.onError(e.getMessage());
                	}
                }
	            break;
			case 3:
				panel.animationHandler.removeMessages(1);
				break;
			case 4:
				panel.dismiss();
				break;
		}
	}
}
