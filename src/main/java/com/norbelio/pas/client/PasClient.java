/*
 * Runs a pay-to-activate flow for a MIDP application: it loads a line-based configuration and
 * locale label resources, validates them, keeps its persistent state in a 13-record RMS store and
 * shows LCDUI forms chosen by a numeric status. After the user accepts the terms form, a worker
 * thread builds an activation request whose middle part is AES-encrypted and base64-encoded with a
 * key derived from the IMEI, the product id and an activation code, then sends it by SMS or HTTP.
 * Replies arrive through the WMA listener or the HTTP response; they are decrypted, matched
 * against the IMEI and added to the paid fee, and once that reaches the price the status becomes
 * 8004. A timer offers retries every fifteen minutes. startPasClient must be called first, because
 * it fills the configuration, labels, commands and display that later methods read.
 */
package com.norbelio.pas.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Implements MessageListener for incoming SMS replies, Runnable so activation can run on a worker
 * thread, and CommandListener for the forms it builds; one instance holds all client state in the
 * fields below.
 */
public final class PasClient implements MessageListener, Runnable, CommandListener{
	
	/**
	 * Display of the host MIDlet, set in initClient; every show method draws through it.
	 */
	private Display display=null;
	/**
	 * Name of the single RMS store that holds all persistent client state.
	 */
	private static final String RECORD_NAME = "PARECORD";
	/**
	 * Text values that setPushRegistered writes to record index 10 and isPushRegistered compares
	 * against.
	 */
	private static final String PA_NO_PUSH = "NOPUSH";
	private static final String PA_PUSH = "PUSH";
	
	private MIDlet midlet=null;
	
	/**
	 * Lines of the /config resource in order: 0 product id, 1 price, 2 service info, 3 SMS
	 * destination, 4 push port, 5 fallback label resource, 6 code padded into the SMS, 7 URL for
	 * platformRequest, 8 product name, 9 to 18 activation codes chosen by the last IMEI digit, 19
	 * hotline.
	 */
	public String[] configValues;
	
	/**
	 * Label blocks from the locale resource; block 0 holds command labels, and blocks 1 to 14 are
	 * menus whose entry 1 is the title and entry 2 the body.
	 */
	public String[][] labels;
	
	/**
	 * Result of validateParameters; the record store is set up only when this is true.
	 */
	public boolean validJad;
	
	/**
	 * Raw IMEI property text; extractImei reduces it to its last 17 characters before any use.
	 */
	public String sImei="";
	
	private String pid="";
	
	/**
	 * Price text exactly as read from config, at most four characters; pprice holds the parsed
	 * number.
	 */
	private String price="";
	
	private String sInfo="";
	
	private String sms="";
	
	/**
	 * Price parsed from price with CR and LF removed; status 8004 is written once paidFee reaches
	 * it.
	 */
	private int pprice=0;
	
	/**
	 * Retry counter shared by the setResend timer task and reset by showActivateProblemMenu; it
	 * lives only in memory.
	 */
	private int resend=0;
	
	/**
	 * Number of messages of 20 units still needed; mirrored in record index 3 and carried inside
	 * the request body.
	 */
	private int totalNoOfMessage=0;
	
	/**
	 * SMS sent in the current fifteen-minute window, mirrored in record index 2.
	 */
	private int numberOfSentSMS=0;
	
	/**
	 * Amount still owed as computed by the latest productActivate call.
	 */
	private int outstandingFee=0;
	
	/**
	 * Cached paid amount, mirrored in record index 4 and summed from server replies.
	 */
	private int paidFee=0;
	
	private String hotline="";
	
	/**
	 * Set by registerPush and mirrored as PUSH or NOPUSH in record index 10.
	 */
	private boolean regToPush=false;
	
	// record ids in PARECORD: index 0 activation marker, 2 sent SMS count, 3 total messages,
	// 4 paid fee, 5 received count, 6 time stamp, 8 status, 10 push flag,
	// 11 first time seal, 12 received messages
	private static final int[] rsIdArray={1,2,3,4,5,6,7,8,9,10,11,12,13};
	
	/**
	 * Counts processed product-status replies; static, so it is shared by every instance.
	 */
	private static int setCount=0;
	
	/**
	 * Last stored time stamp in milliseconds from record index 6; it starts the fifteen-minute
	 * window used by showTnc and productActivate.
	 */
	private long timeStamp=0;
	
	public boolean pushEnabled=false;
	
	/**
	 * True while an activation attempt runs in this session; it is not stored, so after a restart
	 * only the stored status decides which form showTnc shows.
	 */
	private boolean inProgress=false;
	
	/**
	 * Connection strings returned by PushRegistry in checkPushConnections.
	 */
	private String[] pushConnections;
	
	/**
	 * Holds every MessageConnection opened in checkPushConnections together with its listener.
	 */
	private Vector pushConnectionList=new Vector();

	private BinaryMessage binaryMessage;
	
	private TextMessage textMessage;
	
	/**
	 * Text of the latest reply after decryption and underscore removal; each new reply overwrites
	 * it before checkProductSetStatus parses it.
	 */
	public String receivedMessage="this is a test";
	
	/**
	 * Cached copy of record index 8: 8001 is the initial and fallback value, 8002 is written after
	 * a request is sent, 8003 selects the failure form and 8004 is written once the fee is paid.
	 */
	private int status;
	
	/**
	 * Cached count of received messages, mirrored in record index 5.
	 */
	private int receivedCount;
	
	public  int transportType;// 100 = HTTP, 101 = SMS
	
	ClientCallback listener=null;
	
	/**
	 * Set true by productActivate just before it checks the flag, so setResend runs after every
	 * send attempt that gets that far.
	 */
	private static boolean runThrough=false;
	
	/**
	 * Plain text that setActivated encrypts into record index 0 and isActivated looks for after
	 * decryption.
	 */
	private static String activatedMarker="ACTIVATED";
	
	private String firstLabel;
	
	private String secondLabel;
	
	private String thirdLabel;
	
	private String fourthLabel;
	
	private String fifthLabel;
	
	private String closeLabel;
	
	private String acceptLabel;
	
	/**
	 * Each menu array is one label block: index 1 is the ticker or title and also the key stored
	 * in currentMenu, and index 2 is the body text.
	 */
	private String tncMenu[];
	
	private String activatedMenu[];
	
	private String helpMenu[];
	
	private String activateProblemMenu[];
	
	private String notAbleToReceiveMenu[];
	
	private String autoStartProblemMenu[];
	
	private String sendSMSProblemMenu[];
	
	private String productStatusMenu[];
	
	private String mainMenu[];
	
	private String inprogressMenu[];
	
	private String activationFailMenu[];
	
	private String onceTncMenu[];
	
	private String retryMenu[];
	
	private String warrentyMenu[];
	
	/**
	 * Static buffer reused by readResource; it is reset on every call, and each caller gets its
	 * own copy through toByteArray.
	 */
	static ByteArrayOutputStream os=new ByteArrayOutputStream();
	
	
	/**
	 * Sixty-four symbols indexed by six-bit values; only the last two symbols differ from the
	 * common alphabet.
	 */
	private static final byte[] base64CharSet = {
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f',
		'g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v',
		'w','x','y','z','0','1','2','3','4','5','6','7','8','9','.','/'};

	/**
	 * Reverse lookup for base64CharSet, built on the first call to base64Decode.
	 */
	private static byte[] base64decodeTable=null;

    /**
     * Created on the first decrypt call, replaced by a new instance on every encrypt call and
     * reused by later decrypt calls.
     */
    private BufferedBlockCipher cipher=null;

    /**
     * Fully qualified class name of the host MIDlet, passed to PushRegistry so that a push
     * launches that MIDlet.
     */
    private String className;    
    
    //push url filter
    String pushFilter="*";
    /**
     * Name and value pairs set on the HTTP request; the constructor makes this empty, so no
     * headers are sent.
     */
    private final String httpHeaders[][];
    /**
     * Static so publishHttpRequest can open it and readHttpResponse can read and close it; the two
     * must run in that order.
     */
    private static  HttpConnection  httpConnection = null;
    /**
     * Fifteen minutes (60000 ms times 15 = 900000 ms): the delay before a retry and the length of
     * the status and SMS count window.
     */
    private int refreshTime=(60000*15);
    /**
     * A new Timer is created on each setResend call, so every attempt has its own timer.
     */
    private Timer resendTimer;
    private TimerTask resendTask;

    /**
     * Commands are built in readLabels: first is OK with priority 1, second is ITEM with priority
     * 2 and close is ITEM with priority 3.
     */
    private Command secondCommand;

    private Command firstCommand;

	private Command closeCommand;

	/**
	 * Title of the form last shown by this class; commandAction decides what a key press means by
	 * comparing it with each menu's entry 1.
	 */
	private String currentMenu;
	
	/**
	 * Displayable restored when a client form is closed; every show method returns early while it
	 * is null.
	 */
	private Displayable parentMenu=null;

