/*
 * Replaces emoticon codes written as {name} in text with inline image spans, using
 * EmoticonManager's face map to find each code's file and the shared EmoticonManager.bitmapCache
 * for the images. setEmoticonText renders static spans. setAnimatedText first stops the animations
 * registered for that view, renders static spans, and when the span count, renderMode and the
 * stopping flag allow it, starts a background AnimatedSpanLoader thread. The animations map is
 * always synchronized on itself here and lets stopAll and stopAllWithGuard stop what runs. The
 * remaining static helpers write log entries to files under AppContext.getLogDir(), and to Log and
 * standard streams, finding callers by stack-trace depth.
 */
package app.emoji.panel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.net.socket.NetworkCodes.AnimationListener;

import app.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmoticonText {

	 /**
	  * Animations per view, in insertion order; every access in this class synchronizes on the map
	  * itself.
	  */
	 Map<TextView, List<EmoticonAnimation>> animations;
	 AnimationListener listener;
	/**
	 * Upper bound on the number of spans for which animation starts; text with more spans stays
	 * static.
	 */
	private int maxAnimated;
	/**
	 * Set only while stopAllWithGuard runs; setAnimatedText starts no animation while it is set.
	 */
	private boolean stopping;
	/**
	 * Values 1 and 2 turn animation off in setAnimatedText.
	 */
	private int renderMode;
	/**
	 * Keys are whole codes including both braces, and values are file names, which also serve as
	 * bitmap cache keys.
	 */
	private HashMap<String, String> emojiMap;
	
	public EmoticonText(int max) {
		// Overwritten by max a few lines below; the no-arg constructor passes 9.
		maxAnimated=9;
		emojiMap=EmoticonManager.getFaceMap();
		listener = null;
        animations= new LinkedHashMap<TextView, List<EmoticonAnimation>>();
        maxAnimated=max;
    }

    public EmoticonText() {
        this(9);
    }
    
    private void setListener(AnimationListener listener) {
        this.listener = listener;
    }

	/**
	 * Stops every animation and empties the map, and also clears the shared bitmap cache, so
	 * EmoticonPanel and later spans decode their images again.
	 */
	public final void stopAll() {
        synchronized (animations) {
            for (TextView view : animations.keySet()) {
                List<EmoticonAnimation> list = animations.get(view);
                if (list != null) {
                    for (EmoticonAnimation animation : list)
                        animation.stop();
                }
            }
            animations.clear();
            EmoticonManager.bitmapCache.clear();
        }
    }

    public final void setEmoticonText(TextView textView, String text) {
	            // Text lacking either brace cannot hold a code and is set as it is.
	            if (text.indexOf('{') < 0 || text.indexOf('}') < 0) {
	                textView.setText(text);
	                return;
	            }

	            List<EmoticonSpan> spans= new ArrayList<EmoticonSpan>();
	            // Each pass jumps to the next '{' and then to the following '}'; for an unknown
	            // code i returns to the '{' so scanning resumes just after it. In "a{x{smile}" the
	            // candidate "{x{smile}" (1 to 9) is unknown, so the next pass finds "{smile}" at 3
	            // to 9.
	            for (int i = 0; i < text.length(); i++) {
	                int start = text.indexOf('{', i);
	                if (start == -1)
	                    break;
	                i = text.indexOf('}', start + 1);
	                if (i == -1)
	                    break;
	                String emotion = text.substring(start, i + 1);
	                if (!emojiMap.containsKey(emotion)) {
	                    i = start;
	                } else {
	                    String filePath=emojiMap.get(emotion);
	                    EmoticonSpan span= new EmoticonSpan(start, i, filePath);
	                    spans.add(span);
	                }
	            }

	            // Braces were found but no code matched, so the text is set plainly.
	            if (spans.size() == 0) {
	                textView.setText(text);
	                return;
	            }

	            applySpans(textView, text, spans);
	        }

	    
	public final void setAnimatedText(TextView textView, String text, Handler handler) {
            	synchronized (animations) {
                    // Animations started for this view's earlier text are stopped and removed
                    // before new text is set.
                    List<EmoticonAnimation> list = animations.get(textView);
                    if (list != null) {
                        for (EmoticonAnimation animation : list) {
                            animation.stop();
                        }
                        animations.remove(textView);
                    }
            	}
	            // The cursor is read before the text is cleared and is passed on so the selection
	            // can be restored.
	            int cursor = textView.getSelectionStart();
	            textView.setText("");
	            if (text.indexOf('{') < 0 || text.indexOf('}') < 0) {
	                textView.setText(text);
	                return;
	            }

	            List<EmoticonSpan> spans= new ArrayList<EmoticonSpan>();
	            for (int i = 0; i < text.length(); i++) {
	                int start = text.indexOf('{', i);
	                if (start == -1)
	                    break;
	                i = text.indexOf('}', start + 1);
	                if (i == -1)
	                    break;
	                String face = text.substring(start, i + 1);
	                if (!emojiMap.containsKey(face)) {
	                    i = start;
	                } else {
                    	
	                	EmoticonSpan span=new EmoticonSpan(start, i, emojiMap.get(face));
	                    
	                    spans.add(span);
	                }
	            }

	            if (spans.size() == 0) {
	            	// Posted to the view's queue rather than set directly; the task receives the
	            	// text and the saved cursor.
	            	textView.post(new PlainTextTask(this, textView, text, cursor));
	                return;
	            }

	            int size = spans.size();
	            applySpans(textView, text, spans);
	            // Static spans are shown first; only then does a new thread load the animations
	            // for this text.
	            if (size <= maxAnimated && renderMode != 1 && renderMode != 2 && !stopping) {
	                (new Thread(new AnimatedSpanLoader(this, text, spans, textView, handler, cursor))).start();
	        }
	}


	/**
	 * The number of views whose emoticons are animated now; 0 means none runs.
	 */
	public final int getAnimatedCount(int max) {
        synchronized (animations) {
            return animations.size();
        }
    }

	/**
	 * Like stopAll, but it does nothing when no animation runs, keeps the bitmap cache and raises
	 * stopping while it stops them.
	 */
	public final void stopAllWithGuard() {
        synchronized (animations) {
            if (animations.size() > 0) {
                stopping = true;
                for (TextView view : animations.keySet()) {
                    List<EmoticonAnimation> list = animations.get(view);
                    if (list != null) {
                        for (EmoticonAnimation animation : list)
                            animation.stop();
                    }
                }
                animations.clear();
                stopping = false;
            }
        }
    }

    

    

    /**
     * Sets the text, restores an EditText's selection and then attaches one ImageSpan per code,
     * taking each bitmap from the cache or decoding and caching it. A decode result of 0 counts as
     * success, and any other result falls back to EmoticonManager.loadBitmap.
     */
    private static void applySpans(TextView textView, String text, List<EmoticonSpan> spans) {
	            textView.setText(text);
	            SpannableString spannable = new SpannableString(text);
	            int size=spans.size();
	            int cursor=textView.getSelectionStart();
	            textView.setText(spannable);
	            if(textView instanceof EditText)
	            ((EditText)textView).setSelection(cursor);
	            for (int i = 0; i < size; i++) {
	            	String filePath=spans.get(i).key;
	            	Bitmap bitmap=EmoticonManager.bitmapCache.get(filePath);
	            	if(bitmap == null){
	            		FileInputStream in=null;
						try {
	                        in=new FileInputStream(new File(PhotoHelper.getEmoticonDir(),filePath));
                        }
						catch (FileNotFoundException e) {
	                       e.printStackTrace();
                        }
						GifDecoder decoder = new GifDecoder();
						decoder.setSingleFrame(true);
						int result = decoder.read(in);
						if(result == 0){
							bitmap=decoder.getBitmap();
							// The first bitmap decoded here or in EmoticonPanel fixes faceWidth
							// and faceHeight, and every span is drawn at that size whatever its
							// bitmap's own size.
							if(EmoticonManager.faceHeight == 0){
								EmoticonManager.faceHeight=bitmap.getHeight();
								EmoticonManager.faceWidth=bitmap.getWidth();
							}
							EmoticonManager.bitmapCache.put(filePath, bitmap);
						}
						else{
							try {
								bitmap=EmoticonManager.loadBitmap(filePath);
								if(EmoticonManager.faceHeight == 0){
									EmoticonManager.faceHeight=bitmap.getHeight();
									EmoticonManager.faceWidth=bitmap.getWidth();
								}
								EmoticonManager.bitmapCache.put(filePath, bitmap);
							} catch (Exception e) {}
						}
	            	}
	                BitmapDrawable drawable=new BitmapDrawable(bitmap);
	            	drawable.setBounds(0, 0, EmoticonManager.faceWidth, EmoticonManager.faceHeight);
	                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	                // end is the index of '}', so end + 1 makes the span cover it: "{smile}" at 3
	                // to 9 spans 3 to 10.
	                spannable.setSpan(span, spans.get(i).start, spans.get(i).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }

	            // Set again once all spans are attached, since the earlier setText calls came
	            // before any span existed.
	            textView.setText(spannable);
	        }

	    @SuppressWarnings("unused")
		final class EmoticonSpan {

	        public EmoticonSpan(int start, int end, String key) {
	            this.start = start;
	            this.end = end;
	            this.key = key;
	        }

	        int start;
	        int end;
	        String key;

	    }
	    
	    public final void setRenderMode(int mode)
	    {
	        renderMode = mode;
	    }
	    
	    public final void setMaxAnimated(int max){
	    	 maxAnimated = max;
	    }
	    
	    public static void ensureDirectory(String name) {
	        File file = new File(name);
	        // Creates the directory and any missing parents; if mkdirs fails, for example because
	        // a plain file has that name, logError writes an entry.
	        if (!file.exists() || !file.isDirectory())
	            if (!file.mkdirs())
	                logError();
	    }
	    
	    /**
	     * Appends an entry to the error log or to the normal log: three blank lines, the message
	     * prefixed by "---" or a blank line for null, and file, line, class and method of stack
	     * frames 4, 5 and 6 when present. Depths count from the top of getStackTrace(), so the
	     * frames reported depend on how many calls lie between the logged code and this method.
	     */
	    private static void writeLog(String message, boolean isErrorLog) {
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
	        String alertLog = dateFormat.format(new Date()) + "  \r\n  \r\n" + "File:" + Thread.currentThread().getStackTrace()[4].getFileName() + "  \r\n-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[4].getLineNumber() + "  \r\n-"
	            + "--" + "Class:" + Thread.currentThread().getStackTrace()[4].getClassName() + "  \r\n-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[4].getMethodName() + "  \r\n  \r\n";
	        if (Thread.currentThread().getStackTrace().length > 5)
	            alertLog = alertLog + "File:" + Thread.currentThread().getStackTrace()[5].getFileName() + "  \r\n-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[5].getLineNumber()
	            + "  \r\n-" + "--" + "Class:" + Thread.currentThread().getStackTrace()[5].getClassName() + "  \r\n-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[5].getMethodName() + "  \r\n  \r\n";
	        if (Thread.currentThread().getStackTrace().length > 6)
	            alertLog = alertLog + "File:" + Thread.currentThread().getStackTrace()[6].getFileName() + "  \r\n-" + "--" + "Line:" + Thread.currentThread().getStackTrace()[6].getLineNumber()
	            + "  \r\n-" + "--" + "Class:" + Thread.currentThread().getStackTrace()[6].getClassName() + "  \r\n-" + "--" + "Method:" + Thread.currentThread().getStackTrace()[6].getMethodName() + "  \r\n  \r\n";
	        try {
	            FileWriter fileWriter;
	            // FileWriter opened with true appends, so entries accumulate in the file.
	            if (isErrorLog)
	                fileWriter = new FileWriter(errorLogPath(), true);
	            else
	                fileWriter = new FileWriter(logPath(), true);
	            fileWriter.append("  \r\n");
	            fileWriter.append("  \r\n");
	            fileWriter.append("  \r\n");
	            if (message == null)
	                fileWriter.append("  \r\n");
	            else
	                fileWriter.append("---" + message + "  \r\n");
	            fileWriter.append(alertLog);
	            fileWriter.append("  \r\n");
	            fileWriter.append("  \r\n");
	            fileWriter.append("  \r\n");
	            fileWriter.close();
	        } catch (IOException e) {
	        }
	        // Error entries also go to standard error, even if the file write failed and was
	        // swallowed above.
	        if (isErrorLog) {
	            System.err.println(message);
	            System.err.println(alertLog);
	        }
	    }
	    
	    /**
	     * Like the other typed log helpers, prints the location of stack frame 4 and then the
	     * value, under tag IMSDK and to standard output.
	     */
	    private static void logBoolean(boolean value) {
	        logCaller(4);

	        Log.i("IMSDK", String.valueOf(value));
	        System.out.println(String.valueOf(value));

	    }
	    
	    private static void logInt(int value) {
	        logCaller(4);

	        Log.i("IMSDK", String.valueOf(value));
	        System.out.println(String.valueOf(value));

	    }
	    
	    private static void logLong(long value) {
	        logCaller(4);

	        Log.i("IMSDK", String.valueOf(value));
	        System.out.println(String.valueOf(value));

	    }
	    
	    private static void logFloat(float value) {
	        logCaller(4);

	        Log.i("IMSDK", String.valueOf(value));
	        System.out.println(String.valueOf(value));

	    }
	    
	    private static void logByte(byte value) {
	        logCaller(4);

	        Log.i("IMSDK", String.valueOf(value));
	        System.out.println(String.valueOf(value));

	    }
	    
	    private static void logString(String s) {
	        logCaller(4);
	        if (s == null){
	            Log.i("IMSDK","null");
	            System.out.println("null");
	        }else{
	        	Log.i("IMSDK",s);
	        	 System.out.println(s);

	        }

	    }
	    
	    private static void logBytes(byte[] bytes) {
	        String message = "";
	        try {
	            // If UTF8 is not supported, message stays empty and an entry with an empty message
	            // is still written.
	            message = new String(bytes, "UTF8");
	        } catch (UnsupportedEncodingException e) {
	        }
	        writeLog(message, false);
	    }
	    
	    public static String logPath() {
	        String name = "DL";
	        // The file name depends on debug mode.
	        if (AppContext.isDebugMode())
	            name = "DTLog.txt";
	        return (new File(AppContext.getLogDir(), name)).toString();
	    }
	    
	    public static void writeLogFile(String message) {
	        writeLog(message, false);
	    }
	    
	    /**
	     * Logs count frames starting at depth 4, one line per frame.
	     */
	    private static void logStackDepth(int count) {
	        int j = 0;
	        do {
	            // A count of 0 or less logs nothing; a count of 3 logs depths 4, 5 and 6.
	            if (j >= count)
	                return;
	            logCaller(j + 4);
	            j++;
	        } while (true);
	    }
	    
	    private static boolean isDirectory(String name) {
	        File file = new File(name);
	        return file.exists() && file.isDirectory();
	    }
	    
	    private static String readLog() {
	        String message = "";
	        try {
	            FileReader fileReader = new FileReader(errorLogPath());
	            BufferedReader bufferedReader = new BufferedReader(fileReader, 500);
	            do {
	                String line;
	                // Lines are joined with \r\n, so the result ends with \r\n unless the file is
	                // empty.
	                if ((line = bufferedReader.readLine()) == null)
	                    break;
	                message = message + line;
	                message = message + "\r\n";
	            } while (true);
	            bufferedReader.close();
	            fileReader.close();
	        } catch (FileNotFoundException e) {
	            // On a missing file or a read error, error entries are written and "" is returned.
	            logError();
	            writeLog(e.toString(), false);
	            message = "";
	        } catch (IOException e) {
	            logError();
	            writeLog(e.toString(), false);
	            message = "";
	        }
	        return message;
	    }
	    
	    private static void deleteLogs() {
	        // A failed delete calls logError, which appends to both logs, so a log file can exist
	        // again after this returns.
	        if (!new File(errorLogPath()).delete())
	            logError();
	        if (!new File(logPath()).delete())
	            logError();
	    }
	    
	    private static void writeEmptyLog() {
	        // A null message writes a blank message line followed by the usual stack frames.
	        writeLog(null, false);
	    }
	    
	    public static void logError() {
	        // The same text goes to both files, and to standard error once, through the error-log
	        // write.
	        writeLog("Error Occured!", true);
	        writeLog("Error Occured!", false);
	    }
	    
	    private static void logCurrentLocation() {
	        logCaller(4);
	    }
	    
	    public static String errorLogPath() {
	        String name = "DEL";
	        if (AppContext.isDebugMode())
	            name = "DTErrorLog.txt";
	        return (new File(AppContext.getLogDir(), name)).toString();
	    }
	    
	    /**
	     * depth counts from the top of getStackTrace(); an index past its length throws.
	     */
	    public static void logCaller(int depth) {
	        Log.i("IMSDK","File:" + Thread.currentThread().getStackTrace()[depth].getFileName() + " Line:" + Thread.currentThread().getStackTrace()[depth].getLineNumber() + " Class:" + Thread.currentThread().getStackTrace()[depth].getClassName() + " Method:" + Thread.currentThread().getStackTrace()[depth].getMethodName());	    	
	        // The same location line is printed both to Log under tag IMSDK and to standard
	        // output.
	        System.out.println("File:" + Thread.currentThread().getStackTrace()[depth].getFileName() + " Line:" + Thread.currentThread().getStackTrace()[depth].getLineNumber() + " Class:" + Thread.currentThread().getStackTrace()[depth].getClassName() + " Method:" + Thread.currentThread().getStackTrace()[depth].getMethodName());	    	
	    }
			
	}
