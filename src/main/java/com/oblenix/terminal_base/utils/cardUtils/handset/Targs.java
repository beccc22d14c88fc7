/*
 * Reads a tag UID over a stream pair: it writes one command byte, waits, reads what arrived,
 * checks a 6-byte frame, then turns it into a 10-digit decimal card number. init must supply both
 * streams on the shared instance before any read, and the buffer and its length are instance state
 * reused by every call.
 */
package com.oblenix.terminal_base.utils.cardUtils.handset;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Targs  {
	byte[] mBuffer = new byte[1024];
	int mBufferLength = 0;
	protected OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

    private static Targs instance=null;

    public static Targs getInstance(){
        if(instance==null){
            instance=new Targs();
        }
        return instance;
    }
    public void init(InputStream in, OutputStream out) {
        mInputStream = in;
        mOutputStream = out;
    }

	public byte[] readTag125KUid() throws IOException {
		byte[] readCardCmd = { (byte) 0xaa };
		mOutputStream.write(readCardCmd);
		try {
			// The fixed pause gives the reader time to answer, so available() counts the reply.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int mBufferLength1=mInputStream.available();
        Log.d("test", "mBufferLength1 " + mBufferLength1);
		del:
		if (mBufferLength1 > 0 && mBufferLength1 <= 1024) {
			mBufferLength = (mInputStream.read(mBuffer, 0, mBufferLength1));

            Log.d("test", "mBufferLength1 " + mBufferLength1);
			// 长度小于等于0，直接丢弃
			if (mBufferLength <= 0) {
				Log.d("RfidQueryDemo", "mBufferLength <= 0");
				break del;
			}

            Log.d("test", "mBufferLength1 " + mBufferLength1);
			// 长度不够，继续接收
			mBufferLength1 = mInputStream.available();
			if (mBufferLength1 > 0) {

				// No more than the buffer still holds after the first read.
				int n = mInputStream.read(mBuffer, mBufferLength, Math.min(mBufferLength1, mBuffer.length - mBufferLength));
				if (n > 0) {
					mBufferLength = (mBufferLength + n);
				}
			}

			// A frame is six bytes, so shorter input returns null.
			if (mBufferLength < 6) {
				Log.d("RfidQueryDemo", "mBufferLength < 6");
				break del;
			}

			// 数据不正确
			byte x = mBuffer[0];
			// Bytes 0 to 4 are XORed and must equal byte 5; for 01 02 03 04 05 the result is 01.
			for (int i = 1; i < 5; i++)
				x = (byte) (x ^ mBuffer[i]);
			if (x != mBuffer[5]) {
				Log.d("RfidQueryDemo", "crc fail");
				break del;
			}
			// Bytes past the sixth are dropped.
			mBufferLength = 6;
			byte[] rcvCard = new byte[mBufferLength];
			for (int i = 0; i < mBufferLength; i++) {
				rcvCard[i] = mBuffer[i];
			}
			return rcvCard;
		}
		return null;
	}

	public String readCards() {
		String cardNo="";
		byte[] hardReadCard = null;
		try {
			hardReadCard = readTag125KUid();
			Log.i("Tag125K", "Tag125K====");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (hardReadCard != null) {
			try {
				System.out.println("林===============" + byteToHexString(hardReadCard).substring(2));
				// The hex string omits the check byte and substring(2) drops byte 0, so bytes 1 to
				// 4 are parsed; 00 12 34 56 78 xx gives 305419896, padded to 0305419896.
				cardNo = String.valueOf(Long.parseLong(byteToHexString(hardReadCard).substring(2), 16));
				try {
					// 卡号补全10位
					if(cardNo.length()<10){
						String falseId="";
						int falseLen=10-cardNo.length();
						for (int i = 0; i < falseLen; i++) {
							falseId=falseId+"0";
						}
						cardNo=falseId+cardNo;
					}else if(cardNo.length()!=0){
						System.out.println("卡号=============长度超过10==============="+cardNo);
					}
				} catch (Exception e) {
					return cardNo;
				}
				System.out.println("卡号================"+cardNo);
			} catch (Exception e) {
				// 解析失败时返回空字符串
			}
		}
		// Stays empty when no frame came or parsing failed.
		return cardNo;

	}

	protected String byteToHexString(byte[] bytes) {
		String hex = "";

		for(int i = 0; i < bytes.length-1; ++i) {
			// Adding 256 keeps two digits: 0x0a gives "10a", then "0a".
			hex = hex + Integer.toString((bytes[i] & 255) + 256, 16).substring(1);
		}
		System.out.println("林===============字节数组转16进制字符串   "+hex);
		return hex;
	}
}
