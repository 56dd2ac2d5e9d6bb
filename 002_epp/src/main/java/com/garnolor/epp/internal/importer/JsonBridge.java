/*
 * Converts JSON text into plain Java maps, lists and strings, writes such objects back as JSON
 * with Gson, and sends JsonObject replies or serialized exceptions. The parse methods and remap
 * form one path from text to Java values. writeJsonResponse, reached through the
 * IJsonBridgeResponse adapter, is what the importer endpoint uses for its JSON replies.
 */
package com.garnolor.epp.internal.importer;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge for JSON parsing and writing.
 */
public class JsonBridge {

    /**
     * Parse element
     * 
     * @param reader reader
     * @return parsed object
     * @throws JsonParseException {@link JsonParseException}
     * @throws IOException {@link IOException}
     */
    public static Object parse(Reader reader) throws JsonParseException, IOException {
        JsonElement jsElem = new JsonParser().parse(reader);
        return remap(jsElem);
    }

    /**
     * Parse element
     * 
     * @param is input stream
     * @return parsed object
     * @throws JsonParseException {@link JsonParseException}
     * @throws IOException {@link IOException}
     */
    public static Object parse(InputStream is) throws JsonParseException, IOException {
        // Input bytes are always decoded as UTF-8.
        JsonElement jsElem = new JsonParser().parse(new InputStreamReader(is, "UTF-8"));
        return remap(jsElem);
    }

    /**
     * Write maps, lists and scalars as JSON
     * 
     * @param object object to write
     * @param writer target writer
     * @param pretty if true, the output is indented
     * @throws IOException {@link IOException}
     */
    public static void write(Object object, Writer writer, boolean pretty) throws IOException {
        // serializeNulls keeps map entries with null values as explicit JSON nulls instead of
        // dropping them.
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        if (pretty) {
            builder.setPrettyPrinting();
        }
        builder.create().toJson(object, writer);
        // Flushed so the text has reached the writer when the method returns; the writer itself
        // stays open for the caller.
        writer.flush();
    }

    /**
     * Recursively maps arrays to ArrayList, objects to HashMap, JSON null to null and every
     * primitive to its string text. Numbers and booleans therefore become strings; for example,
     * [1, true, null] becomes ["1", "true", null].
     */
    private static Object remap(JsonElement jsElem) {
        if (jsElem == null) {
            return null;
        } else if (jsElem instanceof JsonArray) {
            List<Object> ret = new ArrayList<Object>();
            JsonArray arr = (JsonArray) jsElem;
            for (JsonElement jse : arr) {
                ret.add(remap(jse));
            }
            return ret;
        } else if (jsElem instanceof JsonNull) {
            return null;
        } else if (jsElem instanceof JsonPrimitive) {
            return ((JsonPrimitive) jsElem).getAsString();
        } else if (jsElem instanceof JsonObject) {
            Map<String, Object> ret = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> ent : ((JsonObject) jsElem).entrySet()) {
                ret.put(ent.getKey(), remap(ent.getValue()));
            }
            return ret;
        } else {
            throw new IllegalStateException("Illegal JSON object foud: " + jsElem.getClass().getName());
        }
    }

    /**
     * The response view writeJsonResponse needs; of its methods, writeJsonResponse calls only
     * setContentType and getOutputStream.
     */
    public interface IJsonBridgeResponse {
        void setContentType(String type);

        OutputStream getOutputStream() throws IOException;

        void safeClose() throws IOException;
    }

    /**
     * Sets application/json and writes the compact JSON text as UTF-8. The stream is closed in the
     * finally block even when writing fails.
     */
    public static void writeJsonResponse(IJsonBridgeResponse response, JsonObject object) throws IOException {
        OutputStream os = null;
        try {
            response.setContentType("application/json");
            os = response.getOutputStream();
            os.write(StringUtil.getUtf8Bytes(object.toString()));
            os.flush();
        } finally {
            FsUtil.safeClose(os);

        }
    }

    /**
     * Builds an object with message, cause and stackTrace. The message is omitted when null, the
     * cause chain is serialized recursively, and each frame gives fileName, className, methodName
     * and lineNumber.
     */
    public static JsonObject serializeException(Throwable t) {
        JsonObject out = new JsonObject();
        if (t.getMessage() != null) {
            out.addProperty("message", t.getMessage());
        }
        if (t.getCause() != null) {
            JsonObject cause = serializeException(t.getCause());
            out.add("cause", cause);
        }
        JsonArray array = new JsonArray();
        for (StackTraceElement el : t.getStackTrace()) {
            JsonObject jo = new JsonObject();
            jo.addProperty("fileName", el.getFileName());
            jo.addProperty("className", el.getClassName());
            jo.addProperty("methodName", el.getMethodName());
            jo.addProperty("lineNumber", el.getLineNumber());
            array.add(jo);
        }
        out.add("stackTrace", array);

        return out;
    }
}
