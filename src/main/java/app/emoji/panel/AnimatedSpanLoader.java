package app.emoji.panel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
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
 * SpanApplyTask to the handler to apply the spans; generation is passed through unchanged.
 */
final class AnimatedSpanLoader implements Runnable {

    private final TextView textView;
    private final String text;
    private final List emoticonSpans;
    private final Handler handler;
    private final int generation;
    private EmoticonText owner;

    AnimatedSpanLoader(EmoticonText owner, String text, List emoticonSpans,
                       TextView textView, Handler handler, int generation) {
        this.owner = owner;
        this.text = text;
        this.emoticonSpans = emoticonSpans;
        this.textView = textView;
        this.handler = handler;
        this.generation = generation;
    }

    @Override
    public final void run() {
        String currentText = text;
        SpannableString spannablestring = new SpannableString(currentText);
        ArrayList animations = new ArrayList();
        int i = 0;
        do
        {
            if(i >= emoticonSpans.size())
                break;
            EmoticonAnimation emoticonanimation = new EmoticonAnimation(textView);
            GifDecoder gifdecoder = new GifDecoder();
            FileInputStream fileinputstream;
            try
            {
                fileinputstream = new FileInputStream(new File(PhotoHelper.getEmoticonDir(), ((EmoticonText.EmoticonSpan)emoticonSpans.get(i)).key));
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                filenotfoundexception.printStackTrace();
                fileinputstream = null;
            }
            // The stream may be null when the file is missing; status 0 is taken as a decoded GIF,
            // any other status falls back to a single still bitmap.
            int status = gifdecoder.read(fileinputstream);
            String key = ((EmoticonText.EmoticonSpan)emoticonSpans.get(i)).key;
            //从缓存中获取计算好的bitmap
            android.graphics.Bitmap bitmap = (android.graphics.Bitmap)EmoticonManager.bitmapCache.get(key);
            //对读取的表情文件是gif还是png进行分别处理
            if(status == 0)
            {
                // The cache holds only the first frame, so frames 1 onward are always decoded
                // again from the GIF.
                if(bitmap != null)//从缓存中获取计算好的bitmap，省的在重新计算一次
                {
                    BitmapDrawable bitmapdrawable = new BitmapDrawable(bitmap);
                    emoticonanimation.addFrame(bitmapdrawable, gifdecoder.getDelay(0));
                } else
                {
                    android.graphics.Bitmap firstFrame = gifdecoder.getFrame(0);
                    BitmapDrawable bitmapdrawable1 = new BitmapDrawable(firstFrame);
                    emoticonanimation.addFrame(bitmapdrawable1, gifdecoder.getDelay(0));
                    EmoticonManager.bitmapCache.put(key, firstFrame);
                }
                //对获得的GIF表情的所有帧数进行添加
                for(int k = 1; k < gifdecoder.getFrameCount(); k++)
                {
                    android.graphics.Bitmap frame = gifdecoder.nextFrame();
                    BitmapDrawable bitmapdrawable2 = new BitmapDrawable(frame);
                    emoticonanimation.addFrame(bitmapdrawable2, gifdecoder.getDelay(k));
                }

            } else
            {
                // Any failure while loading the still image is swallowed, leaving an animation
                // with no frames for this span.
                try
                {
                    if(bitmap != null)//从缓存中获取计算好的bitmap，省的在重新计算一次
                    {
                        BitmapDrawable bitmapdrawable3 = new BitmapDrawable(bitmap);
                        // A still image gets one frame held for 1000 ms, looped by
                        // setOneShot(false).
                        emoticonanimation.addFrame(bitmapdrawable3, 1000);
                    } else
                    {
                        android.graphics.Bitmap loadedBitmap = EmoticonManager.loadBitmap(key);
                        BitmapDrawable bitmapdrawable4 = new BitmapDrawable(loadedBitmap);
                        emoticonanimation.addFrame(bitmapdrawable4, 1000);
                        EmoticonManager.bitmapCache.put(key, loadedBitmap);
                    }
                }
                catch(Exception ignored) { }

            }
            emoticonanimation.setBounds(0, 0, EmoticonManager.faceWidth, EmoticonManager.faceHeight);
            emoticonanimation.setOneShot(false);
            // end is inclusive, hence the +1; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
            spannablestring.setSpan(new ImageSpan(emoticonanimation, 0),  ((EmoticonText.EmoticonSpan)emoticonSpans.get(i)).start,
                                    1 + ((EmoticonText.EmoticonSpan)emoticonSpans.get(i)).end, 33);
            animations.add(emoticonanimation);
            // Stops without storing or posting anything once the view shows other text, so a stale
            // result is never applied; this is checked after every span.
            if(!textView.getText().toString().equals(currentText))
                return;
            i++;
        } while(true);
        //将动态表情资源添加到animations中
        synchronized(owner.animations) {
            owner.animations.put(textView, animations);
        }

        // The spans are applied 50 ms later on the handler's thread, which must be the thread that
        // owns textView.
        int delay = 50;
        handler.postDelayed(new SpanApplyTask(this, textView, currentText, spannablestring, generation, animations), delay);
    }
}
