/*
 * Builds a multipart/form-data POST body from a list of text and file parts and sends it over
 * HttpURLConnection. Callers add parts with addFormData, may set an UploadListener, then call
 * upload. upload opens the connection, through the default WAP proxy when NetworkUtil reports one,
 * and writes each part in list order via outputTextField or outputFileField. It then closes the
 * body with the final boundary and reads the response. It all runs on the calling thread and
 * blocks until the response arrives.
 */
package com.cyveno.client.market.upload;

import android.content.Context;
import android.util.Log;

import com.cyveno.client.market.util.LogUtil;
import com.cyveno.client.market.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataUploader {
	/**
	 * Every part opens with --*****CRLF and the body ends with --*****--CRLF. The same value goes
	 * into the Content-Type header, so the server can split the parts.
	 */
	private static final String FORMAT_BOUNDARY = "*****";
	private static final String FORMAT_TWO_HYPHENS = "--";
	private static final String FORMAT_END = "\r\n";
	private static final String FORMAT_SEPARATE = FORMAT_TWO_HYPHENS
			+ FORMAT_BOUNDARY + FORMAT_END;
	private static final String FORMAT_SEPARATE_END = FORMAT_TWO_HYPHENS
			+ FORMAT_BOUNDARY + FORMAT_TWO_HYPHENS + FORMAT_END;
	private Context context;
	private String uploadActionUrl;
	/**
	 * Parts are written in insertion order, and upload does not clear this list.
	 */
	private List<FormData> formDataList = new ArrayList<FormData>();
	private UploadListener uploadListener;

	public DataUploader(Context context, String uploadActionUrl) {
		this.context = context;
		this.uploadActionUrl = uploadActionUrl;
	}

	public void addFormData(FormData formData) {
		formDataList.add(formData);
	}

	public List<FormData> getFormDataList() {
		return formDataList;
	}

	public UploadListener getUploadListener() {
		return uploadListener;
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	/**
	 * Throws only for a null or blank URL. Any later exception is logged in the catch and the
	 * listener is not called, and that includes the IOException getInputStream raises for an error
	 * status.
	 */
	public void upload() {
		if (uploadActionUrl == null || uploadActionUrl.trim().length() == 0) {
			throw new RuntimeException("upload action url is empty.");
		}

		HttpURLConnection httpConn = null;
		try {
			URL uploadUrl = new URL(uploadActionUrl);

			if(NetworkUtil.isDefaultWap(context)){
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							NetworkUtil.getDefaultWapProxy(), NetworkUtil
									.getDefaultWapPort()));
				httpConn = (HttpURLConnection) uploadUrl.openConnection(proxy);
			}else{
				httpConn = (HttpURLConnection) uploadUrl.openConnection();
			}
			LogUtil.i("uploadUrl=" + uploadUrl);

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Charset", "UTF-8");
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + FORMAT_BOUNDARY);

			DataOutputStream ds = new DataOutputStream(httpConn
					.getOutputStream());
			FormData formData = null;
			for (Iterator<FormData> iterator = formDataList.iterator(); iterator
					.hasNext();) {
				formData = iterator.next();
				if (formData.getType() == FormData.ITEM_TYPE_TEXT) {
					outputTextField(formData, ds);
				} else {
					outputFileField(formData, ds);
				}
			}
			// The final boundary with the trailing -- is written once, after the last part.
			ds.writeBytes(FORMAT_SEPARATE_END);
			ds.flush();

			// The request is sent when the response is asked for. Only with a listener is the body
			// read and the listener called.
			if (uploadListener != null) {
				InputStream is = httpConn.getInputStream();
				String response = stream2String(is, "utf-8");
				uploadListener.onUploadFinished(httpConn.getResponseCode(),
						response);
			} else {
				httpConn.getResponseCode();
			}

			ds.close();
			LogUtil.i("upload file success");
		} catch (Exception e) {
			Log.e("inno", e.toString());
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	private void outputTextField(FormData formData, DataOutputStream ds)
			throws Exception {
		if (formData == null || formData.getType() != FormData.ITEM_TYPE_TEXT) {
			throw new RuntimeException("form data is not a valid text field.");
		}

		ds.writeBytes(FORMAT_SEPARATE);
		String contentDisposition = "Content-Disposition: form-data; name=\""
				+ formData.getFieldName() + "\"" + FORMAT_END;
		ds.writeBytes(contentDisposition);
		ds.writeBytes(FORMAT_END);
		String value = formData.getFieldValue();
		if (value != null) {
			// writeBytes keeps only the low byte of each char, so the UTF-8 bytes are repacked one
			// per char through ISO-8859-1 and come out unchanged. For example, é is UTF-8 C3 A9,
			// becomes the chars U+00C3 U+00A9, and is written as C3 A9.
			String value1 = new String(value.getBytes("utf-8"), "iso8859-1");
			ds.writeBytes(value1 + FORMAT_END);
		} else {
			ds.writeBytes(FORMAT_END);
		}
		LogUtil.i("outputTextField: contentDisposition=" + contentDisposition
				+ FORMAT_END + formData.getFieldValue());
	}

	private void outputFileField(FormData formData, DataOutputStream ds)
			throws Exception {
		if (formData == null || formData.getType() != FormData.ITEM_TYPE_FILE) {
			throw new RuntimeException("form data is not a valid file field.");
		}
		ds.writeBytes(FORMAT_SEPARATE);
		String contentDisposition = "Content-Disposition: form-data; name=\""
				+ formData.getFieldName() + "\"; filename=\""
				+ formData.getFileName() + "\"" + FORMAT_END;
		// UTF-8, so a file name beyond Latin-1 keeps its chars.
		ds.write(contentDisposition.getBytes("utf-8"));
		LogUtil.i("outputFileField: contentDisposition=" + contentDisposition);
		// Every file part is declared as image/jpeg, whatever the stream holds.
		ds.writeBytes("Content-Type: image/jpeg" + FORMAT_END);
		ds.writeBytes(FORMAT_END);
		LogUtil.i("outputFileField: Content-Type: image/jpeg" + "image/jpeg");
		int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		// A file field built from a file that did not exist has a null stream, so the read below
		// throws and upload's catch ends the upload.
		InputStream fStream = formData.getFileInputSteam();
		DataInputStream dis = new DataInputStream(fStream);
		int length;
		while ((length = dis.read(buffer)) != -1) {
			ds.write(buffer, 0, length);
		}
		ds.writeBytes(FORMAT_END);
		LogUtil.i(FORMAT_SEPARATE_END);
		// Closes the stream the FormData handed over, once its bytes are copied.
		fStream.close();
	}

	/**
	 * Reads the body line by line and appends \n after each line, so CRLF becomes LF and a final
	 * newline is always added: a body of ok returns ok\n. Returns an empty string for a null
	 * stream or on a read error.
	 */
	private String stream2String(InputStream is, String encode) {
		if (is != null) {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, encode));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				return sb.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