	// substitution alphabets used to scramble the IMEI digits
	private static final char[][] scrambleTable = {{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K'},
			{'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K'}, {'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K'},
			{'A', 'Q', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z'}, {'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z'},
			{'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K'}, {'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w'},
			{'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K'}, {'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm'},
			{'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x'}};
	
	/**
	 * The default transport is 101, so requests go out by SMS.
	 */
	public PasClient(){
		this(101);
	}


	/**
     *
     * @param transportType the transport type
     */
    public PasClient(int transportType) {
        new Vector();

        new Vector();

        new Object();

        // An empty array makes the header loop in publishHttpRequest do nothing.
        this.httpHeaders = new String[0][];

        this.transportType = transportType;
    }

    /**
     * Parses record index 8; text that does not parse counts as 8001, and the result is cached in
     * status before it is returned.
     */
    private int readStatus(){ 
    	int tmpa;
    	String stmpa=decodeUtf8(readRecord(8));
    	try {
    		tmpa=Integer.parseInt(stmpa);
		} catch (NumberFormatException e) {
			log("pasClientStatus"+e.getMessage());
			tmpa=8001;
		}
		status=tmpa;
		log("pasStatus:"+status);
		return tmpa;
    }
    
    /**
     * Like every write method below, stores the number as decimal text and reads it back, so the
     * cached field and the return value show what the store actually holds.
     */
    private int writeStatus(int pStatus){
    	saveStatus(pStatus,8);
    	return readStatus();
    }
    
    /**
     * Has no catch, so a non-numeric record throws NumberFormatException to the caller, unlike the
     * other readers, which fall back to 0.
     */
    private int readSentCount(){ 
    	String stmpa=decodeUtf8(readRecord(2));
    	log("numberOfSentSMS:"+stmpa);
    	int sentNum=Integer.parseInt(stmpa);
    	numberOfSentSMS=sentNum;
		return numberOfSentSMS;
    }
    
    private int writeSentCount(int pCount){
    	saveStatus(pCount,2);
    	return readSentCount();
    }
    
    /**
     * Reads record index 3; unparsable text gives 0.
     */
    private int readTotalMessages(){ 
    	String stmpa=decodeUtf8(readRecord(3));
    	log("totalNoOfMessage:"+stmpa);
    	int number=0;
    	try{
    		number=Integer.parseInt(stmpa);
    	}catch (NumberFormatException e) {
			number=0;
			log("totalNoOfMessage error:"+e.getMessage());
		}
    	totalNoOfMessage=number;
		return totalNoOfMessage;
    }
    
    private int writeTotalMessages(int pCount){
    	saveStatus(pCount,3);
    	return readTotalMessages();
    }
    
    /**
     * Reads record index 4; this stored value is the base that checkProductSetStatus adds each
     * reply amount to.
     */
    private int readPaidFee(){ 
    	String stmpa=decodeUtf8(readRecord(4));
    	log("paidFee:"+stmpa);
    	int number=0;
    	try{
    		number=Integer.parseInt(stmpa);
    	}catch (NumberFormatException e) {
			number=0;
			log("paidFee error:"+e.getMessage());
		}
    	paidFee=number;
		return paidFee;
    }

    private int writePaidFee(int pCount){
    	saveStatus(pCount,4);
    	return readPaidFee();
    }

    /**
     * Reads record index 5; a failed parse leaves 0.
     */
    private int readReceivedCount(){ 
    	String stmpa=decodeUtf8(readRecord(5));
    	log("numberOfReceivedMessage:"+stmpa);
    	int sentNum=0;
		try {
			sentNum=Integer.parseInt(stmpa);
		} catch (NumberFormatException e) {
			log("numberOfReceivedMessage error:"+e.getMessage());
		}
		receivedCount=sentNum;
		return receivedCount;
    }
    
    private int writeReceivedCount(int pCount){
    	saveStatus(pCount,5);
    	return readReceivedCount();
    }
    
    /**
     * Reads record index 6; a failed parse gives 0, which makes any current time fall outside the
     * fifteen-minute window.
     */
    private long readTimeStamp(){ 
    	String stmpa=decodeUtf8(readRecord(6));
    	log("paTimeStamp:"+stmpa);
    	long sentNum=0;
    	try{
    		sentNum=Long.parseLong(stmpa);
		} catch (NumberFormatException e) {
			log("paTimeStamp error:"+e.getMessage());
			sentNum=0;
		}
		timeStamp=sentNum;
		return timeStamp;
    }
  
    private long writeTimeStamp(long pTimeStamp){
    	saveRecord(Long.toString(pTimeStamp) ,6);
    	return readTimeStamp();
    }
    
    /**
     * Reads record index 11; productActivate and the once-terms accept both store 8101 here.
     */
    private int readFirstTimeSeal(){ 
    	String stmpa=decodeUtf8(readRecord(11));
    	log("firstTimeSeal:"+stmpa);
    	int sentNum=0;
    	try{
    		sentNum=Integer.parseInt(stmpa);
		} catch (NumberFormatException e) {
			log("paTimeStamp error:"+e.getMessage());
			sentNum=0;
		}
		timeStamp=sentNum;
		return sentNum;
    }
  
    private int writeFirstTimeSeal(int pTimeStamp){
    	saveRecord(Long.toString(pTimeStamp) ,11);
    	return readFirstTimeSeal();
    }

    /**
     * Returns record index 12 as text; "0" means no reply has been stored since the store was
     * created.
     */
    private String readMessage(){ 
    	String stmpa=decodeUtf8(readRecord(12));
		return stmpa;
    }
  
    private String writeMessage(String pMessage){
    	saveRecord(pMessage ,12);
    	return readMessage();
    }

    /**
     * Record index 12 starts as "0", so the first reply replaces it and later ones are joined with
     * commas; for example "A;B;C;20" and then "D" give "A;B;C;20,D", which showProductStatusMenu
     * splits again on commas.
     */
    private void appendMessage(String pMessage){
    	String tmpMessage=readMessage();
    	if(tmpMessage.equals("0")){
    		writeMessage(pMessage);
    		log("received message:"+readMessage());
    	} else {
    		writeMessage(tmpMessage+","+pMessage);
    		log("received message:"+readMessage());
    	}
    }
    
    
	/**
	 * Starts the client for the given MIDlet; the displayable is shown again
	 * when a client menu is closed.
	 */
    public final boolean startPasClient(MIDlet pMIDlet,Displayable displayable,ClientCallback callback) {
        // Stored before initialisation so that forms can return to it; the method returns whether
        // the configuration was valid.
        this.parentMenu=displayable;
        return initClient(pMIDlet);
    }

	/**
	 * Order matters: display first, then validation, which also loads config and labels, then
	 * price parsing, record store setup only when valid, cached counts, and finally the push
	 * listeners.
	 */
	private boolean initClient(MIDlet pMIDlet) {
		this.midlet=pMIDlet;
		log("listener:"+listener);
		log("parentMIDlet:"+midlet);
		log("parentMenu:"+parentMenu);
		display=Display.getDisplay(midlet);
		log("before validateJADParameter();");
		validJad = validateParameters();
		log("after validateJADParameter();"+validJad);
		className=midlet.getClass().getName();
		
		log("sPrice length:"+price.length()+","+price+",");
		for(int i=0;i<configValues.length;i++){
			log("parameters:"+configValues[i]);
		}
		
		// Lines from /config may end in CR, so CR and LF are removed before parsing; for example
		// "0050\r" gives 50.
		pprice=Integer.parseInt(replaceAll(replaceAll(price, "\r", ""), "\n", ""));
		log("initPASClient - product price:"+pprice);
		log("validJAD"+validJad);
		if(validJad){
			log("initPASClient - initPASrs - start");
			initRecordStore();
			this.readReceivedCount();
			this.readStatus();
			log("initPASClient - initPASrs - end");
		}
		
		// Attaches this object as listener to the push connections so that replies arriving while
		// the application runs reach notifyIncomingMessage.
		checkPushConnections();
		
 		return validJad;
	}
	
	/**
	 * Returns true only when the store exists and all 13 records can be read with at least one
	 * byte; readRecord gives an empty array when a read fails, so any unreadable record makes this
	 * false.
	 */
	private boolean isRecordStoreReady() { 
		boolean failed=true;
		
		if (!recordStoreExists(RECORD_NAME)) {
			failed = false;
		} else {
			log("isPASrsReady length:"+rsIdArray.length);
			for (int i = 0; i < rsIdArray.length; i++)	{
				byte []tmpa=readRecord(i);
				if (tmpa==null) {
					failed = false;
					break;
				}else {
					log("isPASrsReady:"+i);
					log("tmpA length:"+tmpa.length);
					printBytes(tmpa);
					if (tmpa.length <= 0) {
						failed = false;
						break;
					}
				}
			}
		}
		return failed;
	}
	
	/**
	 * When the store is not ready it is deleted and recreated, so all stored counts, fee, messages
	 * and activation marker are lost and reset.
	 */
	private void initRecordStore() {
		boolean failed=(!isRecordStoreReady());
		log("initPASrs:"+failed);
		if (failed) {
			
			if (recordStoreExists(RECORD_NAME)) {
				removeRecordStore(RECORD_NAME);
				createRecordStore(RECORD_NAME);
			} else {
				createRecordStore(RECORD_NAME);
			}
			log("RS not exist");			
			failed = true;
		}
		
		if (failed) {
			byte[] rStoreBA;
			// Thirteen records, indexed the same way as rsIdArray.
			byte[][] raw = new byte[13][];
			
			int[] offset = new int[raw.length];
			int[] len = new int[raw.length];
			
			for (int j = 0; j < raw.length; j++) {
				// Index 0 holds the ciphertext of "0", so isActivated decrypts it to something
				// other than the marker until setActivated overwrites it.
				if(j==0){
					rStoreBA =encrypt(deriveKey(),"0");
					log("InitPASrs product status:"+rStoreBA);
				} else if (j==8){
					String strTmp="8001";
					rStoreBA =encodeUtf8("8001".toCharArray());
					log("InitPASrs PAS status:8001");
				} else {
					rStoreBA =encodeUtf8("0".toCharArray());
					log("InitPASrs other init value:"+decodeUtf8(rStoreBA));
				}
				raw[j] = rStoreBA;
				offset[j] = 0;
				len[j] = rStoreBA.length;
				log("write to RS in init "+j+":"+rStoreBA[0]+" length:"+rStoreBA.length);
			}
			
			// On a newly created store RMS hands out record ids 1 to 13 in the order added, which
			// is the index-to-id mapping readRecord uses through rsIdArray.
			addRecords(RECORD_NAME, raw, offset, len);
			byte[][] out=readRecordStore(RECORD_NAME,rsIdArray);
			for (int i = 0; i < out.length; i++) {
				log("PAS record "+rsIdArray[i]+":"+decodeUtf8(out[i]));
				// Index 0 is ciphertext and is skipped; every other record must parse as an int,
				// or NumberFormatException escapes from initRecordStore.
				if(i!=0){
					log("parseInt:"+Integer.parseInt(decodeUtf8(out[i])));
				}
			}
		}
	}

	// encrypts with the derived key and returns the result base64 encoded
	private String encryptString(String sValue){
		byte[] tempA;
		byte[] tempB;
		String tempC;
		
		tempA = encrypt(deriveKey(),sValue);
		
		// Base64 turns n cipher bytes into 4 times n/3 characters rounded up, so a 48-byte
		// ciphertext gives 64 characters; bytesToString then maps each ASCII byte to one char.
		tempB = base64Encode(tempA);
		
		tempC=bytesToString(tempB);
		
		return tempC;
	}
	
	// decodes base64 and decrypts with the derived key
	private String decryptString(String sValue){
		byte[] tempA;
		byte[] tempB;
		String tempC;
		
		// stringToBytes keeps the low 8 bits of each char, and base64Decode skips spaces, line
		// breaks and the padding characters before the AES step.
		tempA = stringToBytes(sValue);
		
		tempB = base64Decode(tempA);
		
		tempC=decrypt(deriveKey(),tempB);
		
		return tempC;
	}
	
	/**
	 * Appends underscores up to the requested length; for example "abc" with length 5 gives
	 * "abc__", which stripUnderscores turns back into "abc".
	 */
	private static String padTo(String sValue,int length){
		String string="";
		
		if(sValue.length()<=length){
			for(int i=0;i<(length-sValue.length());i++){
				string=string+"_";
			}
		} else {
			sValue.substring(0,length);
		}
		
		return sValue+string;
		
	}
		
	/**
	 * Removes every underscore, including any that were part of the text before padding.
	 */
	private String stripUnderscores(String sValue){
		String string=null;
		
		string=replaceAll(sValue,"_","");
		
		return string;
	}
 
	/**
	 * Chooses the reply address placed in the request: 100 registers a socket push, 101 uses the
	 * SMS push port, and any other value is treated like 100.
	 */
	private String openAmsConnection(){
		String pUrl=null;
		switch (transportType) {
	        case 100:
	        	log("http amsConnection - start");
	            pUrl = registerPush();
	            log("http amsConnection - end");
	            break;
	        case 101:
	        	log("SMS amsConnection - start");
	            pUrl=buildSmsPushUrl();
	            log("SMS amsConnection - end");
	            break;
	        default:
	        	pUrl = registerPush();
	            break;
	    }
		return pUrl;	
	}

	/**
	 * Expects receivedMessage as four fields separated by semicolons: IMEI, a flag, an unused
	 * third field and an amount; matching replies update the paid fee and may set the activated
	 * marker.
	 */
	private void checkProductSetStatus(){
		log("productSetStatus - start");
		receivedMessage.length();
		// The reply is stored before parsing, so the status form lists it even when its fields do
		// not match.
		appendMessage(receivedMessage);
		String tmpPrice;
		// split keeps empty fields, so "X;;Y;20" gives four parts with an empty second field.
		String[] messages=split(receivedMessage,";");
		log("parameters length:"+messages.length);
		if (messages.length==4){
			log("try to check parameters"+messages.length);
			log("get imei:"+messages[0]);
			log("this.sImei:"+sImei);
			log(" is the same imei:"+((sImei).trim().equals(messages[0].trim())));
			// The comparison uses the 17-character IMEI from extractImei rather than the raw
			// property text.
			String sTmpImei=extractImei(sImei);
			
			if ((sTmpImei.trim().equals(messages[0].trim()))) {
				try {
					log("try to get paidFee");
					/* the server sends "react" as second parameter
					when the product was already paid */
					if(messages[1].equals("react")){
						// The paid fee jumps straight to the full price, so the check at the end
						// always writes 8004.
						writePaidFee(pprice);
					} else {
						// The stored value is reread before adding so replies accumulate: a stored
						// 20 plus a fourth field " 30" gives 50.
						readPaidFee();
						paidFee+=Integer.parseInt(messages[3].trim());
						writePaidFee(paidFee);
					}
					log("paid fee: "+paidFee);
					// An empty second field stores the encrypted activation marker in record index
					// 0.
					if(messages[1].equals("")){
						setActivated();
					}
					
					tmpPrice=paidFee+"";
					setCount++;
					price.trim().equals(tmpPrice.trim());
					
				}catch (NumberFormatException e) {
					log("productSetStatus:"+e.getMessage());
					e.printStackTrace();
				}catch (NullPointerException e) {
					log("productSetStatus:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		log("check product set status");
		
		// Runs even when the reply did not match, using the cached paidFee; with pprice 50 and
		// paidFee 50 the status becomes 8004 and the activated form is shown.
		if (paidFee >= pprice){
			writeStatus(8004);
			showWarrantyMenu();
		}
	}

	/**
	 * Runs on the worker thread through run, or directly from the retry command, in this order:
	 * status bookkeeping, reply address, request body, sending, then the resend timer.
	 */
	private void productActivate(){
		log("productActivate - start, push:"+pushEnabled);
		int totalMessageNeeded=0;
		log("pasClientStatus():"+readStatus());
		// Only 8001 and 8002 have bookkeeping; any other status goes straight to building and
		// sending the request.
		switch (readStatus()) {
			case 8001:
				writeStatus(8002);
				inProgress=true;
				writeFirstTimeSeal(8101);
				this.readPaidFee();
				// With pprice 50 and paidFee 0: 50/20 gives 2, the remainder 50 minus 40 is 10, so
				// 3 messages are recorded.
				totalMessageNeeded=(pprice-paidFee)/20;
				int remainder=pprice-totalMessageNeeded*20;
				if(remainder>0){
					totalMessageNeeded++;
				}
				this.totalNoOfMessage=totalMessageNeeded;
				this.writeTotalMessages(totalNoOfMessage);
				this.outstandingFee=pprice;
				log("outstandingFee:"+outstandingFee);

				break;
			case 8002:
				// Uses the cached paidFee; this branch cancels resendTimer, so it relies on an
				// earlier setResend call having created it.
				if(paidFee>=pprice){
					writeStatus(8004);
					resendTimer.cancel();
					return;
				}
				
				this.readPaidFee();
				// With pprice 50 and paidFee 20: outstanding is 30, 30/20 gives 1, the remainder
				// 20 minus 20 is 0, so 1 message is recorded.
				this.outstandingFee=pprice-paidFee;
				this.totalNoOfMessage=outstandingFee/20;
				this.writeTotalMessages(totalNoOfMessage);
				remainder=paidFee-totalNoOfMessage*20;
				if(remainder>0){
					totalNoOfMessage++;
				}
				this.writeTotalMessages(totalNoOfMessage);
				log("outstandingFee:"+outstandingFee);
				
				break;
		}
		
		String pUrl=openAmsConnection();
		// registerPush returns NOPUSH when push registration is refused; the status goes back to
		// 8001 so the terms form can start a new attempt.
		if (pUrl.equals("NOPUSH")) {
			writeStatus(8001);
			inProgress=false;
			return;
		}
		
		log("before whole message");
		String[] wholeMessage=compileMessage(pUrl);
		log("wholeMessage:"+wholeMessage[0]);
		switch (transportType) {
        case 100:
        	// The response is read from the same static connection that publishHttpRequest opened.
        	publishHttpRequest(wholeMessage);
        	
    		byte[] out=null;
    		
    		out=readHttpResponse();
    		
    		String receivedHTTPMessage=bytesToString(out);
    		
    		String httpRespondeData[]=split(receivedHTTPMessage,"\n");
    		
    		for (int i = 0; i < httpRespondeData.length; i++) {
    			log("received Line:"+httpRespondeData[i]);		
    				
    			// Only response lines that contain the AKEY tag are used; after the tags are
    			// removed the rest is treated as base64 ciphertext.
    			if(httpRespondeData[i].indexOf("<AKEY>")!=-1){
    				
    				receivedHTTPMessage=replaceAll(httpRespondeData[i],"<AKEY>","");
    				
    				receivedHTTPMessage=replaceAll(receivedHTTPMessage,"</AKEY>","");
    				
    				log(receivedHTTPMessage);
    				try {
    					receivedMessage=decryptString(receivedHTTPMessage);
    					receivedMessage=this.stripUnderscores(receivedMessage);
    					log("HTTP MESSAGE:"+receivedMessage);
    				}catch (Exception e) {
						receivedMessage=receivedHTTPMessage;
					}
    				
    				checkProductSetStatus();
    			}	
    		}
    		
            break;
        case 101:
        	log("init noOfSentSMS b4 send:"+numberOfSentSMS);
        	log("productActivate - send sms start");
        	
        	log("no of message:"+wholeMessage.length);
        	for(int i=0;i<wholeMessage.length;i++){
        		log(wholeMessage[i]);

        	}
        	
			String respond="";
			
			// sendSms returns "smsok" only when every message in the array was sent.
			respond=sendSms(wholeMessage,sms);
			if(!respond.equals("smsok")){
				
        		writeStatus(8001);
    			inProgress=false;
        		
        		this.showSendSmsProblemMenu();
        		return;
			}
			
        	writeStatus(8002);
        	
        	readTimeStamp();
			log("timeStamp:"+timeStamp+",REFRESH_TIME:"+refreshTime);
			log("Current time:"+System.currentTimeMillis());
			log("noOfSentItem:"+numberOfSentSMS);
			// After more than fifteen minutes since the stored time stamp, the sent count is reset
			// and a new window starts now.
			if (System.currentTimeMillis()>(timeStamp+refreshTime)) {
				log("reset noOfSentSMS");
				numberOfSentSMS=0;
				writeSentCount(numberOfSentSMS);
				timeStamp=System.currentTimeMillis();
				writeTimeStamp(timeStamp);
			}
			log("productActivate - send sms end");
        	log("productActivate - setresend end");
        	 break;
        default:
        	break;
		}
		runThrough=true;
		if(runThrough){
			log("set resend in product activation");
			setResend();
		}
		
		log("send message - end");
		log("isRunThru:"+runThrough);
	}
	
	/**
	 * Returns true only when the store exists and record index 0 decrypts to the activation
	 * marker; the key depends on IMEI, product id and activation code, so a marker stored under
	 * other values does not match.
	 */
	public final boolean isActivated(){
		log("checkStatus");
		if (!recordStoreExists(RECORD_NAME)) {
			return false;
		}
		String rStoreString;
		byte[] tmpBa=null;
		tmpBa=readRecord(0);
		log("productCheckStatus read id:"+0);
		printBytes(tmpBa);
		log("productCheckStatus length:"+tmpBa.length);
		// An empty record gives null, which never equals the marker.
		if(tmpBa.length>0){
			try {
				rStoreString=decrypt(deriveKey(),tmpBa);
			} catch (Exception e) {
				e.printStackTrace();
				log("productCheckStatus return false");
				return false;
			}
		} else {
			rStoreString=null;
		}
		log("productCheckStatus get string:"+rStoreString);

		log("rid: "+0);
		boolean returnValue;
		if (activatedMarker.equals(rStoreString)) {
			returnValue = true;
			
		} else {
			returnValue = false;
		}
		log("productIsActivated end:"+returnValue);
		// readStatus is called here to log the status and refresh the cached status field.
		log("pasClientStatus: "+readStatus());
		return returnValue;
	}
	
	private void setActivated(){

		log("setActivated - start");
		// Overwrites record index 0 with the encrypted marker; the ciphertext length follows the
		// block rounding in encrypt.
		writeRecordStore(encrypt(deriveKey(),activatedMarker),0);
		log("setActivated - end");
	}
	
	/**
	 * Stores text as UTF-8 bytes at a record index, not a record id.
	 */
	private void saveRecord(String pString,int pRecordId){
		
		writeRecordStore(encodeUtf8(pString.toCharArray()),pRecordId);
	}	

	private void saveStatus(int pStatus,int pRecordId){	
		saveRecord(Integer.toString(pStatus),pRecordId);
	}
	
    /**
     * The store must already exist, since it is opened without creating it, and the record id must
     * exist, because setRecord only replaces records; every RMS error is logged and the write is
     * dropped.
     */
    private static void writeRecordStore (byte[] pStatus,int pRecordId){
    	  RecordStore rs=null;
    	  byte[] tmpBA=pStatus;
  			try {
  				rs=RecordStore.openRecordStore(RECORD_NAME,false);
  				log("opening rs:"+RECORD_NAME);
  				rs.setRecord(rsIdArray[pRecordId],tmpBA,0,tmpBA.length);	
  			} catch (RecordStoreFullException e) {
  				log("paRecordSave"+e.getClass().getName());
  				e.printStackTrace();
  				
			} catch (RecordStoreNotFoundException e) {
				log("paRecordSave"+e.getClass().getName());
				e.printStackTrace();
				
			} catch (RecordStoreException e) {
				log("paRecordSave"+e.getClass().getName());
				e.printStackTrace();
				
			} finally {
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (RecordStoreNotOpenException e) {
						log("paRecordSave"+e.getClass().getName());
						log("paRecordSave():Exception");
					} catch (RecordStoreException e) {
						log("paRecordSave"+e.getClass().getName());
						log("paRecordSave():Exception");
					}
				}
			}
    }

    /**
     * Maps index i to record id rsIdArray[i], which is i plus 1; a failed read gives an empty
     * array, while an existing record with no data comes back as null from RMS.
     */
    private byte[] readRecord (int pRId){
		byte [][] classid = readRecordStore(RECORD_NAME,new int[] {rsIdArray[pRId]});
		log("RS READ RSID :"+rsIdArray[pRId]);
		if((classid.length==0)){
			return new byte[0];
		}
		log(new String(""+classid.length));
		log("paRecordRead():end");
	    return classid[0];
    }

		/**
		 * Returns all requested records or an empty array; a failed open leaves myRs null, the
		 * following getRecord throws and the catch turns it into the empty result, as does any
		 * absent record id.
		 */
		private static byte[][] readRecordStore(String pId,int[] pRIdArray){

			log("rsRead"+pId+","+pRIdArray[0]);
	    	byte[][] bRet = new byte[pRIdArray.length][];
	    	if (bRet.length == 0) {
	    		return new byte[0][0];
	    	}
			RecordStore myRs=null;
			try {
				myRs=RecordStore.openRecordStore(pId,false);       
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} 
			log("rsRead");
			try {   
				for (int i = 0; i < pRIdArray.length; i++) {
					bRet[i] = myRs.getRecord(pRIdArray[i]);
				}
	    		myRs.closeRecordStore();
				return(bRet);
			} catch (Exception e) {
				return(new byte[0][0]);
			}
		}	
	
	/**
	 * Opening without the create flag throws when the store does not exist, which is reported as
	 * false.
	 */
	private static boolean recordStoreExists(String pName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(pName, false);
			rs.closeRecordStore();
			return(true);
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ee) {
					// ignore
				}
			}
			return(false);
		}
	}
	
    /**
     * Opening with the create flag creates the store when it does not exist; errors are ignored.
     */
    private static void createRecordStore(String pName) {
    	RecordStore rs = null;
    	try {
    		rs = RecordStore.openRecordStore(pName, true);
    		rs.closeRecordStore();
    	} catch (Exception e) {
    	}
    }

	/**
	 * Errors are ignored, including the case where the store does not exist.
	 */
	private static void removeRecordStore(String pName) {
		try {
    		RecordStore.deleteRecordStore(pName);
    	} catch (Exception e) {
    	}
	}
  
	/**
	 * Adds each record from its offset and length; an exception stops the loop, leaving the
	 * records added so far in place.
	 */
	private static void addRecords(String pRSName,byte[][] pRaw,int[] pOffset,int[] pLen){
		
    	RecordStore rs = null;
    	try {
    		rs = RecordStore.openRecordStore(pRSName, false);
            for (int i = 0; i < pRaw.length; i++) {
            	rs.addRecord(pRaw[i],pOffset[i],pLen[i]);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
    		if (rs != null) {
    			try {
    				rs.closeRecordStore();
    			} catch (Exception ee) {
    				// ignore
    			}
    		}
    	}
	}
	
	/** 
   * Loads the configuration and checks the product id, price, service info and IMEI.
   *
   * @return true when all values are valid
   */
  private boolean validateParameters() {
	  log("validate get all parameters");
	  try {
		  // loadConfig throws when the resource cannot be read, which makes validation fail.
		  loadConfig();
		  pid = configValues[0];
		  log("before set value");
		  price = configValues[1];
		  log("after set value");

		  log("validate JAD - start");
		  for(int i=0;i<configValues.length;i++){
			  log(configValues[i]);
		  }
		  log("validate JAD - start");
		  sInfo = configValues[2];
		  sImei = readImei();		  

		  sms="sms://"+configValues[3];
		  // 0x13 is index 19, so the config needs at least 20 lines; fewer lines throw inside this
		  // try and validation returns false.
		  hotline=configValues[0x13];
     } catch (Exception e) {
    	 return false;
 	}

	  log("validate sPID");
	  log("sPid length"+pid.length()+","+pid);
	  log("smsAddress:"+sms);
	// The product id must be exactly eight characters; a trailing CR from the config file would
	// count as one of them.
	if(pid.length()!=8){
		log("sPid length is not 8");
		  return false;
	  }
	  log("sPid is OK");
	  
	  log("validate sPRICE");
	  // The price may have at most four characters; "0000" skips the numeric check, and any other
	  // value must parse as a non-negative int once CR and LF are removed.
	  if(price.length()>4){
		  log("sPrice length is longer than 4");
		  log(false+"");
		  return false;
	  }
	  log("sPRICE length is ok");
	  	if(!price.equals("0000")){
	  		try{
	  			log("change sPrice to int:"+replaceAll(replaceAll(price, "\r", ""), "\n", ""));
				int tmpa=Integer.parseInt(replaceAll(replaceAll(price, "\r", ""), "\n", ""));
				log("parseInt:"+tmpa);
				if((tmpa<0)){
					log("sPrice fail: cannot parseInt");
					return false;
				}
	  		} catch (Exception e) {
	  			log("sPrice fail: Exception"+e.getMessage());
	  			return false;
	  		} 
	  	}
	  	log("sPrice ok");

	  	log("validate SINFO");
		try {
			// The service info is decoded and bit-reversed only to make sure these steps do not
			// throw; the result is not kept.
			byte[] tmpA=base64Decode(encodeUtf8(sInfo.toCharArray()));
			log("get bytes ok");
			byte[] tmpB=reverseBits(tmpA);			
			log("reverse ok");
			new String(tmpB);
			log("new string ok");
		} catch (Exception e) {
			log("get info fail");
			return false;
		}
		
		log("validate SIMEI");
		// The IMEI must reduce to 17 characters that parse as a long; a shorter value makes
		// substring throw, which is reported as invalid.
		try {
			String tmpString=extractImei(sImei);
			Long.parseLong(tmpString);
			return true;
		} catch (Exception e) {
			log("get imei fail");
			return false;
		}
  }

	/**
	 * Called by WMA when a message waits on a connection this object listens to; the received
	 * count is increased before parsing, so every receipt is counted even when the payload cannot
	 * be decoded.
	 */
	public final void notifyIncomingMessage(MessageConnection conn){
		log("notifyIncomingMessage - start");
		try {
            Message message = conn.receive();
          	readReceivedCount();
        	receivedCount++;
			writeReceivedCount(receivedCount);

            // binary and text messages are handled separately
            if(message instanceof BinaryMessage) {
               log("get binary message");
               binaryMessage = (BinaryMessage)message;
               base64Decode(binaryMessage.getPayloadData());
               log("notifyIncomingMessage - binary:"+binaryMessage.getPayloadData().length);
               
               try {
            	   log("got message:"+bytesToString(binaryMessage.getPayloadData()));
            	   // Characters 4 to 99 of a binary payload, 96 in all, are decrypted as base64
            	   // ciphertext; a payload shorter than 100 bytes or a failed decryption cancels
            	   // the resend timer instead.
            	   receivedMessage=decryptString(bytesToString(binaryMessage.getPayloadData()).substring(4,100));
				} catch (Exception e) {
					this.resendTimer.cancel();
				}

           	} else if(message instanceof TextMessage){
           		log("get text message");
        	 	textMessage = (TextMessage)message;
          		// A text payload is taken as base64 ciphertext in full.
          		receivedMessage=decryptString(textMessage.getPayloadText());
				log("notifyIncomingMessage - text:"+textMessage.getPayloadText().length());
				log("notifyIncomingMessage - text:"+textMessage.getPayloadText());
				receivedMessage=decryptString(textMessage.getPayloadText());
           	}
            // Padding underscores are removed before checkProductSetStatus splits the fields.
            receivedMessage=stripUnderscores(receivedMessage);
            checkProductSetStatus();
            log("Message received");
        }
        catch(SecurityException s) {
        	log("SecurityException in notifyIncomingMessage");
        }
        catch(Exception e) {
            log("notifyIncomingMessage - Exception"+e.getClass().getName()+":"+e.getMessage());
        }

        log("notifyIncomingMessage - end");
	} 

	/**
	 * Opens the registered push connections and sets this object as their listener; the return
	 * value tells whether listening succeeded.
	 */
	private boolean checkPushConnections() {
        pushConnections=PushRegistry.listConnections(true);
        boolean pushEnabled=false;
        MessageConnection con=null;
        
        // listConnections(true) lists only connections with waiting input, which is the case when
        // a push launched the MIDlet; otherwise all connections registered for the suite are
        // opened.
        if (pushConnections.length!=0) {            
            for(int i = pushConnections.length - 1; i >= 0; i--) {
            	log("check equal to original"+(pushConnections[i].trim().equals(("sms://:"+configValues[4]).trim())));
                  try {
            		con=(MessageConnection)Connector.open(pushConnections[i]);
            		con.setMessageListener(this);
            		log("checkPushConnection-push:"+pushConnections[i]);
            		pushConnectionList.addElement(con);
            		pushEnabled=true;
            	}catch (SecurityException e) {
            		pushEnabled=false;
				} catch (IOException e) {
					// An IOException here is still counted as push enabled.
					pushEnabled=true;
					log("IOException in checkPushConnection - probably connection open before, check stack trace");
					e.printStackTrace();
					log("woken up by push, "+e.getMessage()+" reg other connection");
				}
				         	
            }         
        } else {
            pushConnections = PushRegistry.listConnections(false);
            log("not woken up by sms, number of connections:"+pushConnections.length);
            // Each iteration overwrites the flag and the loop runs from the last entry to the
            // first, so the outcome for the entry at index 0 is returned.
            for (int i = pushConnections.length - 1; i >= 0; i--) {
    		       try{   
    		    		con = (MessageConnection)Connector.open(pushConnections[i]);
    		    		log("checkPushConnection-non-push:"+pushConnections[i]);
    		         	con.setMessageListener(this);
    		    		pushConnectionList.addElement(con);
    		    		pushEnabled=true;
                }catch (SecurityException e) {
                	pushEnabled=false;
                	log("SecurityException - checkPushConnection");
				} 
            	catch (IOException e) {
    		    	String tmpException=e.getMessage();
            		// An "already in use" message means the connection is held elsewhere, which
            		// still counts as push enabled; any other IOException counts as disabled.
            		if(tmpException.trim().toLowerCase().indexOf("already in use")>-1) {
            			pushEnabled=true;
            			e.printStackTrace();
            			log("set push = true:"+pushEnabled+" "+e.getMessage());
            		}else {
            			pushEnabled = false;
            			e.printStackTrace();
            			log("set push = true:"+pushEnabled+" "+e.getMessage());
            		}
            	}
            }
        }
        log("checkPushConnection push value:"+pushEnabled);
		return pushEnabled;
	} 

    private String buildSmsPushUrl(){
		String sReturn = "sms://:"+configValues[4];
		log("regToPush:"+regToPush);
		return sReturn;
    }
    
	/**
	 * Opens one connection per message and stores the sent count after each send, so a run that
	 * fails partway still shows how many went out; returns "smsok" or "smsfail".
	 */
	private String sendSms(String[]smsMessage,String smsAddress){
		String smsReturnCode="";
        try {
        	log("set attempt");
            log("smsSendMessage message to be sent:"+smsMessage.length);
        	log("noOfSentSMS:"+numberOfSentSMS);
            for(int i=0;i<smsMessage.length;i++){
            MessageConnection conn = (MessageConnection)Connector.open(smsAddress);
            TextMessage txtMessage = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            log("smsSendMessage - for message"+" "+i+" message:"+smsMessage[i]);
            
            log("smsSendMessage - sending message:"+smsMessage[i]);
            log("smsSendMessage - to address:"+smsAddress);
            
            txtMessage.setAddress(smsAddress);
            log("setAddress ok:"+smsAddress);
            
            txtMessage.setPayloadText(smsMessage[i]);
            log("setPayloadText ok:"+smsMessage[i]);
            conn.send(txtMessage);
            log("send ok:"+smsMessage[i]);
            numberOfSentSMS+= 1;			
            saveStatus(numberOfSentSMS,2);
            log("noOfSentSMS:"+numberOfSentSMS+" i:"+i);
            
            if(conn!=null){
                   try{
                   conn.close();
                   } catch(IOException ex){}
            }
            }
            
            smsReturnCode="smsok";
            log("message send ok");
            return smsReturnCode;
        } catch (ArrayIndexOutOfBoundsException e) {
        	log("ArrayIndexOutOfBoundsException - smsSendMessage");
     		smsReturnCode="smsfail";
        	
        } 
        catch (SecurityException e) {
        	smsReturnCode="smsfail";
        	log("message send fail - SecurityException");
     		this.showSendSmsProblemMenu();
        	
        	e.printStackTrace();
        } catch (IOException e) {
        	smsReturnCode="smsfail";
     		this.showSendSmsProblemMenu();
        	log("message send fail - IOException");
        	
        	e.printStackTrace();
        }
		return smsReturnCode;			
	}

	/**
	 * Returns a one-element array holding the whole request; for a transport other than 100 or 101
	 * the element stays null.
	 */
	private String[] compileMessage(String pDesCode) {
		// registerPush returns the empty literal when it hits an IOException; string literals are
		// interned, so this comparison is true and the SMS push address is used instead.
		if(pDesCode==""){
			pDesCode="sms://:"+configValues[4];
		}
		String[] tempA = new String[1];		
		log("compileMessage - start");

		//price is left-padded with 0 to 4 digits, e.g. 1 becomes 0001
		String ppriceString=pprice+"";
		log("compileMessage - pprice:"+ppriceString);
		log("pprice length : "+ppriceString.length());

		// Left-pads with zeros up to four digits, for example 5 becomes "0005"; a longer price
		// stays as it is.
		for(int i=ppriceString.length();i<4;i++){
			log(" adding 0 to pprice : "+ppriceString);
			ppriceString="0"+ppriceString;
		}
		log("compileMessage - pprice:"+ppriceString);
		String cCode = padTo(configValues[6],6);
		String sInf0 = sInfo;
		// An "IMEI " prefix is removed before the last 17 characters are taken.
		String simei=extractImei(replaceAll(sImei,"IMEI ",""));
		log("compile message simei:"+simei);
		
		// fill up to 20 characters with the last digits of the current time
		if(simei.length()<20){
			// A 17-character IMEI needs 3 more characters: with a current time ending in "234",
			// the last three digits are 234, the IMEI digits are scrambled with seed 234 and "234"
			// is appended, giving 20 characters.
			int requiredDigitLength=20-simei.length();
			String SystemTime=System.currentTimeMillis()+"";
			String timeStampString=SystemTime.substring(SystemTime.length()-requiredDigitLength,SystemTime.length());
			// scrambleString needs every IMEI character to be a digit.
			simei=scrambleString(simei,Integer.parseInt(timeStampString))+timeStampString;
			log("simei 16:"+simei);
		} else {
			log("simei not 16:"+simei);
		}
		
		String platformhdString=System.getProperty("microedition.locale");
		// A vendor name inside the platform string is shortened before it goes into the request.
		String platformhdString2=replaceAll(System.getProperty("microedition.platform"),"SonyEricsson","SE");
		
		// The hash of the product name is appended in decimal; padding to 47 characters lets the
		// block padding yield 48 cipher bytes and so 64 base64 characters.
		String informationToEncrypt=sInf0+";"+pDesCode+";"+configValues[8].hashCode();
		log("encryptedInformation:"+informationToEncrypt);
		String encryptedInformation=encryptString(padTo(informationToEncrypt,47));
		log("encryptedInformation:"+encryptedInformation);
		log("decryptedInformation:"+decryptString(encryptedInformation));
		
		// Service info, locale, platform and message count are padded with underscores to 32
		// characters.
		String mhdata=sInf0+";"+platformhdString+";"+platformhdString2+";"+this.totalNoOfMessage;
		mhdata=padTo(mhdata,32);
		switch(transportType){
			case 100:
				// The HTTP request is a query string that carries the same IMEI, price, encrypted
				// block and device data as named fields.
				tempA[0]="PNUM=98765432&AID="+simei+"&FEE="+ppriceString+"&TIME="+System.currentTimeMillis()+"&AREQ="+encryptedInformation+"&MI="+mhdata;
				break;
			case 101:
				log("compileMessage totalNoOfMessage:"+this.totalNoOfMessage);
				log("compileMessage outstandingFee:"+outstandingFee);
				// Field order in the SMS: 6-character code, 20-character IMEI block, 4-digit
				// price, 8-character product id, encrypted block, device data; with no field
				// overflowing its padding that is 6+20+4+8+64+32 = 134 characters.
				String tmpMessage=cCode+simei+ppriceString+pid+encryptedInformation+mhdata;
				tempA[0]=tmpMessage;
				log("whole message after encrypt"+tmpMessage);
				log(tmpMessage);
				break;
			default:
				break;
		}
		return tempA;	
	}	
	
	/**
	 * Shows the form that matches the stored status and activation marker; this is the entry point
	 * from the main menu.
	 */
	public final void showTnc(){
		
		timeStamp=readTimeStamp();
		log("timeStamp:"+timeStamp);
		log("REFRESH_TIME:"+refreshTime);
		log("REFRESH_TIME+timeStamp:"+(timeStamp+refreshTime));
		// When more than fifteen minutes have passed since the stored time stamp, the status goes
		// back to 8001 and a new stamp is written, so an attempt that got no answer can start
		// again.
		if (System.currentTimeMillis()>(timeStamp+refreshTime)) {
			writeStatus(8001);
			inProgress=false;
			writeTimeStamp(System.currentTimeMillis());
		}
		log(("showTnC:"+readStatus()));
		// Without a parent displayable nothing is shown, because every form returns to it.
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}
		log("parentMenu not null");
		
		switch (readStatus()) {
		case 8001:

			// Status 8001 without the marker shows the terms form with first and second commands;
			// commandAction starts activation on the first.
			if (!isActivated())
			{
					
				log("tnc menu");
												
				Form tncForm = new Form(null);
				tncForm.setTicker(new Ticker(tncMenu[1]));

				String tncText=fillTemplate(tncMenu[2]);
				log(tncText);
				log(tncText);
				tncForm.append(new StringItem("", tncText));
				tncForm.addCommand(this.firstCommand);
				tncForm.addCommand(this.secondCommand);
				tncForm.setCommandListener(this);
				log("this is tnc"+tncMenu[1]);
				display.setCurrent(tncForm);
				log("set tnc");
				currentMenu=tncMenu[1];
				return;
			} else if (inProgress) {				
				Form tncForm = new Form(null);
				tncForm.setTicker(new Ticker(inprogressMenu[1]));
				tncForm.append(new StringItem("", inprogressMenu[2]));
				tncForm.addCommand(this.closeCommand);
				tncForm.setCommandListener(this);
				log("set form");
				display.setCurrent(tncForm);
				log("set tnc");
				currentMenu=inprogressMenu[1];
				return;
			} else {
				log("go to already activated menu");
				Form tncForm = new Form(null);
				tncForm.setTicker(new Ticker(activatedMenu[1]));
				tncForm.append(new StringItem("", activatedMenu[2]));
				tncForm.addCommand(this.firstCommand);
				tncForm.setCommandListener(this);
				display.setCurrent(tncForm);
				currentMenu=activatedMenu[1];
				return;
			}

		// Status 8002 shows the in-progress form with only a close command.
		case 8002: {
			log("go to activate menu");
			Form tncForm = new Form(null);
			tncForm.setTicker(new Ticker(this.inprogressMenu[1]));
			tncForm.append(new StringItem("", this.inprogressMenu[2]));                    
			tncForm.addCommand(this.closeCommand);
			tncForm.setCommandListener(this);
			log("set form");
			display.setCurrent(tncForm);
			log("set tnc");
			currentMenu=this.inprogressMenu[1];
			return;
		}
			
		// Status 8003 shows the activation failure form.
		case 8003: {
			log("go to activate menu");
			Form tncForm = new Form(null);
			tncForm.setTicker(new Ticker(this.activationFailMenu[1]));
			tncForm.append(new StringItem("", this.activationFailMenu[2]));
			tncForm.addCommand(this.closeCommand);
			tncForm.setCommandListener(this);
			log("set form");
			display.setCurrent(tncForm);
			log("set tnc");
			currentMenu=activationFailMenu[1];
			return;
		}
			
		// Status 8004 shows the activated form; any other status shows nothing.
		case 8004: {
			log("go to already activated menu");
			Form tncForm = new Form(null);
			tncForm.setTicker(new Ticker(this.activatedMenu[1]));
			tncForm.append(new StringItem("", this.activatedMenu[2]));
			tncForm.addCommand(this.firstCommand);
			tncForm.setCommandListener(this);
			display.setCurrent(tncForm);
			currentMenu=activatedMenu[1];
			return;
		}
			
		default:		
		}
	}
	
	/**
	 * Shows the activated form, not the warranty block, and only while the status is 8004;
	 * commandAction handles it through the activated menu title.
	 */
	private void showWarrantyMenu() {
		log("warrentyMenu:"+warrentyMenu[1]);
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}
			
		switch (readStatus()) {
			case 8004:
				Ticker ticker = new Ticker(activatedMenu[1]);
				Form ppForm = new Form(null);
				ppForm.setTicker(ticker);
				ppForm.append(new StringItem("", this.activatedMenu[2]));
				ppForm.addCommand(this.firstCommand);
				ppForm.setCommandListener(this);
				display.setCurrent(ppForm);
				currentMenu=activatedMenu[1];
				break;
			default:
		}
	}
	
	/**
	 * Besides showing the form, resets the retry counter, the status and inProgress, even when no
	 * parent displayable exists.
	 */
	private void showActivateProblemMenu() {
		log("activateProblemMenu:"+activateProblemMenu[1]);
		if(parentMenu!=null){
			Form reportForm = new Form(this.activateProblemMenu[1]);
			reportForm.append(new StringItem("", this.fillTemplate(this.activateProblemMenu[2])));
			reportForm.addCommand(this.closeCommand);
			reportForm.setCommandListener(this);
			display.setCurrent(reportForm);
			currentMenu=activateProblemMenu[1];
		} else {
			log("parentMenu is null");
		}
		this.resend=0;
		this.writeStatus(8001);
		this.inProgress=false;
	}
	
	/**
	 * Shown when sending fails; it changes no stored state.
	 */
	private void showSendSmsProblemMenu() {
		log("sendSMSProblemMenu:"+sendSMSProblemMenu[1]);
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}
			
		Form reportForm = new Form(this.sendSMSProblemMenu[1]);
		log("sendSMSProblemMenu:"+sendSMSProblemMenu[1]);
		reportForm.append(new StringItem("", this.sendSMSProblemMenu[2]));
		reportForm.addCommand(this.closeCommand);
		reportForm.setCommandListener(this);
		display.setCurrent(reportForm);
		currentMenu=sendSMSProblemMenu[1];
	}
	
