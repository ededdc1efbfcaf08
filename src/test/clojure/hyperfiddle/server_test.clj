;; Starts real servers on ephemeral ports through the agent server adapter and drives them with
;; java.net.http clients: HTTP GETs and POSTs, WebSocket text and binary round trips, and close
;; codes. An echo listener answers every WebSocket message. A front server wrapped in
;; wrap-reverse-proxy forwards requests by Host to a backend. Each test stops the servers it starts
;; in a finally.
(ns hyperfiddle.server-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.agent-server-adapter :as adapter]
            [hyperfiddle.reverse-proxy :refer [wrap-reverse-proxy]]
            [ring.websocket :as ws])
  (:import (java.net URI ServerSocket)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers WebSocket$Listener)
           (java.util.concurrent TimeUnit)))

;; One client is shared by every request in these tests.
(def client (HttpClient/newHttpClient))

(defn- GET [url]
  ;; Gives [status body] with the body read as a string.
  (let [r (.send client (.build (HttpRequest/newBuilder (URI/create url))) (HttpResponse$BodyHandlers/ofString))]
    [(.statusCode r) (.body r)]))

(defn- echo-listener [_request]
  {:on-message (fn [socket message] (ws/send socket (if (string? message) (str "echo:" message) message)))})

(defn- ws-round-trip [url text]
  ;; The promise receives the first text message. .request 1 asks the JDK socket for the next one.
  (let [reply (promise)
        socket (.join (.buildAsync (.newWebSocketBuilder client) (URI/create url)
                        (reify WebSocket$Listener
                          (onText [_ ws data _last?] (deliver reply (str data)) (.request ws 1) nil))))]
    (.join (.sendText socket text true))
    ;; Waits at most 5 seconds and gives :timeout rather than blocking.
    (deref reply 5000 :timeout)))

(defn- ws-binary-round-trip "The bytes sent back for `bytes`, joined from their fragments." [url ^bytes bytes]
  (let [reply (promise), out (java.io.ByteArrayOutputStream.)
        socket (.join (.buildAsync (.newWebSocketBuilder client) (URI/create url)
                        (reify WebSocket$Listener
                          (onBinary [_ ws data last?]
                            ;; Each fragment's remaining bytes are copied into out. last? marks the
                            ;; final fragment, when the whole message is delivered.
                            (let [b (byte-array (.remaining data))] (.get data b) (.write out b))
                            (when last? (deliver reply (.toByteArray out)))
                            (.request ws 1) nil))))]
    (.join (.sendBinary socket (java.nio.ByteBuffer/wrap bytes) true))
    ;; An empty array on timeout makes the Arrays/equals check fail instead of throwing.
    (deref reply 5000 (byte-array 0))))

(defn- ws-close-code "The close code the server answers a connection to `url` with." [url]
  (let [code (promise)]
    (.join (.buildAsync (.newWebSocketBuilder client) (URI/create url)
             ;; Delivers the status code the server closes the socket with.
             (reify WebSocket$Listener (onClose [_ _ status _] (deliver code status) nil))))
    (deref code 5000 :timeout)))

;; Binds port 0 to get a free port, then closes the socket, so nothing listens there.
(defn- free-port [] (with-open [s (ServerSocket. 0)] (.getLocalPort s)))

(deftest electric-server-serves-http-and-websocket-then-stops
  ;; Port 0 asks for an ephemeral port, and the adapter returns [server port].
  (let [[server port] (adapter/start-electric-server! echo-listener
                        (fn [req] {:status 200 :body (str "hello " (:uri req))}) {:port 0})]
    (try
      (is (pos? port))
      (is (= [200 "hello /x"] (GET (str "http://localhost:" port "/x"))))
      (is (= "echo:hi" (ws-round-trip (str "ws://localhost:" port "/") "hi")))
      (finally (.stop server)))
    ;; Once the server is stopped, connecting fails with an IOException.
    (is (thrown? java.io.IOException (GET (str "http://localhost:" port "/x"))))))

(deftest reverse-proxy-forwards-by-host
  (let [[backend backend-port] (adapter/start-electric-server! echo-listener
                                 ;; The backend echoes uri and query string and reflects
                                 ;; x-forwarded-host in a header, so the test can see what the
                                 ;; proxy forwarded.
                                 (fn [req] {:status 201 :headers {"x-seen-host" (get-in req [:headers "x-forwarded-host"])}
                                            :body (str "backend " (:uri req) "?" (:query-string req))})
                                 {:ws-max-binary-size 200000})
        proxy-handler (wrap-reverse-proxy (fn [_] {:status 200 :body "local"}) {"localhost" {:port backend-port}})
        [front port] (adapter/start-electric-server! #(::ws/listener (proxy-handler %)) proxy-handler {:ws-max-binary-size 200000})]
    (try
      (let [r (.send client (.build (HttpRequest/newBuilder (URI/create (str "http://localhost:" port "/p?q=1"))))
                     (HttpResponse$BodyHandlers/ofString))]
        (is (= [201 "backend /p?q=1"] [(.statusCode r) (.body r)]))
        ;; The proxy sets x-forwarded-host to the host and port the client addressed.
        (is (= (str "localhost:" port) (.orElse (.firstValue (.headers r) "x-seen-host") nil))))
      (let [r (.send client (.build (.POST (HttpRequest/newBuilder (URI/create (str "http://localhost:" port "/post")))
                                           (HttpRequest$BodyPublishers/ofString "body")))
                     (HttpResponse$BodyHandlers/ofString))]
        ;; The nil query string prints as nothing after "?".
        (is (= [201 "backend /post?"] [(.statusCode r) (.body r)]) "a request with a body"))
      (is (= [200 "local"] (GET (str "http://127.0.0.1:" port "/p"))) "an unknown host reaches the wrapped handler")
      (is (= "echo:through" (ws-round-trip (str "ws://localhost:" port "/ws") "through")))
      ;; 150000 bytes whose values wrap through the byte range.
      (let [bytes (byte-array (map unchecked-byte (range 150000)))]
        (is (java.util.Arrays/equals bytes ^bytes (ws-binary-round-trip (str "ws://localhost:" port "/ws") bytes)) "a binary message that arrives in fragments"))
      (finally (.stop front) (.stop backend)))))

(deftest reverse-proxy-answers-502-when-the-backend-is-down
  ;; Nothing listens on the backend's port.
  (let [handler (wrap-reverse-proxy identity {"app.test" {:port (free-port)}})
        r (handler {:headers {"host" "app.test:443"} :uri "/" :request-method :get})]
    (is (= [502 "Bad Gateway"] [(:status r) (:body r)])))
  (let [proxy-handler (wrap-reverse-proxy identity {"localhost" {:port (free-port)}})
        [front port] (adapter/start-electric-server! #(::ws/listener (proxy-handler %)) proxy-handler {})]
    ;; 1011 is the WebSocket close code for an unexpected server condition.
    (try (is (= 1011 (ws-close-code (str "ws://localhost:" port "/ws"))) "a websocket is closed")
         (finally (.stop front)))))
