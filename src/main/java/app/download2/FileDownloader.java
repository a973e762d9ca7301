/*
 * Downloads a file by ID in two asynchronous steps: first it POSTs the file ID, the session user
 * ID and an MD5 check code to a lookup endpoint and reads the real URL from a JSON reply, then it
 * GETs that URL into an in-memory buffer. start validates the file ID and caches the user ID.
 * runStep(1) launches the lookup, whose result lands in realUrl, and runStep(2) reads realUrl to
 * launch the download, which fills fileLength and fileData. Both background tasks add to the
 * inherited transferred and overhead counters and report progress against getTotalSize. Subclasses
 * can override getDownloadUrl to change the lookup endpoint.
 */
package app.download2;

import app.config.ConfigStore;
import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.im.bridge.RecordSendHandler;
import app.storage.CodecUtils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载
 *
 */
public class FileDownloader extends TransferBase
{
	/**
	 * Checked by RecordSendHandler.checkFileId in start, and posted as the fid form field in the
	 * lookup.
	 */
	public String fileId = "";			// in 文件ID

	/**
	 * Set by FileDownloadTask.onPostExecute to the downloaded bytes, or to null when the download
	 * failed.
	 */
	public byte[] fileData ;			// out 文件内容

	/**
	 * Assigned from the GET response's Content-Length before the size check, so it can briefly
	 * hold -1 or a value above the cap; it stays 0 until the download step reaches that point.
	 */
	public int fileLength = 0;			// 文件真实大小

	/**
	 * 1 MiB (1,048,576 bytes): the largest accepted Content-Length, and the total size reported
	 * while fileLength is still 0.
	 */
	private final static int maxFileSize = 1024 * 1024;

	public FileDownloader()
	{
		maxRetryCount = 2 ;
	}

	/**
	 * Rejects a file ID that checkFileId refuses, and a session user ID of 0, with an SDK error
	 * before any request is made.
	 */
	@Override
	public final void start()
	{
		// 检测文件ID
		if(!RecordSendHandler.checkFileId(fileId))
		{
			failWithSdkError();
			return ;
		}

		// Cached here because the lookup task copies it in runStep(1), so start must run first.
		userId = ImSessionManager.getInstance().getUserId();
		if(userId == 0)
		{
			failWithSdkError();
			return ;
		}
	}

	private long userId;

	/**
	 * Step 1 launches the URL lookup and step 2 downloads from realUrl, so step 2 only works after
	 * a successful step 1; any other value does nothing. Both steps return at once because the
	 * work runs in AsyncTask.
	 */
	@Override
	public final void runStep(int which)
	{
		switch(which)
		{

			case 1:		// 查找URL
			{
				UrlLookupTask lookupTask = new UrlLookupTask();
				lookupTask.uid = userId;
				lookupTask.execute(fileId);
				return ;
			}

			case 2:		// 下载文件
				System.out.println("mRealURL:"+ realUrl) ;
				if(realUrl == null)
				{
					failWithSdkError();
				}else if(realUrl.length() == 0)
				{
					failWithSdkError();
				}else
				{
					new FileDownloadTask().execute(realUrl) ;
				}
				return ;
		}
	}

	/**
	 * Starts empty, so running step 2 without a prior lookup fails; the lookup overwrites it with
	 * the JSON "url" field.
	 */
	protected String realUrl = "";		// 真实URL

	protected String getDownloadUrl()
	{
		return ConfigStore.fileUrl("http://203.0.113.10"+":8889/file/download") ;
	}

	// 自动加入uid、fid、vercode
	// 需要知道userId
	final class UrlLookupTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Copied from the outer userId before execute; a value of 0 makes requestUrl return ""
		 * without sending anything.
		 */
		private long uid = 0;

		/**
		 * An IOException becomes "", which onPostExecute turns into failNetwork.
		 */
		private String doPostReal(String... params)
		{
			try
			{
				return requestUrl(params[0]);
			}catch(IOException e)
			{
				e.printStackTrace();
				EmoticonText.logError();
				return "";
			}
		}

