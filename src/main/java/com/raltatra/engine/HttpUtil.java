/*
 * Sends form-encoded HTTP POST requests on a background thread and hands the full response text to
 * a named method on a caller-supplied object. post gives each request an id from a static counter
 * and starts it. start's thread runs doPost, which writes the parameters, reads the body and calls
 * deliverResult. deliverResult invokes the callback by reflection on the GL thread.
 */
package com.raltatra.engine;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

//http连接工具类
public class HttpUtil {
    /**
     * Each post takes the current value as its request id and then increments it, so ids count up
     * from 0.
     */
    static public int s_requestCount = 0;
    static public HttpUtil instance = null;

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    static public HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * Inner, non-static class, so each request is created through an enclosing HttpUtil, as post
     * does.
     */
    public class HttpRequest {
        String method;
        String url;
        String callbackName;
        Map<String, String> params;
        int requestId;
        /**
         * Starts empty and collects response lines, so an empty body reaches the callback as "".
         */
        String response = "";
        Object target;
        java.io.BufferedReader reader;

        public void start() {
            // The thread name carries the id, e.g. request 3 runs as "HttpConnection3"; exceptions
            // escaping the request are silently dropped.
            new Thread(("HttpConnection" + requestId)) {
                public void run() {
                    try {
                        if (method == "get")
                            doGet();
                        else
                            doPost();
                    } catch (Exception e) {
                    }
                }
            }.start();
        }

        private void deliverResult() {
            Logger.info("HttpUtil", "onResult:" + response);
            try {
                GameUtils.runOnGLThread(new Runnable() {
                    public void run() {
                        try {
                            // getDeclaredMethod only finds a method declared directly on the
                            // target's runtime class that takes one String, not an inherited one;
                            // lookup or invoke failures are only logged.
                            Method m = target.getClass().getDeclaredMethod(callbackName, String.class);
                            m.invoke(target, response);
                        } catch (Exception e) {
                            Logger.error("HttpUtil", "run onResult exception:" + e.toString());
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error("HttpUtil", "onResult exception:" + e.toString());
            }
            Logger.info("HttpUtil", "onResult over");
        }

        private void doGet() {
        }

        private void doPost() {
            try {
                Logger.info("HttpUtil", "startPost:" + url);
                URL u = new URL(url);
                java.net.HttpURLConnection con = (java.net.HttpURLConnection) u.openConnection();
                con.setRequestProperty("accept", "*/*");
                con.setRequestProperty("connection", "Keep-Alive");
                con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setUseCaches(false);
                // The body must be written and closed before getInputStream, which sends the
                // request and waits for the reply.
                java.io.PrintWriter printWriter = new java.io.PrintWriter(con.getOutputStream());
                Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                String paramStr = "";
                while (iter.hasNext()) {
                    Map.Entry<String, String> e = iter.next();
                    // Only values are URL-encoded and every pair ends in '&', e.g. {a:"x y"} gives
                    // "a=x+y&"; an empty map sends an empty body.
                    paramStr += e.getKey() + "=" + java.net.URLEncoder.encode(e.getValue(), "UTF-8") + "&";
                }

                printWriter.print(paramStr);
                printWriter.flush();
                printWriter.close();
                String line;
                reader = new java.io.BufferedReader(new java.io.InputStreamReader(con.getInputStream()));
                // readLine drops line breaks, so "ok\nyes" arrives as "okyes".
                while ((line = reader.readLine()) != null) {
                    response = response + line;
                }
                reader.close();
                // Reached only when the whole exchange succeeds; on any exception the callback is
                // never called.
                deliverResult();
            } catch (Exception e) {
                Logger.error("HttpUtil", "startPost exception:" + e.toString());
            }
        }
    }

    /**
     * Returns at once; params must be non-null, since doPost iterates its entries.
     */
    public void post(String url, Map<String, String> params, Object target, String callbackName) {
        HttpRequest request = new HttpRequest();
        request.requestId = s_requestCount;
        s_requestCount++;
        request.url = url;
        request.callbackName = callbackName;
        request.target = target;
        request.method = "post";
        request.params = params;
        request.start();
    }
}
