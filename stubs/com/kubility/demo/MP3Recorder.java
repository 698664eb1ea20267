// Stand-in for the MP3 recorder library: records the microphone with AudioRecord on its own
// thread and encodes MP3 with jump3r (de.sciss:jump3r).
package com.kubility.demo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;

public class MP3Recorder {
	public long staylong = 0;// 录音毫秒数
	private String path;
	private int sampleRate;
	private Handler handler;
	private volatile boolean running = false;
	private Thread thread;

	public MP3Recorder(String path, int sampleRate) {
		this.path = path;
		this.sampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	public void start() {
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				record();
			}
		});
		thread.start();
	}

	private void record() {
		int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
		AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false), 32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		long begin = System.currentTimeMillis();
		try (FileOutputStream out = new FileOutputStream(path)) {
			byte[] pcm = new byte[size];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			rec.startRecording();
			while (running) {
				int n = rec.read(pcm, 0, pcm.length);
				if (n <= 0) {
					continue;
				}
				int max = 0;
				for (int i = 0; i + 1 < n; i += 2) {
					max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
				}
				if (handler != null) {
					handler.obtainMessage(8, max * 100 / 32768, 0).sendToTarget();
				}
				for (int off = 0; off < n; off += encoder.getPCMBufferSize()) {
					int len = Math.min(encoder.getPCMBufferSize(), n - off);
					out.write(mp3, 0, encoder.encodeBuffer(pcm, off, len, mp3));
				}
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			rec.stop();
			rec.release();
			encoder.close();
			staylong = System.currentTimeMillis() - begin;
		}
	}

	public void stop() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
