/*
 * Drives a fingerprint module through the native XDisk handle by exchanging fixed 8-byte command
 * frames. Each operation fills a frame, stores the XOR of bytes 1 to 5 in byte 6, writes it, reads
 * an 8-byte reply and checks it with isValidResponse. openDevice must succeed first, because every
 * command uses the shared handle field, which stays -1 while closed. Most commands return the
 * reply's status byte 4 negated, and the WithinTime methods treat 0 as success. Those methods
 * repeat one command every 20 ms until it succeeds or the time budget in milliseconds passes.
 */
package com.draronex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

public class FpDev {
    // 错误定义
    public final static int ERR_FAIL            = -1;   // 未知错误
	public final static int ERR_FULL            = -4;   // 数量已达上限
	public final static int ERR_NOUSER          = -5;   // 用户不存在
	public final static int ERR_USER_OCCUPIED   = -6;   // 用户ID被占用
	public final static int ERR_USER_EXIST      = -7;   // 已存在特征相似的用户
	public final static int ERR_TIMEOUT         = -8;   // 超时
	public final static int ERR_PARAM           = -10;   // 参数错误
    public final static int ERR_IO              = -11;   // 通信失败
    public final static int ERR_RESPONSE        = -12;   // 回报包有错

    public final static int FEATURE_SIZE        = 193;  // 特征大小

    /**
     * -1 means no device is open; isOpen, openDevice and closeDevice all test this value, and
     * every command passes it straight to XDisk.
     */
    private int handle = -1;
    
    public boolean isOpen(){
        return handle != -1;
    }
    
