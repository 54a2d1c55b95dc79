/*
 * Models the 52-byte plain header at the start of an encrypted audio file: four big-endian longs
 * (file length, data offset, modified time, checksum) followed by a 20-byte key digest. The
 * setters and toBytes build a header, and encrypt turns its digest into the 48-byte control block.
 * EncryptedFileDataSource parses the header, decrypts the control with decrypt and compares it
 * with computeDigest. matches compares a stored header with an expected modification time,
 * checksum and key.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.os.Build;
import android.text.TextUtils;

import com.zenvivex.patephone.helpers.Utils;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FileHeader {
    private long fileLength = 0;
    private long dataOffset = 0;
    private long modifiedTime = 0;
    private long checksum = 0;
    private byte[] key = null;

    /**
     * Four 8-byte longs plus a 20-byte SHA-1 digest: 32 + 20 = 52.
     */
    public static final int HEADER_SIZE = 52;
    /**
     * A 32-byte SHA-256 digest encrypted with PKCS padding grows by one full 16-byte AES block,
     * giving 32 + 16 = 48.
     */
    public static final int CONTROL_SIZE = 48;

    public static FileHeader parse(byte[] headerData) {
        FileHeader header = new FileHeader();
        ByteBuffer buffer = ByteBuffer.wrap(headerData);
        header.fileLength = buffer.getLong();
        header.dataOffset = buffer.getLong();
        header.modifiedTime = buffer.getLong();
        header.checksum = buffer.getLong();

        // Exactly 20 bytes are read, the size of the SHA-1 digest that setKey stores.
        byte[] tmpKey = new byte[20];
        buffer.get(tmpKey, 0, 20);
        header.key = tmpKey;

        return header;
    }

    public long getDataOffset() {
        return dataOffset;
    }

    public byte[] toBytes() {
        if (key == null) {
            // Uses the same default digest that setKey stores for an empty key, so a header whose
            // key was never set still serialises to 52 bytes.
            key = Utils.sha1("57f1ed2f-3083900");
        }

        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE);
        bb.putLong(fileLength);
        bb.putLong(dataOffset);
        bb.putLong(modifiedTime);
        bb.putLong(checksum);
        bb.put(key);

        return bb.array();
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    byte[] computeDigest() {
        // Hashes the serialised form, so a parsed header hashes exactly the 52 bytes read from the
        // file.
        return Utils.sha256(toBytes());
    }

    public byte[] encrypt(
            byte[] key,
            byte[] iv, boolean useNewEncryption) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, key, iv, computeDigest(), useNewEncryption);
    }

    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }

    /**
     * The key is hashed here, so callers pass the raw key string, not its digest. An empty key
     * takes the same default that setKey stores for it.
     */
    public boolean matches(long modifiedTime, long checksum, String key) {
        byte[] keyDigest = Utils.sha1(TextUtils.isEmpty(key) ? "57f1ed2f-3083900" : key);
        return modifiedTime == this.modifiedTime &&
                checksum == this.checksum && Arrays.equals(keyDigest, this.key);
    }

    static byte[] decrypt(
            byte[] key, byte[] iv,
            byte[] data, boolean useNewEncryption) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, key, iv, data, useNewEncryption);
    }

    private static byte[] crypt(
            int mode, byte[] key, byte[] iv,
            byte[] data, boolean useNewEncryption) throws Exception {
        Key secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher;

        // From Android P on, or when useNewEncryption is set, AES/CBC with PKCS5 padding and the
        // caller's IV is used. Otherwise the "BC" provider's AES/ECB with PKCS7 runs and the IV is
        // ignored, so data written under one branch can only be read back under the same branch.
        if (useNewEncryption || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(mode, secretKey, paramSpec);
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(mode, secretKey);
        }

        return cipher.doFinal(data);
    }

    public void setChecksum(long crc32) {
        this.checksum = crc32;
    }

    public void setKey(String key) {
        if (TextUtils.isEmpty(key)) {
            this.key = Utils.sha1("57f1ed2f-3083900");
        } else {
            this.key = Utils.sha1(key);
        }
    }
}
