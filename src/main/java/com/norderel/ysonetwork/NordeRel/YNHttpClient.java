/*
 * Downloads a URL into a local file through a shared OkHttp client, unpacking gzip bodies
 * manually. Initialize must run first, because every download reads the static instance.
 * downloadAndSaveToFile builds a client from the JSON setting and executes the request
 * synchronously. It rejects unsuccessful codes, then saveToFile copies the stream from
 * getDecompressedInputStream into the target path. The cached client field is the only state
 * shared between calls.
 */
package com.norderel.ysonetwork.NordeRel;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class YNHttpClient {
    private OkHttpClient client;
    static private YNHttpClient instance;

    /**
     * Repeated calls keep the first instance; this must precede any download.
     */
    public static void Initialize() {
        if (instance == null) {
            instance = new YNHttpClient();
        }
    }

    /**
     * Reads the optional keys pco, tco, tre and twr as pool size and millisecond timeouts, falling
     * back to 0, 5000, 10000 and 10000 when a key is absent or not an int.
     */
    private OkHttpClient getOkHttpClient(JSONObject setting) {
        int connectionPool = 0;
        int connectTimeout = 5000;
        int readTimeout = 10000;
        int writeTimeout = 10000;
        if (setting != null) {
            if (setting.has("pco")) {
                connectionPool = setting.optInt("pco", connectionPool);
            }
            if (setting.has("tco")) {
                connectTimeout = setting.optInt("tco", connectTimeout);
            }
            if (setting.has("tre")) {
                readTimeout = setting.optInt("tre", readTimeout);
            }
            if (setting.has("twr")) {
                writeTimeout = setting.optInt("twr", writeTimeout);
            }
        }
        YNLog.Info("YNHttpClient connectionPool: " + connectionPool);
        YNLog.Info("YNHttpClient connectTimeout: " + connectTimeout);
        YNLog.Info("YNHttpClient readTimeout: " + readTimeout);
        YNLog.Info("YNHttpClient writeTimeout: " + writeTimeout);

        // Should we create a new client when the setting change ?
        if (instance.client != null) {
            // Once a client is cached it is returned unchanged, so timeouts from later settings
            // are logged but have no effect.
            return instance.client;
        }

        // Only a positive pool size is cached; e.g. {"pco":5} keeps up to 5 idle connections for
        // one minute, while pco 0 builds a new uncached client on every call.
        if (connectionPool > 0) {
            instance.client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(connectionPool, 1, TimeUnit.MINUTES)) // добавляем пул соединений
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS) // тайм-аут подключения
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS) // тайм-аут чтения
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS) // тайм-аут записи
                    .build();
            return instance.client;
        } else {
            return new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS) // тайм-аут подключения
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS) // тайм-аут чтения
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS) // тайм-аут записи
                    .build();
        }
    }

    public static void downloadAndSaveToFile(JSONObject setting, String url, String savePath) throws IOException, Exception {
        OkHttpClient okHttpClient = instance.getOkHttpClient(setting); // используем OkHttpClient с настройкой

        // Setting Accept-Encoding explicitly stops OkHttp from decompressing transparently, which
        // is why getDecompressedInputStream checks the header itself.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "gzip") // Запрос на использование gzip
                .build();
        long startTimeMs = System.currentTimeMillis();
        // Stays -1 when the body is missing, and OkHttp also reports -1 for an unknown length; for
        // gzip responses it is the compressed size.
        long fileSize = -1;
        // Ответ закрывается автоматически для освобождения ресурсов
        try (Response httpResponse = okHttpClient.newCall(request).execute()) {
            // Any code outside 200–299 is logged with the elapsed time and turned into an
            // IOException before any file is opened.
            if (!httpResponse.isSuccessful()) {
                YNLog.Error("YNHttpClient file download failed: " + url + " to: " + savePath + ", HTTP request failed with response code: " + httpResponse.code() + ", time = " + (System.currentTimeMillis() - startTimeMs) + "ms");
                throw new IOException("HTTP request failed");
            }
            ResponseBody body = httpResponse.body();
            if (body != null) {
                fileSize = body.contentLength(); // Получаем длину (размер) файла
            }
            YNLog.Info("YNHttpClient file downloaded successfully: " + url + ", fileSize = " + fileSize + " bytes, time = " + (System.currentTimeMillis() - startTimeMs) + "ms");
            // Runs inside the try so the body is still open; the response closes only after the
            // file is written.
            saveToFile(httpResponse, savePath);
            YNLog.Info("YNHttpClient file downloaded and saved successfully: " + url + " to: " + savePath + ", fileSize = " + fileSize + " bytes, time = " + (System.currentTimeMillis() - startTimeMs) + "ms");
        }
    }

    /**
     * Copies in 8 KB chunks. FileOutputStream truncates an existing file at savePath, and both
     * streams close even if a read or write throws.
     */
    private static void saveToFile(Response httpResponse, String savePath) throws IOException, Exception {
        try (InputStream inputStream = getDecompressedInputStream(httpResponse); // Получаем распакованный поток
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(savePath))) {

            byte[] buffer = new byte[8192]; // Размер буфера для чтения
            int bytesRead;
            // Чтение данных из потока и запись в файл
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead); // Записываем считанные байты в файл
            }

        }
    }

    /**
     * Only a header exactly equal to "gzip", ignoring case, is unpacked; a missing header or a
     * combined value like "gzip, br" yields the raw stream.
     */
    private static InputStream getDecompressedInputStream(Response response) throws IOException, Exception {
        Headers headers = response.headers();
        ResponseBody body = response.body();
        // Проверяем заголовок Content-Encoding для gzip
        String contentEncoding = headers.get("Content-Encoding");
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            YNLog.Info("YNHttpClient file is gzip encoded");
            return new GZIPInputStream(body.byteStream()); // Возвращаем распакованный поток
        } else {
            YNLog.Info("YNHttpClient file is not gzip encoded");
            return body.byteStream(); // Возвращаем обычный поток
        }
    }
}
