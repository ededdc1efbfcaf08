;; Wraps platform loggers behind one API: get-logger returns an SLF4J Logger on the JVM or a
;; goog.log Logger in ClojureScript, and the level functions take that logger plus a message string
;; or zero-argument function. On the JVM each level function checks that its level is enabled
;; before calling coerce-msg, so a message function runs only when its record would be emitted.
;; set-level validates a keyword against valid-levels, then maps it to a logback Level by
;; reflection or to a goog.log Level. install-console-handler! attaches one formatting handler to
;; the goog.log root logger, guarded by a closed-over flag.
(ns hyperfiddle.log
  "Thin facade over SLF4J (JVM) and goog.log (CLJS).
  See electric/docs/_design/hyperfiddle-agent-aot.md."
  #?(:clj (:import (org.slf4j Logger LoggerFactory)))
  #?(:cljs (:require [goog.log] [goog.debug.TextFormatter])))

#?(:clj
   (defn get-logger*
     "Returns the platform Logger for `name` (string). Internal — prefer the
  `get-logger` macro at call sites."
     [^String name] (LoggerFactory/getLogger name))
   :cljs
   (defn get-logger*
     "Returns the platform Logger for `name` (string). Internal — prefer the
  `get-logger` macro at call sites."
     [name] (js/goog.log.getLogger name)))

(defmacro get-logger
  "Returns the platform Logger.
     Zero-arg form resolves the current namespace name at compile time —
     `(def logger (log/get-logger))` is the idiomatic call site.
     One-arg form takes an explicit string name."
  ([name]
   `(hyperfiddle.log/get-logger* ~name))
  ;; In a ClojureScript compile &env carries :ns :name, so the analyzer's namespace is used; in a
  ;; JVM compile &env has no :ns, so *ns* at expansion time is used, and str turns either into the
  ;; literal name baked into the expansion.
  ([]
   `(hyperfiddle.log/get-logger* ~(str (or (some-> &env :ns :name) *ns*)))))

;; Strings pass through unchanged; anything else is called with no arguments, so a value that is
;; neither a string nor callable throws here.
(defn- ^String coerce-msg [msg-or-fn]
  (if (string? msg-or-fn) msg-or-fn (msg-or-fn)))

(defn trace
  ([logger msg-or-fn] (trace logger msg-or-fn nil))
  ([logger msg-or-fn ex]
   #?(:clj (when (.isTraceEnabled ^Logger logger)
             (let [msg (coerce-msg msg-or-fn)]
               ;; A nil or false ex picks the one-argument overload, so no throwable is passed to
               ;; SLF4J.
               (if ex (.trace ^Logger logger msg ex)
                      (.trace ^Logger logger msg))))
      :cljs nil ;; logger is a goog.log.Logger
      )))

(defn debug
  ([logger msg-or-fn] (debug logger msg-or-fn nil))
  ([logger msg-or-fn ex]
   #?(:clj (when (.isDebugEnabled ^Logger logger)
             (let [msg (coerce-msg msg-or-fn)]
               (if ex (.debug ^Logger logger msg ex)
                      (.debug ^Logger logger msg))))
      :cljs nil)))

(defn info
  ([logger msg-or-fn] (info logger msg-or-fn nil))
  ([logger msg-or-fn ex]
   #?(:clj (when (.isInfoEnabled ^Logger logger)
             (let [msg (coerce-msg msg-or-fn)]
               (if ex (.info ^Logger logger msg ex)
                      (.info ^Logger logger msg))))
      :cljs nil)))

(defn warn
  ([logger msg-or-fn] (warn logger msg-or-fn nil))
  ([logger msg-or-fn ex]
   #?(:clj (when (.isWarnEnabled ^Logger logger)
             (let [msg (coerce-msg msg-or-fn)]
               (if ex (.warn ^Logger logger msg ex)
                      (.warn ^Logger logger msg))))
      :cljs nil)))

(defn error
  ([logger msg-or-fn] (error logger msg-or-fn nil))
  ([logger msg-or-fn ex]
   #?(:clj (when (.isErrorEnabled ^Logger logger)
             (let [msg (coerce-msg msg-or-fn)]
               (if ex (.error ^Logger logger msg ex)
                      (.error ^Logger logger msg))))
      :cljs nil)))

