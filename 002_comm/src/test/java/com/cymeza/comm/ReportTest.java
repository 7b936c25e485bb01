/*
 * Renders one report design through the bean's report methods as pdf, html, xls and word, then as
 * html into a memory stream, and checks each output by its content. Each run calls
 * reportInitAndConfig before reportRunAndOutput and passes title F001, which the html and xls
 * output must show.
 */
package com.cymeza.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

    @TempDir
    File tmp;
    SingleBeanTest.Bean bean;
    HashMap<String, Object> params = new HashMap<>();

    @BeforeEach
    void setUp() {
        Db.reset();
        bean = new SingleBeanTest.Bean();
        bean.construct();
        params.put("title", "F001");
    }

    byte[] run(String format) throws Exception {
        File out = new File(tmp, "hello." + format);
        bean.reportInitAndConfig();
        // With a file path and a null stream, the report is written to the file, whose extension
        // is the format name.
        bean.reportRunAndOutput(new File("src/test/resources/hello.rptdesign").getAbsolutePath(), params, out.getPath(), format, null);
        return Files.readAllBytes(out.toPath());
    }

    @Test
    void rendersEachFormatToAFileAndToAStream() throws Exception {
        assertTrue(new String(run("pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(new String(run("html"), StandardCharsets.UTF_8).contains("Form F001"));
        assertTrue(new String(run("xls"), StandardCharsets.UTF_8).contains("Form F001"));
        run("word");
        // The word output must be a zip package holding word/document.xml, as a docx file does.
        try (ZipFile docx = new ZipFile(new File(tmp, "hello.word"))) {
            assertNotNull(docx.getEntry("word/document.xml"));
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bean.reportInitAndConfig();
        // With no file path, the output goes to the given stream instead.
        bean.reportRunAndOutput(new File("src/test/resources/hello.rptdesign").getAbsolutePath(), params, null, "html", os);
        assertTrue(os.toString("UTF-8").contains("Form F001"));
    }
}
