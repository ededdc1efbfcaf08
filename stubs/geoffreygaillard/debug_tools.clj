;; Stand-in for geoffreygaillard.debug-tools (a debugging helper not served by Maven Central or
;; Debian): errors are reported to the namespace's SLF4J logger at DEBUG. Only the members this
;; project calls.
(ns geoffreygaillard.debug-tools
  (:import (org.slf4j LoggerFactory)))

(defn debug! "Reports err, thrown in function fn-sym of namespace ns-sym." [ns-sym fn-sym err]
  (.debug (LoggerFactory/getLogger (str ns-sym)) (str "Exception in " fn-sym) ^Throwable err))

(defmacro debug-exceptions "Runs body, reporting (debug!) and rethrowing what it throws." [fn-sym & body]
  `(try ~@body
        (catch Throwable err#
          (debug! '~(ns-name *ns*) ~fn-sym err#)
          (throw err#))))
