package fenvoria.ad.ptune;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Completes Robolectric, the host here: its AudioTrack drops writes of short[] and passes on only
 * bytes, so each short write goes on as the same 16-bit PCM bytes, heard by
 * ShadowAudioTrack.addAudioDataListener.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Two little-endian bytes per short, as 16-bit PCM; size counts shorts, so 100 shorts make
		// 200 bytes.
		ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data, offset, size);
		// Bytes written are halved back to shorts: 200 bytes report 100.
		return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
	}
}
