/*
 * Shared constants for buffer sizes, error and return codes, recovery record layout, version
 * strings and process or web request codes. Classes implement the interface to use them without
 * qualifying; JPISErrorLog picks its log message format from the JP_IS_ERR_* values. Each
 * *_BYTE_SIZE is four times its character size: 35 becomes 140, 36 becomes 144 and 32 becomes 128.
 */
package ISPack.ISUtil;

public interface JPISConstants
{
	public final static int SITE_ADD_SIZE = 20;
	public final static int SITE_NAME_SIZE = 35;			
	public final static int SITE_NAME_BYTE_SIZE = 140;	 // 35 * 4 (4 bytes for unicode)
	public final static int VOL_NAME_SIZE = 35;				
	public final static int VOL_NAME_BYTE_SIZE = 140;	
	public final static int BLOCK_PATH_SIZE = 36;			
	public final static int BLOCK_PATH_BYTE_SIZE = 144;	
	public final static int SMS_LABEL_SIZE = 32;		
	public final static int SMS_LABEL_BYTE_SIZE = 128;		
	
	//-----------------------------------------------------------------------------------------------------------
	//               Return Values
	//------------------------------------------------------------------------------------------------------------
	
	public final static int JP_IS_ERR_SMS = 1;
	/**
	 * These types select the branches in JPISErrorLog.WriteJava and WriteJava_MT; a type not
	 * listed there, JP_IS_ERR_DOS included, falls into the DOS branch.
	 */
	public final static int JP_IS_ERR_SERVER = 2;
	public final static int JP_IS_ERR_GENERAL = 3;
	public final static int JP_IS_ERR_DOS = 4;
	public final static int JP_IS_ERR_JTS = 5;
	public final static int JP_IS_ERR_WARN = 6;

	/**
	 * Three success codes are 0, but JP_IS_SUCCESS is 1, the same value as JP_IS_ERR_SMS, so
	 * compare a result only against the constant of the call that returned it.
	 */
	public final static int JP_SP_SUCCESS = 0;
	public final static int SMS_SUCCESS = 0;
	public final static int SUCCESS = 0;
	public final static int JP_IS_SUCCESS = 1;
	public final static int FAIL = -1; 		

	
	public final static int RECOVER_DOC_3_0 = 965;
	public final static int RECOVER_DOC = 8;
		public final static int RECOVER_DOCDB = 952;
		public final static String DOCUMENT_TAG = "ISDOC";
		public final static String VERSION3_5 = "3.5";
		public final static String VERSION3_0 = "3.0";
		public final static String VERSION2_0 = "2.0";
		/**
		 * Changing CURRENT_VERSION changes every caller that uses it without naming a specific
		 * version.
		 */
		public final static String CURRENT_VERSION = VERSION3_5;

		public final static int RECOVER_SITE_SIZE = 59; // 5 + 19 + 35          
		/**
		 * Same layout as RECOVER_SITE_SIZE with the name counted in bytes: 5 + 19 +
		 * SITE_NAME_BYTE_SIZE (140) gives 164.
		 */
		public final static int RECOVER_SITE_BYTE_SIZE = 164; // 5 + 19 + 140           
		public final static int RECOVER_VOLBLOCK = 433;
		public final static int RECOVER_VOLBLOCK_3_0 = 112;
		/**
		 * Equals the length of DOCUMENT_TAG, the five characters of "ISDOC".
		 */
		public final static int TAGSIZE = 5;
	   
	//
	// Max. write size of a client.
	// 
	public final static int MaxWriteSize = 634880;          
	//
	// Max. read size of any client.
	// 
	public final static int SMSMaxReadSize = 634880;        
	

	public final static int DB_MAX_STR_SIZE = 255;                   
	public final static int MAX_VOLBLOCK_SIZE = 2048;

	public final static int USER_INDEX_SIZE = 20;  

	/**
	 * The process codes and the web codes both use the values 1 to 3, so a short value means
	 * nothing without knowing which group it belongs to.
	 */
	public final static short REPLICATION_PROCESS = 1;
	public final static short COMPACTION_PROCESS = 2;
	public final static short MOVE_PROCESS = 3;

	public final static short REGISTER_WEB = 1;
	public final static short GET_WEB = 2;
	public final static short CHANGE_WEB = 3;   

}
