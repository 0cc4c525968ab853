package fenvoria.ad.ptune;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////
public class Midi {
   public static final int SON           = 0x90;  // Note On Status
   public static final int SOFF          = 0x80;  // Note Off Status
   public static final int SBEND         = 0xe0;  // Pitch Bend
   public static final int SCCHNG        = 0xb0;  // Control Change Status
   public static final int SPCHNG        = 0xc0;  // Program Change Status

   public static final byte MST        = (byte)0xff; // Meta Event byte
   public static final byte MEOT       = (byte)0x2f; // End of Track Meta
   public static final byte MMPQ       = (byte)0x51; // Microseconds per Quarter Note
   public static final byte MTSIG      = (byte)0x58; // Time Signature
   public static final byte MKSIG      = (byte)0x59; // Key Signature
   public static final byte MTXT       = (byte)0x01; // string text event
   public static final byte ZB         = (byte)0x00; // zero
   public static final byte MB         = (byte)0x7f; // max data byte
   public static final byte ACT_TEMPO  = 0;   // meta event kinds for getBytesMetaEvent
   public static final byte ACT_KSIG   = 1;
   public static final byte ACT_TSIG   = 2;
   public static final int DUR       = 5;   // note length in quarter notes
   /**
    * RESOL sets both the division in the file header and the note length, so changing it keeps a
    * note at DUR quarter notes.
    */
   public static int     RESOL       = 96; // ticks per quarter note (PPQ)
   public static byte[]  TRKHD       = new byte[]{0x4D,0x54,0x72,0x6B}; // "MTrk"
   public static byte[]  FILEHD      = new byte[]{0x4D,0x54,0x68,0x64}; // "MThd"

   //////////////////////////////////////////////////////////////////////
      // variable-length quantity, 7 bits per byte, continuation bit on leading bytes:
   public static Vector<Byte> get7bit_BytesOf(int len) {
         if (len<0) len=0;
         Vector<Byte>  blen=new Vector<Byte>();
         // The low 7 bits go in first without the continuation bit. Each higher group is then put
         // in front with 0x80 set, so the last byte is the only one with bit 7 clear. For example,
         // 200 gives 0x81 0x48. Negative input is clamped to 0 and gives the single byte 0x00.
         blen.add((byte)(len&0x7F)); // end byte first

         for (;;) {
            len /= 128;
            if(len<=0) break;
            blen.add(0,(byte)((len&0x7F)|0x80));
         }
         return blen;
      }
   public static Vector<Byte> getTrkHeader(int size) {
         Vector<Byte> bb=new Vector<Byte>();
         for (int n=0;n<TRKHD.length;n++) bb.add(TRKHD[n]);
         // The length is written big-endian as 4 bytes. The caller must pass the size of the track
         // body only.
         bb.add((byte)((size>>24)&0xff));
         bb.add((byte)((size>>16)&0xff));
         bb.add((byte)((size>>8)&0xff));
         bb.add((byte)(size&0xff));
         return bb; // header size excludes this header , that is bytes next to header
      }
   public static Vector<Byte> getFileHeader(int trk) {
         Vector<Byte> bb=new Vector<Byte>();
         // The loop runs over TRKHD.length, but it copies from FILEHD. Both arrays have 4 bytes.
         for (int n=0;n<TRKHD.length;n++) bb.add(FILEHD[n]);
            // The header length is always 6: the format, the track count and the division, two
            // bytes each.
            bb.add((byte)0);  // len MB (usually 0)
            bb.add((byte)0);
            bb.add((byte)0);  // len LB (usually 6)
            bb.add((byte)6);
            bb.add((byte)0);  // Midi format 1
            bb.add((byte)1);
            bb.add((byte)((trk>>8)&0xff)); //  number of tracks
            bb.add((byte)(trk&0xff));
            // The top bit of the division word is masked off, so RESOL is read as ticks per
            // quarter note and not as SMPTE timing. This only holds while RESOL is below 32768.
            bb.add((byte)((RESOL>>8)&0x7F)); //   resolution
            bb.add((byte)(RESOL&0xff));
         return bb;
      }

