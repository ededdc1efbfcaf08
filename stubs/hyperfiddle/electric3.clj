;; Stand-in for the Electric framework's hyperfiddle.electric3 (not served by Maven Central or
;; Debian): a plain host that runs a component once on the JVM. e/defn and e/fn are ordinary
;; functions, e/client, e/server and e/Reconcile just run their body, flows are read for the value
;; they hold now and tasks are awaited. Only the members this project calls.
(ns hyperfiddle.electric3
  (:refer-clojure :exclude [declare defn fn])
  (:require [missionary.core :as m]))

(def ^:dynamic *bindings* "The dynamic bindings carried to the server: a map of var to value." {})
(def ^:dynamic *exports* "Exported Electric functions by qualified symbol (see e/defn)." {})

(defmacro declare [& names] `(clojure.core/declare ~@names))

(defmacro defn
  "An Electric function: a plain function here. `{::export true}` in its attribute map registers it
  in *exports*. A var declared dynamic stays dynamic."
  [name & body]
  (let [v (resolve name)
        name (cond-> name (and (var? v) (.isDynamic ^clojure.lang.Var v)) (vary-meta assoc :dynamic true))
        export? (::export (first (filter map? (take 2 body))))]
    `(do (clojure.core/defn ~name ~@body)
         ~@(when export?
             [`(alter-var-root #'*exports* assoc '~(symbol (str *ns*) (str name)) ~name)])
         (var ~name))))

(defmacro fn [& body] `(clojure.core/fn ~@body))
(defmacro client [& body] `(do ~@body))
(defmacro server [& body] `(do ~@body))
(defmacro Reconcile [& body] `(do ~@body))

(clojure.core/defn $ "Calls Electric function F." [F & args] (apply F args))

(clojure.core/defn amb "The empty table: nil in this host." [] nil)

(clojure.core/defn ->Token
  "A token named name: calling it (with an error or not) calls each of tokens, nils skipped."
  [name & tokens]
  (clojure.core/fn
    ([] (doseq [t tokens :when t] (t)))
    ([err] (doseq [t tokens :when t] (t err)))))

(clojure.core/defn Token
  "[token error] for value v: a token when (pred v) says v is an edit to commit, else nil."
  [v pred]
  [(when (pred v) (->Token `Token)) nil])

(clojure.core/defn input "The value flow holds now: its last one, nil when it has none." [flow]
  (last (flow)))

(clojure.core/defn watch "The value of reference !x now." [!x] @!x)

(clojure.core/defn Task "Awaits task's result." [task] (m/? task))

(clojure.core/defn Offload "Runs f on the blocking executor and awaits its result." [f]
  (m/? (m/via-call m/blk (bound-fn* f))))

(clojure.core/defn on-unmount "Components stay mounted in this host, so f is never called." [f] nil)

(clojure.core/defn capture-fn "A function that gives f back running with the current bindings." []
  bound-fn*)
