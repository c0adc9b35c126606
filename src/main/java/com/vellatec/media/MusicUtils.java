/*
 * Gathers the app's network, media and dialog helpers. Search and lookup calls build a query list,
 * append it URL-encoded to a base URL read from string resources, and hand it to JsonRequestTask,
 * which fetches and parses JSON off the UI thread and reports to a ResultListener on it. Image
 * loading checks a per-URL cache file from StorageHelper, downloads into that file on a miss, and
 * decodes it with decodeScaledBitmap. The remaining methods append a downloaded track to a stored
 * XML list, broadcast the first ad parsed from a remote feed, and convert between milliseconds,
 * percents and audio frames. They also show network, type-picker and sleep-timer dialogs; the
 * sleep timer sets an alarm when its dialog is dismissed.
 */
package com.vellatec.media;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellatec.audio.AudioEditor;
import com.vellatec.model.AdsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.parser.AdsXmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mp3.downloader.musicmobile.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings("resource")
public class MusicUtils {

	/**
	 * Prefix for every log tag in this class; the request and response log lines add a suffix to
	 * it.
	 */
	private static String TAG = MusicUtils.class.getSimpleName();

	/**
	 * Not static, so it is created through a MusicUtils instance, as each request method below
	 * does. Each task takes one URL in params[0] and fetches it on a background thread. It returns
	 * the parsed object, an empty object for a non-200 reply, or null with error set.
	 */
	private class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
		private ResultListener listener;
		private Exception error;

		public JsonRequestTask(ResultListener listener) {
			this.listener = listener;
		}

		/**
		 * Runs on the UI thread, so listener callbacks can touch views. A null result means an
		 * exception was caught. A non-200 reply still arrives as onSuccess with an empty
		 * JSONObject, so callers must check for missing fields.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null)
				listener.onSuccess(result);
			else
				listener.onFailure(error);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObj = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				Log.i(TAG + "- httpcalls request", params[0]);

				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpclient.execute(httpGet);
				Log.i(TAG + "- httpcalls response", response.getStatusLine().toString());
				StringBuilder jsonResults = new StringBuilder();
				// Only a status of 200 has its body read. The body is read as UTF-8 in 1024-char
				// chunks and parsed as one JSON object, so a top-level array throws JSONException
				// and takes the failure path.
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStreamReader isr = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
					int read = 0;
					char[] buff = new char[1024];
					while ((read = isr.read(buff)) != -1)
						jsonResults.append(buff, 0, read);
					isr.close();
					jsonObj = new JSONObject(jsonResults.toString());
				} else
					// any other status yields an empty object
					jsonObj = new JSONObject();

			} catch (JSONException | IOException e) {
				// Only this path leaves jsonObj null; onPostExecute then reports the failure on the
				// UI thread instead of a success.
				error = e;
			} finally {
				// closes the request's connection whatever the reply
				httpclient.getConnectionManager().shutdown();
			}
			return jsonObj;
		}
	}

	/**
	 * Both methods run on the UI thread. onSuccess receives the JSONObject typed as Object, so
	 * callers cast it back.
	 */
	public interface ResultListener {
		public void onSuccess(Object result);

		public void onFailure(Exception e);
	}

