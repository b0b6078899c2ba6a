/*
 * Drives one device model through its command set. Each method builds a request with a command
 * class, exchanges it through the inherited comm channel, and checks the reply code. A nonzero
 * code is logged and thrown; otherwise the method cuts its result out of the reply from byte 4
 * onward. A single shared instance is built lazily from a configuration string, and main runs the
 * calls in turn, restoring the keys it backs up to another index.
 */
package cn.torbenia.baseapi.SJY42A_IC;

import cn.torbenia.exceptions.TAException;

import java.util.ArrayList;

public class hardLib extends cn.torbenia.baseapi.hardLib {
	private hardLib(String conf) throws TAException {
		super(conf);
	}

	@Override
	public void setDriverModel() {
		// This runs inside the base constructor before comm exists, so the value set here names
		// the model that the communication channel is built for.
		this.driverModel = "SJY42A_IC";
	}
	
	private static hardLib instance;
	/**
	 * The first call creates the shared instance; later calls return it and ignore their configure
	 * argument.
	 */
	public static hardLib getInstance(String configure) throws TAException{
		if(instance == null){
			instance = new hardLib(configure);
		}
		return instance;
	}
	
	public String getDeviceInfo() throws TAException{
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.CommandNC.packageBuffer().getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.CommandNC.checkResponse(rsp);	
		if(rc != 0){
			log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "Get Device info Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "Get Device info Failed.");
        }
		
		// The first 4 reply bytes are skipped and the rest is decoded with the platform charset,
		// so a 20-byte reply yields a 16-byte string.
		return new String(rsp, 4, rsp.length - 4);
	}
	
	public byte[] generateRandom(int length) throws TAException {
		// The requested length is sent as four decimal digits, so 35 goes out as "0035".
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1M.packageBuffer().writeString(String.format("%04d", length));
		byte[] rsp = comm.buffSwap(msg);
        int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1M.checkResponse(rsp);
        if (rc != 0) {
        	log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "Generate random Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "Generate random Failed.");
        }
		byte[] ret = new byte[length];
        // Exactly length bytes are copied from offset 4, so a reply shorter than length + 4 (39
        // bytes for 35) throws IndexOutOfBoundsException.
        System.arraycopy(rsp, 4, ret, 0, length);
		return ret;
	}
	
	public ArrayList<String> backupDesKey(int index) throws TAException {
		// The "00" selector is used here and "01" in backupRsaKey through the same command; the
		// index is sent as four digits, so 3 becomes "0003".
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1B.packageBuffer("00".getBytes(), String.format("%04d", index).getBytes()).getBytes();
		byte[] rsp = comm.buffSwap(msg);
        int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1B.checkResponse(rsp);
        if (rc != 0) {
        	log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "backup DesKey Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "backup DesKey Failed.");
        }
        ArrayList<String> ret = new ArrayList<String>();
        byte[] keycv = new byte[16];
        // The last 16 bytes are the check value and the bytes between offset 4 and them are the
        // key, so a 52-byte reply gives a 32-byte key and a 16-byte check value.
        System.arraycopy(rsp, rsp.length - 16, keycv, 0, 16);
        byte[] key = new byte[rsp.length - 4 - 16];
        System.arraycopy(rsp, 4, key, 0, key.length);
        
        ret.add(new String(key));
		ret.add(new String(keycv));
		return ret;
	}
	
	public void restoreDesKey(int index, String key_lmk, String keyCV)
			throws TAException {
		// Both strings are sent as bytes, so a null is refused here before any request is made.
		if (key_lmk == null || keyCV == null){
			log.error("Parameter Invalid");
			throw new TAException("Parameter Invalid.");
		}
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command2B
				.packageBuffer("00".getBytes(), String.format("%04d", index).getBytes(), key_lmk.getBytes(), keyCV.getBytes()).getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command2B.checkResponse(rsp);
		if (rc != 0) {
			log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc),
					"Restore DesKey Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc),
					"Restore DesKey Failed.");
		}
	}
	
	public byte[] backupRsaKey(int index) throws TAException {
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1B.packageBuffer("01".getBytes(), String.format("%04d", index).getBytes()).getBytes();
		byte[] rsp = comm.buffSwap(msg);
        int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command1B.checkResponse(rsp);
        if (rc != 0) {
        	log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "backup RsaKey Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc), "backup RsaKey Failed.");
        }
        // This skips 8 reply bytes, 4 more than the other methods; restoreRsaKey puts the key's
        // length back in front of it as four digits.
        byte[] ret = new byte[rsp.length - 4 - 4];
        System.arraycopy(rsp, 8, ret, 0, ret.length);
        return ret;
	}
	
	public void restoreRsaKey(int index, byte[] keyCipher) throws TAException {
		if (keyCipher == null){
			log.error("Parameter Invalid");
			throw new TAException("Parameter Invalid.");
		}
		
		byte[] msg = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command2B
				.packageBuffer("01".getBytes(), 
						String.format("%04d", index).getBytes(), String.format("%04d", keyCipher.length).getBytes(), keyCipher).getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = cn.torbenia.duty.drivers.SJY42A_IC.Commands.Command2B.checkResponse(rsp);
		if (rc != 0) {
			log.error(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc),
					"Restore RsaKey Failed.");
			throw new TAException(cn.torbenia.duty.drivers.SJY42A_IC.ErrorCodes.getInstance(rc),
					"Restore RsaKey Failed.");
		}
	}
	
	/**
	 * Backs up the keys at index 3 and restores them at index 11. The configuration (inline
	 * {...} text or a file path) is the first argument when one is given.
	 */
	public static void main(String[] args) {
		hardLib instance = null;
		try {
			instance = hardLib
					.getInstance(args.length > 0 ? args[0] : "{[LOGGER];logsw=error,debug,info,warn;logPath=./;[HOST 1];hsmModel=SJY42A_IC;host=192.168.19.100;}");
		} catch (TAException e) {
			e.printStackTrace();
			return;
		}
		
		String info = null;
		// Each step has its own try, so a failure is printed and the next step still runs; if the
		// query fails, info stays null and prints as "null".
		try {
			info = instance.getDeviceInfo();
        } catch (TAException e) {
            e.printStackTrace();
        }
		System.out.println(info);
		
		byte[] random = null;
		try {
			random = instance.generateRandom(35);
		} catch (TAException e) {
			e.printStackTrace();
		}
		if(random != null){
			printBuf("\nRandom", random);
		}
		
		byte[] rsakey = null;
		// Backup and restore share one try, so a failed backup skips the restore.
		try {
			rsakey = instance.backupRsaKey(3);
			
			printBuf("\nRsaKey", rsakey);
			
			instance.restoreRsaKey(11, rsakey);
        } catch (TAException e) {
            e.printStackTrace();
        }
		
		ArrayList<String> deskey = null;
		try {
			deskey = instance.backupDesKey(3);
			System.out.println("\nDesKey:" + deskey.get(0));
			System.out.println("\nKeyCV:" + deskey.get(1));
			instance.restoreDesKey(11, deskey.get(0), deskey.get(1));
        } catch (TAException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Each byte is printed as two uppercase hex digits with no separator or trailing newline;
	 * Formatter treats a byte as unsigned here, so -1 prints FF.
	 */
	public static void printBuf(String title, byte[] buf){
		System.out.printf("%s:", title);
		for(byte b:buf)
			System.out.printf("%02X", b);
	}

}
