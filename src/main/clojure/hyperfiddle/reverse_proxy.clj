;; Routes Ring requests whose Host header names a configured target to a service on localhost at
;; that target's port, and passes all other requests to the next handler. Plain HTTP goes through
;; ring-request->http-request, a blocking send on the shared HttpClient, and
;; http-response->ring-response, with any exception turned into a 502. WebSocket upgrades instead
;; get a Ring listener from ws-bridge-listener, which opens an upstream JDK WebSocket when the
;; browser side opens and then relays messages and closes in both directions. Per-connection state
;; (the two sockets, a readiness future and a text buffer) lives in that listener's closure.
(ns ^{:doc "Host-based reverse proxy middleware.

   Routes incoming requests to internal services based on the Host header.
   Handles both HTTP and WebSocket connections transparently, using
   java.net.http (JDK 11+) for both \u2014 no extra dependencies needed.

   Usage:
     (reverse-proxy/wrap-reverse-proxy handler
       {\"app.example\" {:port 8081}})

   This must be the outermost middleware (before wrap-params) so it intercepts
   requests before any other processing."}
  hyperfiddle.reverse-proxy
  (:require [hyperfiddle.log :as log]
            [ring.websocket :as ws])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest
                          HttpRequest$BodyPublishers HttpResponse$BodyHandlers
                          WebSocket WebSocket$Listener)
           (java.time Duration)
           (java.nio ByteBuffer)
           (java.util.concurrent CompletableFuture)))

(def logger (log/get-logger* "hyperfiddle.reverse-proxy"))

;; ---------------------------------------------------------------------------
;; Shared HttpClient — reused across all proxy requests
;; ---------------------------------------------------------------------------

(defonce ^:private http-client
  ;; The delay builds the client on first deref, so one client serves both HTTP and WebSocket
  ;; proxying. With redirects set to NEVER, upstream 3xx responses go back to the browser as they
  ;; are instead of being followed by the proxy.
  (delay (-> (HttpClient/newBuilder)
           (.connectTimeout (Duration/ofSeconds 10))
           (.followRedirects java.net.http.HttpClient$Redirect/NEVER)
           (.build))))

;; ---------------------------------------------------------------------------
;; HTTP reverse proxy — pure JDK, no extra deps
;; ---------------------------------------------------------------------------

(def ^:private hop-by-hop-headers
  "HTTP headers that are connection-specific and must not be forwarded."
  #{"connection" "keep-alive" "transfer-encoding" "te" "trailers"
    "upgrade" "proxy-authorization" "proxy-authenticate"})

