;; Stand-in for the Electric framework's Jetty 9 websocket adapter (not served by Maven Central or
;; Debian). electric-jetty9-ws-install puts a Jetty 9 WebSocketHandler in front of the server's
;; handler: an upgrade request under `path` becomes a Ring request, `(entrypoint (ring-req-fn req))`
;; returns a Ring websocket listener map ({:on-open :on-message :on-close :on-error}), and the
;; listener is driven by the Jetty session, handed to it as a ring.websocket/Socket.
(ns hyperfiddle.electric-jetty9-ring-adapter3
  (:require [clojure.string :as str]
            [ring.websocket :as ws])
  (:import (java.nio ByteBuffer)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.server.handler ContextHandler)
           (org.eclipse.jetty.websocket.api Session WebSocketListener)
           (org.eclipse.jetty.websocket.server WebSocketHandler)
           (org.eclipse.jetty.websocket.servlet ServletUpgradeRequest WebSocketCreator WebSocketServletFactory)))

(defn- ring-request [^ServletUpgradeRequest req]
  {:request-method :get
   :uri (.getRequestPath req)
   :query-string (.getQueryString req)
   :scheme (if (.isSecure req) :wss :ws)
   :headers (into {} (map (fn [[k vs]] [(str/lower-case k) (str/join ", " vs)])) (.getHeaders req))})

(defn- jetty-socket [^Session session]
  (reify ws/Socket
    (-open? [_] (.isOpen session))
    (-send [_ message]
      (if (string? message)
        (.sendString (.getRemote session) ^String message)
        (.sendBytes (.getRemote session) ^ByteBuffer message)))
    (-close [_ code reason] (.close session (int code) ^String reason))))

(defn- jetty-listener [{:keys [on-open on-message on-close on-error]}]
  (let [socket (volatile! nil)]
    (reify WebSocketListener
      (onWebSocketConnect [_ session]
        (vreset! socket (jetty-socket session))
        (when on-open (on-open @socket)))
      (onWebSocketText [_ text] (when on-message (on-message @socket text)))
      (onWebSocketBinary [_ payload offset len]
        (when on-message (on-message @socket (ByteBuffer/wrap payload offset len))))
      (onWebSocketClose [_ code reason] (when on-close (on-close @socket code reason)))
      (onWebSocketError [_ err] (when on-error (on-error @socket err))))))

(defn electric-jetty9-ws-install
  [^Server server path entrypoint ring-req-fn {:keys [ws-idle-timeout ws-max-binary-size ws-max-text-size]}]
  (let [ws-handler (proxy [WebSocketHandler] []
                     (configure [^WebSocketServletFactory factory]
                       (let [policy (.getPolicy factory)]
                         (some->> ws-idle-timeout long (.setIdleTimeout policy))
                         (some->> ws-max-binary-size int (.setMaxBinaryMessageSize policy))
                         (some->> ws-max-text-size int (.setMaxTextMessageSize policy)))
                       (.setCreator factory
                         (reify WebSocketCreator
                           (createWebSocket [_ req _resp]
                             (let [request (ring-request req)]
                               (when (str/starts-with? (:uri request) path)
                                 (jetty-listener (entrypoint (ring-req-fn request))))))))))]
    (.setHandler ws-handler (.getHandler server))
    ;; the websocket factory reads the servlet context a ContextHandler provides
    (.setHandler server (doto (ContextHandler. "/") (.setHandler ws-handler)))))
