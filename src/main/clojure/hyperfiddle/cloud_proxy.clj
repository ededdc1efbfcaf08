;; Browser-session metadata kept by the cloud proxy agent: when a browser session connects its id
;; is registered with the time it connected (epoch milliseconds), and HFQL sitemaps read it back.
(ns hyperfiddle.cloud-proxy
  (:import (java.util.concurrent ConcurrentHashMap)))

(defonce ^:private ^ConcurrentHashMap browser-metadata (ConcurrentHashMap.))

(defn register-browser!
  "Records a connecting browser session; returns its metadata."
  [session-id]
  (let [meta {:connected-at (System/currentTimeMillis)}]
    (.put browser-metadata session-id meta)
    meta))

(defn unregister-browser! [session-id] (.remove browser-metadata session-id))

(defn get-browser-metadata
  "Metadata of a registered browser session ({:connected-at epoch-ms}), or nil."
  [session-id]
  (.get browser-metadata session-id))
