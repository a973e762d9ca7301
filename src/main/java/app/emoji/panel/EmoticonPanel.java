/*
 * Builds a paged emoticon picker: a ViewPager whose pages each hold 21 image buttons, and a row of
 * dot indicators with one dot per page. The constructor loads the name-to-file and index-to-name
 * maps through EmoticonManager, finishing the activity if that fails, and then creates the dots.
 * show() attaches the adapter, dots and page listener, and hide() detaches them. Pages are built
 * lazily and kept by position, and their bitmaps come from EmoticonManager.bitmapCache or are
 * decoded from the emoticon directory and then cached. A button click sends message code 5 with
 * the emoticon's name to the handler passed in.
 */
package app.emoji.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.emoticon.EmoticonManager;
import app.emoticon.PhotoHelper;
import app.emoticon.ResourceLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class EmoticonPanel implements View.OnClickListener{
	private Context context;
	private Activity activity;
	private ViewPager viewPager;
	private LinearLayout dotContainer;
	/**
	 * Page holders keyed by position; they stay here after destroyItem, so a revisited page reuses
	 * its inflated views and buttons.
	 */
	private SparseArray<PageHolder> holders;
	private ArrayList<ImageView> dots;
	private EmoticonPagerAdapter pagerAdapter;
	private DotPageListener pageListener;
	private boolean shown;
	/**
	 * Last selected page, kept across hide() so the next show() returns to it; starts at 0.
	 */
	private int currentPage=0;
	/**
	 * Static, so the maps outlive one panel: loadEmoticons returns true without reparsing while
	 * this map still has entries.
	 */
	private static LinkedHashMap<String, String> emojiNameToFile;
	/**
	 * Keys are absolute emoticon indexes, page * 21 + button slot, matching the button tags set in
	 * createPage.
	 */
	private static LinkedHashMap<Integer, String> emojiIndexToName;
	/**
	 * Receives message code 5 with the clicked emoticon's name as obj.
	 */
	private Handler clickHandler;
	
	public EmoticonPanel(Activity activity,ViewPager viewPager,View dotContainer,Handler handler){
		this.activity=activity;
		this.context=activity;
		this.viewPager=viewPager;
		this.dotContainer=(LinearLayout) dotContainer;
		this.holders=new SparseArray<PageHolder>();
		this.pagerAdapter=new EmoticonPagerAdapter();
		this.pageListener=new DotPageListener();
		this.clickHandler=handler;
		if(!loadEmoticons()){
			((Activity) this.context).finish();
		}
		else{
			// Dots are built only after the maps loaded, because their count comes from the map
			// size.
			buildDots();
		}
	}
	
	/**
	 * On each selection, marks the new page's dot as selected and resets the two dots beside it to
	 * unselected.
	 */
	public final class DotPageListener implements ViewPager.OnPageChangeListener {
		private EmoticonPanel panel=EmoticonPanel.this;
		
		@Override
		public final void onPageSelected(int index){
			// Positions with no matching dot are ignored.
			if((index < 0) || (index > panel.dots.size()-1)) {
                return;
            }
			int newPage=index;
			panel.currentPage = newPage;
			ImageView newDotImage=panel.dots.get(newPage);
			ImageView preDotImage=null;
			// The first page has no previous dot and the last page has no next dot, so each
			// neighbour is reset only if it exists.
			if(newPage > 0){
				preDotImage=panel.dots.get(newPage -1);
			}
			ImageView nextDotImage=null;
			if(newPage < panel.dots.size() -1){
				nextDotImage=panel.dots.get(newPage +1);
			}
			newDotImage.setImageResource(ResourceLookup.getResourceId(panel.context, "drawable", "dot_select"));
			if(preDotImage != null){
				preDotImage.setImageResource(ResourceLookup.getResourceId(panel.context, "drawable", "dot_unselect"));
			}
			if(nextDotImage != null){
				nextDotImage.setImageResource(ResourceLookup.getResourceId(panel.context, "drawable", "dot_unselect"));
			}
		}

		@Override
        public final void onPageScrollStateChanged(int state) {
        }

		@Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
	}
	
	final class EmoticonPagerAdapter extends PagerAdapter {
		private EmoticonPanel panel=EmoticonPanel.this;
		
		@Override
		public final void destroyItem(View container,int position,Object object){
			// The view is removed but the holder stays in holders, so instantiateItem can add it
			// back.
			final PageHolder holder=panel.holders.get(position);
			if(holder != null){
				((ViewPager) container).removeView(holder.view);
			}
		}
		
		/**
		 * Ceiling of size / 21: 50 emoticons give 50 % 21 = 8 > 0, so 2 + 1 = 3 pages; 42 give
		 * exactly 2; an empty map gives 0.
		 */
		@Override
		public final int getCount(){
			// 21 emoticons per page
			if(panel.emojiNameToFile.size() % 21 > 0){
				return (panel.emojiNameToFile.size() / 21) + 1;
			} else{
				return panel.emojiNameToFile.size() / 21;
			}
		}
		
		@Override
		public final Object instantiateItem(View container,int position){
			PageHolder holder=panel.holders.get(position);
			if(holder == null){
				holder=panel.createPage(position);
				panel.holders.put(position, holder);
			}
			int start=position * 21;
			// Below 61 cached bitmaps, loadBitmaps decodes whatever this page still lacks;
			// otherwise the images are read from the cache only.
			if(EmoticonManager.bitmapCache.size() < 61){
				panel.loadBitmaps(start,((position + 1) * 21), holder);
			}
			else{
				// Stops at the map size as well as the page end: with 50 emoticons, page 2 covers
				// indexes 42 to 49, fills slots 0 to 7 and leaves the other slots untouched.
				for(int i=start; i < panel.emojiNameToFile.size() && i < (position + 1) * 21; i++) {
					ImageButton btn=holder.buttons.get(i-start);
					// Index to name, then name to file name; the file name is the cache key.
					String fileName=panel.emojiNameToFile.get(panel.emojiIndexToName.get(i));
					btn.setImageBitmap(EmoticonManager.bitmapCache.get(fileName));
                }
			}
			((ViewPager) container).addView(holder.view);
			// The page view itself is the key object, which isViewFromObject matches by identity.
			return holder.view;
		}
		
		@Override
		public final boolean isViewFromObject(View view,Object object){
			return view == object;
		}
	}
	
	final class PageHolder {
		private EmoticonPanel panel=EmoticonPanel.this;
		/**
		 * Buttons in slot order 0 to 20, so slot k shows emoticon start + k.
		 */
		ArrayList<ImageButton> buttons;
		View view;
	}
	
	private PageHolder createPage(int index){
		PageHolder holder=new PageHolder();
		int start=index * 21;
		// Each call inflates a new copy of the page layout; the results are kept in holders by the
		// adapter.
		View view=LayoutInflater.from(context).inflate(ResourceLookup.getResourceId(context,"layout", "emotion_pager_classical_item"), null);
		ImageButton button;
		holder.buttons=new ArrayList<ImageButton>();
		for(int i=0;i<21;i++){
			// The layout needs ids emo_1 to emo_21; if one is missing, findViewById returns null
			// and the next line throws.
			button=(ImageButton) view.findViewById(context.getResources().getIdentifier("emo_" + (i + 1),"id", context.getPackageName()));
			button.setOnClickListener(this);
			// The tag is the absolute index as text, parsed back in onClick: page 2, slot 4 gets
			// "46".
			button.setTag(String.valueOf(start + i));
			holder.buttons.add(button);
		}
		holder.view=view;
		return holder;
	}
	
	/**
	 * end may exceed the emoticon count on the last page; decoding stops at the map size, as the
	 * cached branch of instantiateItem does.
	 */
	private synchronized void loadBitmaps(int start,int end,PageHolder holder){
		String filename;
		// With 61 or more cached bitmaps, buttons take their images straight from the cache and
		// nothing is decoded.
		if(EmoticonManager.bitmapCache.size() >= 61){
			if(holder != null){
				for(int i=start;i < end;i++){
					ImageButton button=holder.buttons.get(i - start);
					filename=emojiNameToFile.get(emojiIndexToName.get(i));
					button.setImageBitmap(EmoticonManager.bitmapCache.get(filename));
                }
			}
 		}
		else{
			// Otherwise each index in range uses its cached bitmap if there is one, or is decoded
			// and added to the cache.
			for(int i=start;i<end && i<emojiNameToFile.size();i++){
				filename=emojiNameToFile.get(emojiIndexToName.get(i));
				Bitmap bitmap=EmoticonManager.bitmapCache.get(filename);
				if(bitmap != null){
					if(holder != null){
						holder.buttons.get(i - start).setImageBitmap(bitmap);
					}
				}
				else{
					if(bitmap == null){
						FileInputStream in=null;
						try {
	                        in=new FileInputStream(new File(PhotoHelper.getEmoticonDir(),filename));
                        }
						catch (FileNotFoundException e) {
	                       e.printStackTrace();
                        }
						GifDecoder decoder = new GifDecoder();
						decoder.setSingleFrame(true);
						int result = decoder.read(in);
						// A result of 0 counts as a successful decode; any other result falls
						// through to EmoticonManager.loadBitmap.
						if(result == 0){
							bitmap=decoder.getBitmap();
							if(holder != null)
							holder.buttons.get(i - start).setImageBitmap(bitmap);
							// The first bitmap obtained here or in EmoticonText sets faceWidth and
							// faceHeight, and EmoticonText uses that size to bound every span.
							if(EmoticonManager.faceHeight == 0){
								EmoticonManager.faceHeight=bitmap.getHeight();
								EmoticonManager.faceWidth=bitmap.getWidth();
							}
							// Cached under its file name, so later pages and EmoticonText's spans
							// reuse the bitmap.
							EmoticonManager.bitmapCache.put(filename, bitmap);
						}
						else{
							// Any exception here is swallowed: the button stays without an image
							// and nothing is cached, so a later call tries again.
							try {
								bitmap=EmoticonManager.loadBitmap(filename);
								if(holder != null)
								holder.buttons.get(i - start).setImageBitmap(bitmap);
								if(EmoticonManager.faceHeight == 0){
									EmoticonManager.faceHeight=bitmap.getHeight();
									EmoticonManager.faceWidth=bitmap.getWidth();
								}
								EmoticonManager.bitmapCache.put(filename, bitmap);
							} catch (Exception e) {}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the maps are usable: taken from EmoticonManager if it has loaded them,
	 * kept if the static map already has entries, or parsed from face.xml in the emoticon
	 * directory. A missing or unparsable face.xml clears the "gifLoaded" preference, calls
	 * initFaces and returns false.
	 */
	private boolean loadEmoticons(){
		if(EmoticonManager.isFaceMapLoaded()){
			emojiNameToFile = EmoticonManager.getFaceMap();
			emojiIndexToName = EmoticonManager.getFaceIndexMap();
		}
		else if(emojiNameToFile == null || emojiNameToFile.size() <= 0){
			File file=new File(PhotoHelper.getEmoticonDir(), "face.xml");
			if(file.exists()){
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(file);
					FileInputStream stream=new FileInputStream(file);
					if(EmoticonManager.parseFaceXml(stream)){
						emojiNameToFile = EmoticonManager.getFaceMap();
						emojiIndexToName = EmoticonManager.getFaceIndexMap();
					}
					else{
						// A face.xml that cannot be read is installed again, as a missing one is.
						this.context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE).edit().putBoolean("gifLoaded", false).commit();
						EmoticonManager.initFaces(this.context);
						return false;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				finally{
					try {
						if (fileInputStream != null) {
							fileInputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				this.context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE).edit().putBoolean("gifLoaded", false).commit();
				EmoticonManager.initFaces(this.context);
				return false;
			}
		}
		// Also reached when the static maps already held entries from an earlier panel.
		return true;
	}
	
	private void buildDots(){
		this.dots=new ArrayList<ImageView>();
		Integer pageSize=21;
		// Same ceiling as getCount, taken in float: 50 / 21f is about 2.38, so 3 dots.
		int dotSize=(int) Math.ceil(emojiNameToFile.size() / pageSize.floatValue());
		for(int i=0; i<dotSize; i++) {
            // Dots get no image here; show() sets their images each time it runs.
            ImageView imageView=new ImageView(activity);
            LinearLayout.LayoutParams dotParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            dotParams.leftMargin=5;
            imageView.setLayoutParams(dotParams);   
            this.dots.add(imageView);
		}
	}
	
	public final boolean isShown() {
        return this.shown;
    }

	/**
	 * Every call adds the dots to dotContainer, and a view that already has a parent cannot be
	 * added again, so calls must alternate with hide().
	 */
	public final void show() {
        this.shown = true;
        this.viewPager.setAdapter(this.pagerAdapter);
        for (ImageView dot : this.dots) {
            dot.setImageResource(ResourceLookup.getResourceId(this.activity, "drawable", "dot_unselect"));
            this.dotContainer.addView(dot);
        }
        this.viewPager.setOnPageChangeListener(this.pageListener);
        // The dot for currentPage is marked directly, and the pager is moved back to that page.
        this.dots.get(this.currentPage).setImageResource(ResourceLookup.getResourceId(this.context, "drawable", "dot_select"));
        this.viewPager.setCurrentItem(this.currentPage);
    }
    
    public final void hide() {
        this.shown = false;
        // The page holders and currentPage are left as they are, so the next show() reuses the
        // views and returns to the same page.
        this.viewPager.setAdapter(null);
        this.viewPager.removeAllViews();
        this.dotContainer.removeAllViews();
        this.viewPager.setOnPageChangeListener(null);
    }

	@Override
	public final void onClick(View view) {
		// Only buttons created by createPage carry a tag, so other views are ignored.
		String pos=(String) view.getTag();
		if (pos != null) {
			try {
				// A tag that does not parse, or any other failure while sending, is swallowed and
				// no message goes out.
				Message message=clickHandler.obtainMessage(5, emojiIndexToName.get(Integer.parseInt(pos)));
				message.sendToTarget();
			} catch (Exception e) {
			}
		}
	}

}
