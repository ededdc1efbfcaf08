;; Exposes the browser sessions held in the dynamic `*reactors*` map to HFQL queries. Each session
;; id and its socket become a BrowserSession record, with connection state taken from the socket
;; and connect time from cloud-proxy metadata. The sitemap declares three queries, and
;; `-hfql-resolve` methods route each symbol to its function. While `*reactors*` is nil, the list
;; and lookup give nil and the count gives 0.
(ns ^{:doc "HFQL sitemap for cloud proxy agent — lists active browser sessions."} hyperfiddle.nav-cloud-sessions
  (:require [hyperfiddle.cloud-proxy :as cloud-proxy]
            [hyperfiddle.hfql2 :as hfql :refer [hfql]]
            [hyperfiddle.hfql2.protocols :refer [Identifiable Suggestable -hfql-resolve]])
  (:import (java.util Date)
           (java.util.concurrent ConcurrentHashMap)))

(defonce ^:dynamic *reactors* nil)

(defrecord BrowserSession [session-id connected? connected-at])

(defn active-sessions
  "List all active browser sessions on this agent."
  []
  (when *reactors*
    (vec (for [[bsid ws] *reactors*
               :let [meta (cloud-proxy/get-browser-metadata bsid)]]
           (->BrowserSession bsid
             ;; a socket whose state can't be read counts as disconnected
             (try (not (.isOutputClosed ^java.net.http.WebSocket ws))
                  (catch Exception _ false))
             ;; A missing `:connected-at` leaves the field nil rather than constructing a Date.
             (some-> (:connected-at meta) (Date.)))))))

(defn session-count
  "Number of active browser sessions."
  []
  (if *reactors*
    ;; Counts every map entry, including sockets whose output is already closed.
    (.size ^ConcurrentHashMap *reactors*)
    0))

(defn find-session
  "Look up a single browser session by ID."
  [session-id]
  ;; The `and` returns nil when `*reactors*` is nil, so `.get` is never called on nil.
  (when-let [ws (and *reactors* (.get ^ConcurrentHashMap *reactors* session-id))]
    (let [meta (cloud-proxy/get-browser-metadata session-id)]
      (->BrowserSession session-id
        (try (not (.isOutputClosed ^java.net.http.WebSocket ws))
             (catch Exception _ false))
        (some-> (:connected-at meta) (Date.))))))

(extend-type BrowserSession
  Identifiable
  ;; Returns a call form, which the `find-session` resolver below can evaluate again.
  (-identify [s] `(find-session ~(:session-id s)))

  Suggestable
  (-suggest [_]
    (hfql [:session-id :connected? :connected-at])))

(def sitemap
  {`active-sessions
   (hfql {(active-sessions)
          {* ^{::hfql/select `find-session}
           [:session-id :connected? :connected-at]}})
   `session-count
   (hfql {(session-count) []})
   `find-session
   (hfql [:session-id :connected? :connected-at])})

(defmethod hyperfiddle.hfql2.protocols/-hfql-resolve `active-sessions [_] (active-sessions))
(defmethod hyperfiddle.hfql2.protocols/-hfql-resolve `session-count [_] (session-count))
;; Destructures that call form, passing its single argument as the session id.
(defmethod hyperfiddle.hfql2.protocols/-hfql-resolve `find-session
  [[_ sid]] (find-session sid))
