package com.cymeza.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * README example: recognises the text of a PNG through BaiduOCRBean.general(), which prints the
 * service's answer. Run it with -Dcymeza.ocr.url pointing at the service.
 */
public class OcrExample {

    public static void main(String[] args) throws Exception {
        byte[] png = Files.readAllBytes(Paths.get(args[0]));
        new BaiduOCRBean().general(Base64.getEncoder().encodeToString(png));
    }
}
