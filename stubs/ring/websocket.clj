;; Stand-in for ring.websocket (Ring 1.11+; Debian's Ring 1.8.2 has none): the members this project
;; calls. A handler answers an upgrade request with {:ring.websocket/listener {:on-open ...}}; the
;; Jetty 9 host in hyperfiddle.electric-jetty9-ring-adapter3 hands the listener a Socket.
(ns ring.websocket
  (:refer-clojure :exclude [send]))

(defprotocol Socket
  (-open? [socket])
  (-send [socket message])
  (-close [socket code reason]))

(defn open? [socket] (boolean (-open? socket)))
(defn send "Sends a String as a text message, a ByteBuffer as a binary one." [socket message] (-send socket message))
(defn close ([socket] (close socket 1000 "")) ([socket code reason] (-close socket code reason)))

(defn upgrade-request?
  "True when the Ring request asks to switch to the websocket protocol."
  [request]
  (let [{:strs [upgrade connection]} (:headers request)]
    (boolean (and upgrade connection
                  (re-find #"(?i)\bwebsocket\b" upgrade)
                  (re-find #"(?i)\bupgrade\b" connection)))))