	/**
	 * Shown when push registration throws SecurityException.
	 */
	private void showAutoStartProblemMenu() {
		log("autoStartProblemMenu:"+autoStartProblemMenu[1]);
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}
			
		Form reportForm = new Form(this.autoStartProblemMenu[1]);
		reportForm.append(new StringItem("", this.autoStartProblemMenu[2]));
		reportForm.addCommand(this.closeCommand);
		reportForm.setCommandListener(this);
		display.setCurrent(reportForm);
		currentMenu=autoStartProblemMenu[1];
	}

	/**
	 * Builds the status text from the template, the activation result, each stored reply on its
	 * own line and the stored paid fee.
	 */
	private void showProductStatusMenu() {
		log("showProductStatusMenu"+productStatusMenu[1]);
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}
		Form productStatusForm = new Form(this.productStatusMenu[1]);
		boolean isActivated=this.isActivated();
		log("after showProductStatus");
		String isActivatedString=null;
		if(isActivated){
				isActivatedString="Activated";
		} else {
			isActivatedString="Not activated";
		}
		String tmpMenu=fillTemplate(this.productStatusMenu[2]);
		tmpMenu=tmpMenu+":"+isActivatedString;
		String originalMessage=readMessage();
		String[] splittedMessage=split(originalMessage,",");
		tmpMenu+="\n"+" Received message: "+"\n";
		for(int i=0;i<splittedMessage.length;i++){
			tmpMenu+=splittedMessage[i]+"\n";
		}
		readPaidFee();
		tmpMenu+="\n"+"Paid fee"+this.paidFee;
		productStatusForm.append(new StringItem("", tmpMenu));
		productStatusForm.addCommand(this.closeCommand);
		productStatusForm.setCommandListener(this);
		display.setCurrent(productStatusForm);
		this.currentMenu=this.productStatusMenu[1];
	}

	/**
	 * The first command retries activation and the second gives up through
	 * showActivateProblemMenu.
	 */
	private void showRetryMenu() {
		log("showRetryMenu:"+retryMenu[1]);
		if(parentMenu==null){
			log("parentMenu is null");
			return;
		}

		Form retryForm = new Form(this.retryMenu[1]);
		retryForm.append(new StringItem("", retryMenu[2]));
		retryForm.addCommand(this.firstCommand);
		retryForm.addCommand(this.secondCommand);
		retryForm.setCommandListener(this);
		display.setCurrent(retryForm);
		this.currentMenu=retryMenu[1];
	}
	
	
	private void openDirectUrl(){
		String psUrl=configValues[7];
		log("Direct url:"+psUrl);
		
		try {
			midlet.platformRequest(psUrl);
			return;
		} catch (ConnectionNotFoundException e) {
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

/**
 * Decodes UTF-8 by hand; null gives "", and a bad lead byte or a truncated sequence adds "?"; for
 * example bytes C3 A9 give (0x03 shifted left 6) or 0x29, which is 0xE9.
 */
private static String decodeUtf8 (byte[] orig) {
	if(orig == null) return("");
	StringBuffer tmp = new StringBuffer(orig.length);
	for (int i = 0; i < orig.length; i++) {
		char utf8=0;
		if ((orig[i] & (byte)0x80)==0x00) {
			utf8 = (char)orig[i];
			tmp.append(new Character(utf8));
		} else if ((orig[i] & (byte)0xE0)==(byte)0xC0) {
			if ((orig.length > i+1) && ((orig[i+1] & (byte)0xC0) == (byte)0x80)) {
				utf8 = (char)(((orig[i] & (byte)0x1F))<<6);
				utf8 |= (orig[i+1] & (byte)0x3F);
				tmp.append(new Character(utf8));
				i++;
			} else {
				tmp.append("?");
			}
		} else if ((orig[i] & (byte)0xF0)==(byte)0xE0) {
			if ((orig.length > i+2) && ((orig[i+1] & (byte)0xC0) == (byte)0x80) && ((orig[i+2] & (byte)0xC0) == (byte)0x80)) {
				utf8 = (char)(((orig[i] & (byte)0x0F))<<12);
				utf8 |= (orig[i+1] & (byte)0x3F)<<6; 
				utf8 |= (orig[i+2] & (byte)0x3F);
				tmp.append(new Character(utf8));
				i+= 2;
			} else {
				tmp.append("?");
			}
		} else if ((orig[i] & (byte)0xF8)==(byte)0xF0) {
			if ((orig.length > i+3) && ((orig[i+1] & (byte)0xC0) == (byte)0x80) && ((orig[i+2] & (byte)0xC0) == (byte)0x80) && ((orig[i+3] & (byte)0xC0) == (byte)0x80)) {
				utf8 = (char)(((orig[i] & (byte)0x07))<<18);
				utf8 |= (orig[i+1] & (byte)0x3F)<<12;
				utf8 |= (orig[i+2] & (byte)0x3F)<<6;
				utf8 |= (orig[i+3] & (byte)0x3F);
				tmp.append(new Character(utf8));
				i+= 3;
			} else {
				tmp.append("?");
			}
		} else if ((orig[i] & (byte)0xFC)==(byte)0xF8) {
			if ((orig.length > i+4) && ((orig[i+1] & (byte)0xC0) == (byte)0x80) && ((orig[i+2] & (byte)0xC0) == (byte)0x80) && ((orig[i+3] & (byte)0xC0) == (byte)0x80) && ((orig[i+4] & (byte)0xC0) == (byte)0x80)) {
				utf8 = (char)(((orig[i] & (byte)0x03))<<24);
				utf8 |= (orig[i+1] & (byte)0x3F)<<18;
				utf8 |= (orig[i+2] & (byte)0x3F)<<12;
				utf8 |= (orig[i+3] & (byte)0x3F)<<6;
				utf8 |= (orig[i+4] & (byte)0x3F);
				tmp.append(new Character(utf8));
				i+= 4;
			} else {
				tmp.append("?");
			}
		} else if ((orig[i] & (byte)0xFE)==(byte)0xFC) {
			if ((orig.length > i+5) && ((orig[i+1] & (byte)0xC0) == (byte)0x80) && ((orig[i+2] & (byte)0xC0) == (byte)0x80) && ((orig[i+3] & (byte)0xC0) == (byte)0x80) && ((orig[i+4] & (byte)0xC0) == (byte)0x80) && ((orig[i+5] & (byte)0xC0) == (byte)0x80)) {
				utf8 = (char)(((orig[i] & (byte)0x03))<<30);
				utf8 |= (orig[i+1] & (byte)0x3F)<<24;
				utf8 |= (orig[i+2] & (byte)0x3F)<<18;
				utf8 |= (orig[i+3] & (byte)0x3F)<<12;
				utf8 |= (orig[i+4] & (byte)0x3F)<<6;
				utf8 |= (orig[i+5] & (byte)0x3F);
				tmp.append(new Character(utf8));
				i+= 5;
			} else {
				tmp.append("?");
			}
		} else {
			tmp.append("?");
		}
	}
	return(tmp.toString());
}

    /**
     * Encodes the characters as UTF-8.
     * 
     * @param orig
     *            characters to encode
     */
    private static byte[] encodeUtf8(char[] orig) {
    	// Fills a worst-case buffer of six bytes per char and then copies out the used part; for
    	// example char 0xE9 takes the two-byte branch and becomes C3 A9; null input returns null.
    	byte[] order = null;
    	byte[] strNew;
    	int intNew;
    	if (orig == null) {
    		return null;
    	}
    	intNew=0;
    	strNew=new byte[(orig.length) * 6];
    	for (int i = 0; i < orig.length; i++) {
    		if (((int) (orig[i] >> 7)==0)) {
    			strNew[intNew] = (byte) (orig[i] & 0x7F);
    			intNew++;
    		} else if (((int) (orig[i] >> 11)==0)) {
    			strNew[intNew] = (byte) (0xC0 | ((orig[i] >> 6) & 0x1F));
    			strNew[intNew + 1] = (byte) (0x80 | ((orig[i] & 0x3F)));
    			intNew += 2;
    		} else if (((int) (orig[i] >> 16)==0)) {
    			strNew[intNew] = (byte) (0xE0 | ((orig[i] >> 12) & 0x0F));
    			strNew[intNew + 1] = (byte) (0x80 | ((orig[i] >> 6) & 0x3F));
    			strNew[intNew + 2] = (byte) (0x80 | ((orig[i]) & 0x3F));
    			intNew += 3;
    		} else if (((int) (orig[i] >> 21)==0)) {
    			strNew[intNew] = (byte) (0xF0 | ((orig[i] >> 18) & 0x07));
    			strNew[intNew + 1] = (byte) (0x80 | ((orig[i] >> 12) & 0x3F));
    			strNew[intNew + 2] = (byte) (0x80 | ((orig[i] >> 6) & 0x3F));
    			strNew[intNew + 3] = (byte) (0x80 | ((orig[i]) & 0x3F));
    			intNew += 4;
    		} else if (((int) (orig[i] >> 26)==0)) {
    			strNew[intNew] = (byte) (0xF8 | ((orig[i] >> 24) & 0x03));
    			strNew[intNew + 1] = (byte) (0x80 | ((orig[i] >> 18) & 0x3F));
    			strNew[intNew + 2] = (byte) (0x80 | ((orig[i] >> 12) & 0x3F));
    			strNew[intNew + 3] = (byte) (0x80 | ((orig[i] >> 6) & 0x3F));
    			strNew[intNew + 4] = (byte) (0x80 | ((orig[i]) & 0x3F));
    			intNew += 5;
    		} else if (((int) (orig[i] >> 31)==0)) {
    			strNew[intNew] = (byte) (0xFC | ((orig[i] >> 30) & 0x01));
    			strNew[intNew + 1] = (byte) (0x80 | ((orig[i] >> 24) & 0x3F));
    			strNew[intNew + 2] = (byte) (0x80 | ((orig[i] >> 18) & 0x3F));
    			strNew[intNew + 3] = (byte) (0x80 | ((orig[i] >> 12) & 0x3F));
    			strNew[intNew + 4] = (byte) (0x80 | ((orig[i] >> 6) & 0x3F));
    			strNew[intNew + 5] = (byte) (0x80 | ((orig[i]) & 0x3F));
    			intNew += 6;
    		}
    	}
    	order = new byte[intNew];
    	System.arraycopy(strNew, 0, order, 0, intNew);
    	return(order);
    }

    /**
     * Empty fields are kept and the text after the last separator is always added: "a;;b" gives
     * "a", "" and "b", and text without the separator gives a single element.
     */
    private static String[] split(String source, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int found = 0;
        while (found > -1) {
            if ((found = source.indexOf(separator, start)) >= start) {
                parts.addElement(source.substring(start, found));
                start = found + separator.length();
            }
        }
        parts.addElement(source.substring(start, source.length()));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    // base64 variant with '.' and '/' as the last characters and '*' as padding
    private static byte[] base64Encode(byte[] orig) {
        if (orig == null || orig.length == 0) {
            return null;
        }
        byte[] buffer = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(orig);
        boolean end = false;
        int[] b = new int[3];
        try {
            int i = orig.length;
            // The length is rounded up to a multiple of three only to size the output buffer.
            if ((i % 3) != 0) {
                i += 3 - (i % 3);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream((i * 4) / 3);
            while (end == false && (b[0] = bais.read()) != -1) {
                b[1] = bais.read();
                b[2] = bais.read();
                baos.write(base64CharSet[b[0] >> 2]);
                if (b[1] != -1) {
                    baos.write(base64CharSet[((b[0] << 4) & 0x30) | (b[1] >> 4)]);
                    if (b[2] != -1) {
                        baos.write(base64CharSet[((b[1] << 2) & 0x3C) | (b[2] >> 6)]);
                        baos.write(base64CharSet[b[2] & 0x3F]);
                    } else {
                        baos.write(base64CharSet[(b[1] << 2) & 0x3C]);
                        baos.write('*');
                        end = true;
                    }
                } else {
                    baos.write(base64CharSet[(b[0] << 4) & 0x30]);
                    baos.write('*');
                    baos.write('*');
                    end = true;
                }
            }
            baos.flush();
            buffer = baos.toByteArray();
            bais.close();
            baos.close();
        } catch (Exception e) {
        }
        return (buffer);
    }

    /**
     * Decodes groups of four symbols into up to three bytes and stops at the first incomplete
     * group; read errors are swallowed and whatever was decoded so far is returned.
     */
    private static byte[] base64Decode(byte[] orig) {
        if (base64decodeTable == null) {
            initBase64Table();
        }
        if (orig == null || orig.length == 0) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(orig);
        int i = orig.length;
        if ((i % 4) != 0) {
            i += 4 - (i % 4);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream((i * 3) / 4);
        try {
            int[] c = new int[4];
            boolean end = false;
            while (end == false &&
                    (c[0] = readBase64Char(bais)) != -1 &&
                    (c[1] = readBase64Char(bais)) != -1) {
                c[2] = readBase64Char(bais);
                c[3] = readBase64Char(bais);
                // write keeps only the low 8 bits, so the high bits left by the shifts drop out;
                // "TQ" gives 19 shifted left 2, or 16 shifted right 4, which is 77, or 0x4D.
                baos.write((c[0] << 2) | (c[1] >> 4));
                if (c[2] != -1) {
                    baos.write((c[1] << 4) | (c[2] >> 2));
                    if (c[3] != -1) {
                        baos.write((c[2] << 6) | c[3]);
                    } else {
                        end = true;
                    }
                } else {
                    end = true;
                }
            }
          baos.flush();
        } catch (Exception e) {
        }
        return baos.toByteArray();
    }

    /**
     * Entries cover the 7-bit character range: symbols map to their index, invalid characters are
     * -1, whitespace -2 and '=' and '*' -3.
     */
    private static void initBase64Table() {
        base64decodeTable = new byte[127];
        for (int i = 0; i < base64decodeTable.length; i++) {
            base64decodeTable[i] = -1;
        }
        for (int i = 0; i < base64CharSet.length; i++) {
            base64decodeTable[base64CharSet[i]] = (byte) i;
        }
        base64decodeTable[' '] = -2;
        base64decodeTable['\n'] = -2;
        base64decodeTable['\r'] = -2;
        base64decodeTable['\t'] = -2;
        base64decodeTable['\f'] = -2;
        base64decodeTable['='] = -3;
        base64decodeTable['*'] = -3;
    }

    /**
     * Returns the next value from 0 to 63, or -1 at the end of input; every negative table entry
     * is skipped, so whitespace, padding and invalid characters are all passed over.
     */
    private static int readBase64Char(InputStream bais) {
        int c;
        try {
            c = bais.read();
        } catch (Exception e) {
            c = -1;
        }
        byte result;
        do {
            if (c == -1) {
                return (-1);
            }
            result = base64decodeTable[(byte) c];
            if (result > -1) {
                break;
            }
            // skip whitespace and padding characters
            try {
                c = bais.read();
            } catch (Exception e) {
                c = -1;
            }
        } while (true);
        return (result);
    }
    
	// mirrors the bits of every byte and reverses the byte order
	private static byte[] reverseBits (byte[] orig) {
		boolean[] intTemp;
		byte tempByte;
		byte tempByte2;
		byte result[];
		intTemp = new boolean[8];
		result = new byte[orig.length];

		for (int j = 0; j < orig.length; j++) {
			tempByte = 1;
			tempByte2 = orig[j];
			for (int i = 0; i < 8; i++) {
				if ((tempByte2 & tempByte)==tempByte) {
					intTemp[i]=true;
				} else {
					intTemp[i]=false;
				}
				tempByte<<=1;
			}
			tempByte = 0;
			for (int i = 0; i < 8; i++) {
				if (intTemp[i]) {
					tempByte |= (1 << (7-i));
				}
			}
			result[orig.length-1-j] = tempByte;
		}
		return result;
	}	
	
	// removes the '-' separators and keeps the last 17 characters
	private static String extractImei(String pInPutImei){
		int IMEIStartLoc=0;
		int IMEIEndLoc=0;
		String imei="";
		boolean repeat=true;
		while (repeat){
			IMEIEndLoc=pInPutImei.indexOf("-", IMEIStartLoc);
			if(IMEIEndLoc==-1){
				imei=imei+pInPutImei.substring(IMEIStartLoc, pInPutImei.length());
				repeat=false;
			} else {
				imei=imei+pInPutImei.substring(IMEIStartLoc, IMEIEndLoc);
				IMEIStartLoc=IMEIEndLoc+1;
			}
		}
		return imei.substring(imei.length()-17);
	}
/* Encryption and Decryption Algorithms starting from here */

    private final String decrypt(byte[] key, byte[] data) {
        // Decryption reuses the shared cipher and creates it only when absent.
        if (cipher == null) {
            cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipherEngine()));
        }
        cipher.init(false, new KeyParameter(key));
        // The output buffer is sized from the input, so space left after removing padding stays
        // zero; decodeUtf8 turns those bytes into NUL chars, which trim removes.
        byte[] rv = new byte[cipher.getOutputSize(data.length)];
        int val = cipher.processBytes(data, 0, data.length, rv, 0);
        try {
            // A padding error is ignored, and the bytes processed so far are still decoded.
            cipher.doFinal(rv, val);
        } catch (InvalidCipherTextException ibe) {
            // ignore
        }
        String retStr = decodeUtf8(rv).trim();
        return (retStr);
    }
    
	/**
	 * Encrypts the UTF-8 bytes of the given text with the given key.
	 * 
	 * @param pPlainText
	 *            The input to be encrypted.
	 * @return The encrypted bytes.
	 */
	private final byte[] encrypt(byte[] key,String pPlainText) {

    	byte[] rv;
    	log("planText="+pPlainText);
    	byte[] ptBytes  = encodeUtf8(pPlainText.toCharArray());

    	log("pt before create cipher");
    	// A new padded CBC cipher is built on every call and also replaces the one decrypt reuses.
    	cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipherEngine()));
    	log("pt after create cipher");
    	String algName = cipher.getUnderlyingCipher().getAlgorithmName();
        log("Using " + algName);
        cipher.init(true, new KeyParameter(key));
        log("pt 3, ptBytes.length="+ptBytes.length);
        // getOutputSize rounds up to the next 16-byte block, always adding at least one byte of
        // padding: 1 byte gives 16, 16 bytes give 32, 47 bytes give 48.
        rv  = new byte[cipher.getOutputSize(ptBytes.length)];
        log("pt 5, rv.length"+rv.length+",ptBytes.length"+ptBytes.length);
        log("ptBytes content="+new String(ptBytes));
        int val = cipher.processBytes(ptBytes, 0, ptBytes.length, rv, 0);
        log("pt 6");
		log("do final encrypt");
        try {
            cipher.doFinal(rv, val);
        } catch (InvalidCipherTextException ibe) {
            // ignore
        }
        return rv;
      
    }

    /**
     * The AES engine takes its key size from the key; deriveKey supplies 16 bytes.
     */
    private static BlockCipher createCipherEngine() {
        return (new AESEngine());
    }

    // key = reversed IMEI bytes xor (pid bytes + reversed pid bytes) xor activation code
    private byte[] deriveKey(){
    	// Each step after this assumes the IMEI validated earlier; the key depends on IMEI,
    	// product id and the chosen activation code, so a change to any of them changes every
    	// stored and exchanged ciphertext.
    	String imeiTemp=extractImei(this.sImei);
		log("genKey sImei:"+imeiTemp);
		byte[] imeiBA=stringToBytes(imeiTemp.trim());
		byte[] key1A=new byte[128/8];
		// Takes the first 16 of the 17 IMEI characters.
		System.arraycopy(imeiBA, 0, key1A, 0, 128/8);
  		key1A=reverseBits(key1A);
  		byte[] pidBA=stringToBytes(replaceAll(pid.trim(),"_",""));
		log("genKey sPid:"+pid);
		byte[] pid2A=new byte[8];
  		// Takes the first seven product id characters after underscores are removed, and repeats
  		// the first one as the eighth.
  		System.arraycopy(pidBA, 0, pid2A, 0, 56/8);
  		pid2A[7]=pid2A[0];
  		byte[] key2ABefore=reverseBits(pid2A);
		
  		byte[] key2A=new byte[128/8];
  		System.arraycopy(pid2A, 0, key2A, 0, pid2A.length);
  		// The 16-byte second part is the eight product id bytes followed by their bit-reversed
  		// copy.
  		System.arraycopy(key2ABefore, 0, key2A, pid2A.length, pid2A.length);
		byte[] keyStep1=xorKEY(key1A,key2A);
  		
  		String activationcode=this.getActivationCode();
		byte[] activationcodeBA=stringToBytes(activationcode);
		log("genKey activationcode:"+activationcode);
		log("activationcode byte length:"+activationcodeBA.length);
		byte[] activationcode2A=new byte[128/8];
  		// The activation code must have at least 16 characters, or arraycopy throws.
  		System.arraycopy(activationcodeBA, 0, activationcode2A, 0, 128/8);
		byte[] key=xorKEY(activationcode2A,keyStep1);
		return key;
	}   
    
    /**
     * XORs two arrays byte by byte; arrays of different lengths give null.
     */
    private static byte[] xorKEY(byte[] key1A,byte[] key2A){
    	byte[] ret1A=new byte[key1A.length];
  		if(key2A.length!=key1A.length){
  			return null;
  		}
  		for(int k=0;k<key1A.length;k++){
  			ret1A[k]=(byte) (key1A[k]^key2A[k]);
  		}
    	return ret1A;
    }
    
	// picks one of the configured activation codes by the last IMEI digit
	private String getActivationCode() {
		String sReturn ="";
		int lastDigit=0;
		long imeiLong=Long.parseLong(extractImei(this.sImei));
		lastDigit=(int) (imeiLong%10);
		if((lastDigit>=0)&&(lastDigit<10)){
			sReturn=configValues[9+lastDigit];
		} else {
			sReturn=configValues[0x09];
		}
		log("tmpIntA:"+lastDigit);
		log("getActivationCode sReturn:"+sReturn);
		return sReturn;
	}

/**
 * Lines are split on LF only, so a CR at the end of a line stays in the value.
 */
private void loadConfig() throws IOException {
  	log("get config start");
    byte[] tmpA;
    String stmpA;
    tmpA=readResource("/config");
    stmpA=decodeUtf8(tmpA);
    
    split(stmpA,"\n");
    
    configValues=split(stmpA,"\n");
    
    log("before readLabel");
    for(int i=0;i<configValues.length;i++){
        log("PASConfig:"+configValues[i]);
    }
    
    readLabels();
    log("after readLabel");
}

private void readLabels() throws IOException{

	log("read label - start");
    byte[] tmpA=null;
    String stmpA;
    String stmpB[];
    String stmpC[][];
    String systemLocale;
    // The lowercased locale names the resource, for example "en-US" looks up "/en-us".
    systemLocale=System.getProperty("microedition.locale");
    systemLocale=systemLocale.toLowerCase();
    try {
    	tmpA=readResource("/"+systemLocale);
    	log("get locale script:"+systemLocale);
    }
    catch(Exception e){
        log("cannot get locale script, get others");
    	if (systemLocale.indexOf("zh")>=0){
    		try {
    			tmpA=readResource("/"+configValues[5]);     			
    		} catch (Exception e1) {
    			tmpA=readResource("/"+configValues[5]);        			
			}
        } else if (systemLocale.indexOf("en")>=0){
        	try {
        		tmpA=readResource("/"+configValues[5]);
    		} catch (Exception e1) {
    			tmpA=readResource("/"+configValues[5]);        				
			}

        } else {
        	try {
        		tmpA=readResource("/"+configValues[5]);
    		} catch (Exception e1) {
    	        log("fail to get label");
			}
        	
        }
    }
    
    log("/"+systemLocale);
    log("/"+configValues[5]);

    // label blocks are separated by blank lines, entries by line breaks
    stmpA=decodeUtf8(tmpA);
    // Blocks are separated by an empty line and entries by LF, so the resource needs LF line ends
    // for the split to work.
    stmpB=split(stmpA,"\n\n");
    stmpC=new String[stmpB.length][];
    log("stmpa length:"+stmpB.length);
    for(int i=0;i<stmpB.length;i++){
        stmpC[i]=split(stmpB[i],"\n");
        log("stmpb length:"+stmpC[i].length);
        for(int j=0;j<stmpC[i].length;j++){
            log("all label:"+stmpC[i][j]);
        }
    }
    log("readLabel");
    log(stmpC[0][0]);
    
    labels=stmpC;
    
    log("start set label");
    
    // The label order differs from the field names: entry 5 becomes thirdLabel and entries 2 and 3
    // become fourthLabel and fifthLabel.
    this.firstLabel=this.labels[0][0];
    this.secondLabel=this.labels[0][1];
    this.fourthLabel=this.labels[0][2];
    this.fifthLabel=this.labels[0][3];
    this.closeLabel=this.labels[0][4];
    this.thirdLabel=this.labels[0][5];
    this.acceptLabel=this.labels[0][6];
    
    log("start set label");
    log("label length:"+this.labels.length);
    
    // The resource needs at least 15 blocks; fewer throw ArrayIndexOutOfBoundsException out of
    // loadConfig.
    this.mainMenu=this.labels[1];
    this.tncMenu=this.labels[2];
	this.activatedMenu=this.labels[3];
	this.warrentyMenu=this.labels[4];
	this.helpMenu=this.labels[5];
	this.activateProblemMenu=this.labels[6];
	this.notAbleToReceiveMenu=this.labels[7];
	this.autoStartProblemMenu=this.labels[8];
	this.sendSMSProblemMenu=this.labels[9];
	this.productStatusMenu=this.labels[10];
	this.inprogressMenu=this.labels[11];
	this.activationFailMenu=this.labels[12];
	this.onceTncMenu=this.labels[13];
	this.retryMenu=this.labels[14];
	
	log("readLabel set menu - end");

    // Command labels must differ, because commandAction tells commands apart by label text.
    secondCommand = new Command(this.secondLabel, Command.ITEM, 2);
    new Command(this.thirdLabel, Command.ITEM, 6);
    firstCommand = new Command(this.firstLabel, Command.OK, 1);   
    new Command(this.fourthLabel, Command.ITEM, 5);
    new Command(this.fifthLabel, Command.OK, 4);
    closeCommand  =  new Command(this.closeLabel, Command.ITEM, 3);
    new Command(this.acceptLabel, Command.OK, 7);
    log("readLabel - end");	
}


    /**
     * Reads the IMEI from a vendor-specific system property; where it is undefined this returns
     * null, and validation then fails.
     */
    private static String readImei(){
	      String imeiKey = "com.sonyericsson.imei";
	      
	      String imei_key=System.getProperty(imeiKey);
	      
	      log("get imei:"+imei_key);
	      return imei_key;
    }

    /**
     * Reads a JAR resource byte by byte into the shared buffer; paths start with '/', so they
     * resolve from the JAR root, and a resource that does not exist throws.
     */
    private static byte[] readResource(String path) throws IOException {
        InputStream is = new Object().getClass().getResourceAsStream(path);
        os.reset();
        int read;
        while ((read = is.read()) != -1) {
            os.write(read);
        }
        is.close();
        return os.toByteArray();
    }

/**
 * First logs which menu matched, then acts on it; each branch compares currentMenu with a menu
 * title, so currentMenu must already have been set by a show method.
 */
public final void commandAction(Command c, Displayable d) {
	log("Current Menu:"+currentMenu+" Button Label:"+c.getLabel());
	if(currentMenu.equals(this.mainMenu[1])){
		log("MainMenu:"+currentMenu+" ; "+this.mainMenu[1]);
		
		log("button:"+c.getLabel()+" ; "+(c.getLabel().equals(this.acceptLabel)));
	}
	if(currentMenu.equals(this.onceTncMenu[1])){
		log("showOnceTnCMenu:"+currentMenu+" ; "+this.onceTncMenu[1]);
	}
	if(currentMenu.equals(this.sendSMSProblemMenu[1])){
		log("sendSMSProblemMenu:"+currentMenu+" ; "+this.sendSMSProblemMenu[1]);
	}
	if(currentMenu.equals(this.inprogressMenu[1])){
		log("inprogressMenu:"+currentMenu+" ; "+this.inprogressMenu[1]);
	}
	if(currentMenu.equals(this.activationFailMenu[1])){
		log("activationFailMenu:"+currentMenu+" ; "+this.activationFailMenu[1]);
	}
	if(currentMenu.equals(tncMenu[1])){
		log("tncMenu:"+currentMenu+" ; "+this.tncMenu[1]);
	}
	if(currentMenu.equals(activatedMenu[1])){
		log("activatedMenu:"+currentMenu+" ; "+this.activatedMenu[1]);
	}	
	if(currentMenu.equals(warrentyMenu[1])){
		log("warrentyMenu:"+currentMenu+" ; "+this.warrentyMenu[1]);
	}
	if(currentMenu.equals(helpMenu[1])){
		log("helpMenu:"+currentMenu+" ; "+this.helpMenu[1]);
	}
	
	if(currentMenu.equals(activateProblemMenu[1])){
		log("activateProblemMenu:"+currentMenu+" ; "+this.onceTncMenu[1]);
	}
	
	if(currentMenu.equals(notAbleToReceiveMenu[1])){
		log("notAbleToReceiveMenu:"+currentMenu+" ; "+this.notAbleToReceiveMenu[1]);
	}
	
	if(currentMenu.equals(productStatusMenu[1])){
		log("showProductStatusMenu:"+currentMenu+" ; "+this.productStatusMenu[1]);
	}		
	
	// The main menu is expected to be the List currently on screen; items 0 to 2 open the terms,
	// the status form or the external URL.
	if (currentMenu.equals(this.mainMenu[1])) {
		List quesion = (List) display.getCurrent();
		int item = quesion.getSelectedIndex();
		switch (item) {
			case 0:
				log("showTnC by main menu");
				this.showTnc();
				break;
			case 1:
				this.showProductStatusMenu();
				break;
			case 2:
				this.openDirectUrl();
				break;
			default:
				break;
		}
	}
	
	if (currentMenu.equals(this.onceTncMenu[1])) {
		log("show oncetnc menu:"+this.onceTncMenu[1]);
		// Accepting the once-only terms writes the seal and shows the status-dependent form.
		if (c.getLabel().equals(acceptLabel)){
			writeFirstTimeSeal(8101);
			log("set first time seal");
			showTnc();
		}
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.inprogressMenu[1])) {
		log("show inprogress menu");
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}

	if (currentMenu.equals(this.activationFailMenu[1])) {
		log("show activation fail menu");
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.tncMenu[1])) {
		log("show tnc menu");
		log("is equal to tnc:"+currentMenu.equals(this.tncMenu[1]));
		log(this.tncMenu[1]);
		// Activation runs on a new thread while the display returns to the parent at once, so the
		// UI thread is not blocked by sending.
		if (c.getLabel().equals(this.firstLabel)){
			Thread worker=new Thread(this);
			worker.start();
			log("isRunThru in command action:"+runThrough);
			display.setCurrent(parentMenu);
		}
		if (c.getLabel().equals(secondLabel)){
			display.setCurrent(parentMenu);
		}
	}

	if (currentMenu.equals(this.activatedMenu[1])) {
		if (c.getLabel().equals(this.firstLabel)){
			display.setCurrent(parentMenu);
		}
	}

	if (currentMenu.equals(this.warrentyMenu[1])) {
		if (c.getLabel().equals(this.firstLabel)){
			display.setCurrent(parentMenu);
		}
		if (c.getLabel().equals(this.secondLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.helpMenu[1])) {
		log("helpMenu"+this.helpMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.activateProblemMenu[1])) {
		log("activateProblemMenu"+this.activateProblemMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			log(this.activateProblemMenu[1]);
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.notAbleToReceiveMenu[1])) {
		log("notAbleToReceiveMenu"+this.notAbleToReceiveMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.productStatusMenu[1])) {
		log("showProductStatusMenu"+this.productStatusMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.sendSMSProblemMenu[1])) {
		log("showProductStatusMenu"+this.sendSMSProblemMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	
	if (currentMenu.equals(this.autoStartProblemMenu[1])) {
		log("showProductStatusMenu"+this.autoStartProblemMenu[1]);
		log("c.getLabel():"+c.getLabel());
		if (c.getLabel().equals(closeLabel)){
			display.setCurrent(parentMenu);
		}
	}
	if (currentMenu.equals(this.retryMenu[1])) {
		if (c.getLabel().equals(firstLabel)){
			log("retry product activation");
			// A retry runs productActivate on the event thread, so the UI waits until sending
			// ends.
			this.productActivate();
			display.setCurrent(parentMenu);
		}
		if (c.getLabel().equals(secondLabel)){
			this.showActivateProblemMenu();
		}
	}	
}

/**
 * Replaces the product name, price and hotline placeholders, and turns the two-character sequence
 * backslash-n in label text into a real line break.
 */
private String fillTemplate(String pTemplate) {
	String tempString=replaceAll(pTemplate,"%productName%",this.configValues[8]);
	tempString=replaceAll(tempString,"%productPrice%",pprice+"");
	tempString=replaceAll(tempString,"%hotline%",this.hotline);
	tempString=replaceAll(tempString,"\\n","\n");
	return tempString;
}

    /**
     * Writes to standard output, which is the whole logging scheme of this class.
     */
    public static void log(String message) {
        System.out.println(message);
    }

    private static void printBytes(byte[] pData) {
    	int i=0;
    	while(i<pData.length) {
    		System.out.println(pData[i]);
    		i++;
    	}
    }
    
    /**
     * Builds the request URL with the compiled message as its query string, opens the static
     * connection and sets any headers; the connection stays open for readHttpResponse.
     */
    private void publishHttpRequest(String wholeMessage[]) {
    	
		log("httpPublishInboundConnection() - start");
        String callback = null;
        String url = null;
        OutputStream os = null;
        callback=wholeMessage[0];

        url = "http://activation.example/pa_request2.jsp?"+ callback;
        log("httpPublishInboundConnection() - start");
        try {

        		if(url.startsWith("http://")){
        			// address already has a scheme
        		} else {
        			url = "http://"+url;
        		}
	
	       	log("Connector open");

        	httpConnection = (HttpConnection) Connector.open(url);
            log(url);
        	log("connector opened");

        	log("Set header - start");
        	for(int i=0;i<this.httpHeaders.length;i++){
                httpConnection.setRequestProperty(httpHeaders[i][0], httpHeaders[i][1]);
        	}
			log("set header - end");

			log("set os = hc");
			os = ((OutputConnection) httpConnection).openOutputStream();

        } catch (IOException e) {
       		e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
               		e.printStackTrace();
                }
            }
        }
        return;
    }

	/**
	 * Reads the whole response body and then closes both the stream and the connection; without an
	 * open connection it returns an empty array.
	 */
	private byte[] readHttpResponse() {
        log("httpReceiveConnection() - start");
		
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(httpConnection!=null){
	        log("read http response");
            try {
                int i;
                // available never returns -1, so this test always passes and the body is read to
                // the end.
                if ((is = httpConnection.openInputStream()).available() != -1) {
                    while ((i = is.read()) != -1) {
	                    baos.write(i);
                    }
                }
                log(bytesToString(baos.toByteArray()));

			} catch (IOException e) {
           		log("read http response fail");
               	e.printStackTrace();
			} finally {
               	if (is != null) {
               		try {
                    	is.close();
               		} catch (IOException e) {
                		e.printStackTrace();
               			log("close inputstream fail");
               		}
				}
                
               	if (httpConnection != null) {
               		try {
                		httpConnection.close();
               		} catch (IOException e) {
                		e.printStackTrace();
               		}
				}
			}
		}
		return baos.toByteArray();
	}

	// registers a server socket for push; returns "NOPUSH" when that is not allowed
	private String registerPush(){
		// The scheme is fixed as a socket, so only the server socket branch runs.
		String scheme="socket://";
		String url="socket://";
		String pUrl="";
		className=midlet.getClass().getName();
		try {
			log("httpRegisterToAMS - start");
			if (scheme.equals("datagram://")) {
				UDPDatagramConnection connection=(UDPDatagramConnection)Connector.open(url);
				log("httpRegisterToAMS - ServerSocketConnection");
				String pushUrl=url+":"+connection.getLocalPort();
				log("registerConnection - start");
				log(pushUrl+":"+className+":"+pushFilter);
				PushRegistry.registerConnection(pushUrl, className, pushFilter);
				log("registerConnection - end");
				pUrl=scheme+connection.getLocalAddress()+":"+connection.getLocalPort();
				regToPush=true;
				setPushRegistered(regToPush);
				log("regToPush:"+regToPush);
				log("dynamically reg:"+pUrl);
			} else if (scheme.equals("socket://")) {
				ServerSocketConnection connection=(ServerSocketConnection)Connector.open(url);
				log("httpRegisterToAMS - ServerSocketConnection");
				// The push entry is the local port the server socket got, with the MIDlet class
				// and the filter.
				String pushUrl=url+":"+connection.getLocalPort();
				log("registerConnection - start");
				log(pushUrl+":"+className+":"+pushFilter);
				PushRegistry.registerConnection(pushUrl, className, pushFilter);
				log("registerConnection - end");
				// The returned address combines the local address and port so the server can
				// connect back.
				pUrl=scheme+connection.getLocalAddress()+":"+connection.getLocalPort();
				regToPush=true;
				setPushRegistered(regToPush);
				log("regToPush:"+regToPush);
				log("dynamically reg:"+pUrl);
			}
		} catch (IOException e) {
			log("fail to reg dynamically");
			log("error message:"+e.getMessage());
			log("error message:"+e.toString());
			if (isPushRegistered()) {
				e.printStackTrace();
				log("Probably already reg to this port:"+configValues[4]);
			} else {
				e.printStackTrace();
				log("Probably another prgram are using the port:"+configValues[4]);
			}
		} catch (ClassNotFoundException e) {
			log("fail to reg dynamically");
			pUrl="NOPUSH";
			regToPush=false;
			setPushRegistered(regToPush);
			e.printStackTrace();
		} catch (SecurityException e) {
			regToPush=false;
			setPushRegistered(regToPush);
			showAutoStartProblemMenu();
			pUrl="NOPUSH";
			log("show reg");
		}
		log("publish purl: "+pUrl);
		return pUrl;
	}
		
	/**
	 * Trace: the first attempt schedules with resend 0; each firing raises it to 1, 2 and 3 and
	 * shows the retry form; a retry at 3 reaches the else branch, which resets the counter and
	 * status and cancels the timer.
	 */
	private void setResend(){
			log("Set Resend - start");
	        
	        resendTimer=new java.util.Timer();

	        // retries up to three times while the fee is not fully paid
	        resendTask=new TimerTask() {
	          // Runs once, fifteen minutes after scheduling; showing the retry form ends the task,
	          // and a retry calls setResend again, which creates the next timer.
	          public void run() {
	        	 System.out.println("TIMER");
	        	 resend++;
	        	 log("retry paidFee:"+paidFee+" productPrice:"+pprice);
	        	 // Stops once three retries have passed or the fee is paid, and shows the problem
	        	 // form unless the marker is already stored.
	        	 if(resend>3||paidFee>=pprice){
		        	 log("Timer resend cancel");
	        		 resendTimer.cancel();
	        		 if(!isActivated()){
	        			 showActivateProblemMenu();
	        		 }
	        	 } else {
	        		 log("resendAttampe:"+resend);
	        		 showRetryMenu();
	        		 return;
	        	 }
	        	 resend=0;
	          }
	        };
	        
	        if (resend < 3) {  
	            log("Resend attempt"+resend);
	        	resendTimer.schedule(resendTask, refreshTime);
	            
	        } else {
	        	log("Timer cancel in setResend");
	        	resend=0;
	        	writeStatus(8001);
	        	inProgress=false;
	        	resendTimer.cancel();
	        }

		log("Set Resend - end");
	}	
	
	/**
	 * Each byte is cast straight to char, so negative bytes become chars from 0xFF80 up;
	 * stringToBytes keeps the low 8 bits and restores them.
	 */
	private static String bytesToString(byte[] value) {
    	char[] rec = null;
    	
    	rec = new char[value.length];
        for (int i = 0; i < value.length; i++) {
        	rec[i]=(char)value[i];
        } 
    	return(new String(rec));
    }
	
	/**
	 * Keeps only the low 8 bits of each char.
	 */
	private static byte[] stringToBytes(String value) {
    	char[] rec = null;
    	byte[] ret = null;
    	rec = value.toCharArray();
    	ret = new byte[rec.length];
        for (int i = 0; i < rec.length; i++) {
        	ret[i]=(byte)rec[i];
        } 
    	return(ret);
    }

	/**
	 * Searches again after the inserted text, so a replacement that contains the pattern is not
	 * matched again; for example "a_b_" with "_" replaced by "" gives "ab".
	 */
	private String replaceAll(String orig, String pat, String rep) {
        int i = 0;
        int pos = 0;
        String copy = copyString(orig);
        StringBuffer sb = new StringBuffer(copy);
        pos = orig.indexOf(pat, 0);
        while (pos > -1) {
            if (pos >= i) {
                sb.delete(pos, (pos+pat.length()));
                sb.insert(pos, rep);
                i = pos + rep.length();
                pos = sb.toString().indexOf(pat, i);             
            }
        }
        return(sb.toString());
    }
    
    /**
     * Copies the string char by char.
     */
    private static String copyString(String orig){    	
    	char[] temp = null;
    	char[] rec = null;
    	
    	temp = orig.toCharArray();
    	rec = new char[orig.length()];
        for (int i = 0; i < temp.length; i++) {
        	rec[i]=temp[i];
        }       	
    	return(new String(rec));
    }

	/**
	 * The seed's last digit picks the table row, and 9 or a negative value falls back to row 1;
	 * with seed 2, "12345" is rotated to "34521", the moved leading digits landing in reverse
	 * order at the end, and each digit then indexes row 2.
	 */
	private static String scrambleString(String digits, int seed) {
		String result = "";
		int shift;
		if ((shift = seed % 10) >= 9 || shift < 0) {
			shift = 1;
		}
		char[] table = scrambleTable[shift];
		for (int i = 0; i < table.length - 1; i++) {
			for (int j = i + 1; j < table.length; j++) {
				if (i == j) {
					shift = 0;
					table = scrambleTable[0];
				}
			}
		}
		char[] source = digits.toCharArray();
		char[] rotated = new char[source.length];
		for (int i = 0; i < shift; i++) {
			rotated[source.length - (i + 1)] = source[i];
		}
		for (int i = shift; i < source.length; i++) {
			rotated[i - shift] = source[i];
		}
		for (int i = 0; i < rotated.length; i++) {
			// Each rotated character must be a decimal digit, or parseInt throws.
			int index = Integer.parseInt(String.valueOf(rotated[i]));
			result = result + table[index];
		}
		return result;
	}
    
    /** Stores PUSH or NOPUSH in the record store and reads it back.
     * @param regToPush whether push is registered
     */
    private boolean setPushRegistered(boolean regToPush){
		String returnString=null;

    	if(regToPush){
    		returnString=PA_PUSH;
    	} else {
    		returnString=PA_NO_PUSH;
    	}
    	
    	// Stores PUSH or NOPUSH as text in record index 10, and the result is read back from the
    	// store.
    	saveRecord(returnString,10);
		return isPushRegistered();
    }

    /**
     * True only when record index 10 holds exactly PUSH; the initial "0" reads as false.
     */
    private boolean isPushRegistered() {
        String rsValue;
        boolean registered;
        rsValue= decodeUtf8(readRecord(10));
    	if(rsValue.equals(PA_PUSH)){
        	registered = true;
    	} else {
        	registered = false;        		
    	}
    	return registered;    	
	}    

    /**
     * Thread entry used by the terms command; it runs one activation attempt.
     */
    public final void run(){
    	productActivate();
    }
}
