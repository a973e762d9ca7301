/*
 * Builds, off the UI thread, a looping animated drawable for each emoticon span of a text snapshot
 * and attaches it as an image span. It then records the animations for the TextView in the owner's
 * shared map and posts a SpanApplyTask through the handler. The cursor is passed through
 * unchanged. If the TextView's text stops matching the snapshot, it stops without storing or
 * posting anything.
 */
package app.emoji.panel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one animated drawable per emoticon span of text off the UI thread, then posts a
 * SpanApplyTask to the handler to apply the spans; the cursor is passed through unchanged.
 */
final class AnimatedSpanLoader implements Runnable {

    private final TextView textView;
    private final String text;
    private final List<EmoticonText.EmoticonSpan> emoticonSpans;
    private final Handler handler;
    private final int cursor;
    /**
     * Its animations map is shared per TextView and is only touched while synchronized on the map
     * itself.
     */
    private EmoticonText owner;

    AnimatedSpanLoader(EmoticonText owner, String text, List<EmoticonText.EmoticonSpan> emoticonSpans,
                       TextView textView, Handler handler, int cursor) {
        this.owner = owner;
        this.text = text;
        this.emoticonSpans = emoticonSpans;
        this.textView = textView;
        this.handler = handler;
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        // Spans are set on a copy of the snapshot text, not on the TextView's live content.
        SpannableString spannable = new SpannableString(text);
        ArrayList<EmoticonAnimation> animations = new ArrayList<EmoticonAnimation>();
        int i = 0;
        do
        {
            // With an empty span list the loop ends at once, so an empty animation list is still
            // stored and posted.
            if(i >= emoticonSpans.size())
                break;
            EmoticonAnimation animation = new EmoticonAnimation(textView);
            GifDecoder decoder = new GifDecoder();
            FileInputStream in;
            try
            {
                in = new FileInputStream(new File(PhotoHelper.getEmoticonDir(), emoticonSpans.get(i).key));
            }
            catch(FileNotFoundException e)
            {
                // A missing file leaves the stream null, and it is still handed to decoder.read;
                // the returned status alone picks the branch below.
                e.printStackTrace();
                in = null;
            }
            // Status 0 is handled as a multi-frame GIF; any other status falls back to a single
            // still image.
            int status = decoder.read(in);
            String key = emoticonSpans.get(i).key;
            //从缓存中获取计算好的bitmap
            Bitmap bitmap = EmoticonManager.bitmapCache.get(key);
            //对读取的表情文件是gif还是png进行分别处理
            if(status == 0)
            {
                if(bitmap != null)//从缓存中获取计算好的bitmap，省的在重新计算一次
                {
                    animation.addFrame(new BitmapDrawable(bitmap), decoder.getDelay(0));
                } else
                {
                    // Only the first frame is cached, so a cache hit still decodes the remaining
                    // frames.
                    Bitmap firstFrame = decoder.getFrame(0);
                    animation.addFrame(new BitmapDrawable(firstFrame), decoder.getDelay(0));
                    EmoticonManager.bitmapCache.put(key, firstFrame);
                }
                //对获得的GIF表情的所有帧数进行添加
                for(int k = 1; k < decoder.getFrameCount(); k++)
                {
                    // Frames after the first are read in order; a 3-frame GIF reads k=1 and k=2
                    // with their own delays.
                    Bitmap frame = decoder.nextFrame();
                    animation.addFrame(new BitmapDrawable(frame), decoder.getDelay(k));
                }

            } else
            {
                // Any failure while loading the still image is swallowed, leaving an animation
                // with no frame that is still spanned.
                try
                {
                    if(bitmap != null)//从缓存中获取计算好的bitmap，省的在重新计算一次
                    {
                        animation.addFrame(new BitmapDrawable(bitmap), 1000);
                    } else
                    {
                        Bitmap loadedBitmap = EmoticonManager.loadBitmap(key);
                        animation.addFrame(new BitmapDrawable(loadedBitmap), 1000);
                        EmoticonManager.bitmapCache.put(key, loadedBitmap);
                    }
                }
                catch(Exception ignored) { }

            }
            // Every emoticon is drawn at the manager's fixed face size, whatever the bitmap's own
            // size.
            animation.setBounds(0, 0, EmoticonManager.faceWidth, EmoticonManager.faceHeight);
            animation.setOneShot(false);
            // end is inclusive, hence the +1.
            spannable.setSpan(new ImageSpan(animation, ImageSpan.ALIGN_BOTTOM),  emoticonSpans.get(i).start,
                                    1 + emoticonSpans.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            animations.add(animation);
            // Text edited since the snapshot makes these spans stale, so nothing is stored or
            // applied.
            if(!textView.getText().toString().equals(text))
                return;
            i++;
        } while(true);
        //将动态表情资源添加到animations中
        synchronized(owner.animations) {
            // This replaces any earlier animation list held for the same TextView.
            owner.animations.put(textView, animations);
        }

        // The task runs on the handler's thread after a 50 ms delay.
        handler.postDelayed(new SpanApplyTask(this, textView, text, spannable, cursor, animations), 50);
    }
}
