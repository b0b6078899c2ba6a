/*
 * Times creating a DemoApi from "cfg.ini", asks it to generate random data into a 1566-byte
 * buffer, and prints the buffer with Forms.printBuf.
 */
package cn.torbenia.tests;

import cn.torbenia.hsmApi.DemoApi.DemoApi;
import cn.torbenia.kits.Forms;

import java.util.Date;

public class test {


	public static void main(String[] args) {
		DemoApi demoapi = null;
		Date startDate = new Date(); 
		try {
			demoapi = DemoApi.getInstance("cfg.ini");
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("GetInstance Failed.");
		} finally {
			System.out.println("Sleeping...");
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
			}
		}
		Date endDate = new Date(); 
		// The printed time includes the one-second sleep in the finally block, so it is at least
		// about 1000 ms.
		System.out.println(endDate.getTime() - startDate.getTime());
		System.out.println("GetInstance Complete.");
		byte[] buf=new byte[1566];
	   	try {
	   		// Any failure here is only printed; the buffer is still printed below.
	   		demoapi.generateRandom(buf);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
			}
		}
        Forms.printBuf("Random", buf);
	}

}