		private HttpPost buildRequest(String fid, boolean ipFlag) throws IOException
		{
			// The check code is the MD5 hex of fid followed by the decimal uid; for example, fid
			// "abc" with uid 42 hashes the string "abc42".
			String vercode = CodecUtils.md5HexOfString(fid + uid);

			String url = getDownloadUrl();

			HttpPost httpPost = new HttpPost(url);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("fromuid", String.valueOf(uid)));
			params.add(new BasicNameValuePair("vercode", vercode));

			// 以POST表单（x-www-form-urlencoded）方式提交
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8) ;
			httpPost.setEntity(entity);

			return httpPost ;

		}

		/**
		 * Returns the lookup reply text, or "" on bad input, an unresolvable host on both tries, a
		 * missing response, or a reply that is too long or truncated.
		 */
		private String requestUrl(String fid) throws IOException
		{
			if(uid == 0)
			{
				EmoticonText.logError();
				return "" ;
			}

			if(fid==null)
			{
				EmoticonText.logError();
				return "" ;
			}
			else if(fid.length()==0)
			{
				EmoticonText.logError();
				return "" ;
			}

			// A new client is created on each call, with a 5-second connect timeout.
			HttpClient httpClient = new DefaultHttpClient();

			// 设置HTTP协议版本(1.1)
			httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// 设置超时时间
			httpClient.getParams().setParameter("http.connection.timeout", 5 * 1000);

			HttpPost httpPost = buildRequest(fid,false);

			// Only UnknownHostException on the first try leads to a rebuilt request and one more
			// try; other IOExceptions propagate to doPostReal.
			boolean ipFlag = false;
			HttpResponse httpResponse = null;
			try
			{
				// 建立连接
				httpResponse = httpClient.execute(httpPost);

			}catch(UnknownHostException e)
			{
				ipFlag = true ;

			}

			// 主机无法解析时重新构建请求再试一次
			if(ipFlag)
			{
				httpPost = buildRequest(fid,true);

				try
				{
					httpResponse = httpClient.execute(httpPost);
				}catch(Exception e)
				{
					EmoticonText.logError();
					return "";
				}
			}

			if( httpResponse == null )
			{
				EmoticonText.logError();
				return "";
			}

			// Counts the request body length as bytes sent.
			transferred = httpPost.getEntity().getContentLength() ;

			overhead += transferred - 121;
			updateProgress( transferred*100.0/getTotalSize() ) ;

			InputStream inputStream  = httpResponse.getEntity().getContent();

			byte[] buffer = new byte[1024] ;

			long responseLength = httpResponse.getEntity().getContentLength();

			System.out.println("downstep2:"+responseLength);
			int pos = 0;
			int len = 0;
			// Reads until EOF or until the 1024-byte buffer is full; a full buffer is treated as
			// an oversized reply.
			while(len!=-1 && pos<1024)
			{
				len = inputStream.read(buffer,pos,1024-pos);
				if(len!=-1)
				{
					pos += len;
				}
			}
			if(pos==1024)
			{
				EmoticonText.logError();
				return "";
			}

			// The reply must match Content-Length exactly, so an unknown length (-1) always fails
			// here.
			if(responseLength != pos)
			{
				EmoticonText.logError();
				return "";
			}

			transferred += responseLength ;
			overhead += responseLength - 188;
			updateProgress( transferred*100.0/getTotalSize() ) ;

			// 得到响应字符串
			return new String(buffer,0,pos,"UTF8");
		}

		@Override
		protected String doInBackground(String... params)
		{
			return doPostReal(params) ;
		}


		/**
		 * Runs on the UI thread. Empty text calls failNetwork, unparsable JSON is an SDK error,
		 * and a positive errcode finishes with "Illegal FileID"; otherwise a non-empty "url" is
		 * required before succeed.
		 */
		@Override
		protected void onPostExecute(String textResult)
		{
			super.onPostExecute(textResult);

			if(textResult == null)
			{
				textResult = "";
			}

			if(textResult.length() == 0 )
			{
				failNetwork();
				return ;
			}

			JSONObject resultObject ;
			try
			{
				resultObject = new JSONObject(textResult);
			}catch(JSONException e)
			{
				e.printStackTrace();
				failWithSdkError() ;
				return ;
			}

			long errorCode = 0;
			try
			{
				// A missing errcode leaves 0, so the reply counts as success, as does a zero or
				// negative code.
				errorCode = resultObject.getLong("errcode") ;
			}catch(JSONException e)
			{
				// 没有error，说明成功，继续执行
			}

			if(errorCode > 0)
			{
				// 错误
				finishWithError("Illegal FileID");
			}else
			{
				try
				{
					realUrl = resultObject.getString("url");
				}catch(JSONException e)
				{
					e.printStackTrace();
					failWithSdkError() ;
					return ;
				}

				if(realUrl.length() == 0)
				{
					failWithSdkError() ;
				}else
				{
					// OK
					succeed();
				}
			}
		}

	}


	final class FileDownloadTask extends AsyncTask<String, Integer, byte[]>
	{
		/**
		 * Returns the whole body, or null on an empty URL, an unknown or oversized length, a short
		 * read, or an IOException.
		 */
		private byte[] downloadFile(String... params)
		{
			try
			{
				String url = params[0];

				if (url == null) {
					EmoticonText.logError();
					return null;
				}

				if (url.length() == 0) {
					EmoticonText.logError();
					return null;
				}

				HttpClient httpClient = new DefaultHttpClient();

				// 设置HTTP协议版本(1.1)
				httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
				// 设置超时时间
				httpClient.getParams().setParameter("http.connection.timeout", 5 * 1000);

				HttpGet httpGet = new HttpGet(url) ;

				// 建立连接
				HttpResponse httpResponse = httpClient.execute(httpGet) ;

				// Counts the URL length as bytes sent.
				transferred += url.length() ;
				overhead += url.length()-166;
				updateProgress( transferred*100.0/getTotalSize()) ;

				if( httpResponse == null )
				{
					EmoticonText.logError();
					return null;
				}

				InputStream inputStream  = httpResponse.getEntity().getContent();

				byte[] buffer = null ;

				long contentLength = httpResponse.getEntity().getContentLength();
				fileLength = (int)contentLength;
				System.out.println("mRealFileLength:" + fileLength);
				// Rejects an unknown length and any body over 1 MiB before allocating; for
				// example, a length of 2,000,000 returns null.
				if(contentLength < 0 || contentLength > maxFileSize )
				{
					EmoticonText.logError();
					return null ;
				}
				buffer = new byte[fileLength] ;

				int pos = 0;
				int len = 0;

				// Fills the buffer chunk by chunk and updates progress after each one; a stream
				// that ends early is caught by the check below.
				while(len!=-1 && pos<fileLength)
				{
					len = inputStream.read(buffer,pos,fileLength-pos);
					if(len!=-1)
					{
						pos += len;
						transferred += len ;
						updateProgress( transferred*100.0/getTotalSize()) ;
					}
				}
				if(fileLength != pos)
				{
					EmoticonText.logError();
					return null;
				}

				return buffer;

			}catch(IOException e)
			{
				e.printStackTrace();
			}

			EmoticonText.logError();
			return null;
		}

		@Override
		protected byte[] doInBackground(String... params)
		{
			return downloadFile(params) ;
		}

		/**
		 * Stores the result, which is null when downloadFile failed, then calls succeed.
		 */
		@Override
		protected void onPostExecute(byte[] result)
		{
			super.onPostExecute(result) ;

			fileData = result ;

			succeed() ;
		}
	}

	/**
	 * Before the length is known (fileLength 0), this returns maxFileSize; after that it returns
	 * 475 + fileLength + overhead, so fileLength 1000 with overhead 50 gives 1525.
	 */
	@Override
	public final long getTotalSize()
	{
		if( fileLength == 0 )
		{
			return maxFileSize ;
		}else
		{
			return 475 +fileLength+ overhead ;
		}
	}


}