#?(:cljs
   ;; The atom sits in a let around the defn, so only this function sees it and every call shares
   ;; it; setting it before building the handler makes later calls return nil without adding a
   ;; second handler.
   (let [installed? (atom false)]
     (defn install-console-handler!
       "CLJS only. Installs a goog.log root handler that mirrors `goog.debug.Console`:
  formats records via `goog.debug.TextFormatter` and routes them by level to
  `console.error/warn/log/debug` (CONFIG and above → `console.log`, matching
  goog's mapping that avoids `console.info`'s cross-browser visibility quirks).
  Differs from goog.debug.Console only in passing the exception as a 2nd arg
  *only when present*, sidestepping the trailing `<empty string>` token in
  browser devtools. Idempotent. JVM no-op."
       []
       (when-not @installed?
         (reset! installed? true)
         ;; The js* template splices fmt in at ~{}; for example an INFO record sits at or above
         ;; CONFIG but below WARNING, so it is printed with console.log, with the exception as a
         ;; second argument only when the record has one.
         (let [fmt (goog.debug.TextFormatter. "electric-log")
               log*                                                          (js* "function (record) {
           var text = ~{}.formatRecord(record);
           var ex = record.getException();
           var level = record.getLevel();
           var L = goog.log.Level;
           if      (level.value >= L.SHOUT.value)   { ex ? console.error(text, ex) : console.error(text); }
           else if (level.value >= L.WARNING.value) { ex ? console.warn(text,  ex) : console.warn(text);  }
           else if (level.value >= L.CONFIG.value)  { ex ? console.log(text,   ex) : console.log(text);   }
           else                                      { ex ? console.debug(text, ex) : console.debug(text); }
         }" fmt)]
           ;; goog.log.getLogger with an empty name returns the root logger, so the handler
           ;; receives records that propagate up from named goog.log loggers.
           (.addHandler (goog.log.getLogger "") log*)))))

   :clj
   (defn install-console-handler!
     "CLJS only. Installs a goog.log root handler that mirrors `goog.debug.Console`:
  formats records via `goog.debug.TextFormatter` and routes them by level to
  `console.error/warn/log/debug` (CONFIG and above → `console.log`, matching
  goog's mapping that avoids `console.info`'s cross-browser visibility quirks).
  Differs from goog.debug.Console only in passing the exception as a 2nd arg
  *only when present*, sidestepping the trailing `<empty string>` token in
  browser devtools. Idempotent. JVM no-op."
     []
     nil))

;; The same set acts as the membership predicate set-level checks before any platform work.
(def ^:private valid-levels #{:trace :debug :info :warn :error :off :all})

(defn set-level
  "Sets the minimum log level on `logger`. `level` ∈ #{:trace :debug :info :warn :error :off :all}.
  JVM: requires `ch.qos.logback.classic.Logger` (binding-specific — the SLF4J `Logger` interface
  has no `setLevel`). Routed through `java.lang.reflect.Method` so /electric carries no compile-time
  logback dep and the call site emits no Clojure reflection warning.
  CLJS: forwards to `goog.log/setLevel`."
  [logger level]
  ;; Rejecting unknown keywords here keeps the case forms below from reaching their no-match error;
  ;; the ex-info data carries the bad level and the valid set.
  (when-not (valid-levels level)
    (throw (ex-info "Unknown log level" {:level level :valid valid-levels})))
  #?(:clj  (let [level-class (Class/forName "ch.qos.logback.classic.Level")
                 field-name  (case level
                               :trace "TRACE" :debug "DEBUG" :info "INFO" :warn "WARN"
                               :error "ERROR" :off "OFF" :all "ALL")
                 level-val   (.get (.getField ^Class level-class field-name) nil)
                 ^Class logger-class (.getClass ^Object logger)
                 set-level   (.getMethod logger-class "setLevel"
                               (into-array Class [level-class]))]
             ;; The static Level field is read with a nil target, and invoke wraps it in an Object
             ;; array matching setLevel's one parameter; Class/forName or getMethod throws when
             ;; logback or that method is absent.
             (.invoke set-level logger (into-array Object [level-val])))
     :cljs (js/goog.log.setLevel logger
             ;; goog.log has no levels named trace, debug or error, so they map to FINEST, FINE and
             ;; SEVERE; :warn becomes WARNING.
             (case level
               :trace  js/goog.log.Level.FINEST
               :debug  js/goog.log.Level.FINE
               :info   js/goog.log.Level.INFO
               :warn   js/goog.log.Level.WARNING
               :error  js/goog.log.Level.SEVERE
               :off    js/goog.log.Level.OFF
               :all    js/goog.log.Level.ALL))))
