/*
 * Reads an encrypted local audio file for ExoPlayer, decrypting on the fly. open reads the fixed
 * header and the encrypted control block, and checks that the control decrypts to the header's
 * digest. It then builds an AES flushing cipher and seeks, so that read returns plaintext from the
 * requested stream position. The stream is the data after those two blocks, bytesRemaining counts
 * what read may still return, and close releases the file. open must succeed before read is
 * called.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public final class EncryptedFileDataSource implements DataSource {

    private final boolean useNewEncryption;

    @Nullable
    private RandomAccessFile file;

    @Nullable
    private Uri uri;

    /**
     * Data bytes that read may still return; each successful read decrements it, and 0 signals end
     * of input.
     */
    private long bytesRemaining;

    private final byte[] key;
    private final byte[] iv;

    @Nullable
    private AesFlushingCipher cipher;

    EncryptedFileDataSource(byte[] key, byte[] iv, boolean useNewEncryption) {
        this.key = key;
        this.useNewEncryption = useNewEncryption;
        this.iv = iv;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // The URI's path is opened as a local file; the scheme is not checked.
        file = new RandomAccessFile(uri.getPath(), "r");

        byte[] headerData = new byte[FileHeader.HEADER_SIZE];
        if (file.read(headerData, 0, headerData.length) == -1) {
            throw new EOFException();
        }

        FileHeader fileHeader = FileHeader.parse(headerData);

        byte[] controlData = new byte[FileHeader.CONTROL_SIZE];
        if (file.read(controlData, 0, controlData.length) == -1) {
            throw new EOFException();
        }

        byte[] decryptedControl;

        try {
            decryptedControl = FileHeader.decrypt(this.key, iv, controlData, this.useNewEncryption);
        } catch (Exception e) {
            throw new IOException("Failed to read control from file");
        }

        // Recomputing the digest from the parsed header and comparing it with the decrypted
        // control rejects files whose header was altered or that were encrypted with another key
        // or IV.
        byte[] computedDigest = fileHeader.computeDigest();

        if (!Arrays.equals(decryptedControl, computedDigest)) {
            throw new IOException("Control does not match the header");
        }

        long position = file.getFilePointer();

        // The header's data offset goes in as AesFlushingCipher's nonce and dataSpec.position as
        // its starting offset, so the keystream lines up with a seek into the middle of the data.
        cipher = new AesFlushingCipher(
                Cipher.DECRYPT_MODE,
                this.key,
                fileHeader.getDataOffset(),
                dataSpec.position);


        // Stream offsets count from the end of the control block: the seek target is position plus
        // dataSpec.position.
        file.seek(position + dataSpec.position);
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                ? file.length() - dataSpec.position - position
                : dataSpec.length;

        // Worked example: a 1,000,100-byte file with dataSpec.position at 0 and unset length gives
        // 1,000,100 - 0 - 100 = 1,000,000. A set length is already counted in data bytes.

        if (bytesRemaining < 0) {
            // Reached when dataSpec.position lies beyond the end of the data, which makes the
            // computed remainder negative.
            throw new EOFException();
        }

        return bytesRemaining;
    }

    @Override
    public void close() throws IOException {
        uri = null;

        if (file != null) {
            file.close();
            file = null;
        }
    }

    /**
     * Listeners are accepted and ignored, so this source reports no transfer events.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 before the end check, as the DataSource contract
        // requires.
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        } else {
            // The request is capped at bytesRemaining, so a set dataSpec.length stops reads even
            // when the file holds more bytes.
            int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));

            if (bytesRead > 0) {
                bytesRemaining -= bytesRead;

                // Decrypts in place exactly the bytes just read, so the cipher stays in step with
                // the file pointer. An early end of file (-1) is returned as the end of input.
                cipher.updateInPlace(buffer, offset, bytesRead);
            }

            return bytesRead;
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }
}