(defn- ring-request->http-request
  "Convert a Ring request to a JDK HttpRequest targeting the given port."
  [ring-req port]
  (let [scheme     "http"
        host       "localhost"
        uri        (str scheme "://" host ":" port
                     (:uri ring-req)
                     (when-let [qs (:query-string ring-req)]
                       (str "?" qs)))
        method     (.toUpperCase (name (:request-method ring-req)))
        body       (when-let [body (:body ring-req)]
                     ;; readAllBytes drains the Ring body stream, so the body cannot be read again
                     ;; afterwards. An empty body becomes nil, which selects the noBody publisher
                     ;; below.
                     (let [bytes (.readAllBytes body)]
                       (when (pos? (alength bytes)) bytes)))
        builder    (doto (HttpRequest/newBuilder (URI/create uri))
                     ;; If the 60-second timeout is exceeded, .send throws, and proxy-http-request
                     ;; turns that into a 502.
                     (.timeout (Duration/ofSeconds 60))
                     (.method method
                       (if body
                         (HttpRequest$BodyPublishers/ofByteArray body)
                         (HttpRequest$BodyPublishers/noBody))))]
    ;; Forward headers except hop-by-hop ones and those the JDK client sets itself (Host,
    ;; Content-Length, Expect); the original Host is passed on as x-forwarded-host.
    (doseq [[k v] (:headers ring-req)]
      (when (and (not (hop-by-hop-headers k))
              (not (#{"host" "content-length" "expect"} k)))
        (.header builder k v)))
    ;; The browser-facing Host is replaced by the localhost target URI, so the original value is
    ;; carried here, or an empty string when the request had none.
    (.header builder "x-forwarded-host" (get-in ring-req [:headers "host"] ""))
    ;; Falls back to https when the Ring request carries no :scheme.
    (.header builder "x-forwarded-proto" (name (or (:scheme ring-req) :https)))
    (.build builder)))

(defn- http-response->ring-response
  "Convert a JDK HttpResponse to a Ring response map."
  [^java.net.http.HttpResponse response]
  (let [status  (.statusCode response)
        headers (into {}
                  (comp
                    ;; Header names from the JDK may be mixed case, so they are lower-cased both
                    ;; for the hop-by-hop check and as Ring keys.
                    (remove (fn [[k _]] (hop-by-hop-headers (.toLowerCase ^String k))))
                    ;; Repeated headers are joined into one value; for example, values ["a" "b"]
                    ;; become "a, b".
                    (map (fn [[k vs]] [(.toLowerCase ^String k) (clojure.string/join ", " vs)])))
                  (.map (.headers response)))
        body    (.body response)]
    {:status  status
     :headers headers
     :body    (java.io.ByteArrayInputStream. ^bytes body)}))

(defn- proxy-http-request
  "Forward an HTTP request to localhost:port and return the Ring response."
  [ring-req port]
  (try
    (let [http-req (ring-request->http-request ring-req port)
          client   @http-client
          handler  (HttpResponse$BodyHandlers/ofByteArray)
          response (.send client http-req handler)]
      (http-response->ring-response response))
    ;; Any failure, whether building the request, connecting or timing out, becomes a plain-text
    ;; 502 rather than propagating to the server.
    (catch Exception e
      (log/error logger (fn [] (print-str "Reverse proxy HTTP error" {:port port})) e)
      {:status 502
       :headers {"content-type" "text/plain"}
       :body "Bad Gateway"})))

;; ---------------------------------------------------------------------------
;; WebSocket reverse proxy — bridges Ring WS with JDK WebSocket
;; ---------------------------------------------------------------------------

(defn- ws-bridge-listener
  "Create a Ring WebSocket listener that bridges to an upstream JDK WebSocket.

   - When the browser sends a message, forward it to upstream.
   - When upstream sends a message, forward it to the browser.
   - When either side closes, close the other."
  [port uri]
  ;; A new listener is created for each upgrade, so these atoms, the future and the buffer belong
  ;; to exactly one browser connection.
  (let [upstream-ws    (atom nil)
        browser-ws     (atom nil)
        ;; Completed once the upstream WebSocket is connected, so that
        ;; browser→upstream messages that arrive before the upstream opens
        ;; wait for it instead of being dropped.
        upstream-ready ^CompletableFuture (CompletableFuture.)
        ;; StringBuilder for accumulating multi-fragment text messages from the
        ;; upstream WebSocket.  JDK WebSocket Listener fires onText with
        ;; last=false for partial frames; we must accumulate until last=true.
        upstream-text-buf (StringBuilder.)
        ;; The same for multi-fragment binary messages, which onBinary delivers with last=false
        ;; until the final fragment.
        upstream-binary-buf (java.io.ByteArrayOutputStream.)]
    {:on-open
     (fn [socket]
       (reset! browser-ws socket)
       ;; uri already carries the query string, because wrap-reverse-proxy appends it before
       ;; calling this function.
       (let [ws-uri (URI/create (str "ws://localhost:" port uri))]
         (try
           ;; buildAsync is not awaited; the catch sees exceptions thrown synchronously, whenComplete
           ;; a connect that fails later, and from there on the reified listener drives the upstream
           ;; side.
           (-> (.buildAsync (.newWebSocketBuilder ^HttpClient @http-client)
             ws-uri
             (reify WebSocket$Listener
               (onOpen [_ ws0]
                 (reset! upstream-ws ws0)
                 ;; The browser may have closed while the upstream was opening; its on-close found
                 ;; no upstream to close, so close it here.
                 (when-not (ws/open? socket) (.sendClose ws0 WebSocket/NORMAL_CLOSURE ""))
                 ;; Completing this future releases any on-message calls blocked waiting for the
                 ;; upstream.
                 (.complete upstream-ready true)
                 (log/debug logger (fn [] (print-str "Reverse proxy upstream WS connected" {:port port})))
                 ;; Pull the first message; subsequent pulls are re-issued at end of each callback.
                 (.request ws0 1))

               (onText [_ ws0 data last?]
                 ;; Fragments accumulate until the last one; for example, "ab" with last?=false
                 ;; followed by "c" with last?=true sends "abc" once and then clears the buffer.
                 (.append upstream-text-buf ^CharSequence data)
                 (when last?
                   (let [text (str upstream-text-buf)]
                     (.setLength upstream-text-buf 0)
                     (when-some [bws @browser-ws]
                       (when (ws/open? bws)
                         (try (ws/send bws text)
                              (catch Exception e
                                (log/warn logger (fn [] (print-str "Reverse proxy upstream→browser text forward failed:" (.getMessage e))))))))))
                 ;; The JDK WebSocket delivers nothing further until more messages are requested,
                 ;; so every callback requests exactly one more.
                 (.request ws0 1)
                 nil)

               (onBinary [_ ws0 data last?]
                 ;; Fragments accumulate until the last one, and the whole message is then sent to
                 ;; the browser once.
                 (let [b (byte-array (.remaining ^ByteBuffer data))]
                   (.get ^ByteBuffer data b)
                   (.write upstream-binary-buf b))
                 (when last?
                   (let [bytes (.toByteArray upstream-binary-buf)]
                     (.reset upstream-binary-buf)
                     (when-some [bws @browser-ws]
                       (when (ws/open? bws)
                         (try (ws/send bws (ByteBuffer/wrap bytes))
                              (catch Exception e
                                (log/warn logger (fn [] (print-str "Reverse proxy upstream→browser binary forward failed:" (.getMessage e))))))))))
                 (.request ws0 1)
                 nil)

               (onClose [_ _ws0 status-code reason]
                 (log/debug logger (fn [] (print-str "Reverse proxy upstream WS closed" {:status status-code :reason reason})))
                 ;; Close the browser side.
                 (when-some [bws @browser-ws]
                   (when (ws/open? bws)
                     ;; Passes the upstream close code on to the browser, with a nil reason
                     ;; replaced by an empty string.
                     (try (ws/close bws status-code (or reason ""))
                          (catch Exception _ nil))))
                 nil)

               (onError [_ _ws0 err]
                 (log/warn logger "Reverse proxy upstream WS error" err)
                 (when-some [bws @browser-ws]
                   (when (ws/open? bws)
                     ;; 1011 is the standard WebSocket close code for an unexpected server-side
                     ;; condition.
                     (try (ws/close bws 1011 "Upstream error")
                          (catch Exception _ nil)))))))
               (.whenComplete (reify java.util.function.BiConsumer
                                (accept [_ _ e]
                                  (when e
                                    ;; Completed with false, so waiting on-message calls forward nothing.
                                    (.complete upstream-ready false)
                                    (log/error logger (fn [] (print-str "Failed to connect to upstream WS" {:port port :uri uri})) e)
                                    (ws/close socket 1011 "Failed to connect to upstream"))))))
           (catch Exception e
             (log/error logger (fn [] (print-str "Failed to connect to upstream WS" {:port port :uri uri})) e)
             (ws/close socket 1011 "Failed to connect to upstream")))))

     :on-message
     (fn [_socket message]
       ;; Wait for the upstream to be ready before forwarding (handles the race
       ;; where the browser sends an early message before buildAsync's
       ;; CompletableFuture has resolved).
       (when @upstream-ready
         (when-some [uws @upstream-ws]
           (when-not (.isOutputClosed ^WebSocket uws)
             (try
               (if (string? message)
                 ;; join waits for each send to finish, so browser messages reach the upstream one
                 ;; at a time and in order.
                 (.join (.sendText ^WebSocket uws ^CharSequence message true))
                 (.join (.sendBinary ^WebSocket uws ^ByteBuffer message true)))
               (catch Exception e
                 (log/warn logger (fn [] (print-str "Reverse proxy browser→upstream forward failed:" (.getMessage e))))))))))

     :on-close
     (fn [_socket status-code reason]
       (log/debug logger (fn [] (print-str "Reverse proxy browser WS closed" {:status status-code :reason reason})))
       ;; Close the upstream side.
       (when-some [uws @upstream-ws]
         (when-not (.isOutputClosed ^WebSocket uws)
           ;; The Ring status code is coerced to int to match sendClose's parameter type.
           (try (.sendClose ^WebSocket uws (int status-code) (or reason ""))
                (catch Exception _ nil)))))

     :on-error
     (fn [_socket err]
       (log/warn logger "Reverse proxy browser WS error" err)
       (when-some [uws @upstream-ws]
         (when-not (.isOutputClosed ^WebSocket uws)
           (try (.sendClose ^WebSocket uws 1011 "Browser error")
                (catch Exception _ nil)))))}))

;; ---------------------------------------------------------------------------
;; Middleware
;; ---------------------------------------------------------------------------

(defn wrap-reverse-proxy
  "Ring middleware that routes requests to internal services based on Host header.

   `targets` is a map of hostname → {:port int}. When the Host header matches
   a target, the request is proxied to localhost:port. Both HTTP and WebSocket
   connections are handled.

   Must be outermost middleware (before wrap-params) to intercept before
   any Ring processing. Example:

     (wrap-reverse-proxy handler
       {\"app.example\" {:port 8081}})

   The Host header is matched after stripping the port suffix."
  [next-handler targets]
  (fn [ring-req]
    (let [host-header (get-in ring-req [:headers "host"] "")
          ;; Strip :port suffix for matching
          host-no-port (first (clojure.string/split host-header #":"))]
      (if-let [target (get targets host-no-port)]
        (let [{:keys [port]} target]
          (if (ws/upgrade-request? ring-req)
            (do
              (log/info logger (fn [] (print-str "Reverse proxy WS upgrade" {:host host-no-port :port port :uri (:uri ring-req)})))
              {::ws/listener (ws-bridge-listener port
                               (str (:uri ring-req)
                                 (when-let [qs (:query-string ring-req)]
                                   (str "?" qs))))})
            (proxy-http-request ring-req port)))
        ;; Hosts without a configured target reach the wrapped handler untouched.
        (next-handler ring-req)))))
