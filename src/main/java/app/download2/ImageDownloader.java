/*
 * Extends the two-step downloader so the fetched bytes become a Bitmap stored in ImageCache: a
 * thumbnail entry when kind is nonzero, and a full image entry when kind is zero. kind also
 * selects the lookup endpoint path.
 */
package app.download2;

import app.config.ConfigStore;
import app.emoji.panel.EmoticonText;
import app.image.ImageCache;
import app.image.ImageFile;
import app.image.ThumbnailFile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageDownloader extends FileDownloader
{
	/**
	 * Null data, empty data, or bytes BitmapFactory cannot decode are only logged. On success the
	 * bitmap and the raw bytes are placed in the cache entry before saveFile.
	 */
	@Override
	public final void decodeAndSave()
	{
		if(fileData == null)
		{
			EmoticonText.logError();
		}else
		{
			if(fileData.length == 0 )
			{
				EmoticonText.logError();
				return ;
			}else
			{
				System.out.println("mBuffer.length:" + fileData.length) ;
				bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length) ;
				if(bitmap == null)
				{
					EmoticonText.logError();
				}else
				{

					if(kind != 0 ) {
						ThumbnailFile thumbnailFile = ImageCache.getInstance().getThumbnail(fileId, kind,subKind);
						thumbnailFile.bitmap = bitmap ;
						thumbnailFile.data = fileData ;

						thumbnailFile.saveFile();
					}else
					{
						ImageFile imageFile = ImageCache.getInstance().getImageFile(fileId) ;
						imageFile.setBitmap(bitmap);
						imageFile.data = fileData ;
						imageFile.saveFile();
					}

				}
			}
		}
	}

	/**
	 * 0 uses the base endpoint and an ImageFile, a positive value uses the "image" path, and a
	 * negative value uses the "download" path; any nonzero value stores a thumbnail keyed by
	 * fileId, kind and subKind.
	 */
	public int kind ;
	public int subKind ;

	@Override
	protected final String getDownloadUrl()
	{
		if(kind == 0)
		{
			return super.getDownloadUrl() ;
		}else
		{
			return ConfigStore.fileUrl("http://203.0.113.10" +":8889/file/" + (kind>0? "image":"download")) ;
		}

	}



	public Bitmap bitmap ;				// out
}
