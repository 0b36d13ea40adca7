/*
 * Records 16-bit mono PCM from the microphone at 8000 Hz on a thread that start() creates. Each
 * 100 ms block becomes a rounded decibel level, which is posted to the callback on the main looper
 * under the key "MIC". The volatile running flag, cleared by stop(), ends the read loop. It also
 * drops any level that was already posted but not yet delivered.
 */
package app.dravibex.sensor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Reads the microphone on its own thread and hands on its level in decibels (key "MIC") on the main
 * thread.
 */
public class MicReader implements Runnable {
	private static final int RATE = 8000;
	private final Handler handler;
	private final SensorCallback callback;
	private volatile boolean running = false;

	public MicReader(Context context, SensorCallback callback) {
		this.handler = new Handler(context.getMainLooper());
		this.callback = callback;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		// The record buffer is at least RATE / 5 = 1600 bytes, which is exactly one 800-sample
		// read of 16-bit samples.
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			record.startRecording();
			short[] buffer = new short[RATE / 10];
			while (running) {
				int n = record.read(buffer, 0, buffer.length);
				// A zero or negative count ends the loop, and the finally block then releases the
				// recorder.
				if (n <= 0) {
					break;
				}
				double sum = 0;
				for (int i = 0; i < n; i++) {
					sum += buffer[i] * buffer[i];
				}
				double rms = Math.sqrt(sum / n);
				// The level is 20·log10 of the RMS amplitude, rounded, so an RMS of 1000 gives 60.
				// An RMS of 1 or less gives 0, so silence never takes the log of zero.
				final String level = String.valueOf(Math.round(rms > 1 ? 20 * Math.log10(rms) : 0));
				handler.post(new Runnable() {
					public void run() {
						if (running) {
							callback.onSensorChanged("MIC", level);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (record != null) {
				record.release();
			}
		}
	}
}
