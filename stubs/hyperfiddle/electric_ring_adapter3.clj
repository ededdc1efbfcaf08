;; Stand-in for the Electric framework's Ring websocket adapter (Ring 1.11+/Jetty 12 path; not
;; served by Maven Central or Debian): upgrade requests are answered with the listener that
;; `(entrypoint ring-request)` returns, other requests go to the next handler.
(ns hyperfiddle.electric-ring-adapter3
  (:require [ring.websocket :as ws]))

(defn wrap-electric-websocket [next-handler entrypoint]
  (fn [request]
    (if (ws/upgrade-request? request)
      {::ws/listener (entrypoint request)}
      (next-handler request))))
