/*
 * Gathers the audio settings shared by recording and playback code: candidate sample rates from
 * 44100 down to 8000 Hz, and Android constants for the default microphone, mono input and output,
 * 16-bit PCM, stream mode and the music stream.
 */
package fenvoria.ad.ptune;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public interface AudioConstants
{
	public static final int SRATES[]	= {44100,32000,22050,16000,11025,8000};
	
	public static final int MIC		= MediaRecorder.AudioSource.DEFAULT;
	public static final int IN_MONO	= AudioFormat.CHANNEL_IN_MONO;
	public static final int OUT_MONO	= AudioFormat.CHANNEL_OUT_MONO;
	public static final int PCM16		= AudioFormat.ENCODING_PCM_16BIT;
	public static final int STREAM		= AudioTrack.MODE_STREAM;
	public static final int MUSIC		= AudioManager.STREAM_MUSIC;
}
