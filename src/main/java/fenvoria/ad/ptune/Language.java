/*
 * Maps interface text to a two-column string table: each int constant is a row index into
 * RES_LG_TBL, and the SEL_ constants pick the column, so a lookup is RES_LG_TBL[row][column]. Rows
 * are grouped into sections, and each section opens with a header row. The section's base constant
 * (CM_, BTN_, SCR_, SYS_, BEAT_, EDIT_) points at that header, whose second column is null. Its
 * entries follow as base+1, base+2 and so on. The bases are hard-coded numbers, so the table's row
 * order and these constants must be kept in step by hand.
 */
package fenvoria.ad.ptune;

//==========================================================
public interface Language {
   //button text:
   public static final int BTN_=17;
         /**
          * BTN_ is 17 because the Main Menu section fills rows 0 to 16 (its header plus CM_HELP
          * through CM_EXPORT). So BTN_ON = 18 reads row 18, "on" / "เปิด".
          */
         public static final int BTN_ON=BTN_+1;
         public static final int BTN_OFF=BTN_+2;
         public static final int BTN_SOUND=BTN_+3;
         public static final int BTN_TUNE=BTN_+4;
         public static final int BTN_DEL=BTN_+5;
         public static final int BTN_INS=BTN_+6;
         public static final int BTN_OK=BTN_+7;
         public static final int BTN_CANCEL=BTN_+8;
         public static final int BTN_GET=BTN_+9;
         public static final int BTN_PUT=BTN_+10;
         public static final int BTN_TEST=BTN_+11;
   //screen displays:
   public static final int SCR_=29;
         /**
          * SCR_ = 29 follows from 17 + 1 header + 11 button rows, so SCR_HZ lands on row 30, "Hz".
          */
         public static final int SCR_HZ=SCR_+1;
         public static final int SCR_SIG=SCR_+2;
         public static final int SCR_WAIT=SCR_+3;
         public static final int SCR_LOW=SCR_+4;
         public static final int SCR_HIGH=SCR_+5;
         public static final int SCR_OK=SCR_+6;
         public static final int SCR_HOLD=SCR_+7;
         public static final int SCR_WAKE=SCR_+8;
         public static final int SCR_MON=SCR_+9;
   //selecting system dialog:
   public static final int SYS_=39;
         /**
          * SYS_ = 39 = 29 + 1 header + 9 screen rows, so SYS_WE is row 40, "Western System".
          */
         public static final int SYS_WE=SYS_+1;
         public static final int SYS_AR=SYS_+2;
         public static final int SYS_IN=SYS_+3;
         public static final int SYS_TH=SYS_+4;
   //testing notes:
   public static final int BEAT_=44;
         /**
          * BEAT_ = 44 = 39 + 1 header + 4 system rows, so BEAT_VOL is row 45, "Vols".
          */
         public static final int BEAT_VOL=BEAT_+1;
         public static final int BEAT_SET=BEAT_+2;
         public static final int BEAT_T1=BEAT_+3;
         public static final int BEAT_T2=BEAT_+4;
         public static final int BEAT_T3=BEAT_+5;
   //editing names:
   public static final int EDIT_=50;
         /**
          * EDIT_ = 50 = 44 + 1 header + 5 beat rows, so EDIT_DEL is row 51, "Delete Tone Name".
          */
         public static final int EDIT_DEL=EDIT_+1;
         public static final int EDIT_SURE=EDIT_+2;
         public static final int EDIT_DONE=EDIT_+3;
         public static final int EDIT_NOTH=EDIT_+4;
         public static final int EDIT_INS=EDIT_+5;
         public static final int EDIT_ORDER=EDIT_+6;
         public static final int EDIT_CENT=EDIT_+7;
         public static final int EDIT_TNAME=EDIT_+8;
         public static final int EDIT_SNAME=EDIT_+9;
         public static final int EDIT_FREQ=EDIT_+10;
         public static final int EDIT_SCALE=EDIT_+11;
         public static final int EDIT_RATIO=EDIT_+12;
         /**
          * EDIT_ERR = 63 is the last row, since the table holds 64 rows. Adding a row anywhere
          * shifts every later index, so every later base constant must be raised by the same
          * amount.
          */
         public static final int EDIT_ERR=EDIT_+13;


