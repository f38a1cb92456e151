package com.ai.dmp.download.decoder;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64解码，忽略换行等非Base64字符
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String s, String charset) throws IOException {
        return Base64.getMimeDecoder().decode(s.getBytes(charset));
    }
}