	/**
	 * Asks for ten video results per page, ordered by relevance. A null pageToken asks for the
	 * first page; passing the token from a previous reply asks for the next. The encoded query is
	 * appended directly to the youtube_search_url resource, so that resource must supply the
	 * separator. Runs on the thread pool, so several searches can run at once.
	 */
	public void searchVideos(Context context, String query, String pageToken, ResultListener listener) {
		Log.i(TAG + "- httpcalls response", "start calling");
		JsonRequestTask mtask = new JsonRequestTask(listener);
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("q", query));
		qparams.add(new BasicNameValuePair("part", "snippet"));
		qparams.add(new BasicNameValuePair("order", "relevance"));
		qparams.add(new BasicNameValuePair("maxResults", String.valueOf(10)));
		if (pageToken != null)
			qparams.add(new BasicNameValuePair("pageToken", pageToken));
		qparams.add(new BasicNameValuePair("videoDefinition", "any"));
		qparams.add(new BasicNameValuePair("type", "video"));
		qparams.add(new BasicNameValuePair("key", context.getString(R.string.youtube_key)));
		mtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getString(R.string.youtube_search_url) + URLEncodedUtils.format(qparams, "utf-8"));
	}

	/**
	 * Same pattern as searchVideos, but it sends the given id and asks for the snippet and
	 * contentDetails parts. The base URL is the youtube_video_url resource.
	 */
	public void fetchVideoDetails(Context context, String id, ResultListener listener) {
		Log.i(TAG + "- httpcalls response", "start calling");
		JsonRequestTask mtask = new JsonRequestTask(listener);
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("id", id));
		qparams.add(new BasicNameValuePair("part", "snippet,contentDetails"));
		qparams.add(new BasicNameValuePair("order", "viewCount"));
		qparams.add(new BasicNameValuePair("maxResults", String.valueOf(10)));
		qparams.add(new BasicNameValuePair("videoDefinition", "any"));
		qparams.add(new BasicNameValuePair("type", "video"));
		qparams.add(new BasicNameValuePair("key", context.getString(R.string.youtube_key)));
		mtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getString(R.string.youtube_video_url) + URLEncodedUtils.format(qparams, "utf-8"));
	}

	/**
	 * The track id is formatted into the soundcloud_track resource string. SoundCloud calls use
	 * SERIAL_EXECUTOR, unlike the YouTube calls. They therefore run one at a time, in submit
	 * order, alongside other serially executed AsyncTasks in the process.
	 */
	public void fetchSoundCloudTrack(Context context, String trackId, ResultListener listener) {
		Log.i(TAG + "- httpcalls response", "start calling");
		JsonRequestTask mtask = new JsonRequestTask(listener);
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("client_id", context.getString(R.string.soundcloud_client_id)));
		qparams.add(new BasicNameValuePair("app_version", context.getString(R.string.soundcloud_version)));
		mtask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context.getString(R.string.soundcloud_track, trackId) + URLEncodedUtils.format(qparams, "utf-8"));
	}

	/**
	 * offset pages through results ten at a time: 0 gets the first ten, 10 gets the next ten.
	 */
	public void searchSoundCloud(Context context, String query, int offset, ResultListener listener) {
		Log.i(TAG + "- httpcalls response", "start calling");
		JsonRequestTask mtask = new JsonRequestTask(listener);
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("q", query));
		qparams.add(new BasicNameValuePair("facet", "genre"));
		qparams.add(new BasicNameValuePair("limit", String.valueOf(10)));
		qparams.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		qparams.add(new BasicNameValuePair("client_id", context.getString(R.string.soundcloud_client_id)));
		qparams.add(new BasicNameValuePair("app_version", context.getString(R.string.soundcloud_version)));
		mtask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context.getString(R.string.soundcloud_searchapi) + URLEncodedUtils.format(qparams, "utf-8"));
	}

	/**
	 * Both callbacks run on the UI thread, and exactly one of them is called per load.
	 */
	public interface ImageListener {
		public void onImageLoaded(Bitmap b);
		public void onImageError(Exception e);
	}

	/**
	 * REQUIRED_SIZE is the smallest width and height the decoded bitmap should keep; see
	 * decodeScaledBitmap. The cache file is looked up by URL, so a second load of the same URL
	 * decodes from disk without a download.
	 */
	public void loadImageAsync(Context context, int REQUIRED_SIZE, String url, ImageListener listener ) {
		final StorageHelper fileCache = new StorageHelper(context);
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			private Exception error;
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);				
				// A failed download reaches the listener once, as an error, on the UI thread.
				if (error != null)
					listener.onImageError(error);
				else
					listener.onImageLoaded(result);
			}
		

			@Override
			protected Bitmap doInBackground(String... params) {
				File f = fileCache.getCacheFile(params[0]);
				System.err.println(f.getPath());
				// decodeScaledBitmap returns null when the cache file does not exist yet, which is
				// how a cache miss is detected. An existing file that fails to decode is
				// downloaded again and overwritten.
				Bitmap bitmap = decodeScaledBitmap(f,REQUIRED_SIZE);
				if (bitmap == null) {
					try {
						URL imageUrl = new URL(params[0]);
						HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
						// The 30-second connect and read timeouts bound how long a stalled server
						// can hold a pool thread.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						conn.setInstanceFollowRedirects(true);
						InputStream input = conn.getInputStream();
						OutputStream output = new FileOutputStream(f);
						// A read or write error mid-copy drops the partial cache file and fails the
						// load, so a cut-short image is neither decoded nor cached.
						try {
							byte[] bytes = new byte[1024];
							int count;
							while ((count = input.read(bytes, 0, bytes.length)) != -1) {
								output.write(bytes, 0, count);
							}
						} catch (IOException ex) {
							output.close();
							f.delete();
							throw ex;
						}
						output.flush();
						output.close();
						input.close();
						conn.disconnect();
						// If the downloaded bytes are not an image, decoding returns null without
						// an exception, and the listener gets onImageLoaded(null).
						bitmap = decodeScaledBitmap(f,REQUIRED_SIZE);
					} catch (Exception ex) {
						ex.printStackTrace();
						// onPostExecute hands the error to the listener.
						error = ex;
						bitmap = null;
					}
				}
				return bitmap;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}



	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
	 * sample size. Returns null when the file is missing or unreadable.
	 */
	public Bitmap decodeScaledBitmap(File f,int REQUIRED_SIZE) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// Halves both sides while both halves stay at least REQUIRED_SIZE. Example: 1000x800
			// with REQUIRED_SIZE 100 goes to 500x400, 250x200 and 125x100, then stops because 62 <
			// 100, giving scale 8.
			int scale = 1;
			while (true) {
				if (width_tmp / 2 >= REQUIRED_SIZE && height_tmp / 2 >= REQUIRED_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The decoder keeps about one pixel in scale along each axis, so the example above
			// decodes to roughly 125x100.
			o2.inSampleSize = scale;
			// A new stream is opened because the bounds pass already consumed the first one.
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the whole track list from StorageHelper's XML file, appends one Record element under
	 * the document's first child, and rewrites the file in place. The file must already exist and
	 * parse; otherwise the exception is printed and nothing is written.
	 */
	public void saveTrackXml(Context context, SoundCloudObj obj) {

		try {
			StorageHelper storage = new StorageHelper(context);
			File xmlFile = storage.getXmlFile();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			// getFirstChild is the root element only when nothing, such as a comment, comes before
			// it in the file.
			Node DATA = doc.getFirstChild();
			System.err.println("getLocalName " + DATA.getLocalName());

			Element RECORD = doc.createElement("Record");
			DATA.appendChild(RECORD);
			Element song_id = doc.createElement("song_id");
			song_id.appendChild(doc.createTextNode(String.valueOf(obj.getId())));
			RECORD.appendChild(song_id);
			Element _data = doc.createElement("_data");
			_data.appendChild(doc.createTextNode(obj.getPath()));
			RECORD.appendChild(_data);
			Element _data_type = doc.createElement("_data_type");
			_data_type.appendChild(doc.createTextNode(obj.getDataType()));
			RECORD.appendChild(_data_type);
			Element title = doc.createElement("title");
			title.appendChild(doc.createTextNode(obj.getTitle()));
			RECORD.appendChild(title);
			Element duration = doc.createElement("duration");
			duration.appendChild(doc.createTextNode(String.valueOf(obj.getDuration())));
			RECORD.appendChild(duration);
			Element downloadedFlag = doc.createElement("downloadedFlag");
			// Fixed values: every saved record gets downloadedFlag "1" and version "pro", whatever
			// obj holds.
			downloadedFlag.appendChild(doc.createTextNode("1"));
			RECORD.appendChild(downloadedFlag);
			Element genre = doc.createElement("genre");
			genre.appendChild(doc.createTextNode(obj.getGenre()));
			RECORD.appendChild(genre);
			Element artwork_url = doc.createElement("artwork_url");
			artwork_url.appendChild(doc.createTextNode(obj.getArtworkUrl()));
			RECORD.appendChild(artwork_url);
			Element _size = doc.createElement("_size");
			_size.appendChild(doc.createTextNode(String.valueOf(obj.getSize())));
			RECORD.appendChild(_size);
			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode("pro"));
			RECORD.appendChild(version);
			// Write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// Writes the whole tree back over the same file, so the file then holds the earlier
			// records plus the new one.
			StreamResult result = new StreamResult(xmlFile);
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches and parses the ads feed in the background, then broadcasts the first ad from the UI
	 * thread.
	 */
	public void broadcastAds(final Context context) {
		new AsyncTask<Void, Void, AdsObj>() {
			@Override
			protected void onPostExecute(AdsObj result) {
				super.onPostExecute(result);
				// The broadcast is sent even when result is null, which happens after a caught
				// error or an empty feed, so receivers must handle a missing ad.
				Intent forwardIntent = new Intent("com.vellatec.ads.receiver.DATAINTENT");
				forwardIntent.putExtra("OBJECT.RECEIVE.ADS", result);
				context.sendBroadcast(forwardIntent);
			}

			@Override
			protected AdsObj doInBackground(Void... params) {
				AdsObj adsObj = null;
				ArrayList<AdsObj> itemList = new ArrayList<AdsObj>();
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// the handler matches localName, which only a namespace-aware parser reports
					spf.setNamespaceAware(true);

					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// the ads document comes from the network, so external entities stay off
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					AdsXmlHandler myXMLHandler = new AdsXmlHandler();
					xr.setContentHandler(myXMLHandler);

					// The feed URL comes from a string resource. The stream is closed in finally
					// whether or not parsing succeeds.
					InputStream adsStream = new URL(context.getString(R.string.inhome_ads_url)).openStream();
					InputSource inStream = new InputSource(adsStream);
					try {
						xr.parse(inStream);
					} finally {
						adsStream.close();
					}

					itemList.addAll(myXMLHandler.getAds());
				} catch (ParserConfigurationException e) {
					Log.e(TAG, String.valueOf(e));
				} catch (SAXException e) {
					Log.e(TAG, String.valueOf(e));
				} catch (MalformedURLException e) {
					Log.e(TAG, String.valueOf(e));
				} catch (IOException e) {
					Log.e(TAG, String.valueOf(e));
				}
				// Only the first parsed ad is kept; any others are dropped.
				if (itemList.size() > 0)
					adsObj = itemList.get(0);
				return adsObj;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Function to convert milliseconds time to Timer Format Minutes:Seconds
	 */

	public static final String formatTime(long milliseconds) {
		// Minutes are not wrapped at an hour. Example: 125000 ms gives 2 minutes and 125 - 120 = 5
		// seconds, so "02:05"; 3725000 ms gives "62:05".
		return String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));

	}

	/**
	 * Function to get Progress percentage
	 * */
	public static final int progressPercent(long currentDuration, long totalDuration) {
		Double percentage = 0.0;
		// Both values are cut to whole seconds before dividing. Example: 45500 of 182000 ms gives
		// 45 / 182 * 100 = 24.7, returned as 24. A total under 1000 ms makes totalSeconds 0. The
		// division then gives NaN or infinity, which intValue turns into 0 or Integer.MAX_VALUE.
		long currentSeconds = currentDuration / 1000;
		long totalSeconds = totalDuration / 1000;
		// calculating percentage
		percentage = (((double) currentSeconds) / totalSeconds) * 100;
		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer, returns current duration in milliseconds
	 * */
	public static final int percentToMilliseconds(int progress, int totalDuration) {
		// Maps a percent back to a time at whole-second resolution: totalDuration is cut to
		// seconds, scaled by the percent, and cut again. Example: 50 with 185500 ms gives 0.5 *
		// 185 = 92.5, then 92, then 92000 ms.
		return (int) ((progress / 100.0) * (totalDuration / 1000)) * 1000;
	}

	/**
	 * Returns true as soon as any network reports itself connected; a null context gives false.
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean outcome = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			for (NetworkInfo tempNetworkInfo : networkInfos) {
				if (tempNetworkInfo.isConnected()) {
					outcome = true;
					break;
				}
			}
		}
		return outcome;
	}

	public static int millisecondsToFrames(int milliseconds, AudioEditor soundFile) {

		Log.d(TAG, "millisecondsToFrames milliseconds....." + milliseconds);
		// The part below a whole second is dropped.
		int seconds = milliseconds / 1000;
		Log.d(TAG, "millisecondsToFrames seconds....." + seconds);
		Log.d(TAG, "millisecondsToFrames soundFile.getSampleRate()....." + soundFile.getSampleRate());
		Log.d(TAG, "millisecondsToFrames soundFile.getSamplesPerFrame()....." + soundFile.getSamplesPerFrame());
		// Example: 2500 ms becomes 2 s. With a sample rate of 44100 and 1152 samples per frame
		// that is 76.56 frames, and adding 0.5 before the int cast rounds it to 77.
		int frames = (int) (1.0 * seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
		Log.d(TAG, "millisecondsToFrames frames....." + frames);
		return frames;
	}

	/**
	 * The caller's listeners handle both buttons. The dialog is built and shown at once, so the
	 * context must be able to show a window.
	 */
	public void showNetworkDialog(Context context, String msg, DialogInterface.OnClickListener settingsListener, DialogInterface.OnClickListener cancelListener) {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setPositiveButton(" Network Settings ", settingsListener).setNegativeButton("Cancel", cancelListener).create().show();
	}

	/**
	 * The items come from R.array.types_, and the Cancel button cancels the dialog.
	 */
	public void showTypePicker(Context context, DialogInterface.OnClickListener pickListener) {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Item 0 starts selected. Tapping an item calls pickListener but does not close the dialog, so it
		// must dismiss it if that is wanted.
		builder.setTitle("Pick a type").setSingleChoiceItems(context.getResources().getStringArray(R.array.types_), 0, pickListener)
		.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();
	}

	/**
	 * setDialog must be called before showing; onCreateDialog returns the stored instance. The
	 * field is not saved, so an instance recreated by the framework holds null and shows nothing.
	 */
	public static class DialogFragmentHolder extends DialogFragment {

		private Dialog dialog =null;
		

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
			
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setShowsDialog(dialog != null);
			return dialog; 
		}

	}

	/**
	 * Shows a dialog with a minutes seek bar. The alarm is set only when the dialog is dismissed,
	 * by any route, including a touch outside it.
	 */
	@SuppressLint("NewApi")
	public void scheduleSleepTimer(final Context context) {

		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent serviceintent=new Intent("musicmusiccutter_action_for_my_player_service");
		serviceintent.putExtra("musicmusiccutter_my_play_service_flag",10);// flag that stops the player
		// Request code 0 and the same action give the same PendingIntent on every call, and
		// FLAG_UPDATE_CURRENT refreshes its extras. As a result, am.cancel in the dismiss handler
		// removes a timer set by an earlier call before the new one is set.
		final PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0,   serviceintent,PendingIntent.FLAG_UPDATE_CURRENT);
		final Dialog alert = new Dialog(context);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.dialog_timer);
		final SeekBar bar=(SeekBar) alert.findViewById(R.id.seekbar_timer);
		final TextView message=(TextView)alert.findViewById(R.id.message);
		message.setText("Stop music after : 1 minutes");
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {




			// The label follows the bar only when the user lets go of it, not while dragging.
			public void onStopTrackingTouch(SeekBar seekbar) {
				message.setText("Stop music after : "+seekbar.getProgress()+" minutes" );
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,

					boolean fromUser) {

			}

		});
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				System.out.println("min " + bar.getProgress());
				am.cancel(resultPendingIntent);

				Calendar calendar = Calendar.getInstance();
				// Example: a dismiss at 22:40 with the bar at 15 sets the alarm for 22:55. A bar
				// at 0 sets it for the current moment, so it fires right away.
				calendar.add(Calendar.MINUTE, bar.getProgress());
				// From KitKat on, set lets the system delay and batch alarms, so setExact is used
				// there to fire at the chosen minute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), resultPendingIntent);
				} else {
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), resultPendingIntent);

				}

			}
		});
	}
}
