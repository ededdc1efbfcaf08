;; Starts a local Electric server on whichever Jetty version is on the classpath, checking that
;; version once through a cached delay. On Jetty 12, start-electric-server! wraps the Ring handler
;; with the Electric websocket middleware. On Jetty 9, it installs the websocket endpoint at "/"
;; from the configurator. Both paths add gzip and start Jetty without blocking.
(ns ^{:doc "Runtime adapter \u2014 detects Jetty 9 vs 12 on classpath, starts local Electric server accordingly.
   Uses dynamic require/resolve so the jar works with either Jetty version."} hyperfiddle.agent-server-adapter
  (:require [ring.adapter.jetty :as ring]
            [hyperfiddle.log :as log])
  (:import (org.eclipse.jetty.server.handler.gzip GzipHandler)))

(def logger (log/get-logger* "hyperfiddle.agent-server-adapter"))

(defn- detect-jetty-version []
  ;; Any version not starting with "12." counts as Jetty 9, so "11.0.x" also takes the Jetty 9
  ;; path.
  (if (.startsWith ^String org.eclipse.jetty.util.Jetty/VERSION "12.") :jetty12 :jetty9))

;; The delay runs the version check once, on first deref, and caches the result for later calls.
(def ^:private jetty-flavor
  (delay (detect-jetty-version)))

(defn jetty12?
  "True when Ring 1.11+ (Jetty 12) is on the classpath."
  []
  (= :jetty12 @jetty-flavor))

;; Gzip wraps whatever handler the server holds at call time, so it must run after that handler is
;; set; responses under 1024 bytes stay uncompressed.
(defn- add-gzip [server]
  (.setHandler server (doto (GzipHandler.)
                        (.setMinGzipSize 1024)
                        (.setHandler (.getHandler server)))))

(defn- start-jetty12!
  [entrypoint http-handler ws-opts]
  (require 'hyperfiddle.electric-ring-adapter3)
  (let [wrap-ws (resolve 'hyperfiddle.electric-ring-adapter3/wrap-electric-websocket)
        handler (wrap-ws http-handler entrypoint)]
    ;; With :join? false, run-jetty returns the server instead of blocking. The other ws-opts keys
    ;; pass through unchanged, but these two override them. As on Jetty 9, a missing port is 0, so
    ;; the OS picks a free port.
    (ring/run-jetty handler (merge {:port 0} ws-opts {:join? false
                                            :configurator add-gzip}))))

(defn- start-jetty9!
  [entrypoint http-handler ws-opts]
  (require 'hyperfiddle.electric-jetty9-ring-adapter3)
  (let [ws-install (resolve 'hyperfiddle.electric-jetty9-ring-adapter3/electric-jetty9-ws-install)]
    ;; Only the port reaches run-jetty here; a default of 0 lets the OS pick a free port.
    (ring/run-jetty http-handler
                    {:port (:port ws-opts 0)
                     :join? false
                     :configurator (fn [server]
                                     ;; The websocket install runs before add-gzip, so gzip wraps
                                     ;; the handler as it stands after the install.
                                     (ws-install server "/" entrypoint identity
                                                 (select-keys ws-opts [:ws-idle-timeout :ws-max-binary-size :ws-max-text-size]))
                                     (add-gzip server))})))

(defn start-electric-server!
  "Start a local Electric server, adapting to whichever Jetty version is on the classpath.
   Returns [jetty-server actual-port]."
  [entrypoint http-handler ws-opts]
  (log/info logger (print-str "Starting local Electric server with" (name @jetty-flavor)))
  ;; The port is read from the first connector, so with port 0 it gives the port actually bound.
  (let [server (case @jetty-flavor
                 :jetty12 (start-jetty12! entrypoint http-handler ws-opts)
                 :jetty9  (start-jetty9! entrypoint http-handler ws-opts))
        port   (.getLocalPort (first (.getConnectors server)))]
    [server port]))