    public boolean openDevice(){
        // Closes any earlier handle first, so reopening does not leave a native handle open.
        closeDevice();
        try {
            // 修改设备权限，只让本应用（设备归入本应用的用户组）能访问usb设备
            String cmd = "chgrp " + android.os.Process.myUid() + " /dev/sg* && chmod 660 /dev/sg*";
            Process p = Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
            // Waits for the shell to finish so the permissions are changed before XDiskOpen
            // touches the device; if su cannot be started, the exception is only logged and the
            // open is still attempted.
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If XDiskOpen returns -1, the object stays closed and isOpen reports false.
        handle = XDisk.XDiskOpen();
        return handle != -1;
    }
    
    public void closeDevice(){
        if(handle != -1){
            XDisk.XDiskClose(handle);
            handle = -1;
        }
    }
    
    /**
     * XORs cnt bytes starting at offset. For frames, calcXor(buf,1,5) covers bytes 1 to 5, so
     * bytes 09 00 00 00 00 give 0x09. A cnt of 0 returns 0.
     */
    public byte calcXor(byte[] data, int offset, int cnt)
    {
        byte sum = 0;
        while(cnt-- > 0)
            sum ^= data[offset++];
        return sum;
    }
    
    // 将字节转换为十六进制字符串
    public static String bytesToHexString(byte[] src, int offset, int size){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = offset; i < size + offset; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
    
    // 将十六进制字符串转换为byte[]
    public static byte[] hexStringToBytes(String hexString){
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(hexChars[pos]) << 4
                    | (byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Accepts a reply only if bytes 0 and 7 are 0xf5 and byte 6 equals the XOR of bytes 1 to 5,
     * the same rule used to build outgoing frames. buf must hold at least 8 bytes.
     */
    private boolean isValidResponse(byte[] buf, int bufSize){
        if((buf[0] != (byte)0xf5) || (buf[7] != (byte)0xf5))
            return false;
        
        if(buf[6] != calcXor(buf,1,5))
            return false;

        return true;
    }

    // 读取流水号
    public String readSerial() {
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x09;
        // calcXor reads only bytes 1 to 5, so the value set here is replaced by the XOR computed
        // below.
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);
        if (!XDisk.XDiskWrite(handle, buf, 0, buf.length, 1000))
            return null;

        Arrays.fill(buf, (byte) 0);
        if(!XDisk.XDiskRead(handle,buf,0,8,1000))
            return null;

        return bytesToHexString(buf, 0, 8);
    }

    /**
     * Uses a frame that opens with 0xf6 instead of 0xf5, and its reply is not checked by
     * isValidResponse.
     */
    public Bitmap getImage(boolean invertImage){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf6;
        buf[2] = (byte)0x24;
        buf[5] = (byte)0x1;
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);
        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return null;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return null;

        // Reply bytes 3 and 4 form a big-endian count that is doubled to give the pixel byte count
        // wh. For example, 0x5000 gives 40960 bytes, which is 160 rows of 256.
        int wh = (((buf[3] & 0xff) << 8) + (buf[4] & 0xff)) << 1;
        int numRows = wh / 256;

        // Caps the bitmap at 320 rows; the width is always 256 pixels.
        if(numRows > 320)
            numRows = 320;
        
        byte dataBuf[] = new byte[wh + 4];
        // The pixels arrive in two reads: the first fills dataBuf from index 0 with 1 + wh/2
        // bytes, and the second continues right after it. The pixel bytes therefore sit at indices
        // 1 to wh, which is why the plain copy reads index i+1.
        if(!XDisk.XDiskRead(handle,dataBuf,0,1 + (wh/2),2000))
            return null;

        if(!XDisk.XDiskRead(handle,dataBuf,1 + (wh/2),2 + (wh/2),2000))
            return null;

        byte[] imageBuf = new byte[wh];
        for(int i=0;i < wh;i++)
        {
            // With invertImage, the bytes are taken in reverse order, from index wh down to 1, and
            // each is subtracted from 0xff, so 0x10 becomes 0xef.
            if(invertImage)
                imageBuf[i] = (byte)(0xff - dataBuf[wh-i]);
            else
                imageBuf[i] = dataBuf[i+1];
        }

        // build a BMP
        int size;
        // 1078 bytes are the 54-byte BMP file and info headers plus a 1024-byte palette of 256
        // four-byte entries, as an 8-bit BMP needs.
        byte BMP_header[] = new byte[1078];
        byte BMP_info_header[] = new byte[]{
                66,77,0,0,0,0,0,0,
                0,0,54,4,0,0,40,0,
                0,0,0,0,0,0,0,0,
                0,0,1,0,8,0,0,0,
                0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,
                0,0,0,0,0,0};

        System.arraycopy(BMP_info_header,0,BMP_header,0,BMP_info_header.length);

        // The file size is the header plus 256 bytes per row, so 160 rows give 1078 + 40960 =
        // 42038. It is stored little-endian at offset 2.
        size = 1078 + (256 * numRows);
        BMP_header[0 + 2] = (byte)size;
        BMP_header[1 + 2] = (byte)(size >> 8);
        BMP_header[2 + 2] = (byte)(size >> 16);
        BMP_header[3 + 2] = (byte)(size >>> 24);

        byte[] bmp_buffer = new byte[size];

        // The width of 256 goes at offset 18, little-endian, so the low byte is 0 and the next
        // byte is 1.
        BMP_header[0 + 18] = (byte)256;
        BMP_header[1 + 18] = (byte)(256 >> 8);
        BMP_header[2 + 18] = (byte)(256 >> 16);
        BMP_header[3 + 18] = (byte)(256 >>> 24);

        // The height at offset 22 is positive, so BMP readers treat the rows as bottom-up and the
        // first row of imageBuf becomes the bottom line of the bitmap.
        BMP_header[0 + 22] = (byte)numRows;
        BMP_header[1 + 22] = (byte)(numRows >> 8);
        BMP_header[2 + 22] = (byte)(numRows >> 16);
        BMP_header[3 + 22] = (byte)(numRows >> 24);

        int imageSize = 256 * numRows;

        BMP_header[0 + 34] = (byte)imageSize;
        BMP_header[1 + 34] = (byte)(imageSize >> 8);
        BMP_header[2 + 34] = (byte)(imageSize >> 16);
        BMP_header[3 + 34] = (byte)(imageSize >>> 24);

        // Fills the palette from 0x36 to 0x435 with a grey ramp: entry i has blue, green and red
        // all set to i, so each pixel value shows as a shade of grey.
        for(int i=0,y=0x36;y < 0x436;i++,y=y+4){
            BMP_header[y + 2] =(byte)(i);
            BMP_header[y + 1] =(byte)(i);
            BMP_header[y + 0] =(byte)(i);
            BMP_header[y + 3] =0;
        }

        System.arraycopy(BMP_header,0,bmp_buffer,0,BMP_header.length);
        // Rows need no padding because 256 is a multiple of 4, the BMP row alignment.
        for(int i =0;i < numRows;i++)
            System.arraycopy(imageBuf,i << 8,bmp_buffer ,BMP_header.length + (i << 8),256);

        return BitmapFactory.decodeByteArray(bmp_buffer,0,size);
    }
    
    //下面是操作函数
    
    // 添加用户
    public int addUser(short userId, byte level, byte group){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x01;
        buf[3] = (byte)0x01;
        buf[4] = (byte)0x01;
        buf[6] = buf[0];
        buf[7] = buf[0];


        if(level > 0 && level <= 3 && group > 0 && group <= 3)
        {
            buf[1] = level;
            buf[2] = (byte)(userId>>8);
            buf[3] = (byte)userId;
            buf[4] = group;

        }else
            return ERR_PARAM;

        buf[6] = calcXor(buf,1,5);
        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,2000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        // Byte 4 is signed, so status 0 returns 0, while values 0x80 to 0xff come back positive.
        return -buf[4];
    }

    // 添加用户在指定时间内
    public int addUserWithinTime(short userId, byte level, byte group, long time){
        long t0,t1;

        t0 = SystemClock.elapsedRealtime();

        int ret;

        for(ret = addUser(userId,level,group);ret != 0;ret = addUser(userId,level,group))
        {
            t1 = SystemClock.elapsedRealtime();
            if(Math.abs(t1 - t0) > time)
                break;
            SystemClock.sleep(20);
        }
        return ret;
    }

    // 删除用户
    public int delUser(short userId)
    {
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x04;
        buf[3] = buf[1];
        buf[6] = buf[0];
        buf[7] = buf[0];

        buf[2] = (byte)(userId>>8);
        buf[3] = (byte)userId;
        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;
        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        return -buf[4];
    }

    // 删除所有用户
    public int delAllUser()
    {
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x05;
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        return -buf[4];
    }

    // 设置匹配等级（0~9）
    public int setMatchLevel(byte level){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x28;
        buf[6] = buf[0];
        buf[7] = buf[0];

        if(level >= 0 && level <= 9)
        {
            buf[3] = level;
            buf[4] = 0;
        }else
            return ERR_PARAM;

        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        return -buf[4];
    }

    // 获取匹配等级
    // 负数为错误，非负数为等级
    public int getMatchLevel(){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x28;
        buf[4] = (byte)0x01;
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;
        if(buf[4] != (byte)0x00)
            return -buf[4];

        // When the status is 0, the level comes from reply byte 3.
        return buf[3];
    }

    // 读取特征
    // 返回特征的长度，负数为错误代码
    public int readFeature(byte[] feaBuf, int offset){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x23;
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,2000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        int cnt = 0;
        // Any other command or status returns -1, the ERR_FAIL value, without touching feaBuf.
        if(buf[1] == 0x23 && buf[4] == 0x00)
        {
            cnt = ((buf[2] & 0xff) << 8) + (buf[3] & 0xff);
            if(cnt != 0xc4)
                return ERR_RESPONSE;

            byte[] dataBuf = new byte[cnt + 4+8];
            if(!XDisk.XDiskRead(handle,dataBuf,0,3+cnt + 8,2000))
                return ERR_IO;

            System.arraycopy(dataBuf,4 + 8,feaBuf,offset,(cnt - 3));

            return (cnt - 3);
        }
        else
            return -1;
    }

    // 匹配特征
    public int matchFeature(byte[] feaBuf , int cnt) {

        if (cnt != FEATURE_SIZE)
            return ERR_PARAM;

        byte buf[] = new byte[8];
        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x44;
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[2] = (byte)0;
        buf[3] = (byte)0xc4;
        buf[6] = calcXor(buf,1,5);

        byte[] dataBuf = new byte[208];
        System.arraycopy(buf,0,dataBuf,0,8);
        dataBuf[8] = (byte)0xf5;
        dataBuf[11] = (byte)0x00;
        dataBuf[10] = (byte)0x00;
        dataBuf[9] = (byte)0x00;

        System.arraycopy(feaBuf,0,dataBuf,8+4,cnt);

        // The XOR covers dataBuf indices 9 to 204, which are the three zero bytes plus the 193
        // feature bytes (3 + 193 = 196); it lands at index 205.
        dataBuf[8 + cnt + 4] = calcXor(dataBuf,9,196);  // 校验和
        dataBuf[8 + cnt + 5] = (byte)0xf5;

        if(!XDisk.XDiskWrite(handle,dataBuf,0,(6+8+cnt),2000))
            return ERR_IO;


        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        return -buf[4];
    }

    // 匹配指定用户ID
    public int matchUser(short userId){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x0b;
        buf[6] = buf[0];
        buf[7] = buf[0];

        buf[2] = (byte)(userId>>8);
        buf[3] = (byte)userId;

        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        return -buf[4];
    }

    // 获取指纹用户ID
    public int matchUserId(){
        byte buf[] = new byte[8];

        buf[0] = (byte)0xf5;
        buf[1] = (byte)0x0c;
        buf[6] = buf[0];
        buf[7] = buf[0];
        buf[6] = calcXor(buf,1,5);

        if(!XDisk.XDiskWrite(handle,buf,0,buf.length,1000))
            return ERR_IO;

        if(!XDisk.XDiskRead(handle,buf,0,8,2000))
            return ERR_IO;

        if(!isValidResponse(buf,8))
            return ERR_RESPONSE;

        // A status of 1 to 3 returns the user ID from reply bytes 2 and 3 as a non-negative value.
        // Any other status is negated, so status 0 also returns 0.
        if(buf[4] > 0 && buf[4] <= 3)
            return  (((buf[2] & 0xff) << 8) + (buf[3] & 0xff));

        return -buf[4];
    }

	// 在指定时间内循环获取指纹用户ID
    public int mathUserIdWithinTime(long time){
        long t0,t1;
        int ret;

        t0 = SystemClock.elapsedRealtime();

        for(ret = matchUserId(); ret <= 0 ;ret = matchUserId())
        {
            t1 = SystemClock.elapsedRealtime();
            if(Math.abs(t1 - t0) > time)
                break;
            SystemClock.sleep(20);
        }

        return ret;
    }

	// 在指定时间内循环匹配指定用户
    public int mathUserWithinTime(short userId, long time){
        long t0,t1;
        int ret;

        t0 = SystemClock.elapsedRealtime();
        for(ret = matchUser(userId); ret != 0; ret = matchUser(userId))
        {
            t1 = SystemClock.elapsedRealtime();
            if(Math.abs(t1 - t0) > time)
                break;
            SystemClock.sleep(20);
        }

        return ret;
    }

    /**
     * Stops once readFeature returns a positive length. feaBuf is written only by a successful
     * read, so it is valid only when 193 is returned.
     */
    public int readFeatureWithinTime(byte[] feaBuf ,int offset,int time){
        long t0,t1;
        int ret;

        t0 = SystemClock.elapsedRealtime();

        for(ret = readFeature(feaBuf,offset);ret <= 0 ;ret = readFeature(feaBuf,offset))
        {
            t1 = SystemClock.elapsedRealtime();
            if(Math.abs(t1 - t0) > time)
                break;
            SystemClock.sleep(20);
        }

        return ret;
    }

    /**
     * Only 0 ends the loop early, so even ERR_PARAM from a wrong cnt is repeated until time
     * passes.
     */
    public int matchFeatureWithinTime(byte[] feaBuf ,int cnt,int time){
        long t0,t1;
        int ret;

        t0 = SystemClock.elapsedRealtime();

        for(ret = matchFeature(feaBuf,cnt);ret != 0 ;ret = matchFeature(feaBuf,cnt))
        {
            t1 = SystemClock.elapsedRealtime();
            if(Math.abs(t1 - t0) > time)
                break;
            SystemClock.sleep(20);
        }

        return ret;
    }
}