   ////////////////////////////////////////////
   public static Vector<Byte> getBytesMetaEvent(int dt, int act, int value) {
      Vector<Byte>  bb=get7bit_BytesOf(dt);
      bb.add(MST); //255

      switch(act) {
         case ACT_TEMPO:
            bb.add(MMPQ);
            bb.add((byte)3);
            // Microseconds per Quarter Note
            int tempo = (int)(60000000.0/value)&0x7fffff;
            bb.add((byte)((tempo>>16)&0xFF));  // 1 min = 60,000,000 microseconds
            bb.add((byte)((tempo>>8)&0xFF));
            bb.add((byte)(tempo&0xFF));
            break;
         case ACT_KSIG:
            bb.add(MKSIG); // key signature
            bb.add((byte)2); //len
            // Value is offset by 7, so 7 means no accidentals. The mode byte is 1 when value/15 is
            // odd.
            bb.add((byte)(value-7)); //value # sharps or flats (7=0,8-13=#,1-6=b)
            bb.add((byte)((value/15)%2)); // minor is 1
         break;
         case ACT_TSIG:
            /*
            Tsig BYTES:
                  FF 58 04 nn dd cc bb
                  where the time signature is given by nn/(2^dd), so in 6/8 ,nn=6,dd=3.
                  FF 58 04 06 03 24 08
                  where 0x24 = 24 MIDI clocks per metronome click,
                  and 8 is the number of 32nd notes per 24 MIDI clock intervals.
                  There are exactly 4 24ths in a whole note,so 8 would indicate a 32nd note.
                  Set cc,bb to 0x18, 0x08 for safety. Place the time signature
                  event at the beginning of your tracks.
                  */
            bb.add(MTSIG);
            bb.add((byte)4);
            // Value is the numerator. The denominator is fixed at 2^2, which is quarter notes.
            bb.add((byte) value); //2
            bb.add((byte) 2); //div = 4 for wholenot
            bb.add((byte) 24); //24
            bb.add((byte) 8); //8
         break;
      }
      return bb;
   }
   public static Vector<Byte>  getEOT() { //end of track.
            Vector<Byte>  bb=new Vector<Byte>();
            // The delta time is fixed at 0, so the track ends at the same tick as the last event.
            bb.add( (byte) 0);
            bb.add(MST);
            bb.add(MEOT);
            bb.add( (byte) 0);
            return bb;
         }
   ////////////////////////////////////////////
   public static Vector<Byte> getChannelVol(int dt, int chn, int vol) {
      Vector<Byte>  bb=get7bit_BytesOf(dt);
      // Vol is the controller value and must be in 0..127.
      bb.add((byte)(SCCHNG + chn));  //176
      bb.add((byte)7); // channel vol
      bb.add((byte)vol);
      return bb;
   }
   public static Vector<Byte> getChannelPrg(int dt, int chn, int prg) {
            Vector<Byte>  bb=get7bit_BytesOf(dt);
            bb.add((byte)(SPCHNG + chn));
            // The caller keeps prg in 0..127. getMidiSequence returns null before this for any
            // other value.
            bb.add((byte)prg);
            return bb;
   }
   public static Vector<Byte> getChannelBend(int dt, int chn, double bend) {
      Vector<Byte>  bb=get7bit_BytesOf(dt);
      bb.add((byte)(SBEND + chn));
      // Bend is in cents, and a full ±8192 span is taken as ±200 cents. Centre 8192 means no bend,
      // and 50 cents gives 10240. The LSB and MSB are each 7 bits. Bends outside ±200 cents go
      // past the 14-bit range.
      double d=bend*8192/200+8192;
      // For a fractional d, the casts truncate toward zero.
      bb.add((byte)(d%128));
      bb.add((byte)(d/128));
      return bb;
   }

   //notes:
   public static Vector<Byte> getNoteOnEvent(int dt, int chan, int nval, int vel) {
            Vector<Byte>  bb=get7bit_BytesOf(dt);
            // Chan is added to the status byte, so it must be in 0..15. A higher value would spill
            // into the next status code.
            bb.add((byte)(SON + chan)); //channel range=0 to 15
            bb.add((byte)nval);
            bb.add((byte)vel);
            return bb;
   }
   public static Vector<Byte> getNoteOffEvent(int dt,int chan, int nval) {
            Vector<Byte>  bb=get7bit_BytesOf(dt);
            bb.add((byte)(SOFF + chan));
            bb.add((byte)nval);
            // The note-off is sent with velocity 0.
            bb.add(ZB); //velocity
            return bb;
   }
   //////////////////////////////////////////////////////////////////////////////

   public static byte[] getMidiSequence(Vector<Double> cents,int prg) {
      // The return is null for a missing or empty list and for a program number outside the 7-bit
      // MIDI range.
      if(cents==null || cents.isEmpty() || prg<0 || prg>127) return null;
      Vector<Byte>  mtrk=new Vector<Byte>();
      // At 60 BPM a quarter note lasts one second, so the 480-tick note lasts 5 seconds.
      int bp=60;
      mtrk.addAll(getBytesMetaEvent(0,ACT_TEMPO,bp)); // BPM // per Q. note
      mtrk.addAll(getEOT());
      // The first track holds only the tempo. Its header is put in front after the body is built,
      // so the length is known.
      mtrk.addAll(0,getTrkHeader(mtrk.size()));

      // multiple track: 1 track per channel, 1 note per track.
      int n;
      // In MIDI format 1 all tracks play at once, so the notes sound together as one chord.
      for (n=0; n<cents.size(); n++) {
         // Cents holds values in semitones from A4. The whole part picks the MIDI key, and the
         // fractional part times 100 becomes the bend in cents. For example, 2.3 gives key 71 with
         // a bend of 30.
         int nval=(int) Math.rint(cents.get(n));
         // Rint rounds to the nearest key, so the bend stays within ±50 cents, well inside the
         // ±200 span. For example, 2.7 gives key 72 with a bend of -30.
         int bend=(int) Math.rint((cents.get(n)-nval)*100);
         nval+=69; // ref A4.

         Vector<Byte>  trk=new Vector<Byte>();
         // Track n uses channel n, so more than 16 entries would overflow the channel bits in the
         // status bytes.
         trk.addAll(getChannelPrg(0,n,prg));
         trk.addAll(getChannelVol(0,n,127));
         trk.addAll(getChannelBend(0,n,bend));
         // Every event before the note-off has delta 0, so all tracks set up and start on tick 0
         // together.
         trk.addAll(getNoteOnEvent(0,n,nval,127));
         // The note lasts RESOL*DUR ticks, which is 480 ticks at 96 PPQ.
         trk.addAll(getNoteOffEvent(RESOL*DUR,n,nval));
         trk.addAll(getEOT());

         // The header is measured before it is put in front, so its length counts the track body
         // only.
         trk.addAll(0,getTrkHeader(trk.size()));
         mtrk.addAll(trk);
      }
      // The track count is one tempo track plus one track per note.
      mtrk.addAll(0,getFileHeader(cents.size()+1));
      //////////////////////////////////////////////////

      Byte[] bb=mtrk.toArray(new Byte[0]); //////////////////////////////////////////////
      byte[] b=new byte[bb.length];
      // The loop unboxes each Byte into the primitive array that is returned.
      for (n=0;n<bb.length;n++) b[n]=bb[n];
      return b;
   }

   //////////////////////////////////////////////////////////////////////////////
}
