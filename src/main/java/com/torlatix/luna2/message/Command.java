/*
 * Builds test byte buffers in static fields. createFakeUpdateFile fills the 17-byte fakeUpdatefile
 * from a repeating text line, then splits it into 5-byte packets and logs each one. The hex-string
 * builders return patterned hex text, which createFakeBinDump and createReadableFakeBinDump turn
 * into fakeUpdateDumpFile3 through CommunicationTask.hexToBin. getFullTemplateHexString allocates
 * that field directly. createFakeUpdateFile3 only rewrites an array that is already allocated, and
 * the getters return the shared arrays themselves.
 */
package com.torlatix.luna2.message;

import android.util.Log;

import com.torlatix.luna2.communicationTask.CommunicationTask;

import java.util.Arrays;
import java.util.TimeZone;

public class Command {

    public static byte[] fakeUpdatefile = new byte[17];
    public static byte[] fakeUpdateDumpFile3;
    public static byte[] fakeUpdatefile_2 = new byte[]{-127, -110, -100, -50, -33, -32, -31, -25,
            0x00, 0x19, 0x1F, 0x20, 0x21, 0x32, 0x64, 0x6E, 0x7F};


    public static void setTime() {
        long time = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        long realTime = time / 1000;
        String timeParam = String.format("%d", realTime);
    }

    /**
     * Each byte is the low 8 bits of a char of line, repeated from its start, so "abc" yields a b
     * c a b c and so on for 17 bytes; an empty line throws ArithmeticException from the modulo by
     * zero.
     */
    public static void createFakeUpdateFile(String line) {

        int k = 0; // реальный счетчик
        int l = line.length();
        for (int j = 0; j < fakeUpdatefile.length; j++) {  // обычный счетчик
            fakeUpdatefile[k++] = (byte) line.charAt(j % l);

        }
        // проверяем деление на части - для монтирования фрагментов
        // СЕЙЧАС разбиение и склейку делаем для тестов
        byte[] dividedBytes = new byte[5];
        int sendedBytes = 0;
        final int partSize = 5;
        int packetSize = partSize;
        // Packet count rounds up: 17 / 5 is 3 with remainder 2, so b becomes 4, giving copy
        // offsets 0, 5, 10 and 15.
        int b = fakeUpdatefile.length / partSize;
        if ((fakeUpdatefile.length % partSize != 0))
            b++;

        for (int a = 1; a <= b; a++) // по всем пакетам данных
        {
            // Only the final packet can be short; for 17 bytes it holds 17 - 15 = 2 bytes, and a
            // fresh 2-byte array keeps the logged packet free of bytes left from the previous one.
            if (fakeUpdatefile.length - sendedBytes < partSize) // последнйи пакет ли
            {
                // последний пакет - формируем отдельно байтовый массив
                packetSize = fakeUpdatefile.length - sendedBytes;
                dividedBytes = new byte[packetSize];
            }
            Log.d("MyLog", "a: " + a + ", b: " + b + ", sendedBytes: " + sendedBytes + ", size: " + packetSize
                    + ", partSize: " + partSize);
            System.arraycopy(fakeUpdatefile, (a - 1) * partSize, dividedBytes, 0, packetSize);
            Log.d("MyLog", "divided: " + Arrays.toString(dividedBytes));

            sendedBytes += partSize;
        }

    }

    public static byte[] getFakeUpdatefile() {
        return fakeUpdatefile;
    }

    public static byte[] getFakeUpdatefile_2() {
        return fakeUpdatefile_2;
    }

    public static byte[] getFakeUpdateDumpFile3() {
        return fakeUpdateDumpFile3;
    }

    // hex string of size bytes, values cycling 00..ff
    public static String getFullHexString(int size) {

        String result = "";
        int c = 0;
        for (int i = 0; i <= size - 1; i++) {
            String hexOut = Integer.toString(c, 16);
            // Values below 16 are zero-padded so each byte takes two characters; size 3 gives
            // "000102", and the 257th byte restarts at "00".
            if (c < 16)
                hexOut = "0" + hexOut;
            result += hexOut;
            if (++c > 255)
                c = 0;
        }
        return result;
    }

    // hex string of size bytes, values cycling through printable ASCII (33..126)
    public static String getFullReadableHexString(int size) {

        String result = "";
        int i = 0;
        while (i < size) {
            for (int c = 33; c <= 126 && i < size; c++) {
                // No padding is needed because 33..126 are all two hex digits (21..7e); size 2
                // gives "2122", and after 94 bytes the sequence restarts at 21.
                result += Integer.toString(c, 16);
                i++;
            }
        }
        return result;
    }

    /**
     * Returns nothing: allocates fakeUpdateDumpFile3 with size bytes and fills it with the
     * characters of "DEADBEEF" repeated, each shifted down by 128, so 'D' (68) is stored as -60.
     */
    public static void getFullTemplateHexString(int size) {
        fakeUpdateDumpFile3 = new byte[size];
        String tem = "DEADBEEF";
        int i = 0;
        while (i < size) {

            int j = 0;
            while (j < tem.length() && i < size) {
                fakeUpdateDumpFile3[i++] = (byte) (tem.charAt(j++) - 128);
            }

        }

    }

    public static void createFakeBinDump(int size) {
        fakeUpdateDumpFile3 = CommunicationTask.hexToBin(getFullHexString(size));

    }

    public static void createReadableFakeBinDump(int size) {
        fakeUpdateDumpFile3 = CommunicationTask.hexToBin(getFullReadableHexString(size));

    }

    /**
     * Rewrites fakeUpdateDumpFile3 in place with the unshifted template characters and keeps its
     * length; the field must already be allocated, or reading its length throws
     * NullPointerException.
     */
    public static void createFakeUpdateFile3() {
        int i = 0;
        String tem = "DEADBEEF";
        while (i < fakeUpdateDumpFile3.length) {
            int j = 0;
            while (j < tem.length() && i < fakeUpdateDumpFile3.length) {
                fakeUpdateDumpFile3[i++] = (byte) tem.charAt(j++);
            }
        }
    }
}
