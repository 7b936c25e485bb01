/*
 * Static helpers: one writes a JSON object or array to a file as UTF-8, the other returns the
 * current time.
 */
package com.cymeza.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonStructure;
import javax.json.JsonWriter;

public class BaseLib {

    /**
     * 将Json对象写入文件(UTF-8)
     */
    public static void buildJson(JsonStructure value, String fileName) throws IOException {
        // The file is created or overwritten; closing the JsonWriter and then the stream flushes
        // the text even when write throws.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
                JsonWriter writer = Json.createWriter(out)) {
            writer.write(value);
        }
    }

    public static Date getDate() {
        return new Date();
    }

}