   /**
    * Main Menu occupies the first rows, so its base is 0 and CM_EXPORT = 16 sits just before the
    * Buttons header at row 17. Reading CM_ itself with the Thai column gives null, because header
    * rows carry no translation.
    */
   public static final int CM_=0;
         public static final int CM_HELP=CM_+1;
         public static final int CM_SET=CM_+2;
         public static final int CM_SYS=CM_+3;
         public static final int CM_EN_EDIT=CM_+4;
         public static final int CM_DATA=CM_+5;
         public static final int CM_CHNG=CM_+6;
         public static final int CM_SHIFT=CM_+7;
         public static final int CM_NEW=CM_+8;
         public static final int CM_CHORD=CM_+9;
         public static final int CM_BEAT=CM_+10;
         public static final int CM_PREF=CM_+11;
         public static final int CM_LOOK=CM_+12;
         public static final int CM_LANG=CM_+13;
         public static final int CM_ELANG=CM_+14;
         public static final int CM_IMPORT=CM_+15;
         public static final int CM_EXPORT=CM_+16;


   //combobox selection:
         public static final int SEL_EN=0;
         /**
          * SEL_EN and SEL_MY are column indices into each RES_LG_TBL row and follow the order of
          * RES_LG_OPT: 0 is English, 1 is Thai. Each row therefore needs at least two entries for
          * SEL_MY to stay in bounds.
          */
         public static final int SEL_MY=SEL_EN+1;


   //language optionBox selections:
   public static final String[] RES_LG_OPT={
      "English", //0
      "ไทย" //1
   };

   //======================================
   public static final boolean adTest=false;
   //======================================
   
   // section header rows have no translation
   public static final String[][] RES_LG_TBL=new String[][]{
      //0
      {"Main Menu",null},
         {"Help","วิธีใช้"},
         {"Set","ระบบ"},
         {"Set System","ตั้งระบบ"},
         {"Edit","แก้ไขระบบ"},
         {"Edit Data","แก้ไขข้อมูล"},
         {"Change Scale","เปลี่ยนเสกล"},
         {"Shift Tones","เลื่อนเสียง"},
         {"Create New","สร้างใหม่"},
         {"Test Chord","ทดสอบคอร์ด"},
         {"Test Beat","ทดสอบคู่เสียง"},
         {"Preferences","แต่งหน้าจอ"},
         {"Look&Feel","ปรับสี"},
         {"Language","ภาษา"},
         {"Edit Language","แก้ไขภาษา"},
         {"Import","เปิดแฟ้ม"},
         {"Export","บันทึกแฟ้ม"},
      {"Buttons",null},
          {"on","เปิด"},
          {"off","ปิด"},
          {"sound","ส่งเสียง"},
          {"tune","รับเสียง"},
          {"delete","ลบชื่อ"},
          {"insert","เพิ่มชื่อ"},
          {"OK","ตกลง"},
          {"Cancel","ยกเลิก"},
          {"get","เปิดข้อมูล"},
          {"put","ตกลง"},
          {"test","ทดสอบ"},
      {"Screen Display",null},
         {"Hz","Hz"},
         {"signal =","สัญญาณ ="},
         {"Wait for signal","รอสัญญาณ"},
         {", too low",", เบาเกินไป"},
         {", too high",", ดังเกินไป"},
         {", OK",", OK"},
         {"HOLD","พัก"},
         {"Just wake up","เข้าสู่การรับเสียง"},
         {"monitor off","ปิดแสดง"},
      {"Select System Dialog",null},
         {"Western System","ระบบสากล"},
         {"Arabic System","ระบบอาหรับ"},
         {"Hidu System","ระบบฮินดู"},
         {"Thai System","ระบบไทย"},
      {"Beat Test Menu and Dialog",null},
         {"Vols","ระดับเสียง"},
         {"Set Volumes","ตั้งระดับเสียง"},
         {"Touch 1","สัมผัส 1"},
         {"Touch 2","สัมผัส 2"},
         {"Touch 3","สัมผัส 3"},
      {"Edit Dialogs",null},
         {"Delete Tone Name","ลบชื่อ"},
         {"Are you sure?","ต้องการลบจริงหรือ?"},
         {"was deleted.","ถูกลบแล้ว"},
         {"Nothing in range","ไม่มีอะไรในช่วง"},
         {"Insert Tone Name","เพิ่มชื่อ"},
         {"order n","ลำดับ n"},
         {"cents","เซ็นต์"},
         {"tone name","ชื่อโน้ต"},
         {"System Name","ชื่อระบบ"},
         {"Base Frequency","ความถี่หลัก"},
         {"Octave Scale","เสกล"},
         {"Base Ratio","อัตราทบ"},
         {"Error","มีข้อผิดพลาด"},
   };
}

//==============================
