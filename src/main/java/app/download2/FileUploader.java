/*
 * Uploads an in-memory byte buffer of at most 256 KB in two network steps, which the base class
 * drives through runStep. Step 1 posts the buffer's MD5 hash, the user id and a derived check code
 * as a form, then keeps the token, key and url from the JSON reply. Step 2 sends the bytes as
 * multipart form data to that url along with the key and token, then stores the returned fid in
 * fileId. Both steps run on AsyncTask worker threads, and each write or read adds to the shared
 * transferred and overhead counters so progress is reported against getTotalSize.
 */
package app.download2;

import app.config.ConfigStore;
import app.emoji.panel.EmoticonText;
import app.im.bridge.ImSessionManager;
import app.net.socket.NetworkCodes.AnimationListener;
import app.storage.CodecUtils;

import android.os.AsyncTask;

import imsdk.data.IMMyself;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploader extends TransferBase {
	/**
	 * Bytes to send; start rejects a null or empty buffer and one longer than 256 KB.
	 */
	public byte[] buffer = null;
	/**
	 * Set only from the fid field of the step 2 reply; stays empty until then.
	 */
	public String fileId = "";

	/**
	 * Separates the multipart parts and is declared in the step 2 Content-Type header; its 38
	 * characters fix the size of the boundary blocks counted later.
	 */
	private static String boundary = "----WebKitFormBoundaryLL7ybo6JOpDyMqfb";
	/**
	 * token, key and url are written only by the step 1 reply, and all three must be non-empty
	 * before step 2 sends anything.
	 */
	private String token = "";
	private String key = "";
	private String url = "";

	public FileUploader() {
		this.maxRetryCount = 2;
		this.timeoutSeconds = 20L;
	}

	@Override
	public final void start() {
		if (this.buffer == null) {
			this.failWithSdkError();
		}else{
    		if (this.buffer.length == 0) {
    			this.failWithSdkError();
    		}else{
    			if (this.buffer.length > 256 * 1024) {// 256 KB
    				System.out.println("mBuffer.length:" + this.buffer.length);
    				this.finishWithError("File to Upload is Over Size.");
    			}else{
    				if (ImSessionManager.getInstance().getUserId() == 0) {
    					this.failWithSdkError();
    				}else{
    					if (ImSessionManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
    						this.failWithSdkError();
    					}
    				}
    			}
    		}
		}
	}

	@Override
	public final void onPrepare() {
	}

	@Override
	public final void runStep(int pStep) {
		// Steps must run in order, because step 2 reads the fields that step 1's reply fills.
		switch (pStep) {
		case 1:
			(new upload_Task(this)).execute(this.buffer);
			break;
		case 2:
			if (this.token.length() == 0) {
				this.failWithSdkError();
			}else{
				if (this.key.length() == 0) {
					this.failWithSdkError();
				}else{
					if (this.url.length() == 0) {
						this.failWithSdkError();
					}else{
						// The current values are handed to the task before it runs.
						uploadFile_Task mTask = new uploadFile_Task(this);
						mTask.token = this.token;
						mTask.key = this.key;
						mTask.url = this.url;
						mTask.execute(this.buffer);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void onDone() {
	}

	@Override
	public final long getTotalSize() {
		// Starting at 1 keeps the progress divisor non-zero when there is no buffer.
		long mSize = 1;
		if (this.buffer == null) {
			EmoticonText.logError();
			return mSize;
		}else{
			// These allowances sum to 2216, the same as the expected sizes subtracted later (101 +
			// 538 + 701 + 769 + 44 + 63). Once every stage has folded its actual-minus-expected
			// difference into overhead, the total equals the buffer length plus the bytes really
			// counted. A 1000-byte buffer with no corrections yet gives 3216.
			mSize = this.buffer.length + 2046 + 63;
			mSize = mSize + 44;// the last boundary
			mSize = mSize + 63;// the last upload result
			mSize = mSize + this.overhead;
		}
		return mSize;
	}

	@Override
	public final void onFailed(String pResult) {
	}

	/**
	 * Fetches the upload token: doInBackground returns the raw reply or an empty string, and
	 * onPostExecute turns it into the owner's token, key and url.
	 */
	private class upload_Task extends AsyncTask<byte[], Void, String> {
		private FileUploader owner = null;

		private upload_Task(FileUploader pOwner) {
			this.owner = pOwner;
		}

		@Override
		protected String doInBackground(byte[]... pBytes) {
			String mResult = "";

			try {
				HttpClient mHttpClient = new DefaultHttpClient();

				mHttpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

				mHttpClient.getParams().setParameter("http.connection.timeout", 5000);

				// The hash names the content to the server and also seeds the check code built in
				// buildTokenPost.
				String mHash = CodecUtils.md5Hex(pBytes[0]);

				HttpPost mHttpPost = buildTokenPost(mHash, false);
				HttpResponse mHttpResponse = null;
				try {
					mHttpResponse = mHttpClient.execute(mHttpPost);
				} catch (UnknownHostException e) {//if dns fault,ip access directly.
					// Only one retry is made against the fixed backup address; if it also fails,
					// the outer IOException handler leaves the result empty.
					mHttpPost = buildTokenPost(mHash, true);
					mHttpResponse = mHttpClient.execute(mHttpPost);
				}

				// Assigns rather than adds, so this step restarts the count at the request body
				// length; the difference from the expected 101 bytes corrects getTotalSize through
				// overhead.
				this.owner.transferred = mHttpPost.getEntity().getContentLength();
				this.owner.overhead = this.owner.overhead + (this.owner.transferred - 101);
				this.owner.updateProgress(this.owner.transferred * 100.0 / this.owner.getTotalSize());

				if (mHttpResponse != null) {
					InputStream incoming = mHttpResponse.getEntity().getContent();
					// At most 1024 bytes of reply are read; a longer reply fills the buffer and
					// ends the loop.
					byte[] mBuffer = new byte[1024];
					long mLength = mHttpResponse.getEntity().getContentLength();

					int i = 0;
					int count = 0;
					// stop once the buffer is full, a zero-length read would never end the loop
					while (i != -1 && count < 1024) {
						i = incoming.read(mBuffer, count, 1024 - count);
						if (i != -1) {
							count = count + i;
						}
					}
					// The byte count must equal the declared content length, so a reply with no
					// declared length (-1) or longer than 1024 bytes leaves the result empty. For
					// example, a declared 120 with 120 bytes read is accepted.
					if (mLength == count) {//read stream success
						this.owner.transferred = this.owner.transferred + mLength;
						this.owner.overhead = this.owner.overhead + (mLength - 538);
						this.owner.updateProgress(this.owner.transferred * 100.0 / this.owner.getTotalSize());

						mResult = new String(mBuffer, 0, count, "UTF8");
					} else {
						EmoticonText.logError();
					}

				} else {
					EmoticonText.logError();
				}
			} catch (IOException e) {
				e.printStackTrace();
				EmoticonText.logError();
				mResult = "";
			}

			return mResult;

		}

		@Override
		protected void onPostExecute(String pResult) {
			super.onPostExecute(pResult);
			if (pResult == null) {
				pResult = "";
			}
			if (pResult.length() == 0) {
				this.owner.failNetwork();
			}else{
				try {
					JSONObject mJSONObject = new JSONObject(pResult);
					this.owner.token = mJSONObject.getString("token");
					this.owner.key = mJSONObject.getString("key");
					this.owner.url = mJSONObject.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
					EmoticonText.writeLogFile("upload result: " + pResult);
					this.owner.failNetwork();
					return;
				}
				this.owner.succeed();
			}
		}


		/**
		 * vercode is the MD5 hex of the hash followed by the decimal user id, so user 42 hashes
		 * hash + "42"; the address goes through ConfigStore.fileUrl and the form is URL-encoded as
		 * UTF-8.
		 */
		private static HttpPost buildTokenPost(String hash, boolean isBackupAddress) throws UnsupportedEncodingException {
			String httpUrl;

			httpUrl = ConfigStore.fileUrl("http://" + (isBackupAddress ? "203.0.113.10" : "upload.example") + ":8889/file/upload");

			HttpPost mHttpPost = new HttpPost(httpUrl);

			String mVerCode = CodecUtils.md5HexOfString(hash + ImSessionManager.getInstance().getUserId());

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("hash", hash));
			nvps.add(new BasicNameValuePair("fromuid", ImSessionManager.getInstance().getUserId() + ""));//user id
			nvps.add(new BasicNameValuePair("vercode", mVerCode));

			mHttpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			return mHttpPost;
		}
	}


	/**
	 * Passes writeTo straight to the wrapped entity, adding no counting of its own.
	 */
	public final class CountingEntity extends HttpEntityWrapper {
		private FileUploader owner = null;

		private CountingEntity(HttpEntity paramHttpEntity) {
			super(paramHttpEntity);
		}

		@Override
		public final void writeTo(OutputStream paramOutputStream) throws IOException {
			super.writeTo(paramOutputStream);
		}
	}

	/**
	 * Forwards writes to the wrapped stream and adds each forwarded byte count to bytesWritten.
	 */
	public static final class CountingOutputStream extends FilterOutputStream {
		private final AnimationListener listener;
		private long bytesWritten;

		private CountingOutputStream(OutputStream paramOutputStream, AnimationListener paramAnimationListener) {
			super(paramOutputStream);
			this.listener = paramAnimationListener;
			this.bytesWritten = 0L;
		}

		@Override
		public final void write(int oneByte) throws IOException {
			this.out.write(oneByte);
			this.bytesWritten += 1;
		}

		@Override
		public final void write(byte[] buffer, int offset, int length) throws IOException {
			this.out.write(buffer, offset, length);
			this.bytesWritten += length;
		}
	}

	/**
	 * Posts the buffer as a multipart form with key, token and file parts and returns the reply
	 * text; onPreExecute refuses to start if any value is empty.
	 */
	private class uploadFile_Task extends AsyncTask<byte[], Void, String> {
		private FileUploader owner = null;
		private String token = "";
		private String key = "";
		private String url = "";

		private uploadFile_Task(FileUploader pOwner) {
			this.owner = pOwner;
		}

		@Override
		protected String doInBackground(byte[]... pBytes) {
			String mResult = "";

			try {

				byte[] mBuffer = pBytes[0];

				HttpURLConnection mURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
				mURLConnection.setReadTimeout(5000);
				mURLConnection.setDoInput(true);
				mURLConnection.setDoOutput(true);
				mURLConnection.setUseCaches(false);
				mURLConnection.setRequestMethod("POST");
				mURLConnection.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + FileUploader.boundary);

				StringBuilder mStringBuilder = new StringBuilder();

				// The body opens with a CRLF before the first boundary, and each part follows as
				// header, blank line, then value.
				mStringBuilder.append("\r\n");
				mStringBuilder.append("--");
				mStringBuilder.append(FileUploader.boundary);
				mStringBuilder.append("\r\n");
				mStringBuilder.append("Content-Disposition: form-data; name=\"key\"" + "\r\n");
				mStringBuilder.append("\r\n");
				mStringBuilder.append(this.key);
				mStringBuilder.append("\r\n");

				mStringBuilder.append("--");
				mStringBuilder.append(FileUploader.boundary);
				mStringBuilder.append("\r\n");
				mStringBuilder.append("Content-Disposition: form-data; name=\"token\"" + "\r\n");
				mStringBuilder.append("\r\n");
				mStringBuilder.append(this.token);
				mStringBuilder.append("\r\n");

				mStringBuilder.append("--");
				mStringBuilder.append(FileUploader.boundary);
				mStringBuilder.append("\r\n");

				DataOutputStream mDataOutputStream = new DataOutputStream(mURLConnection.getOutputStream());
				// The array's encoded length, in the platform default charset, is what gets
				// counted as sent.
				byte[] mBufferArray = mStringBuilder.toString().getBytes();
				mDataOutputStream.write(mBufferArray);
				this.owner.transferred = this.owner.transferred + mBufferArray.length;
				// Here the expected size is 701 bytes, and the difference corrects the
				// getTotalSize estimate.
				this.owner.overhead = this.owner.overhead + (mBufferArray.length - 701);
				this.owner.updateProgress(100.0 * this.owner.transferred / this.owner.getTotalSize());

				mStringBuilder.setLength(0);
				mStringBuilder.append("Content-Disposition: form-data; name=\"file\"; filename=\"filename\"" + "\r\n");
				mStringBuilder.append("\r\n");
				byte[] mStringBufferArray = mStringBuilder.toString().getBytes();
				mDataOutputStream.write(mStringBufferArray);
				this.owner.transferred = this.owner.transferred + mStringBufferArray.length;
				this.owner.overhead = this.owner.overhead + (mStringBufferArray.length - 769);
				this.owner.updateProgress(100.0 * this.owner.transferred / this.owner.getTotalSize());

				// The raw bytes need no overhead correction, because getTotalSize already includes
				// buffer.length.
				mDataOutputStream.write(mBuffer);
				this.owner.transferred = this.owner.transferred + mBuffer.length;
				this.owner.updateProgress(100.0 * this.owner.transferred / this.owner.getTotalSize());

				// CRLF, two dashes, the 38-character boundary and CRLF make exactly 44 bytes,
				// which matches the allowance, so overhead gains nothing here.
				StringBuilder mStringBuilder2 = new StringBuilder("\r\n");
				mStringBuilder2.append("--");
				mStringBuilder2.append(FileUploader.boundary);
				mStringBuilder2.append("\r\n");

				byte[] mLastBufferArray = mStringBuilder2.toString().getBytes();
				mDataOutputStream.write(mLastBufferArray);
				mDataOutputStream.flush();
				mDataOutputStream.close();
				this.owner.transferred = this.owner.transferred + mLastBufferArray.length;
				this.owner.overhead = this.owner.overhead + (mLastBufferArray.length - 44);
				this.owner.updateProgress(100.0 * this.owner.transferred / this.owner.getTotalSize());

				// Any status other than 200 leaves the result empty, which onPostExecute treats as
				// failure.
				if (mURLConnection.getResponseCode() != 200) {
					mURLConnection.disconnect();
				}else{
					InputStream mInputStream = mURLConnection.getInputStream();
					int i = 0;
					int count = 0;
					byte[] mBuffer2 = new byte[1024];

					while (i != -1 && count < 1024) {
						i = mInputStream.read(mBuffer2, count, 1024 - count);
						if (i != -1) {
							count = count + i;
						}
					}
					// A full buffer is only logged; the truncated text is still parsed.
					if (count == 1024) {// over count
						EmoticonText.logError();
					}
					this.owner.transferred = this.owner.transferred + count;
					this.owner.overhead = this.owner.overhead + (count - 63);
					this.owner.updateProgress(100.0 * this.owner.transferred / this.owner.getTotalSize());

					mInputStream.close();
					mURLConnection.disconnect();

					mResult = new String(mBuffer2, 0, count, "UTF8");

				}
			} catch (IOException e) {
				e.printStackTrace();
				this.owner.failWithSdkError();
				mResult = "";
			}

			return mResult;

		}

		@Override
		protected void onPostExecute(String pResult) {
			super.onPostExecute(pResult);
			if (pResult.length() == 0) {
				this.owner.failWithSdkError();
			}else{
				try {
					JSONObject mJSONObject = new JSONObject(pResult);
					this.owner.fileId = mJSONObject.getString("fid");
				} catch (JSONException e) {
					e.printStackTrace();
					this.owner.failWithSdkError();
					return;
				}
				this.owner.succeed();
			}
		}

		@Override
		protected void onPreExecute() {
			if (this.token.length() == 0) {
				this.owner.failWithSdkError();
				this.cancel(true);
			}else{
				if (this.key.length() == 0) {
					this.owner.failWithSdkError();
					this.cancel(true);
				}else{
					if (this.url.length() == 0) {
						this.owner.failWithSdkError();
						this.cancel(true);
					}else{
						super.onPreExecute();
					}
				}
			}
		}

	}
}
