/*
 * Wraps one shared OkHttp client for the SDK's REST calls. It builds URLs with extra query
 * parameters, sends GET, PUT, POST and DELETE requests with JSON, form or multipart bodies, and
 * returns each response as a string or a stream. Every request passes an interceptor that adds
 * client query parameters and a User-Agent header, and that throws IOException for any HTTP status
 * other than 200. String results go through parseResult, which also checks the server's own return
 * code in JSON objects. Uploads are sent in 2 MB parts, and downloads to a file go through a
 * temporary ".download" file.
 */
package cn.lormeza.sdk.util;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.exception.ReturnCodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtil {
    /**
     * These three values are computed once when the class loads and are then reused for every
     * request the interceptor rewrites.
     */
    private static String CLIENT_TYPE = "android";
    private static String CLIENT_VERSION = WizLogger.getVersionName(WizSDK.getApplicationContext());
    private static String CLIENT_LANGUAGE = WizMisc.getLanguageCurrent();

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final MediaType FORM
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private static TrustAllHostnameVerifier trustAllHostnameVerifier = new TrustAllHostnameVerifier();
    private static TrustAllCerts trustAllCerts = new TrustAllCerts();

    /**
     * One client for all methods here, with one-minute connect, read and write timeouts.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request originalRequest = chain.request();
                    // Host and scheme are read from the URL before it is rewritten, so the server
                    // receives the request's own host and protocol back as srcHost and protocol.
                    String srcHost = originalRequest.url().host();
                    String scheme = originalRequest.url().scheme();

                    // addQueryParameter appends rather than replaces, so a name that is already in
                    // the URL is sent twice.
                    HttpUrl httpUrl = originalRequest.url().newBuilder()
                            .addQueryParameter("srcHost", srcHost)
                            .addQueryParameter("protocol", scheme)
                            .addQueryParameter("clientType", CLIENT_TYPE)
                            .addQueryParameter("clientVersion", CLIENT_VERSION)
                            .addQueryParameter("CLIENT_LANGUAGE", CLIENT_LANGUAGE)
                            .build();

                    Request.Builder builder =
                            originalRequest.newBuilder()
                                    .addHeader("User-Agent", String.format("WizAndroid_%s", CLIENT_VERSION))
                                    .url(httpUrl);
                    Request request = builder.build();

                    // Any status other than 200, including 201 or 204, becomes an IOException. The
                    // response is closed first so that its connection is released, and the message
                    // records whether the device was online.
                    Response response = chain.proceed(request);
                    int statusCode = response.code();
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        boolean isOnline = NetworkUtil.isOnline();
                        String msg = String.format("unexpected code: %s, online: %s, request: %s", statusCode, isOnline, request.toString());
                        response.close();
                        throw new IOException(msg);
                    }
                    return response;
                }
            })
            .build();

    private static class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }

    private static SSLSocketFactory createSSLSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{trustAllCerts}, new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            return null;
        }
    }

    /**
     * A null params map counts as empty. Names already in the URL win over the map: for a URL
     * ending in "?a=1" and params {a=2, b=3}, the result ends in "?a=1&b=3". HttpUrl.parse returns
     * null for a string it cannot parse, and requireNonNull then throws NullPointerException.
     */
    private static HttpUrl createHttpUrl(String url, Map<String, String> params) {
        params = (params == null) ? new HashMap<String, String>() : params;
        Set<String> names = Objects.requireNonNull(HttpUrl.parse(url)).queryParameterNames();
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder();
        // parameters already present in the url are not added again
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (names.contains(entry.getKey())) {
                continue;
            }
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return urlBuilder.build();
    }

    /**
     * Reads the whole body into a string, which consumes it, and returns that string unchanged
     * when no error is found. The JSON checks run only when the Content-Type contains "json" in
     * any letter case and the top-level value is an object. Arrays, plain values and other content
     * types pass through without any check.
     */
    private static String parseResult(Response response) throws IOException {
        ResponseBody rb = response.body();
        if (rb == null) {
            String msg = String.format("no response body, url: %s", response.request().toString());
            throw new IOException(msg);
        }
        String contentType = rb.contentType() == null ? "" : rb.contentType().toString();
        String result = rb.string();
        if (contentType.toLowerCase().contains("json")) {
            try {
                Object object = new JSONTokener(result).nextValue();
                if (object instanceof JSONObject) {
                    JSONObject json = new JSONObject(result);
                    int returnCode;
                    String errorMsg = "success";
                    String externErrorCode = "noExternCode";
                    // Two field spellings are accepted, and only the first kind carries
                    // externCode. An object with neither field counts as code 200. A non-numeric
                    // returnCode reads as 0 through optInt and is treated as an error.
                    if (json.has("returnCode")) {
                        returnCode = json.optInt("returnCode");
                        errorMsg = json.optString("returnMessage");
                        externErrorCode = json.optString("externCode", "noExternCode");
                    } else if (json.has("return_code")) {
                        returnCode = json.optInt("return_code");
                        errorMsg = json.optString("return_message");
                    } else {
                        returnCode = 200;
                    }
                    if (returnCode != 200) {
                        // For {"return_code":301,"return_message":"x"}, onTokenInvalid is called
                        // first, and then ReturnCodeException is thrown with message "x", code 301
                        // and externCode "noExternCode".
                        if (returnCode == 301) {
                            WizASXmlRpcServer.getInstance().onTokenInvalid();
                        }
                        throw new ReturnCodeException(errorMsg, returnCode, externErrorCode);
                    }
                }
            } catch (JSONException e) {
                Logger.printExceptionToFile(e);
                String msg = String.format("content-type: %s, result: %s", contentType, result);
                throw new IOException(msg);
            }
        }
        return result;
    }

    /**
     * doGet, doPut, doPost and doDelete share one shape: the URL comes from createHttpUrl, the
     * request is executed synchronously on the calling thread, and parseResult produces the result
     * string.
     */
    public static String doGet(String url, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .get()
                .build();
        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    public static String doPut(String url, JSONObject json, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .put(RequestBody.create(JSON, json.toString()))
                .build();
        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    /**
     * Here the params become the form body and the URL is used exactly as given, without
     * createHttpUrl. A null map throws NullPointerException when its entries are read.
     */
    public static String doPutForm(String url, Map<String, String> params) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        Request request = new Request.Builder()
                .url(url)
                .put(formBuilder.build())
                .build();

        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    public static String doPost(String url, JSONObject json, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    public static String doPost(String url, JSONArray jsonArray, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .post(RequestBody.create(JSON, jsonArray.toString()))
                .build();
        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    public static String doPostForm(String url, Map<String, String> map) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();

        Response response = client.newCall(request).execute();
        return parseResult(response);
    }


    public static String doDelete(String url, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .delete()
                .build();
        Response response = client.newCall(request).execute();
        return parseResult(response);
    }

    /**
     * Returns the live body stream without reading it, so the caller owns it and must close it to
     * release the connection. A status other than 200 has already thrown in the interceptor.
     */
    public static InputStream download(String url, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .get()
                .build();
        Response response = client.newCall(request).execute();

        return Objects.requireNonNull(response.body()).byteStream();
    }

    public static InputStream download(String url) throws IOException {
        return download(url, new HashMap<String, String>());
    }

    /**
     * Streams the body into file.download and renames it onto the destination only after a
     * complete read, so the destination is never left half written by this method. Any earlier
     * file.download is deleted before the request is sent.
     */
    public static void download(String url, File file, Map<String, String> params, WizKSXmlRpcServer.WizDownloadDataEvents events) throws IOException {
        int bufferSize = 8 * 1024;
        File tempFile = new File(file.getAbsolutePath() + ".download");
        FileUtils.deleteQuietly(tempFile);

        Request request = new Request.Builder()
                .url(createHttpUrl(url, params))
                .get()
                .build();
        Response response = client.newCall(request).execute();

        ResponseBody rb = response.body();
        if (rb == null) {
            String msg = String.format("no result, url: %s", response.request().toString());
            throw new IOException(msg);
        }
        long bodyLength = rb.contentLength();
        // -1 means the content length is unknown
        boolean isChunked = bodyLength != -1L;

        InputStream ins = null;
        OutputStream os = null;
        try {
            ins = rb.byteStream();

            os = new FileOutputStream(tempFile);

            byte[] data = new byte[bufferSize];
            long readCount = 0;

            int count;
            // The loop stops when read returns 0 or -1.
            while ((count = ins.read(data)) > 0) {
                os.write(data, 0, count);
                readCount += count;
                if (isChunked && events != null) {
                    // Progress is integer percent of the declared length: after 8192 of 20000
                    // bytes, 100*8192/20000 = 40.96 is truncated to 40.
                    int progress = (int) (100 * readCount / bodyLength);
                    events.onProgress(progress);
                }
            }

            // A file whose size differs from the declared length is rejected before the rename,
            // and the temporary file is then removed in the finally block.
            if (isChunked && FileUtils.sizeOf(tempFile) != bodyLength) {
                String msg = String.format("content length not match, url: %s", request.toString());
                throw new IOException(msg);
            }

            if (!tempFile.renameTo(file)) {
                String msg = String.format("failed to rename %s to %s", tempFile.getAbsolutePath(), file.getAbsolutePath());
                throw new IOException(msg);
            }
            // 100 is reported once more after a successful rename, so a caller sees completion
            // even when the length was unknown and no progress was sent.
            if (events != null) {
                events.onProgress(100);
            }
        } finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
            // After a successful rename the temporary path no longer exists, and this only clears
            // files left behind by a failure.
            FileUtils.deleteQuietly(tempFile);
        }
    }

    public static void download(String url, File file, WizKSXmlRpcServer.WizDownloadDataEvents events) throws IOException {
        download(url, file, new HashMap<String, String>(), events);
    }

    public static long uploadFile(String url, File file, Map<String, String> params, String token) throws IOException, JSONException {
        return uploadFile(url, file, params, token, "data");
    }

    /**
     * Writes partCount and partIndex into the caller's params map, so the map must be mutable and
     * still holds both keys afterwards. partCount is ceil(length / 2 MB): a 5 MB file gives 3. An
     * empty file gives 0, sends no request and returns -1. Each part is a separate multipart POST
     * with token as the only added query parameter. The file part uses the form field named by
     * fieleName.
     */
    public static long uploadFile(String url, File file, Map<String, String> params, String token, String fieleName) throws IOException, JSONException {
        int chunkSize = 2 * 1024 * 1024;
        int partCount = (int) Math.ceil((double) file.length() / (double) chunkSize);
        params.put("partCount", String.valueOf(partCount));

        long version = -1;
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(file);
            byte[] data = new byte[chunkSize];
            int i = 0;
            int count = -1;
            while ((count = ins.read(data)) != -1) {
                params.put("partIndex", String.valueOf(i));
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
                builder.addFormDataPart(fieleName, file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), data, 0, count));
                Request request = new Request.Builder()
                        .url(createHttpUrl(url, new HashMap<String, String>() {{
                            put("token", token);
                        }}))
                        .post(builder.build())
                        .build();

                Response response = client.newCall(request).execute();
                String result = parseResult(response);

                // Only the version from the last part's response is kept, and it is -1 when that
                // response has no version field.
                JSONObject jsonObject = new JSONObject(result);
                version = jsonObject.optLong("version", -1);
                i++;
            }
        } finally {
            IOUtils.closeQuietly(ins);
        }
        return version;
    }

}
